// Stand-in for React Native's ReactFontManager: the typefaces of each font family by style.
package com.facebook.react.views.text;

import android.graphics.Typeface;
import android.util.SparseArray;

import java.util.HashMap;

/**
 * Only a public font cache, unlike React Native's private cache behind getTypeface.
 */
public class ReactFontManager {
    private static ReactFontManager sReactFontManagerInstance;

    public final HashMap<String, FontFamily> mFontCache = new HashMap<>();

    public static synchronized ReactFontManager getInstance() {
        if (sReactFontManagerInstance == null) {
            sReactFontManagerInstance = new ReactFontManager();
        }
        return sReactFontManagerInstance;
    }

    public static class FontFamily {
        public final SparseArray<Typeface> mTypefaceSparseArray = new SparseArray<>();
    }
}
