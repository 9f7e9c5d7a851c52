/*
 * Shows a trip's remittance paperwork and, in end-trip mode, closes the trip with a remitted
 * amount. onCreate reads the trip id and mode from the intent, then loadSummary fetches the
 * summary from the server or builds it from local offline stores. renderSummary stores the ended,
 * cancelled and suggested-remit state that buildDocuments reads, and renders the same receipt
 * documents that reprint later sends to the printer. Ending a trip goes from confirmEndTrip
 * through a PIN screen to submitEndTrip, which either posts to the server and refetches the
 * summary or records the end locally. Both paths finish on a receipt dialog that leads to a fresh
 * Dashboard task.
 */
package com.example.bits_conductor.ui.remittance;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.TripSalesLedger;
import com.example.bits_conductor.printing.PrinterGate;
import com.example.bits_conductor.printing.ReceiptDialog;
import com.example.bits_conductor.printing.ReceiptFormatter;
import com.example.bits_conductor.printing.ReceiptLine;
import com.example.bits_conductor.printing.ReceiptOrgHeader;
import com.example.bits_conductor.printing.ReceiptPaperView;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.BrandLoaderView;
import com.example.bits_conductor.ui.common.PinGate;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.util.Formats;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * Trip remittance screen. In report mode (default) it shows the trip's
 * receipts — the remittance report and each dispatch receipt — and, for an
 * ended or cancelled trip, a Reprint button. In end-trip mode it also lets
 * the conductor enter/confirm the amount remitted (defaulted to the
 * suggested remit) and closes the trip.
 */
public class RemittanceActivity extends BaseActivity {

    /**
     * Intent extra keys: the trip id is required, and the end-trip flag defaults to false (report
     * mode) when absent.
     */
    public static final String EXTRA_TRIP_ID = "extra_trip_id";
    public static final String EXTRA_MODE_END_TRIP = "extra_mode_end_trip";

    /**
     * Set from the intent, with -1 when the extra is missing; any negative value makes onCreate
     * finish before anything loads.
     */
    private int tripId;
    /**
     * Chooses between report mode and end-trip mode; loading, offline fallback, the
     * remitted-amount input and whether dispatch receipts are built all branch on it.
     */
    private boolean endTripMode;

    private FrameLayout receiptContainer;
    private TextInputLayout remittedAmountLayout;
    private TextInputEditText remittedAmountInput;
    private TextView statusText;
    private MaterialButton confirmButton;
    private View progress;
    private BrandLoaderView pageLoader;
    private MaterialButton reprintButton;

    /**
     * Prefills the remitted-amount input and is used when the conductor clears that input before
     * confirming.
     */
    private double suggestedRemit;
    /**
     * Both flags are taken from the latest summary in renderSummary; buildDocuments and the
     * reprint message count read isCancelled afterwards.
     */
    private boolean isEnded;
    private boolean isCancelled;

    /** Every receipt document currently rendered on screen, in print order. */
    private List<List<ReceiptLine>> shownDocuments = new ArrayList<>();
    /**
     * Set while a print job is outstanding so repeated taps on Reprint don't queue a second job.
     */
    private boolean reprinting;

    /** True when the summary reports a dispatch total but carries no
     *  dispatch list, so the reprint message can explain why no dispatch
     *  receipts were printed. */
    private boolean dispatchListMissing;

