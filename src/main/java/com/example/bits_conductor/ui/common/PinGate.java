package com.example.bits_conductor.ui.common;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.util.OfflinePinStore;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Consumer;

/**
 * The App-PIN confirmation sheet, reusable by any sensitive action. Opens a bottom sheet with an
 * action title, an optional detail card (label and value supplied by the caller), and a number
 * pad. Two modes:
 *
 * <p><b>Online</b> ({@link #requirePin}) — the PIN is sent to
 * {@code api/auth/verifyPin.php} via {@link ApiClient}. Only a confirmed match runs the proceed
 * callback; anything else surfaces the server's message, the sheet stays open, and the entered
 * digits clear for a re-try.
 *
 * <p><b>Offline / offline-allowed</b> ({@link #requirePinOffline}) — the PIN is checked locally
 * by {@code OfflinePinStore}, with a lockout countdown when too many wrong PINs were entered.
 *
 * <p>While a verification runs, the sheet stays open behind a spinner, the number pad is
 * disabled and dismissal is blocked.
 *
 * <p>Cancel dismisses the sheet with no request made.
 */
public final class PinGate {

    private PinGate() { }

    /**
     * Online confirmation — the PIN is verified against the server.
     *
     * @param detailLabel the detail row's label — or null to omit the detail card
     * @param detailValue the value to show for that row — or null to omit the detail card
     */
    public static void requirePin(Activity activity, String title, String message,
                                  @Nullable String detailLabel, @Nullable String detailValue,
                                  Runnable onPinVerified) {
        requirePin(activity, title, message, detailLabel, detailValue, (pin, done) -> {
            Map<String, String> body = new HashMap<>();
            body.put("conductor_id", String.valueOf(TokenStore.getUserId(activity)));
            body.put("pin", pin);
            ApiClient.post(activity, "api/auth/verifyPin.php", body, result -> {
                if (result.success) {
                    // Verified by the server, so remember it for offline checks.
                    OfflinePinStore.remember(activity,
                            body.get("conductor_id"), pin);
                    done.accept(null);
                    onPinVerified.run();
                } else {
                    String err = result.httpStatus == 0
                            ? "Couldn't reach the server. Try again, or switch to Offline Mode "
                            + "to keep working offline."
                            : result.message == null || result.message.isEmpty()
                                ? "Incorrect PIN. Try again." : result.message;
                    done.accept(err);
                }
            });
        });
    }

    /**
     * Online confirmation with a custom check. The check receives the entered PIN and reports
     * the outcome through its done-callback: null on success (the sheet closes), or the error
     * message to show otherwise.
     */
    public static void requirePin(Activity activity, String title, String message,
                                  @Nullable String detailLabel, @Nullable String detailValue,
                                  PinCheck check) {
        open(activity, title, message, detailLabel, detailValue, check,
                /* localDigest (offline-allowed only) */ false, null);
    }

    /**
     * Offline / offline-allowed confirmation. Gates when a locally stored PIN exists (checked
     * by OfflinePinStore, lockout countdown included); with none stored, the PIN entry is
     * replaced by a plain confirm ({@code confirmLabel} / {@code confirmNote}).
     */
    public static void requirePinOffline(Activity activity, String title, String message,
                                         @Nullable String detailLabel, @Nullable String detailValue,
                                         String confirmLabel, @Nullable String confirmNote,
                                         Runnable onConfirmed) {
        final String conductorId = String.valueOf(TokenStore.getUserId(activity));
        if (!OfflinePinStore.hasPin(activity, conductorId)) {
            confirmOnly(activity, title, message, detailLabel, detailValue, confirmLabel,
                    confirmNote, onConfirmed);
            return;
        }
        open(activity, title, message, detailLabel, detailValue, (pin, done) -> {
            // The check runs off the main thread; the result is handled on the UI thread.
            new Thread(() -> {
                OfflinePinStore.Result res = OfflinePinStore.check(activity, conductorId, pin);
                activity.runOnUiThread(() -> {
                    switch (res.status) {
                        case OK:
                        case NONE:
                            done.accept(null);
                            onConfirmed.run();
                            break;
                        case LOCKED:
                            done.accept(LOCKED);
                            break;
                        default:
                            done.accept("Incorrect PIN. " + res.value + (res.value == 1
                                    ? " try" : " tries") + " left.");
                            break;
                    }
                });
            }).start();
        }, /* localDigest */ true, confirmNote);
    }

    public interface PinCheck {
        void check(String pin, Consumer<String> done);
    }

    /** Sentinel: the PIN is locked out — show the countdown instead of an error message. */
    private static final String LOCKED = "\u0000locked";

