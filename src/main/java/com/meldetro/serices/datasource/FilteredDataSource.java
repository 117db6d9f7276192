package com.meldetro.serices.datasource;

import com.meldetro.react.service.CollectionHelpers;
import com.meldetro.utils.datasource.CsvUtilsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * FilteredDataSource class provides functionality to filter CSV data based on
 * given conditions and stores the filtered data into a new data source.
 */
public class FilteredDataSource {
    // Constants used for logging
    private static final String TAG = "FilteredDataSource";

    /**
     * Checks if the given key has the specified prefix.
     *
     * @param prefix the prefix to check
     * @param key    the key to check
     * @return true if the key has the prefix, false otherwise
     */
    public static boolean isKeyWithPrefix(String prefix, String key) {
        // Matches only when the prefix is followed by an underscore: prefix "ds" matches "ds_1"
        // but not "ds1" or "ds" itself.
        return key.startsWith(prefix + "_");
    }
    /**
     * Evaluates a row of data against the specified filter.
     *
     * @param row    the row of data to evaluate
     * @param colIdx the index of the column to evaluate
     * @param filter the filter to apply
     * @return true if the row matches the filter, false otherwise
     */
    private static boolean evaluateRow(List<String> row, int colIdx, Filter filter) {
        // Rows with fewer cells than the column index never match, so they are dropped under NOT
        // IN and != as well as under IN and =.
        if (colIdx >= row.size()) return false;
        // Values from parseFilter are trimmed too, so surrounding spaces never affect a match. The
        // comparison itself is exact and case-sensitive.
        String cellValue = row.get(colIdx).trim();
        switch (filter.operator) {
            case "=":
            case "IN":
                return filter.values.contains(cellValue);
            case "!=":
            case "NOT IN":
                return !filter.values.contains(cellValue);
            // parseFilter only produces the four operators above, so any other operator rejects
            // every row.
            default:
                return false;
        }
    }
    /**
     * Loads and filters CSV data based on the given SQL-like condition.
     *
     * @param dataSourceId   the ID of the target data source
     * @param csvId          the ID of the loaded CSV
     * @param key            the key under which the filtered data is stored
     * @param sourceKey      the key of the source data source
     * @param condition      the SQL-like condition
     * @param forceLoad      whether to force reloading the data
     * @return true if the data was successfully loaded or already exists, false otherwise
     */
    public static synchronized boolean filteredLoadCsvData(String dataSourceId,
                                                           String csvId,
                                                           String key,
                                                           String sourceKey,
                                                           String condition,
                                                           boolean forceLoad) {

        // For example, dataSourceId "d1" and csvId "c2" give the mapping key "d1_c2".
        String mappingKey = dataSourceId + "_" + csvId;
        // These are the shared static maps of CsvUtilsManager, not copies. The method is
        // synchronized, but that only makes calls to this method run one at a time.
        Map<String, List<List<String>>> dataSources = CsvUtilsManager.dataSources;
        if (!dataSources.containsKey(sourceKey)) {
            return false;
        }

        // Without forceLoad, an existing key is linked and returned as is, even if it was built
        // from another condition.
        if (!forceLoad && dataSources.containsKey(key)) {
            CsvUtilsManager.loaderMapping.putLoaderMapping(mappingKey, key);
            return true;
        }

        // Force regen
        if (forceLoad) {
            // This runs before the checks below, so a forced load that returns false later has
            // still cleared key.
            CsvUtilsManager.clearDataSource(key);
        }

        List<List<String>> originalData = dataSources.get(sourceKey);
        List<String> originalHeaders = CsvUtilsManager.dataSourceHeaders.get(sourceKey);
        Map<String, Integer> headerIndexMap = CsvUtilsManager.headerIndexMap.get(sourceKey);


        if (originalData == null || originalHeaders == null) {
            return false;
        }


        Filter filter = parseFilter(condition);
        if (filter == null) {
            return false;
        }


        // Column names are looked up lowercased. A column that is not in the source headers fails
        // the whole load.
        if (!headerIndexMap.containsKey(filter.column.toLowerCase())) {
            return false;
        }


        int colIdx = headerIndexMap.get(filter.column.toLowerCase());

        // Filter data
        List<List<String>> filteredData = new ArrayList<>();
        // Matching rows keep their source order and are the same row lists as in the source, not
        // copies.
        for (List<String> row : originalData) {
            if (evaluateRow(row, colIdx, filter)) {
                filteredData.add(row);
            }
        }

        // Store
        CsvUtilsManager.dataSources.put(key, filteredData);
        // The filtered key shares the header list and the index map objects with the source key.
        CsvUtilsManager.dataSourceHeaders.put(key, originalHeaders);
        CsvUtilsManager.headerIndexMap.put(key, headerIndexMap);

        CsvUtilsManager.sequentialIndexMap.put(key, 0);

        // Drop cached rows of this data source
        CollectionHelpers.removeIfMatches(CsvUtilsManager.cachedRows.keySet(), new DataSourcePredicate(key, 0));

        // Update loader mapping
        CsvUtilsManager.loaderMapping.putLoaderMapping(mappingKey, key);

        return true;
    }
    /**
     * Parses a filter condition from a SQL-like string.
     *
     * @param condition the condition string
     * @return the parsed Filter object, or null if the condition is invalid
     */
    private static Filter parseFilter(String condition) {
        // A null or blank condition gives null, so the load returns false.
        if (condition == null || condition.trim().isEmpty()) {
            return null;
        }

        Filter filter = new Filter();

        // SQL standard format: {column} NOT IN ('value1','value2') or {column} IN ('value1','value2')
        // NOT IN is checked first, since the IN pattern would also match it
        Pattern notInPattern = Pattern.compile("(.*?)\\s+NOT\\s+IN\\s*\\((.*?)\\)", Pattern.CASE_INSENSITIVE);
        // The lazy group with find() takes the column as the text before the first " NOT IN". The
        // value group ends at the first ')'. Example: "kind NOT IN ('a','b')" gives column "kind"
        // and values {a, b}.
        Matcher notInMatcher = notInPattern.matcher(condition);
        if (notInMatcher.find()) {
            filter.column = notInMatcher.group(1).trim();
            filter.operator = "NOT IN";
            filter.values = parseValueList(notInMatcher.group(2).trim());
            return filter;
        }

        Pattern inPattern = Pattern.compile("(.*?)\\s+IN\\s*\\((.*?)\\)", Pattern.CASE_INSENSITIVE);
        Matcher inMatcher = inPattern.matcher(condition);
        // The keywords match in any case, and at least one space is needed before IN.
        if (inMatcher.find()) {
            filter.column = inMatcher.group(1).trim();
            filter.operator = "IN";
            filter.values = parseValueList(inMatcher.group(2).trim());
            return filter;
        }

        // SQL standard format{column} != 'value'
        // Checked before '=', since the '=' pattern would also match it
        Pattern neqPattern = Pattern.compile("(.*?)!=\\s*'(.*?)'");
        // No space is needed before "!=". The value ends at the first closing quote. Example:
        // "type != 'x'" gives column "type" and values {x}.
        Matcher neqMatcher = neqPattern.matcher(condition);
        if (neqMatcher.find()) {
            filter.column = neqMatcher.group(1).trim();
            filter.operator = "!=";
            filter.values = new HashSet<>(Collections.singleton(neqMatcher.group(2).trim()));
            return filter;
        }

        // SQL standard format{column} = 'value' single qualifier
        Pattern eqPattern = Pattern.compile("(.*?)=\\s*'(.*?)'");
        Matcher eqMatcher = eqPattern.matcher(condition);
        // Only a quoted value is recognised. A condition such as "a = 5" matches nothing here and
        // gives null.
        if (eqMatcher.find()) {
            filter.column = eqMatcher.group(1).trim();
            filter.operator = "=";
            filter.values = new HashSet<>(Collections.singleton(eqMatcher.group(2).trim()));
            return filter;
        }

        return null;
    }

    /**
     * Parses a list of quoted values
     */
    private static Set<String> parseValueList(String valueList) {
        Set<String> values = new HashSet<>();
        // Splits on every comma and removes every single quote, including commas and quotes inside
        // a value. Example: "'a', 'b'" gives {a, b}. An empty list "()" gives a set holding one
        // empty string. Duplicates collapse.
        String[] tokens = valueList.split(",");
        for (String token : tokens) {
            String cleanedValue = token.trim().replace("'", ""); // Strip spaces and single quotes
            values.add(cleanedValue);
        }
        return values;
    }

    /**
     * Filter class represents a filter condition with a column name,
     * operator, and a set of values to match against.
     */
    public static class Filter {
        /**
         * Only parseFilter fills these fields; the private constructor prevents other instances.
         */
        String column;
        String operator;
        Set<String> values;

        private Filter() {}
    }
}
