/*
 * Stand-in for the press API, which cannot be had here: a small HTTP server on this machine that
 * answers the app's requests with JSON computed from stubs/data/press.json (configuration, posts
 * filtered by category, channels, languages and place, paged after a last id, search, one post) and
 * serves the images, banners, flags and article pages. Started by the tests and the start command.
 */
package com.torlano.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ApiServer {

    private static final File DATA = new File("stubs/data");
    private static final int PAGE_SIZE = 20;
    /** Posts of the gps category are those of the channels within this distance of the user. */
    private static final double NEAR_KM = 100;

    private final JSONObject data;

    private ApiServer() throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(new File(DATA, "press.json").toPath()), StandardCharsets.UTF_8));
    }

    /**
     * Serves on 127.0.0.1 at the port of the app's setting api_url; a server already there (started
     * by an earlier test) is kept.
     */
    public static void start() throws IOException, JSONException {
        String strings = new String(Files.readAllBytes(new File("src/main/res/values/strings.xml").toPath()), StandardCharsets.UTF_8);
        Matcher url = Pattern.compile("name=\"api_url\"[^>]*>http://[^:/]+:(\\d+)/").matcher(strings);
        if (!url.find()) throw new IOException("no port in api_url");
        int port = Integer.parseInt(url.group(1));
        final ApiServer api = new ApiServer();
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (BindException alreadyRunning) {
            return;
        }
        server.createContext("/", exchange -> {
            try {
                api.handle(exchange);
            } catch (Exception e) {
                send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
            }
        });
        server.start();
    }

    private void handle(HttpExchange exchange) throws IOException, JSONException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String base = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/";
        if (path.startsWith("/img/") || path.startsWith("/banners/") || path.startsWith("/flags/")) {
            File file = new File(DATA, path.substring(1));
            if (!file.getCanonicalPath().startsWith(DATA.getCanonicalPath()) || !file.isFile()) {
                send(exchange, 404, "text/plain", new byte[0]);
            } else {
                send(exchange, 200, "image/png", Files.readAllBytes(file.toPath()));
            }
            return;
        }
        String country = query.getOrDefault("country", "");
        JSONObject answer = new JSONObject();
        switch (path) {
            case "/config":
                answer.put("redirect_play", redirect(query));
                answer.put("countries", data.getJSONArray("countries"));
                answer.put("categories", data.getJSONArray("categories"));
                answer.put("editors", data.getJSONArray("editors"));
                answer.put("channels", data.getJSONArray("channels"));
                break;
            case "/last_posts": {
                HashMap<Integer, JSONObject> last = new HashMap<>();
                for (JSONObject post : posts(country, query)) {
                    last.putIfAbsent(post.getInt("channel"), post);
                }
                answer.put("posts", toJson(new ArrayList<>(last.values()), base));
                break;
            }
            case "/posts":
                page(answer, posts(country, query), query, base);
                break;
            case "/search": {
                List<String> words = Arrays.asList(fold(query.getOrDefault("q", "")).split("\\s+"));
                ArrayList<JSONObject> found = new ArrayList<>();
                for (JSONObject post : posts(country, query)) {
                    if (Arrays.asList(fold(post.getString("title")).split("[^\\p{L}\\p{N}]+")).containsAll(words)) found.add(post);
                }
                page(answer, found, query, base);
                break;
            }
            case "/post": {
                ArrayList<JSONObject> found = new ArrayList<>();
                for (JSONObject post : posts(null, query)) {
                    if (String.valueOf(post.getInt("id")).equals(query.get("id"))) found.add(post);
                }
                answer.put("posts", toJson(found, base));
                break;
            }
            case "/article":
                for (JSONObject post : posts(null, query)) {
                    if (String.valueOf(post.getInt("id")).equals(query.get("id"))) {
                        String html = "<html><body><h1>" + post.getString("title") + "</h1><p>" + post.getString("text") + "</p></body></html>";
                        send(exchange, 200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
                        return;
                    }
                }
                send(exchange, 404, "text/plain", new byte[0]);
                return;
            default:
                send(exchange, 404, "text/plain", new byte[0]);
                return;
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
    }

    /** The store page of the new app when the request's build is older than the app's minimum. */
    private String redirect(Map<String, String> query) throws JSONException {
        JSONArray apps = data.getJSONArray("apps");
        for (int i = 0; i < apps.length(); i++) {
            JSONObject app = apps.getJSONObject(i);
            if (String.valueOf(app.getInt("app_id")).equals(query.get("app_id"))
                    && Integer.parseInt(query.getOrDefault("build", "0")) < app.getInt("min_build")) {
                return app.getString("store_id");
            }
        }
        return "";
    }

    /**
     * The posts of the country (all countries when null), newest first, of the channels that the
     * query keeps: in the category, among the channel numbers, in the languages, near lat/lon.
     */
    private ArrayList<JSONObject> posts(String country, Map<String, String> query) throws JSONException {
        HashMap<Integer, JSONObject> kept = new HashMap<>();
        JSONArray channels = data.getJSONArray("channels");
        List<String> nums = query.containsKey("channels") ? Arrays.asList(query.get("channels").split(",")) : null;
        List<String> languages = query.containsKey("languages") ? Arrays.asList(query.get("languages").split(",")) : null;
        for (int i = 0; i < channels.length(); i++) {
            JSONObject channel = channels.getJSONObject(i);
            boolean keep = country == null || channel.getString("country").equals(country);
            if (query.containsKey("category")) {
                keep &= channel.getJSONArray("categories").toString().contains("\"" + query.get("category") + "\"");
            }
            if (nums != null) keep &= nums.contains(String.valueOf(channel.getInt("num")));
            if (languages != null) keep &= languages.contains(channel.getString("lang"));
            if (query.containsKey("lat") && channel.has("lat")) {
                keep &= distanceKm(Double.parseDouble(query.get("lat")), Double.parseDouble(query.get("lon")),
                        channel.getDouble("lat"), channel.getDouble("lon")) <= NEAR_KM;
            }
            if (keep) kept.put(channel.getInt("num"), channel);
        }
        ArrayList<JSONObject> list = new ArrayList<>();
        JSONArray posts = data.getJSONArray("posts");
        for (int i = 0; i < posts.length(); i++) {
            if (kept.containsKey(posts.getJSONObject(i).getInt("channel"))) list.add(posts.getJSONObject(i));
        }
        list.sort((a, b) -> Long.compare(b.optLong("date"), a.optLong("date")));
        return list;
    }

    /** The count (20 by default) posts that follow the post last_id in the list, and whether more remain. */
    private static void page(JSONObject answer, ArrayList<JSONObject> posts, Map<String, String> query, String base) throws JSONException {
        int start = 0;
        String lastId = query.getOrDefault("last_id", "0");
        for (int i = 0; i < posts.size() && !"0".equals(lastId); i++) {
            if (String.valueOf(posts.get(i).getInt("id")).equals(lastId)) start = i + 1;
        }
        int end = Math.min(posts.size(), start + Integer.parseInt(query.getOrDefault("count", String.valueOf(PAGE_SIZE))));
        answer.put("posts", toJson(posts.subList(start, end), base));
        answer.put("no_more", end >= posts.size());
    }

    /** The posts as the app reads them: the image and the article as absolute URLs on this server. */
    private static JSONArray toJson(List<JSONObject> posts, String base) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject post : posts) {
            array.put(new JSONObject().put("id", post.getInt("id")).put("channel", post.getInt("channel"))
                    .put("title", post.getString("title")).put("date", post.getLong("date")).put("width", post.getInt("width"))
                    .put("img", post.getString("img").isEmpty() ? "" : base + "img/" + post.getString("img"))
                    .put("link", base + "article?id=" + post.getInt("id")));
        }
        return array;
    }

    private static double distanceKm(double lat1, double lon1, double lat2, double lon2) {
        double dLat = Math.toRadians(lat2 - lat1);
        double dLon = Math.toRadians(lon2 - lon1);
        double a = Math.pow(Math.sin(dLat / 2), 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
        return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
    }

    /** Lower case without accents, so that a search for "economie" finds "Économie". */
    private static String fold(String text) {
        return Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT).trim();
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        HashMap<String, String> map = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
