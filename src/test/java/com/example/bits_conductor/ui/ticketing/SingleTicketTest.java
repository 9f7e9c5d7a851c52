/*
 * Robolectric tests of the single-ticket sheet that opens when a destination card is tapped. Each
 * test starts a trip at Plaza Stop, opens ticketing, taps a destination and works inside the
 * newest dialog. The three tests cover a QR-paid ticket issued online, the sheet's own refusals
 * and a server refusal that leave the sheet open, and a ticket queued offline. Results come from
 * the server's voidable sales, the paper text received by TestPrinter and OfflineTicketStore.
 */
package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.dialogView;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.testing.StandIn;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SingleTicketTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void qrTicketIsIssuedOnTheServerAndItsReceiptPrinted() {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        OnTrip.tapDestination(screen, "Old Bridge");
        View sheet = dialogView();
        // Choosing QR payment makes the sheet use the reference input. The lowercase "ab12cd" is
        // expected on paper as "AB12CD".
        sheet.findViewById(R.id.pickupTicketPayQrButton).performClick();
        ((TextView) sheet.findViewById(R.id.pickupTicketQrReferenceInput)).setText("ab12cd");
        sheet.findViewById(R.id.pickupTicketIssueButton).performClick();

        // Issuing is asynchronous, so sales are read only after the route line has printed.
        StandIn.waitUntil(() -> trip.printer.receivedText().contains("PLAZA TO OLD BRIDGE"));
        JSONArray sales = trip.ana.data(trip.ana.post("api/tickets/voidable.php")).optJSONArray("sales");
        assertEquals(1, sales.length());
        JSONObject sale = sales.optJSONObject(0);
        assertEquals("QR", sale.optString("payment_method"));
        assertEquals(20.0, sale.optDouble("total_fare"), 0.001);
        String paper = trip.printer.receivedText();
        // The paper text is the failure message, and the ticket number must match the one the
        // server assigned.
        assertTrue(paper, paper.contains(sale.optString("ticket_number")) && paper.contains("AB12CD"));
    }

    @Test
    public void refusedAndFailedSalesKeepTheSheetOnScreenWithTheirMessage() {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        OnTrip.tapDestination(screen, "Harbor");
        View sheet = dialogView();
        TextView error = sheet.findViewById(R.id.pickupTicketErrorText);
        View issue = sheet.findViewById(R.id.pickupTicketIssueButton);

        // "Other Sales" takes a typed amount. With the amount still empty, issuing is refused
        // first.
        OnTrip.withText(sheet, "Other Sales").performClick();
        issue.performClick();
        assertEquals("Enter an amount greater than zero.", error.getText().toString());
        ((TextView) sheet.findViewById(R.id.pickupTicketAmountInput)).setText("12");
        sheet.findViewById(R.id.pickupTicketPayQrButton).performClick();
        ((TextView) sheet.findViewById(R.id.pickupTicketQrReferenceInput)).setText("12345");
        issue.performClick();
        // The amount 12 is accepted now, but a five-digit reference is refused with a request for
        // six digits.
        assertEquals("Enter the last 6 digits of the payment reference number.", error.getText().toString());

        // The trip ends on the server while the sheet is open: the sale is refused there.
        trip.ana.data(trip.ana.post("api/trips/end.php", "remitted_amount", "0"));
        ((TextView) sheet.findViewById(R.id.pickupTicketQrReferenceInput)).setText("123456");
        // A full six-digit reference passes the sheet's checks, so this attempt goes to the
        // server, which has no active trip.
        issue.performClick();
        StandIn.waitUntil(() -> "You don't have an active trip.".equals(error.getText().toString()));
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, error.getVisibility());
        // After the refusal, the dialog is still showing, the message is visible, the issue button
        // is enabled again, and nothing was printed.
        assertTrue(issue.isEnabled());
        assertEquals("", trip.printer.receivedText());
    }

    @Test
    public void offlineTicketIsQueuedAndPrintedUnderItsPendingNumber() {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        // Offline mode is turned on after the destination cards are loaded, so the ticket is
        // issued from the phone.
        OfflineModeManager.setManualOfflineMode(ctx, true);
        OnTrip.tapDestination(screen, "Southgate");
        dialogView().findViewById(R.id.pickupTicketIssueButton).performClick();

        StandIn.waitUntil(() -> trip.printer.receivedText().contains("PLAZA TO SOUTHGATE"));
        // "TKT-PEND-" marks a number given on the phone while the ticket waits to sync.
        assertTrue(trip.printer.receivedText().contains("TKT-PEND-"));
        assertEquals(1, OfflineTicketStore.countPendingForTrip(ctx, trip.tripId));
        // The server holds no sale; the ticket exists only in the phone's pending store.
        assertEquals(0, trip.ana.data(trip.ana.post("api/tickets/voidable.php")).optJSONArray("sales").length());
    }
}
