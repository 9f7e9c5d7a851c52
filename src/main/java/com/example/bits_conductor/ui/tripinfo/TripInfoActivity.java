/*
 * Lets the conductor view the current bus and driver and pick a new pair, using GET and POST on
 * the same assignment endpoint. onCreate wires the listeners and calls load(). load() fills the
 * bus and driver lists and the current and selected ids, then bindDropdowns() pushes them into the
 * two dropdowns. onSelectionChanged() enables Save only when a valid pair differs from the current
 * one. save() posts the pair. On success it stores the returned bus and driver in TokenStore, sets
 * RESULT_OK and finishes. On a 409 it reloads and keeps the user's picks. The saving flag links
 * load and save so they cannot overlap.
 */
package com.example.bits_conductor.ui.tripinfo;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lets the conductor change the bus and driver for the trip. Choices are
 * locked while a trip is active.
 */
public class TripInfoActivity extends BaseActivity {

    private View contentScroll;
    private View loadingView;
    private TextView loadingText;
    private View errorView;
    private TextView errorText;
    private TextView currentBusText;
    private TextView currentPlateText;
    private TextView currentDriverText;
    private View lockedPanel;
    private View choosePanel;
    private TextInputLayout busField;
    private MaterialAutoCompleteTextView busDropdown;
    private TextInputLayout driverField;
    private MaterialAutoCompleteTextView driverDropdown;
    private View savePanel;
    private TextView saveError;
    private MaterialButton saveButton;

