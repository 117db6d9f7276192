/*
 * Calls library classes directly with the runner's "java" command and matches the "returned" or
 * "threw" line printed after each call. Each "java" line names a class by its package path below
 * com.meldetro, then a method and a JSON argument list. The tests cover font-map conversion, CSV
 * snapshot comparison, overlay and device checks, TLS socket factories, the data-source image
 * cache and rotation of the playback log folder. Only the last two run "start" first.
 */
package com.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.meldetro.react.service.LottieAssetManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipFile;

public class LibraryJobsTest extends HostTestBase {

    @Test
    public void fontMapsConvertMalayalam() throws Exception {
        // The same two characters map differently under each font map. In the Sabari map the space
        // and the digit pass through unchanged.
        String out = run("java font.util.FontConverter convert [\"\u0d15\u0d32 1\", \"font.util.FontMapSabari.MAP\"]",
                "java font.util.FontConverter convert [\"\u0d15\u0d32\", \"font.util.FontMapKarthika.MAP\"]",
                "java font.util.FontConverter convert [\"\u0d15\u0d32\", \"font.util.FontMapChithira.MAP\"]");
        assertTrue(out, out.contains("returned \"kl 1\""));
        assertTrue(out, out.contains("returned \"\u00aa\u00c6\""));
        assertTrue(out, out.endsWith("returned \"KL\""));
    }

    @Test
    public void csvSnapshotsCompareByRowIdAndTimestamp() throws Exception {
        String out = run("put examples/data/snapshot_old.csv old.csv", "put examples/data/snapshot_new.csv new.csv",
                "java serices.datasource.DataSourceMatcherService compareCSV [\"$BASE/old.csv\", \"$BASE/new.csv\"]");
        // Rows are matched by row_id: 2 is updated, 3 removed, 5 added and 1 unchanged. The key
        // order is pinned, and empty groups are still printed.
        assertTrue(out, out.endsWith("returned {\"updatedRows\":[\"2\"],\"removedRows\":[\"3\"],\"addedRows\":[\"5\"],\"unchangedRows\":[\"1\"]}"));
        out = run("write a.csv row_id,name,update_ts\\n1,Tea,\\n2,Coffee,5", "write b.csv row_id,name,update_ts\\n1,Tea,\\n2,Coffee,7",
                "java serices.datasource.DataSourceMatcherService compareCSV [\"$BASE/a.csv\", \"$BASE/b.csv\"]");
        // An empty update_ts on both sides counts as unchanged, while row 2 going from 5 to 7
        // counts as updated.
        assertTrue(out, out.endsWith("returned {\"updatedRows\":[\"2\"],\"removedRows\":[],\"addedRows\":[],\"unchangedRows\":[\"1\"]}"));
    }

    @Test
    public void overlayPermissionAndFireTvChecks() throws Exception {
        String out = run("java security.permission.OverlayPermissionHelper hasOverlayPermission [\"context\"]",
                "java security.permission.OverlayPermissionHelper isFireTV",
                "java security.permission.OverlayPermissionHelper isFireTVOS [\"packageManager\"]");
        // split with limit -1 keeps trailing empty pieces, so pieces minus one counts every
        // "returned false", even one at the very end. All three checks are false by default.
        assertEquals(3, out.split("returned false", -1).length - 1);
        // Once the manufacturer, model and system feature are set, all three checks return true,
        // the overlay permission included.
        ShadowBuild.setManufacturer("Amazon");
        ShadowBuild.setModel("AFTMM");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature("amazon.hardware.fire_tv", true);
        assertEquals(3, run("java security.permission.OverlayPermissionHelper hasOverlayPermission [\"context\"]",
                "java security.permission.OverlayPermissionHelper isFireTV",
                "java security.permission.OverlayPermissionHelper isFireTVOS [\"packageManager\"]")
                .split("returned true", -1).length - 1);
    }

