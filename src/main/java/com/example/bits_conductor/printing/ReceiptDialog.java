package com.example.bits_conductor.printing;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.example.bits_conductor.R;
import com.example.bits_conductor.ui.common.StatusBanner;

import java.util.Collections;
import java.util.List;

/**
 * Shows a receipt dialog and prints it.
 *
 * Prints automatically once the dialog is open, and offers "Print Again" so the
 * operator can re-print without leaving the screen.
 */
public final class ReceiptDialog {

    private ReceiptDialog() {
    }

    /**
     * Preview with "Print" and "Close" buttons. One copy prints as soon as it opens.
     */
    public static void show(Activity activity, String title, List<ReceiptLine> lines) {
        showMulti(activity, title, Collections.singletonList(lines), null, null, null, true);
    }

    /** Like {@link #show(Activity, String, List)}, but runs {@code onDismiss} after the dialog is closed. */
    public static void show(Activity activity, String title, List<ReceiptLine> lines, Runnable onDismiss) {
        showMulti(activity, title, Collections.singletonList(lines), null, null, onDismiss, true);
    }

    public static void show(Activity activity, String title, List<ReceiptLine> lines,
                            String positiveLabel, Runnable onPositive) {
        showMulti(activity, title, Collections.singletonList(lines), positiveLabel, onPositive, null, true);
    }

    /**
     * Shows a receipt dialog with only the primary button and no "Print Again".
     *
     * @param positiveLabel label for the primary button
     * @param onPositive    runs when the primary button is tapped
     */
    public static void showNextOnly(Activity activity, String title, List<ReceiptLine> lines,
                                    String positiveLabel, Runnable onPositive) {
        showMulti(activity, title, Collections.singletonList(lines), positiveLabel, onPositive, null, false);
    }

    /**
     * Several receipts stacked in one dialog and sent as a single print job.
     */
    public static void showMulti(Activity activity, String title, List<List<ReceiptLine>> multi,
                                 String positiveLabel, Runnable onPositive) {
        showMulti(activity, title, multi, positiveLabel, onPositive, null, true);
    }

    /**
     * @param allowReprint when a positive label is given, adds a "Print Again"
     *                     button that re-prints without closing the dialog.
     */
    private static void showMulti(Activity activity, String title, List<List<ReceiptLine>> multi,
                                  String positiveLabel, Runnable onPositive, Runnable onDismiss,
                                  boolean allowReprint) {
        // Spacing is given in dp and converted to pixels, e.g. 20dp at density 2.0 is 40px.
        float density = activity.getResources().getDisplayMetrics().density;

        ScrollView scrollView = new ScrollView(activity);
        scrollView.setBackgroundColor(activity.getColor(R.color.bits_bg));

        LinearLayout stack = new LinearLayout(activity);
        stack.setOrientation(LinearLayout.VERTICAL);
        int pad = (int) (20 * density);
        stack.setPadding(pad, pad, pad, pad);
        for (int i = 0; i < multi.size(); i++) {
            View ticket = ReceiptPaperView.render(activity, multi.get(i));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // The 16dp gap goes only between receipts, never above the first.
            if (i > 0) {
                lp.topMargin = (int) (16 * density);
            }
            stack.addView(ticket, lp);
        }
        scrollView.addView(stack);

        ThermalPrinter printer = ThermalPrinter.getInstance(activity);
        // Every run sends all receipts again. A failure shows a banner unless the activity is
        // finishing; success is silent.
        Runnable print = () -> printer.print(ReceiptFormatter.toEscPosMulti(multi), (ok, msg) -> {
            if (!activity.isFinishing() && !ok) {
                StatusBanner.makeText(activity, msg, Toast.LENGTH_LONG).show();
            }
        });

        // With a custom primary label there is no "Print" button. Reprinting is then possible only
        // through "Print Again", and only when allowReprint is set.
        boolean positiveOnly = positiveLabel != null && !positiveLabel.isEmpty();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setView(scrollView);
        if (positiveOnly) {
            builder.setPositiveButton(positiveLabel, (d, w) -> {
                if (onPositive != null) {
                    onPositive.run();
                }
            });
            if (allowReprint) {
                // The listener stays null here because the button's click handler is replaced in
                // the OnShowListener below.
                builder.setNegativeButton("Print Again", null);
            }
        } else {
            builder.setPositiveButton("Print", (d, w) -> print.run())
                    .setNegativeButton("Close", null);
        }
        AlertDialog dialog = builder.create();

        if (onDismiss != null) {
            dialog.setOnDismissListener(d -> onDismiss.run());
        }

        // getButton returns the button only after the dialog is shown, hence the show listener. A
        // listener set on the builder would dismiss the dialog after running.
        if (positiveOnly && allowReprint) {
            // Override the negative "Print Again" so tapping it re-prints but keeps
            // the dialog open instead of auto-dismissing.
            dialog.setOnShowListener(d -> {
                Button again = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                if (again != null) {
                    again.setOnClickListener(v -> print.run());
                }
            });
        }

        // The preview is up before bytes are sent. This first print happens for every button
        // layout, so each tap on "Print" or "Print Again" adds another copy.
        dialog.show();

        // Print all receipts in a single ESC/POS write as soon as the dialog opens.
        print.run();
    }
}
