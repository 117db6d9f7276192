/*
 * Unboxes a Map.Entry's Integer value to an int; a null value throws on unboxing.
 */
package com.meldetro.react.service;

import java.util.Map;
import java.util.function.ToIntFunction;

public final class EntryValueToInt implements ToIntFunction {

    @Override
    public final int applyAsInt(Object entry) {
        return (Integer) ((Map.Entry) entry).getValue();
    }
}
