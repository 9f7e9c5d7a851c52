/*
 * Lets a conductor end an in-progress trip early, pick which tickets to refund, and print a
 * cancellation receipt. onCreate wires the views, then loadPreview fetches a preview for a stop,
 * starting from the stop TripProgressStore saved for this trip. applyPreview fills the stop
 * picker, and renderTickets builds one checkable row per ticket, with updateEstimate recomputing
 * the refund and remit totals after every change. Changing the stop reloads the preview, and
 * userChoice carries explicit per-ticket choices across reloads. askConfirm checks the reason and
 * shows a confirm panel; submit then posts the choices, and showDone swaps in the done panel,
 * builds the receipt lines and prints them, while the previewLoaded, confirming and submitting
 * flags decide which controls respond at each stage.
 */
package com.example.bits_conductor.ui.trip;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.OnBackPressedCallback;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.printing.ReceiptFormatter;
import com.example.bits_conductor.printing.ReceiptLine;
import com.example.bits_conductor.printing.ReceiptOrgHeader;
import com.example.bits_conductor.printing.ReceiptPaperView;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.TripProgressStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.MaterialAutoCompleteTextView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Cancel an in-progress trip before it ends (api/trips/cancelPreview.php +
 * api/trips/cancel.php).
 *
 * As of the chosen cancel stop, every ticket this trip issued is listed with
 * its refund; the conductor can refund selected tickets (refund_ticket_ids)
 * and records a single required reason for the whole trip (reason).
 * "Select all" toggles every refundable ticket at once.
 *
 * Success replaces the form with a done panel showing the remitted amount
 * and the cancellation receipt, which is printed automatically.
 *
 * result_code:
 *   RESULT_OK — trip was cancelled.
 *   RESULT_CANCELED — backed out without cancelling anything.
 */
public class CancelTripActivity extends BaseActivity {

    /**
     * Intent extra read by onCreate and set by intent(); a missing value reads as 0, which
     * onCreate rejects as no trip.
     */
    public static final String EXTRA_TRIP_ID = "trip_id";

    /**
     * Labels for the preset reason chips built by buildReasonChips; picking one only copies its
     * text into reasonInput, and that text is the value submitted as the reason.
     */
    private static final String[] QUICK_REASONS = {
            "Bus breakdown", "Accident", "Road closure", "Flooding / bad weather", "Medical emergency"
    };

    private View loadingView, errorView;
    private TextView errorText;
    private ScrollView formScroll, doneScroll;
    private TextView ticketCountText, collectedText;
    private MaterialButton stopPrevButton, stopNextButton;
    private TextInputLayout stopField;
    private MaterialAutoCompleteTextView stopDropdown;
    private ChipGroup reasonChips;
    private TextInputLayout reasonLayout;
    private TextInputEditText reasonInput;
    private MaterialButton selectAllButton;
    private ProgressBar refundProgress;
    private LinearLayout ticketList;
    private TextView emptyTickets;
    private View footer, estimatePanel;
    private TextView refundLabel, refundAmount, remitAmount, formError;
    private MaterialButton cancelTripButton;
    private View confirmPanel;
    private TextView confirmText;
    private MaterialButton confirmBackButton, confirmButton;
    private View donePanel;
    private TextView doneMessage, printStatus;
    private FrameLayout previewHolder;

    /**
     * A value of 0 or less means no usable trip was passed, and onCreate shows a non-retryable
     * error instead of loading.
     */
    private int tripId;
    /**
     * Set only by showDone after a successful cancel; print() returns early while it is null, so
     * printing is possible only once the trip is cancelled.
     */
    private List<ReceiptLine> receiptLines;
    /**
     * Collected total from the latest successful preview; the remit shown and confirmed is max(0,
     * collected minus the selected refunds).
     */
    private double collected = 0;

    /**
     * True from the moment submit posts until its callback runs; while set, back presses, ticket
     * taps, select-all and the stop controls are all ignored or disabled.
     */
    private boolean submitting = false;
    /**
     * True while the confirm panel replaces the cancel button; ticket and stop edits are locked so
     * the totals in the confirm text match what submit sends.
     */
    private boolean confirming = false;
    /**
     * Set by showDone so finish() reports RESULT_OK however the screen is left afterwards.
     */
    private boolean cancelled = false;
    /**
     * False while a stop-change reload is in flight; cancelTripButton, askConfirm, ticket taps and
     * select-all all wait for it to be true again.
     */
    private boolean previewLoaded = false;
    /** Bumped for every preview request; lets rapid stop changes ignore late old responses. */
    private int previewSeq = 0;