    /**
     * Binds views and listeners before validating the trip id, so the early finish on a bad id
     * never leaves unbound fields behind.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_remittance);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        // The missing-extra default of -1 is what the tripId < 0 check below relies on.
        tripId = getIntent().getIntExtra(EXTRA_TRIP_ID, -1);
        endTripMode = getIntent().getBooleanExtra(EXTRA_MODE_END_TRIP, false);

        receiptContainer = findViewById(R.id.receiptContainer);
        remittedAmountLayout = findViewById(R.id.remittedAmountLayout);
        remittedAmountInput = findViewById(R.id.remittedAmountInput);
        statusText = findViewById(R.id.remitStatusText);
        confirmButton = findViewById(R.id.confirmEndTripButton);
        progress = findViewById(R.id.remitProgress);

        // Page loader shown while the summary loads.
        View backButton = findViewById(R.id.backButton);
        // The loader is attached to the back button's parent container and turned on right away;
        // renderSummary turns it off once data arrives.
        pageLoader = BrandLoaderView.attach(this, (View) backButton.getParent(),
                "Loading trip summary…");
        pageLoader.setLoading(true);
        reprintButton = findViewById(R.id.reprintButton);

        confirmButton.setOnClickListener(v -> confirmEndTrip());
        reprintButton.setOnClickListener(v -> reprint());

        // Only the id is validated here; a non-negative id that the server rejects is handled by
        // the failure branch in loadSummary.
        if (tripId < 0) {
            StatusBanner.makeText(this, "Missing trip.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        loadSummary();
    }

    // ── Load ─────────────────────────────────────────────────

    private void loadSummary() {
        // When the device is offline, only end-trip mode can continue, because buildOfflineSummary
        // reads local stores. Report mode has no offline source, so it shows an error and closes
        // instead.
        if (!OfflineModeManager.isOnline()) {
            // Offline: only end-trip mode can build the summary from local data.
            if (endTripMode) {
                renderSummary(buildOfflineSummary());
            } else {
                StatusBanner.makeText(this, "Couldn't load the trip summary.",
                        Toast.LENGTH_SHORT).show();
                finish();
            }
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("trip_id", String.valueOf(tripId));

        // On success in end-trip mode, the server payload is snapshotted before rendering so a
        // later offline summary can start from these totals.
        ApiClient.get(this, "api/trips/remittance.php", params, result -> {
            if (result.success && result.data != null) {
                if (endTripMode) {
                    // Keep the server's totals for this trip locally for use offline.
                    TripSalesLedger.saveServerSnapshot(this, tripId, result.data);
                }
                renderSummary(result.data);
            } else if (result.httpStatus == 0 && endTripMode) {
                renderSummary(buildOfflineSummary());
            } else {
                StatusBanner.makeText(this,
                        "Couldn't load the trip summary.", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Every rendering path runs through here. It records state first, then draws receipts, then
     * chooses one of three control layouts: closed trip, open trip in end-trip mode, or read-only
     * report.
     */
    private void renderSummary(JSONObject data) {
        pageLoader.setLoading(false);
        isEnded = data.optBoolean("is_ended", false);
        isCancelled = data.optBoolean("is_cancelled", false);
        // The suggestion falls back in a chain. When suggested_remit is absent, total_cash is
        // used, and when that is absent too the value is 0.
        suggestedRemit = data.optDouble("suggested_remit",
                data.optDouble("total_cash", 0));

        renderReceipts(data);

        // A closed trip shows its recorded status and Reprint and hides the input, even when the
        // screen was opened in end-trip mode, so an already-ended trip can't be ended again here.
        if (isEnded || isCancelled) {
            double remitted = data.optDouble("remitted_amount", 0);
            double balance = data.optDouble("balance", 0);
            // Approval counts as given only when remittance_approved_at is present and non-null. A
            // missing key reads as pending.
            boolean approved = !data.isNull("remittance_approved_at");
            String approval = approved ? "Approved by admin."
                                       : "Pending admin approval.";
            String verb = isCancelled ? "Cancelled" : "Ended";
            statusText.setVisibility(View.VISIBLE);
            statusText.setText(String.format(Locale.US,
                    "%s. Remitted %s — balance %s. %s",
                    verb,
                    Formats.currency(remitted),
                    Formats.currency(balance),
                    approval));
            remittedAmountLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
            reprintButton.setVisibility(View.VISIBLE);
        } else if (endTripMode) {
            remittedAmountLayout.setVisibility(View.VISIBLE);
            // The input is always filled with two decimals in US locale, e.g. 1234.5 becomes
            // "1234.50", so Double.parseDouble in confirmEndTrip can read it back regardless of
            // the device locale.
            remittedAmountInput.setText(String.format(Locale.US, "%.2f", suggestedRemit));
            confirmButton.setVisibility(View.VISIBLE);
        } else {
            remittedAmountLayout.setVisibility(View.GONE);
            confirmButton.setVisibility(View.GONE);
        }
    }

