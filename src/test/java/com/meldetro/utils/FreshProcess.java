/*
 * Sets the static fields of the settings holder, the boot receiver, several singletons, the API
 * clients, the Lottie manager and the CSV data sources back to empty or first-start values,
 * reaching private fields through setStatic. StartUpTest calls reset before every activity it
 * builds, including the restart inside its test.
 */
package com.meldetro.utils;

import com.meldetro.StartServiceOnBootReceiver;
import com.meldetro.edge.service.ApiClient;
import com.meldetro.react.service.LottieAssetManager;
import com.meldetro.serices.datasource.IMediaDataSourceMapper;
import com.meldetro.serices.download.FileDownloaderHandler;
import com.meldetro.serices.logdata.StreamPlaybackLogger;
import com.meldetro.serices.playlist.DevicePlayListHandler;
import com.meldetro.security.authentication.DeviceAuthenticate;
import com.meldetro.utils.datasource.AccessCsvStore;
import com.meldetro.utils.datasource.CsvUtilsManager;

import java.lang.reflect.Field;

/**
 * Robolectric keeps static state between starts in one JVM. This clears what a new app process
 * would not have: the loaded settings, the singletons bound to an old context or server address and
 * the data-source and Lottie state.
 */
public class FreshProcess {
    public static void reset() throws Exception {
        AppProperties.isPropertiesLoaded = false;
        AppProperties.folderCreatedFlag = false;
        AppProperties.properties.clear();
        AppProperties.propertyMap.clear();
        AppProperties.downloadStatusMap.clear();
        AppProperties.isNetConnectionActive = false;
        StartServiceOnBootReceiver.setInitialized(false);
        for (Class<?> singleton : new Class<?>[]{FileDownloaderHandler.class, DevicePlayListHandler.class,
                DeviceAuthenticate.class, AccessCsvStore.class, StreamPlaybackLogger.class}) {
            // Each listed class must declare a static field named instance; if one lacks it,
            // getDeclaredField throws NoSuchFieldException and the reset stops partway.
            setStatic(singleton, "instance", null);
        }
        setStatic(LottieAssetManager.class, "viewId", 0);
        for (String client : new String[]{"httpInstance", "retrofitBaseInstance", "retrofitDownloadInstance",
                "retrofitAuthenticateInstance"}) {
            setStatic(ApiClient.class, client, null);
        }
        CsvUtilsManager.dataSources.clear();
        CsvUtilsManager.cachedRows.clear();
        CsvUtilsManager.sequentialIndexMap.clear();
        CsvUtilsManager.loaderMapping = new IMediaDataSourceMapper();
    }

    /**
     * Passes null as the target because the field is static, and setAccessible lets it write
     * private fields. A boxed value such as the Integer 0 given for viewId is unwrapped if the
     * field is primitive.
     */
    static void setStatic(Class<?> type, String name, Object value) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
