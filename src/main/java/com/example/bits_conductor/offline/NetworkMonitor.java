/*
 * Tracks whether the device has a validated internet network, and classifies the current
 * connection for syncing. start registers a ConnectivityManager callback whose onAvailable and
 * onLost add or remove networks in a shared set. recompute derives the online flag from that set
 * and, only when the flag flips, posts the new value to listeners on the main thread.
 * checkSyncConnection is separate and holds no state: it polls every current network on each call
 * rather than reading the callback's set.
 */
package com.example.bits_conductor.offline;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Device-connectivity watcher via {@link ConnectivityManager}: online while at
 * least one network with INTERNET + VALIDATED is up. Call {@link #start} once
 * to register the network callback.
 */
public final class NetworkMonitor {

    public interface Listener {
        void onChange(boolean online);
    }

    /** Classification of the device's connection for syncing. */
    public static final int CONNECTION_STABLE = 0;
    public static final int CONNECTION_NO_TRANSPORT = 1;
    public static final int CONNECTION_NO_INTERNET = 2;
    public static final int CONNECTION_UNSTABLE = 3;

    /**
     * Returns STABLE at the first Wi-Fi, cellular or Ethernet network that is validated and not
     * suspended; otherwise NO_TRANSPORT if none of those transports exists, UNSTABLE if any was
     * validated but suspended, else NO_INTERNET. Example: Wi-Fi connected but not validated gives
     * hasTransport true and hasSuspended false, so NO_INTERNET.
     */
    public static int checkSyncConnection(Context context) {
        ConnectivityManager cm = context.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
        if (cm == null) return CONNECTION_NO_TRANSPORT;

        boolean hasTransport = false;
        boolean hasSuspended = false;
        for (Network network : cm.getAllNetworks()) {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(network);
            // A network whose capabilities can't be read is skipped before it can count as a
            // transport.
            if (capabilities == null) continue;
            if (!capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)
                    && !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                continue;
            }
            // Transport is recorded before the internet check, so an unvalidated network yields
            // NO_INTERNET rather than NO_TRANSPORT.
            hasTransport = true;
            if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)) {
                continue;
            }
            // A single validated, not suspended network is enough to send;
            // a validated but suspended one counts as unstable.
            if (capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED)) {
                return CONNECTION_STABLE;
            }
            hasSuspended = true;
        }

        if (!hasTransport) return CONNECTION_NO_TRANSPORT;
        return hasSuspended ? CONNECTION_UNSTABLE : CONNECTION_NO_INTERNET;
    }

    /** User-facing message for a connection state. CONNECTION_STABLE
     *  intentionally has no text. */
    public static String syncConnectionMessage(int state) {
        switch (state) {
            case CONNECTION_NO_TRANSPORT:
                return "Wi-Fi and mobile data are both off. Turn one on to sync your offline trips.";
            case CONNECTION_NO_INTERNET:
                return "Connected to Wi-Fi/mobile data, but there's no internet. Check your load or Wi-Fi, then try again.";
            case CONNECTION_UNSTABLE:
                return "Your connection is unstable right now. Wait for a steady signal, then try again.";
            // Covers CONNECTION_STABLE and any unknown value, so callers get null for both.
            default:
                return null;
        }
    }

    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());
    /** Networks currently satisfying the INTERNET + VALIDATED request. */
    private static final Set<Network> upNetworks = ConcurrentHashMap.newKeySet();
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Written only by recompute; volatile so isOnline sees the latest value from any thread.
     */
    private static volatile boolean online = false;
    private static volatile boolean started = false;

    private NetworkMonitor() {}

    /** Idempotent: registers the NetworkCallback exactly once per process. */
    public static synchronized void start(Context context) {
        if (started) return;
        // Set before the ConnectivityManager lookup, so a null manager still counts as started and
        // later calls never retry.
        started = true;
        ConnectivityManager cm = context.getApplicationContext()
                .getSystemService(ConnectivityManager.class);
        if (cm == null) return;  // no ConnectivityManager — state stays offline
        NetworkRequest req = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
                .build();
        // The request requires INTERNET and VALIDATED, so only validated networks ever enter
        // upNetworks.
        cm.registerNetworkCallback(req, new ConnectivityManager.NetworkCallback() {
            @Override public void onAvailable(Network network) {
                upNetworks.add(network); recompute();
            }
            @Override public void onLost(Network network) {
                upNetworks.remove(network); recompute();
            }
        });
    }

    private static void recompute() {
        // Counting networks in the set keeps online true while any one remains: with Wi-Fi and
        // cellular both up, losing Wi-Fi leaves one entry, so nothing changes and no one is
        // notified.
        boolean now = !upNetworks.isEmpty();
        if (now == online) return;
        online = now;
        // now is captured, so each posted notification carries the value at its own flip even if
        // online changes again before it runs.
        MAIN_HANDLER.post(() -> {
            for (Listener l : listeners) l.onChange(now);
        });
    }

    /** Current network state. */
    public static boolean isOnline() { return online; }

    /**
     * A new listener hears only later changes; the current value is not delivered on registration.
     */
    public static void addListener(Listener l) {
        listeners.add(l);
    }

    public static void removeListener(Listener l) { listeners.remove(l); }
}
