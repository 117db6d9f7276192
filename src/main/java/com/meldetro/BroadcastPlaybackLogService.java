/*
 * Periodically tidies the playback log area under the app base folder. Each run lists
 * data/playback and hands qualifying subfolders to AppUtil.moveFileToFolder, with
 * temp/data_uncompressed as the target. A subfolder qualifies when it holds a file other than
 * data.csv and is below 90% of the configured chunk size. Each run also deletes top-level .zip
 * files, passes a non-empty staging folder to AppUtil.getCompressedFile and deletes the file that
 * call returns. Runs are started by the repeating alarm that CheckAppOpenedService registers, and
 * the static timing fields let each run log the gap since the previous one.
 */
package com.meldetro;

import android.app.AlarmManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.meldetro.utils.AppProperties;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.DebugLoggingHandler;

import java.io.File;

public class BroadcastPlaybackLogService extends Service {

    AlarmManager alarmManager = null;

    /**
     * Re-entry guard for this service instance: a start command that arrives while it is true
     * skips the whole job but still returns START_STICKY.
     */
    boolean jobIsExecuting = false;
    static DebugLoggingHandler debugLog;

    /**
     * Set when the class loads, so the first run's logged delay is the time since loading; being
     * static, it carries over to later service instances in the same process.
     */
    static long lastExecuted = System.currentTimeMillis();
    static long lastJobDelay = 0;



    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The logger is created lazily and kept in a static field, so it is built once per
        // process.
        if(debugLog==null){
            debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());

        }
        if(!jobIsExecuting) {
            jobIsExecuting = true;

            long currentTimeMillis = System.currentTimeMillis();
            // The delay is updated only when the clock has moved forward; otherwise the previous
            // delay is logged again. Example: lastExecuted 1000 and now 61000 give 60000 ms,
            // logged as 60 sec.
            if(lastExecuted<currentTimeMillis) {
                lastJobDelay = currentTimeMillis - lastExecuted;
            }

            lastExecuted = System.currentTimeMillis();

            debugLog.log("PLAYBACKLOGBROADCAST",
                    "BroadcastPlaybackLogService Started after " + (lastJobDelay / 1000) + " sec.......");

            // listFiles returns null when the folder is missing or unreadable, which the else
            // branch at the end of the scan handles.
            File[] files = new File(AppProperties.getBaseFolder()
                    + File.separator + "data" + File.separator + "playback")
                    .listFiles();


            // The staging folder is created before scanning so that moves have a target; the child
            // path starts with a separator, but File(parent, child) still resolves it under the
            // base folder.
            File outputFolder = new File(AppProperties.getBaseFolder(), File.separator + "temp" + File.separator + "data_uncompressed");
            AppProperties.createFolder(outputFolder);

            if (files != null) {
                for (File file : files) {
                    if (file.isDirectory()) {
                        debugLog.log("PLAYBACKLOGBROADCAST", "Found folder: " + file.getName());



                        long folderSize = AppUtil.getFolderSize(file);
                        // The chunk limit comes from log_data_server_max_chunk_size_mb and
                        // defaults to 10 MB when the property is absent; a non-numeric value makes
                        // Long.parseLong throw NumberFormatException.
                        String log_data_server_max_chunk_size_mb = AppProperties.getProperty("log_data_server_max_chunk_size_mb");
                        if (log_data_server_max_chunk_size_mb == null) {
                            log_data_server_max_chunk_size_mb = "10";
                        }
                        long maxChunkSizeMB = Long.parseLong(log_data_server_max_chunk_size_mb);
                        long maxChunkSizeBytes = maxChunkSizeMB * 1024 * 1024;

                        // Folder size as a percentage of the limit. With the 10 MB default the
                        // limit is 10485760 bytes: a 5 MB folder gives 50% and is eligible, while
                        // a 9 MB folder gives exactly 90% and is not, because the test is strictly
                        // below 90.
                        double folderSizePercent=(((double) folderSize) / (double)maxChunkSizeBytes) * 100;


                        boolean accessFolderSizeEligibleToMove=folderSizePercent<90;



                        File[] folderFiles = file.listFiles();
                        if (folderFiles != null) {
                            for (File innerFile : folderFiles) {
                                // data.csv alone never qualifies a folder. Each other plain file
                                // triggers a move call that receives the whole folder, not the
                                // inner file.
                                if (innerFile.isFile() && !innerFile.getName().equalsIgnoreCase("data.csv")) {
                                    debugLog.log("PLAYBACKLOGBROADCAST",
                                            "Found file inside " + file.getName() + ": " + innerFile.getName());

                                    if(accessFolderSizeEligibleToMove){
                                        // Move failures are swallowed, so the scan goes on to the
                                        // remaining files and folders.
                                        try {
                                            AppUtil.moveFileToFolder(file,outputFolder);
                                        }catch (Exception e){

                                        }
                                    }

                                }
                            }
                        } else {
                            debugLog.log("PLAYBACKLOGBROADCAST", "Empty to list files in the directory " + file.getName());
                        }
                    }else if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
                        debugLog.log("PLAYBACKLOGBROADCAST", "Found zip file: " + file.getName());
                        AppUtil.deleteFile(file.getAbsolutePath());
                    }
                }
            } else {
                debugLog.log("PLAYBACKLOGBROADCAST", "Failed to list files in the directory");
            }

            // Compression runs only when staging holds something; the archive it returns is then
            // deleted, and a null result means there is nothing to delete.
            File[] outputFolderFiles = outputFolder.listFiles();
            if (outputFolderFiles!= null && outputFolderFiles.length>0) {
                File compressed=AppUtil.getCompressedFile((outputFolder));
                if(compressed!=null) {
                    AppUtil.deleteFile(compressed.getAbsolutePath());
                }
            }


            // Cleared at the end so that the next alarm-triggered start can run the job again.
            jobIsExecuting = false;
        }
        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

}
