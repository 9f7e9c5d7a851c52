/*
 * Runs the signed-in dispatcher's home screen. onCreate wires the buttons, the drawer and
 * pull-to-refresh, and onResume checks the session, redraws and starts an offline sync. A trip
 * arrives from a scanned QR or from the Trip ID screen, and both paths go through openTrip into
 * ticketing. Results from ticketing or from the Done PIN screen feed countFinishedTrip, which
 * stores one summary per trip under the dispatcher's id, keyed by operating day. Every section
 * reads the same per-owner offline store, so refresh redraws the profile, the unfinished trip,
 * today's figures and the sync notices together from local state.
 */
package com.example.bits_conductor.ui.terminal;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ApiResult;
import com.example.bits_conductor.api.LoginPrefetch;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.TerminalOfflineStore;
import com.example.bits_conductor.offline.TerminalOfflineSyncer;
import com.example.bits_conductor.ui.common.NavDrawerUi;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;
import com.example.bits_conductor.ui.settings.SettingsActivity;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.SessionGuard;
import com.example.bits_conductor.util.TokenStore;
import com.example.bits_conductor.util.TripQrPayload;
import com.journeyapps.barcodescanner.ScanContract;
import com.journeyapps.barcodescanner.ScanOptions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Home of a signed-in terminal dispatcher: who and where they are, today's figures, the trip
 * left unfinished on this phone, and the ways into terminal ticketing (scan the conductor's Trip
 * QR, or type the Trip ID). Tickets saved offline are synced from here.
 */
public class TerminalDispatcherActivity extends TerminalScreenActivity {

    /**
     * The ticketing result message is compared with this exact text to tell an ended session apart
     * from other unavailable-trip results, so the two strings must stay identical.
     */
    private static final String SESSION_ENDED = "Your session has ended. Please sign in again.";

    /** Figures of the trips finished today, per dispatcher: {day, trips: {trip_token: summary}}. */
    private static final String TODAY_PREFS = "bits_terminal_today";

    /**
     * The signed-in user's id, read once in onCreate. Every offline-store call and the
     * today-preferences key are scoped by it, so each user id keeps its own sessions and figures
     * on a shared phone.
     */
    private int owner;
    private DrawerLayout drawerLayout;
    private View navDrawer;
    /**
     * Its spinner is stopped only by syncNow: at once when offline, otherwise in the sync
     * callback.
     */
    private SwipeRefreshLayout swipeRefresh;
    /** The trip whose Done PIN screen was opened from here. */
    private String doneTripToken;

    /** A scanned Trip QR is checked and read on the phone; no server call. */
    private final ActivityResultLauncher<ScanOptions> scanLauncher =
            registerForActivityResult(new ScanContract(), result -> {
                if (result.getContents() == null) return; // cancelled
                // The QR is parsed locally. A null trip means the payload was rejected, and
                // qr.error holds the reason shown in the banner.
                TripQrPayload.Result qr = TripQrPayload.parse(result.getContents());
                if (qr.trip == null) {
                    StatusBanner.error(this, qr.error);
                    return;
                }
                // The trip is turned back into JSON text, so the scan and Trip ID paths hand
                // openTrip the same form.
                openTrip(qr.trip.toString());
            });