    // ── On-screen receipt preview ──

    private void renderReceipts(JSONObject data) {
        // The container is cleared each time, so rendering a new summary replaces the old preview
        // instead of stacking onto it.
        receiptContainer.removeAllViews();
        android.widget.LinearLayout stack = new android.widget.LinearLayout(this);
        stack.setOrientation(android.widget.LinearLayout.VERTICAL);

        List<List<ReceiptLine>> docs = buildDocuments(data);
        // The document list is kept exactly as rendered, so Reprint prints what is on screen in
        // the same order.
        this.shownDocuments = docs;
        float density = getResources().getDisplayMetrics().density;
        for (int i = 0; i < docs.size(); i++) {
            View paper = ReceiptPaperView.render(this, docs.get(i));
            android.widget.LinearLayout.LayoutParams params =
                    new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
            // Every sheet after the first gets a 16dp gap; on a density-2.0 screen that is 32px.
            if (i > 0) params.topMargin = (int) (16 * density);
            stack.addView(paper, params);
        }
        receiptContainer.addView(stack);
    }

    /**
     * Everything printable for this summary, in print order, so on-screen
     * and paper match.
     */
    private List<List<ReceiptLine>> buildDocuments(JSONObject data) {
        // Order is cancellation summary (cancelled trips only), then the report, then dispatch
        // receipts in report mode. The method reads the isCancelled and endTripMode fields, so
        // isCancelled must already be set by renderSummary.
        List<List<ReceiptLine>> docs = new ArrayList<>();
        if (isCancelled) {
            docs.add(buildCancellationSummaryReceipt(data));
        }
        docs.add(buildRemittanceReportReceipt(data));
        if (!endTripMode) {
            // Dispatch receipts are reprinted only outside end-trip mode.
            docs.addAll(buildDispatchReprints(data));
        }
        return docs;
    }

    /**
     * One thermal receipt per article-dispatch recorded on this trip.
     */
    private List<List<ReceiptLine>> buildDispatchReprints(JSONObject data) {
        // As a side effect, this sets dispatchListMissing for reprint's message. It is only called
        // outside end-trip mode, so in end-trip mode the flag keeps its previous value.
        List<List<ReceiptLine>> docs = new ArrayList<>();
        org.json.JSONArray dispatches = data.optJSONArray("dispatches");
        // A positive dispatch total with no list means the dispatch
        // receipts can't be rebuilt from this summary.
        dispatchListMissing = dispatches == null
                && data.optDouble("total_dispatch", 0) > 0;
        // With no dispatches array the result is empty. A present but empty array gives no
        // receipts and leaves dispatchListMissing false.
        if (dispatches == null) return docs;

        JSONObject trip = data.optJSONObject("trip");
        String busNumber = trip != null ? trip.optString("bus_number", "") : "";
        String conductorName = data.optString("conductor_name", "");
        for (int i = 0; i < dispatches.length(); i++) {
            JSONObject d = dispatches.optJSONObject(i);
            // Entries that aren't JSON objects are skipped, so the number of receipts can be lower
            // than the array length.
            if (d == null) continue;
            docs.add(com.example.bits_conductor.printing.DispatchReceipt.build(this,
                    com.example.bits_conductor.printing.DispatchReceipt
                            .number(d.optInt("dispatch_id")),
                    busNumber,
                    conductorName,
                    d.optString("location", ""),
                    d.optDouble("amount", 0),
                    Formats.receiptDateTime(d.optString("dispatched_at", "")),
                    true));
        }
        return docs;
    }

