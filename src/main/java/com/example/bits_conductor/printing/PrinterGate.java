package com.example.bits_conductor.printing;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;

/**
 * Guard that blocks receipt-printing actions until a thermal printer is
 * connected.
 */
public final class PrinterGate {

    private PrinterGate() {
    }

    /**
     * @return true when the printer is connected and the action may proceed;
     * false otherwise, after routing the user to {@link PrinterSetupActivity}
     * and letting them know why nothing happened.
     */
    public static boolean requireConnected(Activity activity) {
        // Returns true only when the printer is already connected at the time of the call.
        ThermalPrinter printer = ThermalPrinter.getInstance(activity);
        if (printer.isConnected()) {
            return true;
        }

        // Try reconnecting a remembered printer before sending the user to setup.
        if (printer.hasRememberedPrinter()) {
            // This call's result is not checked. After a reconnect attempt the method still shows
            // the banner, opens setup and returns false.
            printer.ensureConnected();
        }

        StatusBanner.makeText(activity,
                "Connect the thermal printer to continue — this action prints a receipt.",
                Toast.LENGTH_LONG).show();
        // SINGLE_TOP reuses the setup screen when it is already on top instead of stacking a
        // second copy.
        activity.startActivity(new Intent(activity, PrinterSetupActivity.class)
                .putExtra("return_when_connected", true)
                .addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP));
        return false;
    }
}
