// Stand-in for Lottie's ImageAssetDelegate: supplies the bitmap of an image asset.
package com.airbnb.lottie;

import android.graphics.Bitmap;

public interface ImageAssetDelegate {
    Bitmap fetchBitmap(LottieImageAsset asset);
}
