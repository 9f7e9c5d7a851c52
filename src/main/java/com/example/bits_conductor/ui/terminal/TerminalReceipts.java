/*
 * Builds the printable line lists for two dispatcher slips from server JSON. terminalReceipt lays
 * out the trip details, the session totals and the opening and closing times. voidSlip lays out a
 * voided sale with its reason and who voided it. Both start with a title, the organisation header
 * from ReceiptOrgHeader and a rule. They read every text field through text, so an absent or
 * JSON-null value becomes "" and orDash prints it as a dash. Neither keeps any state, and each
 * call returns a new list.
 */
package com.example.bits_conductor.ui.terminal;

import android.content.Context;

import com.example.bits_conductor.printing.ReceiptLine;
import com.example.bits_conductor.printing.ReceiptOrgHeader;
import com.example.bits_conductor.util.Formats;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The dispatcher's printed slips: the Terminal Receipt that closes a trip's terminal ticketing,
 * and the VOID slip of a voided ticket. Both lists are mutable, so callers can append lines.
 */
final class TerminalReceipts {

    private TerminalReceipts() {
    }

    /**
     * From the {@code receipt} of api/terminal/finish.php, or the same shape built on the phone:
     * {@code trip}, {@code trip_number}, {@code dispatcher_name}, {@code terminal_name},
     * {@code opened_at}, {@code closed_at} and the session totals.
     */
    static List<ReceiptLine> terminalReceipt(Context context, JSONObject receipt) {
        // A missing trip object becomes an empty one, so every later lookup on trip yields "" or 0
        // instead of failing on null.
        JSONObject trip = receipt.optJSONObject("trip");
        if (trip == null) trip = new JSONObject();
        String tripNumber = text(receipt, "trip_number");
        // With no trip_number from the server, one is rebuilt from the trip's bus, start stamp and
        // id. For example, bus "ab12", an unreadable start stamp and id 42 give
        // "TRIP-AB12-000042".
        if (tripNumber.isEmpty()) {
            tripNumber = Formats.tripNumber(text(trip, "bus_number"), text(trip, "started_at"),
                    trip.optInt("id"));
        }

        // Cash and QR fall back to 0 when the totals_by_method object or either key is absent, so
        // both rows still print an amount of "₱0.00".
        JSONObject byMethod = receipt.optJSONObject("totals_by_method");
        double cash = byMethod != null ? byMethod.optDouble("Cash", 0) : 0;
        double qr = byMethod != null ? byMethod.optDouble("QR", 0) : 0;
        int articles = receipt.optInt("article_count", 0);

        List<ReceiptLine> l = new ArrayList<>();
        l.add(ReceiptLine.title("TERMINAL RECEIPT"));
        l.addAll(ReceiptOrgHeader.build(context));
        l.add(ReceiptLine.hr());
        l.add(ReceiptLine.section("TRIP INFO"));
        l.add(ReceiptLine.row("Trip #", tripNumber));
        l.add(ReceiptLine.row("Terminal", orDash(text(receipt, "terminal_name"))));
        l.add(ReceiptLine.row("Origin", orDash(text(trip, "coverage_origin"))));
        l.add(ReceiptLine.row("Destination", orDash(text(trip, "coverage_destination"))));
        l.add(ReceiptLine.row("Bus Number", orDash(text(trip, "bus_number"))));
        l.add(ReceiptLine.row("Driver", orDash(text(trip, "driver_name"))));
        l.add(ReceiptLine.row("Conductor", orDash(text(trip, "conductor_name"))));
        l.add(ReceiptLine.row("Dispatcher", orDash(text(receipt, "dispatcher_name"))));
        l.add(ReceiptLine.hr());
        l.add(ReceiptLine.row("Total Passenger", String.valueOf(receipt.optInt("passenger_ticket_count", 0))));
        // The Articles row is printed only for a positive count; zero or a missing key leaves the
        // row out.
        if (articles > 0) l.add(ReceiptLine.row("Articles", String.valueOf(articles)));
        l.add(ReceiptLine.row("Total Cash", Formats.currency(cash)));
        l.add(ReceiptLine.row("Total QR", Formats.currency(qr)));
        // Uses the server's own total when present, and cash plus QR only as a fallback. For
        // example, cash 500 and QR 250 with no total prints "₱750.00".
        l.add(ReceiptLine.totalRow("Total Value", Formats.currency(receipt.optDouble("total", cash + qr))));
        l.add(ReceiptLine.section("OPENING SALE DATE/TIME"));
        // receiptDateTime returns "" for a missing or unreadable stamp, and orDash then shows a
        // dash.
        l.add(ReceiptLine.center(orDash(Formats.receiptDateTime(text(receipt, "opened_at")))));
        l.add(ReceiptLine.section("CLOSING SALE DATE/TIME"));
        l.add(ReceiptLine.center(orDash(Formats.receiptDateTime(text(receipt, "closed_at")))));
        l.add(ReceiptLine.hr());
        return l;
    }

