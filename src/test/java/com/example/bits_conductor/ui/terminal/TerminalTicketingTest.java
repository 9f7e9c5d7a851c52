/*
 * Runs the terminal ticketing flow end to end under Robolectric. The dispatcher home looks up a
 * trip, and the intent it opens is used to build the ticketing screen. Each result is handed back
 * by hand with receiveResult, as the system would. The first test sells one fare and checks the
 * printout and the server's sales for the trip token. It then finishes with the PIN sheet: a wrong
 * PIN leaves the trip in Departure and the right one moves it to OnTrip. The second test cancels
 * the trip on the server and moves the main looper clock to show that ticketing closes only once
 * 30 seconds have passed.
 */
package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.OnScreen;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TerminalTicketingTest {

    @Rule public final StandIn standIn = new StandIn();

    @Test
    public void salesGoAgainstTheTripAndDoneWithThePinPrintsTheTerminalReceipt() throws Exception {
        AtTerminal at = AtTerminal.start(standIn);
        TerminalDispatcherActivity home = AtTerminal.home();
        Intent opened = AtTerminal.handBack(home, at.lookUp(home));
        // The trip token comes from the JSON extra so that serverTickets can fetch the sales of
        // this exact trip.
        String token = new JSONObject(opened.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP)).getString("trip_token");
        TicketingActivity screen = AtTerminal.ticketing(opened);

        // Back is pressed before any sale to show it is refused: the screen must not finish, and a
        // banner points to the Done button instead.
        screen.getOnBackPressedDispatcher().onBackPressed();
        StandIn.waitUntil(() -> "Finish this trip first — tap Done Terminal Ticketing.".equals(OnScreen.banner(screen)));
        assertFalse(screen.isFinishing());

        AtTerminal.sell(screen, "Plaza");
        StandIn.waitUntil(() -> at.printer.receivedText().contains("NORTHGATE TO PLAZA"));
        JSONObject sold = at.serverTickets(token);
        // One sale to Plaza gives one entry and a server total of 25.0.
        assertEquals(1, sold.getJSONArray("sales").length());
        assertEquals(25.0, sold.getJSONObject("summary").getDouble("total"), 0.001);

        screen.findViewById(R.id.terminalDoneButton).performClick();
        // Done starts the PIN screen for a result, and this intent is kept because the later
        // receiveResult must be given the same request intent.
        Intent pinIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        TerminalPinActivity pin = Robolectric.buildActivity(TerminalPinActivity.class, pinIntent).setup().get();
        Dialog sheet = ShadowDialog.getLatestDialog();
        // The wrong PIN "9999" must be rejected three ways: the prompt turns the danger colour,
        // the sheet stays open and the trip status is still Departure.
        AtTerminal.type(OnScreen.dialog(), "9999");
        TextView prompt = sheet.findViewById(R.id.pinPrompt);
        StandIn.waitUntil(() -> prompt.getCurrentTextColor() == pin.getColor(R.color.bits_danger));
        StandIn.waitUntil(sheet::isShowing);
        assertEquals("Departure", at.ana.data(at.ana.get("api/trips/active.php")).getJSONObject("trip").getString("status"));

        // The second try types into the same sheet's decor view rather than looking the dialog up
        // again.
        AtTerminal.type(sheet.getWindow().getDecorView(), "1111");
        StandIn.waitUntil(() -> at.printer.receivedText().contains("TERMINAL RECEIPT"));
        String paper = at.printer.receivedText();
        // The printout writes the fare as "P25.00", while the home screen later shows "₱25.00".
        assertTrue(paper, paper.contains("Irene Flores") && paper.contains("P25.00"));
        ShadowDialog.getLatestDialog().dismiss();
        StandIn.waitUntil(pin::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(pin).getResultCode());
        // The status moves from Departure to OnTrip only after the correct PIN.
        assertEquals("OnTrip", at.ana.data(at.ana.get("api/trips/active.php")).getJSONObject("trip").getString("status"));

        // The results are chained: an OK from the PIN screen makes ticketing set RESULT_DONE, and
        // that code and its intent go to home, which then shows 1 ticket and ₱25.00.
        shadowOf(screen).receiveResult(pinIntent, Activity.RESULT_OK, null);
        assertEquals(TicketingActivity.RESULT_DONE, shadowOf(screen).getResultCode());
        shadowOf(home).receiveResult(opened, TicketingActivity.RESULT_DONE, shadowOf(screen).getResultIntent());
        StandIn.waitUntil(() -> "1".equals(AtTerminal.text(home, R.id.todayTicketsText)));
        assertEquals("₱25.00", AtTerminal.text(home, R.id.todayTotalText));
    }

    @Test
    public void heartbeatEvery30sClosesTicketingWhenTheTripIsGoneAndTheHomeSaysWhy() throws Exception {
        AtTerminal at = AtTerminal.start(standIn);
        TerminalDispatcherActivity home = AtTerminal.home();
        Intent opened = AtTerminal.handBack(home, at.lookUp(home));
        TicketingActivity screen = AtTerminal.ticketing(opened);

        // Cancelling the trip on the server is all the heartbeat can notice, since nothing on the
        // screen is touched.
        at.ana.data(at.ana.post("api/trips/cancel.php", "reason", "Engine trouble"));
        // After 29 seconds the screen must still be open; one more second reaches the 30 s check,
        // which closes it.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(29));
        assertFalse(screen.isFinishing());
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        StandIn.waitUntil(screen::isFinishing);

        // RESULT_TRIP_UNAVAILABLE passed to home gives the "already left" banner and hides the
        // unfinished-trip card.
        assertEquals(TicketingActivity.RESULT_TRIP_UNAVAILABLE, shadowOf(screen).getResultCode());
        shadowOf(home).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        StandIn.waitUntil(() -> "This trip has already left the terminal.".equals(OnScreen.banner(home)));
        assertEquals("no unfinished trip left behind", View.GONE, home.findViewById(R.id.unfinishedTripCard).getVisibility());
    }
}
