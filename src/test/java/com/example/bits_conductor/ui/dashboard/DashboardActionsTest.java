package com.example.bits_conductor.ui.dashboard;

import static com.example.bits_conductor.testing.OnScreen.banner;
import static com.example.bits_conductor.ui.dashboard.DashboardActivityTest.drawer;
import static com.example.bits_conductor.ui.dashboard.DashboardActivityTest.next;
import static com.example.bits_conductor.ui.dashboard.DashboardActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.logout.LogoutActivity;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;
import com.example.bits_conductor.ui.summary.ShiftSummaryActivity;
import com.example.bits_conductor.ui.trip.StartTripActivity;
import com.google.android.material.button.MaterialButton;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DashboardActionsTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();
    private ActivityController<DashboardActivity> controller;

    @After
    public void closeDashboard() {
        if (controller != null) controller.pause().stop().destroy();
    }

    @Test
    public void clocksInWithThePinSheetAndRefusesClockOutWithATripOpen() {
        StandIn.Caller ana = DashboardActivityTest.signIn(standIn, 101, "1234", "Ana Cruz");
        DashboardActivity screen = open();
        StandIn.waitUntil(() -> text(screen, R.id.clockStatusText).startsWith("Not clocked in"));

        drawer(screen, R.id.navClock);
        enterPin("9999");
        StandIn.waitUntil(() -> "Incorrect PIN.".equals(pinError()));
        enterPin("1234");
        StandIn.waitUntil(() -> text(screen, R.id.clockStatusText).startsWith("Clocked In · since "));
        assertTrue(ana.data(ana.get("api/attendance/status.php")).optBoolean("on_duty"));

        ana.data(ana.post("api/trips/start.php", "origin", "Northgate Terminal",
                "coverage_origin", "Northgate", "coverage_destination", "Southgate"));
        controller.pause().resume();
        StandIn.waitUntil(() -> screen.findViewById(R.id.activeTripCard).getVisibility() == View.VISIBLE);
        drawer(screen, R.id.navClock);
        StandIn.waitUntil(() -> "You have an active trip. End your trip before clocking out.".equals(banner(screen)));
        assertTrue(ana.data(ana.get("api/attendance/status.php")).optBoolean("on_duty"));
    }

    @Test
    public void clockOutAsksForTheShiftSalesSummaryFirst() {
        // Ben's shift: one trip, cancelled on the road; its figures are not summed up yet.
        StandIn.Caller ben = DashboardActivityTest.signIn(standIn, 102, "2345", "Ben Reyes");
        ben.data(ben.post("api/attendance/toggle.php", "pin", "2345"));
        ben.data(ben.post("api/trips/start.php", "origin", "Southgate Terminal",
                "coverage_origin", "Southgate", "coverage_destination", "Northgate"));
        ben.data(ben.post("api/trips/cancel.php", "reason", "Bus breakdown"));
        DashboardActivity screen = open();
        StandIn.waitUntil(() -> text(screen, R.id.clockStatusText).startsWith("Clocked In"));

        drawer(screen, R.id.navClock);
        enterPin("2345");
        StandIn.waitUntil(() -> "Print your Shift Sales Summary before clocking out.".equals(banner(screen)));
        ShiftSummaryActivity summary = Robolectric.buildActivity(ShiftSummaryActivity.class,
                next(screen, ShiftSummaryActivity.class)).setup().get();
        StandIn.waitUntil(() -> summary.findViewById(R.id.confirmPrintButton).isEnabled());
        assertTrue(ben.data(ben.get("api/attendance/status.php")).optBoolean("on_duty"));

        drawer(screen, R.id.navClock);
        enterPin("2345");
        StandIn.waitUntil(() -> String.valueOf(banner(screen)).startsWith("Clocked Out — recorded at "));
        assertFalse(ben.data(ben.get("api/attendance/status.php")).optBoolean("on_duty"));
    }

    @Test
    public void startTripChecksClockInAndThePrinterThenTheNewTripShows() {
        TestPrinter printer = TestPrinter.paired(); // paired, not connected yet
        StandIn.Caller ana = DashboardActivityTest.signIn(standIn, 101, "1234", "Ana Cruz");
        DashboardActivity screen = open();
        StandIn.waitUntil(() -> text(screen, R.id.clockStatusText).startsWith("Not clocked in"));
        screen.findViewById(R.id.startTripButton).performClick();
        assertEquals("Please Clock In before starting a trip.", dialogMessage());

        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        controller.pause().resume();
        StandIn.waitUntil(() -> text(screen, R.id.clockStatusText).startsWith("Clocked In"));
        screen.findViewById(R.id.startTripButton).performClick();
        assertTrue(next(screen, PrinterSetupActivity.class).getBooleanExtra("return_when_connected", false));

        ThermalPrinter.getInstance(ctx).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        controller.pause().resume();
        screen.findViewById(R.id.startTripButton).performClick();
        StartTripActivity start = Robolectric.buildActivity(StartTripActivity.class,
                next(screen, StartTripActivity.class)).setup().get();
        tap(start.findViewById(R.id.terminalGrid), "Northgate Terminal");
        tap(start.findViewById(R.id.coverageToGrid), "Southgate");
        start.findViewById(R.id.startTripSubmitButton).performClick();
        StandIn.waitUntil(start::isFinishing);

        controller.pause().resume();
        StandIn.waitUntil(() -> screen.findViewById(R.id.activeTripCard).getVisibility() == View.VISIBLE);
        assertEquals("Northgate → Southgate", text(screen, R.id.tripRouteText));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.issueTicketButton).getVisibility());
    }

    @Test
    public void tripQrCardEnlargesAndGoesOnceTheTripLeavesTheTerminal() throws InterruptedException {
        StandIn.Caller ana = DashboardActivityTest.signIn(standIn, 101, "1234", "Ana Cruz");
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        ana.data(ana.post("api/trips/start.php", "origin", "Northgate Terminal",
                "coverage_origin", "Northgate", "coverage_destination", "Southgate"));
        DashboardActivity screen = open();
        View card = screen.findViewById(R.id.tripQrCard);
        StandIn.waitUntil(() -> card.getVisibility() == View.VISIBLE);

        screen.findViewById(R.id.tripQrFullScreenButton).performClick();
        TripQrActivity big = Robolectric.buildActivity(TripQrActivity.class,
                next(screen, TripQrActivity.class)).setup().get();
        assertEquals(text(screen, R.id.tripQrTripNo), text(big, R.id.tripNoText));
        assertEquals("Bus B101  ·  Driver Eduardo Garcia  ·  Conductor Ana Cruz", text(big, R.id.tripMetaText));

        // Still valid at the next check; gone at the check after the Terminal Receipt sends the bus out.
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        for (int i = 0; i < 50; i++) { // lets the first answer land
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(View.VISIBLE, card.getVisibility());
        ana.data(ana.post("api/trips/markOnTrip.php"));
        ShadowLooper.idleMainLooper(8, TimeUnit.SECONDS);
        StandIn.waitUntil(() -> card.getVisibility() == View.GONE);
        assertEquals("Terminal ticketing is done — this Trip QR is no longer valid.", banner(screen));
    }

    @Test
    public void logoutFromTheMenuWarnsThatTheShiftStaysOpen() {
        StandIn.Caller ana = DashboardActivityTest.signIn(standIn, 101, "1234", "Ana Cruz");
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        DashboardActivity screen = open();
        StandIn.waitUntil(() -> text(screen, R.id.clockStatusText).startsWith("Clocked In"));

        drawer(screen, R.id.navLogout);
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class,
                next(screen, LogoutActivity.class)).setup().get();
        ViewGroup rows = logout.findViewById(R.id.checklistRows);
        assertEquals("\u2022  You are still clocked in. Signing out does not clock you out.",
                ((TextView) rows.getChildAt(0)).getText().toString());
        assertFalse(logout.findViewById(R.id.logoutButton).isEnabled());
    }

    // ---------------------------------------------------------------- helpers

    private DashboardActivity open() {
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        return controller.get();
    }

    /** The PIN sheet on screen. */
    private static View pinSheet() {
        for (int i = ShadowDialog.getShownDialogs().size() - 1; i >= 0; i--) {
            Dialog d = ShadowDialog.getShownDialogs().get(i);
            View keys = d.isShowing() ? d.findViewById(R.id.pinKeys) : null;
            if (keys != null) return d.getWindow().getDecorView();
        }
        throw new AssertionError("No PIN sheet on screen");
    }

    private static void enterPin(String pin) {
        ViewGroup keys = pinSheet().findViewById(R.id.pinKeys);
        for (char digit : pin.toCharArray()) {
            for (int r = 0; r < keys.getChildCount(); r++) {
                if (!(keys.getChildAt(r) instanceof ViewGroup)) continue;
                ViewGroup row = (ViewGroup) keys.getChildAt(r);
                for (int c = 0; c < row.getChildCount(); c++) {
                    View key = row.getChildAt(c);
                    if (key instanceof MaterialButton && String.valueOf(digit).contentEquals(((MaterialButton) key).getText())) {
                        key.performClick();
                    }
                }
            }
        }
    }

    private static String pinError() {
        TextView error = pinSheet().findViewById(R.id.pinError);
        return error.getVisibility() == View.VISIBLE ? error.getText().toString() : null;
    }

    private static String dialogMessage() {
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static void tap(RecyclerView grid, String title) {
        StandIn.waitUntil(() -> card(grid, title) != null);
        card(grid, title).performClick();
    }

    private static View card(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (title.equals(((TextView) card.findViewById(R.id.pickCardName)).getText().toString())) return card;
        }
        return null;
    }
}
