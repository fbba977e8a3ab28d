package fr.belmerix.gind.gov.ai.chatbot.service.util;

import java.util.Base64;

/**
 * Stand-in for the host platform's picture helper.
 */
public class PhotosHelper {

    /**
     * The bytes of a base64 data URI (data:[mime];base64,[data]).
     */
    public static byte[] decodeImageFromBase64ToFile(String dataUri) {
        return Base64.getMimeDecoder().decode(dataUri.substring(dataUri.indexOf(',') + 1));
    }
}
