package com.meldetro.serices.datasource;

import com.meldetro.utils.datasource.CsvUtilsManager;

import java.util.function.Function;

/**
 * kind 0 returns a new empty set. Any other kind delegates to CsvUtilsManager.majorColorMapFor.
 * The argument must be a String.
 */
public final class AttributeSetFactory implements Function {
    public final int kind;

    public AttributeSetFactory(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object apply(Object object) {
        switch (this.kind) {
            case 0:
                return IMediaDataSourceMapper.createAttributeSet(
                        (String) object);
            default:
                return CsvUtilsManager.majorColorMapFor(
                        (String) object);
        }
    }
}
