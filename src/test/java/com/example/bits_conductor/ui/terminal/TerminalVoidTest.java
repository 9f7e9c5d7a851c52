/*
 * Walks a dispatcher through voiding a terminal sale. One ticket is sold, then the void list is
 * opened from ticketing and the first card is picked. The Other reason is chosen with a typed note
 * and the void is confirmed with a PIN. Each screen is built from the intent its predecessor
 * started for a result, which rebuilds the chain ticketing, void list, detail, PIN by hand. At the
 * end the test checks the printed void slip and the server's sales for the trip token.
 */
package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;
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

@RunWith(RobolectricTestRunner.class)
public class TerminalVoidTest {

    @Rule public final StandIn standIn = new StandIn();

    @Test
    public void dispatcherVoidsATerminalSaleWithReasonAndPinAndTheVoidSlipPrints() throws Exception {
        AtTerminal at = AtTerminal.start(standIn);
        TerminalDispatcherActivity home = AtTerminal.home();
        Intent opened = AtTerminal.handBack(home, at.lookUp(home));
        String token = new JSONObject(opened.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP)).getString("trip_token");
        TicketingActivity screen = AtTerminal.ticketing(opened);
        AtTerminal.sell(screen, "Plaza");
        // The test waits until the server lists the sale, so the ticket number read next is
        // present.
        StandIn.waitUntil(() -> at.serverTickets(token).optJSONArray("sales").length() == 1);
        String ticket = at.serverTickets(token).getJSONArray("sales").getJSONObject(0).getString("ticket_number");

        screen.findViewById(R.id.terminalVoidButton).performClick();
        TerminalVoidActivity list = Robolectric.buildActivity(TerminalVoidActivity.class,
                shadowOf(screen).getNextStartedActivityForResult().intent).setup().get();
        LinearLayout cards = list.findViewById(R.id.voidSalesContainer);
        // The void list fills its cards after setup, so the click waits for the first child.
        StandIn.waitUntil(() -> cards.getChildCount() > 0);
        cards.getChildAt(0).performClick();

        TerminalVoidDetailActivity detail = Robolectric.buildActivity(TerminalVoidDetailActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        TextView other = detail.findViewById(R.id.voidOtherReasonInput);
        // Reason cards are found by their tag; choosing "Other" needs a typed note before Continue
        // is enabled.
        detail.findViewById(R.id.voidReasonContainer).findViewWithTag("Other").performClick();
        assertFalse("Other with no text", detail.findViewById(R.id.voidContinueButton).isEnabled());
        other.setText("   ");
        // Text made only of spaces counts as no note, so Continue stays disabled.
        assertFalse("Other with blanks", detail.findViewById(R.id.voidContinueButton).isEnabled());
        other.setText("Passenger got off");
        detail.findViewById(R.id.voidContinueButton).performClick();

        Robolectric.buildActivity(TerminalPinActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup();
        // "1111" is the PIN the test expects to be accepted for the void.
        AtTerminal.type(OnScreen.dialog(), "1111");

        StandIn.waitUntil(() -> at.printer.receivedText().contains("VOID SLIP"));
        String slip = at.printer.receivedText();
        // The printer text holds the sold ticket as well as the slip, so it is cut at "VOID SLIP"
        // to make the ticket number check come from the slip itself.
        slip = slip.substring(slip.indexOf("VOID SLIP"));
        assertTrue(slip, slip.contains(ticket) && slip.contains("Other: Passenger got off") && slip.contains("Irene Flores"));
        JSONObject after = at.serverTickets(token);
        // After the void the server shows no sales for the trip and a total of 0.0.
        assertEquals(0, after.getJSONArray("sales").length());
        assertEquals(0.0, after.getJSONObject("summary").getDouble("total"), 0.001);
    }
}
