/*
 * Keeps parsed CSV data sources in static in-memory maps keyed by data source id and serves rows
 * and column values from them. loadCsvData reads a file into rows, a header list and a lowercase
 * header-to-index map, then records in loaderMapping that the loader key (loader id key, "_",
 * suffix) points to that data source id. Lookups go through resolveDataSourceId, so callers may
 * pass either a data source id or such a loader key. getRandomRow and getNextSequentialRow pin the
 * row they choose in cachedRows under "loaderId_suffix", so repeated calls return the same row
 * while that entry stays. clearDataSource drops an id from the maps and deletes its folder under
 * the base folder's DS directory.
 */
package com.meldetro.utils.datasource;

import com.meldetro.react.service.CollectionHelpers;
import com.meldetro.serices.datasource.AttributeSetFactory;
import com.meldetro.serices.datasource.DataSourcePredicate;
import com.meldetro.serices.datasource.FilteredDataSource;
import com.meldetro.serices.datasource.IMediaDataSourceMapper;
import com.meldetro.utils.AppProperties;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import functions.MetaMapFactory;

public class CsvUtilsManager {
    private static final String TAG = "CsvUtilsManager";


    /**
     * Deletes the regular files directly inside BaseFolder/DS/<id>, then the folder itself. A null
     * or empty id, a missing path or a non-directory returns without touching anything, and an
     * exception from one delete is swallowed so the remaining files are still tried.
     */
    public static void cleanDataSourceFolder(String dataSourceId) {
        if (dataSourceId == null || dataSourceId.isEmpty()) {
            return;
        }

        // Build the folder path
        File folder = new File(AppProperties.getBaseFolder(), "DS" + File.separator + dataSourceId);

        if (!folder.exists()) {

            return;
        }

        if (!folder.isDirectory()) {

            return;
        }

        // Get all files in the folder
        File[] files = folder.listFiles();

        if (files != null && files.length != 0) {
            // Delete all files (not subdirectories)
            for (File file : files) {
                try {
                    if (file.isFile()) {
                        // Subdirectories are skipped, and File.delete refuses a non-empty
                        // directory, so the folder delete below fails whenever a subdirectory
                        // remains.
                        file.delete();
                    }
                } catch (Exception e) {

                }
            }
        }

        // Try to delete the empty folder

        try {
            // The boolean result is ignored; the folder goes away only if it is empty by now.
            folder.delete();

        } catch (Exception e) {

        }
    }

    // In-memory caches keyed by data source id
    public static final Map<String, List<List<String>>> dataSources = new HashMap<>();
    /**
     * Header names in file order as parsed, before any cleaning.
     */
    public static final Map<String, List<String>> dataSourceHeaders = new HashMap<>();
    /**
     * Per data source, the cleaned header name (trimmed, lowercased, zero-width marks removed)
     * mapped to its column index; getColumnValue reads it.
     */
    public static final Map<String, Map<String, Integer>> headerIndexMap = new HashMap<>();
    public static final Map<String, Map<String, String>> dataSourceMetaAttributes = new HashMap<>();
    /**
     * Next position for getNextSequentialRow, keyed by the loaderId that method is given.
     */
    public static final Map<String, Integer> sequentialIndexMap = new HashMap<>();
    /**
     * Rows pinned by key "loaderId_suffix" so the same caller keeps getting the same row.
     */
    public static final Map<String, List<String>> cachedRows = new HashMap<>();
    /**
     * Per identifier, a state-to-major-color map; unlike the other caches this one is a
     * ConcurrentHashMap.
     */
    private static final Map<String, Map<String, Integer>> majorColorMap = new ConcurrentHashMap<>();




    /**
     * Synchronized on the class, the same lock as the row accessors, so a clear cannot interleave
     * with a row being picked and pinned.
     */
    public static synchronized void clearCacheForIdentifier(String identifier) {
        CollectionHelpers.removeIfMatches(
                cachedRows.keySet(),
                new DataSourcePredicate(identifier, 2)
        );
    }

