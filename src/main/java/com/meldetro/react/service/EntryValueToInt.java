package com.meldetro.react.service;

import java.util.Map;
import java.util.function.ToIntFunction;

public final class EntryValueToInt implements ToIntFunction {

    @Override
    public final int applyAsInt(Object obj) {
        // Entry values must be Integers. Any other type throws ClassCastException.
        return ((Integer) ((Map.Entry) obj).getValue()).intValue();
    }
}
