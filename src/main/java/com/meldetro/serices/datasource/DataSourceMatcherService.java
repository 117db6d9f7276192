/*
 * Compares two CSV snapshots by row key and update timestamp, sorting keys into added, removed,
 * updated and unchanged lists. Each file is loaded into a map from key to its parsed update_ts,
 * and compareCSV then checks the keys of each map against the other.
 */
package com.meldetro.serices.datasource;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DataSourceMatcherService {

    /**
     * Holds a row's key and its update_ts parsed as a long; a value that does not parse, such as
     * text or an empty field, becomes 0.
     */
    public static class DataSourceMatcherUtilsRowData {
        String key;
        long updateTs;

        public DataSourceMatcherUtilsRowData(String key, String updateTs) {
            this.key = key;
            try {
                this.updateTs = Long.parseLong(updateTs.trim());
            } catch (Exception e) {
                this.updateTs = 0;
            }
        }
    }

    public static class DataSourceMatcherUtilsResult {
        public List<String> updatedRows = new ArrayList<>();
        public List<String> removedRows = new ArrayList<>();
        public List<String> addedRows = new ArrayList<>();
        public List<String> unchangedRows = new ArrayList<>();
    }

    /**
     * The key is the row_id column when the header has one, otherwise the zero-based data-line
     * index, so rows are then matched by position; a repeated key keeps only its last row. Headers
     * are split on plain commas and matched case-insensitively.
     */
    private Map<String, DataSourceMatcherUtilsRowData> loadCSV(String filePath) throws IOException {
        Map<String, DataSourceMatcherUtilsRowData> map = new HashMap<>();
        BufferedReader br = new BufferedReader(new FileReader(filePath));

        String header = br.readLine();
        if (header == null) throw new IOException("CSV is empty: " + filePath);

        String[] headers = header.split(",");
        int updateTsIndex = -1;
        int rowIdIndex = -1;

        // find column indexes
        for (int i = 0; i < headers.length; i++) {
            String col = headers[i].trim();
            if (col.equalsIgnoreCase("row_id")) rowIdIndex = i;
            if (col.equalsIgnoreCase("update_ts")) updateTsIndex = i;
        }

        // A missing update_ts column throws a RuntimeException rather than an IOException.
        if (updateTsIndex == -1) {
            br.close();
            throw new RuntimeException("CSV must contain 'update_ts' column");
        }

        String line;
        int lineNo = 0;
        while ((line = br.readLine()) != null) {
            // The -1 limit keeps trailing empty fields, so an empty last update_ts reads as 0.
            String[] row = line.split(",", -1);
            String key;
            if (rowIdIndex != -1)
                key = row[rowIdIndex].trim();
            else
                key = String.valueOf(lineNo);

            String ts = row[updateTsIndex].trim();
            map.put(key, new DataSourceMatcherUtilsRowData(key, ts));
            lineNo++;
        }

        br.close();
        return map;
    }

    /**
     * A key found only in the first file is removed and one found only in the second is added. For
     * shared keys, a newer second timestamp means updated and an equal one means unchanged. A key
     * whose second timestamp is older, such as 100 then 90, lands in none of the lists.
     */
    public DataSourceMatcherUtilsResult compareCSV(String path1, String path2) throws IOException {
        Map<String, DataSourceMatcherUtilsRowData> map1 = loadCSV(path1);
        Map<String, DataSourceMatcherUtilsRowData> map2 = loadCSV(path2);

        DataSourceMatcherUtilsResult result = new DataSourceMatcherUtilsResult();

        // check removed + updated + unchanged
        for (String key : map1.keySet()) {
            if (!map2.containsKey(key)) {
                result.removedRows.add(key);
                continue;
            }

            long timestamp1 = map1.get(key).updateTs;
            long timestamp2 = map2.get(key).updateTs;

            if (timestamp2 > timestamp1) {
                result.updatedRows.add(key);
            } else if (timestamp2 == timestamp1) {
                result.unchangedRows.add(key);
            }
        }

        // check added
        for (String key : map2.keySet()) {
            if (!map1.containsKey(key)) {
                result.addedRows.add(key);
            }
        }

        return result;
    }
}
