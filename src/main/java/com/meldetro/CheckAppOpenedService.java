/*
 * Foreground service that acts as a watchdog for MainActivity and schedules the playback log job.
 * Each start command, normally fired by its own repeating alarm, reads the shared appOpened flag
 * in StartServiceOnBootReceiver. When the flag is false it relaunches MainActivity if
 * enable_app_auto_invoker is on; when true it sends a launcher-style intent to MainActivity. On
 * the first start in a process it sets the receiver's initialized flag and registers two repeating
 * alarms, one restarting this service and one starting BroadcastPlaybackLogService. Destroying the
 * service marks the app as closed.
 */
package com.meldetro;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import com.meldetro.utils.AppProperties;
import com.meldetro.utils.AppUtil;
import com.meldetro.utils.DebugLoggingHandler;

public class CheckAppOpenedService extends Service {


    /**
     * Kept so that a later scheduling call on the same instance can cancel the alarm it set; a new
     * instance starts with null.
     */
    AlarmManager checkAppOpenedTimer = null;
    AlarmManager playbackLogBroadcastTImer = null;

    /**
     * Static timing shared by all instances in the process; it feeds only the delay written to the
     * log.
     */
    static long lastExecuted = System.currentTimeMillis();
    static long lastJobDelay = 0;

    static DebugLoggingHandler debugLog;

    /**
     * Default watchdog period of 30 s, used when app_auto_invoker_interval_sec is missing or
     * empty.
     */
    private static final long INTERVAL = 30000;
    private static final String CHANNEL_ID = "ForegroundServiceChannel";
    private static final int NOTIFICATION_ID = 1;
    /**
     * Default log job period: 5 × 60 × 1000 = 300000 ms, used when
     * log_data_server_sync_interval_mins is missing or empty.
     */
    private static final long LOG_BROADCAST_INTERVAL = 5 * 60 * 1000;

    public CheckAppOpenedService() {
    }


    /**
     * Minimal notification on CHANNEL_ID, passed to startForeground; it sets no title, text or
     * icon.
     */
    private Notification buildNotification() {
        return new NotificationCompat.Builder(this, CHANNEL_ID).build();
    }

