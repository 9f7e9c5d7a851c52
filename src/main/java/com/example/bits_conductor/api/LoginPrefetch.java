package com.example.bits_conductor.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.example.bits_conductor.util.OfflinePinStore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Fetches the sign-in lists and saves them on the device, step by step:
 * conductors → drivers → terminal dispatchers → buses for each known conductor.
 * Each step is shown for at least MIN_STEP_MS, and the whole run is capped by TIMEOUT_MS.
 * A step that fails keeps whatever copy was saved before.
 */
public final class LoginPrefetch {

    private static final String PREFS_NAME = "bits_login_cache";
    // A saved response newer than this can be reused once (2 minutes).
    private static final long FRESH_MS = 120_000L;
    private static final long MIN_STEP_MS = 650L;
    private static final long TIMEOUT_MS = 60_000L;

    public static final String CONDUCTORS = "api/auth/conductors.php";
    public static final String DRIVERS = "api/auth/drivers.php";
    public static final String DISPATCHERS = "api/auth/terminalDispatchers.php";
    public static final String BUSES_LAST = "api/auth/buses.php";

    private LoginPrefetch() {}

    /** Receives the live progress text shown while the steps run. */
    public interface Progress {
        void stage(String message);
    }

    /**
     * Runs the staged pull. onDone fires once, after all steps have finished
     * or when the timeout elapses, whichever comes first.
     */
    public static void run(Context context, Progress progress, Runnable onDone) {
        final Context ctx = context.getApplicationContext();
        final Handler handler = new Handler(Looper.getMainLooper());
        // Shared by the timeout and every step callback. Once it is set, every pending callback
        // returns early, so onDone runs at most once, and only through the timeout runnable.
        final boolean[] done = {false};
        final Runnable timeout = () -> {
            if (done[0]) return;
            done[0] = true;
            onDone.run();
        };
        // The timeout is armed before the first request, so a step that never calls back still
        // ends the run after 60 s.
        handler.postDelayed(timeout, TIMEOUT_MS);

        List<Step> initial = new ArrayList<>();
        initial.add(new Step(CONDUCTORS, null, CONDUCTORS, "Checking conductors…", data -> {
            JSONArray conductors = data.optJSONArray("conductors");
            int total = conductors != null ? conductors.length() : 0;
            int onDuty = 0;
            for (int i = 0; i < total; i++) {
                JSONObject item = conductors.optJSONObject(i);
                if (item != null && item.optBoolean("on_duty", false)) onDuty++;
            }
            return plural(total, "conductor") + " saved · " + onDuty + " on duty";
        }));
        initial.add(new Step(DRIVERS, null, DRIVERS, "Checking driver availability…",
                data -> plural(count(data, "drivers"), "available driver") + " saved"));
        initial.add(new Step(DISPATCHERS, null, DISPATCHERS, "Checking terminal dispatchers…",
                data -> plural(count(data, "dispatchers"), "terminal dispatcher") + " saved"));

        // The bus steps are built only after the first three finish. busSteps then reads the
        // conductor list this run just saved, or the older copy if that step failed.
        runStep(ctx, handler, initial, 0, progress, done, () ->
                runStep(ctx, handler, busSteps(ctx), 0, progress, done, () -> {
                    if (done[0]) return;
                    progress.stage("Sign-in data saved on this phone");
                    // Keep the finished message visible briefly before onDone runs.
                    handler.removeCallbacks(timeout);
                    // This reposts the same guarded runnable, so normal completion also ends
                    // through onDone after a 650 ms pause.
                    handler.postDelayed(timeout, MIN_STEP_MS);
                }));
    }

    private static void runStep(Context ctx, Handler handler, List<Step> steps, int index,
                                Progress progress, boolean[] done, Runnable onComplete) {
        if (done[0]) return;
        if (index >= steps.size()) {
            onComplete.run();
            return;
        }
        Step step = steps.get(index);
        // Uptime is used for the display timing because wall-clock changes cannot skew it. Saved
        // timestamps use wall-clock time because they must still mean something after a reboot.
        long started = SystemClock.uptimeMillis();
        progress.stage(step.checking);

        ApiClient.get(ctx, step.path, step.query, result -> {
            // A response that arrives after the timeout is dropped without being saved.
            if (done[0]) return;
            String stage;
            if (result.success && result.data != null) {
                prefs(ctx).edit()
                        .putString(step.key, result.data.toString())
                        .putLong(step.key + ":at", System.currentTimeMillis())
                        .apply();
                // A bus step saves under its per-conductor key, which starts with BUSES_LAST. It
                // also overwrites the plain BUSES_LAST key, so that key holds the last bus list
                // fetched.
                if (step.key.startsWith(BUSES_LAST)) save(ctx, BUSES_LAST, result.data);
                stage = step.saved.apply(result.data);
            } else {
                // The failure text depends on whether any earlier copy exists under this step's
                // key.
                stage = stored(ctx, step.key) != null
                        ? "Couldn't refresh — keeping the copy saved last time"
                        : "Couldn't load this yet — Login will try again";
            }
            // Hold the step at least MIN_STEP_MS, then move to the next list.
            long remaining = Math.max(0, MIN_STEP_MS - (SystemClock.uptimeMillis() - started));
            // Each step takes about 1.3 s. For example, a reply at 200 ms is shown at 650 ms and
            // the next step starts at 1300 ms. A reply at 900 ms is shown at once and the next
            // step starts at 1550 ms.
            String finalStage = stage;
            handler.postDelayed(() -> {
                if (done[0]) return;
                progress.stage(finalStage);
                handler.postDelayed(() ->
                        runStep(ctx, handler, steps, index + 1, progress, done, onComplete),
                        MIN_STEP_MS);
            }, remaining);
        });
    }

