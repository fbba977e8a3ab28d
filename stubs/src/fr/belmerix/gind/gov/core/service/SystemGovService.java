package fr.belmerix.gind.gov.core.service;

import fr.belmerix.gind.gov.system_gov.GJaxbGetSelectedAiChatBot;
import fr.belmerix.gind.gov.system_gov.GJaxbGetSelectedAiChatBotResponse;
import fr.belmerix.gind.gov.system_gov.SystemGov;

/**
 * Stand-in for the host platform's system governance service: one collaboration, whose
 * selected AI chatbot is ChatGPT.
 */
public class SystemGovService implements SystemGov {
    private final String collaborationName;

    public SystemGovService(String collaborationName) {
        this.collaborationName = collaborationName;
    }

    @Override
    public GJaxbGetSelectedAiChatBotResponse getSelectedAiChatBot(GJaxbGetSelectedAiChatBot request) throws Exception {
        if (!collaborationName.equals(request.getCollaborationName())) {
            throw new Exception("Unknown collaboration: " + request.getCollaborationName());
        }
        GJaxbGetSelectedAiChatBotResponse response = new GJaxbGetSelectedAiChatBotResponse();
        response.setSelectedAiChatBot("ChatGPT");
        return response;
    }
}
