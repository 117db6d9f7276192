/*
 * Answers whether the app may draw over other apps, treating devices below API 23 and Amazon Fire
 * TV hardware as always permitted.
 */
package com.meldetro.security.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

public class OverlayPermissionHelper {

    private static final int OVERLAY_PERMISSION_REQUEST_CODE = 1000;

    // Fire TV devices are treated as always allowed to draw overlays
    public static boolean hasOverlayPermission(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(isFireTV())
                return true;
            else
                return Settings.canDrawOverlays(context);
        } else {
            return true; // Overlay permission is not required for API < 23
        }
    }

    /**
     * Detects Fire TV by manufacturer amazon in any case and a model name starting with AFT.
     */
    public static boolean isFireTV() {
        return Build.MANUFACTURER.equalsIgnoreCase("amazon") && Build.MODEL.startsWith("AFT");
    }

    /**
     * Detects Fire TV through a declared system feature instead of build strings.
     */
    public static boolean isFireTVOS(PackageManager packageManager) {
        return packageManager.hasSystemFeature("amazon.hardware.fire_tv");
    }
}
