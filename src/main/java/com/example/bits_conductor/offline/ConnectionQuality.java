package com.example.bits_conductor.offline;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Connection quality derived from the response latency of recent requests.
 *
 *   - latency = MEDIAN of the last WINDOW (3) response latencies.
 *   - 5 tiers: excellent ≤ 60 ms · good ≤ 80 · fair ≤ 100
 *     · poor ≤ 130 · very poor above.
 *   - level() (Strong/Weak/Offline) is deliberately coarse:
 *     Strong ≤ 1500 ms average, Weak above.
 *   - After recordTimeout() the level stays Weak (tier very poor) for 120 s.
 *   - recordUnreachable() clears the window and reports Offline until the
 *     next successful response.
 *
 * Listeners fire when the level or the median latency changes.
 */
public final class ConnectionQuality {

    /**
     * Values returned by level(), ordered OFFLINE(0) < WEAK(1) < STRONG(2).
     */
    public static final int WEAK = 1;
    public static final int STRONG = 2;

    /** Coarse connectivity level: offline. */
    public static final int OFFLINE = 0;

    /** Rolling window: median of the last 3 measured latencies. */
    private static final int WINDOW = 3;

    /** Latency tiers, see {@link #tier()}. */
    public static final int TIER_UNKNOWN = -1;   // no samples yet → "Checking connection"
    public static final int TIER_OFFLINE = 0;
    public static final int TIER_VERY_POOR = 1;
    public static final int TIER_POOR = 2;
    public static final int TIER_FAIR = 3;
    public static final int TIER_GOOD = 4;
    public static final int TIER_EXCELLENT = 5;

    /** Coarse Strong/Weak boundary (average latency at/below this = Strong). */
    private static final long WEAK_AVG_MS = 1500;

