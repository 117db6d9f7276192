// Stand-in for the signage back end, the image store, the media hub and the media-config
// service: one small HTTP server (JDK only) that answers the app's calls from a data folder.
//
//   java stubs/server/StubServer.java [port] [dataFolder] [stateFolder]
//
// Defaults: 8085, stubs/server/data, target/stub-server-state. Point the app's settings
// api_base_url, image_store_url, media_hub_url and media_config_url at http://127.0.0.1:PORT/api/.
// Data folder layout (unknown ids give 404):
//   streams/<streamCode>/macs.txt       MACs allowed on the stream, one a line
//   streams/<streamCode>/playlist.json  the stream's playlist reply (absent: 204, nothing to play)
//   streams/<streamCode>/screen.json    the screen mapped to the stream
//   screens/<screenId>.json             screen details
//   videos/<id>.<ext>, animations/<streamCode>.json, images/<imageId>.<ext>,
//   products/<productId>_<code>.<ext>, exports/<dealsetId>.csv, mediaconfigs/<mediaId>.json,
//   files/<name>                        any other file, e.g. a data source by url
// The state folder gets video-log.jsonl (each posted log) and mappings.txt (stream, MAC, screen).
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StubServer {
    private final File data;
    private final File state;

    StubServer(File data, File state) {
        this.data = data;
        this.state = state;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8085;
        File data = new File(args.length > 1 ? args[1] : "stubs/server/data");
        File state = new File(args.length > 2 ? args[2] : "target/stub-server-state");
        state.mkdirs();
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new StubServer(data, state)::handle);
        server.start();
        System.out.println("Stub server on http://127.0.0.1:" + port + "/api/ serving " + data.getAbsolutePath());
    }

    void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().replaceFirst("^/api/", "");
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = exchange.getRequestMethod();
            String[] parts = path.split("/");
            System.out.println(method + " " + exchange.getRequestURI());
            if (method.equals("POST") && path.equals("stream-playlist/validate")) {
                validatePlaylist(exchange, field(body, "stream_code"), field(body, "mac_id"));
            } else if (method.equals("PUT") && path.equals("stream-screen-mapping")) {
                mapScreen(exchange, query.get("streamCode"), field(body, "mac_id"));
            } else if (method.equals("POST") && path.equals("video-log")) {
                append("video-log.jsonl", body.replace("\n", " "));
                send(exchange, 200, new byte[0]);
            } else if (path.startsWith("video-library/video/")) {
                sendFile(exchange, byId("videos", parts[2]));
            } else if (path.startsWith("screen/mstream-transition/screen/")) {
                sendFile(exchange, safe(new File(data, "animations"), parts[3] + ".json"));
            } else if (path.startsWith("screen/")) {
                sendFile(exchange, safe(new File(data, "screens"), parts[1] + ".json"));
            } else if (path.equals("imagelibrary/image/download")) {
                sendFile(exchange, byId("images", query.get("image_id")));
            } else if (path.equals("productimage/product-image")) {
                sendFile(exchange, byId("products", query.get("product_id") + "_" + query.get("code")));
            } else if (path.equals("dealsetimediamapper/usermedia/export")) {
                sendFile(exchange, safe(new File(data, "exports"), query.get("dealset_id") + ".csv"));
            } else if (path.equals("video-library/imedia/json")) {
                sendFile(exchange, safe(new File(data, "mediaconfigs"), query.get("mediaId") + ".json"));
            } else if (path.startsWith("files/")) {
                sendFile(exchange, safe(new File(data, "files"), path.substring("files/".length())));
            } else {
                send(exchange, 404, new byte[0]);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            send(exchange, 500, new byte[0]);
        }
    }

    /** 200 with the stream's playlist when the MAC belongs to the stream, 204 when it has none, else 401. */
    void validatePlaylist(HttpExchange exchange, String streamCode, String mac) throws IOException {
        File stream = allowedStream(streamCode, mac);
        if (stream == null) {
            send(exchange, 401, "{\"message\":\"unknown stream or device\"}".getBytes(StandardCharsets.UTF_8));
        } else if (!new File(stream, "playlist.json").isFile()) {
            send(exchange, 204, null);
        } else {
            sendFile(exchange, new File(stream, "playlist.json"));
        }
    }

    /** Records the MAC on the stream and answers with the stream's screen; a MAC not allowed is refused. */
    void mapScreen(HttpExchange exchange, String streamCode, String mac) throws IOException {
        File stream = allowedStream(streamCode, mac);
        if (stream == null) {
            send(exchange, 403, "{\"message\":\"device not allowed on stream\"}".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File screen = new File(stream, "screen.json");
        append("mappings.txt", streamCode + " " + mac + " " + field(Files.readString(screen.toPath()), "screen_id"));
        sendFile(exchange, screen);
    }

    File allowedStream(String streamCode, String mac) throws IOException {
        File stream = safe(new File(data, "streams"), streamCode);
        File macs = stream == null ? null : new File(stream, "macs.txt");
        if (mac == null || macs == null || !macs.isFile()) {
            return null;
        }
        for (String allowed : Files.readAllLines(macs.toPath())) {
            if (allowed.trim().equalsIgnoreCase(mac)) {
                return stream;
            }
        }
        return null;
    }

    /** The file in the folder whose name, without its extension, is the id. */
    File byId(String folder, String id) {
        File[] files = new File(data, folder).listFiles();
        if (id != null && files != null) {
            for (File file : files) {
                if (file.getName().equals(id) || file.getName().startsWith(id + ".")) {
                    return file;
                }
            }
        }
        return null;
    }

    /** The named file inside the folder, or null for a missing name or one that leaves the folder. */
    static File safe(File folder, String name) throws IOException {
        if (name == null) {
            return null;
        }
        File file = new File(folder, name);
        return file.getCanonicalPath().startsWith(folder.getCanonicalPath() + File.separator) ? file : null;
    }

    /** A string field of a flat JSON object. */
    static String field(String json, String name) {
        Matcher matcher = Pattern.compile("\"" + name + "\"\\s*:\\s*\"([^\"]*)\"").matcher(json);
        return matcher.find() ? matcher.group(1) : null;
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> values = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                values.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8),
                        keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    synchronized void append(String name, String line) throws IOException {
        Files.writeString(new File(state, name).toPath(), line + "\n", StandardCharsets.UTF_8,
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void sendFile(HttpExchange exchange, File file) throws IOException {
        if (file == null || !file.isFile()) {
            send(exchange, 404, new byte[0]);
        } else {
            String name = file.getName();
            exchange.getResponseHeaders().set("Content-Type", name.endsWith(".json") ? "application/json"
                    : name.endsWith(".csv") ? "text/csv" : "application/octet-stream");
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body == null ? -1 : body.length == 0 ? -1 : body.length);
        if (body != null && body.length > 0) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        }
        exchange.close();
    }
}
