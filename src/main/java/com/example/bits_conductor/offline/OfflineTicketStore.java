/*
 * Keeps the queue of offline ticket sales as one JSON array string in SharedPreferences and tracks
 * each sale by its client_uuid. Each public method that reads or changes the queue is synchronized
 * on the class and reads, changes and writes back the whole array. That way calls within the
 * process do not lose each other's edits. A new sale goes through
 * PendingTripStore.stampPendingTripId before it is appended. It counts as waiting while trip_id is
 * 0 and gets a real id through reassignTripId. Sync code then marks it SYNCING, PENDING with a
 * higher retry count, or FAILED, and removes it once the server accepts it.
 */
package com.example.bits_conductor.offline;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OfflineTicketStore {
    private static final String PREFS_NAME = "bits_conductor_offline_tickets";
    private static final String KEY_QUEUE = "queue";

    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_SYNCING = "SYNCING";
    public static final String STATUS_FAILED = "FAILED";

    private OfflineTicketStore() {
    }

    public static synchronized void enqueue(Context context, JSONObject ticket) {
        // Stamping happens before the write, so the stored row already carries the pending trip
        // link.
        PendingTripStore.stampPendingTripId(context, ticket);
        JSONArray queue = readQueue(context);
        queue.put(ticket);
        writeQueue(context, queue);
    }

    public static synchronized List<JSONObject> list(Context context) {
        JSONArray queue = readQueue(context);
        List<JSONObject> items = new ArrayList<>();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Drops every row with this client_uuid; elements that are not objects are dropped as well.
     */
    public static synchronized void remove(Context context, String clientUuid) {
        JSONArray queue = readQueue(context);
        JSONArray filtered = new JSONArray();
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && !clientUuid.equals(item.optString("client_uuid"))) {
                filtered.put(item);
            }
        }
        writeQueue(context, filtered);
    }

    public static synchronized void markFailed(Context context, String clientUuid, String error) {
        updateStatus(context, clientUuid, STATUS_FAILED, error, true);
    }

    public static synchronized void markSyncing(Context context, String clientUuid) {
        updateStatus(context, clientUuid, STATUS_SYNCING, null, false);
    }

    public static synchronized void markRetry(Context context, String clientUuid, String error) {
        updateStatus(context, clientUuid, STATUS_PENDING, error, true);
    }

    /**
     * Changes every row that matches. The error is written only when non-null, so markSyncing
     * keeps the previous error_message. markRetry and markFailed both add one to retry_count; for
     * example, 2 becomes 3. It is not synchronized itself but is only called from synchronized
     * methods.
     */
    private static void updateStatus(Context context, String clientUuid, String status, String error, boolean incrementRetry) {
        JSONArray queue = readQueue(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && clientUuid.equals(item.optString("client_uuid"))) {
                try {
                    item.put("status", status);
                    if (error != null) {
                        item.put("error_message", error);
                    }
                    if (incrementRetry) {
                        item.put("retry_count", item.optInt("retry_count", 0) + 1);
                    }
                } catch (JSONException ignored) {
                }
            }
        }
        writeQueue(context, queue);
    }

    /** Attached, non-failed sales recorded before {@code cutoffMillis}. */
    public static synchronized int countQueuedBefore(Context context, long cutoffMillis) {
        // The test is strictly before: with a cutoff of 1000, a sale at 999 counts and one at 1000
        // does not, matching the syncer's ">= cutoff" skip. A missing created_at reads as 0 and
        // counts for any positive cutoff.
        int count = 0;
        for (JSONObject ticket : list(context)) {
            if (isAwaitingTrip(ticket) || STATUS_FAILED.equals(ticket.optString("status"))) {
                continue;
            }
            if (ticket.optLong("created_at", 0) < cutoffMillis) {
                count++;
            }
        }
        return count;
    }

    /** Sales without a trip id (trip_id == 0) wait for their trip to sync. */
    public static boolean isAwaitingTrip(JSONObject ticket) {
        // A missing trip_id also reads as 0, so such sales count as waiting.
        return ticket.optInt("trip_id", 0) == 0;
    }

    /**
     * Only trip_id is rewritten; status, error and retry count stay as they were.
     */
    public static synchronized void reassignTripId(Context context, String pendingTripId, int fallbackTripId, int realTripId) {
        JSONArray queue = readQueue(context);
        for (int i = 0; i < queue.length(); i++) {
            JSONObject item = queue.optJSONObject(i);
            if (item != null && PendingTripStore.belongsToPendingTrip(item, pendingTripId, fallbackTripId)) {
                try {
                    item.put("trip_id", realTripId);
                } catch (JSONException ignored) {
                }
            }
        }
        writeQueue(context, queue);
    }

    public static synchronized int countPendingForTrip(Context context, int tripId) {
        int count = 0;
        for (JSONObject ticket : list(context)) {
            // optInt defaults to 0, so asking for trip 0 counts the sales still waiting for their
            // trip. SYNCING rows count as pending.
            if (ticket.optInt("trip_id") == tripId && !STATUS_FAILED.equals(ticket.optString("status"))) {
                count++;
            }
        }
        return count;
    }

    public static synchronized int countFailedForTrip(Context context, int tripId) {
        int count = 0;
        for (JSONObject ticket : list(context)) {
            if (ticket.optInt("trip_id") == tripId && STATUS_FAILED.equals(ticket.optString("status"))) {
                count++;
            }
        }
        return count;
    }

    private static JSONArray readQueue(Context context) {
        // Missing or unparseable text gives an empty queue, and the next write replaces the stored
        // text.
        String raw = prefs(context).getString(KEY_QUEUE, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void writeQueue(Context context, JSONArray queue) {
        prefs(context).edit().putString(KEY_QUEUE, queue.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
