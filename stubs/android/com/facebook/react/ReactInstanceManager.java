// Stand-in for React Native's ReactInstanceManager. No JS engine runs: when the host activity
// resumes it builds one ReactApplicationContext holding the UI manager and the native modules of
// every package, and makes that activity the context's current one.
package com.facebook.react;

import android.app.Activity;
import android.app.Application;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.uimanager.UIManagerModule;

import java.util.ArrayList;
import java.util.List;

public class ReactInstanceManager {
    private final Application mApplication;
    private final List<ReactPackage> mPackages;
    private ReactApplicationContext mCurrentReactContext;

    public ReactInstanceManager(Application application, List<ReactPackage> packages) {
        mApplication = application;
        mPackages = packages;
    }

    public synchronized ReactContext getCurrentReactContext() {
        return mCurrentReactContext;
    }

    public synchronized void onHostResume(Activity activity) {
        if (mCurrentReactContext == null) {
            ReactApplicationContext context = new ReactApplicationContext(mApplication);
            List<NativeModule> modules = new ArrayList<>();
            modules.add(new UIManagerModule(context));
            for (ReactPackage reactPackage : mPackages) {
                modules.addAll(reactPackage.createNativeModules(context));
            }
            context.initializeWithModules(modules);
            mCurrentReactContext = context;
        }
        mCurrentReactContext.onHostResume(activity);
    }
}
