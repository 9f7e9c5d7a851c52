/*
 * Runs the ticketing screen for one bus trip in two modes: conductor mode, which loads the active
 * trip from the server or the phone's caches, and terminal mode, which gets a trip as JSON in the
 * launching intent and issues tickets against its trip_token. Once a trip is applied, passenger
 * types and terminals load in parallel, then route stops build the ordered stop list, then the
 * current stop's fare rows fill the destination picker and the Basic Via Pick-up suggestion chips.
 * Single tickets, group tickets built up in a cart, and dispatches go to the server when online,
 * or are queued in offline stores, then recorded in a sales ledger and shown as a receipt. Request
 * sequence counters drop stale responses, and retry UUIDs let a resubmitted sale reuse its client
 * id. A handler ticker sends terminal heartbeats or polls for a dispatcher lock while the screen
 * is resumed.
 */
package com.example.bits_conductor.ui.ticketing;

import android.app.Dialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;

import com.bumptech.glide.Glide;
import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.OfflineDispatchStore;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineSync;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.offline.TerminalOfflineStore;
import com.example.bits_conductor.offline.TerminalOfflineSyncer;
import com.example.bits_conductor.offline.TripSalesLedger;
import com.example.bits_conductor.printing.DispatchReceipt;
import com.example.bits_conductor.printing.PassengerTicketReceipt;
import com.example.bits_conductor.printing.PrinterGate;
import com.example.bits_conductor.printing.ReceiptDialog;
import com.example.bits_conductor.printing.ReceiptLine;
import com.example.bits_conductor.printing.ReceiptOrgHeader;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.BrandLoaderView;
import com.example.bits_conductor.ui.common.CalculatorDialog;
import com.example.bits_conductor.ui.common.MaxHeightScrollView;
import com.example.bits_conductor.ui.common.PickItem;
import com.example.bits_conductor.ui.common.PinGate;
import com.example.bits_conductor.ui.common.ScrollingCardPickerView;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.ui.remittance.RemittanceActivity;
import com.example.bits_conductor.ui.terminal.TerminalDispatcherActivity;
import com.example.bits_conductor.ui.terminal.TerminalNoticeActivity;
import com.example.bits_conductor.ui.terminal.TerminalPinActivity;
import com.example.bits_conductor.ui.terminal.TerminalVoidActivity;
import com.example.bits_conductor.util.BrandingStore;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.TicketingSettingsStore;
import com.example.bits_conductor.util.TokenStore;
import com.example.bits_conductor.util.TripProgressStore;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen for selling tickets on the current trip; terminalMode decides which branch each sale,
 * back press and banner takes.
 */
public class TicketingActivity extends BaseActivity {

    /**
     * Intent extra holding the trip token; it is put on every result this activity returns in
     * terminal mode.
     */
    public static final String EXTRA_TERMINAL_TRIP_TOKEN = "terminal_trip_token";
    /**
     * Intent extra carrying the terminal trip as a JSON string; when present, onCreate enters
     * terminal mode.
     */
    public static final String EXTRA_TERMINAL_TRIP = "terminal_trip";
    public static final String EXTRA_RESULT_MESSAGE = "result_message";
    /**
     * Custom result codes for the terminal flow: RESULT_DONE after the PIN screen confirms Done
     * Terminal Ticketing, RESULT_TRIP_UNAVAILABLE when the server says the session or trip can no
     * longer be used.
     */
    public static final int RESULT_DONE             = 2;
    public static final int RESULT_TRIP_UNAVAILABLE = 3;

    /**
     * Error text shown in conductor-mode sheets and the basic keypad when a request comes back
     * with httpStatus 0, meaning the server was not reached.
     */
    private static final String TERMINAL_UNREACHABLE =
            "Couldn't reach the server. Try again, or switch to Offline Mode "
                    + "to keep working offline.";

    /**
     * Set to true only by setupTerminalMode and never cleared, so it holds for the whole life of
     * the screen.
     */
    private boolean terminalMode = false;

    /**
     * Copied from the trip JSON's trip_token; sent with terminal tickets and heartbeats and
     * returned in every result intent.
     */
    private String terminalTripToken = null;
    private JSONObject terminalTrip = null;

    /**
     * Id of the local terminal session opened in setupTerminalMode; recordTerminalSale does
     * nothing while it is null.
     */
    private String terminalSessionUuid = null;

    /**
     * Client UUID of the group ticket being submitted; set on the first attempt, reused on retries
     * of the same cart, and set back to null by updateCartBar.
     */
    private String groupRetryUuid = null;

    // Kept after a network failure so a retried dispatch reuses the same client UUID.
    private String dispatchRetryUuid = null;
    /**
     * Holds location + "|" + amount of the dispatch whose send failed on the network, for example
     * "Gate 2|15.0"; a new submit with the same string reuses dispatchRetryUuid.
     */
    private String dispatchRetryKey  = null;

    /**
     * passengerTypes.size() at the last grid render; starting at -1 makes the first entry into
     * basic mode build the grid even when the list is empty.
     */
    private int basicRenderedTypeCount = -1;
    /**
     * True while the Basic Via Pick-up keypad panel replaces the normal scroll view.
     */
    private boolean basicModeActive = false;
    /**
     * Digits keyed on the basic keypad; onBasicDigit keeps out a leading zero and anything past
     * BASIC_FARE_MAX_DIGITS.
     */
    private final StringBuilder basicFareDigits = new StringBuilder();
    /**
     * Passenger type chosen on the basic grid; it starts from selectedPassengerTypeIndex but
     * changes on its own after that.
     */
    private int basicTypeIndex = 0;
    /**
     * True while a basic ticket is being sent; digit, backspace, quantity and chip taps are
     * ignored until it clears.
     */
    private boolean basicPrinting = false;
    /**
     * Created on the first print attempt and kept through failed attempts, so a retry of the same
     * entry sends the same client_uuid; resetBasicEntry clears it.
     */
    private String basicClientUuid = null;
    /**
     * Passenger count for the basic ticket, kept between 1 and BASIC_MAX_QUANTITY by
     * changeBasicQuantity.
     */
    private int basicQuantity = 1;
    /**
     * Destination of the suggestion chip the conductor tapped; any change to the keyed digits or
     * the passenger type clears it.
     */
    private String basicDestination = null;

    /**
     * The trip JSON last applied; cacheTripAsOnTrip falls back to it and tripForLog returns it
     * when no pending trip matches tripId.
     */
    private JSONObject activeTrip;
    private int tripId = 0;
    private boolean hasActiveTrip = false;
    private String busNumber = "";
    private String coverageOrigin = "";
    private String coverageDestination = "";
    /**
     * Stop that ticketing starts from; it is coverageOrigin unless the matching terminal has a
     * default_route_origin.
     */
    private String terminalStop = "";
    /**
     * True when the trip runs in route-stop list order (or when either end is not in that list);
     * false flips stop movement, numbering and the "ahead" test.
     */
    private boolean tripDirectionForward = true;

    /**
     * Server status of the trip ("Departure" or "OnTrip" are the ones this screen acts on);
     * applyActiveTrip and enterViaPickup can set it to "OnTrip" locally.
     */
    private String tripStatus = "";

    /**
     * boarding_mode of the trip's origin terminal; "Pickup" hides the Terminal Receipt button.
     */
    private String terminalBoardingMode = "Both";

    private View terminalLockOverlay;
    private TextView terminalLockTitleText;

    private OfflineModeManager.Listener offlineModeListener;

    private BrandLoaderView pageLoader;

    /**
     * Label of the busy state started by a print or dispatch; while it is non-null, page-load
     * paths leave the loader showing.
     */
    private String busyLabel;

    /**
     * Upper bound on the first "Loading trip…" spinner; onCreate hides it after this delay unless
     * a busy label took over.
     */
    private static final long PAGE_LOAD_TIMEOUT_MS = 12_000;

    private final List<JSONObject> passengerTypes = new ArrayList<>();
    /**
     * Starts at the first passenger type whose fare_mode is not "Manual Amount", or 0 if all are
     * manual.
     */
    private int selectedPassengerTypeIndex = 0;

    /**
     * Fare rows for the current stop that survived applyDestinationRoutes' filtering, sorted in
     * travel order; read by the picker, suggestions and destination lookup.
     */
    private List<JSONObject> currentDestinationRoutes = new ArrayList<>();

    /**
     * Stops from the coverage origin to the coverage destination, kept in route-stop list order
     * even when the trip runs backward.
     */
    private final List<String> orderedOrigins = new ArrayList<>();
    /**
     * Index into orderedOrigins of the stop the bus is at; -1 when there are no stops.
     */
    private int currentOriginIndex = -1;

    /**
     * Bumped for every destination load; a response whose captured number no longer matches is
     * dropped, so a slow reply for an older stop cannot overwrite the current one.
     */
    private int destinationRequestSeq = 0;

    /**
     * "Terminal" or "Pickup"; set from tripStatus and sent with conductor tickets and group lines.
     */
    private String boardingType = "Terminal";

    /**
     * Lines of the group ticket being built; lines with the same type, route and boarding type are
     * merged by addLineToCart.
     */
    private final List<GroupCartLine> ticketCart = new ArrayList<>();

    private static final long LOCK_POLL_MS = 5_000;

    private static final long LOCK_HEARTBEAT_MS = 30_000;
    /**
     * Handler on the main looper, so lockTicker and its callbacks run on the UI thread.
     */
    private final Handler lockHandler = new Handler(Looper.getMainLooper());

    /**
     * Never reset, so only the very first tick in terminal mode skips the heartbeat; later ticks
     * each send one.
     */
    private boolean firstLockTick = true;
    // Terminal mode keeps the session alive with heartbeats; conductor mode polls for a dispatcher lock.
    private final Runnable lockTicker = new Runnable() {
        @Override public void run() {
            if (terminalMode) {
                // The first run comes from onResume right after the session was set up in
                // onCreate, so no heartbeat is sent yet.
                if (!firstLockTick) sendTerminalHeartbeat();
                firstLockTick = false;
                lockHandler.postDelayed(this, LOCK_HEARTBEAT_MS);
            } else {
                // Conductor mode reschedules every 5 seconds whether or not the poll returned;
                // pollTerminalLock's sequence number drops outdated replies.
                pollTerminalLock();
                lockHandler.postDelayed(this, LOCK_POLL_MS);
            }
        }
    };
    /**
     * True while a terminal dispatcher holds the trip; the overlay is shown and the group Review
     * button is disabled.
     */
    private boolean terminalLocked = false;

    /**
     * Sequence for lock polls; any path that sets or clears the lock itself bumps it so an
     * in-flight poll reply cannot undo that.
     */
    private int lockPollSeq = 0;

