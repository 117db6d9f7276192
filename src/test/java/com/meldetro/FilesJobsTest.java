/*
 * Drives the file, font, screenshot, thumbnail, compression, cleanup and app-control calls of
 * ReactNativeUtils through the calls-file runner of HostTestBase, and matches the text printed
 * since each run began. Tests stage inputs with "put" or "write", run "start", then issue "call"
 * lines; each resolve or reject line follows its echoed call. "$BASE" in an argument names the
 * base folder, so file() can read back what a job wrote.
 */
package com.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;

public class FilesJobsTest extends HostTestBase {

    /**
     * A plain relative name is read from the base folder, while the same name behind "../"
     * resolves null. Every missing input resolves null, 0.0 or false rather than rejecting.
     */
    @Test
    public void fileReadsGiveContentOrNothingForMissingFiles() throws Exception {
        String out = run("start", "put examples/data/logo.png banner.png", "put examples/data/offer.json offer.json",
                "call ReactNativeUtils getImageStringBase64 [\"banner.png\"]",
                "call ReactNativeUtils getImageStringBase64 [\"../banner.png\"]",
                "call ReactNativeUtils getJsonStringFromAbsolutePath [\"$BASE/offer.json\"]",
                "call ReactNativeUtils getFileSize [\"$BASE/offer.json\"]",
                "call ReactNativeUtils checkFileExitsInThePath [\"$BASE/offer.json\"]",
                "call ReactNativeUtils getImageStringBase64 [\"missing.png\"]",
                "call ReactNativeUtils getJsonStringFromFile [\"missing.json\"]",
                "call ReactNativeUtils getFileSize [\"$BASE/missing\"]",
                "call ReactNativeUtils checkFileExitsInThePath [\"$BASE/missing\"]");
        assertTrue(out, out.contains("[\"banner.png\"]\n  resolve \"data:image/png;base64,iVBORw0KGgo"));
        assertTrue(out, out.contains("[\"../banner.png\"]\n  resolve null"));
        // The JSON comes back as one quoted string, so its quotes are escaped in the output and
        // escaped again in the Java literal.
        assertTrue(out, out.contains("resolve \"{\\\"title\\\": \\\"Weekend offer\\\", \\\"discount\\\": 10}\""));
        // Matching the size together with the echoed next call ties 43.0 to offer.json and not to
        // the later size call on a missing path.
        assertTrue(out, out.contains("resolve 43.0\n> call ReactNativeUtils checkFileExitsInThePath [\"$BASE/offer.json\"]\n  resolve true"));
        // The output must end with the four missing-input calls in the order they were issued:
        // null, null, 0.0, false.
        assertTrue(out, out.endsWith("resolve null\n> call ReactNativeUtils getJsonStringFromFile [\"missing.json\"]\n  resolve null\n"
                + "> call ReactNativeUtils getFileSize [\"$BASE/missing\"]\n  resolve 0.0\n"
                + "> call ReactNativeUtils checkFileExitsInThePath [\"$BASE/missing\"]\n  resolve false"));
    }

    /**
     * A missing font file resolves null. The "fonts" listing ends on the one registered font, with
     * style 3, which is Android's Typeface.BOLD_ITALIC, taken from the words in its name.
     */
    @Test
    public void fontIsRegisteredUnderItsFamilyWithStyleFromName() throws Exception {
        String out = run("start", "put examples/data/DejaVuSansMono-Oblique.ttf fonts/mono.ttf",
                "call ReactNativeUtils addNewFontTypeface [\"Mono SemiBold Italic\", \"$BASE/fonts/mono.ttf\"]",
                "call ReactNativeUtils addNewFontTypeface [\"Mono\", \"$BASE/fonts/missing.ttf\"]", "fonts");
        assertTrue(out, out.contains("resolve \"Mono SemiBold Italic\""));
        assertTrue(out, out.contains("addNewFontTypeface [\"Mono\", \"$BASE/fonts/missing.ttf\"]\n  resolve null"));
        assertTrue(out, out.endsWith("> fonts\n  font Mono SemiBold Italic style 3"));
    }

