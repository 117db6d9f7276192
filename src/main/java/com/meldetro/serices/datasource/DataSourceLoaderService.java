/*
 * Reads config.json from a data source folder and, for each listed data source, downloads or
 * reuses a file under the base folder's DS directory. It converts JSON or RSS input to CSV and
 * loads the CSV through CsvUtilsManager. Entries without a URL are instead built by filtering a
 * parent data source. Downloading streams a plain HttpURLConnection to disk, and helpers for a
 * config.properties file read or write single key-value pairs.
 */
package com.meldetro.serices.datasource;

import com.meldetro.utils.AppProperties;
import com.meldetro.utils.datasource.CsvUtilsManager;
import com.meldetro.utils.datasource.GenericRssHelper;
import com.meldetro.utils.datasource.JSONHelper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONObject;

public class DataSourceLoaderService {

    private static final String TAG = "DS_LOADER";

    /**
     * Downloads and loads the data sources listed in config.json
     *
     * @param dataSourceFolder  Path to the folder containing config.json
     * @param overrideCache if its true ignores cache and dowloads fresh file
     * @return true if the config was processed without error
     */
    public static boolean downloadCSVFromConfig(String dataSourceFolder, boolean overrideCache) {

        File csvFile;

        try {
            File configFile = new File(dataSourceFolder, "config.json");
            if (!configFile.exists()) {
                return false;
            }


            // Any exception in this block, including a malformed config or a missing datasource
            // array, returns false and stops processing of the remaining entries.
            String content = readFileToString(configFile);
            JSONObject json = new JSONObject(content);

            JSONArray dsArray = json.getJSONArray("datasource");

            String dataFormat;
            String mappingPath;
            String dsId;
            String url, type;
            File targetFileName;
            String name;

            for (int i = 0; i < dsArray.length(); i++) {
                targetFileName=null;

                JSONObject item = dsArray.getJSONObject(i);
                type  = item.optString("type");
                dataFormat  = item.optString("dataFormat",null);
                dsId =  item.optString("mappedId");
                // The display name falls back to the mapped id; entries with no mapped id are
                // skipped.
                name = item.optString("name",dsId);

                if(dsId==null || dsId.isEmpty())continue;

                // For system entries the URL is built from the media_hub_url property plus an
                // export path carrying the mapped id as dealset_id; other entries must supply
                // their own url.
                if ("system".equals(type)) {
                    url=AppProperties.getProperty("media_hub_url", "https://api.mediahub.example/api/")+"dealsetimediamapper/usermedia/export?dealset_id="+dsId;
                } else {
                    url = item.optString("url",null);
                }

                // Clearing happens before any download, so it applies even when the entry is later
                // skipped.
                CsvUtilsManager.clearDataSource(dsId);

                if(url  != null){
                    File dsFolder = new File(AppProperties.getBaseFolder(), "DS");
                    // For mappedId 42 the CSV path is DS/42/42 under the base folder; JSON input
                    // is first saved next to it as 42_unprocessed.
                    targetFileName  = new File(AppProperties.getBaseFolder(), "DS" + File.separator + dsId);
                    csvFile = new File(targetFileName, dsId);
                    // Entries whose canonical CSV path falls outside the DS folder, for example a
                    // mapped id containing ../ segments, are skipped.
                    if (!isInsideFolder(dsFolder, csvFile)) {
                        continue;
                    }

                    targetFileName=csvFile;

                    if(dataFormat!=null && dataFormat.equals("json")){
                        targetFileName=new File(csvFile.getAbsolutePath() + "_unprocessed");
                    }
                    targetFileName.getParentFile().mkdirs();

                    // Without overrideCache nothing is downloaded and the file already on disk is
                    // processed; with it, a failed download skips the entry.
                    if(overrideCache==true){
                        if(downloadFile(url, targetFileName)==false){
                            continue;
                        }
                    }

                    // JSON and RSS sources are converted from the downloaded file into the CSV
                    // path using the entry's dataMapping; any other format is loaded directly as
                    // the downloaded CSV.
                    if(dataFormat!=null && dataFormat.equals("json")){
                        mappingPath  = item.optString("dataMapping",null);
                        JSONHelper.jsonToCsv(mappingPath,targetFileName,csvFile);
                    } else if(dataFormat!=null && dataFormat.equals("rss")){
                        mappingPath  = item.optString("dataMapping",null);
                        GenericRssHelper.rssToCsv(mappingPath,targetFileName,csvFile);
                    }
                    CsvUtilsManager.loadCsvData(type, "",name,dsId,csvFile.getAbsolutePath(),false);

                } else {
                    //local file filter
                    String parenDs=item.optString("parent");
                    String rule=item.optString("filter");

                    // With no URL, the data source is derived from the parent id and filter rule
                    // given in the entry.
                    FilteredDataSource.filteredLoadCsvData("",name,dsId,parenDs,rule,false);
                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }
    /**
     * A separator is appended to the base path so that a sibling such as DS2 does not match the
     * prefix DS; canonical paths resolve .. segments and links before comparing.
     */
    private static boolean isInsideFolder(File folder, File file) throws IOException {
        String base = folder.getCanonicalPath();
        if (!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }

    /**
     * Only an HTTP 200 reply is written to the file; any other status or exception returns false,
     * and the connection is closed in every case.
     */
    private static boolean downloadFile(String fileUrl, File targetFile) {
        HttpURLConnection connection = null;
        try {
            java.net.URL url = new java.net.URL(fileUrl);
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Accept", "*/*");
            connection.connect();

            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return false;
            }

            return writeStreamToFile(connection.getInputStream(), targetFile);

        } catch (Exception e) {
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
    /**
     * Retrieve datasource value from config.properties
     */
    private static String getDataSourceFromConfig(File dataSourceFolder, String property) {
        // Returns null when config.properties is absent, unreadable or lacks the key.
        File configFile = new File(dataSourceFolder, "config.properties");
        if (!configFile.exists()) return null;

        try {
            Properties props = new Properties();
            FileInputStream fis = new FileInputStream(configFile);
            props.load(fis);
            fis.close();
            return props.getProperty(property);
        } catch (Exception e) {
            return null;
        }
    }

    public static void listFolders(File rootFolder) {
        if (rootFolder == null) return;

        if (!rootFolder.exists()) {
            rootFolder.getAbsolutePath();
            return;
        }

        if (!rootFolder.isDirectory()) {
            rootFolder.getAbsolutePath();
            return;
        }

        File[] folders = rootFolder.listFiles(File::isDirectory);
        if (folders == null || folders.length == 0) {
            return;
        }

        for (File folder : folders) {
            folder.getName();
        }
    }

    /**
     * Joins the file's lines without their line breaks, reading it as UTF-8.
     */
    private static String readFileToString(File file) throws IOException {
        StringBuilder content = new StringBuilder(4096);

        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                content.append(line);
            }
        }

        return content.toString();
    }


    /**
     * Loads any existing config.properties, sets one key and rewrites the whole file, creating the
     * folder first if needed; errors are swallowed, so callers get no failure signal.
     */
    private static void saveDataSourceProperty(File dataSourceFolder, String property, String dataSourceFileName) {
        try {
            File configFile = new File(dataSourceFolder, "config.properties");

            if (!dataSourceFolder.exists()) {
                dataSourceFolder.mkdirs();
            }

            Properties props = new Properties();

            // Load existing properties if file exists
            if (configFile.exists()) {
                try (FileInputStream fis = new FileInputStream(configFile)) {
                    props.load(fis);
                }
            }

            // Update property
            props.setProperty(property, dataSourceFileName);

            // Save properties
            try (FileOutputStream fos = new FileOutputStream(configFile, false)) {
                props.store(fos, "Data Source Configuration");
            }

        } catch (Exception e) {
        }
    }


    /**
     * Copies the stream into the file in 4096-byte chunks, replacing any previous content;
     * try-with-resources closes both streams.
     */
    private static boolean writeStreamToFile(InputStream in, File file) {
        try (BufferedInputStream bis = new BufferedInputStream(in);
             FileOutputStream fos = new FileOutputStream(file,false)) {

            byte[] buffer = new byte[4096];
            int bytes;
            while ((bytes = bis.read(buffer)) != -1) {
                fos.write(buffer, 0, bytes);
            }
            return true;

        } catch (Exception e) {
            return false;
        }
    }
}
