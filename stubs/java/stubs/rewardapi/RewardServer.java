/*
 * Stand-in for the reward server and its sign-in service (not part of this project): a small
 * working replacement on 127.0.0.1. From its data file (stubs/data/reward-server.json: the valid
 * app codes, the missions, the members with their passwords, points and achievements) it keeps
 * sessions by token, turns an action of a mission into an unclaimed achievement, moves a claimed
 * achievement's points to the user, signs members in and out by their credentials, and serves a
 * plain portal page and sign-in page. It records each API request.
 * Point the SDK at it with the system property rewardsdk.rewardhost = baseUrl().
 */
package stubs.rewardapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

public class RewardServer {

    /** An API request: its path and its form parameters. */
    public static class Request {
        public final String path;
        public final Map<String, String> params;

        Request(String path, Map<String, String> params) {
            this.path = path;
            this.params = params;
        }
    }

    private static class User {
        final String password;
        int point;
        final List<JSONObject> unclaimed = new ArrayList<>();
        final List<JSONObject> claimed = new ArrayList<>();

        User(String password, int point) {
            this.password = password;
            this.point = point;
        }
    }

    private static class Session {
        final User user;
        String appCode;

        Session(User user, String appCode) {
            this.user = user;
            this.appCode = appCode;
        }
    }

    private final JSONObject data;
    private final Map<String, User> members = new HashMap<>();
    private final Map<String, Session> sessions = new HashMap<>();
    private final List<Request> requests = new ArrayList<>();
    private final HttpServer server;

