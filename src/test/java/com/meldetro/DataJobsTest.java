/*
 * Checks data sources, media, playback logs and a Lottie view's text and image delegates by
 * running AppHost lines and matching the returned transcript. Most tests begin with
 * startWithPricesAndLottie, which loads prices.csv as D1 and binds view 5, so that "text 5 ..."
 * and "image 5 ..." lines go through the app's delegates. Text results print as JSON, so a newline
 * in a result shows as \n in the expected strings. Image results print as width x height followed
 * by the hex ARGB value of the centre pixel.
 */
package com.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.junit.Test;

import java.nio.file.Files;
import java.util.Arrays;
import java.time.LocalDate;
import java.time.ZoneOffset;

public class DataJobsTest extends HostTestBase {

    /** Starts the app with prices loaded as D1 of media m1 and a Lottie view 5 bound to the delegates. */
    private void startWithPricesAndLottie() throws Exception {
        // prices.csv is copied under the folder named by mappedId. View 5 is registered before
        // applyCustomDelegate is given its id, so that the id already resolves to a view.
        run("start", "put examples/data/prices.csv DS/prices/prices",
                "call ReactNativeUtils setMediaId [\"$BASE/media/m1\"]",
                "call ReactNativeUtils loadDataSourceFiles [{\"urlId\": \"m1\", \"type\": \"csv\", \"name\": \"D1\", \"mappedId\": \"prices\"}]",
                "lottie 5", "call ReactNativeUtils applyCustomDelegate [5]");
    }

    @Test
    public void removedAnimationIsReportedToJs() throws Exception {
        // removeAnimation emits the event with no data, which AppHost's json prints as null.
        assertTrue(run("start", "call ReactNativeUtils removeAnimation").contains("event animationDownloadFaildHandler null"));
    }

    @Test
    public void deletingMediaRemovesFilesStatusAndLoaderMappings() throws Exception {
        startWithPricesAndLottie();
        // runLine is called on the host directly, so the copy's output is not part of the
        // transcript checked below.
        host.runLine("put examples/data/logo.png media/m2/logo.png");
        String out = run("call ReactNativeUtils deletePlayListMedia [\"$BASE/media/m2\", \"m1\"]", "text 5 {S(D1,1,name)}");
        // The delete reports true and removes m2's folder; afterwards the token for D1's first row
        // resolves to an empty string.
        assertTrue(out, out.contains("returned true"));
        assertFalse(file("media/m2").exists());
        assertTrue(out, out.endsWith("text \"\""));
    }

    @Test
    public void offlinePlaybackLogsAreCountedPerHourAndCleared() throws Exception {
        // start_time is filled as day + hour digit + ":00.000Z", so with digit 1 it becomes
        // yyyy-MM-ddT10:01:00.000Z, and the end is always T10:09:00.000Z. Days are taken in UTC to
        // match the Z timestamps.
        String day = LocalDate.now(ZoneOffset.UTC).minusDays(1) + "T10:0", dayBefore = LocalDate.now(ZoneOffset.UTC).minusDays(2) + "T10:0";
        // Each log is a JSON array holding one string that is itself a JSON object, escaped once
        // for JSON and once for Java.
        String log = "[\"{\\\"video_id\\\": \\\"v1\\\", \\\"macId\\\": \\\"M1\\\", \\\"streamCode\\\": \\\"S1\\\", "
                + "\\\"start_time\\\": \\\"%1$s%2$d:00.000Z\\\", \\\"end_time\\\": \\\"%1$s9:00.000Z\\\"}\"]";
        String out = run("start", "call ReactNativeUtils insertVideoLog " + String.format(log, day, 1),
                "call ReactNativeUtils insertMediaLogToCsv " + String.format(log, day, 2),
                "call ReactNativeUtils insertMediaLogToCsv " + String.format(log, dayBefore, 3), "call ReactNativeUtils getStoredMedialog",
                "show data/playback/log/data.csv", "call ReactNativeUtils clearCsvMediaFile", "call ReactNativeUtils getStoredMedialog");
        // The two entries from yesterday fall in the same hour and merge into one row with count 2
        // that keeps the earlier 10:01 start; the entry from the day before stays on a row of its
        // own with count 1.
        assertTrue(out, out.contains("resolve \"start_time,end_time,video_id,macId,count,interval_time\\n"
                + day + "1:00.000Z," + day + "9:00.000Z,v1,M1,2,10\\n"));
        // show indents each line of the file by two spaces, which is why the row is matched after
        // "\n  ".
        assertTrue(out, out.contains("\n  " + dayBefore + "3:00.000Z," + dayBefore + "9:00.000Z,v1,M1,1,10\n"));
        assertTrue(out, out.endsWith("resolve \"CSV file not found.\""));
        assertFalse(file("data/playback/medialogs.json").exists());
        // The first clearMediaLogs deletes the file just written; the second finds none and
        // resolves "No file".
        assertTrue(run("write data/playback/medialogs.json []", "call ReactNativeUtils clearMediaLogs",
                "call ReactNativeUtils clearMediaLogs").endsWith("resolve \"Deleted\"\n> call ReactNativeUtils clearMediaLogs\n  resolve \"No file\""));
    }

