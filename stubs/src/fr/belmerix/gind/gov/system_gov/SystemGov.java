package fr.belmerix.gind.gov.system_gov;

/**
 * Stand-in for the host platform's system governance service interface.
 */
public interface SystemGov {

    GJaxbGetSelectedAiChatBotResponse getSelectedAiChatBot(GJaxbGetSelectedAiChatBot request) throws Exception;
}
