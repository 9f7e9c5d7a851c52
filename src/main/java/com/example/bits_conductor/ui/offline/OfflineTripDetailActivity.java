/*
 * Shows one offline trip-log entry in detail: its ids, the trip steps recorded while offline with
 * the sync state of each, the offline sales, a note about failed or waiting sales, and an overall
 * sync footer. The entry id comes from the launch intent. Each onResume refreshes the log's
 * statuses, loads the entry and redraws everything from that single JSON object. The helpers
 * addStep, muted and dp build the row views. Shared formatting comes from Formats and
 * OfflineTripsAdapter. Pending-sale counts come from OfflineTripLog, so they reflect what the
 * phone still holds rather than the entry's own fields.
 */
package com.example.bits_conductor.ui.offline;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.util.Formats;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

/** One trip of the offline trip log: its offline and official ids, the steps recorded while offline
 *  and whether each reached the server, and the sales recorded offline. */
public class OfflineTripDetailActivity extends BaseActivity {

    /**
     * Read from the "extra_log_id" extra; when it is absent the lookup in onResume finds no entry
     * and the screen closes.
     */
    private String logId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_trip_detail);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());
        logId = getIntent().getStringExtra("extra_log_id");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Read again on each resume, so a sync run meanwhile shows.
        OfflineTripLog.refreshStatuses(this);
        // Loading in onResume, not onCreate, lets the screen pick up status changes made while it
        // was in the background.
        JSONObject entry = OfflineTripLog.get(this, logId);
        // The entry can be gone: pruned after 30 days, or owned by another user.
        if (entry == null) {
            finish();
            return;
        }
        render(entry);
    }

    private void render(JSONObject t) {
        // Only the exact synced status turns the footer green; any other or missing status shows
        // the waiting footer.
        boolean synced = OfflineTripLog.STATUS_SYNCED.equals(t.optString("status"));

        ((TextView) findViewById(R.id.offlineIdText)).setText(OfflineTripLog.offlineTripId(t));
        // A null official id means the server has not yet assigned one; the badge, id text and
        // caption all switch together on it.
        String official = OfflineTripLog.officialTripId(t);
        TextView badge = findViewById(R.id.officialIdBadge);
        badge.setText(official != null ? "ASSIGNED" : "WAITING");
        badge.setTextColor(getColor(official != null ? R.color.bits_success : R.color.bits_warning_text));
        badge.setBackgroundResource(official != null
                ? R.drawable.badge_pill_success_subtle : R.drawable.badge_pill_warning_subtle);
        ((TextView) findViewById(R.id.officialIdText)).setText(official != null ? official : "—");
        ((TextView) findViewById(R.id.officialIdCaption)).setText(official != null
                ? "The number the office sees for this trip."
                : "Given by the server once the trip start syncs.");

        String bus = t.optString("bus_number", "");
        String driver = t.optString("driver_name", "");
        ((TextView) findViewById(R.id.metaBus)).setText("Bus " + (bus.isEmpty() ? "—" : bus));
        ((TextView) findViewById(R.id.metaDriver)).setText("Driver: " + (driver.isEmpty() ? "—" : driver));
        // optString returns the text "null" for a JSON null, so that text counts as missing here.
        // The line then falls back to the creation time in millis, with 0 when that is absent too.
        String startedAt = t.optString("started_at", "");
        ((TextView) findViewById(R.id.metaStarted)).setText(!startedAt.isEmpty() && !"null".equals(startedAt)
                ? "Started " + Formats.dateOnly(startedAt) + "  " + Formats.timeOfDayReceipt(startedAt)
                : "Recorded " + OfflineTripsAdapter.formatMillis(t.optLong("created_at_millis", 0)));

        // Steps recorded offline, in the trip's order; each waits until its needs_* flag clears.
        LinearLayout steps = findViewById(R.id.stepsContainer);
        steps.removeAllViews();
        // A step is listed only if it happened offline. It counts as synced when its needs_* flag
        // is false or absent, so an entry without the flag shows the step as synced.
        if (t.optBoolean("started_offline", false)) {
            addStep(steps, "Trip start", !t.optBoolean("needs_start", false), null);
        }
        if (t.optBoolean("terminal_receipt_offline", false)) {
            addStep(steps, "Terminal receipt", !t.optBoolean("needs_on_trip", false), null);
        }
        if (t.optBoolean("ended_offline", false)) {
            addStep(steps, "Trip end", !t.optBoolean("needs_end", false),
                    "Ended " + OfflineTripsAdapter.formatMillis(t.optLong("ended_at_millis", 0)) + "  ·  Remitted "
                            + Formats.currency(t.optDouble("remitted_amount", 0)));
        }
        // If no step was added, a muted placeholder line fills the section.
        if (steps.getChildCount() == 0) {
            steps.addView(muted("No trip step was recorded offline."));
        }

        LinearLayout sales = findViewById(R.id.salesContainer);
        sales.removeAllViews();
        // Rows come from the entry's own counts; a count of 0 or below hides that row, and totals
        // default to 0.
        int tickets = t.optInt("ticket_count", 0);
        if (tickets > 0) {
            OfflineTripsAdapter.addRow(this, sales, "Tickets", tickets + (tickets == 1 ? " ticket" : " tickets") + "  ·  "
                    + Formats.currency(t.optDouble("ticket_total", 0)));
        }
        int dispatches = t.optInt("dispatch_count", 0);
        if (dispatches > 0) {
            OfflineTripsAdapter.addRow(this, sales, "Dispatches", dispatches + (dispatches == 1 ? " dispatch" : " dispatches") + "  ·  "
                    + Formats.currency(t.optDouble("dispatch_total", 0)));
        }
        if (sales.getChildCount() == 0) {
            sales.addView(muted("No sales were recorded offline."));
        }

        // Failed sales are named first, as on the list card; then what the phone still holds.
        int failed = t.optInt("failed_count", 0);
        // Waiting counts come from OfflineTripLog, not from the entry, so they can disagree with
        // the sales rows above.
        int waitingTickets = OfflineTripLog.pendingTicketsFor(this, t);
        int waitingDispatches = OfflineTripLog.pendingDispatchesFor(this, t);
        TextView note = findViewById(R.id.salesNoteText);
        List<String> waiting = new ArrayList<>();
        if (waitingTickets > 0) waiting.add(waitingTickets + (waitingTickets == 1 ? " ticket" : " tickets"));
        if (waitingDispatches > 0) waiting.add(waitingDispatches + (waitingDispatches == 1 ? " dispatch" : " dispatches"));
        // Only one message is shown, in this priority: failed tickets, then waiting sales, then
        // all synced. For example, 2 waiting tickets and 1 waiting dispatch produce "2 tickets and
        // 1 dispatch still waiting to sync."
        if (failed > 0) {
            note.setText(failed + (failed == 1 ? " ticket" : " tickets")
                    + " could not be synced. Please notify the office.");
            note.setTextColor(getColor(R.color.bits_danger));
        } else if (!waiting.isEmpty()) {
            note.setText(String.join(" and ", waiting) + " still waiting to sync.");
            note.setTextColor(getColor(R.color.bits_warning_text));
        } else {
            note.setText("Every sale has reached the server.");
            note.setTextColor(getColor(R.color.bits_success));
        }
        // The note is hidden only when nothing failed, nothing waits and no sale was recorded; a
        // trip with sales that all synced still shows the success line.
        note.setVisibility(failed > 0 || !waiting.isEmpty() || tickets + dispatches > 0 ? View.VISIBLE : View.GONE);

        TextView footer = findViewById(R.id.footerText);
        ImageView footerIcon = findViewById(R.id.footerIcon);
        // One colour drives the footer text and its icon tint so that they always agree.
        int footerColor = getColor(synced ? R.color.bits_success : R.color.bits_warning_text);
        footer.setText(synced
                ? "Synced to the server  ·  " + OfflineTripsAdapter.formatMillis(t.optLong("synced_at_millis", 0))
                : "Awaiting connection. This trip will sync automatically.");
        footer.setTextColor(footerColor);
        footerIcon.setImageResource(synced ? R.drawable.ic_check_circle : R.drawable.ic_alert_circle);
        footerIcon.setImageTintList(ColorStateList.valueOf(footerColor));
    }

    /** A step row: its mark, name and whether it reached the server, with an optional detail line. */
    private void addStep(LinearLayout parent, String name, boolean done, String detail) {
        // A step is shown green with a check when done, and amber with an alert icon when it is
        // still waiting.
        int color = getColor(done ? R.color.bits_success : R.color.bits_warning_text);
        LinearLayout row = new LinearLayout(this);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(0, dp(6), 0, dp(6));
        ImageView mark = new ImageView(this);
        mark.setImageResource(done ? R.drawable.ic_check_circle : R.drawable.ic_alert_circle);
        mark.setImageTintList(ColorStateList.valueOf(color));
        // The icon is skipped by accessibility services because the state text at the end of the
        // row carries the same information.
        mark.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(dp(20), dp(20));
        ip.setMarginEnd(dp(10));
        row.addView(mark, ip);

        LinearLayout copy = new LinearLayout(this);
        copy.setOrientation(LinearLayout.VERTICAL);
        // Width 0 with weight 1 lets the title column take the free space, pushing the state word
        // to the row's end.
        row.addView(copy, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        TextView title = new TextView(this);
        title.setText(name);
        title.setTextColor(getColor(R.color.bits_text));
        title.setTextSize(14);
        title.setTypeface(title.getTypeface(), Typeface.BOLD);
        copy.addView(title);
        // Only the trip-end step passes a detail line; the other steps get a title alone.
        if (detail != null) {
            TextView sub = new TextView(this);
            sub.setText(detail);
            sub.setTextColor(getColor(R.color.bits_muted));
            sub.setTextSize(12);
            copy.addView(sub);
        }

        TextView state = new TextView(this);
        state.setText(done ? "Synced" : "Waiting to sync");
        state.setTextColor(color);
        state.setTextSize(12);
        state.setTypeface(state.getTypeface(), Typeface.BOLD);
        row.addView(state);
        parent.addView(row);
    }

    /**
     * Builds a grey 13 sp line used as the placeholder for an empty section.
     */
    private TextView muted(String text) {
        TextView v = new TextView(this);
        v.setText(text);
        v.setTextSize(13);
        v.setTextColor(getColor(R.color.bits_muted));
        return v;
    }

    /**
     * Converts dp to pixels, rounded; for example, 6 dp at density 2.5 gives 15 px.
     */
    private int dp(float value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