    public RewardServer(File dataFile) throws IOException, JSONException {
        data = new JSONObject(new String(Files.readAllBytes(dataFile.toPath()), StandardCharsets.UTF_8));
        JSONObject users = data.getJSONObject("users");
        for (Iterator<String> names = users.keys(); names.hasNext(); ) {
            String name = names.next();
            JSONObject u = users.getJSONObject(name);
            User user = new User(u.getString("password"), u.getInt("point"));
            for (String list : new String[] {"unclaimed", "claimed"}) {
                JSONArray entries = u.getJSONArray(list);
                for (int i = 0; i < entries.length(); i++) {
                    JSONObject entry = entries.getJSONObject(i);
                    (list.equals("claimed") ? user.claimed : user.unclaimed)
                            .add(achievement(entry.getString("action"), entry.getString("date")));
                }
            }
            members.put(name, user);
        }
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** The API requests received under this path, in order. */
    public List<Request> requests(String path) {
        List<Request> found = new ArrayList<>();
        synchronized (requests) {
            for (Request r : requests) {
                if (r.path.equals(path)) {
                    found.add(r);
                }
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        try {
            if (exchange.getRequestMethod().equals("GET")) {
                page(exchange, path, parse(exchange.getRequestURI().getRawQuery()));
                return;
            }
            Map<String, String> params;
            try (InputStream in = exchange.getRequestBody()) {
                params = parse(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
            synchronized (requests) {
                requests.add(new Request(path, params));
            }
            System.out.println("reward server: " + path + " " + params);
            synchronized (this) {
                api(exchange, path, params);
            }
        } catch (JSONException | RuntimeException e) {
            error(exchange, 500, e.toString().replace('"', '\''));
        }
    }

    private void api(HttpExchange exchange, String path, Map<String, String> params) throws IOException, JSONException {
        Session session = sessions.get(params.get("token"));
        JSONObject answer = new JSONObject();
        if (path.equals("/appdata")) {
            String appCode = params.get("appcode");
            if (!contains(data.getJSONArray("appcodes"), appCode)) {
                error(exchange, 403, "unknown app code");
                return;
            }
            String token = params.get("token");
            if (session == null) {
                token = newSession(new User(null, 0), appCode);
            } else {
                session.appCode = appCode;
            }
            answer.put("token", token);
        } else if (path.equals("/signin")) {
            User member = members.get(params.get("name"));
            if (member == null || !member.password.equals(params.get("password"))) {
                error(exchange, 401, "wrong name or password");
                return;
            }
            answer.put("token", newSession(member, session == null ? null : session.appCode));
        } else if (session == null) {
            error(exchange, 401, "unknown token");
            return;
        } else if (path.equals("/appcode/update")) {
            session.appCode = null;
        } else if (path.equals("/user")) {
            answer.put("user", user(session.user));
        } else if (path.equals("/action")) {
            JSONObject mission = mission(params.get("action"));
            if (mission != null) {
                JSONObject achievement = achievement(params.get("action"), LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE));
                session.user.unclaimed.add(achievement);
                answer.put("achievement", achievement);
                answer.put("user", user(session.user));
            }
        } else if (path.equals("/claim")) {
            JSONObject found = null;
            for (JSONObject a : session.user.unclaimed) {
                if (a.getString("action").equals(params.get("action")) && a.getString("date").equals(params.get("date"))) {
                    found = a;
                    break;
                }
            }
            if (found == null) {
                error(exchange, 404, "no unclaimed achievement of this action and date");
                return;
            }
            session.user.unclaimed.remove(found);
            session.user.claimed.add(found);
            session.user.point += found.getInt("point");
            answer.put("user", user(session.user));
        } else if (path.equals("/signout")) {
            if (session.user.password == null) {
                error(exchange, 400, "not signed in");
                return;
            }
            sessions.remove(params.get("token"));
            answer.put("token", newSession(new User(null, 0), session.appCode));
        } else {
            error(exchange, 404, "no such API");
            return;
        }
        send(exchange, 200, "application/json", answer.toString());
    }

    /** The web screens' pages: the portal (the token's user) and the sign-in form. */
    private void page(HttpExchange exchange, String path, Map<String, String> query) throws IOException {
        String html;
        if (path.equals("/portal")) {
            Session session;
            synchronized (this) {
                session = sessions.get(query.get("token"));
            }
            html = "<h1>Rewards</h1>" + (session == null ? "<p>No session.</p>"
                    : "<p>Points: " + session.user.point + "</p><p>Unclaimed: " + session.user.unclaimed.size() + "</p>")
                    + "<p><a href=\"/signin\">Sign in</a></p>";
        } else if (path.equals("/signin")) {
            html = "<h1>Sign in</h1><form method=\"post\" action=\"/signin\">"
                    + "<input name=\"name\"><input name=\"password\" type=\"password\"><button>Sign in</button></form>";
        } else {
            send(exchange, 404, "text/html; charset=UTF-8", "<p>Not found</p>");
            return;
        }
        send(exchange, 200, "text/html; charset=UTF-8", "<!DOCTYPE html><html><body>" + html + "</body></html>");
    }

    private String newSession(User user, String appCode) {
        String token = UUID.randomUUID().toString();
        sessions.put(token, new Session(user, appCode));
        return token;
    }

    private JSONObject user(User user) throws JSONException {
        JSONArray unclaimed = new JSONArray();
        for (JSONObject a : user.unclaimed) {
            unclaimed.put(a);
        }
        return new JSONObject().put("signin", user.password != null).put("point", user.point).put("unclaimed", unclaimed);
    }

    private JSONObject mission(String action) throws JSONException {
        JSONArray missions = data.getJSONArray("missions");
        for (int i = 0; i < missions.length(); i++) {
            if (missions.getJSONObject(i).getString("action").equals(action)) {
                return missions.getJSONObject(i);
            }
        }
        return null;
    }

    /** The mission of this action, achieved on this date (yyyyMMdd). */
    private JSONObject achievement(String action, String date) throws JSONException {
        return new JSONObject(mission(action).toString()).put("date", date);
    }

    private static boolean contains(JSONArray array, String value) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            if (array.getString(i).equals(value)) {
                return true;
            }
        }
        return false;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> params = new TreeMap<>();
        if (form != null && !form.isEmpty()) {
            for (String pair : form.split("&")) {
                int eq = pair.indexOf('=');
                String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                params.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void error(HttpExchange exchange, int status, String message) throws IOException {
        send(exchange, status, "application/json", "{\"error\":\"" + message + "\"}");
    }

    private static void send(HttpExchange exchange, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
