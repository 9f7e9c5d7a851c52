/*
 * Checks the end-trip checklist dialog opened from ticketing. Two tickets are sold offline, one is
 * marked failed and the printer is disconnected, so the checklist reports one waiting, one failed
 * and no printer. Its Open and Connect actions start the sync center and printer setup. Once the
 * printer connects and the network returns, Sync now clears both sales and the server counts two
 * tickets. Continue to End Trip then starts remittance in end-trip mode for this trip.
 */
package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.dialogView;
import static com.example.bits_conductor.ui.ticketing.OnTrip.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.ui.offline.OfflineTripsActivity;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;
import com.example.bits_conductor.ui.remittance.RemittanceActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EndTripCheckTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void checklistSyncsConnectsTheSyncCenterAndPrinterThenOpensEndTripRemittance() {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        OfflineModeManager.setManualOfflineMode(ctx, true);
        for (String destination : new String[] {"Hillcrest", "Old Bridge"}) {
            OnTrip.tapDestination(screen, destination);
            dialogView().findViewById(R.id.pickupTicketIssueButton).performClick();
        }
        // The server refused one of them on an earlier pass.
        OfflineTicketStore.markFailed(ctx, OfflineTicketStore.list(ctx).get(0).optString("client_uuid"), "Refused.");
        // The printer is disconnected so the checklist reports it as not connected.
        ThermalPrinter.getInstance(ctx).disconnect();

        screen.findViewById(R.id.endTripButton).performClick();
        View check = dialogView();
        assertNotNull(withText(check, "1 sale is waiting to sync"));
        assertNotNull(withText(check, "1 sale failed to sync"));
        assertNotNull(withText(check, "Printer not connected"));
        withText(check, "Open").performClick();
        assertEquals(OfflineTripsActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        withText(check, "Connect").performClick();
        Intent setup = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrinterSetupActivity.class.getName(), setup.getComponent().getClassName());
        // Setup is asked to return once connected, so the conductor comes back to the checklist.
        assertTrue(setup.getBooleanExtra("return_when_connected", false));

        // The printer must be set to accept before connect is called, or the connection would not
        // be taken.
        trip.printer.acceptNextConnection();
        ThermalPrinter.getInstance(ctx).connect(trip.printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        TestNetwork.online();
        withText(check, "Sync now").performClick();
        // The same check view is queried, so the checklist refreshes in place rather than
        // reopening.
        StandIn.waitUntil(() -> withText(check, "Everything is synced") != null);
        // The failed sale is sent again as well: it leaves the list and the server counts 2
        // tickets.
        assertNull(withText(check, "1 sale failed to sync"));
        assertNotNull(withText(check, "Printer connected"));
        assertEquals(2, trip.ana.data(trip.ana.get("api/trips/remittance.php", "trip_id", "" + trip.tripId))
                .optInt("ticket_count"));

        withText(check, "Continue to End Trip").performClick();
        Intent remit = shadowOf(screen).getNextStartedActivity();
        assertEquals(RemittanceActivity.class.getName(), remit.getComponent().getClassName());
        // The trip id must match; the default of 0 would show it was missing.
        assertEquals(trip.tripId, remit.getIntExtra("extra_trip_id", 0));
        assertTrue(remit.getBooleanExtra("extra_mode_end_trip", false));
    }
}
