/*
 * Keeps one current trip and a backlog of ended but unsynced trips as JSON strings in private
 * SharedPreferences, so a conductor can start, run and end trips offline. A trip enters the
 * current slot through createPendingStart for an offline start or adoptRealTrip for a server trip,
 * and both first move an ended current trip to the backlog. Each mutator reads the trip, edits
 * fields and saves it again; read adds a computed elapsed_seconds that mutators strip before
 * saving. The sync-head helpers treat backlog entry 0 as the head of the queue and the current
 * trip as the head only when the backlog is empty, so a syncer reads the head, records its id,
 * receipt or retry state, then clears it. A pending id and a six-digit offline code tie rows to a
 * trip before it has a server id.
 */
package com.example.bits_conductor.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.TokenStore;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PendingTripStore {

    /**
     * KEY_TRIP holds the current trip and KEY_BACKLOG holds the archived trips, both inside this
     * one preferences file.
     */
    private static final String PREFS_NAME = "bits_conductor_pending_trip";
    private static final String KEY_TRIP = "trip";
    private static final String KEY_BACKLOG = "backlog"; // JSONArray of ended trips not yet synced

    public static final String KEY_PENDING_TRIP_ID = "pending_trip_id";
    public static final String KEY_OFFLINE_CODE = "offline_code";
    /**
     * A trip whose "id" is still 0 has not received its server id; 0 is also the fallback whenever
     * "id" or "trip_id" is missing.
     */
    public static final int LOCAL_TRIP_ID = 0;
    public static final int MAX_UNSYNCED_TRIPS = 3;

    public static final String MODE_VIA_PICKUP = "VIA_PICKUP";
    public static final String MODE_VIA_TERMINAL = "VIA_TERMINAL";
    public static final String TRIP_ACTIVE = "ACTIVE";
    public static final String TRIP_COMPLETED = "COMPLETED";
    public static final String RECEIPT_NOT_PRINTED = "NOT_PRINTED";
    public static final String RECEIPT_PRINTED = "PRINTED";
    public static final String SYNC_PENDING = "PENDING";


    private PendingTripStore() {}

    private static String newPendingTripId() {
        // The "PT-" prefix is what pendingTripNumber strips before building the display number.
        return "PT-" + UUID.randomUUID();
    }

    private static String newOfflineCode() {
        // nextInt(1_000_000) yields 0 to 999999, and %06d zero-pads it, so 4217 becomes "004217"
        // and the code always has six digits.
        return String.format(Locale.US, "%06d", new SecureRandom().nextInt(1_000_000));
    }


    /** Offline id of the trip, falling back to local_trip_id. */
    public static String pendingTripId(JSONObject trip) {
        // An empty result means "no pending id" to every caller in this class.
        if (trip == null) return "";
        String id = trip.optString(KEY_PENDING_TRIP_ID, "");
        if (!id.isEmpty()) return id;
        return trip.optString("local_trip_id", "");
    }

    /** Pending id of the stored trip when its id matches tripId, otherwise empty. */
    public static String pendingTripIdFor(Context context, int tripId) {
        JSONObject current = read(context);
        // A trip whose start has not synced still has id 0, so it matches only when tripId is 0.
        return current != null && current.optInt("id", LOCAL_TRIP_ID) == tripId ? pendingTripId(current) : "";
    }

    public static void stampPendingTripId(Context context, JSONObject trip) {
        // Rows that already carry a pending id are left unchanged, so stamping twice has no
        // effect.
        if (trip == null || !pendingTripId(trip).isEmpty()) return;
        // The row's trip_id is matched against the current trip's id to find the pending id it
        // should carry.
        String id = pendingTripIdFor(context, trip.optInt("trip_id", LOCAL_TRIP_ID));
        if (!id.isEmpty()) {
            try { trip.put(KEY_PENDING_TRIP_ID, id); } catch (JSONException ignored) {}
        } else if (trip.optInt("trip_id", LOCAL_TRIP_ID) == LOCAL_TRIP_ID) {
            // No trip waits for its id, so a row keyed to 0 comes from a screen opened before its
            // trip start synced: it takes the id the trip has now, or it would wait forever.
            JSONObject current = read(context);
            // When no current trip is stored, the active trip cached by OfflineMetaCache supplies
            // the id instead.
            if (current == null) current = OfflineMetaCache.readActiveTrip(context);
            int realId = current != null ? current.optInt("id", LOCAL_TRIP_ID) : LOCAL_TRIP_ID;
            // trip_id is only rewritten when a nonzero id is found; otherwise the row keeps 0.
            if (realId != LOCAL_TRIP_ID) {
                try { trip.put("trip_id", realId); } catch (JSONException ignored) {}
            }
        }
    }

    public static boolean belongsToPendingTrip(JSONObject trip, String pendingId, int tripId) {
        if (trip == null) return false;
        String id = pendingTripId(trip);
        // A row with a pending id matches only by that id, so a row from an earlier trip cannot
        // match a later trip that reuses the same trip_id.
        if (!id.isEmpty()) return id.equals(pendingId);
        // The has check stops a row with no trip_id from matching tripId 0 through optInt's
        // default.
        return trip.has("trip_id") && trip.optInt("trip_id") == tripId;
    }

    /**
     * For example, a pending id of "PT-1a2b3c4d-…" gives the tail "1a2b3c4d…" with dashes removed,
     * and the first 8 characters uppercased produce "TRIP-PENDING-1A2B3C4D".
     */
    public static String pendingTripNumber(JSONObject trip) {
        String id = pendingTripId(trip);
        String tail = id.startsWith("PT-") ? id.substring(3) : id;
        tail = tail.replace("-", "");
        if (tail.isEmpty()) return "TRIP-PENDING";
        return "TRIP-PENDING-" + tail.substring(0, Math.min(8, tail.length())).toUpperCase(Locale.US);
    }

    /**
     * Record that this conductor started a trip while offline. The trip keeps the
     * local id until the queued start syncs and the real trip id is known.
     */
    public static void createPendingStart(Context context,
                                          int driverId,
                                          String driverName,
                                          String originLabel,
                                          String coverageOrigin,
                                          String coverageDestination,
                                          String destinationLabel,
                                          int busId,
                                          String busNumber,
                                          String status,
                                          boolean boardingPickup) {
        // An ended but unsynced current trip moves to the backlog before the
        // new trip takes the current slot.
        archiveCurrentIfEnded(context);

        JSONObject trip = new JSONObject();
        try {
            // The id stays 0 until updateId or updateSyncHeadId writes the server id and clears
            // pending_start.
            trip.put("id", LOCAL_TRIP_ID);
            trip.put("driver_id", driverId);
            trip.put("driver_name", driverName);
            trip.put("origin", originLabel);
            trip.put("coverage_origin", coverageOrigin);
            trip.put("coverage_destination", coverageDestination);
            trip.put("destination_label", destinationLabel);
            trip.put("bus_id", busId);
            trip.put("bus_number", busNumber);
            trip.put("status", status);
            if (boardingPickup) trip.put("boarding", "Pickup");
            trip.put("started_at", Formats.nowStamp("yyyy-MM-dd HH:mm:ss"));
            // started_at_millis is the base that read uses to compute elapsed_seconds.
            trip.put("started_at_millis", System.currentTimeMillis());
            trip.put("pending_start", true);
            String pendingTripId = newPendingTripId();
            // The same pending id is written under both keys, so pendingTripId resolves it
            // whichever key a reader looks at.
            trip.put(KEY_PENDING_TRIP_ID, pendingTripId);
            trip.put(KEY_OFFLINE_CODE, newOfflineCode());
            trip.put("local_trip_id", pendingTripId);
            trip.put("conductor_id", TokenStore.getUserId(context));
            trip.put("created_at", Formats.nowStamp("yyyy-MM-dd HH:mm:ss"));
            // initState reads status and started_at, so it must run after those fields are set.
            initState(trip);
            stampOwner(context, trip);
        } catch (JSONException ignored) {
        }
        // save runs after the catch, so whatever fields were set before an exception are still
        // stored.
        save(context, trip);
    }

    /** Fill in the trip-tracker state fields from the trip's status. */
    private static void initState(JSONObject trip) throws JSONException {
        // A trip that starts as "OnTrip" is treated as already past the terminal: pickup mode,
        // with its terminal receipt counted as printed.
        boolean pickup = "OnTrip".equals(trip.optString("status"));
        trip.put("trip_status", TRIP_ACTIVE);
        trip.put("trip_mode", pickup ? MODE_VIA_PICKUP : MODE_VIA_TERMINAL);
        trip.put("terminal_receipt_status", pickup ? RECEIPT_PRINTED : RECEIPT_NOT_PRINTED);
        // The isNull check keeps a JSON null departed_at from being read as text, so it becomes
        // empty and started_at is used instead.
        String departureStamp = trip.isNull("departed_at") ? "" : trip.optString("departed_at", "");
        // An existing terminal_receipt_at, for example on an adopted server trip, is kept rather
        // than overwritten.
        if (pickup && trip.optString("terminal_receipt_at", "").isEmpty()) {
            trip.put("terminal_receipt_at", departureStamp.isEmpty()
                    ? trip.optString("started_at", "") : departureStamp);
        }
        // No receipt is printed locally at this point; markTerminalReceiptPrinted is what sets
        // this flag to true.
        trip.put("receipt_pending_sync", false);
        trip.put("sync_status", SYNC_PENDING);
        trip.put("updated_at", Formats.nowStamp("yyyy-MM-dd HH:mm:ss"));
    }

    public static String tripMode(JSONObject trip) {
        if (trip == null) return MODE_VIA_TERMINAL;
        String explicit = trip.optString("trip_mode", "");
        // A valid explicit trip_mode wins; any other value falls through to the status check.
        if (MODE_VIA_PICKUP.equals(explicit) || MODE_VIA_TERMINAL.equals(explicit)) {
            return explicit;
        }
        String status = trip.optString("status");
        // With no valid trip_mode, status "OnTrip" or "Ended" means pickup mode, and every other
        // status, including a missing one, means terminal mode.
        return "OnTrip".equals(status) || "Ended".equals(status)
                ? MODE_VIA_PICKUP : MODE_VIA_TERMINAL;
    }

    /** Falls back to the trip status when receipt_pending_sync is absent. */
    public static boolean isReceiptPendingSync(JSONObject trip) {
        if (trip == null) return false;
        // The has check lets an explicit false stand instead of being overridden by the status
        // fallback below.
        if (trip.has("receipt_pending_sync")) return trip.optBoolean("receipt_pending_sync", false);
        return "OnTrip".equals(trip.optString("status")) || isPendingEnd(trip);
    }

    public static long pendingReceiptAtMillis(JSONObject trip) {
        // A pending receipt with no recorded time gives Long.MAX_VALUE, and a trip with no pending
        // receipt gives 0.
        return isReceiptPendingSync(trip)
                ? trip.optLong("terminal_receipt_at_millis", Long.MAX_VALUE) : 0L;
    }

    public static void markReceiptSynced(Context context) {
        JSONObject t = read(context);
        if (t == null) return;
        try {
            // elapsed_seconds is derived on each read; removing it keeps a stale value out of the
            // stored JSON.
            t.remove("elapsed_seconds");
            t.put("receipt_pending_sync", false);
            touch(t);
            save(context, t);
        } catch (JSONException ignored) {
        }
    }

    public static void noteSyncRetry(Context context, String error) {
        JSONObject t = read(context);
        if (t == null) return;
        try {
            t.remove("elapsed_seconds");
            // The counter starts from 0 when absent, so the first retry stores 1.
            t.put("retry_count", t.optInt("retry_count", 0) + 1);
            t.put("last_sync_error", error == null ? "" : error);
            save(context, t);
        } catch (JSONException ignored) {}
    }

    /**
     * Choose between the remote trip and the local trip of the login bus. A remote
     * Departure for a local pickup-mode trip is shown as OnTrip; a null remote
     * yields the local trip only while its start is still pending.
     */
    public static JSONObject preferLocal(Context context, JSONObject remote) {
        JSONObject local = read(context);
        // A local trip recorded for a different bus is ignored, and the remote trip is returned
        // unchanged.
        if (local == null || !belongsToLoginBus(context, local)) return remote;
        if (remote != null) {
            // This covers a server that still reports Departure for the same trip after a terminal
            // receipt was printed locally, which switched the local trip to pickup mode.
            if (remote.optInt("id") == local.optInt("id")
                    && MODE_VIA_PICKUP.equals(tripMode(local))
                    && "Departure".equals(remote.optString("status"))) {
                try {
                    // The copy made through toString leaves the caller's remote object unmodified.
                    JSONObject merged = new JSONObject(remote.toString());
                    merged.put("status", "OnTrip");
                    merged.put("trip_mode", MODE_VIA_PICKUP);
                    return merged;
                } catch (JSONException ignored) {
                    return local;
                }
            }
            return remote;
        }
        // With no remote trip, the local trip is returned only while its start is unsynced;
        // otherwise null means there is no trip.
        return isPendingStart(local) ? local : null;
    }

    private static void touch(JSONObject trip) throws JSONException {
        trip.put("updated_at", Formats.nowStamp("yyyy-MM-dd HH:mm:ss"));
    }

    // Records the logged-in user as the trip's owner.
    private static void stampOwner(Context context, JSONObject trip) throws JSONException {
        trip.put("owner_user_id", TokenStore.getUserId(context));
        trip.put("owner_name", TokenStore.getUserName(context));
    }

    /** True when the trip's start, end or terminal receipt still has to be synced. */
    public static boolean hasUnsyncedWork(JSONObject trip) {
        return isPendingStart(trip) || isPendingEnd(trip) || isReceiptPendingSync(trip);
    }

    public static int ownerUserId(JSONObject trip) {
        return trip == null ? 0 : trip.optInt("owner_user_id", 0);
    }

    public static String ownerName(JSONObject trip) {
        return trip == null ? "" : trip.optString("owner_name", "");
    }

    /**
     * Store the server trip as the current trip with a fresh pending id and
     * offline code, taking the elapsed-time base from its started_at.
     */
    public static void adoptRealTrip(Context context, JSONObject realTrip) {
        // An ended but unsynced current trip moves to the backlog first, as for a new start.
        archiveCurrentIfEnded(context);
        try {
            // The server object is copied, so the caller's realTrip is not modified.
            JSONObject trip = new JSONObject(realTrip.toString());
            trip.put("pending_start", false);
            trip.put(KEY_PENDING_TRIP_ID, newPendingTripId());
            trip.put(KEY_OFFLINE_CODE, newOfflineCode());
            // If started_at cannot be parsed, the current time is used, so elapsed time starts at
            // 0.
            trip.put("started_at_millis", parseStartedAtMillis(trip.optString("started_at", "")));
            trip.put("conductor_id", TokenStore.getUserId(context));
            // initState runs after the server status has been copied, so a server "OnTrip" trip is
            // adopted in pickup mode.
            initState(trip);
            stampOwner(context, trip);
            save(context, trip);
        } catch (JSONException ignored) {}
    }

    /** Switch the trip to pickup mode with a terminal receipt awaiting sync. */
    public static void markTerminalReceiptPrinted(Context context) {
        JSONObject trip = read(context);
        // A trip already in pickup mode returns early, so a second print does not replace the
        // receipt's local id or time.
        if (trip == null || MODE_VIA_PICKUP.equals(tripMode(trip))) return;
        try {
            trip.remove("elapsed_seconds");
            trip.put("status", "OnTrip");
            trip.put("trip_mode", MODE_VIA_PICKUP);
            trip.put("terminal_receipt_status", RECEIPT_PRINTED);
            // Each print gets a fresh random local id for its terminal receipt.
            trip.put("terminal_receipt_local_id", UUID.randomUUID().toString());
            trip.put("terminal_receipt_at", Formats.nowStamp("yyyy-MM-dd HH:mm:ss"));
            trip.put("terminal_receipt_at_millis", System.currentTimeMillis());
            trip.put("receipt_pending_sync", true);
            touch(trip);
            save(context, trip);
        } catch (JSONException ignored) {}
    }

    /** Mark the trip as ended, with the remitted amount awaiting sync. */
    public static void markEnded(Context context, double amountRemitted) {
        JSONObject trip = read(context);
        if (trip == null) return;
        try {
            trip.remove("elapsed_seconds");
            trip.put("status", "Ended");
            trip.put("trip_status", TRIP_COMPLETED);
            trip.put("ended_at", Formats.nowStamp("yyyy-MM-dd HH:mm:ss"));
            // Setting pending_remitted_amount is what makes isPendingEnd true, which lets
            // archiveCurrentIfEnded move this trip to the backlog.
            trip.put("pending_remitted_amount", amountRemitted);
            touch(trip);
            save(context, trip);
        } catch (JSONException ignored) {}
    }

    /** Fill in the real trip id after the queued start syncs. */
    public static void updateId(Context context, int realId) {
        JSONObject t = read(context);
        if (t == null) return;
        try {
            t.remove("elapsed_seconds");
            // Only the current slot is updated here; updateSyncHeadId does the same for whichever
            // trip heads the sync queue.
            t.put("id", realId);
            t.put("pending_start", false);
            save(context, t);
        } catch (JSONException ignored) {}
    }

    public static JSONObject read(Context context) {
        String raw = prefs(context).getString(KEY_TRIP, null);
        if (raw == null) return null;
        try {
            JSONObject t = new JSONObject(raw);
            // A trip without started_at_millis uses the current time, so its elapsed_seconds is 0.
            long startMillis = t.optLong("started_at_millis", System.currentTimeMillis());
            // max(0, …) keeps elapsed time from going negative when the start is in the future.
            // For example, a start 90,500 ms ago gives 90.
            int elapsedSeconds = (int) Math.max(0, (System.currentTimeMillis() - startMillis) / 1000);
            t.put("elapsed_seconds", elapsedSeconds);
            return t;
        } catch (JSONException ignored) {
            return null;
        }
    }

    public static void clear(Context context) {
        // Only the current slot is removed; the backlog is untouched.
        prefs(context).edit().remove(KEY_TRIP).apply();
    }

    private static JSONArray readBacklogArray(Context context) {
        // A missing key reads as an empty array, and corrupt JSON is also treated as empty.
        String raw = prefs(context).getString(KEY_BACKLOG, "[]");
        try {
            return new JSONArray(raw);
        } catch (JSONException ignored) {
            return new JSONArray();
        }
    }

    private static void writeBacklog(Context context, JSONArray array) {
        prefs(context).edit().putString(KEY_BACKLOG, array.toString()).apply();
    }

    public static List<JSONObject> backlog(Context context) {
        JSONArray array = readBacklogArray(context);
        List<JSONObject> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject trip = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (trip != null) list.add(trip);
        }
        return list;
    }

    /** Return all backlog trips plus the current trip when it has unsynced work. */
    public static List<JSONObject> unsyncedTrips(Context context) {
        // The backlog comes first and the current trip last, the same order the sync head follows.
        List<JSONObject> trips = backlog(context);
        JSONObject current = read(context);
        if (hasUnsyncedWork(current)) trips.add(current);
        return trips;
    }

    public static int countUnsyncedTrips(Context context) {
        return unsyncedTrips(context).size();
    }

    /**
     * If the currently tracked trip has been ended, move it to the backlog so
     * that a new trip can take the current slot without overwriting it.
     */
    public static void archiveCurrentIfEnded(Context context) {
        JSONObject current = read(context);
        // An active trip that has not ended is left in place, and the caller's later save then
        // overwrites it.
        if (current != null && isPendingEnd(current)) {
            current.remove("elapsed_seconds");
            JSONArray array = readBacklogArray(context);
            // Appending keeps the oldest archived trip at index 0, which is the sync head.
            array.put(current);
            writeBacklog(context, array);
            clear(context);
        }
    }

    // ── Sync-head helpers: the syncer works on whatever trip is at the head of
    // the queue (backlog first, then the active trip). ─────────────────────────

    public static JSONObject readSyncHead(Context context) {
        JSONArray backlogArr = readBacklogArray(context);
        // The oldest backlog trip is synced before any newer one and before the current trip.
        if (backlogArr.length() > 0) return backlogArr.optJSONObject(0);
        return read(context);
    }

    private static boolean headIsBacklog(Context context) {
        return readBacklogArray(context).length() > 0;
    }

    private static void saveSyncHead(Context context, JSONObject trip) {
        trip.remove("elapsed_seconds");
        // The head is chosen again at save time, and put(0, …) replaces the backlog entry at index
        // 0 rather than adding a new one.
        if (headIsBacklog(context)) {
            JSONArray array = readBacklogArray(context);
            try { array.put(0, trip); } catch (JSONException ignored) {}
            writeBacklog(context, array);
        } else {
            save(context, trip);
        }
    }

    public static void clearSyncHead(Context context) {
        if (headIsBacklog(context)) {
            JSONArray array = readBacklogArray(context);
            // Removing index 0 shifts the next archived trip into the head position.
            array.remove(0);
            writeBacklog(context, array);
        } else {
            clear(context);
        }
    }

    /**
     * True when the head of the sync queue is the currently tracked trip, rather
     * than an older backlog trip.
     */
    public static boolean syncHeadIsCurrent(Context context) {
        // When the backlog is empty, the head is the current slot, even if no trip is stored
        // there.
        return !headIsBacklog(context);
    }

    public static void updateSyncHeadId(Context context, int realId) {
        JSONObject trip = readSyncHead(context);
        if (trip == null) return;
        try {
            trip.put("id", realId);
            trip.put("pending_start", false);
        } catch (JSONException ignored) {}
        // The head is saved even if a put failed, so any fields already changed are still kept.
        saveSyncHead(context, trip);
    }

    public static void markSyncHeadReceiptSynced(Context context) {
        JSONObject trip = readSyncHead(context);
        if (trip == null) return;
        try {
            trip.put("receipt_pending_sync", false);
            touch(trip);
        } catch (JSONException ignored) {}
        saveSyncHead(context, trip);
    }

    public static void noteSyncHeadRetry(Context context, String error) {
        JSONObject trip = readSyncHead(context);
        if (trip == null) return;
        try {
            trip.put("retry_count", trip.optInt("retry_count", 0) + 1);
            trip.put("last_sync_error", error == null ? "" : error);
        } catch (JSONException ignored) {}
        saveSyncHead(context, trip);
    }

    public static boolean isPendingStart(JSONObject trip) {
        return trip != null && trip.optBoolean("pending_start", false);
    }

    public static boolean isPendingEnd(JSONObject trip) {
        // isNull is true both for a missing key and for a JSON null, so any stored number,
        // including 0.0, counts as a pending end.
        return trip != null && !trip.isNull("pending_remitted_amount");
    }

    public static boolean belongsToLoginBus(Context context, JSONObject trip) {
        if (trip == null) return false;
        int loginBusId = TokenStore.getLoginBusId(context);
        int tripBusId = trip.optInt("bus_id", 0);
        // Bus ids are compared only when both are positive; otherwise the check falls back to the
        // bus number.
        if (loginBusId > 0 && tripBusId > 0) return loginBusId == tripBusId;

        // Fall back to the bus number when either bus id is missing.
        String loginPlate = TokenStore.getLoginBusNumber(context).trim();
        String tripPlate = trip.optString("bus_number", "").trim();
        // If either plate is blank, the trip is treated as belonging to the login bus.
        if (TextUtils.isEmpty(loginPlate) || TextUtils.isEmpty(tripPlate)) return true;
        // Plates are compared after trimming and without regard to case, so "abc 123 " matches
        // "ABC 123".
        return loginPlate.equalsIgnoreCase(tripPlate);
    }

    private static long parseStartedAtMillis(String stamp) {
        try {
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
            // The stamp is read as Asia/Manila wall-clock time, whatever the device's time zone.
            fmt.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
            return fmt.parse(stamp).getTime();
        } catch (Exception e) {
            // Any failure, including a null from parse, falls back to the current time.
            return System.currentTimeMillis();
        }
    }

    private static void save(Context context, JSONObject trip) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // the next read sees the new trip.
        prefs(context).edit().putString(KEY_TRIP, trip.toString()).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes every caller share one preferences file, whatever context
        // they pass in.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
