/*
 * Stand-in for the app's course backend, which can't be had: a small HTTP server on this machine
 * (127.0.0.1) that R.string.server_url points at. It answers the app's POSTs to /api (the request's
 * parameters as a JSON object body) from course.json beside it, and serves the images that data
 * names from img/. The tests and the start run it; the app never names it.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a fixed course from course.json, whose {base} placeholders are replaced with this
 * server's own address before parsing, so the image links point back at it. The first call to
 * start builds the one instance that later calls share, ignoring any port they pass, and its
 * daemon threads let the JVM exit while the server still runs. Each /api body is dispatched on its
 * action field, and the returned response_code decides the wrapping status: 0 gives success and
 * any other code gives fail, while a JSON error gives fail with code 2. Action 4 hands out an
 * access token once per matching account. Course listings and unit videos then open a module that
 * is not generic only when one of the '|'-joined tokens in access_code_token_id maps to that
 * module's account.
 */
public class CourseServer {
    private static final String DIR = "stubs/device/standin/";
    private static final String[] MODULE_FIELDS = {"type", "title_translation"};
    private static final String[] UNIT_FIELDS = {"id", "title_translation", "level", "icon", "is_sample"};
    private static CourseServer instance;

    private final JSONObject data;
    /** Access-code tokens issued by action 4, each mapped to the account whose modules it opens. */
    private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
    /** Accounts already redeemed in this process. */
    private final Set<String> redeemed = ConcurrentHashMap.newKeySet();

    /** Starts the server on the first call; later calls return the running one. */
    public static synchronized CourseServer start(int port) {
        if (instance == null) {
            try {
                instance = new CourseServer(port);
            } catch (IOException | JSONException e) {
                throw new UncheckedIOException(new IOException(e));
            }
        }
        return instance;
    }

    private CourseServer(int port) throws IOException, JSONException {
        String text = new String(Files.readAllBytes(Paths.get(DIR + "course.json")), StandardCharsets.UTF_8);
        data = new JSONObject(text.replace("{base}", "http://127.0.0.1:" + port));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool(task -> {
            Thread thread = new Thread(task, "course-server");
            thread.setDaemon(true);
            return thread;
        }));
        server.createContext("/api", this::handleApi);
        server.createContext("/img/", this::handleImage);
        // The dispatcher thread takes its daemon flag from the thread that starts it.
        Thread starter = new Thread(server::start);
        starter.setDaemon(true);
        starter.start();
        try {
            starter.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void handleApi(HttpExchange exchange) throws IOException {
        String answer;
        try {
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            JSONObject result = answer(body.trim().isEmpty() ? new JSONObject() : new JSONObject(body));
            String status = result.getInt("response_code") == 0 ? "success" : "fail";
            answer = new JSONObject().put("status", status).put("data", result).toString();
        } catch (JSONException e) {
            answer = "{\"status\":\"fail\",\"data\":{\"response_code\":2}}";
        }
        send(exchange, 200, "application/json; charset=utf-8", answer.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject answer(JSONObject params) throws JSONException {
        switch (params.optString("action")) {
        case "1":
            // The purchase check always refuses.
            return code(2);
        case "2":
            return course(params);
        case "3":
            return unitVideos(params);
        case "4":
            return redeem(params);
        default:
            return code(2);
        }
    }

    private JSONObject course(JSONObject params) throws JSONException {
        // No session token is ever issued (every purchase is refused), so any token_id is unknown.
        if (params.has("token_id")) return code(1);
        JSONObject course = data.getJSONObject("courses").optJSONObject(params.optString("language_code"));
        if (course == null) return code(2);
        Set<String> accounts = openAccounts(params);
        JSONArray modules = new JSONArray();
        JSONArray allModules = course.getJSONArray("module");
        for (int i = 0; i < allModules.length(); i++) {
            JSONObject module = allModules.getJSONObject(i);
            if (!module.getString("type").equals("generic") && !accounts.contains(module.optString("account"))) {
                continue;
            }
            JSONArray units = new JSONArray();
            JSONArray allUnits = module.getJSONArray("unit");
            for (int j = 0; j < allUnits.length(); j++) {
                units.put(new JSONObject(allUnits.getJSONObject(j), UNIT_FIELDS));
            }
            modules.put(new JSONObject(module, MODULE_FIELDS).put("unit", units));
        }
        return code(0).put("course", new JSONObject().put("module", modules));
    }

    private JSONObject unitVideos(JSONObject params) throws JSONException {
        if (params.has("token_id")) return code(1);
        Set<String> accounts = openAccounts(params);
        JSONObject courses = data.getJSONObject("courses");
        for (Iterator<String> languages = courses.keys(); languages.hasNext();) {
            JSONArray modules = courses.getJSONObject(languages.next()).getJSONArray("module");
            for (int i = 0; i < modules.length(); i++) {
                JSONObject module = modules.getJSONObject(i);
                JSONArray units = module.getJSONArray("unit");
                for (int j = 0; j < units.length(); j++) {
                    JSONObject unit = units.getJSONObject(j);
                    if (!unit.getString("id").equals(params.optString("unit_id"))) continue;
                    // A generic unit that is not a sample would need a session token, which nobody has.
                    boolean open = module.getString("type").equals("generic")
                            ? unit.getString("is_sample").equals("1")
                            : accounts.contains(module.optString("account"));
                    return open ? code(0).put("unit_video", unit.getJSONArray("video")) : code(2);
                }
            }
        }
        return code(2);
    }

    private JSONObject redeem(JSONObject params) throws JSONException {
        JSONArray accounts = data.getJSONArray("accounts");
        for (int i = 0; i < accounts.length(); i++) {
            JSONObject account = accounts.getJSONObject(i);
            String username = account.getString("username");
            if (username.equals(params.optString("username"))
                    && account.getString("password").equals(params.optString("password"))) {
                if (!redeemed.add(username)) return code(1);
                String token = UUID.randomUUID().toString();
                accessTokens.put(token, username);
                return code(0).put("token_id", token);
            }
        }
        return code(2);
    }

    /** The accounts opened by the issued tokens in access_code_token_id (joined by '|'). */
    private Set<String> openAccounts(JSONObject params) {
        Set<String> accounts = new HashSet<>();
        for (String token : params.optString("access_code_token_id").split("\\|")) {
            String account = accessTokens.get(token);
            if (account != null) accounts.add(account);
        }
        return accounts;
    }

    private static JSONObject code(int responseCode) throws JSONException {
        return new JSONObject().put("response_code", responseCode);
    }

    private void handleImage(HttpExchange exchange) throws IOException {
        Path name = Paths.get(exchange.getRequestURI().getPath()).getFileName();
        Path file = Paths.get(DIR + "img").resolve(name.toString());
        if (!exchange.getRequestMethod().equals("GET") || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/plain", new byte[0]);
        } else {
            send(exchange, 200, "image/png", Files.readAllBytes(file));
        }
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
