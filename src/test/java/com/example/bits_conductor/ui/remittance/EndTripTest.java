/*
 * Drives the end-of-trip remittance screen through three paths: online, refused by the server, and
 * offline. Every test starts from onATrip, which uses the StandIn rule's caller to sign the
 * conductor in, clock in, start a trip and record its sales, so the screen opens on a trip with
 * known totals. Each test then pairs a TestPrinter and opens RemittanceActivity with the intent
 * from endTripIntent. It clicks Confirm, types the PIN into the dialog, and checks the printed
 * bytes, the server's records and the phone's offline stores. assertTripLeftTheDashboard is the
 * last step of the two tests whose trip really ends.
 */
package com.example.bits_conductor.ui.remittance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.offline.TripSalesLedger;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.OnScreen;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;
import com.example.bits_conductor.util.OfflinePinStore;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class EndTripTest {

    @Rule public final StandIn standIn = new StandIn();

    /**
     * Application context passed to ThermalPrinter.getInstance and to the offline stores; it is
     * the same application the activities under test run in.
     */
    private final Context ctx = RuntimeEnvironment.getApplication();
    private StandIn.Caller ana;
    /**
     * Id of the trip onATrip starts; endTripIntent and the later server queries both use it.
     */
    private int tripId;

    /** Ana (101) signed in on bus B101, clocked in, on a trip with two ₱15 tickets sold and a ₱10 dispatch. */
    @Before
    public void onATrip() {
        ana = standIn.signInAna();
        // Attendance is toggled with the conductor's PIN 1234 before the trip starts, and the same
        // PIN later confirms the end.
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        // start.php's reply carries the new trip under "trip"; only its id is kept.
        tripId = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .optJSONObject("trip").optInt("id");
        // Both ₱15 tickets are issued in one call through quantity 2.
        ana.data(ana.post("api/tickets/issue.php", "client_uuid", "c0ffee00-0000-4000-8000-000000000001",
                "passenger_type_id", "1", "route_id", "2", "quantity", "2"));
        ana.data(ana.post("api/dispatch/issue.php", "client_uuid", "c0ffee00-0000-4000-8000-000000000002",
                "barker_name", "Northgate Barker", "amount", "10"));
    }

    @Test
    public void endTripOnlineRecordsTheRemittancePrintsTheReportAndLeavesTheDashboard() {
        TestPrinter printer = TestPrinter.paired();
        RemittanceActivity screen = Robolectric.buildActivity(RemittanceActivity.class, endTripIntent()).setup().get();
        EditText amount = screen.findViewById(R.id.remittedAmountInput);
        View confirm = screen.findViewById(R.id.confirmEndTripButton);
        StandIn.waitUntil(amount::isShown);
        // The prefilled 20.00 equals the two tickets' ₱30 less the ₱10 dispatch.
        assertEquals("20.00", amount.getText().toString());

        // No printer yet: the gate sends the conductor to Printer Setup.
        confirm.performClick();
        // With no printer connected, the click starts PrinterSetupActivity instead of ending the
        // trip, and the banner appears only once the main looper has run.
        assertEquals(PrinterSetupActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ShadowLooper.idleMainLooper();
        assertEquals("Connect the thermal printer to continue — this action prints a receipt.",
                OnScreen.banner(screen));
        // Connecting the printer singleton to the paired device is what lets the following clicks
        // get past the printer gate.
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());

        // "2O" contains a letter O, so it is not a number; the screen rejects it with a banner
        // before any PIN dialog opens.
        amount.setText("2O");
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Enter a valid remitted amount.", OnScreen.banner(screen));

        amount.setText("18.50");
        // The edited amount replaces the prefilled one, and the PIN dialog repeats it as ₱18.50
        // before anything is sent.
        confirm.performClick();
        ShadowLooper.idleMainLooper();
        assertNotNull(OnScreen.withText(OnScreen.dialog(), "₱18.50"));
        // Online, a wrong PIN shows "Incorrect PIN." with no count of tries left, unlike the
        // offline check below, and the dialog stays open for another attempt.
        OnScreen.typePin("9999");
        TextView pinError = OnScreen.dialog().findViewById(R.id.pinError);
        StandIn.waitUntil(pinError::isShown);
        assertEquals("Incorrect PIN.", pinError.getText().toString());
        OnScreen.typePin("1234");
        StandIn.waitUntil(() -> OnScreen.withText(OnScreen.dialog(), "Trip Ended") != null);

        // Waiting for the "TOTAL VALUE" bytes makes sure the report has printed at least that far
        // before its text is checked.
        printer.awaitReceived("TOTAL VALUE".getBytes());
        assertTrue(printer.receivedText().contains("TRIP REMITTANCE REPORT"));
        // (?s) lets .* cross line breaks, so the pattern finds a line of "Remitted Amount", one or
        // more spaces, then 18.50, anywhere in the printout.
        assertTrue(printer.receivedText().matches("(?s).*Remitted Amount +18\\.50\n.*"));
        // The server must hold the trip as ended with the edited 18.50 and must report no active
        // trip.
        JSONObject report = ana.data(ana.get("api/trips/remittance.php", "trip_id", String.valueOf(tripId)));
        assertTrue(report.optBoolean("is_ended"));
        assertEquals(18.5, report.optDouble("remitted_amount"), 0.001);
        assertTrue(ana.data(ana.get("api/trips/active.php")).isNull("trip"));

        assertTripLeftTheDashboard(screen);
    }

    /** The trip was ended elsewhere meanwhile: end.php finds no active trip and the screen shows why. */
    @Test
    public void endTripRefusedByTheServerShowsItsMessageAndStays() {
        // Here the printer is connected before the screen opens, so Confirm goes straight to the
        // PIN dialog.
        TestPrinter printer = TestPrinter.paired();
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        RemittanceActivity screen = Robolectric.buildActivity(RemittanceActivity.class, endTripIntent()).setup().get();
        StandIn.waitUntil(() -> screen.findViewById(R.id.remittedAmountInput).isShown());
        // Ending the trip through the API after the screen has loaded leaves the screen holding a
        // trip the server no longer has as active.
        ana.data(ana.post("api/trips/end.php", "remitted_amount", "20.0"));

        screen.findViewById(R.id.confirmEndTripButton).performClick();
        ShadowLooper.idleMainLooper();
        OnScreen.typePin("1234");
        // end.php's refusal text becomes the banner, the screen stays open, and nothing reaches
        // the printer.
        StandIn.waitUntil(() -> "No active trip.".equals(OnScreen.banner(screen)));
        assertFalse(screen.isFinishing());
        assertEquals(0, printer.received().length);
    }

    @Test
    public void endTripOfflineIsSavedOnThePhoneAndPrinted() {
        // What the phone kept while online: the sign-in PIN, the active trip and the trip's totals.
        OfflinePinStore.remember(ctx, "101", "1234");
        // The active trip and the remittance snapshot are fetched now, while online, and stored
        // for the offline screen to use.
        OfflineMetaCache.saveActiveTrip(ctx, ana.data(ana.get("api/trips/active.php")).optJSONObject("trip"));
        TripSalesLedger.saveServerSnapshot(ctx, tripId,
                ana.data(ana.get("api/trips/remittance.php", "trip_id", String.valueOf(tripId))));
        TestPrinter printer = TestPrinter.paired();
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        // Manual Offline Mode is switched on only after the caches are filled, so the screen opens
        // with no server access.
        OfflineModeManager.setManualOfflineMode(ctx, true);

        RemittanceActivity screen = Robolectric.buildActivity(RemittanceActivity.class, endTripIntent()).setup().get();
        EditText amount = screen.findViewById(R.id.remittedAmountInput);
        // Even offline the same 20.00 default appears in the amount field.
        assertEquals("20.00", amount.getText().toString());
        screen.findViewById(R.id.confirmEndTripButton).performClick();
        ShadowLooper.idleMainLooper();
        // Offline, a wrong PIN reports the tries left, here 4, which the online path does not.
        OnScreen.typePin("4321");
        TextView pinError = OnScreen.dialog().findViewById(R.id.pinError);
        StandIn.waitUntil(pinError::isShown);
        assertEquals("Incorrect PIN. 4 tries left.", pinError.getText().toString());
        OnScreen.typePin("1234");
        StandIn.waitUntil(() -> OnScreen.withText(OnScreen.dialog(), "Trip Ended (Offline)") != null);

        assertEquals("Offline Trip Saved", OnScreen.banner(screen));
        // The trip is kept on the phone as a pending end with the default 20.0, and one pending
        // entry is logged for sync.
        printer.awaitReceived("TRIP REMITTANCE REPORT".getBytes());
        JSONObject saved = PendingTripStore.read(ctx);
        assertTrue(PendingTripStore.isPendingEnd(saved));
        assertEquals(tripId, saved.optInt("id"));
        assertEquals(20.0, saved.optDouble("pending_remitted_amount"), 0.001);
        assertEquals(1, OfflineTripLog.countPending(ctx));
        // The server hears of it only when the phone syncs.
        assertEquals(tripId, ana.data(ana.get("api/trips/active.php")).optJSONObject("trip").optInt("id"));
        assertTripLeftTheDashboard(screen);
    }

    /** "Dashboard" on the documents dialog opens a dashboard with no trip in progress. */
    private static void assertTripLeftTheDashboard(RemittanceActivity screen) {
        OnScreen.withText(OnScreen.dialog(), "Dashboard").performClick();
        ShadowLooper.idleMainLooper();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(DashboardActivity.class.getName(), next.getComponent().getClassName());
        // Building the dashboard from the started intent shows what the conductor would see;
        // noTripCard must appear and activeTripCard must be GONE, in both the online and the
        // offline case.
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class, next).setup().get();
        StandIn.waitUntil(() -> dashboard.findViewById(R.id.noTripCard).isShown());
        assertEquals(View.GONE, dashboard.findViewById(R.id.activeTripCard).getVisibility());
    }

    /** The intent TicketingActivity's End Trip opens after the checklist. */
    private Intent endTripIntent() {
        // Carries the trip id and the end-trip flag; without extra_mode_end_trip the screen opens
        // as a read-only report, as RemittanceReportTest's open does.
        return new Intent(ctx, RemittanceActivity.class)
                .putExtra("extra_trip_id", tripId)
                .putExtra("extra_mode_end_trip", true);
    }
}
