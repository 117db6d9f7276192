package com.meldetro.serices.datasource;

import com.meldetro.utils.AppProperties;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IMediaConfigManagerService class is responsible for managing the configuration of
 * media data sources.
 */
public class IMediaConfigManagerService {
    // Constants used for logging
    private static final String TAG = "IMEDIA_CONFIG_LOADER";

    /**
     * Updates the media config file (only after a successful download)
     *
     * @param mediaId  media ID
     * @param configDir folder that holds the config
     * @return whether it succeeded
     */
    public static boolean updateMediaConfig(String mediaId, String configDir) {
        // The download goes to a temporary file in the same directory. config.json is replaced
        // only after a complete file has been downloaded and parsed.
        File targetFile = new File(configDir, "config.json");
        File tempFile = new File(configDir, "config_tmp.json");

        String apiUrl = AppProperties.getProperty("media_config_url", "https://api.media-config.example/api/") + "video-library/imedia/json?mediaId=" + mediaId;

        try {
            // 1. Download to a temporary file
            boolean downloadSuccess = downloadJSON(apiUrl, tempFile);
            // On any failure the temporary file is removed and config.json is left as it was.
            if (!downloadSuccess) {
                safeDelete(tempFile); // Remove the temporary file
                return false;
            }

            // Make sure the download is complete JSON
            if (!isValidJSON(tempFile)) {
                safeDelete(tempFile);
                return false;
            }

            // 2. Delete the old target file
            safeDelete(targetFile);
            // 3. Rename the temporary file to the target
            if (!tempFile.renameTo(targetFile)) {
                safeDelete(tempFile);
                return false;
            }

            return true;

        } catch (Exception e) {
            // An exception thrown after the old file has been deleted leaves no config.json.
            safeDelete(tempFile);
            return false;
        }
    }

    /**
     * Downloads a JSON file
     *
     * @param apiUrl request URL
     * @param outputFile output file
     * @return whether it succeeded
     */
    private static boolean downloadJSON(String apiUrl, File outputFile) {
        HttpURLConnection connection = null;
        try {
            URL url = new URL(apiUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod("GET");
            connection.setRequestProperty("Accept", "application/json");
            connection.connect();

            int responseCode = connection.getResponseCode();
            // Only 200 counts as success. Any other status returns false before the output file is
            // opened.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                return false;
            }

            // Ensure the parent directory exists
            File parent = outputFile.getParentFile();
            // The mkdirs result is ignored; a directory that cannot be created shows up as an
            // exception when the file is opened.
            if (parent != null) parent.mkdirs();

            try (InputStream in = new BufferedInputStream(connection.getInputStream());
                 FileOutputStream out = new FileOutputStream(outputFile, false)) {
                // Copies in 4096-byte chunks. The false flag overwrites any leftover temporary
                // file instead of appending to it.
                byte[] buffer = new byte[4096];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) != -1) {
                    out.write(buffer, 0, bytesRead);
                }
            }

            return true;

        } catch (Exception e) {
            // Removes a partly written file when the copy fails midway.
            safeDelete(outputFile);
            return false;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Checks whether the file content is valid JSON
     *
     * @param jsonFile JSON file
     * @return whether it is valid
     */
    private static boolean isValidJSON(File jsonFile) {
        try (FileInputStream fis = new FileInputStream(jsonFile)) {
            // The whole file is read into memory before it is parsed.
            byte[] data = fis.readAllBytes();
            String content = new String(data, StandardCharsets.UTF_8);

            try {
                // Either a JSON object or a JSON array at the top level counts as valid.
                new JSONObject(content);
                return true;
            } catch (Exception objectError) {
                try {
                    new JSONArray(content);
                    return true;
                } catch (Exception arrayError) {
                    return false;
                }
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Deletes a file, ignoring errors
     *
     * @param file file
     */
    private static void safeDelete(File file) {
        try {
            // The result of delete() is ignored, so a file that cannot be deleted stays silently.
            if (file != null && file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            // ignored
        }
    }
}
