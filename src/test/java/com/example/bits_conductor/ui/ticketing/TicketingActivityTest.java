/*
 * Robolectric tests of how TicketingActivity tracks the bus's current stop and reacts to server
 * state. One test steps the stop with next, previous and a picker, checks the destination count
 * and fares at each stop, and checks that a reopened screen returns to the saved stop. Another
 * test makes sure a fares reply for a stop already left does not replace the fares of the new
 * stop. The last test checks that no active trip, or a locked account, closes the screen with its
 * own message.
 */
package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.destinations;
import static com.example.bits_conductor.ui.ticketing.OnTrip.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class TicketingActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void stopTrackerWalksTheRouteAndAReopenComesBackToTheSavedStop() {
        OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        TextView stop = screen.findViewById(R.id.currentOriginNameText);
        assertEquals("Plaza", stop.getText().toString());
        // Plaza's destinations ahead on the way to Southgate, with the fare of each.
        assertEquals(4, destinations(screen).getAdapter().getItemCount());
        // Fares fill in after the cards, so the test waits for a price rather than checking it
        // straight away.
        StandIn.waitUntil(() -> withText(destinations(screen), "₱15.00") != null);
        // Opening the screen also leaves passenger types, terminals and route stops in the offline
        // cache.
        assertNotNull(OfflineMetaCache.readPassengerTypes(ctx));
        assertNotNull(OfflineMetaCache.readTerminals(ctx));
        assertNotNull(OfflineMetaCache.readRouteStops(ctx));

        screen.findViewById(R.id.originNextButton).performClick();
        assertEquals("Hillcrest", stop.getText().toString());
        // One stop further on, at Hillcrest, there is one destination fewer ahead.
        StandIn.waitUntil(() -> destinations(screen).getAdapter().getItemCount() == 3);
        screen.findViewById(R.id.originPrevButton).performClick();
        assertEquals("Plaza", stop.getText().toString());

        // Tapping the stop name opens the stop picker. The loop climbs from the Harbor text to the
        // row that is a direct child of the picker list.
        stop.performClick();
        android.view.View row = withText(OnTrip.dialogView(), "Harbor");
        while (((android.view.View) row.getParent()).getId() != R.id.stopPickerList) row = (android.view.View) row.getParent();
        row.performClick();
        assertEquals("Harbor", stop.getText().toString());
        // From Harbor only Southgate remains ahead.
        StandIn.waitUntil(() -> destinations(screen).getAdapter().getItemCount() == 1);
        StandIn.waitUntil(() -> withText(destinations(screen), "Southgate") != null);
        screen.finish();

        // The stop is kept when the screen finishes, so a new instance starts at Harbor rather
        // than Plaza.
        TicketingActivity reopened = OnTrip.open();
        assertEquals("Harbor",
                ((TextView) reopened.findViewById(R.id.currentOriginNameText)).getText().toString());
    }

    @Test
    public void aLateFaresReplyAfterGoingOfflineLeavesTheNewStopsFares() throws InterruptedException {
        OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        // Waits until the fares are cached, so the stop after offline mode starts can be served
        // from the phone.
        StandIn.waitUntil(() -> OfflineMetaCache.readFaresForOrigin(ctx, "Southgate") != null);
        // This step to Hillcrest is taken online and starts a fares request. The next step is
        // taken offline, to Old Bridge.
        screen.findViewById(R.id.originNextButton).performClick();
        OfflineModeManager.setManualOfflineMode(ctx, true);
        screen.findViewById(R.id.originNextButton).performClick();
        assertEquals("Old Bridge",
                ((TextView) screen.findViewById(R.id.currentOriginNameText)).getText().toString());
        // About half a second of main-looper idling lets the slower Hillcrest reply arrive after
        // Old Bridge is shown.
        for (int i = 0; i < 50; i++) { // lets Hillcrest's answer land
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        // Old Bridge's fares (₱15 to Harbor), not Hillcrest's (₱20 to Harbor, ₱25 to Southgate).
        assertNotNull(withText(destinations(screen), "₱15.00"));
        assertNull(withText(destinations(screen), "₱25.00"));
    }

    @Test
    public void serverStatesCloseTheScreenWithTheirMessage() {
        OnTrip trip = OnTrip.start(standIn, false);
        // The trip is ended on the server first, so opening the screen finds no active trip.
        trip.ana.data(trip.ana.post("api/trips/end.php", "remitted_amount", "0"));
        TicketingActivity noTrip = OnTrip.open();
        assertTrue(noTrip.isFinishing());
        assertEquals("Start a trip before issuing tickets.", OnTrip.banner(noTrip));
        // The cached active trip is cleared as well.
        assertNull(OfflineMetaCache.readActiveTrip(ctx));

        // Reflection reaches into StandIn's private server state to lock the conductor's user
        // record; no endpoint for this appears here.
        Object server = ReflectionHelpers.getField(standIn, "server");
        Map<Integer, Object> users = ReflectionHelpers.getField(ReflectionHelpers.getField(server, "state"), "users");
        ReflectionHelpers.setField(users.get(101), "locked", true);
        TicketingActivity locked = OnTrip.open();
        assertTrue(locked.isFinishing());
        assertEquals("Your account is locked. Contact the office.", OnTrip.banner(locked));
    }
}
