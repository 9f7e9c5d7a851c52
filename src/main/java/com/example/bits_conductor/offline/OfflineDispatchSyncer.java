package com.example.bits_conductor.offline;

import android.content.Context;

import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.util.Formats;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Replays queued offline terminal-dispatch rows through api/dispatch/issue.php,
 * one request at a time.
 *
 * A row is removed on success, marked FAILED when the server rejects it, and
 * left pending when no HTTP response or a server error arrived (the run stops there).
 */
public final class OfflineDispatchSyncer {

    public interface SyncListener {
        /** Fired once a sync() run finishes, is skipped because nothing is
         *  eligible, or is rejected because a run is already in flight. */
        void onSyncFinished();
    }

    /**
     * Set under the class lock in sync(), and cleared from request callbacks when a run ends or
     * stops.
     */
    private static boolean syncing;

    private OfflineDispatchSyncer() {}

    public static void sync(Context context) {
        sync(context, null);
    }

    /** Replay every eligible persisted dispatch row, one at a time. Rows still
     *  waiting for their trip id and FAILED rows are skipped. {@code listener},
     *  if non-null, is always called: when the run finishes, when nothing is
     *  eligible, or when a run is already in flight. */
    public static synchronized void sync(Context context, SyncListener listener) {
        // A second caller is told "finished" at once, although the in-flight run is still going.
        if (syncing) {
            if (listener != null) listener.onSyncFinished();
            return;
        }
        // Eligibility is fixed when the run starts. Rows enqueued or reassigned during the run
        // wait for the next sync().
        List<JSONObject> eligible = new ArrayList<>();
        for (JSONObject dispatch : OfflineDispatchStore.list(context)) {
            if (OfflineDispatchStore.isAwaitingTrip(dispatch)) continue;
            if (OfflineDispatchStore.STATUS_FAILED.equals(dispatch.optString("status"))) continue;
            eligible.add(dispatch);
        }
        if (eligible.isEmpty()) {
            if (listener != null) listener.onSyncFinished();
            return;
        }
        syncing = true;
        syncNext(context, eligible, 0, listener);
    }

    private static void syncNext(Context context, List<JSONObject> items, int index,
                                 SyncListener listener) {
        if (index >= items.size()) {
            syncing = false;
            if (listener != null) listener.onSyncFinished();
            return;
        }
        JSONObject dispatch = items.get(index);
        String clientUuid = dispatch.optString("client_uuid");
        Map<String, String> params = new LinkedHashMap<>();
        params.put("barker_name", dispatch.optString("barker_name"));
        // The amount is sent exactly as stored.
        params.put("amount", dispatch.optString("amount"));
        params.put("client_uuid", clientUuid);
        // The row's creation time is sent as the dispatch time.
        long dispatchedAt = dispatch.optLong("created_at", 0);
        if (dispatchedAt > 0) {
            params.put("dispatched_at", Formats.manilaMysql(dispatchedAt));
        }
        int tripId = dispatch.optInt("trip_id", 0);
        // trip_id is omitted when it is 0 or absent.
        if (tripId != 0) params.put("trip_id", String.valueOf(tripId));

        ApiClient.postFast(context, "api/dispatch/issue.php", params, result -> {
            if (result.success) {
                // The same client_uuid is sent on every attempt, so a row replayed after an
                // unanswered request carries an unchanged id.
                OfflineDispatchStore.remove(context, clientUuid);
                TripSalesLedger.markConfirmed(context, clientUuid);
                syncNext(context, items, index + 1, listener);
                return;
            }

            // No HTTP response or a server error: stop the run and leave this and the
            // remaining rows pending for a later run.
            if (result.httpStatus == 0 || result.httpStatus >= 500) {
                syncing = false;
                if (listener != null) listener.onSyncFinished();
                return;
            }

            // Any other HTTP response without success marks the row FAILED. That excludes it
            // from all later runs. The run then continues with the next row.
            OfflineDispatchStore.markFailed(context, clientUuid, result.message);
            syncNext(context, items, index + 1, listener);
        });
    }
}