    @Test
    public void dataSourcesLoadFilterCleanAndFeedScreenProperties() throws Exception {
        startWithPricesAndLottie();
        // D2 is a filtered child of prices, and the expected values show its row 3 repeating row
        // 1. D5 reuses the drinks mappedId and loads the same rows. D3 has no mappedId and
        // rejects. In the screen properties, name comes from the screen.name setting, the unset
        // city becomes "", and csvData.menu takes the value of menu.csv's data row.
        String out = run("setting screen.name Lobby",
                "call ReactNativeUtils loadDataSourceFiles [{\"urlId\": \"m1\", \"type\": \"csv\", \"name\": \"D2\", \"mappedId\": \"drinks\", \"parent\": \"prices\", \"filter\": \"category = 'drinks'\"}]",
                "text 5 {D2,1,name}", "text 5 {D2,2,name}", "text 5 {D2,3,name}",
                "call ReactNativeUtils loadDataSourceFiles [{\"urlId\": \"m1\", \"type\": \"csv\", \"name\": \"D5\", \"mappedId\": \"drinks\", \"parent\": \"prices\", \"filter\": \"category = 'drinks'\"}]",
                "text 5 {D5,1,name}",
                "call ReactNativeUtils loadDataSourceFiles [{\"urlId\": \"m1\", \"type\": \"csv\", \"name\": \"D3\"}]",
                "write screens/one/menu.csv item\\nTea", "write DS/stale/stale a",
                "call ReactNativeUtils getApplicationScreenProperties [\"screens/one\", [\"name\", \"city\", \"csvData.menu\"]]",
                "call ReactNativeUtils cleanUnusedDataSourceFolders");
        assertTrue(out, out.contains("text \"Masala Tea\"\n> text 5 {D2,2,name}\n  text \"Filter Coffee\"\n> text 5 {D2,3,name}\n  text \"Masala Tea\""));
        assertTrue(out, out.contains("> text 5 {D5,1,name}\n  text \"Masala Tea\""));
        assertTrue(out, out.contains("reject Failed to Load Data Source"));
        assertTrue(out, out.contains("resolve {\"csvData.menu\":\"Tea\",\"city\":\"\",\"name\":\"Lobby\"}"));
        // The cleanup removes the folder that no loaded source uses and keeps DS/prices, which D1
        // still uses.
        assertFalse(file("DS/stale").exists());
        assertTrue(file("DS/prices/prices").exists());
        // A random row of a CSV whose quoted field spans many lines is always a whole record.
        String[] picks = new String[6];
        // The note field is quoted and spans 100 lines of "a" before the Tea row. Five reads pick
        // rows at random, and none may return a lone "a", which would be a fragment of that
        // record.
        picks[0] = "write screens/one/notes.csv note\\n\"" + "a\\n".repeat(100) + "\"\\nTea";
        Arrays.fill(picks, 1, 6, "call ReactNativeUtils getApplicationScreenProperties [\"screens/one\", [\"csvData.notes\"]]");
        out = run(picks);
        assertFalse(out, out.contains("{\"csvData.notes\":\"a\"}"));
        assertTrue(out, out.contains("{\"csvData.notes\":\"Tea\"}"));
    }