    /**
     * Cancellation summary document. Printed ahead of the amounts report so
     * a cancelled trip's paperwork shows the cancellation record first.
     */
    private List<ReceiptLine> buildCancellationSummaryReceipt(JSONObject data) {
        // Every trip-derived value falls back to an empty string or 0 when the summary has no trip
        // object. The cancellation document still builds, with "—" placeholders where the rows use
        // them.
        JSONObject trip = data.optJSONObject("trip");
        String conductorName = data.optString("conductor_name", "");
        String busNumber    = trip != null ? trip.optString("bus_number", "") : "";
        String departedAt   = trip != null ? trip.optString("started_at", "") : "";
        String destination  = trip != null
                ? trip.optString("destination_label",
                          trip.optString("coverage_destination", "")) : "";
        String origin       = trip != null ? trip.optString("coverage_origin", "") : "";
        // This local shadows the field and comes from the trip payload, so the trip number
        // reflects the server's id, or 0 when it is absent.
        int    tripId       = trip != null ? trip.optInt("id", 0) : 0;
        String driverName   = trip != null ? trip.optString("driver_name", "") : "";

        String cancelledAt  = data.optString("cancelled_at", "");
        String cancelReason = data.optString("cancellation_reason", "");
        int    ticketsIssued = data.optInt("ticket_count", 0);
        int    affected      = data.optInt("refunded_ticket_count", 0);
        double refundedAmt   = data.optDouble("refunded_amount", 0);
        // The Amount To Remit row shows the recorded remitted_amount, which is 0 when the summary
        // has none.
        double amountToRemit = data.optDouble("remitted_amount", 0);

        List<ReceiptLine> lines = new ArrayList<>();
        lines.add(ReceiptLine.title("TRIP CANCELLED"));
        lines.addAll(ReceiptOrgHeader.build(this));

        lines.add(ReceiptLine.section("TRIP INFO"));
        lines.add(ReceiptLine.row("Trip #",
                Formats.tripNumber(busNumber, departedAt, tripId)));
        lines.add(ReceiptLine.row("Origin",      origin));
        lines.add(ReceiptLine.row("Destination", destination));
        lines.add(ReceiptLine.row("Cancelled Date", Formats.dateOnly(cancelledAt)));
        lines.add(ReceiptLine.row("Cancelled Time", Formats.timeOfDayReceipt(cancelledAt)));
        // Empty names and bus number print as "—" so the row still shows on paper. Origin and
        // destination print as they are, possibly blank.
        lines.add(ReceiptLine.row("Driver",      driverName.isEmpty()    ? "—" : driverName));
        lines.add(ReceiptLine.row("Conductor",   conductorName.isEmpty() ? "—" : conductorName));
        lines.add(ReceiptLine.row("Bus Number",  busNumber.isEmpty()     ? "—" : busNumber));
        lines.add(ReceiptLine.row("Reason",
                cancelReason.isEmpty() ? "—" : cancelReason));

        lines.add(ReceiptLine.section("PASSENGERS AFFECTED"));
        lines.add(ReceiptLine.row("Ticket(s) issued",        String.valueOf(ticketsIssued)));
        lines.add(ReceiptLine.row("Passenger(s) affected",   String.valueOf(affected)));
        lines.add(ReceiptLine.row("Refunded Amount",         Formats.currency(refundedAmt)));
        lines.add(ReceiptLine.boldRow("Amount To Remit",     Formats.currency(amountToRemit)));
        return lines;
    }

