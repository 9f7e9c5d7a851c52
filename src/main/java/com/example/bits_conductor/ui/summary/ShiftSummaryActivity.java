/*
 * Builds today's shift sales summary from the server, shows it as a receipt preview and prints it.
 * onCreate shows a loader and calls loadTrips. loadTrips takes the first page of trip history and
 * keeps today's trips that started after the stored shift end. loadReports fetches each kept
 * trip's remittance summary in parallel and waits for all replies. render then sums the figures,
 * fills the stat tiles and builds one list of receipt lines for both preview and print. Any failed
 * load closes the screen. print sends that same list to the thermal printer, with a printing flag
 * that blocks overlapping jobs.
 */
package com.example.bits_conductor.ui.summary;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.printing.PrinterGate;
import com.example.bits_conductor.printing.ReceiptFormatter;
import com.example.bits_conductor.printing.ReceiptLine;
import com.example.bits_conductor.printing.ReceiptOrgHeader;
import com.example.bits_conductor.printing.ReceiptPaperView;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.BrandLoaderView;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The conductor's Shift Sales Summary: every trip of today's shift with its sales, totalled, shown
 * as the paper it prints. The shift is today's trips (Manila day) that started after the last
 * shift this user ended on this phone. Trips come from the trip history, each trip's figures from
 * its remittance summary.
 */
public class ShiftSummaryActivity extends BaseActivity {

    /**
     * View references are assigned once in onCreate and filled by render.
     */
    private TextView totalCollectionText;
    private TextView totalCollectionCaption;
    private LinearLayout statRowTop;
    private LinearLayout statRowBottom;
    private ScrollView previewScroll;
    private MaterialButton printButton;
    private BrandLoaderView pageLoader;

