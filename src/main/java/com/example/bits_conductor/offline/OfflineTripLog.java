/*
 * Keeps a per-trip log of conductor work done offline, as one JSON array stored in app-private
 * shared preferences. Each record method finds or creates the trip's entry (matched by server trip
 * id, or by pending-trip id before one exists), sets counters or needs_* flags, and saves it while
 * pruning entries not updated for 30 days. onTripCreated, onOnTripSynced and onEndSynced clear
 * those flags as sync steps finish, and refreshStatuses recomputes PENDING or SYNCED, also
 * counting unfailed rows in the ticket and dispatch stores. Reads are filtered to the signed-in
 * user, and the storage-changing methods are synchronized so read-modify-write cycles do not
 * interleave.
 */
package com.example.bits_conductor.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.TokenStore;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Durable trip/ticket/dispatch records and sync-dependency flags.
 * Kept in shared preferences and retained for a bounded period.
 */
public final class OfflineTripLog {
    /**
     * Written by findOrCreate on every record call and recomputed by refreshStatuses; countPending
     * counts entries in this state.
     */
    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_SYNCED = "SYNCED";
    private static final String PREFS_NAME = "bits_conductor_offline_trip_log";
    private static final String KEY_ENTRIES = "entries";
    /**
     * 30 days is 2,592,000,000 ms, which exceeds the int maximum, so the long suffixes are needed
     * to avoid overflow.
     */
    private static final long RETENTION_MS = 30L * 24L * 60L * 60L * 1000L;

    private OfflineTripLog() {
    }

    public static synchronized void recordOfflineStart(Context context, JSONObject trip) {
        JSONObject entry = findOrCreate(context, trip);
        try {
            entry.put("started_offline", true);
            entry.put("needs_start", true);
        } catch (JSONException ignored) {
        }
        save(context, entry);
    }

    public static synchronized void recordOfflineTerminalReceipt(Context context, JSONObject trip) {
        JSONObject entry = findOrCreate(context, trip);
        try {
            entry.put("terminal_receipt_offline", true);
            entry.put("needs_on_trip", true);
        } catch (JSONException ignored) {
        }
        save(context, entry);
    }

    public static synchronized void recordOfflineTicket(Context context, JSONObject trip, int ticketCount, double totalAmount) {
        JSONObject entry = findOrCreate(context, trip);
        try {
            // Each call adds at least one ticket even if ticketCount is zero or negative: an entry
            // at 2 called with 0 becomes 3, while the amount is added unchanged.
            entry.put("ticket_count", entry.optInt("ticket_count", 0) + Math.max(1, ticketCount));
            entry.put("ticket_total", entry.optDouble("ticket_total", 0D) + totalAmount);
        } catch (JSONException ignored) {
        }
        save(context, entry);
    }

    public static synchronized void recordOfflineDispatch(Context context, JSONObject trip, double amount) {
        JSONObject entry = findOrCreate(context, trip);
        try {
            entry.put("dispatch_count", entry.optInt("dispatch_count", 0) + 1);
            entry.put("dispatch_total", entry.optDouble("dispatch_total", 0D) + amount);
        } catch (JSONException ignored) {
        }
        save(context, entry);
    }

    /**
     * The remitted amount is overwritten, not accumulated, so the last recorded end wins.
     */
    public static synchronized void recordOfflineEnd(Context context, JSONObject trip, double remittedAmount) {
        JSONObject entry = findOrCreate(context, trip);
        try {
            entry.put("ended_offline", true);
            entry.put("needs_end", true);
            entry.put("remitted_amount", remittedAmount);
            entry.put("ended_at_millis", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        save(context, entry);
    }

    /**
     * Gives the server id to entries still awaiting start that belong to the pending trip; the
     * array is rewritten even when no entry matched.
     */
    public static synchronized void onTripCreated(Context context, String pendingTripId, int tripId) {
        JSONArray entries = readEntries(context);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !entry.optBoolean("needs_start", false)
                    || !PendingTripStore.belongsToPendingTrip(entry, pendingTripId, 0)) continue;
            try {
                entry.put("trip_id", tripId);
                entry.put("needs_start", false);
            } catch (JSONException ignored) {
            }
        }
        writeEntries(context, entries);
    }

    public static synchronized void onOnTripSynced(Context context, int tripId) {
        clearFlag(context, tripId, "needs_on_trip");
    }

    public static synchronized void onEndSynced(Context context, int tripId) {
        clearFlag(context, tripId, "needs_end");
    }

