/*
 * Exercises SyncProgressDialog on the sync centre screen and holds the fixture the other offline
 * tests share. offlineTripWithOneSale clocks the conductor in, creates a pending trip start,
 * records it in OfflineTripLog, queues one cash ticket and logs that sale. The first test shows
 * that blockIfPending asks before a clock out, syncs on confirmation, and only then runs the held
 * action. The second shows that syncing without internet ends manual offline mode, shows the
 * connection message, and leaves the ticket and the trip unsynced.
 */
package com.example.bits_conductor.ui.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.NetworkMonitor;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class SyncProgressDialogTest {

    @Rule
    public final StandIn standIn = new StandIn();

    /** Ana (clocked in on B101) started a trip offline and sold one ₱20 ticket on it. */
    static StandIn.Caller offlineTripWithOneSale(StandIn standIn) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.Caller ana = standIn.signInAna();
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        PendingTripStore.createPendingStart(app, 201, "Eduardo Garcia", "Northgate Terminal",
                "Northgate", "Southgate", "Southgate", 301, "B101", "Departure", false);
        JSONObject trip = PendingTripStore.read(app);
        // The log entry is made from the stored pending trip, so it carries the offline code that
        // the detail screen is expected to show.
        OfflineTripLog.recordOfflineStart(app, trip);
        // The ticket is queued with trip_id 0 while the trip exists only on the phone. Its
        // total_fare of 20.0 is what later appears as total_cash on the server.
        OfflineTicketStore.enqueue(app, new JSONObject()
                .put("client_uuid", "a1b2c3d4-0000-4000-8000-000000000001")
                .put("passenger_type_id", "6").put("manual_amount", "20").put("quantity", 1)
                .put("payment_method", "Cash").put("boarding_type", "Terminal")
                .put("trip_id", 0).put("status", "PENDING").put("created_at", System.currentTimeMillis())
                .put("total_fare", 20.0));
        // One ticket worth 20.0 is logged against the trip; these are the counts behind "1 trip, 1
        // ticket sale" in the screens' messages.
        OfflineTripLog.recordOfflineTicket(app, trip, 1, 20.0);
        return ana;
    }

    @Test
    public void clockOutWaitsForTheSyncThatSendsTheOfflineTrip() throws Exception {
        StandIn.Caller ana = offlineTripWithOneSale(standIn);
        TestNetwork.online();
        OfflineTripsActivity screen = Robolectric.buildActivity(OfflineTripsActivity.class).setup().get();

        // A one-element array lets the lambda record a result, since a lambda may only capture
        // effectively final locals.
        boolean[] cleared = {false};
        // true means work was pending, so the action was held back and a confirmation was shown
        // instead of running it.
        assertTrue(SyncProgressDialog.blockIfPending(screen, "clock out", () -> cleared[0] = true));
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) ask.findViewById(android.R.id.message)).getText().toString();
        // The message doubles as the assertion text, so a failure prints what the dialog actually
        // said.
        assertTrue(message, message.contains("1 trip, 1 ticket sale") && message.contains("clock out"));

        ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The held action sets cleared[0]. Polling it shows the clock out ran only after the
        // confirmed sync finished.
        StandIn.waitUntil(() -> cleared[0]);
        Dialog progress = ShadowDialog.getLatestDialog();
        assertEquals("Everything recorded offline has reached the server.",
                ((TextView) progress.findViewById(R.id.syncSummaryText)).getText().toString());

        // The server now holds the trip and its sale; nothing waits on the phone.
        JSONObject trip = ana.data(ana.get("api/trips/active.php")).getJSONObject("trip");
        JSONObject sales = ana.data(ana.get("api/trips/remittance.php", "trip_id", trip.getString("id")));
        assertEquals(20.0, sales.getDouble("total_cash"), 0.001);
        // With nothing left, blockIfPending returns false and opens no new dialog, so the latest
        // dialog is still the progress one.
        assertFalse(SyncProgressDialog.blockIfPending(screen, "clock out", () -> { }));
        assertSame(progress, ShadowDialog.getLatestDialog());
    }

    @Test
    public void syncNowWithoutInternetEndsOfflineModeAndSaysWhy() throws Exception {
        offlineTripWithOneSale(standIn);
        TestNetwork.offline();
        Application app = RuntimeEnvironment.getApplication();
        OfflineModeManager.setManualOfflineMode(app, true);
        OfflineTripsActivity screen = Robolectric.buildActivity(OfflineTripsActivity.class).setup().get();

        // A boxed Boolean starting at null tells a callback that never ran apart from one that
        // reported false.
        Boolean[] fullySynced = {null};
        SyncProgressDialog.start(screen, ok -> fullySynced[0] = ok);
        // Runs queued main-thread work so the sync's callback and dialog updates land before the
        // assertions.
        ShadowLooper.idleMainLooper();

        assertFalse(fullySynced[0]);
        assertFalse(OfflineModeManager.isManualOfflineMode());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(NetworkMonitor.syncConnectionMessage(NetworkMonitor.CONNECTION_NO_INTERNET),
                ((TextView) dialog.findViewById(R.id.syncSummaryText)).getText().toString());
        // After the connection failure the progress area is hidden and only the summary message
        // remains.
        assertEquals(View.GONE, dialog.findViewById(R.id.syncProgressContainer).getVisibility());
        // The ticket is still queued, and the trip's log entry has no official id.
        assertEquals(1, OfflineTicketStore.list(app).size());
        assertNull(OfflineTripLog.officialTripId(OfflineTripLog.list(app).get(0)));
    }
}
