/*
 * Checks app-level behaviour by feeding AppHost lines to run and searching the returned transcript
 * for the lines AppHost prints, such as "  consumed", "started service", "alarm" and "resolve"; a
 * few tests also read the activity window or files of the base folder directly. The assertions
 * rely on each run call returning only the output of its own lines: the earlier start or broadcast
 * in a test does not leak into the text checked later. Setting lines come before start, so the app
 * starts as a first start with those values would leave it.
 */
package com.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.WindowManager;

import com.meldetro.utils.AppProperties;

import org.junit.Test;

import java.nio.file.Files;

public class AppJobsTest extends HostTestBase {

    @Test
    public void hardwareAccelerationSettingSetsWindowFlag() throws Exception {
        // The setting is written before start, so MainActivity is created with the value in place;
        // the check then reads the created window's own layout flags.
        run("setting enable_hardware_acceleration true", "start");
        assertTrue((host.activity.get().getWindow().getAttributes().flags
                & WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED) != 0);
    }

    @Test
    public void remoteKeysReachJsAndOthersAreNotConsumed() throws Exception {
        // The three remote keys each produce one onDpadEvent; KEYCODE_A is sent last so that its
        // result ends the transcript.
        String out = run("start", "key KEYCODE_DPAD_LEFT", "key KEYCODE_ENTER", "key KEYCODE_BACK", "key KEYCODE_A");
        // The event line must come directly before "consumed true", so the event is emitted while
        // the key is dispatched, before AppHost prints the result of down || up.
        assertTrue(out, out.contains("event onDpadEvent \"LEFT\"\n  consumed true"));
        assertTrue(out, out.contains("event onDpadEvent \"CENTER\""));
        assertTrue(out, out.contains("event onDpadEvent \"BACK\""));
        // Neither the down nor the up event of an unmapped key is consumed, since AppHost prints
        // false only when both dispatches return false.
        assertTrue(out, out.endsWith("> key KEYCODE_A\n  consumed false"));
    }

    @Test
    public void autoInvokerStartsServiceUntilAlarmsAreSetAndStopMarksClosed() throws Exception {
        assertTrue(run("start").contains("started service com.meldetro/.CheckAppOpenedService"));
        // Running the service once sets its alarms; after that, the stop and start pair is
        // expected to report the service stopped.
        run("service CheckAppOpenedService");
        assertTrue(run("stop", "start").contains("stopped service com.meldetro/.CheckAppOpenedService"));
        run("stop");
        // After the last stop, the receiver's opened flag reads false.
        assertFalse(StartServiceOnBootReceiver.isAppOpened());
    }

    @Test
    public void autoInvokerOffStopsTheService() throws Exception {
        // With the auto invoker off, start must stop the service and must not start any component.
        String out = run("setting enable_app_auto_invoker false", "start");
        assertTrue(out, out.contains("stopped service com.meldetro/.CheckAppOpenedService"));
        assertFalse(out, out.contains("started service"));
    }

    @Test
    public void bootStartsActivityAndServiceOnlyWhenEnabled() throws Exception {
        String out = run("broadcast android.intent.action.BOOT_COMPLETED");
        assertTrue(out, out.contains("started activity com.meldetro/.MainActivity"));
        assertTrue(out, out.contains("started service com.meldetro/.CheckAppOpenedService"));
        // Only BOOT_COMPLETED triggers the receiver; the locked-boot action starts neither
        // activity nor service.
        assertFalse(run("broadcast android.intent.action.LOCKED_BOOT_COMPLETED").contains("started"));
    }

    @Test
    public void bootDoesNothingWhenStartOnBootIsOff() throws Exception {
        assertFalse(run("setting enable_start_on_boot false", "broadcast android.intent.action.BOOT_COMPLETED")
                .contains("started"));
    }

    @Test
    public void keepAliveRelaunchesClosedAppAndSetsAlarmsOnce() throws Exception {
        // The app is stopped before the service runs, so the service finds it closed and
        // relaunches MainActivity. AppHost divides the alarm interval by 1000, so 30 s means 30000
        // ms. The 600 s playback-log alarm is not driven by any setting given here.
        String out = run("setting app_auto_invoker_interval_sec 30", "start", "stop", "service CheckAppOpenedService");
        assertTrue(out, out.contains("started activity com.meldetro/.MainActivity"));
        assertTrue(out, out.contains("alarm .CheckAppOpenedService every 30 s"));
        assertTrue(out, out.contains("alarm .BroadcastPlaybackLogService every 600 s"));
        assertTrue(StartServiceOnBootReceiver.isInitialized());
    }