    /**
     * An entry stays PENDING while any needs_* flag is set or any non-failed ticket or dispatch
     * row is linked to it; otherwise it becomes SYNCED.
     */
    public static synchronized void refreshStatuses(Context context) {
        JSONArray entries = readEntries(context);
        boolean changed = false;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            int tripId = entry.optInt("trip_id");
            String pendingTripId = PendingTripStore.pendingTripId(entry);
            int pendingRows = countPendingTickets(context, tripId, pendingTripId)
                    + countPendingDispatches(context, tripId, pendingTripId);
            // Failed tickets are looked up by trip id alone, so an entry whose server id is still
            // 0 is counted against id 0.
            int failed = OfflineTicketStore.countFailedForTrip(context, tripId);
            boolean pending = entry.optBoolean("needs_start", false)
                    || entry.optBoolean("needs_on_trip", false)
                    || entry.optBoolean("needs_end", false)
                    || pendingRows > 0;
            try {
                if (entry.optInt("failed_count", 0) != failed) {
                    entry.put("failed_count", failed);
                    changed = true;
                }
                String nextStatus = pending ? STATUS_PENDING : STATUS_SYNCED;
                if (!nextStatus.equals(entry.optString("status"))) {
                    entry.put("status", nextStatus);
                    // The sync time is stamped only when the status actually changes to SYNCED,
                    // and reset to 0 when it returns to PENDING.
                    entry.put("synced_at_millis", pending ? 0L : System.currentTimeMillis());
                    changed = true;
                }
            } catch (JSONException ignored) {
            }
        }
        // Skips the write when no entry changed, so a periodic refresh does not rewrite
        // preferences needlessly.
        if (changed) writeEntries(context, entries);
    }

    public static synchronized List<JSONObject> list(Context context) {
        int userId = TokenStore.getUserId(context);
        JSONArray entries = readEntries(context);
        List<JSONObject> ownedEntries = new ArrayList<>();
        // Walking backwards returns the newest entries first, since save appends new entries at
        // the end.
        for (int i = entries.length() - 1; i >= 0; i--) {
            JSONObject entry = entries.optJSONObject(i);
            // Entries with no owner read as 0 and only appear for a user id of 0.
            if (entry != null && entry.optInt("owner_user_id", 0) == userId) ownedEntries.add(entry);
        }
        return ownedEntries;
    }

    public static synchronized JSONObject get(Context context, String logId) {
        if (logId == null) return null;
        // Searches through list, so an entry belonging to another user is never returned.
        for (JSONObject entry : list(context)) {
            if (logId.equals(entry.optString("log_id"))) return entry;
        }
        return null;
    }

    public static String officialTripId(JSONObject entry) {
        int tripId = entry.optInt("trip_id", 0);
        // Null until onTripCreated has assigned a server id.
        if (tripId == 0) return null;
        return Formats.tripNumber(entry.optString("bus_number", ""), entry.optString("started_at", ""), tripId);
    }

    public static String offlineTripId(JSONObject entry) {
        // Example: trip id 1234567 gives 1234567 % 1,000,000 = 234567, shown as "234567"; id 42
        // gives "000042"; id 0 gives "PENDING".
        int tripId = entry.optInt("trip_id", 0);
        String tripDigits = tripId == 0
                ? "PENDING"
                : String.format(Locale.US, "%06d", tripId % 1_000_000);
        String code = entry.optString("offline_code", "");
        if (code.isEmpty()) {
            // Without a stored offline code, the log id hash is reduced to six digits; floorMod
            // keeps negative hashes non-negative, so a hash of -5 gives 999995.
            code = String.format(Locale.US, "%06d", Math.floorMod(entry.optString("log_id", "").hashCode(), 1_000_000));
        }
        return "TRIP-OFFLINE-" + tripDigits + "-" + code;
    }

    public static int pendingTicketsFor(Context context, JSONObject entry) {
        return countPendingTickets(context, entry.optInt("trip_id"), PendingTripStore.pendingTripId(entry));
    }

    public static int pendingDispatchesFor(Context context, JSONObject entry) {
        return countPendingDispatches(context, entry.optInt("trip_id"), PendingTripStore.pendingTripId(entry));
    }

    /**
     * Reads the stored status, so it is only as current as the last record call or
     * refreshStatuses.
     */
    public static synchronized int countPending(Context context) {
        int count = 0;
        for (JSONObject entry : list(context)) {
            if (STATUS_PENDING.equals(entry.optString("status"))) count++;
        }
        return count;
    }

    private static int countPendingTickets(Context context, int tripId, String pendingTripId) {
        int count = 0;
        for (JSONObject ticket : OfflineTicketStore.list(context)) {
            // Any ticket status other than FAILED counts as pending here.
            if (isForTrip(ticket, tripId, pendingTripId)
                    && !"FAILED".equals(ticket.optString("status"))) count++;
        }
        return count;
    }

    private static int countPendingDispatches(Context context, int tripId, String pendingTripId) {
        int count = 0;
        for (JSONObject dispatch : OfflineDispatchStore.list(context)) {
            if (isForTrip(dispatch, tripId, pendingTripId)
                    && !"FAILED".equals(dispatch.optString("status"))) count++;
        }
        return count;
    }

    /**
     * The item's trip id must match; when both ids are 0 and a pending-trip id is known, the item
     * must also belong to that pending trip.
     */
    private static boolean isForTrip(JSONObject item, int tripId, String pendingTripId) {
        return item.has("trip_id") && item.optInt("trip_id") == tripId
                && (tripId != 0 || pendingTripId.isEmpty()
                || PendingTripStore.belongsToPendingTrip(item, pendingTripId, tripId));
    }

    /**
     * Clears the flag on every entry with this trip id and rewrites the array even when none had
     * it set.
     */
    private static void clearFlag(Context context, int tripId, String flag) {
        JSONArray entries = readEntries(context);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || entry.optInt("trip_id") != tripId || !entry.optBoolean(flag, false)) continue;
            try {
                entry.put(flag, false);
            } catch (JSONException ignored) {
            }
        }
        writeEntries(context, entries);
    }

    /**
     * Does not persist anything; callers pass the result to save. The search runs newest first
     * and, for trips without a server id, reuses only entries still awaiting start that belong to
     * the same pending trip, so separate offline trips get separate entries.
     */
    private static JSONObject findOrCreate(Context context, JSONObject trip) {
        int tripId = trip != null ? trip.optInt("id", 0) : 0;
        String pendingTripId = PendingTripStore.pendingTripId(trip);
        JSONArray entries = readEntries(context);
        JSONObject found = null;
        for (int i = entries.length() - 1; i >= 0; i--) {
            JSONObject candidate = entries.optJSONObject(i);
            if (candidate == null || candidate.optInt("trip_id") != tripId) continue;
            if (tripId != 0 || candidate.optBoolean("needs_start", false)) {
                if (tripId != 0 || pendingTripId.isEmpty()
                        || PendingTripStore.belongsToPendingTrip(candidate, pendingTripId, tripId)) {
                    found = candidate;
                    break;
                }
            }
        }
        try {
            if (found == null) {
                found = new JSONObject();
                // The random log id is the key save uses to replace an entry rather than append a
                // duplicate.
                found.put("log_id", UUID.randomUUID().toString());
                found.put("trip_id", tripId);
                found.put("owner_user_id", TokenStore.getUserId(context));
                found.put("created_at_millis", System.currentTimeMillis());
            }
            // The pending-trip id is set once and never overwritten by later calls.
            if (!pendingTripId.isEmpty() && PendingTripStore.pendingTripId(found).isEmpty()) {
                found.put("pending_trip_id", pendingTripId);
            }
            if (trip != null) {
                copyIfPresent(trip, found, "bus_number");
                copyIfPresent(trip, found, "driver_name");
                copyIfPresent(trip, found, "origin");
                copyIfPresent(trip, found, "coverage_origin");
                copyIfPresent(trip, found, "coverage_destination");
                copyIfPresent(trip, found, "destination_label");
                copyIfPresent(trip, found, "started_at");
                // The offline code is taken from the first trip that supplies one, keeping the
                // displayed offline id stable.
                if (found.optString("offline_code", "").isEmpty()) copyIfPresent(trip, found, "offline_code");
            }
            // Falls back to the login driver and bus when the trip supplied none.
            if (found.optString("driver_name", "").isEmpty()) found.put("driver_name", TokenStore.getLoginDriverName(context));
            if (found.optString("bus_number", "").isEmpty()) found.put("bus_number", TokenStore.getLoginBusNumber(context));
            // Any new record forces the entry back to PENDING until refreshStatuses confirms it is
            // synced, and the fresh update time keeps it inside the retention window.
            found.put("status", STATUS_PENDING);
            found.put("synced_at_millis", 0);
            found.put("updated_at_millis", System.currentTimeMillis());
        } catch (JSONException ignored) {
        }
        return found;
    }

    private static void copyIfPresent(JSONObject source, JSONObject target, String key) throws JSONException {
        String value = source.optString(key, "");
        // Skips empty values and the literal text "null", so missing trip fields never overwrite
        // stored ones.
        if (!value.isEmpty() && !"null".equals(value)) target.put(key, value);
    }

    /**
     * Replaces the entry with the same log id in place, keeping its position, and appends it if
     * absent. Other entries last updated before the retention cutoff are dropped, including any
     * without an update time, which reads as 0.
     */
    private static void save(Context context, JSONObject logEntry) {
        JSONArray entries = readEntries(context);
        long oldestAllowed = System.currentTimeMillis() - RETENTION_MS;
        JSONArray next = new JSONArray();
        boolean replaced = false;
        String logId = logEntry.optString("log_id");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            if (logId.equals(entry.optString("log_id"))) {
                next.put(logEntry);
                replaced = true;
            } else if (entry.optLong("updated_at_millis", 0L) >= oldestAllowed) {
                next.put(entry);
            }
        }
        if (!replaced) next.put(logEntry);
        writeEntries(context, next);
    }

    private static JSONArray readEntries(Context context) {
        String raw = prefs(context).getString(KEY_ENTRIES, null);
        // A missing value or one that fails to parse yields an empty log, and the next write
        // overwrites the stored text.
        if (raw == null) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    private static void writeEntries(Context context, JSONArray entries) {
        // apply updates the in-memory preferences at once and writes to disk asynchronously.
        prefs(context).edit().putString(KEY_ENTRIES, entries.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // The application context gives every caller the same preferences file, whatever Context
        // it passes.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
