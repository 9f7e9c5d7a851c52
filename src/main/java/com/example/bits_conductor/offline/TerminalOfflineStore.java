package com.example.bits_conductor.offline;

import android.content.Context;
import android.content.SharedPreferences;

import com.example.bits_conductor.util.Formats;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Local queues for the dispatcher terminal.
 *
 * Two things live here:
 *   - open shift SESSIONS (a trip the dispatcher opened — even opened offline — until it is done,
 *     together with the sales recorded under it);
 *   - ticket sales (already issued with a client_uuid, queued to sync).
 *
 * A session is fully synced when nothing is pending: its open (if it was opened offline), its
 * done, and every ticket under it. Only fully-synced sessions are pruned.
 */
public final class TerminalOfflineStore {

    public static final String STATUS_PENDING = "PENDING";
    public static final String STATUS_SYNCING = "SYNCING";
    public static final String STATUS_FAILED = "FAILED";

    private static final String PREFS_NAME = "bits_terminal_offline";
    private static final String KEY_SESSIONS = "sessions";
    private static final String KEY_TICKETS = "tickets";
    private static final String KEY_ME = "me_";

    private TerminalOfflineStore() {}

    // --- sessions --------------------------------------------------------------------------

    /** The dispatcher's open, not-yet-done shift session, or null. */
    public static synchronized JSONObject openSession(Context ctx, int owner) {
        // The first not-done session of this owner in stored order.
        for (JSONObject s : list(ctx, KEY_SESSIONS)) {
            if (s.optInt("owner") == owner && !s.optBoolean("done")) return s;
        }
        return null;
    }

    /** The dispatcher's session for one specific trip, or null. */
    public static synchronized JSONObject sessionForTrip(Context ctx, int owner, String tripToken) {
        JSONObject found = null;
        for (JSONObject s : list(ctx, KEY_SESSIONS)) {
            // A null token never matches. The last matching session is returned: begin appends a
            // new one only after the earlier ones are done, so it is the open one if any.
            if (s.optInt("owner") == owner && tripToken != null
                    && tripToken.equals(s.optString("trip_token"))) found = s;
        }
        return found;
    }

