package com.example.bits_conductor.offline;

import android.content.Context;
import android.text.TextUtils;

import com.example.bits_conductor.util.OfflineSession;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/**
 * Orchestrates syncing offline-recorded trips, tickets and dispatches back to
 * the server in order:
 *
 *   1. trip start  ->  2. offline tickets  ->  3. terminal receipt
 *      ->  4. dispatches  ->  5. trip end
 *
 * A pass stops early when a step cannot complete yet.
 */
public final class OfflineSync {

    /** Engine phases, in execution order. */
    public enum Stage { TRIP_START, TICKETS, TERMINAL_RECEIPT, DISPATCHES, TRIP_END }

    public interface ProgressListener {
        void onStage(Stage stage);
    }

    /**
     * Every caller's completion goes into waiters while a pass runs, and all of them are released
     * together when the pass ends.
     */
    private static boolean running = false;
    private static final List<Runnable> waiters = new ArrayList<>();
    private static final List<ProgressListener> progressListeners = new ArrayList<>();
    private static Stage currentStage = null;

    private OfflineSync() {}

    public static void run(Context context, Runnable onComplete) {
        run(context, null, onComplete);
    }

    /**
     * @param onProgress optional listener for the running pass's stage; see
     *        {@link Stage}.
     */
    public static void run(Context context, ProgressListener onProgress, Runnable onComplete) {
        // Sync is paused while an offline sign-in is active.
        if (OfflineSession.isActive(context)) {
            // onComplete runs at once, on the calling thread.
            onComplete.run();
            return;
        }
        // The connection is only checked when no pass is running; later callers
        // join the running pass.
        if (!running && NetworkMonitor.checkSyncConnection(context) != 0) {
            onComplete.run();
            return;
        }
        if (onProgress != null) {
            progressListeners.add(onProgress);
            // A caller that joins a running pass is told the current stage straight away.
            if (currentStage != null) {
                onProgress.onStage(currentStage);
            }
        }
        waiters.add(() -> {
            if (onProgress != null) {
                progressListeners.remove(onProgress);
            }
            onComplete.run();
        });
        if (running) {
            return;
        }
        running = true;
        runPasses(context.getApplicationContext(), 4, () -> {
            running = false;
            currentStage = null;
            // running is cleared and the list copied first, so a waiter that calls run again
            // starts a fresh pass. Its new waiter is not run in this loop.
            List<Runnable> done = new ArrayList<>(waiters);
            waiters.clear();
            for (Runnable waiter : done) {
                waiter.run();
            }
        });
    }

    /**
     * Runs up to {@code maxPasses} back to back. Loops only when the last pass
     * settled something (the unsynced-trip count went down) and unsynced trips
     * remain.
     */
    private static void runPasses(Context context, int maxPasses, Runnable onDone) {
        int before = PendingTripStore.countUnsyncedTrips(context);
        runPass(context, () -> {
            int after = PendingTripStore.countUnsyncedTrips(context);
            // Before 3 and after 1 runs another pass. After 3 (no progress) or after 0 stops. The
            // pass count caps the total at four.
            if (after > 0 && after < before && maxPasses > 1) {
                runPasses(context, maxPasses - 1, onDone);
            } else {
                onDone.run();
            }
        });
    }

    private static void stage(Stage stage) {
        currentStage = stage;
        // Iterates over a copy, so a listener can be removed while stages are being reported.
        for (ProgressListener listener : new ArrayList<>(progressListeners)) {
            listener.onStage(stage);
        }
    }

    private static void runPass(Context context, Runnable onDone) {
        Runnable finish = () -> {
            // Refresh the trip log statuses once at the end of the pass.
            OfflineTripLog.refreshStatuses(context);
            onDone.run();
        };

        // Phase 1: trip start.
        stage(Stage.TRIP_START);
        TripSyncer.syncBeforeTickets(context, tripOpen -> {
            if (!tripOpen) {
                finish.run();
                return;
            }
            // Receipt time of the oldest still-syncing trip's terminal; only
            // sales recorded before it are synced ahead of the receipt.
            long receiptAt = PendingTripStore.pendingReceiptAtMillis(PendingTripStore.readSyncHead(context));
            // With no receipt pending, the cut-off is Long.MAX_VALUE and phase 2 sends every
            // attached sale.
            long cutoff = receiptAt > 0L ? receiptAt : Long.MAX_VALUE;
            // Phase 2: sales recorded before the cut-off.
            stage(Stage.TICKETS);
            OfflineTicketSyncer.sync(context, cutoff, () -> {
                // Phase 3: terminal receipt, only once every sale recorded
                // before the cut-off has synced.
                if (receiptAt > 0L
                        && OfflineTicketStore.countQueuedBefore(context, receiptAt) > 0) {
                    finish.run();
                    return;
                }
                if (receiptAt > 0L) {
                    stage(Stage.TERMINAL_RECEIPT);
                }
                // Called even when no receipt is pending. A false result ends the pass before the
                // remaining sales.
                TripSyncer.syncTerminalReceipt(context, receiptDone -> {
                    if (!receiptDone) {
                        finish.run();
                        return;
                    }
                    // Phase 4: remaining sales, then dispatches.
                    stage(Stage.TICKETS);
                    // This run has no cut-off, so sales recorded after the receipt are sent as
                    // well.
                    OfflineTicketSyncer.sync(context, () -> {
                        stage(Stage.DISPATCHES);
                        OfflineDispatchSyncer.sync(context, () -> {
                            // Phase 5: end the trip only once no attached,
                            // non-failed sale or dispatch is still queued.
                            if (hasQueuedSales(context)) {
                                finish.run();
                                return;
                            }
                            stage(Stage.TRIP_END);
                            TripSyncer.syncEnd(context, finish);
                        });
                    });
                });
            });
        });
    }

    /** Human summary of everything still waiting to sync, or null when idle. */
    public static String pendingSummary(Context context) {
        int trips = PendingTripStore.countUnsyncedTrips(context);
        int tickets = 0;
        for (JSONObject sale : OfflineTicketStore.list(context)) {
            // Failed sales are left out of the summary; dispatches are counted by countPending.
            if (!OfflineTicketStore.STATUS_FAILED.equals(sale.optString("status"))) {
                tickets++;
            }
        }
        int dispatches = OfflineDispatchStore.countPending(context);
        if (trips + tickets + dispatches == 0) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        if (trips > 0) parts.add(trips + (trips == 1 ? " trip" : " trips"));
        if (tickets > 0) parts.add(tickets + (tickets == 1 ? " ticket sale" : " ticket sales"));
        if (dispatches > 0) parts.add(dispatches + (dispatches == 1 ? " dispatch" : " dispatches"));
        return TextUtils.join(", ", parts);
    }

    private static boolean hasQueuedSales(Context context) {
        for (JSONObject sale : OfflineTicketStore.list(context)) {
            // Sales still without a trip id, and failed ones, are skipped here, so neither holds
            // back the trip end.
            if (OfflineTicketStore.isAwaitingTrip(sale)
                    || OfflineTicketStore.STATUS_FAILED.equals(sale.optString("status"))) {
                continue;
            }
            return true;
        }
        for (JSONObject dispatch : OfflineDispatchStore.list(context)) {
            if (OfflineDispatchStore.isAwaitingTrip(dispatch)
                    || "FAILED".equals(dispatch.optString("status"))) {
                continue;
            }
            return true;
        }
        return false;
    }
}