    /** How long a recorded timeout forces Weak. */
    private static final long TIMEOUT_MEMORY_MS = 120_000;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());

    /**
     * Also serves as the lock for lastTimeoutAt and unreachable. It holds at most WINDOW samples,
     * oldest first.
     */
    private static final ArrayDeque<Long> recent = new ArrayDeque<>();
    /**
     * elapsedRealtime of the last timeout, so wall-clock changes do not shorten or extend the
     * memory. 0 means none.
     */
    private static long lastTimeoutAt = 0;
    /** A request failed while online; a later success clears it. */
    private static boolean unreachable = false;

    /** ── Listener registry ── */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();
    /** Level as of the last notification. */
    private static int lastLevel = -1;

    /** Latency as of the last notification — together with lastLevel, listeners
     *  are only notified when one of them changes. */
    private static long lastLatency = -2;
    /**
     * Set once under the class lock in addListener. The hooks it guards are never unregistered.
     */
    private static boolean watchingOffline = false;

    private ConnectionQuality() {}

    /** A request succeeded with a measured round-trip of latencyMs.
     *  Also clears timeout/unreachable memory. */
    public static void recordResponse(long latencyMs) {
        synchronized (recent) {
            // Negative latencies are clamped to 0. Example: window 50, 70, 200 plus a new 90 gives
            // 70, 200, 90.
            recent.addLast(Math.max(0, latencyMs));
            while (recent.size() > WINDOW) recent.removeFirst();
            // A single success clears both memories, so the level can jump from Weak straight back
            // to Strong.
            lastTimeoutAt = 0;
            unreachable = false;
        }
        notifyIfChanged();
    }

    /** A request timed out. Forces Weak for TIMEOUT_MEMORY_MS. */
    public static void recordTimeout() {
        synchronized (recent) {
            lastTimeoutAt = SystemClock.elapsedRealtime();
        }
        notifyIfChanged();
        // The timeout memory expires by time, not by an event, so re-check after it lapses.
        MAIN.postDelayed(ConnectionQuality::notifyIfChanged, TIMEOUT_MEMORY_MS + 1000);
    }

    /** A request could not reach the server: clear the window and mark
     *  unreachable until the next success. */
    public static void recordUnreachable() {
        synchronized (recent) {
            unreachable = true;
            // With the window empty, latencyMs() returns -1, so after coming back online the tier
            // reads unknown until a new response.
            recent.clear();
        }
        notifyIfChanged();
    }

    private static boolean isOffline() {
        // Offline if either OfflineModeManager reports offline or an unreachable failure has not
        // yet been followed by a success.
        if (!OfflineModeManager.isOnline()) return true;
        synchronized (recent) { return unreachable; }
    }

    /** Bucketed quality: OFFLINE, WEAK or STRONG. */
    public static int level() {
        if (isOffline()) return OFFLINE;
        synchronized (recent) {
            if (lastTimeoutAt != 0
                    && (SystemClock.elapsedRealtime() - lastTimeoutAt) < TIMEOUT_MEMORY_MS) {
                return WEAK;
            }
            if (recent.isEmpty()) return STRONG;  // online, no samples yet: don't assume weak
            long sum = 0;
            for (long x : recent) sum += x;
            // Uses the integer mean, not the median. Example: 100, 100, 4000 averages 1400, which
            // is Strong; 100, 100, 4400 averages 1533, which is Weak.
            return (sum / recent.size()) <= WEAK_AVG_MS ? STRONG : WEAK;
        }
    }

    /** MEDIAN of the last WINDOW measured latencies in ms, or -1 with no
     *  samples. Not gated on isOffline(). */
    public static long latencyMs() {
        synchronized (recent) {
            if (recent.isEmpty()) return -1;
            long[] a = new long[recent.size()];
            int i = 0;
            for (long x : recent) a[i++] = x;
            Arrays.sort(a);
            int mid = a.length / 2;
            // An even length occurs only with 2 samples: 40 and 90 give 65. With 3 samples, 40,
            // 300, 90 gives 90.
            return a.length % 2 == 1 ? a[mid] : (a[mid - 1] + a[mid]) / 2;
        }
    }

    /** 5-tier mapping over {@link #latencyMs()}:
     *     0 offline / unreachable
     *     1 timeout memory active, or > 130 ms (very poor)
     *    -1 no samples yet
     *     5 ≤ 60 ms (excellent)
     *     4 ≤ 80 ms (good)
     *     3 ≤ 100 ms (fair)
     *     2 ≤ 130 ms (poor) */
    public static int tier() {
        // Checked in order: offline, then timeout memory, then latency. A fast median therefore
        // cannot mask either of the first two.
        if (isOffline()) return TIER_OFFLINE;
        synchronized (recent) {
            if (lastTimeoutAt != 0
                    && (SystemClock.elapsedRealtime() - lastTimeoutAt) < TIMEOUT_MEMORY_MS) {
                // A recent timeout outweighs older fast samples in the median.
                return TIER_VERY_POOR;
            }
        }
        long ms = latencyMs();
        if (ms < 0) return TIER_UNKNOWN;
        if (ms <= 60) return TIER_EXCELLENT;
        if (ms <= 80) return TIER_GOOD;
        if (ms <= 100) return TIER_FAIR;
        if (ms <= 130) return TIER_POOR;
        return TIER_VERY_POOR;
    }

    /** Human label for a tier; unknown tiers read "Checking connection". */
    public static String tierLabel(int tier) {
        // TIER_UNKNOWN falls through to the default label.
        switch (tier) {
            case TIER_OFFLINE:   return "Offline";
            case TIER_VERY_POOR: return "Very poor";
            case TIER_POOR:      return "Poor";
            case TIER_FAIR:      return "Fair";
            case TIER_GOOD:      return "Good";
            case TIER_EXCELLENT: return "Excellent";
            case TIER_UNKNOWN:
            default:             return "Checking connection";
        }
    }

    /** Bucketed Strong/Weak label; {@link #tierLabel(int)} gives the
     *  finer 5-tier read. */
    public static String label(int level) {
        if (level == OFFLINE) return "Offline";
        return level == WEAK ? "Weak connection" : "Strong connection";
    }

    // ─────────────────────────────────────────────────────────────
    //  Listener registry
    // ─────────────────────────────────────────────────────────────

    public interface Listener {
        /** Fired on the MAIN thread when the level or latency changes. */
        void onLevelChanged(int level);
    }

    /** Register for level changes. The first registration also starts
     *  watching OfflineModeManager and NetworkMonitor. */
    public static synchronized void addListener(Listener l) {
        listeners.add(l);
        if (!watchingOffline) {
            watchingOffline = true;
            // Online/offline changes re-evaluate the level. Losing the network marks it
            // unreachable, but regaining it does not clear that; only recordResponse does.
            OfflineModeManager.addListener(online -> notifyIfChanged());
            NetworkMonitor.addListener(online -> {
                if (!online) recordUnreachable();
            });
        }
    }

    public static void removeListener(Listener l) { listeners.remove(l); }

    /** Notify only when the level or the median latency changed. */
    private static void notifyIfChanged() {
        // level and latency are evaluated when the post runs, not at call time, so lastLevel and
        // lastLatency are touched only on the main thread. A latency change alone still fires
        // onLevelChanged with an unchanged level.
        MAIN.post(() -> {
            int l = level();
            long ms = latencyMs();
            if (l == lastLevel && ms == lastLatency) return;   // nothing changed
            lastLevel = l;
            lastLatency = ms;
            for (Listener x : listeners) x.onLevelChanged(l);
        });
    }
}
