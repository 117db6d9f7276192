// Stand-in for React Native's ReadableMap: a JS object handed to Java, backed by a Java map.
package com.facebook.react.bridge;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ReadableMap {
    protected final Map<String, Object> mValues = new LinkedHashMap<>();

    public ReadableMap() {
    }

    public ReadableMap(Map<String, Object> values) {
        mValues.putAll(values);
    }

    public boolean hasKey(String name) {
        return mValues.containsKey(name);
    }

    public String getString(String name) {
        return (String) mValues.get(name);
    }

    /**
     * A missing key throws NullPointerException here from unboxing; React Native throws
     * NoSuchKeyException.
     */
    public boolean getBoolean(String name) {
        return (Boolean) mValues.get(name);
    }

    public int getInt(String name) {
        return ((Number) mValues.get(name)).intValue();
    }

    public HashMap<String, Object> toHashMap() {
        HashMap<String, Object> copy = new HashMap<>();
        for (Map.Entry<String, Object> entry : mValues.entrySet()) {
            copy.put(entry.getKey(), ReadableArray.toJava(entry.getValue()));
        }
        return copy;
    }
}
