/*
 * Exposes one React Native bridge method that forwards a message and a context string from
 * JavaScript to a DebugLoggingHandler named after this class.
 */
package com.meldetro.react.service;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.meldetro.utils.DebugLoggingHandler;

public class ReactNativeLogger extends ReactContextBaseJavaModule {

    DebugLoggingHandler debugLog = null;

    ReactApplicationContext reactContext;

    public ReactNativeLogger(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        // Named by the runtime class's simple name, which is ReactNativeLogger unless subclassed.
        debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());
    }

    @Override
    public String getName() {
        // JavaScript finds the module by this string, so renaming it breaks callers there.
        return "ReactNativeLogger";
    }

    @ReactMethod
    public void logMessage(String message, String context) {
        debugLog.log(message, context);
    }
}
