/*
 * Follows one offline trip through the sync centre screen. The shared fixture stores a trip with
 * one sale, and manual offline mode is turned on. The counters, bar and tabs are checked while the
 * trip waits. Then the network is reported online and Sync Now sends the trip, leaving its log
 * entry SYNCED with the id of the server's active trip. The synced card opens a detail screen
 * showing the official id. Last, a dispatch queued on that trip is refused after the server
 * session ends. Retry after a fresh sign-in delivers it and empties the local queue.
 */
package com.example.bits_conductor.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineDispatchStore;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.util.TokenStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineTripsActivityTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void syncCenterTakesTheTripFromPendingToSyncedAndRetrySendsAFailedDispatch() throws Exception {
        // The returned Caller is signed in as the conductor and is used later to read the server's
        // own view of the trip and its dispatches.
        StandIn.Caller ana = SyncProgressDialogTest.offlineTripWithOneSale(standIn);
        // Set before the screen is built, so the screen starts with manual offline mode already
        // on.
        OfflineModeManager.setManualOfflineMode(app, true);
        OfflineTripsActivity screen = Robolectric.buildActivity(OfflineTripsActivity.class).setup().get();
        assertEquals("1", text(screen, R.id.pendingCountText));
        assertEquals("0", text(screen, R.id.syncedCountText));
        assertEquals("1 offline trip is waiting to sync", text(screen, R.id.syncBarTitle));
        // The two spaces around the middle dot are part of the expected title. The trailing number
        // is the count of waiting trips.
        assertEquals("WAITING TO SYNC  ·  1", text(screen, R.id.queueTitle));
        screen.findViewById(R.id.tabSynced).performClick();
        // Nothing has synced yet, so the synced tab shows its empty state.
        assertEquals("No synced trips", text(screen, R.id.emptyTitleText));

        // The signal is back: Sync Now sends the trip and its sale.
        TestNetwork.online();
        screen.findViewById(R.id.syncNowBarButton).performClick();
        // The sync completes later, so the test polls the synced counter. The pending count and
        // hidden sections are checked only after that counter reads 1.
        StandIn.waitUntil(() -> "1".equals(text(screen, R.id.syncedCountText)));
        assertEquals("0", text(screen, R.id.pendingCountText));
        assertEquals(View.GONE, screen.findViewById(R.id.syncBar).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.queueSection).getVisibility());
        // Index 0 is the log's only entry, the trip the fixture recorded.
        JSONObject entry = OfflineTripLog.list(app).get(0);
        assertEquals(OfflineTripLog.STATUS_SYNCED, entry.getString("status"));
        int tripId = entry.getInt("trip_id");
        // The local entry's trip_id must equal the id the server reports for the active trip. This
        // shows the log was updated with the server's id.
        assertEquals(tripId, ana.data(ana.get("api/trips/active.php")).getJSONObject("trip").getInt("id"));

        // The synced card opens its detail: the official number and every step synced.
        RecyclerView list = screen.findViewById(R.id.offlineTripsRecyclerView);
        // Same measure-and-layout step as in the detail test; without it the list has no child to
        // click.
        list.measure(0, 0);
        list.layout(0, 0, 1080, 1920);
        list.getChildAt(0).performClick();
        OfflineTripDetailActivity detail = Robolectric.buildActivity(OfflineTripDetailActivity.class,
                shadowOf(screen).getNextStartedActivity()).setup().get();
        assertEquals("ASSIGNED", text(detail, R.id.officialIdBadge));
        // The expected official id comes from OfflineTripLog.officialTripId on the synced entry,
        // not from a fixed string.
        assertEquals(OfflineTripLog.officialTripId(entry), text(detail, R.id.officialIdText));
        // find searches the whole steps container, so this passes if any step row shows exactly
        // "Synced".
        assertNotNull(find(detail.findViewById(R.id.stepsContainer), "Synced"));
        assertEquals("Every sale has reached the server.", text(detail, R.id.salesNoteText));

        // A dispatch queued offline on that trip meets an ended session and is refused (FAILED).
        OfflineDispatchStore.enqueue(app, new JSONObject().put("barker_name", "Gate 2").put("amount", 30.0)
                .put("client_uuid", "d1d2d3d4-0000-4000-8000-000000000002").put("trip_id", tripId)
                .put("status", "PENDING").put("created_at", System.currentTimeMillis()));
        // The session is ended on the server while the phone still holds its token, so the next
        // sync of the queued dispatch is refused.
        ana.post("api/auth/logout.php");
        screen.findViewById(R.id.syncNowBarButton).performClick();
        // The queue title ends with the failed count; "1 FAILED" means the one dispatch was kept
        // as failed rather than dropped.
        StandIn.waitUntil(() -> text(screen, R.id.queueTitle).endsWith("1 FAILED"));
        assertNotNull(find(screen.findViewById(R.id.queueContainer), "Your session has ended. Please sign in again."));

        // Signed in again, Retry sends it.
        StandIn.Caller again = standIn.conductor(101, "1234", 301, 201);
        // The earlier token was ended, so the new sign-in's token must be saved to TokenStore
        // before Retry can succeed.
        TokenStore.save(app, again.token, 101, "Ana Cruz", "");
        // find returns null when no view matches, so a missing Retry label fails here with a
        // NullPointerException.
        find(screen.findViewById(R.id.queueContainer), "Retry").performClick();
        StandIn.waitUntil(() -> screen.findViewById(R.id.queueSection).getVisibility() == View.GONE);
        JSONArray dispatches = again.data(again.get("api/trips/remittance.php", "trip_id",
                String.valueOf(tripId))).getJSONArray("dispatches");
        // Exactly one dispatch on the server, with the queued amount of 30, shows Retry sent the
        // item once.
        assertEquals(1, dispatches.length());
        assertEquals(30.0, dispatches.getJSONObject(0).getDouble("amount"), 0.001);
        assertTrue(OfflineDispatchStore.list(app).isEmpty());
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** The first TextView under root showing exactly this text. */
    private static TextView find(View root, String text) {
        // The view itself is checked before its children, depth first, so the first match in
        // layout order wins. It returns null when nothing matches.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString())) return (TextView) root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                TextView found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
