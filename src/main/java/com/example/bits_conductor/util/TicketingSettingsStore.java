/*
 * Saves the via-pickup ticketing mode in shared preferences and reads it back. Any value other
 * than the basic constant, including null or an unknown string, reads and writes as advanced.
 */
package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Ticketing settings stored locally on the device. The via-pickup ticketing
 * mode is either VIA_PICKUP_MODE_ADVANCED (default) or VIA_PICKUP_MODE_BASIC,
 * persisted in SharedPreferences.
 */
public final class TicketingSettingsStore {

    public static final String VIA_PICKUP_MODE_ADVANCED = "advanced";
    public static final String VIA_PICKUP_MODE_BASIC = "basic";

    private static final String PREFS_NAME = "bits_conductor_prefs";
    private static final String KEY_VIA_PICKUP_MODE = "via_pickup_ticketing_mode";

    private TicketingSettingsStore() {
    }

    /** @return VIA_PICKUP_MODE_ADVANCED or VIA_PICKUP_MODE_BASIC. */
    public static String getViaPickupMode(Context context) {
        // An unset key falls back to advanced.
        String stored = prefs(context).getString(KEY_VIA_PICKUP_MODE, VIA_PICKUP_MODE_ADVANCED);
        // Normalises whatever is stored, so callers only ever see one of the two constants.
        return VIA_PICKUP_MODE_BASIC.equals(stored) ? VIA_PICKUP_MODE_BASIC : VIA_PICKUP_MODE_ADVANCED;
    }

    public static boolean isBasicViaPickupMode(Context context) {
        return VIA_PICKUP_MODE_BASIC.equals(getViaPickupMode(context));
    }

    public static void setViaPickupMode(Context context, String mode) {
        // Clamps input before saving, e.g. null or "Basic" with a capital letter is stored as
        // advanced.
        String safe = VIA_PICKUP_MODE_BASIC.equals(mode) ? VIA_PICKUP_MODE_BASIC : VIA_PICKUP_MODE_ADVANCED;
        prefs(context).edit().putString(KEY_VIA_PICKUP_MODE, safe).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
