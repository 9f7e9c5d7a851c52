package com.example.bits_conductor.api;

import android.content.Context;

import com.example.bits_conductor.util.BrandingStore;

/** Pulls the shared branding palette + logo assignment from the backend and
 *  caches it locally. Best-effort: a failure just leaves the cached values in
 *  place. */
public final class BrandingRepository {

    /** Fire-and-forget refresh of the cached branding. */
    public static void refresh(Context context) {
        refresh(context, null);
    }

    /** Fetch the server's branding and cache it. {@code onUpdated} fires
     *  AFTER the cache has been written, and only when the fetch succeeded. */
    public static void refresh(Context context, Runnable onUpdated) {
        // ApiCallback runs on the main thread, so the save and onUpdated happen there too.
        ApiClient.get(context, "api/meta/branding.php", null, result -> {
            // A failed call or missing data leaves the cache unchanged and skips onUpdated.
            if (result.success && result.data != null) {
                BrandingStore.save(context, result.data);
                if (onUpdated != null) onUpdated.run();
            }
        });
    }

    private BrandingRepository() {}
}
