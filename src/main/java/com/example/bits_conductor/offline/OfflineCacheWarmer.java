package com.example.bits_conductor.offline;

import android.content.Context;

import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.util.TokenStore;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/**
 * Refreshes {@link OfflineMetaCache} from the meta endpoints (terminals,
 * routeCoverage, passengerTypes, conductorFares, routeStops + faresByOrigin per
 * stop). Each endpoint is only written on success, so a partial warm leaves the
 * prior snapshot intact.
 */
public final class OfflineCacheWarmer {

    /** Throttle: don't re-warm within this window (avoids request storms on
     *  connectivity flapping). */
    private static final long MIN_INTERVAL_MS = 2 * 60 * 1000;
    /**
     * Wall-clock start time of the last warm. 0 means never, so the first call always warms.
     */
    private static volatile long lastWarmAtMs = 0;

    private OfflineCacheWarmer() {}

    /** Warm at most once per {@link #MIN_INTERVAL_MS}. */
    public static void warmOnReconnect(Context context) {
        // Returns without work if a warm started less than 2 minutes ago, whatever that warm's
        // outcome.
        if (System.currentTimeMillis() - lastWarmAtMs < MIN_INTERVAL_MS) return;
        warm(context);
    }

    /** Unconditional warm while online.
     *  Write-through happens only on success, so failures keep the old snapshot. */
    public static void warm(Context context) {
        Context ctx = context.getApplicationContext();
        if (!OfflineModeManager.isOnline()) return;
        // Stamped before any request and regardless of the result, so a warm in which every
        // request fails still blocks warmOnReconnect for the interval.
        lastWarmAtMs = System.currentTimeMillis();

        // The terminal, coverage, passenger-type, conductor-fare and route-stop requests are
        // issued together. Only the per-stop fare requests are chained.
        ApiClient.get(ctx, "api/meta/terminals.php", null, result -> {
            if (!result.success || result.data == null) return;
            JSONArray rows = result.data.optJSONArray("terminals");
            if (rows != null) OfflineMetaCache.saveTerminals(ctx, rows);
        });

        ApiClient.get(ctx, "api/meta/routeCoverage.php", null, result -> {
            if (!result.success || result.data == null) return;
            JSONArray rows = result.data.optJSONArray("coverage");
            if (rows != null) OfflineMetaCache.saveRouteCoverage(ctx, rows);
        });

        ApiClient.get(ctx, "api/meta/passengerTypes.php", null, result -> {
            if (!result.success || result.data == null) return;
            JSONArray rows = result.data.optJSONArray("passenger_types");
            if (rows != null) OfflineMetaCache.savePassengerTypes(ctx, rows);
        });

        // Conductor fares are skipped for terminal dispatchers.
        if (!TokenStore.isTerminalDispatcher(ctx)) {
            ApiClient.get(ctx, "api/meta/conductorFares.php", null, result -> {
                if (result.success && result.data != null) {
                    OfflineMetaCache.saveConductorFares(ctx, result.data.optJSONArray("fares"));
                }
            });
        }

        // Route stops first, then faresByOrigin for each stop, one request at a time.
        ApiClient.get(ctx, "api/meta/routeStops.php", null, result -> {
            if (!result.success || result.data == null) return;
            JSONArray stops = result.data.optJSONArray("stops");
            if (stops == null) return;
            OfflineMetaCache.saveRouteStops(ctx, stops);
            // The fare chain starts only after the stop list has been saved.
            warmFaresFrom(ctx, stops, 0);
        });
    }

    /** Sequential one-at-a-time warm: avoids a burst of N requests against
     *  the faresByOrigin endpoint. */
    private static void warmFaresFrom(Context context, JSONArray stops, int index) {
        if (index >= stops.length()) return;
        // Entries with no usable string are skipped without a request.
        final String origin = stops.optString(index, null);
        if (origin == null) {
            warmFaresFrom(context, stops, index + 1);
            return;
        }
        Map<String, String> q = new HashMap<>();
        q.put("origin", origin);
        ApiClient.get(context, "api/meta/faresByOrigin.php", q, result -> {
            if (result.success && result.data != null) {
                JSONArray fares = result.data.optJSONArray("fares");
                if (fares != null) OfflineMetaCache.saveFaresForOrigin(context, origin, fares);
            }
            // Advances after failures as well, so one bad origin does not stop the remaining
            // stops.
            warmFaresFrom(context, stops, index + 1);
        });
    }
}
