/*
 * Builds a non-cancelable dialog in code, fetches the operator's schedule and fills the dialog
 * with the result: assignments, a Continue button when there is a schedule today or an active
 * trip, and a Logout button. show creates the dialog and calls load. The callback in load rebuilds
 * the body and shows or dismisses the dialog. recheckLater queues another load after 30 s while
 * continuing is not allowed or the fetch failed. A static main-thread handler and an in-flight
 * flag are shared by every call, and a preferences file keeps the passed token key and the
 * scheduling-off flag.
 */
package com.example.bits_conductor.ui.dashboard;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.ui.logout.LogoutActivity;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Modal, non-cancelable dialog that loads the operator's schedule and shows it.
 * "Continue" is offered only when there is a schedule today or an active trip;
 * "Logout" is always offered. While no schedule is available, or loading fails,
 * the dialog re-checks every 30 s until it is dismissed.
 */
final class ScheduleGate {
    /**
     * Delay before an automatic re-fetch while the gate cannot be passed.
     */
    private static final long RECHECK_MS = 30_000L;
    // SharedPreferences file holding the per-session pass key and the scheduling-off flag.
    private static final String PREFS = "bits_conductor_schedule_gate";
    /**
     * Shared by every dialog and always cleared with removeCallbacksAndMessages(null), so at most
     * one recheck is pending at a time.
     */
    private static final Handler HANDLER = new Handler(Looper.getMainLooper());
    /**
     * True while a schedule request is outstanding; show returns null instead of building a second
     * dialog during that time, across all activities.
     */
    private static boolean inFlight;

    private ScheduleGate() {
    }

    /** True only when the stored pass key matches the current token, so a new token
     *  invalidates an earlier pass. */
    static boolean passed(Context c) {
        String token = TokenStore.getToken(c);
        if (token == null || token.isEmpty()) return false;
        // A missing pass value reads as empty, which cannot match, because a key built from a
        // non-null token always contains ':'.
        return sessionKey(token).equals(prefs(c).getString("passed", ""));
    }

    /** Opaque per-session id derived from the token. */
    private static String sessionKey(String token) {
        // Hex of the token's hashCode followed by its length, e.g. hashCode 255 and length 40 give
        // "ff:40"; only this key is stored, not the token.
        return token == null ? "" : Integer.toHexString(token.hashCode()) + ':' + token.length();
    }

    /** Records that the gate was passed for the current token. */
    private static void markPassed(Context c) {
        // Called only from the Continue button, so the stored key matches the token in use at the
        // moment of passing.
        prefs(c).edit().putString("passed", sessionKey(TokenStore.getToken(c))).apply();
    }

    private static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    static AlertDialog show(Activity activity, Runnable onContinue) {
        // Callers get null while a request is running and must handle that.
        if (inFlight) return null;

        ScrollView scroll = new ScrollView(activity);
        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 22);
        body.setPadding(pad, pad, pad, dp(activity, 12));
        scroll.addView(body);

        // setCancelable(false) blocks the back button, and with the outside-touch setting below
        // the dialog closes only through its buttons or through the response handling in load.
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setView(scroll)
                .setCancelable(false)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        // Any dismissal drops a pending recheck, so a timer cannot reload a closed dialog.
        dialog.setOnDismissListener(d -> HANDLER.removeCallbacksAndMessages(null));

