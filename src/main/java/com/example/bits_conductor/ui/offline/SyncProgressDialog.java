/*
 * Wraps one OfflineSync run in a modal dialog and offers a gate that asks the user to sync before
 * an action. start() first turns manual offline mode off, builds five step rows and shows the
 * dialog with Close disabled. It then passes OfflineSync.run a stage listener, which moves the
 * rows and the progress bar, and a completion action, which picks the final title and message and
 * reports whether anything is still waiting. blockIfPending shows a prompt only when OfflineSync
 * reports pending work, and runs its follow-up action only after a sync that leaves nothing
 * waiting. showStage and stepRow share a fixed child layout of dot, name and state.
 */
package com.example.bits_conductor.ui.offline;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.NetworkMonitor;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineSync;
import com.example.bits_conductor.util.OfflineSession;

/**
 * Sync Now: a progress dialog over one OfflineSync run, showing its five steps, and the gate that
 * holds an action back while offline work still waits to sync.
 */
public final class SyncProgressDialog {

    /**
     * Receives whether the pending summary was empty after the sync ended.
     */
    public interface Callback {
        void onFinished(boolean fullySynced);
    }

    /** Row labels, in OfflineSync.Stage order. */
    private static final String[] STEP_LABELS =
            {"Trip start", "Ticket sales", "Terminal receipt", "Dispatches", "Trip end"};

    /**
     * Has only static members; no instance is ever made.
     */
    private SyncProgressDialog() {
    }

    /**
     * Turns manual Offline Mode off, then runs one sync with the dialog open. The callback runs
     * once, when the sync ends, with fullySynced true when nothing is left waiting.
     */
    public static void start(Activity activity, Callback callback) {
        // Sync Now also ends Offline Mode; with an offline sign-in this first reconnects it.
        OfflineModeManager.setManualOfflineMode(activity, false);

        // Inflated without a parent because the AlertDialog hosts the view through setView.
        View content = LayoutInflater.from(activity).inflate(R.layout.dialog_sync_progress, null);
        TextView summary = content.findViewById(R.id.syncSummaryText);
        View progress = content.findViewById(R.id.syncProgressContainer);
        TextView label = content.findViewById(R.id.overallLabel);
        TextView percent = content.findViewById(R.id.overallPercent);
        ProgressBar bar = content.findViewById(R.id.overallBar);
        LinearLayout steps = content.findViewById(R.id.stepsContainer);

        // The summary is read before syncing, only to word the opening line; null means nothing
        // was known to be waiting.
        String waiting = OfflineSync.pendingSummary(activity);
        summary.setText(waiting == null ? "Checking for offline work…" : "Sending " + waiting + ".");
        for (String step : STEP_LABELS) {
            steps.addView(stepRow(activity, step));
        }
        // Index -1 is below every row index, so all five rows start as "Waiting".
        showStage(activity, steps, -1);

        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle("Syncing offline work")
                .setView(content)
                .setCancelable(false)
                .setPositiveButton("Close", null)
                .create();
        // Together with setCancelable(false), this keeps the dialog open until the completion
        // action makes it cancelable.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        // The button exists only after show(), so it is fetched here rather than before show().
        Button close = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // Close stays disabled until the sync has ended.
        close.setEnabled(false);

        // OfflineSync reports at least one stage for every pass it runs or joins; none means it
        // returned at once without sending anything.
        final boolean[] ran = {false};
        // Each stage report marks that a pass ran; the completion action uses that flag to choose
        // its message.
        OfflineSync.run(activity, stage -> {
            ran[0] = true;
            // Stage updates stop touching views once the activity is closing, but they still set
            // the ran flag above.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            int index = stage.ordinal();
            label.setText("Step " + (index + 1) + " of " + STEP_LABELS.length + "  ·  " + STEP_LABELS[index]);
            // The bar shows the share of steps before the current one. For example, stage index 2
            // gives 2 × 100 / 5 = 40%, and the last stage shows 80%; it never reaches 100 here.
            int value = index * 100 / STEP_LABELS.length;
            percent.setText(value + "%");
            bar.setProgress(value);
            showStage(activity, steps, index);
        }, () -> {
            // A screen that went away has nothing left to show or refresh.
            if (activity.isFinishing() || activity.isDestroyed()) return;
            // This line runs only while the activity is alive, so callback is not called for a
            // screen that has gone away.
            String left = OfflineSync.pendingSummary(activity);
            // When a pass ran, the connection is taken as stable; only when nothing ran is it
            // checked now, to explain why.
            int connection = ran[0] ? NetworkMonitor.CONNECTION_STABLE
                    : NetworkMonitor.checkSyncConnection(activity);
            progress.setVisibility(View.GONE);
            // The first matching case wins: an offline sign-in that never ran, then a bad
            // connection, then nothing left waiting, then something left.
            if (!ran[0] && OfflineSession.isActive(activity)) {
                dialog.setTitle("Can't sync yet");
                summary.setText("Your offline sign-in isn't connected to the server yet, so nothing was sent. "
                        + "Sync again once it is.");
            } else if (connection != NetworkMonitor.CONNECTION_STABLE) {
                dialog.setTitle("Can't sync right now");
                summary.setText(NetworkMonitor.syncConnectionMessage(connection));
            } else if (left == null) {
                dialog.setTitle("Everything is synced");
                summary.setText("Everything recorded offline has reached the server.");
            } else {
                dialog.setTitle("Not everything synced");
                summary.setText("Still waiting to sync: " + left + ". Try again in a moment.");
            }
            // Only now can the dialog be dismissed, by Close or by Back.
            dialog.setCancelable(true);
            close.setEnabled(true);
            callback.onFinished(left == null);
        });
    }

