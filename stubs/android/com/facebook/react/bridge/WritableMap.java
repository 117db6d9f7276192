// Stand-in for React Native's WritableMap: a map built in Java for JS.
package com.facebook.react.bridge;

/**
 * Each put method stores its value, null included, under the key in the inherited mValues.
 */
public class WritableMap extends ReadableMap {
    public void putString(String key, String value) {
        mValues.put(key, value);
    }

    public void putInt(String key, int value) {
        mValues.put(key, value);
    }

    public void putDouble(String key, double value) {
        mValues.put(key, value);
    }

    public void putBoolean(String key, boolean value) {
        mValues.put(key, value);
    }

    public void putNull(String key) {
        mValues.put(key, null);
    }

    public void putMap(String key, ReadableMap value) {
        mValues.put(key, value);
    }

    public void putArray(String key, ReadableArray value) {
        mValues.put(key, value);
    }
}
