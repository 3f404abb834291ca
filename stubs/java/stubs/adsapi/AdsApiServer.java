/*
 * Stand-in for the video-ads API server (not part of this project): a small working replacement
 * on 127.0.0.1. It checks each request's OAuth HMAC-SHA1 signature with the app's secret, rebuilt
 * the way jp.jalvevik.sdk.ApiRequestBuilder signs, answers checkdevice and index from the data
 * file (stubs/data/ads-api.json) and records the nostock, playend and saveThirdSdkVer reports.
 * Point the SDK at it with the system property jalvevik.api.base_url = baseUrl().
 */
package stubs.adsapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class AdsApiServer {

    /** A report that the SDK sent: its path's last part, its parameters and headers. */
    public static class Report {
        public final String endpoint;
        public final Map<String, String> params;
        public final Map<String, String> headers;

        Report(String endpoint, Map<String, String> params, Map<String, String> headers) {
            this.endpoint = endpoint;
            this.params = params;
            this.headers = headers;
        }
    }

    public static final String PREFIX = "/api.php";

    private final JSONObject data;
    private final HttpServer server;
    private final List<Report> reports = new ArrayList<>();

    public AdsApiServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext(PREFIX + "/videoads/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + PREFIX;
    }

    public void stop() {
        server.stop(0);
    }

    /** Every request received, in order, the rejected ones too. */
    public List<Report> reports() {
        synchronized (reports) {
            return new ArrayList<>(reports);
        }
    }

    public List<Report> reports(String endpoint) {
        List<Report> found = new ArrayList<>();
        for (Report r : reports()) {
            if (r.endpoint.equals(endpoint)) {
                found.add(r);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getRawPath();
        String endpoint = path.substring(path.lastIndexOf('/') + 1);
        Map<String, String> params = parseQuery(exchange.getRequestURI().getRawQuery());
        Map<String, String> headers = new TreeMap<>();
        for (String name : exchange.getRequestHeaders().keySet()) {
            headers.put(name.toUpperCase(), exchange.getRequestHeaders().getFirst(name));
        }
        synchronized (reports) {
            reports.add(new Report(endpoint, params, headers));
        }
        System.out.println("ads API: " + endpoint + " " + params);
        String host = exchange.getRequestHeaders().getFirst("Host");
        try {
            JSONObject answer = answer(endpoint, "http://" + host + path, params);
            send(exchange, 200, answer.toString());
        } catch (JSONException | RuntimeException e) {
            send(exchange, 500, "{\"status\":1,\"errors\":[{\"code\":500,\"message\":\"" + e + "\"}]}");
        }
    }

    private JSONObject answer(String endpoint, String url, Map<String, String> params) throws JSONException {
        JSONObject answer = new JSONObject();
        JSONObject apps = data.getJSONObject("apps");
        String appId = params.get("oauth_consumer_key");
        JSONObject app = appId != null && apps.has(appId) ? apps.getJSONObject(appId) : null;
        boolean signed = app != null && signature(url, params, app.getString("secret")).equals(params.get("oauth_signature"));
        if (endpoint.equals("checkdevice")) {
            // Whether the device is supported does not depend on the app.
            boolean supported = !contains(data.getJSONArray("unsupported_devices"), params.get("device"));
            answer.put("support_flag", supported ? "true" : "false");
        }
        if (!signed) {
            answer.put("status", 1);
            answer.put("errors", new JSONArray().put(new JSONObject()
                    .put("code", 2001)
                    .put("message", app == null ? "unknown consumer key" : "invalid oauth_signature")));
            return answer;
        }
        answer.put("status", 0);
        answer.put("errors", new JSONArray());
        if (endpoint.equals("index")) {
            answer.put("delivery_flag", app.getBoolean("delivery"));
            answer.put("delivery_ratio", app.getJSONArray("delivery_ratio"));
            answer.put("delivery_zone", app.getJSONObject("delivery_zone"));
        }
        return answer;
    }

    /** The signature ApiRequestBuilder makes: HMAC-SHA1 over GET&url&query, keyed "secret&". */
    static String signature(String url, Map<String, String> params, String secret) {
        TreeMap<String, String> signed = new TreeMap<>(params);
        signed.remove("oauth_signature");
        StringBuilder query = new StringBuilder();
        for (Map.Entry<String, String> e : signed.entrySet()) {
            query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(encode(e.getValue()));
        }
        String base = "GET&" + encode(url) + "&" + encode(query.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((secret + "&").getBytes(), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes()));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8).replace("+", "%20");
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> params = new TreeMap<>();
        if (rawQuery != null && !rawQuery.isEmpty()) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
