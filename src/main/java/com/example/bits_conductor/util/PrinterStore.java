/*
 * Reads and writes two strings in a private preference file of its own. save always writes both in
 * one edit, so the address and the name describe the same printer, and both getters return null
 * until the first save.
 */
package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The last printer that connected: its Bluetooth address, which ThermalPrinter reconnects to, and
 * its name for the setup screen. Kept in its own file, so signing out does not forget it.
 */
public final class PrinterStore {

    private static final String PREFS = "printer_store";
    private static final String KEY_ADDRESS = "last_address";
    private static final String KEY_NAME = "last_name";

    private PrinterStore() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** Remembers a printer that has just connected; a null name clears the stored one. */
    public static void save(Context context, String address, String name) {
        // In SharedPreferences, putting a null value removes that key, so a null address also
        // forgets the printer; apply writes to disk in the background.
        prefs(context).edit().putString(KEY_ADDRESS, address).putString(KEY_NAME, name).apply();
    }

    /** Address of the remembered printer, or null when none has connected yet. */
    public static String getLastAddress(Context context) {
        return prefs(context).getString(KEY_ADDRESS, null);
    }

    /** Name of the remembered printer, or null. */
    public static String getLastName(Context context) {
        return prefs(context).getString(KEY_NAME, null);
    }
}
