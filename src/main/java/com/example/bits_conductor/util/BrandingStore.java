/*
 * Keeps eight branding fields as prefixed strings in the shared preferences file and reads each
 * back through one private getter. save writes every key in a single editor, so each new branding
 * object replaces all fields at once, and a field the server left out is cleared to "".
 */
package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

/**
 * The organisation's branding from api/meta/branding.php, kept on the phone for receipts, headers
 * and offline use. Every getter returns "" for a value the server never sent.
 */
public final class BrandingStore {

    /** Same file as the other settings stores, so the keys carry a prefix of their own. */
    private static final String PREFS_NAME = "bits_conductor_prefs";
    private static final String PREFIX = "branding_";
    private static final String[] KEYS = {
            "org_name", "receipt_org_name", "address", "contact_number", "email",
            "logo_url", "qr_payment_url", "ticket_footer"
    };

    private BrandingStore() {
    }

    /** Replaces the stored branding with the whole {@code data} object of branding.php. */
    public static void save(Context context, JSONObject data) {
        // A null object leaves the stored branding unchanged.
        if (data == null) return;
        SharedPreferences.Editor editor = prefs(context).edit();
        for (String key : KEYS) {
            // optString turns a JSON null into the text "null", so null is stored as "".
            editor.putString(PREFIX + key, data.isNull(key) ? "" : data.optString(key, "").trim());
        }
        // apply updates the in-memory preferences at once and writes to disk later, so getters
        // called right after save already see the new values.
        editor.apply();
    }

    public static String getOrgName(Context context) {
        return get(context, "org_name");
    }

    public static String getReceiptOrgName(Context context) {
        return get(context, "receipt_org_name");
    }

    public static String getAddress(Context context) {
        return get(context, "address");
    }

    public static String getContactNumber(Context context) {
        return get(context, "contact_number");
    }

    public static String getEmail(Context context) {
        return get(context, "email");
    }

    public static String getLogoUrl(Context context) {
        return get(context, "logo_url");
    }

    public static String getQrPaymentUrl(Context context) {
        return get(context, "qr_payment_url");
    }

    public static String getTicketFooter(Context context) {
        return get(context, "ticket_footer");
    }

    private static String get(Context context, String key) {
        // Before the first save, every getter returns "".
        return prefs(context).getString(PREFIX + key, "");
    }

    private static SharedPreferences prefs(Context context) {
        // Going through the application context opens the same preferences whatever the caller's
        // context is.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
