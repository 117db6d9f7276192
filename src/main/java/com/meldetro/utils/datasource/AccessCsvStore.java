/*
 * Records when cached files were last used, as a map from file path to epoch milliseconds mirrored
 * in image_access_log.csv under the base folder. A single instance loads the CSV on the first
 * getInstance, so the base folder must be set before then. Every change is queued on one worker
 * thread and runs in submission order, each ending by rewriting the whole CSV from the map.
 * CsvMutationWorker's cleanup runs on that same thread and reads the map directly.
 */
package com.meldetro.utils.datasource;

import com.meldetro.utils.AppProperties;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AccessCsvStore {

    private static final String TAG = "AccessCsvStore";
    /**
     * Concurrent, so callers of getAccessMap can iterate it while the worker thread changes it.
     */
    private final Map<String, Long> accessMap = new ConcurrentHashMap<>();
    private static final String CSV_FILE_NAME = "image_access_log.csv";
    private static AccessCsvStore instance;
    private final File csvFile;
    private final ExecutorService executor;

    private AccessCsvStore() {
        this.csvFile = new File(AppProperties.getBaseFolder(), CSV_FILE_NAME);
        // With one thread, queued updates, removals and cleanups never overlap and keep their
        // order.
        this.executor = Executors.newSingleThreadExecutor();
        load();
    }

    /**
     * Synchronized so that two first callers cannot both construct and load.
     */
    public static synchronized AccessCsvStore getInstance() {
        if (instance == null) {
            instance = new AccessCsvStore();
        }
        return instance;
    }

    public Map<String, Long> getAccessMap() {
        return accessMap;
    }

    public void removeRecord(String record) {
        executor.execute(() -> removeAccessRecord(record));
    }

    private void removeAccessRecord(String record){
        this.accessMap.remove(record);
        save();
    }

    /**
     * The list is read later on the worker thread, so callers must not change it after this call.
     */
    public void removeRecords(List<String> records) {
        executor.execute(() -> removeAccessRecords(records));
    }
    private void removeAccessRecords(List<String> records){
        for(String entry: records){
            this.accessMap.remove(entry);
        }
        save();
    }
    public void scheduleCleanup() {
        // Cleanup itself calls removeRecords, which queues the removal to run after the cleanup
        // task finishes.
        executor.execute(CsvMutationWorker::cleanupOldImages);
    }

    /**
     * Each line must split into exactly two comma-separated parts. "/a/DS/common/b.png,42" loads
     * as key "/a/DS/common/b.png" with value 42, while a path holding a comma gives more parts and
     * is skipped. This runs only from the constructor, before any task is queued.
     */
    private synchronized void load() {
        if (!csvFile.exists()) return;

        try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
            String line;
            while ((line = br.readLine()) != null) {
                String[] parts = line.split(",");
                if (parts.length == 2) {
                    try {
                        accessMap.put(parts[0], Long.parseLong(parts[1].trim()));
                    } catch (NumberFormatException ignored) {
                        // skip lines with an invalid timestamp
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    /**
     * FileWriter without append truncates the file, so the CSV holds exactly the current map.
     */
    private synchronized void save() {
        try (BufferedWriter bw = new BufferedWriter(new FileWriter(csvFile))) {
            for (Map.Entry<String, Long> entry : accessMap.entrySet()) {
                bw.write(entry.getKey() + "," + entry.getValue());
                bw.newLine();
            }
        } catch (IOException e) {
        }
    }

    public void updateAccessTime(String filePath) {
        // Only paths containing DS/common with the platform separator, such as
        // /sd/DS/common/x.jpg, are tracked; null and other paths are ignored.
        if (filePath == null || !filePath.contains("DS"+File.separator+"common")) return;
        executor.execute(() -> {
            // The time is taken when the task runs, not when it was queued.
            long now = System.currentTimeMillis();
            Long existing = accessMap.get(filePath);
            // Update only if new time is greater or key doesn't exist
            if (existing == null || now > existing) {
                accessMap.put(filePath, now);
                save(); // only save after actual update
            }
        });
    }
}
