/*
 * Builds the shared starting point for the terminal tests, along with the taps they repeat. start
 * drives the API through StandIn callers to put the conductor on a started trip. It then stores a
 * dispatcher session on the phone, warms the offline cache and connects a paired TestPrinter. The
 * helpers follow one path. home builds the dispatcher screen, lookUp types the Trip ID and returns
 * the lookup's result, and handBack feeds that result to the home and returns the ticketing intent
 * it starts. ticketing, ticketSheet and sell then act on that screen. lookUp and handBack each
 * take the next started-activity record from the home's shadow, so a stray start in between would
 * be picked up instead.
 */
package com.example.bits_conductor.ui.terminal;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineCacheWarmer;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.OnScreen;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;
import com.example.bits_conductor.util.OfflinePinStore;
import com.example.bits_conductor.util.TokenStore;

import java.util.Locale;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

/**
 * Ana (101) has started a trip at Northgate Terminal (Departure); Irene (401, Northgate Terminal)
 * is signed in on this phone as the dispatcher sign-in leaves her, with the receipt printer
 * connected. Plus the taps the terminal tests share.
 */
final class AtTerminal {

    /**
     * The dispatcher's user id; the tests also pass it to TerminalOfflineStore to find this
     * dispatcher's sessions.
     */
    static final int IRENE = 401;

    final StandIn.Caller ana;
    final StandIn.Caller irene;
    final TestPrinter printer;
    /**
     * Id of the trip started in start; lookUp types it as six zero-padded digits.
     */
    final int tripId;

    private AtTerminal(StandIn.Caller ana, StandIn.Caller irene, TestPrinter printer, int tripId) {
        this.ana = ana;
        this.irene = irene;
        this.printer = printer;
        this.tripId = tripId;
    }

    static AtTerminal start(StandIn standIn) {
        Context ctx = RuntimeEnvironment.getApplication();
        TestPrinter printer = TestPrinter.paired();
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        // Attendance is toggled with the conductor's PIN before the trip is started, the order
        // every terminal test follows.
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        // optInt yields 0 if the reply lacks data.trip.id, which would make lookUp type 000000.
        int tripId = ana.data(ana.post("api/trips/start.php", "origin", "Northgate Terminal",
                "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .optJSONObject("trip").optInt("id");
        StandIn.Caller irene = standIn.dispatcher(IRENE, "1111");
        // What LoginActivity.dispatcherPinLogin keeps after api/auth/terminalPinLogin.php.
        TokenStore.save(ctx, irene.token, IRENE, "Irene Flores", "irene.flores@transit.example");
        // Role and session start are stored along with the token, as for any signed-in dispatcher.
        TokenStore.saveRole(ctx, TokenStore.ROLE_TERMINAL_DISPATCHER);
        TokenStore.markSessionStart(ctx);
        // Keeps PIN 1111 on the phone for this user, the PIN the offline Done step in
        // TerminalOfflineSessionTest types.
        OfflinePinStore.remember(ctx, String.valueOf(IRENE), "1111");
        // Not awaited here; the tests that go offline wait on OfflineMetaCache themselves.
        OfflineCacheWarmer.warm(ctx);
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        // Polls until the printer reports connected, so later receipts have a live connection.
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        return new AtTerminal(ana, irene, printer, tripId);
    }

    static TerminalDispatcherActivity home() {
        return Robolectric.buildActivity(TerminalDispatcherActivity.class).setup().get();
    }

    /** Enter Trip ID on the home, the trip's six digits typed; returns the lookup's result. */
    Intent lookUp(TerminalDispatcherActivity home) {
        home.findViewById(R.id.enterTripIdButton).performClick();
        // The lookup is started for a result, so its intent is taken from the home's shadow and
        // given to a lookup activity that Robolectric builds.
        Intent request = shadowOf(home).getNextStartedActivityForResult().intent;
        TerminalTripLookupActivity lookup = Robolectric.buildActivity(TerminalTripLookupActivity.class,
                request).setup().get();
        // %06d pads the id to six digits, so 182 becomes 000182; no submit tap follows, and the
        // test waits for the lookup to finish by itself.
        type(lookup.findViewById(android.R.id.content), String.format(Locale.US, "%06d", tripId));
        StandIn.waitUntil(lookup::isFinishing);
        return shadowOf(lookup).getResultIntent();
    }

    /** The found trip handed back to the home, which opens ticketing; returns its intent. */
    static Intent handBack(TerminalDispatcherActivity home, Intent found) {
        ShadowActivity shadow = shadowOf(home);
        // The result is delivered with RESULT_OK and a new request intent for the lookup class, so
        // handBack also works for a found intent used more than once, as the offline tests reuse
        // one.
        shadow.receiveResult(new Intent(home, TerminalTripLookupActivity.class), Activity.RESULT_OK, found);
        return shadow.getNextStartedActivityForResult().intent;
    }

    /** Terminal ticketing, waited for until the destinations of the terminal's stop are listed. */
    static TicketingActivity ticketing(Intent intent) {
        TicketingActivity screen = Robolectric.buildActivity(TicketingActivity.class, intent).setup().get();
        RecyclerView cards = screen.findViewById(R.id.pickerGrid);
        // The picker grid fills after setup returns; waiting for at least one card means the
        // destinations are listed.
        StandIn.waitUntil(() -> cards.getAdapter().getItemCount() > 0);
        return screen;
    }

    /** Taps a destination card; returns its ticket sheet (one Regular passenger, cash). */
    static View ticketSheet(TicketingActivity screen, String destination) {
        // Waits for the destination's text, because withText returns null until that card is
        // shown.
        StandIn.waitUntil(() -> OnScreen.withText(screen.findViewById(R.id.pickerGrid), destination) != null);
        View card = OnScreen.withText(screen.findViewById(R.id.pickerGrid), destination);
        while (!(card.getParent() instanceof RecyclerView)) card = (View) card.getParent();
        card.performClick();
        // The dialog found after the tap is taken as the destination's ticket sheet.
        return OnScreen.dialog();
    }

    /** Issue Ticket on a destination's sheet. */
    static void sell(TicketingActivity screen, String destination) {
        ticketSheet(screen, destination).findViewById(R.id.pickupTicketIssueButton).performClick();
    }

    /** Taps each digit on the PIN pad under {@code root}. */
    static void type(View root, String digits) {
        // Each character is matched to the key showing that digit under R.id.pinKeys; a character
        // with no matching key makes withText return null and the click throw.
        for (char digit : digits.toCharArray()) OnScreen.withText(root.findViewById(R.id.pinKeys), String.valueOf(digit)).performClick();
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The trip's terminal sales and totals as the stand-in holds them. */
    JSONObject serverTickets(String tripToken) {
        // Posts the trip token as the dispatcher; the tests read the reply's sales array and
        // summary.total.
        return irene.data(irene.post("api/terminal/tickets.php", "trip_token", tripToken));
    }
}
