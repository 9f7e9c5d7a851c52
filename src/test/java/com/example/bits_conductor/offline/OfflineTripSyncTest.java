/*
 * Drives whole conductor screens through Robolectric to show that work saved on the phone while
 * offline reaches the server once the network returns. Every test first signs in, clocks in and
 * warms the offline caches through signedInAndClockedIn. Most tests then start a trip offline,
 * issue sales by tapping destination cards and confirming dialogs, switch the network and Offline
 * Mode back on, and poll until the sync settles. They check the server's remittance figures, the
 * printed report and the pending and failed counters on screen. The helpers at the end find cards
 * and text, open the latest dialog and connect a test printer.
 */
package com.example.bits_conductor.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.offline.OfflineTripsActivity;
import com.example.bits_conductor.ui.remittance.RemittanceActivity;
import com.example.bits_conductor.ui.ticketing.DispatchActivity;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;
import com.example.bits_conductor.ui.trip.StartTripActivity;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineTripSyncTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void aTripWorkedOfflineReachesTheServerOnceWhenTheNetworkReturns() throws Exception {
        // The order matters: the caches must be warm before the trip starts offline, or Start Trip
        // would have no terminals or fares to offer.
        StandIn.Caller ana = signedInAndClockedIn();
        TestPrinter printer = connectedPrinter();
        startTripOffline();

        // Tickets at the terminal: one single, one group of two.
        TicketingActivity ticketing = Robolectric.buildActivity(TicketingActivity.class).setup().get();
        RecyclerView destinations = ticketing.findViewById(R.id.pickerGrid);
        tapCard(destinations, "Market Street");
        // Each card tap opens a dialog, and each button is read from the newest one. Issue sells a
        // single ticket, while Add To Group builds up a cart.
        latestDialog().findViewById(R.id.pickupTicketIssueButton).performClick();
        tapCard(destinations, "Plaza");
        latestDialog().findViewById(R.id.pickupTicketAddToGroupButton).performClick();
        tapCard(destinations, "Harbor");
        latestDialog().findViewById(R.id.pickupTicketAddToGroupButton).performClick();
        ticketing.findViewById(R.id.groupTicketCartReviewButton).performClick();
        // The Plaza and Harbor cards were added to one group and are issued together, so the group
        // counts as one sale.
        latestDialog().findViewById(R.id.groupTicketIssueButton).performClick();

        // The terminal receipt sends the bus out; then one pick-up ticket and a dispatch.
        ticketing.findViewById(R.id.terminalReceiptButton).performClick();
        latestDialog().findViewById(R.id.confirmButton).performClick();
        tapCard(destinations, "Riverside");
        latestDialog().findViewById(R.id.pickupTicketIssueButton).performClick();
        ticketing.findViewById(R.id.dispatchButton).performClick();
        // The dispatch form is built from the intent ticketing fired, so it gets the same extras
        // that ticketing passed.
        Intent form = shadowOf(ticketing).getNextStartedActivity();
        DispatchActivity dispatch = Robolectric.buildActivity(DispatchActivity.class, form).setup().get();
        ((EditText) dispatch.findViewById(R.id.locationInput)).setText("Gate 2");
        ((EditText) dispatch.findViewById(R.id.amountInput)).setText("30");
        dispatch.findViewById(R.id.confirmButton).performClick();
        // The two activities are built separately, so Robolectric does not hand back the result.
        // The test returns the form's result to ticketing itself and idles the looper so ticketing
        // can handle it.
        shadowOf(ticketing).receiveResult(form, Activity.RESULT_OK, shadowOf(dispatch).getResultIntent());
        ShadowLooper.idleMainLooper();

        // The trip ends offline with the suggested remittance, and its report prints.
        ticketing.findViewById(R.id.endTripButton).performClick();
        // The button is found by its visible text because the dialog gives it no id here.
        find(latestDialog().getWindow().getDecorView(), "End Trip anyway").performClick();
        RemittanceActivity end = Robolectric.buildActivity(RemittanceActivity.class,
                shadowOf(ticketing).getNextStartedActivity()).setup().get();
        end.findViewById(R.id.confirmEndTripButton).performClick();
        latestDialog().findViewById(R.id.confirmButton).performClick();
        // "Gate 2" is the dispatch location entered above. Its arrival at the printer shows the
        // report has printed, and the text is saved before the sync.
        StandIn.waitUntil(() -> printer.receivedText().contains("Gate 2"));
        String printed = printer.receivedText();

        // The network is back: Sync Now in the Sync Center sends everything in order.
        TestNetwork.online();
        OfflineTripsActivity center = Robolectric.buildActivity(OfflineTripsActivity.class).setup().get();
        center.findViewById(R.id.syncNowBarButton).performClick();
        List<OfflineSync.Stage> stages = new ArrayList<>();
        // This direct run records each stage it passes through in `stages`. Its completion
        // callback is empty because the test waits on the Sync Center's synced count.
        OfflineSync.run(app, stages::add, () -> { });
        StandIn.waitUntil(() -> "1".equals(text(center, R.id.syncedCountText)));
        // The expected order follows the work done above: the trip start, the sales before the
        // terminal receipt, the receipt, the Riverside pick-up sale, the dispatch, then the trip
        // end.
        assertEquals(Arrays.asList(OfflineSync.Stage.TRIP_START, OfflineSync.Stage.TICKETS,
                OfflineSync.Stage.TERMINAL_RECEIPT, OfflineSync.Stage.TICKETS,
                OfflineSync.Stage.DISPATCHES, OfflineSync.Stage.TRIP_END), stages);
        assertEquals("0", text(center, R.id.pendingCountText));
        // With nothing pending, the queue section is hidden altogether.
        assertEquals(View.GONE, center.findViewById(R.id.queueSection).getVisibility());

        // The server holds the trip, ended, with each sale and the dispatch once, and the figures the
        // phone printed on its remittance report.
        int tripId = OfflineTripLog.list(app).get(0).getInt("trip_id");
        JSONObject server = ana.data(ana.get("api/trips/remittance.php", "trip_id", String.valueOf(tripId)));
        assertTrue(server.getBoolean("is_ended"));
        // synced_keys holds both sales and dispatches. With one dispatch, 4 keys minus 1 leaves 3
        // sales: the single, the group and the pick-up.
        assertEquals(3, server.getJSONArray("synced_keys").length() - server.getJSONArray("dispatches").length());
        assertEquals(1, server.getJSONArray("dispatches").length());
        // The printed text holds every receipt of the trip. Cutting at the last report heading
        // keeps labels on earlier tickets from matching.
        String report = printed.substring(printed.lastIndexOf("TRIP REMITTANCE REPORT"));
        assertEquals(server.getInt("ticket_count"), Integer.parseInt(figure(report, "Total Passengers")));
        assertEquals(server.getJSONObject("counts_by_boarding").getInt("Terminal"),
                Integer.parseInt(figure(report, "Terminal Passenger(s)")));
        assertEquals(server.getJSONObject("totals_by_boarding").getDouble("Pickup"),
                Double.parseDouble(figure(report, "Via Pick-up")), 0.001);
        assertEquals(server.getDouble("total_dispatch"), Double.parseDouble(figure(report, "Total Dispatch")), 0.001);
        assertEquals(server.getDouble("remitted_amount"), Double.parseDouble(figure(report, "Remitted Amount")), 0.001);
        // substring(1) drops the currency sign that comes before the total on the report.
        assertEquals(server.getDouble("total_cash"), Double.parseDouble(figure(report, "TOTAL VALUE").substring(1)), 0.001);
    }

    /** The value printed after {@code label} on its receipt line. */
    private static String figure(String receipt, String label) {
        // Takes what follows the first match of the label up to the end of the line and trims it.
        // For example, "Total Passengers    4\n" gives "4". The label must be present and followed
        // by a newline.
        String line = receipt.substring(receipt.indexOf(label) + label.length());
        return line.substring(0, line.indexOf('\n')).trim();
    }

    @Test
    public void aSaleSavedOnAScreenOpenedBeforeTheTripStartSyncedStillReachesTheServer() throws Exception {
        StandIn.Caller ana = signedInAndClockedIn();
        connectedPrinter();
        startTripOffline();
        TicketingActivity ticketing = Robolectric.buildActivity(TicketingActivity.class).setup().get();
        RecyclerView destinations = ticketing.findViewById(R.id.pickerGrid);
        // Waits for the destinations to load so the screen is built around the phone-held trip
        // before the network changes.
        StandIn.waitUntil(() -> destinations.getAdapter().getItemCount() > 0);

        // The signal comes back while ticketing is open; Offline Mode off syncs the trip start.
        TestNetwork.online();
        OfflineModeManager.setManualOfflineMode(app, false);
        // No unsynced trips means the trip start now exists on the server.
        StandIn.waitUntil(() -> PendingTripStore.countUnsyncedTrips(app) == 0);
        // It drops again and the same screen saves a sale on the phone; then it is back for good.
        TestNetwork.offline();
        OfflineModeManager.setManualOfflineMode(app, true);
        tapCard(destinations, "Market Street");
        latestDialog().findViewById(R.id.pickupTicketIssueButton).performClick();
        TestNetwork.online();
        OfflineModeManager.setManualOfflineMode(app, false);

        // An empty ticket queue means the offline sale was replayed and accepted.
        StandIn.waitUntil(() -> OfflineTicketStore.list(app).isEmpty());
        JSONObject trip = ana.data(ana.get("api/trips/active.php")).getJSONObject("trip");
        assertEquals(20.0, ana.data(ana.get("api/trips/remittance.php", "trip_id", trip.getString("id")))
                .getDouble("total_cash"), 0.001);
    }

    @Test
    public void salesFiguresCountASaleTheServerAlreadyHoldsOnce() throws Exception {
        StandIn.Caller ana = signedInAndClockedIn();
        connectedPrinter();
        // The trip is started on the server directly, so ticketing opens on a trip the server
        // already holds.
        int tripId = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .getJSONObject("trip").getInt("id");
        ActivityController<TicketingActivity> screen = Robolectric.buildActivity(TicketingActivity.class).setup();
        TicketingActivity ticketing = screen.get();
        RecyclerView destinations = ticketing.findViewById(R.id.pickerGrid);
        StandIn.waitUntil(() -> destinations.getAdapter().getItemCount() > 0);

        // A ₱20 sale saved offline; its replay reached the server, but the reply never came back.
        OfflineModeManager.setManualOfflineMode(app, true);
        tapCard(destinations, "Market Street");
        latestDialog().findViewById(R.id.pickupTicketIssueButton).performClick();
        JSONObject queued = OfflineTicketStore.list(app).get(0);
        // The test posts the queued sale itself with the same client_uuid and offline_sync flag,
        // as a replay would. The phone keeps its copy queued, as if the reply never arrived.
        ana.data(ana.post("api/tickets/issue.php", "client_uuid", queued.getString("client_uuid"),
                "trip_id", String.valueOf(tripId), "passenger_type_id", queued.getString("passenger_type_id"),
                "route_id", queued.getString("route_id"), "quantity", queued.getString("quantity"),
                "payment_method", "Cash", "boarding_type", "Terminal", "offline_sync", "1"));

        // Offline Mode off on a shaky signal (nothing syncs yet): the dispatch allowance reads the
        // server's tally, which already has the sale.
        OfflineModeManager.setManualOfflineMode(app, false);
        // The collection is ₱20 and not ₱40: the server's tally already includes the sale, and the
        // copy still queued on the phone is not added again.
        assertEquals("Limit ₱80.00 per trip  ·  Collection ₱20.00", dispatchAllowance(ticketing));

        // A steady signal: back on ticketing the sale syncs, still once on the server and on the phone.
        TestNetwork.online();
        // Pausing and resuming ticketing is what starts its sync here.
        screen.pause().resume();
        StandIn.waitUntil(() -> OfflineTicketStore.list(app).isEmpty());
        JSONObject server = ana.data(ana.get("api/trips/remittance.php", "trip_id", String.valueOf(tripId)));
        assertEquals(20.0, server.getDouble("total_cash"), 0.001);
        // One synced key shows that replaying the same client_uuid did not create a second record.
        assertEquals(1, server.getJSONArray("synced_keys").length());
        assertEquals("Limit ₱80.00 per trip  ·  Collection ₱20.00", dispatchAllowance(ticketing));
    }

    /** Opens the dispatch form from ticketing and reads its allowance line once the server's tally is in. */
    private static String dispatchAllowance(TicketingActivity ticketing) {
        ticketing.findViewById(R.id.dispatchButton).performClick();
        DispatchActivity form = Robolectric.buildActivity(DispatchActivity.class,
                shadowOf(ticketing).getNextStartedActivity()).setup().get();
        // The allowance is read only after its loading indicator hides, because the text is filled
        // in once the server's tally arrives.
        StandIn.waitUntil(() -> form.findViewById(R.id.availableLoading).getVisibility() == View.GONE);
        String text = ((TextView) form.findViewById(R.id.availableBreakdown)).getText().toString();
        // The form is closed so a later call can open a fresh one from the same ticketing screen.
        form.finish();
        return text;
    }

    @Test
    public void waitingAndFailedSalesAreCountedOnTheDashboardTicketingAndEndTrip() throws Exception {
        signedInAndClockedIn();
        connectedPrinter();
        startTripOffline();
        ActivityController<DashboardActivity> home = Robolectric.buildActivity(DashboardActivity.class).setup();
        // A sale of a passenger type the office has since removed waits with one sold here.
        OfflineTicketStore.enqueue(app, new JSONObject().put("client_uuid", "e1e2e3e4-0000-4000-8000-000000000009")
                .put("passenger_type_id", "99").put("manual_amount", "20").put("quantity", 1).put("trip_id", 0)
                .put("status", "PENDING").put("created_at", System.currentTimeMillis()));
        TicketingActivity ticketing = Robolectric.buildActivity(TicketingActivity.class).setup().get();
        tapCard(ticketing.findViewById(R.id.pickerGrid), "Market Street");
        latestDialog().findViewById(R.id.pickupTicketIssueButton).performClick();
        // Two waiting sales: the one queued by hand and the Market Street sale. The ticketing
        // banner uses one space after the dot, while the dashboard uses two.
        assertEquals("· 2", text(ticketing, R.id.offlineBannerDetail));
        ticketing.findViewById(R.id.endTripButton).performClick();
        assertTrue(find(latestDialog().getWindow().getDecorView(), "2 sales are waiting to sync") != null);
        // Pausing and resuming the dashboard makes it read the counters again.
        home.pause().resume();
        assertEquals("·  2 waiting to sync", text(home.get(), R.id.offlineBannerDetail));
        assertEquals("1 trip to sync", text(home.get(), R.id.offlineTripsSubtitle));

        // The network is back: the dashboard syncs; the server refuses the removed type's sale.
        TestNetwork.online();
        OfflineModeManager.setManualOfflineMode(app, false);
        StandIn.waitUntil(() -> "·  1 failed".equals(text(home.get(), R.id.offlineBannerDetail)));
        // The trip syncs even though one of its sales is refused.
        assertEquals("All offline trips are synced", text(home.get(), R.id.offlineTripsSubtitle));
        ticketing = Robolectric.buildActivity(TicketingActivity.class).setup().get();
        // `ticketing` is reassigned, so the lambda below needs an effectively final copy.
        TicketingActivity reopened = ticketing;
        StandIn.waitUntil(() -> "· 1 failed".equals(text(reopened, R.id.offlineBannerDetail)));
        reopened.findViewById(R.id.endTripButton).performClick();
        assertTrue(find(latestDialog().getWindow().getDecorView(), "1 sale failed to sync") != null);
        // The dialog reports the failed sale and also that nothing else is waiting.
        assertTrue(find(latestDialog().getWindow().getDecorView(), "Everything is synced") != null);
    }

    private static TestPrinter connectedPrinter() {
        TestPrinter printer = TestPrinter.paired();
        // Connects the shared ThermalPrinter instance and waits until it is connected, so later
        // prints go straight to the test printer.
        ThermalPrinter.getInstance(RuntimeEnvironment.getApplication()).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(RuntimeEnvironment.getApplication()).isConnected());
        return printer;
    }

    /**
     * Ana signed in and clocked in online, so the phone holds the terminals, stops and fares (the
     * copies the app keeps for offline work).
     */
    private StandIn.Caller signedInAndClockedIn() {
        StandIn.Caller ana = standIn.signInAna();
        // Clocks in with the PIN before warming, as the conductor would online.
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        OfflineCacheWarmer.warm(app);
        // Waits for exactly the copies that the offline Start Trip and ticketing screens read:
        // Northgate fares, route coverage and passenger types.
        StandIn.waitUntil(() -> OfflineMetaCache.readFaresForOrigin(app, "Northgate") != null
                && OfflineMetaCache.readRouteCoverage(app) != null && OfflineMetaCache.readPassengerTypes(app) != null);
        return ana;
    }

    /** With the signal gone and Offline Mode on, Start Trip saves a Northgate to Southgate trip on the phone. */
    private void startTripOffline() {
        TestNetwork.offline();
        // Both the network and manual Offline Mode are switched off, so Start Trip saves the trip
        // on the phone.
        OfflineModeManager.setManualOfflineMode(app, true);
        StartTripActivity start = Robolectric.buildActivity(StartTripActivity.class).setup().get();
        tapCard(start.findViewById(R.id.terminalGrid), "Northgate Terminal");
        tapCard(start.findViewById(R.id.coverageToGrid), "Southgate");
        start.findViewById(R.id.startTripSubmitButton).performClick();
        // The screen finishing shows that the submit was accepted.
        assertTrue(start.isFinishing());
    }

    private static Dialog latestDialog() {
        // Idling first lets a dialog shown by the last click be created before it is fetched.
        ShadowLooper.idleMainLooper();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Taps the card titled {@code title}, scrolling the grid to it. */
    private static void tapCard(RecyclerView grid, String title) {
        // Waits for the adapter to have items, since cards may load after the screen opens.
        StandIn.waitUntil(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() > 0);
        for (int i = 0; i < grid.getAdapter().getItemCount(); i++) {
            // RecyclerView only binds rows that are on screen. Each position is scrolled to and
            // the grid laid out at 1080 wide and up to 1920 high, so the row's views exist to be
            // searched.
            grid.scrollToPosition(i);
            grid.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
            grid.layout(0, 0, 1080, grid.getMeasuredHeight());
            View card = find(grid, title);
            if (card != null) {
                while (!(card.getParent() instanceof RecyclerView)) card = (View) card.getParent();
                card.performClick();
                ShadowLooper.idleMainLooper();
                return;
            }
        }
        // Reached only after every position has been laid out without a match.
        throw new AssertionError("No card " + title);
    }

    /** The first TextView under root showing exactly this text. */
    private static TextView find(View root, String text) {
        // A depth-first search in pre-order, on exact text. It returns null when no view matches.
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
