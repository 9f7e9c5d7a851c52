package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Conductor app runtime configuration: server discovery.
 * <p>
 * Two hosts serve the same system under the same path: the bootstrap host
 * ({@link #getBootstrapUrl()}) and the fallback host ({@link #getFallbackUrl()}).
 * {@link #getBaseUrl(Context)} returns the session-scoped failover host if one is set
 * ({@link #useFailover}), else the saved resolved base URL, else the bootstrap host.
 */
public final class ServerConfig {

    private static final String PREFS = "bits_conductor_prefs";
    private static final String KEY_RESOLVED_BASE_URL = "resolved_server_base_url";

    /** Bootstrap host. */
    private static final String BOOTSTRAP_URL = "https://bootstrap-host.example/";

    /** Fallback host. */
    private static final String FALLBACK_URL = "https://fallback-host.example/";

    /** Session-scoped override after a runtime failover; lives only for the process. */
    private static volatile String failoverUrl;

    private ServerConfig() {}

    public static String getBootstrapUrl() {
        return ensureTrailingSlash(BOOTSTRAP_URL);
    }

    public static String getFallbackUrl() {
        return ensureTrailingSlash(FALLBACK_URL);
    }

    /**
     * Returns the other host for a URL on one known host. Returns null for null, unknown URLs, or
     * when both hosts are the same, since there is then no real alternate. The match is by prefix,
     * trailing slash included.
     */
    public static String alternateFor(String url) {
        String bootstrap = getBootstrapUrl();
        String fallback = getFallbackUrl();
        if (url == null || bootstrap.equals(fallback)) return null;
        if (url.startsWith(bootstrap)) return fallback;
        if (url.startsWith(fallback)) return bootstrap;
        return null;
    }

    /** Returns the known host the given URL lives on, or null if it isn't ours. */
    public static String knownHostOf(String url) {
        if (url == null) return null;
        // Bootstrap is checked first, so it wins if both hosts are equal.
        if (url.startsWith(getBootstrapUrl())) return getBootstrapUrl();
        if (url.startsWith(getFallbackUrl())) return getFallbackUrl();
        return null;
    }

    /** Pins this process to the given host. */
    public static void useFailover(String url) {
        // Not persisted and not validated; it is lost when the process dies.
        failoverUrl = url;
    }

    /** True when a failover host is set and it differs from {@code url}. */
    public static boolean isFailedOverFrom(String url) {
        // The volatile field is read once so the null check and the equals see the same value.
        String failover = failoverUrl;
        return failover != null && !failover.equals(url);
    }

    /** Drops the session override. */
    public static void clearFailover() {
        failoverUrl = null;
    }

    /**
     * The base URL, resolved in this order: the in-session failover host,
     * then the saved resolved base URL, then the bootstrap default.
     */
    public static String getBaseUrl(Context context) {
        String failover = failoverUrl;
        if (failover != null) {
            return failover;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String saved = prefs.getString(KEY_RESOLVED_BASE_URL, null);
        // An empty saved value is treated as absent.
        if (saved != null && !saved.isEmpty()) {
            return saved;
        }
        return getBootstrapUrl();
    }

    /** Persists the resolved base URL with a trailing slash. */
    public static void saveResolvedBaseUrl(Context context, String url) {
        if (url == null || url.isEmpty()) return;
        // Stores the same trailing-slash form as the built-in hosts, so prefix checks in
        // knownHostOf and alternateFor keep matching.
        String normalized = url.endsWith("/") ? url : url + "/";
        context.getApplicationContext()
                .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString(KEY_RESOLVED_BASE_URL, normalized)
                .apply();
    }

    private static String ensureTrailingSlash(String url) {
        if (url == null || url.isEmpty()) return url;
        return url.endsWith("/") ? url : url + "/";
    }
}
