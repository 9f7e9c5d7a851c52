package com.example.bits_conductor.ui.ticketing;

import android.app.Activity;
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

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Ana (101) signed in on bus B101 with driver Eduardo as sign-in leaves her, clocked in, with a
 * trip started on the stand-in and the receipt printer connected; plus the taps the tests share.
 */
final class OnTrip {

    /**
     * Caller holding the conductor's session. Tests use it to read and change server state behind
     * the screen.
     */
    final StandIn.Caller ana;
    final TestPrinter printer;
    /**
     * Trip id from the start response, used to count that trip's pending offline tickets.
     */
    final int tripId;

    private OnTrip(StandIn.Caller ana, TestPrinter printer, int tripId) {
        this.ana = ana;
        this.printer = printer;
        this.tripId = tripId;
    }

    /** Starts at Plaza Stop (boards by pick-up, so OnTrip) or Northgate Terminal (Departure). */
    static OnTrip start(StandIn standIn, boolean atTerminal) {
        Context ctx = RuntimeEnvironment.getApplication();
        TestPrinter printer = TestPrinter.paired();
        StandIn.Caller ana = standIn.signInAna();
        // Attendance is toggled with the PIN before the trip start request is sent.
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        // The terminal start sends no boarding field. The Plaza Stop start sends boarding Pickup.
        // Both cover the route as far as Southgate.
        JSONObject started = ana.data(atTerminal
                ? ana.post("api/trips/start.php", "origin", "Northgate Terminal",
                        "coverage_origin", "Northgate", "coverage_destination", "Southgate")
                : ana.post("api/trips/start.php", "origin", "Plaza Stop", "boarding", "Pickup",
                        "coverage_origin", "Plaza", "coverage_destination", "Southgate"));
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        // Polls until the printer reports connected, so the first ticket a test issues reaches
        // TestPrinter.
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        // optInt yields 0 if the response has no trip id.
        return new OnTrip(ana, printer, started.optJSONObject("trip").optInt("id"));
    }

    /** Opens ticketing and waits for the destination cards of the current stop. */
    static TicketingActivity open() {
        // setup() takes the activity through create, start and resume, so it is on screen when
        // returned.
        TicketingActivity screen = Robolectric.buildActivity(TicketingActivity.class).setup().get();
        // Either outcome ends the wait, so tests that expect the screen to close (no trip, locked
        // account) can use open() too.
        StandIn.waitUntil(() -> screen.isFinishing() || destinations(screen).getAdapter().getItemCount() > 0);
        return screen;
    }

    static RecyclerView destinations(Activity screen) {
        return screen.findViewById(R.id.pickerGrid);
    }

    /** Taps the destination card with this title. */
    static void tapDestination(Activity screen, String title) {
        StandIn.waitUntil(() -> withText(destinations(screen), title) != null);
        View name = withText(destinations(screen), title);
        while (!(name.getParent() instanceof RecyclerView)) name = (View) name.getParent();
        name.performClick();
    }

    /** The first view under {@code root} whose text is {@code text}, or null. */
    static View withText(View root, String text) {
        // Depth-first search that checks a view before its children and returns the first match.
        // The match needs the whole text to be equal, not just contain the search string.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = withText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The newest dialog on screen (ticket sheet, review sheet, PIN sheet or receipt). */
    static View dialogView() {
        // The most recently created dialog, taken from Robolectric's shadow record of dialogs.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog.getWindow().getDecorView();
    }

    /** Text of the banner on {@code screen}, else of the latest toast (a closed screen's banner). */
    static String banner(Activity screen) {
        // The banner is found by its tag under the content view, and its first child is read as
        // the text. When the screen has already closed, the toast carries the message instead.
        View banner = screen.findViewById(android.R.id.content).findViewWithTag("status_banner");
        if (banner != null) return ((TextView) ((ViewGroup) banner).getChildAt(0)).getText().toString();
        return ShadowToast.getTextOfLatestToast();
    }
}
