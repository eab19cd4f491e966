// Replacement for the app's content server (api.service.example) written for this project: answers from data.json, keeps posted events.
package server;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Usage: ContentServer [port] [data file]; defaults 8080 and stubs/server/data.json.
 * The app is pointed at it with -Dstp.api.host=http://127.0.0.1:PORT. GET of the event path lists the posted events.
 */
public final class ContentServer {

    public static final String ALBUMS = "/zag/assembly/reone/storage/novel";
    public static final String EPISODES = "/ben/plug/pub1.0/content/text";
    public static final String APP_CONFIG = "/secting/flat/apps/v1.1/scheme/gains";
    public static final String AD_UNITS = "/centre/plat/pluging/v1-1/adsList";
    public static final String EVENTS = "/damrtp/lxsj/eucmgv/revision2/tphqv";

    private static final Gson GSON = new Gson();

    private final HttpServer http;
    private final JsonObject data;
    private final List<JsonObject> events = new ArrayList<>();

    private ContentServer(int port, File dataFile) throws IOException {
        try (Reader reader = Files.newBufferedReader(dataFile.toPath(), StandardCharsets.UTF_8)) {
            data = JsonParser.parseReader(reader).getAsJsonObject();
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    /** Starts the server on the loopback address; port 0 takes a free port. */
    public static ContentServer start(int port, File dataFile) throws IOException {
        ContentServer server = new ContentServer(port, dataFile);
        server.http.start();
        return server;
    }

    public int getPort() {
        return http.getAddress().getPort();
    }

    /** The events posted so far, oldest first. */
    public List<JsonObject> getEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    public void stop() {
        http.stop(0);
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        File dataFile = new File(args.length > 1 ? args[1] : "stubs/server/data.json");
        ContentServer server = start(port, dataFile);
        System.out.println("Content server on http://127.0.0.1:" + server.getPort());
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String method = exchange.getRequestMethod();
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            if (EVENTS.equals(path) && "POST".equals(method)) {
                answer(exchange, 200, postEvent(exchange.getRequestBody()));
            } else if (!"GET".equals(method)) {
                answer(exchange, 405, error("method not allowed"));
            } else if (ALBUMS.equals(path)) {
                answer(exchange, 200, albums(query));
            } else if (EPISODES.equals(path)) {
                answer(exchange, 200, episodes(query));
            } else if (APP_CONFIG.equals(path)) {
                JsonObject body = new JsonObject();
                body.addProperty("xaplkx", 200);
                body.add("cxehdpxa", data.get("appConfig"));
                answer(exchange, 200, body);
            } else if (AD_UNITS.equals(path)) {
                answer(exchange, 200, adUnits());
            } else if (EVENTS.equals(path)) {
                JsonObject body = new JsonObject();
                body.add("events", GSON.toJsonTree(getEvents()));
                answer(exchange, 200, body);
            } else {
                answer(exchange, 404, error("no route " + path));
            }
        } catch (RuntimeException e) {
            answer(exchange, 400, error(String.valueOf(e.getMessage())));
        }
    }

    /** Albums of the requested type (ablumType), one page by pageNum and pageSize; episodes left out. */
    private JsonObject albums(Map<String, String> query) {
        String type = query.getOrDefault("wugrbshoq", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("albums")) {
            JsonObject album = element.getAsJsonObject();
            if (type.isEmpty() || type.equals(album.get("albumType").getAsString())) {
                JsonObject copy = album.deepCopy();
                copy.remove("episodes");
                copy.remove("albumType");
                found.add(copy);
            }
        }
        int pageNum = number(query, "rttuspzsthnl", 1);
        int pageSize = number(query, "xnwyhx", 10);
        JsonObject page = new JsonObject();
        page.addProperty("pageNum", pageNum);
        page.addProperty("pageSize", pageSize);
        page.addProperty("total", found.size());
        page.add("albums", page(found, pageNum, pageSize));
        JsonObject body = new JsonObject();
        body.addProperty("epyfevceuy", 200);
        body.add("cxvmufnl", page);
        return body;
    }

    /** Episodes of one album (all albums when the id is empty) by episode number, one page. */
    private JsonObject episodes(Map<String, String> query) {
        String albumId = query.getOrDefault("fsarcexw", "");
        List<JsonObject> found = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("albums")) {
            JsonObject album = element.getAsJsonObject();
            if (albumId.isEmpty() || albumId.equals(album.get("teflcvsn").getAsString())) {
                List<JsonObject> episodes = new ArrayList<>();
                for (JsonElement episode : album.getAsJsonArray("episodes")) {
                    episodes.add(episode.getAsJsonObject());
                }
                episodes.sort(Comparator.comparingInt(e -> e.get("episodeNumber").getAsInt()));
                found.addAll(episodes);
            }
        }
        int pageNum = number(query, "ktpayznsuflm", 1);
        int pageSize = number(query, "pageSize", 20);
        JsonObject page = new JsonObject();
        page.addProperty("totalCount", found.size());
        page.addProperty("pageIndex", pageNum);
        page.addProperty("pageSize", pageSize);
        page.add("episodes", page(found, pageNum, pageSize));
        JsonObject body = new JsonObject();
        body.addProperty("zazygvxxmhpf", 200);
        body.add("qzhqrharwdovy", page);
        return body;
    }

    /** Every ad unit of the data file, by its sort order. */
    private JsonObject adUnits() {
        List<JsonObject> units = new ArrayList<>();
        for (JsonElement element : data.getAsJsonArray("adUnits")) {
            units.add(element.getAsJsonObject());
        }
        units.sort(Comparator.comparingInt(u -> u.get("sort").getAsInt()));
        JsonObject body = new JsonObject();
        body.addProperty("code", 200);
        body.add("mobInfos", GSON.toJsonTree(units));
        return body;
    }

    private JsonObject postEvent(InputStream in) throws IOException {
        JsonObject event = JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject();
        synchronized (events) {
            events.add(event);
        }
        JsonObject body = new JsonObject();
        body.addProperty("kka", 200);
        return body;
    }

    private static JsonArray page(List<JsonObject> items, int pageNum, int pageSize) {
        JsonArray page = new JsonArray();
        int from = Math.max(0, (pageNum - 1) * pageSize);
        for (int i = from; i < Math.min(items.size(), from + Math.max(0, pageSize)); i++) {
            page.add(items.get(i));
        }
        return page;
    }

    private static int number(Map<String, String> query, String key, int def) {
        String value = query.get(key);
        return value == null || value.isEmpty() ? def : Integer.parseInt(value);
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        if (raw == null) {
            return query;
        }
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            query.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return query;
    }

    private static JsonObject error(String message) {
        JsonObject body = new JsonObject();
        body.addProperty("error", message);
        return body;
    }

    private static void answer(HttpExchange exchange, int status, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