    /**
     * Entries in cachedRows are not touched here, so rows already pinned for this id stay until
     * clearCacheForIdentifier or a reload removes them.
     */
    public static synchronized void clearDataSource(String dataSourceId) {
        dataSources.remove(dataSourceId);
        dataSourceHeaders.remove(dataSourceId);
        headerIndexMap.remove(dataSourceId);
        sequentialIndexMap.remove(dataSourceId);
        majorColorMap.remove(dataSourceId);
        cleanDataSourceFolder(dataSourceId);
        removeDataSourceMetaAttributes(dataSourceId);
    }


    /**
     * Shared loader-key-to-data-source table: loadCsvData writes it, resolveDataSourceId reads it,
     * and cleanUnusedDataSourceFolders takes its valid ids from it.
     */
    public static IMediaDataSourceMapper loaderMapping = new IMediaDataSourceMapper() ;

    /**
     * Checks whether a cache key starts with the given identifier followed by "_".
     */
    public static boolean matchesIdentifierPrefix(String identifier, String matchUsing) {
        return startsWithIdentifier(identifier, matchUsing);
    }

    /**
     * The key is ignored; each call returns a new empty map.
     */
    public static Map metaAttributesMapFor(String k) {
        return newMetaAttributesMap(k);
    }

    private static Map newMetaAttributesMap(String k) {
        return new HashMap<>();
    }

    public static Map majorColorMapFor(String k) {
        return newMajorColorMap(k);
    }

    /**
     * The key is ignored; each call returns a new empty concurrent map.
     */
    private static Map newMajorColorMap(String k) {
        return new ConcurrentHashMap<>();
    }

    /**
     * True when matchUsing starts with loaderId plus "_": "L1" matches "L1_a" but not "L10_a".
     */
    public static boolean matchesLoaderPrefix(String loaderId, String matchUsing) {
        return startsWithLoader(loaderId, matchUsing);
    }

    /**
     * Each directory under DS whose name is not among the valid data sources, other than "common"
     * in any letter case, goes through clearDataSource, so its cache entries are dropped along
     * with its files. Plain files under DS are ignored.
     */
    public static void cleanUnusedDataSourceFolders() {
        File dsFolder = new File(AppProperties.getBaseFolder(), "DS");

        if (!dsFolder.exists() || !dsFolder.isDirectory()) {

            return;
        }

        // Get valid data sources from loader mapping
        Set<String> validDataSources = loaderMapping.getValidDataSources();

        // Get all directories in DS folder
        File[] files = dsFolder.listFiles();
        if (files == null || files.length == 0) {

            return;
        }

        // Check each directory
        for (File file : files) {
            if (file.isDirectory()) {
                String dirName = file.getName();

                // Skip "common" folder
                if ("common".equalsIgnoreCase(dirName)) {

                    continue;
                }

                // If directory is not in valid data sources, delete it
                if (!validDataSources.contains(dirName)) {
                    clearDataSource(dirName);
                }
            }
        }
    }
    private static boolean startsWithLoader(String content, String prefix) {
        // The second argument is the string tested; the first is the expected start.
        return prefix.startsWith(content + "_");
    }

    private static boolean startsWithIdentifier(String content, String prefix) {
        return prefix.startsWith(content + "_");
    }

    public static void clearLoaderMapping(String loaderKeyPrefix) {
        // For prefix "L1" this removes the keys that start with "L1_".
        loaderMapping.removeKeysByPrefix(loaderKeyPrefix + "_");
    }

    /**
     * The first call for a loaderId creates its inner map through MetaMapFactory; a repeated area
     * overwrites the earlier value.
     */
    public static void putDataSourceMetaAttributes(String loaderId, String metaColArea, String metaColValue) {
        dataSourceMetaAttributes
                .computeIfAbsent(loaderId, new MetaMapFactory())
                .put(metaColArea, metaColValue);
    }

    public static void flushMajorColor(String dataSourceId) {
        if (dataSourceId != null) {
            majorColorMap.remove(dataSourceId);

        }
    }