    /**
     * Single combined Trip Remittance Report: bus info, then tally and an
     * itemized value block ending in the total (= total cash).
     */
    private List<ReceiptLine> buildRemittanceReportReceipt(JSONObject data) {
        // Builds the report from several independent blocks of the summary, and each block
        // defaults to zero when absent: totals_by_method, totals_by_boarding, counts_by_boarding
        // and the top-level totals.
        JSONObject trip = data.optJSONObject("trip");
        String conductorName = data.optString("conductor_name", "");
        String coverage      = data.optString("coverage_label", "");
        String busNumber     = trip != null ? trip.optString("bus_number", "") : "";
        String terminal      = trip != null ? trip.optString("origin", "") : "";
        String originCity    = trip != null ? trip.optString("coverage_origin", "") : "";
        String driverName    = trip != null ? trip.optString("driver_name", "") : "";

        JSONObject byMethod = data.optJSONObject("totals_by_method");
        // The method keys "Cash" and "QR" must match the server's spelling exactly; any other key
        // is ignored by this report.
        double cashTotal = byMethod != null ? byMethod.optDouble("Cash", 0) : 0;
        double qrTotal   = byMethod != null ? byMethod.optDouble("QR", 0) : 0;

        JSONObject bySource = data.optJSONObject("totals_by_boarding");
        double terminalTicketing = bySource != null ? bySource.optDouble("Terminal", 0) : 0;
        double sibat             = bySource != null ? bySource.optDouble("Pickup", 0) : 0;

        // Rider counts by boarding; 0 when the summary has no counts.
        JSONObject counts = data.optJSONObject("counts_by_boarding");
        int terminalRiders = counts != null ? counts.optInt("Terminal", 0) : 0;
        int sibatRiders    = counts != null ? counts.optInt("Pickup", 0) : 0;

        // Total Tickets uses ticket_count, while Total Passengers uses passenger_ticket_count; the
        // two can differ.
        int total          = data.optInt("ticket_count", 0);
        int passengers     = data.optInt("passenger_ticket_count", 0);
        double articles    = data.optDouble("total_articles", 0);
        double dispatch    = data.optDouble("total_dispatch", 0);
        double grandTotal  = data.optDouble("total_cash", 0);
        // isNull is true both when remitted_amount is missing and when it is JSON null. Either
        // case shows "Pending" instead of a 0.00 that would look like a real remittance.
        boolean remitPending = data.isNull("remitted_amount");
        double remitted    = data.optDouble("remitted_amount", 0);

        // Bus info rows — timestamps as clock times; a missing timestamp
        // shows "—".
        String arrivedAt = trip != null ? trip.optString("ended_at", "") : "";
        // Both an empty string and the literal "null" count as missing, which covers a JSON null
        // read back as text.
        String arrival = arrivedAt.isEmpty() || "null".equals(arrivedAt)
                ? "—" : Formats.clockTime(arrivedAt);
        String departedAt = trip != null ? trip.optString("departed_at", "") : "";
        if (departedAt.isEmpty() || "null".equals(departedAt)) {
            // Fall back to the terminal receipt time.
            departedAt = trip != null ? trip.optString("terminal_receipt_at", "") : "";
        }
        // hasDeparture is computed after the terminal_receipt_at fallback, so it is true if either
        // timestamp is usable.
        boolean hasDeparture = !departedAt.isEmpty() && !"null".equals(departedAt);
        String departure = !hasDeparture ? "—" : Formats.clockTime(departedAt);

        String status = trip != null ? trip.optString("status", "") : "";
        String startedAt = trip != null ? trip.optString("started_at", "") : "";
        // SIBAT for Pickup boarding, for a departure equal to the start, or
        // with no departure on a trip not in Departure status; otherwise
        // terminal ticketing.
        boolean sibatMode = "Pickup".equals(trip != null ? trip.optString("boarding") : null)
                || (hasDeparture ? departedAt.equals(startedAt)
                                 : !"Departure".equals(status));
        // For example, boarding "Pickup" gives SIBAT. A departed_at equal to started_at also gives
        // SIBAT. With no departure time, status "Departure" gives Terminal ticketing, and any
        // other status gives SIBAT.
        String tripType = sibatMode ? "SIBAT" : "Terminal ticketing";

        List<ReceiptLine> lines = new ArrayList<>();
        lines.add(ReceiptLine.title("TRIP REMITTANCE REPORT"));
        lines.addAll(ReceiptOrgHeader.build(this));
        // Generation timestamp.
        lines.add(ReceiptLine.center(Formats.nowStamp()));

        lines.add(ReceiptLine.section("BUS INFO"));
        lines.add(ReceiptLine.row("Bus #", busNumber.isEmpty() ? "—" : busNumber));
        lines.add(ReceiptLine.plain("Coverage: " + (coverage.isEmpty() ? "—" : coverage)));
        lines.add(ReceiptLine.plain("Terminal: "
                + (terminal.isEmpty() ? originCity : terminal)));
        lines.add(ReceiptLine.row("Driver",
                driverName.isEmpty() ? "—" : driverName));
        lines.add(ReceiptLine.row("Conductor",
                conductorName.isEmpty() ? "—" : conductorName));
        lines.add(ReceiptLine.row("Departure Time", departure));
        lines.add(ReceiptLine.row("Arrival Time", arrival));
        lines.add(ReceiptLine.row("Boarding Mode", tripType));
        lines.add(ReceiptLine.section("REMITTANCE INFO"));
        lines.add(ReceiptLine.row("Total Passengers", String.valueOf(passengers)));
        lines.add(ReceiptLine.row("Terminal Passenger(s)", String.valueOf(terminalRiders)));
        lines.add(ReceiptLine.row("Pick-up Passenger(s)", String.valueOf(sibatRiders)));
        lines.add(ReceiptLine.row("Via Terminal", Formats.number(terminalTicketing)));
        lines.add(ReceiptLine.row("Via Pick-up", Formats.number(sibat)));
        lines.add(ReceiptLine.row("Total Articles", Formats.number(articles)));
        lines.add(ReceiptLine.row("Total Dispatch", Formats.number(dispatch)));
        lines.add(ReceiptLine.section("BREAKDOWN"));
        // Total Cash is the cash collection net of declared dispatches,
        // never below zero.
        double remittableCash = Math.max(0, cashTotal - dispatch);
        lines.add(ReceiptLine.row("Total Cash",
                Formats.number(remittableCash)));
        lines.add(ReceiptLine.row("Total QR Payments", Formats.number(qrTotal)));
        lines.add(ReceiptLine.row("Total Tickets", String.valueOf(total)));
        // Pending and zero are shown differently: "Pending" when there is no recorded amount,
        // otherwise the number, including 0.
        lines.add(ReceiptLine.row("Remitted Amount",
                remitPending ? "Pending"
                             : Formats.number(remitted)));
        // The highlighted total is the summary's total_cash formatted as currency, separate from
        // the net Total Cash row above.
        lines.add(ReceiptLine.highlightRow("TOTAL VALUE",
                Formats.currency(grandTotal)));
        return lines;
    }

