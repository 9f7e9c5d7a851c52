/*
 * Keeps a local record of tickets and dispatch expenses in one SharedPreferences file, as a JSON
 * array of entries plus a single server-snapshot envelope, and merges the two into a trip sales
 * summary. Each record call builds an entry with newEntry and hands it to append, which prunes old
 * entries and rewrites the whole array. markConfirmed, markVoided and reassignTripId later edit
 * entries in place, matched by sync key or by trip. buildSummary reads whatever snapshot and
 * entries are stored at that moment. Every public method is static synchronized, so
 * read-modify-write passes over the stored array do not interleave within the process.
 */
package com.example.bits_conductor.offline;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracks what this conductor has sold during one trip, so the ticketing screen can still show the
 * running sales numbers when the phone has no data.
 *
 * <p>It combines two things: a snapshot of the server's own tally of the trip, and a list of every
 * ticket and dispatch issued on this phone. Entries whose sync key appears in the snapshot's synced
 * keys, or that were confirmed before the snapshot was fetched, are treated as already counted by the
 * server; everything else is added on top.
 */
public final class TripSalesLedger {

    /**
     * Only one snapshot is kept at a time, so saving a snapshot for another trip replaces the
     * previous one, and buildSummary then finds no snapshot for the earlier trip.
     */
    private static final String PREFS_NAME = "bits_conductor_trip_sales";
    private static final String KEY_ENTRIES = "entries";
    private static final String KEY_SNAPSHOT = "snapshot";

    // Entries older than a week are dropped on the next append.
    private static final long RETENTION_MS = 7L * 24 * 60 * 60 * 1000;

    /**
     * buildSummary treats any entry whose kind is not the dispatch value as a ticket.
     */
    private static final String KIND_TICKET = "ticket";
    private static final String KIND_DISPATCH = "dispatch";

    private TripSalesLedger() {}

    /**
     * Record a passenger or article ticket the conductor just sold. A null sync key means the sale is
     * treated as already confirmed.
     */
    public static synchronized void recordTicket(Context context, int tripId, String syncKey, int quantity,
            double total, String paymentMethod, String boardingType, boolean article) {
        // A null key means confirmed_at is set to the issue time at once; a non-null key leaves it
        // at 0 until markConfirmed runs.
        recordTicket(context, tripId, syncKey, syncKey == null, quantity, total, paymentMethod, boardingType, article);
    }

    public static synchronized void recordTicket(Context context, int tripId, String syncKey, boolean confirmed,
            int quantity, double total, String paymentMethod, String boardingType, boolean article) {
        JSONObject entry = newEntry(KIND_TICKET, tripId, syncKey, confirmed);
        try {
            // Quantities below 1, such as 0 or -3, are stored as 1, and buildSummary clamps again
            // on read.
            entry.put("quantity", Math.max(1, quantity));
            entry.put("amount", total);
            // Any non-null method string is kept as given; buildSummary puts anything other than
            // QR or E-Wallet into the Cash bucket.
            entry.put("payment_method", paymentMethod == null ? "Cash" : paymentMethod);
            // Every value except exactly "Pickup", null included, is stored as Terminal.
            entry.put("boarding_type", "Pickup".equals(boardingType) ? "Pickup" : "Terminal");
            entry.put("article", article);
            // The offline flag is set only here and is never cleared, so it still reads true after
            // the entry is later confirmed.
            if (!confirmed) entry.put("offline", true);
        } catch (JSONException ignored) {}
        // A failed put is swallowed, and the entry is still appended with whichever fields were
        // set.
        append(context, entry);
    }

    /** Record a dispatch expense. */
    public static synchronized void recordDispatch(Context context, int tripId, String syncKey, double amount) {
        recordDispatch(context, tripId, syncKey, syncKey == null, amount);
    }

    public static synchronized void recordDispatch(Context context, int tripId, String syncKey, boolean confirmed, double amount) {
        // Dispatch entries never get the offline flag, so wasIssuedOffline never returns true for
        // them.
        JSONObject entry = newEntry(KIND_DISPATCH, tripId, syncKey, confirmed);
        try {
            entry.put("amount", amount);
        } catch (JSONException ignored) {}
        append(context, entry);
    }