    private void createNotificationChannel() {
        // Notification channels exist only from Android O; earlier versions skip this step, and
        // NotificationCompat ignores the channel id there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Foreground Service Channel",
                    NotificationManager.IMPORTANCE_DEFAULT
            );
            NotificationManager manager = getSystemService(NotificationManager.class);
            manager.createNotificationChannel(channel);
        }
    }


    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        createNotificationChannel();
        // The channel is created first so that the notification has a channel to post to on O and
        // later.
        startForeground(NOTIFICATION_ID, buildNotification());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Marks the app as closed when the service goes away; MainActivity.onStart sets it back to
        // true.
        StartServiceOnBootReceiver.setAppOpened(false);

    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if(debugLog==null){
            debugLog = new DebugLoggingHandler(this.getClass().getSimpleName());

        }

        long currentTimeMillis = System.currentTimeMillis();
        // The delay is updated only when the clock has moved forward. Example: a previous run at 0
        // and now 30000 ms log 30 sec.
        if(lastExecuted<currentTimeMillis) {
            lastJobDelay = currentTimeMillis - lastExecuted;
        }

        lastExecuted = System.currentTimeMillis();

        debugLog.log("APP_LIFECYCLE", "App Reopen Process Started after " + (lastJobDelay / 1000) + " sec.......");


        // appOpened is false after MainActivity.onStop or this service's onDestroy, and true after
        // MainActivity.onStart.
        if(!StartServiceOnBootReceiver.isAppOpened()) {
            debugLog.log("APP_LIFECYCLE", "App is Close State");
            if(AppProperties.isPropertyEnabled("enable_app_auto_invoker")) {
                AppUtil.invokeActivity(this, MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK);
            }
        }else {

            debugLog.log("APP_LIFECYCLE", "App is Open State");
            // Also passes ACTION_MAIN and CATEGORY_LAUNCHER. Unlike the closed branch, this runs
            // whatever the value of enable_app_auto_invoker.
            AppUtil.invokeActivity(this, MainActivity.class, Intent.FLAG_ACTIVITY_NEW_TASK,
                    Intent.ACTION_MAIN,
                    Intent.CATEGORY_LAUNCHER);
            debugLog.log("APP_LIFECYCLE",
                    "Triggered App Active - bring MainActivity to foreground");
        }


        // The flag is static on the receiver, so the alarms are registered once per process. Once
        // set, it also makes MainActivity.onStart stop this service instead of starting it, and
        // makes the receiver ignore later broadcasts.
        if(!StartServiceOnBootReceiver.isInitialized()){
            StartServiceOnBootReceiver.setInitialized(true);
            scheduleService();
            scheduleBroadCastPlaybackLogService();
        }

        debugLog.log("APP_LIFECYCLE", "App Reopen Process Completed.......");


        return START_STICKY;
    }


    /**
     * Synchronized on this instance so that two scheduling calls cannot interleave their cancel
     * and set steps.
     */
    public synchronized void scheduleBroadCastPlaybackLogService() {

        debugLog.log("PLAYBACKLOGBROADCAST", "App scheduleBroadCastPlaybackLogServiceIntialised");

        Intent intent = new Intent(this, BroadcastPlaybackLogService.class);
        PendingIntent pi;
        // Create a PendingIntent to be triggered when the alarm goes off
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Request code 0 with the same explicit intent yields an equal PendingIntent on each
            // call, so setRepeating replaces any earlier alarm for it; FLAG_IMMUTABLE is passed
            // only from API 23, where it exists.
            pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getService(this, 0, intent, 0);
        }
        try{
            String intervalmin = AppProperties.getProperty("log_data_server_sync_interval_mins");
            long interval = LOG_BROADCAST_INTERVAL;
            if (intervalmin != null && !intervalmin.equals("")) {
                // Converts minutes to milliseconds, e.g. "15" gives 900000. A non-numeric value
                // throws, and the catch below logs the failure without setting an alarm.
                interval = Long.parseLong(intervalmin) * 60 * 1000;
            }
            //Schedule repeating Service
            if (playbackLogBroadcastTImer != null) {
                playbackLogBroadcastTImer.cancel(pi);
                playbackLogBroadcastTImer = null;
            }
            playbackLogBroadcastTImer = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // First fires immediately, then every interval, waking the device. The log line after
            // it prints the raw property, so it shows null when the default is used.
            playbackLogBroadcastTImer.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    interval,
                    pi);
            debugLog.log("PLAYBACKLOGBROADCAST", "App scheduleBroadCastPlaybackLogServiceScheduled every " + intervalmin + " min");

        }catch (Exception e){
            debugLog.log("PLAYBACKLOGBROADCAST", "Failed to Executed Open scheduleBroadCastPlaybackLogService");
        }

    }


    public synchronized void scheduleService() {

        // Device details are logged once, when the scheduling runs.
        String androidVersion = Build.VERSION.RELEASE;
        String androidProvider = Build.MANUFACTURER;
        int sdk = Build.VERSION.SDK_INT;
        debugLog.log("APP_LIFECYCLE", "Android Version: " + androidVersion);
        debugLog.log("APP_LIFECYCLE", "SDK Version: " + sdk);
        debugLog.log("APP_LIFECYCLE", "Android Provider: " + androidProvider);


        debugLog.log("APP_LIFECYCLE", "App Auto Open Scheduler Intialised");

        Intent intent = new Intent(this, CheckAppOpenedService.class);
        PendingIntent pi;
        // Create a PendingIntent to be triggered when the alarm goes off
        if (sdk >= Build.VERSION_CODES.M) {
            // Uses the same request code 0 as the log job, but the intents target different
            // components, so the two alarms remain separate.
            pi = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        } else {
            pi = PendingIntent.getService(this, 0, intent, 0);
        }
        try{
            String interval_sec = AppProperties.getProperty("app_auto_invoker_interval_sec");
            long interval = INTERVAL;
            if (interval_sec != null && !interval_sec.equals("")) {
                // Converts seconds to milliseconds, e.g. "60" gives 60000.
                interval = Long.parseLong(interval_sec) * 1000;
            }

            //Schedule repeating Service
            if (checkAppOpenedTimer != null) {
                checkAppOpenedTimer.cancel(pi);
                checkAppOpenedTimer = null;
            }
            checkAppOpenedTimer = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            // Each firing starts this service again, which re-runs the open check in
            // onStartCommand.
            checkAppOpenedTimer.setRepeating(AlarmManager.RTC_WAKEUP,
                    System.currentTimeMillis(),
                    interval,
                    pi);
            debugLog.log("APP_LIFECYCLE", "App Auto Open Scheduler Scheduled every " + interval_sec + " sec");

        }catch (Exception e){
            debugLog.log("APP_LIFECYCLE", "Failed to Executed Open Scheduler");
        }
    }


}
