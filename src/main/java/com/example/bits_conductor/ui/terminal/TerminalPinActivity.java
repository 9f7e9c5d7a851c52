/*
 * Runs a PIN-confirmed bottom sheet that either finishes a terminal trip or voids one ticket,
 * chosen by the mode extra that doneIntent and voidIntent set. onCreate fills the sheet for that
 * mode and, when finishing, loads trip totals from the server or from the phone's local session.
 * Each complete PIN goes to submit, which chooses one of three paths: an online request, a sync
 * followed by a finish, or an offline close checked against a stored PIN. Success paths end in
 * showReceipt, and the receipt dialog's close calls succeed to return RESULT_OK. Failures clear
 * the pad and show errors, shakes or a per-second cooldown.
 */
package com.example.bits_conductor.ui.terminal;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ApiResult;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.TerminalOfflineStore;
import com.example.bits_conductor.offline.TerminalOfflineSyncer;
import com.example.bits_conductor.printing.ReceiptLine;
import com.example.bits_conductor.ui.common.BrandLoaderView;
import com.example.bits_conductor.ui.common.PinGate;
import com.example.bits_conductor.ui.common.PinPad;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.OfflinePinStore;
import com.example.bits_conductor.util.TokenStore;

import java.util.List;

/**
 * The PIN gate in front of two ticketing actions:
 *
 *   - finishing a trip       → POST api/terminal/finish.php   → the Terminal Receipt
 *   - voiding a ticket       → POST api/terminal/voidTicket.php (api/tickets/void.php for a
 *                              conductor) → the VOID slip
 *
 * The gate is shown as a bottom sheet; a successful action ends in a receipt preview.
 */
public class TerminalPinActivity extends TerminalScreenActivity {

    /**
     * Intent extra keys. The trip token travels under the literal key terminal_trip_token, which
     * is written out at each read, so renaming it means changing every occurrence.
     */
    private static final String EXTRA_MODE         = "mode";
    /**
     * Any mode value other than MODE_VOID, including a missing extra, is treated as finishing a
     * trip.
     */
    private static final String MODE_DONE          = "done";
    private static final String MODE_VOID          = "void";
    private static final String EXTRA_TRIP_NUMBER  = "trip_number";
    private static final String EXTRA_BUS_NUMBER   = "bus_number";
    private static final String EXTRA_CONDUCTOR    = "conductor_name";
    private static final String EXTRA_TICKET_ID    = "ticket_id";
    private static final String EXTRA_TICKET_NUMBER = "ticket_number";
    private static final String EXTRA_AMOUNT       = "amount";
    private static final String EXTRA_REASON       = "reason";

    /**
     * Set once in onCreate from the mode extra and read by the later branches that pick texts,
     * endpoints and paths.
     */
    private boolean voidMode;
    /**
     * True while a request, a sync or an offline PIN check runs; submit returns early while it is
     * set, so a second complete PIN cannot start a parallel action.
     */
    private boolean submitting;
    /**
     * Set only by showReceipt, just before it dismisses the sheet, so the dismiss listener can
     * tell a successful close from a cancel.
     */
    private boolean succeeded;

    private View sheetView;
    private com.google.android.material.bottomsheet.BottomSheetDialog sheet;
    private PinPad pinPad;
    private TextView errorText;
    /**
     * Created by the first setSubmitting call and reused by later ones.
     */
    private BrandLoaderView pageLoader;

    /**
     * Seconds left in the current lockout; cooldownTick lowers it once per second.
     */
    private int cooldownSeconds;
    /**
     * Posts on the main looper so ticks can update views directly; onDestroy removes any pending
     * tick.
     */
    private final android.os.Handler cooldownHandler =
            new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Builds the finish-trip launch intent from the trip JSON. optString yields an empty string
     * for a missing trip_token, and bus and conductor default to empty, which onCreate then shows
     * as a dash.
     */
    public static Intent doneIntent(Context context, org.json.JSONObject trip, String tripNumber) {
        return new Intent(context, TerminalPinActivity.class)
                .putExtra(EXTRA_MODE, MODE_DONE)
                .putExtra("terminal_trip_token", trip.optString("trip_token"))
                .putExtra(EXTRA_TRIP_NUMBER, tripNumber)
                .putExtra(EXTRA_BUS_NUMBER,  trip.optString("bus_number", ""))
                .putExtra(EXTRA_CONDUCTOR,   trip.optString("conductor_name", ""));
    }