    /**
     * The first call for an identifier creates its map through AttributeSetFactory; a repeated
     * state overwrites the earlier color.
     */
    public static void putMajorColor(String identifier, String state, int majorColor) {
        majorColorMap
                .computeIfAbsent(identifier, new AttributeSetFactory(1))
                .put(state, majorColor);
    }

    public static void removeDataSourceMetaAttributes(String loaderId) {
        dataSourceMetaAttributes.remove(loaderId);
    }

    /**
     * Returns null when the id has no attributes or the area was never set.
     */
    public static String getDataSourceMetaAttributes(String loaderId, String metaColArea) {
        Map<String, String> meta = dataSourceMetaAttributes.get(loaderId);
        if (meta == null) return null;
        return meta.get(metaColArea);
    }

    public static Integer getMajorColor(String loaderId, String index) {
        Map<String, Integer> meta = majorColorMap.get(loaderId);
        return meta != null ? meta.get(index) : null;
    }

    /**
     * An id that is already a loaded data source wins; any other value is looked up as a loader
     * key, and callers treat a null result as unknown.
     */
    public static String resolveDataSourceId(String loaderId) {
        if (dataSources.containsKey(loaderId)) {
            return loaderId;
        } else {
            return loaderMapping.getLoaderValue(loaderId);
        }
    }

    public static List<String> getHeaders(String loaderId) {
        loaderId = resolveDataSourceId(loaderId);
        if (loaderId == null) return null;
        return dataSourceHeaders.get(loaderId);
    }

    /**
     * The column name is lowercased to match the keys loadCsvData built. With headers "Name,City",
     * "CITY" gives index 1, and a row holding only one field then gives "". A null row, an unknown
     * id or column, or a short row all give "".
     */
    public static String getColumnValue(String loaderId, List<String> row, String columnName) {
        String resolved = resolveDataSourceId(loaderId);
        if (row == null) return "";
        // Fall back to the original loaderId if resolution failed
        String resolvedId = (resolved != null) ? resolved : loaderId;
        Map<String, Integer> headerMap = headerIndexMap.get(resolvedId);
        if (headerMap == null) return "";
        Integer index = headerMap.get(columnName.toLowerCase());
        if (index == null) {
            return "";
        }
        if (index >= row.size()) {
            return "";
        }
        return row.get(index);
    }

    /**
     * The first call for a loaderId/suffix pair picks one row uniformly at random and pins it;
     * later calls return the pinned row without looking at the data. Returns null when the id does
     * not resolve or the source has no rows. The cache key uses the loaderId as passed, not the
     * resolved id.
     */
    public static synchronized List<String> getRandomRow(String loaderId, String loaderSuffix) {
        String resolvedId = resolveDataSourceId(loaderId);
        if (resolvedId == null) {
            return null;
        }
        String cacheKey = loaderId + "_" + loaderSuffix;
        if (cachedRows.containsKey(cacheKey)) {
            List<String> cached = cachedRows.get(cacheKey);

            return cached;
        }
        List<List<String>> rows = dataSources.get(resolvedId);

        if (rows == null || rows.isEmpty()) {

            return null;
        }

        // A new Random is made on each call.
        int randIndex = new Random().nextInt(rows.size());
        List<String> row = rows.get(randIndex);
        cachedRows.put(cacheKey, row);
        return row;
    }

    /**
     * Reads straight from the loaded rows with no pinning; an index outside 0..size-1 gives null.
     */
    public static synchronized List<String> getRowDataByRowIndex(String loaderId, int rowIndex) {

        String resolvedId = resolveDataSourceId(loaderId);
        String resolvedDataSource = (resolvedId != null) ? resolvedId : loaderId;
        List<List<String>> rows = dataSources.get(resolvedDataSource);
        if (rows == null || rows.isEmpty()) {

            return null;
        }
        if (rowIndex < 0 || rowIndex >= rows.size()) {
            return null;
        }
        return rows.get(rowIndex);
    }