    /** The full sheet with the number pad shown. */
    private static void open(Activity activity, String title, String message,
                             @Nullable String detailLabel, @Nullable String detailValue,
                             PinCheck check, boolean localDigest, @Nullable String note) {
        View sheet = inflate(activity, title, message, detailLabel, detailValue);
        if (note != null && !note.isEmpty()) {
            ((TextView) sheet.findViewById(R.id.pinPrompt))
                    .setText("Enter your 4-digit App PIN\n" + note);
        }
        BottomSheetDialog dialog = showSheet(activity, sheet);
        TextView error = sheet.findViewById(R.id.pinError);
        View verifying = sheet.findViewById(R.id.pinVerifying);
        boolean[] busy = {false};
        PinPad[] pad = new PinPad[1];

        // 1 Hz ticker while locked: counts the window down in the error line and re-enables
        // the pad on expiry. The dismiss listener stops it with the sheet.
        final Handler handler = new Handler(Looper.getMainLooper());
        Runnable[] tick = new Runnable[1];
        tick[0] = () -> {
            int secs = OfflinePinStore.lockedSeconds(activity,
                    String.valueOf(TokenStore.getUserId(activity)));
            if (secs <= 0) {
                error.setVisibility(View.GONE);
                pad[0].setEnabled(true);
                return;
            }
            pad[0].setEnabled(false);
            showError(error, String.format(Locale.US,
                    "Too many incorrect PINs. Try again in %d:%02d.",
                    secs / 60, secs % 60));
            handler.postDelayed(tick[0], 1000L);
        };
        dialog.setOnDismissListener(d -> handler.removeCallbacks(tick[0]));

        pad[0] = new PinPad(sheet, PinPad.LENGTH, false, entered -> {
            if (!entered.isEmpty()) error.setVisibility(View.GONE);
            if (busy[0] || !pad[0].isComplete()) return;
            if (!localDigest && !OfflineModeManager.isOnline()) {
                // Server mode: there is nothing to verify against while offline.
                pad[0].clear();
                showError(error, "Turn off Offline Mode to verify your PIN.");
                return;
            }
            busy[0] = true;
            pad[0].setEnabled(false);
            verifying.setVisibility(View.VISIBLE);
            dialog.setCancelable(false);
            sheet.findViewById(R.id.pinCancel).setEnabled(false);
            check.check(entered, err -> {
                if (activity.isFinishing() || activity.isDestroyed()) return;
                busy[0] = false;
                verifying.setVisibility(View.GONE);
                pad[0].setEnabled(true);
                dialog.setCancelable(true);
                sheet.findViewById(R.id.pinCancel).setEnabled(true);
                if (err == null) {
                    dialog.dismiss();                                // the success path already ran
                } else {
                    pad[0].clear();
                    if (err.equals(LOCKED)) tick[0].run();           // countdown + lock the pad
                    else showError(error, err);
                }
            });
        });
        if (localDigest && OfflinePinStore.lockedSeconds(activity,
                String.valueOf(TokenStore.getUserId(activity))) > 0) tick[0].run();
    }

    /** Confirm sheet without PIN entry: title, detail card, note, and one button. */
    public static void confirmOnly(Activity activity, String title, String message,
                                   @Nullable String detailLabel, @Nullable String detailValue,
                                   String confirmLabel, @Nullable String note,
                                   Runnable onConfirmed) {
        View sheet = inflate(activity, title, message, detailLabel, detailValue);
        sheet.findViewById(R.id.pinPanel).setVisibility(View.GONE);
        sheet.findViewById(R.id.confirmPanel).setVisibility(View.VISIBLE);
        TextView noteView = sheet.findViewById(R.id.confirmNote);
        noteView.setText(note != null ? note : "");
        noteView.setVisibility(note == null || note.isEmpty() ? View.GONE : View.VISIBLE);
        TextView button = sheet.findViewById(R.id.confirmButton);
        button.setText(confirmLabel);
        BottomSheetDialog dialog = showSheet(activity, sheet);
        button.setOnClickListener(v -> {
            // Disable first: a double tap must not queue the action twice.
            v.setEnabled(false);
            dialog.dismiss();
            onConfirmed.run();
        });
    }

    /** Inflates the shared header + optional detail card of the sheet layout. */
    private static View inflate(Activity activity, String title, String message,
                                @Nullable String detailLabel, @Nullable String detailValue) {
        View sheet = LayoutInflater.from(activity)
                .inflate(R.layout.sheet_pin_gate, null, false);
        ((TextView) sheet.findViewById(R.id.pinTitle)).setText(title);
        TextView messageView = sheet.findViewById(R.id.pinMessage);
        messageView.setText(message);
        messageView.setVisibility(message == null || message.isEmpty()
                ? View.GONE : View.VISIBLE);
        if (detailLabel != null && detailValue != null) {
            sheet.findViewById(R.id.pinDetailCard).setVisibility(View.VISIBLE);
            ((TextView) sheet.findViewById(R.id.pinDetailLabel)).setText(detailLabel);
            ((TextView) sheet.findViewById(R.id.pinDetailValue)).setText(detailValue);
        }
        return sheet;
    }

    /** Shows the sheet fully expanded and wires its cancel button. */
    public static BottomSheetDialog showSheet(Activity activity, View sheet) {
        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(sheet);
        // Open fully expanded rather than peeking, so the pad is always reachable.
        dialog.setOnShowListener(d -> {
            View bottomSheet = dialog.findViewById(
                    com.google.android.material.R.id.design_bottom_sheet);
            if (bottomSheet != null) {
                BottomSheetBehavior<View> behavior = BottomSheetBehavior.from(bottomSheet);
                behavior.setSkipCollapsed(true);
                behavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        });
        sheet.findViewById(R.id.pinCancel).setOnClickListener(v -> dialog.dismiss());
        dialog.show();
        return dialog;
    }

    /** Shows an error line. */
    private static void showError(TextView error, String message) {
        error.setText(message);
        error.setVisibility(View.VISIBLE);
    }
}
