/*
 * Broadcast receiver that launches the app after boot and holds the process-wide flags the other
 * classes share. Once initialized is set it ignores broadcasts; otherwise it initialises
 * AppProperties. Then, for BOOT_COMPLETED with enable_start_on_boot on, it launches MainActivity
 * and then CheckAppOpenedService. CheckAppOpenedService sets initialized after registering its
 * alarms, and MainActivity and CheckAppOpenedService write appOpened. Both flags are plain
 * statics, so they start as false whenever the process starts.
 */
package com.meldetro;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.meldetro.utils.AppProperties;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.DebugLoggingHandler;

import java.util.Map;

public class StartServiceOnBootReceiver extends BroadcastReceiver {
    static DebugLoggingHandler debugLog;

    /**
     * Accessed through isInitialized and setInitialized; true means the watchdog alarms have been
     * registered in this process.
     */
    private static boolean initialized=false;

    private static boolean isInitialized;

    private static boolean appOpened=false;

    public static boolean isInitialized() {
        return initialized;
    }

    public static void setInitialized(boolean initialized) {
        StartServiceOnBootReceiver.initialized = initialized;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Skipped after initialization, so later broadcasts in the same process do not relaunch
        // anything.
        if(!isInitialized()) {
            // Properties are initialised here as well, because at boot the receiver can run before
            // MainActivity.onCreate has done so.
            AppProperties.setBaseFolder(context.getFilesDir());
            AppProperties.init();

            if(debugLog==null){
                debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());

            }
            debugLog.log("APP_AUTO_BOOT_PROCESS",
                    "Boot Listener: onReceive Invoked..");

            invokeOnStartUp(context, intent);
        }
    }

    private void invokeOnStartUp(Context context,Intent intent){
        Map properties = AppProperties.getAllProperties();
        debugLog.log("APP_AUTO_BOOT_PROCESS",
                "Boot Listener: App Properites Map.." + properties);


        if(AppProperties.isPropertyEnabled("enable_start_on_boot")) {
            boolean invoked = false;
            try {
                debugLog.log("APP_AUTO_BOOT_PROCESS",
                        "Boot Listener: App Starts on Booting..");
                // Only BOOT_COMPLETED launches the activity; any other action leaves invoked
                // false, and only the failure message is logged.
                if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                    AppUtil.invokeActivity(context, MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK);
                    invoked = true;
                    debugLog.log("APP_AUTO_BOOT_PROCESS",
                            "Boot Listener: App Started Successfully on Booting..");

                }
            }catch(Exception e){


                debugLog.log("APP_AUTO_BOOT_PROCESS",
                        "Boot Listener: Error Occured.." + e.getMessage());
                invoked = false;

            }

            // The watchdog service is started only after the activity launch call has returned
            // without throwing.
            if(invoked) {
                try {
                    if ("android.intent.action.BOOT_COMPLETED".equals(intent.getAction())) {
                        debugLog.log("APP_AUTO_BOOT_PROCESS",
                                "Boot Listener: CheckAppOpenedService Invoked..");
                        AppUtil.invokeService(context, CheckAppOpenedService.class);
                    }
                }catch(Exception e){

                    try {
                        debugLog.log("APP_AUTO_BOOT_PROCESS",
                                "Boot Listener: Error Occured on CheckAppOpenedService Invoking.." + e.getMessage());
                    }catch(Exception e1){
                        debugLog.log("APP_AUTO_BOOT_PROCESS", "Boot Listener: Error Occured Boot Process..");
                    }
                }

            }else{
                try {
                    debugLog.log("APP_AUTO_BOOT_PROCESS", "Boot Listener: Unable to Start App Automatically, Due to One or more reasons");
                }catch(Exception e){
                    debugLog.log("APP_AUTO_BOOT_PROCESS", "Boot Listener: Error Occured Boot Process..");
                }
            }
        }else{
            debugLog.log("APP_AUTO_BOOT_PROCESS", "Boot Listener: Unable to Start App Automatically, Set enable_start_on_boot to true");
        }
    }

    public static boolean isAppOpened() {
        return appOpened;
    }

    public static void setAppOpened(boolean appOpened) {
        // Set to true in MainActivity.onStart, and to false in MainActivity.onStop and
        // CheckAppOpenedService.onDestroy.
        StartServiceOnBootReceiver.appOpened = appOpened;
    }
}