    /**
     * Prints the documents currently on screen, not a freshly fetched set. It depends on a prior
     * renderSummary having filled shownDocuments.
     */
    private void reprint() {
        // Nothing is printed when a job is already running or nothing has been rendered yet.
        if (reprinting || shownDocuments.isEmpty()) return;
        // PrinterGate handles the no-printer case itself; here the tap is simply dropped.
        if (!PrinterGate.requireConnected(this)) return;
        setReprinting(true);

        // All shown documents go to the printer as one job.
        ThermalPrinter.getInstance(this).print(ReceiptFormatter.toEscPosMulti(shownDocuments),
                (success, message) -> {
            // The callback can arrive after the screen started closing, so it skips touching views
            // then.
            if (isFinishing()) return;
            setReprinting(false);
            // shownDocuments begins with the report (and a cancellation
            // summary when applicable); anything beyond that is dispatch
            // reprints.
            int base = 1 + (isCancelled ? 1 : 0);
            int dispatches = shownDocuments.size() - base;
            // The message is chosen in order: dispatch receipts were printed; none were printed
            // because the list was missing; or a plain confirmation. It is computed before the
            // success check but used only on success.
            String okMsg = dispatches > 0
                    ? "Remittance report and " + dispatches + (dispatches == 1
                            ? " dispatch receipt" : " dispatch receipts") + " sent to printer."
                    : dispatchListMissing
                            ? "Report sent to printer. This trip's dispatch receipts can't "
                              + "be reprinted until the server is updated."
                            : "Receipt sent to printer.";
            if (success) {
                StatusBanner.makeText(this, okMsg, Toast.LENGTH_SHORT).show();
            } else {
                StatusBanner.error(this, message + " Check the printer, then tap Reprint.");
            }
        });
    }

    /**
     * Keeps the flag, button state, label and progress spinner in step, so every start and end of
     * a print updates all four together.
     */
    private void setReprinting(boolean state) {
        reprinting = state;
        reprintButton.setEnabled(!state);
        reprintButton.setText(state ? "Reprinting…" : "Reprint Receipt");
        progress.setVisibility(state ? View.VISIBLE : View.GONE);
    }

