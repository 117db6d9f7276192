/*
 * Keeps app settings as string key/value pairs in an app.properties file under a base folder,
 * alongside a fixed tree of subfolders beneath it. setBaseFolder must run first, because
 * createAllFolders and every file path here start from getBaseFolder. init then builds the
 * folders, loads the file or writes defaults when it is missing or empty, and copies everything
 * into propertyMap, which the getters read. Each updateProperties call changes both in-memory
 * copies and rewrites the whole file, so a setting survives restarts.
 */
package com.meldetro.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

public class AppProperties {

    private static final String ACTIVE_LOG_PATH = "PROPERTIES_LIFE_CYCLE";
    static String applicationFolderName = "meldetro";

    /**
     * String copy of the loaded settings that every getter reads; init and updateProperties fill
     * it.
     */
    static HashMap<String, String> propertyMap = new HashMap<>();
    /**
     * Together with isPropertiesLoaded this decides whether init does any work; both must be true
     * for init to skip, and nothing here clears them.
     */
    static boolean folderCreatedFlag = false;
    static boolean isPropertiesLoaded = false;


    /**
     * Raw Properties object that is loaded from and stored to app.properties; it holds the same
     * pairs as propertyMap.
     */
    static Properties properties = new Properties();
    static File propertiesFile = null;
    static File baseFolder = null;
    static boolean isNetConnectionActive = false;
    public static Map<String, String> downloadStatusMap = new ConcurrentHashMap<>();

    /**
     * Returns the base folder, or null when the base folder could neither be made nor found. Only
     * the base folder's status decides the outcome, and subfolder results are not checked. With no
     * base folder set, createFolder gets null, its exists call throws, it returns 0, and this
     * method returns null.
     */
    public static File createAllFolders() {
        File baseFolder = getBaseFolder();
        String logDirectoryPath;
        String temporaryDirectoryPath;
        String pluginsDirectoryPath;
        String playerPluginDirectoryPath;
        String overlayPluginDirectoryPath;
        String shrinkplayPluginFooterDirectoryPath;
        String shrinkplayPluginLeftDirectoryPath;
        int rootDirectoryCreationStatus;
        rootDirectoryCreationStatus = createFolder(baseFolder);
        if (rootDirectoryCreationStatus == 1 || rootDirectoryCreationStatus == 2)
        {
            // Sub folder paths are relative to the base folder
            logDirectoryPath = File.separator + "logs";
            temporaryDirectoryPath = File.separator + "temp";
            pluginsDirectoryPath = File.separator + "plugins";
            playerPluginDirectoryPath = pluginsDirectoryPath + "/player";
            overlayPluginDirectoryPath = pluginsDirectoryPath + "/overlay/";
            shrinkplayPluginFooterDirectoryPath = pluginsDirectoryPath + "/shrinkplay/footer";
            shrinkplayPluginLeftDirectoryPath = pluginsDirectoryPath + "/shrinkplay/left";
            // The File(parent, child) constructor places the child under the parent even with a
            // leading separator. Deeper paths rely on mkdirs making parents, so a base of
            // /data/meldetro yields /data/meldetro/plugins/shrinkplay/footer, creating plugins and
            // shrinkplay along the way.
            createFolder(new File(baseFolder, logDirectoryPath));
            createFolder(new File(baseFolder, temporaryDirectoryPath));
            createFolder(new File(baseFolder, playerPluginDirectoryPath));
            createFolder(new File(baseFolder, overlayPluginDirectoryPath));
            createFolder(new File(baseFolder, shrinkplayPluginFooterDirectoryPath));
            createFolder(new File(baseFolder, shrinkplayPluginLeftDirectoryPath));
            folderCreatedFlag = true;
        }
        else
        {
            return null;
        }
        return baseFolder;
    }
    // Returns 1 if the folder was created, 2 if it already exists, 0 on failure
    public static int createFolder(File newFolder) {
        boolean result;
        try {
            // Any existing entry at the path returns 2, whether or not it is a directory.
            if (!newFolder.exists()) {
                // mkdirs also creates missing parent folders, so one call can build several
                // levels.
                if (newFolder.mkdirs()) {
                    result = true;
                } else {
                    result = false;
                }
                if (result) {
                    return 1;
                } else {
                    return 0;
                }

            } else {
                return 2;
            }
        } catch (Exception e) {
            return 0;
        }
    }

    /**
     * Returns the live map rather than a copy, so callers see later updates, and their changes
     * affect getProperty.
     */
    public static Map<String, String> getAllProperties() {
        return propertyMap;
    }

    public static String getApplicationFolderName() {
        return applicationFolderName;
    }

    public static File getBaseFolder() {
        return baseFolder;
    }

    public static long getDefaultDelayInterval() {
        // Ten seconds in milliseconds; setDefaultProperties divides this by 1000 to store "10" as
        // the auto-invoker interval in seconds.
        long AUTO_INVOKER_DEFAULT_DELAY_MILLIS = 10000;
        return AUTO_INVOKER_DEFAULT_DELAY_MILLIS;
    }

    /**
     * Returns null when init has not filled the map or the key is absent.
     */
    public static String getProperty(String key) {
        return propertyMap.get(key);
    }

