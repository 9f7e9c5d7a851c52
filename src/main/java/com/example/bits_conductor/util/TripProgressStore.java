package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Last stop of a local trip, so trip progress survives an app reopen.
 * Only the most recently saved trip is kept.
 */
public final class TripProgressStore {

    private static final String PREFS = "trip_progress";
    private static final String KEY_TRIP_ID = "trip_id";
    private static final String KEY_STOP = "stop";

    private TripProgressStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static void save(Context context, int tripId, String stop) {
        // A non-positive id or null stop is ignored, leaving the previous entry intact.
        if (tripId <= 0 || stop == null) {
            return;
        }
        // Single slot: saving for another trip replaces the earlier one.
        prefs(context).edit().putInt(KEY_TRIP_ID, tripId).putString(KEY_STOP, stop).apply();
    }

    /** The last stop saved for this local trip, or null. */
    public static String read(Context context, int tripId) {
        SharedPreferences sp = prefs(context);
        // A stored stop belonging to a different trip is not returned.
        if (tripId <= 0 || sp.getInt(KEY_TRIP_ID, 0) != tripId) {
            return null;
        }
        return sp.getString(KEY_STOP, null);
    }
}
