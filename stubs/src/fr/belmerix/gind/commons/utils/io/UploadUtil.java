package fr.belmerix.gind.commons.utils.io;

import fr.belmerix.gind.commons.utils.regexp.RegExpHelper;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

import org.json.JSONObject;

/**
 * Stand-in for the host platform's client of the shared resource engine: stores the file
 * under the folder named by the system property resourcesFolderBaseDir (default: the system
 * temp folder), at [friendly folder]/[data.category]/[file], and returns its r-io URL.
 */
public class UploadUtil {

    /**
     * @param option not read by this stand-in
     */
    public static String upload(String fileName, InputStream in, JSONObject data, String collaborationName, String knowledgeSpaceName, String folder, String option) throws IOException {
        String baseDir = System.getProperty("resourcesFolderBaseDir", System.getProperty("java.io.tmpdir"));
        String relativePath = RegExpHelper.toRegexFriendlyName(folder) + "/" + data.getString("category") + "/" + fileName.replaceFirst("^/", "");
        Path file = Path.of(baseDir, relativePath);
        Files.createDirectories(file.getParent());
        try (in) {
            Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        }
        return "/r-io/resourcesFolder/" + relativePath;
    }
}