    /**
     * Options from the last successful load. Adapters get copies, so clearing these lists on
     * reload does not change data a live adapter is showing.
     */
    private final List<Option> buses = new ArrayList<>();
    private final List<Option> drivers = new ArrayList<>();
    /**
     * 0 means no usable choice; find() treats any id of 0 or below as absent.
     */
    private int selectedBusId;
    private int selectedDriverId;
    /**
     * Ids from the server's "current" object, or 0 when it is missing; they decide whether the
     * selection counts as a change.
     */
    private int currentBusId;
    private int currentDriverId;
    /**
     * True from the moment save() sends until its response arrives; it blocks load() and repeat
     * saves.
     */
    private boolean saving = false;
    /**
     * Set while the code itself writes the driver text, so the text watcher does not read that
     * write as user typing and clear the selection.
     */
    private boolean settingDriverText = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_info);

        contentScroll = findViewById(R.id.contentScroll);
        loadingView = findViewById(R.id.loadingView);
        loadingText = findViewById(R.id.loadingText);
        errorView = findViewById(R.id.errorView);
        errorText = findViewById(R.id.errorText);
        currentBusText = findViewById(R.id.currentBusText);
        currentPlateText = findViewById(R.id.currentPlateText);
        currentDriverText = findViewById(R.id.currentDriverText);
        lockedPanel = findViewById(R.id.lockedPanel);
        choosePanel = findViewById(R.id.choosePanel);
        busField = findViewById(R.id.busField);
        busDropdown = findViewById(R.id.busDropdown);
        driverField = findViewById(R.id.driverField);
        driverDropdown = findViewById(R.id.driverDropdown);
        savePanel = findViewById(R.id.savePanel);
        saveError = findViewById(R.id.saveError);
        saveButton = findViewById(R.id.saveButton);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        // Refresh and retry reload without keeping picks, so the selection falls back to the
        // current assignment.
        findViewById(R.id.refreshButton).setOnClickListener(v -> load(false));
        findViewById(R.id.retryButton).setOnClickListener(v -> load(false));
        saveButton.setOnClickListener(v -> save());
        busDropdown.setOnItemClickListener((parent, view, position, id) -> {
            // The adapter item is the Option itself, so its id is read directly.
            selectedBusId = ((Option) parent.getItemAtPosition(position)).id;
            onSelectionChanged();
        });
        driverDropdown.setOnItemClickListener((parent, view, position, id) -> {
            selectedDriverId = ((Option) parent.getItemAtPosition(position)).id;
            // Clears a "Choose a driver" error left by an earlier partial entry.
            driverField.setError(null);
            onSelectionChanged();
        });
        driverDropdown.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Any text that no longer equals the selected driver's title drops the selection.
            // Typing "Ma" after choosing a driver therefore disables Save until a list item is
            // tapped. When the text still matches, for example right after an item click fills the
            // title, the selection is kept.
            @Override public void afterTextChanged(Editable s) {
                if (settingDriverText) return;
                Option selected = find(drivers, selectedDriverId);
                if (selected != null && selected.title.contentEquals(s)) return;
                selectedDriverId = 0;
                onSelectionChanged();
            }
        });
        // Tapping the field shows the full driver list.
        driverDropdown.setOnClickListener(v -> showAllDrivers());
        // The error appears only when the field is left holding text that matches no selection; an
        // empty field gets no error.
        driverDropdown.setOnFocusChangeListener((v, hasFocus) -> {
            if (!hasFocus && selectedDriverId == 0 && driverDropdown.length() > 0) {
                driverField.setError("Choose a driver from the list.");
            }
        });

        load(false);
    }

    /**
     * With preserveSelection, a pick that still exists in the new lists is kept. Otherwise each
     * selection resets to the current id if that id is listed, else to 0.
     */
    private void load(boolean preserveSelection) {
        // save()'s callback clears saving before it calls load(true), so the reload after a 409 is
        // not skipped here.
        if (saving) return;
        showLoading();
        ApiClient.get(this, "api/trips/assignment.php", null, result -> {
            // Responses that arrive after finish() are dropped, so nothing updates a closing
            // screen.
            if (isFinishing()) return;
            if (!result.success || result.data == null) {
                String message;
                // httpStatus 0 means no response was received, so the message asks for a
                // connection; 404 means the server lacks this endpoint.
                if (result.httpStatus == 0) {
                    message = "You need a connection to check which buses and drivers are available.";
                } else if (result.httpStatus == 404) {
                    message = "Changing the bus or driver isn't available on the server yet. "
                            + "Ask your admin to update the BITS server.";
                } else {
                    message = result.message != null && !result.message.isEmpty()
                            ? result.message : "Couldn't load your trip information.";
                }
                showError(message);
                return;
            }
            JSONObject current = result.data.optJSONObject("current");
            currentBusId = current != null ? current.optInt("bus_id") : 0;
            currentDriverId = current != null ? current.optInt("driver_id") : 0;
            currentBusText.setText(text(current, "bus_number", TokenStore.getLoginBusNumber(this)));
            // The empty fallback makes text() return "—" when there is no plate, and the next
            // lines hide the plate line in that case instead of showing "Plate —".
            String plate = text(current, "plate_number", "");
            currentPlateText.setText("Plate " + plate);
            currentPlateText.setVisibility("—".equals(plate)
                    ? View.GONE : View.VISIBLE);
            currentDriverText.setText(text(current, "driver_name",
                    TokenStore.getLoginDriverName(this)));

            buses.clear();
            JSONArray busRows = result.data.optJSONArray("buses");
            for (int i = 0; busRows != null && i < busRows.length(); i++) {
                JSONObject item = busRows.optJSONObject(i);
                if (item == null) continue;
                // isNull is checked first so a JSON null plate gives no subtitle, not whatever
                // text optString would return for it.
                String plateNumber = item.isNull("plate_number") ? "" : item.optString("plate_number", "");
                buses.add(new Option(item.optInt("id"), item.optString("bus_number"),
                        plateNumber.isEmpty() ? null : "Plate " + plateNumber,
                        item.optBoolean("current")));
            }
            drivers.clear();
            JSONArray driverRows = result.data.optJSONArray("drivers");
            for (int i = 0; driverRows != null && i < driverRows.length(); i++) {
                JSONObject item = driverRows.optJSONObject(i);
                if (item == null) continue;
                drivers.add(new Option(item.optInt("id"), item.optString("name"), null,
                        item.optBoolean("current")));
            }
            // For example, if the current bus is 5 and 5 is in the list, a plain load selects 5.
            // If 5 is missing, the selection becomes 0 and Save stays disabled.
            if (!preserveSelection || find(buses, selectedBusId) == null) {
                selectedBusId = find(buses, currentBusId) != null ? currentBusId : 0;
            }
            if (!preserveSelection || find(drivers, selectedDriverId) == null) {
                selectedDriverId = find(drivers, currentDriverId) != null ? currentDriverId : 0;
            }

            // Only the exact reason "active_trip" locks the screen; any other or missing value
            // leaves the choices and Save visible.
            boolean locked = "active_trip".equals(
                    result.data.optString("locked_reason"));
            lockedPanel.setVisibility(locked ? View.VISIBLE : View.GONE);
            choosePanel.setVisibility(locked ? View.GONE : View.VISIBLE);
            savePanel.setVisibility(locked ? View.GONE : View.VISIBLE);
            bindDropdowns();
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            contentScroll.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Adapters are rebuilt on each bind so they hold the newly loaded lists. Passing false to
     * setText fills the field without filtering or opening the dropdown.
     */
    private void bindDropdowns() {
        busDropdown.setAdapter(new OptionAdapter(this, buses));
        Option selectedBus = find(buses, selectedBusId);
        busDropdown.setText(selectedBus != null ? selectedBus.title : "", false);
        // Labels come from availableLabel(), and an empty list disables its field.
        busField.setHelperText(availableLabel(buses.size(), "bus", "buses"));
        busField.setEnabled(!buses.isEmpty());

        driverDropdown.setAdapter(new OptionAdapter(this, drivers));
        Option selectedDriver = find(drivers, selectedDriverId);
        settingDriverText = true;
        driverDropdown.setText(selectedDriver != null ? selectedDriver.title : "", false);
        settingDriverText = false;
        driverField.setError(null);
        driverField.setHelperText(availableLabel(drivers.size(), "driver", "drivers")
                + " · type to search");
        driverField.setEnabled(!drivers.isEmpty());
        // A save error shown before this reload (a 409 conflict) stays shown.
        int saveErrorVisibility = saveError.getVisibility();
        // onSelectionChanged() always hides saveError, so its visibility is captured before the
        // call and restored afterwards.
        onSelectionChanged();
        saveError.setVisibility(saveErrorVisibility);
    }

    /**
     * Shows the full driver list as a dropdown, regardless of the text
     * currently in the field.
     */
    private void showAllDrivers() {
        // Before the first successful load there is no OptionAdapter, so a tap does nothing.
        // Filtering with null resets to the full list, and the dropdown opens only when the filter
        // reports back, so it shows every driver rather than the ones matching the typed text.
        if (!(driverDropdown.getAdapter() instanceof OptionAdapter)) return;
        ((OptionAdapter) driverDropdown.getAdapter()).getFilter().filter(null,
                count -> driverDropdown.showDropDown());
    }

    /**
     * Example: with current bus 5 and driver 9, choosing bus 7 enables Save; choosing bus 5 again
     * disables it. Any change also hides the previous save error.
     */
    private void onSelectionChanged() {
        saveError.setVisibility(View.GONE);
        boolean changed = selectedBusId > 0 && selectedDriverId > 0
                && (selectedBusId != currentBusId || selectedDriverId != currentDriverId);
        saveButton.setEnabled(!saving && changed);
        saveButton.setText(saving ? "Checking availability…" : "Save Changes");
    }

    private void save() {
        // Requires a valid bus and driver; a tap during a request or with a missing choice is
        // ignored.
        if (saving || selectedBusId <= 0 || selectedDriverId <= 0) return;
        saving = true;
        // Both fields are frozen during the request so the posted pair cannot change. The
        // following onSelectionChanged() call shows "Checking availability…" on a disabled button
        // because saving is now true.
        busField.setEnabled(false);
        driverField.setEnabled(false);
        onSelectionChanged();
        Map<String, String> body = new HashMap<>();
        body.put("bus_id", String.valueOf(selectedBusId));
        body.put("driver_id", String.valueOf(selectedDriverId));
        ApiClient.post(this, "api/trips/assignment.php", body, result -> {
            if (isFinishing()) return;
            // Cleared first so the error path's onSelectionChanged() and load(true) behave as when
            // idle.
            saving = false;
            busField.setEnabled(!buses.isEmpty());
            driverField.setEnabled(!drivers.isEmpty());
            // Each of bus and driver is written to TokenStore only when the response includes that
            // object.
            if (result.success && result.data != null) {
                JSONObject bus = result.data.optJSONObject("bus");
                JSONObject driver = result.data.optJSONObject("driver");
                if (bus != null) {
                    TokenStore.saveLoginBus(this, bus.optInt("id"), bus.optString("bus_number"));
                }
                if (driver != null) {
                    TokenStore.saveLoginDriver(this, driver.optInt("id"), driver.optString("name"));
                }
                setResult(RESULT_OK);
                StatusBanner.makeText(this, "Trip information updated.", Toast.LENGTH_SHORT).show();
                finish();
                return;
            }
            String message;
            // Status 0 means no response was received; otherwise the server's own message wins
            // over the generic text.
            if (result.httpStatus == 0) {
                message = "Couldn't reach the server. Check your connection and try again.";
            } else if (result.message != null && !result.message.isEmpty()) {
                message = result.message;
            } else {
                message = "Couldn't update your trip information.";
            }
            // Re-enables Save for the current selection. It also hides saveError, which the lines
            // below show again.
            onSelectionChanged();
            // On a 409 conflict the lists are reloaded with the user's picks kept where still
            // available, and the error shown below survives that reload's bind.
            if (result.httpStatus == 409) load(true);
            saveError.setText(message);
            saveError.setVisibility(View.VISIBLE);
        });
    }

    /**
     * contentScroll visibility is not touched here; the success path of load() sets it visible and
     * showError() hides it.
     */
    private void showLoading() {
        loadingText.setText("Checking availability…");
        loadingView.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);
        savePanel.setVisibility(View.GONE);
    }

    private void showError(String message) {
        loadingView.setVisibility(View.GONE);
        contentScroll.setVisibility(View.GONE);
        savePanel.setVisibility(View.GONE);
        errorText.setText(message);
        errorView.setVisibility(View.VISIBLE);
    }

    /**
     * Examples: 0 buses gives "No buses available right now", 1 gives "1 bus available", 3 drivers
     * gives "3 drivers available".
     */
    private static String availableLabel(int count, String singular, String plural) {
        if (count == 0) return "No " + plural + " available right now";
        return count + " " + (count == 1 ? singular : plural) + " available";
    }

    /**
     * Order of preference: a non-null, non-empty JSON value, then a non-empty fallback, then "—".
     * A missing object or a JSON null counts as empty.
     */
    private static String text(JSONObject object, String key, String fallback) {
        String value = object != null && !object.isNull(key) ? object.optString(key, "") : "";
        if (value.isEmpty()) value = fallback != null ? fallback : "";
        return value.isEmpty() ? "—" : value;
    }

    /**
     * Linear scan returning the first Option with that id; ids of 0 or below never match.
     */
    private static Option find(List<Option> options, int id) {
        if (id <= 0) return null;
        for (Option option : options) if (option.id == id) return option;
        return null;
    }

    /**
     * toString() returns the title, which ArrayAdapter filtering and the dropdown's chosen text
     * use. current marks the assignment the server reported as active.
     */
    private static final class Option {
        final int id;
        final String title;
        final String subtitle;
        final boolean current;

        Option(int id, String title, String subtitle, boolean current) {
            this.id = id;
            this.title = title;
            this.subtitle = subtitle;
            this.current = current;
        }

        @Override
        public String toString() {
            return title;
        }
    }

    private static final class OptionAdapter extends ArrayAdapter<Option> {
        OptionAdapter(Context context, List<Option> options) {
            // Copies the list so the adapter owns its own data even after buses or drivers are
            // cleared.
            super(context, R.layout.item_dropdown_option, new ArrayList<>(options));
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Reuses a recycled row when given one, otherwise inflates a new row.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(getContext())
                    .inflate(R.layout.item_dropdown_option, parent, false);
            Option option = getItem(position);
            // A null item returns the row unchanged.
            if (option == null) return view;
            ((TextView) view.findViewById(R.id.optionTitle)).setText(option.title);
            TextView subtitle = view.findViewById(R.id.optionSubtitle);
            subtitle.setText(option.subtitle);
            subtitle.setVisibility(option.subtitle != null ? View.VISIBLE : View.GONE);
            view.findViewById(R.id.optionCurrent).setVisibility(
                    option.current ? View.VISIBLE : View.GONE);
            return view;
        }
    }
}