    /** One buses.php step per conductor id already known on the device. */
    private static List<Step> busSteps(Context ctx) {
        Map<String, String> names = new HashMap<>();
        ApiResult conductors = stored(ctx, CONDUCTORS);
        // stored never returns a result with null data, so no extra check is needed here.
        JSONArray list = conductors != null ? conductors.data.optJSONArray("conductors") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject item = list.optJSONObject(i);
            // Ids are keyed as decimal strings to match OfflinePinStore ids. An entry without an
            // id is filed under "0".
            if (item != null) names.put(String.valueOf(item.optInt("id")), item.optString("name"));
        }
        List<Step> steps = new ArrayList<>();
        for (String id : OfflinePinStore.knownConductorIds(ctx)) {
            String name = names.get(id);
            if (name == null) continue; // id not in the saved conductor list
            Map<String, String> query = new HashMap<>();
            query.put("conductor_id", id);
            steps.add(new Step(BUSES_LAST, query, busesKey(id),
                    "Checking bus availability for " + name + "…",
                    data -> plural(count(data, "buses"), "available bus", "available buses")
                            + " saved for " + name));
        }
        return steps;
    }

    private static int count(JSONObject data, String key) {
        JSONArray array = data.optJSONArray(key);
        return array != null ? array.length() : 0;
    }

    private static String plural(int count, String singular) {
        return plural(count, singular, singular + "s");
    }

    private static String plural(int count, String singular, String plural) {
        return count + " " + (count == 1 ? singular : plural);
    }

    /** The saved response for key when younger than FRESH_MS, else null. */
    public static ApiResult takeFresh(Context context, String key) {
        long savedAt = prefs(context).getLong(key + ":at", 0);
        // A missing or consumed timestamp reads as 0, so the age is huge and null is returned. A
        // copy saved 30 s ago passes, but one saved 120 s ago does not.
        if (System.currentTimeMillis() - savedAt >= FRESH_MS) return null;
        // Consume the flag so only the first reader reuses this saved copy.
        prefs(context).edit().putLong(key + ":at", 0).apply();
        return stored(context, key);
    }

    public static String busesKey(String conductorId) {
        return BUSES_LAST + "?conductor_id=" + conductorId;
    }

    public static void save(Context context, String key, JSONObject data) {
        prefs(context).edit().putString(key, data.toString()).apply();
    }

    /** The saved response for key, else an error result naming what is missing. */
    public static ApiResult storedOrMissing(Context context, String key, String label) {
        ApiResult saved = stored(context, key);
        if (saved != null) return saved;
        return new ApiResult(false, "No saved " + label
                + " on this phone yet — connect to the internet once to load it.", null, 0);
    }

    /** A network failure falls back to the saved response. */
    public static ApiResult orStored(Context context, String key, ApiResult fresh) {
        // httpStatus 0 means no HTTP response arrived. Server errors that carry a status are
        // returned unchanged.
        if (!fresh.success && fresh.httpStatus == 0) {
            ApiResult saved = stored(context, key);
            if (saved != null) return saved;
        }
        return fresh;
    }

    public static ApiResult stored(Context context, String key) {
        String json = prefs(context).getString(key, null);
        if (json == null) return null;
        try {
            // Every saved copy comes back as a success with status 200. Unparsable JSON yields
            // null, the same as a missing key.
            return new ApiResult(true, null, new JSONObject(json), 200);
        } catch (Exception e) {
            return null;
        }
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private static final class Step {
        final String path;
        final Map<String, String> query;
        final String key;
        final String checking;
        final Function<JSONObject, String> saved;

        Step(String path, Map<String, String> query, String key, String checking,
             Function<JSONObject, String> saved) {
            this.path = path;
            this.query = query;
            this.key = key;
            this.checking = checking;
            this.saved = saved;
        }
    }
}