    @Test
    public void playbackFoldersAreStagedZippedAndRemoved() throws Exception {
        // chunk1 holds a .json log and chunk2 only a CSV, with a stray zip at the top; afterwards
        // only chunk2/data.csv is left and the staging folder is gone.
        run("start", "write data/playback/chunk1/log1.json {}", "write data/playback/chunk2/data.csv x",
                "write data/playback/stray.zip old", "service BroadcastPlaybackLogService");
        String out = run("files data/playback");
        assertTrue(out, out.contains("  chunk2/data.csv"));
        assertFalse(out, out.contains("chunk1"));
        assertFalse(out, out.contains("stray.zip"));
        assertFalse(file("temp/data_uncompressed").exists());
    }

    @Test
    public void jsLoggingWritesOnlyWhileDebugIsOn() throws Exception {
        // With debug off, logMessage must not create the log file.
        run("start", "call ReactNativeLogger logMessage [\"JS\", \"quiet\"]");
        assertFalse(file("logs/ReactNativeLogger.txt").exists());
        // Debug is switched on in AppProperties directly between runs, with no restart in between.
        AppProperties.updateProperties("debug", "true");
        run("call ReactNativeLogger logMessage [\"JS\", \"hello\"]");
        assertTrue(Files.readString(file("logs/ReactNativeLogger.txt").toPath()).endsWith("[JS] hello\n"));
        // A full log is moved aside and the next lines start a fresh file.
        Files.writeString(file("logs/ReactNativeLogger.txt").toPath(), "x".repeat(1 << 20));
        // The filler is 1 << 20 = 1,048,576 characters. After two more lines the file must be
        // under 100 characters and hold both lines, so the first line after the rotation is kept
        // too.
        run("call ReactNativeLogger logMessage [\"JS\", \"next\"]", "call ReactNativeLogger logMessage [\"JS\", \"last\"]");
        String log = Files.readString(file("logs/ReactNativeLogger.txt").toPath());
        assertTrue(log, log.length() < 100 && log.contains("[JS] next\n") && log.endsWith("[JS] last\n"));
    }

    @Test
    public void settingsChangeAndPersist() throws Exception {
        String out = run("start", "call ReactNativeUtils changeCalibrationWidth [\"1900\"]",
                "call ReactNativeUtils getCalibrationWidth", "call ReactNativeUtils changeAnimRenderMode [\"SOFTWARE\"]",
                "call ReactNativeUtils getAnimRenderMode", "call ReactNativeUtils changeAppAutoInvokerStatus [false]",
                "call ReactNativeUtils getAppAutoInvokerStatus", "call ReactNativeUtils enableStartOnBoot [false]",
                "call ReactNativeUtils getStartOnBootStatus", "call ReactNativeUtils changePlayBackGuideStatus [true]",
                "call ReactNativeUtils getPlayBackGuide");
        // Matching "getCalibrationWidth\n  resolve" requires the promise's answer to be printed
        // right after the call line it belongs to.
        assertTrue(out, out.contains("getCalibrationWidth\n  resolve \"1900\""));
        assertTrue(out, out.contains("getAnimRenderMode\n  resolve \"SOFTWARE\""));
        assertTrue(out, out.contains("getAppAutoInvokerStatus\n  resolve false"));
        assertTrue(out, out.contains("getStartOnBootStatus\n  resolve true"));
        assertTrue(out, out.contains("getPlayBackGuide\n  resolve true"));
        // The changed values must be written into app.properties in the base folder, not only held
        // in memory.
        String stored = Files.readString(file("app.properties").toPath());
        assertTrue(stored.contains("screen_calibration_width=1900"));
        assertTrue(stored.contains("anim_render_mode=SOFTWARE"));
    }

    @Test
    public void deviceInfoDescribesTheScreen() throws Exception {
        String out = run("start", "call ReactNativeUtils getAspectRatio", "call ReactNativeUtils getScreenResolution",
                "call ReactNativeUtils getDisplayRefreshRate", "call ReactNativeUtils getUsedMemory");
        // The whole transcript is compared exactly. The Config qualifiers give a 1920x1080 dp
        // screen at mdpi (density 1), hence 1920x1080 and 16:9. AppHost's start sets total memory
        // to 2L << 30 (2 GiB) and available memory to 3L << 29 (1.5 GiB), so the used share is (2
        // - 1.5) / 2 = 0.25.
        assertEquals("> start\n  started service com.meldetro/.CheckAppOpenedService\n"
                + "> call ReactNativeUtils getAspectRatio\n  resolve \"16:9\"\n"
                + "> call ReactNativeUtils getScreenResolution\n  resolve \"1920x1080\"\n"
                + "> call ReactNativeUtils getDisplayRefreshRate\n  resolve 60\n"
                + "> call ReactNativeUtils getUsedMemory\n  resolve 0.25", out);
    }
}
