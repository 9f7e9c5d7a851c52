/*
 * Builds the ordered line list for a dispatch receipt and formats dispatch numbers from a counter.
 * build() adds a title, the organisation block from ReceiptOrgHeader and the caller's subtitle,
 * then rows for dispatch, bus, conductor and location, the formatted amount, and an optional
 * branding footer. The result is plain data that a caller renders or prints.
 */
package com.example.bits_conductor.printing;

import android.content.Context;

import com.example.bits_conductor.util.BrandingStore;
import com.example.bits_conductor.util.Formats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The terminal "Dispatch Receipt" line set. The payment subtitle shown under the
 * organisation header is supplied by the caller.
 */
public final class DispatchReceipt {

    private DispatchReceipt() {
    }

    public static List<ReceiptLine> build(Context context,
                                          String dispatchNumber,
                                          String busNumber,
                                          String conductorName,
                                          String location,
                                          double amountPaid,
                                          String paymentSubtitle,
                                          boolean includeHeader) {
        List<ReceiptLine> lines = new ArrayList<>();

        lines.add(ReceiptLine.title("DISPATCH RECEIPT"));
        lines.addAll(ReceiptOrgHeader.build(context));
        lines.add(ReceiptLine.center(paymentSubtitle));
        lines.add(ReceiptLine.hr());
        lines.add(ReceiptLine.row("Dispatch #", dispatchNumber));
        // Blank or null bus, conductor and location values print as "-", so each row still shows a
        // value after its label; dispatchNumber gets no such placeholder.
        lines.add(ReceiptLine.row("Bus #", (busNumber == null || busNumber.isEmpty()) ? "-" : busNumber));
        lines.add(ReceiptLine.row("Conductor", (conductorName == null || conductorName.isEmpty()) ? "-" : conductorName));
        lines.add(ReceiptLine.hr());
        lines.add(ReceiptLine.row("Location", (location == null || location.isEmpty()) ? "-" : location));
        lines.add(ReceiptLine.hr());
        lines.add(ReceiptLine.boldRow("AMOUNT PAID", Formats.currency(amountPaid)));
        lines.add(ReceiptLine.hr());

        // The footer is trimmed and added only when something is left, so a blank branding value
        // adds no empty centered line.
        String ticketFooter = BrandingStore.getTicketFooter(context);
        if (ticketFooter != null && !ticketFooter.trim().isEmpty()) {
            lines.add(ReceiptLine.footer(ticketFooter.trim()));
        }

        return lines;
    }

    /** Zero-padded dispatch number from a counter. */
    public static String number(int count) {
        // Locale.US keeps the digits ASCII. For example, count 42 gives "DSP-000042". Counts above
        // 999999 produce more than six digits, and -5 gives "DSP--00005" because the sign counts
        // toward the width.
        return "DSP-" + String.format(Locale.US, "%06d", count);
    }
}
