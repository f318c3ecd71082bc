/*
 * Stand-in, not part of the app: plays the three servers the app talks to and that can't be had
 * here, from the data files in stubs/data (the README's "Stand-ins (stubs/)" section says which
 * is which).
 *  - the config server, https://config.example: the files under data/config as they are;
 *  - the Xtream-style media server that servers.json names, plain HTTP on localhost: player_api.php
 *    from data/media.json, and the streams, posters and logos, which it makes itself;
 *  - the matches feed, https://www.filgoal.com/matches/ajaxlist?date=YYYY-MM-DD, from
 *    data/matches.json, whose "day" is an offset from today.
 * "{media}" in any data file stands for the media server's address. The host names reach it
 * through stubs/hosts, its certificate through the trust store that the build makes.
 */
package stubs;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONObject;

public final class StandIn {

    private record Answer(int status, String type, byte[] body) {}

    private interface Route {
        Answer answer(String path, Map<String, String> query) throws Exception;
    }

    private static final Answer NOT_FOUND = new Answer(404, "text/plain", "not found".getBytes());
    private static StandIn running;

    private final Path data = Paths.get(System.getProperty("stubs.dir", "stubs"), "data");
    private final Map<String, String> replaced = new ConcurrentHashMap<>();
    private final Map<String, Headers> headersByPath = new ConcurrentHashMap<>();
    private String media;

    /** Starts the servers once per JVM; later calls return the running stand-in. */
    public static synchronized StandIn start() throws Exception {
        if (running == null) {
            StandIn standIn = new StandIn();
            standIn.listen();
            running = standIn;
        }
        return running;
    }

    /** Serves text in place of the data file (a path under stubs/data) until reset. */
    public void replace(String file, String text) {
        replaced.put(file, text);
    }

    public void reset() {
        replaced.clear();
        headersByPath.clear();
    }

    /** The current text of a data file, "{media}" filled in. */
    public String read(String file) throws Exception {
        String text = replaced.get(file);
        if (text == null) {
            Path path = data.resolve(file).normalize();
            if (!path.startsWith(data) || !Files.isRegularFile(path)) return null;
            text = Files.readString(path);
        }
        return text.replace("{media}", media);
    }

    /** The request headers of the last request for this path, or null. */
    public Headers headersOf(String path) {
        return headersByPath.get(path);
    }

    public String mediaAddress() {
        return media;
    }

