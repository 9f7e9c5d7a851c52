/*
 * Shows that replaying an offline trip start takes over the trip the server already runs for the
 * conductor, instead of adding a second trip. The test clocks in online and records the history
 * total. It then queues a pending trip start with one ₱20 sale, starts a real trip on the server
 * and runs OfflineSync. Afterwards the queue must be empty, the history total one higher, and the
 * newest trip the running one, carrying the sale.
 */
package com.example.bits_conductor.offline;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TripSyncerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void anOfflineStartMeetingATripAlreadyRunningTakesThatTrip() throws Exception {
        StandIn.Caller ana = standIn.signInAna();
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        TestNetwork.online();
        // Baseline for the trip count, taken before either trip exists.
        int before = ana.data(ana.get("api/trips/history.php")).getInt("total");

        // Meanwhile a trip was started for Ana elsewhere: the replay gets 409 and the offline trip,
        // with its sale, becomes that trip.
        startOfflineWithASale("a1b2c3d4-0000-4000-8000-000000000002");
        // Started directly through the server, this is the trip the replay collides with.
        int running = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .getJSONObject("trip").getInt("id");
        // A one-element array lets the completion lambda set a flag the test can poll.
        boolean[] done = {false};
        OfflineSync.run(app, () -> done[0] = true);
        StandIn.waitUntil(() -> done[0]);

        assertEquals(0, OfflineTicketStore.list(app).size());
        JSONObject history = ana.data(ana.get("api/trips/history.php"));
        // The total rises by exactly one, so the offline start did not add a trip of its own.
        assertEquals(before + 1, history.getInt("total"));
        JSONObject trip = history.getJSONArray("trips").getJSONObject(0);
        assertEquals(running, trip.getInt("id"));
        // The running trip carries the offline sale's ₱20 as collected.
        assertEquals(20.0, trip.getDouble("collected"), 0.001);
    }

    /** Starts a trip on the phone and queues one ₱20 sale on it, as Start Trip and ticketing do offline. */
    private void startOfflineWithASale(String clientUuid) throws Exception {
        PendingTripStore.createPendingStart(app, 201, "Eduardo Garcia", "Northgate Terminal",
                "Northgate", "Southgate", "Southgate", 301, "B101", "Departure", false);
        // Queued the way ticketing does offline: the sale is PENDING and its trip_id is 0 until
        // the trip is synced.
        OfflineTicketStore.enqueue(app, new JSONObject().put("client_uuid", clientUuid)
                .put("passenger_type_id", "6").put("manual_amount", "20").put("quantity", 1)
                .put("payment_method", "Cash").put("boarding_type", "Terminal").put("trip_id", 0)
                .put("status", "PENDING").put("created_at", System.currentTimeMillis()));
    }
}
