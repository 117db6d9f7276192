// Stand-in for Lottie's LottieAnimationView. No renderer runs: the view keeps its delegates so
// that the host, playing the renderer, can ask them for a layer's text or an asset's bitmap.
package com.airbnb.lottie;

import android.animation.Animator;
import android.content.Context;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class LottieAnimationView extends ImageView {
    private final List<Animator.AnimatorListener> animatorListeners = new ArrayList<>();
    private ImageAssetDelegate imageAssetDelegate;
    private TextDelegate textDelegate;

    public LottieAnimationView(Context context) {
        super(context);
    }

    public void setImageAssetDelegate(ImageAssetDelegate assetDelegate) {
        imageAssetDelegate = assetDelegate;
    }

    public ImageAssetDelegate getImageAssetDelegate() {
        return imageAssetDelegate;
    }

    public void setTextDelegate(TextDelegate textDelegate) {
        this.textDelegate = textDelegate;
    }

    public TextDelegate getTextDelegate() {
        return textDelegate;
    }

    public void addAnimatorListener(Animator.AnimatorListener listener) {
        animatorListeners.add(listener);
    }
}
