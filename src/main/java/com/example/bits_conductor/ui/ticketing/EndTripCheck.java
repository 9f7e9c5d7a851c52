/*
 * Builds and shows a bottom-sheet checklist before a trip is ended, then hands control back
 * through a callback. show() creates the dialog shell and calls render(). render() clears the
 * content column and rebuilds it from the current store and printer state: a title, a totals line,
 * check rows made by check(), and two buttons. A window-focus listener calls render() again when
 * focus returns after it was lost, so counts and printer state refresh after the sync or printer
 * screens. Only the primary button runs the callback, and it dismisses the sheet first.
 */
package com.example.bits_conductor.ui.ticketing;

import android.app.Activity;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineDispatchStore;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.offline.TripSalesLedger;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.offline.OfflineTripsActivity;
import com.example.bits_conductor.ui.offline.SyncProgressDialog;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;
import com.example.bits_conductor.util.Formats;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;

/**
 * Checklist shown before ending a trip: trip totals, sales still waiting to
 * sync, sales that failed to sync, and the printer state. The sheet re-renders
 * whenever the window regains focus.
 */
public final class EndTripCheck {

    /**
     * Never instantiated; show() is the only entry point.
     */
    private EndTripCheck() {
    }

    /**
     * continueToEndTrip runs only from the primary button. "Not yet", back or an outside tap
     * closes the sheet without running it.
     */
    public static void show(Activity activity, int tripId, Runnable continueToEndTrip) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        ScrollView scroll = new ScrollView(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        int pad = dp(activity, 20);
        root.setPadding(pad, pad, pad, pad);
        scroll.addView(root);
        dialog.setContentView(scroll);
        // Skipping the collapsed state and starting expanded makes the sheet open at full height,
        // so the buttons at the bottom are reachable without dragging.
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        render(activity, dialog, root, tripId, continueToEndTrip);
        // A one-element array gives the lambda a mutable flag, because captured locals must be
        // effectively final.
        final boolean[] away = {false};
        // The first focus gain when the sheet opens does not re-render, because nothing has been
        // lost yet. The flag is never reset, so after the first loss every later regain re-renders
        // while the sheet is showing.
        scroll.getViewTreeObserver().addOnWindowFocusChangeListener(focused -> {
            if (!focused) {
                away[0] = true;
            } else if (away[0] && dialog.isShowing()) {
                render(activity, dialog, root, tripId, continueToEndTrip);
            }
        });
        dialog.show();
    }

