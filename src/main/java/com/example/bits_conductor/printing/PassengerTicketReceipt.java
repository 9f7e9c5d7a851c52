/*
 * Turns a ticket's JSON object into receipt lines: title and subtitle, identifying rows, an
 * optional route line, a bullet-joined detail line, optional article and QR reference rows, then a
 * fare or total row and an optional footer. Every string field is read through clean(), so a
 * missing key, a JSON null and the literal text "null" all count as empty. Empty fields are then
 * either shown as "-" or left out. The caller supplies the ticket id and the texts for the title,
 * subtitle and footer.
 */
package com.example.bits_conductor.printing;

import android.text.TextUtils;

import com.example.bits_conductor.util.Formats;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/** Shared passenger-ticket receipt lines. */
public final class PassengerTicketReceipt {

    private PassengerTicketReceipt() {
    }

    public static List<ReceiptLine> build(String title,
                                          String footer,
                                          String subtitle,
                                          JSONObject data,
                                          String ticketId) {
        List<ReceiptLine> lines = new ArrayList<>();
        lines.add(ReceiptLine.title(title));
        lines.add(ReceiptLine.center(subtitle));
        lines.add(ReceiptLine.hr());

        // Worked example: with fare 15, quantity 3 and no total_fare, the total is 45. When
        // total_fare is present it is used as is, even if it differs from fare times quantity.
        int quantity = data.optInt("quantity", 1);
        double unitFare = data.optDouble("fare", 0);
        double totalFare = data.optDouble("total_fare", unitFare * quantity);
        String busNumber = clean(data, "bus_number");
        String conductorName = clean(data, "conductor_name");
        String paymentMethod = clean(data, "payment_method");
        String qrReference = clean(data, "qr_reference");

        lines.add(ReceiptLine.row("Ticket ID", ticketId));
        lines.add(ReceiptLine.row("Bus #", busNumber.isEmpty() ? "-" : busNumber));
        // Upper-casing with Locale.US keeps the case mapping independent of the device language.
        lines.add(ReceiptLine.row("Conductor", conductorName.isEmpty() ? "-" : conductorName.toUpperCase(Locale.US)));

        // The issued-by row appears only when the ticket carries an issuer name.
        String issuedBy = clean(data, "issued_by_name");
        if (!issuedBy.isEmpty()) {
            lines.add(ReceiptLine.row("Issued by", issuedBy.toUpperCase(Locale.US) + " (TERMINAL)"));
        }
        lines.add(ReceiptLine.hr());

        JSONObject route = data.optJSONObject("route");
        if (route != null) {
            String origin = clean(route, "origin");
            String destination = clean(route, "destination");
            // The line is added when at least one end is known. An origin "north" with no
            // destination gives "north TO ", which is trimmed and upper-cased to "NORTH TO".
            if (!origin.isEmpty() || !destination.isEmpty()) {
                lines.add(ReceiptLine.center((origin + " TO " + destination).trim().toUpperCase(Locale.US)));
            }
        }

        List<String> meta = new ArrayList<>();
        String passengerType = clean(data, "passenger_type");
        if (!passengerType.isEmpty()) {
            meta.add(passengerType);
        }
        // The boarding label is added only when a route object exists. Any boarding_type other
        // than exactly "Pickup" is shown as "Terminal".
        if (route != null) {
            meta.add("Pickup".equals(data.optString("boarding_type")) ? "Pick up" : "Terminal");
        }
        if (!paymentMethod.isEmpty()) {
            meta.add(paymentMethod);
        }
        if (!meta.isEmpty()) {
            // For example, "Student", "Terminal" and "Cash" become "STUDENT • TERMINAL • CASH".
            // The formatter prints the bullet as '*'.
            lines.add(ReceiptLine.center(TextUtils.join(" \u2022 ", meta).toUpperCase(Locale.US)));
        }

        String articleLabel = clean(data, "article_label");
        if (!articleLabel.isEmpty()) {
            lines.add(ReceiptLine.row("Article", articleLabel));
        }
        // The match is case-sensitive, so a method of "qr" gets no reference row.
        if ("QR".equals(paymentMethod) && !qrReference.isEmpty()) {
            lines.add(ReceiptLine.row("Ref #", qrReference));
        }

        // The Qty row and the "TOTAL" label appear only for quantities above 1. A single ticket
        // shows its total under "FARE".
        if (quantity > 1) {
            lines.add(ReceiptLine.row("Qty", quantity + " x " + Formats.currency(unitFare)));
        }
        lines.add(ReceiptLine.hr());
        lines.add(ReceiptLine.boldRow(quantity > 1 ? "TOTAL" : "FARE", Formats.currency(totalFare)));
        lines.add(ReceiptLine.hr());

        if (footer != null && !footer.trim().isEmpty()) {
            lines.add(ReceiptLine.footer(footer.trim()));
        }

        return lines;
    }

    /**
     * Returns "" for a null object, an absent key, a JSON null or the text "null" in any case.
     * Otherwise it returns optString's text trimmed, so numeric values come back as their string
     * form.
     */
    private static String clean(JSONObject obj, String key) {
        if (obj == null || !obj.has(key) || obj.isNull(key)) {
            return "";
        }
        String value = obj.optString(key, "").trim();
        if ("null".equalsIgnoreCase(value)) {
            return "";
        }
        return value;
    }
}
