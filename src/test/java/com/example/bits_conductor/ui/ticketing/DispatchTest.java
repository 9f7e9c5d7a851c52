/*
 * Tests the dispatch form opened from ticketing, which pays cash out against a per-trip cap. Each
 * test first sells one four-passenger cash ticket to Southgate, opens the form through openForm,
 * fills it, and hands the result back with returnResult. The first test checks the cap, saved
 * locations with Undo, the field errors, the printed receipt and that the next form remembers the
 * location. The second queues a dispatch offline and replays it with OfflineSync, first against a
 * local server that always answers 503 and then against the normal server.
 */
package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.dialogView;
import static com.example.bits_conductor.ui.ticketing.OnTrip.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineDispatchStore;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineSync;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.util.ServerConfig;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputLayout;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DispatchTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void dispatchWithinTheCapIsRecordedAndPrinted() {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = sellFourToSouthgate(trip);
        DispatchActivity form = openForm(screen);
        TextView available = form.findViewById(R.id.availableText);
        // The available amount loads after setup, so the test waits for the loading view to hide
        // before reading it.
        StandIn.waitUntil(() -> form.findViewById(R.id.availableLoading).getVisibility() == View.GONE);
        // With ₱120 sold, the form offers ₱80.00.
        assertEquals("₱80.00", available.getText().toString());

        // A saved location is kept, deleted, and brought back with Undo.
        form.findViewById(R.id.addPresetButton).performClick();
        ((TextView) form.findViewById(R.id.addPresetInput)).setText("Gate 2");
        form.findViewById(R.id.savePresetButton).performClick();
        ChipGroup presets = form.findViewById(R.id.presetLocations);
        ((Chip) withText(presets, "Gate 2")).performCloseIconClick();
        assertNull(withText(presets, "Gate 2"));
        // Idling lets the Undo action appear before it is looked up in the window.
        ShadowLooper.idleMainLooper();
        withText(form.getWindow().getDecorView(), "Undo").performClick();
        assertNotNull(withText(presets, "Gate 2"));

        TextView location = form.findViewById(R.id.locationInput);
        TextView amount = form.findViewById(R.id.amountInput);
        // 90 is over the ₱80.00 left, so the error names the limit and the amount left, and
        // Confirm is disabled.
        amount.setText("90");
        assertEquals("Limit is ₱80.00 per trip — only ₱80.00 left.",
                ((TextInputLayout) form.findViewById(R.id.amountField)).getError().toString());
        assertFalse(form.findViewById(R.id.confirmButton).isEnabled());
        // A one-letter location with a valid 25 still fails with the location error, so a single
        // character is not enough.
        location.setText("G");
        amount.setText("25");
        form.findViewById(R.id.confirmButton).performClick();
        assertEquals("Enter the location name.",
                ((TextInputLayout) form.findViewById(R.id.locationField)).getError().toString());

        location.setText("Gate 2");
        form.findViewById(R.id.confirmButton).performClick();
        returnResult(screen, form);

        StandIn.waitUntil(() -> trip.printer.receivedText().contains("DISPATCH RECEIPT"));
        assertTrue(trip.printer.receivedText().contains("Gate 2"));
        JSONObject totals = trip.ana.data(trip.ana.get("api/trips/remittance.php", "trip_id", "" + trip.tripId));
        // The server now records 25.0 dispatched on the trip.
        assertEquals(25.0, totals.optDouble("total_dispatch"), 0.001);

        // The next form starts from the location just used, with ₱55 left under the cap.
        DispatchActivity next = openForm(screen);
        assertEquals("Gate 2", ((TextView) next.findViewById(R.id.locationInput)).getText().toString());
        // The amount left is refetched, so the test waits for ₱80.00 − ₱25.00 = ₱55.00.
        StandIn.waitUntil(() -> "₱55.00".equals(((TextView) next.findViewById(R.id.availableText)).getText().toString()));
    }

    @Test
    public void offlineDispatchIsQueuedPrintedUnderItsPendingNumberAndSentOnceTheServerTakesIt() throws IOException {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = sellFourToSouthgate(trip);
        OfflineModeManager.setManualOfflineMode(ctx, true);
        DispatchActivity form = openForm(screen);
        // While offline the form shows its offline notice.
        assertEquals(View.VISIBLE, form.findViewById(R.id.offlineNotice).getVisibility());
        ((TextView) form.findViewById(R.id.locationInput)).setText("Gate 2");
        ((TextView) form.findViewById(R.id.amountInput)).setText("10");
        form.findViewById(R.id.confirmButton).performClick();
        returnResult(screen, form);

        // The queued dispatch prints under a DSP-PEND- number.
        StandIn.waitUntil(() -> trip.printer.receivedText().contains("DSP-PEND-"));
        assertEquals(1, OfflineDispatchStore.countPending(ctx));
        // Nothing has reached the server yet: one entry is queued and the server total is 0.0.
        assertEquals(0.0, trip.ana.data(trip.ana.get("api/trips/remittance.php", "trip_id", "" + trip.tripId))
                .optDouble("total_dispatch"), 0.001);

        // The first replay meets a server that is briefly unavailable (HTTP 503); the next one sends it.
        HttpServer busy = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every request gets 503 with no body (length -1). Port 0 lets the system pick a free
        // port, and the base URL is then pointed at it.
        busy.createContext("/", exchange -> { exchange.sendResponseHeaders(503, -1); exchange.close(); });
        busy.start();
        ServerConfig.saveResolvedBaseUrl(ctx, "http://127.0.0.1:" + busy.getAddress().getPort() + "/");
        TestNetwork.online();
        OfflineModeManager.setManualOfflineMode(ctx, false);
        syncOnce();
        busy.stop(0);
        // A 503 must leave the dispatch queued, so the count stays at 1 after that pass.
        assertEquals(1, OfflineDispatchStore.countPending(ctx));
        // Pointing the base URL back at standIn's server makes the second pass send it: the count
        // drops to 0 and the server records 10.0.
        ServerConfig.saveResolvedBaseUrl(ctx, standIn.baseUrl());
        syncOnce();
        assertEquals(0, OfflineDispatchStore.countPending(ctx));
        assertEquals(10.0, trip.ana.data(trip.ana.get("api/trips/remittance.php", "trip_id", "" + trip.tripId))
                .optDouble("total_dispatch"), 0.001);
    }

    private void syncOnce() {
        // A one-element array holds the flag, because the lambda may only capture effectively
        // final variables.
        boolean[] done = {false};
        OfflineSync.run(ctx, () -> done[0] = true);
        // Waiting for the callback makes each pass finish before the caller checks the queue.
        StandIn.waitUntil(() -> done[0]);
    }

    /** Ticketing on the road from Plaza, with one cash ticket for four to Southgate (₱120). */
    private static TicketingActivity sellFourToSouthgate(OnTrip trip) {
        TicketingActivity screen = OnTrip.open();
        OnTrip.tapDestination(screen, "Southgate");
        View sheet = dialogView();
        // Three taps on plus, from the starting quantity, give the four passengers.
        for (int i = 0; i < 3; i++) sheet.findViewById(R.id.pickupTicketQtyPlusButton).performClick();
        sheet.findViewById(R.id.pickupTicketIssueButton).performClick();
        StandIn.waitUntil(() -> trip.printer.receivedText().contains("PLAZA TO SOUTHGATE"));
        return screen;
    }

    /** Taps Dispatch on ticketing and starts the form it asks for. */
    private static DispatchActivity openForm(TicketingActivity screen) {
        screen.findViewById(R.id.dispatchButton).performClick();
        // The intent is peeked and not taken, so returnResult can later take the same request with
        // getNextStartedActivityForResult.
        Intent intent = shadowOf(screen).peekNextStartedActivityForResult().intent;
        assertEquals(DispatchActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(DispatchActivity.class, intent).setup().get();
    }

    /** Hands the finished form's result back to ticketing, as the system would. */
    private static void returnResult(TicketingActivity screen, DispatchActivity form) {
        // The sheet slides away before the form finishes.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertTrue(form.isFinishing());
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // The form's result intent is delivered as RESULT_OK under the original request.
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, shadowOf(form).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