    /**
     * Safe to call repeatedly: the root is cleared first and then every view is rebuilt from fresh
     * counts. Without removeAllViews each refresh would append a second copy of the checklist.
     */
    private static void render(Activity activity, BottomSheetDialog dialog, LinearLayout root,
                               int tripId, Runnable continueToEndTrip) {
        root.removeAllViews();
        TextView title = new TextView(activity);
        title.setText("Before you end this trip");
        title.setTextColor(activity.getColor(R.color.bits_text));
        title.setTextSize(19);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        root.addView(title);
        // When tripId is 0, the summary gets the record read from PendingTripStore; for any other
        // id that argument is null. Keys missing from the result show as 0 through the opt
        // defaults.
        JSONObject summary = TripSalesLedger.buildSummary(activity, tripId,
                tripId == 0 ? PendingTripStore.read(activity) : null, "");
        TextView totals = new TextView(activity);
        totals.setText(summary.optInt("ticket_count", 0) + " tickets  ·  "
                + Formats.currency(summary.optDouble("total_cash", 0d)) + " collected  ·  "
                + Formats.currency(summary.optDouble("suggested_remit", 0d)) + " to remit");
        totals.setTextColor(activity.getColor(R.color.bits_muted));
        totals.setTextSize(14);
        totals.setPadding(0, dp(activity, 4), 0, dp(activity, 12));
        root.addView(totals);

        // Ticket counts are limited to this trip, but dispatch counts are added unfiltered. For
        // example, 2 trip tickets plus 1 dispatch gives "3 sales are waiting to sync".
        int pending = OfflineTicketStore.countPendingForTrip(activity, tripId)
                + OfflineDispatchStore.countPending(activity);
        int failed = OfflineTicketStore.countFailedForTrip(activity, tripId)
                + OfflineDispatchStore.countFailed(activity);
        boolean printerReady = ThermalPrinter.getInstance(activity).isConnected();
        // The sync dialog's callback re-renders whatever its ok result, so the counts update after
        // both success and failure.
        Runnable syncNow = () -> SyncProgressDialog.start(activity, ok ->
                render(activity, dialog, root, tripId, continueToEndTrip));
        // With nothing pending, detail and button label are null, so check() adds no button and
        // syncNow goes unused.
        root.addView(check(activity, pending == 0,
                pending == 0 ? "Everything is synced"
                        : pending + (pending == 1 ? " sale is" : " sales are") + " waiting to sync",
                pending == 0 ? null : "They'll keep syncing after the trip ends, but the office won't see them yet.",
                pending == 0 ? null : "Sync now", syncNow));
        // The failure row appears only when failed is above 0; no success row is shown for zero
        // failures.
        if (failed > 0) {
            root.addView(check(activity, false, failed + (failed == 1 ? " sale failed" : " sales failed")
                    + " to sync", "The server refused " + (failed == 1 ? "it" : "them")
                    + " — see why in the Sync Center.", "Open",
                    () -> activity.startActivity(new Intent(activity, OfflineTripsActivity.class))));
        }
        // When the printer is ready, the label is null and check() adds no Connect button.
        root.addView(check(activity, printerReady,
                printerReady ? "Printer connected" : "Printer not connected",
                printerReady ? null : "The remittance receipt prints when you end the trip.",
                printerReady ? null : "Connect",
                () -> activity.startActivity(new Intent(activity, PrinterSetupActivity.class)
                        .putExtra("return_when_connected", true))));

        // clear changes only the button label; both labels dismiss and proceed in the same way.
        boolean clear = pending == 0 && failed == 0 && printerReady;
        MaterialButton primary = new MaterialButton(activity);
        primary.setText(clear ? "Continue to End Trip" : "End Trip anyway");
        primary.setAllCaps(false);
        primary.setTextSize(16);
        primary.setMinHeight(dp(activity, 54));
        primary.setBackgroundTintList(ColorStateList.valueOf(
                activity.getColor(R.color.bits_danger)));
        primary.setOnClickListener(v -> {
            dialog.dismiss();
            continueToEndTrip.run();
        });
        LinearLayout.LayoutParams pp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        pp.topMargin = dp(activity, 16);
        root.addView(primary, pp);
        // Dismisses without running continueToEndTrip, so the trip stays open.
        MaterialButton back = new MaterialButton(activity, null,
                com.google.android.material.R.attr.borderlessButtonStyle);
        back.setText("Not yet");
        back.setAllCaps(false);
        back.setOnClickListener(v -> dialog.dismiss());
        root.addView(back, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Builds one row: a 24dp status icon, a text column, and an outlined action button that is
     * added only when both action and onAction are non-null.
     */
    private static View check(Activity activity, boolean ok, String text, String detail,
                              String action, Runnable onAction) {
        LinearLayout row = new LinearLayout(activity);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(activity, 8), 0, dp(activity, 8));
        ImageView mark = new ImageView(activity);
        mark.setImageResource(ok ? R.drawable.ic_check_circle : R.drawable.ic_alert_circle);
        mark.setImageTintList(ColorStateList.valueOf(activity.getColor(
                ok ? R.color.bits_success : R.color.bits_warning_text)));
        // The icon is hidden from accessibility services; the bold text already states the status.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(activity, 24), dp(activity, 24));
        ip.setMarginEnd(dp(activity, 12));
        row.addView(mark, ip);
        LinearLayout copy = new LinearLayout(activity);
        copy.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the text column take the space left over, so the optional
        // button keeps its natural width at the end of the row.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView main = new TextView(activity);
        main.setText(text);
        main.setTextColor(activity.getColor(R.color.bits_text));
        main.setTextSize(15);
        main.setTypeface(main.getTypeface(), Typeface.BOLD);
        copy.addView(main);
        if (detail != null) {
            TextView sub = new TextView(activity);
            sub.setText(detail);
            sub.setTextColor(activity.getColor(R.color.bits_muted));
            sub.setTextSize(13);
            copy.addView(sub);
        }
        if (action != null && onAction != null) {
            MaterialButton button = new MaterialButton(activity, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            button.setText(action);
            button.setAllCaps(false);
            button.setOnClickListener(v -> onAction.run());
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            bp.setMarginStart(dp(activity, 8));
            row.addView(button, bp);
        }
        return row;
    }

    /**
     * Converts dp to pixels with the screen density and rounds to the nearest pixel. For example,
     * 20dp at density 2.625 is 52.5, which rounds to 53.
     */
    private static int dp(Activity activity, float value) {
        return Math.round(value * activity.getResources().getDisplayMetrics().density);
    }
}
