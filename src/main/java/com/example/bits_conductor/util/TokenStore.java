package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Calendar;

/** Persists auth token and user info from login. */
public final class TokenStore {

    /**
     * The operating day rolls over at 3:00 AM. A login session belongs to
     * one operating day: once the next 3 AM has passed, the session has
     * expired and the user must sign in again.
     */
    public static final int OPERATING_DAY_ROLLOVER_HOUR = 3;

    /**
     * Shared with the other settings stores, so keys here must not collide with theirs.
     */
    private static final String PREFS_NAME = "bits_conductor_prefs";
    private static final String KEY_TOKEN = "auth_token";
    private static final String KEY_USER_ID = "user_id";
    private static final String KEY_USER_NAME = "user_name";
    private static final String KEY_USER_EMAIL = "user_email";
    private static final String KEY_ROLE = "user_role";
    private static final String KEY_DRIVER_ID = "login_driver_id";
    private static final String KEY_DRIVER_NAME = "login_driver_name";
    private static final String KEY_BUS_ID = "login_bus_id";
    private static final String KEY_BUS_NUMBER = "login_bus_number";
    private static final String KEY_SESSION_DAY = "session_operating_day";
    private static final String KEY_SHIFT_ENDED_PREFIX = "shift_ended_at_";

    /** Terminal-dispatcher accounts. */
    public static final String ROLE_TERMINAL_DISPATCHER = "terminal_dispatcher";
    public static final String ROLE_CONDUCTOR = "conductor";

    private TokenStore() {
    }

    /**
     * Does not stamp the operating day; isSessionExpired adopts the current day on its first check
     * if markSessionStart was not called.
     */
    public static void save(Context context, String token, int userId, String name, String email) {
        prefs(context).edit()
                .putString(KEY_TOKEN, token)
                .putInt(KEY_USER_ID, userId)
                .putString(KEY_USER_NAME, name)
                .putString(KEY_USER_EMAIL, email)
                .apply();
    }

    public static void saveRole(Context context, String role) {
        prefs(context).edit().putString(KEY_ROLE, role).apply();
    }

    /** Role label: Conductor / Terminal Dispatcher. */
    public static String getRoleLabel(Context context) {
        return isTerminalDispatcher(context) ? "Terminal Dispatcher" : "Conductor";
    }

    public static boolean isTerminalDispatcher(Context context) {
        return ROLE_TERMINAL_DISPATCHER.equals(
                prefs(context).getString(KEY_ROLE, ROLE_CONDUCTOR));
    }

    /** Driver assigned at login. */
    public static void saveLoginDriver(Context context, int driverId, String driverName) {
        prefs(context).edit()
                .putInt(KEY_DRIVER_ID, driverId)
                .putString(KEY_DRIVER_NAME, driverName)
                .apply();
    }

    public static int getLoginDriverId(Context context) {
        return prefs(context).getInt(KEY_DRIVER_ID, 0);
    }

    public static String getLoginDriverName(Context context) {
        return prefs(context).getString(KEY_DRIVER_NAME, "");
    }

    /** Bus assigned at login. */
    public static void saveLoginBus(Context context, int busId, String busNumber) {
        prefs(context).edit()
                .putInt(KEY_BUS_ID, busId)
                .putString(KEY_BUS_NUMBER, busNumber)
                .apply();
    }

    public static int getLoginBusId(Context context) {
        return prefs(context).getInt(KEY_BUS_ID, 0);
    }

    public static String getLoginBusNumber(Context context) {
        return prefs(context).getString(KEY_BUS_NUMBER, "");
    }

    public static String getToken(Context context) {
        return prefs(context).getString(KEY_TOKEN, null);
    }

    public static boolean isLoggedIn(Context context) {
        String token = getToken(context);
        // An empty token counts as logged out.
        return token != null && !token.isEmpty();
    }

    /** Replaces only the auth token. */
    public static void updateToken(Context context, String token) {
        prefs(context).edit().putString(KEY_TOKEN, token).apply();
    }

    /** Replaces only the display name. */
    public static void updateUserName(Context context, String name) {
        prefs(context).edit().putString(KEY_USER_NAME, name).apply();
    }

    /** Replaces only the email. */
    public static void updateUserEmail(Context context, String email) {
        prefs(context).edit().putString(KEY_USER_EMAIL, email).apply();
    }

    public static String getUserName(Context context) {
        return prefs(context).getString(KEY_USER_NAME, "");
    }

    public static int getUserId(Context context) {
        return prefs(context).getInt(KEY_USER_ID, 0);
    }

    /** Stamps the current operating day as the session's operating day. */
    public static void markSessionStart(Context context) {
        prefs(context).edit().putInt(KEY_SESSION_DAY, currentOperatingDay()).apply();
    }

    /** True when the operating day has rolled over since the session was stamped. */
    public static boolean isSessionExpired(Context context) {
        // A logged-out state is never reported as expired, so nothing is released.
        if (!isLoggedIn(context)) {
            return false;
        }
        int today = currentOperatingDay();
        int stamped = prefs(context).getInt(KEY_SESSION_DAY, 0);
        // 0 means unstamped, since real operating days are yyyymmdd values. A session with no
        // stamp starts counting from the first check.
        if (stamped == 0) {
            // No stamp yet: adopt today's operating day.
            prefs(context).edit().putInt(KEY_SESSION_DAY, today).apply();
            return false;
        }
        // Any difference expires the session, including a day earlier after a clock change.
        return stamped != today;
    }

    /** Current operating day as yyyymmdd (day shifted back OPERATING_DAY_ROLLOVER_HOUR). */
    public static int currentOperatingDay() {
        // Uses the device time zone, unlike auto_night, which uses Asia/Manila.
        Calendar c = Calendar.getInstance();
        // Whole operating day (3 AM → next 3 AM) shifted back by the rollover hour.
        c.add(Calendar.HOUR_OF_DAY, -OPERATING_DAY_ROLLOVER_HOUR);
        // Calendar months are 0-based, hence +1. The yyyymmdd form means month 3, day 15 ends in
        // 0315.
        return c.get(Calendar.YEAR) * 10000
                + (c.get(Calendar.MONTH) + 1) * 100
                + c.get(Calendar.DAY_OF_MONTH);
    }

    /** Records the moment the user ended their shift, per user id. */
    public static void markShiftEnded(Context context) {
        int userId = getUserId(context);
        // Without a signed-in user, nothing is recorded.
        if (userId > 0) {
            prefs(context).edit()
                    .putLong(KEY_SHIFT_ENDED_PREFIX + userId, System.currentTimeMillis())
                    .apply();
        }
    }

    /** 0 when the user has never ended a shift on this device. */
    public static long getShiftEndedAt(Context context) {
        // After clear the user id reads 0, and no shift-ended key exists for 0, so this returns 0.
        return prefs(context).getLong(KEY_SHIFT_ENDED_PREFIX + getUserId(context), 0);
    }

    public static void clear(Context context) {
        // Shift-ended entries are not removed, so each user's record survives sign-out.
        prefs(context).edit()
                .remove(KEY_TOKEN)
                .remove(KEY_USER_ID)
                .remove(KEY_USER_NAME)
                .remove(KEY_USER_EMAIL)
                .remove(KEY_DRIVER_ID)
                .remove(KEY_DRIVER_NAME)
                .remove(KEY_BUS_ID)
                .remove(KEY_BUS_NUMBER)
                .remove(KEY_SESSION_DAY)
                .remove(KEY_ROLE)
                .apply();
        // The offline session cache is cleared with the online session.
        OfflineSession.clear(context);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
