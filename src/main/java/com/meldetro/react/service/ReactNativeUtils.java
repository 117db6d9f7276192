/*
 * Exposes native Android helpers to the React Native JavaScript side as one bridge module, with
 * each public entry point marked @ReactMethod. Most methods read or write app settings through
 * AppProperties keys and return the result through a Promise, which resolves on success and
 * usually rejects when an exception is caught. Other methods start downloads and data-source
 * loads, whose progress is tracked in the shared AppProperties.downloadStatusMap. The rest capture
 * the screen as files or Base64 strings, register fonts in the React font cache, manage Lottie
 * image mappings, or restart or end the process. Private helpers for recursive deletion, path
 * containment and GCD support the public methods.
 */
package com.meldetro.react.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.Display;
import android.view.PixelCopy;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.NativeViewHierarchyManager;
import com.facebook.react.uimanager.UIBlock;
import com.facebook.react.uimanager.UIManagerModule;
import com.facebook.react.views.text.ReactFontManager;
import com.meldetro.security.authentication.DeviceAuthenticate;
import com.meldetro.serices.datasource.DataSourceLoaderService;
import com.meldetro.serices.datasource.IMediaConfigManagerService;
import com.meldetro.serices.download.FileDownloaderHandler;
import com.meldetro.serices.logdata.StreamPlaybackLogger;
import com.meldetro.serices.playlist.DevicePlayListHandler;
import com.meldetro.services.videolog.VideoPlayBackHandler;
import com.meldetro.utils.AppProperties;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.DebugLoggingHandler;
import com.meldetro.utils.datasource.AccessCsvStore;
import com.meldetro.utils.datasource.CsvUtils;
import com.meldetro.utils.datasource.CsvUtilsManager;
import com.meldetro.utils.image.ThumbnailUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.zip.GZIPOutputStream;

import com.airbnb.lottie.LottieAnimationView;

/**
 * Bridge calls reach these methods from JavaScript. Methods without a Promise return nothing to
 * JavaScript, so their failures appear only in the debug log or a printed stack trace, if at all.
 */
public class ReactNativeUtils extends ReactContextBaseJavaModule {

    /**
     * Used here for system services, toasts and the package name. The base class holds the same
     * context, which getReactApplicationContext() also returns.
     */
    ReactApplicationContext reactContext;
    /**
     * Tagged with the simple class name. Each log call passes a category, such as NETWORK or
     * FILE_DOWNLOAD, as its first argument.
     */
    DebugLoggingHandler debugLog = null;
    private static final int PERMISSION_REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 123;

    public ReactNativeUtils(ReactApplicationContext reactContext)
    {
        super(reactContext);
        this.reactContext = reactContext;
        debugLog = new DebugLoggingHandler(getClass().getSimpleName());
    }

    @Override
    public String getName() {
        // JavaScript looks this module up under this exact string, so changing it breaks every
        // caller on that side.
        return "ReactNativeUtils";
    }

    @ReactMethod
    public void getAppFolder(Promise promise) {
        // Resolves with the absolute path of the base folder, the same root on which the download,
        // screenshot and cleanup methods build their paths.
        promise.resolve(AppProperties.getBaseFolder().getAbsolutePath());
    }