    /**
     * Builds the void launch intent. The ticket id and reason are sent to the server; the ticket
     * number and amount are only shown in the detail rows.
     */
    public static Intent voidIntent(Context context, String tripToken, String tripNumber,
                                    int ticketId, String ticketNumber, double amount, String reason) {
        return new Intent(context, TerminalPinActivity.class)
                .putExtra(EXTRA_MODE, MODE_VOID)
                .putExtra("terminal_trip_token", tripToken)
                .putExtra(EXTRA_TRIP_NUMBER, tripNumber)
                .putExtra(EXTRA_TICKET_ID, ticketId)
                .putExtra(EXTRA_TICKET_NUMBER, ticketNumber)
                .putExtra(EXTRA_AMOUNT, amount)
                .putExtra(EXTRA_REASON, reason);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Inflated with no parent. The finish and void views below are all looked up in this tree,
        // so it has to exist before the sheet is built.
        sheetView = getLayoutInflater().inflate(R.layout.sheet_pin_gate, null);
        com.example.bits_conductor.ui.common.MaxHeightScrollView pinExtra =
                sheetView.findViewById(R.id.pinExtra);
        getLayoutInflater().inflate(R.layout.view_terminal_pin_extra, pinExtra, true);
        // Caps the extra area at 30% of the screen height; on a 2000-pixel-tall display it scrolls
        // beyond 600 pixels, leaving room for the PIN pad.
        pinExtra.setMaxHeight(Math.round(getResources().getDisplayMetrics().heightPixels * 0.30f));
        pinExtra.setVisibility(View.VISIBLE);

        // The dismiss listener is set right after showing, so a cancel at any later point finishes
        // the activity unless a receipt has taken over.
        sheet = PinGate.showSheet(this, sheetView);
        sheet.setOnDismissListener(dialog -> {
            // Dismissing the sheet without a successful action closes the screen.
            if (!succeeded && !isFinishing()) finish();
        });

        voidMode = MODE_VOID.equals(getIntent().getStringExtra(EXTRA_MODE));
        String tripNumber = getIntent().getStringExtra(EXTRA_TRIP_NUMBER);

        ImageView icon = sheetView.findViewById(R.id.pinIcon);
        // Icon and colours follow the mode: a red delete icon for a void, and a print icon on a
        // success tint for finishing.
        icon.setImageResource(voidMode ? R.drawable.ic_delete : R.drawable.ic_print);
        icon.setImageTintList(ColorStateList.valueOf(
                getColor(voidMode ? R.color.bits_danger : R.color.bits_print)));
        icon.setBackgroundTintList(ColorStateList.valueOf(getColor(voidMode
                ? R.color.bits_badge_danger_subtle_bg : R.color.bits_badge_success_subtle_bg)));

        TextView title  = sheetView.findViewById(R.id.pinTitle);
        TextView prompt = sheetView.findViewById(R.id.pinMessage);
        if (voidMode) {
            title.setText("Confirm void");
            prompt.setText("This ticket will no longer count in any total. A VOID slip prints "
                    + "for your records.");
            // addDetail skips any row whose value is empty, so a void launched without a ticket
            // number or reason shows only the rows it has; a missing amount shows as 0.
            addDetail("Ticket", getIntent().getStringExtra(EXTRA_TICKET_NUMBER));
            addDetail("Amount", Formats.currency(getIntent().getDoubleExtra(EXTRA_AMOUNT, 0)));
            addDetail("Reason", getIntent().getStringExtra(EXTRA_REASON));
        } else {
            // Shows the trip being closed and its totals.
            title.setText("FINISH TERMINAL TICKETING");
            prompt.setText("Enter your app PIN, and your terminal receipt will be printed");
            ((TextView) sheetView.findViewById(R.id.doneTripIdText))
                    .setText(android.text.TextUtils.isEmpty(tripNumber) ? "—" : tripNumber);
            // Bus and conductor from the intent are placeholders; a successful summary load may
            // overwrite them with server values.
            String bus = getIntent().getStringExtra(EXTRA_BUS_NUMBER);
            String conductor = getIntent().getStringExtra(EXTRA_CONDUCTOR);
            ((TextView) sheetView.findViewById(R.id.doneBusText))
                    .setText(android.text.TextUtils.isEmpty(bus) ? "—" : bus);
            ((TextView) sheetView.findViewById(R.id.doneConductorText))
                    .setText(android.text.TextUtils.isEmpty(conductor) ? "—" : conductor);
            sheetView.findViewById(R.id.doneSummary).setVisibility(View.VISIBLE);
            // Tapping the error line retries loading the totals.
            sheetView.findViewById(R.id.doneSummaryError).setOnClickListener(v -> loadDoneSummary());
            // First load happens here. A failure leaves the PIN usable, since finishing does not
            // depend on these totals.
            loadDoneSummary();
        }

        // errorText is assigned after loadDoneSummary starts; loadDoneSummary and its callback
        // only touch the summary views, not errorText.
        errorText = sheetView.findViewById(R.id.pinError);
        ((BrandLoaderView) sheetView.findViewById(R.id.pinVerifying))
                .setLabel(voidMode ? "Voiding ticket…" : "Finishing trip…");

        // Runs on each PIN change. A non-empty value clears the red state and message left by a
        // previous rejection, while an empty value leaves any message in place so it can still be
        // read.
        pinPad = new PinPad(sheetView.findViewById(R.id.pinPad), value -> {
            if (!value.isEmpty()) {
                errorText.setVisibility(View.GONE);
                setWrongPinState(false);
            }
            // Submits as soon as the PIN is complete.
            if (pinPad != null && pinPad.isComplete()) submit();
        });
    }

