/*
 * Hosts the React Native UI for the "mstream" component and ties native app state to it. onCreate
 * sets fullscreen immersive flags and points AppProperties at the files directory before init, so
 * that later property reads see it. It then schedules AccessCsvStore cleanup and, depending on
 * properties, enables hardware acceleration and a QMessageHandler connection. onStart and onStop
 * toggle the shared appOpened flag that CheckAppOpenedService checks, and onStart starts or stops
 * that service depending on enable_app_auto_invoker and the initialized flag. Mapped key releases
 * are forwarded to JavaScript as onDpadEvent events.
 */
package com.meldetro;

import android.app.Activity;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.defaults.DefaultReactActivityDelegate;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.meldetro.edge.pubsub.QMessageHandler;
import com.meldetro.utils.AppProperties;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.DebugLoggingHandler;
import com.meldetro.utils.datasource.AccessCsvStore;

public class MainActivity extends ReactActivity {
    private Activity mActivity;
    DebugLoggingHandler debugLog=null;

    private static boolean initialized=false;

    private static final int REQUEST_WRITE_STORAGE = 112;
    private static final int OVERLAY_PERMISSION_REQ_CODE = 1000;
    private static final int REQUEST_WRITE_EXTERNAL_STORAGE = 1;

    @Override
    public String getMainComponentName() {
        // Must match the component name registered on the JavaScript side; the delegate below is
        // built with it.
        return "mstream";
    }




    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Enable immersive mode start
        try {
            // Immersive-sticky hides the status and navigation bars; any failure is ignored so the
            // activity still starts.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            }catch (Exception e){
        }
        //Enable immersive mode end
        mActivity =this;
        // The base folder is set before init; the property checks below and in onStart depend on
        // init having run.
        AppProperties.setBaseFolder(getFilesDir());
        AppProperties.init();
        AccessCsvStore.getInstance().scheduleCleanup();
        // The logger is created here, so onStart, which runs after onCreate, can use it.
        debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());
        
        try {
            this.getApplicationContext().getAssets();
        } catch (Exception e) {
        }

        if(AppProperties.isPropertyEnabled("enable_hardware_acceleration")){
            enableHardwareAcceleration();
        }
        if(AppProperties.isPropertyEnabled("enable_pub_sub")){
            debugLog.log("APP_LIFECYCLE", "DStarted Pub Sub");
            // The handler receives the React instance manager before connecting, and it is held
            // only in this local variable.
            QMessageHandler qMessageHandler= new QMessageHandler(savedInstanceState);
            qMessageHandler.reactInstanceManager = getReactNativeHost().getReactInstanceManager();
            qMessageHandler.connectServer(); // Connect to the QMessageHandler server
        }
    }

    @Override
    public ReactActivityDelegate createReactActivityDelegate() {
        return new DefaultReactActivityDelegate(this, getMainComponentName());
    }


    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return super.onKeyDown(keyCode, event);
    }

    private String getDirection(int keyCode) {
        switch (keyCode) {
            // Maps a key code to the name sent to JavaScript. ENTER and DPAD_CENTER both become
            // CENTER, and an empty string marks keys that are not forwarded.
            case KeyEvent.KEYCODE_DPAD_UP: return "UP";
            case KeyEvent.KEYCODE_DPAD_DOWN: return "DOWN";
            case KeyEvent.KEYCODE_DPAD_LEFT: return "LEFT";
            case KeyEvent.KEYCODE_DPAD_RIGHT: return "RIGHT";
            case KeyEvent.KEYCODE_DPAD_CENTER: return "CENTER";
            case KeyEvent.KEYCODE_ENTER: return "CENTER";
            case KeyEvent.KEYCODE_BACK: return "BACK";
            default: return "";
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        try {
            // Mapped keys are consumed by returning true even when no React context exists yet, so
            // the event is dropped rather than passed to super. Unmapped keys and exceptions fall
            // through to the default handling.
            if (event.getAction() == KeyEvent.ACTION_UP) {
                String pressedKey = getDirection(keyCode);

                if (!pressedKey.isEmpty()) {
                    ReactContext reactContext = getReactNativeHost().getReactInstanceManager().getCurrentReactContext();
                    if (reactContext != null) {
                        reactContext
                                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                                .emit("onDpadEvent", pressedKey);
                    }
                    return true;
                }
            }
        } catch (Exception e) {
        }
        return super.onKeyUp(keyCode, event);
    }

    private void enableHardwareAcceleration(){
        try{
            // Sets the window hardware-acceleration flag; errors are printed and otherwise
            // ignored.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                    WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onStart() {
        debugLog.log("APP_LIFECYCLE","Main Application Starting In Progress");
        super.onStart();
        // Marks the app open before the watchdog decision, so the service's next check sees the
        // open state.
        StartServiceOnBootReceiver.setAppOpened(true);
        if (AppProperties.isPropertyEnabled("enable_app_auto_invoker")){
            debugLog.log("APP_LIFECYCLE","Application Auto Invoker is Enabled");
            // Starts CheckAppOpenedService only while its alarms are not yet registered in this
            // process. Once they are, the service is stopped, but its repeating alarm still starts
            // it again.
            if(!StartServiceOnBootReceiver.isInitialized()) {
                debugLog.log("APP_LIFECYCLE","App Auto Open Sheduleer Initilaised");
                AppUtil.invokeService(mActivity, CheckAppOpenedService.class);
            }else{
                AppUtil.stopService(mActivity, CheckAppOpenedService.class);
            }
        }else{
            // With the auto invoker disabled, the watchdog service is stopped.
            AppUtil.stopService(mActivity, CheckAppOpenedService.class);
            debugLog.log("APP_LIFECYCLE","Application Auto Invoker is Disabled");
        }
        debugLog.log("APP_LIFECYCLE","Main Application Starting Completed");
    }

    @Override
    public void onStop() {
        debugLog.log("APP_LIFECYCLE","Main Activity Stopped/Hide Remotely");
        super.onStop();
        // Cleared so that the next CheckAppOpenedService run treats the app as closed and, if
        // enabled, relaunches it.
        StartServiceOnBootReceiver.setAppOpened(false);
    }
}
