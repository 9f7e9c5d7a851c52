/*
 * Checks the printable lines TerminalReceipts builds by flattening them with
 * ReceiptFormatter.toDisplayText and searching the text. One test feeds a void reply to voidSlip.
 * The other opens an offline session in TerminalOfflineStore and adds two sales to it. It then
 * merges the store's summary with the trip and terminal fields, passes that to terminalReceipt,
 * and appends an offline footer.
 */
package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.example.bits_conductor.offline.TerminalOfflineStore;
import com.example.bits_conductor.printing.ReceiptFormatter;
import com.example.bits_conductor.printing.ReceiptLine;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalReceiptsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void voidSlipShowsTicketAmountReasonAndWhoFromTheVoidReply() throws Exception {
        // A void reply holds the voided sale plus trip_id, reason, voided_at, voided_by and
        // trip_number.
        JSONObject reply = new JSONObject()
                .put("sale", new JSONObject().put("ticket_id", 1004).put("ticket_number", "TKT-001004")
                        .put("quantity", 2).put("total_fare", 50).put("payment_method", "Cash")
                        .put("issued_at", "2025-03-14 07:05:00")
                        .put("lines", new JSONArray().put("Regular · Northgate → Plaza × 2")))
                .put("trip_id", 182).put("reason", "Wrong destination")
                .put("voided_at", "2025-03-14 07:20:00").put("voided_by", "Irene Flores")
                .put("trip_number", "TRIP-B101-250314-000182");

        String slip = ReceiptFormatter.toDisplayText(TerminalReceipts.voidSlip(context, reply));

        assertTrue(slip, slip.contains("VOID SLIP"));
        assertTrue(slip, slip.contains("TKT-001004"));
        assertTrue(slip, slip.contains("TRIP-B101-250314-000182"));
        // A total_fare of 50 is printed as ₱50.00, with two decimals.
        assertTrue(slip, slip.contains("₱50.00"));
        assertTrue(slip, slip.contains("Wrong destination"));
        assertTrue(slip, slip.contains("Irene Flores"));
        // voided_at is printed with the month as a word and a 12-hour time with an AM suffix.
        assertTrue(slip, slip.contains("Mar 14, 2025 07:20AM"));
    }

    @Test
    public void offlineTerminalReceiptTotalsTheSessionAndTakesAFooter() throws Exception {
        // driver_name is JSON null, the case the last assertion covers.
        JSONObject trip = new JSONObject().put("id", 182).put("trip_token", "ab".repeat(16))
                .put("bus_number", "B101").put("coverage_origin", "Northgate")
                .put("coverage_destination", "Southgate").put("driver_name", JSONObject.NULL)
                .put("conductor_name", "Ana Cruz").put("started_at", "2025-03-14 06:50:00");
        // Opens an offline session for user 401 on this trip; its session_uuid is the key
        // recordSale writes to.
        JSONObject session = TerminalOfflineStore.begin(context, 401, trip, "TRIP-B101-250314-000182", true);
        String uuid = session.optString("session_uuid");
        TerminalOfflineStore.recordSale(context, uuid, "a", "a", 2, 50, "Cash", false);
        TerminalOfflineStore.recordSale(context, uuid, "b", "b", 1, 20, "QR", false);
        // summary totals the open session's sales, and the receipt fields are added to the same
        // object.
        JSONObject receipt = TerminalOfflineStore.summary(TerminalOfflineStore.openSession(context, 401))
                .put("trip", trip).put("trip_number", "TRIP-B101-250314-000182")
                .put("dispatcher_name", "Irene Flores").put("terminal_name", "Northgate Terminal")
                .put("opened_at", "2025-03-14 07:00:00").put("closed_at", "2025-03-14 07:30:00");

        List<ReceiptLine> lines = TerminalReceipts.terminalReceipt(context, receipt);
        // The list terminalReceipt returns can take an added line, here the offline footer.
        lines.add(ReceiptLine.footer("Offline - totals from this phone"));
        String text = ReceiptFormatter.toDisplayText(lines);

        assertTrue(text, text.contains("TRIP-B101-250314-000182"));
        assertTrue(text, text.contains("Northgate Terminal"));
        // The amounts of the two sales, 50 and 20, and their sum of 70 are all printed.
        assertTrue(text, text.contains("₱50.00") && text.contains("₱20.00") && text.contains("₱70.00"));
        assertTrue(text, text.contains("Mar 14, 2025 07:30AM"));
        assertTrue(text, text.contains("Offline - totals from this phone"));
        // JSONObject.NULL must not be turned into the text null.
        assertFalse("a JSON-null driver is not printed as null", text.contains("null"));
    }
}