    /** Rejected PIN: the prompt and dots turn red and shake. */
    private void showWrongPin() {
        // Colours are set before the animation, so the shake plays in red; the red state stays
        // until the next non-empty PIN entry resets it.
        setWrongPinState(true);
        View prompt = sheetView.findViewById(R.id.pinPrompt);
        View dots = sheetView.findViewById(R.id.pinDots);
        shake(prompt);
        shake(dots);
        // Reject haptic where available, a long press otherwise.
        dots.performHapticFeedback(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.R
                ? android.view.HapticFeedbackConstants.REJECT
                : android.view.HapticFeedbackConstants.LONG_PRESS);
    }

    /** Prompt in danger red and tinted dots, or both back to normal. */
    private void setWrongPinState(boolean wrong) {
        int danger = getColor(R.color.bits_danger);
        ((TextView) sheetView.findViewById(R.id.pinPrompt))
                .setTextColor(wrong ? danger : getColor(R.color.bits_text));
        ViewGroup row = sheetView.findViewById(R.id.pinDots);
        // A null tint removes the override and restores each dot's own background colour.
        ColorStateList tint =
                wrong ? ColorStateList.valueOf(danger) : null;
        for (int i = 0; i < row.getChildCount(); i++)
            row.getChildAt(i).setBackgroundTintList(tint);
    }

    /** Horizontal keyframe shake. */
    private void shake(View target) {
        // Offsets run 10, then 8, then 5 dp each way before settling back at 0, so the shake dies
        // down over 420 ms.
        float d = dp(10);
        android.animation.ObjectAnimator shake = android.animation.ObjectAnimator.ofFloat(
                target, View.TRANSLATION_X,
                0, -d, d, -d * 0.8f, d * 0.8f, -d * 0.5f, d * 0.5f, 0);
        shake.setDuration(420);
        shake.start();
    }

