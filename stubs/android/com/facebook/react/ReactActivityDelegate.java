// Stand-in for React Native's ReactActivityDelegate: starts the React instance for its activity.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
    private final Activity mActivity;

    public ReactActivityDelegate(Activity activity, String mainComponentName) {
        mActivity = activity;
    }

    protected void onCreate(Bundle savedInstanceState) {
        ((ReactApplication) mActivity.getApplication()).getReactNativeHost()
                .getReactInstanceManager().onHostResume(mActivity);
    }
}
