/*
 * Stub server: stands in for the app's backend (server_url), the tweet search API and the
 * OpenWeatherMap API, none of which can be had here. It answers from a JSON data file and serves
 * the files in the data file's folder (logos, banners, tweet media).
 * Usage: StubServer <data.json> [port, by default 8080]
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StubServer {
    private static final DateTimeFormatter FECHA = DateTimeFormatter.ofPattern("y-M-d H:mm:ss");
    private final JSONObject data;
    private final File folder;
    private HttpServer server;
    /** Every response row uploaded so far. */
    public final List<JSONObject> uploads = new CopyOnWriteArrayList<>();

    public StubServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        folder = dataFile.getAbsoluteFile().getParentFile();
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8080;
        new StubServer(new File(args[0])).start(port);
        System.out.println("Stub server on http://localhost:" + port);
    }

    public StubServer start(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            String body = new String(read(exchange.getRequestBody()), StandardCharsets.UTF_8);
            Object reply = answer(path, query(exchange.getRequestURI().getRawQuery()), body,
                    "http://" + exchange.getRequestHeaders().getFirst("Host"));
            if (reply != null) {
                send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
                return;
            }
            File file = new File(folder, path);
            if (file.isFile()) {
                send(exchange, 200, path.endsWith(".png") ? "image/png" : "application/octet-stream", Files.readAllBytes(file.toPath()));
            } else {
                send(exchange, 404, "text/plain; charset=utf-8", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (Exception e) {
            e.printStackTrace();
            send(exchange, 500, "text/plain; charset=utf-8", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    /** The JSON answer of a route, or null for a file path. */
    private Object answer(String path, Map<String, String> params, String body, String base) throws JSONException {
        String[] parts = path.split("/", 3);
        String id = parts.length > 2 ? parts[2] : "";
        switch (parts.length > 1 ? parts[1] : "") {
            case "get_data":
                return getData(new JSONObject(body).optString("congreso_id"));
            case "get_congresos":
                return pick(list(data, "congresos"), "id", "name", "logo");
            case "get_dias":
                return list(congreso(id), "dias");
            case "get_agenda":
                return agenda(list(congreso(id), "agenda"));
            case "get_oradores":
                return list(congreso(id), "oradores");
            case "get_charlas_por_congreso":
                return pick(list(congreso(new JSONObject(body).optString("congreso_id")), "charlas"), "id", "name", "description");
            case "get_questions":
                return pick(list(charla(id), "preguntas"), "id", "text");
            case "get_question":
                JSONObject request = new JSONArray(body).getJSONObject(0);
                return question(charla(request.optString("charla_id")), Integer.parseInt(request.optString("question_index")));
            case "upload_response":
                return upload(new JSONArray(body));
            case "1.1":
                return path.equals("/1.1/search/tweets.json") ? searchTweets(params, base) : null;
            case "data":
                return path.equals("/data/2.5/weather") ? weather(params) : null;
            default:
                return null;
        }
    }

    private JSONObject getData(String congresoId) throws JSONException {
        JSONObject congreso = congreso(congresoId);
        if (congreso.length() == 0) {
            return congreso;
        }
        JSONObject reply = new JSONObject();
        reply.put("congreso", pick(new JSONArray().put(congreso), "id", "name", "texto", "description",
                "logo_dashboard", "latitud", "longitud", "ciudad", "hashtag").getJSONObject(0));
        reply.put("banners", list(congreso, "banners"));
        return reply;
    }

    /** The agenda grouped by day, each day in time order. */
    private JSONArray agenda(JSONArray entries) throws JSONException {
        List<JSONObject> sorted = new ArrayList<>();
        for (int i = 0; i < entries.length(); i++) {
            sorted.add(entries.getJSONObject(i));
        }
        sorted.sort(Comparator.comparing(entry -> LocalDateTime.parse(entry.optString("fecha"), FECHA)));
        Map<Object, JSONArray> days = new LinkedHashMap<>();
        for (JSONObject entry : sorted) {
            days.computeIfAbsent(LocalDateTime.parse(entry.optString("fecha"), FECHA).toLocalDate(), day -> new JSONArray()).put(entry);
        }
        return new JSONArray(days.values());
    }

    /** The options of the talk's question at that index, each with the question and hasNext. */
    private JSONArray question(JSONObject charla, int index) throws JSONException {
        JSONArray preguntas = list(charla, "preguntas");
        JSONArray options = new JSONArray();
        if (index < 0 || index >= preguntas.length()) {
            return options;
        }
        JSONObject pregunta = preguntas.getJSONObject(index);
        JSONArray opciones = list(pregunta, "opciones");
        for (int i = 0; i < opciones.length(); i++) {
            options.put(new JSONObject()
                    .put("option_id", opciones.getJSONObject(i).getString("id"))
                    .put("option_text", opciones.getJSONObject(i).getString("text"))
                    .put("question_id", pregunta.getString("id"))
                    .put("question_text", pregunta.getString("text"))
                    .put("hasNext", index + 1 < preguntas.length() ? "1" : "0"));
        }
        return options;
    }

    private JSONObject upload(JSONArray rows) throws JSONException {
        for (int i = 0; i < rows.length(); i++) {
            uploads.add(rows.getJSONObject(i));
            System.out.println("upload_response: " + rows.getJSONObject(i));
        }
        return new JSONObject().put("guardadas", rows.length());
    }

    /** Tweets holding every word of q; "filter:media" and "-filter:retweets" filter them. */
    private JSONObject searchTweets(Map<String, String> params, String base) throws JSONException {
        // Unlike the real v1.1 search, which tokenizes tweet text and supports many operators,
        // this matches each lowercased word of q as a plain substring of "text" and knows only
        // "filter:media" and "-filter:retweets"; geocode, lang, locale, result_type, until,
        // since_id and max_id are ignored.
        String[] words = params.getOrDefault("q", "").toLowerCase().trim().split("\\s+");
        // The default of 15 matches the real API, but the real upper limit of 100 is not applied
        // here.
        int count = Integer.parseInt(params.getOrDefault("count", "15"));
        JSONArray tweets = list(data, "tweets");
        JSONArray statuses = new JSONArray();
        for (int i = 0; i < tweets.length() && statuses.length() < count; i++) {
            JSONObject tweet = new JSONObject(tweets.getJSONObject(i).toString());
            boolean matches = true;
            for (String word : words) {
                if (word.equals("filter:media")) {
                    matches &= tweet.has("extended_entities");
                } else if (word.equals("-filter:retweets")) {
                    matches &= !tweet.has("retweeted_status");
                } else {
                    matches &= tweet.optString("text").toLowerCase().contains(word);
                }
            }
            if (matches) {
                JSONArray media = tweet.has("extended_entities") ? list(tweet.getJSONObject("extended_entities"), "media") : new JSONArray();
                for (int m = 0; m < media.length(); m++) {
                    // Media URLs in the data file are relative paths, made absolute against this
                    // server's Host header, so the app loads images from this server and not from
                    // the real media host.
                    media.getJSONObject(m).put("media_url", base + media.getJSONObject(m).getString("media_url"));
                }
                statuses.put(tweet);
            }
        }
        // A real search reply also carries "search_metadata"; only "statuses" is sent here.
        return new JSONObject().put("statuses", statuses);
    }

    /** The record nearest the point, its Kelvin converted for units (metric: C, imperial: F). */
    private JSONObject weather(Map<String, String> params) throws JSONException {
        // Unlike OpenWeatherMap, which rejects a request without a valid appid, no key is read or
        // checked here.
        double lat = Double.parseDouble(params.get("lat"));
        double lon = Double.parseDouble(params.get("lon"));
        // Instead of live weather, the answer comes from the "clima" record with the smallest
        // squared lat/lon difference to the requested point.
        JSONArray records = list(data, "clima");
        JSONObject nearest = null;
        double best = Double.MAX_VALUE;
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            double distance = Math.pow(record.getDouble("lat") - lat, 2) + Math.pow(record.getDouble("lon") - lon, 2);
            if (distance < best) {
                best = distance;
                nearest = record;
            }
        }
        String units = params.getOrDefault("units", "standard");
        // The reply holds only name, the three main temperatures and one weather entry with icon
        // and description, while a real reply also has fields such as coord, wind and the weather
        // entry's id and main.
        return new JSONObject()
                .put("name", nearest.getString("name"))
                .put("main", new JSONObject()
                        .put("temp", convert(nearest.getDouble("temp"), units))
                        .put("temp_min", convert(nearest.getDouble("temp_min"), units))
                        .put("temp_max", convert(nearest.getDouble("temp_max"), units)))
                .put("weather", new JSONArray().put(new JSONObject()
                        .put("icon", nearest.getString("icon"))
                        .put("description", nearest.getString("description"))));
    }

    private static double convert(double kelvin, String units) {
        double value = units.equals("metric") ? kelvin - 273.15 : units.equals("imperial") ? (kelvin - 273.15) * 9 / 5 + 32 : kelvin;
        // The stored Kelvin value is converted and then rounded to two decimals, e.g. 300 K gives
        // 26.85 in metric and 80.33 in imperial.
        return Math.round(value * 100) / 100.0;
    }

    private JSONObject congreso(String id) throws JSONException {
        JSONArray congresos = list(data, "congresos");
        for (int i = 0; i < congresos.length(); i++) {
            if (!id.isEmpty() && congresos.getJSONObject(i).getString("id").equals(id)) {
                return congresos.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private JSONObject charla(String id) throws JSONException {
        JSONArray congresos = list(data, "congresos");
        for (int i = 0; i < congresos.length(); i++) {
            JSONArray charlas = list(congresos.getJSONObject(i), "charlas");
            for (int j = 0; j < charlas.length(); j++) {
                if (charlas.getJSONObject(j).getString("id").equals(id)) {
                    return charlas.getJSONObject(j);
                }
            }
        }
        return new JSONObject();
    }

    private static JSONArray list(JSONObject object, String key) {
        JSONArray array = object.optJSONArray(key);
        return array != null ? array : new JSONArray();
    }

    /** Copies of the objects holding only the given keys. */
    private static JSONArray pick(JSONArray objects, String... keys) throws JSONException {
        JSONArray picked = new JSONArray();
        for (int i = 0; i < objects.length(); i++) {
            JSONObject copy = new JSONObject();
            for (String key : keys) {
                copy.put(key, objects.getJSONObject(i).opt(key));
            }
            picked.put(copy);
        }
        return picked;
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> params = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] keyValue = pair.split("=", 2);
                params.put(URLDecoder.decode(keyValue[0], "UTF-8"), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], "UTF-8") : "");
            }
        }
        return params;
    }

    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