    // ── End trip ─────────────────────────────────────────────

    private void confirmEndTrip() {
        // Ending a trip requires a connected printer.
        if (!PrinterGate.requireConnected(this)) return;

        // A null Editable is treated as an empty input, and surrounding spaces are trimmed before
        // parsing.
        String raw = remittedAmountInput.getText() == null ? ""
                : remittedAmountInput.getText().toString().trim();
        double remitted;
        try {
            // A blank input falls back to the suggested remit. Text that doesn't parse stops here
            // with a message and never reaches the PIN screen.
            remitted = raw.isEmpty() ? suggestedRemit : Double.parseDouble(raw);
        } catch (NumberFormatException e) {
            StatusBanner.makeText(this, "Enter a valid remitted amount.",
                    Toast.LENGTH_SHORT).show();
            return;
        }
        // Any parsed value is accepted here, including negative or zero.
        confirmEndTripScreen(remitted);
    }

    private void confirmEndTripScreen(final double remitted) {
        // End Trip is gated behind the PIN confirm screen; offline uses the
        // offline variant with its own button label and note.
        if (OfflineModeManager.isOnline()) {
            // Both variants show the same title, prompt and formatted amount. The online flag is
            // checked here, and checked again in submitEndTrip after the PIN succeeds.
            PinGate.requirePin(this, "End Trip",
                    "Ending this trip records the amount below as remitted "
                            + "and closes the trip.",
                    "Amount to remit", Formats.currency(remitted),
                    () -> submitEndTrip(remitted));
        } else {
            PinGate.requirePinOffline(this, "End Trip",
                    "Ending this trip records the amount below as remitted "
                            + "and closes the trip.",
                    "Amount to remit", Formats.currency(remitted),
                    "Confirm & End Trip",
                    "Offline Mode is on — this is saved on this phone and "
                            + "synced automatically later.",
                    () -> submitEndTrip(remitted));
        }
    }

    /**
     * The online state is re-read after the PIN, so switching to offline during the prompt routes
     * the close to local storage.
     */
    private void submitEndTrip(double remitted) {
        // Offline: end the trip locally.
        if (!OfflineModeManager.isOnline()) {
            submitEndTripOffline(remitted);
            return;
        }

        // Disabling confirm while the request runs prevents a second tap from posting a second end
        // request.
        setLoading(true);
        Map<String, String> params = new HashMap<>();
        // Only remitted_amount is sent to api/trips/end.php; the trip id is not part of this
        // request.
        params.put("remitted_amount", String.valueOf(remitted));

        ApiClient.post(this, "api/trips/end.php", params, result -> {
            if (!result.success) {
                setLoading(false);
                // httpStatus 0 = couldn't reach the server at all.
                if (result.httpStatus == 0) {
                    StatusBanner.error(this,
                            "Couldn't reach the server. Try again, or switch "
                            + "to Offline Mode to keep working offline.");
                } else {
                    StatusBanner.error(this, result.message);
                }
                return;
            }
            // Trip ended — fetch the final summary and show the report. The
            // trip is already ended, so any failure here still lands on the
            // Dashboard.
            Map<String, String> q = new HashMap<>();
            q.put("trip_id", String.valueOf(tripId));
            // The summary is fetched again after ending, so the dialog shows server-final figures.
            // Loading is cleared in both branches.
            ApiClient.get(this, "api/trips/remittance.php", q, summary -> {
                setLoading(false);
                if (summary.success && summary.data != null) {
                    // Set before building documents; buildDocuments itself reads only isCancelled
                    // and endTripMode.
                    isEnded = true;
                    ReceiptDialog.showMulti(this, "Trip Ended",
                            buildDocuments(summary.data), "Dashboard",
                            this::goToDashboard);
                } else {
                    goToDashboard();
                }
            });
        });
    }