        // The dialog is returned unshown; the response callback in load decides whether to show
        // it.
        load(activity, dialog, body, onContinue);
        return dialog;
    }

    private static void load(Activity activity, AlertDialog dialog, LinearLayout body,
                             Runnable onContinue) {
        // Cancels a queued recheck so that a manual Try Again and the timer cannot both fire.
        HANDLER.removeCallbacksAndMessages(null);
        // A spinner is added only when the dialog is already visible with an empty body; on the
        // first call from show the dialog is not yet showing, so no spinner is added.
        if (dialog.isShowing() && body.getChildCount() == 0) {
            title(body, "Checking your schedule…", R.color.bits_text);
            ProgressBar bar = new ProgressBar(activity);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = android.view.Gravity.CENTER_HORIZONTAL;
            lp.topMargin = dp(activity, 16);
            body.addView(bar, lp);
        }

        inFlight = true;
        ApiClient.get(activity, "api/trips/mySchedule.php", null, result -> {
            inFlight = false;
            // Do not touch the UI once the activity is going away.
            if (activity.isFinishing() || activity.isDestroyed()) {
                return;
            }
            // Every outcome below starts from an empty body, so each response fully replaces the
            // previous page.
            body.removeAllViews();
            // HTTP 401 ends the gate and starts LogoutActivity instead of offering a retry.
            if (result.httpStatus == 401) {
                dialog.dismiss();
                activity.startActivity(LogoutActivity.intent(activity, false, false));
                return;
            }
            if (!result.success || result.data == null) {
                // If the last successful response reported scheduling off, a failed fetch closes
                // the gate without blocking; onContinue is not run on this path.
                if (prefs(activity).getBoolean("scheduling_off", false)) {
                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                    return;
                }
                if (!dialog.isShowing()) {
                    dialog.show();
                }
                // Stay signed in and offer a retry.
                recheckLater(activity, dialog, body, onContinue);
                title(body, "Schedule Temporarily Unavailable", R.color.bits_text);
                // A status of 0 is treated as no response at all, so the message adds a connection
                // hint.
                body(body, "We couldn't load your schedule right now"
                        + (result.httpStatus == 0 ? " — check your connection." : ".")
                        + " You are still signed in. Try again, or log out.");
                button(body, "Try Again", false, v -> load(activity, dialog, body, onContinue));
                logoutButton(activity, dialog, body);
                return;
            }

            JSONObject data = result.data;
            // A missing scheduling_enabled counts as true, so the gate applies unless the response
            // explicitly turns it off.
            boolean schedulingEnabled = data.optBoolean("scheduling_enabled", true);
            // Stored so a later failed fetch can honour the last known setting.
            activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putBoolean("scheduling_off", !schedulingEnabled)
                    .apply();
            if (schedulingEnabled) {
                if (!dialog.isShowing()) {
                    dialog.show();
                }
            } else {
                // With scheduling off, onContinue runs only if the dialog was visible; on a first
                // load the dialog was never shown, so it is neither shown nor is onContinue
                // called.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                    if (onContinue != null) {
                        onContinue.run();
                    }
                }
                return;
            }
            boolean hasToday = data.optBoolean("has_schedule_today");
            boolean hasOpen = data.optBoolean("has_active_trip");

            if (!hasToday && !hasOpen) {
                // Nothing permits continuing yet, so another fetch is queued for 30 s while the
                // page below stays on screen.
                recheckLater(activity, dialog, body, onContinue);
            }

            JSONArray today = data.optJSONArray("today");
            JSONArray upcoming = data.optJSONArray("upcoming");
            JSONArray previous = data.optJSONArray("previous");
            String opToday = data.optString("op_today");

            if (hasToday) {
                title(body, "Your Assigned Schedule", R.color.bits_text);
                pill(body, "Schedule Available Today", true);
            } else {
                // Signed in, but nothing assigned for today.
                title(body, "You Have No Schedule for This Day", R.color.bits_text);
                pill(body, "No schedule today", false);
                body(body, "You have successfully logged in, but no schedule is assigned to "
                        + "you for today. Please review your schedule information or contact "
                        + "your dispatcher for assistance.");
            }
            body(body, "Signed in as " + TokenStore.getUserName(activity) + " · Date " + opToday);

            if (today != null && today.length() > 0) {
                section(body, "Today", today);
            }
            if (upcoming != null && upcoming.length() > 0) {
                section(body, "Upcoming", upcoming);
            }
            if (previous != null && previous.length() > 0) {
                section(body, "Previous", previous);
            }
            // This fallback line appears only when all three arrays are missing or empty.
            if ((today == null || today.length() == 0)
                    && (upcoming == null || upcoming.length() == 0)
                    && (previous == null || previous.length() == 0)) {
                body(body, "No schedule records found.");
            }

            // Continue appears only with a schedule today or an active trip; otherwise Logout is
            // the only button until a recheck brings a different answer.
            if (hasToday || hasOpen) {
                if (!hasToday) {
                    // An active trip lets the operator continue without today's schedule.
                    body(body, "You have a trip in progress, so you can continue to it.");
                }
                button(body, "Continue", false, v -> {
                    // Remember the pass for this session before leaving the gate.
                    markPassed(activity);
                    dialog.dismiss();
                    if (onContinue != null) {
                        onContinue.run();
                    }
                });
            }
            logoutButton(activity, dialog, body);
        });
    }

    private static void recheckLater(Activity activity, AlertDialog dialog, LinearLayout body,
                                     Runnable onContinue) {
        // Replaces any earlier pending recheck, so repeated calls keep a single timer.
        HANDLER.removeCallbacksAndMessages(null);
        HANDLER.postDelayed(() -> {
            // After 30 s the dialog or the activity may be gone; in that case no load starts.
            if (dialog.isShowing() && !activity.isFinishing() && !activity.isDestroyed()) {
                load(activity, dialog, body, onContinue);
            }
        }, RECHECK_MS);
    }

    /**
     * Adds an uppercased heading, then one card per element of rows; elements that are not JSON
     * objects are skipped.
     */
    private static void section(LinearLayout body, String heading, JSONArray rows) {
        Context c = body.getContext();
        TextView h = new TextView(c);
        h.setText(heading.toUpperCase(Locale.US));
        h.setTextColor(c.getColor(R.color.bits_muted));
        h.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        h.setLetterSpacing(0.08f);
        h.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        h.setPadding(0, dp(c, 16), 0, dp(c, 6));
        body.addView(h);

        for (int i = 0; i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row == null) {
                continue;
            }
            LinearLayout card = new LinearLayout(c);
            card.setOrientation(LinearLayout.VERTICAL);
            card.setBackgroundResource(R.drawable.pick_card_background);
            card.setPadding(dp(c, 14), dp(c, 12), dp(c, 14), dp(c, 12));

            line(card, "Bus " + row.optString("bus_number") + "  ·  "
                    + row.optString("op_date"), true);
            line(card, "Driver: " + nz(row, "driver_name", "—"), false);
            String terminal = nz(row, "terminal", "");
            // A null or missing coverage_origin leaves route empty, so no Route line is added for
            // that card.
            String route = row.isNull("coverage_origin") ? "" : row.optString("coverage_origin")
                    + " → " + row.optString("coverage_destination");
            if (!terminal.isEmpty()) {
                line(card, "Terminal: " + terminal, false);
            }
            if (!route.isEmpty()) {
                line(card, "Route: " + route, false);
            }
            line(card, "Status: " + row.optString("status"), false);

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(c, 8);
            body.addView(card, lp);
        }
    }

    private static String nz(JSONObject row, String key, String fallback) {
        // Uses the fallback when the key is missing, JSON null or an empty string, e.g. a null
        // driver_name prints "Driver: —".
        return row.isNull(key) || row.optString(key).isEmpty() ? fallback : row.optString(key);
    }

    private static void line(LinearLayout parent, String text, boolean bold) {
        Context c = parent.getContext();
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(c.getColor(bold ? R.color.bits_text : R.color.bits_muted));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, bold ? 15 : 13.5f);
        if (bold) {
            t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        }
        parent.addView(t);
    }

    private static void title(LinearLayout parent, String text, int colorRes) {
        Context c = parent.getContext();
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(c.getColor(colorRes));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        parent.addView(t);
    }

    private static void pill(LinearLayout parent, String text, boolean ok) {
        Context c = parent.getContext();
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(ok ? 0xFF15803D : 0xFFB45309);
        t.setBackgroundResource(ok ? R.drawable.badge_pill_success_subtle
                : R.drawable.badge_pill_warning_subtle);
        t.setPadding(dp(c, 12), dp(c, 4), dp(c, 12), dp(c, 4));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        t.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.topMargin = dp(c, 10);
        parent.addView(t, lp);
    }

    private static void body(LinearLayout parent, String text) {
        Context c = parent.getContext();
        TextView t = new TextView(c);
        t.setText(text);
        t.setTextColor(c.getColor(R.color.bits_muted));
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
        t.setLineSpacing(dp(c, 2), 1f);
        t.setPadding(0, dp(c, 10), 0, 0);
        parent.addView(t);
    }

    private static void button(LinearLayout parent, String label, boolean danger,
                               View.OnClickListener click) {
        Context c = parent.getContext();
        MaterialButton b = new MaterialButton(c);
        b.setText(label);
        b.setAllCaps(false);
        b.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        b.setCornerRadius(dp(c, 10));
        // danger switches the tint and text colour to the danger pair; only logoutButton passes
        // true.
        b.setBackgroundTintList(ColorStateList.valueOf(c.getColor(
                danger ? R.color.bits_danger : R.color.bits_accent)));
        b.setTextColor(c.getColor(danger ? R.color.white : R.color.bits_on_accent));
        b.setOnClickListener(click);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, dp(c, 52));
        lp.topMargin = dp(c, 14);
        parent.addView(b, lp);
    }

    private static void logoutButton(Activity activity, AlertDialog dialog, LinearLayout body) {
        // Same hand-off as the 401 path: dismissing also clears any pending recheck, then
        // LogoutActivity starts.
        button(body, "Logout", true, v -> {
            dialog.dismiss();
            activity.startActivity(LogoutActivity.intent(activity, false, false));
        });
    }

    private static int dp(Context c, float v) {
        // Rounds dp to whole pixels, e.g. 22 dp at density 2.75 is 60.5, which rounds to 61.
        return Math.round(v * c.getResources().getDisplayMetrics().density);
    }
}
