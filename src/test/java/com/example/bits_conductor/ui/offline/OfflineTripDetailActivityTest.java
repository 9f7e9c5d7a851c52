/*
 * Checks the offline trip detail screen, reached the way a user reaches it. The fixture from
 * SyncProgressDialogTest stores one offline trip with one sale. The list screen is then laid out
 * so its first card can be tapped, and the intent that tap starts builds the detail screen. The
 * assertions pin every text of a trip that has not synced, down to the first step's state. A
 * second test shows that a log id matching no entry makes the screen finish.
 */
package com.example.bits_conductor.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OfflineTripDetailActivityTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void tappingAnOfflineTripShowsItsIdsStepsAndWaitingSale() throws Exception {
        SyncProgressDialogTest.offlineTripWithOneSale(standIn);
        Application app = RuntimeEnvironment.getApplication();
        // The offline code is read back from PendingTripStore because the test does not choose it.
        // The expected offline id is "TRIP-OFFLINE-PENDING-" followed by that code.
        String code = PendingTripStore.read(app).getString(PendingTripStore.KEY_OFFLINE_CODE);

        OfflineTripsActivity list = Robolectric.buildActivity(OfflineTripsActivity.class).setup().get();
        RecyclerView trips = list.findViewById(R.id.offlineTripsRecyclerView);
        // A RecyclerView creates no child views until it is measured and laid out. Without these
        // two calls, getChildAt(0) would return null.
        trips.measure(0, 0);
        trips.layout(0, 0, 1080, 1920);
        trips.getChildAt(0).performClick();
        // This is the intent the card tap started. It carries whatever identifies the log entry,
        // so the detail screen is built from it unchanged.
        Intent opened = shadowOf(list).getNextStartedActivity();

        OfflineTripDetailActivity detail =
                Robolectric.buildActivity(OfflineTripDetailActivity.class, opened).setup().get();
        assertEquals("TRIP-OFFLINE-PENDING-" + code, text(detail, R.id.offlineIdText));
        assertEquals("WAITING", text(detail, R.id.officialIdBadge));
        assertEquals("Bus B101", text(detail, R.id.metaBus));
        assertEquals("Driver: Eduardo Garcia", text(detail, R.id.metaDriver));
        assertTrue(text(detail, R.id.metaStarted).startsWith("Started "));
        assertEquals("1 ticket still waiting to sync.", text(detail, R.id.salesNoteText));
        assertEquals("Awaiting connection. This trip will sync automatically.", text(detail, R.id.footerText));
        // Row 0 of the steps container is the trip start, and each row keeps its state word as its
        // third child (index 2). Changing the row layout breaks these casts.
        TextView startState = (TextView) ((android.view.ViewGroup) ((android.view.ViewGroup)
                detail.findViewById(R.id.stepsContainer)).getChildAt(0)).getChildAt(2);
        assertEquals("Waiting to sync", startState.getText().toString());
    }

    @Test
    public void anUnknownEntryClosesTheScreen() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OfflineTripDetailActivity.class)
                .putExtra("extra_log_id", "no-such-entry");
        // No stored entry has this id, so the screen is expected to finish during setup, which
        // isFinishing reports.
        assertTrue(Robolectric.buildActivity(OfflineTripDetailActivity.class, intent).setup().get().isFinishing());
    }

    /**
     * Throws ClassCastException if the id does not belong to a TextView.
     */
    private static String text(OfflineTripDetailActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
