/*
 * Holds the bitmap, activity and promise of one PixelCopy request. When the copy finishes, it
 * passes them with the result code to ReactNativeUtils.handleCaptureResult, which decides what
 * becomes of the bitmap and promise.
 */
package com.meldetro.react.service;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.PixelCopy;

import com.facebook.react.bridge.Promise;

public final class PixelCopyCallback implements PixelCopy.OnPixelCopyFinishedListener {
    public final Bitmap bitmap;
    public final Activity activity;
    public final Promise promise;

    public PixelCopyCallback(Bitmap bitmap, Activity activity, Promise promise) {
        this.bitmap = bitmap;
        this.activity = activity;
        this.promise = promise;
    }

    @Override
    public final void onPixelCopyFinished(int copyResult) {
        // Runs on the Handler thread given to the PixelCopy request; copyResult is a PixelCopy
        // status code such as SUCCESS, forwarded unchanged.
        ReactNativeUtils.handleCaptureResult(this.bitmap, this.activity, this.promise, copyResult);
    }
}
