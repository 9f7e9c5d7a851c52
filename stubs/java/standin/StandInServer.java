// Stand-in for the app's backend server (the PHP api/*.php endpoints, ping.txt and the base URL):
// a small working replacement on the JDK's HTTP server with its state in memory, seeded from stubs/seed.json.
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Serves the app's endpoints on 127.0.0.1; {@link #start(int)} builds fresh state from the seed. */
public final class StandInServer {

    /** Who may call an endpoint. */
    enum Access { PUBLIC, CONDUCTOR, DISPATCHER, ANY }

    interface Handler { Object handle(Call c); }

    private static final class Route {
        final Access access; final Handler handler;
        Route(Access access, Handler handler) { this.access = access; this.handler = handler; }
    }

    /** One request: its parameters (query and form), the caller's sign-in and the state. */
    static final class Call {
        final String method; final Map<String, String> p; final State.Sign sign; final State st; final String host;
        Call(String method, Map<String, String> p, State.Sign sign, State st, String host) {
            this.method = method; this.p = p; this.sign = sign; this.st = st; this.host = host;
        }
        String str(String k) { String v = p.get(k); return v == null ? "" : v.trim(); }
        boolean has(String k) { return !str(k).isEmpty(); }
        int num(String k) {
            try { return (int) Double.parseDouble(str(k)); } catch (NumberFormatException e) { return 0; }
        }
        /** A decimal field (an amount or a coordinate) as sent ("50.0", "20", "12.5"); NaN when absent or not a number. */
        double decimal(String k) {
            try { return Double.parseDouble(str(k).replace(",", "")); } catch (NumberFormatException e) { return Double.NaN; }
        }
        State.User user() { return st.users.get(sign.userId); }
    }

    /** A refused request: HTTP status, message and optional data (e.g. a code). */
    static final class Fail extends RuntimeException {
        final int status; final JSONObject data;
        Fail(int status, String message, JSONObject data) { super(message); this.status = status; this.data = data; }
    }

    /** A success with a message to show. */
    static final class Ok {
        final String message; final JSONObject data;
        Ok(String message, JSONObject data) { this.message = message; this.data = data; }
    }

    static Fail fail(int status, String message) { return new Fail(status, message, null); }
    static Fail fail(int status, String message, String code) { return new Fail(status, message, obj("code", code)); }

    static final String SESSION_ENDED = "Your session has ended. Please sign in again.";

    private final HttpServer http;
    private final ExecutorService pool;
    private final State state;
    private final Map<String, Route> routes = new HashMap<>();

