/*
 * Lists a trip's voidable tickets as cards and opens TerminalVoidDetailActivity for the one
 * tapped, in conductor mode or terminal mode as chosen by the intent's extras. Each onResume
 * refreshes the pending-sync note and calls load. load posts to the mode's endpoint and passes the
 * sales array and the can_void flag to render; an offline device, a failure or a no_trip reply
 * goes to showState instead. render and showState share one container and state view, and each
 * clears the other's content. A voided ticket raises voidedCount and sets this screen's result to
 * OK.
 */
package com.example.bits_conductor.ui.terminal;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.offline.TripSalesLedger;
import com.example.bits_conductor.util.Formats;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists the tickets of a trip that can be voided and opens the void detail screen for one.
 * Two entry points share this screen:
 * <ul>
 *   <li><b>Conductor</b> ({@link #conductorIntent}): the conductor's own tickets on their
 *       active trip, from {@code api/tickets/voidable.php}.</li>
 *   <li><b>Terminal ticketing</b> ({@link #intent}): the trip's tickets from
 *       {@code api/terminal/tickets.php}.</li>
 * </ul>
 */
public class TerminalVoidActivity extends TerminalScreenActivity {

    /**
     * Read only in conductor mode, to count that trip's unsynced tickets; the voidable.php request
     * itself sends no trip id.
     */
    private static final String EXTRA_TRIP_ID = "trip_id";
    /**
     * Header subtitle. In conductor mode it is absent at first until showTripNumber writes the
     * server's trip number into the intent, which later detail launches then pass on.
     */
    private static final String EXTRA_TRIP_NUMBER = "trip_number";

    private SwipeRefreshLayout swipeRefresh;
    private LinearLayout container;
    /**
     * Spinner for a load with an empty list; pull-to-refresh shows its own indicator instead.
     */
    private View progress;

    /** Tickets voided this session, so the empty state can say which situation it's in. */
    private int voidedCount = 0;

    /** A successful result means the detail screen voided a ticket. */
    private final ActivityResultLauncher<Intent> detailLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // Setting RESULT_OK here as well tells this screen's caller that at least one
                // ticket was voided during the visit.
                if (result.getResultCode() == RESULT_OK) {
                    voidedCount++;
                    setResult(RESULT_OK);
                }
            });

    /**
     * Terminal mode: load sends the token as trip_token, and the trip number is known from the
     * start for the header.
     */
    public static Intent intent(Context context, String tripToken, String tripNumber) {
        return new Intent(context, TerminalVoidActivity.class)
                .putExtra("terminal_trip_token", tripToken)
                .putExtra(EXTRA_TRIP_NUMBER, tripNumber);
    }

    /**
     * Conductor mode: only the trip id is passed, and the header's trip number arrives later from
     * the server.
     */
    public static Intent conductorIntent(Context context, int tripId) {
        return new Intent(context, TerminalVoidActivity.class)
                .putExtra("conductor_mode", true)
                .putExtra(EXTRA_TRIP_ID, tripId);
    }

    @Override
    protected boolean presentAsSheet() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_void);
        // In conductor mode this extra is null here; showTripNumber sets the subtitle after the
        // first successful load.
        setupHeader("Void Ticket", getIntent().getStringExtra(EXTRA_TRIP_NUMBER));

        /* Shown as a sheet, so the back button becomes a close button. */
        ImageButton close = findViewById(R.id.backButton);
        close.setImageResource(R.drawable.ic_close);
        close.setContentDescription("Close");

        swipeRefresh = findViewById(R.id.voidSwipeRefresh);
        container = findViewById(R.id.voidSalesContainer);
        progress = findViewById(R.id.voidProgress);
        // Pull-to-refresh and the retry button both reload through the same load path.
        swipeRefresh.setOnRefreshListener(this::load);
        findViewById(R.id.voidRetryButton).setOnClickListener(v -> load());
    }

    @Override
    protected void onResume() {
        super.onResume();
        updatePendingNote();
        // Loading here rather than only in onCreate also refetches after the detail screen closes,
        // so the list reflects any void made there.
        load();
    }

    /**
     * Conductor mode only: a ticket issued offline doesn't exist on the server until it syncs,
     * so it can't be voided yet. Tells the conductor how many tickets are still waiting.
     */
    private void updatePendingNote() {
        TextView note = findViewById(R.id.voidPendingNote);
        // Terminal mode always counts 0, which hides the note. In conductor mode a missing trip id
        // counts as trip 0.
        int pending = isConductorMode()
                ? OfflineTicketStore.countPendingForTrip(this, getIntent().getIntExtra(EXTRA_TRIP_ID, 0))
                : 0;
        // Example: 1 pending gives the singular text, and 3 gives "3 tickets are still waiting to
        // sync…". With 0 the plural text is set but the note is hidden.
        note.setText(pending == 1
                ? "1 ticket is still waiting to sync. It can be voided once it has synced."
                : pending + " tickets are still waiting to sync. They can be voided once they have synced.");
        note.setVisibility(pending > 0 ? View.VISIBLE : View.GONE);
    }

    private void load() {
        if (!OfflineModeManager.isOnline()) {
            swipeRefresh.setRefreshing(false);
            showState(R.drawable.ic_alert_circle, "You're offline",
                    "Unable to connect to the server. Please check your connection and try again.", true);
            return;
        }

        /* Only show the spinner when there is no list on screen and no pull-to-refresh running. */
        if (container.getChildCount() == 0 && !swipeRefresh.isRefreshing()) {
            progress.setVisibility(View.VISIBLE);
        }

        Map<String, String> params = new HashMap<>();
        String path;
        // Conductor mode sends no parameters; the reply either names the trip in trip_number or
        // reports no_trip.
        if (isConductorMode()) {
            path = "api/tickets/voidable.php";
        } else {
            params.put("trip_token", getIntent().getStringExtra("terminal_trip_token"));
            path = "api/terminal/tickets.php";
        }
        ApiClient.post(this, path, params, result -> {
            if (isFinishing() || isDestroyed()) {
                return;
            }
            // Both indicators are cleared before any branch runs, so every outcome ends with
            // nothing spinning.
            swipeRefresh.setRefreshing(false);
            progress.setVisibility(View.GONE);

            if (result.httpStatus == 401) {
                signOut("Your session has ended. Please sign in again.");
                return;
            }

            /* Conductor mode: the server reports that this conductor has no active trip. */
            if (isConductorMode() && result.data != null
                    && "no_trip".equals(result.data.optString("code"))) {
                showState(R.drawable.ic_lock, "No active trip", result.message, false);
                return;
            }

            // A successful reply is rendered even when sales is missing; render treats a null
            // array as an empty list.
            if (result.success && result.data != null) {
                if (isConductorMode()) {
                    showTripNumber(result.data.optString("trip_number", ""));
                }
                render(result.data.optJSONArray("sales"), result.data.optBoolean("can_void", false));
                return;
            }

            // Status 0 means no connection; otherwise the server's message is shown, or a generic
            // prompt if it has none. Retry is offered in both cases.
            showState(R.drawable.ic_alert_circle, "Couldn't load your tickets",
                    result.httpStatus == 0
                            ? "Unable to connect to the server. Please check your connection and try again."
                            : (!TextUtils.isEmpty(result.message) ? result.message : "Please try again."),
                    true);
        });
    }

    /**
     * Clears old cards first, so a reload replaces the list instead of adding to it. can_void
     * false overrides any sales returned, and nothing is listed.
     */
    private void render(JSONArray sales, boolean canVoid) {
        container.removeAllViews();

        if (!canVoid) {
            /* Explains why voiding isn't available, worded for the current mode. */
            showState(R.drawable.ic_lock,
                    "Voiding isn't available",
                    isConductorMode()
                            ? "Your account needs the Void Own Tickets permission. Please ask your administrator."
                            : "Tickets can only be voided before Done Terminal Ticketing, while the bus is still at the terminal, and your account needs the Void Terminal Tickets permission.",
                    false);
            return;
        }

        // The wording depends on voidedCount. Before any void on this screen it reads "No tickets
        // yet"; after one it reads "No more tickets … that are still valid."
        if (sales == null || sales.length() == 0) {
            showState(R.drawable.ic_nav_receipt,
                    voidedCount > 0 ? "No more tickets" : "No tickets yet",
                    "You haven't issued any tickets on this trip"
                            + (voidedCount > 0 ? " that are still valid." : " yet."),
                    false);
            return;
        }

        findViewById(R.id.voidStateView).setVisibility(View.GONE);
        findViewById(R.id.voidListLabel).setVisibility(View.VISIBLE);
        // Entries that are not JSON objects are skipped instead of failing the whole list.
        for (int i = 0; i < sales.length(); i++) {
            JSONObject sale = sales.optJSONObject(i);
            if (sale == null) {
                continue;
            }
            /* Only the conductor path can have tickets printed under a pending number. */
            if (isConductorMode()) {
                markPrintedNumber(sale);
            }
            View card = saleCard(sale);
            // Each card captures its own sale. The trip token is null in conductor mode, and the
            // intent is passed through sameMode before launch.
            card.setOnClickListener(v -> detailLauncher.launch(
                    sameMode(TerminalVoidDetailActivity.intent(this,
                            getIntent().getStringExtra("terminal_trip_token"),
                            getIntent().getStringExtra(EXTRA_TRIP_NUMBER), sale))));
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.bottomMargin = dp(10);
            container.addView(card, lp);
        }
    }

    private void showTripNumber(String tripNumber) {
        if (tripNumber.isEmpty()) {
            return;
        }
        // Storing the number in the intent lets later detail launches, which read this extra, show
        // it too.
        getIntent().putExtra(EXTRA_TRIP_NUMBER, tripNumber);
        setupHeader("Void Ticket", tripNumber);
    }

    /**
     * A ticket issued while offline was printed under a {@code PEND-} number; records that
     * number as {@code printed_as} so the card can show it.
     */
    private void markPrintedNumber(JSONObject sale) {
        // Leaves the sale unchanged when client_ref is empty or the ledger does not report its
        // client_uuid as issued offline. Example: client_ref "0042" on an offline group sale
        // becomes printed_as "TKT-GRP-PEND-0042".
        String pendingId = sale.optString("client_ref", "");
        if (pendingId.isEmpty()
                || !TripSalesLedger.wasIssuedOffline(this, sale.optString("client_uuid", ""))) {
            return;
        }
        try {
            boolean group = sale.optBoolean("is_group", false);
            sale.put("printed_as", (group ? "TKT-GRP-PEND-" : "TKT-PEND-") + pendingId);
        } catch (JSONException ignored) {
        }
    }

    /**
     * Replaces the list with a single message. Offline and load-failure states pass showRetry
     * true; the lock and empty states pass false.
     */
    private void showState(int iconRes, String title, String message, boolean showRetry) {
        container.removeAllViews();
        findViewById(R.id.voidListLabel).setVisibility(View.GONE);

        View state = findViewById(R.id.voidStateView);
        state.setVisibility(View.VISIBLE);
        ((ImageView) findViewById(R.id.voidStateIcon)).setImageResource(iconRes);
        ((TextView) findViewById(R.id.voidStateTitle)).setText(title);
        ((TextView) findViewById(R.id.voidStateMessage)).setText(message);
        findViewById(R.id.voidRetryButton).setVisibility(showRetry ? View.VISIBLE : View.GONE);
    }

    /** The shared sale card plus a trailing chevron, described for accessibility as a void action. */
    private View saleCard(JSONObject sale) {
        // The static builder returns a horizontal LinearLayout, which lets the chevron be added
        // after the body as a trailing child.
        View card = saleCard(this, sale);
        ImageView chevron = new ImageView(this);
        chevron.setImageResource(R.drawable.ic_arrow_forward);
        chevron.setImageTintList(ColorStateList.valueOf(getColor(R.color.bits_muted)));
        chevron.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(dp(20), dp(20));
        cp.setMarginStart(dp(8));
        ((LinearLayout) card).addView(chevron, cp);
        // The chevron is hidden from accessibility, so this description alone tells screen readers
        // the card is a void action.
        card.setContentDescription("Void " + sale.optString("ticket_number", "ticket"));
        return card;
    }

    /**
     * Builds a sale card: ticket number, group chip, total, printed-as note, the sale's lines
     * and a meta row with quantity, payment method and time.
     */
    static View saleCard(TerminalScreenActivity activity, JSONObject sale) {
        // Takes the activity for dp sizes and colors, so it can run without an instance of this
        // screen.
        LinearLayout card = new LinearLayout(activity);
        card.setOrientation(LinearLayout.HORIZONTAL);
        card.setGravity(Gravity.CENTER_VERTICAL);
        card.setBackgroundResource(R.drawable.terminal_card_bg);
        card.setPadding(activity.dp(16), activity.dp(14), activity.dp(10), activity.dp(14));
        card.setMinimumHeight(activity.dp(72));

        LinearLayout body = new LinearLayout(activity);
        body.setOrientation(LinearLayout.VERTICAL);
        // Zero width with weight 1 lets the body fill the space left over by any trailing child
        // such as the chevron.
        card.addView(body, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));

        LinearLayout header = new LinearLayout(activity);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        body.addView(header);

        TextView number = new TextView(activity);
        String ticketNumber = sale.optString("ticket_number", "");
        number.setText(ticketNumber);
        number.setTextColor(activity.getColor(R.color.bits_text));
        number.setTextSize(16);
        number.setTypeface(number.getTypeface(), Typeface.BOLD);
        header.addView(number);

        if (sale.optBoolean("is_group", false)) {
            TextView group = new TextView(activity);
            group.setText("GROUP");
            group.setTextSize(12);
            group.setLetterSpacing(0.06f);
            group.setTypeface(group.getTypeface(), Typeface.BOLD);
            group.setTextColor(activity.getColor(R.color.bits_accent_text));
            group.setBackgroundResource(R.drawable.detail_meta_chip_bg);
            group.setBackgroundTintList(ColorStateList.valueOf(activity.getColor(R.color.bits_chip_tint_accent)));
            group.setPadding(activity.dp(7), activity.dp(2), activity.dp(7), activity.dp(2));
            LinearLayout.LayoutParams gp = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            gp.setMarginStart(activity.dp(8));
            header.addView(group, gp);
        }

        View amountSpacer = new View(activity);
        // A zero-width spacer with weight 1 pushes the total to the far end of the header, with or
        // without the group chip.
        header.addView(amountSpacer, new LinearLayout.LayoutParams(0, 1, 1));
        TextView total = new TextView(activity);
        // A missing total_fare is formatted as 0.
        total.setText(Formats.currency(sale.optDouble("total_fare", 0)));
        total.setTextColor(activity.getColor(R.color.bits_text));
        total.setTextSize(17);
        total.setTypeface(total.getTypeface(), Typeface.BOLD);
        header.addView(total);

        /* Set by markPrintedNumber for tickets issued offline. */
        String printedAs = sale.optString("printed_as", "");
        if (!printedAs.isEmpty()) {
            TextView printed = new TextView(activity);
            printed.setText("Printed as " + printedAs);
            printed.setTextColor(activity.getColor(R.color.bits_muted));
            printed.setTextSize(13);
            printed.setPadding(0, activity.dp(2), 0, 0);
            body.addView(printed);
        }

        JSONArray lines = sale.optJSONArray("lines");
        if (lines != null) {
            for (int i = 0; i < lines.length(); i++) {
                TextView line = new TextView(activity);
                line.setText(lines.optString(i));
                line.setTextColor(activity.getColor(R.color.bits_text));
                line.setTextSize(14);
                line.setPadding(0, activity.dp(i == 0 ? 6 : 2), 0, 0);
                body.addView(line);
            }
        }

        // A missing quantity counts as 1. Example: quantity 3 with no payment_method gives "3
        // tickets  ·  Cash  ·  " followed by Formats.timeOfDay of issued_at.
        int quantity = sale.optInt("quantity", 1);
        TextView meta = new TextView(activity);
        meta.setText(quantity + (quantity == 1 ? " ticket" : " tickets")
                + "  ·  " + sale.optString("payment_method", "Cash")
                + "  ·  " + Formats.timeOfDay(sale.optString("issued_at", "")));
        meta.setTextColor(activity.getColor(R.color.bits_muted));
        meta.setTextSize(13);
        meta.setPadding(0, activity.dp(6), 0, 0);
        body.addView(meta);

        return card;
    }

}
