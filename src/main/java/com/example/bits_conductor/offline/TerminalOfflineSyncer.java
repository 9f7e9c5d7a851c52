/*
 * Uploads the logged-in terminal dispatcher's queued sessions, one request at a time. sync picks
 * the owner's sessions that still need syncing, then each request's callback starts the next step,
 * so control runs nextSession, then nextTicket once per ticket, then syncDone, then back to
 * nextSession. The static syncing flag is shared by the whole chain: sync sets it before the first
 * request, and only finish clears it, when the sessions run out or a transient failure stops the
 * run. Every outcome is written back through TerminalOfflineStore, so a stopped run resumes from
 * the stored flags on the next sync.
 */
package com.example.bits_conductor.offline;

import android.content.Context;

import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ApiResult;
import com.example.bits_conductor.util.TokenStore;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * Uploads the dispatcher terminal's offline queue, session by session.
 *
 * Order:
 *   1. a session opened offline is opened first;
 *   2. its tickets go up after that;
 *   3. once both are accepted, the done request closes it.
 */
public final class TerminalOfflineSyncer {

    public interface Listener { void onSyncFinished(); }

    /**
     * Set by sync before the chain starts and cleared only in finish; while it is true, another
     * sync call just notifies its listener and uploads nothing.
     */
    private static boolean syncing;

    private TerminalOfflineSyncer() {}

    public static synchronized void sync(Context context, Listener listener) {
        Context ctx = context.getApplicationContext();
        // Each early exit still calls the listener, so a caller waiting on onSyncFinished is
        // notified even when nothing is sent.
        if (syncing || !TokenStore.isLoggedIn(ctx) || !TokenStore.isTerminalDispatcher(ctx)
                || !OfflineModeManager.isOnline()) {
            if (listener != null) listener.onSyncFinished();
            return;
        }
        int owner = TokenStore.getUserId(ctx);
        List<JSONObject> pending = new ArrayList<>();
        // The store parses new objects on every read, so these session objects keep the flag
        // values they had at this moment; later changes in this run are not visible through them.
        for (JSONObject s : TerminalOfflineStore.sessions(ctx, owner)) {
            if (TerminalOfflineStore.needsSync(ctx, s)) pending.add(s);
        }
        if (pending.isEmpty()) {
            if (listener != null) listener.onSyncFinished();
            return;
        }
        syncing = true;
        nextSession(ctx, pending.iterator(), listener);
    }

    public static boolean isSyncing() { return syncing; }

    private static void finish(Listener listener) {
        syncing = false;
        if (listener != null) listener.onSyncFinished();
    }

    private static void nextSession(Context ctx, Iterator<JSONObject> sessions, Listener listener) {
        if (!sessions.hasNext()) { finish(listener); return; }
        JSONObject session = sessions.next();
        String sessionUuid = session.optString("session_uuid");

        // The session uuid goes up as client_uuid; syncDone sends the same value with the done
        // request for sessions opened offline.
        if (session.optBoolean("opened_offline") && !session.optBoolean("open_synced")) {
            Map<String, String> fields = new LinkedHashMap<>();
            fields.put("action", "open");
            fields.put("trip_token", session.optString("trip_token"));
            fields.put("client_uuid", sessionUuid);
            fields.put("opened_at", session.optString("opened_at"));
            ApiClient.postFast(ctx, "api/terminal/syncSession.php", fields, result -> {
                if (result.success) {
                    TerminalOfflineStore.setOpenSynced(ctx, sessionUuid);
                    TerminalOfflineStore.setSessionError(ctx, sessionUuid, null);
                } else if (isTransient(result)) {
                    finish(listener);
                    return;
                } else {
                    // A definitive refusal: record it and move on.
                    TerminalOfflineStore.setSessionError(ctx, sessionUuid, result.message);
                }
                // Tickets are still tried after a rejected open.
                nextTicket(ctx, session, new ArrayList<>(TerminalOfflineStore.tickets(ctx, sessionUuid))
                        .iterator(), sessions, listener);
            });
            return;
        }
        // The ticket list is read from the store now, after any open result has been saved.
        nextTicket(ctx, session, new ArrayList<>(TerminalOfflineStore.tickets(ctx, sessionUuid))
                .iterator(), sessions, listener);
    }

    private static void nextTicket(Context ctx, JSONObject session, Iterator<JSONObject> tickets,
                                   Iterator<JSONObject> sessions, Listener listener) {
        if (!tickets.hasNext()) { syncDone(ctx, session, sessions, listener); return; }
        JSONObject ticket = tickets.next();
        String clientUuid = ticket.optString("client_uuid");
        JSONObject form = ticket.optJSONObject("form");

        Map<String, String> fields = new LinkedHashMap<>();
        if (form != null) {
            Iterator<String> keys = form.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // Null form values are skipped and the rest are sent as strings; client_uuid and
                // offline_sync are put afterwards, so they replace form keys of the same name.
                if (!form.isNull(key)) fields.put(key, form.optString(key));
            }
        }
        fields.put("client_uuid", clientUuid);
        fields.put("offline_sync", "1");