    @ReactMethod
    public void getAspectRatio(Promise promise) {
        // Reduces the display's pixel size to lowest terms. For example, 1920x1080 has a GCD of
        // 120 and resolves as "16:9". A 0x0 size gives a GCD of 0, and the resulting
        // ArithmeticException is caught and rejects.
        try {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            WindowManager windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
            // The default display is read through the window service of the application context,
            // so no activity is needed for this value.
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            int width = displayMetrics.widthPixels;
            int height = displayMetrics.heightPixels;

            // Calculate the greatest common divisor (GCD) to simplify the ratio
            int gcd = gcd(width, height);

            // Calculate the aspect ratio
            int aspectRatioWidth = width / gcd;
            int aspectRatioHeight = height / gcd;

            // Store the aspect ratio as a string
            String aspectRatioString = aspectRatioWidth + ":" + aspectRatioHeight;
            promise.resolve(aspectRatioString);
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getUsedMemory(Promise promise) {
        // Resolves with the used share of total RAM as a fraction from 0 to 1. For example, 4 GB
        // total with 1 GB available gives 0.75.
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) getReactApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(memoryInfo);
        long totalMemory = memoryInfo.totalMem;
        long availableMemory = memoryInfo.availMem;
        // The difference is cast to double before dividing; otherwise long division would truncate
        // every ratio below 1 to 0.
        double memoryUsage = (double) (totalMemory - availableMemory) / totalMemory;
        promise.resolve(memoryUsage);
    }

    @ReactMethod
    public void getImageStringBase64(String imageName, Promise promise) {
        // Passes the name with the absolute-path flag off and resolves whatever string AppUtil
        // returns, unchanged.
        boolean isAbsolutePath = false;
        String imageBase64 = AppUtil.readImageFromDownloadFolderBase64(imageName, isAbsolutePath);
        promise.resolve(imageBase64);
    }

    @ReactMethod
    public void getImageStringBase64AtAbsolutePath(String imageAbsolutePath, Promise promise) {
        // Same read as getImageStringBase64, but with the flag set so the argument is handed over
        // as a full path.
        boolean isAbsolutePath = true;
        String imageBase64 = AppUtil.readImageFromDownloadFolderBase64(imageAbsolutePath, isAbsolutePath);
        promise.resolve(imageBase64);
    }

    @ReactMethod
    public void getImageStringBase64MediaPath(String imageName, String mediaID, Promise promise) {
        // Joins mediaID and imageName with the platform separator, so "m42" and "a.png" become
        // "m42/a.png", and sends the result with the absolute-path flag set.
        String absoluteImagePath = mediaID + File.separator + imageName;
        boolean isAbsolutePath = true;
        String imageBase64 = AppUtil.readImageFromDownloadFolderBase64(absoluteImagePath, isAbsolutePath);
        promise.resolve(imageBase64);
    }

    @ReactMethod
    public void getJsonStringFromFile(String jsonFileName, Promise promise) {
        // Reads JSON text by name with the absolute-path flag off and resolves AppUtil's result as
        // it comes.
        boolean isAbsolutePath = false;
        String jsonString = AppUtil.readJsonFromFolder(jsonFileName, isAbsolutePath);
        promise.resolve(jsonString);
    }

    @ReactMethod
    public void getJsonStringFromAbsolutePath(String jsonAbsolutePath, Promise promise) {
        // Same JSON read as getJsonStringFromFile, but with the flag set so the argument is
        // treated as a full path.
        boolean isAbsolutePath = true;
        String jsonString = AppUtil.readJsonFromFolder(jsonAbsolutePath, isAbsolutePath);
        promise.resolve(jsonString);
    }

    @ReactMethod
    public void setIsNetConnectionActive(boolean isNetConnectionActive){
        // Logs the new state and then stores it in AppProperties. insertVideoLog reads that stored
        // state to choose between posting remotely and keeping a local CSV record.
        debugLog.log("NETWORK","Net Connection Is " + (isNetConnectionActive ? "ONLINE...":"OFFLINE..."));

        AppProperties.setNetConnectionActive(isNetConnectionActive);
    }

    @ReactMethod
    public void getDisplayRefreshRate(Promise promise){
        try{
            // getCurrentActivity() is null when no activity is attached. The resulting exception
            // is caught and turned into a rejection.
            Display display = getCurrentActivity().getWindowManager().getDefaultDisplay();
            // The float rate is truncated, so 59.94 Hz resolves as 59.
            int refreshRate = (int) display.getRefreshRate();
            promise.resolve(refreshRate);
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getAppAutoInvokerStatus(Promise promise){
        try{
            // Resolves with the boolean that isPropertyEnabled derives for this key.
            // changeAppAutoInvokerStatus writes the same key.
            promise.resolve(AppProperties.isPropertyEnabled("enable_app_auto_invoker"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getAudioStatus(Promise promise){
        try{
            promise.resolve(AppProperties.isPropertyEnabled("enable_app_audio"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void changeAppAutoInvokerStatus(boolean isEnabled){
        // Writes the same "true" or "false" string to both the flag and its forced_ copy. No
        // promise is taken, so JavaScript gets no confirmation.
        AppProperties.updateProperties("enable_app_auto_invoker",String.valueOf(isEnabled));
        AppProperties.updateProperties("forced_enable_app_auto_invoker",String.valueOf(isEnabled));

    }

    @ReactMethod
    public void changeAudioStatus(boolean isEnabled, Promise promise){
        try{
            // Stored as the string "true" or "false", which getAudioStatus reads back through
            // isPropertyEnabled.
            AppProperties.updateProperties("enable_app_audio",String.valueOf(isEnabled));
            promise.resolve("audioStatus updated successfully");
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getCalibrationWidth(Promise promise){
        try{
            // Resolves with the raw stored string. None of the four calibration values is parsed
            // or range-checked in this class.
            promise.resolve(AppProperties.getProperty("screen_calibration_width"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getCalibrationHeight(Promise promise){
        try{
            promise.resolve(AppProperties.getProperty("screen_calibration_height"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getCalibrationLeft(Promise promise){
        try{
            promise.resolve(AppProperties.getProperty("screen_calibration_left"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getCalibrationTop(Promise promise){
        try{
            promise.resolve(AppProperties.getProperty("screen_calibration_top"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void changeCalibrationWidth(String widthValue, Promise promise){
        try{
            // The string is stored exactly as JavaScript sends it, and getCalibrationWidth later
            // returns it unchanged.
            AppProperties.updateProperties("screen_calibration_width",widthValue);
            promise.resolve("CalibrationWidth updated successfully");
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void changeCalibrationHeight(String heightValue, Promise promise){
        try{
            // Stored verbatim under screen_calibration_height, mirroring the width setter.
            AppProperties.updateProperties("screen_calibration_height",heightValue);
            promise.resolve("CalibrationHeight updated successfully");
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void changeCalibrationLeft(String leftValue, Promise promise){
        try{
            // Stored verbatim under screen_calibration_left; getCalibrationLeft returns it as is.
            AppProperties.updateProperties("screen_calibration_left",leftValue);
            promise.resolve("CalibrationLeft updated successfully");
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void changeCalibrationTop(String topValue, Promise promise){
        try{
            // Stored verbatim under screen_calibration_top; getCalibrationTop returns it as is.
            AppProperties.updateProperties("screen_calibration_top",topValue);
            promise.resolve("CalibrationTop updated successfully");
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getAnimRenderMode(Promise promise){
        try{
            promise.resolve(AppProperties.getProperty("anim_render_mode"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void changeAnimRenderMode(String mode, Promise promise){
        try{
            // Any mode string is accepted. getAnimRenderMode returns exactly what was last stored.
            AppProperties.updateProperties("anim_render_mode",mode);
            promise.resolve("anim_render_mode updated successfully");
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void changeSreenResizeMode(String mode, Promise promise){
        try{
            // Stores the mode under display_resize_mode, the same key that getSreenResizeMode
            // reads.
            AppProperties.updateProperties("display_resize_mode",mode);
            promise.resolve("SreenResizeMode updated successfully");
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getSreenResizeMode(Promise promise){
        try{
            promise.resolve(AppProperties.getProperty("display_resize_mode"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void changePlayBackGuideStatus(boolean isEnabled, Promise promise){
        try{
            // The boolean becomes "true" or "false" so that getPlayBackGuide can read it back
            // through isPropertyEnabled.
            AppProperties.updateProperties("playback_guide",String.valueOf(isEnabled));
            promise.resolve("playbackGuide updated successfully");
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void getPlayBackGuide(Promise promise){
        try{
            promise.resolve(AppProperties.isPropertyEnabled("playback_guide"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }


    @ReactMethod
    public void getScreenResolution(Promise promise){
        try{
            // Resolves as width x height in pixels, for example "1920x1080". These are the same
            // metrics that getAspectRatio reduces to a ratio.
            WindowManager windowManager = (WindowManager) reactContext.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics displayMetrics = new DisplayMetrics();
            windowManager.getDefaultDisplay().getMetrics(displayMetrics);
            promise.resolve((displayMetrics.widthPixels + "x" + displayMetrics.heightPixels));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public  void getFileSize(String filePath,Promise promise){
        try{
            File file = new File(filePath);

            // Resolves the byte length as a double, a number type the bridge can pass to
            // JavaScript. A missing path or a directory resolves 0.0 instead of rejecting.
            if (file.exists() && file.isFile())
                promise.resolve((double) file.length());
            else
                promise.resolve(0.0);

        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void enableStartOnBoot(boolean isEnabled){
        // forcedEnabled is fixed at true, so this stores "true" whatever isEnabled is.
        // changeStartOnBootStatus is the method that stores the argument itself.
        boolean forcedEnabled = true;
        AppProperties.updateProperties("enable_start_on_boot", String.valueOf(forcedEnabled));
    }
    @ReactMethod
    public void changeStartOnBootStatus(boolean isEnabled){
        // Stores the given value under the same key that getStartOnBootStatus reads.
        AppProperties.updateProperties("enable_start_on_boot", String.valueOf(isEnabled));
    }

    @ReactMethod
    public void getStartOnBootStatus(Promise promise){
        try{
            promise.resolve(AppProperties.isPropertyEnabled("enable_start_on_boot"));
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void restartApp(){
        // Without an activity, or when the package has no launch intent, the method returns and
        // nothing happens.
        Activity currentActivity = getCurrentActivity();
        if (currentActivity != null) {
            Intent restartIntent = currentActivity.getPackageManager()
                    .getLaunchIntentForPackage(currentActivity.getPackageName());
            if (restartIntent != null) {
                restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP |
                        Intent.FLAG_ACTIVITY_NEW_TASK);
                PendingIntent pendingIntent = PendingIntent.getActivity(
                        currentActivity.getApplicationContext(),
                        123456,
                        restartIntent,
                        Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_NEW_TASK);
                AlarmManager alarmManager = (AlarmManager) currentActivity
                        .getSystemService(Activity.ALARM_SERVICE);
                if (alarmManager != null) {
                    // ELAPSED_REALTIME counts from boot and does not wake the device. The launch
                    // is scheduled 500 ms from now, which is after the process below has ended.
                    alarmManager.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + 500, pendingIntent);
                }
                // finishAffinity closes this task's activities before System.exit ends the
                // process, so the pending alarm is what brings the app back.
                currentActivity.finishAffinity();
                System.exit(0);
            }
        }
    }

    @ReactMethod
    public void startPlayListMediaDownload(String playListMediaURL, String destinationFileName) {
        // Downloads a playlist file into the base folder. The download is tracked in
        // downloadStatusMap under the last id taken from destinationFileName.
        debugLog.log("FILE_DOWNLOAD","startFileDownload Invoked " + playListMediaURL);
        ReactApplicationContext context = getReactApplicationContext();
        File appFolder = AppProperties.getBaseFolder();
        String appFolderPath = appFolder.getAbsolutePath();
        String destinationFile = appFolderPath + File.separator + destinationFileName;

        debugLog.log("FILE_DOWNLOAD","Download Destination File No Ext " + destinationFile);

        // A status that is present and not "100" counts as still in progress, so the call only
        // logs. A null status or "100" lets a new download start.
        String destinationFileStatus = AppProperties.downloadStatusMap.get(AppUtil.getLastIdFromPath(destinationFileName));

        if(destinationFileStatus != null && !destinationFileStatus.equals("100")){
            debugLog.log("FILE_DOWNLOAD","Download Destination File " + destinationFileName + " Already Is In Progess " + destinationFileStatus);
        }else {
            try {
                // The entry is set to "0" before the handler starts, so a second call made in the
                // meantime sees the download as in progress and is skipped.
                AppProperties.downloadStatusMap.put(AppUtil.getLastIdFromPath(destinationFileName), "0");
                FileDownloaderHandler downloadHandler = FileDownloaderHandler.getInstance(context);
                // destinationFileName goes to the handler as its key, and destinationFile as the
                // full target path.
                downloadHandler.downloadFile(destinationFileName, playListMediaURL, destinationFile);
            } catch (Exception e) {
                e.printStackTrace();
                debugLog.log("FILE_DOWNLOAD", "Error startFileDownload Invoked " + e.getLocalizedMessage() + " " + e.getMessage());
            }
        }
    }

    @ReactMethod
    public void downloadCSVFromConfig(String dataSource, Promise promise) {
        try {
            // The flag true is passed straight through. A false result still resolves, with a
            // failure message, so JavaScript must check the text; only a thrown exception rejects.
            boolean success = DataSourceLoaderService.downloadCSVFromConfig(dataSource,true);
            String resultMessage = success ? "All data sources processed successfully" : "Failed to process Data source";
            promise.resolve(resultMessage);
        } catch (Exception e) {
            promise.reject("DOWNLOAD_ERROR", "Error processing config: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public void updateMediaConfig(String mediaId, String config, Promise promise) {
        try {
            // As with the CSV download, a false result resolves with a message, and only an
            // exception rejects with UPDATE_ERROR.
            boolean updated = IMediaConfigManagerService.updateMediaConfig(mediaId, config);
            promise.resolve(updated ? "Config updated successfully" : "Unable to update Media Config");
        } catch (Exception e) {
            promise.reject("UPDATE_ERROR", "Unexpected error: " + e.getMessage(), e);
        }
    }

    @ReactMethod
    public boolean deletePlayListMedia(String mediaID, String loaderId) {
        File file = new File(mediaID);
        String filePath = file.getAbsolutePath();
        // isFile is false both for folders and for missing paths, so a missing path is sent to
        // deleteFolder.
        boolean deletionResult = file.isFile() ? AppUtil.deleteFile(filePath) : AppUtil.deleteFolder(filePath);
        AppUtil.removeMediaDownloadStatus(mediaID);
        CsvUtilsManager.clearLoaderMapping(loaderId);
        return deletionResult;
    }

    @ReactMethod
    public static void clearLoaderMapping(String loaderId) {
        CsvUtilsManager.clearLoaderMapping(loaderId);
    }

    @ReactMethod
    public void cleanUnusedDataSourceFolders() {
        CsvUtilsManager.cleanUnusedDataSourceFolders();
    }

    @ReactMethod
    public void startAnimationDownload(String searchKey) {
        ReactApplicationContext context = getReactApplicationContext();

        File appFolder = AppProperties.getBaseFolder();
        String appFolderPath = appFolder.getAbsolutePath();
        String destinationFileNamePath = appFolderPath + File.separator + searchKey +".json";

        String destinationFileStatus = AppProperties.downloadStatusMap.get(searchKey);

        if(destinationFileStatus != null && !destinationFileStatus.equals("100")){
            // For an in-progress status, the map and key are handed to
            // CollectionHelpers.removeZeroEntry, and no download is started on this call.
            CollectionHelpers.removeZeroEntry(AppProperties.downloadStatusMap, searchKey);
            debugLog.log("ANIMATION_DOWNLOAD","Download Destination File "  + searchKey + " Already Is In Progess " + destinationFileStatus);
        }else {
            try {
                // "id" is passed as the handler's first argument, together with searchKey and the
                // full target path.
                String searchResultTitle = "id";

                AppProperties.downloadStatusMap.put(searchKey, "0");

                FileDownloaderHandler downloadHandler = FileDownloaderHandler.getInstance(context);
                downloadHandler.downloadAnimation(searchResultTitle, searchKey, destinationFileNamePath);
            } catch (Exception e) {
                e.printStackTrace();
                debugLog.log("ANIMATION_DOWNLOAD", "Error startFileDownload Invoked " + e.getLocalizedMessage() + " " + e.getMessage());
            }
        }
    }

    @ReactMethod
    public void  removeAnimation(){
        ReactApplicationContext context = getReactApplicationContext();
        // Emits animationDownloadFaildHandler to JavaScript listeners with a null payload. No
        // native state is changed.
        context.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("animationDownloadFaildHandler",null);
    }

    @ReactMethod
    public void  loadDataSourceFiles(ReadableMap options, Promise promise) {
        try {
            // Six map keys are read and passed positionally, each under a different parameter
            // name. For example, "type" becomes fileKey and "filter" becomes loaderKey.
            String urlId = options.getString("urlId");
            String fileKey = options.getString("type");
            String jsonArrayKey = options.getString("name");
            String csvFileKey = options.getString("mappedId");
            String folderNameKey = options.getString("parent");
            String loaderKey = options.getString("filter");

            // Optional values are read but not used
            if (options.hasKey("cache")) {
                options.getBoolean("cache");
            }
            if (options.hasKey("retryCount")) {
                options.getInt("retryCount");
            }
            if (options.hasKey("timeout")) {
                options.getInt("timeout");
            }

            boolean success = CsvUtilsManager.loadDataSourceFiles(
                    urlId, fileKey, jsonArrayKey, csvFileKey, folderNameKey, loaderKey
            );

            if(!success){
                // A false result rejects with the text as its only argument. Success resolves the
                // string "true", not a boolean.
                promise.reject("Failed to Load Data Source");
                return;
            }

            promise.resolve(String.valueOf(success));
        } catch (Exception e) {
            promise.reject("UNEXPECTED_ERROR", "Error loading data source: " + e.getMessage());
        }
    }

    @ReactMethod
    public  void getStoredMedialog(Promise promise){
        try {
            // The playback CSV is read through the logger singleton, and the string it returns is
            // resolved as is.
            String json = StreamPlaybackLogger.getInstance().readPlaybackCsvFile();
            promise.resolve(json);
        } catch (Exception e) {
            e.printStackTrace();
            promise.reject("READ_LOG_ERROR", "Failed to read media logs", e);
        }
    }

    @ReactMethod
    public void addNewFontTypeface( String fontFamily, String base64Data ,Promise promise){
        // base64Data is opened as a font file path and is never decoded. If fontFamily is null or
        // the file is missing, nothing is registered and the promise resolves null.
        File fontFile = new File(base64Data);
        String resolvePath = null;
        if (fontFamily != null && fontFile.exists()) {
            Typeface createdTypeface = Typeface.createFromFile(fontFile);
            String lowercaseName = fontFamily.toLowerCase();

            // The style slot comes from words in the lower-cased family name. For example,
            // "Roboto-BoldItalic" gives BOLD_ITALIC, "Inter-Black" gives BOLD, and "Lato-Regular"
            // stays NORMAL.
            int styleType = Typeface.NORMAL;
            if (lowercaseName.contains("italic")) {
                styleType = (lowercaseName.contains("bold") ||
                        lowercaseName.contains("black") ||
                        lowercaseName.contains("semibold") ||
                        lowercaseName.contains("extrabold") ||
                        lowercaseName.contains("extrablack")) ? Typeface.BOLD_ITALIC : Typeface.ITALIC;
            } else if (lowercaseName.contains("bold") ||
                    lowercaseName.contains("black") ||
                    lowercaseName.contains("semibold") ||
                    lowercaseName.contains("extrabold") ||
                    lowercaseName.contains("extrablack")) {
                styleType = Typeface.BOLD;
            }

            ReactFontManager fontManager = ReactFontManager.getInstance();
            if (createdTypeface != null){
                // Writes directly into ReactFontManager's font cache, so later Text styles that
                // use this fontFamily find the typeface without a bundled asset.
                HashMap<String, ReactFontManager.FontFamily> typefaceMap = fontManager.mFontCache;
                ReactFontManager.FontFamily familyContainer = typefaceMap.get(fontFamily);
                // The first font for a family creates its container. Later calls add other styles
                // to that same container.
                if (familyContainer == null) {
                    familyContainer = new ReactFontManager.FontFamily();
                    typefaceMap.put(fontFamily, familyContainer);
                }

                SparseArray<Typeface> typefaceArray = familyContainer.mTypefaceSparseArray;
                // An existing typeface in the same style slot is replaced, so registering a
                // family's bold file twice keeps only the last one.
                typefaceArray.put(styleType, createdTypeface);
            }
            // fontFamily is resolved whenever the file exists, even if createFromFile produced no
            // typeface.
            resolvePath = fontFamily;
        }
        promise.resolve(resolvePath);
    }

    @ReactMethod
    public void getApplicationScreenProperties(String folderName, ReadableArray keys, Promise promise) {
        // Builds a map with one entry per usable key. Plain keys look up "screen.<key>", and a
        // missing property becomes an empty string.
        WritableMap properties = Arguments.createMap();
        for (int i = 0; i < keys.size(); i++) {
            String key = keys.getString(i);
            if (key == null) {
                continue;
            }
            String value;
            String[] keyParts;
            // split with a limit of 2 keeps any further dots in the name. For example,
            // "csvData.a.b" reads a.b.csv from the given folder.
            if (key.startsWith("csvData.") && (keyParts = key.split("\\.", 2)).length == 2) {
                // "csvData.<name>" takes a random line of <name>.csv in the given folder
                String csvFileName = keyParts[1] + ".csv";
                String appFolderPath = AppProperties.getBaseFolder().getAbsolutePath();
                String csvFilePath = appFolderPath + File.separator + folderName + File.separator + csvFileName;
                // The canonical-path check drops keys whose folderName or name would leave the
                // base folder, for example a folderName of "../x".
                if (!isInsideFolder(appFolderPath, csvFilePath)) {
                    continue;
                }
                value = CsvUtils.getRandomLine(csvFilePath);
                // A null line leaves the key out of the map altogether, unlike plain keys, which
                // fall back to an empty string.
                if (value == null) {
                    continue;
                }
            } else {
                value = AppProperties.getProperty("screen.".concat(key));
                if (value == null) {
                    value = "";
                }
            }
            properties.putString(key, value);
        }
        promise.resolve(properties);
    }

    @ReactMethod
    public void showAppToastMessage(String message){
        try{
            // Any exception from showing the toast is swallowed, so JavaScript never sees a
            // failure.
            Toast.makeText(reactContext, message, Toast.LENGTH_LONG).show();
        } catch (Exception e) {
        }
    }

    @ReactMethod
    public void showAppToastShortMessage(String message){
        try{
            // Same as the long toast but with LENGTH_SHORT, and exceptions are swallowed the same
            // way.
            Toast.makeText(reactContext, message, Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
        }
    }

    @ReactMethod
    public void clearMediaLogs(Promise promise) {
        try {
            File baseFolder = AppProperties.getBaseFolder();
            File logFile = new File(baseFolder + File.separator + "data" + File.separator + "playback" + File.separator + "medialogs.json");

            if (logFile.exists()) {
                boolean deleted = logFile.delete();
                if (deleted) {
                    promise.resolve("Deleted");
                } else {
                    // Passing append=false truncates the file before "[]" is written.
                    try (Writer writer = new FileWriter(logFile, false)) {
                        writer.write("[]"); // Empty JSON array
                        writer.flush();
                        promise.resolve("Cleared");
                    }
                }
            } else {
                promise.resolve("No file");
            }

        } catch (IOException e) {
            e.printStackTrace();
            promise.reject("CLEAR_LOG_FAILED", "Failed to clear or delete medialogs.json", e);
        }
    }

    @ReactMethod
    public void clearCsvMediaFile(Promise promise) {
        // The promise is handed to the logger, which settles it itself.
        StreamPlaybackLogger.getInstance().clearCsvMediaLogs(promise);
    }

    @ReactMethod
    public void checkFileExitsInThePath(String filePath, Promise promise){
        // Resolves true or false and has no rejection path.
        promise.resolve(AppUtil.fileExists(filePath) ? true : false);
    }

    @ReactMethod
    public void getPlayListDetails(String devicePlayListURL, String devicePlayListOffSetTime){
        ReactApplicationContext context = getReactApplicationContext();
        debugLog.log("DEVICE_PLAYLIST","PLAY_LIST_SYNC:getPlayListDetails Invoked " + devicePlayListURL + " " + devicePlayListOffSetTime);
        try {
            DevicePlayListHandler devicePlayListHandler = DevicePlayListHandler.getInstance(context);
            devicePlayListHandler.retrieveDevicePlayList(devicePlayListURL,devicePlayListOffSetTime);
        } catch (Exception e) {
            e.printStackTrace();
            debugLog.log("DEVICE_PLAYLIST","PLAY_LIST_SYNC: ERROR getPlayListDetails Invoked " + e.getLocalizedMessage() + " " + e.getMessage());
        }
    }

    @ReactMethod
    public void checkDeviceAuthentication(String authHeaderName, String authSerialNumber){
        ReactApplicationContext context = getReactApplicationContext();
        debugLog.log("DEVICE_AUTHENTICATION","checkDeviceAuthentication Invoked " + authHeaderName + " " + authSerialNumber);

        try {
            DeviceAuthenticate deviceAuthenticate = DeviceAuthenticate.getInstance(context);
            deviceAuthenticate.deviceAuthenticate(authHeaderName,authSerialNumber);
        } catch (Exception e) {
            e.printStackTrace();
            debugLog.log("DEVICE_AUTHENTICATION","Error checkDeviceAuthentication Invoked " + e.getLocalizedMessage() + " " + e.getMessage());
        }
    }

    @ReactMethod
    public void insertVideoLog(String videoLog){
        boolean netConnectionStatus = AppProperties.isNetConnectionActive();
        boolean isPostAPISuccess = false;
        if (netConnectionStatus){
            StreamPlaybackLogger.getInstance().writeToMediaJsonLog(videoLog);
            debugLog.log("VIDEOLOG","Net Connection Is Active...");
            try {
                VideoPlayBackHandler videoPlayBackHandler = VideoPlayBackHandler.getInstance();
                videoPlayBackHandler.insertVideoLog(videoLog);
                // Set only when the handler call returns without throwing.
                isPostAPISuccess = true;
            } catch (Exception e) {
                e.printStackTrace();
                debugLog.log("VIDEOLOG","error insert video log" + e.getLocalizedMessage() + " " + e.getMessage());
            }
        }

        if (!isPostAPISuccess){
            // This message is also logged when the connection is up but the post failed.
            debugLog.log("VIDEOLOG","Net Connection Is Inactive...");
            if(AppProperties.isPropertyEnabled("enable_playback_log_data_server_sync"))
                StreamPlaybackLogger.getInstance().writeToStreamPlayBackCsv(videoLog);
        }
    }

    @ReactMethod
    public void handleLottieDataMapping(String action, String key, String value, Promise promise){
        // The action is lower-cased, so "ADD" and "add" select the same case. Each branch settles
        // the promise once and returns.
        switch (action.toLowerCase()){
            case "add":{
                // Add needs both key and value, remove and get need a key, and clear needs
                // neither.
                if(key != null && value != null){
                    LottieAssetManager.addImageMapping(key, value);
                    promise.resolve("Added");
                    return;
                }else {
                    String errorMessage = "Key or value missing for add";
                    promise.reject("INVALID_PARAMS",errorMessage);
                    return;
                }
            }
            case "remove":{
                if(key != null){
                    LottieAssetManager.removeImageMapping(key);
                    promise.resolve("Removed");
                    return;
                }else {
                    String errorMessage = "Key missing for remove";
                    promise.reject("INVALID_PARAMS",errorMessage);
                    return;
                }
            }
            case "get":{
                if(key != null){
                    String valueGet = LottieAssetManager.getImageMapping(key);
                    // A missing mapping rejects with NOT_FOUND instead of resolving null.
                    if(valueGet != null){
                        promise.resolve(valueGet);
                        return;
                    }else {
                        String errorMessage = "No mapping found for key: " + key;
                        promise.reject("NOT_FOUND",errorMessage);
                        return;
                    }
                }else {
                    String errorMessage = "Key missing for get";
                    promise.reject("INVALID_PARAMS",errorMessage);
                    return;
                }
            }
            case "clear":{
                LottieAssetManager.clearImageMappings();
                promise.resolve("Cleared");
                return;
            }
            default:{
                promise.reject("UNKNOWN_ACTION", "Unknown action: " + action);
                return;
            }
        }
    }

    @ReactMethod
    public void clearLottieCanvas(){
        // Clears the Lottie canvas state and the text delegate's playback data cache together.
        LottieAssetManager.clearLottieCanvas();
        CustomTextDelegate.clearPlaybackDataCacheMapping();
    }

    @ReactMethod
    public void setMediaId(String mediaId){
        // The same media id is stored in two static fields and shared by all later Lottie delegate
        // work until it is changed.
        LottieAssetManager.mediaID = mediaId;
        CustomTextDelegate.mediaID = mediaId;
    }

    @ReactMethod
    public void applyCustomDelegate(int viewId){
        ReactApplicationContext context = getReactApplicationContext();
        UIManagerModule uiManagerModule = context.getNativeModule(UIManagerModule.class);
        if (uiManagerModule != null) {
            uiManagerModule.addUIBlock(new UIBlock() {
                @Override
                public void execute(NativeViewHierarchyManager nativeViewHierarchyManager) {
                    View view = nativeViewHierarchyManager.resolveView(viewId);
                    // Views of any other type are left untouched.
                    if (view instanceof LottieAnimationView) {
                        LottieAnimationView lottieAnimationView = (LottieAnimationView) view;
                        // The relative folder "lottie/images" is passed to LottieAssetManager
                        // along with the view and context.
                        String relativePath = "lottie/images";
                        LottieAssetManager.applyCustomDelegate(viewId, context, lottieAnimationView, relativePath);
                    }
                }
            });
        }
    }

    @ReactMethod
    public void scheduleCleanup() {
        // Delegates to the AccessCsvStore singleton; the scheduling itself happens there.
        AccessCsvStore.getInstance().scheduleCleanup();
    }

    @ReactMethod
    public void insertMediaLogToCsv(String video){
        try {
            // Writes to the stream CSV without checking the server-sync flag that insertVideoLog
            // consults, and swallows any error.
            StreamPlaybackLogger.getInstance().writeToStreamPlayBackCsv(video);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes depth first, because File.delete fails on a non-empty directory. The first child
     * that fails stops the walk and returns false, leaving the remaining entries in place.
     */
    private boolean deleteDir(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            // list() returns null on an I/O error; the folder's own delete is still attempted
            // after that.
            if (children != null) {
                for (String child : children) {
                    boolean success = deleteDir(new File(dir, child));
                    if (!success) return false;
                }
            }
        }
        // A null argument returns false. A plain file skips the loop and is deleted directly.
        return dir != null && dir.delete();
    }

    private boolean isInsideFolder(String baseFolderPath, String filePath) {
        try {
            // Canonical paths resolve ".." and symbolic links before comparing. For example, with
            // base /a, the path /a/b/../../c becomes /c and fails.
            String basePath = new File(baseFolderPath).getCanonicalPath();
            String targetPath = new File(filePath).getCanonicalPath();
            // The trailing separator keeps a sibling such as /a-other from matching base /a. The
            // base path itself also fails the check.
            String basePrefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return targetPath.startsWith(basePrefix);
        } catch (IOException e) {
            // If a path cannot be resolved, it is treated as outside.
            return false;
        }
    }

    private int gcd(int first, int second) {
        // Euclid's algorithm. For example, 1920,1080 becomes 1080,840, then 840,240, then 240,120,
        // then 120,0, and the result is 120. gcd(0,0) returns 0.
        while (second != 0) {
            int remainder = first % second;
            first = second;
            second = remainder;
        }
        return first;
    }

    @ReactMethod
    public  void clearCache(){
        try{
            Context context = getCurrentActivity();
            if (context != null) {
                // The cache folder itself is deleted along with its contents, and getCacheDir
                // creates it again on its next call. With no current activity, nothing happens.
                File cacheDir = context.getCacheDir();

                if (cacheDir != null) {
                    deleteDir(cacheDir);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @ReactMethod
    public void forceCleanup(Promise promise) {
        try {
            File baseFolder = AppProperties.getBaseFolder();
            // Deletes DS/common under the base folder and image_access_log.csv. The results of
            // both deletions are ignored, and the promise resolves true either way.
            File commonFolder = new File(baseFolder, "DS" + File.separator + "common");

            // Clear DS/common folder
            if (commonFolder.exists()) {
                deleteDir(commonFolder);
            }

            // Remove image_access_log.csv
            File mediaLog = new File(baseFolder,"image_access_log.csv");
            if (mediaLog.exists()) {
                mediaLog.delete();
            }

            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("CLEANUP_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void compressText(String input, Promise promise) {
        try {
            // Null or empty input resolves an empty string instead of a bare gzip header.
            if (input == null || input.isEmpty()) {
                promise.resolve("");
                return;
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            GZIPOutputStream gzip = new GZIPOutputStream(bos);
            // The output is GZIP of the UTF-8 bytes, then Base64 without line breaks. A reader
            // must Base64-decode, gunzip and decode as UTF-8.
            gzip.write(input.getBytes("UTF-8"));
            gzip.flush();
            // close writes the gzip trailer. toByteArray must come after it, or the data is
            // incomplete.
            gzip.close();
            byte[] compressed = bos.toByteArray();
            String base64 = Base64.encodeToString(compressed, Base64.NO_WRAP);
            promise.resolve(base64);
        } catch (Exception e) {
            promise.reject("COMPRESSION_ERROR", e.getMessage(), e);
        }
    }

    @ReactMethod
    public void createThumbnail(String sourcePath, String outputPath, int width, int height, Promise promise) {
        try {
            // Only an IOException is turned into a rejection.
            promise.resolve(ThumbnailUtils.createThumbnail(sourcePath, outputPath, width, height));
        } catch (IOException e) {
            promise.reject("Error creating thumbnail", e);
        }
    }

    @ReactMethod
    public void takeScreenshot(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("Activity doesn't exist");
                return;
            }

            View view = activity.getWindow().getDecorView().getRootView();
            // The drawing cache is switched on only long enough to copy it. createBitmap makes an
            // independent bitmap, so the cache can be dropped straight away.
            view.setDrawingCacheEnabled(true);
            Bitmap bitmap = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            // The copy is saved as JPEG under base/temp, and the promise resolves with its
            // absolute path.
            File file = saveBitmapToFile(bitmap);
            if (file != null) {
                promise.resolve(file.getAbsolutePath());
            } else {
                promise.reject("Error saving screenshot to file");
            }
        } catch (Exception e) {
            promise.reject("Error taking screenshot", e);
        }
    }

    @ReactMethod
    public void takeScreenshotCompressed(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                promise.reject("Activity doesn't exist");
                return;
            }

            // Same root-view capture as takeScreenshot, but kept in memory and returned as Base64
            // of gzipped JPEG data.
            View view = currentActivity.getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            Bitmap snapshot = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);

            if (snapshot != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at 30% quality
                snapshot.compress(Bitmap.CompressFormat.JPEG, 30, out);
                byte[] jpeg = out.toByteArray();
                // Recycled once the JPEG bytes exist, to free the pixel memory before the gzip
                // step.
                snapshot.recycle();

                // GZIP the JPEG bytes
                ByteArrayOutputStream gzip = new ByteArrayOutputStream();
                GZIPOutputStream gos = new GZIPOutputStream(gzip);
                gos.write(jpeg);
                // Closed before toByteArray so that the gzip trailer is included.
                gos.close();

                String compressedString = Base64.encodeToString(gzip.toByteArray(), Base64.NO_WRAP);

                promise.resolve(compressedString);
            } else {
                promise.reject("Error creating bitmap from view");
            }
        } catch (Exception e) {
            promise.reject("Error taking screenshot", e);
        }
    }

    @ReactMethod
    public void takeScreenshotData(Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                promise.reject("Activity doesn't exist");
                return;
            }

            // Same capture as takeScreenshotCompressed, without the gzip step, so the result is
            // plain Base64 JPEG data.
            View view = currentActivity.getWindow().getDecorView().getRootView();
            view.setDrawingCacheEnabled(true);
            Bitmap snapshot = Bitmap.createBitmap(view.getDrawingCache());
            view.setDrawingCacheEnabled(false);
            if (snapshot != null) {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // JPEG at 30% quality
                snapshot.compress(Bitmap.CompressFormat.JPEG, 30, out);
                byte[] jpeg = out.toByteArray();
                snapshot.recycle();

                // Base64-encode the JPEG bytes
                String base64Data = Base64.encodeToString(jpeg, Base64.NO_WRAP);
                promise.resolve(base64Data);
            } else {
                promise.reject("Error creating bitmap from view");
            }
        } catch (Exception e) {
            promise.reject("Error taking screenshot", e);
        }
    }

    // ---- Full-screen capture including Video via PixelCopy ----
    @ReactMethod
    public void captureFullScreenWithVideo(Promise promise) {
        // The window is copied into dest asynchronously. The promise is settled later by
        // handleCaptureResult, called from the PixelCopy callback.
        final Activity activity = getCurrentActivity();
        if (activity == null) {
            promise.reject("NO_ACTIVITY", "No current activity.");
            return;
        }

        final Window window = activity.getWindow();
        final View rootView = window.getDecorView().getRootView();
        final int width = rootView.getWidth();
        final int height = rootView.getHeight();
        // createBitmap does not accept a zero width or height, so this requires a root view that
        // has been laid out.
        final Bitmap dest = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

        // PixelCopy also captures SurfaceView content such as video
        try {
            Handler handler = new Handler(Looper.getMainLooper());
            // The Window form of PixelCopy.request needs API 26. The main-looper handler makes the
            // callback run on the main thread.
            PixelCopy.request(window, dest,
                    copyResult -> handleCaptureResult(dest, activity, promise, copyResult), handler);
        } catch (Exception e) {
            promise.reject("CAPTURE_FAILED", e);
        }
    }
    
    static void handleCaptureResult(Bitmap dest, Activity activity, Promise promise, int copyResult) {
        if (copyResult == PixelCopy.SUCCESS) {
            try {
                // Scale down so the longer side is at most 700 px, keeping the aspect ratio
                int width = dest.getWidth();
                int height = dest.getHeight();
                float ratio = (float) width / height;
                // For example, 1920x1080 has a ratio of 1.778 and becomes 700x394 (700/1.778 =
                // 393.75, rounded). A 1080x1920 portrait becomes 394x700. A square above 700
                // reaches the else branch and becomes 700x700.
                if (width > height) {
                    if (width > 700) {
                        height = Math.round(700 / ratio);
                        width = 700;
                    }
                } else if (height > 700) {
                    width = Math.round(700 * ratio);
                    height = 700;
                }
                Bitmap scaledBitmap = Bitmap.createScaledBitmap(dest, width, height, true);
                // The file name is fixed, so each capture overwrites the previous one.
                File file = new File(activity.getCacheDir(), "screenshot.jpg");
                FileOutputStream outStream = new FileOutputStream(file);
                scaledBitmap.compress(Bitmap.CompressFormat.JPEG, 80, outStream);
                outStream.flush();
                outStream.close();
                dest.recycle();
                // createScaledBitmap can return the source itself when the size is unchanged, so
                // the scaled copy is recycled only when it is a different object.
                if (scaledBitmap != dest) {
                    scaledBitmap.recycle();
                }
                promise.resolve("file://" + file.getAbsolutePath());
            } catch (IOException e) {
                promise.reject("FILE_ERROR", e);
            }
        } else {
            promise.reject("PIXEL_COPY_FAILED", "PixelCopy failed with code: " + copyResult);
        }
    }

    private File saveBitmapToFile(Bitmap bitmap) throws IOException {
        // The millisecond timestamp in the name keeps screenshots from overwriting one another
        // under base/temp.
        String timestamp = String.valueOf(System.currentTimeMillis());
        String filename = "screenshot_" + timestamp + ".jpg";

        File downloadFolder = AppProperties.getBaseFolder();
        File appImageFolder = new File(downloadFolder, "temp");
        if (!appImageFolder.exists()) {
            appImageFolder.mkdirs(); // Create folder if it doesn't exist
        }

        File file = new File(appImageFolder, filename);
        FileOutputStream outputStream = null;

        try {
            outputStream = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, outputStream); // Compress JPG
        } finally {
            if (outputStream != null) {
                outputStream.close();
            }
        }

        return file;
    }

    @ReactMethod
    public void getopenOverlayPermissionAvailable(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("ActivityError", "Current activity is null");
                return;
            }

            // Settings.canDrawOverlays needs API 23 and reports whether this app may draw over
            // other apps.
            boolean canDrawOverlays = Settings.canDrawOverlays(activity);
            promise.resolve(canDrawOverlays);
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void openOverlayPermissionSettings(Promise promise) {
        try {
            Activity activity = getCurrentActivity();
            if (activity == null) {
                promise.reject("ActivityError", "Current activity is null");
                return;
            }

            // The "package:" URI opens the overlay setting for this app directly.
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + reactContext.getPackageName()));

            if (intent.resolveActivity(activity.getPackageManager()) != null) {
                // The promise resolves once the settings screen is launched, before the user makes
                // any choice.
                activity.startActivityForResult(intent, 0);
                promise.resolve("Overlay permission settings opened");
            } else {
                promise.reject("IntentError", "No activity found to handle the intent");
            }
        } catch (Exception e) {
            promise.reject("Error", e);
        }
    }

    @ReactMethod
    public void openAppByPackage(String packageName, Promise promise) {
        try {
            Context context = getReactApplicationContext();
            Intent intent = new Intent();
            // Targets the class <package>.MainActivity, so "com.x" opens com.x.MainActivity. If
            // the target app's activity has a different name, startActivity throws and the promise
            // rejects.
            intent.setComponent(new ComponentName(packageName, packageName + ".MainActivity"));
            // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from the
            // application context, not from an activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
            promise.resolve(true);
        } catch (Exception e) {
            promise.reject("ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void checkAndAlertExternalStoragePermission() {
        // Only logs the current activity and shows a long toast. No permission request is made
        // here.
        Activity currentActivity = getCurrentActivity();
        debugLog.log("PERMISSION","requestWriteExternalStoragePermission " + currentActivity);
        Toast.makeText(reactContext, "Please grant access to your device's storage.", Toast.LENGTH_LONG).show();
    }

    @ReactMethod
    public void forceExitApp() {
        // Kills this process immediately, without finishing activities or setting a restart alarm
        // as restartApp does.
        int pid = android.os.Process.myPid();
        android.os.Process.killProcess(pid);
    }

}
