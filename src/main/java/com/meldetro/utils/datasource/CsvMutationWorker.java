/*
 * Deletes tracked files whose last recorded access is more than seven days old, then queues
 * removal of their records from the access store. scheduleCleanup runs it on the store's worker
 * thread.
 */
package com.meldetro.utils.datasource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CsvMutationWorker {

    private static final String TAG = "CsvMutationWorker";

    public static void cleanupOldImages() {
        AccessCsvStore store = AccessCsvStore.getInstance();
        Map<String, Long> accessMap = store.getAccessMap();
        // 7 × 24 × 60 × 60 × 1000 = 604800000; an entry exactly that old is kept because the test
        // is strict.
        long threshold = 604800000L; // 7 days in milliseconds
        long now = System.currentTimeMillis();
        List<String> recordsToRemove = new ArrayList<>();

        for (Map.Entry<String, Long> entry : accessMap.entrySet()) {
            String imagePath = entry.getKey();
            long lastAccess = entry.getValue();

            if (now - lastAccess > threshold) {
                File file = new File(imagePath);
                if (file.exists()) {
                    file.delete();
                }
                // The record is dropped whether or not the file existed or its delete succeeded.
                recordsToRemove.add(imagePath);
            }
        }
        if(!recordsToRemove.isEmpty()) {
            store.removeRecords(recordsToRemove);
        }
    }
}