    /**
     * The counter is shared by all suffixes of one loaderId and wraps to 0. With 3 rows, suffixes
     * a, b, c, d get rows 0, 1, 2, 0. A suffix that already has a pinned row gets it back and does
     * not advance the counter.
     */
    public static synchronized List<String> getNextSequentialRow(String loaderId, String suffix) {
        String resolvedId = resolveDataSourceId(loaderId);
        if (resolvedId == null) return null;
        String key = loaderId + "_" + suffix;
        if (cachedRows.containsKey(key)) {
            List<String> cached = cachedRows.get(key);
            return cached;
        }
        List<List<String>> rows = dataSources.get(resolvedId);
        if (rows == null || rows.isEmpty()) return null;
        // The counter is keyed by the loaderId as passed; loadCsvData resets the entry for the
        // data source id, which is the same entry only when the two strings are equal.
        int index = sequentialIndexMap.getOrDefault(loaderId, 0);
        if (index >= rows.size()) index = 0;
        List<String> row = rows.get(index);
        sequentialIndexMap.put(loaderId, index + 1);
        cachedRows.put(key, row);
        return row;
    }


    /**
     * Replaces each {key} that contains no braces. screen[x] reads property "screen.x"; timestamp,
     * date, datetime, random (0 to 999999) and uuid are matched in any case; any other key is a
     * column of the row. With name=Ann and screen.w=1080, "Hi {name} {screen[w]}" becomes "Hi Ann
     * 1080". If a lookup throws, that placeholder stays as written, because the next
     * appendReplacement or appendTail copies its text.
     */
    public static String resolvePlaceholders(String loaderId, List<String> row, String expression) {
        if (expression == null) return "";
        Pattern pattern = Pattern.compile("\\{([^{}]+)\\}");
        Matcher matcher = pattern.matcher(expression);
        StringBuffer result = new StringBuffer();
        while (matcher.find()) {
            String key = matcher.group(1);
            try {
                String replacement;
                if (key.startsWith("screen[") && key.endsWith("]")) {
                    int start = key.indexOf('[') + 1;
                    int end = key.lastIndexOf(']');
                    replacement = AppProperties.getProperty("screen." + key.substring(start, end));
                } else if (key.equalsIgnoreCase("timestamp")) {
                    replacement = String.valueOf(System.currentTimeMillis());
                } else if (key.equalsIgnoreCase("date")) {
                    replacement = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
                } else if (key.equalsIgnoreCase("datetime")) {
                    replacement = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
                } else if (key.equalsIgnoreCase("random")) {
                    replacement = String.valueOf((int)(Math.random() * 1_000_000));
                } else if (key.equalsIgnoreCase("uuid")) {
                    replacement = java.util.UUID.randomUUID().toString();
                } else {
                    replacement = getColumnValue(loaderId, row, key);
                }
                if (replacement == null) replacement = "";
                // quoteReplacement keeps any $ or \ in a value literal instead of reading it as a
                // group reference.
                matcher.appendReplacement(result, Matcher.quoteReplacement(replacement));
            } catch (Exception e) {
            }
        }
        matcher.appendTail(result);
        return result.toString();
    }

