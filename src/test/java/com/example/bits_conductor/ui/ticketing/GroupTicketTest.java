/*
 * Builds a group ticket cart and checks clearing, adding, reviewing, removing and issuing. Each
 * addToGroup call opens a destination sheet, picks a passenger type and adds one passenger. Midway
 * through, the trip is marked on trip on the server. Lines added before that change are issued as
 * Terminal boarding and lines added after it as Pick-up, both in the server's counts_by_boarding
 * and on the printed ticket.
 */
package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.dialogView;
import static com.example.bits_conductor.ui.ticketing.OnTrip.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class GroupTicketTest {

    @Rule public final StandIn standIn = new StandIn();

    @Test
    public void cartIsReviewedAndIssuedWithEachLinesBoardingType() {
        OnTrip trip = OnTrip.start(standIn, true);
        TicketingActivity screen = OnTrip.open();
        TextView summary = screen.findViewById(R.id.groupTicketCartSummaryText);

        addToGroup(screen, "Riverside", "Regular");
        // Clear asks for confirmation, and only its positive button empties the cart and hides the
        // bar.
        screen.findViewById(R.id.groupTicketCartClearButton).performClick();
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, screen.findViewById(R.id.groupTicketCartBar).getVisibility());

        addToGroup(screen, "Riverside", "Regular");
        addToGroup(screen, "Riverside", "Regular");
        addToGroup(screen, "Plaza", "Student");
        // Two Regular to Riverside plus one Student to Plaza come to ₱50.00 across three
        // passengers.
        assertEquals("Group Ticket — 3 passenger(s) · ₱50.00", summary.getText().toString());

        // The dispatcher sends the bus out while the cart is open; the screen follows on its poll.
        trip.ana.data(trip.ana.post("api/trips/markOnTrip.php"));
        // Five seconds of idling let the poll run, and the End Trip button appearing shows the
        // screen has switched to on-trip.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        StandIn.waitUntil(() -> screen.findViewById(R.id.endTripButton).getVisibility() == View.VISIBLE);
        addToGroup(screen, "Harbor", "Regular");
        addToGroup(screen, "Southgate", "Regular");

        screen.findViewById(R.id.groupTicketCartReviewButton).performClick();
        View review = dialogView();
        // Each line reads type × count, route with boarding type, then fare. The Southgate line is
        // ₱45.00, and its Remove button sits in the same parent.
        View southgate = withText(review, "Regular × 1\nNorthgate → Southgate (Via Pick-up)\n₱45.00");
        withText((View) southgate.getParent(), "Remove").performClick();
        // Before removal the cart held 50 + Harbor + 45; after it the total is ₱90.00, so the
        // Harbor line was ₱40.00.
        assertEquals("₱90.00", ((TextView) review.findViewById(R.id.groupTicketFareDisplay)).getText().toString());
        review.findViewById(R.id.groupTicketIssueButton).performClick();

        StandIn.waitUntil(() -> trip.printer.receivedText().contains("GROUP TICKET"));
        JSONObject totals = trip.ana.data(trip.ana.get("api/trips/remittance.php", "trip_id", "" + trip.tripId));
        // Four passengers are issued: three Terminal lines from before the change and Harbor as
        // Pick-up, all cash, totalling 90.0.
        assertEquals(4, totals.optInt("passenger_ticket_count"));
        assertEquals(90.0, totals.optDouble("total_cash"), 0.001);
        assertEquals(3, totals.optJSONObject("counts_by_boarding").optInt("Terminal"));
        assertEquals(1, totals.optJSONObject("counts_by_boarding").optInt("Pickup"));
        String paper = trip.printer.receivedText();
        assertTrue(paper, paper.contains("Via Terminal") && paper.contains("Via Pick-up"));
        // Issuing empties the cart, so its bar is hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.groupTicketCartBar).getVisibility());
    }

    /** Taps the destination, picks the passenger type and adds one to the group ticket. */
    private static void addToGroup(TicketingActivity screen, String destination, String type) {
        OnTrip.tapDestination(screen, destination);
        View sheet = dialogView();
        withText(sheet, type).performClick();
        sheet.findViewById(R.id.pickupTicketAddToGroupButton).performClick();
    }
}
