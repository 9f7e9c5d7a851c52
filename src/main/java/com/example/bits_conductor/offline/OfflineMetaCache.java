/*
 * Keeps reference data and the active trip as JSON text in one private SharedPreferences file, so
 * screens can read them without a connection. Each save turns its value into a string under a
 * fixed key, and each read parses it back. A read returns null when nothing is stored or the text
 * does not parse, so callers must treat null as "no cache". Conductor fares are stamped with the
 * current user id and rejected on read for any other user. Per-origin fares live under prefixed
 * keys, and mergeFaresForOrigin folds new rows into them. The active trip gets login values filled
 * in before it is written.
 */
package com.example.bits_conductor.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.bits_conductor.util.TokenStore;

import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineMetaCache {
    private static final String PREFS_NAME = "bits_conductor_offline_meta";
    private static final String KEY_PASSENGER_TYPES = "passenger_types";
    private static final String KEY_TERMINALS = "terminals";
    private static final String KEY_ROUTE_STOPS = "route_stops";
    private static final String KEY_ROUTE_COVERAGE = "route_coverage";
    private static final String KEY_CONDUCTOR_FARES = "conductor_fares";
    private static final String KEY_ACTIVE_TRIP = "active_trip";
    /**
     * The origin is appended as-is, so "North" becomes "fares_North" and a null origin becomes
     * "fares_null" through string concatenation.
     */
    private static final String FARES_KEY_PREFIX = "fares_";

    private OfflineMetaCache() {
    }

    public static void saveActiveTrip(Context context, JSONObject data) {
        writeObject(context, KEY_ACTIVE_TRIP, withLoginFallbacks(context, data));
    }

    /**
     * Works on a copy made by printing and reparsing data, so the caller's object is left
     * untouched. Fills driver_name, driver_id and bus_id from the stored login only where the trip
     * lacks a usable value and the login value is non-empty or positive. For example,
     * {"driver_id":0,"bus_id":12} with login driver 7 becomes driver_id 7, and bus_id stays 12.
     */
    private static JSONObject withLoginFallbacks(Context context, JSONObject data) {
        try {
            JSONObject obj = new JSONObject(data.toString());
            // The isNull check catches an explicit JSON null, which optString reports as the text
            // "null" rather than as empty.
            if (obj.optString("driver_name", "").isEmpty() || obj.isNull("driver_name")) {
                String name = TokenStore.getLoginDriverName(context);
                if (!name.isEmpty()) {
                    obj.put("driver_name", name);
                }
            }
            if (obj.optInt("driver_id", 0) <= 0 && TokenStore.getLoginDriverId(context) > 0) {
                obj.put("driver_id", TokenStore.getLoginDriverId(context));
            }
            if (obj.optInt("bus_id", 0) <= 0 && TokenStore.getLoginBusId(context) > 0) {
                obj.put("bus_id", TokenStore.getLoginBusId(context));
            }
            return obj;
        } catch (JSONException ignored) {
            // If the copy cannot be made, the input is stored without fallbacks.
            return data;
        }
    }

    public static JSONObject readActiveTrip(Context context) {
        return readObject(context, KEY_ACTIVE_TRIP);
    }

    public static void clearActiveTrip(Context context) {
        // Only the trip key is removed; the cached reference lists stay in place.
        prefs(context).edit().remove(KEY_ACTIVE_TRIP).apply();
    }

    public static void savePassengerTypes(Context context, JSONArray types) {
        writeArray(context, KEY_PASSENGER_TYPES, types);
    }

    public static JSONArray readPassengerTypes(Context context) {
        return readArray(context, KEY_PASSENGER_TYPES);
    }

    public static void saveTerminals(Context context, JSONArray terminals) {
        writeArray(context, KEY_TERMINALS, terminals);
    }

    public static JSONArray readTerminals(Context context) {
        return readArray(context, KEY_TERMINALS);
    }

    public static void saveRouteStops(Context context, JSONArray routes) {
        writeArray(context, KEY_ROUTE_STOPS, routes);
    }

    public static JSONArray readRouteStops(Context context) {
        return readArray(context, KEY_ROUTE_STOPS);
    }

    public static void saveRouteCoverage(Context context, JSONArray routes) {
        writeArray(context, KEY_ROUTE_COVERAGE, routes);
    }

    public static JSONArray readRouteCoverage(Context context) {
        return readArray(context, KEY_ROUTE_COVERAGE);
    }

    public static void saveConductorFares(Context context, JSONArray fares) {
        // A null list leaves the previously cached fares in place.
        if (fares == null) {
            return;
        }
        JSONObject wrapped = new JSONObject();
        try {
            // The user id stored beside the list lets readConductorFares reject fares cached under
            // another sign-in.
            wrapped.put("user_id", TokenStore.getUserId(context));
            wrapped.put("fares", fares);
        } catch (JSONException e) {
            return;
        }
        prefs(context).edit()
            .putString(KEY_CONDUCTOR_FARES, wrapped.toString())
            .apply();
    }

    public static JSONArray readConductorFares(Context context) {
        String raw = prefs(context).getString(KEY_CONDUCTOR_FARES, null);
        if (raw == null) {
            return null;
        }
        try {
            JSONObject wrapped = new JSONObject(raw);
            // An absent user_id reads as -1, so the cache only survives if getUserId also returns
            // -1.
            int cachedUser = wrapped.optInt("user_id", -1);
            if (cachedUser != TokenStore.getUserId(context)) {
                return null;
            }
            // Null if "fares" is missing or is not an array.
            return wrapped.optJSONArray("fares");
        } catch (JSONException e) {
            return null;
        }
    }

    public static void saveFaresForOrigin(Context context, String origin, JSONArray fares) {
        writeArray(context, fareKey(origin), fares);
    }

    /**
     * Merges newly downloaded fares into the cached origin list, keyed by route id
     * or destination; incoming entries replace cached ones with the same key.
     */
    public static synchronized void mergeFaresForOrigin(Context context, String origin, JSONArray incoming) {
        // With nothing cached, or cached text that fails to parse, the incoming list is written
        // as-is without removing duplicates.
        JSONArray existing = readFaresForOrigin(context, origin);
        if (existing == null) {
            saveFaresForOrigin(context, origin, incoming);
            return;
        }
        // Existing rows go in first and incoming rows then overwrite by key. LinkedHashMap keeps
        // the first insertion position, so a replaced row keeps its place and new keys are
        // appended. For example, cached [r5, dA] merged with [r5', dB] gives [r5', dA, dB].
        // Elements that are not objects are dropped.
        LinkedHashMap<String, JSONObject> merged = new LinkedHashMap<>();
        for (int i = 0; i < existing.length(); i++) {
            JSONObject row = existing.optJSONObject(i);
            if (row != null) {
                merged.put(fareEntryKey(row), row);
            }
        }
        for (int j = 0; j < incoming.length(); j++) {
            JSONObject row = incoming.optJSONObject(j);
            if (row != null) {
                merged.put(fareEntryKey(row), row);
            }
        }
        JSONArray out = new JSONArray();
        for (JSONObject row : merged.values()) {
            out.put(row);
        }
        saveFaresForOrigin(context, origin, out);
    }

    /**
     * The "r" and "d" prefixes keep route 12 apart from a destination named "12". Rows with no
     * positive route_id and no destination all share the key "d" and collapse into one.
     */
    private static String fareEntryKey(JSONObject row) {
        int routeId = row.optInt("route_id", 0);
        return routeId > 0 ? "r" + routeId : "d" + row.optString("destination");
    }

    public static JSONArray readFaresForOrigin(Context context, String origin) {
        return readArray(context, fareKey(origin));
    }

    private static String fareKey(String origin) {
        return FARES_KEY_PREFIX + origin;
    }

    /**
     * apply() updates the in-memory preferences at once and writes to disk in the background, so a
     * read right after a save already sees the new value.
     */
    private static void writeArray(Context context, String key, JSONArray array) {
        prefs(context).edit().putString(key, array.toString()).apply();
    }

    private static JSONArray readArray(Context context, String key) {
        String raw = prefs(context).getString(key, null);
        if (raw == null) {
            return null;
        }
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    private static void writeObject(Context context, String key, JSONObject object) {
        prefs(context).edit().putString(key, object.toString()).apply();
    }

    private static JSONObject readObject(Context context, String key) {
        String raw = prefs(context).getString(key, null);
        if (raw == null) {
            return null;
        }
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * Uses the application context, so any Context passed in opens the same file.
     */
    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