    /** The summary as shown, and printed; null until it has loaded. */
    private List<ReceiptLine> shownLines;
    /**
     * True while a print job is outstanding; set and cleared only through setPrinting.
     */
    private boolean printing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shift_summary);

        View back = findViewById(R.id.backButton);
        back.setOnClickListener(v -> finish());
        totalCollectionText = findViewById(R.id.totalCollectionText);
        totalCollectionCaption = findViewById(R.id.totalCollectionCaption);
        statRowTop = findViewById(R.id.statRowTop);
        statRowBottom = findViewById(R.id.statRowBottom);
        previewScroll = findViewById(R.id.previewScroll);
        printButton = findViewById(R.id.confirmPrintButton);
        printButton.setOnClickListener(v -> print());
        // Printing is disabled until render has produced shownLines.
        printButton.setEnabled(false);

        // The loader covers the screen below the header, whose parent is the back button's.
        pageLoader = BrandLoaderView.attach(this, (View) back.getParent(), "Loading shift summary…");
        // The loader stays until render; on failure the screen finishes with it still showing.
        pageLoader.setLoading(true);
        loadTrips();
    }

    // ── Load ─────────────────────────────────────────────────

    private void loadTrips() {
        // The summary is the server's record of the shift; there is no offline copy of it.
        if (!OfflineModeManager.isOnline()) {
            // With no connection there is nothing to show, so the screen closes with a banner.
            failLoad();
            return;
        }
        Map<String, String> params = new HashMap<>();
        // Only the first 30 history rows are read; shift trips beyond that page are not included.
        params.put("page", "1");
        params.put("per_page", "30");
        ApiClient.get(this, "api/trips/history.php", params, result -> {
            // A reply that arrives after the screen has closed is dropped.
            if (isFinishing()) return;
            if (!result.success || result.data == null) {
                failLoad();
                return;
            }
            JSONArray rows = result.data.optJSONArray("trips");
            // Trips must start strictly after this stored end time; it is compared with
            // Formats.toMillis of each trip start.
            long lastShiftEnded = TokenStore.getShiftEndedAt(this);
            List<JSONObject> trips = new ArrayList<>();
            // History is newest first; the summary lists the shift's trips in the order they ran.
            for (int i = rows == null ? -1 : rows.length() - 1; i >= 0; i--) {
                // The loop runs from the last index down to 0, reversing the newest-first history;
                // a missing rows array sets the start at -1, so the loop body never runs.
                JSONObject trip = rows.optJSONObject(i);
                if (trip == null) continue;
                String startedAt = trip.optString("started_at", "");
                // Both tests must pass: a trip from today that started before the last recorded
                // shift end belongs to the earlier shift and is skipped.
                if (Formats.isToday(startedAt) && Formats.toMillis(startedAt) > lastShiftEnded) {
                    trips.add(trip);
                }
            }
            loadReports(trips);
        });
    }

    /** Fetches every trip's remittance summary, then renders once all have answered. */
    private void loadReports(List<JSONObject> trips) {
        // Reports are index-aligned with trips; render reads reports[i] for trips.get(i).
        JSONObject[] reports = new JSONObject[trips.size()];
        // With no trips there are no requests, so the summary renders at once with zero totals.
        if (trips.isEmpty()) {
            render(trips, reports);
            return;
        }
        // Single-element arrays let the reply lambdas change the countdown and the failure flag;
        // the reply that brings the count to 0 decides the outcome.
        int[] pending = {trips.size()};
        boolean[] failed = {false};
        for (int i = 0; i < trips.size(); i++) {
            final int index = i;
            Map<String, String> params = new HashMap<>();
            // optInt returns 0 when a trip has no id, and that 0 is then sent as the trip_id.
            params.put("trip_id", String.valueOf(trips.get(i).optInt("id")));
            ApiClient.get(this, "api/trips/remittance.php", params, result -> {
                if (result.success && result.data != null) {
                    reports[index] = result.data;
                } else {
                    failed[0] = true;
                }
                pending[0]--;
                // Earlier replies only record their result; nothing is shown until the last one
                // arrives, and nothing is shown if the screen is closing.
                if (pending[0] > 0 || isFinishing()) return;
                // A summary missing a trip would print wrong totals, so any failure stops it.
                if (failed[0]) {
                    failLoad();
                } else {
                    render(trips, reports);
                }
            });
        }
    }

    /**
     * Shows a short banner and closes the screen; each load failure path ends here.
     */
    private void failLoad() {
        StatusBanner.makeText(this, "Couldn't load the shift summary.", Toast.LENGTH_SHORT).show();
        finish();
    }

    // ── Render ───────────────────────────────────────────────

    private void render(List<JSONObject> trips, JSONObject[] reports) {
        // Each report is expected to be present; render is reached only when every request
        // succeeded.
        pageLoader.setLoading(false);
        int passengers = 0;
        int tickets = 0;
        double cash = 0;
        double qr = 0;
        double dispatch = 0;
        double refunded = 0;
        double remitted = 0;
        int remitPending = 0;
        double collection = 0;

        List<ReceiptLine> tripLines = new ArrayList<>();
        for (int i = 0; i < trips.size(); i++) {
            JSONObject trip = trips.get(i);
            JSONObject r = reports[i];
            // Cash and QR come from this per-method object; when it is absent, both add 0 for that
            // trip.
            JSONObject byMethod = r.optJSONObject("totals_by_method");
            // A cancelled trip still counts its refunded lines in total_cash; the refunds are given apart.
            double tripRefunded = r.optDouble("refunded_amount", 0);
            // For example, total_cash 500 with refunded_amount 50 gives a trip collection of 450,
            // which is added to the shift total.
            double tripCollection = r.optDouble("total_cash", 0) - tripRefunded;
            passengers += r.optInt("passenger_ticket_count", 0);
            tickets += r.optInt("ticket_count", 0);
            cash += byMethod != null ? byMethod.optDouble("Cash", 0) : 0;
            qr += byMethod != null ? byMethod.optDouble("QR", 0) : 0;
            dispatch += r.optDouble("total_dispatch", 0);
            refunded += tripRefunded;
            collection += tripCollection;
            // A JSON null remittance counts the trip as pending and adds nothing to remitted; a
            // missing key also reads as null here.
            if (r.isNull("remitted_amount")) {
                remitPending++;
            } else {
                remitted += r.optDouble("remitted_amount", 0);
            }
            String startedAt = trip.optString("started_at", "");
            // Each trip adds two lines: its trip number, then its start time and status with the
            // net collection.
            tripLines.add(ReceiptLine.plain(Formats.tripNumber(
                    trip.optString("bus_number", ""), startedAt, trip.optInt("id"))));
            tripLines.add(ReceiptLine.row("  " + Formats.timeOfDayReceipt(startedAt) + "  "
                    + statusLabel(trip.optString("status", "")), Formats.number(tripCollection)));
        }

        // Uses the same net collection as the receipt's final line.
        totalCollectionText.setText(Formats.currency(collection));
        totalCollectionCaption.setText(trips.isEmpty() ? "No trips yet this shift"
                : "Total collection · " + trips.size() + (trips.size() == 1 ? " trip" : " trips") + " this shift");
        statRowTop.removeAllViews();
        statRowBottom.removeAllViews();
        // The top row holds counts and the bottom row money; both were cleared above so a new
        // render does not add tiles twice.
        addStat(statRowTop, "Trips", String.valueOf(trips.size()));
        addStat(statRowTop, "Passengers", String.valueOf(passengers));
        addStat(statRowTop, "Tickets", String.valueOf(tickets));
        addStat(statRowBottom, "Cash", Formats.currency(cash));
        addStat(statRowBottom, "QR", Formats.currency(qr));
        addStat(statRowBottom, "Dispatch", Formats.currency(dispatch));

        List<ReceiptLine> lines = new ArrayList<>();
        // The lines run in order: title, org header, timestamp, shift info, trips, totals. The
        // preview and the printed paper both follow this order.
        lines.add(ReceiptLine.title("SHIFT SALES SUMMARY"));
        lines.addAll(ReceiptOrgHeader.build(this));
        lines.add(ReceiptLine.center(Formats.nowStamp()));
        lines.add(ReceiptLine.section("SHIFT INFO"));
        String conductor = TokenStore.getUserName(this);
        String bus = TokenStore.getLoginBusNumber(this);
        lines.add(ReceiptLine.row("Conductor", conductor.isEmpty() ? "—" : conductor));
        lines.add(ReceiptLine.row("Bus #", bus.isEmpty() ? "—" : bus));
        lines.add(ReceiptLine.row("Date", Formats.nowStamp("MMM dd, yyyy")));
        lines.add(ReceiptLine.section("TRIPS"));
        if (tripLines.isEmpty()) {
            lines.add(ReceiptLine.plain("No trips this shift."));
        }
        lines.addAll(tripLines);
        lines.add(ReceiptLine.section("TOTALS"));
        lines.add(ReceiptLine.row("Trips", String.valueOf(trips.size())));
        lines.add(ReceiptLine.row("Total Passengers", String.valueOf(passengers)));
        lines.add(ReceiptLine.row("Total Tickets", String.valueOf(tickets)));
        lines.add(ReceiptLine.row("Cash", Formats.number(cash)));
        lines.add(ReceiptLine.row("QR Payments", Formats.number(qr)));
        lines.add(ReceiptLine.row("Total Dispatch", Formats.number(dispatch)));
        // The refunded line appears only when some refund exists; the pending-remittance line
        // likewise appears only when a trip is pending.
        if (refunded > 0) {
            lines.add(ReceiptLine.row("Refunded", Formats.number(refunded)));
        }
        lines.add(ReceiptLine.row("Remitted", Formats.number(remitted)));
        if (remitPending > 0) {
            lines.add(ReceiptLine.row("Remittance pending", remitPending + (remitPending == 1 ? " trip" : " trips")));
        }
        lines.add(ReceiptLine.highlightRow("TOTAL COLLECTION", Formats.currency(collection)));
        // Kept so that print sends exactly the lines shown in the preview.
        shownLines = lines;

        previewScroll.removeAllViews();
        previewScroll.addView(ReceiptPaperView.render(this, lines), new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
        // Enabled only after shownLines is set, which print also checks.
        printButton.setEnabled(true);
    }

    /**
     * Any status not listed, including an empty one, is labelled "Departure".
     */
    private static String statusLabel(String status) {
        switch (status) {
            case "OnTrip": return "On trip";
            case "Arrived": return "Arrived";
            case "Cancelled": return "Cancelled";
            default: return "Departure";
        }
    }

    /** One figure tile: a small caption over a bold value, sharing the row evenly. */
    private void addStat(LinearLayout row, String label, String value) {
        // Tiles use weight 1 with zero width, so each row's tiles share its width equally.
        float density = getResources().getDisplayMetrics().density;
        LinearLayout cell = new LinearLayout(this);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setBackgroundResource(R.drawable.terminal_card_bg);
        int pad = (int) (10 * density);
        cell.setPadding(pad, pad, pad, pad);
        TextView caption = new TextView(this);
        caption.setText(label);
        caption.setTextColor(getColor(R.color.bits_muted));
        caption.setTextSize(12);
        TextView figure = new TextView(this);
        figure.setText(value);
        figure.setTextColor(getColor(R.color.bits_text));
        figure.setTextSize(16);
        figure.setTypeface(android.graphics.Typeface.DEFAULT_BOLD);
        cell.addView(caption);
        cell.addView(figure);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f);
        // The first tile has no left margin; each later one is spaced 8 dp from the tile before
        // it.
        if (row.getChildCount() > 0) {
            lp.leftMargin = (int) (8 * density);
        }
        row.addView(cell, lp);
    }

    // ── Print ────────────────────────────────────────────────

    private void print() {
        // A second tap while a job is on its way would print a second copy.
        if (printing || shownLines == null) return;
        // When requireConnected returns false, print stops here without changing the printing
        // state.
        if (!PrinterGate.requireConnected(this)) return;
        setPrinting(true);
        // The receipt lines are converted to ESC/POS bytes for the thermal printer; the result
        // arrives through the callback below.
        ThermalPrinter.getInstance(this).print(ReceiptFormatter.toEscPos(shownLines), (ok, message) -> {
            // The result can arrive after the screen has closed; then it touches nothing.
            if (isFinishing()) return;
            // Clears the flag and restores the button whether or not the print succeeded, so the
            // user can retry after an error.
            setPrinting(false);
            if (ok) {
                StatusBanner.makeText(this, "Shift Sales Summary sent to printer.", Toast.LENGTH_SHORT).show();
            } else {
                StatusBanner.error(this, message + " Check the printer, then tap Print again.");
            }
        });
    }

    /**
     * Keeps the flag, the button's enabled state and its label in step.
     */
    private void setPrinting(boolean state) {
        printing = state;
        printButton.setEnabled(!state);
        printButton.setText(state ? "Printing…" : "Print Shift Summary");
    }
}
