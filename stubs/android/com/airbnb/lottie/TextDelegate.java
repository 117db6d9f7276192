// Stand-in for Lottie's TextDelegate: supplies the text a layer shows; by default its own text.
package com.airbnb.lottie;

public class TextDelegate {
    public TextDelegate(LottieAnimationView animationView) {
    }

    public String getText(String input) {
        return input;
    }
}
