package com.example.bits_conductor.api;

import android.os.SystemClock;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import okhttp3.Dns;

/**
 * Caching DNS resolver for the shared {@link okhttp3.OkHttpClient}.
 *
 * <p>This wrapper:
 * <ul>
 *   <li><b>Caches</b> successful lookups in-memory for {@link #FRESH_MS} so
 *       normal requests don't pay a DNS round-trip every time.</li>
 *   <li><b>Falls back to a stale entry</b> if the fresh lookup fails.</li>
 * </ul>
 *
 * <p>Network changes call {@link #clear()} so we don't reuse the old
 * network's resolutions after a swap.
 */
final class CachingDns implements Dns {

    static final CachingDns INSTANCE = new CachingDns();

    /** How long a cached answer stays "fresh" — beyond this we re-resolve but
     *  still keep the stale entry so an immediate failure can fall back to it. */
    private static final long FRESH_MS = 10 * 60 * 1000L; // 10 min

    private final ConcurrentHashMap<String, Entry> cache = new ConcurrentHashMap<>();

    private CachingDns() {}

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        Entry cached = cache.get(hostname);
        // elapsedRealtime keeps freshness correct across wall-clock changes. An entry younger than
        // 600,000 ms (10 min) is returned with no lookup.
        long now = SystemClock.elapsedRealtime();
        if (cached != null && now - cached.at < FRESH_MS) {
            return cached.addresses;
        }
        try {
            // Concurrent misses for one host may each resolve; the last put wins.
            List<InetAddress> fresh = Dns.SYSTEM.lookup(hostname);
            cache.put(hostname, new Entry(fresh, now));
            return fresh;
        } catch (UnknownHostException failed) {
            // Fall back to the stale entry if we have one, so the old answer
            // keeps the request alive instead of failing fast.
            if (cached != null) return cached.addresses;
            // Only UnknownHostException gets the stale fallback. With no earlier entry, the
            // failure propagates to OkHttp.
            throw failed;
        }
    }

    /** Drop every cached entry — call after a network change so we don't keep
     *  using addresses resolved under the previous network. */
    void clear() {
        // Afterwards every host goes to the system resolver, and no stale fallback exists until a
        // lookup succeeds.
        cache.clear();
    }

    private static final class Entry {
        final List<InetAddress> addresses;
        /** SystemClock elapsed time (resilient to user wall-clock changes). */
        final long at;
        Entry(List<InetAddress> addresses, long at) {
            this.addresses = addresses;
            this.at = at;
        }
    }
}
