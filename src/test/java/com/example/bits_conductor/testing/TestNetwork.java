package com.example.bits_conductor.testing;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.example.bits_conductor.offline.NetworkMonitor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Set;

/**
 * The phone's network under Robolectric. The shadow ConnectivityManager starts with a cellular
 * default network and a Wi-Fi network, neither with internet, so NetworkMonitor says offline and
 * every OfflineSync pass returns at once. {@link #online()} gives the default network INTERNET,
 * VALIDATED and NOT_SUSPENDED and tells every registered network callback; {@link #offline()}
 * takes them away again. NetworkMonitor's state is static and outlives a test, so a test that
 * went online() ends with offline() (e.g. in an @After method).
 */
public final class TestNetwork {

    private TestNetwork() {
    }

    /** The default network has validated, steady internet; NetworkMonitor.isOnline() is true. */
    public static void online() {
        set(true);
    }

    /** The default network has no internet (checkSyncConnection: NO_INTERNET); NetworkMonitor is offline. */
    public static void offline() {
        set(false);
    }

    private static void set(boolean up) {
        Application app = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        ShadowConnectivityManager shadow = shadowOf(cm);
        watchThisApp(app, shadow);
        Network network = cm.getActiveNetwork();
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_CELLULAR);
        if (up) {
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
            shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_SUSPENDED);
        }
        shadow.setNetworkCapabilities(network, capabilities);
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadow.getNetworkCallbacks())) {
            if (up) {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, capabilities);
            } else {
                callback.onLost(network);
            }
        }
        // NetworkMonitor posts its listeners to the main looper.
        ShadowLooper.idleMainLooper();
    }

    /**
     * NetworkMonitor registers its callback once per process, on the first test's application;
     * each later test has a new application and ConnectivityManager. Its state is set back and
     * it registers again on this one.
     */
    private static void watchThisApp(Application app, ShadowConnectivityManager shadow) {
        for (ConnectivityManager.NetworkCallback callback : shadow.getNetworkCallbacks()) {
            if (callback.getClass().getName().startsWith(NetworkMonitor.class.getName())) return;
        }
        ReflectionHelpers.setStaticField(NetworkMonitor.class, "started", false);
        ReflectionHelpers.setStaticField(NetworkMonitor.class, "online", false);
        ReflectionHelpers.<Set<Network>>getStaticField(NetworkMonitor.class, "upNetworks").clear();
        NetworkMonitor.start(app);
    }
}
