package com.example.bits_conductor.api;

import android.content.Context;
import android.content.pm.PackageManager;

import com.example.bits_conductor.BuildConfig;

import java.util.HashMap;
import java.util.Map;

/** Checks GET api/meta/check_update.php for a newer app version. */
public final class UpdateRepository {

    public static final String APP_KEY = "conductor";

    private UpdateRepository() { }

    public static void check(Context context, ApiCallback callback) {
        Map<String, String> params = new HashMap<>();
        params.put("app", APP_KEY);
        params.put("version_code", String.valueOf(installedVersionCode(context)));
        ApiClient.get(context, "api/meta/check_update.php", params, callback);
    }

    /** The installed package's version code, or this build's when the package can't be read. */
    public static long installedVersionCode(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).getLongVersionCode();
        } catch (PackageManager.NameNotFoundException e) {
            return BuildConfig.VERSION_CODE;
        }
    }
}
