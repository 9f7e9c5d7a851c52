/*
 * Checks what happens when Done is pressed in terminal ticketing while a passenger is still in the
 * group cart: the app opens TerminalNoticeActivity as a warning instead of finishing. The test
 * uses the shared AtTerminal setup to look the trip up and open ticketing. It adds one Plaza
 * passenger to the group and taps Done. It then builds the notice from the intent that ticketing
 * started and checks its title, headline, message, icon tint and OK button.
 */
package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TerminalNoticeActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    @Test
    public void doneWithPassengersLeftInTheGroupCartShowsTheWarningNotice() {
        AtTerminal at = AtTerminal.start(standIn);
        TerminalDispatcherActivity home = AtTerminal.home();
        TicketingActivity screen = AtTerminal.ticketing(AtTerminal.handBack(home, at.lookUp(home)));
        // Adds the passenger to the group instead of issuing a ticket, so the cart is left
        // non-empty.
        AtTerminal.ticketSheet(screen, "Plaza").findViewById(R.id.pickupTicketAddToGroupButton).performClick();

        screen.findViewById(R.id.terminalDoneButton).performClick();
        // The notice is not started for a result, so it is read with getNextStartedActivity.
        Intent shown = shadowOf(screen).getNextStartedActivity();
        assertEquals(TerminalNoticeActivity.class.getName(), shown.getComponent().getClassName());
        TerminalNoticeActivity notice = Robolectric.buildActivity(TerminalNoticeActivity.class, shown).setup().get();

        assertEquals("Done Terminal Ticketing", AtTerminal.text(notice, R.id.screenTitle));
        assertEquals("Group ticket not issued", AtTerminal.text(notice, R.id.noticeHeadline));
        assertTrue(AtTerminal.text(notice, R.id.noticeMessage).startsWith("Issue or clear the group ticket first"));
        // The icon's tint is compared with the warning text colour.
        assertEquals(notice.getColor(R.color.bits_warning_text),
                ((ImageView) notice.findViewById(R.id.noticeIcon)).getImageTintList().getDefaultColor());
        TextView ok = notice.findViewById(R.id.noticePrimaryButton);
        assertEquals("OK", ok.getText().toString());
        // OK only closes the notice; ticketing is left open.
        ok.performClick();
        assertTrue(notice.isFinishing());
        assertFalse("ticketing stays open", screen.isFinishing());
    }
}
