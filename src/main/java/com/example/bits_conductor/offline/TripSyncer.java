package com.example.bits_conductor.offline;

import android.content.Context;
import android.widget.Toast;

import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.ui.common.StatusBanner;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Sends a trip this app started, printed or ended with no data connection to the server once
 * signal returns. Until then the trip is keyed to id 0 locally.
 */
public final class TripSyncer {

    private TripSyncer() {}

    public interface StartCallback {
        /** {@code true} when the step succeeded or had nothing to do. */
        void onDone(boolean synced);
    }

    /**
     * Creates the offline trip on the server and rewires everything keyed to id 0 to the real id.
     * On a 409 the bus's active trip is looked up and used instead.
     */
    public static void syncBeforeTickets(Context context, StartCallback callback) {
        JSONObject head = PendingTripStore.readSyncHead(context);
        // With no trip waiting to be created, the step counts as done.
        if (!PendingTripStore.isPendingStart(head)) {
            callback.onDone(true);
            return;
        }

        Map<String, String> params = new LinkedHashMap<>();
        params.put("bus_id", String.valueOf(head.optInt("bus_id")));
        params.put("driver_id", String.valueOf(head.optInt("driver_id")));
        params.put("origin", head.optString("origin"));
        params.put("coverage_origin", head.optString("coverage_origin"));
        params.put("coverage_destination", head.optString("coverage_destination"));
        // Boarding is sent only for Pickup and omitted otherwise.
        if ("Pickup".equals(head.optString("boarding"))) params.put("boarding", "Pickup");
        String startedAt = head.optString("started_at", "");
        if (!startedAt.isEmpty()) params.put("started_at", startedAt);

        // The pending trip id doubles as the request id.
        String pendingTripId = head.optString("pending_trip_id", "");
        // This id stays the same on every retry for the same pending trip.
        if (!pendingTripId.isEmpty()) params.put("client_request_id", pendingTripId);

        ApiClient.post(context, "api/trips/start.php", params, result -> {
            if (result.success && result.data != null) {
                JSONObject trip = result.data.optJSONObject("trip");
                // A success response without a trip passes id 0. onTripNowReal then moves nothing
                // but still reports success.
                onTripNowReal(context, trip != null ? trip.optInt("id") : 0, callback);
                return;
            }

            // No response at all: try again later.
            if (result.httpStatus == 0) { callback.onDone(false); return; }

            if (result.httpStatus == 409) {
                // A 409 leads to a lookup of the bus's active trip, and only a positive id from
                // that lookup is adopted.
                ApiClient.get(context, "api/trips/active.php", null, probe -> {
                    JSONObject active = probe.success && probe.data != null ? probe.data.optJSONObject("trip") : null;
                    int tripId = active != null ? active.optInt("id") : 0;
                    if (tripId > 0) {
                        onTripNowReal(context, tripId, callback);
                        return;
                    }

                    // The banner shows the message from the start request, not from the lookup.
                    notifyStartFailed(context, result.message);
                    callback.onDone(false);
                });
                return;
            }
            notifyStartFailed(context, result.message);
            callback.onDone(false);
        });
    }

    private static void notifyStartFailed(Context context, String reason) {
        StatusBanner.makeText(context, "Couldn't sync your offline trip yet: "
                + (reason == null || reason.isEmpty() ? "unknown error" : reason)
                + ". Its tickets stay saved on this phone until it does.", Toast.LENGTH_LONG).show();
    }

    /**
     * The server has granted the trip id; moves everything keyed to the pending trip onto it.
     */
    static void onTripNowReal(Context context, int realTripId, StartCallback callback) {
        if (realTripId > 0) {
            // The pending trip id is read before the sync head gets the real id. Every store below
            // is then moved from 0 to the real id using that value.
            String pendingTripId = PendingTripStore.pendingTripId(PendingTripStore.readSyncHead(context));
            PendingTripStore.updateSyncHeadId(context, realTripId);
            OfflineTicketStore.reassignTripId(context, pendingTripId, 0, realTripId);
            TripSalesLedger.reassignTripId(context, pendingTripId, 0, realTripId);
            OfflineDispatchStore.reassignTripId(context, pendingTripId, 0, realTripId);
            OfflineTripLog.onTripCreated(context, pendingTripId, realTripId);
        }
        // This reports success even when realTripId was 0 and nothing was moved.
        callback.onDone(true);
    }

