// Stand-in for Lottie's LottieCompositionFactory. No compositions are parsed here, so its cache
// is always empty.
package com.airbnb.lottie;

import android.content.Context;

public class LottieCompositionFactory {
    public static void clearCache(Context context) {
    }
}
