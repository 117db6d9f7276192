/*
 * Registers the app's own native modules, ReactNativeLogger and ReactNativeUtils, with React
 * Native; MainApplication appends this package to the host's package list.
 */
package com.meldetro;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaScriptModule;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;
import com.meldetro.react.service.ReactNativeLogger;
import com.meldetro.react.service.ReactNativeUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MainPackage implements ReactPackage {
    public List<Class<? extends JavaScriptModule>> createJSModules() {
        return Collections.emptyList();
    }

    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        // A new list with new module instances is built for each React context passed in.
        List<NativeModule> result = new ArrayList<>();
        result.add(new ReactNativeLogger(reactContext));
        result.add(new ReactNativeUtils(reactContext));
        return result;
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // No custom native views are exposed.
        return Collections.emptyList();
    }
}