    /**
     * Loads the numbers shown before finishing: passengers, articles, the total and the
     * cash/QR split.
     */
    private void loadDoneSummary() {
        View loading = sheetView.findViewById(R.id.doneSummaryLoading);
        TextView errorView = sheetView.findViewById(R.id.doneSummaryError);
        // Offline, or with work not yet sent, the totals come from this phone's copy of the trip.
        org.json.JSONObject local = localSession();
        // The local copy wins when offline or when this phone holds unsent tickets, since the
        // server's totals would then miss them. Example: online with one ticket still queued, the
        // local summary is shown and no request is made.
        if (local != null && (!OfflineModeManager.isOnline() || hasUnsentWork(local))) {
            loading.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            showSummary(TerminalOfflineStore.summary(local));
            return;
        }
        loading.setVisibility(View.VISIBLE);
        errorView.setVisibility(View.GONE);

        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("trip_token", getIntent().getStringExtra("terminal_trip_token"));
        ApiClient.post(this, "api/terminal/tickets.php", params, result -> {
            // The activity may have closed while the request ran; in that case its views are left
            // untouched.
            if (isFinishing() || isDestroyed()) return;
            loading.setVisibility(View.GONE);
            // A failed call leaves data null, so summary stays null and the error branch runs.
            org.json.JSONObject data = result.success ? result.data : null;
            org.json.JSONObject summary = data != null ? data.optJSONObject("summary") : null;
            // Fallback for a reply that has a sales list but no summary object.
            if (summary == null && data != null)
                summary = summaryFromSales(data.optJSONArray("sales"));
            if (summary == null) {
                // An httpStatus of 0 is treated as no response at all. Otherwise the server's
                // message is preferred, then a generic line.
                String why = result.httpStatus == 0
                        ? "Couldn't reach the server"
                        : (!android.text.TextUtils.isEmpty(result.message)
                                ? result.message : "Couldn't load the trip totals");
                errorView.setText(why + " — tap to retry. You can still finish with your PIN.");
                errorView.setVisibility(View.VISIBLE);
                return;
            }

            // Server values overwrite the trip number, bus and conductor taken from the intent; an
            // empty trip_number leaves the intent's value in place.
            org.json.JSONObject trip = data.optJSONObject("trip");
            String tripNumber = data.optString("trip_number", "");
            if (!tripNumber.isEmpty())
                ((TextView) sheetView.findViewById(R.id.doneTripIdText)).setText(tripNumber);
            if (trip != null) {
                String bus = trip.optString("bus_number", "");
                String conductor = trip.optString("conductor_name", "");
                ((TextView) sheetView.findViewById(R.id.doneBusText))
                        .setText(bus.isEmpty() ? "—" : bus);
                ((TextView) sheetView.findViewById(R.id.doneConductorText))
                        .setText(conductor.isEmpty() ? "—" : conductor);
            }
            showSummary(summary);
        });
    }

    /** Fills the summary box from a {@link TerminalOfflineStore} or api/terminal/tickets.php shape. */
    private void showSummary(org.json.JSONObject summary) {
        int passengers = summary.optInt("passenger_ticket_count", 0);
        int articles   = summary.optInt("article_count", 0);
        ((TextView) sheetView.findViewById(R.id.donePassengersText))
                .setText(String.valueOf(passengers));
        TextView articlesView = sheetView.findViewById(R.id.donePassengersNote);
        // Example: 1 gives "+ 1 article" and 3 gives "+ 3 articles"; the line is hidden at 0.
        articlesView.setText("+ " + articles + (articles == 1 ? " article" : " articles"));
        articlesView.setVisibility(articles > 0 ? View.VISIBLE : View.GONE);

        // The headline uses the summary's total when present, otherwise Cash plus QR; with Cash
        // 120, QR 30 and no total it shows 150. A missing totals_by_method counts both methods as
        // 0.
        org.json.JSONObject byMethod = summary.optJSONObject("totals_by_method");
        double cash = byMethod != null ? byMethod.optDouble("Cash", 0) : 0;
        double qr   = byMethod != null ? byMethod.optDouble("QR", 0) : 0;
        ((TextView) sheetView.findViewById(R.id.doneAmountText))
                .setText(Formats.currency(summary.optDouble("total", cash + qr)));
        TextView breakdown = sheetView.findViewById(R.id.doneAmountNote);
        breakdown.setText("Cash " + Formats.currency(cash) + "  ·  QR " + Formats.currency(qr));
        breakdown.setVisibility(View.VISIBLE);
    }

    /** Builds the summary from a raw sales list when the server sends no ready-made one. */
    private static org.json.JSONObject summaryFromSales(org.json.JSONArray sales) {
        // A missing list gives null, so the caller shows the load error.
        if (sales == null) return null;
        int tickets = 0;
        double cash = 0, qr = 0;
        for (int i = 0; i < sales.length(); i++) {
            org.json.JSONObject sale = sales.optJSONObject(i);
            if (sale == null) continue;
            // A sale without a quantity counts as one ticket. Any payment method other than
            // exactly "QR", including a missing one, is added to cash. Example: quantity 2 at 100
            // Cash plus no quantity at 50 QR gives 3 tickets, Cash 100, QR 50 and a total of 150.
            tickets += sale.optInt("quantity", 1);
            double fare = sale.optDouble("total_fare", 0);
            if ("QR".equals(sale.optString("payment_method"))) qr += fare; else cash += fare;
        }
        try {
            // This path sets article_count to 0, so showSummary hides the articles line.
            return new org.json.JSONObject()
                    .put("passenger_ticket_count", tickets)
                    .put("article_count", 0)
                    .put("totals_by_method", new org.json.JSONObject().put("Cash", cash).put("QR", qr))
                    .put("total", cash + qr);
        } catch (org.json.JSONException e) {
            // put throws for NaN or infinite numbers; returning null then routes to the load error
            // text.
            return null;
        }
    }