    /**
     * Stop names from the latest preview, in the server's order; their indexes drive the prev/next
     * arrows and the dropdown subtitles.
     */
    private final List<String> stops = new ArrayList<>();
    /**
     * Stop shown in the picker; after a stop change it runs ahead of loadedStop until the reload
     * succeeds, or is reset to loadedStop if the reload fails.
     */
    private String cancelStop = null;
    /**
     * Stop of the last preview that was actually applied; submit sends this rather than
     * cancelStop, so refunds match the rows on screen.
     */
    private String loadedStop = null;
    /**
     * Rows for the current preview in server order, cleared and rebuilt by each renderTickets
     * call.
     */
    private final List<TicketRow> ticketRows = new ArrayList<>();
    /**
     * Every explicit refund choice the conductor has made in this session, by
     * ticket ID. Survives stop changes: when the preview reloads, a ticket id
     * already in the new row list is restored to its prior choice instead of
     * reverting to the server's preselect value.
     */
    private final Map<Integer, Boolean> userChoice = new HashMap<>();

    /**
     * Builds the launch intent carrying the trip id that onCreate reads back.
     */
    public static Intent intent(Context context, int tripId) {
        return new Intent(context, CancelTripActivity.class).putExtra(EXTRA_TRIP_ID, tripId);
    }

    /**
     * One rendered ticket: refund amount and refundability from the preview plus its row view and
     * checkbox; the checkbox's checked state is the selection read by the totals and by submit.
     */
    private static final class TicketRow {
        final int id;
        final double refund;
        final boolean refundable;
        final View view;
        final MaterialCheckBox check;

        TicketRow(int id, double refund, boolean refundable, View view, MaterialCheckBox check) {
            this.id = id;
            this.refund = refund;
            this.refundable = refundable;
            this.view = view;
            this.check = check;
        }
    }

