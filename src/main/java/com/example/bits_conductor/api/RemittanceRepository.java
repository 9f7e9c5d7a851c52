/*
 * Fetches the remitted and unremitted trip lists as two separate requests and hands both to one
 * callback once the second reply arrives. A shared counter starting at two tracks outstanding
 * requests. A failed request, or one without a "trips" array, yields an empty list, so the
 * callback never receives null.
 */
package com.example.bits_conductor.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

/** Loads remitted/unremitted trip lists. */
public final class RemittanceRepository {

    private RemittanceRepository() { }

    /** Loads both statuses in parallel; the callback receives (remitted, unremitted) once both finish. */
    public static void loadBothStatuses(Context context, Callback callback) {
        JSONArray[] results = new JSONArray[2];
        // Whichever reply drops this to zero passes its own list plus the one stored by the other,
        // so the callback runs once, whichever request finishes first.
        int[] pending = {2};
        loadStatus(context, "remitted", trips -> {
            results[0] = trips;
            pending[0]--;
            if (pending[0] == 0) callback.onLoaded(trips, results[1]);
        });
        loadStatus(context, "unremitted", trips -> {
            results[1] = trips;
            pending[0]--;
            if (pending[0] == 0) callback.onLoaded(results[0], trips);
        });
    }

    private static void loadStatus(Context context, String status, SingleCallback callback) {
        Map<String, String> query = new HashMap<>();
        query.put("status", status);
        ApiClient.get(context, "api/trips/remittanceList.php", query, result -> {
            JSONArray trips = (result.success && result.data != null)
                    ? result.data.optJSONArray("trips") : null;
            callback.onLoaded(trips != null ? trips : new JSONArray());
        });
    }

    public interface Callback {
        void onLoaded(JSONArray remittedTrips, JSONArray unremittedTrips);
    }

    private interface SingleCallback {
        void onLoaded(JSONArray trips);
    }
}
