/*
 * Keeps at most one process-wide Wi-Fi lock in a static field, with both methods synchronized on
 * the class so they cannot interleave. acquire builds a low-latency lock only while Wi-Fi is on,
 * and release drops it whatever its state, so the two may be called repeatedly and in any order.
 */
package com.example.bits_conductor.util;

import android.content.Context;
import android.net.wifi.WifiManager;

/** Holds a low-latency Wi-Fi lock while the app is in the foreground. */
public final class LowLatencyWifi {

    private static WifiManager.WifiLock lock;

    private LowLatencyWifi() {
    }

    /** Does nothing when the lock is already held or Wi-Fi is off. */
    public static synchronized void acquire(Context context) {
        if (lock != null && lock.isHeld()) return;
        WifiManager wifi = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        if (wifi == null || !wifi.isWifiEnabled()) return;
        try {
            lock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL_LOW_LATENCY, "bits_conductor:low_latency");
            // Not reference-counted, so one release undoes any number of acquire calls on this
            // lock.
            lock.setReferenceCounted(false);
            lock.acquire();
        } catch (RuntimeException e) {
            // No lock is not an error: requests just run without it.
            lock = null;
        }
    }

    public static synchronized void release() {
        if (lock != null && lock.isHeld()) {
            lock.release();
        }
        // Cleared even when the lock was not held, so the next acquire builds a fresh lock.
        lock = null;
    }
}
