/*
 * Shows one of three remittance lists for the conductor's trips and a total line above it. Each
 * tab tap runs setMode, which repaints the tabs and texts in applyModeChrome and then calls load.
 * The today modes fetch one status from the server. Last 7 Days merges both statuses from
 * RemittanceRepository and sorts them by end time. Each reply is filtered by Manila calendar days,
 * then rendered through the shared adapter. Replies are matched against loadSeq so that only the
 * newest request can update the views.
 */
package com.example.bits_conductor.ui.remittance;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.RemittanceRepository;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.util.Formats;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * One list for the remittance filters: Remitted today, Unremitted today and the last 7 days.
 * {@link #EXTRA_STATUS} preselects the matching tab; switching tabs reloads in place
 * rather than finishing and relaunching the screen.
 */
public class RemittanceListActivity extends BaseActivity {

    /**
     * Intent extra; only the exact value "remitted" selects the Remitted tab, as read in onCreate.
     */
    public static final String EXTRA_STATUS = "extra_status";

    private enum Mode { REMITTED, UNREMITTED, LAST_7_DAYS }

    private TextView titleText;
    private TextView totalText;
    private TextView emptyText;
    private View progress;
    private RecyclerView recyclerView;
    private MaterialButton tabRemitted;
    private MaterialButton tabUnremitted;
    private MaterialButton tabLast7Days;
    private RemittanceListAdapter adapter;
    private Mode mode;
    /** Counts loads, so a reply for an earlier tab is dropped once another tab was chosen. */
    private int loadSeq;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remittance_list);

        // Any other extra value, or none at all, opens Unremitted, so Last 7 Days is reached only
        // by tapping its tab.
        mode = "remitted".equals(getIntent().getStringExtra(EXTRA_STATUS))
                ? Mode.REMITTED : Mode.UNREMITTED;

        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        titleText = findViewById(R.id.remittanceListTitle);
        totalText = findViewById(R.id.remittanceListTotalText);
        recyclerView = findViewById(R.id.remittanceRecyclerView);
        emptyText = findViewById(R.id.remittanceListEmptyText);
        progress = findViewById(R.id.remittanceListProgress);
        tabRemitted = findViewById(R.id.remittanceTabRemitted);
        tabUnremitted = findViewById(R.id.remittanceTabUnremitted);
        tabLast7Days = findViewById(R.id.remittanceTabLast7Days);

        tabRemitted.setOnClickListener(v -> setMode(Mode.REMITTED));
        tabUnremitted.setOnClickListener(v -> setMode(Mode.UNREMITTED));
        tabLast7Days.setOnClickListener(v -> setMode(Mode.LAST_7_DAYS));

        // The adapter reports the tapped row's "id" field, and openTrip opens that trip.
        adapter = new RemittanceListAdapter(this::openTrip);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        // The chrome is set before the first load, so the title and highlighted tab are right
        // while the spinner shows.
        applyModeChrome();
        load();
    }

    private void setMode(Mode next) {
        // Tapping the tab that is already selected does nothing and does not reload.
        if (mode == next) return;
        mode = next;
        applyModeChrome();
        load();
    }

    private void applyModeChrome() {
        highlightTab(tabRemitted, mode == Mode.REMITTED);
        highlightTab(tabUnremitted, mode == Mode.UNREMITTED);
        highlightTab(tabLast7Days, mode == Mode.LAST_7_DAYS);
        switch (mode) {
            case REMITTED:
                titleText.setText("Remitted Today");
                emptyText.setText("No approved remittances yet today.");
                break;
            case UNREMITTED:
                titleText.setText("Unremitted Today");
                emptyText.setText("Nothing pending today — every declared remittance has been approved.");
                break;
            case LAST_7_DAYS:
                titleText.setText("Last 7 Days");
                emptyText.setText("No trips with a remittance in the last 7 days.");
                break;
        }
    }

    /**
     * The selected tab gets an accent fill and on-accent text. The others get a transparent fill
     * and accent text, so exactly one tab looks active.
     */
    private void highlightTab(MaterialButton tab, boolean selected) {
        tab.setBackgroundTintList(ColorStateList.valueOf(getColor(
                selected ? R.color.bits_accent : android.R.color.transparent)));
        tab.setTextColor(getColor(
                selected ? R.color.bits_on_accent : R.color.bits_accent_text));
    }

    private void openTrip(int tripId) {
        Intent intent = new Intent(this, RemittanceActivity.class);
        // The trip id travels under the "extra_trip_id" key.
        intent.putExtra("extra_trip_id", tripId);
        startActivity(intent);
    }

    private void load() {
        // The value is incremented before the request and captured by the callback. If the user
        // taps Remitted (seq 2) and then Last 7 Days (seq 3), the reply for 2 is ignored, and the
        // spinner stays until reply 3 arrives.
        int seq = ++loadSeq;
        progress.setVisibility(View.VISIBLE);
        emptyText.setVisibility(View.GONE);

        if (mode == Mode.LAST_7_DAYS) {
            // Both statuses are fetched together because this tab mixes approved and pending
            // trips.
            RemittanceRepository.loadBothStatuses(this, (remitted, unremitted) -> {
                if (seq != loadSeq) return;
                progress.setVisibility(View.GONE);
                List<JSONObject> rows = new ArrayList<>();
                addWithinDays(rows, remitted, 7);
                addWithinDays(rows, unremitted, 7);
                // Rows are sorted newest first, since b's end time is compared before a's. Rows
                // from the two lists are interleaved by when the trip ended.
                Collections.sort(rows, (a, b) -> Long.compare(
                        Formats.toMillis(b.optString("ended_at", "")),
                        Formats.toMillis(a.optString("ended_at", ""))));
                render(toArray(rows));
            });
            return;
        }

        // LAST_7_DAYS has already returned above, so only the two today modes reach here.
        String status = mode == Mode.REMITTED ? "remitted" : "unremitted";
        Map<String, String> params = new HashMap<>();
        params.put("status", status);
        ApiClient.get(this, "api/trips/remittanceList.php", params, result -> {
            if (seq != loadSeq) return;
            progress.setVisibility(View.GONE);
            // On failure the list is emptied and a banner is shown, with the server message or a
            // fallback.
            if (!result.success || result.data == null) {
                // emptyText was hidden at the start of load and stays hidden. A failed load
                // therefore shows the banner and a blank total, not the mode's empty message.
                adapter.setTrips(new JSONArray());
                totalText.setText("");
                String message = result.message != null && !result.message.isEmpty()
                        ? result.message : "Couldn't load this list.";
                StatusBanner.makeText(this, message, Toast.LENGTH_SHORT).show();
                return;
            }
            // Today only (Manila calendar day).
            List<JSONObject> rows = new ArrayList<>();
            // A null or missing "trips" array is tolerated by addWithinDays and renders as an
            // empty list.
            addWithinDays(rows, result.data.optJSONArray("trips"), 1);
            render(toArray(rows));
        });
    }

    private void render(JSONArray trips) {
        adapter.setTrips(trips);
        // The adapter is checked after setTrips, so a list made only of non-object entries still
        // counts as empty.
        emptyText.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        totalText.setText(adapter.isEmpty() ? "" : totalLabel(trips));
    }

    private String totalLabel(JSONArray trips) {
        // Here rows are split by approval. A row with 100 and an approval time, plus a row with 50
        // and no approval, gives Remitted 100 and Pending 50.
        if (mode == Mode.LAST_7_DAYS) {
            double remitted = 0d;
            double pending = 0d;
            for (int i = 0; i < trips.length(); i++) {
                JSONObject row = trips.optJSONObject(i);
                if (row == null) continue;
                // A missing amount counts as 0 toward either sum.
                double amount = row.optDouble("remitted_amount", 0);
                if (row.isNull("remittance_approved_at")) pending += amount;
                else remitted += amount;
            }
            return "Remitted: " + Formats.currency(remitted)
                    + " · Pending: " + Formats.currency(pending);
        }
        // The today lists are sent already split by status, so every row is summed and only the
        // label depends on the mode.
        double total = 0d;
        for (int i = 0; i < trips.length(); i++) {
            JSONObject row = trips.optJSONObject(i);
            if (row != null) total += row.optDouble("remitted_amount", 0);
        }
        return (mode == Mode.REMITTED ? "Total approved today: " : "Total pending today: ")
                + Formats.currency(total);
    }

    /**
     * Matching rows are appended to out in source order. The list is shared across calls, so
     * calling this twice merges two sources before sorting.
     */
    private void addWithinDays(List<JSONObject> out, JSONArray source, int days) {
        if (source == null) return;
        for (int i = 0; i < source.length(); i++) {
            JSONObject row = source.optJSONObject(i);
            // Entries that are not JSON objects are skipped.
            if (row == null) continue;
            if (Formats.isWithinLastManilaDays(row.optString("ended_at", ""), days)) {
                out.add(row);
            }
        }
    }

    /**
     * Both render and the adapter take a JSONArray, so the filtered list is wrapped back into one.
     */
    private JSONArray toArray(List<JSONObject> rows) {
        JSONArray array = new JSONArray();
        for (JSONObject row : rows) array.put(row);
        return array;
    }
}