    @Test
    public void lottieMappingsAreManagedAndCheckedAndCanvasCleared() throws Exception {
        startWithPricesAndLottie();
        // Add needs both a key and a value; get after remove rejects with NOT_FOUND; an action
        // outside add, get, remove and clear rejects. clearLottieCanvas returns void, so AppHost
        // prints done, and afterwards plain text passes through unchanged.
        String out = run("call ReactNativeUtils handleLottieDataMapping [\"add\", \"title\", \"Menu\"]",
                "call ReactNativeUtils handleLottieDataMapping [\"get\", \"title\", null]",
                "call ReactNativeUtils handleLottieDataMapping [\"add\", \"title\", null]",
                "call ReactNativeUtils handleLottieDataMapping [\"remove\", \"title\", null]",
                "call ReactNativeUtils handleLottieDataMapping [\"get\", \"title\", null]",
                "call ReactNativeUtils handleLottieDataMapping [\"swap\", \"title\", null]",
                "call ReactNativeUtils handleLottieDataMapping [\"clear\", null, null]",
                "call ReactNativeUtils clearLottieCanvas", "text 5 plain");
        assertEquals("> call ReactNativeUtils handleLottieDataMapping [\"add\", \"title\", \"Menu\"]\n  resolve \"Added\"\n"
                + "> call ReactNativeUtils handleLottieDataMapping [\"get\", \"title\", null]\n  resolve \"Menu\"\n"
                + "> call ReactNativeUtils handleLottieDataMapping [\"add\", \"title\", null]\n  reject INVALID_PARAMS Key or value missing for add\n"
                + "> call ReactNativeUtils handleLottieDataMapping [\"remove\", \"title\", null]\n  resolve \"Removed\"\n"
                + "> call ReactNativeUtils handleLottieDataMapping [\"get\", \"title\", null]\n  reject NOT_FOUND No mapping found for key: title\n"
                + "> call ReactNativeUtils handleLottieDataMapping [\"swap\", \"title\", null]\n  reject UNKNOWN_ACTION Unknown action: swap\n"
                + "> call ReactNativeUtils handleLottieDataMapping [\"clear\", null, null]\n  resolve \"Cleared\"\n"
                + "> call ReactNativeUtils clearLottieCanvas\n  done\n> text 5 plain\n  text \"plain\"", out);
    }

    @Test
    public void lottieTextResolvesTokensDatesMappingsFormattersAndMalayalam() throws Exception {
        startWithPricesAndLottie();
        // A key maps to a column, and key_$F$ holds the formatter applied to that column's value.
        // For example, cost resolves to price, and "Rs. %s" turns row 1's price into "Rs. 20". The
        // since formatter measures from 01-01-2000 to 01-01-2100 rather than from today: 100 years
        // with 25 leap days is 36500 + 25 = 36525 days.
        String out = run("call ReactNativeUtils handleLottieDataMapping [\"add\", \"cost\", \"price\"]",
                "call ReactNativeUtils handleLottieDataMapping [\"add\", \"cost_$F$\", \"Rs. %s\"]",
                "call ReactNativeUtils handleLottieDataMapping [\"add\", \"since\", \"listed\"]",
                "call ReactNativeUtils handleLottieDataMapping [\"add\", \"since_$F$\", \"{Listed} {DATE(ELAPSED,01-01-2000,01-01-2100)}\"]",
                "call ReactNativeUtils handleLottieDataMapping [\"add\", \"short\", \"name\"]",
                "call ReactNativeUtils handleLottieDataMapping [\"add\", \"short_$F$\", \"BreakSentence($name$,6,2,false)\"]",
                "write DS/offers/offers title\\nBuy 1 get 1 free today\\nFresh Assam tea with ginger",
                "call ReactNativeUtils loadDataSourceFiles [{\"urlId\": \"m1\", \"type\": \"csv\", \"name\": \"D4\", \"mappedId\": \"offers\"}]",
                "text 5 {S(D1,1,name)}", "text 5 {S(D1,2,name,2,7)}", "text 5 {D1,1,cost}", "text 5 {D1,1,since}",
                "text 5 {D1,3,name}", "text 5 {D1,4,short}", "text 5 {S(D1,2,name,2,5)}",
                "text 5 {DATE(ELAPSED," + LocalDate.now().minusDays(2) + " 00:00:00)}",
                "text 5 {S(D4,1,title)}", "text 5 {S(D4,2,title,1,10)}",
                "text 5 {DATE(ELAPSED_TITLE,2020-01-01,2099-01-01,On now,Soon,Over)}",
                "text 5 {DATE(ELAPSED_TITLE,01-01-2000,01-01-2100,Live,Soon,Ended)}", "text 5 {DATE(YYYY)}",
                "text 5 cost", "text 5 \u0d05\u0d35\u0d7b \u0d05\u0d35\u0d28\u0d4d\u200d \u0d15\u0d46\u0d3e");
        assertTrue(out, out.contains("text \"Masala Tea\"\n> text 5 {S(D1,2,name,2,7)}\n  text \"Filter\\nCoffee\""));
        assertTrue(out, out.contains("text \"Rs. 20\""));
        assertTrue(out, out.contains("text \"Listed 36525d ago\""));
        assertTrue(out, out.contains("text \"Vada,\\rplain\""));
        assertTrue(out, out.contains("> text 5 {S(D1,2,name,2,5)}\n  text \"Filter\\nCoffee\""));
        // The date two days back comes from LocalDate.now() in the local zone, at midnight, and is
        // expected to read as "2 days".
        assertTrue(out, out.contains(" 00:00:00)}\n  text \"2 days"));
        assertTrue(out, out.contains("text \"Buy 1 get\\n1 free today\"\n> text 5 {S(D4,2,title,1,10)}\n  text \"Fresh Assam tea with ginger\""));
        // Both ELAPSED_TITLE ranges contain the present, one written yyyy-MM-dd and one
        // dd-MM-yyyy, so each yields its first title.
        assertTrue(out, out.contains("text \"On now\""));
        assertTrue(out, out.contains("text \"Live\""));
        assertTrue(out, out.contains("text \"" + java.time.Year.now().getValue() + "\""));
        // A bare mapping key outside braces is replaced by its mapped value.
        assertTrue(out, out.contains("> text 5 cost\n  text \"price\""));
        assertTrue(out, out.endsWith("text \"\u0d05\u0d35\u0d7b \u0d05\u0d35\u0d7b \u0d15\u0d4a\""));
    }

