/*
 * Sends queued offline sales to the issue endpoint one at a time, each request starting from the
 * previous one's callback. sync picks sales that already have a trip id and were created before
 * the cutoff, then sets the static syncing flag. syncNext walks the batch by index and applies
 * each result to OfflineTicketStore and TripSalesLedger. The listener is called once: when the
 * batch ends, when a transient error stops it, or at once if a batch is already running or nothing
 * qualifies. Calls made during a running batch are not queued.
 */
package com.example.bits_conductor.offline;

import android.content.Context;

import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ApiResult;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Syncs queued offline ticket sales using the normal issue API.
 * Each sale is identified by its {@code client_uuid}.
 */
public final class OfflineTicketSyncer {

    /**
     * Set only when a non-empty batch starts, and cleared at the batch's end or at a transient
     * stop.
     */
    private static boolean syncing = false;

    private OfflineTicketSyncer() {
    }

    public interface SyncListener {
        void onSyncFinished();
    }

    public static void sync(Context context) {
        // Long.MAX_VALUE lets every sale with a trip id qualify.
        sync(context, Long.MAX_VALUE, null);
    }

    public static void sync(Context context, SyncListener listener) {
        sync(context, Long.MAX_VALUE, listener);
    }

    /** Syncs attached sales recorded before {@code cutoffMillis} only. */
    public static synchronized void sync(Context context, long cutoffMillis, SyncListener listener) {
        if (syncing) {
            if (listener != null) {
                listener.onSyncFinished();
            }
            return;
        }

        // Selection looks only at trip id and time, so rows in any status, including SYNCING or
        // FAILED, are sent again on each call.
        List<JSONObject> batch = new ArrayList<>();
        for (JSONObject ticket : OfflineTicketStore.list(context)) {
            if (OfflineTicketStore.isAwaitingTrip(ticket)) {
                continue; // trip not synced yet
            }
            // A missing created_at reads as 0 and passes any positive cutoff.
            if (ticket.optLong("created_at", 0) >= cutoffMillis) {
                continue; // recorded at or after the cut-off
            }
            batch.add(ticket);
        }

        if (batch.isEmpty()) {
            if (listener != null) {
                listener.onSyncFinished();
            }
            return;
        }

        syncing = true;
        syncNext(context, batch, 0, listener);
    }

    private static void syncNext(Context context, List<JSONObject> batch, int index, SyncListener listener) {
        if (index >= batch.size()) {
            syncing = false;
            if (listener != null) {
                listener.onSyncFinished();
            }
            return;
        }

        JSONObject item = batch.get(index);
        String clientUuid = item.optString("client_uuid");

        // Fields that are absent or JSON null are left out; the rest are sent as strings, so a
        // quantity of 2 goes as "2".
        Map<String, String> params = new LinkedHashMap<>();
        putIfPresent(params, item, "passenger_type_id");
        putIfPresent(params, item, "quantity");
        putIfPresent(params, item, "payment_method");
        putIfPresent(params, item, "boarding_type");
        putIfPresent(params, item, "route_id");
        putIfPresent(params, item, "manual_amount");
        putIfPresent(params, item, "article_label");
        putIfPresent(params, item, "qr_reference");
        putIfPresent(params, item, "passengers");
        putIfPresent(params, item, "ticketing_mode");
        params.put("client_uuid", clientUuid);
        params.put("offline_sync", "1");

        int tripId = item.optInt("trip_id", 0);
        // Batch rows always have a nonzero trip_id, because sync skips waiting sales, so the id is
        // always sent here.
        if (tripId != 0) {
            params.put("trip_id", String.valueOf(tripId));
        }

        // The row is marked before the request; it stays SYNCING until the callback updates or
        // removes it.
        OfflineTicketStore.markSyncing(context, clientUuid);

        ApiClient.postFast(context, "api/tickets/issue.php", params, result -> {
            if (result.success) {
                // The sale leaves the queue and is confirmed in the ledger.
                OfflineTicketStore.remove(context, clientUuid);
                TripSalesLedger.markConfirmed(context, clientUuid);
            } else if (result.httpStatus == 409 && result.data != null
                && "ticket_voided".equals(result.data.optString("code"))) {
                // The server reports this sale as voided.
                OfflineTicketStore.remove(context, clientUuid);
                // A voided sale leaves the queue as well, but is recorded as voided in the ledger.
                TripSalesLedger.markVoided(context, clientUuid);
            } else if (isTransient(result)) {
                // Keep the row for a later pass instead of marking it failed,
                // and stop this batch.
                OfflineTicketStore.markRetry(context, clientUuid, result.message);
                // The rest of the batch is left untouched for a later call, and the flag is
                // cleared so that call can start.
                syncing = false;
                if (listener != null) {
                    listener.onSyncFinished();
                }
                return;
            } else {
                // Any other failure fails this sale only; the rest still sync.
                OfflineTicketStore.markFailed(context, clientUuid, result.message);
            }
            // Reached after success, void or a permanent failure; the next index ends the batch
            // once it passes the last sale.
            syncNext(context, batch, index + 1, listener);
        });
    }

    /**
     * True for failures worth retrying: no connection (status 0), 401, 423,
     * server errors, or a 409 reporting a sync already in progress.
     */
    private static boolean isTransient(ApiResult result) {
        // For example, 503 or 0 is retried and 404 is not. A 409 with code "ticket_voided" never
        // gets here, because the caller handles it first.
        if (result.httpStatus == 0 || result.httpStatus == 401
            || result.httpStatus == 423 || result.httpStatus >= 500) {
            return true;
        }
        return result.httpStatus == 409 && result.data != null
            && "in_progress".equals(result.data.optString("code"));
    }

    private static void putIfPresent(Map<String, String> params, JSONObject item, String key) {
        if (item.has(key) && !item.isNull(key)) {
            params.put(key, item.optString(key));
        }
    }
}
