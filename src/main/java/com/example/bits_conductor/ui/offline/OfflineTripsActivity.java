/*
 * Shows the trips recorded while offline, narrowed by a sync-status filter and a day period, plus
 * a panel of offline ticket sales and dispatches still queued for sync. All display work goes
 * through render(). It first rebuilds the queue panel, then refreshes and reads the trip log. It
 * counts the trips inside the period, applies the filter to build the visible list, and updates
 * the counts, sync bar, tabs, adapter, empty state and caption. render() runs on resume, on each
 * tab or period tap, when a sync finishes, and on each OfflineModeManager callback; that listener
 * is added in onCreate and removed in onDestroy.
 */
package com.example.bits_conductor.ui.offline;

import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.util.Formats;
import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONObject;

/** Offline Trips — lists the trips recorded while offline with their sync status, filtered by status and
 *  period, together with the queue of offline tickets and dispatches that are still waiting to sync. */
public class OfflineTripsActivity extends BaseActivity {

    /**
     * Only narrows which trips are listed; the pending and synced counts ignore it.
     */
    private enum Filter { ALL, PENDING, SYNCED }

    /**
     * days is handed to Formats.isWithinLastManilaDays. label is spliced into captions and
     * empty-state sentences, so it must read naturally after "trips", as in "3 trips in the last 7
     * days".
     */
    private enum Period {
        TODAY(1, "today"),
        LAST_7_DAYS(7, "in the last 7 days");

        final int days;
        final String label;

        Period(int days, String label) {
            this.days = days;
            this.label = label;
        }
    }

    private TextView pendingCountText, syncedCountText, captionText;
    private TextView emptyTitle, emptyBody;
    private RecyclerView recyclerView;
    private View emptyState;
    private MaterialButton syncNowButton, tabAll, tabPending, tabSynced, periodToday, periodLast7Days;
    private View syncBar;
    private TextView syncBarTitle, syncBarCaption;
    /**
     * The selected filter and period live only in these fields; each change goes through setFilter
     * or setPeriod so the screen re-renders.
     */
    private Filter filter = Filter.ALL;
    private Period period = Period.TODAY;
    /**
     * True from the moment syncNow starts SyncProgressDialog until its completion callback runs;
     * it guards against overlapping syncs.
     */
    private boolean syncing;
    /**
     * Kept so onDestroy can unregister the same listener instance that onCreate registered.
     */
    private OfflineModeManager.Listener offlineModeListener;

