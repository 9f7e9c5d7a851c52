/*
 * Sets up app-wide services when the process starts and tracks whether any activity is in the
 * foreground. onCreate applies the theme, clears leftover reminder data, starts network and
 * offline-mode monitoring, and registers listeners that warm caches, sync terminal data and
 * reconnect the session when connectivity returns. A count of started activities marks foreground
 * and background: the first start refreshes server config, schedules periodic refreshes and
 * acquires the Wi-Fi lock, and the last stop undoes these. Lifecycle callbacks and the main-looper
 * handler share the counter and refresh timestamp on the main thread.
 */
package com.example.bits_conductor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ServerConfigResolver;
import com.example.bits_conductor.offline.NetworkMonitor;
import com.example.bits_conductor.offline.OfflineCacheWarmer;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.TerminalOfflineSyncer;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.util.LowLatencyWifi;
import com.example.bits_conductor.util.OfflineSession;
import com.example.bits_conductor.util.ThemeSettingsStore;
import com.example.bits_conductor.util.TokenStore;

import java.io.File;

public class BitsConductorApp extends Application implements Application.ActivityLifecycleCallbacks {
    /**
     * Refresh runs every 180000 ms while in the foreground, but never within 60000 ms of the
     * previous one.
     */
    private static final long PERIODIC_REFRESH_INTERVAL_MS = 3 * 60 * 1000L;
    private static final long MIN_REFRESH_INTERVAL_MS = 60 * 1000L;

    /**
     * Bound to the main looper so periodicRefresh runs on the same thread as the lifecycle
     * callbacks that read and write the unsynchronized fields.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int startedActivityCount = 0;
    /**
     * Starting at zero makes the first refreshIfDue call always pass the throttle.
     */
    private long lastRefreshAtMs = 0L;

    /**
     * Reschedules itself only while an activity is started, and onActivityStopped removes any
     * pending run when the count reaches zero.
     */
    private final Runnable periodicRefresh = new Runnable() {
        @Override
        public void run() {
            refreshIfDue();
            if (startedActivityCount > 0) {
                handler.postDelayed(this, PERIODIC_REFRESH_INTERVAL_MS);
            }
        }
    };

    @Override
    protected void attachBaseContext(Context baseContext) {
        super.attachBaseContext(BaseActivity.lockToAppDesign(baseContext));
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ThemeSettingsStore.apply(this);
        registerActivityLifecycleCallbacks(this);
        StatusBanner.install(this);
        // Runs on every process start and only writes preferences when a reminder key is still
        // present.
        removeRemindPassengerData();
        NetworkMonitor.start(this);
        OfflineModeManager.start(this);
        // Warming and syncing need both connectivity and a logged-in user; sync gets no completion
        // callback.
        OfflineModeManager.addListener(online -> {
            if (online && TokenStore.isLoggedIn(this)) {
                OfflineCacheWarmer.warmOnReconnect(this);
                TerminalOfflineSyncer.sync(this, null);
            }
        });
        // The session reconnect depends only on connectivity, not on login state.
        NetworkMonitor.addListener(online -> {
            if (online) OfflineSession.reconnectQuietly(this);
        });
        watchDefaultNetwork();
    }

    /**
     * Watches the default network. When it changes to a different network the API client is
     * notified ({@link ApiClient#onNetworkChanged}); otherwise the connection is just warmed up.
     */
    private void watchDefaultNetwork() {
        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return;
        // Any RuntimeException from registration is swallowed, so onCreate finishes without
        // network-change notifications.
        try {
            cm.registerDefaultNetworkCallback(new ConnectivityManager.NetworkCallback() {
                private Network current;
                @Override public void onAvailable(Network network) {
                    // The first callback has no previous network, so it warms up; a later
                    // different network, such as A then B, counts as a change.
                    boolean changed = current != null && !current.equals(network);
                    current = network;
                    if (changed) {
                        ApiClient.onNetworkChanged(BitsConductorApp.this);
                    } else {
                        ApiClient.warmUp(BitsConductorApp.this);
                    }
                }
            });
        } catch (RuntimeException ignored) {}
    }

    private void refreshIfDue() {
        long nowMs = System.currentTimeMillis();
        // With the last refresh at 1000000 and now 1050000, the gap of 50000 is under 60000, so
        // nothing happens.
        if (nowMs - lastRefreshAtMs < MIN_REFRESH_INTERVAL_MS) return;
        lastRefreshAtMs = nowMs;
        ServerConfigResolver.refresh(this);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // The count is checked before the increment, so only the 0 to 1 transition runs this
        // foreground setup.
        if (startedActivityCount == 0) {
            refreshIfDue();
            handler.postDelayed(periodicRefresh, PERIODIC_REFRESH_INTERVAL_MS);
            ThermalPrinter.getInstance(this).onAppForeground();
            if (OfflineModeManager.isOnline() && TokenStore.isLoggedIn(this)) {
                OfflineCacheWarmer.warmOnReconnect(this);
                TerminalOfflineSyncer.sync(this, null);
            }
            if (NetworkMonitor.isOnline()) OfflineSession.reconnectQuietly(this);
            // Hold the low-latency Wi-Fi lock while the app is in the foreground.
            LowLatencyWifi.acquire(this);
            // Pre-warm the API connection.
            if (NetworkMonitor.isOnline()) ApiClient.warmUp(this);
        }
        startedActivityCount++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Clamping keeps an unmatched stop from driving the count negative, which would break the
        // zero check on the next start.
        startedActivityCount = Math.max(0, startedActivityCount - 1);
        if (startedActivityCount == 0) {
            handler.removeCallbacks(periodicRefresh);
            LowLatencyWifi.release();
            ThermalPrinter.getInstance(this).onAppBackground();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    /**
     * Removes the four reminder preference keys from bits_conductor_prefs and the stored custom
     * audio file.
     */
    private void removeRemindPassengerData() {
        SharedPreferences prefs = getSharedPreferences("bits_conductor_prefs", MODE_PRIVATE);
        if (prefs.contains("reminder_enabled")
                || prefs.contains("reminder_audio_mode")
                || prefs.contains("reminder_auto_play_delay_seconds")
                || prefs.contains("reminder_custom_audio_display_name")) {
            prefs.edit()
                    .remove("reminder_enabled")
                    .remove("reminder_audio_mode")
                    .remove("reminder_auto_play_delay_seconds")
                    .remove("reminder_custom_audio_display_name")
                    .apply();
        }

        // The result of delete is ignored; a file that survives is retried on the next process
        // start.
        File customAudioFile = new File(getFilesDir(), "reminder_custom_audio.mp3");
        if (customAudioFile.exists()) {
            // Best-effort cleanup.
            customAudioFile.delete();
        }
    }
}
