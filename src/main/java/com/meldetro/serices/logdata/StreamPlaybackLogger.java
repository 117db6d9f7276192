/*
 * Keeps local playback statistics under the base folder's data/playback directory in two stores:
 * an hourly CSV at log/data.csv that keeps rows for 30 days, and a JSON array in medialogs.json
 * that keeps entries for one day. Each writer reads its whole file, drops expired or unparseable
 * entries, increments a matching entry's count or appends a new one, and then rewrites the file.
 * The reader methods return the JSON array, the raw CSV text or entry counts for the log folder,
 * and clearCsvMediaLogs reports its outcome through a React Native Promise. getInstance lazily
 * creates one shared object. createOrRotateFolderIfExceedsSize renames an oversized folder with a
 * timestamp suffix and recreates an empty folder at the original path.
 */
package com.meldetro.serices.logdata;

import com.facebook.react.bridge.Promise;
import com.meldetro.utils.AppProperties;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.DebugLoggingHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Type;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

public class StreamPlaybackLogger {
    DebugLoggingHandler debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());

    /**
     * Created on the first getInstance call and returned by every later call.
     */
    private static StreamPlaybackLogger instance = null;
    private boolean init=false;

    private static final Gson gson = new Gson();
    /**
     * Parses a JSON object into a map using Gson's untyped mapping, so only string fields can be
     * cast to String by the callers below.
     */
    private static Map<String, Object> jsonToMap(String json) {
        Type type = TypeToken.getParameterized(Map.class, String.class, Object.class).getType();
        return gson.fromJson(json, type);
    }

    /**
     * Loads medialogs.json as produced by writeToMediaJsonLog. A missing file, a read error or
     * content that is not a JSON array each yield an empty array. Lines are joined without
     * separators, which the pretty-printed output tolerates because its line breaks are only
     * whitespace.
     */
    public JSONArray readAllMediaLogs()
    {
        JSONArray jsonArray = new JSONArray();
        File jsonFile = new File(
                new StringBuilder().append(AppProperties.getBaseFolder()).append(File.separator).append("data")
                        .append(File.separator).append("playback")
                + File.separator
                + "medialogs.json"
        );

        if (!jsonFile.exists()) {
            return jsonArray;
        }

        StringBuilder jsonContent = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new FileReader(jsonFile))) {
            String line;
            while ((line = reader.readLine()) != null) {
                jsonContent.append(line);
            }
            jsonArray = new JSONArray(jsonContent.toString());
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            return new JSONArray();
        }

        return jsonArray;
    }

    /**
     * The input must carry start_time as an ISO-8601 timestamp with an offset. If
     * ZonedDateTime.parse fails, the exception escapes and the file is left untouched. The hour
     * used for grouping is read in the event's own offset, so "…T10:15:00+02:00" groups under hour
     * 10.
     */
    public void writeToStreamPlayBackCsv(String input) {
        debugLog.log("PLAYBACKLOGDATA", "Writing data to hourly aggregated CSV ...");
        Map<String, Object> data = jsonToMap(input);

        File sdCardRoot = new File(
                new StringBuilder().append(AppProperties.getBaseFolder()).append(File.separator).append("data")
                        .append(File.separator).append("playback")
                + File.separator
                + "log"
        );

        if (!sdCardRoot.exists()) {
            sdCardRoot.mkdirs();
        }

        File file = new File(sdCardRoot, "data.csv");

        // These casts fail with ClassCastException if the JSON holds a non-string value for the
        // key.
        String videoId = (String) data.get("video_id");
        String macId = (String) data.get("macId");

        String startTimeStr = (String) data.get("start_time");
        ZonedDateTime eventTime = ZonedDateTime.parse(startTimeStr);
        int eventHour = eventTime.getHour();

        // Only used for the 30-day age check on existing rows.
        ZonedDateTime now = ZonedDateTime.now(ZoneOffset.UTC);
        ArrayList<String[]> rows = new ArrayList<>();
        boolean updated = false;

        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                reader.readLine(); // skip header

                while ((line = reader.readLine()) != null) {
                    // Splitting is on bare commas with no quoting, so a field containing a comma
                    // shifts the columns. Rows with fewer than six parts are dropped and vanish on
                    // rewrite.
                    String[] parts = line.split(",");
                    if (parts.length < 6) continue;

                    try {
                        ZonedDateTime logTime = ZonedDateTime.parse(parts[0]);
                        // toDays truncates. A row that is 29 days and 23 hours old gives 29 and is
                        // kept, while one that is 30 days and 1 hour old gives 30 and is dropped.
                        long daysDiff = Duration.between(logTime, now).toDays();
                        if (daysDiff >= 30) continue;

                        // Every row that matches video, device, day and hour is incremented, not
                        // just the first. For example, a row with count 3 and interval_time 10
                        // becomes 4 when another event starts in hour 10 of the same day.
                        if (parts[2].equals(videoId) &&
                                parts[3].equals(macId) &&
                                logTime.toLocalDate().equals(eventTime.toLocalDate()) &&
                                Integer.parseInt(parts[5]) == eventHour) {
                            parts[4] = String.valueOf(Integer.parseInt(parts[4]) + 1);
                            updated = true;
                        }

                        rows.add(parts);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // New rows start at count 1. Their start_time is stored verbatim so that later calls can
        // parse it again with ZonedDateTime.parse.
        if (!updated) {
            rows.add(new String[]{
                    (String) data.get("start_time"),
                    (String) data.get("end_time"),
                    videoId,
                    macId,
                    "1",
                    String.valueOf(eventHour)
            });
        }

        // Rewrites the file from scratch with the header first. The file then holds only the rows
        // kept in memory.
        try (PrintWriter writer = new PrintWriter(new FileWriter(file, false))) {
            writer.println("start_time,end_time,video_id,macId,count,interval_time");
            for (String[] row : rows) {
                StringBuilder sb = new StringBuilder();
                for (int i = 0; i < row.length; i++) {
                    if (i > 0) sb.append(",");
                    sb.append(row[i]);
                }
                writer.println(sb.toString());
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static synchronized StreamPlaybackLogger getInstance() {
        if (instance == null) {
            instance = new StreamPlaybackLogger();
        }
        return instance;
    }

    /**
     * Collects data.csv from the playback folder itself and from each immediate subfolder, which
     * includes the log folder used by the CSV writer. A file that cannot be deleted is truncated
     * instead and makes the result "Some files cleared/deleted". The promise may be null, in which
     * case nothing is reported.
     */
    public void clearCsvMediaLogs(final Promise promise) {
        try {
            String baseFolder = AppProperties.getBaseFolder().getAbsolutePath();
            File rootDir = new File(baseFolder);
            File playbackDir = new File(rootDir, "data/playback");

            ArrayList<File> csvFiles = new ArrayList<>();

            if (playbackDir.exists()) {
                File[] subItems = playbackDir.listFiles();
                if (subItems != null) {
                    for (File item : subItems) {
                        if (item.isDirectory()) {
                            File csvInDir = new File(item, "data.csv");
                            if (csvInDir.exists()) {
                                csvFiles.add(csvInDir);
                            }
                        } else if (item.getName().equals("data.csv")) {
                            csvFiles.add(item);
                        }
                    }
                }
            }

            if (csvFiles.isEmpty()) {
                if (promise != null) {
                    promise.resolve("No files found");
                }
                return;
            }

            boolean allDeleted = true;

            for (File file : csvFiles) {
                if (!file.delete()) {
                    allDeleted = false;

                    // A failed truncation is ignored here and does not change the reported
                    // message.
                    try (FileWriter writer = new FileWriter(file, false)) {
                        writer.write("");
                    } catch (IOException e) {
                    }
                }
            }

            if (promise != null) {
                promise.resolve(allDeleted ? "All files deleted" : "Some files cleared/deleted");
            }

        } catch (SecurityException e) {
            if (promise != null) {
                promise.reject("PERMISSION_DENIED", "File access denied", e);
            }
        } catch (Exception e) {
            if (promise != null) {
                promise.reject("UNKNOWN_ERROR", "Clearing failed", e);
            }
        }
    }
    /**
     * folderName is a full path. A missing folder is only created, with no size check. For a limit
     * of 10485760 bytes, bytesValueInMb is 10. Integer division makes a 1.5 MB limit show as 1,
     * and this value appears only in the log message.
     */
    public File createOrRotateFolderIfExceedsSize(String folderName, long maxLogFolderSizeInBytes) {

        File logDir = new File(folderName);

        if (!logDir.exists() || !logDir.isDirectory()) {
            if (logDir.mkdirs()) {
                debugLog.log("PLAYBACKLOGDATA", "Create Log Data Folder  "+ folderName);
            }
            else {
                debugLog.log("PLAYBACKLOGDATA", "Unable to create Log Data Folder  " + folderName);
            }
        } else {

            long folderSize = AppUtil.getFolderSize(logDir);
            long bytesValueInMb = maxLogFolderSizeInBytes/1024/1024;

            if (folderSize > maxLogFolderSizeInBytes) {
                // The suffix uses the device's default time zone. A second rotation within the
                // same second targets an existing name, so renameTo would fail and the else branch
                // would log it.
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date());
                File renamedFolder = new File(logDir.getParent(), logDir.getName() + "_" + timeStamp);
                if (logDir.renameTo(renamedFolder)) {
                    // The returned File always points at the original path, not the renamed copy.
                    // If mkdirs fails here, the caller receives a path that does not exist.
                    logDir = new File(folderName);  // recreate
                    logDir.mkdirs();
                    debugLog.log("PLAYBACKLOGDATA", "Folder Compression Invoked Upon reaching Maximum Size: "+ bytesValueInMb + "MB "+ renamedFolder.getAbsolutePath()+" "+ renamedFolder.exists());
                    AppUtil.getCompressedFile(renamedFolder);
                }
                else {
                    debugLog.log("PLAYBACKLOGDATA", "Unable to rename the Folder");
                }
            }
            else {
                debugLog.log("PLAYBACKLOGDATA", "Log Data Size: "+ folderSize + " bytes");
            }

        }
        return logDir;
    }

    /**
     * Sends each line of the given file to the debug log, and prints the stack trace if the file
     * cannot be read.
     */
    public void displayCsvContent(String filePath) {
        try (BufferedReader br = new BufferedReader(new FileReader(filePath))) {
            String line;
            while ((line = br.readLine()) != null) {
                debugLog.log("PLAYBACKLOGDATA", "Stored Value  ..."+ line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts only the immediate entries of data/playback/log. For example, rotated folders created
     * elsewhere are not counted. A missing folder gives "Folders: 0, Files: 0".
     */
    public String getFolderAndFileCounts() {
        String filePath = AppProperties.getBaseFolder()+"/data/playback/log";
        File logDir = new File(filePath);
        int folderCount = 0;
        int fileCount = 0;

        if (logDir.exists() && logDir.isDirectory()) {
            File[] files = logDir.listFiles();
            if (files != null) {
                for (File file : files) {

                    if (file.isDirectory()) {
                        folderCount++;
                    } else if (file.isFile()) {
                        fileCount++;
                    }
                }
            }
        }
        return "Folders: " + folderCount + ", Files: " + fileCount;
    }

    /**
     * Returns the CSV text with every line ending in a newline. A missing file or a read failure
     * returns a fixed message string instead, and callers can tell these apart from content only
     * by comparing the text.
     */
    public String readPlaybackCsvFile() {
        String filePath = AppProperties.getBaseFolder()+"/data/playback/log/data.csv";
        File csvFile = new File(filePath);
        StringBuilder csvContent = new StringBuilder();

        if (csvFile.exists() && csvFile.isFile()) {
            try (BufferedReader br = new BufferedReader(new FileReader(csvFile))) {
                String line;
                while ((line = br.readLine()) != null) {
                    csvContent.append(line).append("\n"); // Append each line
                }
            } catch (IOException e) {
                e.printStackTrace();
                return "Error reading CSV file.";
            }
        } else {
            return "CSV file not found.";
        }

        return csvContent.toString();
    }

    /**
     * All five keys are required. A missing key, a start_time not matching the pattern or an I/O
     * error ends the call in the outer catch without writing.
     */
    public void writeToMediaJsonLog(String input) {
        try {
            JSONObject json = new JSONObject(input);
            String startTime = json.getString("start_time");
            String endTime = json.getString("end_time");
            String videoId = json.getString("video_id");
            String macId = json.getString("macId");
            String streamCode = json.getString("streamCode");

            // The trailing Z is a literal, so the digits are read in the default time zone and
            // formatted back in that same zone. "…T14:05:00.000Z" therefore yields playedHour 14
            // and its own calendar date on any device.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.getDefault());
            Date date = inputFormat.parse(startTime);

            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            String formattedDate = dateFormat.format(date);

            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            int playedHour = calendar.get(Calendar.HOUR_OF_DAY);

            String folderPath = AppProperties.getBaseFolder() + File.separator + "data" + File.separator + "playback";
            File folder = new File(folderPath);
            File dataFile = new File(folder, "medialogs.json");

            if (!folder.exists()) {
                folder.mkdirs();
            }

            JSONArray existingArray = new JSONArray();

            if (dataFile.exists()) {
                BufferedReader reader = new BufferedReader(new FileReader(dataFile));
                StringBuilder content = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    content.append(line);
                }
                reader.close();
                existingArray = new JSONArray(new JSONTokener(content.toString()));
            }

            JSONArray updatedArray = new JSONArray();
            // This holds a cutoff timestamp, not a duration. Entries whose start_time is at or
            // after 24 hours before now are kept.
            long oneDayMillis = System.currentTimeMillis() - (24 * 60 * 60 * 1000);

            for (int i = 0; i < existingArray.length(); i++) {
                JSONObject item = existingArray.getJSONObject(i);

                try {
                    Date itemDate = inputFormat.parse(item.getString("start_time"));
                    if (itemDate != null && itemDate.getTime() >= oneDayMillis) {
                        updatedArray.put(item);
                    }
                } catch (Exception ignored) {

                }
            }

            boolean updated = false;

            // Only the first entry matching date, hour and media id is incremented, and macId and
            // streamCode are not compared. The matched entry keeps the start_time and end_time of
            // its first event.
            for (int i = 0; i < updatedArray.length(); i++) {
                JSONObject item = updatedArray.getJSONObject(i);
                if (item.getString("date").equals(formattedDate) &&
                        item.getInt("played_hour") == playedHour &&
                        item.getString("media_id").equals(videoId)) {
                    item.put("count", item.getInt("count") + 1);
                    updated = true;
                    break;
                }
            }

            if (!updated) {
                JSONObject newEntry = new JSONObject();
                newEntry.put("date", formattedDate);
                newEntry.put("start_time", startTime);
                newEntry.put("end_time", endTime);
                newEntry.put("media_id", videoId);
                newEntry.put("macId", macId);
                newEntry.put("streamCode", streamCode);
                newEntry.put("played_hour", playedHour);
                newEntry.put("count", 1);
                updatedArray.put(newEntry);
            }

            // Writes the filtered array with two-space indentation, replacing the previous
            // content.
            FileWriter writer = new FileWriter(dataFile);
            writer.write(updatedArray.toString(2));
            writer.flush();
            writer.close();

        } catch (IOException | JSONException | ParseException e) {
        }
    }

}