    /**
     * Receives the PIN screen's result for Done Terminal Ticketing; only RESULT_OK finishes this
     * screen with RESULT_DONE and the trip token.
     */
    private final ActivityResultLauncher<Intent> terminalDoneLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK) return;
                setResult(RESULT_DONE,
                        new Intent().putExtra(EXTRA_TERMINAL_TRIP_TOKEN, terminalTripToken));
                finish();
            });

    /**
     * After a void succeeds, the pending and failed counts on the offline banner are recomputed.
     */
    private final ActivityResultLauncher<Intent> voidTicketLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() == RESULT_OK) updateOfflinePendingIndicator();
            });

    /**
     * Reads the location and amount returned by the dispatch form; a missing location or an amount
     * of zero or less is ignored and nothing is sent.
     */
    private final ActivityResultLauncher<Intent> dispatchLauncher =
            registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), result -> {
                if (result.getResultCode() != RESULT_OK || result.getData() == null) return;
                String location = result.getData().getStringExtra("location");
                double amount = result.getData().getDoubleExtra("amount", 0);
                if (location == null || amount <= 0) return;
                submitDispatch(location, amount);
            });

    /**
     * One line of the group cart: a passenger type on one route with its count and the unit fare
     * fixed when the line was first added.
     */
    private static final class GroupCartLine {
        final JSONObject passengerType;
        final JSONObject routeObj;
        final String originName;

        /**
         * Boarding type at the time the line was added, so a cart started at the terminal keeps
         * "Terminal" on those lines after the trip moves to Via Pick-up.
         */
        final String boardingTypeAtAdd;
        /**
         * Mutable so addLineToCart can add to it when the same type, route and boarding type is
         * added again.
         */
        int quantity;
        /**
         * Per-passenger fare computed when the line was created; merged additions keep this value.
         */
        final double unitFare;

        GroupCartLine(JSONObject passengerType, JSONObject routeObj, String originName,
                      String boardingTypeAtAdd, int quantity, double unitFare) {
            this.passengerType = passengerType;
            this.routeObj = routeObj;
            this.originName = originName;
            this.boardingTypeAtAdd = boardingTypeAtAdd;
            this.quantity = quantity;
            this.unitFare = unitFare;
        }
    }

    private View routeSection;
    private TextView pickupOriginLabel;
    private View pickupOriginTrackerWrap;
    private TextView currentOriginNameText;
    private MaterialButton originPrevButton;
    private MaterialButton originNextButton;
    private View destinationLabelPickup;

    private ScrollingCardPickerView destinationPicker;

    private TextView offlineBannerDetail;

    private View groupTicketCartBar;
    private TextView groupTicketCartSummaryText;
    private MaterialButton groupTicketCartReviewButton;
    private MaterialButton groupTicketCartClearButton;

    private View ticketingScrollContent;
    private View basicPickupSection;
    private LinearLayout basicPassengerTypeGrid;
    private TextView basicFareDisplay;
    private TextView basicErrorText;
    private MaterialButton basicPrintButton;
    private TextView basicQtyText;
    private TextView basicTotalText;

    private TextView basicOriginText;
    private MaterialButton basicOriginPrevButton, basicOriginNextButton;

    private View ticketingScrollView;

    private View basicFareSuggestionsScroll;
    private LinearLayout basicFareSuggestions;

    private TextView basicFareSuggestionsEmpty;

    private View ticketActionsRow;

    private MaterialButton terminalReceiptButton, endTripButton;
    /**
     * Builds the views, starts the page loader, then picks terminal mode when a trip JSON came in
     * the intent and conductor mode otherwise.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ticketing);
        bindViews();
        wireListeners();

        pageLoader = BrandLoaderView.attach(this,
                findViewById(R.id.ticketingHeader), "Loading trip…");
        pageLoader.setLoading(true);
        // Hides the loader after PAGE_LOAD_TIMEOUT_MS in case a load never returns, unless a busy
        // label is showing by then.
        pageLoader.postDelayed(() -> {
            if (busyLabel == null) pageLoader.setLoading(false);
        }, PAGE_LOAD_TIMEOUT_MS);

        String tripJson = getIntent().getStringExtra(EXTRA_TERMINAL_TRIP);
        if (tripJson != null) {
            // Bad JSON falls through to the same "Invalid Trip QR Code" exit as a trip with no
            // trip_token.
            try { terminalTrip = new JSONObject(tripJson); }
            catch (JSONException e) { terminalTrip = null; }
            if (terminalTrip == null
                    || terminalTrip.optString("trip_token", "").isEmpty()) {
                StatusBanner.makeText(this, "Invalid Trip QR Code. Please scan a valid trip QR code.", Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            // setupTerminalMode must run before applyActiveTrip, since applyActiveTrip and the
            // views it updates read terminalMode.
            setupTerminalMode();
            applyActiveTrip(terminalTrip);
            // A no-op listener is still registered so offlineModeListener is non-null in both
            // modes and onDestroy removes it the same way.
            offlineModeListener = online -> { };
            OfflineModeManager.addListener(offlineModeListener);
        } else {
            loadActiveTripThenMeta();

            // On every connectivity change the banner count is refreshed, and coming back online
            // starts OfflineSync, which refreshes the count again when it finishes.
            offlineModeListener = online -> {
                updateOfflinePendingIndicator();
                if (online) OfflineSync.run(this, this::updateOfflinePendingIndicator);
            };
            OfflineModeManager.addListener(offlineModeListener);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Removing before posting keeps a single ticker chain, even if onResume runs twice without
        // an onPause in between.
        lockHandler.removeCallbacks(lockTicker);
        lockHandler.post(lockTicker);
        // Terminal mode skips the conductor-only banner count, sync and basic-mode checks below.
        if (terminalMode) return;
        updateOfflinePendingIndicator();
        if (OfflineModeManager.isOnline()) {
            OfflineSync.run(this, this::updateOfflinePendingIndicator);
        }
        // Re-reads the Basic Via Pick-up setting, which may have changed while another screen was
        // in front.
        applyViaPickupMode();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops heartbeats and lock polls while the screen is not in front.
        lockHandler.removeCallbacks(lockTicker);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        lockHandler.removeCallbacks(lockTicker);
        // Removes the listener added in onCreate so OfflineModeManager no longer calls back into a
        // destroyed activity.
        if (offlineModeListener != null) {
            OfflineModeManager.removeListener(offlineModeListener);
        }
    }

    /**
     * Keeps the terminal session alive; skipped offline. Network failures (httpStatus 0) and other
     * errors are ignored, but a 401 or a trip-unavailable code ends this screen.
     */
    private void sendTerminalHeartbeat() {
        if (terminalTripToken == null || !OfflineModeManager.isOnline()) return;
        Map<String, String> body = new HashMap<>();
        body.put("action", "heartbeat");
        body.put("trip_token", terminalTripToken);
        ApiClient.post(this, "api/terminal/session.php", body, res -> {
            if (res.success || res.httpStatus == 0) return;
            if (res.httpStatus == 401 || isTripUnavailable(res)) {
                // A 401 gets a fixed sign-in message; the other cases pass on the server's own
                // message.
                finishTripUnavailable(res.httpStatus == 401
                        ? "Your session has ended. Please sign in again." : res.message);
            }
        });
    }

    /**
     * Asks the server whether a terminal dispatcher holds this trip, and notices when the trip has
     * been moved to On-Trip elsewhere.
     */
    private void pollTerminalLock() {
        if (!hasActiveTrip) return;
        if (!OfflineModeManager.isOnline()) {
            // Offline, the overlay is cleared and the sequence bumped so a reply already in flight
            // is discarded.
            lockPollSeq++;
            applyTerminalLock(null);
            return;
        }
        // Only a trip still at Departure can be locked, so other statuses clear the overlay
        // without a request.
        if (!"Departure".equals(tripStatus)) {
            applyTerminalLock(null);
            return;
        }
        // Captures this poll's number; the reply is used only if no newer poll or lock change
        // happened since.
        int seq = ++lockPollSeq;
        ApiClient.get(this, "api/trips/active.php", null, res -> {
            if (seq != lockPollSeq) return;
            // A failed poll leaves the current overlay as it is.
            if (!res.success || res.data == null) return;
            JSONObject trip = res.data.optJSONObject("trip");
            applyTerminalLock(trip != null ? trip.optJSONObject("terminal_lock") : null);

            // The server already shows On-Trip while this screen still thinks Departure: the trip
            // is cached and re-applied, which switches ticketing to Via Pick-up.
            if (trip != null && "Departure".equals(tripStatus)
                    && "OnTrip".equals(trip.optString("status"))) {
                OfflineMetaCache.saveActiveTrip(this, trip);
                StatusBanner.makeText(this,
                        "Terminal ticketing is done — now on Via Pick-up.", Toast.LENGTH_LONG).show();
                applyActiveTrip(trip);
            }
        });
    }

    /**
     * Shows or hides the dispatcher overlay from a terminal_lock object, where null means
     * unlocked; terminal mode has no overlay to show.
     */
    private void applyTerminalLock(JSONObject terminalLock) {
        if (terminalMode || terminalLockOverlay == null) return;
        terminalLocked = terminalLock != null;
        if (terminalLocked) {
            // An empty dispatcher name would leave two spaces in the title; the replace below
            // collapses them to one.
            String who = terminalLock.optString("dispatcher_name", "");
            terminalLockTitleText.setText(
                    ("TERMINAL DISPATCHER " + who + " IS PROCESSING YOUR TRIP")
                            .replace("  ", " ").toUpperCase(Locale.US));
        }
        terminalLockOverlay.setVisibility(terminalLocked ? View.VISIBLE : View.GONE);
        if (groupTicketCartReviewButton != null) {
            // A locked trip cannot submit the group ticket, but the cart itself is kept.
            groupTicketCartReviewButton.setEnabled(!terminalLocked);
        }
    }

    /**
     * Turns a 409 with code "terminal_session_active" into the lock overlay and returns true; any
     * other failure returns false so the caller shows its usual error.
     */
    private boolean handleTerminalLockRefusal(com.example.bits_conductor.api.ApiResult r) {
        if (r.httpStatus == 409 && r.data != null
                && "terminal_session_active".equals(r.data.optString("code"))) {
            JSONObject lock = new JSONObject();
            try { lock.put("dispatcher_name", r.data.optString("dispatcher_name", "")); }
            catch (JSONException ignored) {}
            // Bumping the sequence stops a poll reply already in flight from clearing the overlay
            // that is about to be shown.
            lockPollSeq++;
            applyTerminalLock(lock);
            return true;
        }
        return false;
    }

    /**
     * Copies the request body into an insertion-ordered map and adds live=1; the conductor online
     * sale paths send this copy, the terminal paths send the body without it.
     */
    private static Map<String, String> liveSale(Map<String, String> body) {
        Map<String, String> out = new java.util.LinkedHashMap<>(body);
        out.put("live", "1");
        return out;
    }

    /**
     * Shows counts of queued and failed uploads on the offline banner: tickets count for this trip
     * only, dispatches count in total. With 3 pending and 1 failed the label reads "· 3 · 1
     * failed" and the tag, shown when the banner is tapped, reads "3 pending · 1 failed".
     */
    private void updateOfflinePendingIndicator() {
        if (terminalMode || offlineBannerDetail == null || !hasActiveTrip) return;
        int pending = OfflineTicketStore.countPendingForTrip(this, tripId)
                + OfflineDispatchStore.countPending(this);
        int failed = OfflineTicketStore.countFailedForTrip(this, tripId)
                + OfflineDispatchStore.countFailed(this);
        // Nothing pending and nothing failed hides the detail text entirely.
        if (pending <= 0 && failed <= 0) {
            offlineBannerDetail.setVisibility(View.GONE);
            return;
        }
        StringBuilder tip = new StringBuilder();
        if (pending > 0) tip.append(pending).append(" pending");
        if (failed > 0) {
            if (tip.length() > 0) tip.append(" · ");
            tip.append(failed).append(" failed");
        }
        offlineBannerDetail.setTag(tip.toString());
        StringBuilder label = new StringBuilder("· ");
        if (pending > 0) label.append(pending);
        if (pending > 0 && failed > 0) label.append(" · ");
        if (failed > 0) label.append(failed).append(" failed");
        offlineBannerDetail.setText(label.toString());
        offlineBannerDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Switches the screen into terminal ticketing: opens a local session for the trip, hides the
     * conductor-only actions, shows the trip banner and blocks Back until Done Terminal Ticketing.
     */
    private void setupTerminalMode() {
        terminalMode = true;
        terminalTripToken = terminalTrip.optString("trip_token");

        // The session UUID keys every terminal sale recorded on this phone for the trip.
        terminalSessionUuid = TerminalOfflineStore.begin(this, TokenStore.getUserId(this),
                terminalTrip, TerminalDispatcherActivity.tripNumber(terminalTrip), false)
                .optString("session_uuid");

        // Uploads any terminal sessions or tickets saved offline earlier, when there is a
        // connection.
        if (OfflineModeManager.isOnline()) TerminalOfflineSyncer.sync(this, null);

        // Sets RESULT_OK with the token up front, so a finish() that happens without another
        // setResult still returns which trip this was.
        setResult(RESULT_OK, new Intent().putExtra(EXTRA_TERMINAL_TRIP_TOKEN, terminalTripToken));

        findViewById(R.id.backButton).setVisibility(View.INVISIBLE);

        // Back does nothing but show a reminder; the only way out is the Done button, the
        // trip-unavailable path or an invalid trip.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                StatusBanner.makeText(TicketingActivity.this,
                        "Finish this trip first — tap Done Terminal Ticketing.",
                        Toast.LENGTH_LONG).show();
            }
        });
        ((TextView) findViewById(R.id.ticketingTitleText)).setText("Terminal Ticketing");

        ((TextView) findViewById(R.id.offlineBannerLabel)).setText(offlineBannerText());
        findViewById(R.id.dispatchButton).setVisibility(View.GONE);
        ticketActionsRow.setVisibility(View.GONE);

        findViewById(R.id.moreButton).setVisibility(View.VISIBLE);

        findViewById(R.id.terminalTripBanner).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.terminalTripNumberText))
                .setText(TerminalDispatcherActivity.tripNumber(terminalTrip));
        ((TextView) findViewById(R.id.terminalTripRouteText))
                .setText(terminalTrip.optString("coverage_origin") + "  →  " +
                         terminalTrip.optString("coverage_destination"));
        String conductor = terminalTrip.optString("conductor_name", "");
        ((TextView) findViewById(R.id.terminalTripMetaText)).setText(
                "Bus " + terminalTrip.optString("bus_number", "—")
                        + (conductor.isEmpty() ? "" : "  ·  Conductor: " + conductor));

        // Done goes through onDoneTerminalTicketing, which refuses while the group cart has
        // passengers.
        findViewById(R.id.terminalDoneButton).setOnClickListener(v -> onDoneTerminalTicketing());
        findViewById(R.id.terminalVoidButton).setOnClickListener(v ->
                startActivity(TerminalVoidActivity.intent(this, terminalTripToken,
                        TerminalDispatcherActivity.tripNumber(terminalTrip))));
    }

    /**
     * Refuses to finish while the cart holds passengers not yet ticketed; otherwise the PIN screen
     * confirms and terminalDoneLauncher returns RESULT_DONE.
     */
    private void onDoneTerminalTicketing() {
        if (!ticketCart.isEmpty()) {
            startActivity(new TerminalNoticeActivity.Builder(this, "Done Terminal Ticketing")
                    .tone(2)
                    .headline("Group ticket not issued")
                    .message("Issue or clear the group ticket first — it has passengers that haven't been ticketed yet.")
                    .primary("OK")
                    .build());
            return;
        }
        terminalDoneLauncher.launch(
                TerminalPinActivity.doneIntent(this, terminalTrip,
                        TerminalDispatcherActivity.tripNumber(terminalTrip)));
    }

    /**
     * Returns RESULT_TRIP_UNAVAILABLE with the token and a message the caller can show, then
     * closes.
     */
    private void finishTripUnavailable(String message) {
        setResult(RESULT_TRIP_UNAVAILABLE,
                new Intent().putExtra(EXTRA_TERMINAL_TRIP_TOKEN, terminalTripToken)
                        .putExtra(EXTRA_RESULT_MESSAGE, message));
        finish();
    }

    /**
     * Server error codes meaning this trip can no longer take terminal tickets on this device; a
     * missing data object counts as none of them.
     */
    private static boolean isTripUnavailable(com.example.bits_conductor.api.ApiResult r) {
        String code = r.data != null ? r.data.optString("code", "") : "";
        return "trip_not_eligible".equals(code) || "trip_ended".equals(code)
                || "trip_busy".equals(code) || "not_found".equals(code)
                || "wrong_terminal".equals(code);
    }

    /**
     * Short banner label; the longer explanation comes from offlineBannerExplanation when the
     * banner is tapped.
     */
    @Override
    protected String offlineBannerText() {
        return OfflineModeManager.isManualOfflineMode() ? "OFFLINE MODE" : "OFFLINE";
    }

    @Override
    protected void onOfflineBannerChanged(boolean online) {
        // The header turns to the offline gradient while there is no connection.
        View header = findViewById(R.id.ticketingHeader);
        if (header != null) {
            header.setBackgroundResource(online
                    ? R.drawable.gradient_header
                    : R.drawable.gradient_header_offline);
        }
    }

    /**
     * Terminal mode has its own wording; conductor mode uses the base class's banner text, since
     * this class replaced offlineBannerText with the short label.
     */
    private String offlineBannerExplanation() {
        return terminalMode
                ? "OFFLINE — tickets are saved on this phone and sync once the connection is back."
                : super.offlineBannerText();
    }

    @Override
    protected String offlineToastText() {
        return terminalMode
                ? "You're offline — tickets are saved on this phone and sync later."
                : super.offlineToastText();
    }

    /**
     * Looks up every view field and wires the controls that do not depend on trip data; the basic
     * keypad setup at the end needs those fields already assigned.
     */
    private void bindViews() {
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        ticketingScrollView = findViewById(R.id.ticketingScrollView);
        ticketingScrollContent = findViewById(R.id.ticketingScrollContent);
        ticketActionsRow = findViewById(R.id.ticketActionsRow);
        terminalReceiptButton = findViewById(R.id.terminalReceiptButton);
        endTripButton = findViewById(R.id.endTripButton);
        routeSection = findViewById(R.id.routeSection);
        pickupOriginLabel = findViewById(R.id.pickupOriginLabel);
        pickupOriginTrackerWrap = findViewById(R.id.pickupOriginTrackerWrap);
        currentOriginNameText = findViewById(R.id.currentOriginNameText);
        originPrevButton = findViewById(R.id.originPrevButton);
        originNextButton = findViewById(R.id.originNextButton);
        destinationLabelPickup = findViewById(R.id.destinationLabelPickup);
        destinationPicker = findViewById(R.id.destinationPicker);
        offlineBannerDetail = findViewById(R.id.offlineBannerDetail);
        // Tapping the banner shows the explanation plus, when the detail text is visible, the
        // pending and failed counts kept in its tag.
        findViewById(R.id.offlineBanner).setOnClickListener(v -> {
            String detail = offlineBannerDetail.getVisibility() == View.VISIBLE
                    ? "\n\nThis trip: " + offlineBannerDetail.getTag() + "." : "";
            StatusBanner.makeText(this, offlineBannerExplanation() + detail,
                    Toast.LENGTH_LONG).show();
        });
        groupTicketCartBar = findViewById(R.id.groupTicketCartBar);
        groupTicketCartSummaryText = findViewById(R.id.groupTicketCartSummaryText);
        groupTicketCartReviewButton = findViewById(R.id.groupTicketCartReviewButton);
        groupTicketCartClearButton = findViewById(R.id.groupTicketCartClearButton);
        terminalLockOverlay = findViewById(R.id.terminalLockOverlay);
        terminalLockTitleText = findViewById(R.id.terminalLockTitleText);

        basicPickupSection = findViewById(R.id.basicPickupSection);
        basicPassengerTypeGrid = findViewById(R.id.basicPassengerTypeGrid);
        basicFareDisplay = findViewById(R.id.basicFareDisplay);
        basicErrorText = findViewById(R.id.basicErrorText);
        basicPrintButton = findViewById(R.id.basicPrintButton);
        basicQtyText = findViewById(R.id.basicQtyText);
        basicTotalText = findViewById(R.id.basicTotalText);
        basicOriginText = findViewById(R.id.basicOriginText);
        basicOriginPrevButton = findViewById(R.id.basicOriginPrevButton);
        basicOriginNextButton = findViewById(R.id.basicOriginNextButton);
        basicFareSuggestionsScroll = findViewById(R.id.basicFareSuggestionsScroll);
        basicFareSuggestions = findViewById(R.id.basicFareSuggestions);
        basicFareSuggestionsEmpty = findViewById(R.id.basicFareSuggestionsEmpty);
        // These three read the basic fields found just above, so they must stay after those
        // lookups.
        bindBasicPickupKeypad();
        bindBasicSuggestionPaging();
        layoutBasicPickupPanel();

        // Each destination tap opens the issue sheet for that route from the current stop.
        destinationPicker.setOnPickListener((item, position) -> openTicketDialog(item));

        findViewById(R.id.moreButton).setOnClickListener(this::showMoreMenu);
        // Hidden in conductor mode; setupTerminalMode shows it.
        findViewById(R.id.moreButton).setVisibility(View.GONE);
        com.example.bits_conductor.ui.common.ConnectionChip.bind(this,
                findViewById(R.id.connectionChip));

        findViewById(R.id.dispatchButton).setOnClickListener(v -> showDispatchDialog());
        findViewById(R.id.voidTicketButton).setOnClickListener(v -> openVoidTicket());
        findViewById(R.id.calculatorBarButton)
                .setOnClickListener(v -> CalculatorDialog.show(this));
        CalculatorDialog.prewarm(this);

        groupTicketCartReviewButton.setOnClickListener(v -> showGroupReviewDialog());
        groupTicketCartClearButton.setOnClickListener(v -> confirmClearCart());
    }

    /**
     * Overflow menu with a single Calculator item, id 1.
     */
    private void showMoreMenu(View anchor) {
        PopupMenu popup = new PopupMenu(this, anchor);
        popup.getMenu().add(0, 1, 0, "Calculator");
        popup.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == 1) CalculatorDialog.show(this);
            return true;
        });
        popup.show();
    }

    /**
     * Conductor-mode void screen for the current trip; the launcher refreshes the banner count
     * when it returns RESULT_OK.
     */
    private void openVoidTicket() {
        if (!hasActiveTrip) return;
        voidTicketLauncher.launch(TerminalVoidActivity.conductorIntent(this, tripId));
    }

    private void wireListeners() {
        originPrevButton.setOnClickListener(v -> moveOrigin(-1));
        originNextButton.setOnClickListener(v -> moveOrigin(1));

        currentOriginNameText.setOnClickListener(v -> showOriginPicker());

        terminalReceiptButton.setOnClickListener(v -> printTerminalReceipt());

        // Ending the trip runs EndTripCheck first and opens the remittance screen in end-trip mode
        // only when that check calls back.
        endTripButton.setOnClickListener(v -> EndTripCheck.show(this, tripId, () -> {
            Intent i = new Intent(this, RemittanceActivity.class);
            i.putExtra("extra_trip_id", tripId);
            i.putExtra("extra_mode_end_trip", true);
            startActivity(i);
        }));
    }

    /**
     * Finds the conductor's active trip: offline or on a network failure it falls back to the
     * phone's caches; a locked account or no trip at all closes the screen.
     */
    private void loadActiveTripThenMeta() {
        if (!OfflineModeManager.isOnline()) {
            loadActiveTripFromCache();
            return;
        }
        ApiClient.get(this, "api/trips/active.php", null, res -> {
            if (res.httpStatus == 0) {
                loadActiveTripFromCache();
                return;
            }
            // 423 means the account is locked; the server message is shown if there is one.
            if (res.httpStatus == 423) {
                StatusBanner.makeText(this, res.message != null && !res.message.isEmpty() ? res.message : "Your account is locked.",
                        Toast.LENGTH_LONG).show();
                finish();
                return;
            }
            if (res.success && res.data != null && !res.data.isNull("trip")) {
                JSONObject server = res.data.optJSONObject("trip");
                // PendingTripStore.preferLocal may swap in the phone's pending copy; the cache
                // then stores whichever trip wins.
                JSONObject trip = PendingTripStore.preferLocal(this, server);
                OfflineMetaCache.saveActiveTrip(this, trip);
                applyActiveTrip(trip);

                // The lock state comes with this response, so any in-flight poll reply is made
                // stale before applying it.
                lockPollSeq++;
                applyTerminalLock(server != null ? server.optJSONObject("terminal_lock") : null);
                return;
            }
            // With no server trip (or a failed request), a pending trip started on this phone for
            // the logged-in bus is still used.
            JSONObject pending = PendingTripStore.read(this);
            if (pending != null && PendingTripStore.belongsToLoginBus(this, pending)) {
                applyActiveTrip(pending);
                return;
            }
            // Only a successful response that says trip is null clears the cached trip; other
            // errors leave the cache alone.
            if (res.success && res.data != null && res.data.isNull("trip")) {
                OfflineMetaCache.clearActiveTrip(this);
            }
            StatusBanner.makeText(this, "Start a trip before issuing tickets.", Toast.LENGTH_SHORT).show();
            finish();
        });
    }

    /**
     * Prefers the pending trip, then the cached active trip; a trip from another bus is cleared
     * from both stores and treated as none.
     */
    private void loadActiveTripFromCache() {
        JSONObject trip = PendingTripStore.read(this);
        if (trip == null) trip = OfflineMetaCache.readActiveTrip(this);
        if (trip != null && !PendingTripStore.belongsToLoginBus(this, trip)) {
            PendingTripStore.clear(this);
            OfflineMetaCache.clearActiveTrip(this);
            trip = null;
        }
        if (trip == null) {
            StatusBanner.makeText(this, "You're offline and this trip hasn't been loaded before — reconnect once first.", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        applyActiveTrip(trip);
    }

    /**
     * Stores the trip fields, sets boarding type from the status, then starts the passenger-type
     * and stop/fare loads, which run independently.
     */
    private void applyActiveTrip(JSONObject trip) {

        // In conductor mode, a pending trip already marked as ended closes the screen instead of
        // applying it.
        if (!terminalMode && PendingTripStore.isPendingEnd(PendingTripStore.read(this))) {
            StatusBanner.makeText(this, "This trip has ended.", Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        tripId = trip.optInt("id");
        activeTrip = trip;
        hasActiveTrip = true;
        busNumber = trip.optString("bus_number", "");
        coverageOrigin = trip.optString("coverage_origin", "");
        coverageDestination = trip.optString("coverage_destination", "");
        String origin = trip.optString("origin", "");
        // Starts from the coverage origin; applyTerminalsData may replace it with the terminal's
        // default route origin.
        terminalStop = coverageOrigin;
        tripStatus = trip.optString("status", "");
        // A trip started in VIA_PICKUP mode is treated as On-Trip even while the server still
        // reports Departure.
        if (!terminalMode
                && "Departure".equals(tripStatus)
                && "VIA_PICKUP".equals(PendingTripStore.tripMode(trip))) {
            tripStatus = "OnTrip";
        }
        // OnTrip sells Via Pick-up and Departure sells at the terminal; any other status leaves
        // boardingType unchanged.
        if ("OnTrip".equals(tripStatus)) {
            setBoardingType("Pickup");
        } else if ("Departure".equals(tripStatus)) {
            setBoardingType("Terminal");
        }
        loadPassengerTypes();
        resolveTerminalStopThenLoadRoutes(origin);
        updateOfflinePendingIndicator();
    }

    /**
     * Loads passenger types from the server, saving them to the cache, or from the cache when
     * offline or unreachable; other server errors leave the current list as is.
     */
    private void loadPassengerTypes() {
        if (!OfflineModeManager.isOnline()) {
            applyPassengerTypes(OfflineMetaCache.readPassengerTypes(this));
            return;
        }
        ApiClient.get(this, "api/meta/passengerTypes.php", null, res -> {
            if (res.success && res.data != null) {
                JSONArray arr = res.data.optJSONArray("passenger_types");
                if (arr != null) OfflineMetaCache.savePassengerTypes(this, arr);
                applyPassengerTypes(arr);
            } else if (res.httpStatus == 0) {
                applyPassengerTypes(OfflineMetaCache.readPassengerTypes(this));
            }
        });
    }

    /**
     * Replaces the type list, skipping non-object entries, and selects the first type with a
     * route-based fare.
     */
    private void applyPassengerTypes(JSONArray arr) {
        passengerTypes.clear();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null) passengerTypes.add(o);
            }
        }
        selectedPassengerTypeIndex = 0;
        for (int i = 0; i < passengerTypes.size(); i++) {
            if (!"Manual Amount".equals(passengerTypes.get(i).optString("fare_mode"))) {
                selectedPassengerTypeIndex = i;
                break;
            }
        }
        // Called even when the list is empty; onPassengerTypeChanged then returns without changes.
        onPassengerTypeChanged();
    }

    /**
     * Finds the trip's terminal among all terminals, by the trip's origin name, before loading
     * route stops, so terminalStop is settled when the stop list is built.
     */
    private void resolveTerminalStopThenLoadRoutes(String operationalOriginName) {
        if (!OfflineModeManager.isOnline()) {
            applyTerminalsData(OfflineMetaCache.readTerminals(this), operationalOriginName);
            loadRouteStopsThenFares();
            return;
        }
        ApiClient.get(this, "api/meta/terminals.php", null, res -> {
            JSONArray arr = null;
            // A non-network error leaves arr null, so terminalStop and terminalBoardingMode keep
            // their defaults and routes still load.
            if (res.success && res.data != null) {
                arr = res.data.optJSONArray("terminals");
                if (arr != null) OfflineMetaCache.saveTerminals(this, arr);
            } else if (res.httpStatus == 0) {
                arr = OfflineMetaCache.readTerminals(this);
            }
            applyTerminalsData(arr, operationalOriginName);
            loadRouteStopsThenFares();
        });
    }

    /**
     * The first terminal named like the trip's origin supplies the default route origin (if
     * non-empty) and the boarding mode; with no match, "Both" and coverageOrigin stay.
     */
    private void applyTerminalsData(JSONArray arr, String operationalOriginName) {
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject o = arr.optJSONObject(i);
                if (o != null && operationalOriginName.equals(o.optString("name"))) {
                    String def = o.optString("default_route_origin", "");
                    if (!def.isEmpty()) terminalStop = def;
                    terminalBoardingMode = o.optString("boarding_mode", "Both");
                    break;
                }
            }
        }
        updateTicketActionButtons();
    }

    /**
     * Conductor mode only: the Terminal Receipt button shows at Departure unless the terminal is
     * pick-up-only, and End Trip shows once On-Trip.
     */
    private void updateTicketActionButtons() {
        if (!hasActiveTrip || terminalMode) {
            ticketActionsRow.setVisibility(View.GONE);
            return;
        }
        boolean showTerminalReceipt = "Departure".equals(tripStatus)
                && !"Pickup".equals(terminalBoardingMode);
        boolean onTrip = "OnTrip".equals(tripStatus);
        terminalReceiptButton.setVisibility(showTerminalReceipt ? View.VISIBLE : View.GONE);
        endTripButton.setVisibility(onTrip ? View.VISIBLE : View.GONE);
        ticketActionsRow.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the route's stop list, then, online, fetches fares for every stop in the background so
     * they are cached for offline use.
     */
    private void loadRouteStopsThenFares() {
        if (!OfflineModeManager.isOnline()) {
            applyRouteStops(OfflineMetaCache.readRouteStops(this));
            return;
        }
        ApiClient.get(this, "api/meta/routeStops.php", null, res -> {
            JSONArray stops = null;
            if (res.success && res.data != null) {
                stops = res.data.optJSONArray("stops");
                if (stops != null) OfflineMetaCache.saveRouteStops(this, stops);
            } else if (res.httpStatus == 0) {
                stops = OfflineMetaCache.readRouteStops(this);
            }
            applyRouteStops(stops);
            // Prefetch starts after applyRouteStops, so it walks the freshly built orderedOrigins.
            if (OfflineModeManager.isOnline()) prefetchAllRouteFares();
        });
    }

    /**
     * Builds orderedOrigins from the stop list, decides the direction, restores the saved stop and
     * gives the picker each stop's number in travel order.
     */
    private void applyRouteStops(JSONArray stops) {
        List<String> routeStops = new ArrayList<>();
        if (stops != null) {
            for (int i = 0; i < stops.length(); i++) {
                String s = stops.optString(i, null);
                if (s != null) routeStops.add(s);
            }
        }

        int idxOrigin = routeStops.indexOf(coverageOrigin);
        int idxDest   = routeStops.indexOf(coverageDestination);
        // With stops [A, B, C, D], a trip from C to A gives indices 2 and 0, so the trip runs
        // backward; if either end is missing the direction defaults to forward.
        tripDirectionForward = (idxOrigin < 0 || idxDest < 0) || (idxDest >= idxOrigin);

        orderedOrigins.clear();
        // subList's end is exclusive, hence hi + 1; the C-to-A example gives [A, B, C] in list
        // order.
        if (idxOrigin >= 0 && idxDest >= 0) {
            int lo = Math.min(idxOrigin, idxDest);
            int hi = Math.max(idxOrigin, idxDest);
            orderedOrigins.addAll(routeStops.subList(lo, hi + 1));
        } else {
            orderedOrigins.addAll(routeStops);
        }

        currentOriginIndex = orderedOrigins.indexOf(terminalStop);
        // A terminal stop not on the route starts at the first listed stop; no stops at all gives
        // -1.
        if (currentOriginIndex < 0) currentOriginIndex = orderedOrigins.isEmpty() ? -1 : 0;
        // A reopened screen comes back to the stop saved for this trip (TripProgressStore).
        int savedStop = orderedOrigins.indexOf(TripProgressStore.read(this, tripId));
        if (savedStop >= 0) currentOriginIndex = savedStop;

        // Numbers are 1-based travel positions; in the backward [A, B, C] example C is 1, B is 2
        // and A is 3.
        Map<String, Integer> stopNumbers = new HashMap<>();
        for (int i = 0; i < orderedOrigins.size(); i++) {
            stopNumbers.put(orderedOrigins.get(i), travelPosition(orderedOrigins.get(i)) + 1);
        }
        destinationPicker.setStopNumbers(stopNumbers);

        updateOriginProgress();
    }

    /**
     * Fetches fares for one stop and, success or failure, moves on to the next, so requests go one
     * at a time until the list ends or the phone goes offline.
     */
    private void prefetchRouteFaresFrom(int i) {
        if (i >= orderedOrigins.size() || !OfflineModeManager.isOnline()) return;
        String origin = orderedOrigins.get(i);
        Map<String, String> params = new HashMap<>();
        params.put("origin", origin);
        ApiClient.get(this, "api/meta/faresByOrigin.php", params, r -> {
            if (r.success && r.data != null) {
                JSONArray arr = r.data.optJSONArray("fares");
                if (arr != null) OfflineMetaCache.saveFaresForOrigin(this, origin, arr);
            }
            prefetchRouteFaresFrom(i + 1);
        });
    }

    private void prefetchAllRouteFares() {
        prefetchRouteFaresFrom(0);
    }

    /**
     * A manual-amount type has no route, so the route section is hidden; the basic panel is
     * re-checked either way.
     */
    private void onPassengerTypeChanged() {
        if (passengerTypes.isEmpty()
                || selectedPassengerTypeIndex >= passengerTypes.size()) return;
        boolean manual = isManualFareMode();
        routeSection.setVisibility(manual ? View.GONE : View.VISIBLE);

        applyViaPickupMode();
    }

    /**
     * False when there is no valid selected type.
     */
    private boolean isManualFareMode() {
        if (passengerTypes.isEmpty()
                || selectedPassengerTypeIndex >= passengerTypes.size()) return false;
        return "Manual Amount".equals(passengerTypes.get(selectedPassengerTypeIndex)
                .optString("fare_mode"));
    }

    /**
     * Colors a Cash/QR toggle: the active one filled with the accent, the other transparent with
     * accent text.
     */
    private void stylePayButton(MaterialButton btn, boolean active) {
        btn.setBackgroundTintList(ColorStateList.valueOf(getColor(
                active ? R.color.bits_accent : android.R.color.transparent)));
        btn.setTextColor(getColor(
                active ? R.color.bits_on_accent : R.color.bits_accent_text));
    }

    /**
     * Every boarding change re-checks whether the basic keypad panel should be showing.
     */
    private void setBoardingType(String type) {
        boardingType = type;
        applyViaPickupMode();
    }

    /**
     * Shows the basic keypad instead of the normal screen when the conductor is on an On-Trip
     * pick-up trip and the setting is on; leaving the mode clears any half-keyed entry.
     */
    private void applyViaPickupMode() {
        if (basicPickupSection == null) return;
        boolean entering = !terminalMode && hasActiveTrip
                && "OnTrip".equals(tripStatus) && "Pickup".equals(boardingType)
                && TicketingSettingsStore.isBasicViaPickupMode(this);
        // changed is true only on the transition in or out, so repeated calls while in the mode
        // keep the keyed digits.
        boolean changed = entering != basicModeActive;
        basicModeActive = entering;
        if (entering) {
            ticketingScrollView.setVisibility(View.GONE);
            basicPickupSection.setVisibility(View.VISIBLE);
            // The grid is rebuilt on entry and whenever the number of passenger types has changed
            // since the last render.
            if (changed || basicRenderedTypeCount != passengerTypes.size()) {
                basicTypeIndex = defaultBasicTypeIndex();
                renderBasicPassengerTypes();
            }
            // Fresh fares are fetched once per entry, for the fare check in basicFareProblem.
            if (changed) refreshConductorFares();
            renderBasicFare();
        } else {
            basicPickupSection.setVisibility(View.GONE);
            if (changed) {
                ticketingScrollView.setVisibility(View.VISIBLE);
                resetBasicEntry();
            }
        }
    }

    /**
     * In landscape the info pane and keypad sit side by side with equal weight and a 16dp gap;
     * portrait keeps the layout file's arrangement.
     */
    private void layoutBasicPickupPanel() {
        LinearLayout pickup = (LinearLayout) basicPickupSection;
        View pane = findViewById(R.id.basicInfoPane);
        View keypad = findViewById(R.id.basicKeypad);
        boolean landscape = getResources().getConfiguration().orientation
                == Configuration.ORIENTATION_LANDSCAPE;
        if (landscape) {
            pickup.setOrientation(LinearLayout.HORIZONTAL);
            int gap = (int) (16 * getResources().getDisplayMetrics().density);
            LinearLayout.LayoutParams paneLp = new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            paneLp.setMarginEnd(gap);
            paneLp.gravity = Gravity.CENTER_VERTICAL;
            pane.setLayoutParams(paneLp);
            keypad.setLayoutParams(new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        }
    }

    /**
     * Clamps the dialog's selected type into range; 0 for an empty list.
     */
    private int defaultBasicTypeIndex() {
        if (passengerTypes.isEmpty()) return 0;
        return Math.min(selectedPassengerTypeIndex, passengerTypes.size() - 1);
    }

    /**
     * Rebuilds the basic passenger-type grid three buttons per row, checking basicTypeIndex, and
     * records how many types it drew.
     */
    private void renderBasicPassengerTypes() {
        android.content.res.Resources res = getResources();
        float d = res.getDisplayMetrics().density;
        int h = res.getDimensionPixelSize(R.dimen.basic_type_button_height);
        int inset = (int) (3 * d);
        basicPassengerTypeGrid.removeAllViews();
        List<MaterialButton> buttons = new ArrayList<>();
        LinearLayout row = null;
        for (int i = 0; i < passengerTypes.size(); i++) {
            // Each index divisible by 3 starts a new row, so types 0–2 share the first row, 3–5
            // the second, and so on.
            if (i % 3 == 0) {
                row = new LinearLayout(this);
                row.setOrientation(LinearLayout.HORIZONTAL);
                basicPassengerTypeGrid.addView(row);
            }
            MaterialButton b = new MaterialButton(this);
            b.setText(passengerTypes.get(i).optString("name"));
            b.setAllCaps(false);
            b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            b.setTypeface(b.getTypeface(), android.graphics.Typeface.BOLD);
            b.setMaxLines(1);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setInsetTop(0);

            b.setInsetBottom(0);

            b.setMinWidth(0);

            b.setMinHeight(0);
            int pad = (int) (6 * d);
            b.setPadding(pad, 0, pad, 0);
            b.setElevation(0f);
            b.setCornerRadius((int) (12 * d));
            b.setCheckable(true);
            b.setBackgroundTintList(res.getColorStateList(R.color.chip_bg_selector, getTheme()));
            b.setStrokeColor(res.getColorStateList(R.color.chip_stroke_selector, getTheme()));
            b.setStrokeWidth((int) (1.5f * d));
            b.setTextColor(res.getColorStateList(R.color.chip_text_selector, getTheme()));
            b.setRippleColor(res.getColorStateList(R.color.chip_bg_selector, getTheme()));

            b.setStateListAnimator(android.animation.AnimatorInflater.loadStateListAnimator(
                    this, R.animator.touch_press_scale));
            b.setChecked(i == basicTypeIndex);
            LinearLayout.LayoutParams lp =
                    new LinearLayout.LayoutParams(0, h, 1f);
            lp.setMargins(inset, inset, inset, inset);
            row.addView(b, lp);
            buttons.add(b);
            final int idx = i;
            // Picking another type clears the keyed fare and the chosen destination, since fares
            // differ by type.
            b.setOnClickListener(v -> {
                basicTypeIndex = idx;
                for (int j = 0; j < buttons.size(); j++) {
                    buttons.get(j).setChecked(j == idx);
                }
                basicErrorText.setVisibility(View.GONE);
                basicFareDigits.setLength(0);
                basicDestination = null;
                renderBasicFare();
            });
        }

        // Pads the last row with empty cells so its buttons keep the same width: 7 types leave 1
        // in the last row and add 2 fillers; a full last row (remainder 0) adds none.
        if (row != null) {
            int rem = passengerTypes.size() % 3;
            for (int i = rem; i != 0 && i < 3; i++) {
                LinearLayout.LayoutParams lp =
                        new LinearLayout.LayoutParams(0, h, 1f);
                lp.setMargins(inset, inset, inset, inset);
                row.addView(new View(this), lp);
            }
        }
        basicRenderedTypeCount = passengerTypes.size();
    }

    /**
     * Refreshes the cached conductor fare matrix in the background; offline it does nothing.
     */
    private void refreshConductorFares() {
        if (!OfflineModeManager.isOnline()) return;
        ApiClient.get(this, "api/meta/conductorFares.php", null, res -> {
            if (res.success && res.data != null) {
                OfflineMetaCache.saveConductorFares(this, res.data.optJSONArray("fares"));
            }
        });
    }

    /**
     * Returns null when the keyed whole amount is a valid fare for the type, otherwise a message
     * for the conductor. A manual type with articles must match one of them, a manual type without
     * articles accepts any amount, and a route type must match a row of the cached fare matrix
     * after that type's discount.
     */
    private String basicFareProblem(int typeIndex, int amount) {
        JSONObject type = passengerTypes.get(typeIndex);
        String name = type.optString("name");
        String price = Formats.currency(amount);
        boolean manual = "Manual Amount".equals(type.optString("fare_mode"));
        if (manual) {
            JSONArray arts = type.optJSONArray("articles");
            if (arts == null || arts.length() == 0) return null;
            for (int i = 0; i < arts.length(); i++) {
                JSONObject a = arts.optJSONObject(i);
                // Article amounts are rounded to whole units as the chips offer them.
                if (a != null && Math.round(a.optDouble("amount", -1)) == amount) return null;
            }
            return price + " is not one of the " + name + " amounts.";
        }
        JSONArray cache = OfflineMetaCache.readConductorFares(this);
        // With no cached matrix the sale is refused, and a refresh is started so a later try can
        // pass.
        if (cache == null) {
            refreshConductorFares();
            return OfflineModeManager.isOnline()
                    ? "Your fare matrix is still loading — try again in a moment."
                    : "Your fare matrix hasn't been loaded on this device yet — connect to the internet once, then try again.";
        }
        for (int i = 0; i < cache.length(); i++) {
            JSONObject f = cache.optJSONObject(i);
            // Each matrix row is priced with the selected type's discount, so a discounted type
            // only matches its discounted fares, rounded to whole units as the chips offer them.
            if (f != null && Math.round(computeUnitFareFor(f, typeIndex)) == amount) {
                return null;
            }
        }
        return price + " is not a " + name + " fare in your assigned fare matrix.";
    }

    /**
     * Wires every single-digit button in the keypad's rows to onBasicDigit by its label, skipping
     * the print key, then the quantity, stop and backspace controls.
     */
    private void bindBasicPickupKeypad() {
        ViewGroup keypad = findViewById(R.id.basicKeypad);
        for (int r = 0; r < keypad.getChildCount(); r++) {
            View child = keypad.getChildAt(r);
            if (!(child instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) child;
            for (int c = 0; c < row.getChildCount(); c++) {
                View key = row.getChildAt(c);
                if (!(key instanceof MaterialButton)
                        || key.getId() == R.id.basicPrintButton) continue;
                String label = ((MaterialButton) key).getText().toString();
                if (label.length() == 1 && Character.isDigit(label.charAt(0))) {
                    final char digit = label.charAt(0);
                    key.setOnClickListener(v -> onBasicDigit(digit));
                }
            }
        }
        basicPrintButton.setOnClickListener(v -> printBasicPickupTicket());
        findViewById(R.id.basicQtyMinusButton).setOnClickListener(v -> changeBasicQuantity(-1));
        findViewById(R.id.basicQtyPlusButton).setOnClickListener(v -> changeBasicQuantity(+1));

        basicOriginPrevButton.setOnClickListener(v -> moveOrigin(-1));
        basicOriginNextButton.setOnClickListener(v -> moveOrigin(+1));
        basicOriginText.setOnClickListener(v -> showOriginPicker());

        View backspace = findViewById(R.id.basicFareBackspaceButton);
        backspace.setOnClickListener(v -> {
            // Backspace removes one digit; the destination is cleared since the amount changed.
            if (basicPrinting || basicFareDigits.length() == 0) return;
            basicFareDigits.setLength(basicFareDigits.length() - 1);
            basicDestination = null;
            basicErrorText.setVisibility(View.GONE);
            renderBasicFare();
        });
        // A long press on backspace clears the whole amount.
        backspace.setOnLongClickListener(v -> {
            if (basicPrinting) return true;
            basicFareDigits.setLength(0);
            basicDestination = null;
            basicErrorText.setVisibility(View.GONE);
            renderBasicFare();
            return true;
        });
    }

    /**
     * Appends a keyed digit; a leading zero is ignored, and a fifth digit is refused with an
     * error.
     */
    private void onBasicDigit(char digit) {
        if (basicPrinting) return;
        if (basicFareDigits.length() == 0 && digit == '0') return;
        if (basicFareDigits.length() >= BASIC_FARE_MAX_DIGITS) {

            // Four digits means at most 9999.
            showBasicError("The fare can't be more than "
                    + Formats.currency(9999) + ".");
            return;
        }
        basicFareDigits.append(digit);
        basicDestination = null;
        basicErrorText.setVisibility(View.GONE);
        renderBasicFare();
    }

    /**
     * Empty input reads as 0; at most four digits, so parseInt stays within int range.
     */
    private int basicFareValue() {
        return basicFareDigits.length() == 0
                ? 0
                : Integer.parseInt(basicFareDigits.toString());
    }

    /**
     * Keeps the count between 1 and 50; a tap at either end redraws nothing.
     */
    private void changeBasicQuantity(int delta) {
        if (basicPrinting) return;
        int next = Math.max(1, Math.min(BASIC_MAX_QUANTITY, basicQuantity + delta));
        if (next == basicQuantity) return;
        basicQuantity = next;
        basicErrorText.setVisibility(View.GONE);
        renderBasicFare();
    }

    /**
     * Shows the unit fare and count; from 2 passengers up a total line appears, for example 3 × 15
     * = 45.
     */
    private void renderBasicFare() {
        int fare = basicFareValue();
        basicFareDisplay.setText(Formats.currency(fare));
        basicQtyText.setText(String.valueOf(basicQuantity));
        if (basicQuantity > 1) {
            basicTotalText.setText(basicQuantity + " × " + Formats.currency(fare)
                    + " = " + Formats.currency(fare * basicQuantity));
            basicTotalText.setVisibility(View.VISIBLE);
        } else {
            basicTotalText.setVisibility(View.GONE);
        }

        renderBasicFareSuggestions();
    }

    /**
     * Builds paged chips of fares for the basic type: article amounts for a manual type, or this
     * stop's destinations priced for the type, keeping only those whose whole amount starts with
     * the keyed digits.
     */
    private void renderBasicFareSuggestions() {
        if (basicFareSuggestions == null || !basicModeActive) return;
        basicFareSuggestions.removeAllViews();
        if (passengerTypes.isEmpty() || basicTypeIndex < 0
                || basicTypeIndex >= passengerTypes.size()) {
            showBasicSuggestionsEmpty("Select a passenger type.");
            return;
        }

        // Each entry is {Long amount, String label}; amounts are rounded to whole units and zero
        // or less is left out.
        List<Object[]> matches = new ArrayList<>();
        JSONObject type = passengerTypes.get(basicTypeIndex);
        boolean manual = "Manual Amount".equals(type.optString("fare_mode"));
        if (manual) {
            JSONArray arts = type.optJSONArray("articles");
            if (arts != null) {
                for (int i = 0; i < arts.length(); i++) {
                    JSONObject a = arts.optJSONObject(i);
                    if (a == null) continue;
                    long p = Math.round(a.optDouble("amount", 0));
                    if (p > 0) matches.add(new Object[]{p,
                            a.optString("label", type.optString("name"))});
                }
            }
        } else if (currentDestinationRoutes != null) {
            for (JSONObject r : currentDestinationRoutes) {
                long p = Math.round(computeUnitFareFor(r, basicTypeIndex));
                if (p > 0) matches.add(new Object[]{p, r.optString("destination")});
            }
        }
        if (matches.isEmpty()) {
            showBasicSuggestionsEmpty(manual
                    ? "Key in the " + type.optString("name") + " amount."
                    : "No fares loaded for this stop yet — key the fare in.");
            return;
        }

        String entered = basicFareDigits.toString();
        int selected = basicFareValue();
        android.content.res.Resources res = getResources();
        float d = res.getDisplayMetrics().density;
        int h = res.getDimensionPixelSize(R.dimen.basic_suggestion_height);
        int inset = (int) (3 * d);
        List<MaterialButton> chips = new ArrayList<>();
        for (Object[] m : matches) {
            long amt = (long) m[0];
            String dest = (String) m[1];
            // Prefix filter on the digits: "1" keeps 12, 15 and 100 but drops 20; with nothing
            // keyed every chip stays.
            if (!String.valueOf(amt).startsWith(entered)) continue;
            MaterialButton b = new MaterialButton(this);
            android.text.SpannableStringBuilder lbl = new android.text.SpannableStringBuilder();
            String fare = "₱" + amt;
            lbl.append(fare);
            lbl.setSpan(new android.text.style.StyleSpan(android.graphics.Typeface.BOLD),
                    0, fare.length(), 0);
            lbl.setSpan(new android.text.style.AbsoluteSizeSpan(
                            res.getDimensionPixelSize(R.dimen.basic_suggestion_fare_text_size)),
                    0, fare.length(), 0);

            lbl.setSpan(new android.text.style.ForegroundColorSpan(getColor(R.color.bits_success)),
                    0, fare.length(), 0);
            int destStart = lbl.length() + 1;
            lbl.append('\n').append(dest);
            lbl.setSpan(new android.text.style.AbsoluteSizeSpan(
                            res.getDimensionPixelSize(R.dimen.basic_suggestion_dest_text_size)),
                    destStart, lbl.length(), 0);
            b.setText(lbl);
            b.setAllCaps(false);
            b.setMaxLines(2);
            b.setEllipsize(TextUtils.TruncateAt.END);
            b.setLineSpacing(0f, 0.95f);
            b.setInsetTop(0);

            b.setInsetBottom(0);

            b.setMinWidth(0);

            b.setMinHeight(0);
            int pad = (int) (6 * d);
            b.setPadding(pad, 0, pad, 0);
            b.setElevation(0f);
            b.setCornerRadius((int) (12 * d));
            b.setCheckable(true);
            // A chip is checked only when both its amount and its destination match, so two
            // destinations with the same fare are told apart.
            b.setChecked(selected == amt && dest.equals(basicDestination));
            b.setBackgroundTintList(res.getColorStateList(R.color.chip_bg_selector, getTheme()));
            b.setStrokeColor(res.getColorStateList(R.color.chip_stroke_selector, getTheme()));
            b.setStrokeWidth((int) (1.5f * d));
            b.setTextColor(res.getColorStateList(R.color.chip_text_selector, getTheme()));
            b.setRippleColor(res.getColorStateList(R.color.chip_bg_selector, getTheme()));
            b.setStateListAnimator(android.animation.AnimatorInflater.loadStateListAnimator(
                    this, R.animator.touch_press_scale));
            b.setContentDescription(fare + " to " + dest);
            // Tapping a chip puts its amount in the fare and remembers its destination for
            // printBasicPickupTicket.
            b.setOnClickListener(v -> {
                if (basicPrinting) return;
                basicFareDigits.setLength(0);
                basicFareDigits.append(amt);
                basicDestination = dest;
                basicErrorText.setVisibility(View.GONE);
                renderBasicFare();
            });
            chips.add(b);
        }
        if (chips.isEmpty()) {
            // Shown when fares exist but none start with the keyed digits.
            showBasicSuggestionsEmpty("No " + type.optString("name") + " fare starts with "
                    + Formats.currency(selected) + ".");
            return;
        }
        basicFareSuggestionsEmpty.setVisibility(View.GONE);
        basicFareSuggestionsScroll.setVisibility(View.VISIBLE);
        ViewGroup.LayoutParams sp = basicFareSuggestionsScroll.getLayoutParams();
        // The strip is two chip rows high, each row the chip height plus top and bottom margins.
        sp.height = 2 * (h + 2 * inset);
        basicFareSuggestionsScroll.setLayoutParams(sp);
        int pageW = basicFareSuggestionsScroll.getWidth();
        // Before first layout the width is 0, so the build is retried after the view is laid out.
        if (pageW <= 0) {
            basicFareSuggestionsScroll.post(this::renderBasicFareSuggestions);
            return;
        }
        int dpPageW = (int) (pageW / d);
        // Pages hold two rows of 4 chips on strips at least 440dp wide, otherwise 3; 10 chips in 3
        // columns make ceil(10 / 6) = 2 pages.
        int cols = (dpPageW >= 440) ? 4 : 3;
        int perPage = 2 * cols;
        int pages = (chips.size() + perPage - 1) / perPage;
        for (int p = 0; p < pages; p++) {
            LinearLayout page = new LinearLayout(this);
            page.setOrientation(LinearLayout.VERTICAL);
            basicFareSuggestions.addView(page, new LinearLayout.LayoutParams(
                    pageW, ViewGroup.LayoutParams.WRAP_CONTENT));
            for (int r = 0; r < 2; r++) {
                LinearLayout br = new LinearLayout(this);
                br.setOrientation(LinearLayout.HORIZONTAL);
                page.addView(br);
                for (int c = 0; c < cols; c++) {
                    int idx = p * perPage + r * cols + c;
                    LinearLayout.LayoutParams lp =
                            new LinearLayout.LayoutParams(0, h, 1f);
                    lp.setMargins(inset, inset, inset, inset);
                    // Cells past the last chip get empty views so partial pages keep the same
                    // column widths.
                    br.addView(idx < chips.size() ? chips.get(idx) : new View(this), lp);
                }
            }
        }
        // Each rebuild returns the strip to the first page.
        basicFareSuggestionsScroll.scrollTo(0, 0);
    }

    // Snaps the suggestion strip to whole pages after a horizontal drag.
    private void bindBasicSuggestionPaging() {
        HorizontalScrollView sv = (HorizontalScrollView) basicFareSuggestionsScroll;
        // Single-element array so the touch lambda can change the page the drag started on; -1
        // means no drag in progress.
        final int[] dragPage = {-1};
        sv.setOnTouchListener((v, event) -> {
            int pageW = sv.getWidth();
            switch (event.getActionMasked()) {
                case android.view.MotionEvent.ACTION_DOWN:
                case android.view.MotionEvent.ACTION_MOVE:
                    if (dragPage[0] < 0 && pageW > 0) {
                        // The start page is taken once per gesture, from the scroll offset rounded
                        // to the nearest page.
                        dragPage[0] = Math.round((float) sv.getScrollX() / pageW);
                    }
                    return false;
                case android.view.MotionEvent.ACTION_UP:
                case android.view.MotionEvent.ACTION_CANCEL:
                    int startPage = dragPage[0];
                    dragPage[0] = -1;
                    int kids = basicFareSuggestions.getChildCount();
                    if (pageW <= 0 || kids <= 1 || startPage < 0) return false;
                    int dragged = sv.getScrollX() - startPage * pageW;
                    int target = startPage;
                    // Dragging more than a sixth of the page width moves one page that way, for
                    // example over 100 px on a 600 px page; shorter drags snap back.
                    if (Math.abs(dragged) > pageW / 6) {
                        target = startPage + (dragged > 0 ? 1 : -1);
                    }
                    target = Math.max(0, Math.min(kids - 1, target));
                    final int scrollTo = target * pageW;
                    sv.post(() -> sv.smoothScrollTo(scrollTo, 0));
                    // Returning true keeps the scroll view from handling the up event itself, so
                    // its own fling does not fight the snap.
                    return true;
            }
            return false;
        });
    }

    /**
     * Hides the chips and shows the message in a box of the same two-row height, so the panel does
     * not jump in size.
     */
    private void showBasicSuggestionsEmpty(String message) {
        basicFareSuggestionsScroll.setVisibility(View.GONE);
        android.content.res.Resources res = getResources();
        int rowCap = res.getDimensionPixelSize(R.dimen.basic_suggestion_height)
                + 2 * (int) (3 * res.getDisplayMetrics().density);
        ViewGroup.LayoutParams lp = basicFareSuggestionsEmpty.getLayoutParams();
        lp.height = 2 * rowCap;
        basicFareSuggestionsEmpty.setLayoutParams(lp);
        basicFareSuggestionsEmpty.setText(message);
        basicFareSuggestionsEmpty.setVisibility(View.VISIBLE);
    }

    /**
     * Largest count for one ticket, shared by the basic keypad and the issue sheet's plus button.
     */
    private static final int BASIC_MAX_QUANTITY = 50;

    private static final int BASIC_FARE_MAX_DIGITS = 4;

    private void showBasicError(String message) {
        basicErrorText.setText(message);
        basicErrorText.setVisibility(View.VISIBLE);
    }

    /**
     * Toggles the keypad's printing state; the busy loader is cleared only when this call ends a
     * print, so it does not wipe another busy state.
     */
    private void setBasicPrinting(boolean printing) {
        boolean wasPrinting = basicPrinting;
        basicPrinting = printing;
        basicPrintButton.setEnabled(!printing);
        basicPrintButton.setText(printing ? "PRINTING…" : "PRINT");
        if (printing) renderBusy("Printing ticket…");
        else if (wasPrinting) renderBusy(null);
    }

    /**
     * Puts an issue sheet into or out of its sending state: the button shows a spinner and the
     * sheet cannot be cancelled. While sending, the sheet is hidden and the page loader shows the
     * printing label.
     */
    private void setDialogIssuing(Dialog dialog, MaterialButton button, View cancelButton,
                                  boolean issuing, String idleLabel) {
        button.setEnabled(!issuing);
        button.setText(issuing ? "Printing…" : idleLabel);
        if (issuing) {
            com.google.android.material.progressindicator.CircularProgressIndicatorSpec spec =
                    new com.google.android.material.progressindicator.CircularProgressIndicatorSpec(
                            this, null);
            float d = getResources().getDisplayMetrics().density;
            spec.indicatorSize = (int) (20 * d);
            spec.trackThickness = (int) (2.5f * d);
            spec.indicatorColors = new int[]{ getColor(R.color.white) };
            button.setIcon(com.google.android.material.progressindicator.IndeterminateDrawable
                    .createCircularDrawable(this, spec));
            button.setIconTint(null);
            button.setIconGravity(MaterialButton.ICON_GRAVITY_TEXT_START);
        } else {
            button.setIcon(null);
        }
        if (cancelButton != null) cancelButton.setEnabled(!issuing);
        dialog.setCancelable(!issuing);
        dialog.setCanceledOnTouchOutside(!issuing);
        if (issuing) {

            // hide() rather than dismiss() keeps the sheet's window so it can come back if the
            // request fails.
            dialog.hide();
            // The idle label decides the wording, so "Issue Group Ticket" shows the group message.
            renderBusy(idleLabel.contains("Group") ? "Printing group ticket…" : "Printing ticket…");
        } else {

            renderBusy(null);
            // The show() is posted rather than run here. On success the caller dismisses the sheet
            // straight after this returns, and a dismissed dialog's window is no longer attached,
            // so it stays closed. After a failure the sheet was only hidden (still attached, though
            // isShowing() is false), so it comes back with the error text.
            pageLoader.post(() -> {
                if (dialog.getWindow().getDecorView().isAttachedToWindow() && !isFinishing()) dialog.show();
            });
        }
    }

    /**
     * Returns the keypad to a fresh entry: no digits, no destination, one passenger and no client
     * UUID, so the next sale gets a new id.
     */
    private void resetBasicEntry() {
        basicFareDigits.setLength(0);
        basicDestination = null;
        basicQuantity = 1;
        basicClientUuid = null;
        basicErrorText.setVisibility(View.GONE);
        setBasicPrinting(false);
        // The grid is only redrawn while basic mode is showing.
        if (basicModeActive) {

            basicTypeIndex = defaultBasicTypeIndex();
            renderBasicPassengerTypes();
            renderBasicFare();
        }
    }

    /**
     * Issues a Via Pick-up ticket from the basic keypad: checks the trip, type and amount,
     * resolves the destination from the amount, then sends it, or queues it offline, and shows the
     * receipt.
     */
    private void printBasicPickupTicket() {
        if (basicPrinting) return;
        if (!hasActiveTrip || !"OnTrip".equals(tripStatus)
                || !"Pickup".equals(boardingType)) {
            showBasicError("Via Pick-up isn't available on this trip right now.");
            return;
        }
        if (passengerTypes.isEmpty() || basicTypeIndex < 0
                || basicTypeIndex >= passengerTypes.size()) {
            showBasicError("Please select a passenger type.");
            return;
        }
        int fare = basicFareValue();
        // The length check also rejects digits beyond four, which onBasicDigit already blocks.
        if (fare <= 0 || basicFareDigits.length() > BASIC_FARE_MAX_DIGITS) {
            showBasicError("Please enter a valid fare amount.");
            return;
        }
        String typeCheck = basicFareProblem(basicTypeIndex, fare);
        if (typeCheck != null) {
            showBasicError(typeCheck);
            return;
        }
        JSONObject pt = passengerTypes.get(basicTypeIndex);
        boolean manual = "Manual Amount".equals(pt.optString("fare_mode"));

        // A manual sale has no route, so origin stays null; a route sale with no valid stop shows
        // "—".
        String origin = manual ? null
                : (currentOriginIndex >= 0 && currentOriginIndex < orderedOrigins.size()
                        ? orderedOrigins.get(currentOriginIndex) : "—");
        String destination;
        if (manual) {
            destination = null;
        } else {
            // The destination comes from the tapped chip if it still fits the amount, or from the
            // only destination with that fare; several matches and no tap ask the conductor to
            // choose, and no match prints "—".
            List<String> destinations = basicDestinationsForFare(fare);
            if (basicDestination != null && destinations.contains(basicDestination)) {
                destination = basicDestination;
            } else if (destinations.size() == 1) {
                destination = destinations.get(0);
            } else if (destinations.size() > 1) {
                showBasicError(Formats.currency(fare) + " goes to "
                        + TextUtils.join(", ", destinations)
                        + " — tap the passenger's destination above.");
                return;
            } else {
                destination = "—";
            }
        }

        // The printer check comes before the UUID is created, so a refused print does not fix an
        // id.
        if (!PrinterGate.requireConnected(this)) return;
        // A UUID left by a failed attempt is reused, so the server can recognise the retry as the
        // same sale.
        if (basicClientUuid == null) basicClientUuid = UUID.randomUUID().toString();

        Map<String, String> body = new java.util.LinkedHashMap<>();
        body.put("passenger_type_id", String.valueOf(pt.optInt("id")));
        body.put("quantity", String.valueOf(basicQuantity));
        body.put("payment_method", "Cash");
        body.put("boarding_type", "Pickup");
        // The basic keypad sends the keyed amount even for route types, with ticketing_mode
        // "basic", and no route_id.
        body.put("manual_amount", String.valueOf(fare));
        body.put("ticketing_mode", "basic");
        body.put("client_uuid", basicClientUuid);

        basicErrorText.setVisibility(View.GONE);
        setBasicPrinting(true);
        // Captured as a fallback for the ledger in case the response omits the quantity.
        int savedQuantity = basicQuantity;

        // Offline the ticket is queued, counted and its receipt shown by queueOfflineTicket, then
        // the keypad is reset.
        if (!OfflineModeManager.isOnline()) {
            queueOfflineTicket(body, fare, basicQuantity, pt.optString("name"),
                    origin, destination, "Pickup", "Cash", null);
            resetBasicEntry();
            return;
        }

        ApiClient.postFast(this, "api/tickets/issue.php", liveSale(body), res -> {
            if (!res.success) {
                // A dispatcher lock shows the overlay and a banner; the entry is kept.
                if (handleTerminalLockRefusal(res)) {
                    setBasicPrinting(false);
                    StatusBanner.error(this, res.message);
                    return;
                }
                setBasicPrinting(false);
                if (res.httpStatus == 0) {
                    showBasicError(TERMINAL_UNREACHABLE);
                } else {
                    // The server rejected the fare against its matrix, so the cached matrix is
                    // refreshed for the next check.
                    if (res.data != null
                            && "fare_not_in_matrix".equals(res.data.optString("code"))) {
                        refreshConductorFares();
                    }
                    showBasicError(res.message != null && !res.message.isEmpty()
                            ? res.message : "Something went wrong while issuing the ticket.");
                }
                return;
            }

            // Recorded as synced, using server totals when present and the keyed values otherwise.
            TripSalesLedger.recordTicket(this, tripId, body.get("client_uuid"), true,
                    res.data.optInt("quantity", savedQuantity),
                    res.data.optDouble("total_fare", (double) fare * savedQuantity),
                    res.data.optString("payment_method", "Cash"),
                    res.data.optString("boarding_type", "Pickup"),
                    isArticleType(body.get("passenger_type_id")));
            resetBasicEntry();
            StatusBanner.makeText(this, "Ticket issued successfully.", Toast.LENGTH_SHORT).show();
            // Ticket numbers are zero-padded to six digits, so ticket_id 42 prints "TKT-000042".
            String ticketNumber = "TKT-" + String.format(Locale.US, "%06d",
                    res.data.optInt("ticket_id"));
            // When the server returns no route, the stop and destination chosen here are added so
            // the receipt still shows them.
            if (origin != null && destination != null && res.data.optJSONObject("route") == null) {
                try {
                    JSONObject route = new JSONObject();
                    route.put("origin", origin);
                    route.put("destination", destination);
                    res.data.put("route", route);
                } catch (JSONException ignored) {}
            }
            ReceiptDialog.showNextOnly(this, "Ticket Issued",
                    buildTicketReceipt(res.data, ticketNumber), "Next Ticket", null);
        });
    }

    /**
     * Destinations from the current stop whose fare for the basic type rounds to the amount, each
     * listed once.
     */
    private List<String> basicDestinationsForFare(int fare) {
        List<String> dests = new ArrayList<>();
        if (currentDestinationRoutes == null) return dests;
        for (JSONObject r : currentDestinationRoutes) {
            if (Math.round(computeUnitFareFor(r, basicTypeIndex)) == fare) {
                String d = r.optString("destination");
                if (!dests.contains(d)) dests.add(d);
            }
        }
        return dests;
    }

    /**
     * Moves the current stop in travel direction: on a backward trip +1 lowers the index. Moving
     * past either end is ignored; a valid move is saved and the screen refreshed.
     */
    private void moveOrigin(int delta) {
        int real = tripDirectionForward ? delta : -delta;
        int next = currentOriginIndex + real;
        if (next < 0 || next >= orderedOrigins.size()) return;
        currentOriginIndex = next;
        rememberCurrentStop();
        updateOriginProgress();
    }

    /**
     * Saves the stop name for the trip so applyRouteStops can restore it when the screen is
     * reopened.
     */
    private void rememberCurrentStop() {
        if (currentOriginIndex >= 0 && currentOriginIndex < orderedOrigins.size()) {
            TripProgressStore.save(this, tripId, orderedOrigins.get(currentOriginIndex));
        }
    }

    /**
     * Bottom sheet listing every stop in travel order, marking passed ones and the current one;
     * tapping a row makes it the current stop. Not available at Departure.
     */
    private void showOriginPicker() {
        if (orderedOrigins.isEmpty() || "Departure".equals(tripStatus)) return;
        int n = orderedOrigins.size();
        // Position of the current stop in travel order: on a backward trip of 5 stops, index 1 is
        // position 3 (stop 4).
        int current = tripDirectionForward ? currentOriginIndex : n - 1 - currentOriginIndex;

        View sheet = getLayoutInflater()
                .inflate(R.layout.dialog_stop_picker, null);
        ((TextView) sheet.findViewById(R.id.stopPickerSubtitle)).setText(String.format(Locale.US,
                "Stop %d of %d  ·  %s", current + 1, n,
                orderedOrigins.get(currentOriginIndex)));

        MaxHeightScrollView scroll = sheet.findViewById(R.id.stopPickerScroll);
        scroll.setMaxHeight(Math.round(getResources().getDisplayMetrics().heightPixels * 0.60f));
        LinearLayout list = sheet.findViewById(R.id.stopPickerList);

        BottomSheetDialog dialog = new BottomSheetDialog(this);
        dialog.setContentView(sheet);
        dialog.getBehavior().setSkipCollapsed(true);
        dialog.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);
        sheet.findViewById(R.id.stopPickerClose).setOnClickListener(v -> dialog.dismiss());

        int accent = getColor(R.color.bits_accent_text);
        int accentFill = getColor(R.color.bits_accent);
        int onAccent = getColor(R.color.bits_on_accent);
        int surface = getColor(R.color.bits_surface);
        int textC = getColor(R.color.bits_text);
        int mutedC = getColor(R.color.bits_muted);
        int borderC = getColor(R.color.bits_border);
        View currentRow = null;
        float d = getResources().getDisplayMetrics().density;

        for (int pos = 0; pos < n; pos++) {
            // Rows are laid out in travel order; idx maps each row back to its orderedOrigins
            // index.
            final int idx = tripDirectionForward ? pos : n - 1 - pos;
            boolean passed = pos < current;
            boolean isNow = pos == current;
            View row = getLayoutInflater().inflate(R.layout.item_stop_row, list, false);
            String name = orderedOrigins.get(idx);

            TextView tvName = row.findViewById(R.id.stopName);
            tvName.setText(name);
            tvName.setTextColor(isNow ? accent : passed ? mutedC : textC);
            tvName.setTypeface(null, isNow ? android.graphics.Typeface.BOLD : android.graphics.Typeface.NORMAL);

            android.graphics.drawable.GradientDrawable dot = new android.graphics.drawable.GradientDrawable();
            dot.setShape(android.graphics.drawable.GradientDrawable.OVAL);
            dot.setColor(isNow ? accentFill : surface);
            dot.setStroke(Math.round(2 * d), isNow ? accentFill : passed ? borderC : accent);
            TextView tvDot = row.findViewById(R.id.stopDot);
            tvDot.setBackground(dot);
            tvDot.setText(String.valueOf(pos + 1));
            tvDot.setTextColor(isNow ? onAccent : passed ? mutedC : accent);

            // Connector lines: none above the first row or below the last; lines reaching the
            // current stop are accent-colored, later ones use the border color.
            row.findViewById(R.id.stopLineIn).setVisibility(pos == 0 ? View.INVISIBLE : View.VISIBLE);
            row.findViewById(R.id.stopLineIn).setBackgroundColor(pos <= current ? accent : borderC);
            row.findViewById(R.id.stopLineOut).setVisibility(pos == n - 1 ? View.INVISIBLE : View.VISIBLE);
            row.findViewById(R.id.stopLineOut).setBackgroundColor(pos < current ? accent : borderC);

            TextView chip = row.findViewById(R.id.stopTag);
            if (isNow) {
                row.setBackgroundColor(getColor(R.color.bits_chip_tint_accent));
                android.graphics.drawable.GradientDrawable pill = new android.graphics.drawable.GradientDrawable();
                pill.setCornerRadius(999 * d);
                pill.setColor(accentFill);
                chip.setBackground(pill);
                chip.setText("CURRENT");
                chip.setTextColor(onAccent);
                chip.setVisibility(View.VISIBLE);
                currentRow = row;
            } else if (passed) {
                chip.setText("Passed");
                chip.setTextColor(mutedC);
                chip.setVisibility(View.VISIBLE);
            }

            row.setContentDescription(String.format(Locale.US, "Stop %d, %s%s", pos + 1, name,
                    isNow ? ", current stop" : passed ? ", passed" : ""));
            row.setOnClickListener(v -> {
                // Picking the stop already current just closes the sheet.
                if (idx != currentOriginIndex) {
                    currentOriginIndex = idx;
                    rememberCurrentStop();
                    updateOriginProgress();
                }
                dialog.dismiss();
            });
            list.addView(row);
        }

        // After layout, scrolls so the current row sits about a third of the way down the visible
        // list.
        if (currentRow != null) {
            View target = currentRow;
            scroll.post(() -> scroll.scrollTo(0,
                    Math.max(0, target.getTop() - scroll.getHeight() / 3)));
        }
        dialog.show();
    }

    /**
     * Refreshes the stop name, the prev/next buttons and progress for the current stop, then loads
     * that stop's destinations; with no stop the destination list is emptied.
     */
    private void updateOriginProgress() {
        boolean hasOrigin = currentOriginIndex >= 0
                && currentOriginIndex < orderedOrigins.size();
        boolean atTerminal = "Departure".equals(tripStatus);

        pickupOriginTrackerWrap.setVisibility(atTerminal ? View.GONE : View.VISIBLE);

        currentOriginNameText.setText(
                hasOrigin ? orderedOrigins.get(currentOriginIndex) : "—");

        // The stop name opens the picker only after departure and when there is more than one
        // stop.
        currentOriginNameText.setEnabled(!atTerminal && orderedOrigins.size() > 1);
        currentOriginNameText.setCompoundDrawablesRelativeWithIntrinsicBounds(
                0, 0, currentOriginNameText.isEnabled()
                        ? R.drawable.ic_arrow_drop_down : 0, 0);

        if (!atTerminal) {
            boolean backMoveBlocked = currentOriginIndex <= 0;
            boolean fwdMoveBlocked = currentOriginIndex >= orderedOrigins.size() - 1;
            // Prev and Next follow travel direction, so on a backward trip Prev is blocked at the
            // last index instead of the first.
            originPrevButton.setEnabled(hasOrigin && (tripDirectionForward ? !backMoveBlocked : !fwdMoveBlocked));
            originNextButton.setEnabled(hasOrigin && (tripDirectionForward ? !fwdMoveBlocked : !backMoveBlocked));
        }

        if (basicOriginText != null) {
            basicOriginText.setText(hasOrigin ? orderedOrigins.get(currentOriginIndex) : "—");
            basicOriginPrevButton.setVisibility(atTerminal ? View.GONE : View.VISIBLE);
            basicOriginNextButton.setVisibility(atTerminal ? View.GONE : View.VISIBLE);
            // The basic panel's arrows copy the enabled state of the main ones.
            basicOriginPrevButton.setEnabled(originPrevButton.isEnabled());
            basicOriginNextButton.setEnabled(originNextButton.isEnabled());
        }

        updateStopProgress(hasOrigin, atTerminal);
        if (hasOrigin) {
            fetchDestinationsForOrigin(orderedOrigins.get(currentOriginIndex));
        } else {
            // The bump drops any destination reply still in flight before the list is emptied.
            destinationRequestSeq++;
            currentDestinationRoutes = new ArrayList<>();
            destinationPicker.setItems(new ArrayList<>());
        }
    }

    /**
     * Shows "Stop N of M" with the next stop and a percentage bar; at Departure it shows a fixed
     * notice, and with no stop or under two stops it hides the progress.
     */
    private void updateStopProgress(boolean hasOrigin, boolean atTerminal) {
        View progressWrap = findViewById(R.id.stopProgressWrap);
        TextView progressText = findViewById(R.id.stopProgressText);
        com.google.android.material.progressindicator.LinearProgressIndicator progressBar =
                findViewById(R.id.stopProgressBar);
        com.google.android.material.progressindicator.LinearProgressIndicator basicProgressBar =
                findViewById(R.id.basicStopProgressBar);
        int total = orderedOrigins.size();
        if (hasOrigin && atTerminal) {
            progressText.setText("At the terminal  ·  Stops unlock once the Terminal Receipt is printed");
            progressBar.setProgressCompat(0, true);
            progressWrap.setVisibility(View.VISIBLE);
            basicProgressBar.setVisibility(View.GONE);
            return;
        }
        if (!hasOrigin || total < 2) {
            progressWrap.setVisibility(View.GONE);
            basicProgressBar.setVisibility(View.GONE);
            return;
        }
        // Backward trips count from the far end: 5 stops at index 1 gives stop 4.
        int number = tripDirectionForward ? currentOriginIndex + 1 : total - currentOriginIndex;
        int nextIdx = tripDirectionForward ? currentOriginIndex + 1 : currentOriginIndex - 1;
        String nextPart = (nextIdx >= 0 && nextIdx < total)
                ? "  ·  Next: " + orderedOrigins.get(nextIdx)
                : "  ·  Last stop";
        progressText.setText("Stop " + number + " of " + total + nextPart);
        // Stop 3 of 5 fills 100 × 2 / 4 = 50 percent; the first stop is 0 and the last 100.
        int pct = Math.round(100f * (number - 1) / (total - 1));
        progressBar.setProgressCompat(pct, true);
        basicProgressBar.setProgressCompat(pct, true);
        progressWrap.setVisibility(View.VISIBLE);
        basicProgressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Loads the fare rows from one stop, from the cache offline or on a network failure; online
     * results are merged into the cache for that stop.
     */
    private void fetchDestinationsForOrigin(String origin) {
        if (!OfflineModeManager.isOnline()) {
            // The offline path also bumps the sequence, so a reply from an earlier online request
            // cannot replace these rows.
            destinationRequestSeq++;
            applyDestinationRoutes(OfflineMetaCache.readFaresForOrigin(this, origin));
            return;
        }
        final int seq = ++destinationRequestSeq;
        Map<String, String> params = new HashMap<>();
        params.put("origin", origin);
        // The direction and coverage ends are sent along with forward_only; the rows are still
        // filtered locally in applyDestinationRoutes.
        params.put("forward_only", "1");
        params.put("direction", tripDirectionForward ? "forward" : "backward");
        params.put("coverage_origin", coverageOrigin);
        params.put("coverage_destination", coverageDestination);
        ApiClient.get(this, "api/meta/faresByOrigin.php", params, res -> {
            if (seq != destinationRequestSeq) return;
            JSONArray arr = null;
            if (res.success && res.data != null) {
                arr = res.data.optJSONArray("fares");
                if (arr != null) OfflineMetaCache.mergeFaresForOrigin(this, origin, arr);
            } else if (res.httpStatus == 0) {
                arr = OfflineMetaCache.readFaresForOrigin(this, origin);
            }
            applyDestinationRoutes(arr);
        });
    }

    /**
     * Keeps rows whose destination lies on the route and ahead of the current stop (all rows when
     * no stops are known), sorts them by travel order and feeds both the picker and the suggestion
     * chips.
     */
    private void applyDestinationRoutes(JSONArray arr) {
        List<JSONObject> routes = new ArrayList<>();
        if (arr != null) {
            for (int i = 0; i < arr.length(); i++) {
                JSONObject r = arr.optJSONObject(i);
                if (r == null) continue;
                String destination = r.optString("destination");
                if (orderedOrigins.isEmpty() || orderedOrigins.contains(destination)) {
                    if (isAheadOfCurrentStop(destination)) routes.add(r);
                }
            }
        }
        sortByTravelOrder(routes);
        currentDestinationRoutes = routes;
        List<PickItem> items = new ArrayList<>();
        for (JSONObject r : routes) {
            items.add(new PickItem(String.valueOf(r.optInt("route_id")),
                    r.optString("destination"),
                    Formats.currency(r.optDouble("amount", 0))));
        }
        destinationPicker.setItems(items);
        renderBasicFareSuggestions();
        // The first completed destination load ends the page spinner unless a print or dispatch is
        // showing its busy label.
        if (busyLabel == null) pageLoader.setLoading(false);
    }

    /**
     * A non-null label shows the loader with that text; null hides it.
     */
    private void renderBusy(String label) {
        busyLabel = label;
        if (label != null) pageLoader.setLabel(label);
        pageLoader.setLoading(label != null);
    }

    private void sortByTravelOrder(List<JSONObject> routes) {
        if (orderedOrigins.isEmpty() || routes.size() < 2) return;
        Collections.sort(routes, (a, b) ->
                Integer.compare(
                        travelPosition(a.optString("destination")),
                        travelPosition(b.optString("destination"))));
    }

    /**
     * Stops not on the route get Integer.MAX_VALUE, so they sort after every known stop.
     */
    private int travelPosition(String destination) {
        int index = orderedOrigins.indexOf(destination);
        if (index < 0) return Integer.MAX_VALUE;
        return tripDirectionForward ? index : orderedOrigins.size() - 1 - index;
    }

    /**
     * Unknown destinations and a missing current stop count as ahead, so such rows are kept.
     */
    private boolean isAheadOfCurrentStop(String destination) {
        if (currentOriginIndex < 0 || orderedOrigins.isEmpty()) return true;
        int index = orderedOrigins.indexOf(destination);
        if (index < 0) return true;
        return tripDirectionForward ? index > currentOriginIndex : index < currentOriginIndex;
    }

    private JSONObject findRouteById(List<JSONObject> routes, String routeIdStr) {
        for (JSONObject r : routes) {
            if (String.valueOf(r.optInt("route_id")).equals(routeIdStr)) return r;
        }
        return null;
    }

    /**
     * Unit fare for a route and passenger type: a row's discounted_amount is used as is when the
     * type has a discount; otherwise the base amount less the discount, rounded. A 20 base with 20
     * percent off gives 16.
     */
    private double computeUnitFareFor(JSONObject routeObj, int typeIndex) {
        if (typeIndex < 0 || typeIndex >= passengerTypes.size()) return 0;
        JSONObject pt = passengerTypes.get(typeIndex);
        double base = routeObj.optDouble("amount", 0);
        double discount = pt.optDouble("discount_percent", 0);
        if (discount > 0 && !routeObj.isNull("discounted_amount")) {
            return routeObj.optDouble("discounted_amount", base);
        }
        return Math.round(base * (1.0 - discount / 100.0));
    }

    /**
     * Unit fare times quantity, with no further rounding.
     */
    private double computeFareFor(JSONObject routeObj, int typeIndex, int quantity) {
        return computeUnitFareFor(routeObj, typeIndex) * quantity;
    }

    private void applyTouchChipSizing(Chip chip) {
        android.content.res.Resources res = getResources();
        chip.setChipMinHeight(res.getDimension(R.dimen.ticket_type_chip_height));
        chip.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                res.getDimension(R.dimen.ticket_type_chip_text_size));
        float hPad = res.getDimension(R.dimen.ticket_type_chip_padding);
        chip.setTextStartPadding(hPad);
        chip.setTextEndPadding(hPad);
        chip.setTypeface(chip.getTypeface(), android.graphics.Typeface.BOLD);
        chip.setChipCornerRadius(12f * res.getDisplayMetrics().density);

        chip.setStateListAnimator(android.animation.AnimatorInflater.loadStateListAnimator(this,
                R.animator.touch_press_scale));
    }

    /**
     * Opens the issue sheet for one destination. All per-sheet state lives in one-element arrays
     * so the listeners below can change it, and applyType/refreshFare keep the fields and fare
     * display in step with the chosen passenger type.
     */
    private void openTicketDialog(PickItem item) {
        JSONObject routeObj = findRouteById(currentDestinationRoutes, item.key);
        if (routeObj == null || passengerTypes.isEmpty()) return;

        final String originName = currentOriginIndex >= 0 && currentOriginIndex < orderedOrigins.size()
                ? orderedOrigins.get(currentOriginIndex) : "";

        final View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_issue_pickup_ticket, null);
        final TextView boardingTypeText = view.findViewById(R.id.pickupTicketBoardingTypeText);
        final TextView routeText = view.findViewById(R.id.pickupTicketRouteText);
        final ChipGroup passengerTypeChipGroup = view.findViewById(R.id.pickupTicketPassengerTypeChipGroup);
        final TextView articleLabel = view.findViewById(R.id.pickupTicketArticleLabel);
        final ChipGroup articleChipGroup = view.findViewById(R.id.pickupTicketArticleChipGroup);
        final View amountInputLayout = view.findViewById(R.id.pickupTicketAmountInputLayout);
        final TextInputEditText amountInput = view.findViewById(R.id.pickupTicketAmountInput);
        final MaterialButton qtyMinusButton = view.findViewById(R.id.pickupTicketQtyMinusButton);
        final MaterialButton qtyPlusButton = view.findViewById(R.id.pickupTicketQtyPlusButton);
        final TextView qtyText = view.findViewById(R.id.pickupTicketQuantityText);
        final MaterialButton payCashButton = view.findViewById(R.id.pickupTicketPayCashButton);
        final MaterialButton payQrButton = view.findViewById(R.id.pickupTicketPayQrButton);
        final View qrSection = view.findViewById(R.id.pickupTicketQrSection);
        final android.widget.ImageView qrImage = view.findViewById(R.id.pickupTicketQrImage);
        final TextInputEditText qrReferenceInput = view.findViewById(R.id.pickupTicketQrReferenceInput);
        final TextView fareDisplay = view.findViewById(R.id.pickupTicketFareDisplay);
        final TextView errorText = view.findViewById(R.id.pickupTicketErrorText);
        final MaterialButton issueButton = view.findViewById(R.id.pickupTicketIssueButton);
        final MaterialButton groupButton = view.findViewById(R.id.pickupTicketAddToGroupButton);

        routeText.setText("From " + originName + "  →  " + routeObj.optString("destination"));

        final int[] qty = {1};
        // One UUID per opened sheet, so retries from the same sheet send the same client_uuid.
        final String clientUuid = UUID.randomUUID().toString();
        final String[] paymentMethod = {"Cash"};
        final int[] selectedIndex = {Math.min(selectedPassengerTypeIndex, passengerTypes.size() - 1)};
        final boolean[] isManual = {false};
        final boolean[] isArticle = {false};
        final String[] selectedArticleLabel = {null};
        final double[] selectedArticleAmount = {0};

        // Shows the total: route fare × quantity, article amount × quantity, or the typed amount ×
        // quantity; unparseable text shows 0.
        final Runnable refreshFare = () -> {
            double fare;
            if (!isManual[0]) {
                fare = computeFareFor(routeObj, selectedIndex[0], qty[0]);
            } else if (isArticle[0]) {
                fare = selectedArticleAmount[0] * qty[0];
            } else {
                String raw = amountInput.getText() != null
                        ? amountInput.getText().toString().trim() : "";
                double v = 0;
                try { if (!raw.isEmpty()) { fare = Double.parseDouble(safeNumber(raw)); v = fare * qty[0]; } }
                catch (NumberFormatException ignored) {}
                fare = v;
            }
            fareDisplay.setText(Formats.currency(fare));
        };

        // Reconfigures the sheet for the selected type: route types hide the amount inputs, manual
        // types show article chips when the type has articles, otherwise a free amount field.
        final Runnable applyType = () -> {
            JSONObject selType = passengerTypes.get(selectedIndex[0]);
            isManual[0] = "Manual Amount".equals(selType.optString("fare_mode"));

            boardingTypeText.setText(isManual[0] ? "OTHER SALES"
                    : "Pickup".equals(boardingType) ? "VIA PICK-UP" : "VIA TERMINAL");

            routeText.setVisibility(isManual[0] ? View.GONE : View.VISIBLE);

            // Manual sales cannot be added to the group cart.
            groupButton.setVisibility(isManual[0] ? View.GONE : View.VISIBLE);

            articleChipGroup.removeAllViews();
            selectedArticleLabel[0] = null;
            selectedArticleAmount[0] = 0;

            if (!isManual[0]) {
                isArticle[0] = false;
                articleLabel.setVisibility(View.GONE);
                articleChipGroup.setVisibility(View.GONE);
                amountInputLayout.setVisibility(View.GONE);
                refreshFare.run();
                return;
            }

            List<JSONObject> arts = new ArrayList<>();
            JSONArray arr = selType.optJSONArray("articles");
            if (arr != null) {
                for (int i = 0; i < arr.length(); i++) {
                    JSONObject a = arr.optJSONObject(i);
                    if (a != null) arts.add(a);
                }
            }
            isArticle[0] = !arts.isEmpty();
            articleLabel.setVisibility(isArticle[0] ? View.VISIBLE : View.GONE);
            articleChipGroup.setVisibility(isArticle[0] ? View.VISIBLE : View.GONE);
            amountInputLayout.setVisibility(isArticle[0] ? View.GONE : View.VISIBLE);

            for (int i = 0; i < arts.size(); i++) {
                JSONObject a = arts.get(i);
                final String label = a.optString("label");
                final double amt = a.optDouble("amount", 0);
                Chip chip = new Chip(this);
                chip.setText(label + " — " + Formats.currency(amt));
                chip.setCheckable(true);
                // The first article starts checked and selected.
                chip.setChecked(i == 0);
                chip.setChipBackgroundColorResource(R.color.chip_bg_selector);
                chip.setChipStrokeColorResource(R.color.chip_stroke_selector);
                chip.setChipStrokeWidth(1.5f * getResources().getDisplayMetrics().density);
                chip.setTextColor(getResources().getColorStateList(R.color.chip_text_selector, getTheme()));
                chip.setCheckedIconVisible(false);
                applyTouchChipSizing(chip);
                chip.setOnClickListener(v -> {
                    selectedArticleLabel[0] = label;
                    selectedArticleAmount[0] = amt;
                    refreshFare.run();
                });
                articleChipGroup.addView(chip);
                if (i == 0) { selectedArticleLabel[0] = label; selectedArticleAmount[0] = amt; }
            }
            refreshFare.run();
        };

        passengerTypeChipGroup.removeAllViews();
        for (int i = 0; i < passengerTypes.size(); i++) {
            JSONObject pt = passengerTypes.get(i);
            Chip chip = new Chip(this);
            chip.setText(pt.optString("name"));
            chip.setCheckable(true);
            chip.setChecked(i == selectedIndex[0]);
            chip.setChipBackgroundColorResource(R.color.chip_bg_selector);
            chip.setChipStrokeColorResource(R.color.chip_stroke_selector);
            chip.setChipStrokeWidth(1.5f * getResources().getDisplayMetrics().density);
            chip.setTextColor(getResources().getColorStateList(R.color.chip_text_selector, getTheme()));
            chip.setCheckedIconVisible(false);
            applyTouchChipSizing(chip);
            final int finalI = i;
            chip.setOnClickListener(v -> { selectedIndex[0] = finalI; applyType.run(); });
            passengerTypeChipGroup.addView(chip);
        }

        amountInput.addTextChangedListener(new android.text.TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
                refreshFare.run();
            }
            @Override public void afterTextChanged(android.text.Editable s) {}
        });

        qtyMinusButton.setOnClickListener(v -> {
            if (qty[0] > 1) qty[0] -= 1;
            qtyText.setText(String.valueOf(qty[0]));
            refreshFare.run();
        });
        qtyPlusButton.setOnClickListener(v -> {
            // Same 50-passenger cap as the basic keypad.
            if (qty[0] < BASIC_MAX_QUANTITY) qty[0] += 1;
            qtyText.setText(String.valueOf(qty[0]));
            refreshFare.run();
        });

        payCashButton.setOnClickListener(v -> {
            paymentMethod[0] = "Cash";
            stylePayButton(payCashButton, true);
            stylePayButton(payQrButton, false);
            qrSection.setVisibility(View.GONE);
        });
        payQrButton.setOnClickListener(v -> {
            paymentMethod[0] = "QR";
            stylePayButton(payCashButton, false);
            stylePayButton(payQrButton, true);
            qrSection.setVisibility(View.VISIBLE);
            String qrUrl = BrandingStore.getQrPaymentUrl(this);
            // The QR image is loaded only when a payment URL is configured.
            if (!qrUrl.isEmpty()) Glide.with(this).load(qrUrl).into(qrImage);
        });

        BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setContentView(view);
        sheet.setCancelable(true);
        sheet.getBehavior().setSkipCollapsed(true);
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // Validates the sheet, builds the request body, then splits into terminal, offline and
        // online conductor paths.
        issueButton.setOnClickListener(v -> {
            // Ignores taps while a send is in flight.
            if (!issueButton.isEnabled()) return;
            if (!PrinterGate.requireConnected(this)) return;
            JSONObject selType = passengerTypes.get(selectedIndex[0]);
            boolean manual = isManual[0];

            Map<String, String> body = new java.util.LinkedHashMap<>();
            body.put("passenger_type_id", String.valueOf(selType.optInt("id")));
            body.put("quantity", String.valueOf(qty[0]));
            body.put("payment_method", paymentMethod[0]);
            body.put("boarding_type", boardingType);

            if (manual) {
                if (isArticle[0]) {
                    if (selectedArticleLabel[0] == null || selectedArticleAmount[0] <= 0) {
                        errorText.setText("Select an article.");
                        errorText.setVisibility(View.VISIBLE); return;
                    }
                    body.put("manual_amount", String.valueOf(selectedArticleAmount[0]));
                    body.put("article_label", selectedArticleLabel[0]);
                } else {
                    String raw = amountInput.getText() != null
                            ? amountInput.getText().toString().trim() : "";
                    double amt = 0;
                    try { if (!raw.isEmpty()) amt = Double.parseDouble(safeNumber(raw)); }
                    catch (NumberFormatException ignored) {}
                    if (amt <= 0) {
                        errorText.setText("Enter an amount greater than zero.");
                        errorText.setVisibility(View.VISIBLE); return;
                    }
                    // The trimmed text is sent as typed; safeNumber only guards the parse used for
                    // checking.
                    body.put("manual_amount", raw);
                }
            } else {
                body.put("route_id", String.valueOf(routeObj.optInt("route_id")));
            }

            String qrReference = null;
            if ("QR".equals(paymentMethod[0])) {
                String ref = qrReferenceInput.getText() != null
                        ? qrReferenceInput.getText().toString().trim().toUpperCase(Locale.US) : "";
                // The reference must be exactly six characters after trimming.
                if (ref.length() != 6) {
                    errorText.setText("Enter the last 6 digits of the payment reference number.");
                    errorText.setVisibility(View.VISIBLE); return;
                }
                body.put("qr_reference", ref);
                qrReference = ref;
            }

            errorText.setVisibility(View.GONE);

            // Terminal sales go through their own queue and endpoint, with the trip token added
            // there.
            if (terminalMode) {
                if (!OfflineModeManager.isOnline()) {
                    sheet.dismiss();
                    double actualFare = manual ? Double.parseDouble(safeNumber(body.get("manual_amount")))
                            : computeUnitFareFor(routeObj, selectedIndex[0]);
                    queueTerminalOfflineTicket(body, clientUuid,
                            actualFare, qty[0],
                            selType.optString("name"), manual ? null : originName,
                            manual ? null : routeObj.optString("destination"),
                            paymentMethod[0], qrReference);
                    return;
                }
                issueTerminalTicket(body, clientUuid, sheet, issueButton, groupButton, errorText);
                return;
            }
            // Only the conductor path adds client_uuid here; the terminal paths add it themselves.
            body.put("client_uuid", clientUuid);

            // Offline, the sheet closes and the sale is queued with its route, or without one for
            // a manual amount.
            if (!OfflineModeManager.isOnline()) {
                sheet.dismiss();
                if (manual) {
                    double manualAmt = Double.parseDouble(safeNumber(body.get("manual_amount")));
                    queueOfflineTicket(body, manualAmt, qty[0], selType.optString("name"),
                            null, null, boardingType, paymentMethod[0], qrReference);
                } else {
                    double unitFare = computeUnitFareFor(routeObj, selectedIndex[0]);
                    queueOfflineTicket(body, unitFare, qty[0], selType.optString("name"),
                            originName, routeObj.optString("destination"), boardingType,
                            paymentMethod[0], qrReference);
                }
                return;
            }

            setDialogIssuing(sheet, issueButton, groupButton, true, "Issue Ticket");

            ApiClient.postFast(this, "api/tickets/issue.php", liveSale(body), res -> {
                // Always restore the sheet first: on success the dismiss below then closes it, on
                // failure it comes back with the error.
                setDialogIssuing(sheet, issueButton, groupButton, false, "Issue Ticket");
                if (!res.success) {
                    if (handleTerminalLockRefusal(res)) {
                        sheet.dismiss();
                        StatusBanner.error(this, res.message);
                        return;
                    }
                    if (res.httpStatus == 0) {
                        errorText.setText(TERMINAL_UNREACHABLE);
                        errorText.setVisibility(View.VISIBLE);
                    } else {
                        errorText.setText(res.message != null && !res.message.isEmpty()
                                ? res.message : "Something went wrong while issuing the ticket.");
                        errorText.setVisibility(View.VISIBLE);
                    }
                    return;
                }
                sheet.dismiss();
                // Uses the server's totals, with the sheet's values as fallback, and marks the
                // sale synced.
                TripSalesLedger.recordTicket(this, tripId, body.get("client_uuid"), true,
                        res.data.optInt("quantity", qty[0]),
                        res.data.optDouble("total_fare", 0),
                        res.data.optString("payment_method", paymentMethod[0]),
                        res.data.optString("boarding_type", boardingType),
                        isArticleType(body.get("passenger_type_id")));
                String ticketNumber = "TKT-" + String.format(Locale.US, "%06d",
                        res.data.optInt("ticket_id"));
                ReceiptDialog.showNextOnly(this, "Ticket Issued",
                        buildTicketReceipt(res.data, ticketNumber), "Next Ticket", null);
            });
        });

        // Adds the current type, route and count to the cart at today's computed unit fare; the
        // sheet closes without issuing.
        groupButton.setOnClickListener(v -> {
            JSONObject typeAtAdd = passengerTypes.get(selectedIndex[0]);
            addLineToCart(typeAtAdd, routeObj, originName, boardingType,
                    qty[0], computeUnitFareFor(routeObj, selectedIndex[0]));
            sheet.dismiss();
            StatusBanner.makeText(this, "Added to group ticket.", Toast.LENGTH_SHORT).show();
        });

        applyType.run();
        sheet.show();
    }

    /**
     * Sends a terminal ticket with the trip token and the sheet's UUID, forcing boarding type
     * Terminal. A session or trip problem ends the screen; other failures stay on the sheet.
     */
    private void issueTerminalTicket(Map<String, String> body, String clientUuid,
                                     Dialog sheet, MaterialButton issueButton, View cancelButton,
                                     TextView errorText) {
        body.put("trip_token", terminalTripToken);
        body.put("client_uuid", clientUuid);
        body.put("boarding_type", "Terminal");
        setDialogIssuing(sheet, issueButton, cancelButton, true, "Issue Ticket");

        ApiClient.postFast(this, "api/tickets/issue.php", body, res -> {
            setDialogIssuing(sheet, issueButton, cancelButton, false, "Issue Ticket");
            if (!res.success) {
                if (res.httpStatus == 0) {
                    // The UUID is sent again on retry, which the message's "won't be issued twice"
                    // relies on.
                    errorText.setText("Couldn't reach the server. Try again, or switch to"
                            + " Offline Mode to keep working offline. It won't be issued twice.");
                    errorText.setVisibility(View.VISIBLE);
                } else if (res.httpStatus == 401 || isTripUnavailable(res)) {
                    sheet.dismiss();
                    finishTripUnavailable(res.httpStatus == 401
                            ? "Your session has ended. Please sign in again."
                            : res.message);
                } else {
                    errorText.setText(res.message != null && !res.message.isEmpty()
                            ? res.message : "Something went wrong while issuing the ticket.");
                    errorText.setVisibility(View.VISIBLE);
                }
                return;
            }
            sheet.dismiss();
            // Records the sale in the local terminal session, keyed by the client UUID; it counts
            // as an article only for a manual amount of a manual type.
            recordTerminalSale(clientUuid, clientUuid,
                    res.data.optInt("quantity", 1), res.data.optDouble("total_fare", 0),
                    res.data.optString("payment_method", body.get("payment_method")),
                    body.containsKey("manual_amount")
                            && isArticleType(body.get("passenger_type_id")));
            String ticketNumber = "TKT-" + String.format(Locale.US, "%06d",
                    res.data.optInt("ticket_id"));
            ReceiptDialog.showNextOnly(this, "Ticket Issued",
                    buildTicketReceipt(res.data, ticketNumber), "Next Ticket", null);
        });
    }

    /**
     * Writes one sale into the local terminal session; no session, no record.
     */
    private void recordTerminalSale(String localId, String clientUuid, int quantity,
                                    double totalFare, String paymentMethod, boolean isArticle) {
        if (terminalSessionUuid == null) return;
        TerminalOfflineStore.recordSale(this, terminalSessionUuid, localId, clientUuid,
                quantity, totalFare, paymentMethod, isArticle);
    }

    /**
     * Records each cart line separately, with local ids "uuid#0", "uuid#1" and so on, all under
     * the group's UUID; must run before the cart is cleared.
     */
    private void recordTerminalGroupLines(String groupUuid, String paymentMethod) {
        for (int i = 0; i < ticketCart.size(); i++) {
            GroupCartLine line = ticketCart.get(i);
            recordTerminalSale(groupUuid + "#" + i, groupUuid, line.quantity,
                    line.quantity * line.unitFare, paymentMethod,
                    "Manual Amount".equals(line.passengerType.optString("fare_mode")));
        }
    }

    /**
     * Saves a terminal ticket on the phone for later upload, records it in the session, and shows
     * a receipt numbered "TKT-PEND-" plus the first six characters of the UUID.
     */
    private void queueTerminalOfflineTicket(Map<String, String> body, String clientUuid,
                                            double unitFare, int quantity, String passengerTypeName,
                                            String originName, String destinationName,
                                            String paymentMethod, String qrReference) {
        body.put("trip_token", terminalTripToken);
        body.put("client_uuid", clientUuid);
        body.put("boarding_type", "Terminal");
        enqueueTerminalTicket(body, clientUuid);

        double totalFare = quantity * unitFare;
        recordTerminalSale(clientUuid, clientUuid, quantity, totalFare, paymentMethod,
                body.containsKey("manual_amount")
                        && isArticleType(body.get("passenger_type_id")));

        JSONObject receipt = terminalReceiptData(paymentMethod, qrReference);
        try {
            receipt.put("quantity", quantity);
            receipt.put("fare", unitFare);
            receipt.put("total_fare", totalFare);
            receipt.put("passenger_type", passengerTypeName);
            if (body.containsKey("article_label")) {
                receipt.put("article_label", body.get("article_label"));
            }
            if (originName != null && destinationName != null) {
                receipt.put("route", new JSONObject().put("origin", originName)
                        .put("destination", destinationName));
            }
        } catch (JSONException ignored) {}

        String localId = "TKT-PEND-" + clientUuid.substring(0, 6).toUpperCase(Locale.US);
        StatusBanner.makeText(this, "Offline Ticket Saved", Toast.LENGTH_LONG).show();
        ReceiptDialog.showNextOnly(this, "Ticket Issued (Offline)",
                buildTicketReceipt(receipt, localId), "Next Ticket", null);
    }

    /**
     * Offline version of the terminal group ticket; relies on submitGroupTicket having set
     * groupRetryUuid, records the lines, then clears the cart.
     */
    private void queueTerminalOfflineGroupTicket(Map<String, String> body, String paymentMethod,
                                                 String qrReference, int totalQty, double totalFare) {
        String groupUuid = groupRetryUuid;
        body.put("client_uuid", groupUuid);
        body.put("trip_token", terminalTripToken);
        body.put("boarding_type", "Terminal");
        enqueueTerminalTicket(body, groupUuid);
        // Lines are recorded and the receipt data built before the cart is cleared, since both
        // read it.
        recordTerminalGroupLines(groupUuid, paymentMethod);

        JSONObject receipt = groupReceiptData(totalQty, totalFare, paymentMethod, qrReference);
        try {
            receipt.put("bus_number", terminalTrip.optString("bus_number", ""));
            receipt.put("conductor_name", terminalTrip.optString("conductor_name", ""));
            receipt.put("issued_by_name", TokenStore.getUserName(this));
        } catch (JSONException ignored) {}

        String localId = "TKT-GRP-PEND-" + groupUuid.substring(0, 6).toUpperCase(Locale.US);
        ticketCart.clear();
        updateCartBar();
        StatusBanner.makeText(this, "Offline Ticket Saved", Toast.LENGTH_LONG).show();
        ReceiptDialog.showNextOnly(this, "Group Ticket Issued (Offline)",
                buildGroupTicketReceipt(receipt, localId), "Next Ticket", null);
    }

    /**
     * Copies the body into JSON with an issued_at time in the form Formats.manilaMysql gives, then
     * queues it under the session and client UUID.
     */
    private void enqueueTerminalTicket(Map<String, String> body, String clientUuid) {
        JSONObject r = new JSONObject();
        try {
            for (Map.Entry<String, String> e : body.entrySet()) r.put(e.getKey(), e.getValue());

            r.put("issued_at", Formats.manilaMysql(System.currentTimeMillis()));
        } catch (JSONException ignored) {}
        TerminalOfflineStore.enqueueTicket(this, TokenStore.getUserId(this),
                terminalSessionUuid, clientUuid, r);
    }

    /**
     * Common receipt fields for terminal tickets, taken from the terminal trip and the signed-in
     * user.
     */
    private JSONObject terminalReceiptData(String paymentMethod, String qrReference) {
        JSONObject r = new JSONObject();
        try {
            r.put("boarding_type", "Terminal");
            r.put("payment_method", paymentMethod);
            r.put("qr_reference", qrReference);
            r.put("bus_number", terminalTrip.optString("bus_number", ""));
            r.put("conductor_name", terminalTrip.optString("conductor_name", ""));
            r.put("issued_by_name", TokenStore.getUserName(this));
        } catch (JSONException ignored) {}
        return r;
    }

    /**
     * Adds a cart line or, when the same passenger type, route and boarding type is already there,
     * adds to its count while keeping its original unit fare.
     */
    private void addLineToCart(JSONObject passengerType, JSONObject routeObj, String originName,
                               String boardingTypeAtAdd, int quantity, double unitFare) {
        for (GroupCartLine line : ticketCart) {
            if (line.passengerType.optInt("id") == passengerType.optInt("id")
                    && line.routeObj.optInt("route_id") == routeObj.optInt("route_id")
                    && line.boardingTypeAtAdd.equals(boardingTypeAtAdd)) {
                line.quantity += quantity;
                updateCartBar();
                return;
            }
        }
        ticketCart.add(new GroupCartLine(passengerType, routeObj, originName, boardingTypeAtAdd, quantity, unitFare));
        updateCartBar();
    }

    /**
     * Redraws the cart bar and forgets the group retry UUID, since a changed cart must not reuse
     * an earlier attempt's id.
     */
    private void updateCartBar() {
        groupRetryUuid = null;
        if (ticketCart.isEmpty()) {
            groupTicketCartBar.setVisibility(View.GONE);
            return;
        }
        int totalPassengers = 0;
        double totalFare = 0;
        for (GroupCartLine line : ticketCart) {
            totalPassengers += line.quantity;
            totalFare += line.unitFare * line.quantity;
        }
        groupTicketCartSummaryText.setText(
                "Group Ticket — " + totalPassengers + " passenger(s) · "
                        + Formats.currency(totalFare));
        groupTicketCartBar.setVisibility(View.VISIBLE);
    }

    /**
     * Asks for confirmation before emptying the cart.
     */
    private void confirmClearCart() {
        if (ticketCart.isEmpty()) return;
        new AlertDialog.Builder(this)
                .setTitle("Clear Group Ticket")
                .setMessage("Remove every passenger added to this group ticket so far?")
                .setPositiveButton("Clear", (d, w) -> {
                    ticketCart.clear();
                    updateCartBar();
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    /**
     * Sheet listing the cart lines with Remove links, a total and Cash/QR payment; Issue validates
     * the QR reference and submits the group.
     */
    private void showGroupReviewDialog() {
        if (ticketCart.isEmpty()) return;

        final View view = LayoutInflater.from(this)
                .inflate(R.layout.dialog_group_ticket_review, null);
        final TextView subtitleText = view.findViewById(R.id.groupTicketReviewSubtitleText);
        final LinearLayout linesContainer = view.findViewById(R.id.groupTicketLinesContainer);
        final MaterialButton payCashButton = view.findViewById(R.id.groupTicketPayCashButton);
        final MaterialButton payQrButton = view.findViewById(R.id.groupTicketPayQrButton);
        final View qrSection = view.findViewById(R.id.groupTicketQrSection);
        final android.widget.ImageView qrImage = view.findViewById(R.id.groupTicketQrImage);
        final TextInputEditText qrReferenceInput = view.findViewById(R.id.groupTicketQrReferenceInput);
        final TextView fareDisplay = view.findViewById(R.id.groupTicketFareDisplay);
        final TextView errorText = view.findViewById(R.id.groupTicketErrorText);
        final MaterialButton issueButton = view.findViewById(R.id.groupTicketIssueButton);

        final String[] paymentMethod = {"Cash"};

        final int spacing = (int) (8 * getResources().getDisplayMetrics().density);

        final BottomSheetDialog sheet = new BottomSheetDialog(this);
        sheet.setContentView(view);
        sheet.setCancelable(true);
        sheet.getBehavior().setSkipCollapsed(true);
        sheet.getBehavior().setState(BottomSheetBehavior.STATE_EXPANDED);

        // An anonymous class rather than a lambda, so a Remove tap can call run() to redraw the
        // list.
        final Runnable rebuildLines = new Runnable() {
            @Override
            public void run() {
                linesContainer.removeAllViews();
                int totalPassengers = 0;
                double totalFare = 0;
                for (int i = 0; i < ticketCart.size(); i++) {
                    final GroupCartLine line = ticketCart.get(i);
                    totalPassengers += line.quantity;
                    totalFare += line.unitFare * line.quantity;

                    LinearLayout row = new LinearLayout(TicketingActivity.this);
                    row.setOrientation(LinearLayout.HORIZONTAL);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(0, spacing, 0, spacing);

                    String boardingLabel = "Pickup".equals(line.boardingTypeAtAdd) ? "Via Pick-up" : "Via Terminal";
                    TextView labelText = new TextView(TicketingActivity.this);
                    labelText.setText(line.passengerType.optString("name") + " × " + line.quantity
                            + "\n" + line.originName + " → " + line.routeObj.optString("destination")
                            + " (" + boardingLabel + ")"
                            + "\n" + Formats.currency(line.unitFare * line.quantity));
                    labelText.setTextSize(13);
                    labelText.setTextColor(getColor(R.color.bits_text));
                    LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
                    row.addView(labelText, p);

                    TextView removeText = new TextView(TicketingActivity.this);
                    removeText.setText("Remove");
                    removeText.setTextColor(getColor(R.color.bits_danger));
                    removeText.setTextSize(12);
                    removeText.setPadding(spacing, spacing, spacing, spacing);
                    removeText.setClickable(true);
                    removeText.setFocusable(true);
                    final int removeIndex = i;
                    removeText.setOnClickListener(ro -> {
                        // Removing the last line also closes the sheet.
                        ticketCart.remove(removeIndex);
                        updateCartBar();
                        if (ticketCart.isEmpty()) {
                            sheet.dismiss();
                        } else {

                            run();
                        }
                    });
                    row.addView(removeText);
                    linesContainer.addView(row);

                    if (i < ticketCart.size() - 1) {
                        View divider = new View(TicketingActivity.this);
                        divider.setLayoutParams(new LinearLayout.LayoutParams(
                                ViewGroup.LayoutParams.MATCH_PARENT, 1));
                        divider.setBackgroundColor(getColor(R.color.bits_border));
                        linesContainer.addView(divider);
                    }
                }
                subtitleText.setText(totalPassengers + " passenger(s) boarding together");
                fareDisplay.setText(Formats.currency(totalFare));
            }
        };
        rebuildLines.run();

        payCashButton.setOnClickListener(v -> {
            paymentMethod[0] = "Cash";
            stylePayButton(payCashButton, true);
            stylePayButton(payQrButton, false);
            qrSection.setVisibility(View.GONE);
        });
        payQrButton.setOnClickListener(v -> {
            paymentMethod[0] = "QR";
            stylePayButton(payCashButton, false);
            stylePayButton(payQrButton, true);
            qrSection.setVisibility(View.VISIBLE);
            String qrUrl = BrandingStore.getQrPaymentUrl(this);
            if (!qrUrl.isEmpty()) Glide.with(this).load(qrUrl).into(qrImage);
        });

        issueButton.setOnClickListener(v -> {
            if (!issueButton.isEnabled()) return;
            if (!PrinterGate.requireConnected(this)) return;
            // The cart may have been emptied since the sheet opened; then there is nothing to
            // issue.
            if (ticketCart.isEmpty()) { sheet.dismiss(); return; }
            String reference = null;
            if ("QR".equals(paymentMethod[0])) {
                String ref = qrReferenceInput.getText() != null
                        ? qrReferenceInput.getText().toString().trim().toUpperCase(Locale.US) : "";
                if (ref.length() != 6) {
                    errorText.setText("Enter the last 6 digits of the payment reference number.");
                    errorText.setVisibility(View.VISIBLE);
                    return;
                }
                reference = ref;
            }
            errorText.setVisibility(View.GONE);
            setDialogIssuing(sheet, issueButton, null, true, "Issue Group Ticket");
            submitGroupTicket(paymentMethod[0], reference, sheet, issueButton, errorText);
        });

        sheet.show();
    }

    /**
     * Builds one request for every cart line, then sends it through the terminal path, the offline
     * queue, or the conductor endpoint.
     */
    private void submitGroupTicket(String paymentMethod, String qrReference,
                                   Dialog sheet, MaterialButton issueButton,
                                   TextView errorText) {
        JSONArray passengersJson = new JSONArray();
        int totalQty = 0;
        double totalFare = 0;
        try {
            for (GroupCartLine line : ticketCart) {
                JSONObject p = new JSONObject();
                p.put("passenger_type_id", line.passengerType.optInt("id"));
                // Lines carry ids only; the server works out the fares.
                p.put("route_id", line.routeObj.optInt("route_id"));
                p.put("quantity", line.quantity);
                p.put("boarding_type", line.boardingTypeAtAdd);
                passengersJson.put(p);
                totalQty += line.quantity;
                totalFare += line.unitFare * line.quantity;
            }
        } catch (JSONException ignored) { }

        // This reuses the UUID left by a failed attempt on the same cart, and updateCartBar nulls
        // it whenever the cart changes. The field is shared by conductor and terminal mode.
        String groupUuid = groupRetryUuid;
        if (groupUuid == null) {
            groupUuid = UUID.randomUUID().toString();
            groupRetryUuid = groupUuid;
        }
        String clientUuid = groupUuid;
        Map<String, String> body = new java.util.LinkedHashMap<>();
        // Each line carries the boarding type it was added with; the group's is the first line's.
        body.put("boarding_type", ticketCart.get(0).boardingTypeAtAdd);
        body.put("payment_method", paymentMethod);
        if (qrReference != null) body.put("qr_reference", qrReference);
        body.put("client_uuid", clientUuid);
        body.put("passengers", passengersJson.toString());

        if (terminalMode) {
            if (!OfflineModeManager.isOnline()) {
                // Offline terminal groups restore and close the sheet before queueing, so the
                // loader is cleared.
                setDialogIssuing(sheet, issueButton, null, false, "Issue Group Ticket");
                sheet.dismiss();
                queueTerminalOfflineGroupTicket(body, paymentMethod, qrReference, totalQty, totalFare);
                return;
            }
            submitTerminalGroupTicket(body, sheet, issueButton, errorText);
            return;
        }

        // Conductor offline: the busy loader is cleared, the lines are written to the ledger as
        // unsynced, and the queue step clears the cart.
        if (!OfflineModeManager.isOnline()) {
            renderBusy(null);
            sheet.dismiss();
            recordGroupLines(clientUuid, false, paymentMethod);
            queueOfflineGroupTicket(body, clientUuid, paymentMethod, qrReference, totalQty, totalFare);
            return;
        }

        // Conductor groups are sent as live sales with the first line's boarding type; on failure
        // the sheet returns and the cart and UUID are kept.
        ApiClient.postFast(this, "api/tickets/issue.php", liveSale(body), res -> {
            setDialogIssuing(sheet, issueButton, null, false, "Issue Group Ticket");
            if (!res.success) {
                if (handleTerminalLockRefusal(res)) {
                    sheet.dismiss();
                    StatusBanner.error(this, res.message);
                    return;
                }
                if (res.httpStatus == 0) {
                    errorText.setText(TERMINAL_UNREACHABLE);
                    errorText.setVisibility(View.VISIBLE);
                } else {
                    errorText.setText(res.message != null && !res.message.isEmpty()
                            ? res.message : "Something went wrong while issuing the group ticket.");
                    errorText.setVisibility(View.VISIBLE);
                }
                return;
            }
            sheet.dismiss();

            // Ledger lines are recorded before the cart is cleared, since they are read from it.
            recordGroupLines(clientUuid, true, paymentMethod);
            ticketCart.clear();
            updateCartBar();
            String ticketNumber = "TKT-GRP-" + String.format(Locale.US, "%06d",
                    res.data.optInt("ticket_group_id"));
            ReceiptDialog.showNextOnly(this, "Group Ticket Issued",
                    buildGroupTicketReceipt(res.data, ticketNumber), "Next Ticket", null);
        });
    }

    /**
     * Sends a terminal group ticket, reusing groupRetryUuid, with the trip token and boarding type
     * forced to Terminal; failures are handled like single terminal tickets.
     */
    private void submitTerminalGroupTicket(Map<String, String> body, Dialog sheet,
                                           MaterialButton issueButton, TextView errorText) {
        String groupUuid = groupRetryUuid;
        if (groupUuid == null) {
            groupUuid = UUID.randomUUID().toString();
            groupRetryUuid = groupUuid;
        }
        body.put("client_uuid", groupUuid);
        body.put("trip_token", terminalTripToken);
        body.put("boarding_type", "Terminal");

        ApiClient.postFast(this, "api/tickets/issue.php", body, res -> {
            setDialogIssuing(sheet, issueButton, null, false, "Issue Group Ticket");
            if (!res.success) {
                if (res.httpStatus == 0) {
                    errorText.setText("Couldn't reach the server. Try again, or switch to"
                            + " Offline Mode to keep working offline. It won't be issued twice.");
                    errorText.setVisibility(View.VISIBLE);
                } else if (res.httpStatus == 401 || isTripUnavailable(res)) {
                    sheet.dismiss();
                    finishTripUnavailable(res.httpStatus == 401
                            ? "Your session has ended. Please sign in again."
                            : res.message);
                } else {
                    errorText.setText(res.message != null && !res.message.isEmpty()
                            ? res.message : "Something went wrong while issuing the group ticket.");
                    errorText.setVisibility(View.VISIBLE);
                }
                return;
            }
            sheet.dismiss();
            recordTerminalGroupLines(body.get("client_uuid"), body.get("payment_method"));
            ticketCart.clear();
            updateCartBar();
            String ticketNumber = "TKT-GRP-" + String.format(Locale.US, "%06d",
                    res.data.optInt("ticket_group_id"));
            ReceiptDialog.showNextOnly(this, "Group Ticket Issued",
                    buildGroupTicketReceipt(res.data, ticketNumber), "Next Ticket", null);
        });
    }

    /**
     * Writes one ledger entry per cart line under the group's UUID, each with its own boarding
     * type and count.
     */
    private void recordGroupLines(String clientUuid, boolean synced, String paymentMethod) {
        for (GroupCartLine line : ticketCart) {
            TripSalesLedger.recordTicket(this, tripId, clientUuid, synced,
                    line.quantity, line.quantity * line.unitFare,
                    paymentMethod, line.boardingTypeAtAdd,
                    "Manual Amount".equals(line.passengerType.optString("fare_mode")));
        }
    }

    /**
     * Adds the fields the offline queue expects: boarding and transaction type from the sale's
     * boarding type, the client UUID as local id, and a zero retry count.
     */
    private static void stampClassification(JSONObject j, String boardingType)
            throws JSONException {
        boolean pickup = "Pickup".equals(boardingType);
        j.put("boarding_type",    pickup ? "Pickup" : "Terminal");
        j.put("transaction_type", pickup ? "VIA_PICKUP" : "VIA_TERMINAL");
        j.put("local_ticket_id",  j.optString("client_uuid"));
        j.put("retry_count", 0);
    }

    /**
     * Uses the pending trip when it is this trip, else the last applied trip.
     */
    private JSONObject tripForLog() {
        JSONObject pending = PendingTripStore.read(this);
        return (pending != null && pending.optInt("id") == tripId) ? pending : activeTrip;
    }

    /**
     * True when the id belongs to a loaded passenger type with fare mode "Manual Amount"; unknown
     * ids and null give false.
     */
    private boolean isArticleType(String passengerTypeId) {
        if (passengerTypeId == null) return false;
        for (JSONObject t : passengerTypes) {
            if (passengerTypeId.equals(String.valueOf(t.optInt("id")))) {
                return "Manual Amount".equals(t.optString("fare_mode"));
            }
        }
        return false;
    }

    /**
     * Queues a conductor group ticket on the phone with its totals, logs it on the offline trip
     * log, clears the cart and shows a receipt numbered "TKT-GRP-PEND-" plus the first six UUID
     * characters.
     */
    private void queueOfflineGroupTicket(Map<String, String> body, String clientUuid,
                                         String paymentMethod, String qrReference,
                                         int totalQty, double totalFare) {
        try {
            JSONObject j = new JSONObject();
            for (Map.Entry<String, String> e : body.entrySet()) j.put(e.getKey(), e.getValue());
            j.put("trip_id", tripId);
            j.put("status", "PENDING");
            j.put("created_at", System.currentTimeMillis());
            j.put("quantity", totalQty);
            j.put("total_fare", totalFare);
            stampClassification(j, body.get("boarding_type"));
            OfflineTicketStore.enqueue(this, j);
        } catch (JSONException ignored) { }
        OfflineTripLog.recordOfflineTicket(this, tripForLog(), totalQty, totalFare);

        JSONObject receipt = groupReceiptData(totalQty, totalFare, paymentMethod, qrReference);
        try {
            receipt.put("bus_number", busNumber);
            receipt.put("conductor_name", TokenStore.getUserName(this));
        } catch (JSONException ignored) {}
        String ticketNumber = "TKT-GRP-PEND-" + clientUuid.substring(0, 6).toUpperCase(Locale.US);
        ticketCart.clear();
        updateCartBar();
        updateOfflinePendingIndicator();
        StatusBanner.makeText(this, "Offline Ticket Saved", Toast.LENGTH_LONG).show();
        ReceiptDialog.showNextOnly(this, "Group Ticket Issued (Offline)",
                buildGroupTicketReceipt(receipt, ticketNumber), "Next Ticket", null);
    }

    /**
     * Receipt data for the whole cart; reads the first line for the group boarding type, so the
     * cart must not be empty.
     */
    private JSONObject groupReceiptData(int quantity, double totalFare, String paymentMethod,
                                        String qrReference) {
        JSONObject j = new JSONObject();
        JSONArray passengers = new JSONArray();
        try {
            for (GroupCartLine line : ticketCart) {
                JSONObject p = new JSONObject();
                p.put("passenger_type", line.passengerType.optString("name"));
                p.put("quantity", line.quantity);
                p.put("fare", line.unitFare);
                p.put("total_fare", line.unitFare * line.quantity);
                JSONObject route = new JSONObject();
                route.put("origin", line.originName);
                route.put("destination", line.routeObj.optString("destination"));
                p.put("route", route);
                p.put("boarding_type", line.boardingTypeAtAdd);
                passengers.put(p);
            }
            j.put("passengers", passengers);
            j.put("quantity", quantity);
            j.put("total_fare", totalFare);
            j.put("boarding_type", ticketCart.get(0).boardingTypeAtAdd);
            j.put("payment_method", paymentMethod);
            j.put("qr_reference", qrReference);
        } catch (JSONException ignored) {}
        return j;
    }

    /**
     * Builds the printed group ticket: header, trip details, one block per passenger line, payment
     * and total.
     */
    private List<ReceiptLine> buildGroupTicketReceipt(JSONObject data, String ticketNumber) {
        List<ReceiptLine> l = new ArrayList<>();
        l.add(ReceiptLine.title("GROUP TICKET"));
        l.addAll(ReceiptOrgHeader.build(this));
        l.add(ReceiptLine.center(Formats.nowStamp()));
        l.add(ReceiptLine.hr());
        String bus = data.optString("bus_number", "");
        String conductor = data.optString("conductor_name", "");
        String payment = data.optString("payment_method", "");
        String qrRef = data.optString("qr_reference", "");
        int qty = data.optInt("quantity", 0);
        double total = data.optDouble("total_fare", 0);
        l.add(ReceiptLine.row("Ticket #", ticketNumber));
        l.add(ReceiptLine.row("Bus #", bus.isEmpty() ? "—" : bus));
        l.add(ReceiptLine.row("Conductor", conductor.isEmpty() ? "—" : conductor));
        String issuedBy = data.optString("issued_by_name", "");
        if (!issuedBy.isEmpty()) l.add(ReceiptLine.row("Issued by", issuedBy + " (Terminal)"));
        l.add(ReceiptLine.row("Passengers", String.valueOf(qty)));
        l.add(ReceiptLine.row("Boarded",
                "Pickup".equals(data.optString("boarding_type")) ? "Via Pick-up" : "Via Terminal"));
        l.add(ReceiptLine.hr());
        JSONArray passengers = data.optJSONArray("passengers");
        if (passengers != null) {
            for (int i = 0; i < passengers.length(); i++) {
                JSONObject p = passengers.optJSONObject(i);
                if (p == null) continue;
                int passengerQty = p.optInt("quantity", 1);
                // A missing line total falls back to quantity times unit fare.
                double passengerTotal = p.optDouble("total_fare",
                        passengerQty * p.optDouble("fare", 0));
                l.add(ReceiptLine.row("Type", p.optString("passenger_type", "")
                        + (passengerQty > 1 ? " × " + passengerQty : "")));
                JSONObject route = p.optJSONObject("route");
                if (route != null) {
                    l.add(ReceiptLine.row("From", route.optString("origin", "")));
                    l.add(ReceiptLine.row("To", route.optString("destination", "")));
                }
                // A line boarded another way than the group's first line says so.
                String lineBoarding = p.optString("boarding_type", data.optString("boarding_type"));
                if (!lineBoarding.equals(data.optString("boarding_type"))) l.add(ReceiptLine.row("Boarded",
                        "Pickup".equals(lineBoarding) ? "Via Pick-up" : "Via Terminal"));
                l.add(ReceiptLine.row(passengerQty > 1 ? "Subtotal" : "Fare",
                        Formats.currency(passengerTotal)));
                if (i < passengers.length() - 1) l.add(ReceiptLine.hr());
            }
        }
        l.add(ReceiptLine.hr());
        l.add(ReceiptLine.row("Payment", payment));
        if ("QR".equals(payment) && !qrRef.isEmpty()) {
            l.add(ReceiptLine.row("Ref #", qrRef));
        }
        l.add(ReceiptLine.boldRow("TOTAL",
                Formats.currency(total)));
        l.add(ReceiptLine.center(BrandingStore.getTicketFooter(this)));
        return l;
    }

    /**
     * Sends the bus out from the terminal after a PIN: refused while the cart has passengers.
     * Online goes to doPrintTerminalReceiptOnline; offline uses the offline PIN gate and
     * printTerminalReceiptOffline.
     */
    private void printTerminalReceipt() {
        if (!hasActiveTrip) return;
        if (!ticketCart.isEmpty()) {
            new AlertDialog.Builder(this)
                    .setTitle("Group ticket not issued")
                    .setMessage("Issue or clear the group ticket first — it has passengers that haven't been ticketed yet.")
                    .setPositiveButton("OK", null)
                    .show();
            return;
        }

        if (!PrinterGate.requireConnected(this)) return;
        if (!OfflineModeManager.isOnline()) {
            PinGate.requirePinOffline(this, "Print Terminal Receipt",
                    "This sends the bus out: the trip moves to On-Trip and every ticket"
                            + " after this is Via Pick-up.",
                    null, null, "Confirm & Print Receipt",
                    "Offline Mode is on — this is saved on this phone and synced automatically later.",
                    this::printTerminalReceiptOffline);
            return;
        }
        PinGate.requirePin(this, "Print Terminal Receipt",
                "This sends the bus out: the trip moves to On-Trip and every ticket"
                        + " after this is Via Pick-up.",
                null, null,
                this::doPrintTerminalReceiptOnline);
    }

    /**
     * Marks the trip On-Trip on the server, switches this screen to Via Pick-up, then fetches the
     * trip's sales summary to print the receipt.
     */
    private void doPrintTerminalReceiptOnline() {
        // Captured so the summary is fetched for the trip that was sent out even if tripId changes
        // meanwhile.
        final int printingTripId = tripId;
        terminalReceiptButton.setEnabled(false);
        renderBusy("Printing terminal receipt…");
        ApiClient.post(this, "api/trips/markOnTrip.php", null, res -> {
            if (res.httpStatus == 0) {
                renderBusy(null);
                terminalReceiptButton.setEnabled(true);
                StatusBanner.error(this,
                        "Couldn't reach the server. Try again, or switch to Offline Mode"
                                + " to keep working offline.",
                        "Retry", this::printTerminalReceipt);
                return;
            }
            // A 409 is let through with success, so the flow continues as if the trip is already
            // On-Trip.
            if (!res.success && res.httpStatus != 409) {
                renderBusy(null);
                terminalReceiptButton.setEnabled(true);
                StatusBanner.error(this, res.message != null && !res.message.isEmpty()
                        ? res.message : "Couldn't send the bus out.", "Retry", this::printTerminalReceipt);
                return;
            }

            cacheTripAsOnTrip();
            enterViaPickup();
            Map<String, String> params = new HashMap<>();
            params.put("trip_id", String.valueOf(printingTripId));
            // By this point the trip is On-Trip locally, so a failed summary fetch only affects
            // the receipt.
            ApiClient.get(this, "api/trips/remittance.php", params, fetchRes -> {
                renderBusy(null);
                terminalReceiptButton.setEnabled(true);
                if (fetchRes.success && fetchRes.data != null) {
                    TripSalesLedger.saveServerSnapshot(this, printingTripId, fetchRes.data);
                    ReceiptDialog.show(this, "Terminal Receipt",
                            buildTerminalReceipt(fetchRes.data), this::loadActiveTripThenMeta);
                } else if (fetchRes.httpStatus == 0) {
                    // On a network failure the receipt is built from the phone's own ledger
                    // instead.
                    printTerminalReceiptOffline();
                } else {
                    StatusBanner.error(this, "Couldn't load the terminal receipt.", "Retry",
                            this::printTerminalReceipt);
                }
            });
        });
    }

    /**
     * Offline terminal receipt: adopts the cached trip as a pending trip if needed, builds the
     * summary from the ledger, marks the receipt printed and switches to Via Pick-up.
     */
    private void printTerminalReceiptOffline() {
        if (PendingTripStore.read(this) == null) {
            JSONObject real = OfflineMetaCache.readActiveTrip(this);
            if (real == null) {
                StatusBanner.error(this, "Couldn't load this trip offline. Reconnect once, then try again.");
                return;
            }
            PendingTripStore.adoptRealTrip(this, real);
        }
        JSONObject pending = PendingTripStore.read(this);
        JSONObject summary = TripSalesLedger.buildSummary(this, pending.optInt("id"), pending,
                TokenStore.getUserName(this));
        // Read before marking the receipt, so a trip that started as Via Pick-up does not log a
        // terminal receipt.
        boolean originallyPickup = "VIA_PICKUP".equals(PendingTripStore.tripMode(pending));
        PendingTripStore.markTerminalReceiptPrinted(this);
        if (!originallyPickup) {
            OfflineTripLog.recordOfflineTerminalReceipt(this, PendingTripStore.read(this));
        }
        enterViaPickup();
        StatusBanner.makeText(this,
                "Saved offline — will sync automatically once you're back online.",
                Toast.LENGTH_LONG).show();
        ReceiptDialog.show(this, "Terminal Receipt (Offline)",
                buildTerminalReceipt(summary), this::loadActiveTripThenMeta);
    }

    /**
     * Switches ticketing to Via Pick-up and refreshes the action buttons.
     */
    private void enterViaPickup() {
        tripStatus = "OnTrip";
        setBoardingType("Pickup");
        updateTicketActionButtons();
    }

    /**
     * Records the move to On-Trip on the phone: a pending copy of this trip that is not pending
     * start is marked printed and synced, and the cached trip is saved with status OnTrip.
     */
    private void cacheTripAsOnTrip() {
        JSONObject pending = PendingTripStore.read(this);
        if (pending != null && pending.optInt("id") == tripId
                && !PendingTripStore.isPendingStart(pending)) {
            PendingTripStore.markTerminalReceiptPrinted(this);
            PendingTripStore.markReceiptSynced(this);
        }
        JSONObject base = OfflineMetaCache.readActiveTrip(this);
        if (base == null || base.optInt("id") != tripId) {
            base = activeTrip;
        }
        if (base == null) return;
        try {
            // Copies through toString so changing the status does not alter the cached or active
            // object itself.
            JSONObject onTrip = new JSONObject(base.toString());
            onTrip.put("status", "OnTrip");
            OfflineMetaCache.saveActiveTrip(this, onTrip);
        } catch (JSONException ignored) {}
    }

    /**
     * Builds the terminal receipt from a sales summary; without a trip object only the header is
     * returned.
     */
    private List<ReceiptLine> buildTerminalReceipt(JSONObject summary) {
        JSONObject trip = summary.optJSONObject("trip");
        List<ReceiptLine> l = new ArrayList<>();
        l.add(ReceiptLine.title("TERMINAL RECEIPT"));
        l.addAll(ReceiptOrgHeader.build(this));
        if (trip == null) return l;

        String busNumber = trip.optString("bus_number", "");
        String startedAt = trip.optString("started_at", "");
        String destination = trip.optString("destination_label",
                trip.optString("coverage_destination", ""));
        String conductorName = summary.optString("conductor_name", "");
        String driverName = trip.optString("driver_name", "");
        int passengers = summary.optInt("passenger_ticket_count", 0);
        JSONObject totalsByMethod = summary.optJSONObject("totals_by_method");
        double totalCash = totalsByMethod != null ? totalsByMethod.optDouble("Cash", 0) : 0;
        double totalQr = totalsByMethod != null ? totalsByMethod.optDouble("QR", 0) : 0;

        // A trip started offline uses its pending trip number; otherwise the number comes from
        // bus, start time and id.
        String tripNumber = PendingTripStore.isPendingStart(trip)
                ? PendingTripStore.pendingTripNumber(trip)
                : Formats.tripNumber(busNumber, startedAt, trip.optInt("id"));

        l.add(ReceiptLine.section("TRIP INFO"));
        l.add(ReceiptLine.row("Trip #", tripNumber));
        l.add(ReceiptLine.row("Origin", trip.optString("coverage_origin", "")));
        l.add(ReceiptLine.row("Destination", destination));
        l.add(ReceiptLine.row("Date", Formats.nowStamp("MM-dd-yyyy")));
        l.add(ReceiptLine.row("Time", Formats.nowStamp("hh:mma")));
        l.add(ReceiptLine.row("Driver", driverName.isEmpty() ? "—" : driverName));
        l.add(ReceiptLine.row("Conductor", conductorName.isEmpty() ? "—" : conductorName));
        l.add(ReceiptLine.row("Bus Number", busNumber.isEmpty() ? "—" : busNumber));
        l.add(ReceiptLine.row("Total Passenger", String.valueOf(passengers)));
        l.add(ReceiptLine.row("Total Cash", Formats.currency(totalCash)));
        l.add(ReceiptLine.row("Total QR", Formats.currency(totalQr)));
        l.add(ReceiptLine.boldRow("Total Value",
                Formats.currency(totalCash + totalQr)));

        l.add(ReceiptLine.section("OPENING SALE DATE/TIME"));
        l.add(ReceiptLine.center(Formats.dateOnly(startedAt) + " "
                + Formats.timeOfDayReceipt(startedAt)));
        return l;
    }

    /**
     * Queues a single conductor ticket on the phone, records it in the ledger and offline trip
     * log, and shows a receipt numbered "TKT-PEND-" plus the first six UUID characters.
     */
    private void queueOfflineTicket(Map<String, String> body, double unitFare, int quantity,
                                    String passengerTypeName, String originName,
                                    String destinationName, String boardingTypeAtSale,
                                    String paymentMethod, String qrReference) {

        // Reuses the sale's client_uuid when the body has one, otherwise creates a new one.
        final String clientUuid = body.containsKey("client_uuid")
                ? body.get("client_uuid") : UUID.randomUUID().toString();
        try {
            JSONObject j = new JSONObject();
            for (Map.Entry<String, String> e : body.entrySet()) j.put(e.getKey(), e.getValue());
            j.put("client_uuid", clientUuid);
            j.put("trip_id", tripId);
            j.put("status", "PENDING");
            j.put("created_at", System.currentTimeMillis());
            stampClassification(j, boardingTypeAtSale);
            j.put("fare", unitFare);
            j.put("total_fare", unitFare * quantity);
            OfflineTicketStore.enqueue(this, j);
        } catch (JSONException ignored) { }

        TripSalesLedger.recordTicket(this, tripId, clientUuid,
                quantity, unitFare * quantity, paymentMethod, boardingTypeAtSale,
                isArticleType(body.get("passenger_type_id")));
        OfflineTripLog.recordOfflineTicket(this, tripForLog(), quantity, unitFare * quantity);

        JSONObject r = new JSONObject();
        try {
            r.put("quantity", quantity);
            r.put("fare", unitFare);
            r.put("total_fare", unitFare * quantity);
            r.put("passenger_type", passengerTypeName);
            if (body.containsKey("article_label")) {
                r.put("article_label", body.get("article_label"));
            }
            r.put("boarding_type", boardingTypeAtSale);
            r.put("payment_method", paymentMethod);
            r.put("qr_reference", qrReference);
            r.put("bus_number", busNumber);
            r.put("conductor_name", TokenStore.getUserName(this));
            if (originName != null && destinationName != null) {
                JSONObject route = new JSONObject();
                route.put("origin", originName);
                route.put("destination", destinationName);
                r.put("route", route);
            }
        } catch (JSONException ignored) { }
        String localId = "TKT-PEND-" + clientUuid.substring(0, 6).toUpperCase(Locale.US);
        updateOfflinePendingIndicator();
        StatusBanner.makeText(this, "Offline Ticket Saved", Toast.LENGTH_LONG).show();
        ReceiptDialog.showNextOnly(this, "Ticket Issued (Offline)", buildTicketReceipt(r, localId), "Next Ticket", null);
    }

    private List<ReceiptLine> buildTicketReceipt(JSONObject data, String ticketNumber) {
        String org = BrandingStore.getOrgName(this);
        return PassengerTicketReceipt.build(
                org.isEmpty() ? BrandingStore.getReceiptOrgName(this) : org,
                BrandingStore.getTicketFooter(this),
                Formats.nowStamp("MMM dd, yyyy hh:mma").toUpperCase(Locale.US),
                data, ticketNumber);
    }

    /**
     * Returns the text when it parses as a double, else "0", so later parses cannot throw.
     */
    private String safeNumber(String s) {
        try { Double.parseDouble(s); return s; } catch (NumberFormatException e) { return "0"; }
    }

    private void showDispatchDialog() {
        openDispatchScreen(null, 0, null);
    }

    /**
     * Opens the dispatch form for the current trip, optionally refilled with a failed attempt's
     * values and error. resumedDraft is true when those values match the dispatch whose UUID is
     * being kept.
     */
    private void openDispatchScreen(String prefillLocation, double prefillAmount, String formError) {
        if (!hasActiveTrip) { StatusBanner.makeText(this, "Start a trip first.", Toast.LENGTH_SHORT).show();    return; }
        if (!PrinterGate.requireConnected(this)) return;
        String label = busNumber.isEmpty() ? "Current trip" : busNumber;
        if (!coverageOrigin.isEmpty() && !coverageDestination.isEmpty()) {
            label += "  ·  " + coverageOrigin + " → " + coverageDestination;
        }
        boolean resumedDraft = prefillLocation != null && dispatchRetryUuid != null
                && (prefillLocation + "|" + prefillAmount).equals(dispatchRetryKey);
        dispatchLauncher.launch(DispatchActivity.intent(this, tripId, label,
                prefillLocation, prefillAmount, formError, resumedDraft));
    }

    /**
     * Records a dispatch: reuses the kept UUID when location and amount match the last network
     * failure, queues it offline, or sends it and reopens the form on failure.
     */
    private void submitDispatch(String location, double amount) {

        String retryKey = location + "|" + amount;
        String clientUuid = retryKey.equals(dispatchRetryKey) && dispatchRetryUuid != null
                ? dispatchRetryUuid
                : UUID.randomUUID().toString();
        // The kept pair is cleared before sending; only a new network failure stores it again.
        dispatchRetryKey = null;
        dispatchRetryUuid = null;

        Map<String, String> body = new HashMap<>();
        body.put("barker_name", location);
        body.put("amount", String.valueOf(amount));
        body.put("client_uuid", clientUuid);
        if (!OfflineModeManager.isOnline()) {
            DispatchActivity.rememberLocation(this, location);
            queueOfflineDispatch(location, amount, clientUuid);
            return;
        }
        renderBusy("Recording dispatch…");
        ApiClient.postFast(this, "api/dispatch/issue.php", body, res -> {
            renderBusy(null);
            if (!res.success) {

                // Server-side rejections do not keep the UUID, so a resubmit counts as a new
                // dispatch.
                if (res.httpStatus == 0) {
                    dispatchRetryKey = retryKey;
                    dispatchRetryUuid = clientUuid;
                }
                openDispatchScreen(location, amount,
                        res.httpStatus == 0
                                ? "Couldn't reach the server. Try again, or switch to Offline Mode to keep working offline."
                                : res.message != null && !res.message.isEmpty() ? res.message
                                : "Something went wrong while recording the dispatch.");
                return;
            }
            DispatchActivity.rememberLocation(this, location);
            TripSalesLedger.recordDispatch(this, tripId, clientUuid, true, amount);
            // Zero-padded to six digits, for example dispatch_id 7 prints "DSP-000007"; a missing
            // body gives 0.
            String dispatchNumber = "DSP-" + String.format(Locale.US, "%06d",
                    res.data != null ? res.data.optInt("dispatch_id") : 0);
            ReceiptDialog.showNextOnly(this, "Dispatch Recorded",
                    buildDispatchReceipt(res.data, location, amount, dispatchNumber),
                    "Back to Ticketing", null);
        });
    }

    /**
     * Saves the dispatch on the phone for later upload, records it in the ledger and offline log,
     * and shows a receipt numbered "DSP-PEND-" plus the first six UUID characters.
     */
    private void queueOfflineDispatch(String location, double amount, String clientUuid) {
        try {
            JSONObject j = new JSONObject();
            j.put("barker_name", location);
            j.put("amount", amount);
            j.put("client_uuid", clientUuid);
            j.put("trip_id", tripId);
            j.put("status", "PENDING");
            j.put("created_at", System.currentTimeMillis());
            OfflineDispatchStore.enqueue(this, j);
        } catch (JSONException ignored) { }
        TripSalesLedger.recordDispatch(this, tripId, clientUuid, amount);
        OfflineTripLog.recordOfflineDispatch(this, tripForLog(), amount);

        JSONObject r = new JSONObject();
        try {
            r.put("bus_number", busNumber);
            r.put("conductor_name", TokenStore.getUserName(this));
        } catch (JSONException ignored) { }
        String dispatchNumber = "DSP-PEND-" + clientUuid.substring(0, 6).toUpperCase(Locale.US);
        updateOfflinePendingIndicator();
        StatusBanner.makeText(this, "Saved offline — will submit automatically once you're back online.", Toast.LENGTH_LONG).show();
        ReceiptDialog.showNextOnly(this, "Dispatch Recorded (Offline)",
                buildDispatchReceipt(r, location, amount, dispatchNumber), "Back to Ticketing", null);
    }

    /**
     * Receipt for a dispatch; bus and conductor come from the response or offline data, blank when
     * there is none.
     */
    private List<ReceiptLine> buildDispatchReceipt(JSONObject data, String location, double amount,
                                                   String dispatchNumber) {
        return DispatchReceipt.build(this, dispatchNumber,
                data != null ? data.optString("bus_number", "") : "",
                data != null ? data.optString("conductor_name", "") : "",
                location, amount, Formats.nowStamp(), false);
    }
}
