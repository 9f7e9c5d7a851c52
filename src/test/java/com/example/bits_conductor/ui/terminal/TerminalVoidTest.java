package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineSync;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;
import com.example.bits_conductor.util.TokenStore;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TerminalVoidTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void backOnline() {
        OfflineModeManager.setManualOfflineMode(ctx, false);
        TestNetwork.offline();
    }

    /** The void list opened from {@code from}, a reason picked on the ticket's card, the PIN typed. */
    private static TerminalPinActivity voidFirstTicket(Activity from, String printedAs, String pin) {
        TerminalVoidActivity list = Robolectric.buildActivity(TerminalVoidActivity.class,
                shadowOf(from).getNextStartedActivityForResult().intent).setup().get();
        LinearLayout cards = list.findViewById(R.id.voidSalesContainer);
        StandIn.waitUntil(() -> cards.getChildCount() > 0);
        if (printedAs != null) assertNotNull(AtTerminal.withText(cards, "Printed as " + printedAs));
        cards.getChildAt(0).performClick();

        TerminalVoidDetailActivity detail = Robolectric.buildActivity(TerminalVoidDetailActivity.class,
                shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
        TextView other = detail.findViewById(R.id.voidOtherReasonInput);
        detail.findViewById(R.id.voidReasonContainer).findViewWithTag("Other").performClick();
        assertFalse("Other with no text", detail.findViewById(R.id.voidContinueButton).isEnabled());
        other.setText("   ");
        assertFalse("Other with blanks", detail.findViewById(R.id.voidContinueButton).isEnabled());
        other.setText("Passenger got off");
        detail.findViewById(R.id.voidContinueButton).performClick();

        TerminalPinActivity sheet = Robolectric.buildActivity(TerminalPinActivity.class,
                shadowOf(detail).getNextStartedActivityForResult().intent).setup().get();
        AtTerminal.type(AtTerminal.dialogView(), pin);
        return sheet;
    }

    @Test
    public void dispatcherVoidsATerminalSaleWithReasonAndPinAndTheVoidSlipPrints() throws Exception {
        AtTerminal at = AtTerminal.start(standIn);
        TerminalDispatcherActivity home = AtTerminal.home();
        Intent opened = AtTerminal.handBack(home, at.lookUp(home));
        String token = new JSONObject(opened.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP)).getString("trip_token");
        TicketingActivity screen = AtTerminal.ticketing(opened);
        AtTerminal.sell(screen, "Plaza");
        StandIn.waitUntil(() -> at.serverTickets(token).optJSONArray("sales").length() == 1);
        String ticket = at.serverTickets(token).getJSONArray("sales").getJSONObject(0).getString("ticket_number");

        screen.findViewById(R.id.terminalVoidButton).performClick();
        voidFirstTicket(screen, null, "1111");

        StandIn.waitUntil(() -> at.printer.receivedText().contains("VOID SLIP"));
        String slip = at.printer.receivedText();
        slip = slip.substring(slip.indexOf("VOID SLIP"));
        assertTrue(slip, slip.contains(ticket) && slip.contains("Other: Passenger got off") && slip.contains("Irene Flores"));
        JSONObject after = at.serverTickets(token);
        assertEquals(0, after.getJSONArray("sales").length());
        assertEquals(0.0, after.getJSONObject("summary").getDouble("total"), 0.001);
    }

    @Test
    public void conductorsOfflineTicketIsListedUnderItsPrintedNumberAndVoidedAsTheConductors() throws Exception {
        TestPrinter printer = TestPrinter.paired();
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        TokenStore.save(ctx, ana.token, 101, "Ana Cruz", "ana@example.com");
        TokenStore.saveRole(ctx, TokenStore.ROLE_CONDUCTOR);
        TokenStore.markSessionStart(ctx);
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        ana.data(ana.post("api/trips/start.php", "origin", "Plaza Stop", "boarding", "Pickup",
                "coverage_origin", "Plaza", "coverage_destination", "Southgate"));
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());

        TicketingActivity screen = Robolectric.buildActivity(TicketingActivity.class).setup().get();
        StandIn.waitUntil(() -> AtTerminal.withText(screen.findViewById(R.id.pickerGrid), "Southgate") != null);
        OfflineModeManager.setManualOfflineMode(ctx, true);
        AtTerminal.sell(screen, "Southgate");
        StandIn.waitUntil(() -> printer.receivedText().contains("TKT-PEND-"));
        Matcher printed = Pattern.compile("TKT-PEND-[0-9A-F]{6}").matcher(printer.receivedText());
        assertTrue(printed.find());

        OfflineModeManager.setManualOfflineMode(ctx, false);
        TestNetwork.online();
        AtomicBoolean synced = new AtomicBoolean();
        OfflineSync.run(ctx, () -> synced.set(true));
        StandIn.waitUntil(synced::get);

        screen.findViewById(R.id.voidTicketButton).performClick();
        voidFirstTicket(screen, printed.group(), "1234");

        StandIn.waitUntil(() -> printer.receivedText().contains("VOID SLIP"));
        assertEquals(0, ana.data(ana.post("api/tickets/voidable.php")).getJSONArray("sales").length());
    }
}
