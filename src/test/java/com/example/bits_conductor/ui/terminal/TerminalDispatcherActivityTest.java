package com.example.bits_conductor.ui.terminal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.TerminalOfflineStore;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.login.LoginActivity;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;
import com.example.bits_conductor.util.TokenStore;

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

    private static final int IRENE = 401;
    private final Context context = RuntimeEnvironment.getApplication();

    @Rule
    public final StandIn standIn = new StandIn();

    @Before
    public void signedInDispatcher() {
        TokenStore.save(context, standIn.dispatcher(IRENE, "1111").token, IRENE, "Irene Flores", "");
        TokenStore.saveRole(context, TokenStore.ROLE_TERMINAL_DISPATCHER);
        TokenStore.markSessionStart(context);
    }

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
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        int tripId = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .getJSONObject("trip").getInt("id");

        TerminalDispatcherActivity home = Robolectric.buildActivity(TerminalDispatcherActivity.class).setup().get();
        StandIn.waitUntil(() -> text(home, R.id.dispatcherTerminalText).contains("Northgate"));
        assertEquals("Irene Flores", text(home, R.id.dispatcherNameText));
        assertEquals("Terminal: Northgate Terminal", text(home, R.id.dispatcherTerminalText));
        assertEquals("Northgate Terminal", TerminalOfflineStore.readMe(context, IRENE)
                .getJSONObject("dispatcher").getString("terminal_name"));

        home.findViewById(R.id.enterTripIdButton).performClick();
        ShadowActivity shadow = shadowOf(home);
        Intent lookupIntent = shadow.getNextStartedActivityForResult().intent;
        TerminalTripLookupActivity lookup = Robolectric.buildActivity(TerminalTripLookupActivity.class,
                lookupIntent).setup().get();
        for (char digit : String.format(Locale.US, "%06d", tripId).toCharArray()) key(lookup, digit).performClick();
        StandIn.waitUntil(lookup::isFinishing);
        Intent found = shadowOf(lookup).getResultIntent();
        shadow.receiveResult(lookupIntent, shadowOf(lookup).getResultCode(), found);

        Intent ticketing = shadow.getNextStartedActivityForResult().intent;
        assertEquals(TicketingActivity.class.getName(), ticketing.getComponent().getClassName());
        String tripJson = ticketing.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP);
        assertEquals(found.getStringExtra("trip"), tripJson);
        assertEquals(tripId, new JSONObject(tripJson).getInt("id"));
        assertFalse(new JSONObject(tripJson).getString("trip_token").isEmpty());
    }

    private static View key(Activity screen, char digit) {
        ViewGroup rows = screen.findViewById(R.id.pinKeys);
        for (int r = 0; r < rows.getChildCount(); r++) {
            if (!(rows.getChildAt(r) instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) rows.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View key = row.getChildAt(c);
                if (key instanceof TextView && ((TextView) key).getText().toString().equals(String.valueOf(digit))) return key;
            }
        }
        throw new AssertionError("No key " + digit);
    }

    @Test
    public void tripOpenedOfflineStaysUnfinishedContinuesAndCountsTodayOnceDone() throws Exception {
        OfflineModeManager.setManualOfflineMode(context, true);
        TerminalDispatcherActivity home = Robolectric.buildActivity(TerminalDispatcherActivity.class).setup().get();
        ShadowActivity shadow = shadowOf(home);
        home.findViewById(R.id.enterTripIdButton).performClick();
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("trip", trip().toString()));

        JSONObject session = TerminalOfflineStore.openSession(context, IRENE);
        assertTrue("opened offline, so its open is replayed later",
                session.getBoolean("opened_offline") && !session.getBoolean("open_synced"));
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
        assertEquals(View.VISIBLE, home.findViewById(R.id.unfinishedTripCard).getVisibility());
        assertEquals("TRIP-B101-250314-000182", text(home, R.id.unfinishedTripNumberText));

        home.findViewById(R.id.unfinishedContinueButton).performClick();
        Intent again = shadow.getNextStartedActivityForResult().intent;
        assertEquals(trip().getString("trip_token"), new JSONObject(
                again.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP)).getString("trip_token"));

        // Sold and closed on the phone, as ticketing and the Done PIN do offline.
        String uuid = session.getString("session_uuid");
        TerminalOfflineStore.recordSale(context, uuid, "a", "a", 2, 50, "Cash", false);
        TerminalOfflineStore.recordSale(context, uuid, "b", "b", 1, 20, "QR", true);
        TerminalOfflineStore.markDone(context, uuid, "2025-03-14 07:30:00");
        shadow.receiveResult(again, TicketingActivity.RESULT_DONE, new Intent()
                .putExtra(TicketingActivity.EXTRA_TERMINAL_TRIP_TOKEN, trip().getString("trip_token")));

        assertEquals(View.GONE, home.findViewById(R.id.unfinishedTripCard).getVisibility());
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
        shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
                TicketingActivity.RESULT_TRIP_UNAVAILABLE, new Intent()
                        .putExtra(TicketingActivity.EXTRA_RESULT_MESSAGE, "Your session has ended. Please sign in again."));

        Intent login = shadow.getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("dispatcher_mode", false));
        assertFalse(TokenStore.isLoggedIn(context));
        assertTrue(home.isFinishing());
    }
}