    /** Adds a label/value row describing the ticket being voided; skipped for an empty value. */
    private void addDetail(String label, String value) {
        if (android.text.TextUtils.isEmpty(value)) return;
        // The container is revealed on the first added row. Rows are appended in call order:
        // Ticket, Amount, Reason.
        LinearLayout rows = sheetView.findViewById(R.id.pinDetailRows);
        rows.setVisibility(View.VISIBLE);
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setPadding(0, dp(6), 0, dp(6));
        TextView l = new TextView(this);
        l.setText(label);
        l.setTextColor(getColor(R.color.bits_muted));
        l.setTextSize(14);
        // Weights 1 and 2 give the label a third of the row width and the right-aligned value two
        // thirds.
        row.addView(l, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        TextView v = new TextView(this);
        v.setText(value);
        v.setTextColor(getColor(R.color.bits_text));
        v.setTextSize(14);
        v.setTypeface(v.getTypeface(), Typeface.BOLD);
        v.setGravity(android.view.Gravity.END);
        row.addView(v, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 2));
        rows.addView(row);
    }

    private void submit() {
        // Blocks re-entry from the PIN callback while busy, and blocks a call made with an
        // incomplete PIN.
        if (submitting || !pinPad.isComplete()) return;

        // Only closing a driver's trip can happen without a connection; its PIN is then
        // checked against the copy saved on this phone.
        boolean offlineClose = !voidMode && !isConductorMode() && !OfflineModeManager.isOnline();
        // Any offline case other than a driver's finish is refused here, and the PIN is cleared so
        // a retry starts fresh.
        if (!OfflineModeManager.isOnline() && !offlineClose) {
            showError("Unable to connect to the server. Please check your connection and try again.");
            pinPad.clear();
            return;
        }
        // The printer is checked before anything is sent, so no close or void goes out while this
        // reports no printer.
        if (!com.example.bits_conductor.printing.PrinterGate.requireConnected(this)) {
            showError("Connect the printer, then enter your PIN again.");
            pinPad.clear();
            return;
        }

        if (offlineClose) {
            finishOffline();
            return;
        }

        // A driver trip with work this phone hasn't sent yet is synced first; if work is
        // still unsent afterwards, the trip is closed offline instead.
        org.json.JSONObject local = !voidMode && !isConductorMode() ? localSession() : null;
        // Conductors and voids skip this step, because local is null for them.
        if (local != null && hasUnsentWork(local)) {
            setSubmitting(true);
            // The completion re-reads the session because the sync may have changed ticket
            // statuses or marked the open as synced. setSubmitting(false) runs first, and the next
            // step may set it again.
            TerminalOfflineSyncer.sync(this, () -> {
                if (isFinishing() || isDestroyed()) return;
                setSubmitting(false);
                org.json.JSONObject after = localSession();
                // A session that vanished, or was marked done, by the time the sync ends also goes
                // to the online finish.
                if (after == null || !hasUnsentWork(after)) {
                    // Everything was sent: finish on the server.
                    submitOnline();
                } else {
                    // Still unsent: close locally.
                    finishOffline();
                }
            });
            return;
        }
        submitOnline();
    }

