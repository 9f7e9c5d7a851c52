/*
 * Robolectric test of cancelling a trip partway along the route. It sets up the session by hand:
 * it saves the token, clocks in, starts a trip at Northgate Terminal and issues two tickets
 * through the API. It then opens the dashboard and reaches CancelTripActivity through the drawer,
 * so the screen gets the intent the dashboard builds. At the cancel screen it moves one stop on
 * and checks the refund and remit figures. It checks that a reason is required, confirms, and then
 * verifies the server's remittance report and the printed receipt.
 */
package com.example.bits_conductor.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.dashboard.DashboardActivityTest;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class CancelTripActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void cancelsAtAStopWithRefundsAndPrintsTheReceipt() {
        TestPrinter printer = TestPrinter.paired();
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        // The printer is connected before anything else, so the receipt printed after cancelling
        // is captured.
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        // This session is built by hand, unlike signInAna, so the token and online mode are saved
        // separately.
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        TokenStore.save(ctx, ana.token, 101, "Ana Cruz", "ana@example.com");
        OfflineModeManager.setManualOfflineMode(ctx, false);
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        // The bus and driver are passed explicitly in the start request.
        int tripId = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .optJSONObject("trip").optInt("id");
        // Northgate → Plaza (₱25) and Northgate → Southgate (₱45).
        ana.data(ana.post("api/tickets/issue.php", "client_uuid", "c1", "passenger_type_id", "1", "route_id", "4"));
        // Each ticket has its own client_uuid. The fares are 25 and 45, 70 in total.
        ana.data(ana.post("api/tickets/issue.php", "client_uuid", "c2", "passenger_type_id", "1", "route_id", "8"));

        // Opened from the dashboard's menu, as the conductor does.
        TokenStore.saveRole(ctx, TokenStore.ROLE_CONDUCTOR);
        TokenStore.saveLoginBus(ctx, 301, "B101");
        TokenStore.markSessionStart(ctx);
        ActivityController<DashboardActivity> dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        // The drawer is used only after the active trip card appears, which shows the dashboard
        // has loaded the trip.
        StandIn.waitUntil(() -> dashboard.get().findViewById(R.id.activeTripCard).getVisibility() == View.VISIBLE);
        DashboardActivityTest.drawer(dashboard.get(), R.id.navCancelTrip);
        // The intent the dashboard fired is captured. The dashboard is torn down, and the cancel
        // screen is then built from that intent.
        Intent opened = DashboardActivityTest.next(dashboard.get(), CancelTripActivity.class);
        dashboard.pause().stop().destroy();
        assertEquals(tripId, opened.getIntExtra(CancelTripActivity.EXTRA_TRIP_ID, 0));
        CancelTripActivity screen = Robolectric.buildActivity(CancelTripActivity.class, opened).setup().get();
        // The cancel button is enabled only once the screen has loaded its figures.
        StandIn.waitUntil(() -> screen.findViewById(R.id.cancelTripButton).isEnabled());
        // One stop on: both passengers rode Northgate → Riverside (₱15), the rest is refunded.
        screen.findViewById(R.id.stopNextButton).performClick();
        StandIn.waitUntil(() -> screen.findViewById(R.id.cancelTripButton).isEnabled());
        assertEquals("Riverside", text(screen, R.id.stopDropdown));
        assertEquals("− ₱40.00", text(screen, R.id.refundAmount));
        // Each rider is charged ₱15, so 2 × 15 = 30 is remitted. The refund is 70 − 30 = 40, made
        // up of 25 − 15 = 10 and 45 − 15 = 30.
        assertEquals("₱30.00", text(screen, R.id.remitAmount));

        // No reason: refused with the app's message, nothing sent.
        screen.findViewById(R.id.cancelTripButton).performClick();
        assertEquals("Enter a reason, or pick one above.",
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.reasonLayout)).getError()));
        // The request is refused before the confirm panel opens, so nothing is sent to the server.
        assertEquals(View.GONE, screen.findViewById(R.id.confirmPanel).getVisibility());

        ViewGroup chips = screen.findViewById(R.id.reasonChips);
        // The first reason chip is the one the report later shows as "Bus breakdown".
        chips.getChildAt(0).performClick();
        screen.findViewById(R.id.cancelTripButton).performClick();
        // Cancelling takes two taps: the first opens the confirm panel, the second sends the
        // request.
        screen.findViewById(R.id.confirmButton).performClick();
        StandIn.waitUntil(() -> screen.findViewById(R.id.donePanel).getVisibility() == View.VISIBLE);

        JSONObject report = ana.data(ana.get("api/trips/remittance.php", "trip_id", String.valueOf(tripId)));
        assertTrue(report.optBoolean("is_cancelled"));
        assertEquals("Bus breakdown", report.optString("cancellation_reason"));
        assertEquals(40.0, report.optDouble("refunded_amount"), 0.001);
        assertEquals(30.0, report.optDouble("remitted_amount"), 0.001);
        // After cancelling, the server has no active trip.
        assertTrue(ana.data(ana.get("api/trips/active.php")).isNull("trip"));

        // The refund rows' minus sign prints as '-', not as '?'.
        printer.awaitReceived("Amount To Remit".getBytes(StandardCharsets.US_ASCII));
        // The remit total P30.00 may arrive after the "Amount To Remit" label, so the test waits
        // for it separately.
        StandIn.waitUntil(() -> printer.receivedText().contains("P30.00"));
        String paper = printer.receivedText();
        // This is the Plaza rider's refund row: paid 25, charged 15, refunded 10.
        assertTrue(paper, paper.contains("P25.00 - P15.00 = P10.00"));
        assertFalse(paper, paper.contains("?"));
        // The screen reports "Printed." only once the receipt has gone out.
        StandIn.waitUntil(() -> "Printed.".equals(text(screen, R.id.printStatus)));
    }

    private static String text(CancelTripActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
