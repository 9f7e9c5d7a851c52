/*
 * Robolectric tests of the terminal receipt printed before leaving the start terminal. Each test
 * starts a trip at Northgate Terminal, so the server shows it as Departure, and sells one Regular
 * cash ticket to Riverside. Then the terminal receipt button is tapped. Online, a PIN is entered:
 * the trip moves to OnTrip on the server and the figures are printed. Offline, a confirm tap
 * prints totals kept on the phone, and the receipt is flagged to sync while the server still shows
 * Departure.
 */
package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.dialogView;
import static com.example.bits_conductor.ui.ticketing.OnTrip.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminalReceiptTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void pinSendsTheBusOutAndPrintsTheTripsFigures() {
        OnTrip trip = OnTrip.start(standIn, true);
        TicketingActivity screen = sellOneAtTheTerminal(trip);

        screen.findViewById(R.id.terminalReceiptButton).performClick();
        View pin = dialogView();
        // No submit button is tapped; entering the fourth digit completes the PIN.
        for (String digit : new String[] {"1", "2", "3", "4"}) {
            withText(pin.findViewById(R.id.pinKeys), digit).performClick();
        }

        StandIn.waitUntil(() -> trip.printer.receivedText().contains("TERMINAL RECEIPT"));
        String paper = trip.printer.receivedText();
        // (?s) lets .* run across lines, and " +" allows the column padding. The one ₱15 Riverside
        // ticket gives 1 passenger and P15.00 cash.
        assertTrue(paper, paper.matches("(?s).*Total Passenger +1.*Total Cash +P15\\.00.*"));
        assertEquals("OnTrip", trip.ana.data(trip.ana.get("api/trips/active.php"))
                .optJSONObject("trip").optString("status"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.endTripButton).getVisibility());
        // Once the receipt is done, its button is hidden and End Trip is shown in its place.
        assertEquals(View.GONE, screen.findViewById(R.id.terminalReceiptButton).getVisibility());
    }

    @Test
    public void offlineReceiptPrintsTheTotalsKeptOnThePhone() {
        OnTrip trip = OnTrip.start(standIn, true);
        TicketingActivity screen = sellOneAtTheTerminal(trip);
        OfflineModeManager.setManualOfflineMode(ctx, true);

        screen.findViewById(R.id.terminalReceiptButton).performClick();
        // Offline, the dialog is confirmed with a button instead of a PIN.
        dialogView().findViewById(R.id.confirmButton).performClick();

        StandIn.waitUntil(() -> trip.printer.receivedText().contains("TERMINAL RECEIPT"));
        assertTrue(trip.printer.receivedText().matches("(?s).*Total Passenger +1.*Total Cash +P15\\.00.*"));
        // The receipt is recorded in the stored pending trip so it can be sent later.
        assertTrue(PendingTripStore.isReceiptPendingSync(PendingTripStore.read(ctx)));
        assertEquals("Departure", trip.ana.data(trip.ana.get("api/trips/active.php"))
                .optJSONObject("trip").optString("status"));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.endTripButton).getVisibility());
    }

    /** Opens ticketing at Northgate Terminal and issues one Regular cash ticket to Riverside. */
    private static TicketingActivity sellOneAtTheTerminal(OnTrip trip) {
        TicketingActivity screen = OnTrip.open();
        OnTrip.tapDestination(screen, "Riverside");
        dialogView().findViewById(R.id.pickupTicketIssueButton).performClick();
        // Waiting for this ticket's route line ensures the receipt's totals include it.
        StandIn.waitUntil(() -> trip.printer.receivedText().contains("NORTHGATE TO RIVERSIDE"));
        return screen;
    }
}