    /** All of the dispatcher's sessions on this device, synced or not. */
    public static synchronized List<JSONObject> sessions(Context ctx, int owner) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject s : list(ctx, KEY_SESSIONS)) {
            if (s.optInt("owner") == owner) out.add(s);
        }
        return out;
    }

    /**
     * Stores a new open session, or returns the already-open one for the same trip.
     */
    public static synchronized JSONObject begin(Context ctx, int owner, JSONObject trip, String tripNumber,
                                                boolean openedOffline) {
        String tripToken = trip.optString("trip_token");
        JSONArray arr = read(ctx, KEY_SESSIONS);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject existing = arr.optJSONObject(i);
            if (existing != null && existing.optInt("owner") == owner
                    && tripToken.equals(existing.optString("trip_token"))
                    && !existing.optBoolean("done")) {
                // Returns the stored object rather than adding a second session, so one owner has
                // at most one not-done session per trip. A done session for the same trip does not
                // match, so a new one is created.
                return existing;
            }
        }
        JSONObject session = new JSONObject();
        try {
            // This uuid identifies the session locally and is later sent as client_uuid for the
            // open and done requests.
            session.put("session_uuid", UUID.randomUUID().toString());
            session.put("owner", owner);
            session.put("trip_token", tripToken);
            session.put("trip", trip);
            session.put("trip_number", tripNumber);
            session.put("opened_at", Formats.manilaMysql(System.currentTimeMillis()));
            session.put("opened_offline", openedOffline);
            // An online-opened session starts with open_synced true, so no open is ever sent for
            // it and needsSync and prune treat its open as already accepted.
            session.put("open_synced", !openedOffline);
            session.put("done", false);
            session.put("done_synced", false);
            session.put("sales", new JSONArray());
        } catch (JSONException ignored) {}
        arr.put(session);
        write(ctx, KEY_SESSIONS, arr);
        return session;
    }

    /** Marks the session done locally; the done still has to be synced. */
    public static synchronized void markDone(Context ctx, String sessionUuid, String closedAt) {
        updateSession(ctx, sessionUuid, s -> {
            s.put("done", true);
            // done_synced is reset so a new close is always uploaded.
            s.put("closed_at", closedAt);
            s.put("done_synced", false);
        });
    }

    /**
     * A trip the dispatcher finished while ONLINE: mark its session done and everything synced
     * so the queue never tries to redo it.
     */
    public static synchronized void finishedOnline(Context ctx, int owner, String tripToken) {
        JSONObject session = sessionForTrip(ctx, owner, tripToken);
        // No local session for the trip means nothing is stored or changed.
        if (session == null) return;
        updateSession(ctx, session.optString("session_uuid"), s -> {
            s.put("done", true);
            s.put("closed_at", Formats.manilaMysql(System.currentTimeMillis()));
            s.put("open_synced", true);
            s.put("done_synced", true);
        });
        // Everything is now marked accepted, so this session goes unless tickets remain.
        prune(ctx);
    }

    public static synchronized void setOpenSynced(Context ctx, String sessionUuid) {
        updateSession(ctx, sessionUuid, s -> s.put("open_synced", true));
    }

    public static synchronized void setDoneSynced(Context ctx, String sessionUuid) {
        updateSession(ctx, sessionUuid, s -> s.put("done_synced", true));
        prune(ctx);
    }

    /** Last sync attempt's server message. Pass null to clear. */
    public static synchronized void setSessionError(Context ctx, String sessionUuid, String message) {
        updateSession(ctx, sessionUuid, s -> {
            if (message == null) s.remove("error"); else s.put("error", message);
        });
    }

    /** True when the session still has anything the server has not accepted yet. */
    public static boolean needsSync(Context ctx, JSONObject session) {
        if (session.optBoolean("opened_offline") && !session.optBoolean("open_synced")) return true;
        if (session.optBoolean("done") && !session.optBoolean("done_synced")) return true;
        // The ticket queue keeps FAILED tickets, so one failed ticket keeps the session needing
        // sync and keeps prune from dropping it.
        return !tickets(ctx, session.optString("session_uuid")).isEmpty();
    }

    /** Records a sale inside its session, once per key. */
    public static synchronized void recordSale(Context ctx, String sessionUuid, String key, String clientUuid,
                                               int quantity, double total, String paymentMethod,
                                               boolean isArticle) {
        updateSession(ctx, sessionUuid, s -> {
            JSONArray sales = s.optJSONArray("sales");
            if (sales == null) { sales = new JSONArray(); s.put("sales", sales); }
            for (int i = 0; i < sales.length(); i++) {
                JSONObject e = sales.optJSONObject(i);
                // Returning from the edit skips the append, but updateSession still rewrites the
                // list unchanged.
                if (e != null && key.equals(e.optString("key"))) return; // already recorded
            }
            sales.put(new JSONObject()
                    .put("key", key)
                    .put("client_uuid", clientUuid)
                    .put("quantity", quantity)
                    .put("total", total)
                    .put("payment_method", paymentMethod)
                    .put("article", isArticle)
                    .put("voided", false));
        });
    }

    /** Flags every recorded sale with this client_uuid as voided. */
    public static synchronized void markSaleVoided(Context ctx, String clientUuid) {
        JSONArray arr = read(ctx, KEY_SESSIONS);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            JSONArray sales = s == null ? null : s.optJSONArray("sales");
            if (sales == null) continue;
            for (int k = 0; k < sales.length(); k++) {
                JSONObject e = sales.optJSONObject(k);
                // Every session of every owner is searched, so all sales with this client_uuid are
                // flagged.
                if (e != null && clientUuid.equals(e.optString("client_uuid"))) {
                    try { e.put("voided", true); } catch (JSONException ignored) {}
                }
            }
        }
        write(ctx, KEY_SESSIONS, arr);
    }

    /** Aggregates a session's recorded sales: counts, cash and per-method totals. */
    public static JSONObject summary(JSONObject session) {
        int tickets = 0, articles = 0;
        double cash = 0, qr = 0;
        JSONArray sales = session.optJSONArray("sales");
        if (sales != null) {
            for (int i = 0; i < sales.length(); i++) {
                JSONObject e = sales.optJSONObject(i);
                // Voided and null entries are skipped. A missing quantity counts as 1, and any
                // payment method other than "QR" counts as Cash. For example, 2 tickets for 50
                // Cash, 1 article for 20 QR and one voided sale give 2 passenger tickets, 1
                // article, Cash 50, QR 20 and a total of 70.
                if (e == null || e.optBoolean("voided")) continue;
                if (e.optBoolean("article")) articles += e.optInt("quantity", 1);
                else tickets += e.optInt("quantity", 1);
                if ("QR".equals(e.optString("payment_method"))) qr += e.optDouble("total", 0);
                else cash += e.optDouble("total", 0);
            }
        }
        JSONObject out = new JSONObject();
        try {
            out.put("passenger_ticket_count", tickets);
            out.put("article_count", articles);
            out.put("totals_by_method", new JSONObject().put("Cash", cash).put("QR", qr));
            out.put("total", cash + qr);
        } catch (JSONException ignored) {}
        return out;
    }

    // --- tickets ---------------------------------------------------------------------------

    /** Queues one form body (already carrying its client_uuid) for upload. */
    public static synchronized void enqueueTicket(Context ctx, int owner, String sessionUuid,
                                                  String clientUuid, JSONObject formBody) {
        JSONArray arr = read(ctx, KEY_TICKETS);
        try {
            arr.put(new JSONObject()
                    .put("client_uuid", clientUuid)
                    .put("session_uuid", sessionUuid)
                    .put("owner", owner)
                    .put("form", formBody)
                    .put("status", STATUS_PENDING)
                    .put("created_at", System.currentTimeMillis()));
        } catch (JSONException ignored) {}
        write(ctx, KEY_TICKETS, arr);
    }

    public static synchronized List<JSONObject> tickets(Context ctx, String sessionUuid) {
        List<JSONObject> out = new ArrayList<>();
        for (JSONObject t : list(ctx, KEY_TICKETS)) {
            if (sessionUuid.equals(t.optString("session_uuid"))) out.add(t);
        }
        return out;
    }

    public static synchronized int countPending(Context ctx, int owner) {
        int n = 0;
        for (JSONObject t : list(ctx, KEY_TICKETS)) {
            // PENDING and SYNCING both count as pending; only FAILED is left out.
            if (t.optInt("owner") == owner && !STATUS_FAILED.equals(t.optString("status"))) n++;
        }
        return n;
    }

    public static synchronized int countFailed(Context ctx, int owner) {
        int n = 0;
        for (JSONObject t : list(ctx, KEY_TICKETS)) {
            if (t.optInt("owner") == owner && STATUS_FAILED.equals(t.optString("status"))) n++;
        }
        return n;
    }

    public static synchronized void setTicketStatus(Context ctx, String clientUuid, String status,
                                                    String error) {
        JSONArray arr = read(ctx, KEY_TICKETS);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t != null && clientUuid.equals(t.optString("client_uuid"))) {
                try {
                    t.put("status", status);
                    // A null error keeps whatever message the ticket already had.
                    if (error != null) t.put("error", error);
                } catch (JSONException ignored) {}
            }
        }
        write(ctx, KEY_TICKETS, arr);
    }

    public static synchronized void removeTicket(Context ctx, String clientUuid) {
        JSONArray arr = read(ctx, KEY_TICKETS);
        JSONArray next = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject t = arr.optJSONObject(i);
            if (t != null && !clientUuid.equals(t.optString("client_uuid"))) next.put(t);
        }
        write(ctx, KEY_TICKETS, next);
        // Removing the last ticket of a done session may complete it, so prune runs here.
        prune(ctx);
    }

    // --- profile ---------------------------------------------------------------------------

    /** Caches the given profile JSON per owner. */
    public static void saveMe(Context ctx, int owner, JSONObject me) {
        // The key is per owner, e.g. owner 42 gives "me_42".
        prefs(ctx).edit().putString(KEY_ME + owner, me.toString()).apply();
    }

    public static JSONObject readMe(Context ctx, int owner) {
        String raw = prefs(ctx).getString(KEY_ME + owner, null);
        if (raw == null) return null;
        try { return new JSONObject(raw); } catch (JSONException e) { return null; }
    }

    // --- internals -------------------------------------------------------------------------

    private interface SessionEdit {
        void apply(JSONObject session) throws JSONException;
    }

    /** Applies the edit to the session with this uuid and saves the list. */
    private static void updateSession(Context ctx, String sessionUuid, SessionEdit edit) {
        JSONArray arr = read(ctx, KEY_SESSIONS);
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s != null && sessionUuid.equals(s.optString("session_uuid"))) {
                // A JSONException stops the rest of this edit, and the list is still written. An
                // unknown uuid changes nothing but also rewrites the list.
                try { edit.apply(s); } catch (JSONException ignored) {}
            }
        }
        write(ctx, KEY_SESSIONS, arr);
    }

    /** Drops sessions whose open, done and tickets have all been accepted. */
    private static void prune(Context ctx) {
        JSONArray arr = read(ctx, KEY_SESSIONS);
        JSONArray next = new JSONArray();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject s = arr.optJSONObject(i);
            if (s == null) continue;
            boolean done = s.optBoolean("done") && s.optBoolean("done_synced");
            boolean openOk = !s.optBoolean("opened_offline") || s.optBoolean("open_synced");
            // Kept unless done and done accepted, the open accepted or never needed, and no ticket
            // left in the queue in any status.
            if (!done || !openOk || !tickets(ctx, s.optString("session_uuid")).isEmpty()) next.put(s);
        }
        write(ctx, KEY_SESSIONS, next);
    }

    private static List<JSONObject> list(Context ctx, String key) {
        JSONArray arr = read(ctx, key);
        List<JSONObject> out = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject o = arr.optJSONObject(i);
            if (o != null) out.add(o);
        }
        return out;
    }

    private static JSONArray read(Context ctx, String key) {
        String raw = prefs(ctx).getString(key, null);
        if (raw == null) return new JSONArray();
        // Unparseable stored data reads as an empty queue, and the next write of this key replaces
        // it.
        try { return new JSONArray(raw); } catch (JSONException e) { return new JSONArray(); }
    }

    private static void write(Context ctx, String key, JSONArray arr) {
        // commit writes before returning, so a queued entry is on disk once the calling method
        // returns.
        prefs(ctx).edit().putString(key, arr.toString()).commit();
    }

    private static SharedPreferences prefs(Context ctx) {
        // The application context is used so the prefs lookup does not hold a caller's Activity.
        // MODE_PRIVATE keeps the file to this app.
        return ctx.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
