package com.meldetro.utils;

import android.os.Environment;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to logs/<name>.txt under the base folder, only while the "debug"
 * property is "true".
 */
public class DebugLoggingHandler {
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss", Locale.getDefault());
    /**
     * 1024 * 1024 = 1048576 bytes; a file at or above this size is rotated before the next write.
     */
    private static final int MAX_FILE_SIZE = 1024 * 1024; // 1MB
    private File logFile = null;
    private String logFileName;

    public DebugLoggingHandler(String logFileName) {
        this.logFileName = logFileName;
    }

    private void checkLogFileSize() {
        if (logFile.exists() && logFile.length() >= MAX_FILE_SIZE) {
            createNewLogFile();
        }
    }

    /**
     * Moves the current file to external storage under a timestamped name. Later writes start a
     * fresh file under the original name. If the rename fails, writing continues in the same file.
     */
    private void createNewLogFile() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault());
        String timestamp = sdf.format(new Date());

        // Rename the existing log file
        File newLogFile = new File(Environment.getExternalStorageDirectory(), logFileName + "_" + timestamp + ".txt");
        logFile.renameTo(newLogFile);
    }

    private void writeToFile(String logMessage) {
        try (Writer writer = new FileWriter(logFile.getAbsolutePath(), true)) { // true to append to the file
            writer.append(logMessage);
            writer.flush();
        } catch (Exception e) {
        }
    }

    public void log(String tag, String message) {
        try {
            if (AppProperties.isPropertyEnabled("debug")) {
                // Path is resolved lazily on the first enabled call, so the base folder must be
                // set by then.
                if (logFile == null) {

                    File baseFOlder = AppProperties.getBaseFolder();
                    // Fails when no base folder has been set yet
                    baseFOlder.getAbsolutePath();
                    logFile = new File(baseFOlder, "logs" + File.separator + logFileName + ".txt");
                }

                checkLogFileSize();
                // For example "2024-01-05 10:00:00 [Tag] message" followed by a newline.
                String logMessage = String.format("%s [%s] %s\n", dateFormat.format(new Date()), tag, message);
                writeToFile(logMessage);
            }
        }
        catch(Exception e){
        }
    }
}
