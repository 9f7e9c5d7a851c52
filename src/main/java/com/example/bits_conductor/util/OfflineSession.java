/*
 * Keeps the PIN of an offline sign-in in its own private preference file; the PIN being present is
 * what marks that sign-in as active. begin stores the PIN. reconnect posts it to the PIN login
 * endpoint together with the user, bus and driver ids from TokenStore, and when a token comes back
 * it hands the token to TokenStore and clears the file. A static flag allows only one reconnect in
 * flight. clear ends the sign-in, and a reply that arrives after that is reported as success
 * without touching the token.
 */
package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.example.bits_conductor.api.ApiClient;

import java.util.HashMap;
import java.util.Map;

/**
 * An offline sign-in waiting to become a server session. The sign-in's PIN is kept (in the app's
 * private storage) until {@link #reconnect} turns it into a real token through
 * api/auth/pinLogin.php; conductor sync is paused until then.
 */
public final class OfflineSession {

    private static final String PREFS_NAME = "bits_conductor_offline_session";
    private static final String KEY_PIN = "pin";

    /** One reconnect at a time: the network and foreground hooks can fire together. */
    private static boolean reconnecting;

    public interface Callback {
        /** error is null on success. Runs on the main thread. */
        void onDone(String error);
    }

    private OfflineSession() {
    }

    /** Starts an offline sign-in with the PIN the phone just checked; false if it can't be kept. */
    public static boolean begin(Context context, String pin) {
        if (TextUtils.isEmpty(pin)) return false;
        // Uses commit rather than apply, so the return value says whether the PIN actually reached
        // storage.
        return prefs(context).edit().putString(KEY_PIN, pin).commit();
    }

    public static boolean isActive(Context context) {
        return prefs(context).contains(KEY_PIN);
    }

    public static void clear(Context context) {
        // Removes every entry in this file, which ends the offline sign-in.
        prefs(context).edit().clear().apply();
    }

    /** Signs in on the server with the offline sign-in's conductor, PIN, bus and driver. */
    public static void reconnect(Context context, Callback callback) {
        Context app = context.getApplicationContext();
        String pin = prefs(app).getString(KEY_PIN, null);
        // No offline sign-in means nothing to connect, and that is reported as success.
        if (pin == null) {
            callback.onDone(null);
            return;
        }
        // A second caller gets an error at once and does not wait for the first request.
        if (reconnecting) {
            callback.onDone("Your offline sign-in is already being connected. Try again in a moment.");
            return;
        }
        reconnecting = true;
        Map<String, String> params = new HashMap<>();
        params.put("conductor_id", String.valueOf(TokenStore.getUserId(app)));
        params.put("pin", pin);
        params.put("bus_id", String.valueOf(TokenStore.getLoginBusId(app)));
        params.put("driver_id", String.valueOf(TokenStore.getLoginDriverId(app)));
        ApiClient.post(app, "api/auth/pinLogin.php", params, result -> {
            reconnecting = false;
            // An empty token stands for every failure: an unsuccessful call, no data, or no token
            // field.
            String token = result.success && result.data != null ? result.data.optString("token", "") : "";
            // A sign-out while the request ran leaves nothing to connect.
            if (!isActive(app)) {
                callback.onDone(null);
                return;
            }
            if (!token.isEmpty()) {
                TokenStore.updateToken(app, token);
                // The token is saved before the PIN is cleared, and clearing the PIN makes
                // isActive turn false.
                clear(app);
                callback.onDone(null);
            } else if (result.httpStatus == 0) {
                callback.onDone("Couldn't reach the server to connect your offline sign-in. Offline Mode stays on.");
            } else {
                // A rejection from the server also keeps the PIN; the server's own message is
                // shown when it sent one.
                callback.onDone(!TextUtils.isEmpty(result.message) ? result.message
                        : "The server didn't accept your offline sign-in. Offline Mode stays on.");
            }
        });
    }

    /** Same as {@link #reconnect}, with no messages; nothing when no offline sign-in is active. */
    public static void reconnectQuietly(Context context) {
        // Checking the flag here avoids the busy error that reconnect would otherwise hand to the
        // empty callback.
        if (!isActive(context) || reconnecting) return;
        reconnect(context, error -> { });
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
