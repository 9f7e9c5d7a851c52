/*
 * Opens RemittanceActivity as a read-only report, with no end-trip flag, and checks the receipts
 * it shows and reprints. signIn gives each test the signed-in conductor caller, and open builds
 * the screen for a given trip id. The cases are an approved trip with one dispatch, a cancelled
 * trip whose cancellation summary comes first, and trips that cannot load, where the screen
 * finishes with a toast. Reprint goes through the same printer gate as ending a trip: with no
 * printer connected it starts Printer Setup.
 */
package com.example.bits_conductor.ui.remittance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.OnScreen;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;
import com.example.bits_conductor.util.Formats;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class RemittanceReportTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private StandIn.Caller ana;

    @Before
    public void signIn() {
        ana = standIn.signInAna();
    }

    /** Today's seeded trip (approved, one ₱50 dispatch), opened from its history row. */
    @Test
    public void reportShowsTheRemittanceAndDispatchReceiptsAndReprintsThem() {
        // The first history row is today's seeded trip; its id opens the report and queries
        // remittance.php.
        JSONObject row = ana.data(ana.get("api/trips/history.php", "page", "1", "per_page", "30"))
                .optJSONArray("trips").optJSONObject(0);
        TestPrinter printer = TestPrinter.paired();
        RemittanceActivity screen = open(row.optInt("id"));
        View receipts = screen.findViewById(R.id.receiptContainer);
        TextView status = screen.findViewById(R.id.remitStatusText);
        // The status text shows once the report has loaded, and the receipts are rendered by then.
        StandIn.waitUntil(status::isShown);

        String shown = OnScreen.allText(receipts);
        assertTrue(shown, shown.contains("TRIP REMITTANCE REPORT"));
        assertTrue(shown, shown.contains("DISPATCH RECEIPT"));
        assertTrue(shown, shown.contains("Northgate Barker"));
        JSONObject report = ana.data(ana.get("api/trips/remittance.php", "trip_id", row.optString("id")));
        // The remitted amount comes from the server's report, while the zero balance and the
        // approval wording are fixed for this approved trip.
        assertEquals("Ended. Remitted " + Formats.currency(report.optDouble("remitted_amount"))
                + " — balance ₱0.00. Approved by admin.", status.getText().toString());
        // In report mode the end-trip button stays hidden.
        assertEquals(View.GONE, screen.findViewById(R.id.confirmEndTripButton).getVisibility());

        View reprint = screen.findViewById(R.id.reprintButton);
        // The first reprint with no connection only starts PrinterSetupActivity; the second, after
        // connecting, prints.
        reprint.performClick();
        assertEquals(PrinterSetupActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        reprint.performClick();
        // The banner counts the dispatch receipts sent, which is one for this trip.
        StandIn.waitUntil(() -> "Remittance report and 1 dispatch receipt sent to printer."
                .equals(OnScreen.banner(screen)));
        String paper = printer.receivedText();
        // On paper the report comes before the dispatch receipt, and the dispatch receipt carries
        // a number beginning with DSP-.
        assertTrue(paper.indexOf("TRIP REMITTANCE REPORT") < paper.indexOf("DISPATCH RECEIPT"));
        assertTrue(paper.contains("DSP-"));
    }

    @Test
    public void cancelledTripReportPutsTheCancellationSummaryFirst() {
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        int tripId = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .optJSONObject("trip").optInt("id");
        // The trip is cancelled right after it starts, with nothing sold, so the status reads
        // Remitted ₱0.00.
        ana.data(ana.post("api/trips/cancel.php", "reason", "Engine trouble", "cancel_stop", "Northgate"));
        TestPrinter printer = TestPrinter.paired();
        // The printer is connected before the screen opens, so the reprint below prints at once.
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());

        RemittanceActivity screen = open(tripId);
        TextView status = screen.findViewById(R.id.remitStatusText);
        StandIn.waitUntil(status::isShown);
        assertTrue(status.getText().toString().startsWith("Cancelled. Remitted ₱0.00"));
        String shown = OnScreen.allText(screen.findViewById(R.id.receiptContainer));
        // The cancellation summary, including its reason, sits above the remittance report on
        // screen and again on paper.
        assertTrue(shown, shown.indexOf("TRIP CANCELLED") < shown.indexOf("TRIP REMITTANCE REPORT"));
        assertTrue(shown, shown.contains("Engine trouble"));

        screen.findViewById(R.id.reprintButton).performClick();
        // With no dispatches, the banner is the plain single-receipt message.
        StandIn.waitUntil(() -> "Receipt sent to printer.".equals(OnScreen.banner(screen)));
        String paper = printer.receivedText();
        assertTrue(paper.indexOf("TRIP CANCELLED") < paper.indexOf("TRIP REMITTANCE REPORT"));
    }

    /** A trip the server doesn't know (404), or Offline Mode: the report can't load and closes. */
    @Test
    public void reportThatCannotLoadClosesWithTheAppsMessage() {
        RemittanceActivity unknown = open(999);
        // The unknown trip fails only when the server replies, so the test waits for the screen to
        // finish.
        StandIn.waitUntil(unknown::isFinishing);
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Couldn't load the trip summary."));

        // Clearing the recorded toasts lets the second check see only the toast from the offline
        // screen.
        ShadowToast.reset();
        OfflineModeManager.setManualOfflineMode(ctx, true);
        RemittanceActivity offline = open(181);
        // In Offline Mode the screen has already finished when setup returns, with no wait needed,
        // and it shows the same message.
        assertTrue(offline.isFinishing());
        ShadowLooper.idleMainLooper();
        assertTrue(ShadowToast.showedToast("Couldn't load the trip summary."));
    }

    private RemittanceActivity open(int tripId) {
        // No extra_mode_end_trip is set, so the screen opens as a report.
        Intent intent = new Intent(ctx, RemittanceActivity.class).putExtra("extra_trip_id", tripId);
        return Robolectric.buildActivity(RemittanceActivity.class, intent).setup().get();
    }
}