    /**
     * Dropdown adapter over a copy of the stop list, so later clears of stops in applyPreview
     * don't alter an adapter already attached.
     */
    private static final class StopAdapter extends ArrayAdapter<String> {
        StopAdapter(Context context, List<String> stops) {
            super(context, R.layout.item_dropdown_option, new ArrayList<>(stops));
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext())
                        .inflate(R.layout.item_dropdown_option, parent, false);
            }
            ((TextView) convertView.findViewById(R.id.optionTitle)).setText(getItem(position));
            TextView subtitle = convertView.findViewById(R.id.optionSubtitle);
            // Subtitle example: with 5 stops, position 0 reads "Start of trip", position 4 "End of
            // trip" and position 2 "Stop 3 of 5"; a single stop matches the first test and reads
            // "Start of trip".
            int last = getCount() - 1;
            subtitle.setText(position == 0 ? "Start of trip" : position == last ? "End of trip" : "Stop " + (position + 1) + " of " + getCount());
            subtitle.setVisibility(View.VISIBLE);
            // The current-option marker in the shared dropdown layout is always hidden here.
            convertView.findViewById(R.id.optionCurrent).setVisibility(View.GONE);
            return convertView;
        }

        @Override
        public Filter getFilter() {
            // Never filters: the dropdown always lists every stop.
            return new Filter() {
                @Override
                protected FilterResults performFiltering(CharSequence constraint) {
                    FilterResults results = new FilterResults();
                    // Reports the full count whatever the constraint, so text typed into the field
                    // never narrows the list; publishResults only asks the list to redraw.
                    results.count = getCount();
                    return results;
                }

                @Override
                protected void publishResults(CharSequence constraint, FilterResults results) {
                    notifyDataSetChanged();
                }
            };
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cancel_trip);

        // Defaults to 0 when the extra is missing, which the guard below treats as no trip.
        tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, 0);

        loadingView = findViewById(R.id.loadingView);
        errorView = findViewById(R.id.errorView);
        errorText = findViewById(R.id.errorText);
        formScroll = findViewById(R.id.formScroll);
        doneScroll = findViewById(R.id.doneScroll);
        ticketCountText = findViewById(R.id.ticketCountText);
        collectedText = findViewById(R.id.collectedText);
        stopPrevButton = findViewById(R.id.stopPrevButton);
        stopNextButton = findViewById(R.id.stopNextButton);
        stopField = findViewById(R.id.stopField);
        stopDropdown = findViewById(R.id.stopDropdown);
        reasonChips = findViewById(R.id.reasonChips);
        reasonLayout = findViewById(R.id.reasonLayout);
        reasonInput = findViewById(R.id.reasonInput);
        selectAllButton = findViewById(R.id.selectAllButton);
        refundProgress = findViewById(R.id.refundProgress);
        ticketList = findViewById(R.id.ticketList);
        emptyTickets = findViewById(R.id.emptyTickets);
        footer = findViewById(R.id.footer);
        estimatePanel = findViewById(R.id.estimatePanel);
        refundLabel = findViewById(R.id.refundLabel);
        refundAmount = findViewById(R.id.refundAmount);
        remitAmount = findViewById(R.id.remitAmount);
        formError = findViewById(R.id.formError);
        cancelTripButton = findViewById(R.id.cancelTripButton);
        confirmPanel = findViewById(R.id.confirmPanel);
        confirmText = findViewById(R.id.confirmText);
        confirmBackButton = findViewById(R.id.confirmBackButton);
        confirmButton = findViewById(R.id.confirmButton);
        donePanel = findViewById(R.id.donePanel);
        doneMessage = findViewById(R.id.doneMessage);
        printStatus = findViewById(R.id.printStatus);
        previewHolder = findViewById(R.id.previewHolder);

        // The header back button goes through the dispatcher so it follows the same rules as the
        // system back callback registered below.
        findViewById(R.id.backButton).setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());
        // Retry reloads full-screen using cancelStop, which stays null until a preview has been
        // applied, so a retry after a failed first load asks for the server's default stop.
        findViewById(R.id.retryButton).setOnClickListener(v -> loadPreview(cancelStop, true));
        selectAllButton.setOnClickListener(v -> toggleSelectAll());
        cancelTripButton.setOnClickListener(v -> askConfirm());
        confirmBackButton.setOnClickListener(v -> setConfirming(false));
        confirmButton.setOnClickListener(v -> submit());
        findViewById(R.id.printAgainButton).setOnClickListener(v -> print());
        findViewById(R.id.doneButton).setOnClickListener(v -> finish());
        stopPrevButton.setOnClickListener(v -> stepStop(-1));
        stopNextButton.setOnClickListener(v -> stepStop(1));
        // The item index maps straight into stops because the adapter holds a copy in the same
        // order.
        stopDropdown.setOnItemClickListener((p, v, i, id) -> selectStop(stops.get(i)));

        // Chips exist before the watcher is attached, because the watcher iterates over
        // reasonChips.
        buildReasonChips();
        reasonInput.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override public void afterTextChanged(Editable s) {
                // Any edit clears the missing-reason error set by askConfirm.
                reasonLayout.setError(null);
                // Keep the chip highlight in sync with whichever text is in
                // the box, including manual edits that diverge from a preset.
                for (int i = 0; i < reasonChips.getChildCount(); i++) {
                    Chip c = (Chip) reasonChips.getChildAt(i);
                    // Only ever unchecks: a chip whose label no longer equals the text is cleared,
                    // and typing a preset's exact words by hand does not check its chip.
                    if (c.isChecked() && !c.getText().toString().contentEquals(s)) c.setChecked(false);
                }
            }
        });

        // Back is ignored while submitting, and leaves the confirm panel
        // before leaving the screen.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (submitting) return;
                if (confirming) setConfirming(false);
                else finish();
            }
        });

        // Without a trip id nothing can be previewed, so the error panel is shown with no retry
        // button.
        if (tripId <= 0) {
            showLoadError("No trip in progress.", false);
            return;
        }
        // A null or empty stored stop is dropped by loadPreview and the server picks the stop.
        loadPreview(TripProgressStore.read(this, tripId), true);
    }

    // -------- data loading --------

    /**
     * Fetch the preview as of {@code stop} (one of this preview's stops, or
     * null/empty to use the server's default). Loads with {@code firstLoad}
     * show the full-screen loading/error panels; stop changes show inline
     * feedback via formError instead of blanking the whole form.
     * {@link #previewSeq} drops late responses from older requests after
     * rapid stop changes.
     */
    private void loadPreview(String stop, boolean firstLoad) {
        // Each request captures its own number: picking stop B (seq 2) and then C (seq 3) means
        // B's late response carries 2, differs from previewSeq 3, and is discarded.
        final int seq = ++previewSeq;
        if (firstLoad) {
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            formScroll.setVisibility(View.GONE);
            footer.setVisibility(View.GONE);
        } else {
            // Marks the current rows stale so the cancel button and ticket taps stay off until the
            // new stop's rows arrive.
            previewLoaded = false;
            updateFooterEnabled();
            refundProgress.setVisibility(View.VISIBLE);
            // The old rows stay visible but dimmed, instead of being cleared, while the new stop
            // loads.
            ticketList.setAlpha(0.5f);
        }

        Map<String, String> params = new HashMap<>();
        if (stop != null && !stop.isEmpty()) params.put("stop", stop);

        ApiClient.get(this, "api/trips/cancelPreview.php", params, result -> {
            // Also drops any response that arrives after the activity has begun finishing.
            if (isFinishing() || seq != previewSeq) return;
            refundProgress.setVisibility(View.GONE);
            ticketList.setAlpha(1f);

            // A response with success set but no data is handled as a failure too.
            if (!result.success || result.data == null) {
                String msg = (result.message != null && !result.message.isEmpty())
                        ? result.message : "Couldn't load this trip's tickets. Check your connection and try again.";
                // Only the first load takes over the whole screen; there is no form yet to fall
                // back to.
                if (firstLoad) {
                    showLoadError(msg, true);
                    return;
                }
                formError.setText(msg);
                formError.setVisibility(View.VISIBLE);
                // Put the last successfully loaded stop back after a failed stop change.
                cancelStop = loadedStop;
                // The rows on screen still belong to loadedStop, so the form is usable again with
                // the stop reverted.
                previewLoaded = true;
                renderStop();
                updateFooterEnabled();
                return;
            }
            // Rows and totals are built before the form is revealed, so the form never appears
            // half-filled.
            applyPreview(result.data);
            loadingView.setVisibility(View.GONE);
            formScroll.setVisibility(View.VISIBLE);
            footer.setVisibility(View.VISIBLE);
        });
    }

    /**
     * Replaces every other panel with the error text; retryable decides whether the retry button
     * is offered.
     */
    private void showLoadError(String message, boolean retryable) {
        loadingView.setVisibility(View.GONE);
        formScroll.setVisibility(View.GONE);
        footer.setVisibility(View.GONE);
        errorView.setVisibility(View.VISIBLE);
        errorText.setText(message);
        findViewById(R.id.retryButton).setVisibility(retryable ? View.VISIBLE : View.GONE);
    }

    /**
     * Rebuilds all preview state from the server response: stops, current stop, collected total
     * and ticket rows.
     */
    private void applyPreview(JSONObject data) {
        stops.clear();
        JSONArray s = data.optJSONArray("stops");
        if (s != null) {
            for (int i = 0; i < s.length(); i++) {
                // Uses null as the fallback so entries optString cannot supply are left out of
                // stops.
                String name = s.optString(i, null);
                if (name != null) stops.add(name);
            }
        }
        // A missing cancel_stop becomes an empty string, which normally isn't in stops, so
        // renderStop finds index -1 and disables both arrows.
        cancelStop = data.optString("cancel_stop", "");
        // Recorded together with cancelStop, so after a successful apply the two are equal.
        loadedStop = cancelStop;

        // A new adapter each time, since the stop list may differ between previews.
        stopDropdown.setAdapter(new StopAdapter(this, stops));

        renderStop();
        // Set before renderTickets, which writes collectedText and computes the remit from it.
        collected = data.optDouble("collected", 0);
        renderTickets(data.optJSONArray("tickets"));
        formError.setVisibility(View.GONE);
        // Set last, after the rows exist, so no tap or confirm can act on a half-built list.
        previewLoaded = true;
        updateFooterEnabled();
    }

    /**
     * Syncs the picker text and its arrows to cancelStop, locking all stop controls while
     * confirming or submitting.
     */
    private void renderStop() {
        int idx = stops.indexOf(cancelStop);
        // The false argument sets the text without running the adapter's filter.
        stopDropdown.setText(cancelStop == null ? "" : cancelStop, false);
        boolean locked = confirming || submitting;
        // Example: with stops A, B, C and cancelStop B (index 1) both arrows are enabled; at C the
        // next arrow is off, and at A the previous one is.
        stopPrevButton.setEnabled(!locked && idx > 0);
        stopNextButton.setEnabled(!locked && idx >= 0 && idx < stops.size() - 1);
        // The dropdown field is disabled when there are no stops to pick from.
        stopField.setEnabled(!locked && !stops.isEmpty());
    }

    private void stepStop(int delta) {
        int idx = stops.indexOf(cancelStop);
        // If cancelStop isn't in the list, idx is -1: a step of +1 selects the first stop and -1
        // does nothing.
        int next = idx + delta;
        if (next >= 0 && next < stops.size()) selectStop(stops.get(next));
    }

    private void selectStop(String stop) {
        // Re-picking the current stop only re-renders; no reload is made.
        if (stop == null || stop.equals(cancelStop)) { renderStop(); return; }
        // cancelStop moves at once so the picker shows the pending choice, while loadedStop keeps
        // the stop whose rows are still on screen.
        cancelStop = stop;
        renderStop();
        formError.setVisibility(View.GONE);
        loadPreview(stop, false);
    }

    // -------- render helpers --------

    private void buildReasonChips() {
        // Density converts dp to pixels, e.g. the 40dp minimum height becomes 80 px at density 2.
        float d = getResources().getDisplayMetrics().density;
        for (String reason : QUICK_REASONS) {
            Chip chip = new Chip(this);
            chip.setText(reason);
            chip.setCheckable(true);
            chip.setCheckedIconVisible(false);
            chip.setChipBackgroundColorResource(R.color.chip_bg_selector);
            chip.setChipStrokeColorResource(R.color.chip_stroke_selector);
            chip.setChipStrokeWidth(1.5f * d);
            chip.setTextColor(getResources().getColorStateList(R.color.chip_text_selector, getTheme()));
            chip.setChipMinHeight(40f * d);
            // The chip has already toggled when this runs; checking fills the box, and the
            // resulting text change lets the watcher uncheck any other checked chip, so one stays
            // highlighted.
            chip.setOnClickListener(v -> {
                if (chip.isChecked()) {
                    reasonInput.setText(reason);
                    reasonInput.setSelection(reason.length());
                } else if (reason.contentEquals(reasonInput.getText() == null ? "" : reasonInput.getText())) {
                    reasonInput.setText("");
                }
            });
            reasonChips.addView(chip);
        }
    }

    private void renderTickets(JSONArray tickets) {
        // Rows are rebuilt from scratch on every preview; only userChoice carries selections
        // across.
        ticketList.removeAllViews();
        ticketRows.clear();
        float d = getResources().getDisplayMetrics().density;

        // A missing tickets array yields zero rows and shows the empty message.
        int n = tickets != null ? tickets.length() : 0;
        for (int i = 0; i < n; i++) {
            JSONObject t = tickets.optJSONObject(i);
            if (t == null) continue;

            // A missing id reads as 0, and that 0 is also the key used in userChoice.
            int id = t.optInt("id");
            double fare = t.optDouble("fare", 0);
            double used = t.optDouble("used_fare", 0);
            double refund = t.optDouble("refund", 0);
            String status = t.optString("status", "");
            boolean refundable = t.optBoolean("refundable", false);
            boolean preselect = t.optBoolean("preselect", false);
            String origin = t.optString("origin", "");
            String destination = t.optString("destination", "");
            String typeName = t.optString("passenger_type_name", "");
            String boardingType = t.optString("boarding_type", "");

            LinearLayout row = new LinearLayout(this);
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setBackgroundResource(R.drawable.cancel_trip_ticket_bg);
            int pad = (int) (12f * d);
            row.setPadding((int) (4f * d), pad, (int) (14f * d), pad);
            row.setMinimumHeight((int) (72f * d));

            MaterialCheckBox check = new MaterialCheckBox(this);
            check.setButtonTintList(new ColorStateList(
                    new int[][]{{android.R.attr.state_checked}, {}},
                    new int[]{getColor(R.color.bits_danger), getColor(R.color.bits_muted)}));
            // The checkbox takes no input; the whole row is the tap target, and accessibility
            // reads the row's description instead of the box.
            check.setClickable(false);
            check.setFocusable(false);
            // A disabled box marks the ticket as not refundable; such rows also get no click
            // listener below.
            check.setEnabled(refundable);
            check.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            row.addView(check);

            LinearLayout mid = new LinearLayout(this);
            mid.setOrientation(LinearLayout.VERTICAL);
            row.addView(mid, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));

            TextView route = new TextView(this);
            // Route text falls back to the passenger type, then to "Ticket", when origin or
            // destination is missing.
            route.setText(!origin.isEmpty() && !destination.isEmpty() ? origin + " → " + destination : (!typeName.isEmpty() ? typeName : "Ticket"));
            route.setTextColor(getColor(R.color.bits_text));
            route.setTextSize(15);
            route.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            mid.addView(route);

            // Example: id 42 shows as TKT-000042; ids over six digits print in full.
            StringBuilder meta = new StringBuilder(String.format(Locale.US, "TKT-%06d", id));
            if (!typeName.isEmpty()) meta.append(" · ").append(typeName);
            if (!boardingType.isEmpty()) meta.append(" · ").append(boardingType);
            TextView metaText = new TextView(this);
            metaText.setText(meta.toString());
            metaText.setTextColor(getColor(R.color.bits_muted));
            metaText.setTextSize(12);
            metaText.setPadding(0, (int) (2f * d), 0, 0);
            mid.addView(metaText);

            TextView note = new TextView(this);
            note.setText(statusNote(status, origin, fare, used));
            // Missing-fare and manual-fare tickets get bold warning colouring, since their refund
            // is the full fare.
            boolean warn = "fare_missing".equals(status) || "manual".equals(status);
            note.setTextColor(getColor(warn ? R.color.bits_warning_text : R.color.bits_muted));
            note.setTextSize(12);
            if (warn) note.setTypeface(null, Typeface.BOLD);
            note.setPadding(0, (int) (3f * d), 0, 0);
            mid.addView(note);

            LinearLayout amountCol = new LinearLayout(this);
            amountCol.setOrientation(LinearLayout.VERTICAL);
            amountCol.setGravity(Gravity.END);
            amountCol.setPadding((int) (10f * d), 0, 0, 0);
            row.addView(amountCol);

            TextView amount = new TextView(this);
            amount.setText(Formats.currency(refund));
            amount.setTextColor(getColor(refundable ? R.color.bits_danger : R.color.bits_muted));
            amount.setTextSize(16);
            amount.setTypeface(null, Typeface.BOLD);
            amount.setGravity(Gravity.END);
            amountCol.addView(amount);

            TextView amountLabel = new TextView(this);
            amountLabel.setText("refund");
            amountLabel.setTextColor(getColor(R.color.bits_muted));
            amountLabel.setTextSize(12);
            amountLabel.setGravity(Gravity.END);
            amountCol.addView(amountLabel);

            final TicketRow ticketRow = new TicketRow(id, refund, refundable, row, check);
            if (refundable) {
                row.setOnClickListener(v -> {
                    // Taps are ignored while confirming, submitting or reloading, so the selection
                    // can't drift from what is confirmed or shown.
                    if (submitting || confirming || !previewLoaded) return;
                    boolean next = !check.isChecked();
                    // Record this as an explicit user choice for this ticket,
                    // so a later stop change restores it.
                    userChoice.put(id, next);
                    setChecked(ticketRow, next);
                    updateEstimate();
                });
                // Honor an earlier explicit choice for this ticket id if there
                // is one; otherwise use the server-computed preselect.
                Boolean remembered = userChoice.get(id);
                // Example: ticket 7 is preselected but the conductor unticks it at stop B, so
                // userChoice holds 7 as false; switching to C rebuilds row 7 unticked even if C
                // preselects it.
                setChecked(ticketRow, remembered != null ? remembered : preselect);
            } else {
                row.setAlpha(0.55f);
                // Non-refundable rows are always unticked, and select-all skips them, so they are
                // never sent for refund.
                setChecked(ticketRow, false);
            }
            row.setContentDescription(route.getText() + ", " + meta + ", " + note.getText() + ", refund " + Formats.currency(refund));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            // Top margin only between rows, not above the first.
            if (ticketList.getChildCount() > 0) lp.topMargin = (int) (8f * d);
            ticketList.addView(row, lp);

            ticketRows.add(ticketRow);
        }

        emptyTickets.setVisibility(ticketRows.isEmpty() ? View.VISIBLE : View.GONE);
        // Select-all is hidden when no ticket is refundable.
        selectAllButton.setVisibility(refundableCount() == 0 ? View.GONE : View.VISIBLE);
        ticketCountText.setText(String.valueOf(ticketRows.size()));
        collectedText.setText(Formats.currency(collected));
        // Refreshes the totals and button label for the restored or preselected choices.
        updateEstimate();
    }

    /**
     * Runs inside applyPreview after cancelStop was set to the loaded stop, so the texts name the
     * stop these rows were computed for.
     */
    private String statusNote(String status, String origin, double fare, double used) {
        switch (status) {
            case "full": return "Hadn't left their stop yet — full refund";
            case "manual": return "Manual fare — full refund if selected";
            case "fare_missing":
                return "No fare set for " + (origin.isEmpty() ? "this route" : origin + " → " + cancelStop) + " — full refund";
            case "partial":
                // Example: fare 50 and used fare 30 show as paid 50 and a ride from origin to the
                // cancel stop worth 30; the refund itself is the server's value, not computed
                // here.
                return "Paid " + Formats.currency(fare) + " · Rode " + origin + " → " + cancelStop + " (" + Formats.currency(used) + ")";
            case "arrived": return "Already reached their stop — no refund";
            default: return "Paid " + Formats.currency(fare);
        }
    }

    /**
     * Keeps the checkbox and the row's activated and selected states in step, so state-dependent
     * drawables on the row follow the selection.
     */
    private void setChecked(TicketRow row, boolean checked) {
        row.check.setChecked(checked);
        row.view.setActivated(checked);
        row.view.setSelected(checked);
    }

    private int refundableCount() {
        int n = 0;
        for (TicketRow r : ticketRows) if (r.refundable) n++;
        return n;
    }

    private void toggleSelectAll() {
        if (submitting || confirming || !previewLoaded) return;
        // Select all only when there's something unselected left to select;
        // otherwise this clears everything.
        boolean target = selectedCount() < refundableCount();
        for (TicketRow r : ticketRows) {
            if (!r.refundable) continue;
            // selectAll is itself an explicit user choice — record it so a
            // later stop change restores it per-ticket, same as a tap.
            userChoice.put(r.id, target);
            setChecked(r, target);
        }
        updateEstimate();
    }

    private int selectedCount() {
        int n = 0;
        for (TicketRow r : ticketRows) if (r.refundable && r.check.isChecked()) n++;
        return n;
    }

    /**
     * Counts only refundable, checked rows, the same rows submit sends.
     */
    private double selectedRefund() {
        double sum = 0;
        for (TicketRow r : ticketRows) if (r.refundable && r.check.isChecked()) sum += r.refund;
        return sum;
    }

    private void updateEstimate() {
        int count = selectedCount();
        double total = selectedRefund();
        // Example: one selected ticket reads "Refund · 1 passenger"; none reads "No refunds" with
        // a zero amount.
        refundLabel.setText(count == 0 ? "No refunds" : ("Refund · " + count + (count == 1 ? " passenger" : " passengers")));
        refundAmount.setText(count == 0 ? Formats.currency(0) : ("− " + Formats.currency(total)));
        // The remit is clamped at zero: collected 100 with 120 selected for refund shows 0.
        remitAmount.setText(Formats.currency(Math.max(0, collected - total)));
        // "Clear all" appears exactly when every refundable ticket is selected, matching the
        // target toggleSelectAll will pick.
        selectAllButton.setText(refundableCount() > 0 && count == refundableCount() ? "Clear all" : "Select all");
    }

    private void updateFooterEnabled() {
        // Confirming isn't checked here because setConfirming hides this button instead.
        cancelTripButton.setEnabled(previewLoaded && !submitting);
    }

    private String reason() {
        // Trimmed, so a reason of only spaces counts as empty in askConfirm.
        return reasonInput.getText() != null ? reasonInput.getText().toString().trim() : "";
    }

    // -------- confirm + submit --------

    private void askConfirm() {
        // While a reload is pending, cancelStop may name a stop whose rows are not on screen, so
        // confirming waits.
        if (!previewLoaded) return;
        formError.setVisibility(View.GONE);
        if (reason().isEmpty()) {
            reasonLayout.setError("Enter a reason, or pick one above.");
            // Scrolls the chips into view with 40dp of headroom, clamped so it never scrolls above
            // the top.
            formScroll.smoothScrollTo(0, Math.max(0, reasonChips.getTop() - (int) (40f * getResources().getDisplayMetrics().density)));
            reasonInput.requestFocus();
            return;
        }
        int count = selectedCount();
        double refund = selectedRefund();
        // Same remit rule as updateEstimate, so the confirm text matches the footer.
        double remit = Math.max(0, collected - refund);
        // previewLoaded is true here, so cancelStop equals loadedStop, the stop submit will send.
        confirmText.setText(String.format(Locale.US,
                "End this trip now at %s — “%s”. %s You'll remit %s at the office. This can't be undone.",
                cancelStop, reason(),
                count == 0 ? "No passengers will be refunded."
                        : ("Refund " + count + (count == 1 ? " passenger" : " passengers") + " a total of " + Formats.currency(refund) + "."),
                Formats.currency(remit)));
        setConfirming(true);
    }

    /**
     * Toggles confirm mode and enables or disables every form control to match it.
     */
    private void setConfirming(boolean on) {
        confirming = on;
        cancelTripButton.setVisibility(on ? View.GONE : View.VISIBLE);
        confirmPanel.setVisibility(on ? View.VISIBLE : View.GONE);
        reasonInput.setEnabled(!on);
        for (int i = 0; i < reasonChips.getChildCount(); i++) reasonChips.getChildAt(i).setEnabled(!on);
        selectAllButton.setEnabled(!on);
        renderStop(); // re-applies the stop arrows/dropdown enabled state for the new mode
        if (on) {
            // The keyboard is dismissed so it can't cover the confirm panel.
            hideKeyboard();
            formError.setVisibility(View.GONE);
        }
    }

    /**
     * While on, both confirm buttons are off and the label shows progress, so the post can't be
     * sent twice.
     */
    private void setSubmitting(boolean on) {
        submitting = on;
        confirmButton.setEnabled(!on);
        confirmBackButton.setEnabled(!on);
        confirmButton.setText(on ? "Cancelling…" : "Yes, Cancel Trip");
        updateFooterEnabled();
    }

    /**
     * Builds the refund list from the checked refundable rows and posts the cancel; the success
     * callback hands the response to showDone.
     */
    private void submit() {
        if (submitting) return;
        StringBuilder ids = new StringBuilder();
        for (TicketRow r : ticketRows) {
            if (!r.refundable || !r.check.isChecked()) continue;
            // Example: selected tickets 12 and 40 give "12,40"; with none selected the field is
            // left out entirely.
            if (ids.length() > 0) ids.append(',');
            ids.append(r.id);
        }
        Map<String, String> fields = new HashMap<>();
        fields.put("reason", reason());
        // Sends the stop of the rows on screen, so the refund choices refer to that stop's
        // amounts.
        fields.put("cancel_stop", loadedStop != null ? loadedStop : "");
        if (ids.length() > 0) fields.put("refund_ticket_ids", ids.toString());

        // Locks the controls before the post so a second tap cannot send another request.
        setSubmitting(true);
        ApiClient.post(this, "api/trips/cancel.php", fields, result -> {
            if (isFinishing()) return;
            // Cleared before either branch, so a failed cancel re-enables the confirm buttons.
            setSubmitting(false);
            if (result.success && result.data != null) {
                showDone(result.data);
                return;
            }
            // Back to the form, with the error shown above the footer.
            setConfirming(false);
            formError.setText(result.message != null && !result.message.isEmpty()
                    ? result.message
                    : "Couldn't cancel the trip. Check your connection and try again.");
            formError.setVisibility(View.VISIBLE);
        });
    }

    // -------- cancelled result --------

    private void showDone(JSONObject data) {
        // Lets finish() keep RESULT_OK however the screen is closed from here.
        cancelled = true;
        setResult(RESULT_OK);

        ((TextView) findViewById(R.id.headerTitle)).setText("Trip Cancelled");
        double remitted = data.optDouble("remitted_amount", 0);
        StringBuilder msg = new StringBuilder("Remit ").append(Formats.currency(remitted)).append(" at the office, same as a normal trip.");
        // Tickets the server didn't match to this trip are reported here rather than refunded.
        int unmatched = data.optInt("unmatched_ticket_count", 0);
        if (unmatched > 0) {
            msg.append(" ").append(unmatched).append(" selected ticket(s) didn't match this trip and weren't refunded.");
        }
        doneMessage.setText(msg);

        // Kept in receiptLines so Print Again reprints the same lines.
        receiptLines = buildCancellationReceipt(data);
        previewHolder.removeAllViews();
        previewHolder.addView(ReceiptPaperView.render(this, receiptLines), new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        formScroll.setVisibility(View.GONE);
        doneScroll.setVisibility(View.VISIBLE);
        estimatePanel.setVisibility(View.GONE);
        formError.setVisibility(View.GONE);
        cancelTripButton.setVisibility(View.GONE);
        confirmPanel.setVisibility(View.GONE);
        donePanel.setVisibility(View.VISIBLE);
        // Set directly instead of via setConfirming, which would show the cancel button again.
        confirming = false;
        // The receipt prints automatically once; a failure leaves the Print Again button to retry.
        print();
    }

    private void print() {
        if (receiptLines == null) return;
        printStatus.setTextColor(getColor(R.color.bits_muted));
        printStatus.setText("Printing…");
        // Formats the lines as ESC/POS bytes and prints through the shared printer; the callback
        // reports success or a message.
        ThermalPrinter.getInstance(this).print(ReceiptFormatter.toEscPos(receiptLines), (ok, msg) -> {
            // Drops the print result if the screen is already closing.
            if (isFinishing()) return;
            printStatus.setTextColor(getColor(ok ? R.color.bits_success : R.color.bits_danger));
            printStatus.setText(ok ? "Printed." : ("Print failed: " + msg + " Tap Print Again."));
        });
    }

    /**
     * Every value comes from the cancel response rather than the preview, so the receipt shows
     * what the server recorded.
     */
    private List<ReceiptLine> buildCancellationReceipt(JSONObject data) {
        String busNumber = data.optString("bus_number", "");
        String startedAt = data.optString("started_at", "");
        String cancelledAt = data.optString("cancelled_at", "");
        String origin = data.optString("coverage_origin", "");
        String destination = data.optString("coverage_destination", "");
        String reason = data.optString("reason", "");
        // A JSON null stop is treated as absent, and the Stopped At row is left out.
        String stoppedAt = data.isNull("cancel_stop") ? "" : data.optString("cancel_stop", "");
        int tripId = data.optInt("trip_id", 0);
        int ticketCount = data.optInt("ticket_count", 0);
        int passengerCount = data.optInt("passenger_count", 0);
        double refunded = data.optDouble("refund_amount", 0);
        double remitted = data.optDouble("remitted_amount", 0);
        JSONArray refunds = data.optJSONArray("refunds");

        List<ReceiptLine> lines = new ArrayList<>();
        lines.add(ReceiptLine.title("TRIP CANCELLED"));
        lines.addAll(ReceiptOrgHeader.build(this));
        lines.add(ReceiptLine.section("TRIP INFO"));
        // The trip number comes from Formats.tripNumber, given the bus number, start time and trip
        // id.
        lines.add(ReceiptLine.row("Trip #", Formats.tripNumber(busNumber, startedAt, tripId)));
        lines.add(ReceiptLine.row("Route", origin + " → " + destination));
        lines.add(ReceiptLine.row("Bus Number", busNumber.isEmpty() ? "—" : busNumber));
        if (!stoppedAt.isEmpty()) lines.add(ReceiptLine.row("Stopped At", stoppedAt));
        lines.add(ReceiptLine.row("Cancelled At", Formats.dateOnly(cancelledAt) + " " + Formats.timeOfDayReceipt(cancelledAt)));
        lines.add(ReceiptLine.row("Reason", reason));

        // The refunds section appears only when the server lists at least one refund.
        if (refunds != null && refunds.length() > 0) {
            lines.add(ReceiptLine.section("REFUNDS"));
            for (int i = 0; i < refunds.length(); i++) {
                JSONObject r = refunds.optJSONObject(i);
                if (r == null) continue;
                double fare = r.optDouble("fare", 0);
                double used = r.optDouble("used_fare", 0);
                double refund = r.optDouble("refund", 0);
                // One line per refund: fare minus used fare equals refund, e.g. 50 − 30 = 20 in
                // currency form, with all three values taken from the server.
                lines.add(ReceiptLine.row(
                        String.format(Locale.US, "TKT-%06d", r.optInt("id")),
                        Formats.currency(fare) + " − " + Formats.currency(used) + " = " + Formats.currency(refund)));
            }
        }

        lines.add(ReceiptLine.section("PASSENGERS AFFECTED"));
        lines.add(ReceiptLine.row("Ticket(s) issued", String.valueOf(ticketCount)));
        lines.add(ReceiptLine.row("Passenger(s) refunded", String.valueOf(passengerCount)));
        lines.add(ReceiptLine.row("Refunded Amount", Formats.currency(refunded)));

        // The remit is the one bold line, matching the amount shown in doneMessage.
        lines.add(ReceiptLine.boldRow("Amount To Remit", Formats.currency(remitted)));
        lines.add(ReceiptLine.plain("Bring this amount to the office for remittance, same as a normal trip."));
        return lines;
    }

    /**
     * Hides the soft keyboard from whichever view has focus, then clears that focus; it does
     * nothing when no view is focused.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        if (focused == null) return;
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
        focused.clearFocus();
    }

    @Override
    public void finish() {
        // Re-applies RESULT_OK after a successful cancel; otherwise the activity keeps the default
        // result of RESULT_CANCELED.
        if (cancelled) setResult(RESULT_OK);
        super.finish();
    }
}
