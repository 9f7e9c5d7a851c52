/*
 * Lets the user pick a starting terminal and then one of that terminal's coverage rows, then
 * starts the trip. load fetches the terminals and then the coverage, one request inside the other,
 * and apply fills the shared lists and the terminal grid. Picking a terminal clears the coverage
 * choice and rebuilds the second grid through renderCoverage. onSelectionChanged keeps the route
 * preview, the error line and the submit button in step with the two picks and the submitting
 * flag. submit checks OfflineModeManager.isOnline at tap time, so the mode at that moment decides
 * between the server request and a queued offline start.
 */
package com.example.bits_conductor.ui.trip;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.PickCardAdapter;
import com.example.bits_conductor.ui.common.PickItem;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Starts a trip for the sign-in bus and driver (TokenStore) from a chosen terminal and coverage
 * (api/meta/terminals.php + api/meta/routeCoverage.php, read from OfflineMetaCache while offline).
 *
 * Online the trip is created with api/trips/start.php. With Offline Mode on it is queued on this
 * phone (PendingTripStore) and TripSyncer replays it later; at most
 * {@link PendingTripStore#MAX_UNSYNCED_TRIPS} trips may wait unsynced. A terminal whose
 * boarding_mode is Pickup starts the trip already on the road (boarding=Pickup).
 *
 * The dashboard shows the new trip when it reloads in onResume, so no result is set.
 */
public class StartTripActivity extends BaseActivity {

    private TextView coverageToEmptyText;
    private RecyclerView coverageToGrid;
    private TextView routeFromText;
    private TextView routeToText;
    private TextView startTripErrorText;
    private MaterialButton startTripSubmitButton;
    private PickCardAdapter terminalAdapter;
    private PickCardAdapter coverageAdapter;

    /**
     * These hold every loaded row. The terminal grid's adapter positions index terminals directly,
     * so the list must only change together with terminalAdapter.setItems, as apply does.
     */
    private final List<JSONObject> terminals = new ArrayList<>();
    private final List<JSONObject> coverage = new ArrayList<>();
    /** The coverage rows of the chosen terminal, in the order the grid shows them. */
    private final List<JSONObject> terminalCoverage = new ArrayList<>();
    /**
     * Null means nothing is picked yet; both must be set before submit does anything.
     */
    private JSONObject selectedTerminal;
    private JSONObject selectedCoverage;
    /** True while the start request is in flight; blocks a second tap. */
    private boolean submitting = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start_trip);

        coverageToEmptyText = findViewById(R.id.coverageToEmptyText);
        coverageToGrid = findViewById(R.id.coverageToGrid);
        routeFromText = findViewById(R.id.routeFromText);
        routeToText = findViewById(R.id.routeToText);
        startTripErrorText = findViewById(R.id.startTripErrorText);
        startTripSubmitButton = findViewById(R.id.startTripSubmitButton);

        ((TextView) findViewById(R.id.assignedBusText)).setText(
                orDash(TokenStore.getLoginBusNumber(this)));
        ((TextView) findViewById(R.id.tripDriverText)).setText(
                orDash(TokenStore.getLoginDriverName(this)));

        // Both grids share the same column count, read from resources.
        int span = getResources().getInteger(R.integer.destination_grid_span);
        // Adapter positions match the lists the cards were built from.
        terminalAdapter = new PickCardAdapter((item, position) -> onTerminalPicked(terminals.get(position)));
        RecyclerView terminalGrid = findViewById(R.id.terminalGrid);
        terminalGrid.setLayoutManager(new GridLayoutManager(this, span));
        terminalGrid.setAdapter(terminalAdapter);
        coverageAdapter = new PickCardAdapter((item, position) -> {
            // The position indexes terminalCoverage, which renderCoverage rebuilds in the same
            // pass as the adapter items, so the two stay aligned.
            selectedCoverage = terminalCoverage.get(position);
            onSelectionChanged();
        });
        coverageToGrid.setLayoutManager(new GridLayoutManager(this, span));
        coverageToGrid.setAdapter(coverageAdapter);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        startTripSubmitButton.setOnClickListener(v -> submit());

        // Renders before anything loads, so the screen shows the "Choose the starting terminal
        // first." prompt and a disabled button until the user picks.
        renderCoverage();
        onSelectionChanged();
        load();
    }

    @Override
    protected String offlineBannerText() {
        return "OFFLINE — the trip saves on this phone";
    }

    /**
     * Re-running onSelectionChanged relabels the button between "Start Trip" and "Start Trip
     * Offline" whenever the mode changes.
     */
    @Override
    protected void onOfflineBannerChanged(boolean online) {
        // Also runs from setContentView, before the button is looked up.
        if (startTripSubmitButton != null) onSelectionChanged();
    }

    /**
     * Online the lists come from the server and refresh the offline copies; with no reply at all
     * the saved copies are used, as they are with Offline Mode on.
     */
    private void load() {
        // With Offline Mode on, no request is sent and the cached copies fill the screen at once.
        if (!OfflineModeManager.isOnline()) {
            apply(OfflineMetaCache.readTerminals(this), OfflineMetaCache.readRouteCoverage(this));
            return;
        }
        // The coverage request starts only from inside the terminals reply, so apply runs once,
        // with both lists ready.
        ApiClient.get(this, "api/meta/terminals.php", null, t -> {
            JSONArray terminalRows = t.success && t.data != null ? t.data.optJSONArray("terminals") : null;
            // Only an unreachable server (httpStatus 0) falls back to the cache. A server error or
            // a reply without the array leaves null, which apply turns into an empty grid and the
            // load error.
            if (terminalRows != null) OfflineMetaCache.saveTerminals(this, terminalRows);
            else if (t.httpStatus == 0) terminalRows = OfflineMetaCache.readTerminals(this);
            final JSONArray loadedTerminals = terminalRows;
            ApiClient.get(this, "api/meta/routeCoverage.php", null, c -> {
                // Stops if the screen closed while the requests ran, so a finishing activity's
                // views are left alone.
                if (isFinishing()) return;
                JSONArray coverageRows = c.success && c.data != null ? c.data.optJSONArray("coverage") : null;
                if (coverageRows != null) OfflineMetaCache.saveRouteCoverage(this, coverageRows);
                else if (c.httpStatus == 0) coverageRows = OfflineMetaCache.readRouteCoverage(this);
                apply(loadedTerminals, coverageRows);
            });
        });
    }

    private void apply(JSONArray terminalRows, JSONArray coverageRows) {
        // Clearing first makes a repeated load replace the rows instead of adding duplicates; null
        // arrays and non-object entries are skipped.
        terminals.clear();
        coverage.clear();
        for (int i = 0; terminalRows != null && i < terminalRows.length(); i++) {
            JSONObject row = terminalRows.optJSONObject(i);
            if (row != null) terminals.add(row);
        }
        for (int i = 0; coverageRows != null && i < coverageRows.length(); i++) {
            JSONObject row = coverageRows.optJSONObject(i);
            if (row != null) coverage.add(row);
        }
        List<PickItem> items = new ArrayList<>();
        for (JSONObject terminal : terminals) {
            String name = terminal.optString("name");
            // The terminal name is both the card key and the label, and Pickup terminals carry a
            // "Via Pick-up" note.
            items.add(new PickItem(name, name, isPickup(terminal) ? "Via Pick-up" : null));
        }
        terminalAdapter.setItems(items);
        // Online, an empty list means the server gave nothing usable; offline, it means nothing
        // was ever cached.
        if (terminals.isEmpty()) {
            showError(OfflineModeManager.isOnline()
                    ? "Couldn't load the terminals. Go back and try again."
                    : "No terminals are saved on this phone yet. Turn Offline Mode off once to download them.");
        }
    }

    private void onTerminalPicked(JSONObject terminal) {
        selectedTerminal = terminal;
        // Clearing the coverage choice keeps a route picked under one terminal from being
        // submitted with another.
        selectedCoverage = null;
        renderCoverage();
        onSelectionChanged();
    }

    /** The "Going to" cards: the coverage rows that start at the chosen terminal. */
    private void renderCoverage() {
        terminalCoverage.clear();
        List<PickItem> items = new ArrayList<>();
        String terminalName = selectedTerminal != null ? selectedTerminal.optString("name") : null;
        for (JSONObject row : coverage) {
            // Rows match on the terminal's name text. With no terminal chosen, the name is null
            // and equals(null) is false, so no row matches.
            if (!row.optString("terminal").equals(terminalName)) continue;
            terminalCoverage.add(row);
            // The card key is the coverage id as text, and a row without an id gives "0".
            items.add(new PickItem(String.valueOf(row.optInt("id")), row.optString("coverage_destination"),
                    "From " + row.optString("coverage_origin")));
        }
        coverageAdapter.setItems(items);
        coverageToGrid.setVisibility(items.isEmpty() ? View.GONE : View.VISIBLE);
        coverageToEmptyText.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
        // Both texts are always set, but the text shows only while the list is empty; which one
        // appears depends on whether a terminal is chosen.
        coverageToEmptyText.setText(selectedTerminal == null
                ? "Choose the starting terminal first."
                : "No route coverage is set up for this terminal.");
    }

    private void onSelectionChanged() {
        // Every selection or mode change hides the last error.
        startTripErrorText.setVisibility(View.GONE);
        routeFromText.setText(selectedCoverage != null
                ? selectedCoverage.optString("coverage_origin") : "—");
        routeToText.setText(selectedCoverage != null
                ? selectedCoverage.optString("coverage_destination") : "—");
        // Enabled only when idle and with both picks made. For example, a terminal with no
        // coverage chosen yet leaves the button disabled.
        startTripSubmitButton.setEnabled(!submitting && selectedTerminal != null && selectedCoverage != null);
        startTripSubmitButton.setText(submitting ? "Starting…"
                : OfflineModeManager.isOnline() ? "Start Trip" : "Start Trip Offline");
    }

    private void submit() {
        // Repeats the button's own conditions, so a click that arrives after the button was
        // disabled does nothing.
        if (submitting || selectedTerminal == null || selectedCoverage == null) return;
        String origin = selectedTerminal.optString("name");
        String from = selectedCoverage.optString("coverage_origin");
        String to = selectedCoverage.optString("coverage_destination");
        boolean pickup = isPickup(selectedTerminal);
        if (!OfflineModeManager.isOnline()) {
            startOffline(origin, from, to, pickup);
            return;
        }
        // The same fields TripSyncer sends when it replays an offline start.
        Map<String, String> params = new LinkedHashMap<>();
        // Bus and driver come from the sign-in, not from anything picked on this screen.
        params.put("bus_id", String.valueOf(TokenStore.getLoginBusId(this)));
        params.put("driver_id", String.valueOf(TokenStore.getLoginDriverId(this)));
        params.put("origin", origin);
        params.put("coverage_origin", from);
        params.put("coverage_destination", to);
        // Only Pickup terminals send a boarding field; all other starts omit it.
        if (pickup) params.put("boarding", "Pickup");
        // Setting the flag and refreshing disables the button and shows "Starting…" until the
        // reply arrives.
        submitting = true;
        onSelectionChanged();
        ApiClient.post(this, "api/trips/start.php", params, result -> {
            if (isFinishing()) return;
            submitting = false;
            // On success the screen simply closes; no trip data is passed back.
            if (result.success) {
                StatusBanner.makeText(this, "Trip started.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            // onSelectionChanged hides the error text, so it must run before showError, not after
            // it.
            onSelectionChanged();
            // An unreachable server shows the shared unreachable message; otherwise the server's
            // own message is shown when it is non-empty, and a generic line when it is not.
            showError(result.httpStatus == 0 ? OfflineModeManager.UNREACHABLE_MESSAGE
                    : result.message != null && !result.message.isEmpty()
                    ? result.message : "Couldn't start the trip.");
        });
    }

    private void startOffline(String origin, String from, String to, boolean pickup) {
        // The backlog, the current trip included, is capped; the oldest trips must sync first.
        if (PendingTripStore.countUnsyncedTrips(this) >= PendingTripStore.MAX_UNSYNCED_TRIPS) {
            showError(PendingTripStore.MAX_UNSYNCED_TRIPS + " offline trips are still waiting to sync. "
                    + "Turn Offline Mode off to sync them before starting another trip.");
            return;
        }
        // A Pickup trip starts OnTrip, as the server starts one sent with boarding=Pickup.
        PendingTripStore.createPendingStart(this,
                TokenStore.getLoginDriverId(this), TokenStore.getLoginDriverName(this),
                origin, from, to, to,
                TokenStore.getLoginBusId(this), TokenStore.getLoginBusNumber(this),
                pickup ? "OnTrip" : "Departure", pickup);
        // Reads back the pending trip that createPendingStart just stored, so the log call must
        // come after it.
        OfflineTripLog.recordOfflineStart(this, PendingTripStore.read(this));
        StatusBanner.makeText(this, "Trip started offline. It syncs when you turn Offline Mode off.", Toast.LENGTH_LONG).show();
        finish();
    }

    private void showError(String message) {
        startTripErrorText.setText(message);
        startTripErrorText.setVisibility(View.VISIBLE);
    }

    private static boolean isPickup(JSONObject terminal) {
        // Only the exact text "Pickup" counts; a missing mode reads as "" and is not pickup.
        return "Pickup".equals(terminal.optString("boarding_mode"));
    }

    private static String orDash(String value) {
        // Also covers null, which the TokenStore sign-in getters may return.
        return value == null || value.isEmpty() ? "—" : value;
    }
}
