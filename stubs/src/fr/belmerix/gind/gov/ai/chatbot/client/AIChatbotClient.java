package fr.belmerix.gind.gov.ai.chatbot.client;

import fr.belmerix.gind.gov.GovServer;
import fr.belmerix.gind.gov.ai_chatbot.AiChatbot;
import fr.belmerix.gind.gov.ai_chatbot.GJaxbContext;
import fr.belmerix.gind.gov.system_gov.GJaxbGetSelectedAiChatBot;
import fr.belmerix.gind.gov.system_gov.SystemGov;

/**
 * Stand-in for the host platform's client of the AI chatbot governance service.
 */
public class AIChatbotClient {

    public static AiChatbot createClient(String url) {
        return GovServer.createClient(AiChatbot.class, url);
    }

    /**
     * The chatbot context of a collaboration: the chatbot that the system governance selected for it.
     */
    public static GJaxbContext createContextFromUserProject(String collaborationName, String knowledgeSpaceName, SystemGov systemClient) throws Exception {
        GJaxbGetSelectedAiChatBot request = new GJaxbGetSelectedAiChatBot();
        request.setCollaborationName(collaborationName);
        GJaxbContext context = new GJaxbContext();
        context.setSelectedAiChatBot(systemClient.getSelectedAiChatBot(request).getSelectedAiChatBot());
        return context;
    }
}
