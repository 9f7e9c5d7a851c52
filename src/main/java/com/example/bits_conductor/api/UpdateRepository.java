package com.example.bits_conductor.api;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/** Checks GET api/meta/check_update.php for a newer app version. */
public final class UpdateRepository {

    public static final String APP_KEY = "conductor";

    private UpdateRepository() { }

    public static void check(Context context, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("app", APP_KEY);
        // The version is sent as the fixed number 144, not read from the installed package.
        params.put("version_code", String.valueOf(144));
        ApiClient.get(context, "api/meta/check_update.php", params, callback);
    }
}
