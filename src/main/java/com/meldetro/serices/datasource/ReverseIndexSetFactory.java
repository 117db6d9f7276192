/*
 * Maps each String argument to a new empty set through createLoaderSet; any non-String argument
 * fails the cast.
 */
package com.meldetro.serices.datasource;

import java.util.function.Function;

public final class ReverseIndexSetFactory implements Function {

    @Override
    public final Object apply(Object object) {
        return IMediaDataSourceMapper.createLoaderSet(
                (String) object);
    }
}
