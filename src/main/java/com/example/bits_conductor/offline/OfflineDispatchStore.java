package com.example.bits_conductor.offline;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Persistent FIFO queue for terminal-dispatch rows submitted while offline,
 * stored as a JSON array under a single SharedPreferences key.
 *
 * A row is removed once its replay succeeds; rows rejected by the server are
 * kept with status FAILED and an error_message.
 */
public final class OfflineDispatchStore {

    /**
     * The whole queue is one JSON string, and every operation reads and rewrites all of it.
     */
    private static final String PREFS_NAME = "bits_conductor_offline_dispatches";
    private static final String KEY_QUEUE = "queue";
    public static final String STATUS_FAILED = "FAILED";

    /** A dispatch stays PENDING while it sits in this queue; it is written
     *  explicitly only when a FAILED row is put back for a retry. */
    public static final String STATUS_PENDING = "PENDING";

    private OfflineDispatchStore() {}

    /**
     * Synchronized so concurrent read-modify-write calls cannot drop each other's rows. The
     * caller's params object is modified by the stamp.
     */
    public static synchronized void enqueue(Context context, JSONObject params) {
        // Stamp the pending trip id so the row can be matched to its trip
        // once the trip gets a server id.
        PendingTripStore.stampPendingTripId(context, params);
        // Stored after stamping, so the saved row carries the pending trip id.
        JSONArray queue = readQueue(context);
        queue.put(params);
        writeQueue(context, queue);
    }

    public static synchronized List<JSONObject> list(Context context) {
        JSONArray queue = readQueue(context);
        List<JSONObject> result = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null) result.add(item);
        }
        return result;
    }

    /** True while this dispatch's trip has no server trip id yet. */
    public static boolean isAwaitingTrip(JSONObject params) {
        // Awaiting only when trip_id is present and reads as 0. A row with no trip_id key is not
        // awaiting and syncs without one.
        return params.has("trip_id") && params.optInt("trip_id", 0) == 0;
    }

    /** Set the server trip id on every row belonging to the given pending trip. */
    public static synchronized void reassignTripId(Context context, String pendingTripId,
                                                   int fallbackTripId, int realTripId) {
        JSONArray queue = readQueue(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item == null || !PendingTripStore.belongsToPendingTrip(item, pendingTripId, fallbackTripId)) {
                continue;
            }
            // Edits the parsed copy only; the writeQueue call below persists it.
            try { item.put("trip_id", realTripId); }
            catch (JSONException ignored) {}
        }
        // Rewritten even when no row matched.
        writeQueue(context, queue);
    }

    public static synchronized void remove(Context context, String clientUuid) {
        JSONArray queue = readQueue(context);
        JSONArray remaining = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item == null) continue;
            // Drops every row with this client_uuid, duplicates included. Entries that are not
            // objects are also lost on rewrite.
            if (clientUuid.equals(item.optString("client_uuid"))) continue;
            remaining.put(item);
        }
        writeQueue(context, remaining);
    }

    /** Marks a dispatch FAILED and records its error_message. */
    public static synchronized void markFailed(Context context, String clientUuid, String errorMessage) {
        JSONArray queue = readQueue(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            // Every row with this client_uuid is marked, and an existing error_message is
            // replaced.
            if (item == null || !clientUuid.equals(item.optString("client_uuid"))) continue;
            try {
                item.put("status", STATUS_FAILED);
                item.put("error_message", errorMessage);
            } catch (JSONException ignored) {}
        }
        writeQueue(context, queue);
    }

    /** Puts every FAILED dispatch back to PENDING, so the next sync run sends it again. */
    public static synchronized void retryFailed(Context context) {
        JSONArray queue = readQueue(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item == null || !STATUS_FAILED.equals(item.optString("status"))) continue;
            try { item.put("status", STATUS_PENDING); }
            catch (JSONException ignored) {}
        }
        writeQueue(context, queue);
    }

    public static synchronized int countPending(Context context) {
        int count = 0;
        for (JSONObject item : list(context)) {
            // A missing status or any status other than FAILED counts as pending.
            if (STATUS_FAILED.equals(item.optString("status"))) continue;
            count++;
        }
        return count;
    }

    public static synchronized int countFailed(Context context) {
        int count = 0;
        for (JSONObject item : list(context)) {
            if (STATUS_FAILED.equals(item.optString("status"))) count++;
        }
        return count;
    }

    private static JSONArray readQueue(Context context) {
        String raw = prefs(context).getString(KEY_QUEUE, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void writeQueue(Context context, JSONArray queue) {
        // apply() updates the in-memory preferences at once, so the next readQueue sees this write
        // before it reaches disk.
        prefs(context).edit().putString(KEY_QUEUE, queue.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
