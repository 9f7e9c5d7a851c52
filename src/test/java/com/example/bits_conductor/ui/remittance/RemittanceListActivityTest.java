/*
 * Checks the remittance list's three tabs against totals read back from the server. The test
 * clocks in, then starts and ends one trip with ₱20 remitted. It reads the approved and pending
 * lists from remittanceList.php, opens the screen on the Remitted tab, and switches to Unremitted
 * and then Last 7 Days. At each step it compares the rows, badges, title and total with those
 * numbers. An adapter observer checks that a late reply from an abandoned tab never fills the
 * list, and tapping the first weekly row must open that trip's report.
 */
package com.example.bits_conductor.ui.remittance;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.TokenStore;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RemittanceListActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    /**
     * Ana's seed: today's trip remitted and approved, yesterday's awaiting approval; she then ends
     * a trip of her own with ₱20 remitted.
     */
    @Test
    public void tabsListTodaysAndTheWeeksRemittancesWithTotalsAndOpenTheReport() throws InterruptedException {
        // Unlike signInAna, this builds the conductor caller directly and writes its token and
        // role into TokenStore by hand, so the activity's own requests run as this conductor.
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        TokenStore.save(ctx, ana.token, 101, "Ana Cruz", "ana@example.com");
        TokenStore.saveRole(ctx, TokenStore.ROLE_CONDUCTOR);
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        int tripId = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .optJSONObject("trip").optInt("id");
        ana.data(ana.post("api/trips/end.php", "remitted_amount", "20.0"));
        JSONArray approved = ana.data(ana.get("api/trips/remittanceList.php", "status", "remitted")).optJSONArray("trips");
        JSONArray pending = ana.data(ana.get("api/trips/remittanceList.php", "status", "unremitted")).optJSONArray("trips");
        double approvedToday = approved.optJSONObject(0).optDouble("remitted_amount");
        // Index 1 is yesterday's pending trip, because index 0 is the trip just ended, which is
        // listed first.
        double pendingYesterday = pending.optJSONObject(1).optDouble("remitted_amount");

        Intent intent = new Intent(ctx, RemittanceListActivity.class).putExtra("extra_status", "remitted");
        RemittanceListActivity screen = Robolectric.buildActivity(RemittanceListActivity.class, intent).setup().get();
        RecyclerView list = screen.findViewById(R.id.remittanceRecyclerView);
        TextView title = screen.findViewById(R.id.remittanceListTitle);
        TextView total = screen.findViewById(R.id.remittanceListTotalText);

        // Only today's approved trip is listed under Remitted.
        StandIn.waitUntil(() -> list.getChildCount() == 1);
        assertEquals("Remitted Today", title.getText().toString());
        assertEquals("REMITTED", badge(list, 0));
        assertEquals("Total approved today: " + Formats.currency(approvedToday), total.getText().toString());

        screen.findViewById(R.id.remittanceTabUnremitted).performClick();
        // The null check comes first, since badge returns null until a row has been laid out.
        StandIn.waitUntil(() -> badge(list, 0) != null && badge(list, 0).equals("AWAITING RECEIPT"));
        assertEquals(1, list.getChildCount());
        assertEquals("Unremitted Today", title.getText().toString());
        // The only trip pending today is the one just ended, so the total is its ₱20.00.
        assertEquals("Total pending today: ₱20.00", total.getText().toString());

        // Remitted is tapped and left for the week before its reply is shown: only the week is listed.
        screen.findViewById(R.id.remittanceTabRemitted).performClick();
        // The pause gives the Remitted request time to answer before the week tab is tapped, so
        // that reply is waiting when the week's reply arrives.
        Thread.sleep(500);
        List<Integer> listed = new ArrayList<>();
        // Each onChanged records the adapter's item count; a Remitted reply that got applied would
        // add an entry besides the 3.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override public void onChanged() { listed.add(list.getAdapter().getItemCount()); }
        });
        screen.findViewById(R.id.remittanceTabLast7Days).performClick();
        StandIn.waitUntil(() -> list.getAdapter().getItemCount() == 3);
        assertEquals(List.of(3), listed);
        // The week's pending total adds the ₱20 of the trip just ended to yesterday's pending
        // amount.
        assertEquals("Remitted: " + Formats.currency(approvedToday)
                + " · Pending: " + Formats.currency(20 + pendingYesterday), total.getText().toString());

        // Newest first: the trip just ended heads the week.
        list.getChildAt(0).performClick();
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(RemittanceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(tripId, next.getIntExtra("extra_trip_id", -1));
    }

    /**
     * Returns null while the row is not yet laid out, so waitUntil can poll before the adapter has
     * data.
     */
    private static String badge(RecyclerView list, int row) {
        if (list.getChildCount() <= row) return null;
        return ((TextView) list.getChildAt(row).findViewById(R.id.itemStatusBadge)).getText().toString();
    }
}