    /**
     * Unless forceReload is set, this returns true at once when the loader key is already mapped,
     * or maps it to loaderId when that source is already loaded. Otherwise loaderValue is read as
     * a UTF-8 file path. A read error is swallowed, and the finally block still stores whatever
     * was read, possibly empty lists, so the method returns false only if those stores throw.
     */
    public static synchronized boolean loadCsvData(String dsType, String loaderIdKey, String loaderSuffix, String loaderId, String loaderValue, boolean forceReload) {
        String loaderKey = loaderIdKey + "_" + loaderSuffix;
        try {
            if (!forceReload) {
                if (loaderMapping.containsKey(loaderKey)) {
                    return true;
                }
                if (dataSources.containsKey(loaderId)) {

                    loaderMapping.putLoaderMapping(loaderKey, loaderId);
                    return true;
                }
            }
            File file = new File(loaderValue);
            List<List<String>> loadedRows = new ArrayList<>();
            List<String> loadedHeaders = new ArrayList<>();
            Map<String, Integer> headerMap = new HashMap<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(
                            new FileInputStream(file),
                            StandardCharsets.UTF_8))) {
                String headerLine = reader.readLine();
                // An empty file gives a null header line, which parses to an empty header list.
                loadedHeaders = parseCsvLine(headerLine);
                for (int i = 0; i < loadedHeaders.size(); i++) {
                    String header = loadedHeaders.get(i);
                    if (header != null) {
                        String cleanHeader = header.replaceAll("[\\uFEFF\\u200B\\u200C\\u200D]", "").trim().toLowerCase();
                        if (!cleanHeader.isEmpty()) {
                            headerMap.put(cleanHeader, i);

                        }
                    }
                }

                String line;
                while ((line = reader.readLine()) != null) {
                    // A line whose first field is empty, a blank one included, is skipped whole.
                    if (line.startsWith(",") || line.trim().isEmpty()) {

                        continue;
                    }
                    List<String> row = parseCsvLine(line);
                    if (!row.isEmpty()) loadedRows.add(row);
                }
            } catch (Exception e) {

            } finally {
                // Always replace the cached entries, even if reading failed
                putDataSourceMetaAttributes(loaderId, "dsType", dsType);
                dataSources.put(loaderId, loadedRows);
                dataSourceHeaders.put(loaderId, loadedHeaders);
                headerIndexMap.put(loaderId, headerMap);
                // A reload restarts sequential reading at row 0 for this data source id.
                sequentialIndexMap.put(loaderId, 0);
                CollectionHelpers.removeIfMatches(cachedRows.keySet(), new DataSourcePredicate(loaderId, 1));

                // The loader key is registered only for a non-empty loaderIdKey, so a null key
                // never lands in loaderMapping.
                if (loaderIdKey != null && !loaderIdKey.isEmpty()) {
                    loaderMapping.putLoaderMapping(loaderKey, loaderId);

                }
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Does anything only for a non-empty metaCol, whose file is BaseFolder/DS/<metaCol>/<metaCol>;
     * for metaCol "prices" that is .../DS/prices/prices. A non-null filterCol hands off to
     * FilteredDataSource; otherwise loadCsvData runs with loaderKey as the loader id key,
     * ROW_IDENTIFIER as the suffix and metaCol as the data source id. Any exception gives false.
     */
    public static boolean loadDataSourceFiles(String loaderKey, String dsType, String ROW_IDENTIFIER, String metaCol, String filterCol, String filterVal){
        try {
            if (metaCol != null && !metaCol.isEmpty()) {
                String targetId = "DS" +File.separator+ metaCol;
                File folderDs =  new File(AppProperties.getBaseFolder(), targetId);
                File jsonPath = new File(folderDs, metaCol);

                if (filterCol != null) {
                    return FilteredDataSource.filteredLoadCsvData(loaderKey, ROW_IDENTIFIER, metaCol, filterCol, filterVal, false);
                } else {
                    return loadCsvData(dsType,loaderKey, ROW_IDENTIFIER, metaCol, jsonPath.getAbsolutePath(), false);
                }
            }
        } catch (Exception e) {
        }
        return false;
    }


    // Splits a CSV line on commas outside double quotes; quote characters are dropped
    private static List<String> parseCsvLine(String line) {
        // Each quote character flips the quoted state, so a doubled "" inside a field leaves no
        // quote behind. Fields are trimmed and a trailing comma adds a final "" field: a, "b,c" ,d
        // gives [a, b,c, d].
        List<String> result = new ArrayList<>();
        if (line == null) return result;
        StringBuilder current = new StringBuilder();
        boolean inQuotes = false;
        for (char ch : line.toCharArray()) {
            if (ch == '"') {
                inQuotes = !inQuotes;
            } else if (ch == ',' && !inQuotes) {
                result.add(current.toString().trim());
                current.setLength(0);
            } else {
                current.append(ch);
            }
        }
        result.add(current.toString().trim());
        return result;
    }
}
