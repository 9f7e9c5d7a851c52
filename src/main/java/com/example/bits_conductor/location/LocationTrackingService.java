package com.example.bits_conductor.location;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.NetworkMonitor;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.Priority;
import com.google.android.gms.tasks.CancellationTokenSource;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

/**
 * Foreground service that streams live GPS to the office while a trip is open.
 *
 * 1. If providers are already running when onStartCommand fires again, the service
 *    re-checks health instead of registering a second time.
 *
 * 2. The first fix is seeded from a young-enough OS last-known fix and a one-shot
 *    {@code getCurrentLocation}, in addition to the regular update streams.
 *
 * 3. While {@code firstFixHandled == false} fixes up to {@link #FIRST_FIX_MAX_ACCURACY_M}
 *    are accepted. After the first POST, the usual ±{@link #MAX_ACCURACY_M} rule applies.
 *
 * 4. Tag {@value #DIAG} logs every step at INFO so logcat shows where sharing stopped.
 *
 * The only extras from the Intent are `trip_id` and `bus_id`; they can be 0 (the bus
 * then falls back to the logged-in bus from {@link TokenStore}).
 */
public class LocationTrackingService extends Service {

    /** Notification channel id for the foreground service banner. */
    private static final String CHANNEL_ID = "trip_location_channel";

    /** Stable foreground-notification id. */
    private static final int NOTIFICATION_ID = 1001;

    public static final String EXTRA_TRIP_ID = "trip_id";

    public static final String EXTRA_BUS_ID = "bus_id";

    /** Logcat tag for warnings. */
    private static final String TAG = "LocationTracking";

    /**
     * This is a separate tag so the step-by-step trace can be filtered apart from TAG warnings.
     */
    private static final String DIAG = "BITSGps";

    /**
     * Once the first fix has been posted, fixes worse than this accuracy are not POSTed.
     * They still advance the on-screen GPS state.
     */
    private static final float MAX_ACCURACY_M = 150f;

    /**
     * The first fix is posted as soon as possible, but very coarse samples are still
     * held back so one bad sample cannot anchor the route.
     */
    private static final float FIRST_FIX_MAX_ACCURACY_M = 500f;

    /**
     * After this long since acquiring started with nothing posted yet, the first-fix accuracy
     * floor is no longer enforced and the best fix available is posted.
     */
    private static final long ACCEPT_ANYTHING_AFTER_MS = 30_000L; // 30s

    /**
     * This interval is requested for both the fused and the platform streams, and fused may
     * deliver as often as FASTEST_INTERVAL_MS.
     */
    private static final long UPDATE_INTERVAL_MS = 3_000L;
    private static final long FASTEST_INTERVAL_MS = 2_000L;

    /** After start, if no fix from any provider within this window, nudge the OS again. */
    private static final long PROVIDER_WATCHDOG_MS = 20_000L;

    /** Only seed from an OS-provided "last known" fix that is at most this old. */
    private static final long LAST_KNOWN_MAX_AGE_MS = 10 * 60_000L;

    /**
     * Heartbeat floor: never go this long without a POST once the trip's flowing,
     * even if the bus hasn't moved past the distance rule.
     */
    private static final long HEARTBEAT_MS = 15_000L;

    /** Suppress POSTs if the fix is closer than this to the last POSTed fix AND we're under the heartbeat floor. */
    private static final float MIN_POST_DISTANCE_M = 15f;

    /** Minimum gap between movement-triggered POSTs. */
    private static final long MIN_POST_INTERVAL_MS = 5_000L;

    /** Within this window after a good fix, a much coarser fix is skipped. */
    private static final long PREFER_PRECISE_WINDOW_MS = 10_000L;

    /** Re-kick the providers if no fresh fix has arrived for this long. */
    private static final long FIX_STALL_MS = 20_000L;

    /** How often the stall watchdog ticks while the trip is being shared. */
    private static final long HEALTH_CHECK_MS = 10_000L;

    /** How often we retry the queued fix while offline / after a failed POST. */
    private static final long RETRY_INTERVAL_MS = 15_000L;

    /**
     * Keepalive bound. While no new fix arrives, the last good fix is re-sent (the payload
     * carries fix_age_ms), but only while that fix is at most this old.
     */
    private static final long KEEPALIVE_MAX_FIX_AGE_MS = 60_000L;

    /** Message shown when this phone simply has no GPS chip. */
    private static final String NO_GPS_CHIP =
            "This device has no GPS chip (Wi-Fi tablet), so it can only find its position from nearby Wi-Fi networks — "
                    + "use a phone with GPS for reliable live tracking.";

    private FusedLocationProviderClient fusedLocationClient;

    private LocationManager locationManager;

    private LocationCallback fusedCallback;

    private LocationListener platformListener;

    private CancellationTokenSource currentLocationCts;

    /**
     * Every timer here and all location callbacks are delivered on this main looper.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private Runnable watchdog;

    /**
     * 0 means unset; reportLocation then omits trip_id.
     */
    private int tripId = 0;

    /**
     * 0 means unset; reportLocation then falls back to the logged-in bus.
     */
    private int busId = 0;

    /** Set when the service stops itself over a blocker, whose reason onDestroy then keeps. */
    private boolean stoppedOnBlocker = false;

    /** Serializes POSTs — at most one in flight. */
    private final AtomicBoolean postInFlight = new AtomicBoolean(false);

    /**
     * Wall-clock ms from System.currentTimeMillis. 0 means nothing has been posted, so the
     * heartbeat is due at once.
     */
    private long lastPostAtMs = 0L;

    /**
     * This is set only by fix-path POSTs, and the distance rule measures from it.
     */
    private Location lastPostedLocation;

    /** The newest good fix we haven't confirmed sent yet. Replaced continuously while offline. */
    private Location pendingLocation;
    private Float pendingAccuracy;
    private long pendingRecordedAtMs;

    /** The newest good fix taken, whether or not it was sent. Drives the keepalive. */
    private Location lastGoodFix;