    @Test
    public void tlsSocketFactoryComesFromPkcs12OrFailsOnWrongPassword() throws Exception {
        // The matching password yields a socket factory. A wrong one surfaces as an MqttException
        // with reason code 0 that wraps the keystore IOException.
        String out = run("java edge.pubsub.QMessageHandler getSSLSocketFactory [\"examples/data/truststore.p12\", \"changeit\"]",
                "java edge.pubsub.QMessageHandler getSSLSocketFactory [\"examples/data/truststore.p12\", \"wrong\"]");
        assertTrue(out, out.contains("returned \"a OpenSSLSocketFactoryImpl\""));
        assertTrue(out, out.endsWith("threw MqttException (0) - java.io.IOException: keystore password was incorrect"));
    }

    @Test
    public void dataSourceImageCacheLocatesRecordImagesAndDropsTheirCachedBitmaps() throws Exception {
        // Stages a CSV source and two images, loads the source as D1 mapped to prices, and runs an
        // image lookup through the custom delegate. Then it warms the cache for row argument 2.
        run("start", "put examples/data/prices.csv DS/prices/prices", "put examples/data/product.png DS/prices/tea_image",
                "put examples/data/logo.png DS/common/samosa_image", "call ReactNativeUtils setMediaId [\"$BASE/media/m1\"]",
                "call ReactNativeUtils loadDataSourceFiles [{\"urlId\": \"m1\", \"type\": \"csv\", \"name\": \"D1\", \"mappedId\": \"prices\"}]",
                "lottie 4", "call ReactNativeUtils applyCustomDelegate [4]", "image 4 T_D1_1_image",
                "java react.service.LottieAssetManager invokeDataSourceImageCache [\"prices\", [\"2\"]]", "wait 300");
        // The access log gets a row for the common-folder image: its path followed by a comma and
        // a value, the same shape the cleanup reads.
        assertTrue(Files.readString(file("image_access_log.csv").toPath()).contains("DS/common/samosa_image,"));
        assertTrue(LottieAssetManager.getBitmapCache().containsKey("tea"));
        // After a mapping is added, clearing with row arguments "0" and "x" removes the "tea"
        // bitmap that the warm-up cached.
        run("call ReactNativeUtils handleLottieDataMapping [\"add\", \"prices_PK\", \"image\"]",
                "java react.service.LottieAssetManager clearDataSourceImageCache [\"prices\", [\"0\", \"x\"]]");
        assertFalse(LottieAssetManager.getBitmapCache().containsKey("tea"));
    }

    @Test
    public void playbackLogFolderRotatesWhenOverSizeAndCounts() throws Exception {
        // data/playback does not exist yet, so the rotated folder can't be zipped and is kept.
        String out = run("start", "write rot/big.csv start_time,end_time",
                "java serices.logdata.StreamPlaybackLogger createOrRotateFolderIfExceedsSize [\"$BASE/rot\", 10]",
                "write data/playback/log/data.csv start_time,end_time",
                "java serices.logdata.StreamPlaybackLogger getFolderAndFileCounts", "write data/playback/log/day1/data.csv x",
                "java serices.logdata.StreamPlaybackLogger createOrRotateFolderIfExceedsSize [\"$BASE/data/playback/log\", 10]",
                "java serices.logdata.StreamPlaybackLogger getFolderAndFileCounts",
                "write data/playback/medialogs.json [{\"media_id\": \"v1\"}]",
                "java serices.logdata.StreamPlaybackLogger readAllMediaLogs");
        // Before rotation the log folder holds one file and no folders; after rotation it is
        // empty.
        assertTrue(out, out.contains("returned \"Folders: 0, Files: 1\""));
        assertTrue(out, out.contains("returned \"Folders: 0, Files: 0\""));
        // The media log is printed as compact JSON, without the spaces the written file had.
        assertTrue(out, out.endsWith("returned \"[{\\\"media_id\\\":\\\"v1\\\"}]\""));
        // Exactly one zip exists under data/playback, made from the rotated log folder. Its
        // entries are relative to that folder, as day1/data.csv shows.
        File[] zips = file("data/playback").listFiles((dir, name) -> name.startsWith("log_") && name.endsWith(".zip"));
        assertEquals(1, zips.length);
        try (ZipFile zip = new ZipFile(zips[0])) {
            assertTrue(zip.getEntry("day1/data.csv") != null);
        }
        // The rot folder is renamed with a rot_ prefix and keeps big.csv inside.
        assertEquals(1, host.base().listFiles((dir, name) -> name.startsWith("rot_") && new File(dir, name + "/big.csv").isFile()).length);
    }
}
