/*
 * Runs the network-backed jobs against two servers started once per class, each on a free local
 * port. One is a stub HTTP back end, launched as a separate Java process that keeps its records in
 * a temporary state folder; the other is an in-process Moquette MQTT broker. start() points every
 * server setting at them before running a test's own lines. Some tests instead use run() with a
 * setting of their own, such as a freshly freed port or a short-lived HttpServer from serve() with
 * unusual responses. Jobs report through events printed after a "wait", and tests also read files
 * under the base folder and the stub's state folder.
 */
package com.meldetro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.moquette.broker.Server;
import io.moquette.broker.config.MemoryConfig;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Instant;
import java.util.Properties;
import java.util.regex.Pattern;

/** The jobs that talk to servers, against the stub back end and a real MQTT broker on this machine. */
public class ServerJobsTest extends HostTestBase {
    static Process stubServer;
    static Server broker;
    static int stubPort;
    static int brokerPort;
    /**
     * This is the state folder given to the stub. Tests read the mappings and video log the stub
     * records there, and the stub's output goes to server.log in it.
     */
    static File state;

    @BeforeClass
    public static void startServers() throws Exception {
        stubPort = freePort();
        state = Files.createTempDirectory("stub-state").toFile();
        // The stub source file is run directly by the java launcher of the JDK running the tests,
        // with its port, data folder and state folder as arguments. Its output and errors go
        // together into server.log.
        stubServer = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/server/StubServer.java",
                String.valueOf(stubPort), "stubs/server/data", state.getPath())
                .redirectErrorStream(true).redirectOutput(new File(state, "server.log")).start();
        brokerPort = freePort();
        // The broker listens on loopback only, accepts clients without credentials and keeps
        // nothing on disk.
        Properties config = new Properties();
        config.setProperty("host", "127.0.0.1");
        config.setProperty("port", String.valueOf(brokerPort));
        config.setProperty("allow_anonymous", "true");
        config.setProperty("persistence_enabled", "false");
        config.setProperty("telemetry_enabled", "false");
        broker = new Server();
        broker.startServer(new MemoryConfig(config));
        // Setup polls the stub by connecting up to 300 times, 100 ms apart, so it waits about 30
        // seconds before giving up. The first accepted connection ends setup.
        for (int i = 0; i < 300; i++) {
            try (Socket ignored = new Socket("127.0.0.1", stubPort)) {
                return;
            } catch (Exception e) {
                Thread.sleep(100);
            }
        }
        throw new IllegalStateException("stub server did not start");
    }

    @AfterClass
    public static void stopServers() {
        stubServer.destroy();
        broker.stopServer();
    }

    /** A server on this machine that answers every request with the handler. */
    static HttpServer serve(HttpHandler handler) throws Exception {
        // Port 0 picks a free port and a backlog of 0 takes the system default. The context "/"
        // sends every path to the one handler.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    /**
     * Binding port 0 lets the system choose a free port. The socket is closed before the number is
     * returned.
     */
    static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** Starts the app with every server address on this machine. */
    private String start(String... more) throws Exception {
        // All four HTTP settings share the stub's /api/ root. The settings run before the caller's
        // lines, which bring their own "start", so the app starts with these addresses.
        String api = "http://127.0.0.1:" + stubPort + "/api/";
        run("setting api_base_url " + api, "setting image_store_url " + api, "setting media_hub_url " + api,
                "setting media_config_url " + api, "setting mqtt_server_uri tcp://127.0.0.1:" + brokerPort);
        return run(more);
    }

    /**
     * Pub/sub is enabled by a setting placed before "start". The publish line then sends on
     * mytopic, and the payload reaches JS unchanged as a JSON string in the
     * onPlayListUpdateHandler event.
     */
    @Test
    public void publishedPlaylistUpdateReachesJs() throws Exception {
        // A second handler, as on another device, connects to the same broker.
        start("setting enable_pub_sub true", "start", "java edge.pubsub.QMessageHandler connectServer");
        assertTrue(run("publish mytopic {\"v\": 2}", "wait 500").contains("event onPlayListUpdateHandler \"{\\\"v\\\": 2}\""));
    }

    /**
     * The video is saved under its id as an .mp4 file with type s_video, and a repeated request
     * for the same id adds no second event. A plugin is unpacked into its target folder with type
     * msx. After the plugin is deleted, the same download is reported again.
     */
    @Test
    public void mediaDownloadsNameByTypeUnpackPluginsSkipRepeatsAndReportFailures() throws Exception {
        String out = start("start", "call ReactNativeUtils startPlayListMediaDownload [\"video1\", \"v1\"]",
                "call ReactNativeUtils startPlayListMediaDownload [\"video1\", \"v1\"]", "wait 1000",
                "call ReactNativeUtils startPlayListMediaDownload [\"plugin1\", \"plugins/player/p1\"]", "wait 1000",
                "call ReactNativeUtils deletePlayListMedia [\"$BASE/plugins/player/p1\", \"p1\"]",
                "call ReactNativeUtils startPlayListMediaDownload [\"plugin1\", \"plugins/player/p1\"]", "wait 1000",
                "call ReactNativeUtils startPlayListMediaDownload [\"nope\", \"nope\"]", "wait 500");
        assertTrue(out, out.contains("event updateActiveFileDownloadStatus {\"progress\":\"100\"}"));
        assertTrue(out, out.contains("event fileDownloadHandler {\"filePath\":\"" + file("v1.mp4").getPath() + "\",\"mediaType\":\"s_video\",\"id\":\"v1\"}"));
        // split with limit -1 counts every match, so exactly one "id":"v1" means the repeated
        // request produced no event.
        assertEquals(out, 1, out.split("\"id\":\"v1\"", -1).length - 1);
        // Pattern.quote is needed because split takes a regular expression and the expected text
        // contains braces. The two matches are the first plugin download and the one after the
        // delete.
        assertEquals(out, 2, out.split(Pattern.quote("{\"filePath\":\"" + file("plugins/player/p1").getPath() + "\",\"mediaType\":\"msx\""), -1).length - 1);
        assertTrue(file("plugins/player/p1/config.json").isFile());
        // The failure event may come before or after the call's own "done".
        assertTrue(out, out.substring(out.indexOf("[\"nope\", \"nope\"]")).contains("event fileDownloadHandler null"));
    }

    @Test
    public void downloadsWithoutContentLengthComplete() throws Exception {
        // A media hub that streams its files chunked, so no length is known in advance.
        HttpServer hub = serve(exchange -> {
            // URLs containing "/video/" get the stub's video file; all other URLs get its
            // animation JSON.
            String path = exchange.getRequestURI().getPath();
            // A length of 0 makes HttpServer send the body chunked, so the client gets no
            // Content-Length.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(Files.readAllBytes(new File("stubs/server/data/" + (path.contains("/video/")
                        ? "videos/video1.mp4" : "animations/STREAM1.json")).toPath()));
            }
        });
        try {
            String out = run("setting api_base_url http://127.0.0.1:" + hub.getAddress().getPort() + "/api/", "start",
                    "call ReactNativeUtils startPlayListMediaDownload [\"video1\", \"c1\"]", "wait 800",
                    "call ReactNativeUtils startAnimationDownload [\"STREAM1\"]", "wait 800");
            // The saved file is named from the id c1, not from the name of the served file.
            assertTrue(out, out.contains("event fileDownloadHandler {\"filePath\":\"" + file("c1.mp4").getPath() + "\",\"mediaType\":\"s_video\""));
            assertTrue(out, out.contains("event animationDownloadHandler {\"filePath\":\"" + file("STREAM1.json").getPath()));
        } finally {
            hub.stop(0);
        }
    }

    @Test
    public void animationIsStoredUnderItsKey() throws Exception {
        String out = start("start", "call ReactNativeUtils startAnimationDownload [\"STREAM1\"]", "wait 800");
        assertTrue(out, out.contains("event animationDownloadHandler {\"filePath\":\"" + file("STREAM1.json").getPath()));
        // The saved file holds the stub's animation text, checked by one string taken from it.
        assertTrue(Files.readString(file("STREAM1.json").toPath()).contains("\"nm\": \"transition\""));
    }

    /**
     * The STREAM1 device gets the full playlist, with its configuration and media keys and the
     * volume printed as a double. QUIET is refused with 204, device 99 with 401, and BLANK reports
     * connected -1.
     */
    @Test
    public void playlistSyncReportsPlaylistNoContentAndRefusal() throws Exception {
        String out = start("start", "call ReactNativeUtils getPlayListDetails [\"STREAM1\", \"AA:BB:CC:DD:EE:01\"]", "wait 500",
                "call ReactNativeUtils getPlayListDetails [\"QUIET\", \"AA:BB:CC:DD:EE:02\"]", "wait 500",
                "call ReactNativeUtils getPlayListDetails [\"STREAM1\", \"AA:BB:CC:DD:EE:99\"]", "wait 500",
                "call ReactNativeUtils getPlayListDetails [\"BLANK\", \"AA:BB:CC:DD:EE:03\"]", "wait 500");
        assertTrue(out, out.contains("event playListChangeHandler {\"connected\":1,\"configuration\":{\"volume\":40.0,"
                + "\"orientation\":\"landscape\",\"overlay\":{\"enabled\":true}},\"arrayData\":[\"video1\",\"plugin1\"],"
                + "\"version\":\"2026-12-01T10:00:00Z\"}"));
        assertTrue(out, out.contains("event playListErrorHandler 204"));
        assertTrue(out, out.contains("event playListErrorHandler 401"));
        assertTrue(out, out.endsWith("event playListChangeHandler {\"connected\":-1}"));
    }

    @Test
    public void playlistSyncAndAuthenticationWithServerDownReportFailure() throws Exception {
        // The base URL uses a port that freePort has already released, so no stub answers.
        // Playlist sync reports connected -1 and authentication reports false; neither call
        // rejects.
        String out = run("setting api_base_url http://127.0.0.1:" + freePort() + "/api/", "start",
                "call ReactNativeUtils getPlayListDetails [\"STREAM1\", \"AA:BB:CC:DD:EE:01\"]", "wait 800",
                "call ReactNativeUtils checkDeviceAuthentication [\"STREAM1\", \"AA:BB:CC:DD:EE:01\"]", "wait 800");
        assertTrue(out, out.contains("event playListChangeHandler {\"connected\":-1}"));
        assertTrue(out, out.contains("event onDeviceAuthenticate false"));
    }

    @Test
    public void authenticationMapsDeviceAndStoresScreenOrRefuses() throws Exception {
        // Success stores the screen details in app.properties under screen. keys, and the stub
        // records the id, device and screen in mappings.txt. QUIET is refused with false.
        String out = start("start", "call ReactNativeUtils checkDeviceAuthentication [\"STREAM1\", \"AA:BB:CC:DD:EE:01\"]", "wait 800",
                "call ReactNativeUtils checkDeviceAuthentication [\"QUIET\", \"AA:BB:CC:DD:EE:01\"]", "wait 500");
        assertTrue(out, out.contains("event onDeviceAuthenticate true"));
        assertTrue(out, out.endsWith("event onDeviceAuthenticate false"));
        String settings = Files.readString(file("app.properties").toPath());
        assertTrue(settings, settings.contains("screen.name=Lobby screen"));
        assertTrue(settings, settings.contains("screen.contactNumber=555-0100"));
        assertTrue(settings, settings.contains("screen.footFallsMonthly=12000"));
        assertTrue(Files.readString(new File(state, "mappings.txt").toPath()).contains("STREAM1 AA:BB:CC:DD:EE:01 SCR1"));
    }

    @Test
    public void onlinePlaybackLogIsPostedAndCounted() throws Exception {
        // The log is a JSON array holding one JSON-encoded string. Its start time is the current
        // instant cut to 19 characters, whole seconds, with ".000Z" added.
        String log = "[\"{\\\"video_id\\\": \\\"online1\\\", \\\"macId\\\": \\\"M1\\\", \\\"streamCode\\\": \\\"S1\\\", "
                + "\\\"start_time\\\": \\\"" + Instant.now().toString().substring(0, 19) + ".000Z\\\", \\\"end_time\\\": \\\"2026-12-17T10:00:30.000Z\\\"}\"]";
        // The connection is marked active before the inserts, and the last check shows that no
        // offline CSV was written.
        start("start", "call ReactNativeUtils setIsNetConnectionActive [true]", "call ReactNativeUtils insertVideoLog " + log,
                "call ReactNativeUtils insertVideoLog " + log, "wait 800");
        // The same entry, sent twice, is posted twice and counted 2 in medialogs.json.
        assertEquals(2, Files.readString(new File(state, "video-log.jsonl").toPath()).split("\"video_id\":\"online1\"", -1).length - 1);
        assertTrue(Files.readString(file("data/playback/medialogs.json").toPath()).contains("\"count\": 2"));
        assertFalse(file("data/playback/log/data.csv").exists());
    }

    @Test
    public void configDataSourcesAreDownloadedConvertedAndLoaded() throws Exception {
        String api = "http://127.0.0.1:" + stubPort + "/api/files/";
        // There are five sources: a plain CSV; a JSON feed and an RSS feed, each converted by its
        // dataMapping; a system source with no url; and a filtered child of menu.
        String out = start("start", "write m/config.json {\"datasource\": ["
                        + "{\"type\": \"csv\", \"mappedId\": \"menu\", \"name\": \"D1\", \"url\": \"" + api + "menu.csv\"}, "
                        + "{\"type\": \"csv\", \"mappedId\": \"weather\", \"name\": \"D2\", \"dataFormat\": \"json\", \"dataMapping\": \"{\\\"Place,current.city\\\"}\", \"url\": \"" + api + "weather.json\"}, "
                        + "{\"type\": \"csv\", \"mappedId\": \"news\", \"name\": \"D3\", \"dataFormat\": \"rss\", \"dataMapping\": \"{['Title','rss.channel.item.title']}\", \"url\": \"" + api + "news.rss\"}, "
                        + "{\"type\": \"system\", \"mappedId\": \"DEAL1\", \"name\": \"D4\"}, "
                        + "{\"type\": \"csv\", \"mappedId\": \"coffee\", \"name\": \"D5\", \"parent\": \"menu\", \"filter\": \"item = 'Coffee'\"}]}",
                "call ReactNativeUtils downloadCSVFromConfig [\"$BASE/m\"]", "call ReactNativeUtils downloadCSVFromConfig [\"$BASE/none\"]");
        assertTrue(out, out.contains("resolve \"All data sources processed successfully\""));
        // A config folder that does not exist resolves the failure message rather than rejecting.
        assertTrue(out, out.endsWith("resolve \"Failed to process Data source\""));
        assertEquals("Kochi, Kerala", com.meldetro.utils.datasource.CsvUtilsManager.dataSources.get("weather").get(0).get(0));
        // The RSS mapping writes a CSV with the mapped header and each value quoted, one row per
        // item.
        assertEquals("Title\n\"Market opens early\"\n\"Rain expected tonight\"\n", Files.readString(file("DS/news/news").toPath()));
        assertTrue(Files.readString(file("DS/DEAL1/DEAL1").toPath()).startsWith("product_id,name,price,image\n201,Lime Soda"));
        // Only the child source is filtered: menu keeps two rows, and coffee starts with the
        // matching value.
        assertEquals(2, com.meldetro.utils.datasource.CsvUtilsManager.dataSources.get("menu").size());
        assertEquals("Coffee", com.meldetro.utils.datasource.CsvUtilsManager.dataSources.get("coffee").get(0).get(0));
    }

    @Test
    public void mediaConfigIsReplacedOnlyByACompleteValidDownload() throws Exception {
        // Neither a broken download nor an unknown id replaces the config. Both resolve the same
        // message and leave the old text in place.
        String out = start("start", "write m/config.json {\"old\": true}",
                "call ReactNativeUtils updateMediaConfig [\"broken\", \"$BASE/m\"]",
                "call ReactNativeUtils updateMediaConfig [\"unknown\", \"$BASE/m\"]");
        assertEquals(2, out.split("resolve \"Unable to update Media Config\"", -1).length - 1);
        assertEquals("{\"old\": true}", Files.readString(file("m/config.json").toPath()));
        assertTrue(run("call ReactNativeUtils updateMediaConfig [\"media1\", \"$BASE/m\"]").endsWith("resolve \"Config updated successfully\""));
        assertTrue(Files.readString(file("m/config.json").toPath()).startsWith("{\"mediaId\": \"media1\""));
        // A good download replaces the config, and no config_tmp.json is left beside it.
        assertFalse(file("m/config_tmp.json").exists());
    }

    @Test
    public void dataSourceImageIsFetchedFromImageStoreThenCached() throws Exception {
        // Setup loads the system source D4 through the config and applies the delegate to lottie 9
        // before any image is requested.
        String out = start("start", "call ReactNativeUtils setMediaId [\"$BASE/media/m1\"]",
                "write m/config.json {\"datasource\": [{\"type\": \"system\", \"mappedId\": \"DEAL1\", \"name\": \"D4\"}]}",
                "call ReactNativeUtils downloadCSVFromConfig [\"$BASE/m\"]",
                "call ReactNativeUtils loadDataSourceFiles [{\"urlId\": \"m1\", \"type\": \"system\", \"name\": \"D4\", \"mappedId\": \"DEAL1\"}]",
                "lottie 9", "call ReactNativeUtils applyCustomDelegate [9]");
        // An image store that drops the connection halfway through the image leaves no file.
        HttpServer dropping = serve(exchange -> {
            byte[] png = Files.readAllBytes(new File("stubs/server/data/images/img42.png").toPath());
            exchange.sendResponseHeaders(200, png.length);
            // The full length is declared but only half the bytes are written before the
            // connection closes, so the client receives a short body.
            exchange.getResponseBody().write(png, 0, png.length / 2);
            exchange.close();
        });
        try {
            // The image store setting is changed after start, and the next image lookup uses it.
            run("setting image_store_url http://127.0.0.1:" + dropping.getAddress().getPort() + "/api/", "image 9 T_D4_1_image", "wait 800");
        } finally {
            dropping.stop(0);
        }
        assertFalse(file("DS/common/img42").exists());
        out = run("setting image_store_url http://127.0.0.1:" + stubPort + "/api/", "image 9 T_D4_1_image", "wait 800", "image 9 T_D4_1_image");
        // The first lookup, before the download completes, gives a 1x1 bitmap. After the wait the
        // file exists, and the next lookup gives the 16x16 image.
        assertTrue(out, out.contains("image 9 T_D4_1_image\n  bitmap 1x1 #0"));
        assertTrue(file("DS/common/img42").isFile());
        assertTrue(out, out.endsWith("image 9 T_D4_1_image\n  bitmap 16x16 #ff1ea03c"));
    }
}
