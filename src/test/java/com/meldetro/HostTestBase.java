package com.meldetro;

import com.meldetro.utils.FreshProcess;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.util.Arrays;

/**
 * Runs the app from its manifest on a fresh process state and drives it through AppHost, the way
 * a calls file does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1920dp-h1080dp-land-mdpi")
public abstract class HostTestBase {
    protected AppHost host;

    @Before
    public void freshProcess() throws Exception {
        FreshProcess.reset();
        host = new AppHost();
    }

    /** Runs calls-file lines and returns what they printed, one line each. */
    protected String run(String... lines) throws Exception {
        int from = host.output.size();
        host.runLines(Arrays.asList(lines));
        return String.join("\n", host.output.subList(from, host.output.size()));
    }

    protected File file(String path) {
        return new File(host.base(), path);
    }
}