        // SYNCING is set before the request, and countPending counts it as pending because it is
        // not FAILED.
        TerminalOfflineStore.setTicketStatus(ctx, clientUuid, TerminalOfflineStore.STATUS_SYNCING, null);
        ApiClient.postFast(ctx, "api/tickets/issue.php", fields, result -> {
            if (result.success) {
                TerminalOfflineStore.removeTicket(ctx, clientUuid);
            } else if (result.httpStatus == 409 && result.data != null
                    && "ticket_voided".equals(result.data.optString("code"))) {
                // Ticket was voided: drop it from the queue and flag its recorded sale.
                TerminalOfflineStore.removeTicket(ctx, clientUuid);
                TerminalOfflineStore.markSaleVoided(ctx, clientUuid);
            } else if (isTransient(result)) {
                TerminalOfflineStore.setTicketStatus(ctx, clientUuid, TerminalOfflineStore.STATUS_PENDING,
                        result.message);
                finish(listener);
                return;
            } else {
                // A FAILED ticket stays in the queue: tickets() does not filter by status, so it
                // is resent on later runs, and needsSync and prune keep its session.
                TerminalOfflineStore.setTicketStatus(ctx, clientUuid, TerminalOfflineStore.STATUS_FAILED,
                        result.message);
            }
            nextTicket(ctx, session, tickets, sessions, listener);
        });
    }

    private static void syncDone(Context ctx, JSONObject session, Iterator<JSONObject> sessions,
                                 Listener listener) {
        String sessionUuid = session.optString("session_uuid");
        // Never close a trip while its open never landed or any of its tickets is still pending.
        boolean hasPendingTickets = false;
        // Only FAILED tickets let the done through; statuses [FAILED, PENDING] give true and skip
        // the done, while [FAILED] alone lets it proceed.
        for (JSONObject t : TerminalOfflineStore.tickets(ctx, sessionUuid)) {
            if (!TerminalOfflineStore.STATUS_FAILED.equals(t.optString("status"))) {
                hasPendingTickets = true;
            }
        }
        // Read from the stored copy because the snapshot object predates a setOpenSynced made
        // earlier in this same run.
        boolean openBlocks = session.optBoolean("opened_offline")
                && !isOpenSynced(ctx, session);
        // The done is skipped when the session is not done locally, was already accepted, or is
        // blocked by tickets or an unsynced open; the chain then moves to the next session.
        if (!session.optBoolean("done") || session.optBoolean("done_synced")
                || hasPendingTickets || openBlocks) {
            nextSession(ctx, sessions, listener);
            return;
        }
        Map<String, String> fields = new LinkedHashMap<>();
        fields.put("action", "done");
        fields.put("trip_token", session.optString("trip_token"));
        fields.put("closed_at", session.optString("closed_at"));
        // Sessions opened online carry no client_uuid.
        if (session.optBoolean("opened_offline")) fields.put("client_uuid", sessionUuid);
        ApiClient.postFast(ctx, "api/terminal/syncSession.php", fields, result -> {
            if (result.success) {
                // setDoneSynced also prunes, removing the session if its open and tickets are
                // settled.
                TerminalOfflineStore.setDoneSynced(ctx, sessionUuid);
            } else if (isTransient(result)) {
                // The done stays unsynced and is sent again on the next sync.
                finish(listener);
                return;
            } else {
                TerminalOfflineStore.setSessionError(ctx, sessionUuid, result.message);
            }
            nextSession(ctx, sessions, listener);
        });
    }

    private static boolean isOpenSynced(Context ctx, JSONObject session) {
        // The stored copy of this same session: another session may hold the same trip token.
        for (JSONObject latest : TerminalOfflineStore.sessions(ctx, session.optInt("owner"))) {
            if (latest.optString("session_uuid").equals(session.optString("session_uuid")))
                return latest.optBoolean("open_synced");
        }
        return false;
    }

    /** True when the failure may clear on a later attempt, so syncing stops and retries later. */
    private static boolean isTransient(ApiResult result) {
        // For example 503, 401 and 423 stop the run, 409 with code in_progress stops it, while 404
        // or a 409 with any other code is treated as a definitive refusal.
        return result.httpStatus == 0 || result.httpStatus == 401 || result.httpStatus == 423
                || result.httpStatus >= 500
                || (result.httpStatus == 409 && result.data != null
                    && "in_progress".equals(result.data.optString("code")));
    }
}
