/*
 * Small working replacement for the servers the app calls and that can't be had here: the app
 * server (update.php, vigodl.php, featchUrl.php), the video API (/aweme/v1/...) and the media
 * and download addresses. One HTTPS server on 127.0.0.1:443 answers for every host name; the
 * build's hosts file and trust store point those names at it. Every answer comes from the data
 * file stubs/server/data.json, or from the file that the system property standin.data names,
 * read again for each request.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class Servers {

    private static final File HOME = new File("stubs/server");
    private static HttpsServer server;

    private Servers() {
    }

    /** Starts the server once; later calls leave it running. */
    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("test.tls.keystore", "target/tls/server.p12"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (JSONException e) {
                    send(exchange, 500, e.toString());
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void answer(HttpExchange exchange) throws IOException, JSONException {
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(System.getProperty("standin.data", HOME + "/data.json")).toPath()), StandardCharsets.UTF_8));
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        JSONObject apps = data.getJSONObject("apps");

        switch (path) {
            case "/update.php": {
                JSONObject app = apps.optJSONObject(String.valueOf(query.get("package")));
                JSONObject update = app == null ? null : app.optJSONObject("update");
                send(exchange, 200, update == null ? "noupdate" : update.toString());
                return;
            }
            case "/vigodl.php": {
                JSONObject app = apps.optJSONObject(body(exchange).optString("package"));
                JSONObject config = app == null ? null : app.optJSONObject("config");
                send(exchange, 200, config != null ? config.toString() : new JSONObject().put("error", "unknown app").toString());
                return;
            }
            case "/featchUrl.php":
                send(exchange, 200, resolve(data, body(exchange).optString("data").trim()).toString());
                return;
            case "/aweme/v1/aweme/detail/": {
                JSONObject video = find(data.getJSONArray("videos"), "aweme_id", query.get("aweme_id"));
                JSONObject answer = new JSONObject().put("status_code", video == null ? 2053 : 0);
                if (video != null) {
                    answer.put("aweme_detail", served(data, video));
                }
                send(exchange, 200, answer.toString());
                return;
            }
            case "/aweme/v1/user/": {
                JSONObject user = find(data.getJSONArray("users"), "uid", query.get("user_id"));
                if (user == null) {
                    send(exchange, 404, "no such user");
                } else {
                    send(exchange, 200, new JSONObject().put("user", author(user)).toString());
                }
                return;
            }
            case "/aweme/v1/aweme/post/":
                send(exchange, 200, posts(data, query).toString());
                return;
            case "/download/": {
                JSONObject video = find(data.getJSONArray("videos"), "aweme_id", query.get("video_id"));
                if (video == null) {
                    send(exchange, 404, "no such video");
                    return;
                }
                String file = video.getJSONArray("files").getString("1".equals(query.get("watermark")) ? 1 : 0);
                exchange.getResponseHeaders().set("Location", "https://" + exchange.getRequestHeaders().getFirst("Host") + "/media/" + file);
                exchange.sendResponseHeaders(302, -1);
                return;
            }
            default:
                if (path.startsWith("/media/")) {
                    media(exchange, new File(HOME, "media/" + new File(path).getName()), data.optLong("chunk_delay_ms"));
                } else {
                    send(exchange, 404, "not found");
                }
        }
    }

    /** A pasted link names a video or a user of the catalogue by its "link". */
    private static JSONObject resolve(JSONObject data, String link) throws JSONException {
        JSONObject video = find(data.getJSONArray("videos"), "link", link);
        JSONObject user = find(data.getJSONArray("users"), "link", link);
        if (video == null && user == null) {
            return new JSONObject().put("error", true).put("message", "unknown link");
        }
        return new JSONObject().put("error", false).put("app", "musically")
                .put("type", video != null ? "video" : "user")
                .put("id", video != null ? video.getString("aweme_id") : user.getString("uid"));
    }

    /** The user's videos after cursor max_cursor (a count of videos), at most count and page_size. */
    private static JSONObject posts(JSONObject data, Map<String, String> query) throws JSONException {
        JSONArray videos = data.getJSONArray("videos");
        int cursor = Integer.parseInt(query.get("max_cursor"));
        int count = Math.min(Integer.parseInt(query.get("count")), data.getInt("page_size"));
        JSONArray list = new JSONArray();
        int seen = 0;
        boolean more = false;
        for (int i = 0; i < videos.length(); i++) {
            JSONObject video = videos.getJSONObject(i);
            if (!video.getString("author").equals(query.get("user_id")) || seen++ < cursor) {
                continue;
            }
            if (list.length() == count) {
                more = true;
                break;
            }
            list.put(served(data, video));
        }
        return new JSONObject().put("aweme_list", list).put("has_more", more ? 1 : 0).put("max_cursor", cursor + list.length());
    }

    /** A catalogue video as the API gives it: its author in full, without the catalogue's own fields. */
    private static JSONObject served(JSONObject data, JSONObject video) throws JSONException {
        JSONObject copy = new JSONObject(video.toString());
        copy.remove("link");
        copy.remove("files");
        JSONObject user = find(data.getJSONArray("users"), "uid", video.getString("author"));
        copy.put("author", user == null ? new JSONObject() : author(user));
        return copy;
    }

    private static JSONObject author(JSONObject user) throws JSONException {
        JSONObject copy = new JSONObject(user.toString());
        copy.remove("link");
        return copy;
    }

    private static JSONObject find(JSONArray array, String key, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getJSONObject(i).optString(key).equals(value)) {
                return array.getJSONObject(i);
            }
        }
        return null;
    }

    /** Sends the file with its Content-Length, 8 KiB at a time, chunk_delay_ms apart. */
    private static void media(HttpExchange exchange, File file, long delay) throws IOException {
        if (!file.isFile()) {
            send(exchange, 404, "not found");
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", file.getName().endsWith(".png") ? "image/png" : "video/mp4");
        exchange.sendResponseHeaders(200, file.length());
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file); OutputStream out = exchange.getResponseBody()) {
            int count;
            while ((count = in.read(buffer)) > 0) {
                out.write(buffer, 0, count);
                out.flush();
                Thread.sleep(delay);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private static JSONObject body(HttpExchange exchange) throws IOException, JSONException {
        try (InputStream in = exchange.getRequestBody()) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                String[] parts = pair.split("=", 2);
                map.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8), parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
