/*
 * Robolectric tests of StartTripActivity. An online start creates the trip on the server with
 * status Departure, using the bus and driver from sign-in, and leaves nothing pending on the
 * phone. An offline start from Plaza Stop is stored in PendingTripStore as already OnTrip in
 * via-pickup mode and logged in OfflineTripLog. Repeated offline starts stop at
 * MAX_UNSYNCED_TRIPS. The helper startFrom opens a fresh screen, taps the terminal and destination
 * cards by name and submits.
 */
package com.example.bits_conductor.ui.trip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineCacheWarmer;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.testing.StandIn;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTripActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set before each test by signIn().
     */
    private StandIn.Caller ana;

    /** Ana (101) signed in on bus B101 with driver Eduardo, as LoginActivity.completeSignIn leaves it. */
    @Before
    public void signIn() {
        ana = standIn.signInAna();
    }

    @Test
    public void onlineStartCreatesTheTripOnTheServer() {
        // Only the online test clocks in before starting.
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        StartTripActivity screen = startFrom("Northgate Terminal", "Southgate");
        // The start request is asynchronous; the screen finishes once it has been handled.
        StandIn.waitUntil(screen::isFinishing);

        JSONObject trip = ana.data(ana.get("api/trips/active.php")).optJSONObject("trip");
        assertEquals("Northgate Terminal", trip.optString("origin"));
        assertEquals("Northgate", trip.optString("coverage_origin"));
        assertEquals("Southgate", trip.optString("coverage_destination"));
        // The bus and driver were not chosen on this screen; they come from the sign-in session.
        assertEquals(301, trip.optInt("bus_id"));
        assertEquals(201, trip.optInt("driver_id"));
        assertEquals("Departure", trip.optString("status"));
        // An online start leaves no trip stored on the phone.
        assertNull(PendingTripStore.read(ctx));
    }

    @Test
    public void offlineStartIsQueuedOnThePhoneAndCappedAtTheUnsyncedLimit() {
        // The terminals and coverage reach the phone the way the app downloads them while online.
        OfflineCacheWarmer.warm(ctx);
        StandIn.waitUntil(() -> OfflineMetaCache.readTerminals(ctx) != null
                && OfflineMetaCache.readRouteCoverage(ctx) != null);
        OfflineModeManager.setManualOfflineMode(ctx, true);

        // Plaza Stop boards by pick-up only, so the trip starts already on the road.
        StartTripActivity screen = startFrom("Plaza Stop", "Southgate");
        // Offline, the start is handled on the phone, and the screen is already finishing without
        // a wait.
        assertTrue(screen.isFinishing());
        JSONObject trip = PendingTripStore.read(ctx);
        assertTrue(PendingTripStore.isPendingStart(trip));
        assertEquals("Plaza Stop", trip.optString("origin"));
        assertEquals("Plaza", trip.optString("coverage_origin"));
        assertEquals("Southgate", trip.optString("coverage_destination"));
        assertEquals(301, trip.optInt("bus_id"));
        assertEquals("Pickup", trip.optString("boarding"));
        assertEquals("OnTrip", trip.optString("status"));
        assertEquals(PendingTripStore.MODE_VIA_PICKUP, PendingTripStore.tripMode(trip));
        assertEquals(1, OfflineTripLog.countPending(ctx));
        // The server knows nothing of the queued trip.
        assertTrue(ana.data(ana.get("api/trips/active.php")).isNull("trip"));

        // Ended offline and started again until MAX_UNSYNCED_TRIPS wait to sync; then the screen refuses.
        for (int started = 1; started < PendingTripStore.MAX_UNSYNCED_TRIPS; started++) {
            PendingTripStore.markEnded(ctx, 0);
            assertTrue(startFrom("Northgate Terminal", "Southgate").isFinishing());
        }
        PendingTripStore.markEnded(ctx, 0);
        String lastPending = PendingTripStore.pendingTripId(PendingTripStore.read(ctx));
        // With the limit reached, the next start is refused: the screen stays open and shows the
        // error.
        StartTripActivity refused = startFrom("Northgate Terminal", "Southgate");
        assertFalse(refused.isFinishing());
        TextView error = refused.findViewById(R.id.startTripErrorText);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertTrue(error.getText().toString().contains("waiting to sync"));
        assertEquals(PendingTripStore.MAX_UNSYNCED_TRIPS, PendingTripStore.countUnsyncedTrips(ctx));
        // The refused start neither adds a trip nor replaces the stored pending trip.
        assertEquals(lastPending, PendingTripStore.pendingTripId(PendingTripStore.read(ctx)));
    }

    /** Opens Start Trip, taps the terminal card, then the destination card, then Start. */
    private static StartTripActivity startFrom(String terminal, String destination) {
        StartTripActivity screen = Robolectric.buildActivity(StartTripActivity.class).setup().get();
        tap(screen.findViewById(R.id.terminalGrid), terminal);
        tap(screen.findViewById(R.id.coverageToGrid), destination);
        screen.findViewById(R.id.startTripSubmitButton).performClick();
        return screen;
    }

    private static void tap(RecyclerView grid, String title) {
        // Cards are bound asynchronously, so the lookup waits for the title to appear.
        StandIn.waitUntil(() -> card(grid, title) != null);
        card(grid, title).performClick();
    }

    /**
     * Only children currently attached to the RecyclerView are scanned. Each child is expected to
     * have a pickCardName text view.
     */
    private static View card(RecyclerView grid, String title) {
        for (int i = 0; i < grid.getChildCount(); i++) {
            View card = grid.getChildAt(i);
            if (title.equals(((TextView) card.findViewById(R.id.pickCardName)).getText().toString())) return card;
        }
        return null;
    }
}
