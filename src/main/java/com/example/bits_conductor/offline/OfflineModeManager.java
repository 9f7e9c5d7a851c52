/*
 * Tracks whether the app works online or offline, based only on a manual offline switch kept in
 * SharedPreferences. start loads the saved switch once. setManualOfflineMode updates memory and
 * storage, then calls recompute. recompute notifies registered listeners on the main thread only
 * when the online value actually changes. Turning offline mode off while an offline sign-in is
 * active waits until OfflineSession.reconnect reports success.
 */
package com.example.bits_conductor.offline;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.util.OfflineSession;

import java.util.concurrent.CopyOnWriteArrayList;

public final class OfflineModeManager {
    private static final String PREFS_NAME = "bits_conductor_offline_mode";
    private static final String KEY_MANUAL_OFFLINE = "manual_offline_mode";
    private static final String KEY_AUTO_LATCHED = "auto_latched_offline_mode";
    private static final String KEY_TRIP_ACTIVE = "trip_active";

    public static final String UNREACHABLE_MESSAGE =
        "Couldn't reach the server. Try again, or switch to Offline Mode to keep working offline.";

    /**
     * Listener callbacks are posted to the main looper, whatever thread changed the mode.
     */
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /**
     * The copy-on-write list lets a listener add or remove itself during a notification without a
     * ConcurrentModificationException.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private static volatile boolean manualOffline;
    /**
     * Defaults to online, so before start runs the app reports online and a saved offline switch
     * takes effect only once start calls recompute.
     */
    private static volatile boolean online = true;
    private static volatile boolean started;

    public interface Listener {
        void onChange(boolean online);
    }

    private OfflineModeManager() {
    }

    /**
     * Synchronized and guarded by started, so repeated calls do not reload the stored switch.
     */
    public static synchronized void start(Context context) {
        if (started) {
            return;
        }
        started = true;
        SharedPreferences prefs = prefs(context);
        manualOffline = prefs.getBoolean(KEY_MANUAL_OFFLINE, false);
        // Clear a leftover auto-latch flag.
        if (prefs.contains(KEY_AUTO_LATCHED)) {
            prefs.edit().remove(KEY_AUTO_LATCHED).apply();
        }
        recompute();
    }

    private static void recompute() {
        boolean nowOnline = !manualOffline;
        // No change means no notification; for example, setting offline mode on twice posts one
        // notification.
        if (nowOnline == online) {
            return;
        }
        online = nowOnline;
        // nowOnline is captured per change, so each posted task reports the value it was created
        // for, even if the mode flips again before it runs.
        MAIN_HANDLER.post(() -> {
            for (Listener listener : listeners) {
                listener.onChange(nowOnline);
            }
        });
    }

    public static boolean isOnline() {
        return online;
    }

    public static boolean isOfflineMode() {
        return !online;
    }

    public static boolean isManualOfflineMode() {
        return manualOffline;
    }

    /**
     * When an offline sign-in is active, ending offline mode first reconnects it
     * to the server; the mode is switched once that succeeds.
     */
    public static void setManualOfflineMode(Context context, boolean value) {
        // Only switching offline mode off is deferred; switching it on always takes effect at
        // once.
        if (!value && OfflineSession.isActive(context)) {
            Context appContext = context.getApplicationContext();
            StatusBanner.makeText(appContext, "Connecting your offline sign-in to the server\u2026",
                Toast.LENGTH_SHORT).show();
            OfflineSession.reconnect(appContext, error -> {
                if (error == null) {
                    // On success the call repeats with the same value and passes through the
                    // isActive check again before the switch is stored.
                    setManualOfflineMode(appContext, false);
                } else {
                    StatusBanner.makeText(appContext, error, Toast.LENGTH_LONG).show();
                }
            });
            return;
        }
        manualOffline = value;
        prefs(context).edit().putBoolean(KEY_MANUAL_OFFLINE, value).apply();
        recompute();
    }

    public static void setTripActive(Context context, boolean active) {
        prefs(context).edit().putBoolean(KEY_TRIP_ACTIVE, active).apply();
    }

    public static void addListener(Listener listener) {
        listeners.add(listener);
    }

    public static void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