    private StandInServer(int port, State state) throws IOException {
        this.state = state;
        AuthApi.register(this);
        MetaApi.register(this);
        TripApi.register(this);
        SalesApi.register(this);
        TerminalApi.register(this);
        AccountApi.register(this);
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 50);
        http.createContext("/", this::exchange);
        pool = Executors.newFixedThreadPool(4);
        http.setExecutor(pool);
        http.start();
    }

    void route(String path, Access access, Handler handler) { routes.put(path, new Route(access, handler)); }

    /** Starts a server on 127.0.0.1 ({@code port} 0 = any free port) with fresh state from stubs/seed.json. */
    public static StandInServer start(int port) {
        try {
            return new StandInServer(port, State.fromSeed(readSeed()));
        } catch (IOException e) {
            throw new IllegalStateException("Stand-in server could not start: " + e.getMessage(), e);
        }
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        StandInServer server = start(port);
        System.out.println("Stand-in server for the app's backend on http://127.0.0.1:" + server.port() + "/");
        System.out.println("Point the app at it: bits_conductor_prefs / resolved_server_base_url = http://127.0.0.1:"
                + server.port() + "/");
        try { Thread.currentThread().join(); } catch (InterruptedException ignored) { server.stop(); }
    }

    private static JSONObject readSeed() throws IOException {
        Path seed = null;
        for (Path dir = Paths.get("").toAbsolutePath(); dir != null && seed == null; dir = dir.getParent()) {
            Path candidate = dir.resolve("stubs").resolve("seed.json");
            if (Files.isRegularFile(candidate)) seed = candidate;
        }
        if (seed == null) throw new IOException("stubs/seed.json not found from " + Paths.get("").toAbsolutePath());
        try {
            return new JSONObject(new String(Files.readAllBytes(seed), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException("stubs/seed.json: " + e.getMessage(), e);
        }
    }

    // ---------------------------------------------------------------- HTTP

    private void exchange(HttpExchange ex) throws IOException {
        try {
            String method = ex.getRequestMethod();
            String path = ex.getRequestURI().getPath();
            path = path.startsWith("/") ? path.substring(1) : path;
            if (path.isEmpty() || path.equals("ping.txt")) {
                byte[] body = "ok\n".getBytes(StandardCharsets.UTF_8);
                ex.getResponseHeaders().set("Content-Type", "text/plain");
                if ("HEAD".equals(method)) {
                    ex.sendResponseHeaders(200, -1);
                } else {
                    ex.sendResponseHeaders(200, body.length);
                    try (OutputStream out = ex.getResponseBody()) { out.write(body); }
                }
                return;
            }
            Map<String, String> params = new LinkedHashMap<>();
            parseForm(ex.getRequestURI().getRawQuery(), params);
            if ("POST".equals(method)) {
                parseForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), params);
            }
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
            String host = ex.getRequestHeaders().getFirst("Host");
            int status;
            JSONObject reply;
            synchronized (state) {
                try {
                    Object out = dispatch(method, path, params, token, host == null ? "127.0.0.1:" + port() : host);
                    Ok ok = out instanceof Ok ? (Ok) out : new Ok("", (JSONObject) out);
                    status = 200;
                    reply = obj("success", true, "message", ok.message,
                            "data", ok.data == null ? new JSONObject() : ok.data);
                } catch (Fail f) {
                    status = f.status;
                    reply = obj("success", false, "message", f.getMessage(), "data", f.data);
                }
            }
            byte[] body = reply.toString().getBytes(StandardCharsets.UTF_8);
            ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            ex.sendResponseHeaders(status, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } catch (RuntimeException e) {
            byte[] body = obj("success", false, "message", "Server error: " + e, "data", null)
                    .toString().getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(500, body.length);
            try (OutputStream out = ex.getResponseBody()) { out.write(body); }
        } finally {
            ex.close();
        }
    }

    private Object dispatch(String method, String path, Map<String, String> params, String token, String host) {
        Route route = routes.get(path);
        if (route == null) throw fail(404, "Not found.");
        State.Sign sign = state.signOf(token);
        if (route.access != Access.PUBLIC) {
            if (sign == null) throw fail(401, SESSION_ENDED);
            if (route.access == Access.CONDUCTOR && !State.CONDUCTOR.equals(sign.role))
                throw fail(403, "This is for conductor accounts only.");
            if (route.access == Access.DISPATCHER && !State.DISPATCHER.equals(sign.role))
                throw fail(403, "This is for Terminal Dispatcher accounts only.");
        }
        return route.handler.handle(new Call(method, params, sign, state, host));
    }

    private static void parseForm(String raw, Map<String, String> into) {
        if (raw == null || raw.isEmpty()) return;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            into.put(k, v);
        }
    }

    // ---------------------------------------------------------------- JSON helpers

    /** {@code obj("a", 1, "b", null)}: a JSON object; null values become JSON null. */
    static JSONObject obj(Object... kv) {
        JSONObject o = new JSONObject();
        for (int i = 0; i + 1 < kv.length; i += 2) put(o, (String) kv[i], kv[i + 1]);
        return o;
    }

    static JSONObject put(JSONObject o, String key, Object value) {
        try {
            o.put(key, value == null ? JSONObject.NULL : value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return o;
    }

    static JSONArray arr() { return new JSONArray(); }
}
