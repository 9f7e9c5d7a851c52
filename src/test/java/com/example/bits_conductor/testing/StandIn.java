package com.example.bits_conductor.testing;

import android.content.Context;

import com.example.bits_conductor.BitsConductorApp;
import com.example.bits_conductor.offline.OfflineDispatchSyncer;
import com.example.bits_conductor.offline.NetworkMonitor;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineSync;
import com.example.bits_conductor.offline.OfflineTicketSyncer;
import com.example.bits_conductor.util.TokenStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.rules.ExternalResource;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * JUnit rule: a fresh stand-in server (stubs/java) on a free port for each test, with the app
 * pointed at it through bits_conductor_prefs / resolved_server_base_url, and Offline Mode off.
 */
public final class StandIn extends ExternalResource {

    private StandInServer server;

    @Override
    protected void before() {
        server = StandInServer.start(0);
        RuntimeEnvironment.getApplication()
                .getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE).edit()
                .putString("resolved_server_base_url", baseUrl()).commit();
        // Offline Mode is kept in a static across tests; each test starts online.
        OfflineModeManager.setManualOfflineMode(RuntimeEnvironment.getApplication(), false);
        // So is the sync engine: earlier tests' screens, never destroyed, still listen to Offline
        // Mode and start sync passes with their old context, and a pass in flight when its test
        // ended never finishes. Only this test's application keeps its listener; no pass runs.
        ReflectionHelpers.<List<OfflineModeManager.Listener>>getStaticField(OfflineModeManager.class, "listeners")
                .removeIf(listener -> !isOfThisApp(listener));
        ReflectionHelpers.setStaticField(OfflineSync.class, "running", false);
        ReflectionHelpers.setStaticField(OfflineSync.class, "currentStage", null);
        ReflectionHelpers.<List<?>>getStaticField(OfflineSync.class, "waiters").clear();
        ReflectionHelpers.<List<?>>getStaticField(OfflineSync.class, "progressListeners").clear();
        ReflectionHelpers.setStaticField(OfflineTicketSyncer.class, "syncing", false);
        ReflectionHelpers.setStaticField(OfflineDispatchSyncer.class, "syncing", false);
        // A schedule check whose reply came after its test ended would keep the gate from showing.
        ReflectionHelpers.setStaticField(ReflectionHelpers.loadClass(StandIn.class.getClassLoader(),
                "com.example.bits_conductor.ui.dashboard.ScheduleGate"), "inFlight", false);
    }

    /** Whether a listener was registered by this test's application (BitsConductorApp.onCreate). */
    private static boolean isOfThisApp(Object listener) {
        for (Field field : listener.getClass().getDeclaredFields()) {
            if (field.getType() == BitsConductorApp.class) {
                return ReflectionHelpers.getField(listener, field.getName()) == RuntimeEnvironment.getApplication();
            }
        }
        return false;
    }

    @Override
    protected void after() {
        server.stop();
        // Offline Mode and the network state outlive the test: the next one starts as before.
        OfflineModeManager.setManualOfflineMode(RuntimeEnvironment.getApplication(), false);
        if (NetworkMonitor.isOnline()) TestNetwork.offline();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.port() + "/";
    }

    /** A conductor signed in with pinLogin (seed: 101/1234 ... , buses 301-304, drivers 201-204). */
    public Caller conductor(int id, String pin, int busId, int driverId) {
        return signIn("api/auth/pinLogin.php", "conductor_id", String.valueOf(id), "pin", pin,
                "bus_id", String.valueOf(busId), "driver_id", String.valueOf(driverId));
    }

    /**
     * Ana (101) signed in on the phone on bus B101 with driver Eduardo Garcia, as
     * LoginActivity.completeSignIn leaves it; returns her server caller.
     */
    public Caller signInAna() {
        Caller ana = conductor(101, "1234", 301, 201);
        Context ctx = RuntimeEnvironment.getApplication();
        TokenStore.save(ctx, ana.token, 101, "Ana Cruz", "ana@example.com");
        TokenStore.saveRole(ctx, TokenStore.ROLE_CONDUCTOR);
        TokenStore.saveLoginBus(ctx, 301, "B101");
        TokenStore.saveLoginDriver(ctx, 201, "Eduardo Garcia");
        TokenStore.markSessionStart(ctx);
        return ana;
    }

    /** A Terminal Dispatcher signed in with terminalPinLogin (seed: 401/1111, 402/2222). */
    public Caller dispatcher(int id, String pin) {
        return signIn("api/auth/terminalPinLogin.php", "user_id", String.valueOf(id), "pin", pin);
    }

    private Caller signIn(String path, String... form) {
        JSONObject reply = new Caller(null).post(path, form);
        JSONObject data = reply.optJSONObject("data");
        if (!reply.optBoolean("success") || data == null) throw new AssertionError("Sign-in failed: " + reply);
        return new Caller(data.optString("token"));
    }

    /** Calls the stand-in with a token; each call returns the reply envelope plus "http_status". */
    public final class Caller {
        public final String token;

        public Caller(String token) { this.token = token; }

        /** GET {@code path} with query pairs {@code key, value, ...}. */
        public JSONObject get(String path, String... query) {
            String q = form(query);
            return call("GET", path + (q.isEmpty() ? "" : "?" + q), null);
        }

        /** POST {@code path} with form pairs {@code key, value, ...}. */
        public JSONObject post(String path, String... form) {
            return call("POST", path, form(form));
        }

        /** The "data" object of a call that must succeed. */
        public JSONObject data(JSONObject reply) {
            if (!reply.optBoolean("success")) throw new AssertionError("Call failed: " + reply);
            return reply.optJSONObject("data");
        }

        private JSONObject call(String method, String path, String body) {
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(baseUrl() + path).openConnection();
                c.setRequestMethod(method);
                if (token != null) c.setRequestProperty("Authorization", "Bearer " + token);
                if (body != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                    try (OutputStream out = c.getOutputStream()) { out.write(body.getBytes(StandardCharsets.UTF_8)); }
                }
                int status = c.getResponseCode();
                try (InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream()) {
                    JSONObject reply = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                    reply.put("http_status", status);
                    return reply;
                }
            } catch (IOException | JSONException e) {
                throw new AssertionError("Stand-in call " + path + " failed", e);
            }
        }
    }

    private static String form(String... pairs) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            if (sb.length() > 0) sb.append('&');
            sb.append(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8)).append('=')
                    .append(URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return sb.toString();
    }

    /** Idles the main looper and sleeps 10 ms until {@code condition} holds; fails after about 10 s. */
    public static void waitUntil(BooleanSupplier condition) {
        for (int i = 0; i < 1000; i++) {
            ShadowLooper.idleMainLooper();
            if (condition.getAsBoolean()) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("Condition not met within 10 s");
    }
}
