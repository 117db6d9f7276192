// Stand-in for React Native's ReadableArray: a JS array handed to Java, backed by a Java list.
package com.facebook.react.bridge;

import java.util.ArrayList;
import java.util.List;

public class ReadableArray {
    protected final List<Object> mValues = new ArrayList<>();

    public ReadableArray() {
    }

    public ReadableArray(List<Object> values) {
        mValues.addAll(values);
    }

    public int size() {
        return mValues.size();
    }

    public String getString(int index) {
        return (String) mValues.get(index);
    }

    public ArrayList<Object> toArrayList() {
        ArrayList<Object> copy = new ArrayList<>();
        for (Object value : mValues) {
            copy.add(toJava(value));
        }
        return copy;
    }

    /**
     * Numbers keep their stored type here; React Native's toArrayList and toHashMap give every
     * number as a Double.
     */
    static Object toJava(Object value) {
        if (value instanceof ReadableMap) {
            return ((ReadableMap) value).toHashMap();
        }
        if (value instanceof ReadableArray) {
            return ((ReadableArray) value).toArrayList();
        }
        return value;
    }
}