    /**
     * Created once with the activity; render() swaps its contents through setItems.
     */
    private final OfflineTripsAdapter adapter = new OfflineTripsAdapter();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_offline_trips);
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        pendingCountText = findViewById(R.id.pendingCountText);
        syncedCountText = findViewById(R.id.syncedCountText);
        captionText = findViewById(R.id.listCaptionText);
        recyclerView = findViewById(R.id.offlineTripsRecyclerView);
        emptyState = findViewById(R.id.emptyState);
        emptyTitle = findViewById(R.id.emptyTitleText);
        emptyBody = findViewById(R.id.emptyBodyText);
        syncNowButton = findViewById(R.id.syncNowButton);
        tabAll = findViewById(R.id.tabAll);
        tabPending = findViewById(R.id.tabPending);
        tabSynced = findViewById(R.id.tabSynced);
        periodToday = findViewById(R.id.periodToday);
        periodLast7Days = findViewById(R.id.periodLast7Days);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        recyclerView.setAdapter(adapter);

        tabAll.setOnClickListener(v -> setFilter(Filter.ALL));
        tabPending.setOnClickListener(v -> setFilter(Filter.PENDING));
        tabSynced.setOnClickListener(v -> setFilter(Filter.SYNCED));
        periodToday.setOnClickListener(v -> setPeriod(Period.TODAY));
        periodLast7Days.setOnClickListener(v -> setPeriod(Period.LAST_7_DAYS));
        syncNowButton.setOnClickListener(v -> syncNow());

        syncBar = findViewById(R.id.syncBar);
        syncBarTitle = findViewById(R.id.syncBarTitle);
        syncBarCaption = findViewById(R.id.syncBarCaption);
        // The header button and the sync-bar button both call syncNow, so they share the one
        // syncing guard.
        findViewById(R.id.syncNowBarButton).setOnClickListener(v -> syncNow());
        // Refresh when connectivity (and therefore Offline Mode) changes while on this screen.
        OfflineModeManager.addListener(
                offlineModeListener = online -> render());
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reading on resume picks up status changes made while another screen, such as the trip
        // detail, was in front.
        render();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering stops the static manager from calling render() on a destroyed activity and
        // from holding a reference to it.
        if (offlineModeListener != null) {
            OfflineModeManager.removeListener(offlineModeListener);
        }
    }

    private void setFilter(Filter f) { filter = f; render(); }

    private void setPeriod(Period p) { period = p; render(); }

    /**
     * Returns the date string used for the period check. started_at is used as stored unless it is
     * empty or the literal "null" that optString yields for a JSON null. Otherwise
     * created_at_millis is formatted in Manila time with the same pattern. When neither exists,
     * for example created_at_millis is 0, it returns "".
     */
    private static String periodDate(JSONObject trip) {
        String startedAt = trip.optString("started_at", "");
        if (!startedAt.isEmpty() && !"null".equals(startedAt)) return startedAt;
        long createdAt = trip.optLong("created_at_millis", 0L);
        if (createdAt <= 0) return "";
        // A new formatter is built on each call because SimpleDateFormat keeps mutable state; the
        // Manila zone keeps the fallback date on the same clock as the period check.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("Asia/Manila"));
        return format.format(new Date(createdAt));
    }

    /** Starts a sync unless one is already running, and refreshes the screen once it finishes. */
    private void syncNow() {
        // A second tap during a running sync is ignored.
        if (syncing) return;
        syncing = true;
        // The callback's fullySynced flag is not used here; the screen re-renders either way so
        // the counts and the queue reflect what was sent.
        SyncProgressDialog.start(this, fullySynced -> {
            syncing = false;
            render();
        });
    }

    private void render() {
        // The queue is built first so its item count is ready for the sync-bar decision further
        // down.
        int queueItems = renderQueue();
        // Statuses are refreshed before listing, so the counts and pills below read the updated
        // statuses.
        OfflineTripLog.refreshStatuses(this);
        List<JSONObject> trips = OfflineTripLog.list(this);

        int pending = 0, synced = 0;
        List<JSONObject> visible = new ArrayList<>();
        for (JSONObject trip : trips) {
            // The period is applied before counting, but the filter is not. For example, with 2
            // synced trips and 1 pending trip today, PENDING shows 1 row while the counts still
            // read 1 and 2.
            if (!Formats.isWithinLastManilaDays(periodDate(trip), period.days)) continue;
            // Any status other than exactly "SYNCED", including a missing one, counts as pending.
            boolean done = "SYNCED".equals(trip.optString("status"));
            if (done) synced++; else pending++;
            if (filter == Filter.ALL
                    || (filter == Filter.SYNCED && done)
                    || (filter == Filter.PENDING && !done)) {
                visible.add(trip);
            }
        }

        pendingCountText.setText(String.valueOf(pending));
        syncedCountText.setText(String.valueOf(synced));

        // The header button stays hidden; syncing is offered through the sync bar.
        syncNowButton.setVisibility(View.GONE);

        // The sync bar shows while offline trips or queued items are still waiting to sync.
        int pendingTrips = OfflineTripLog.countPending(this);
        // This uses OfflineTripLog.countPending, not the period-limited pending count above, so
        // the bar can appear for trips outside the selected period.
        syncBar.setVisibility(pendingTrips > 0 || queueItems > 0 ? View.VISIBLE : View.GONE);
        if (pendingTrips > 0 || queueItems > 0) {
            // Pending trips take precedence in the title. The queue count is shown only when no
            // trips are pending: pendingTrips 0 and queueItems 1 gives "1 item is waiting to
            // sync".
            syncBarTitle.setText(pendingTrips > 0
                    ? pendingTrips + (pendingTrips == 1 ? " offline trip is" : " offline trips are") + " waiting to sync"
                    : queueItems + (queueItems == 1 ? " item is" : " items are") + " waiting to sync");
            // The caption depends on connectivity because, when offline, Sync Now also turns
            // Offline Mode off.
            syncBarCaption.setText(OfflineModeManager.isOnline()
                    ? "Send everything recorded offline to the server now."
                    : "Offline Mode is on — Sync Now turns it off and sends everything to the server.");
        }

        // Every tab is restyled on each render, so the highlighted buttons always match the filter
        // and period fields.
        styleTab(periodToday, period == Period.TODAY);
        styleTab(periodLast7Days, period == Period.LAST_7_DAYS);
        styleTab(tabAll, filter == Filter.ALL);
        styleTab(tabPending, filter == Filter.PENDING);
        styleTab(tabSynced, filter == Filter.SYNCED);

        // The adapter copies this list into its own, so visible is not touched afterwards.
        adapter.setItems(visible);

        boolean empty = visible.isEmpty();
        emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        if (empty) {
            // The empty-state text follows the active filter and names the period, so an empty
            // PENDING tab reads as "nothing left to send" rather than "no trips".
            emptyTitle.setText(filter == Filter.PENDING ? "Nothing pending"
                    : filter == Filter.SYNCED ? "No synced trips" : "No offline trips");
            emptyBody.setText(filter == Filter.PENDING
                    ? "Every trip recorded offline " + period.label + " has reached the server."
                    : filter == Filter.SYNCED
                    ? "No offline trips " + period.label + " have finished syncing yet."
                    : "No trips were recorded offline " + period.label + ". Trips started, ticketed or ended while offline appear here with their sync status.");
        }

        // For example, one visible trip, TODAY, while online gives "1 trip today"; while offline,
        // the reconnect notice is appended.
        captionText.setText(empty ? ""
                : visible.size() + (visible.size() == 1 ? " trip " : " trips ") + period.label
                + (OfflineModeManager.isOnline() ? "" : "  ·  You're offline. Pending trips will sync once the connection is restored."));
    }

    /** Build the "waiting to sync" queue panel. It scrolls once it holds more than 3 rows so it can't
     *  swallow the rest of the screen on a long offline run. Returns the item count so the sync bar
     *  knows there is something to sync. */
    private int renderQueue() {
        // The container is cleared first because render() runs repeatedly; without this, rows
        // would be added again on every refresh.
        LinearLayout list = findViewById(R.id.queueContainer);
        list.removeAllViews();
        int failed = 0;
        int pending = 0;
        for (JSONObject sale : com.example.bits_conductor.offline.OfflineTicketStore.list(this)) {
            String client = sale.optString("client_uuid", "");
            // The visible id is the first six characters of client_uuid in upper case; a uuid
            // shorter than six characters leaves the id empty, giving "TKT-PEND-".
            String id = client.length() >= 6 ? client.substring(0, 6).toUpperCase(Locale.US) : "";
            // A sale that has a passengers key is shown as a group ticket.
            String title = (sale.has("passengers") ? "TKT-GRP-PEND-" : "TKT-PEND-") + id;
            // A row with no status is treated as PENDING.
            String status = sale.optString("status", "PENDING");
            if ("FAILED".equals(status)) failed++;
            list.addView(queueRow(title, sale.optDouble("total_fare", 0.0), status,
                    sale.optString("error_message", "")));
            // This counts every queued row whatever its status, including FAILED ones, so the
            // returned value is the total number of queue items.
            pending++;
        }
        for (JSONObject dispatch : com.example.bits_conductor.offline.OfflineDispatchStore.list(this)) {
            String status = dispatch.optString("status", "PENDING");
            if ("FAILED".equals(status)) failed++;
            list.addView(queueRow("Dispatch · " + dispatch.optString("barker_name", ""),
                    dispatch.optDouble("amount", 0.0), status, dispatch.optString("error_message", "")));
            pending++;
        }

        // The whole section hides when both stores are empty; the title shows the total and
        // appends the number of failed rows only when there are any.
        findViewById(R.id.queueSection).setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.queueTitle)).setText("WAITING TO SYNC  ·  " + pending
                + (failed > 0 ? "  ·  " + failed + " FAILED" : ""));
        // Cap the panel's height so a very long queue scrolls inside it instead of pushing everything below off-screen.
        View scroll = findViewById(R.id.queueScroll);
        // Above three rows the scroll area is fixed at 210dp, converted to pixels by screen
        // density; at a density of 2.0 that is 420 px. With three or fewer rows it wraps its
        // content.
        scroll.getLayoutParams().height = pending > 3
                ? Math.round(210 * getResources().getDisplayMetrics().density)
                : android.view.ViewGroup.LayoutParams.WRAP_CONTENT;
        // The layout params were changed in place, so a layout pass has to be requested for the
        // new height to apply.
        scroll.requestLayout();
        // The sync bar reads this count to decide whether there is something to sync.
        return pending;
    }

    /**
     * Builds one queue card in code. The chip shows FAILED, SYNCING, or PENDING for any other
     * status string. Only failed rows get a second line with the reason and a Retry button.
     */
    private View queueRow(String title, double amount, String status, String error) {
        float dp = getResources().getDisplayMetrics().density;
        boolean failed = "FAILED".equals(status);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.VERTICAL);
        row.setBackgroundResource(R.drawable.terminal_card_bg);
        // Sizes are given in dp and multiplied by density so the card looks the same on different
        // screens.
        row.setPadding(Math.round(14 * dp), Math.round(10 * dp), Math.round(14 * dp), Math.round(10 * dp));
        LinearLayout.LayoutParams rp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        rp.bottomMargin = Math.round(8 * dp);
        row.setLayoutParams(rp);

        LinearLayout head = new LinearLayout(this);
        head.setGravity(Gravity.CENTER_VERTICAL);
        row.addView(head);
        TextView t = new TextView(this);
        t.setText(title);
        t.setTextColor(getColor(R.color.bits_text));
        t.setTextSize(14);
        t.setTypeface(t.getTypeface(), android.graphics.Typeface.BOLD);
        t.setMaxLines(1);
        t.setEllipsize(android.text.TextUtils.TruncateAt.END);
        // Zero width with weight 1 lets the title take whatever space the amount and the chip
        // leave, and ellipsize when it runs out.
        head.addView(t, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        TextView amt = new TextView(this);
        amt.setText(Formats.currency(amount));
        amt.setTextColor(getColor(R.color.bits_text));
        amt.setTextSize(14);
        amt.setPadding(Math.round(8 * dp), 0, Math.round(8 * dp), 0);
        head.addView(amt);
        TextView st = new TextView(this);
        st.setText(failed ? "FAILED" : "SYNCING".equals(status) ? "SYNCING" : "PENDING");
        st.setTextSize(12);
        st.setTypeface(st.getTypeface(), android.graphics.Typeface.BOLD);
        // Failed rows use the danger colours for the text and the chip tint; every other status
        // uses the warning colours.
        st.setTextColor(getColor(failed ? R.color.bits_danger : R.color.bits_warning_text));
        st.setBackgroundResource(R.drawable.detail_meta_chip_bg);
        st.setBackgroundTintList(ColorStateList.valueOf(getColor(failed
                ? R.color.bits_badge_danger_subtle_bg : R.color.bits_badge_warning_subtle_bg)));
        st.setPadding(Math.round(8 * dp), Math.round(2 * dp), Math.round(8 * dp), Math.round(2 * dp));
        head.addView(st);

        if (failed) {
            LinearLayout foot = new LinearLayout(this);
            foot.setGravity(Gravity.CENTER_VERTICAL);
            foot.setPadding(0, Math.round(6 * dp), 0, 0);
            row.addView(foot);
            TextView reason = new TextView(this);
            // A failed row with no stored error message shows a generic refusal text instead of an
            // empty line.
            reason.setText(error.isEmpty() ? "The server refused it." : error);
            reason.setTextColor(getColor(R.color.bits_muted));
            reason.setTextSize(13);
            foot.addView(reason, new LinearLayout.LayoutParams(0,
                    LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
            MaterialButton retry =
                    new MaterialButton(this, null,
                            com.google.android.material.R.attr.borderlessButtonStyle);
            retry.setText("Retry");
            retry.setAllCaps(false);
            // Retry puts failed dispatches back in the queue (the dispatch syncer skips FAILED
            // rows), then starts the same full sync as Sync Now, not a retry of this item alone;
            // the sync does nothing while one is running.
            retry.setOnClickListener(view -> {
                com.example.bits_conductor.offline.OfflineDispatchStore.retryFailed(this);
                syncNow();
            });
            foot.addView(retry);
        }
        return row;
    }

    /**
     * A selected button gets a solid accent fill with on-accent text; an unselected one becomes
     * transparent with accent-coloured text.
     */
    private void styleTab(MaterialButton b, boolean selected) {
        b.setBackgroundTintList(ColorStateList.valueOf(
                getColor(selected ? R.color.bits_accent : android.R.color.transparent)));
        b.setTextColor(getColor(selected ? R.color.bits_on_accent : R.color.bits_accent_text));
    }
}
