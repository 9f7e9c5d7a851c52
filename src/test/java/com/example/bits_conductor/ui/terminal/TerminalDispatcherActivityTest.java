/*
 * Exercises the dispatcher home screen, from trip lookup through the results ticketing hands back.
 * A @Before step stores a terminal-dispatcher session for user 401, so every activity built here
 * starts signed in. The tests play both sides of each startActivityForResult. They take the
 * started intent from the home's ShadowActivity, build or skip the target activity, and feed a
 * result back with receiveResult. They then assert what the home starts or shows next. The online
 * cases drive the API through StandIn callers, and the offline cases turn on manual offline mode
 * and read TerminalOfflineStore directly.
 */
package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.TerminalOfflineStore;
import com.example.bits_conductor.testing.OnScreen;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.login.LoginActivity;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;
import com.example.bits_conductor.util.TokenStore;
import com.example.bits_conductor.util.TripQrPayload;
import com.google.zxing.client.android.Intents;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class TerminalDispatcherActivityTest {

    /**
     * The dispatcher's user id, used both to sign in and to key TerminalOfflineStore reads.
     */
    private static final int IRENE = 401;
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void signedInDispatcher() {
        // Writes the token, role and session start before each test, so every screen built
        // afterwards sees a signed-in terminal dispatcher.
        TokenStore.save(context, standIn.dispatcher(IRENE, "1111").token, IRENE, "Irene Flores", "");
        TokenStore.saveRole(context, TokenStore.ROLE_TERMINAL_DISPATCHER);
        TokenStore.markSessionStart(context);
    }

    /**
     * Fixed trip JSON in the shape passed under the "trip" extra, for tests that need no trip from
     * the API. The unfinished-card number asserted later matches its bus_number, its start day and
     * its id 182 padded to six digits.
     */
    private static JSONObject trip() throws Exception {
        return new JSONObject().put("id", 182).put("trip_token", "0123456789abcdef0123456789abcdef")
                .put("bus_number", "B101").put("origin", "Northgate Terminal")
                .put("coverage_origin", "Northgate").put("coverage_destination", "Southgate")
                .put("conductor_name", "Ana Cruz").put("status", "Departure")
                .put("started_at", "2025-03-14 06:50:00");
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheTerminalAndATripFoundByItsIdOpensTicketingWithIt() throws Exception {
        // Starts a trip through the API, so the lookup has a real id to resolve.
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        int tripId = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .getJSONObject("trip").getInt("id");

        TerminalDispatcherActivity home = Robolectric.buildActivity(TerminalDispatcherActivity.class).setup().get();
        // The terminal name arrives after setup, so the test waits for it before reading the
        // labels.
        StandIn.waitUntil(() -> text(home, R.id.dispatcherTerminalText).contains("Northgate"));
        assertEquals("Irene Flores", text(home, R.id.dispatcherNameText));
        assertEquals("Terminal: Northgate Terminal", text(home, R.id.dispatcherTerminalText));
        // The home also keeps the dispatcher profile for offline use, which readMe returns by user
        // id.
        assertEquals("Northgate Terminal", TerminalOfflineStore.readMe(context, IRENE)
                .getJSONObject("dispatcher").getString("terminal_name"));

        home.findViewById(R.id.enterTripIdButton).performClick();
        ShadowActivity shadow = shadowOf(home);
        Intent lookupIntent = shadow.getNextStartedActivityForResult().intent;
        TerminalTripLookupActivity lookup = Robolectric.buildActivity(TerminalTripLookupActivity.class,
                lookupIntent).setup().get();
        // The six-digit id is typed, the lookup finishes by itself, and its result code and intent
        // are passed back to the home.
        AtTerminal.type(lookup.findViewById(android.R.id.content), String.format(Locale.US, "%06d", tripId));
        StandIn.waitUntil(lookup::isFinishing);
        Intent found = shadowOf(lookup).getResultIntent();
        shadow.receiveResult(lookupIntent, shadowOf(lookup).getResultCode(), found);

        Intent ticketing = shadow.getNextStartedActivityForResult().intent;
        assertEquals(TicketingActivity.class.getName(), ticketing.getComponent().getClassName());
        String tripJson = ticketing.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP);
        // The home passes the lookup's trip JSON string on to ticketing unchanged.
        assertEquals(found.getStringExtra("trip"), tripJson);
        assertEquals(tripId, new JSONObject(tripJson).getInt("id"));
        assertFalse(new JSONObject(tripJson).getString("trip_token").isEmpty());
        // Resolving the trip opened the dispatcher's session on it: the conductor is locked out.
        assertEquals("Irene Flores", ana.data(ana.get("api/trips/active.php")).getJSONObject("trip")
                .getJSONObject("terminal_lock").getString("dispatcher_name"));

        // The menu's Enter Trip ID entry starts the same lookup screen as the home button.
        home.findViewById(R.id.burgerMenuButton).performClick();
        home.findViewById(R.id.navEnterTripId).performClick();
        assertEquals(TerminalTripLookupActivity.class.getName(),
                shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    @Test
    public void unknownTripIdGetsTheMessageOnTheLookupScreen() {
        // Built with no intent; the lookup runs on its own, with no home behind it.
        TerminalTripLookupActivity lookup = Robolectric.buildActivity(TerminalTripLookupActivity.class).setup().get();
        AtTerminal.type(lookup.findViewById(android.R.id.content), "999999");
        TextView error = lookup.findViewById(R.id.tripRefError);
        StandIn.waitUntil(() -> error.getVisibility() == View.VISIBLE);
        // The message for an unknown id appears on the lookup screen, and the lookup stays open.
        assertEquals("No trip with Trip ID 999999.", error.getText().toString());
        assertFalse(lookup.isFinishing());
    }

    @Test
    public void scannedTripQrIsCheckedOnThePhoneAndTheStandInsQrIsRefused() throws Exception {
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        // Only the trip's terminal_qr_payload is kept; it is fed back as the scanned text.
        String qr = ana.data(ana.post("api/trips/start.php", "origin", "Northgate Terminal",
                "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .getJSONObject("trip").getString("terminal_qr_payload");

        TerminalDispatcherActivity home = Robolectric.buildActivity(TerminalDispatcherActivity.class).setup().get();
        home.findViewById(R.id.scanTripQrButton).performClick();
        ShadowActivity shadow = shadowOf(home);
        Intent scan = shadow.getNextStartedActivityForResult().intent;
        // What the zxing CaptureActivity hands back for a read QR code.
        shadow.receiveResult(scan, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, qr));

        // The phone rejects this payload with TripQrPayload.MSG_INVALID, so no ticketing is
        // started and no offline session is opened for the dispatcher.
        StandIn.waitUntil(() -> TripQrPayload.MSG_INVALID.equals(OnScreen.banner(home)));
        assertNull("no ticketing opened", shadow.getNextStartedActivityForResult());
        assertNull(TerminalOfflineStore.openSession(context, IRENE));
    }

    @Test
    public void tripOpenedOfflineStaysUnfinishedContinuesAndCountsTodayOnceDone() throws Exception {
        // Manual offline mode is set before the home is built, so the found trip is handled
        // without the API.
        OfflineModeManager.setManualOfflineMode(context, true);
        TerminalDispatcherActivity home = Robolectric.buildActivity(TerminalDispatcherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.enterTripIdButton).performClick();
        // Hands the home a found trip directly, skipping the lookup screen.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("trip", trip().toString()));

        JSONObject session = TerminalOfflineStore.openSession(context, IRENE);
        // opened_offline true with open_synced false marks the session's open as still to be sent.
        assertTrue("opened offline, so its open is replayed later",
                session.getBoolean("opened_offline") && !session.getBoolean("open_synced"));
        // Coming back from ticketing with RESULT_OK and no data leaves the trip unfinished, so its
        // card shows along with its trip number.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.unfinishedTripCard).getVisibility());
        assertEquals("TRIP-B101-250314-000182", text(home, R.id.unfinishedTripNumberText));

        // Continue restarts ticketing with the same trip, which is checked by its trip_token.
        home.findViewById(R.id.unfinishedContinueButton).performClick();
        Intent again = shadow.getNextStartedActivityForResult().intent;
        assertEquals(trip().getString("trip_token"), new JSONObject(
                again.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP)).getString("trip_token"));

        // Sold and closed on the phone, as ticketing and the Done PIN do offline.
        String uuid = session.getString("session_uuid");
        // Two sales are written straight into the session: quantity 2 for 50 and quantity 1 for
        // 20, after which the session is marked done.
        TerminalOfflineStore.recordSale(context, uuid, "a", "a", 2, 50, "Cash", false);
        TerminalOfflineStore.recordSale(context, uuid, "b", "b", 1, 20, "QR", true);
        TerminalOfflineStore.markDone(context, uuid, "2025-03-14 07:30:00");
        // RESULT_DONE carries the trip token of the finished trip.
        shadow.receiveResult(again, TicketingActivity.RESULT_DONE, new Intent()
                .putExtra(TicketingActivity.EXTRA_TERMINAL_TRIP_TOKEN, trip().getString("trip_token")));

        assertEquals(View.GONE, home.findViewById(R.id.unfinishedTripCard).getVisibility());
        // Today's figures count the done session: 2 + 1 = 3 tickets, and 50 + 20 = 70, shown as
        // ₱70.00.
        assertEquals("3", text(home, R.id.todayTicketsText));
        assertEquals("₱70.00", text(home, R.id.todayTotalText));
    }

    @Test
    public void sessionEndedInTicketingSignsTheDispatcherOut() throws Exception {
        TerminalDispatcherActivity home = Robolectric.buildActivity(TerminalDispatcherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.enterTripIdButton).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("trip", trip().toString()));
        // Ticketing returns RESULT_TRIP_UNAVAILABLE with the session-ended message.
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                TicketingActivity.RESULT_TRIP_UNAVAILABLE, new Intent()
                        .putExtra(TicketingActivity.EXTRA_RESULT_MESSAGE, "Your session has ended. Please sign in again."));

        // On this result, the home clears the sign-in, starts LoginActivity with dispatcher_mode
        // set to true, and finishes itself.
        Intent login = shadow.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("dispatcher_mode", false));
        assertFalse(TokenStore.isLoggedIn(context));
        assertTrue(home.isFinishing());
    }
}
