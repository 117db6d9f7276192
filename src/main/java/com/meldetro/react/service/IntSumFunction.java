/*
 * Adds two boxed Integers for map merges; overflow wraps, and a null argument throws.
 */
package com.meldetro.react.service;

import java.util.function.BiFunction;

public final class IntSumFunction implements BiFunction {

    @Override
    public final Object apply(Object first, Object second) {
        return (Integer) first + (Integer) second;
    }
}
