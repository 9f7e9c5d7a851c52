package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.util.TicketingSettingsStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KeypadSaleTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Runs before every test, because every test here drives the basic* views of the screen.
     */
    @Before
    public void basicViaPickup() {
        TicketingSettingsStore.setViaPickupMode(ctx, TicketingSettingsStore.VIA_PICKUP_MODE_BASIC);
    }

    @Test
    public void keyedFareIsMatchedToItsDestinationIssuedAndPrinted() {
        OnTrip trip = OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        // Digits are keyed only after the conductor fare matrix is cached, so the refusal below is
        // checked with the matrix present.
        StandIn.waitUntil(() -> OfflineMetaCache.readConductorFares(ctx) != null);
        TextView error = screen.findViewById(R.id.basicErrorText);

        // Keys 1 then 7 to give ₱17.00. Print is refused because no Regular fare in the matrix is
        // 17, and the message shows the amount with centavos.
        key(screen, "1", "7");
        screen.findViewById(R.id.basicPrintButton).performClick();
        assertEquals("₱17.00 is not a Regular fare in your assigned fare matrix.", error.getText().toString());

        // A long press on backspace clears the whole entry. Keying 2 then 0 therefore gives ₱20.00
        // rather than 1720, as the sale total below confirms.
        screen.findViewById(R.id.basicFareBackspaceButton).performLongClick();
        key(screen, "2", "0");
        screen.findViewById(R.id.basicPrintButton).performClick();
        // ₱20 is the Plaza to Old Bridge fare, so the keyed amount alone is enough to print a
        // ticket for that route.
        StandIn.waitUntil(() -> trip.printer.receivedText().contains("PLAZA TO OLD BRIDGE"));
        JSONObject sale = trip.ana.data(trip.ana.post("api/tickets/voidable.php")).optJSONArray("sales").optJSONObject(0);
        assertEquals(20.0, sale.optDouble("total_fare"), 0.001);
        // After a successful print the fare display is reset to ₱0.00, ready for the next keyed
        // amount.
        assertEquals("₱0.00", ((TextView) screen.findViewById(R.id.basicFareDisplay)).getText().toString());
    }

    @Test
    public void discountedFareOfferedOnAChipIsAccepted() {
        OnTrip trip = OnTrip.start(standIn, false);
        OnTrip.open().finish();
        // Waiting for both cached lists means the test's own fares are written after the download
        // has finished, not before it.
        StandIn.waitUntil(() -> OfflineMetaCache.readFaresForOrigin(ctx, "Southgate") != null
                && OfflineMetaCache.readConductorFares(ctx) != null);
        // A fare matrix whose discounted fare has centavos: ₱27, ₱21.60 for discounted types.
        JSONArray fares = new JSONArray().put(new JSONObject(java.util.Map.of("route_id", 29,
                "origin", "Plaza", "destination", "Hillcrest", "amount", 27, "discounted_amount", 21.6)));
        // The same one-row array serves as both Plaza's fares and the conductor matrix, so both
        // lookups see 27 and 21.6.
        OfflineMetaCache.saveFaresForOrigin(ctx, "Plaza", fares);
        OfflineMetaCache.saveConductorFares(ctx, fares);
        // Offline mode is set before reopening, so the sale below is queued on the phone, which
        // the pending count checks.
        OfflineModeManager.setManualOfflineMode(ctx, true);

        TicketingActivity screen = OnTrip.open();
        // Student takes the discounted fare: 21.60 is offered on the chip as ₱22, and printing
        // must still be accepted.
        printFromChip(screen, "Student", "₱22\nHillcrest");
        StandIn.waitUntil(() -> trip.printer.receivedText().contains("PLAZA TO HILLCREST"));
        assertEquals(1, OfflineTicketStore.countPendingForTrip(ctx, trip.tripId));
    }

    @Test
    public void articleAmountOfferedOnAChipIsAccepted() throws Exception {
        OnTrip trip = OnTrip.start(standIn, false);
        OnTrip.open().finish();
        StandIn.waitUntil(() -> OfflineMetaCache.readFaresForOrigin(ctx, "Southgate") != null);
        // A Baggage article with centavos: the Medium box at ₱34.50, offered as ₱35.
        JSONArray types = OfflineMetaCache.readPassengerTypes(ctx);
        // The cached array is changed in place and saved back, so the reopened screen offers the
        // article at 34.50.
        types.optJSONObject(4).optJSONArray("articles").optJSONObject(1).put("amount", 34.5);
        OfflineMetaCache.savePassengerTypes(ctx, types);
        OfflineModeManager.setManualOfflineMode(ctx, true);

        TicketingActivity screen = OnTrip.open();
        // ₱34.50 appears on the chip as ₱35. One pending ticket for the trip shows the sale was
        // queued offline.
        printFromChip(screen, "Baggage", "₱35\nMedium box");
        assertEquals(1, OfflineTicketStore.countPendingForTrip(ctx, trip.tripId));
    }

    /** Picks the passenger type, taps its suggestion chip and prints: the sale is not refused. */
    private static void printFromChip(TicketingActivity screen, String type, String chip) {
        withText(screen.findViewById(R.id.basicPassengerTypeGrid), type).performClick();
        // The chips appear only after the type is tapped, so the lookup waits for them. The match
        // is on exact text, including the newline between amount and title.
        StandIn.waitUntil(() -> withText(screen.findViewById(R.id.basicFareSuggestions), chip) != null);
        withText(screen.findViewById(R.id.basicFareSuggestions), chip).performClick();
        screen.findViewById(R.id.basicPrintButton).performClick();
        // A hidden error label is the only sign of acceptance checked here. Callers confirm
        // printing or queueing themselves.
        assertEquals(View.GONE, screen.findViewById(R.id.basicErrorText).getVisibility());
    }

    /**
     * Each digit is found by its button text inside the keypad and clicked in the given order.
     */
    private static void key(TicketingActivity screen, String... digits) {
        for (String digit : digits) withText(screen.findViewById(R.id.basicKeypad), digit).performClick();
    }
}