    private void listen() throws Exception {
        InetAddress loopback = InetAddress.getLoopbackAddress();
        HttpServer plain = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        media = "http://localhost:" + plain.getAddress().getPort();
        plain.createContext("/", exchange -> handle(exchange, this::mediaServer));
        plain.setExecutor(Executors.newCachedThreadPool(StandIn::daemon));
        plain.start();

        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        char[] password = "changeit".toCharArray();
        try (InputStream in = new FileInputStream(System.getProperty("stubs.keystore", "target/stubs/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        HttpsServer secure = HttpsServer.create(new InetSocketAddress(loopback, 443), 0);
        secure.setHttpsConfigurator(new HttpsConfigurator(tls));
        secure.createContext("/", exchange -> handle(exchange,
                host(exchange).equals("www.filgoal.com") ? this::matchesFeed : this::configServer));
        secure.setExecutor(Executors.newCachedThreadPool(StandIn::daemon));
        secure.start();
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "stand-in");
        thread.setDaemon(true);
        return thread;
    }

    private static String host(HttpExchange exchange) {
        String host = exchange.getRequestHeaders().getFirst("Host");
        return host == null ? "" : host.replaceFirst(":\\d+$", "");
    }

    private void handle(HttpExchange exchange, Route route) {
        try (exchange) {
            String path = exchange.getRequestURI().getPath();
            headersByPath.put(path, exchange.getRequestHeaders());
            Map<String, String> query = new HashMap<>();
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) {
                for (String pair : raw.split("&")) {
                    String[] kv = pair.split("=", 2);
                    query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                            kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
                }
            }
            Answer answer;
            try {
                answer = route.answer(path, query);
            } catch (Exception e) {
                answer = new Answer(500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
            exchange.getResponseHeaders().set("Content-Type", answer.type());
            exchange.sendResponseHeaders(answer.status(), answer.body().length == 0 ? -1 : answer.body().length);
            exchange.getResponseBody().write(answer.body());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static Answer json(Object value) {
        return new Answer(200, "application/json; charset=utf-8", value.toString().getBytes(StandardCharsets.UTF_8));
    }

    // ===== Config server =====

    private Answer configServer(String path, Map<String, String> query) throws Exception {
        String text = read("config" + path);
        return text == null ? NOT_FOUND : json(text);
    }

    // ===== Matches feed =====

    private Answer matchesFeed(String path, Map<String, String> query) throws Exception {
        if (!path.equals("/matches/ajaxlist")) return NOT_FOUND;
        LocalDate date;
        try {
            date = LocalDate.parse(query.getOrDefault("date", ""));
        } catch (Exception e) {
            return new Answer(400, "text/plain", "bad date".getBytes());
        }
        JSONArray all = new JSONArray(read("matches.json"));
        JSONArray matches = new JSONArray();
        for (int i = 0; i < all.length(); i++) {
            JSONObject match = new JSONObject(all.getJSONObject(i).toString());
            LocalDate day = LocalDate.now().plusDays(match.getInt("day"));
            if (!day.equals(date)) continue;
            long kickOff = day.atTime(LocalTime.parse(match.getString("time")))
                    .atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
            match.remove("day");
            match.remove("time");
            match.put("Date", "/Date(" + kickOff + ")/");
            matches.put(match);
        }
        return json(matches);
    }

    // ===== Xtream-style media server =====

    private Answer mediaServer(String path, Map<String, String> query) throws Exception {
        JSONObject store = new JSONObject(read("media.json"));
        JSONObject users = store.getJSONObject("users");
        if (path.equals("/player_api.php")) {
            String user = query.getOrDefault("username", "");
            if (!users.optString(user, "\0").equals(query.get("password"))) {
                return json(new JSONObject().put("user_info", new JSONObject().put("auth", 0)));
            }
            String category = query.get("category_id");
            switch (query.getOrDefault("action", "")) {
                case "get_vod_categories": return json(store.getJSONArray("vod_categories"));
                case "get_series_categories": return json(store.getJSONArray("series_categories"));
                case "get_vod_streams": return json(inCategory(store.getJSONArray("vod_streams"), category));
                case "get_series": return json(inCategory(store.getJSONArray("series"), category));
                case "get_series_info":
                    JSONObject info = store.getJSONObject("series_info").optJSONObject(query.getOrDefault("series_id", ""));
                    return json(info != null ? info : new JSONObject().put("episodes", new JSONArray()));
                default:
                    return json(new JSONObject().put("user_info",
                            new JSONObject().put("auth", 1).put("username", user).put("status", "Active")));
            }
        }
        if (path.startsWith("/images/") && path.endsWith(".png")) return image(path);

        // /<live|movie|series>/<user>/<password>/<id>.<ext>, and /live/<user>/<password>/<id>/<n>.aac
        String[] parts = path.split("/");
        if (parts.length < 5 || !users.optString(parts[2], "\0").equals(parts[3])) return NOT_FOUND;
        String file = parts[4];
        String id = file.contains(".") ? file.substring(0, file.lastIndexOf('.')) : file;
        switch (parts[1]) {
            case "live":
                if (!contains(store.getJSONArray("live_streams"), id)) return NOT_FOUND;
                // Live channels come as an HLS playlist whose segments are 2 s of silent ADTS AAC,
                // answered for any segment number, where a real channel carries encoded video.
                if (parts.length == 6 && parts[5].endsWith(".aac")) return new Answer(200, "audio/aac", adts(2));
                return file.endsWith(".m3u8") ? livePlaylist(id) : NOT_FOUND;
            case "movie":
                // Every movie id listed in vod_streams gets the same 30 s of silent ADTS AAC,
                // whatever extension the request names, where a real server sends the stored film
                // in its own container.
                return hasId(store.getJSONArray("vod_streams"), "stream_id", id) ? new Answer(200, "audio/aac", adts(30)) : NOT_FOUND;
            case "series":
                JSONObject seriesInfo = store.getJSONObject("series_info");
                for (Iterator<String> series = seriesInfo.keys(); series.hasNext(); ) {
                    JSONObject seasons = seriesInfo.getJSONObject(series.next()).optJSONObject("episodes");
                    if (seasons == null) continue;
                    for (Iterator<String> season = seasons.keys(); season.hasNext(); ) {
                        if (hasId(seasons.getJSONArray(season.next()), "id", id)) return new Answer(200, "audio/aac", adts(30));
                    }
                }
                return NOT_FOUND;
            default:
                return NOT_FOUND;
        }
    }

    private static JSONArray inCategory(JSONArray items, String categoryId) throws Exception {
        if (categoryId == null || categoryId.isEmpty()) return items;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < items.length(); i++) {
            if (categoryId.equals(items.getJSONObject(i).optString("category_id"))) kept.put(items.getJSONObject(i));
        }
        return kept;
    }

    private static boolean contains(JSONArray values, String value) throws Exception {
        for (int i = 0; i < values.length(); i++) if (values.getString(i).equals(value)) return true;
        return false;
    }

    private static boolean hasId(JSONArray items, String key, String id) throws Exception {
        for (int i = 0; i < items.length(); i++) if (items.getJSONObject(i).optString(key).equals(id)) return true;
        return false;
    }

    /** A live window of three 2 s segments that moves on with the clock. */
    private static Answer livePlaylist(String id) {
        long first = System.currentTimeMillis() / 2000;
        StringBuilder playlist = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:2\n")
                .append("#EXT-X-MEDIA-SEQUENCE:").append(first).append('\n');
        for (long n = first; n < first + 3; n++) {
            playlist.append("#EXTINF:2.0,\n").append(id).append('/').append(n).append(".aac\n");
        }
        return new Answer(200, "application/vnd.apple.mpegurl", playlist.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** ADTS AAC-LC frames, 44.1 kHz stereo, with zero-filled payloads. */
    private static byte[] adts(int seconds) {
        int frames = seconds * 44100 / 1024;
        int length = 7 + 64;
        byte[] out = new byte[frames * length];
        for (int f = 0; f < frames; f++) {
            int o = f * length;
            out[o] = (byte) 0xFF;
            out[o + 1] = (byte) 0xF1;
            out[o + 2] = (byte) 0x50;
            out[o + 3] = (byte) (0x80 | (length >> 11));
            out[o + 4] = (byte) (length >> 3);
            out[o + 5] = (byte) (((length & 7) << 5) | 0x1F);
            out[o + 6] = (byte) 0xFC;
        }
        return out;
    }

    /** A square of one colour, chosen by the image's name. */
    private static Answer image(String path) throws Exception {
        // Posters and logos are a flat 96 by 96 square whose colour comes from the path's hash, so
        // one path always gets the same colour, in place of the real artwork.
        BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.HSBtoRGB((path.hashCode() & 0xFFFF) / 65536f, 0.6f, 0.85f);
        for (int y = 0; y < 96; y++) for (int x = 0; x < 96; x++) image.setRGB(x, y, rgb);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return new Answer(200, "image/png", png.toByteArray());
    }
}
