/*
 * Tests a String against the stored target, choosing the check by kind: 0 passes when the String
 * starts with target plus an underscore, which FilteredDataSource uses to drop one data source's
 * cached rows; 1 delegates to the loader-prefix check.
 */
package com.meldetro.serices.datasource;

import com.meldetro.utils.datasource.CsvUtilsManager;

import java.util.function.Predicate;

public final class DataSourcePredicate implements Predicate {
    public final int kind;
    public final String target;

    public DataSourcePredicate(String target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final boolean test(Object object) {
        switch (this.kind) {
            case 0:
                return FilteredDataSource.isKeyWithPrefix(
                        this.target, (String) object);
            case 1:
                return CsvUtilsManager.matchesLoaderPrefix(
                        this.target, (String) object);
            // Any kind other than 0 or 1 lands here and uses the identifier-prefix check.
            default:
                return CsvUtilsManager.matchesIdentifierPrefix(
                        this.target, (String) object);
        }
    }
}
