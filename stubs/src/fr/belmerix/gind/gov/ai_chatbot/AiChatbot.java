package fr.belmerix.gind.gov.ai_chatbot;

/**
 * Stand-in for the host platform's AI chatbot governance service interface.
 */
public interface AiChatbot {

    GJaxbQueryOnPicturesResponse queryOnPictures(GJaxbQueryOnPictures request) throws Exception;

    GJaxbSimilarityLevelResponse similarityLevel(GJaxbSimilarityLevel request) throws Exception;
}