    /**
     * Offline trip close: marks the local trip ended with the remitted
     * amount, records it in the offline trip log, and shows the ended-trip
     * documents built from local data.
     */
    private void submitEndTripOffline(double remitted) {
        // If the trip was never saved locally, adopt the cached active trip
        // first.
        if (com.example.bits_conductor.offline.PendingTripStore.read(this) == null) {
            // If there is no pending local trip, the cached active trip is adopted so that
            // markEnded has a record to update. Without either one the close stops and nothing is
            // written.
            JSONObject active = com.example.bits_conductor.offline.OfflineMetaCache
                    .readActiveTrip(this);
            if (active == null) {
                StatusBanner.makeText(this,
                        "Couldn't load this trip offline.",
                        Toast.LENGTH_SHORT).show();
                return;
            }
            com.example.bits_conductor.offline.PendingTripStore.adoptRealTrip(this, active);
        }
        // Marking the trip ended comes before logging, so the log records the already-ended trip
        // read back from the store.
        com.example.bits_conductor.offline.PendingTripStore.markEnded(this, remitted);
        com.example.bits_conductor.offline.OfflineTripLog.recordOfflineEnd(this,
                com.example.bits_conductor.offline.PendingTripStore.read(this), remitted);

        // The pending trip is read again after markEnded and logging, so the summary uses the
        // updated record.
        JSONObject pending =
                com.example.bits_conductor.offline.PendingTripStore.read(this);
        JSONObject summary =
                TripSalesLedger.buildSummary(
                        this, tripId, pending,
                        com.example.bits_conductor.util.TokenStore.getUserName(this));
        // A JSONException on put is swallowed. The dialog then shows whatever fields were set
        // before the failure.
        try {
            if (pending != null) {
                // An ended_at is only stamped when one is missing, so an existing end time is
                // kept. The stamp lands on the trip object that feeds the report's Arrival Time.
                if (pending.optString("ended_at", "").isEmpty()) {
                    pending.put("ended_at", Formats
                            .nowStamp("yyyy-MM-dd HH:mm:ss"));
                }
                summary.put("trip", pending);
            }
            summary.put("is_ended", true);
            summary.put("remitted_amount", remitted);
            // Balance is the local total_cash minus the remitted amount, e.g. 1000 − 950 = 50; it
            // goes negative if more was remitted than collected.
            summary.put("balance",
                    summary.optDouble("total_cash", 0) - remitted);
        } catch (org.json.JSONException ignored) {
        }

        // The closed state is set locally without a server round trip; the banner tells the
        // conductor the save happened on the phone.
        isEnded = true;
        StatusBanner.makeText(this, "Offline Trip Saved",
                Toast.LENGTH_LONG).show();
        ReceiptDialog.showMulti(this, "Trip Ended (Offline)",
                buildDocuments(summary), "Dashboard", this::goToDashboard);
    }

    /** The summary payload assembled from locally-saved data. */
    private JSONObject buildOfflineSummary() {
        // Used both when the device is offline and when the server can't be reached in end-trip
        // mode. The pending local trip wins over the cached active trip.
        JSONObject pending = com.example.bits_conductor.offline.PendingTripStore.read(this);
        // Prefer the pending trip, else the cached active trip.
        JSONObject trip = pending != null ? pending
                : com.example.bits_conductor.offline.OfflineMetaCache.readActiveTrip(this);
        // The summary is built for this screen's tripId, with the trip object and the stored user
        // name, and may come back without a trip when neither store has one.
        return TripSalesLedger.buildSummary(
                this, tripId, trip,
                com.example.bits_conductor.util.TokenStore.getUserName(this));
    }

    private void goToDashboard() {
        // Starts the Dashboard as a new task with the old task cleared, so Back can't return to
        // this trip's screens after it ends.
        Intent intent = new Intent(this, DashboardActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * Reuses the page loader as the end-trip spinner: its label changes only when loading starts,
     * and confirm is re-enabled when loading stops.
     */
    private void setLoading(boolean loading) {
        confirmButton.setEnabled(!loading);
        if (loading) pageLoader.setLabel("Ending trip…");
        pageLoader.setLoading(loading);
    }
}
