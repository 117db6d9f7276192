/*
 * Starts MainActivity under Robolectric and checks that a first start creates the meldetro folder
 * tree and an app.properties with defaults. It then edits that file, mimics a new process with
 * FreshProcess.reset and starts again, expecting the edited value to survive.
 */
package com.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.meldetro.utils.AppProperties;
import com.meldetro.utils.FreshProcess;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Before
    public void freshProcess() throws Exception {
        // Runs before each test so that static state left by an earlier start in the same JVM does
        // not carry over.
        FreshProcess.reset();
    }

    @Test
    public void firstStartMakesFoldersAndDefaultsAndRestartKeepsEdits() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(activity.getApplication() instanceof MainApplication);

        File base = new File(activity.getFilesDir(), "meldetro");
        for (String folder : new String[]{"logs", "temp", "plugins/player", "plugins/overlay",
                "plugins/shrinkplay/footer", "plugins/shrinkplay/left"}) {
            assertTrue(folder, new File(base, folder).isDirectory());
        }
        File file = new File(base, "app.properties");
        Properties stored = new Properties();
        try (FileInputStream in = new FileInputStream(file)) {
            stored.load(in);
        }
        assertEquals("true", stored.getProperty("enable_app_auto_invoker"));
        assertEquals("AUTOMATIC", stored.getProperty("anim_render_mode"));

        stored.setProperty("anim_render_mode", "HARDWARE");
        try (FileOutputStream out = new FileOutputStream(file)) {
            stored.store(out, null);
        }
        // Without this reset, settings AppProperties already holds from the first start could
        // satisfy the check below without the edited file ever being read.
        FreshProcess.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("HARDWARE", AppProperties.getProperty("anim_render_mode"));
    }
}