    private void submitOnline() {
        java.util.Map<String, String> params = new java.util.HashMap<>();
        // Conductor mode sends no trip token.
        if (!isConductorMode())
            params.put("trip_token", getIntent().getStringExtra("terminal_trip_token"));
        // The same params map is read on success, so the stored offline PIN is exactly the one the
        // server accepted.
        params.put("pin", pinPad.getPin());

        String url;
        if (voidMode) {
            // A missing ticket id is sent as "0".
            params.put("ticket_id", String.valueOf(getIntent().getIntExtra(EXTRA_TICKET_ID, 0)));
            params.put("reason", getIntent().getStringExtra(EXTRA_REASON));
            url = isConductorMode() ? "api/tickets/void.php" : "api/terminal/voidTicket.php";
        } else {
            url = "api/terminal/finish.php";
        }

        setSubmitting(true);
        ApiClient.post(this, url, params, result -> {
            if (isFinishing() || isDestroyed()) return;
            setSubmitting(false);

            // Any failure, including a success flag with no data, goes to onFailed, which clears
            // the pad.
            if (!result.success || result.data == null) {
                onFailed(result);
                return;
            }

            // Drivers only: the accepted PIN is saved against the user id, so finishOffline can
            // verify it later without a connection.
            if (!isConductorMode())
                OfflinePinStore.remember(this, String.valueOf(TokenStore.getUserId(this)),
                        params.get("pin"));

            if (voidMode) {
                // Conductor voids mark the ledger and fetch fresh totals; driver voids mark the
                // matching local sale by its client_uuid.
                if (isConductorMode()) refreshConductorTotals(result.data);
                else markLocalSaleVoided(result.data);
                showReceipt("Ticket Voided", TerminalReceipts.voidSlip(this, result.data));
                return;
            }

            // A finish reply without a receipt object is treated as a failure. The PIN is cleared
            // for another try and the local session is left open.
            org.json.JSONObject receipt = result.data.optJSONObject("receipt");
            if (receipt == null) {
                showError("Couldn't finish terminal ticketing. Please try again.");
                pinPad.clear();
                return;
            }
            // The server closed the trip, so the local session is marked finished too.
            TerminalOfflineStore.finishedOnline(this, TokenStore.getUserId(this),
                    getIntent().getStringExtra("terminal_trip_token"));
            showReceipt("Terminal Receipt", TerminalReceipts.terminalReceipt(this, receipt));
        });
    }

    /** After a void, flags the matching local sale as voided. */
    private void markLocalSaleVoided(org.json.JSONObject data) {
        // With no sale object or an empty client_uuid, local data is left unchanged.
        org.json.JSONObject sale = data.optJSONObject("sale");
        String clientUuid = sale != null ? sale.optString("client_uuid", "") : "";
        if (!clientUuid.isEmpty())
            TerminalOfflineStore.markSaleVoided(this, clientUuid);
    }

    /** The trip's local session, or null when there is none or it is already done. */
    private org.json.JSONObject localSession() {
        // Keyed by the signed-in user and the trip token from the intent. A session flagged done
        // counts as absent, so a trip already closed here cannot be closed offline again.
        org.json.JSONObject session = TerminalOfflineStore.sessionForTrip(
                this, TokenStore.getUserId(this),
                getIntent().getStringExtra("terminal_trip_token"));
        return session != null && !session.optBoolean("done") ? session : null;
    }

    /** True for a trip opened offline and not yet synced, or with any ticket not marked FAILED. */
    private boolean hasUnsentWork(org.json.JSONObject session) {
        // A trip opened offline whose open has not reached the server counts as unsent even with
        // no tickets.
        if (session.optBoolean("opened_offline") && !session.optBoolean("open_synced"))
            return true;
        for (org.json.JSONObject ticket : TerminalOfflineStore.tickets(this,
                session.optString("session_uuid"))) {
            // Any status other than exactly FAILED, including a missing one, counts as unsent; the
            // result is false only when no open is pending and every ticket is FAILED or there are
            // none.
            if (!"FAILED".equals(ticket.optString("status"))) return true;
        }
        return false;
    }

