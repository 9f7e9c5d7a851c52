package com.example.bits_conductor.location;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide live-location status. The static hooks below are the only writers, and listeners
 * receive immutable snapshots on the main thread.
 */
public final class LiveLocationState {

    public enum Phase {
        IDLE,              // service not started
        ACQUIRING,        // starting GPS, waiting for first location
        NO_PERMISSION,     // location permission not granted
        LOCATION_OFF,      // system Location switch is off
        NO_PROVIDER,       // no location provider available
        NEEDS_ALL_TIME,    // background ("all the time") location not granted
        SENDING,           // fix captured, waiting for the server to accept it
        SEND_FAILING,      // send failures (network/server)
        SHARING            // last send was accepted
    }

    /**
     * Immutable copy of all fields at one moment. Timestamps are elapsedRealtime milliseconds,
     * where 0 means no fix or no accepted send yet.
     */
    public static final class Snapshot {
        public final Phase phase;
        public final long  lastFixElapsedRealtimeMs;
        public final float lastAccuracyM;
        public final double lastLat;
        public final double lastLng;
        public final long  lastAcceptedElapsedRealtimeMs;
        public final int   consecutiveSendFailures;
        public final String detail;

        Snapshot(Phase phase, long lastFixAt, float accuracyM, double lat, double lng,
                 long lastAcceptedAt, int failures, String detail) {
            this.phase = phase;
            this.lastFixElapsedRealtimeMs = lastFixAt;
            this.lastAccuracyM = accuracyM;
            this.lastLat = lat;
            this.lastLng = lng;
            this.lastAcceptedElapsedRealtimeMs = lastAcceptedAt;
            this.consecutiveSendFailures = failures;
            this.detail = detail;
        }

        public boolean isSharing() { return phase == Phase.SHARING; }
    }

    public interface Listener { void onLiveLocation(Snapshot snapshot); }

    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    private static final Handler MAIN_HANDLER = new Handler(Looper.getMainLooper());

    // Mutable state — all writes go through the hooks below.
    private static volatile Phase phase = Phase.IDLE;
    private static volatile long  lastFixElapsedRealtimeMs = 0L;
    private static volatile float lastAccuracyM = 0f;
    private static volatile double lastLat = 0d;
    private static volatile double lastLng = 0d;
    private static volatile long  lastAcceptedElapsedRealtimeMs = 0L;
    private static volatile int   consecutiveSendFailures = 0;
    private static volatile String detail = null;

    private LiveLocationState() {}

    /** Reset to IDLE. */
    public static void reset() {
        phase = Phase.IDLE;
        lastFixElapsedRealtimeMs = 0L;
        lastAccuracyM = 0f;
        lastLat = lastLng = 0d;
        lastAcceptedElapsedRealtimeMs = 0L;
        consecutiveSendFailures = 0;
        detail = null;
        notifyListeners();
    }

    /** First call on service start. */
    public static void onServiceStarting() {
        // Acts only from IDLE. A repeated start call leaves a blocker, sending or sharing phase
        // untouched.
        if (phase == Phase.IDLE) {
            phase = Phase.ACQUIRING;
            detail = null;
            notifyListeners();
        }
    }

    /** A precondition prevented us from getting a fix. */
    public static void onBlocked(Phase p, String why) {
        // Unconditional: it overwrites any phase, SHARING included, and does not check that p is
        // one of the blocker phases.
        phase = p;
        detail = why;
        notifyListeners();
    }

    /** Provider became available. */
    public static void onProviderUp() {
        // IDLE also moves to ACQUIRING here, so a provider reported before onServiceStarting still
        // starts acquisition.
        if (phase == Phase.NO_PROVIDER || phase == Phase.IDLE) {
            phase = Phase.ACQUIRING;
            detail = null;
            notifyListeners();
        }
    }

    /** Clear a blocker phase once its prerequisite is restored. */
    public static void onBlockerCleared() {
        // Only the four blocker phases are cleared. IDLE, ACQUIRING, SENDING, SHARING and
        // SEND_FAILING are left as they are.
        if (phase == Phase.NO_PERMISSION || phase == Phase.LOCATION_OFF
                || phase == Phase.NEEDS_ALL_TIME || phase == Phase.NO_PROVIDER) {
            phase = Phase.ACQUIRING;
            detail = null;
            notifyListeners();
        }
    }

    /** Still acquiring without a fix; only the detail text changes. */
    public static void onAcquiringStalled(String why) {
        // Ignored in every other phase, so a late stall message cannot replace a blocker or
        // send-failure detail.
        if (phase == Phase.ACQUIRING) {
            detail = why;
            notifyListeners();
        }
    }

    /** A new fix was captured (before send). */
    public static void onFix(long elapsedRealtimeMs, float accuracyM, double lat, double lng) {
        lastFixElapsedRealtimeMs = elapsedRealtimeMs;
        lastAccuracyM = accuracyM;
        lastLat = lat;
        lastLng = lng;
        // Once a send has been accepted or has failed, new fixes update only the position. From
        // then on the phase is driven by send results alone.
        if (phase == Phase.SHARING || phase == Phase.SEND_FAILING) {
            // keep the current sending status and detail
        } else {
            phase = Phase.SENDING;
            detail = null;
        }
        notifyListeners();
    }

    /** The server accepted a live-location sync. */
    public static void onServerAccepted(long elapsedRealtimeMs) {
        lastAcceptedElapsedRealtimeMs = elapsedRealtimeMs;
        consecutiveSendFailures = 0;
        phase = Phase.SHARING;
        detail = null;
        notifyListeners();
    }

    /** A send failed. */
    public static void onSendFailure(String why) {
        // Only onServerAccepted and reset() zero this count. Example: while SHARING, failure 1
        // gives count 1 and the phase stays SHARING. Failure 2 switches to SEND_FAILING. From
        // SENDING, a single failure is enough.
        consecutiveSendFailures++;
        // A single failure while SHARING keeps the SHARING phase;
        // ≥2 consecutive failures switch to SEND_FAILING.
        if (phase == Phase.SHARING && consecutiveSendFailures < 2) {
            // only the failure count changes
        } else {
            phase = Phase.SEND_FAILING;
            detail = why;
        }
        notifyListeners();
    }

    /** True while the phase is SHARING. */
    public static boolean isTracking() {
        // Same test as Snapshot.isSharing(). SENDING and SEND_FAILING report false.
        return phase == Phase.SHARING;
    }

    public static Snapshot snapshot() {
        return new Snapshot(phase, lastFixElapsedRealtimeMs, lastAccuracyM,
                lastLat, lastLng, lastAcceptedElapsedRealtimeMs,
                consecutiveSendFailures, detail);
    }

    public static void addListener(Listener l)    { listeners.add(l); }
    public static void removeListener(Listener l) { listeners.remove(l); }

    private static void notifyListeners() {
        // Taken on the caller's thread before posting, so each notification carries the state as
        // of its own hook call, even if later hooks run first.
        final Snapshot s = snapshot();
        // Listeners always run on the main looper. The copy-on-write list lets a listener remove
        // itself during dispatch.
        MAIN_HANDLER.post(() -> {
            for (Listener l : listeners) l.onLiveLocation(s);
        });
    }
}
