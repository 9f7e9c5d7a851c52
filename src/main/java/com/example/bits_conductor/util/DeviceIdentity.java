/*
 * Produces a per-install id, a random UUID kept in shared preferences, and a readable device name
 * built from Build's manufacturer and model fields.
 */
package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.Locale;
import java.util.UUID;

/** A stable id for this install, and the phone's model, for device registration. */
public final class DeviceIdentity {

    private static final String PREFS_NAME = "bits_conductor_prefs";
    private static final String KEY_DEVICE_ID = "device_install_id";

    private DeviceIdentity() {
    }

    /** Made once per install and kept; sign-out does not remove it. */
    public static synchronized String getDeviceId(Context context) {
        // The method is synchronized, so two first-time callers cannot each create and store a
        // different id.
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String id = prefs.getString(KEY_DEVICE_ID, "");
        // A missing or empty stored value counts as none, and a new id is made and saved.
        if (id.isEmpty()) {
            id = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_DEVICE_ID, id).apply();
        }
        return id;
    }

    /** "Google Pixel 7": the manufacturer is left out when the model already names it. */
    public static String getDeviceModel() {
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.trim();
        String model = Build.MODEL == null ? "" : Build.MODEL.trim();
        // The prefix check ignores case. For example, maker "abc" with model "ABC X1" gives "ABC
        // X1", and with model "Z9" gives "Abc Z9".
        if (maker.isEmpty() || model.toLowerCase(Locale.US).startsWith(maker.toLowerCase(Locale.US))) {
            return model;
        }
        // Only the maker's first letter is uppercased; the rest is kept as given.
        return maker.substring(0, 1).toUpperCase(Locale.US) + maker.substring(1) + " " + model;
    }
}