    @Test
    public void lottieImagesComeFromMappingsDataFunctionsSourcesAndMediaOrPlaceholder() throws Exception {
        startWithPricesAndLottie();
        // hero.png is mapped to logo.png, so both lines must give the same 40x20 bitmap. The
        // inline data URI, the coloured fill and the QR code are each checked by size and centre
        // pixel.
        String out = run("put examples/data/product.png DS/prices/tea_image", "put examples/data/logo.png media/m1/images/logo.png",
                "call ReactNativeUtils handleLottieDataMapping [\"add\", \"hero.png\", \"logo.png\"]",
                "image 5 hero.png", "image 5 logo.png",
                "image 5 data:image/png;base64,iVBORw0KGgoAAAANSUhEUgAAABAAAAAQCAIAAACQkWg2AAAAFklEQVR4nGOQW2BDEmIY1TCqYfhqAADLcvoBKIOPIQAAAABJRU5ErkJggg==",
                "image 5 Fn(ColouredImage,'#FF0000',30x20)", "image 5 Fn(QRCodeUrl,https://example.com,64)",
                "image 5 Fn(RecolorWithBestBackground,logo.png)", "image 5 Fn(GetBestBackground,logo.png)",
                "image 5 T_D1_1_image", "image 5 nothing.png");
        assertTrue(out, out.contains("image 5 hero.png\n  bitmap 40x20 #ffc81e1e\n> image 5 logo.png\n  bitmap 40x20 #ffc81e1e"));
        assertTrue(out, out.contains("  bitmap 16x16 #ff1ea03c\n> image 5 Fn(ColouredImage"));
        assertTrue(out, out.contains("bitmap 30x20 #ffff0000"));
        assertTrue(out, out.contains("bitmap 64x64 #ff"));
        assertTrue(out, out.contains("Fn(RecolorWithBestBackground,logo.png)\n  bitmap 40x20 #fff5f5f5"));
        assertTrue(out, out.contains("Fn(GetBestBackground,logo.png)\n  bitmap 40x20 #fff5f5f5"));
        // The row-1 image token must give the same 16x16 size and centre pixel as the inline PNG.
        assertTrue(out, out.contains("image 5 T_D1_1_image\n  bitmap 16x16 #ff1ea03c"));
        // An asset that nothing resolves gets a 1x1 placeholder whose centre pixel prints as #0,
        // fully transparent.
        assertTrue(out, out.endsWith("image 5 nothing.png\n  bitmap 1x1 #0"));
    }
}