    /**
     * This stays false until the first fix-path POST. While it is false, the looser first-fix
     * floor applies and distance and heartbeat gating is bypassed.
     */
    private boolean firstFixHandled = false;

    /** At least one provider returned a fix this session — the watchdog stands down. */
    private volatile boolean anyFixReceived = false;

    /** When this start() began hunting for a fix (elapsed-realtime ms). */
    private long acquiringSinceMs;

    /** When the last accepted fix was measured (elapsed-realtime ms). */
    private long lastGoodFixAtMs;

    /** True while the platform listeners are registered. */
    private boolean platformUpdatesActive = false;

    private boolean providersReceiverRegistered = false;

    /**
     * Re-evaluates the blocker the instant the OS location settings change — the
     * driver flipping Location back on shouldn't wait up to [HEALTH_CHECK_MS] for
     * the banner to clear.
     */
    private final BroadcastReceiver providersReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            diag("location settings changed — re-checking providers");
            reevaluateBlockers();
            // Re-register the platform listeners and re-ask.
            if (hasAnyLocationPermission()) {
                restartPlatformUpdates();
                requestFreshFix();
            }
        }
    };

    /** Fires every [HEALTH_CHECK_MS] while the trip is running — stall detection. */
    private final Runnable healthCheck = new Runnable() {
        @Override
        public void run() {
            checkHealth();
            mainHandler.postDelayed(this, HEALTH_CHECK_MS);
        }
    };

    /**
     * Coming back online flushes the queued fix at once instead of waiting up to 15 s.
     */
    private final NetworkMonitor.Listener netListener = online -> {
        if (online) {
            diag("network back online — retrying pending fix now");
            retryPendingIfDue();
        }
    };

    /**
     * This reschedules itself every 15 s until onDestroy removes it.
     */
    private final Runnable retryRunnable = new Runnable() {
        @Override
        public void run() {
            retryPendingIfDue();
            mainHandler.postDelayed(this, RETRY_INTERVAL_MS);
        }
    };

    private final LiveLocationState.Listener stateListener = this::refreshNotification;

    private volatile boolean destroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        // This is a started-only service; binding is not supported.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // A blocker kept by an earlier instance is re-checked from a clean state.
        LiveLocationState.reset();
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this);
        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        NetworkMonitor.start(this);
        NetworkMonitor.addListener(netListener);
        LiveLocationState.addListener(stateListener);
        IntentFilter providerFilter =
                new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION);
        providerFilter.addAction(LocationManager.MODE_CHANGED_ACTION);
        // RECEIVER_NOT_EXPORTED keeps other apps from sending to this receiver, while system
        // broadcasts still arrive.
        ContextCompat.registerReceiver(this, providersReceiver, providerFilter,
                ContextCompat.RECEIVER_NOT_EXPORTED);
        providersReceiverRegistered = true;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent keeps the previous ids. getIntExtra defaults to the current values, so a
        // missing extra also keeps them.
        if (intent != null) {
            tripId = intent.getIntExtra(EXTRA_TRIP_ID, tripId);
            busId = intent.getIntExtra(EXTRA_BUS_ID, busId);
        }
        // This is set only once per service instance and reset in onDestroy, so a repeated start
        // for a new trip does not restart the 30 s accept-anything or stall clocks.
        if (acquiringSinceMs == 0L) acquiringSinceMs = SystemClock.elapsedRealtime();
        // Log whether the app is exempt from battery optimization, which can stop
        // background location.
        PowerManager pmDiag =
                (PowerManager) getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager is logged as exempt. This value is used only for the log line.
        boolean batteryOptExempt =
                pmDiag == null || pmDiag.isIgnoringBatteryOptimizations(getPackageName());
        diag("service start — trip=" + tripId + " bus=" + busId
                + " androidSdk=" + Build.VERSION.SDK_INT
                + " online=" + NetworkMonitor.isOnline()
                + " batteryOptExempt=" + batteryOptExempt);
        LiveLocationState.onServiceStarting();

        boolean startedForeground = false;
        // After startForegroundService, the service must call startForeground promptly, so this
        // runs before any location work.
        try {
            // FOREGROUND_SERVICE_TYPE_LOCATION on API 29+; on API < 29 no type is needed.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                ServiceCompat.startForeground(this, NOTIFICATION_ID,
                        buildNotification(notificationBodyFor(LiveLocationState.snapshot())),
                        ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
                startedForeground = true;
            } else {
                startForeground(NOTIFICATION_ID,
                        buildNotification(notificationBodyFor(LiveLocationState.snapshot())));
                startedForeground = true;
            }
            diag("foreground service started (typedLocation="
                    + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) + ")");
        } catch (Exception e) {
            Log.w(TAG, "typed startForeground failed — retrying without a type", e);
            diag("typed startForeground FAILED (" + e.getClass().getSimpleName()
                    + ") — retrying plain");
        }

        // Below API 29 the first attempt was already the untyped call, so this retry repeats it.
        if (!startedForeground) {
            // Retry without a type; if that fails too, stop and surface a clear reason.
            try {
                startForeground(NOTIFICATION_ID,
                        buildNotification(notificationBodyFor(LiveLocationState.snapshot())));
                diag("plain foreground service started");
            } catch (Exception e2) {
                Log.w(TAG, "startForeground failed", e2);
                diag("startForeground FAILED entirely ("
                        + e2.getClass().getSimpleName() + ") — stopping");
                // NO_PROVIDER is used as the phase here so the banner can carry this message.
                LiveLocationState.onBlocked(LiveLocationState.Phase.NO_PROVIDER,
                        "Couldn't start location sharing. Reopen the app from the trip screen.");
                stoppedOnBlocker = true;
                stopSelf();
                return START_NOT_STICKY;
            }
        }

        startLocationUpdates();
        // Removing each callback before posting it keeps repeated start commands from stacking
        // extra timers, since both runnables reschedule themselves.
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.postDelayed(retryRunnable, RETRY_INTERVAL_MS);
        mainHandler.removeCallbacks(healthCheck);
        mainHandler.postDelayed(healthCheck, HEALTH_CHECK_MS);
        // After killing the service, the system re-delivers the last intent, which restores the
        // trip and bus ids.
        return START_REDELIVER_INTENT;
    }

    private boolean hasFine() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasCoarse() {
        return ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAnyLocationPermission() {
        return hasFine() || hasCoarse();
    }

    /**
     * Only held after the "Allow all the time" choice.
     * On API < 29 background access is implied by the location grant itself.
     */
    private boolean hasBackgroundLocation() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ActivityCompat.checkSelfPermission(this,
                        Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void startLocationUpdates() {
        if (fusedCallback != null || platformUpdatesActive) {
            // Already running — the new onStartCommand may have changed trip id / bus id.
            diag("providers already running — refreshed trip/bus, re-checking health");
            // Re-apply blocker state and re-kick the providers if they have stalled.
            checkHealth();
            return;
        }

        boolean gpsOn = locationManager != null && safeProviderEnabled(LocationManager.GPS_PROVIDER);
        boolean netOn = locationManager != null && safeProviderEnabled(LocationManager.NETWORK_PROVIDER);
        boolean master = locationManager != null && locationManager.isLocationEnabled();
        diag("permissions: fine=" + hasFine()
                + " coarse=" + hasCoarse()
                + " background=" + hasBackgroundLocation());
        diag("providers: locationMasterOn=" + master
                + " gpsProvider=" + gpsOn
                + " networkProvider=" + netOn);

        // Hard requirement: a location permission.
        if (!hasAnyLocationPermission()) {
            diag("BLOCKED: no location permission");
            LiveLocationState.onBlocked(LiveLocationState.Phase.NO_PERMISSION,
                    "Location permission is off. Enable it for this app in Settings.");
            stoppedOnBlocker = true;
            stopSelf();
            return;
        }

        // Blockers are published before any provider is registered, so onProviderUp (skipped while
        // a blocker is active) cannot overwrite them.
        reevaluateBlockers();

        int gmsCode = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        boolean fusedAvailable = gmsCode == ConnectionResult.SUCCESS;
        diag("play services availability=" + gmsCode + " (usable=" + fusedAvailable + ")");
        if (fusedAvailable) {
            // The fused stream is used only when Play services report SUCCESS; the platform
            // listeners are armed in either case.
            startFusedUpdates();
        }
        // Always arm the platform listeners too when permission allows.
        startPlatformUpdates();

        // This watchdog fires only once, 20 s after start; later stalls are handled by
        // checkHealth.
        watchdog = () -> {
            if (!anyFixReceived) {
                diag("no fix from any provider within " + PROVIDER_WATCHDOG_MS
                        + "ms — asking again");
                escalateAcquiring();
                requestFreshFix();
            }
        };
        mainHandler.postDelayed(watchdog, PROVIDER_WATCHDOG_MS);

        // Kick the first fix in immediately instead of waiting for the interval.
        requestImmediateFix();
    }

    /** Pure gate check — no side effects, usable from the stall watchdog. */
    private LiveLocationState.Phase currentBlocker() {
        // The order sets priority, and only the first failing gate is reported. For example, with
        // Location off and foreground-only permission, the phase is LOCATION_OFF.
        if (!hasAnyLocationPermission()) return LiveLocationState.Phase.NO_PERMISSION;
        if (locationManager != null && !locationManager.isLocationEnabled()) {
            return LiveLocationState.Phase.LOCATION_OFF;
        }
        // A device with GPS hardware passes here even when the GPS provider is disabled.
        // NO_PROVIDER requires both no chip and network location off.
        if (!hasGpsHardware() && !safeProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return LiveLocationState.Phase.NO_PROVIDER;
        }
        if (!hasBackgroundLocation()) {
            // Works while the app is in the foreground, but not once the driver
            // leaves the trip screen.
            return LiveLocationState.Phase.NEEDS_ALL_TIME;
        }
        // NEEDS_ALL_TIME is published as a blocker, but startLocationUpdates still registers
        // providers for it; only a missing permission stops the service.
        return null;
    }

    /** Last blocker pushed to the state machine — change-only guard for [reevaluateBlockers]. */
    private LiveLocationState.Phase activeBlocker;

    /** Pushes [currentBlocker] into LiveLocationState only when it changes. */
    private void reevaluateBlockers() {
        LiveLocationState.Phase blocker = currentBlocker();
        // activeBlocker starts null, so a service that starts with no blocker never calls
        // onBlockerCleared. Only a transition out of a blocked state does, and that transition
        // also requests a fresh fix.
        if (blocker == activeBlocker) return;
        activeBlocker = blocker;
        if (blocker == null) {
            diag("blocker cleared — permission and Location are OK now");
            LiveLocationState.onBlockerCleared();
            requestFreshFix();
            return;
        }
        switch (blocker) {
            case NO_PERMISSION:
                diag("BLOCKED: no location permission");
                LiveLocationState.onBlocked(blocker,
                        "Location permission is off. Enable it for this app in Settings.");
                break;
            case LOCATION_OFF:
                diag("BLOCKED: phone Location master switch is OFF");
                LiveLocationState.onBlocked(blocker,
                        "Location is turned off on this phone. Turn it on "
                        + "(Settings \u2192 Location) to share this bus's position.");
                break;
            case NO_PROVIDER:
                diag("BLOCKED: no GPS hardware and network (Wi-Fi) location is off");
                LiveLocationState.onBlocked(blocker, NO_GPS_CHIP
                        + " Turn on Google Location Accuracy (Settings \u2192 Location "
                        + "\u2192 Location services) and keep Wi-Fi on.");
                break;
            default:
                diag("WARN: foreground-only location permission (no ACCESS_BACKGROUND_LOCATION)");
                LiveLocationState.onBlocked(blocker,
                        "Location is set to \"While using the app\". Set it to "
                        + "\"Allow all the time\" (Settings \u2192 Apps \u2192 this app "
                        + "\u2192 Permissions \u2192 Location) so the bus keeps updating "
                        + "when you're on other screens.");
                break;
        }
    }

    /** Last time [checkHealth] re-kicked the providers (throttle). */
    private long lastKickAtMs;

    /**
     * Stall watchdog: re-evaluates blockers, re-kicks the providers when no fresh fix
     * has arrived for [FIX_STALL_MS] (throttled to once per [FIX_STALL_MS]), and sends
     * a keepalive when due.
     */
    private void checkHealth() {
        reevaluateBlockers();
        if (!hasAnyLocationPermission()) return;
        long now = SystemClock.elapsedRealtime();
        // Before any fix, the stall clock runs from when acquiring began. Example: acquiring
        // started 25 s ago with no fix gives 25 000 ≥ 20 000, so the providers are kicked, and the
        // next kick is allowed 20 s later.
        long basisMs = lastGoodFixAtMs > 0 ? lastGoodFixAtMs : acquiringSinceMs;
        long stallAgeMs = now - basisMs;
        if (stallAgeMs >= FIX_STALL_MS
                && now - lastKickAtMs >= FIX_STALL_MS) {
            lastKickAtMs = now;
            diag("no fresh fix for " + (stallAgeMs / 1000)
                    + "s — re-kicking providers");
            // Platform listeners are dropped when no provider was enabled, so each kick tries to
            // register them again.
            if (!platformUpdatesActive) startPlatformUpdates();
            requestFreshFix();
        }
        sendKeepAliveIfDue(now);
    }

    /**
     * Re-sends the last good fix when no POST has gone out for HEARTBEAT_MS, gated on:
     * a fix exists, no unsent fix is queued, online, no POST in flight, and the fix is
     * at most KEEPALIVE_MAX_FIX_AGE_MS old.
     */
    private void sendKeepAliveIfDue(long now) {
        if (lastGoodFix == null || pendingLocation != null) return; // an unsent fix is queued
        // lastGoodFixAtMs and now are both on the elapsed-realtime clock. Example: a fix measured
        // 45 s ago with the last POST 16 s ago is re-sent; once the fix is over 60 s old,
        // keepalives stop.
        if (now - lastGoodFixAtMs > KEEPALIVE_MAX_FIX_AGE_MS) return;
        long wallNow = System.currentTimeMillis();
        // lastPostAtMs is wall-clock ms, so this check uses System.currentTimeMillis rather than
        // now.
        if (wallNow - lastPostAtMs < HEARTBEAT_MS) return;
        // The slot is claimed only after the online check, so an offline keepalive never holds the
        // slot.
        if (!NetworkMonitor.isOnline() || !postInFlight.compareAndSet(false, true)) return;
        // Keepalives advance lastPostAtMs but not lastPostedLocation, so the distance rule still
        // measures from the last fix-path POST.
        lastPostAtMs = wallNow;
        diag("keep-alive — re-sending last fix (" + ((now - lastGoodFixAtMs) / 1000)
                + "s old)");
        reportLocation(lastGoodFix,
                lastGoodFix.hasAccuracy() ? lastGoodFix.getAccuracy() : null,
                wallNow, "keepalive");
    }

    /** Attaches a plain-language hint for why no fix is arriving yet. */
    private void escalateAcquiring() {
        if (anyFixReceived) return;
        if (!hasGpsHardware()) {
            // No GPS chip — only Wi-Fi positioning can place the device.
            LiveLocationState.onAcquiringStalled(
                    "This device has no GPS chip (Wi-Fi tablet), so it can only find "
                    + "its position from nearby Wi-Fi networks — use a phone with GPS for "
                    + "reliable live tracking. No nearby Wi-Fi network has placed it yet — "
                    + "on the road that can take a long time or never happen.");
            return;
        }
        PowerManager pm = (PowerManager)
                getSystemService(Context.POWER_SERVICE);
        // The battery hint is added only when the app is not exempt from battery optimization.
        boolean battery = pm != null && !pm.isIgnoringBatteryOptimizations(getPackageName());
        LiveLocationState.onAcquiringStalled(
                "No GPS fix yet. Move outside for a clear view of the sky. "
                + "Also check Settings → Location for this app: turn on Precise location"
                + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? " and set it to \"Allow all the time\"" : "")
                + (battery ? ", and set Battery to \"Unrestricted\"" : "") + ".");
    }

    /** Whether the device has GPS hardware at all. */
    private boolean hasGpsHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /** [LocationManager.isProviderEnabled] that reports false instead of throwing. */
    private boolean safeProviderEnabled(String provider) {
        // Any exception, including one from a missing LocationManager, is reported as false.
        try {
            return locationManager.isProviderEnabled(provider);
        } catch (Exception e) {
            return false;
        }
    }

    private void startFusedUpdates() {
        // With setWaitForAccurateLocation(false), the first update arrives without waiting for a
        // high-accuracy fix; onFix applies its own accuracy floors.
        LocationRequest request = new LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY,
                UPDATE_INTERVAL_MS)
                .setMinUpdateIntervalMillis(FASTEST_INTERVAL_MS)
                .setWaitForAccurateLocation(false)
                .build();

        fusedCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult result) {
                Location location = result.getLastLocation();
                if (location != null) {
                    onFix(location, "fused");
                } else {
                    diag("fused callback fired with no location");
                }
            }
        };

        try {
            fusedLocationClient
                    .requestLocationUpdates(request, fusedCallback, Looper.getMainLooper())
                    .addOnSuccessListener(v -> {
                        diag("fused updates REQUESTED ok (interval=" + UPDATE_INTERVAL_MS + "ms)");
                        // onProviderUp is skipped while a blocker is shown, so the banner keeps
                        // the reason.
                        if (activeBlocker == null) LiveLocationState.onProviderUp();
                    })
                    .addOnFailureListener(e -> {
                        diag("fused requestLocationUpdates FAILED ("
                                + e.getClass().getSimpleName() + ") — falling back to platform GPS");
                        // startPlatformUpdates does nothing while already active, so this fallback
                        // never registers twice.
                        startPlatformUpdates();
                    });
        } catch (SecurityException se) {
            diag("fused SecurityException — falling back to platform GPS");
            startPlatformUpdates();
        }
    }

    /** Gets the first fix in as quickly as possible. */
    private void requestImmediateFix() {
        if (!hasAnyLocationPermission()) return;
        Location cached = lastKnownFromPlatform();
        // Only seed from a last-known that could plausibly still be current.
        if (cached != null && fixAgeMs(cached) <= LAST_KNOWN_MAX_AGE_MS) {
            diag("seeding from OS last-known fix (" + cached.getProvider()
                    + ", age=" + (fixAgeMs(cached) / 1000) + "s)");
            onFix(cached, "last-known-seed");
        } else {
            diag(cached == null ? "no OS last-known fix available"
                    : "OS last-known fix too old to seed (" + (fixAgeMs(cached) / 1000) + "s)");
        }
        requestFreshFix();
    }

    /**
     * How old a fix is, by the elapsed-realtime clock — immune to wall-clock jumps
     * (NTP correction, manual time change).
     */
    private static long fixAgeMs(Location location) {
        // Both values are elapsed-realtime nanoseconds. A negative age is clamped to 0.
        long ageNanos = SystemClock.elapsedRealtimeNanos()
                - location.getElapsedRealtimeNanos();
        return Math.max(0L, ageNanos / 1_000_000L);
    }

    /** Fused {@code getCurrentLocation} + platform provider's equivalent in parallel. */
    private void requestFreshFix() {
        if (!hasAnyLocationPermission()) return;
        int code = GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);
        if (code == ConnectionResult.SUCCESS) {
            // This runs from start, the watchdog, blocker clearing, health kicks and the settings
            // receiver. Cancelling the previous token leaves at most one fused one-shot
            // outstanding.
            if (currentLocationCts != null) currentLocationCts.cancel();
            currentLocationCts = new CancellationTokenSource();
            try {
                fusedLocationClient
                        .getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY,
                                currentLocationCts.getToken())
                        .addOnSuccessListener(location -> {
                            if (location != null) {
                                diag("immediate fused fix acquired");
                                onFix(location, "fused-immediate");
                            } else {
                                diag("immediate fused fix returned null");
                            }
                        })
                        .addOnFailureListener(e -> diag("getCurrentLocation FAILED ("
                                + e.getClass().getSimpleName() + ")"));
            } catch (SecurityException ignored) {
                // Already guarded by permission check above.
            }
        }

        // Platform getCurrentLocation (API 30+) as a one-shot; regular updates still
        // come through requestLocationUpdates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && locationManager != null) {
            try {
                // GPS is chosen only with fine permission; otherwise the network provider is used.
                // With neither enabled, no platform one-shot is made.
                String provider = safeProviderEnabled(LocationManager.GPS_PROVIDER)
                        && hasFine()
                        ? LocationManager.GPS_PROVIDER
                        : (safeProviderEnabled(LocationManager.NETWORK_PROVIDER)
                                ? LocationManager.NETWORK_PROVIDER : null);
                if (provider != null) {
                    locationManager.getCurrentLocation(provider, null, getMainExecutor(),
                            location -> {
                                if (location != null) {
                                    diag("immediate platform fix acquired (" + provider + ")");
                                    onFix(location, "platform-immediate");
                                }
                            });
                }
            } catch (Exception e) {
                diag("platform getCurrentLocation failed ("
                        + e.getClass().getSimpleName() + ")");
            }
        }
    }

    /** Always-on platform path when permission allows — fill-in for when fused is slow/absent. */
    private void startPlatformUpdates() {
        // The guard makes repeated calls idempotent. The flag is set before registering and rolled
        // back below if nothing started.
        if (platformUpdatesActive || locationManager == null || !hasAnyLocationPermission()) return;
        platformUpdatesActive = true;
        platformListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                onFix(location, "platform");
            }

            @Override
            public void onProviderEnabled(String provider) {
                diag("platform provider enabled: " + provider);
            }

            @Override
            public void onProviderDisabled(String provider) {
                diag("platform provider disabled: " + provider);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }
        };
        boolean gpsStarted = false;
        boolean netStarted = false;
        try {
            // GPS_PROVIDER needs fine permission, so a coarse-only grant uses the network provider
            // alone.
            if (hasFine() && safeProviderEnabled(LocationManager.GPS_PROVIDER)) {
                // A minimum distance of 0 m makes delivery purely time-based; distance gating
                // happens in onFix.
                locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER,
                        UPDATE_INTERVAL_MS, 0f, platformListener, Looper.getMainLooper());
                gpsStarted = true;
                diag("platform GPS_PROVIDER updates requested");
            }
            if (safeProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER,
                        UPDATE_INTERVAL_MS, 0f, platformListener, Looper.getMainLooper());
                netStarted = true;
                diag("platform NETWORK_PROVIDER updates requested");
            }
        } catch (SecurityException se) {
            diag("platform requestLocationUpdates SecurityException");
        }
        if (gpsStarted || netStarted) {
            if (activeBlocker == null) LiveLocationState.onProviderUp();
            // Prime the first fix from cache if the OS still has a young-enough one.
            Location cached = lastKnownFromPlatform();
            if (cached != null && fixAgeMs(cached) <= LAST_KNOWN_MAX_AGE_MS) {
                diag("seeding from last-known platform fix");
                onFix(cached, "platform-cached");
            }
        } else {
            // Nothing is streaming — surface it immediately.
            platformUpdatesActive = false;
            locationManager.removeUpdates(platformListener);
            platformListener = null;
            diag("no platform location provider enabled");
            // NO_PROVIDER is published only when the fused path was not requested either.
            if (fusedCallback == null) {
                LiveLocationState.onBlocked(LiveLocationState.Phase.NO_PROVIDER,
                        "No location provider is available. Check that GPS/Location is on in Settings.");
            }
        }
    }

    /**
     * Tears the platform provider registrations down and re-arms them. Used by the
     * settings-change receiver.
     */
    private void restartPlatformUpdates() {
        // The listener must be removed first because startPlatformUpdates returns early while
        // platformUpdatesActive is true. Re-arming also picks up a provider that was just switched
        // on.
        if (locationManager != null && platformListener != null) {
            try { locationManager.removeUpdates(platformListener); }
            catch (SecurityException ignored) { /* permission gone — already inert */ }
        }
        platformListener = null;
        platformUpdatesActive = false;
        startPlatformUpdates();
    }

    private Location lastKnownFromPlatform() {
        if (locationManager == null || !hasAnyLocationPermission()) return null;
        try {
            // Newest last-known fix across the gps, network and passive providers.
            String[] providers = {
                    LocationManager.GPS_PROVIDER,
                    LocationManager.NETWORK_PROVIDER,
                    LocationManager.PASSIVE_PROVIDER
            };
            Location best = null;
            for (String p : providers) {
                if (!safeProviderEnabled(p)) continue;
                Location l = locationManager.getLastKnownLocation(p);
                // The newest fix is picked by wall-clock getTime, while callers check its age on
                // the elapsed-realtime clock.
                if (l != null && (best == null || l.getTime() > best.getTime())) {
                    best = l;
                }
            }
            return best;
        } catch (SecurityException se) {
            return null;
        }
    }

    /**
     * Filters and possibly POSTs a fix. All accuracy / distance / interval gating
     * lives here so fused and platform paths apply the same rules.
     */
    private void onFix(Location location, String source) {
        double lat = location.getLatitude();
        double lng = location.getLongitude();
        Float accFloat = location.hasAccuracy() ? location.getAccuracy() : null;
        long nowElapsedMs = SystemClock.elapsedRealtime();

        diag(String.format(Locale.US,
                "fix <%s> lat=%.6f lng=%.6f acc=%sm provider=%s wallClock=%d",
                source, lat, lng,
                accFloat != null ? Math.round(accFloat) : "?",
                location.getProvider(), System.currentTimeMillis()));

        // Exactly (0, 0) is rejected along with out-of-range latitude or longitude.
        if ((lat == 0 && lng == 0) || lat < -90 || lat > 90 || lng < -180 || lng > 180) {
            diag("fix REJECTED — invalid coordinates, ignoring");
            return;
        }

        // A fix arrived from some provider — the provider watchdog stands down.
        anyFixReceived = true;

        // When the fix was measured, on the elapsed-realtime clock.
        long fixElapsedMs = nowElapsedMs - fixAgeMs(location);

        // Shortly after a good fix, skip one that is much coarser (over 50 m and
        // over twice the previous accuracy).
        if (lastGoodFix != null && lastGoodFix.hasAccuracy() && accFloat != null
                && fixElapsedMs - lastGoodFixAtMs < PREFER_PRECISE_WINDOW_MS
                && accFloat > Math.max(50f, lastGoodFix.getAccuracy() * 2f)) {
            // Example: after a ±10 m fix, a ±60 m fix within 10 s is skipped (limit max(50, 20) =
            // 50 m), while a ±40 m fix is kept.
            diag("fix skipped — " + Math.round(accFloat) + "m is coarser than the \u00b1"
                    + Math.round(lastGoodFix.getAccuracy()) + "m fix just before it");
            return;
        }
        // This compares measurement times, so a late-delivered one-shot or cached fix that is
        // older than the current best is dropped even if it is more accurate.
        if (lastGoodFix != null && fixElapsedMs < lastGoodFixAtMs) {
            diag("fix skipped — older than the last one");
            return;
        }

        // The on-screen state is updated before the accuracy gate below, so fixes that are never
        // POSTed still move the live position. A fix without accuracy is reported as 0 m.
        LiveLocationState.onFix(nowElapsedMs, accFloat != null ? accFloat : 0f, lat, lng);

        // Accuracy gate, lifted once we've been acquiring for ACCEPT_ANYTHING_AFTER_MS.
        boolean forceAny = !firstFixHandled
                && SystemClock.elapsedRealtime() - acquiringSinceMs > ACCEPT_ANYTHING_AFTER_MS;
        // The lift applies only before the first POST; after it, the MAX_ACCURACY_M floor holds for
        // the rest of the run. A fix with no accuracy passes every branch. Example: before the
        // first POST and within 30 s, ±400 m is accepted and ±600 m waits; after the first POST,
        // ±200 m is not posted.
        if (!firstFixHandled && !forceAny) {
            if (accFloat != null && accFloat > FIRST_FIX_MAX_ACCURACY_M) {
                diag("first fix too coarse (" + Math.round(accFloat)
                        + "m > " + Math.round(FIRST_FIX_MAX_ACCURACY_M) + "m) — waiting");
                return;
            }
        } else if (firstFixHandled && !forceAny
                && accFloat != null && accFloat > MAX_ACCURACY_M) {
            diag("fix too coarse (" + Math.round(accFloat) + "m) — not posting");
            return;
        } else if (forceAny && accFloat != null && accFloat > FIRST_FIX_MAX_ACCURACY_M) {
            diag("accepting coarse fix (" + Math.round(accFloat) + "m) — been acquiring "
                    + ((SystemClock.elapsedRealtime() - acquiringSinceMs) / 1000)
                    + "s with nothing sent");
        }

        lastGoodFix = location;
        lastGoodFixAtMs = fixElapsedMs; // when it was MEASURED, not delivered

        long wallNow = System.currentTimeMillis();
        // This parses as null || (distance && interval). The first fix is always far enough; after
        // that, both are needed. Example: 20 m moved 6 s after the last POST passes, but 20 m
        // after 3 s does not.
        boolean farEnough = lastPostedLocation == null
                || lastPostedLocation.distanceTo(location) >= MIN_POST_DISTANCE_M
                && wallNow - lastPostAtMs >= MIN_POST_INTERVAL_MS;
        // lastPostAtMs starts at 0, so this is true until the first POST. After that, a parked bus
        // still posts about every 15 s while fixes keep arriving.
        boolean heartbeatDue = wallNow - lastPostAtMs >= HEARTBEAT_MS;
        // Until the first POST, every accepted fix is queued regardless of distance or time.
        if (firstFixHandled && !farEnough && !heartbeatDue) return;

        // Queue the newest fix; if a POST is already in flight the latest just waits
        // for the retry tick.
        pendingLocation = location;
        pendingAccuracy = accFloat;
        pendingRecordedAtMs = wallNow;
        // Claiming the slot here and releasing it at the top of the POST callback keeps at most
        // one updateLocation request outstanding across the fix, retry and keepalive paths.
        if (!postInFlight.compareAndSet(false, true)) {
            diag("post already in flight — newest fix queued for retry");
            return;
        }

        // These are set only when this call wins the slot. A queued fix that later goes out
        // through retry leaves lastPostedLocation, lastPostAtMs and firstFixHandled unchanged.
        firstFixHandled = true;
        lastPostedLocation = location;
        lastPostAtMs = wallNow;
        reportLocation(location, accFloat, wallNow, "fix");
    }

    /** Tries to flush the queued fix while offline / the last POST failed. */
    private void retryPendingIfDue() {
        if (pendingLocation == null || !NetworkMonitor.isOnline()) {
            if (pendingLocation != null && !NetworkMonitor.isOnline()) {
                diag("retry skipped — still offline");
            }
            return;
        }
        if (!postInFlight.compareAndSet(false, true)) return;
        diag("retrying pending fix");
        reportLocation(pendingLocation, pendingAccuracy, pendingRecordedAtMs, "retry");
    }

    private void reportLocation(Location location, Float accuracy, long recordedAtMs, String source) {
        Map<String, String> params = new HashMap<>();
        params.put("lat", String.valueOf(location.getLatitude()));
        params.put("lng", String.valueOf(location.getLongitude()));
        if (accuracy != null) params.put("accuracy", String.valueOf(accuracy));
        // recorded_at is the wall-clock ms when the fix was queued or re-sent, not when it was
        // measured. fix_age_ms is computed at send time, so a retried or keepalive fix reports its
        // real age.
        params.put("recorded_at", String.valueOf(recordedAtMs));
        params.put("fix_age_ms", String.valueOf(fixAgeMs(location)));
        putOfflineState(params);
        // A trip id of 0 is omitted. A bus id of 0 falls back to the logged-in bus, and bus_id is
        // omitted if that is not positive either.
        if (tripId > 0) params.put("trip_id", String.valueOf(tripId));
        int busForUpdate = busId > 0 ? busId : TokenStore.getLoginBusId(this);
        if (busForUpdate > 0) params.put("bus_id", String.valueOf(busForUpdate));

        long postStartedAt = SystemClock.elapsedRealtime();
        diag(String.format(Locale.US,
                "POST api/trips/updateLocation.php <%s> trip=%d bus=%d lat=%s lng=%s acc=%s hasToken=%b",
                source, tripId, busForUpdate,
                params.get("lat"), params.get("lng"), params.get("accuracy"),
                TokenStore.isLoggedIn(this)));

        ApiClient.post(this, "api/trips/updateLocation.php", params,
                result -> {
                    // The slot is released first, so every outcome, including a null result, lets
                    // the next POST go. pendingLocation is kept on every failure, so the retry
                    // timer resends it.
                    postInFlight.set(false);
                    long rttMs = SystemClock.elapsedRealtime() - postStartedAt;
                    if (result == null) {
                        diag("POST response NULL after " + rttMs + "ms — treating as failure");
                        LiveLocationState.onSendFailure("No response from the server — retrying.");
                        return;
                    }
                    // Accepted when the call succeeded and "recorded" isn't false, or on
                    // HTTP 200 with an empty or "ok" status.
                    boolean recorded = result.data == null || result.data.optBoolean("recorded", true);
                    String status = result.data != null ? result.data.optString("status", "") : "";
                    diag(String.format(Locale.US,
                            "POST response http=%d success=%b status=\"%s\" recorded=%b msg=\"%s\" rtt=%dms",
                            result.httpStatus, result.success, status, recorded,
                            result.message != null ? result.message : "", rttMs));
                    // Example: success with "recorded" absent is accepted, and a failure with HTTP
                    // 200 and status "ok" is accepted. Success with "recorded" false falls through
                    // to the not-recording branch below.
                    if ((result.success && recorded)
                            || (!result.success
                                    && result.httpStatus == 200
                                    && (status.isEmpty() || "ok".equals(status)))) {
                        diag("server ACCEPTED update — GPS status: SHARING");
                        // A fix queued while this POST was in flight is newer; it stays queued.
                        if (pendingLocation == location) {
                            pendingLocation = null;
                            pendingAccuracy = null;
                        }
                        LiveLocationState.onServerAccepted(SystemClock.elapsedRealtime());
                        return;
                    }
                    if (result.success && !recorded) {
                        String block = result.message != null && !result.message.isEmpty()
                                ? result.message
                                : "Clock in to share this bus's location.";
                        diag("server reachable but NOT recording (status=" + status
                                + ") — GPS status: NOT sharing");
                        LiveLocationState.onSendFailure(block);
                        return;
                    }
                    String reason = failureReason(result.httpStatus, result.message);
                    diag("server did NOT accept update — reason: " + reason
                            + " — GPS status: NOT sharing");
                    LiveLocationState.onSendFailure(reason);
                });
    }

    private void putOfflineState(Map<String, String> params) {
        params.put("offline_mode", OfflineModeManager.isOfflineMode() ? "1" : "0");
        JSONObject pending = PendingTripStore.read(this);
        if (pending == null) return;
        String status = pending.optString("status");
        // Route fields are sent only while the stored trip is in Departure or OnTrip; offline_mode
        // is always sent.
        if (!"Departure".equals(status) && !"OnTrip".equals(status)) return;
        params.put("offline_trip_status", status);
        String origin = pending.optString("coverage_origin", "");
        if (origin.isEmpty()) origin = pending.optString("origin", "");
        String destination = pending.optString("coverage_destination", "");
        // Example: origin A with destination B gives "A → B". With no destination only the origin
        // is sent, and when both are empty the key is omitted.
        String route = destination.isEmpty() ? origin : origin + " → " + destination;
        if (!route.isEmpty()) params.put("offline_trip_route", route);
    }

    /**
     * Status 0 is treated as no connection or a timeout, and 5xx codes get a generic retry text.
     * 400 and 422 append the server message when present; any other code prefers the server
     * message.
     */
    private String failureReason(int httpStatus, String serverMessage) {
        switch (httpStatus) {
            case 401: return "Session expired — sign out and back in to keep sharing location.";
            case 403: return "Not allowed to post location for this trip.";
            case 423: return "Account is locked — location resumes once it's unlocked.";
            case 400:
            case 422: return "Server rejected the update"
                    + (serverMessage != null && !serverMessage.isEmpty()
                            ? " (" + serverMessage + ")" : "") + ".";
            case 0:   return "Can't reach the server (no connection or timed out) — retrying.";
            default:
                if (httpStatus >= 500) return "Server error (" + httpStatus + ") — retrying.";
                return (serverMessage != null && !serverMessage.isEmpty())
                        ? serverMessage
                        : "Location update failed (HTTP " + httpStatus + ") — retrying.";
        }
    }

    /** Updates the sticky notification to match the current gate/report state. */
    private void refreshNotification(LiveLocationState.Snapshot s) {
        // State callbacks can still arrive during teardown, and this flag stops them from
        // re-posting the notification after onDestroy.
        if (destroyed) return;
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        try {
            nm.notify(NOTIFICATION_ID, buildNotification(notificationBodyFor(s)));
        } catch (Exception ignored) {
            // Notification updates are best-effort.
        }
    }

    private String notificationBodyFor(LiveLocationState.Snapshot s) {
        switch (s.phase) {
            case NO_PERMISSION:  return "Paused: location permission is off for this app.";
            case LOCATION_OFF:   return "Paused: phone Location is turned off.";
            case NO_PROVIDER:    return "Paused: no GPS/network location provider available.";
            case SHARING:        return "Sharing this bus's live location with the office.";
            case SENDING:        return "GPS fix acquired — sending to the office…";
            // When s.detail is set, it replaces the generic text.
            case SEND_FAILING:   return (s.detail != null)
                    ? s.detail : "Can't reach the server — retrying…";
            case NEEDS_ALL_TIME: return "Limited: set location to \"Allow all the time\" to keep sharing off-screen.";
            default:             return "Acquiring a GPS fix for this trip…";
        }
    }

    private String notificationTitleFor(LiveLocationState.Snapshot s) {
        switch (s.phase) {
            case NO_PERMISSION:
            case LOCATION_OFF:
            case NO_PROVIDER:
            case NEEDS_ALL_TIME: return "Location sharing paused";
            case SHARING:      return "Location sharing active";
            case SEND_FAILING: return "Location sharing — no server";
            default:           return "Location sharing — connecting";
        }
    }

    private Notification buildNotification(String body) {
        NotificationManager nm =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The channel is created on first use; later calls find it and skip creation.
        if (nm != null && nm.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    "Bus Location Sharing",
                    NotificationManager.IMPORTANCE_LOW
            );
            channel.setDescription("Shows while the app is sharing this bus's live location with the office.");
            nm.createNotificationChannel(channel);
        }

        Intent openDashboard = new Intent(this, DashboardActivity.class);
        // FLAG_IMMUTABLE is required for PendingIntents on API 31+. Request code 0 with
        // FLAG_UPDATE_CURRENT keeps a single PendingIntent that is reused.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                this,
                0,
                openDashboard,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // The title comes from the current snapshot, while the body is passed in by the caller.
        // setOnlyAlertOnce keeps frequent refreshes from re-alerting.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setContentTitle(notificationTitleFor(LiveLocationState.snapshot()))
                .setContentText(body)
                // BigTextStyle shows the full sentence in the expanded shade instead of
                // clipping it at one line.
                .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                .setSmallIcon(R.drawable.ic_stat_location)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setContentIntent(pendingIntent)
                .build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        destroyed = true;
        diag("service destroyed — stopping location updates");
        LiveLocationState.removeListener(stateListener);
        NetworkMonitor.removeListener(netListener);
        if (providersReceiverRegistered) {
            unregisterReceiver(providersReceiver);
            providersReceiverRegistered = false;
        }
        mainHandler.removeCallbacks(retryRunnable);
        mainHandler.removeCallbacks(healthCheck);
        if (watchdog != null) {
            mainHandler.removeCallbacks(watchdog);
            watchdog = null;
        }
        if (currentLocationCts != null) {
            currentLocationCts.cancel();
            currentLocationCts = null;
        }
        if (fusedLocationClient != null && fusedCallback != null) {
            fusedLocationClient.removeLocationUpdates(fusedCallback);
            fusedCallback = null;
        }
        if (locationManager != null && platformListener != null) {
            try {
                locationManager.removeUpdates(platformListener);
            } catch (SecurityException ignored) {
            }
            platformListener = null;
        }
        platformUpdatesActive = false;
        // Drop queued and last-good fixes so the next start begins clean.
        pendingLocation = null;
        lastGoodFix = null;
        // Resetting this to 0 lets the next onStartCommand start a fresh acquiring clock.
        acquiringSinceMs = 0;
        // A blocker that stopped the service stays on the dashboard card.
        if (!stoppedOnBlocker) LiveLocationState.reset();
    }

    private static void diag(String message) {
        // Logged at INFO in every build.
        Log.i(DIAG, message);
    }

    /** Starts (or re-starts) the service for the given trip and bus. */
    public static void start(Context context, int tripId, int busId) {
        Intent intent = new Intent(context, LocationTrackingService.class);
        intent.putExtra(EXTRA_TRIP_ID, tripId);
        intent.putExtra(EXTRA_BUS_ID, busId);
        // The service must then call startForeground, which onStartCommand does before anything
        // else.
        context.startForegroundService(intent);
    }

    /** Stops the service. */
    public static void stop(Context context) {
        context.stopService(new Intent(context, LocationTrackingService.class));
    }
}