    /** The Trip ID screen hands the resolved trip back as JSON text under "trip". */
    private final ActivityResultLauncher<Intent> lookupLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // A cancelled or empty return does nothing here; onResume redraws the screen when
                // it comes back to the front anyway.
                if (result.getResultCode() == RESULT_OK && data != null
                        && data.getStringExtra(TerminalTripLookupActivity.EXTRA_TRIP) != null) {
                    openTrip(data.getStringExtra(TerminalTripLookupActivity.EXTRA_TRIP));
                }
            });

    private final ActivityResultLauncher<Intent> ticketingLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                Intent data = result.getData();
                // A null token in the returned data is ignored inside countFinishedTrip, so
                // nothing is counted then.
                if (result.getResultCode() == TicketingActivity.RESULT_DONE && data != null) {
                    countFinishedTrip(data.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP_TOKEN));
                } else if (result.getResultCode() == TicketingActivity.RESULT_TRIP_UNAVAILABLE) {
                    String message = data != null
                            ? data.getStringExtra(TicketingActivity.EXTRA_RESULT_MESSAGE) : null;
                    // Ticketing ends with this message after a 401.
                    if (SESSION_ENDED.equals(message)) {
                        // Returns before refresh, because this screen is being left for sign-in.
                        signOut(message);
                        return;
                    }
                    // The server takes no more terminal work on this trip, so its local session is
                    // closed too and no longer shows as the unfinished trip.
                    if (data != null) TerminalOfflineStore.finishedOnline(this, owner,
                            data.getStringExtra(TicketingActivity.EXTRA_TERMINAL_TRIP_TOKEN));
                    // Falls back to a general message when ticketing returned none.
                    StatusBanner.error(this, !TextUtils.isEmpty(message) ? message
                            : "This trip is not currently available for terminal ticketing.");
                }
                // Runs for every other result code too, cancel included, so the card, the counts
                // and the notices match the store after ticketing.
                refresh();
            });

    /** Done Terminal Ticketing for the unfinished trip, started from this screen. */
    private final ActivityResultLauncher<Intent> doneLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> {
                // doneTripToken is set by doneTicketing just before launch. The trip is counted
                // only when the PIN screen reports RESULT_OK.
                if (result.getResultCode() == RESULT_OK) countFinishedTrip(doneTripToken);
                refresh();
            });

    /** Back closes the drawer while it is open. */
    private final OnBackPressedCallback drawerBack = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            // Reached only while the callback is enabled, which the drawer listener limits to the
            // time the drawer is open. Otherwise Back falls through to normal handling.
            drawerLayout.closeDrawers();
        }
    };

    /** The reference the rest of the app shows for a trip, e.g. TRIP-B101-250314-000182. */
    public static String tripNumber(JSONObject trip) {
        // Missing fields become "" and the id becomes 0, the optInt default, so a partial trip
        // object still yields a reference instead of throwing.
        return Formats.tripNumber(trip.optString("bus_number", ""),
                trip.optString("started_at", ""), trip.optInt("id"));
    }

    /**
     * Ends the sign-in (server logout, local tokens, location sharing) and opens the sign-in
     * screen for the same role.
     */
    static void signOut(Activity activity, String message) {
        // Read before the clear removes the role: the PIN and void screens also serve conductors.
        boolean dispatcher = TokenStore.isTerminalDispatcher(activity);
        SessionGuard.release(activity);
        StatusBanner.makeText(activity, message, Toast.LENGTH_LONG).show();
        // Opens the sign-in screen for the role read before release, not the role stored
        // afterwards.
        SessionGuard.openSignIn(activity, dispatcher);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_dispatcher);
        // Must be read before the saveMe call below, which keeps only the dispatcher row whose id
        // equals owner.
        owner = TokenStore.getUserId(this);

        swipeRefresh = findViewById(R.id.dispatcherSwipeRefresh);
        // loadProfile does not touch the spinner; the syncNow call ends it.
        swipeRefresh.setOnRefreshListener(() -> {
            loadProfile();
            syncNow();
        });
        findViewById(R.id.scanTripQrButton).setOnClickListener(v -> startScan());
        findViewById(R.id.enterTripIdButton).setOnClickListener(v -> enterTripId());
        findViewById(R.id.unfinishedContinueButton).setOnClickListener(v -> continueTicketing());
        findViewById(R.id.unfinishedDoneButton).setOnClickListener(v -> doneTicketing());
        setupDrawer();

        // The saved sign-in list holds this dispatcher's terminal until the fresh one arrives.
        saveMe(LoginPrefetch.stored(this, LoginPrefetch.DISPATCHERS));
        // Fetches only when online. Offline, the stored list passed to saveMe above is all there
        // is.
        loadProfile();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // When enforce returns true the screen stops here, with nothing drawn or synced.
        if (SessionGuard.enforce(this)) return;
        refresh();
        syncNow();
    }

    private void setupDrawer() {
        drawerLayout = findViewById(R.id.dispatcherDrawerLayout);
        navDrawer = findViewById(R.id.navDrawer);
        findViewById(R.id.burgerMenuButton).setOnClickListener(v -> drawerLayout.openDrawer(navDrawer));
        findViewById(R.id.navCloseButton).setOnClickListener(v -> drawerLayout.closeDrawer(navDrawer));
        ((TextView) findViewById(R.id.navVersion)).setText(NavDrawerUi.footerText(this));

        // Home has no action; tapping it only closes the drawer.
        bindNavItem(R.id.navHome, null);
        bindNavItem(R.id.navScanTrip, this::startScan);
        bindNavItem(R.id.navEnterTripId, this::enterTripId);
        bindNavItem(R.id.navContinueTicketing, this::continueTicketing);
        bindNavItem(R.id.navDoneTicketing, this::doneTicketing);
        bindNavItem(R.id.navVoidTicket, this::voidTicket);
        bindNavItem(R.id.navPrinter, () -> startActivity(new Intent(this, PrinterSetupActivity.class)));
        bindNavItem(R.id.navSettings, () -> startActivity(new Intent(this, SettingsActivity.class)));
        bindNavItem(R.id.navLogout, this::confirmSignOut);
        // Home is marked as the current row.
        findViewById(R.id.navHome).setActivated(true);

        // Ties the Back callback to the drawer state, so Back closes the drawer only while it is
        // open.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) { drawerBack.setEnabled(true); }

            @Override
            public void onDrawerClosed(View drawerView) { drawerBack.setEnabled(false); }
        });
        // Registered with this activity as lifecycle owner, so the callback is active only while
        // the activity is started and goes away with it.
        getOnBackPressedDispatcher().addCallback(this, drawerBack);
    }

    /** Closes the drawer at once, then runs the row's action. */
    private void bindNavItem(int itemId, Runnable action) {
        findViewById(itemId).setOnClickListener(v -> {
            // The callback is disabled here directly, because the drawer is closed without
            // animation right before another screen may open.
            drawerBack.setEnabled(false);
            drawerLayout.closeDrawer(navDrawer, false);
            if (action != null) action.run();
        });
    }

    /**
     * Reads only local state (token store, offline store, preferences); no network call is made.
     */
    private void refresh() {
        showProfile();
        showUnfinishedTrip();
        showToday();
        showNotices();
    }

    // --- finding a trip ---------------------------------------------------------------------

    private void startScan() {
        // Scans only QR codes and leaves the orientation free so either phone can be turned.
        scanLauncher.launch(new ScanOptions()
                .setDesiredBarcodeFormats(ScanOptions.QR_CODE)
                .setPrompt("Point the camera at the Trip QR on the conductor's phone")
                .setBeepEnabled(true)
                .setOrientationLocked(false));
    }

    private void enterTripId() {
        lookupLauncher.launch(new Intent(this, TerminalTripLookupActivity.class));
    }

    /**
     * Opens terminal ticketing for a trip (its JSON text, passed on unchanged). Online, the server
     * opens the terminal session itself (resolveTrip, heartbeats, sales); offline, the session is
     * begun here as opened offline, so its open is sent once the phone is back online.
     */
    private void openTrip(String tripJson) {
        // Offline, the local session is begun before ticketing opens, so the trip shows as
        // unfinished and is scoped to this owner even though the server has not seen it.
        if (!OfflineModeManager.isOnline()) {
            try {
                JSONObject trip = new JSONObject(tripJson);
                // A trip without trip_token gets no local session; it is still handed to
                // ticketing, which decides.
                if (!trip.optString("trip_token", "").isEmpty()) {
                    TerminalOfflineStore.begin(this, owner, trip, tripNumber(trip), true);
                }
            } catch (JSONException ignored) {
                // Ticketing itself refuses a trip it can't read.
            }
        }
        // Launched in every case with the same unchanged text, online or offline.
        ticketingLauncher.launch(new Intent(this, TicketingActivity.class)
                .putExtra(TicketingActivity.EXTRA_TERMINAL_TRIP, tripJson));
    }

    // --- the unfinished trip ----------------------------------------------------------------

    private void showUnfinishedTrip() {
        // The store's open session decides both the card and the drawer's trip section, so they
        // show or hide together.
        JSONObject session = TerminalOfflineStore.openSession(this, owner);
        int visibility = session != null ? View.VISIBLE : View.GONE;
        findViewById(R.id.unfinishedTripCard).setVisibility(visibility);
        findViewById(R.id.navTripSection).setVisibility(visibility);
        if (session == null) return;

        JSONObject trip = session.optJSONObject("trip");
        // An empty object keeps the optString calls below showing blanks instead of failing.
        if (trip == null) trip = new JSONObject();
        String number = session.optString("trip_number", "");
        ((TextView) findViewById(R.id.unfinishedTripNumberText)).setText(number);
        ((TextView) findViewById(R.id.navTripLabel)).setText(number);
        ((TextView) findViewById(R.id.unfinishedTripRouteText)).setText(
                trip.optString("coverage_origin") + "  →  " + trip.optString("coverage_destination"));
        // The conductor part is left out when the name is empty; the bus number falls back to a
        // dash.
        String conductor = trip.optString("conductor_name", "");
        ((TextView) findViewById(R.id.unfinishedTripHintText)).setText(
                "Bus " + trip.optString("bus_number", "—")
                        + (conductor.isEmpty() ? "" : "  ·  Conductor: " + conductor)
                        + "  ·  Opened " + Formats.timeOfDay(session.optString("opened_at"))
                        + "\nContinue ticketing, or finish it with Done Terminal Ticketing.");
    }

    private void continueTicketing() {
        JSONObject session = TerminalOfflineStore.openSession(this, owner);
        // If the store no longer holds an open session with a trip, the screen is redrawn to hide
        // the card instead of launching anything.
        if (session == null || session.optJSONObject("trip") == null) {
            refresh();
            return;
        }
        openTrip(session.optJSONObject("trip").toString());
    }

    private void doneTicketing() {
        JSONObject session = TerminalOfflineStore.openSession(this, owner);
        if (session == null || session.optJSONObject("trip") == null) {
            refresh();
            return;
        }
        // Remembered for doneLauncher, whose result carries no trip token back.
        doneTripToken = session.optString("trip_token");
        doneLauncher.launch(TerminalPinActivity.doneIntent(this, session.optJSONObject("trip"),
                session.optString("trip_number", "")));
    }

    private void voidTicket() {
        JSONObject session = TerminalOfflineStore.openSession(this, owner);
        // Void needs only the token and number, so unlike Continue and Done it does not require
        // the trip object.
        if (session == null) {
            refresh();
            return;
        }
        startActivity(TerminalVoidActivity.intent(this, session.optString("trip_token"),
                session.optString("trip_number", "")));
    }

    // --- today's figures --------------------------------------------------------------------

    /**
     * Adds a finished trip's figures to today's, once per trip: from this phone's copy of the
     * session while it is still kept, else from the server's totals for the trip.
     */
    private void countFinishedTrip(String tripToken) {
        if (TextUtils.isEmpty(tripToken)) return;
        // The local copy is tried first, which works offline and needs no server call.
        JSONObject session = TerminalOfflineStore.sessionForTrip(this, owner, tripToken);
        if (session != null) {
            addToToday(tripToken, TerminalOfflineStore.summary(session));
            return;
        }
        // Without a local copy, an offline phone does not count the trip, and nothing here retries
        // it later.
        if (!OfflineModeManager.isOnline()) return;
        Map<String, String> params = new HashMap<>();
        params.put("trip_token", tripToken);
        // Fetches the trip's totals from the "summary" object of the tickets response; a failed
        // call or a missing summary adds nothing.
        ApiClient.post(this, "api/terminal/tickets.php", params, result -> {
            JSONObject summary = result.success && result.data != null
                    ? result.data.optJSONObject("summary") : null;
            if (summary == null) return;
            // Keyed by trip token, so counting the same trip again overwrites its entry instead of
            // adding, which keeps it once per trip.
            addToToday(tripToken, summary);
            // The answer may arrive after the screen has closed; the figures are still saved, but
            // the views are left alone.
            if (!isFinishing() && !isDestroyed()) showToday();
        });
    }

    private JSONObject readToday() {
        SharedPreferences prefs = getSharedPreferences(TODAY_PREFS, MODE_PRIVATE);
        try {
            // Stored as text under the owner id. A missing entry reads as "{}", whose day is 0, so
            // it falls through to a fresh day.
            JSONObject today = new JSONObject(prefs.getString(String.valueOf(owner), "{}"));
            // A new operating day starts from zero.
            if (today.optInt("day") == TokenStore.currentOperatingDay()
                    && today.optJSONObject("trips") != null) return today;
            // A stored day other than the current operating day gives {day: current, trips: {}};
            // the old figures are overwritten on the next write.
            return new JSONObject().put("day", TokenStore.currentOperatingDay())
                    .put("trips", new JSONObject());
        } catch (JSONException e) {
            // Unreadable text yields an object without trips, so addToToday drops the write and
            // showToday shows zero.
            return new JSONObject();
        }
    }

    private void addToToday(String tripToken, JSONObject summary) {
        JSONObject today = readToday();
        JSONObject trips = today.optJSONObject("trips");
        // Reached only after the JSONException case in readToday.
        if (trips == null) return;
        try {
            trips.put(tripToken, summary);
        } catch (JSONException ignored) {
            return;
        }
        // The whole day object is rewritten, which also persists a fresh day in place of an old
        // one.
        getSharedPreferences(TODAY_PREFS, MODE_PRIVATE).edit()
                .putString(String.valueOf(owner), today.toString()).apply();
    }

    /** Finished trips plus the sales so far on the unfinished one. */
    private void showToday() {
        JSONObject trips = readToday().optJSONObject("trips");
        if (trips == null) trips = new JSONObject();
        int tickets = 0;
        double total = 0;
        // Example: finished trips with 3 passenger tickets and 1 article, and with 2 and 0, give 6
        // tickets; their totals are summed the same way, a missing total counting 0.
        for (Iterator<String> it = trips.keys(); it.hasNext(); ) {
            JSONObject s = trips.optJSONObject(it.next());
            if (s == null) continue;
            tickets += s.optInt("passenger_ticket_count") + s.optInt("article_count");
            total += s.optDouble("total", 0);
        }
        JSONObject open = TerminalOfflineStore.openSession(this, owner);
        // The open session is added only when its token is not already among the finished trips,
        // so a trip still held open locally is not counted twice.
        if (open != null && !trips.has(open.optString("trip_token"))) {
            JSONObject s = TerminalOfflineStore.summary(open);
            tickets += s.optInt("passenger_ticket_count") + s.optInt("article_count");
            total += s.optDouble("total", 0);
        }
        ((TextView) findViewById(R.id.todayTicketsText)).setText(String.valueOf(tickets));
        ((TextView) findViewById(R.id.todayTotalText)).setText(Formats.currency(total));
    }

    // --- sync and notices -------------------------------------------------------------------

    private void syncNow() {
        // Offline: stop the spinner and redraw the notices so they say tickets wait for a
        // connection.
        if (!OfflineModeManager.isOnline()) {
            swipeRefresh.setRefreshing(false);
            showNotices();
            return;
        }
        // The callback redraws everything after the run, unless the screen has closed in the
        // meantime.
        TerminalOfflineSyncer.sync(this, () -> {
            if (isFinishing() || isDestroyed()) return;
            swipeRefresh.setRefreshing(false);
            refresh();
        });
        // A run already under way returns at once; the notice says it is still going.
        showNotices();
    }

    /** Tickets saved on this phone that the server doesn't have yet. */
    private void showNotices() {
        LinearLayout list = findViewById(R.id.noticesList);
        // Rebuilt from scratch on every call, so repeated calls do not stack rows.
        list.removeAllViews();
        int pending = TerminalOfflineStore.countPending(this, owner);
        int failed = TerminalOfflineStore.countFailed(this, owner);
        if (pending > 0) {
            // "Syncing now" takes precedence over the online check. Example: 1 pending ticket
            // while offline and idle reads "1 ticket waiting to sync once you're back online."
            addNotice(list, tickets(pending) + " waiting to sync"
                    + (TerminalOfflineSyncer.isSyncing() ? " — syncing now…"
                    : OfflineModeManager.isOnline() ? "." : " once you're back online."), false);
        }
        if (failed > 0) {
            // The failed row is shown in the danger colour and retries through syncNow when
            // tapped.
            addNotice(list, tickets(failed) + " couldn't sync — tap to try again.", true)
                    .setOnClickListener(v -> syncNow());
        }
        // The whole section is hidden when neither row was added.
        findViewById(R.id.noticesSection).setVisibility(list.getChildCount() > 0 ? View.VISIBLE : View.GONE);
    }

    private TextView addNotice(LinearLayout list, String text, boolean danger) {
        TextView row = new TextView(this);
        row.setText(text);
        row.setTextSize(14);
        row.setTextColor(getColor(danger ? R.color.bits_danger : R.color.bits_text));
        row.setBackgroundResource(R.drawable.terminal_card_bg);
        row.setPadding(dp(14), dp(12), dp(14), dp(12));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = dp(8);
        list.addView(row, lp);
        // Returned so the caller can attach a click handler, as the failed row does.
        return row;
    }

    private static String tickets(int n) {
        // Example: 1 gives "1 ticket", 3 gives "3 tickets".
        return n + (n == 1 ? " ticket" : " tickets");
    }

    // --- profile ----------------------------------------------------------------------------

    /** This dispatcher's row (name, terminal) from the sign-in list, which needs no token. */
    private void loadProfile() {
        // Offline, the stored list stays as it is.
        if (!OfflineModeManager.isOnline()) return;
        ApiClient.get(this, LoginPrefetch.DISPATCHERS, null, result -> {
            // Saved even if the screen is closing, so the offline Terminal Receipt still gets the
            // row.
            saveMe(result);
            if (!isFinishing() && !isDestroyed()) showProfile();
        });
    }

    /** Keeps {dispatcher: {id, name, terminal_name}} for the offline Terminal Receipt. */
    private void saveMe(ApiResult result) {
        // A failed result or a missing array saves nothing, and the earlier copy stays.
        JSONArray list = result != null && result.success && result.data != null
                ? result.data.optJSONArray("dispatchers") : null;
        for (int i = 0; list != null && i < list.length(); i++) {
            JSONObject d = list.optJSONObject(i);
            // Only the row whose id equals owner is saved; the loop ends at the first match.
            if (d == null || d.optInt("id") != owner) continue;
            try {
                TerminalOfflineStore.saveMe(this, owner, new JSONObject().put("dispatcher", d));
            } catch (JSONException ignored) {
            }
            return;
        }
    }

    private void showProfile() {
        // Trimmed, so a name of only spaces shows as a dash.
        String name = TokenStore.getUserName(this).trim();
        JSONObject me = TerminalOfflineStore.readMe(this, owner);
        JSONObject dispatcher = me != null ? me.optJSONObject("dispatcher") : null;
        // isNull first: optString turns a JSON null into "null".
        String terminal = dispatcher != null && !dispatcher.isNull("terminal_name")
                ? dispatcher.optString("terminal_name", "") : "";
        // With no terminal name, the dispatcher is shown as serving any terminal.
        String terminalLabel = terminal.isEmpty() ? "Any terminal" : "Terminal: " + terminal;
        ((TextView) findViewById(R.id.dispatcherNameText)).setText(name.isEmpty() ? "—" : name);
        ((TextView) findViewById(R.id.dispatcherTerminalText)).setText(terminalLabel);
        ((TextView) findViewById(R.id.navUserName)).setText(name.isEmpty() ? "—" : name);
        ((TextView) findViewById(R.id.navUserTerminal)).setText(terminalLabel);
    }

    private void confirmSignOut() {
        // Pending and failed tickets are counted together only for the warning text; Sign out goes
        // ahead either way.
        int unsent = TerminalOfflineStore.countPending(this, owner)
                + TerminalOfflineStore.countFailed(this, owner);
        new AlertDialog.Builder(this)
                .setTitle("Sign out?")
                .setMessage(unsent > 0
                        ? tickets(unsent) + " on this phone haven't synced yet. They sync after you sign in again."
                        : "You'll need your PIN to sign in again.")
                .setPositiveButton("Sign out", (d, w) -> signOut("You've signed out."))
                .setNegativeButton("Cancel", null)
                .show();
    }
}