    public static synchronized void markConfirmed(Context context, String syncKey) {
        // Null or empty keys are ignored, so entries recorded with a null key, which are stored as
        // "", can never be matched here.
        if (syncKey == null || syncKey.isEmpty()) return;
        JSONArray entries = readEntries(context);
        long now = System.currentTimeMillis();
        boolean changed = false;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !syncKey.equals(entry.optString("sync_key"))) continue;
            // The first confirmation time is kept, so a repeated call cannot push confirmed_at
            // past a snapshot's fetched_at and make buildSummary skip an entry that was already
            // being added.
            if (entry.optLong("confirmed_at", 0) != 0) continue;
            try {
                entry.put("confirmed_at", now);
                changed = true;
            } catch (JSONException ignored) {}
        }
        if (changed) writeEntries(context, entries);
    }

    /**
     * Marks the entries with this sync key as voided, so the summary no longer counts them.
     */
    public static synchronized void markVoided(Context context, String syncKey) {
        // Every entry sharing the key is voided. Voiding only removes this phone's own addition in
        // buildSummary; figures already in the server snapshot are used as stored.
        if (syncKey == null || syncKey.isEmpty()) return;
        JSONArray entries = readEntries(context);
        boolean changed = false;
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !syncKey.equals(entry.optString("sync_key"))) continue;
            if (entry.optBoolean("voided", false)) continue;
            try {
                entry.put("voided", true);
                changed = true;
            } catch (JSONException ignored) {}
        }
        if (changed) writeEntries(context, entries);
    }

    public static synchronized boolean wasIssuedOffline(Context context, String syncKey) {
        // This answers whether any entry with the key was recorded unconfirmed, not whether it is
        // still pending. It returns false once pruning has removed the entry.
        if (syncKey == null || syncKey.isEmpty()) return false;
        JSONArray entries = readEntries(context);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry != null && syncKey.equals(entry.optString("sync_key")) && entry.optBoolean("offline", false)) {
                return true;
            }
        }
        return false;
    }

    public static synchronized void reassignTripId(Context context, String pendingTripId, int fromTripId, int toTripId) {
        // Each entry accepted by PendingTripStore.belongsToPendingTrip for the given pending id
        // and from-id gets the new trip_id. TripSyncer.onTripNowReal calls this with from-id 0
        // once the server grants a real id. The array is written back even when nothing matched.
        JSONArray entries = readEntries(context);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null || !PendingTripStore.belongsToPendingTrip(entry, pendingTripId, fromTripId)) continue;
            try {
                entry.put("trip_id", toTripId);
            } catch (JSONException ignored) {}
        }
        writeEntries(context, entries);
    }

    /** Save the server's own tally of the trip, stamped with the time it was fetched. */
    public static synchronized void saveServerSnapshot(Context context, int tripId, JSONObject data) {
        // A null tally leaves the previously saved snapshot untouched.
        if (data == null) return;
        JSONObject envelope = new JSONObject();
        try {
            envelope.put("trip_id", tripId);
            // fetched_at and confirmed_at both come from this phone's clock, and buildSummary
            // compares them directly.
            envelope.put("fetched_at", System.currentTimeMillis());
            envelope.put("data", data);
        } catch (JSONException ignored) {
            return;
        }
        prefs(context).edit().putString(KEY_SNAPSHOT, envelope.toString()).apply();
    }

    /**
     * Build a summary from the server's tally plus whatever this conductor has recorded that the
     * tally does not include yet, in the same field names the trip screen's Sales tab renders.
     */
    public static synchronized JSONObject buildSummary(Context context, int tripId, JSONObject trip,
            String conductorName) {
        JSONObject envelope = readObject(context, KEY_SNAPSHOT);
        JSONObject snapshot = null;
        long fetchedAt = 0;
        // The Integer.MIN_VALUE default means an envelope without trip_id never matches, even for
        // trip 0. Without a match, every total starts at zero.
        if (envelope != null && envelope.optInt("trip_id", Integer.MIN_VALUE) == tripId) {
            snapshot = envelope.optJSONObject("data");
            fetchedAt = envelope.optLong("fetched_at", 0);
        }

        Set<String> countedKeys = new HashSet<>();
        // Blank keys are dropped, so entries stored with an empty sync key are never treated as
        // counted by key.
        JSONArray synced = snapshot != null ? snapshot.optJSONArray("synced_keys") : null;
        if (synced != null) {
            for (int i = 0; i < synced.length(); i++) {
                String key = synced.optString(i, "");
                if (!key.isEmpty()) countedKeys.add(key);
            }
        }

        JSONObject totalsByMethod = snapshot != null ? snapshot.optJSONObject("totals_by_method") : null;
        JSONObject totalsByBoarding = snapshot != null ? snapshot.optJSONObject("totals_by_boarding") : null;
        JSONObject countsByBoarding = snapshot != null ? snapshot.optJSONObject("counts_by_boarding") : null;

        // The helpers return 0 when the snapshot or the field is missing.
        int ticketCount = optInt(snapshot, "ticket_count");
        double totalCash = optDouble(snapshot, "total_cash");
        int passengerTicketCount = optInt(snapshot, "passenger_ticket_count");
        double passengerValue = optDouble(snapshot, "passenger_total_value");
        double passengerCash = optDouble(snapshot, "passenger_cash_total");
        int articleCount = optInt(snapshot, "article_ticket_count");
        double articleValue = optDouble(snapshot, "total_articles");
        double totalDispatch = optDouble(snapshot, "total_dispatch");

        double cashTotal = optDouble(totalsByMethod, "Cash");
        double qrTotal = optDouble(totalsByMethod, "QR");
        double walletTotal = optDouble(totalsByMethod, "E-Wallet");
        double terminalTotal = optDouble(totalsByBoarding, "Terminal");
        double pickupTotal = optDouble(totalsByBoarding, "Pickup");
        int terminalCount = optInt(countsByBoarding, "Terminal");
        int pickupCount = optInt(countsByBoarding, "Pickup");

        // A trip without a server id yet is matched by its pending trip id as well.
        String pendingTripId = tripId == 0 ? PendingTripStore.pendingTripId(trip) : "";
        JSONArray entries = readEntries(context);
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.optJSONObject(i);
            if (entry == null) continue;
            if (entry.optInt("trip_id", Integer.MIN_VALUE) != tripId) continue;
            if (!pendingTripId.isEmpty() && !PendingTripStore.belongsToPendingTrip(entry, pendingTripId, tripId)) continue;
            // Voided entries are skipped before the snapshot checks, whether or not they were
            // confirmed.
            if (entry.optBoolean("voided", false)) continue;

            long confirmedAt = entry.optLong("confirmed_at", 0);
            // Skip entries the server snapshot already counts.
            if (snapshot != null) {
                String key = entry.optString("sync_key", "");
                if (!key.isEmpty() && countedKeys.contains(key)) continue;
                if (confirmedAt != 0 && confirmedAt <= fetchedAt) continue;
            }

            double amount = entry.optDouble("amount", 0);
            // A dispatch adds only to total_dispatch and never to ticket counts or cash.
            if (KIND_DISPATCH.equals(entry.optString("kind"))) {
                totalDispatch += amount;
                continue;
            }

            // Counts are in units, and amount is the entry total, not a per-unit price. Example:
            // quantity 3 with amount 45 gives ticket_count +3 and total_cash +45.
            int quantity = Math.max(1, entry.optInt("quantity", 1));
            ticketCount += quantity;
            // total_cash takes every ticket amount, QR and E-Wallet included, while the Cash
            // method bucket takes only the rest.
            totalCash += amount;
            String method = entry.optString("payment_method", "Cash");
            if ("QR".equals(method)) {
                qrTotal += amount;
            } else if ("E-Wallet".equals(method)) {
                walletTotal += amount;
            } else {
                cashTotal += amount;
            }
            // Article tickets are kept out of the passenger and boarding tallies.
            if (entry.optBoolean("article", false)) {
                articleCount += quantity;
                articleValue += amount;
            } else {
                passengerTicketCount += quantity;
                passengerValue += amount;
                // passenger_cash_total needs exactly "Cash". A passenger ticket with some other
                // unrecognised method lands in the Cash method bucket but not here.
                if ("Cash".equals(method)) passengerCash += amount;
                // A missing or non-Pickup boarding type counts as Terminal.
                if ("Pickup".equals(entry.optString("boarding_type"))) {
                    pickupTotal += amount;
                    pickupCount += quantity;
                } else {
                    terminalTotal += amount;
                    terminalCount += quantity;
                }
            }
        }

        JSONObject summary = new JSONObject();
        try {
            if (trip != null) summary.put("trip", trip);
            summary.put("conductor_name", conductorName);
            summary.put("coverage_label", coverageLabel(trip));
            // The summary always reports the trip as running and not cancelled.
            summary.put("is_ended", false);
            summary.put("is_cancelled", false);
            summary.put("ticket_count", ticketCount);
            summary.put("total_cash", totalCash);

            JSONObject methodTotals = new JSONObject();
            methodTotals.put("Cash", cashTotal);
            methodTotals.put("QR", qrTotal);
            methodTotals.put("E-Wallet", walletTotal);
            summary.put("totals_by_method", methodTotals);

            summary.put("passenger_ticket_count", passengerTicketCount);
            summary.put("passenger_total_value", passengerValue);
            summary.put("passenger_cash_total", passengerCash);

            JSONObject boardingTotals = new JSONObject();
            boardingTotals.put("Terminal", terminalTotal);
            boardingTotals.put("Pickup", pickupTotal);
            summary.put("totals_by_boarding", boardingTotals);

            JSONObject boardingCounts = new JSONObject();
            boardingCounts.put("Terminal", terminalCount);
            boardingCounts.put("Pickup", pickupCount);
            summary.put("counts_by_boarding", boardingCounts);

            summary.put("article_ticket_count", articleCount);
            summary.put("total_articles", articleValue);
            summary.put("total_dispatch", totalDispatch);
            // Remittance and balance are not known on the phone.
            summary.put("remitted_amount", JSONObject.NULL);
            summary.put("balance", JSONObject.NULL);
            // Example: 500 cash against 120 dispatch suggests 380, while 100 against 150 suggests
            // 0. total_cash here includes QR and E-Wallet amounts.
            summary.put("suggested_remit", Math.max(0, totalCash - totalDispatch));
        } catch (JSONException ignored) {}
        return summary;
    }

    /**
     * Returns "ORIGIN TO DESTINATION" when both coverage fields are non-empty, and otherwise the
     * trip's origin, or "" when that is missing or the trip is null.
     */
    private static String coverageLabel(JSONObject trip) {
        if (trip == null) return "";
        String origin = trip.optString("coverage_origin", "");
        String destination = trip.optString("coverage_destination", "");
        if (!origin.isEmpty() && !destination.isEmpty()) return origin + " TO " + destination;
        return trip.optString("origin", "");
    }

    /**
     * issued_at drives retention pruning in append. A null key is stored as "", which
     * markConfirmed, markVoided, wasIssuedOffline and the synced-key check never match.
     */
    private static JSONObject newEntry(String kind, int tripId, String syncKey, boolean confirmed) {
        JSONObject entry = new JSONObject();
        long now = System.currentTimeMillis();
        try {
            entry.put("kind", kind);
            entry.put("trip_id", tripId);
            entry.put("sync_key", syncKey == null ? "" : syncKey);
            entry.put("issued_at", now);
            // 0 means the server has not confirmed it yet.
            entry.put("confirmed_at", confirmed ? now : 0);
        } catch (JSONException ignored) {}
        return entry;
    }

    private static void append(Context context, JSONObject entry) {
        // PendingTripStore stamps the new entry before it is stored, so reassignTripId and
        // buildSummary can later match it to its pending trip.
        PendingTripStore.stampPendingTripId(context, entry);
        JSONArray entries = readEntries(context);
        // Pruning happens only here, so stored entries shrink only when something new is recorded.
        // Entries missing issued_at read as 0 and are dropped, and so are items that are not
        // objects. Example: an entry issued 7 days plus 1 ms ago falls below the cutoff.
        long cutoff = System.currentTimeMillis() - RETENTION_MS;
        JSONArray kept = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject existing = entries.optJSONObject(i);
            if (existing == null) continue;
            if (existing.optLong("issued_at", 0) >= cutoff) kept.put(existing);
        }
        kept.put(entry);
        writeEntries(context, kept);
    }

    private static int optInt(JSONObject object, String key) {
        return object != null ? object.optInt(key, 0) : 0;
    }

    private static double optDouble(JSONObject object, String key) {
        return object != null ? object.optDouble(key, 0) : 0;
    }

    private static JSONArray readEntries(Context context) {
        // A missing or unparsable stored string yields an empty array. The next append then
        // overwrites the corrupt value with only the new entry.
        String raw = prefs(context).getString(KEY_ENTRIES, null);
        if (raw == null) return new JSONArray();
        try {
            return new JSONArray(raw);
        } catch (JSONException e) {
            return new JSONArray();
        }
    }

    private static void writeEntries(Context context, JSONArray entries) {
        prefs(context).edit().putString(KEY_ENTRIES, entries.toString()).apply();
    }

    private static JSONObject readObject(Context context, String key) {
        // Like readEntries, a missing or unparsable value reads as absent, here null, and
        // buildSummary then works without a snapshot.
        String raw = prefs(context).getString(key, null);
        if (raw == null) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        // Using the application context keeps the preferences lookup independent of whichever
        // Activity or Service context was passed in.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