    /**
     * From the reply of api/terminal/voidTicket.php or api/tickets/void.php: the voided
     * {@code sale} with its {@code reason}, {@code voided_by}, {@code voided_at} and
     * {@code trip_number}.
     */
    static List<ReceiptLine> voidSlip(Context context, JSONObject data) {
        // As in terminalReceipt, a missing sale becomes an empty object, so every row still
        // prints, mostly as dashes.
        JSONObject sale = data.optJSONObject("sale");
        if (sale == null) sale = new JSONObject();
        // A sale without a quantity counts as 1.
        int quantity = sale.optInt("quantity", 1);

        List<ReceiptLine> l = new ArrayList<>();
        l.add(ReceiptLine.title("VOID SLIP"));
        l.addAll(ReceiptOrgHeader.build(context));
        l.add(ReceiptLine.hr());
        l.add(ReceiptLine.row("Ticket #", orDash(text(sale, "ticket_number"))));
        String tripNumber = text(data, "trip_number");
        // This row is omitted entirely, not dashed, when the reply carries no trip_number.
        if (!tripNumber.isEmpty()) l.add(ReceiptLine.row("Trip #", tripNumber));
        l.add(ReceiptLine.row("Issued", orDash(Formats.receiptDateTime(text(sale, "issued_at")))));
        // The same quantity is labelled Passengers for a group sale and Qty for any other sale.
        l.add(ReceiptLine.row(sale.optBoolean("is_group") ? "Passengers" : "Qty", String.valueOf(quantity)));
        l.add(ReceiptLine.row("Payment", orDash(text(sale, "payment_method"))));
        JSONArray lines = sale.optJSONArray("lines");
        // Each entry of the sale's lines array prints as its own plain line; a missing array adds
        // nothing.
        for (int i = 0; lines != null && i < lines.length(); i++) {
            l.add(ReceiptLine.plain(lines.optString(i)));
        }
        l.add(ReceiptLine.hr());
        l.add(ReceiptLine.totalRow("VOIDED AMOUNT", Formats.currency(sale.optDouble("total_fare", 0))));
        l.add(ReceiptLine.row("Reason", orDash(text(data, "reason"))));
        l.add(ReceiptLine.row("Voided by", orDash(text(data, "voided_by"))));
        l.add(ReceiptLine.row("Voided at", orDash(Formats.receiptDateTime(text(data, "voided_at")))));
        l.add(ReceiptLine.hr());
        l.add(ReceiptLine.footer("This ticket no longer counts in any total."));
        return l;
    }

    /** The trimmed text, or "" when the key is absent or JSON null (optString would give "null"). */
    private static String text(JSONObject o, String key) {
        // isNull is true both for a missing key and for JSON null, so both cases give "".
        return o.isNull(key) ? "" : o.optString(key, "").trim();
    }

    private static String orDash(String s) {
        // Keeps an empty field visible on the printed slip as a dash instead of a blank value.
        return s.isEmpty() ? "—" : s;
    }
}
