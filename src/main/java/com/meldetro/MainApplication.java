/*
 * Application entry point that supplies the React Native host. At startup it initialises SoLoader,
 * and the host it returns builds the package list the React instance is created from. The host
 * uses the JavaScript entry "index", with Hermes on, the new architecture off and developer
 * support disabled.
 */
package com.meldetro;

import android.app.Application;

import com.facebook.react.ReactApplication;
import com.facebook.react.ReactNativeHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.defaults.DefaultReactNativeHost;
import com.facebook.soloader.SoLoader;
import com.horcrux.svg.SvgPackage;
import com.reactnativecommunity.blurview.BlurViewPackage;

import io.realm.react.RealmReactPackage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import l5.h_2;

import p7.m_2;

import r1.f_2;

public class MainApplication extends Application implements ReactApplication {

    /**
     * Created once per Application and returned from getReactNativeHost, so every activity shares
     * the same React host.
     */
    private final ReactNativeHost mReactNativeHost = new DefaultReactNativeHost(this) {

        @Override
        public boolean getUseDeveloperSupport() {
            return false;
        }
        @Override
        public List<ReactPackage> getPackages() {

            // Packages registered into the React instance; the list is wrapped in an ArrayList so
            // it can be extended.
            @SuppressWarnings("UnnecessaryLocalVariable")
            List<ReactPackage> packages = new ArrayList<>(Arrays.asList(
                    new h_2(),
                    new BlurViewPackage(),
                    new k2.a_2(1),
                    new f_2(0),
                    new k7.a_2(0),
                    new f_2(2),
                    new k7.a_2(2),
                    new k2.a_2(0),
                    new f_2(3),
                    new SvgPackage(),
                    new f_2(1),
                    new k2.a_2(2),
                    new k7.a_2(1),
                    new m_2(),
                    new RealmReactPackage()
            ));
            // MainPackage adds the app's own native modules after the listed packages.
            packages.add(new MainPackage());
            return packages;
        }

        @Override
        public String getJSMainModuleName() {
            return "index";
        }

        @Override
        public boolean isNewArchEnabled() {
            return false;
        }

        @Override
        public Boolean isHermesEnabled() {
            return true;
        }
    };

    @Override
    public ReactNativeHost getReactNativeHost() {
        return mReactNativeHost;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Initialises SoLoader here so that native libraries can be loaded when the React host
        // starts.
        SoLoader.init(this, false);
    }
}
