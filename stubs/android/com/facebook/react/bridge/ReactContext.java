// Stand-in for React Native's ReactContext. It holds the native modules and the current activity;
// a JS module obtained from it passes each call (event name, payload) to the listeners that the
// host registers in place of the JS side.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiConsumer;

public class ReactContext extends ContextWrapper {
    private final List<BiConsumer<String, Object>> mJSListeners = new CopyOnWriteArrayList<>();
    private List<NativeModule> mNativeModules = new ArrayList<>();
    private Activity mCurrentActivity;

    public ReactContext(Context base) {
        super(base);
    }

    public void initializeWithModules(List<NativeModule> modules) {
        mNativeModules = modules;
    }

    public void onHostResume(Activity activity) {
        mCurrentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return mCurrentActivity;
    }

    public List<NativeModule> getNativeModules() {
        return mNativeModules;
    }

    public <T extends NativeModule> T getNativeModule(Class<T> moduleClass) {
        for (NativeModule module : mNativeModules) {
            if (moduleClass.isInstance(module)) {
                return moduleClass.cast(module);
            }
        }
        return null;
    }

    public void addJSEventListener(BiConsumer<String, Object> listener) {
        mJSListeners.add(listener);
    }

    /**
     * Unlike React Native, which sends these calls to JavaScript, every non-Object call on this
     * proxy reaches the listeners as an event: the first argument is the name and the second, if
     * any, is the payload. The method's name is ignored.
     */
    public <T extends JavaScriptModule> T getJSModule(Class<T> jsInterface) {
        return jsInterface.cast(Proxy.newProxyInstance(jsInterface.getClassLoader(),
                new Class<?>[]{jsInterface}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class) {
                        return method.invoke(this, args);
                    }
                    for (BiConsumer<String, Object> listener : mJSListeners) {
                        listener.accept((String) args[0], args.length > 1 ? args[1] : null);
                    }
                    return null;
                }));
    }
}
