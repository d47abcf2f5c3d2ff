/*
 * Stand-in for the game's server: a small HTTPS server on localhost that answers the app's
 * requests from data.json beside it and the clock. A draw given "in" seconds comes that long after
 * the stand-in first starts. A draw is live for data.json's "live" seconds after its time, and its
 * answer is final after that. Every non-ASCII character of a reply is written as \\uXXXX.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GameServer {

    public static final int PORT = 18443;
    private static final String DIR = "stubs/server/";
    private static final char[] PASSWORD = "changeit".toCharArray();
    private static final SimpleDateFormat TIME = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    private static HttpsServer server;
    private static JSONObject data;
    // each center's draws by id, sorted by their time
    private static final Map<String, List<JSONObject>> draws = new HashMap<>();

    public static synchronized void start() throws Exception {
        if (server != null) {
            return;
        }
        if (data == null) {
            load(System.currentTimeMillis());
        }
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(DIR + "localhost.p12")) {
            keys.load(in, PASSWORD);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("localhost", PORT), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", GameServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    private static void load(long started) throws Exception {
        data = new JSONObject(new String(Files.readAllBytes(Paths.get(DIR + "data.json")), StandardCharsets.UTF_8));
        JSONArray centers = data.getJSONArray("centers");
        for (int i = 0; i < centers.length(); i++) {
            JSONObject center = centers.getJSONObject(i);
            JSONArray list = center.getJSONArray("draws");
            List<JSONObject> sorted = new ArrayList<>();
            for (int j = 0; j < list.length(); j++) {
                JSONObject draw = list.getJSONObject(j);
                long time = draw.has("in") ? started + draw.getLong("in") * 1000 : TIME.parse(draw.getString("date")).getTime();
                sorted.add(draw.put("time", time).put("final", time + data.getLong("live") * 1000).put("center", center));
            }
            sorted.sort(Comparator.comparingLong(draw -> draw.optLong("time")));
            draws.put(center.getString("id"), sorted);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        for (String pair : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        String path = exchange.getRequestURI().getPath(), body;
        try {
            if (path.equals("/apk/apk-hhg.php")) {
                body = data.getString("apk");
            } else if (path.equals("/hhg/ask.php")) {
                body = ask(String.valueOf(form.get("center"))).toString();
            } else if (path.equals("/apihh/hhapi.php")) {
                body = api(form, System.currentTimeMillis()).toString();
            } else {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        StringBuilder ascii = new StringBuilder();
        for (char c : body.toCharArray()) {
            ascii.append(c < 128 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
        }
        byte[] bytes = ascii.toString().getBytes(StandardCharsets.US_ASCII);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static JSONObject reply(int code, String message, Object content) throws JSONException {
        return new JSONObject().put("code", code).put("message", message).putOpt("content", content);
    }

    private static JSONObject ask(String code) throws JSONException {
        JSONArray centers = data.getJSONArray("centers");
        for (int i = 0; i < centers.length(); i++) {
            JSONObject center = centers.getJSONObject(i);
            if (center.getString("code").equalsIgnoreCase(code)) {
                return reply(1, "OK", new JSONObject().put("center_id", center.getInt("id")).put("apk", data.getString("apk")));
            }
        }
        return reply(0, "Center not found", null);
    }

    private static JSONObject api(Map<String, String> form, long now) throws JSONException {
        List<JSONObject> list = draws.getOrDefault(form.get("center"), new ArrayList<>());
        switch (String.valueOf(form.get("query"))) {
            case "question": {
                JSONArray content = new JSONArray();
                for (JSONObject draw : list) {
                    long left = draw.getLong("time") - now;
                    if (left <= 0 && draw.getLong("final") > now) {
                        return reply(5, "Live draw", null);
                    }
                    if (left > 0) {
                        JSONObject center = draw.getJSONObject("center");
                        content.put(new JSONObject().put("draw_id", draw.getInt("id"))
                                .put("center_id", center.getInt("id")).put("center_code", center.getString("code"))
                                .put("draw_date", date(draw)).put("game_seq", draw.getInt("seq"))
                                .put("quest_text", draw.getString("quest")).put("quest_text_chs", draw.getString("quest_chs"))
                                .put("countdown1", left / 1000).put("countdown2", left));
                    }
                }
                if (content.length() > 0) {
                    return reply(1, "OK", content);
                }
                if (!list.isEmpty() && list.get(0).getJSONObject("center").has("next_question")) {
                    return reply(6, "Next question", new JSONObject()
                            .put("next_question", list.get(0).getJSONObject("center").getString("next_question")));
                }
                return reply(4, "No question", null);
            }
            case "answer": {
                // the latest draw whose time has come, else the next one
                JSONObject current = null;
                for (JSONObject draw : list) {
                    if (current == null || draw.getLong("time") <= now) {
                        current = draw;
                    }
                }
                if (current == null) {
                    return reply(4, "No draw", null);
                }
                boolean drawn = current.getLong("final") <= now;
                return reply(1, "OK", new JSONArray().put(new JSONObject().put("draw_id", current.getInt("id"))
                        .put("draw_date", date(current)).put("quest_text", current.getString("quest"))
                        .put("quest_text_chs", current.getString("quest_chs"))
                        .put("ans_final", drawn ? current.getString("ans") : JSONObject.NULL)
                        .put("ap_final", drawn ? current.getString("ap") : "")));
            }
            case "history": {
                // newest date first, each date's draws in the order of their seq
                List<JSONObject> groups = new ArrayList<>();
                for (JSONObject draw : list) {
                    if (draw.getLong("time") > now) {
                        continue;
                    }
                    boolean drawn = draw.getLong("final") <= now;
                    String day = date(draw).substring(0, 10);
                    if (groups.isEmpty() || !groups.get(0).getString("draw_date").equals(day)) {
                        groups.add(0, new JSONObject().put("draw_date", day).put("history", new JSONArray()));
                    }
                    JSONObject center = draw.getJSONObject("center");
                    groups.get(0).getJSONArray("history").put(new JSONObject().put("draw_id", draw.getInt("id"))
                            .put("hh_center_id", center.getInt("id")).put("hh_center_code", center.getString("code"))
                            .put("draw_date", date(draw)).put("game_seq", draw.getInt("seq"))
                            .put("hh_quest_text", draw.getString("quest")).put("hh_quest_text_chs", draw.getString("quest_chs"))
                            .put("hh_ans_final", drawn ? draw.getString("ans") : JSONObject.NULL).put("hh_ap_final", drawn ? draw.getString("ap") : ""));
                }
                return reply(1, "OK", new JSONArray(groups));
            }
            case "sync_score": {
                List<String> ids = Arrays.asList(String.valueOf(form.get("drawid")).split(","));
                JSONArray content = new JSONArray();
                for (List<JSONObject> center : draws.values()) {
                    for (JSONObject draw : center) {
                        if (ids.contains(draw.getString("id")) && draw.getLong("final") <= now) {
                            content.put(new JSONObject().put("draw_id", draw.getInt("id")).put("ans_final", draw.getString("ans")));
                        }
                    }
                }
                return reply(1, "OK", content);
            }
            default:
                return reply(0, "Unknown query", null);
        }
    }

    private static String date(JSONObject draw) throws JSONException {
        return TIME.format(new Date(draw.getLong("time")));
    }
}
