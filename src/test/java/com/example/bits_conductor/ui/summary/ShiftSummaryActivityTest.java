/*
 * Checks that the shift summary screen totals the cash of only the trips started today, and that
 * it prints that summary. The expected figure is worked out separately. The conductor's trip
 * history is fetched through a StandIn caller. For each trip whose started_at Formats.isToday
 * accepts, the remittance total_cash is added. The sum is then compared with the screen's total
 * and searched for in the text the paired TestPrinter receives. The printer is connected, and
 * confirmed connected, before the screen is built.
 */
package com.example.bits_conductor.ui.summary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.TokenStore;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class ShiftSummaryActivityTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void showsTodaysTripsAndPrintsTheSummary() {
        Application app = RuntimeEnvironment.getApplication();
        TestPrinter printer = TestPrinter.paired();
        // connect is followed by polling isConnected, so the test does not go on until the
        // connection is reported.
        ThermalPrinter.getInstance(app).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(app).isConnected());

        // Ana's seed history: one trip ended today, one yesterday.
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        // The activity below is built with no extras, so this stored session is all it has to
        // identify the conductor.
        TokenStore.save(app, ana.token, 101, "Ana Cruz", "");
        // Only page 1, with up to 30 entries, is read, so the expected total counts just the trips
        // on that page.
        JSONArray history = ana.data(ana.get("api/trips/history.php", "page", "1", "per_page", "30"))
                .optJSONArray("trips");
        double today = 0;
        int todayTrips = 0;
        for (int i = 0; i < history.length(); i++) {
            JSONObject trip = history.optJSONObject(i);
            // With one seeded trip today and one the day before, exactly one passes this filter,
            // which the assertion after the loop pins.
            if (Formats.isToday(trip.optString("started_at"))) {
                todayTrips++;
                // Each counted trip's remittance is fetched on its own and its total_cash is
                // summed into the expected figure.
                today += ana.data(ana.get("api/trips/remittance.php", "trip_id", trip.optString("id")))
                        .optDouble("total_cash");
            }
        }
        assertEquals(1, todayTrips);
        // The printed text is later searched for this plain number, while the screen's text is
        // compared with Formats.currency of the same value.
        String amount = Formats.number(today);

        ShiftSummaryActivity screen = Robolectric.buildActivity(ShiftSummaryActivity.class).setup().get();
        TextView total = screen.findViewById(R.id.totalCollectionText);
        // The summary fills in after setup returns, which is why the test waits for the print
        // button to be enabled before reading the total.
        StandIn.waitUntil(() -> screen.findViewById(R.id.confirmPrintButton).isEnabled());
        assertEquals(Formats.currency(today), total.getText().toString());
        // The count in the caption uses the singular form for one trip.
        assertEquals("Total collection · 1 trip this shift",
                ((TextView) screen.findViewById(R.id.totalCollectionCaption)).getText().toString());

        screen.findViewById(R.id.confirmPrintButton).performClick();
        // awaitReceived blocks until the header bytes arrive; the amount may come in later writes,
        // so the received text is polled separately.
        printer.awaitReceived("SHIFT SALES SUMMARY".getBytes(StandardCharsets.US_ASCII));
        StandIn.waitUntil(() -> printer.receivedText().contains(amount));
        // Printing leaves the summary screen open.
        assertFalse(screen.isFinishing());
    }
}
