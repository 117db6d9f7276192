// Stand-in for Lottie's LottieImageAsset: an image asset of a composition and its bitmap.
package com.airbnb.lottie;

import android.graphics.Bitmap;

public class LottieImageAsset {
    private final String fileName;
    private Bitmap bitmap;

    public LottieImageAsset(int width, int height, String id, String fileName, String dirName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
