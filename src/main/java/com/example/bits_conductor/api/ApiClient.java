package com.example.bits_conductor.api;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.example.bits_conductor.offline.ConnectionQuality;
import com.example.bits_conductor.util.TokenStore;

import java.io.IOException;
import java.net.ConnectException;
import java.net.NoRouteToHostException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

/** Tiny wrapper around OkHttp that talks to the PHP backend and parses its JSON. */
public final class ApiClient {

    /**
     * Every callback is posted here, so ApiCallback, PingCallback and ReachabilityCallback always
     * run on the main thread. The primary re-check flag is also only touched on this thread.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    /**
     * Tiny file under the API base URL that the warm-up request targets.
     * If the file is missing we fall back to the API base URL — see {@link #pingFileMissing}.
     */
    private static final String PING_FILE = "ping.txt";

    /** Set the first time we see a 404 on the ping file. Switches us permanently
     *  to the API-base fallback so we don't keep flipping. */
    private static volatile boolean pingFileMissing = false;

    /** Public connectivity-check URLs used by the ping, tried in order. */
    private static final String[] INTERNET_PROBES = {
            "https://connectivitycheck.gstatic.com/generate_204", // Google's, returns 204
            "https://cp.cloudflare.com/generate_204"               // Cloudflare's, returns 204
    };

    /** One shared client so connections (TLS sessions, keep-alive sockets) are
     *  pooled and reused across every call instead of being rebuilt per request.
     *  DNS answers are cached by {@link CachingDns}. */
    private static OkHttpClient httpClient;

    private ApiClient() {}

    /**
     * Built once. Synchronized so two concurrent first calls can't create two clients with
     * separate pools and DNS caches. fastClient() derives from this one, so both share the pool
     * and CachingDns.
     */
    private static synchronized OkHttpClient client() {
        if (httpClient == null) {
            httpClient = new OkHttpClient.Builder()
                    .connectTimeout(15, TimeUnit.SECONDS)
                    .readTimeout(15, TimeUnit.SECONDS)
                    .writeTimeout(15, TimeUnit.SECONDS)
                    // Keep up to 5 idle connections warm for 5 min.
                    .connectionPool(new ConnectionPool(5, 5, TimeUnit.MINUTES))
                    .dns(CachingDns.INSTANCE)
                    .retryOnConnectionFailure(true)
                    .build();
        }
        return httpClient;
    }

    /** Shared fast client, exposed to the rest of the package so it can reuse
     *  the pooled connections. */
    static OkHttpClient sharedFastClient() { return fastClient(); }

    /** Called when the network changes: evicts pooled connections and cached
     *  DNS answers from the previous network, then warms up a fresh handshake. */
    public static void onNetworkChanged(Context context) {
        // Order matters: old-network sockets and DNS answers are dropped before warmUp, so the
        // warm-up handshake resolves and connects afresh.
        client().connectionPool().evictAll();
        CachingDns.INSTANCE.clear();
        warmUp(context);
    }