    @Test
    public void screenshotsAreWrittenAndReturned() throws Exception {
        String out = run("start", "call ReactNativeUtils takeScreenshot", "call ReactNativeUtils takeScreenshotData",
                "call ReactNativeUtils captureFullScreenWithVideo", "wait 300");
        assertTrue(out, out.contains("/files/meldetro/temp/screenshot_"));
        assertTrue(out, out.contains("takeScreenshotData\n  resolve \"/9j/"));
        assertTrue(out, out.contains("resolve \"file://"));
    }

    /**
     * The thumbnail is decoded back to check that it has exactly the requested 8 by 4 size. A
     * missing source rejects with an IOException that names its full path.
     */
    @Test
    public void thumbnailIsScaledOrRejected() throws Exception {
        String out = run("start", "put examples/data/logo.png logo.png",
                "call ReactNativeUtils createThumbnail [\"$BASE/logo.png\", \"$BASE/temp/t.png\", 8, 4]",
                "call ReactNativeUtils createThumbnail [\"$BASE/none.png\", \"$BASE/temp/u.png\", 8, 4]");
        Bitmap thumbnail = BitmapFactory.decodeFile(file("temp/t.png").getPath());
        assertEquals(8, thumbnail.getWidth());
        assertEquals(4, thumbnail.getHeight());
        assertTrue(out, out.endsWith("reject Error creating thumbnail java.io.IOException: Cannot read image "
                + file("none.png").getPath()));
    }

    @Test
    public void textIsGzippedToBase64() throws Exception {
        String out = run("start", "call ReactNativeUtils compressText [\"menu menu menu\"]", "call ReactNativeUtils compressText [\"\"]");
        // Index 1 of the split is the text after the first resolve, which belongs to the first
        // call. Base64 has no quote character, so the next quote ends it.
        String base64 = out.split("resolve \"")[1].split("\"")[0];
        byte[] text = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(base64))).readAllBytes();
        assertEquals("menu menu menu", new String(text, StandardCharsets.UTF_8));
        // Empty input resolves an empty string, not a gzip stream of nothing.
        assertTrue(out.endsWith("resolve \"\""));
    }

    /**
     * The files and the log are written before "start" so the cleanup that runs at start sees
     * them. Each log row is a path and a number, and only the row with 1000 loses its file.
     */
    @Test
    public void cleanupDeletesCommonImagesUnusedForAWeek() throws Exception {
        run("write DS/common/old.png x", "write DS/common/new.png x",
                "write image_access_log.csv $BASE/DS/common/old.png,1000\\n$BASE/DS/common/new.png,4102444800000",
                "start", "wait 200");
        assertFalse(file("DS/common/old.png").exists());
        assertTrue(file("DS/common/new.png").exists());
        // forceCleanup then removes the whole common folder and the log, including the file the
        // timed cleanup kept.
        assertTrue(run("call ReactNativeUtils forceCleanup").endsWith("resolve true"));
        assertFalse(file("DS/common").exists());
        assertFalse(file("image_access_log.csv").exists());
    }

    /**
     * The overlay check resolves false here. Its settings intent has no activity to handle it, so
     * that call rejects. The toast text is read through Robolectric's ShadowToast.
     */
    @Test
    public void appControlOpensAppsAndReportsMissingSettings() throws Exception {
        String out = run("start", "call ReactNativeUtils openAppByPackage [\"com.example.other\"]",
                "call ReactNativeUtils getopenOverlayPermissionAvailable",
                "call ReactNativeUtils openOverlayPermissionSettings", "call ReactNativeUtils showAppToastMessage [\"Hi\"]");
        assertTrue(out, out.contains("resolve true\n  started activity com.example.other/.MainActivity"));
        assertTrue(out, out.contains("getopenOverlayPermissionAvailable\n  resolve false"));
        assertTrue(out, out.contains("reject IntentError No activity found to handle the intent"));
        assertEquals("Hi", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }
}
