/*
 * Covers terminal sessions that are opened and sold offline and then sent once the connection
 * returns. Both tests use AtTerminal to reach a trip looked up online and wait for the warmed fare
 * cache. They then switch on manual offline mode, so ticketing, the sale and the Done PIN all run
 * on the phone. sellAndFinishOffline plays each activity by hand: it issues one ticket, confirms
 * Done on TerminalPinActivity with 1111, and passes the PIN and ticketing results back up to the
 * home. The server's sale list, read through the dispatcher caller, is checked before and after
 * the sync.
 */
package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.TerminalOfflineStore;
import com.example.bits_conductor.offline.TerminalOfflineSyncer;
import com.example.bits_conductor.testing.OnScreen;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class TerminalOfflineSessionTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * The found trip reaches the home after the connection dropped: ticketing opens offline, one
     * ticket to {@code destination} is sold and Done Terminal Ticketing is confirmed with the PIN.
     */
    private static void sellAndFinishOffline(AtTerminal at, TerminalDispatcherActivity home, Intent found,
                                             String destination) {
        // handBack accepts the same found intent on every call, so one trip can be reopened.
        Intent opened = AtTerminal.handBack(home, found);
        TicketingActivity screen = AtTerminal.ticketing(opened);
        AtTerminal.sell(screen, destination);
        // The destination is printed in upper case on the route line; seeing that line shows the
        // ticket was issued.
        StandIn.waitUntil(() -> at.printer.receivedText().contains("NORTHGATE TO " + destination.toUpperCase()));

        screen.findViewById(R.id.terminalDoneButton).performClick();
        Intent pinIntent = shadowOf(screen).getNextStartedActivityForResult().intent;
        TerminalPinActivity pin = Robolectric.buildActivity(TerminalPinActivity.class, pinIntent).setup().get();
        // The printed length before the PIN is typed, so only text printed after it is searched
        // for the offline footer.
        int before = at.printer.receivedText().length();
        AtTerminal.type(OnScreen.dialog(), "1111");
        StandIn.waitUntil(() -> at.printer.receivedText().substring(before).contains("Offline - totals from this phone"));
        // After the receipt, the latest dialog is dismissed and the test waits for the PIN screen
        // to finish.
        ShadowDialog.getLatestDialog().dismiss();
        StandIn.waitUntil(pin::isFinishing);
        // Results travel back up by hand: the PIN's code goes to ticketing, then ticketing's code
        // and data go to the home.
        shadowOf(screen).receiveResult(pinIntent, shadowOf(pin).getResultCode(), null);
        shadowOf(home).receiveResult(opened, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    private void awaitWarmCache() {
        // Southgate fares appearing in OfflineMetaCache is taken as the sign that the warm-up
        // started in AtTerminal.start has finished.
        StandIn.waitUntil(() -> OfflineMetaCache.readFaresForOrigin(ctx, "Southgate") != null);
    }

    @Test
    public void sessionOpenedAndSoldOfflineIsSentLaterAndTheServerHoldsItsSaleOnce() throws Exception {
        AtTerminal at = AtTerminal.start(standIn);
        awaitWarmCache();
        ActivityController<TerminalDispatcherActivity> controller =
                Robolectric.buildActivity(TerminalDispatcherActivity.class).setup();
        TerminalDispatcherActivity home = controller.get();
        Intent found = at.lookUp(home);
        String token = new JSONObject(found.getStringExtra("trip")).getString("trip_token");
        // Offline mode is switched on only after the lookup, so the trip was resolved online.
        OfflineModeManager.setManualOfflineMode(ctx, true);

        sellAndFinishOffline(at, home, found, "Plaza");
        // The Plaza ticket's ₱25.00 is counted on the phone, while the server holds no sale yet.
        assertEquals("₱25.00", AtTerminal.text(home, R.id.todayTotalText));
        assertEquals(0, at.serverTickets(token).getJSONArray("sales").length());

        OfflineModeManager.setManualOfflineMode(ctx, false);
        // Back online, a pause and resume of the home sends the stored session, and the store
        // empties once the session is sent.
        controller.pause().resume();
        StandIn.waitUntil(() -> TerminalOfflineStore.sessions(ctx, AtTerminal.IRENE).isEmpty());
        JSONObject server = at.serverTickets(token);
        assertEquals(1, server.getJSONArray("sales").length());
        assertEquals(25.0, server.getJSONObject("summary").getDouble("total"), 0.001);
        // After the sync, the conductor's side sees the trip as OnTrip.
        assertEquals("OnTrip", at.ana.data(at.ana.get("api/trips/active.php")).getJSONObject("trip").getString("status"));
        // A second resume finds nothing pending, and the server still holds one sale, so the sync
        // does not send it again.
        controller.pause().resume();
        StandIn.waitUntil(() -> TerminalOfflineStore.countPending(ctx, AtTerminal.IRENE) == 0);
        assertEquals(1, at.serverTickets(token).getJSONArray("sales").length());
    }

    @Test
    public void sameTripOpenedAgainAfterAnOfflineDoneFinishesItsOwnSessionAndBothSyncInOnePass() throws Exception {
        AtTerminal at = AtTerminal.start(standIn);
        awaitWarmCache();
        TerminalDispatcherActivity home = AtTerminal.home();
        Intent found = at.lookUp(home);
        String token = new JSONObject(found.getStringExtra("trip")).getString("trip_token");
        OfflineModeManager.setManualOfflineMode(ctx, true);

        sellAndFinishOffline(at, home, found, "Plaza");
        // The bus is still at the terminal and the trip is found again (with a Trip QR, offline).
        home.findViewById(R.id.enterTripIdButton).performClick();
        sellAndFinishOffline(at, home, found, "Harbor");
        // The Harbor ticket prints as P40.00, so after the sync the server total should be 25 + 40
        // = 65 across two sales.
        assertTrue(at.printer.receivedText().contains("P40.00"));

        OfflineModeManager.setManualOfflineMode(ctx, false);
        // The sync is called directly instead of through a resume, and both stored sessions are
        // sent in this one pass.
        TerminalOfflineSyncer.sync(home, null);
        StandIn.waitUntil(() -> !TerminalOfflineSyncer.isSyncing());
        assertTrue(TerminalOfflineStore.sessions(ctx, AtTerminal.IRENE).isEmpty());
        assertEquals(2, at.serverTickets(token).getJSONArray("sales").length());
        assertEquals(65.0, at.serverTickets(token).getJSONObject("summary").getDouble("total"), 0.001);
    }
}
