// Stand-in for React Native's WritableArray: an array built in Java for JS.
package com.facebook.react.bridge;

public class WritableArray extends ReadableArray {
    public void pushString(String value) {
        mValues.add(value);
    }
}
