/*
 * Covers a conductor voiding a ticket they sold on the trip. The first test sells one ticket to
 * Old Bridge and steps through the void list, detail and PIN screens with next. It then checks the
 * printed slip, the server's voidable list and the local TripSalesLedger summary. The second test
 * sells while offline, syncs, and checks that the void list names the sale by the pending number
 * first printed on it. next stands in for the system starting each screen, and clickCard for a
 * user tapping a card.
 */
package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.dialogView;
import static com.example.bits_conductor.ui.ticketing.OnTrip.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineSync;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.offline.TripSalesLedger;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.ui.terminal.TerminalPinActivity;
import com.example.bits_conductor.ui.terminal.TerminalVoidActivity;
import com.example.bits_conductor.ui.terminal.TerminalVoidDetailActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class ConductorVoidTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void ownTicketIsVoidedWithThePinItsSlipPrintedAndTheTotalsRefreshed() {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        OnTrip.tapDestination(screen, "Old Bridge");
        dialogView().findViewById(R.id.pickupTicketIssueButton).performClick();
        // Waiting for the route on paper makes sure the ticket was printed before the void starts.
        StandIn.waitUntil(() -> trip.printer.receivedText().contains("PLAZA TO OLD BRIDGE"));

        TerminalVoidActivity list = (TerminalVoidActivity) next(screen, TerminalVoidActivity.class,
                () -> screen.findViewById(R.id.voidTicketButton).performClick());
        ViewGroup sales = list.findViewById(R.id.voidSalesContainer);
        // Exactly one card is expected: the single sale made in this test.
        StandIn.waitUntil(() -> sales.getChildCount() == 1);
        TerminalVoidDetailActivity detail = (TerminalVoidDetailActivity) next(list,
                TerminalVoidDetailActivity.class, () -> sales.getChildAt(0).performClick());
        // The reason's label has no click listener of its own, so clickCard climbs to the card
        // that has one.
        clickCard(withText(detail.findViewById(R.id.voidReasonContainer), "Wrong destination"));
        next(detail, TerminalPinActivity.class,
                () -> detail.findViewById(R.id.voidContinueButton).performClick());
        View sheet = dialogView();
        for (String digit : new String[] {"1", "2", "3", "4"}) {
            // The PIN keys are found and tapped by their digit labels.
            withText(sheet.findViewById(R.id.pinKeys), digit).performClick();
        }

        StandIn.waitUntil(() -> trip.printer.receivedText().contains("VOID SLIP"));
        String paper = trip.printer.receivedText();
        // The slip must carry the chosen reason and the voided fare, P20.00.
        assertTrue(paper, paper.contains("Wrong destination") && paper.contains("P20.00"));
        assertEquals(0, trip.ana.data(trip.ana.post("api/tickets/voidable.php")).optJSONArray("sales").length());
        // The local ledger may update after the print, so the test waits until its total_cash
        // reaches 0.
        StandIn.waitUntil(() -> TripSalesLedger.buildSummary(ctx, trip.tripId, null, "").optDouble("total_cash") == 0);
    }

    @Test
    public void ticketSoldOfflineIsListedUnderTheNumberItWasPrintedAs() {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        OfflineModeManager.setManualOfflineMode(ctx, true);
        OnTrip.tapDestination(screen, "Harbor");
        dialogView().findViewById(R.id.pickupTicketIssueButton).performClick();
        StandIn.waitUntil(() -> trip.printer.receivedText().contains("TKT-PEND-"));
        // The pending number is TKT-PEND- followed by six uppercase hex characters. The wait above
        // makes sure the prefix is present, and find() must run before group() can return the
        // match.
        Matcher printed = Pattern.compile("TKT-PEND-[0-9A-F]{6}").matcher(trip.printer.receivedText());
        printed.find();

        OfflineModeManager.setManualOfflineMode(ctx, false);
        TestNetwork.online();
        // The sync is started with an empty callback, and completion is judged by the pending
        // count for the trip dropping to 0.
        OfflineSync.run(ctx, () -> { });
        StandIn.waitUntil(() -> OfflineTicketStore.countPendingForTrip(ctx, trip.tripId) == 0);

        TerminalVoidActivity list = (TerminalVoidActivity) next(screen, TerminalVoidActivity.class,
                () -> screen.findViewById(R.id.voidTicketButton).performClick());
        ViewGroup sales = list.findViewById(R.id.voidSalesContainer);
        StandIn.waitUntil(() -> sales.getChildCount() == 1);
        // The card must show "Printed as" with the pending number, which ties the server's ticket
        // back to what the passenger holds.
        assertNotNull(withText(sales, "Printed as " + printed.group()));
    }

    /** Runs {@code tap} on {@code from} and starts the screen it asks for, as the system would. */
    private static Activity next(Activity from, Class<? extends Activity> type, Runnable tap) {
        tap.run();
        // getNextStartedActivityForResult takes the intent off the queue, so each call to next
        // sees the screen started by its own tap.
        Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
        // Checking the target class here makes a wrong screen fail at once instead of in a later
        // lookup.
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void clickCard(View text) {
        View card = text;
        while (!card.hasOnClickListeners()) card = (View) card.getParent();
        card.performClick();
    }
}
