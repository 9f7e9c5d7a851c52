package com.example.bits_conductor.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.location.LocationTrackingService;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.ui.login.LoginActivity;

/**
 * Enforces the operating-day session rule: a sign-in lasts one operating day
 * (3 AM rollover).
 */
public final class SessionGuard {

    private SessionGuard() {
    }

    public static boolean isExpired(Context context) {
        return TokenStore.isSessionExpired(context);
    }

    /**
     * Clears the expired session (server logout, local tokens, location
     * tracking) WITHOUT navigating anywhere.
     *
     * @return true when an expiry was handled
     */
    public static boolean releaseIfExpired(Context context) {
        if (!TokenStore.isSessionExpired(context)) {
            return false;
        }
        release(context);
        return true;
    }

    /** Ends the session on this phone: server logout, local tokens, location tracking. */
    public static void release(Context context) {
        // Sent before the local tokens are cleared. The result is ignored and the local clear does
        // not wait for it.
        ApiClient.post(context.getApplicationContext(), "api/auth/logout.php", null,
                result -> {
                });
        TokenStore.clear(context);
        LocationTrackingService.stop(context.getApplicationContext());
    }

    /**
     * Redirects to sign-in when the session has expired.
     *
     * @return true when a redirect was performed
     */
    public static boolean enforce(Activity activity) {
        // Read before releaseIfExpired because TokenStore.clear removes the role, after which it
        // would read as conductor.
        boolean dispatcher = TokenStore.isTerminalDispatcher(activity);
        if (!releaseIfExpired(activity)) {
            return false;
        }
        StatusBanner.makeText(activity, dispatcher
                                ? "New operating day — please sign in again."
                                : "New operating day — please select your bus and sign in again.",
                Toast.LENGTH_LONG).show();
        openSignIn(activity, dispatcher);
        return true;
    }

    /** Opens sign-in for the role that was signed in, in place of the signed-out screens. */
    public static void openSignIn(Activity activity, boolean dispatcher) {
        Intent intent = new Intent(activity, LoginActivity.class);
        intent.putExtra("dispatcher_mode", dispatcher);
        // Clearing the task keeps Back from returning to screens of the signed-out session.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        activity.startActivity(intent);
        activity.finish();
    }
}