    /**
     * With offline work still waiting, asks to sync it before actionLabel and returns true (the
     * caller stops); afterSync runs once a sync started here leaves nothing waiting. Returns false
     * when nothing waits.
     */
    public static boolean blockIfPending(Activity activity, String actionLabel, Runnable afterSync) {
        // With nothing waiting, the caller continues and no dialog is shown.
        String waiting = OfflineSync.pendingSummary(activity);
        if (waiting == null) return false;
        new AlertDialog.Builder(activity)
                .setTitle("Sync before you " + actionLabel)
                .setMessage("Still waiting to sync: " + waiting + ". Send it to the server before you "
                        + actionLabel + ".")
                .setPositiveButton("Sync Now", (d, w) -> start(activity, fullySynced -> {
                    // A partial sync does not run afterSync, so the user has to start the action
                    // again.
                    if (fullySynced) afterSync.run();
                }))
                .setNegativeButton("Not now", null)
                .show();
        return true;
    }

    /** A dot and a label; showStage colours both and sets the state word. */
    private static View stepRow(Context context, String label) {
        // Children are added in the order dot, name, state; showStage reads them by index 0, 1 and
        // 2.
        float dp = context.getResources().getDisplayMetrics().density;
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, Math.round(3 * dp), 0, Math.round(3 * dp));

        View dot = new View(context);
        dot.setBackgroundResource(R.drawable.dot_shape);
        LinearLayout.LayoutParams dotParams = new LinearLayout.LayoutParams(Math.round(8 * dp), Math.round(8 * dp));
        dotParams.setMarginEnd(Math.round(10 * dp));
        row.addView(dot, dotParams);

        TextView name = new TextView(context);
        name.setText(label);
        name.setTextSize(13);
        row.addView(name, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

        TextView state = new TextView(context);
        state.setTextSize(12);
        state.setTypeface(state.getTypeface(), Typeface.BOLD);
        row.addView(state);
        return row;
    }

    /** Rows before current are done, the current one is sending, later ones wait. */
    private static void showStage(Context context, LinearLayout steps, int current) {
        // Colours come from each row's position relative to current: green for done, accent for
        // sending, muted for waiting. Only the current row's name is in full text colour.
        for (int i = 0; i < steps.getChildCount(); i++) {
            LinearLayout row = (LinearLayout) steps.getChildAt(i);
            int color = context.getColor(i < current ? R.color.bits_success
                    : i == current ? R.color.bits_accent_text : R.color.bits_muted);
            row.getChildAt(0).setBackgroundTintList(ColorStateList.valueOf(color));
            ((TextView) row.getChildAt(1)).setTextColor(context.getColor(
                    i == current ? R.color.bits_text : R.color.bits_muted));
            TextView state = (TextView) row.getChildAt(2);
            state.setText(i < current ? "Done" : i == current ? "Sending…" : "Waiting");
            state.setTextColor(color);
        }
    }
}