    /**
     * Closes the trip offline: the PIN is checked against the copy stored on this phone
     * ({@link OfflinePinStore}) and, on success, the receipt prints from local data.
     */
    private void finishOffline() {
        // Re-read here rather than passed in, so a session finished in the meantime is refused.
        org.json.JSONObject session = localSession();
        if (session == null) {
            showError("This trip's tickets aren't on this phone. Connect to the server to finish it.");
            pinPad.clear();
            return;
        }
        final String userId = String.valueOf(TokenStore.getUserId(this));
        // The PIN and user id are captured on the UI thread before the worker starts.
        final String pin = pinPad.getPin();
        setSubmitting(true);
        // The stored-PIN check runs off the main thread, and its result is applied back on it.
        new Thread(() -> {
            OfflinePinStore.Result result = OfflinePinStore.check(this, userId, pin);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed()) return;
                setSubmitting(false);
                switch (result.status) {
                    case OK:
                        printOfflineReceipt(session);
                        break;
                    case WRONG:
                        pinPad.clear();
                        showWrongPin();
                        // The warning appears only with two or fewer tries left. Example: 1 gives
                        // "1 try left", 2 gives "2 tries left", and 3 shows only the shake.
                        if (result.value <= 2)
                            showError("Incorrect PIN. " + result.value + (result.value == 1
                                    ? " try" : " tries") + " left before a 5-minute wait.");
                        break;
                    case LOCKED:
                        pinPad.clear();
                        showWrongPin();
                        // For a lockout, value is the number of seconds the countdown runs.
                        startCooldown(result.value);
                        break;
                    // Every other status shows the message that no PIN is saved on this phone.
                    default:
                        pinPad.clear();
                        showError("Your PIN isn't saved on this phone yet. Connect to the server to finish this trip.");
                        break;
                }
            });
        }).start();
    }

    /** Marks the session done then prints the offline Terminal Receipt from local data. */
    private void printOfflineReceipt(org.json.JSONObject session) {
        // The close time is taken once and used both for marking the session done and on the
        // receipt, so the two match.
        String closedAt = Formats.manilaMysql(System.currentTimeMillis());
        // Marked done before printing, so localSession returns null afterwards and a second
        // offline finish is refused.
        TerminalOfflineStore.markDone(this, session.optString("session_uuid"), closedAt);

        org.json.JSONObject trip = session.optJSONObject("trip");
        org.json.JSONObject me = TerminalOfflineStore.readMe(this, TokenStore.getUserId(this));
        org.json.JSONObject dispatcher = me != null ? me.optJSONObject("dispatcher") : null;
        // An absent or JSON-null terminal name falls back to the trip's origin, then to a dash.
        String terminalName = dispatcher != null && !dispatcher.isNull("terminal_name")
                ? dispatcher.optString("terminal_name", "") : "";

        // The receipt starts from the same local summary shown in the sheet, with trip, names and
        // times added on top.
        org.json.JSONObject receipt = TerminalOfflineStore.summary(session);
        try {
            receipt.put("trip", trip);
            receipt.put("trip_number", session.optString("trip_number", ""));
            receipt.put("dispatcher_name", TokenStore.getUserName(this));
            receipt.put("terminal_name", terminalName.isEmpty()
                    ? (trip != null ? trip.optString("origin", "—") : "—") : terminalName);
            receipt.put("opened_at", session.optString("opened_at", ""));
            receipt.put("closed_at", closedAt);
        } catch (org.json.JSONException ignored) {}

        List<ReceiptLine> lines = TerminalReceipts.terminalReceipt(this, receipt);
        // The footer marks this receipt as built from local totals rather than the server's.
        lines.add(ReceiptLine.footer("Offline - totals from this phone"));
        // If online, sync the close right away.
        if (OfflineModeManager.isOnline())
            TerminalOfflineSyncer.sync(this, null);
        showReceipt("Terminal Receipt", lines);
    }

    /** After a conductor void, marks the sale voided and refreshes the trip's totals from the server. */
    private void refreshConductorTotals(org.json.JSONObject data) {
        // The ledger is updated even when client_uuid is missing; an empty id is then passed.
        org.json.JSONObject sale = data.optJSONObject("sale");
        if (sale != null)
            com.example.bits_conductor.offline.TripSalesLedger.markVoided(this,
                    sale.optString("client_uuid", ""));
        // A missing or non-positive trip id skips the refresh.
        int tripId = data.optInt("trip_id", 0);
        if (tripId <= 0) return;

        // The application context keeps the callback from holding this activity, which finishes as
        // soon as the receipt closes.
        Context app = getApplicationContext();
        java.util.Map<String, String> params = new java.util.HashMap<>();
        params.put("trip_id", String.valueOf(tripId));
        // The snapshot is saved only on success. Failures are silent, and the ledger keeps its
        // voided mark.
        ApiClient.get(app, "api/trips/remittance.php", params, result -> {
            if (result.success && result.data != null)
                com.example.bits_conductor.offline.TripSalesLedger.saveServerSnapshot(
                        app, tripId, result.data);
        });
    }

    private void onFailed(ApiResult result) {
        pinPad.clear();
        // The server's code field chooses the branch, and the order below matters: a 401 carrying
        // a wrong-PIN code still counts as a wrong PIN rather than an ended session.
        String code = result.data != null ? result.data.optString("code", "") : "";
        boolean wrongPin = "incorrect_pin".equals(code) || "pin_last_attempt".equals(code);

        // A locked account or ended session signs out before any PIN message.
        if ("account_locked".equals(code) || (result.httpStatus == 401 && !wrongPin)) {
            signOut("account_locked".equals(code) && !android.text.TextUtils.isEmpty(result.message)
                    ? result.message : "Your session has ended. Please sign in again.");
            return;
        }

        // A plain incorrect_pin only shakes; pin_last_attempt also shows the server's warning.
        if (wrongPin) {
            showWrongPin();
            if ("pin_last_attempt".equals(code)) showError(result.message);
            return;
        }
        if ("pin_cooldown".equals(code)) {
            showWrongPin();
            // A missing retry_after means 60 seconds, and zero or a negative value becomes 1.
            int wait = result.data.optInt("retry_after", 60);
            startCooldown(Math.max(1, wait));
            return;
        }
        // No response at all. The pad was already cleared at the top, so retrying means entering
        // the PIN again.
        if (result.httpStatus == 0) {
            showError("Unable to connect to the server. Please check your connection and try again."
                    + (voidMode ? " Enter your PIN to retry — it won't be voided twice." : ""));
            return;
        }
        // The server's own message when it sends one, otherwise a generic one per action.
        showError(!android.text.TextUtils.isEmpty(result.message) ? result.message
                : (voidMode ? "Couldn't void the ticket." : "Couldn't finish terminal ticketing."));
    }

    private void startCooldown(int seconds) {
        // Cancels any running countdown first, so a second lockout restarts the timer instead of
        // ticking twice per second.
        cooldownHandler.removeCallbacks(cooldownTick);
        cooldownSeconds = seconds;
        pinPad.setEnabled(false);
        showError(cooldownText(seconds));
        cooldownHandler.postDelayed(cooldownTick, 1000);
    }

    /**
     * Formats minutes and zero-padded seconds; example: 125 gives 2:05 and 60 gives 1:00.
     */
    private static String cooldownText(int seconds) {
        return String.format(java.util.Locale.US,
                "Too many incorrect PINs. Try again in %d:%02d.", seconds / 60, seconds % 60);
    }

    /**
     * Each tick lowers the count by one and re-posts itself; at 0 it re-enables the pad and hides
     * the message. Example: startCooldown(3) shows 0:03, then 0:02, then 0:01, and clears on the
     * third tick.
     */
    private final Runnable cooldownTick = new Runnable() {
        @Override public void run() {
            cooldownSeconds--;
            if (cooldownSeconds <= 0) {
                pinPad.setEnabled(true);
                errorText.setVisibility(View.GONE);
            } else {
                showError(cooldownText(cooldownSeconds));
                cooldownHandler.postDelayed(this, 1000);
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Removing pending ticks stops a countdown from touching views after the activity is gone.
        cooldownHandler.removeCallbacks(cooldownTick);
        super.onDestroy();
    }

    /**
     * Runs when the receipt dialog closes; this is the only place that returns RESULT_OK to the
     * caller.
     */
    private void succeed() {
        setResult(RESULT_OK);
        finish();
    }

    /** Dismisses the sheet and shows the receipt preview; closing it finishes with RESULT_OK. */
    private void showReceipt(String title, List<ReceiptLine> lines) {
        // The flag must be set before dismiss, because dismissing fires the listener, which would
        // otherwise finish without a result.
        succeeded = true;
        sheet.dismiss();
        com.example.bits_conductor.printing.ReceiptDialog.show(this, title, lines, this::succeed);
    }

    private void setSubmitting(boolean working) {
        submitting = working;
        pinPad.setEnabled(!working);
        sheetView.findViewById(R.id.pinVerifying).setVisibility(working ? View.VISIBLE : View.GONE);
        // While working, the sheet cannot be cancelled and Cancel is disabled, so the action
        // cannot be abandoned mid-request.
        sheet.setCancelable(!working);
        sheetView.findViewById(R.id.pinCancel).setEnabled(!working);
        if (working) { errorText.setVisibility(View.GONE); }

        // A page-level loader, created once, covers the screen while the request runs.
        BrandLoaderView overlay = pageLoader != null ? pageLoader
                : (pageLoader = BrandLoaderView.attach(this, null, voidMode
                        ? "Voiding ticket…" : "Finishing trip…"));
        // The page loader follows the same working flag as the sheet's own verifying view.
        overlay.setLoading(working);

        // The sheet is hidden while working and shown again afterwards, unless a receipt dismissed
        // it (a hidden sheet's window stays attached, though isShowing() is false) or another
        // request has started since.
        if (working) sheet.hide();
        else overlay.post(() -> {
            // Runs on a later main-thread pass, after any follow-up such as showReceipt or a new
            // setSubmitting(true) has taken effect.
            if (sheet.getWindow().getDecorView().isAttachedToWindow() && !submitting && !isFinishing()) sheet.show();
        });
    }

    /**
     * The message stays until a non-empty PIN entry, a new submission or the end of a cooldown
     * hides it.
     */
    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