    /**
     * The stored value, or defaultValue when the key is absent.
     */
    public static String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value != null ? value : defaultValue;
    }

    /**
     * The class lock makes concurrent callers wait, and once both flags are set later calls return
     * true at once. It returns true after a successful load. If the folders cannot be made, it
     * returns the current isPropertiesLoaded value. If reading throws, it returns the same, which
     * is false unless the failure came after that flag was set.
     */
    public static synchronized boolean init() {
        if (!isPropertiesLoaded || !folderCreatedFlag) {
            // The app.properties path is built from the returned folder, so nothing is read until
            // the base folder exists.
            File baseFolder = createAllFolders(); //if folders created properly
            String appPropertiesFilePath = "";
            File appPropertiesFile;
            FileInputStream propertiesInputStream;
            if (baseFolder != null) {
                folderCreatedFlag = true;
                appPropertiesFilePath = baseFolder
                        + File.separator
                        + "app.properties";
                propertiesFile = new File(appPropertiesFilePath);
                boolean ret = false;
                try {
                    appPropertiesFile = propertiesFile;
                    if (appPropertiesFile.exists()) {
                        propertiesInputStream = new FileInputStream(propertiesFile);
                        properties.load(propertiesInputStream);
                        propertiesInputStream.close();
                        // A file that exists but holds no entries is treated like a missing one
                        // and filled with defaults.
                        if (properties.isEmpty()) {//if properties empty
                            setDefaultProperties();
                        }
                    } else {
                        // Defaults go through updateProperties, which also fills propertyMap and
                        // creates the file.
                        setDefaultProperties();
                    }
                    isPropertiesLoaded = true;
                    // Copies every loaded pair into propertyMap; the casts hold because
                    // Properties.load only produces strings.
                    for (Map.Entry<Object, Object> entrySet:
                            properties.entrySet()) {
                        String key = (String)entrySet.getKey();
                        String value = (String)entrySet.getValue();
                        propertyMap.put(key, value);
                    }

                    ret = (isPropertiesLoaded = true);
                    return ret;

                } catch (Exception e) {
                }
            }
        }
        // Reached when the folders could not be created, when an exception was thrown, or when
        // both flags were already set.
        return isPropertiesLoaded;
    }
    public static boolean isNetConnectionActive() {
        return isNetConnectionActive;
    }

    /**
     * Case-insensitive match on "true": "TRUE" gives true, while "yes", "1" or a missing key give
     * false.
     */
    public static boolean isPropertyEnabled(String key) {
        String value = getProperty(key);
        return value != null && value.equalsIgnoreCase("true");
    }

    public static void setBaseFolder(File baseFolder) {
        // Stores parent plus application folder name; for example, a parent of /data gives
        // /data/meldetro.
        AppProperties.baseFolder = new File(baseFolder, applicationFolderName);
    }

    /**
     * Writes each default through updateProperties, so the file is rewritten once per key and ends
     * up holding all of them. It holds propertyMap's monitor during the writes.
     */
    private static void setDefaultProperties() {
        synchronized (propertyMap) {
            updateProperties("debug"
                    , "false");
            updateProperties("app_auto_invoker_interval_sec"
                    , String.valueOf(getDefaultDelayInterval() / 1000));
            updateProperties("enable_app_audio"
                    , "false");
            updateProperties("enable_app_auto_invoker"
                    , "true");
            updateProperties("enable_start_on_boot"
                    , "true");
            updateProperties("forced_enable_app_auto_invoker"
                    , "true");
            updateProperties("enable_pub_sub"
                    , "false");
            updateProperties("enable_rt_server_sync"
                    , "true");
            updateProperties("enable_playback_log_data_server_sync"
                    , "true");
            updateProperties("log_data_server_sync_interval_mins"
                    , "10");
            updateProperties("log_data_server_storage_max_size_mb"
                    , "200");
            updateProperties("log_data_server_file_max_size_mb"
                    , "1");
            updateProperties("log_data_server_max_chunk_size_mb"
                    , "10");
            updateProperties("enable_max_media_duration_playback"
                    , "true");
            updateProperties("max_media_duration_playback_mins"
                    , "1");
            updateProperties("stall_media_detetction_job_interval_mins"
                    , "1.5");
            updateProperties("anim_render_mode"
                    , "AUTOMATIC");
            updateProperties("playback_guide",
                    "false");

            updateProperties("playback_guide",
                    "false");

            updateProperties("screen_calibration_left",
                    "0");

            updateProperties("screen_calibration_top",
                    "0");

            updateProperties("screen_calibration_width",
                    "0");

            updateProperties("screen_calibration_height",
                    "0");
            updateProperties("display_resize_mode",
                    "default");
        }
    }

    public static void setNetConnectionActive(boolean isConnectionActive) {
        isNetConnectionActive = isConnectionActive;
    }

    /**
     * The pair goes into both in-memory copies before writing, so getProperty sees the new value
     * even if the write fails. Any exception is swallowed. Because it synchronizes on the class,
     * it cannot interleave with init.
     */
    public static synchronized void updateProperties(String key, String value) {
        File appPropertiesFile;
        FileOutputStream propertiesOutputStream;
        try {
            appPropertiesFile = new File(
                    getBaseFolder()
                            + File.separator
                            + "app.properties");
            propertyMap.put(key, value);
            properties.setProperty(key, value);
            // Opening without append truncates app.properties, and store then writes the full
            // Properties set, not just this key.
            propertiesOutputStream = new FileOutputStream(appPropertiesFile);
            try {
                properties.store(propertiesOutputStream, "Updated properties");
            } finally {
                propertiesOutputStream.close();
            }
        } catch (Exception e) {

        }
    }
}