    /** Fires a server HEAD just to prime the TLS handshake. The response is
     *  discarded; only a 404 on the ping file is acted on. */
    public static void warmUp(Context context) {
        // The application context is kept because the retry below runs from an OkHttp callback
        // that can outlive the caller.
        Context appCtx = context.getApplicationContext();
        String base = com.example.bits_conductor.util.ServerConfig.getBaseUrl(appCtx);
        // Prefer the tiny static ping file; fall back to the API base URL if
        // it isn't deployed.
        final boolean useFile = !pingFileMissing;
        Request request = new Request.Builder()
                .url(useFile ? base + PING_FILE : base)
                .head()
                .build();
        fastClient().newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) { /* ignore */ }
            @Override public void onResponse(Call call, Response response) {
                int code = response.code();
                response.close();
                // Only a 404 on the file switches over. The retry then targets the bare base URL
                // with useFile false, so this recursion happens at most once. Other codes and
                // failures are ignored.
                if (code == 404 && useFile) {
                    pingFileMissing = true;
                    warmUp(appCtx);
                }
            }
        });
    }

    /**
     * Built from client().newBuilder(), so it shares the pool, DNS and retry settings. Only the
     * timeouts differ: 6 s instead of 15 s.
     */
    private static synchronized OkHttpClient fastClient() {
        if (fastHttpClient == null) {
            // Same pool and DNS as the main client, with 6 s timeouts.
            fastHttpClient = client().newBuilder()
                    .connectTimeout(6, TimeUnit.SECONDS)
                    .readTimeout(6, TimeUnit.SECONDS)
                    .writeTimeout(6, TimeUnit.SECONDS)
                    .build();
        }
        return fastHttpClient;
    }
    private static OkHttpClient fastHttpClient;

    /** Async "is the internet reachable?" check. Tries the public probes in
     *  turn; only a 204 counts as success. Result (round-trip in ms, or -1)
     *  is delivered on the main thread. */
    public static void ping(Context ignored, PingCallback callback) {
        // The context is unused; the probes always start at index 0.
        ping(0, callback);
    }

    /** Try the probes in sequence — short-circuits at the first 204. A
     *  non-204 answer or a non-timeout failure moves on to the next probe;
     *  a timeout or the last probe failing reports -1. */
    private static void ping(int idx, PingCallback callback) {
        Request request = new Request.Builder()
                .url(INTERNET_PROBES[idx])
                .get()
                .build();
        final boolean isLast = idx == INTERNET_PROBES.length - 1;
        fastClient().newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // Timeouts are recorded separately so ConnectionQuality can
                // tell a slow network from an unreachable one.
                boolean timedOut = e instanceof SocketTimeoutException;
                // A timeout ends the chain at once, even with probes left, and is recorded as a
                // timeout. Other failures move to the next probe and count as unreachable only on
                // the last one.
                if (isLast || timedOut) {
                    if (timedOut) ConnectionQuality.recordTimeout();
                    else          ConnectionQuality.recordUnreachable();
                    MAIN_HANDLER.post(() -> callback.onResult(-1));
                } else {
                    ping(idx + 1, callback);
                }
            }
            @Override public void onResponse(Call call, Response response) {
                // Uses OkHttp's send/receive timestamps, read before close(). For example, sent at
                // 1000 and received at 1180 gives 180 ms.
                long ms = response.receivedResponseAtMillis() - response.sentRequestAtMillis();
                int code = response.code();
                response.close();
                // Any other status, including 200, is treated as not having reached the probe.
                if (code == 204) {
                    ConnectionQuality.recordResponse(ms);
                    MAIN_HANDLER.post(() -> callback.onResult(ms));
                    return;
                }
                // Anything but 204 — try the next probe.
                if (isLast) {
                    ConnectionQuality.recordUnreachable();
                    MAIN_HANDLER.post(() -> callback.onResult(-1));
                } else {
                    ping(idx + 1, callback);
                }
            }
        });
    }

    /**
     * GET an API file (relative path under the API base, e.g. "api/runsdb.php").
     * Any query parameters are appended to the URL.
     */
    public static void get(Context context, String relativePath, Map<String, String> params,
                           ApiCallback callback) {
        String url = com.example.bits_conductor.util.ServerConfig.getBaseUrl(context) + relativePath;
        // The base URL plus relativePath must form a valid http(s) URL; HttpUrl.parse returns null
        // otherwise.
        HttpUrl.Builder urlBuilder = HttpUrl.parse(url).newBuilder();
        if (params != null) {
            for (Map.Entry<String, String> entry : params.entrySet()) {
                // addQueryParameter percent-encodes both key and value.
                urlBuilder.addQueryParameter(entry.getKey(), entry.getValue());
            }
        }
        Request.Builder builder = new Request.Builder().url(urlBuilder.build()).get();
        attachAuth(context, builder);
        // GETs may be resent on the alternate host after any failure, including read timeouts and
        // unparseable replies.
        enqueue(context, client(), builder.build(), callback, ResendPolicy.ANY_FAILURE);
    }

    /** POST an API file with a form-encoded body (matches the server's $_POST handling). */
    public static void post(Context context, String relativePath, Map<String, String> form,
                            ApiCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                // FormBody refuses null values, so coerce them to empty strings.
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.add(entry.getKey(), value);
            }
        }

        String url = com.example.bits_conductor.util.ServerConfig.getBaseUrl(context) + relativePath;
        Request.Builder builder = new Request.Builder().url(url).post(body.build());
        attachAuth(context, builder);
        // A POST is resent only when the failure shows it never left the device, or when the reply
        // carries a proxy status. This keeps a write from running twice.
        enqueue(context, client(), builder.build(), callback, ResendPolicy.BEFORE_SENT_ONLY);
    }

    /** Same as {@link #post} but uses the short-timeout client and is only
     *  resent on the alternate host when it never left the device. */
    public static void postFast(Context context, String relativePath, Map<String, String> form,
                                ApiCallback callback) {
        FormBody.Builder body = new FormBody.Builder();
        if (form != null) {
            for (Map.Entry<String, String> entry : form.entrySet()) {
                String value = entry.getValue() == null ? "" : entry.getValue();
                body.add(entry.getKey(), value);
            }
        }
        String urlStr = com.example.bits_conductor.util.ServerConfig.getBaseUrl(context) + relativePath;
        Request.Builder builder = new Request.Builder().url(urlStr).post(body.build());
        attachAuth(context, builder);
        // With NEVER, send() still resends when failedBeforeSending is true or the reply carries a
        // proxy status.
        enqueue(context, fastClient(), builder.build(), callback, ResendPolicy.NEVER);
    }

    /** Probe the server base URL. Any response counts as reachable except the
     *  proxy/edge codes in {@link #proxyNeverReachedApp(int)}.
     *
     *  Also tries the alternate host on failure. */
    public static void checkServerReachable(Context context, ReachabilityCallback callback) {
        String primary = com.example.bits_conductor.util.ServerConfig.getBaseUrl(context);
        // Starts from the configured base, allowing one hop to its alternate.
        probe(primary, /* tryAlternate */ true, callback);
    }

    /** One-shot server reachability check against an exact URL. Falls back
     *  to the alternate host when the requested URL itself fails. */
    private static void probe(String url, boolean tryAlternate, ReachabilityCallback callback) {
        // When tryAlternate is false this URL is already the alternate. Success makes it the
        // active host; failure reports false with no further hop.
        Request request = new Request.Builder()
                .url(url)
                .get()
                .build();
        fastClient().newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                unreachable();
            }
            @Override public void onResponse(Call call, Response response) {
                int code = response.code();
                response.close();
                // A proxy/edge status means the request never reached the
                // PHP app, so treat the host as unreachable.
                if (proxyNeverReachedApp(code)) {
                    unreachable();
                    return;
                }
                // The alternate host answered: switch over to it.
                if (!tryAlternate) failOverTo(url);
                MAIN_HANDLER.post(() -> callback.onResult(true));
            }
            // Shared by transport failures and proxy codes. Only the first probe may hop, so at
            // most two hosts are tried.
            private void unreachable() {
                String alt = tryAlternate
                        ? com.example.bits_conductor.util.ServerConfig.alternateFor(url) : null;
                if (alt != null) {
                    probe(alt, /* tryAlternate */ false, callback);
                } else {
                    MAIN_HANDLER.post(() -> callback.onResult(false));
                }
            }
        });
    }

    /** Adds the "Authorization: Bearer <token>" header when we have a session token. */
    private static void attachAuth(Context context, Request.Builder builder) {
        String token = TokenStore.getToken(context);
        // Null, empty and "offline-session" tokens add no header.
        if (token != null && !token.isEmpty() && !"offline-session".equals(token)) {
            builder.addHeader("Authorization", "Bearer " + token);
        }
    }

    private static void enqueue(Context context, OkHttpClient client, Request request,
                                ApiCallback callback, ResendPolicy policy) {
        // Each call gets its own PendingRequest, so failover state is per request and never shared
        // between calls.
        new PendingRequest(client, request, callback, policy).send();
    }

    // ---------------------------------------------------------------------
    // Shared request execution with host fallback
    // ---------------------------------------------------------------------

    /** Whether a failed request may be resent on the alternate host. Writes
     *  must not be replayed once they may have reached the server. */
    private enum ResendPolicy {
        /**
         * Resend after any failure or unparseable reply; used for GETs.
         */
        ANY_FAILURE,
        /**
         * Resend only if the request never left the device or a proxy status answered.
         */
        BEFORE_SENT_ONLY,
        /**
         * Still resent when failedBeforeSending is true; see send().
         */
        NEVER
    }

    /**
     * A single logical request and its policy for resending on an alternate
     * host. Kept as instance state so a retry reuses the (possibly rewritten)
     * request, and a success after failing over can move the healthy-host pointer.
     */
    private static final class PendingRequest {
        private final OkHttpClient okHttpClient;
        private Request request;
        private final ApiCallback callback;
        private final ResendPolicy resendPolicy;
        /**
         * Set once the request has been rewritten to the alternate host. This caps failover at one
         * hop and tells onResponse to move the active host.
         */
        private boolean failedOver = false;

        PendingRequest(OkHttpClient okHttpClient, Request req, ApiCallback cb, ResendPolicy resendPolicy) {
            this.okHttpClient = okHttpClient;
            this.request = req;
            this.callback = cb;
            this.resendPolicy = resendPolicy;
        }

        /** Swap the request to the alternate host (same path + query). One-shot:
         *  returns false after we've already failed over once, and false if the
         *  URL has no alternate host. */
        private boolean switchToAlternateHost() {
            if (failedOver) return false;
            String full = request.url().toString();
            String alt = com.example.bits_conductor.util.ServerConfig.alternateFor(full);
            if (alt == null) return false;

            // Assumes the URL starts with this known-host prefix. Everything after it (path and
            // query) is appended to the alternate host.
            String primary = com.example.bits_conductor.util.ServerConfig.knownHostOf(full);
            HttpUrl parsed = HttpUrl.parse(alt + full.substring(primary.length()));
            if (parsed == null) return false;

            // Set only after the new URL parsed; otherwise the request is left unchanged.
            failedOver = true;
            request = request.newBuilder().url(parsed).build();
            return true;
        }

        void send() {
            // A resend calls send() again with the rewritten request. Because failedOver blocks a
            // second switch, each call makes at most two attempts, not counting OkHttp's own
            // connection retries.
            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override public void onFailure(Call call, IOException e) {
                    // Recorded even when the request is then resent.
                    if (e instanceof SocketTimeoutException) {
                        ConnectionQuality.recordTimeout();
                    }
                    // Resend on the alternate host when the policy allows it,
                    // or whenever the request never left the device.
                    boolean safeToResend =
                            resendPolicy == ResendPolicy.ANY_FAILURE
                            || (resendPolicy == ResendPolicy.BEFORE_SENT_ONLY
                                && failedBeforeSending(e))
                            || failedBeforeSending(e);
                    // switchToAlternateHost runs only when resending is allowed, so a disallowed
                    // failure never sets failedOver.
                    if (safeToResend && switchToAlternateHost()) {
                        send();
                        return;
                    }
                    // Reached when resending is disallowed or already used up; the caller gets
                    // httpStatus 0.
                    MAIN_HANDLER.post(() -> callback.onComplete(networkError()));
                }

                @Override public void onResponse(Call call, Response response) {
                    int code = response.code();
                    try {
                        // A missing body becomes "", which throws JSONException and takes the
                        // fallback path.
                        String raw = response.body() != null ? response.body().string() : "";
                        // Any JSON object is accepted. A missing success reads false, a missing
                        // message reads "", and null or non-object data becomes null.
                        JSONObject json = new JSONObject(raw);
                        ApiResult result = new ApiResult(
                                json.optBoolean("success", false),
                                json.optString("message", ""),
                                json.isNull("data") ? null : json.optJSONObject("data"),
                                code
                        );

                        // The alternate host answered: make it the active one.
                        if (failedOver) {
                            // Runs only when this attempt went to the alternate host, for any
                            // parsed reply, including success false.
                            ApiClient.failOverTo(
                                    com.example.bits_conductor.util.ServerConfig.knownHostOf(
                                            request.url().toString()));
                        }
                        MAIN_HANDLER.post(() -> callback.onComplete(result));
                    } catch (IOException | JSONException parseErr) {
                        // Server replied but not with the {success, message, data}
                        // envelope we expect (e.g. a proxy's HTML error page).
                        // Don't surface the body; show a generic message with
                        // the HTTP code.
                        boolean tryAlt = resendPolicy == ResendPolicy.ANY_FAILURE
                                || proxyNeverReachedApp(code);
                        // On a parse error, GETs always resend. Other policies resend only on
                        // proxy codes, where the app never saw the request.
                        if (tryAlt && switchToAlternateHost()) {
                            send();
                            return;
                        }
                        String msg = proxyNeverReachedApp(code)
                                ? "The server is temporarily unavailable (HTTP " + code
                                  + "). Please try again in a moment."
                                : "Unexpected response from the server (HTTP " + code + ").";
                        // The raw body is never shown. For example, a 502 yields "temporarily
                        // unavailable (HTTP 502)", while a 500 yields "Unexpected response".
                        ApiResult fallback = new ApiResult(false, msg, null, code);
                        MAIN_HANDLER.post(() -> callback.onComplete(fallback));
                    } finally {
                        // In finally, so the response is closed on every path, including the
                        // resend path.
                        response.close();
                    }
                }
            });
        }
    }

    /** Whether a failure means the request never reached the server: DNS,
     *  connect and routing errors, and timeouts during connect. Read / write
     *  timeouts after the connection is up are NOT included: on a POST that
     *  could mean the server already ran the query. */
    private static boolean failedBeforeSending(IOException e) {
        // DNS failure, refused connection and no route all fail before any bytes reach the server.
        if (e instanceof UnknownHostException
                || e instanceof ConnectException
                || e instanceof NoRouteToHostException) {
            return true;
        }
        String message = e.getMessage();
        // A timeout counts only if its message contains "connect", case-insensitively. A null
        // message is treated as a timeout after sending.
        return e instanceof SocketTimeoutException
                && message != null
                && message.toLowerCase(Locale.US).contains("connect");
    }

    private static ApiResult networkError() {
        return ApiResult.networkError(
                "Couldn't reach the server. Check the server address and your connection. ");
    }

    // ---------------------------------------------------------------------
    // Failover state
    // ---------------------------------------------------------------------

    /**
     * Makes {@code host} the active server. If it isn't the bootstrap host,
     * schedules a background re-probe so we switch back once the bootstrap
     * host recovers.
     */
    private static void failOverTo(String host) {
        // A URL with no known host gives null, and nothing changes.
        if (host == null) return;
        com.example.bits_conductor.util.ServerConfig.useFailover(host);
        // Only a non-bootstrap host starts the watch. It is posted because primaryWatchScheduled
        // is only read and written on the main thread.
        if (!host.equals(com.example.bits_conductor.util.ServerConfig.getBootstrapUrl())) {
            MAIN_HANDLER.post(ApiClient::schedulePrimaryCheck);
        }
    }

    /** One-shot "is the primary host back yet?" re-probe. Runs 30 s after it
     *  is scheduled, and is rescheduled while the primary is still down. Only
     *  reads the server config endpoint — never writes anything. */
    private static final long PRIMARY_CHECK_INTERVAL_MS = 30_000L;
    /**
     * Main-thread-only flag, so at most one delayed check is pending.
     */
    private static boolean primaryWatchScheduled = false;

    private static void schedulePrimaryCheck() {
        // Requests to schedule while a check is pending are dropped.
        if (primaryWatchScheduled) return;
        primaryWatchScheduled = true;
        MAIN_HANDLER.postDelayed(ApiClient::checkPrimary, PRIMARY_CHECK_INTERVAL_MS);
    }

    private static void checkPrimary() {
        // Cleared first so that a failure below can schedule the next check.
        primaryWatchScheduled = false;
        String bootstrap = com.example.bits_conductor.util.ServerConfig.getBootstrapUrl();
        // Already back on bootstrap — nothing to do.
        if (!com.example.bits_conductor.util.ServerConfig.isFailedOverFrom(bootstrap)) return;
        Request request = new Request.Builder()
                .url(bootstrap + "api/meta/serverConfig.php")
                .get()
                .build();
        fastClient().newCall(request).enqueue(new Callback() {
            @Override public void onFailure(Call call, IOException e) {
                // Try again on the next tick.
                MAIN_HANDLER.post(ApiClient::schedulePrimaryCheck);
            }
            @Override public void onResponse(Call call, Response response) {
                boolean ok;
                try {
                    // Recovery requires a 2xx with JSON success true. Anything else, including a
                    // parse error, counts as still down.
                    if (!response.isSuccessful() || response.body() == null) {
                        ok = false;
                    } else {
                        JSONObject json = new JSONObject(response.body().string());
                        ok = json.optBoolean("success", false);
                    }
                } catch (IOException | JSONException ignore) {
                    ok = false;
                } finally {
                    response.close();
                }
                if (ok) {
                    // Switches back to bootstrap; no further check is scheduled after this.
                    com.example.bits_conductor.util.ServerConfig.useFailover(bootstrap);
                } else {
                    // Tries again 30 s later.
                    MAIN_HANDLER.post(ApiClient::schedulePrimaryCheck);
                }
            }
        });
    }

    /** Edge / router status codes that mean the request NEVER reached the PHP
     *  app — it was answered at the proxy layer, so the server is, to that
     *  probe, effectively unreachable (and the error message must not be
     *  shown verbatim as if it were the app's own). */
    private static boolean proxyNeverReachedApp(int code) {
        // These codes also choose the "temporarily unavailable" message and allow a resend in
        // send().
        return code == 404 || code == 502 || code == 503
                || code == 521 || code == 522 || code == 523 || code == 530;
    }

    public interface ReachabilityCallback {
        void onResult(boolean reachable);
    }

    public interface PingCallback {
        /** @param durationMs round-trip in ms, or -1 if the site can't be reached. */
        void onResult(long durationMs);
    }
}
