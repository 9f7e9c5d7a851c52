package com.example.bits_conductor.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;

import androidx.appcompat.app.AppCompatDelegate;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * Persists the appearance choice and applies it across the app. auto_night
 * resolves to dark mode during the 6:00 PM–6:00 AM window in Asia/Manila and
 * light otherwise.
 */
public final class ThemeSettingsStore {

    public static final String THEME_LIGHT = "light";
    public static final String THEME_DARK = "dark";
    public static final String THEME_AUTO_NIGHT = "auto_night";

    private static final String PREFS_NAME = "bits_conductor_prefs";
    private static final String KEY_THEME = "app_theme";

    /** auto_night is dark between these hours (Asia/Manila). */
    private static final int NIGHT_START_HOUR = 18; // 6:00 PM
    private static final int NIGHT_END_HOUR = 6;    // 6:00 AM

    private ThemeSettingsStore() {
    }

    /** @return one of {@link #THEME_LIGHT}, {@link #THEME_DARK}, {@link #THEME_AUTO_NIGHT}. */
    public static String getTheme(Context context) {
        String stored = prefs(context).getString(KEY_THEME, THEME_LIGHT);
        // Unknown or legacy stored values read as light.
        return THEME_DARK.equals(stored) || THEME_AUTO_NIGHT.equals(stored)
                ? stored : THEME_LIGHT;
    }

    public static void setTheme(Context context, String theme) {
        // A null theme throws here. An unrecognised string is stored, but getTheme reads it back
        // as light.
        if (theme.equals(getTheme(context))) {
            return;
        }
        prefs(context).edit().putString(KEY_THEME, theme).apply();
        apply(context);
    }

    /** Applies the saved choice to the process-wide night mode. Safe to call often. */
    public static void apply(Context context) {
        String theme = getTheme(context);
        final int mode;
        if (THEME_DARK.equals(theme)) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else if (THEME_AUTO_NIGHT.equals(theme) && isNightNow()) {
            mode = AppCompatDelegate.MODE_NIGHT_YES;
        } else {
            mode = AppCompatDelegate.MODE_NIGHT_NO;
        }
        // Set only on change, because setDefaultNightMode recreates running activities.
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }

    /**
     * Wires a dark-mode switch: current state from the rendered night mode,
     * save on toggle. The save is posted to the switch instead of running
     * inside the listener.
     */
    public static void bindDarkModeSwitch(
            final android.app.Activity activity,
            final androidx.appcompat.widget.SwitchCompat darkModeSwitch,
            final android.view.View rowView) {
        // Saved state is disabled so restoration can't override the checked state.
        darkModeSwitch.setSaveEnabled(false);
        // Reads the rendered mode, so under auto_night the switch shows the current night state.
        // It is set before the listener is attached so this does not trigger a save.
        darkModeSwitch.setChecked(isDark(activity));
        darkModeSwitch.setOnCheckedChangeListener((switchButton, isChecked) ->
                switchButton.post(() -> {
                    if (!activity.isFinishing() && !activity.isDestroyed()) {
                        setTheme(activity, isChecked ? THEME_DARK : THEME_LIGHT);
                    }
                }));
        // Tapping the whole row toggles the switch.
        if (rowView != null) {
            rowView.setOnClickListener(v -> darkModeSwitch.toggle());
        }
    }

    /** Whether the app is currently rendering dark mode. */
    public static boolean isDark(Context context) {
        int mode = context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK;
        return mode == Configuration.UI_MODE_NIGHT_YES;
    }

    private static boolean isNightNow() {
        int hour = Calendar.getInstance(TimeZone.getTimeZone("Asia/Manila"))
                .get(Calendar.HOUR_OF_DAY);
        // The window wraps midnight, hence OR. Hours 18–23 and 0–5 are dark, so 5 is dark and 6 is
        // light.
        return hour >= NIGHT_START_HOUR || hour < NIGHT_END_HOUR;
    }

    private static SharedPreferences prefs(Context context) {
        return context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }
}