    /**
     * Marks a live offline trip printed at the terminal once it has a server id.
     */
    public static void syncTerminalReceipt(Context context, StartCallback callback) {
        JSONObject head = PendingTripStore.readSyncHead(context);
        // Nothing is sent while the trip has no server id or when no receipt is waiting.
        if (head == null || PendingTripStore.isPendingStart(head) || !PendingTripStore.isReceiptPendingSync(head)) {
            callback.onDone(true);
            return;
        }

        Map<String, String> params = new LinkedHashMap<>();
        putTripId(params, head);
        String printedAt = head.optString("terminal_receipt_at", "");
        if (!printedAt.isEmpty()) params.put("printed_at", printedAt);

        ApiClient.post(context, "api/trips/markOnTrip.php", params, result -> {
            // A 409 is treated as the receipt already being recorded.
            if (result.success || result.httpStatus == 409) {
                PendingTripStore.markSyncHeadReceiptSynced(context);
                // The id comes from the head read before the request.
                OfflineTripLog.onOnTripSynced(context, head.optInt("id"));
                callback.onDone(true);
            } else {
                PendingTripStore.noteSyncHeadRetry(context, result.message);
                callback.onDone(false);
            }
        });
    }

    /**
     * Commits a trip end this app recorded with no connection. A 409 (already ended) counts as
     * success.
     */
    public static void syncEnd(Context context, Runnable onDone) {
        JSONObject head = PendingTripStore.readSyncHead(context);
        // An end cannot be sent before the trip exists on the server. onDone runs on every path.
        if (head == null || PendingTripStore.isPendingStart(head)) {
            onDone.run();
            return;
        }
        // The terminal receipt has to be synced before the end.
        if (PendingTripStore.isReceiptPendingSync(head)) {
            onDone.run();
            return;
        }

        if (!PendingTripStore.isPendingEnd(head)) {
            // A head with no end pending is retired without any request.
            retire(context, head);
            onDone.run();
            return;
        }

        Map<String, String> params = new LinkedHashMap<>();
        // A missing remitted amount is sent as 0.0.
        params.put("remitted_amount", String.valueOf(head.optDouble("pending_remitted_amount", 0)));
        putTripId(params, head);
        String endedAt = head.optString("ended_at", "");
        if (!endedAt.isEmpty()) params.put("ended_at", endedAt);

        ApiClient.post(context, "api/trips/end.php", params, result -> {
            if (result.success || result.httpStatus == 409) {
                OfflineTripLog.onEndSynced(context, head.optInt("id"));
                // The head is cleared only after the end was accepted or already recorded, so any
                // other failure leaves it for a retry.
                PendingTripStore.clearSyncHead(context);
                onDone.run();
            } else {
                PendingTripStore.noteSyncHeadRetry(context, result.message);
                // With no response at all the failure stays silent, and only a server answer shows
                // a banner.
                if (result.httpStatus != 0) {
                    StatusBanner.makeText(context, "Trip ended offline, but syncing it hit a snag: "
                            + (result.message == null || result.message.isEmpty() ? "unknown error" : result.message)
                            + ". It stays saved on this phone and will retry.", Toast.LENGTH_LONG).show();
                }
                onDone.run();
            }
        });
    }

    private static void retire(Context context, JSONObject head) {
        // Refresh the cached active trip only while the sync head is still the current trip.
        if (PendingTripStore.syncHeadIsCurrent(context)) OfflineMetaCache.saveActiveTrip(context, head);
        PendingTripStore.clearSyncHead(context);
    }

    private static void putTripId(Map<String, String> params, JSONObject head) {
        int id = head.optInt("id", 0);
        // trip_id is left out when the head has no id.
        if (id != 0) params.put("trip_id", String.valueOf(id));
    }
}
