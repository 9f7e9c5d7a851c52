package com.example.bits_conductor.ui.ticketing;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.offline.TripSalesLedger;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.util.Formats;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collects the details for a cash dispatch: the location the money is
 * being sent to, and the amount.
 *
 * The dispatched amount is capped per trip: a trip may dispatch at most
 * {@link #TRIP_LIMIT} in total, and only up to the trip's cash collection.
 * Dispatches already recorded against the current trip are deducted so the
 * remaining allowance stays accurate.
 */
public class DispatchActivity extends BaseActivity {

    /** Intent inputs: trip context, and a pre-filled location / amount. */
    public static final String EXTRA_TRIP_ID = "trip_id";
    public static final String EXTRA_TRIP_LABEL = "trip_label";
    public static final String EXTRA_LOCATION = "location";
    public static final String EXTRA_AMOUNT = "amount";
    /** Error message shown when the activity opens. */
    public static final String EXTRA_ERROR = "error";
    /** When true, skip the per-trip dispatch ceiling. */
    public static final String EXTRA_SKIP_LIMIT = "skip_limit";

    /** Hard ceiling on a single trip's cumulative cash dispatch when not skipping. */
    private static final double TRIP_LIMIT = 80.0;

    /** Preferences file holding the recent and saved dispatch locations. */
    private static final String PREFS = "bits_conductor_dispatch";
    /** Recently used dispatch locations — used as chips and autocomplete suggestions. */
    private static final String KEY_RECENT = "recent_locations";
    /** User-saved preset locations, shown as their own tappable chips. */
    private static final String KEY_PRESETS = "saved_locations";
    private static final int MAX_RECENT = 6;
    /** Cap so the local preset list can never grow without limit. */
    private static final int MAX_PRESETS = 30;

    private TextInputLayout locationField;
    private MaterialAutoCompleteTextView locationInput;
    private TextInputLayout amountField;
    private TextInputEditText amountInput;
    private MaterialButton confirmButton;
    private View addPresetRow;
    private EditText addPresetInput;

    private int tripId;
    private boolean skipLimit;
    private final List<MaterialButton> quickButtons = new ArrayList<>();

    /** Amounts offered by the tappable quick-entry row. */
    private static final int[] QUICK_AMOUNTS = {5, 10, 15, 20, 45};

    /**
     * The most that may be dispatched right now: the smaller of what's left under
     * the {@link #TRIP_LIMIT} ceiling and what's left of the collection (cash in
     * hand minus dispatches already made). NaN until computed.
     */
    private double available = Double.NaN;
    /** True when the binding limit is the ceiling, not the available collection. */
    private boolean limitedByCap;

    public static Intent intent(Context context, int tripId, String tripLabel,
                                String location, double amount, String error,
                                boolean skipLimit) {
        Intent i = new Intent(context, DispatchActivity.class);
        i.putExtra(EXTRA_TRIP_ID, tripId);
        i.putExtra(EXTRA_TRIP_LABEL, tripLabel);
        if (location != null) i.putExtra(EXTRA_LOCATION, location);
        // A non-positive amount is left out. onCreate reads a default of 0 and treats that as "no
        // prefill".
        if (amount > 0) i.putExtra(EXTRA_AMOUNT, amount);
        if (error != null) i.putExtra(EXTRA_ERROR, error);
        i.putExtra(EXTRA_SKIP_LIMIT, skipLimit);
        return i;
    }

    // --- recent locations ------------------------------------------------------

    /** Remember a location as most-recently used. Case-insensitive de-dup. */
    public static void rememberLocation(Context context, String location) {
        List<String> recent = readList(context, KEY_RECENT);
        removeIgnoreCase(recent, location);
        // Newest first, so recent.get(0) is the default prefill in onCreate.
        recent.add(0, location);
        while (recent.size() > MAX_RECENT) recent.remove(recent.size() - 1);
        writeList(context, KEY_RECENT, recent);
    }

    private static List<String> readList(Context context, String key) {
        List<String> out = new ArrayList<>();
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS, MODE_PRIVATE);
        try {
            // A missing key reads as an empty array. A corrupt value falls through to the catch,
            // and blank entries are dropped.
            JSONArray arr = new JSONArray(prefs.getString(key, "[]"));
            for (int i = 0; i < arr.length(); i++) {
                String value = arr.optString(i, "").trim();
                if (!value.isEmpty()) out.add(value);
            }
        } catch (JSONException ignored) {
            // Corrupt store — treat as empty.
        }
        return out;
    }

    private static void writeList(Context context, String key, List<String> values) {
        context.getApplicationContext()
                .getSharedPreferences(PREFS, MODE_PRIVATE)
                .edit().putString(key, new JSONArray(values).toString()).apply();
    }

    /** Removes every case-insensitive match of {@code value}; returns true if any found. */
    private static boolean removeIgnoreCase(List<String> list, String value) {
        boolean found = false;
        // Walking backwards keeps the indexes valid after each removal, so adjacent duplicates are
        // all removed.
        for (int i = list.size() - 1; i >= 0; i--) {
            if (list.get(i).equalsIgnoreCase(value)) {
                list.remove(i);
                found = true;
            }
        }
        return found;
    }

    // ---------------------------------------------------------------------------

    @Override
    protected boolean liftAboveKeyboard() {
        return true;
    }

    @Override
    protected boolean presentAsSheet() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dispatch);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        locationField = findViewById(R.id.locationField);
        locationInput = findViewById(R.id.locationInput);
        amountField = findViewById(R.id.amountField);
        amountInput = findViewById(R.id.amountInput);
        confirmButton = findViewById(R.id.confirmButton);
        addPresetRow = findViewById(R.id.addPresetRow);
        addPresetInput = findViewById(R.id.addPresetInput);

        // 0 means no trip. fetchServerAvailable skips the server call in that case.
        tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, 0);
        skipLimit = getIntent().getBooleanExtra(EXTRA_SKIP_LIMIT, false);
        String tripLabel = getIntent().getStringExtra(EXTRA_TRIP_LABEL);
        ((TextView) findViewById(R.id.headerSubtitle))
                .setText(tripLabel != null ? tripLabel : "Current trip");
        // The notice reflects connectivity only at the moment the sheet opens.
        findViewById(R.id.offlineNotice).setVisibility(
                OfflineModeManager.isOnline() ? View.GONE : View.VISIBLE);

        setUpPresets();
        buildLocationChips();
        buildQuickAmounts();

        // Live enable/disable as the user types either field.
        TextWatcher watcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) {
                // Any edit clears the error passed in through EXTRA_ERROR, and clears the location
                // error set by confirm().
                locationField.setError(null);
                findViewById(R.id.errorText).setVisibility(View.GONE);
                refresh();
            }
        };
        locationInput.addTextChangedListener(watcher);
        amountInput.addTextChangedListener(watcher);

        // Keyboard's Done key confirms the dispatch (only once it's valid).
        amountInput.setOnEditorActionListener((v, actionId, event) -> {
            // When the button is disabled, returning false leaves the Done key to its default
            // handling.
            if (actionId == EditorInfo.IME_ACTION_DONE && confirmButton.isEnabled()) {
                confirm();
                return true;
            }
            return false;
        });

        confirmButton.setOnClickListener(v -> confirm());

        // Pre-fill the location from the extra when provided, otherwise from
        // the most-recently used one.
        String prefillLocation = getIntent().getStringExtra(EXTRA_LOCATION);
        double prefillAmount = getIntent().getDoubleExtra(EXTRA_AMOUNT, 0);
        if (prefillLocation == null) {
            List<String> recent = readList(this, KEY_RECENT);
            if (!recent.isEmpty()) prefillLocation = recent.get(0);
        }
        if (prefillLocation != null) {
            // false = don't filter the dropdown when pre-filling.
            locationInput.setText(prefillLocation, false);
            locationInput.setSelection(prefillLocation.length());
        }
        if (prefillAmount > 0) {
            amountInput.setText(plainAmount(prefillAmount));
        }
        // The error is shown only after the prefill. The prefill's setText fires the watcher,
        // which hides errorText, so showing it earlier would erase it at once.
        String error = getIntent().getStringExtra(EXTRA_ERROR);
        if (error != null) {
            TextView errorText = findViewById(R.id.errorText);
            errorText.setText(error);
            errorText.setVisibility(View.VISIBLE);
        }
        // Compute the limit from what we already have locally, then refine it
        // against the server's remittance totals when online.
        computeLocalAvailable();
        fetchServerAvailable();
        refresh();
        // Put the cursor where the conductor needs to act: the location box when
        // there's no prefilled location, the amount when there's no prefilled amount.
        if (prefillLocation == null) {
            locationInput.requestFocus();
            return;
        }
        if (prefillAmount <= 0) {
            amountInput.requestFocus();
        }
    }

    // --- location presets (fixed names stored on this device) -----------------

    private void setUpPresets() {
        findViewById(R.id.addPresetButton).setOnClickListener(v -> openAddPreset());
        findViewById(R.id.cancelPresetButton).setOnClickListener(v -> closeAddPreset());
        findViewById(R.id.savePresetButton).setOnClickListener(v -> savePreset());
        addPresetInput.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                savePreset();
                return true;
            }
            return false;
        });
    }

    private void openAddPreset() {
        addPresetRow.setVisibility(View.VISIBLE);
        // Pre-fill with what's already typed so saving is one tap.
        String current = location();
        addPresetInput.setText(current);
        addPresetInput.setSelection(current.length());
        addPresetInput.requestFocus();
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (imm != null) imm.showSoftInput(addPresetInput,
                InputMethodManager.SHOW_IMPLICIT);
    }

    private void closeAddPreset() {
        addPresetRow.setVisibility(View.GONE);
        addPresetInput.setText("");
        locationInput.requestFocus();
    }

    private void savePreset() {
        // Whitespace runs are collapsed the same way as in location(), so "Main  St" and "Main St"
        // de-dup as one preset.
        String name = addPresetInput.getText().toString().trim().replaceAll("\\s+", " ");
        if (name.length() < 2) {
            addPresetInput.setError("Enter a location name.");
            return;
        }
        List<String> presets = readList(this, KEY_PRESETS);
        // A preset that already exists is still moved to the front. The message only reports that
        // it was already saved.
        boolean existed = removeIgnoreCase(presets, name);
        presets.add(0, name);
        while (presets.size() > MAX_PRESETS) presets.remove(presets.size() - 1);
        writeList(this, KEY_PRESETS, presets);

        closeAddPreset();
        buildLocationChips();
        locationInput.setText(name, false);
        locationInput.setSelection(name.length());
        amountInput.requestFocus();
        Snackbar.make(confirmButton, existed
                        ? "\"" + name + "\" is already saved."
                        : "Saved \"" + name + "\".",
                Snackbar.LENGTH_SHORT).setAnchorView(confirmButton).show();
    }

    private void deletePreset(String name) {
        List<String> presets = readList(this, KEY_PRESETS);
        // An exact match is enough, because the name came from a chip built from this same stored
        // list.
        int index = presets.indexOf(name);
        if (index < 0) return;
        presets.remove(index);
        writeList(this, KEY_PRESETS, presets);
        buildLocationChips();
        Snackbar.make(confirmButton, "Removed \"" + name + "\".", Snackbar.LENGTH_LONG)
                .setAnchorView(confirmButton)
                .setAction("Undo", v -> {
                    List<String> restored = readList(this, KEY_PRESETS);
                    // Drops any copy saved again since the delete, so the undo never leaves a
                    // duplicate.
                    removeIgnoreCase(restored, name);
                    // The index is clamped in case the list shrank meanwhile: a preset removed at
                    // index 5 from a list that now holds 3 goes back at position 3 (the end).
                    restored.add(Math.min(index, restored.size()), name);
                    writeList(this, KEY_PRESETS, restored);
                    buildLocationChips();
                })
                .show();
    }

    /** Renders saved presets (removable chips) and recent locations (tap-to-fill). */
    private void buildLocationChips() {
        List<String> presets = readList(this, KEY_PRESETS);

        ChipGroup presetGroup = findViewById(R.id.presetLocations);
        presetGroup.removeAllViews();
        for (String name : presets) {
            Chip chip = locationChip(name, R.drawable.ic_stat_location);
            // The chip's close icon removes the preset.
            chip.setCloseIconVisible(true);
            chip.setCloseIconTint(ColorStateList.valueOf(getColor(R.color.bits_muted)));
            chip.setOnCloseIconClickListener(v -> deletePreset(name));
            presetGroup.addView(chip);
        }
        presetGroup.setVisibility(presets.isEmpty() ? View.GONE : View.VISIBLE);

        // Recents: dedupe anything that's now a preset, then show the rest.
        List<String> recent = readList(this, KEY_RECENT);
        // Recents are filtered only for display. The stored recent list keeps its entries.
        for (String name : presets) removeIgnoreCase(recent, name);

        // Autocomplete suggestions: presets first, then recents.
        List<String> suggestions = new ArrayList<>(presets);
        suggestions.addAll(recent);
        locationInput.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_dropdown_item_1line, suggestions));
        // Picking a suggestion hands focus to the amount field.
        locationInput.setOnItemClickListener((parent, view, position, id) ->
                amountInput.requestFocus());

        ChipGroup recentGroup = findViewById(R.id.recentLocations);
        recentGroup.removeAllViews();
        for (String name : recent) {
            recentGroup.addView(locationChip(name, R.drawable.ic_nav_clock));
        }
        recentGroup.setVisibility(recent.isEmpty() ? View.GONE : View.VISIBLE);
        // Only add separation spacing when there are presets before the recents.
        ((ViewGroup.MarginLayoutParams) recentGroup.getLayoutParams())
                .setMarginStart(presets.isEmpty() ? 0 : dp(8));

        View scroll = findViewById(R.id.locationChipsScroll);
        scroll.setVisibility((presets.isEmpty() && recent.isEmpty()) ? View.GONE : View.VISIBLE);
    }

    /** A tap-to-fill location chip with the given leading icon. */
    private Chip locationChip(String name, int iconRes) {
        Chip chip = new Chip(this);
        chip.setText(name);
        chip.setChipIconResource(iconRes);
        chip.setChipIconTint(ColorStateList.valueOf(getColor(R.color.bits_muted)));
        chip.setChipBackgroundColor(ColorStateList.valueOf(getColor(R.color.bits_bg)));
        chip.setChipStrokeColor(ColorStateList.valueOf(getColor(R.color.bits_border)));
        chip.setChipStrokeWidth(dp(1));
        chip.setTextColor(getColor(R.color.bits_text));
        chip.setOnClickListener(v -> {
            locationInput.setText(name, false);
            locationInput.setSelection(name.length());
            // Same as picking from the dropdown — move on to the amount.
            amountInput.requestFocus();
        });
        return chip;
    }

    /** Computes the allowance from the locally recorded sales for this trip. */
    private void computeLocalAvailable() {
        JSONObject pending = PendingTripStore.read(this);
        // A pending trip belonging to a different trip id is ignored, so its sales are not counted
        // toward this trip's allowance.
        if (pending != null && pending.optInt("id", 0) != tripId) pending = null;
        JSONObject summary = TripSalesLedger.buildSummary(this, tripId, pending, "");
        setAvailable(summary.optDouble("total_cash", 0),
                summary.optDouble("total_dispatch", 0));
    }

    /**
     * Pulls the remittance totals for this trip from the server, saves them to
     * the ledger and recomputes the limit. No-op when offline or without a trip.
     */
    private void fetchServerAvailable() {
        if (!OfflineModeManager.isOnline() || tripId == 0) return;
        findViewById(R.id.availableLoading).setVisibility(View.VISIBLE);
        Map<String, String> params = new HashMap<>();
        params.put("trip_id", String.valueOf(tripId));
        ApiClient.get(this, "api/trips/remittance.php", params, result -> {
            // The response can arrive after the sheet has closed, so no views are touched then.
            if (isFinishing() || isDestroyed()) return;
            findViewById(R.id.availableLoading).setVisibility(View.GONE);
            // On failure the locally computed allowance stays in effect.
            if (!result.success || result.data == null) return;
            // The snapshot is saved before recomputing, so computeLocalAvailable reads the server
            // totals through the ledger.
            TripSalesLedger.saveServerSnapshot(this, tripId, result.data);
            computeLocalAvailable();
            refresh();
        });
    }

    private void setAvailable(double cash, double dispatched) {
        // Both remainders are rounded to cents before comparing. For example, cash 120 and
        // dispatched 30 give left 90 and capLeft 50, so available is 50 and the cap binds. Cash 40
        // and dispatched 10 give left 30 and capLeft 70, so available is 30 and the collection
        // binds.
        double left = round2(cash - dispatched);
        double capLeft = round2(TRIP_LIMIT - dispatched);
        // A tie counts as cap-limited, so the error message names the per-trip limit.
        limitedByCap = capLeft <= left;
        // Clamped at zero, so overspending never shows a negative allowance. Cash 20 with 30
        // dispatched gives 0, not -10.
        available = Math.max(0, Math.min(left, capLeft));

        TextView availableText = findViewById(R.id.availableText);
        availableText.setText(Formats.currency(available));
        availableText.setTextColor(getColor(available > 0
                ? R.color.bits_success : R.color.bits_danger));
        TextView breakdown = findViewById(R.id.availableBreakdown);
        breakdown.setText("Limit " + Formats.currency(TRIP_LIMIT) + " per trip"
                + (dispatched > 0
                ? "  ·  Already dispatched " + Formats.currency(dispatched) : "")
                + "  ·  Collection " + Formats.currency(cash));
    }

    /** Whether {@code amount} is more than what's available to dispatch.
     *  Never true when the limit is skipped or the allowance is unknown. */
    private boolean exceedsAvailable(double amount) {
        // The half-cent tolerance absorbs floating-point noise, so an amount equal to the
        // allowance at cent precision still passes (available 12.50, amount 12.50000001 is
        // allowed). NaN means the allowance is not computed yet, and then nothing is blocked.
        return !skipLimit && !Double.isNaN(available) && amount - available > 0.005d;
    }

    /** Wires the quick-entry row: each tap sets the amount and moves the cursor
     *  to the end. */
    private void buildQuickAmounts() {
        LinearLayout row = findViewById(R.id.quickAmounts);
        for (int i = 0; i < QUICK_AMOUNTS.length; i++) {
            int value = QUICK_AMOUNTS[i];
            // Equal-weight outlined buttons that share the available width.
            MaterialButton button = new MaterialButton(this, null,
                    com.google.android.material.R.attr.materialButtonOutlinedStyle);
            // Removes a ".00" fragment so whole amounts show compactly, for example "10" instead
            // of "10.00".
            button.setText(Formats.currency(value).replace(".00", ""));
            button.setAllCaps(false);
            button.setLetterSpacing(0);
            button.setTextSize(14);
            button.setInsetTop(0);
            button.setInsetBottom(0);
            button.setMinWidth(0);
            button.setMinimumWidth(0);
            button.setPadding(0, 0, 0, 0);
            button.setCornerRadius(dp(10));
            button.setOnClickListener(v -> {
                // Setting the text fires the watcher, which re-validates the amount and highlights
                // the matching button.
                amountInput.setText(String.valueOf(value));
                amountInput.setSelection(amountInput.length());
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, dp(44), 1f);
            if (i > 0) params.setMarginStart(dp(8));
            row.addView(button, params);
            quickButtons.add(button);
        }
    }


    private String location() {
        return locationInput.getText() != null
                ? locationInput.getText().toString().trim().replaceAll("\\s+", " ") : "";
    }

    /** Parses the amount field; blank → 0, garbage → -1 (so it fails validation). */
    private double amount() {
        String raw = amountInput.getText() != null
                ? amountInput.getText().toString().trim() : "";
        try {
            return raw.isEmpty() ? 0 : Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private void refresh() {
        String loc = location();
        double amt = amount();
        // Only a positive amount can be flagged as over, so blank (0) or unparseable (-1) input
        // shows no limit error.
        boolean over = amt > 0 && exceedsAvailable(amt);
        if (over) {
            if (limitedByCap) {
                amountField.setError(available > 0
                        ? "Limit is " + Formats.currency(TRIP_LIMIT) + " per trip"
                        + " — only " + Formats.currency(available) + " left."
                        : "This trip has reached the "
                        + Formats.currency(TRIP_LIMIT) + " dispatch limit.");
            } else {
                amountField.setError(available > 0
                        ? "More than the available " + Formats.currency(available) + "."
                        : "No collection yet — issue tickets before recording a dispatch.");
            }
        } else {
            amountField.setError(null);
        }
        // The 2-character minimum matches the checks in confirm() and savePreset().
        confirmButton.setEnabled(loc.length() >= 2 && amt > 0 && !over);
        // Once the amount is valid, name it on the button itself.
        confirmButton.setText(amt > 0 && !over
                ? "Dispatch " + Formats.currency(amt) + " & Print"
                : "Dispatch & Print Receipt");

        // Mirror active state across the quick-amount row so the matching button
        // lights up. Disabled (over-allowance) values render faded.
        for (int i = 0; i < quickButtons.size(); i++) {
            // The index lines up with quickButtons because buildQuickAmounts adds one button per
            // entry, in order.
            double value = QUICK_AMOUNTS[i];
            // An exact comparison is enough here, because typed "10" or "10.0" both parse to
            // exactly 10.0.
            boolean selected = (amt == value);
            // Quick amounts above the allowance are disabled. With the limit skipped, or before
            // the allowance is known, every button stays enabled.
            boolean disabled = exceedsAvailable(value);
            MaterialButton button = quickButtons.get(i);
            button.setEnabled(!disabled);
            button.setAlpha(disabled ? 0.4f : 1f);
            button.setBackgroundTintList(ColorStateList.valueOf(getColor(
                    selected && !disabled ? R.color.bits_accent : R.color.bits_surface)));
            button.setTextColor(getColor(
                    selected && !disabled ? R.color.bits_on_accent : R.color.bits_accent_text));
            button.setStrokeColor(ColorStateList.valueOf(getColor(
                    selected && !disabled ? R.color.bits_accent : R.color.bits_border)));
        }
    }

    private void confirm() {
        String loc = location();
        double amt = amount();
        if (loc.length() < 2) {
            locationField.setError("Enter the location name.");
            return;
        }
        // This also catches unparseable input, which amount() reports as -1.
        if (amt <= 0) {
            amountField.setError("Enter an amount greater than zero.");
            return;
        }
        // The allowance can shrink after a server refresh while the button is still enabled.
        // refresh() then shows the reason and disables the button instead of returning a result.
        if (exceedsAvailable(amt)) {
            refresh();
            return;
        }

        Intent data = new Intent();
        data.putExtra(EXTRA_LOCATION, loc);
        data.putExtra(EXTRA_AMOUNT, amt);
        setResult(RESULT_OK, data);
        finish();
    }

    private static double round2(double v) {
        // Rounds to cents, so 120.3 - 30.1 (about 90.1999999) becomes 90.2.
        return Math.round(v * 100.0) / 100.0;
    }

    /** Formats 270.0 → "270"; keeps 12.5 → "12.50" (no thousands grouping). */
    private static String plainAmount(double v) {
        // Whole values print without decimals, since (long) v is exact when v has no fraction.
        if (v == Math.rint(v)) return String.valueOf((long) v);
        return String.format(Locale.US, "%.2f", v);
    }

    private int dp(int value) {
        // Truncates toward zero: 8 dp at density 2.75 is 22 px.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
