/*
 * Runs the conductor's home screen, choosing among an active-trip card, a no-trip or
 * waiting-for-dispatcher card, and an account-locked card. Each resume checks the session,
 * refreshes the clock status and calls reload(). Online, reload() first flushes queued offline
 * work through OfflineSync and then asks the server for the active trip, the trip history and the
 * remittance totals. Offline, it renders from locally stored trip state instead. applyTrip() sets
 * activeTripId, and that value together with clockedIn decides whether the live-location service
 * runs and what the monitoring card shows. Four main-looper handlers drive timed work, and onPause
 * cancels every one of them.
 */
package com.example.bits_conductor.ui.dashboard;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.IntentSenderRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.ColorRes;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.core.widget.TextViewCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ApiResult;
import com.example.bits_conductor.api.BrandingRepository;
import com.example.bits_conductor.location.LiveLocationState;
import com.example.bits_conductor.offline.OfflineDispatchStore;
import com.example.bits_conductor.offline.OfflineMetaCache;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.offline.OfflineSync;
import com.example.bits_conductor.offline.OfflineTicketStore;
import com.example.bits_conductor.offline.OfflineTripLog;
import com.example.bits_conductor.offline.PendingTripStore;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.BrandLoaderView;
import com.example.bits_conductor.ui.common.CalculatorDialog;
import com.example.bits_conductor.ui.common.ConnectionChip;
import com.example.bits_conductor.ui.common.NavDrawerUi;
import com.example.bits_conductor.ui.common.PinGate;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.ui.login.LoginActivity;
import com.example.bits_conductor.ui.logout.LogoutActivity;
import com.example.bits_conductor.ui.offline.OfflineTripsActivity;
import com.example.bits_conductor.ui.offline.SyncProgressDialog;
import com.example.bits_conductor.ui.profile.ProfileActivity;
import com.example.bits_conductor.ui.remittance.RemittanceActivity;
import com.example.bits_conductor.ui.remittance.RemittanceListActivity;
import com.example.bits_conductor.ui.settings.SettingsActivity;
import com.example.bits_conductor.ui.summary.ShiftSummaryActivity;
import com.example.bits_conductor.ui.ticketing.TicketingActivity;
import com.example.bits_conductor.ui.trip.StartTripActivity;
import com.example.bits_conductor.ui.tripinfo.TripInfoActivity;
import com.example.bits_conductor.util.BrandingStore;
import com.example.bits_conductor.util.DeviceIdentity;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.SessionGuard;
import com.example.bits_conductor.util.ThemeSettingsStore;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conductor dashboard: greeting, shift stats, the active-trip card with its Trip QR,
 * Start Trip / Issue Ticket, live-location monitoring and the burger menu.
 */
public class DashboardActivity extends BaseActivity {

    /**
     * Page size for trip history. loadHistory() only ever requests page 1, so the dashboard list
     * holds at most this many trips.
     */
    private static final int HISTORY_BATCH_SIZE = 30;

    // Views
    private TextView orgName;
    private TextView greetingText;
    private TextView dateText;
    private View summaryRow;
    private TextView statPassengersValue;
    private TextView statCollectionValue;
    private TextView statCashValue;
    private TextView statQrValue;
    private TextView statRemittedValue;
    private TextView statUnremittedValue;
    private MaterialButton viewUnremittedButton;
    private MaterialButton viewRemittedButton;
    private View activeTripCard;
    private View tripQrCard;
    private android.widget.ImageView tripQrImage;
    private TextView tripQrTripNo;
    private TextView tripQrBus;
    private TextView tripQrDriver;
    private TextView tripQrConductor;
    // Heading details captured during renderTripQr(), so the enlarged QR can show them too.
    private String tripQrNumberLabel = "";
    private String tripQrMetaLabel = "";
    /** Re-probes the Trip QR validity while it is on screen. */
    private final Handler tripQrHandler =
        new Handler(Looper.getMainLooper());
    /**
     * Self-rescheduling validity probe for the Trip QR. It does nothing unless a payload is
     * rendered and the card is visible. It captures the payload before the asynchronous check so
     * that a late answer about an older payload is ignored. A valid answer re-arms the 8-second
     * loop through scheduleTripQrCheck(). An invalid answer hides the card and ends the loop by
     * nulling the payload.
     */
    private final Runnable tripQrValidityCheck = new Runnable() {
        @Override
        public void run() {
            final String shown = renderedQrPayload;
            if (shown == null || tripQrCard.getVisibility() != View.VISIBLE) return;
            TripQrActivity.checkStillValid(
                DashboardActivity.this, shown, stillValid -> {
                    if (!shown.equals(renderedQrPayload)) return; // payload moved on
                    if (!stillValid) {
                        tripQrCard.setVisibility(View.GONE);
                        renderedQrPayload = null;
                        StatusBanner.makeText(DashboardActivity.this,
                            "Terminal ticketing is done — this Trip QR is no longer valid.",
                            Toast.LENGTH_LONG).show();
                        // Re-reads the trip from the server, so the dashboard shows the state
                        // after the terminal handoff rather than the stale QR.
                        reload();
                        return;
                    }
                    scheduleTripQrCheck();
                });
        }
    };

    /**
     * Removing any pending probe before posting keeps at most one check queued, even when
     * renderTripQr() runs on every reload. A null payload stops the loop, because nothing is
     * reposted.
     */
    private void scheduleTripQrCheck() {
        tripQrHandler.removeCallbacks(tripQrValidityCheck);
        if (renderedQrPayload == null) return;
        tripQrHandler.postDelayed(tripQrValidityCheck, 8_000L);
    }
    private View noTripCard;
    private View accountLockedCard;
    private TextView accountLockedMessage;
    private TextView tripNumberText;
    private TextView tripStatusBadge;
    private TextView tripRouteText;
    private TextView tripTerminalText;
    private TextView tripBusText;
    private TextView tripStartedText;
    private TextView tripElapsedText;

    private TextView clockStatusText;

    /** Bottom bar: Issue Ticket while on trip. */
    private MaterialButton issueTicketButton;

    /** No-trip card: Start Trip / Clock In while off duty. */
    private MaterialButton startTripButton;

    /** Prevents double-tap on Issue Ticket / Start Trip while navigating. */
    private boolean tripActionLaunching = false;

    // Live location diagnostics on the monitoring card.
    private TextView gpsStatusText;
    /** Sharing-state pill on the live-monitoring card. */
    private TextView monitoringStatePill;
    private View monitoringCard;
    // Second line of the monitoring card — tappable when sharing is unhealthy,
    // so the conductor can open the permissions / battery / GPS fix screens.
    private TextView gpsDetailText;

    private RecyclerView tripHistoryList;
    private TextView emptyHistoryText;
    private TextView offlineBannerDetail;
    private TextView offlineTripsBadge;
    private TextView offlineTripsSubtitle;
    private OfflineModeManager.Listener offlineModeListener;
    private LiveLocationState.Listener liveLocationListener;

    private TripHistoryAdapter historyAdapter;
    private SwipeRefreshLayout swipeRefresh;
    private BrandLoaderView firstLoader;
    /**
     * False until the first reload finishes. It decides whether reload() attaches the full-screen
     * branded loader or only spins the swipe-refresh indicator.
     */
    private boolean firstLoadDone;

    // Burger-menu drawer
    private DrawerLayout navDrawerLayout;

    // State for the active trip
    private String renderedQrPayload = null;
    /**
     * Null means no trip is shown. applyTrip() sets it from the trip's "id" with optInt, so a trip
     * JSON without an id gives 0. loadTripStats() treats 0 as a local-only trip.
     */
    private Integer activeTripId = null;
    private String activeTripStatus = null;
    private int elapsedSeconds = 0;

    /**
     * Only meaningful while clockStatusKnown is true. A failed status read marks the status
     * unknown but leaves this at its last value, and syncLocationTracking() and
     * renderLiveLocation() still read it.
     */
    private boolean clockedIn = false;
    private boolean clockStatusKnown = false;
    /** Server-provided time label (e.g. "6:45am") the conductor clocked in. */
    private String clockedInSince = "";
    /** When live location first stopped actively sharing while we should be running (SystemClock.elapsedRealtime base; 0 when not degraded). */
    private long liveNonSharingSinceMs = 0L;
    /**
     * Latest live-location snapshot, kept so the elapsed ticker can re-render the silence counters
     * every second and the card tap can pick the right fix buttons.
     */
    private LiveLocationState.Snapshot lastLiveSnapshot = null;
    /** First trip of the day is started by the dispatcher — waiting state. */
    private JSONObject awaitingDispatcher;

    private final Handler elapsedHandler = new Handler(Looper.getMainLooper());
    /**
     * Counts trip time locally instead of polling. applyTrip() seeds elapsedSeconds from the
     * server's elapsed_seconds and posts the first tick. Each tick then reposts itself until
     * stopElapsedTicker() removes it. Re-rendering the live-location copy here makes the "(Ns)"
     * counters advance while the snapshot itself is unchanged.
     */
    private final Runnable elapsedTicker = new Runnable() {
        @Override
        public void run() {
            elapsedSeconds++;
            tripElapsedText.setText(Formats.elapsed(elapsedSeconds));
            // Re-render the live-location copy with the current silence seconds.
            if (lastLiveSnapshot != null && activeTripId != null) {
                renderLiveLocation(lastLiveSnapshot);
            }
            elapsedHandler.postDelayed(this, 1000);
        }
    };

    /** Whether the location-permission warning has already been shown this session. */
    private boolean locationPermissionWarningShown = false;

    /** Combined on-create permission request (location, notifications, Bluetooth) — one shot, no nagging. */
    private final ActivityResultLauncher<String[]> startupPermissionsLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), grants -> {
            // Only the location result matters here. Fine or coarse is enough to continue. The
            // notification and Bluetooth grants from the same request are not inspected.
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                    && ContextCompat.checkSelfPermission(this,
                    Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                StatusBanner.error(this,
                    "Location permission denied — the office won't see this bus on the live map.");
                return;
            }
            // Location access is now available, so start the tracking service if the conductor is
            // on duty or on a trip.
            syncLocationTracking();
        });

    /** Whether the background-location prompt has already been shown this session. */
    private boolean bgLocationPromptShown = false;
    /**
     * Handles the single ACCESS_BACKGROUND_LOCATION request raised either from the
     * once-per-session prompt or from the monitoring-card fix dialog. A grant re-syncs the
     * tracking service.
     */
    private final ActivityResultLauncher<String> bgLocationPermissionLauncher =
        registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
            if (granted) {
                StatusBanner.makeText(this,
                    "Live location will now keep updating for the whole trip.",
                    Toast.LENGTH_LONG).show();
                syncLocationTracking();
            } else {
                // The conductor declined, so spell out the manual path.
                StatusBanner.makeText(this,
                    "Location is still \"While using the app\" — on Android 12+ the bus drops off "
                        + "the live map when you switch to another screen. Set it to \"Allow all "
                        + "the time\" in Settings.",
                    Toast.LENGTH_LONG).show();
            }
        });

    /** One-shot Location Accuracy (Google Location Services) prompt per session. */
    private boolean locationAccuracyPromptShown = false;
    /**
     * Receives the result of the Play Services location-settings resolution dialog. Only RESULT_OK
     * re-syncs tracking. A cancelled dialog does nothing, and promptLocationAccuracy() is not
     * re-offered automatically this session.
     */
    private final ActivityResultLauncher<IntentSenderRequest> locationAccuracyLauncher =
        registerForActivityResult(new ActivityResultContracts.StartIntentSenderForResult(), result -> {
            if (result.getResultCode() == Activity.RESULT_OK) {
                StatusBanner.makeText(this,
                    "Location Accuracy is on — finding this bus's position now.",
                    Toast.LENGTH_LONG).show();
                syncLocationTracking();
            }
        });

    /**
     * System/gesture back closes the burger-menu drawer when it is open. Disabled otherwise so
     * the event falls through to the default handling.
     */
    private final androidx.activity.OnBackPressedCallback navBackCallback =
        new androidx.activity.OnBackPressedCallback(false) {
            // Reached only while the callback is enabled, which the drawer listener limits to the
            // time the drawer is open.
            @Override
            public void handleOnBackPressed() {
                navDrawerLayout.closeDrawers();
            }
        };

    /**
     * Setup order matters here. The login and session checks can end the screen before any view is
     * bound. bindViews() must run before branding, greeting, clock status and the listeners touch
     * view fields. The first data load is left to onResume(), which runs right after.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // A screen without a token goes straight to login. The early return leaves the listeners
        // null, which onDestroy() relies on.
        if (!TokenStore.isLoggedIn(this)) {
            goToLogin();
            return;
        }

        // A true result from SessionGuard stops setup at this point, so nothing below runs for
        // that session.
        if (SessionGuard.enforce(this)) {
            return;
        }

        bindViews();
        applyBranding();
        setGreeting();
        requestStartupPermissions();
        // Asynchronous. Its callback also drives applyClockGate(), the drawer label and
        // syncLocationTracking(), all of which need the views bound just above.
        refreshClockStatus();
        // Reconnect the saved receipt printer.
        ThermalPrinter.getInstance(this).ensureConnected();
        registerDevice();

        // Tapping a history row opens the remittance screen for that trip id.
        historyAdapter = new TripHistoryAdapter(tripId -> {
            Intent intent = new Intent(this, RemittanceActivity.class);
            intent.putExtra("extra_trip_id", tripId);
            startActivity(intent);
        });
        tripHistoryList.setLayoutManager(new LinearLayoutManager(this));
        tripHistoryList.setAdapter(historyAdapter);

        swipeRefresh.setOnRefreshListener(this::reload);
        // Both bottom-bar actions go through launchTripAction(), so a double tap within 800 ms
        // starts only one screen.
        startTripButton.setOnClickListener(v -> launchTripAction(this::onStartTripClicked));
        issueTicketButton.setOnClickListener(v -> launchTripAction(this::openIssueTicket));
        setupNavDrawer();
        ConnectionChip.bind(this, findViewById(R.id.connectionChip));
        findViewById(R.id.calculatorButton).setOnClickListener(v -> CalculatorDialog.show(this));
        CalculatorDialog.prewarm(this);
        viewUnremittedButton.setOnClickListener(v -> openRemittanceList("unremitted"));
        viewRemittedButton.setOnClickListener(v -> openRemittanceList("remitted"));

        // Listener added before the first manual render so that no snapshot change is missed. The
        // immediate render fills the card with the current state.
        liveLocationListener = this::renderLiveLocation;
        LiveLocationState.addListener(liveLocationListener);
        renderLiveLocation(LiveLocationState.snapshot());

        // Going online triggers a full reload(), whose OfflineSync run flushes queued work. Going
        // offline only recomputes the pending and failed counts from local stores.
        offlineModeListener = online -> {
            refreshOfflineTripsRow();
            if (online) reload();
            else updateOfflinePendingIndicator();
        };
        OfflineModeManager.addListener(offlineModeListener);
    }

    /**
     * The listeners are null when onCreate() returned early for a missing login, hence the null
     * checks.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (offlineModeListener != null) OfflineModeManager.removeListener(offlineModeListener);
        if (liveLocationListener != null) LiveLocationState.removeListener(liveLocationListener);
    }

    /**
     * Sums the queued tickets for the current trip and all queued dispatches. For example, 3
     * pending and 1 failed gives "·  3 waiting to sync · 1 failed", while 0 pending and 2 failed
     * gives "·  2 failed". Without an active trip the detail text is left untouched here, and
     * applyTrip() hides it.
     */
    private void updateOfflinePendingIndicator() {
        refreshOfflineTripsRow();
        if (activeTripId == null || offlineBannerDetail == null) return;
        int pending = OfflineTicketStore.countPendingForTrip(this, activeTripId)
            + OfflineDispatchStore.countPending(this);
        int failed = OfflineTicketStore.countFailedForTrip(this, activeTripId)
            + OfflineDispatchStore.countFailed(this);
        if (pending <= 0 && failed <= 0) {
            offlineBannerDetail.setVisibility(View.GONE);
            return;
        }
        StringBuilder sb = new StringBuilder("·  ");
        if (pending > 0) {
            sb.append(pending).append(" waiting to sync");
        }
        if (failed > 0) {
            if (pending > 0) sb.append(" · ");
            sb.append(failed).append(" failed");
        }
        offlineBannerDetail.setText(sb.toString());
        offlineBannerDetail.setVisibility(View.VISIBLE);
    }

    /**
     * Banner wording distinguishes offline mode switched on manually from a lost connection.
     */
    @Override
    protected String offlineBannerText() {
        return OfflineModeManager.isManualOfflineMode()
            ? "Offline Mode on — tickets save on this phone"
            : "Offline — tickets save on this phone";
    }

    /**
     * Updates the offline-trips row from the local offline trip log
     * (never the current online trip).
     */
    private void refreshOfflineTripsRow() {
        // Statuses are refreshed before counting, so the pending figure reflects the latest sync
        // outcomes. The badge is always hidden. The subtitle and the sync button carry the state,
        // with singular and plural wording: 1 gives "1 trip to sync" and 4 gives "4 trips to
        // sync".
        if (offlineTripsBadge == null) return;
        OfflineTripLog.refreshStatuses(this);
        int total = OfflineTripLog.list(this).size();
        int pending = OfflineTripLog.countPending(this);
        View offlineTripsSyncButton = findViewById(R.id.offlineTripsSyncButton);

        offlineTripsBadge.setVisibility(View.GONE);
        if (pending > 0) {
            offlineTripsSyncButton.setVisibility(View.VISIBLE);
            offlineTripsSubtitle.setText(pending + (pending == 1 ? " trip" : " trips") + " to sync");
        } else {
            offlineTripsSyncButton.setVisibility(View.GONE);
            offlineTripsSubtitle.setText(total > 0
                ? "All offline trips are synced"
                : "Trips recorded without a connection");
        }
    }

    /**
     * The status string ("unremitted" or "remitted") is passed through unchanged as
     * "extra_status".
     */
    private void openRemittanceList(String status) {
        Intent intent = new Intent(this, RemittanceListActivity.class);
        intent.putExtra("extra_status", status);
        startActivity(intent);
    }

    /**
     * Binds the drawer rows. Screens open with closeFirst true, so they launch without waiting.
     * Clock, cancel-trip and the Dashboard row itself use the animated close, so any dialog
     * appears over a closed drawer.
     */
    private void setupNavDrawer() {
        navDrawerLayout = findViewById(R.id.dashboardDrawerLayout);
        View navDrawer = findViewById(R.id.navDrawer);
        NavDrawerUi.bindCollapsibleSections((ViewGroup) navDrawer, "conductor");

        findViewById(R.id.burgerMenuButton).setOnClickListener(v -> {
            refreshNavDrawer();
            navDrawerLayout.openDrawer(navDrawer);
        });
        // Inside the drawer the close (X) button is the close control.
        findViewById(R.id.navCloseButton)
            .setOnClickListener(v -> navDrawerLayout.closeDrawer(navDrawer));

        // Already on Dashboard — just close the drawer.
        bindNavItem(R.id.navDashboard, false, null);
        // Navigation rows that start another activity close the drawer instantly and launch at
        // once.
        bindNavItem(R.id.navTripInfo, true,
            () -> startActivity(new Intent(this, TripInfoActivity.class)));
        bindNavItem(R.id.navSummaryReceipt, true, this::loadShiftSummary);
        bindNavItem(R.id.navClock, false, this::promptClockInOut);
        bindNavItem(R.id.navSettings, true,
            () -> startActivity(new Intent(this, SettingsActivity.class)));
        bindNavItem(R.id.navCancelTrip, false, this::promptCancelTrip);
        bindNavItem(R.id.navProfile, true,
            () -> startActivity(new Intent(this, ProfileActivity.class)));
        bindNavItem(R.id.navLogout, true, this::confirmLogout);

        // Show this screen as the active menu item.
        findViewById(R.id.navDashboard).setActivated(true);
        ThemeSettingsStore.bindDarkModeSwitch(this,
            findViewById(R.id.navDarkModeSwitch), findViewById(R.id.navDarkModeRow));

        // Enable the OS/gesture BACK callback only while the drawer is actually open.
        navDrawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerStateChanged(int newState) {
                // Refresh the user card as the drawer starts being dragged open.
                if (newState == DrawerLayout.STATE_DRAGGING
                        && !navDrawerLayout.isDrawerOpen(navDrawer)) {
                    refreshNavDrawer();
                }
            }

            @Override
            public void onDrawerOpened(View drawerView) { navBackCallback.setEnabled(true); }

            @Override
            public void onDrawerClosed(View drawerView) { navBackCallback.setEnabled(false); }
        });
        getOnBackPressedDispatcher().addCallback(this, navBackCallback);
        // Posted so it runs after the drawer's first layout pass. The back callback then starts
        // enabled only if the drawer is already open.
        navDrawer.post(() -> navBackCallback.setEnabled(navDrawerLayout.isDrawerOpen(navDrawer)));

        refreshNavDrawer();
    }

    /** How long the drawer's animated close takes before a delayed drawer action runs. */
    private static final long NAV_CLOSE_MS = 280;

    /**
     * Wires a drawer row to its action.
     * closeFirst true closes without animation and runs the action at once. false animates the
     * close and delays the action by NAV_CLOSE_MS, so a dialog opens over a closed drawer.
     */
    private void bindNavItem(int itemId, boolean closeFirst, Runnable action) {
        // The back callback is disabled before either close path, so the drawer listener's
        // onDrawerClosed is not the only thing guarding against a repeat close.
        findViewById(itemId).setOnClickListener(v -> {
            View navDrawer = findViewById(R.id.navDrawer);
            // Disarm the back-closes-drawer callback immediately so a system back during the close
            // can't re-enter closeDrawers() on an already-closing drawer.
            navBackCallback.setEnabled(false);
            if (closeFirst) {
                navDrawerLayout.closeDrawer(navDrawer, false);
                if (action != null) {
                    action.run();
                }
            } else {
                navDrawerLayout.closeDrawer(navDrawer, true);
                if (action != null) {
                    // A null action (the Dashboard row) only closes the drawer.
                    navDrawerLayout.postDelayed(action, NAV_CLOSE_MS);
                }
            }
        });
    }

    /** Refreshes the drawer user card and toggle label from current session state. */
    private void refreshNavDrawer() {
        // Also reached from refreshClockStatus()'s callback, which can arrive before
        // setupNavDrawer() has assigned the layout. The null check skips the refresh in that case.
        if (navDrawerLayout == null) return;
        String userName = TokenStore.getUserName(this).trim();
        ((TextView) findViewById(R.id.navUserName)).setText(
            userName.isEmpty() ? "—" : userName);
        ((TextView) findViewById(R.id.navUserRole)).setText(TokenStore.getRoleLabel(this));
        String busNumber = TokenStore.getLoginBusNumber(this);
        TextView navUserBus = findViewById(R.id.navUserBus);
        navUserBus.setText(busNumber == null ? "" : busNumber.trim());
        navUserBus.setVisibility(busNumber == null || busNumber.trim().isEmpty()
            ? View.GONE : View.VISIBLE);

        TextView navVersion = findViewById(R.id.navVersion);
        // The footer text is filled once and then kept for later refreshes.
        if (navVersion.getText().length() == 0) {
            navVersion.setText(NavDrawerUi.footerText(this));
        }
        TextView navAvatar = findViewById(R.id.navAvatar);
        navAvatar.setText(initialsOf(userName));

        Bitmap photo = com.example.bits_conductor.util.ProfilePhotoStore.load(
            this, TokenStore.getUserId(this));
        com.google.android.material.imageview.ShapeableImageView navPhoto =
            findViewById(R.id.navAvatarPhoto);
        // A null photo clears the image view and hides it, leaving the initials avatar underneath
        // visible.
        navPhoto.setImageBitmap(photo);
        navPhoto.setVisibility(photo != null ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.navClock)).setText(!clockStatusKnown ? "Clock In / Clock Out"
            : clockedIn ? "Clock Out" : "Clock In");
        findViewById(R.id.navTripSection).setVisibility(activeTripId != null ? View.VISIBLE : View.GONE);
    }

    /**
     * Takes the first letters of the first and last words that start with a letter. "alpha beta
     * gamma" gives "AG", "alpha" gives "A", and a blank name or "123 456" gives "?". Words
     * starting with a digit or symbol are skipped entirely.
     */
    private static String initialsOf(String name) {
        List<String> words = new ArrayList<>();
        for (String word : name.trim().split("\\s+")) {
            if (!word.isEmpty() && Character.isLetter(word.charAt(0))) {
                words.add(word);
            }
        }
        if (words.isEmpty()) return "?";
        String first = words.get(0).substring(0, 1);
        String last = words.size() > 1 ? words.get(words.size() - 1).substring(0, 1) : "";
        return (first + last).toUpperCase(Locale.getDefault());
    }

    /** Clock In / Clock Out with server-side gates — explicit PIN submit. */
    private void promptClockInOut() {
        // Refuses a clock-out during an active trip, but only when the status is known. With an
        // unknown status the request goes through and the server decides.
        if (clockStatusKnown && clockedIn && activeTripId != null) {
            StatusBanner.error(this, "You have an active trip. End your trip before clocking out.");
            return;
        }
        // Anything but a known Clock In must wait for queued offline work to sync first.
        if (clockStatusKnown && !clockedIn) {
            // Clock In — no queue to honour.
        } else if (SyncProgressDialog.blockIfPending(this, "clock out", () -> reload())) {
            return;
        }
        String action = !clockStatusKnown ? "Clock In / Clock Out"
            : (clockedIn ? "Clock Out" : "Clock In");
        String reason = !clockStatusKnown
            ? "The system records a Clock In or Clock Out based on your current status."
            : (clockedIn
                ? "You're on duty" + (clockedInSince.isEmpty() ? "" : " since " + clockedInSince)
                + ". Clocking out ends your duty."
                : "Clock in before starting a trip.");

        // The PIN callback posts to the attendance toggle endpoint. done receives null on the
        // paths that finish the prompt and a message on the path that keeps it open with an error.
        PinGate.requirePin(this, action, reason, null, null, (pin, done) -> {
            Map<String, String> body = new HashMap<>();
            body.put("pin", pin);
            ApiClient.post(this, "api/attendance/toggle.php", body, result -> {
                if (isFinishing()) return;
                if (result.success && result.data != null) {
                    done.accept(null);
                    // The server's "action" field, not the local clockedIn value, decides whether
                    // the banner says Clocked In or Clocked Out.
                    boolean clockedInNow = "in".equals(result.data.optString("action"));
                    String atLabel = result.data.optString("at_label", "");
                    StatusBanner.makeText(this,
                        (clockedInNow ? "Clocked In" : "Clocked Out")
                            + (atLabel.isEmpty() ? "." : " — recorded at " + atLabel + "."),
                        Toast.LENGTH_LONG).show();
                    refreshClockStatus();
                    return;
                }
                String msg = result.message != null && !result.message.isEmpty()
                    ? result.message : "Couldn't record attendance. Check your connection and try again.";
                // A 409 whose message mentions the Shift Sales Summary ends the PIN prompt and
                // opens the summary screen, so it can be printed before clocking out.
                if (result.httpStatus == 409 && msg.contains("Shift Sales Summary")) {
                    done.accept(null);
                    StatusBanner.makeText(this,
                        "Print your Shift Sales Summary before clocking out.",
                        Toast.LENGTH_LONG).show();
                    loadShiftSummary();
                    return;
                }
                // Any other 409 re-reads attendance, so the labels and gates match the server
                // before the error is shown.
                if (result.httpStatus == 409) {
                    refreshClockStatus();
                }
                done.accept(msg);
            });
        });
    }

    /**
     * Skipped until the views are bound. On success it sets the known status, the on-duty flag and
     * the since-label. On failure it marks the status unknown and blanks the label. Either way it
     * then updates the Start Trip gate, the waiting card, the drawer and the tracking service.
     */
    private void refreshClockStatus() {
        if (clockStatusText == null) return;
        ApiClient.get(this, "api/attendance/status.php", null, result -> {
            if (result.success && result.data != null) {
                clockStatusKnown = true;
                clockedIn = result.data.optBoolean("on_duty", false);
                String since = result.data.optString("since_label", "");
                // org.json's optString turns a JSON null into the text "null", which is filtered
                // out here so the label never reads "since null".
                clockedInSince = (clockedIn && !"null".equals(since)) ? since : "";
                if (clockedIn) {
                    clockStatusText.setText(clockedInSince.isEmpty()
                        ? "Clocked In" : "Clocked In · since " + clockedInSince);
                    clockStatusText.setTextColor(ContextCompat.getColor(this,
                        R.color.bits_success));
                } else {
                    clockStatusText.setText(
                        "Not clocked in — use “Clock In / Clock Out” in the menu before starting a trip");
                    clockStatusText.setTextColor(ContextCompat.getColor(this,
                        R.color.bits_warning_text));
                }
            } else {
                clockStatusKnown = false;
                clockStatusText.setText("");
            }
            applyClockGate();
            // The waiting card's Clock In button depends on the clock status — re-render it.
            if (awaitingDispatcher != null && activeTripId == null) renderNoTripCard();
            refreshNavDrawer();
            // Start or stop location tracking to match the new clock status.
            syncLocationTracking();
        });
    }

    /**
     * Gate the entry buttons locally: tapping while not clocked in would only
     * produce a server 409. Opacity hints the disabled state.
     */
    private void applyClockGate() {
        // Only dims the button. It stays clickable, and onStartTripClicked() shows the Clock In
        // prompt instead of a server 409.
        boolean gateHint = clockStatusKnown && !clockedIn;
        startTripButton.setAlpha(gateHint ? 0.6f : 1f);
    }

    /**
     * Online, it shows a syncing overlay, runs OfflineSync with per-stage labels and opens
     * ticketing when the sync completes or after 15 seconds, whichever comes first. Offline, it
     * skips the sync.
     */
    private void openIssueTicket() {
        // Offline: nothing to sync, open ticketing straight away.
        if (!OfflineModeManager.isOnline()) {
            startActivity(new Intent(this, TicketingActivity.class));
            return;
        }
        // Online: show a syncing overlay while queued offline work is flushed, then open ticketing.
        ViewGroup host = findViewById(android.R.id.content);
        BrandLoaderView loader =
            BrandLoaderView.overlay(this, "Syncing…");
        host.addView(loader, new android.widget.FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT));
        loader.setLoading(true);
        // Single-element array so both lambdas share one flag. The first of the sync completion
        // and the timeout opens ticketing, and the second call returns immediately.
        final boolean[] done = {false};
        final Runnable go = () -> {
            if (done[0]) return;
            done[0] = true;
            loader.setLoading(false);
            // The overlay is detached 800 ms after loading stops rather than at once. Ticketing is
            // not opened if the activity is already going away.
            host.postDelayed(() -> host.removeView(loader), 800);
            if (!isFinishing() && !isDestroyed()) {
                startActivity(new Intent(this, TicketingActivity.class));
            }
        };
        OfflineSync.run(this, stage -> loader.setLabel(syncStageLabel(stage)), go);
        // Syncing must never block issuing — safety-net cap.
        host.postDelayed(go, ISSUE_TICKET_SYNC_TIMEOUT_MS);
    }

    private static final long ISSUE_TICKET_SYNC_TIMEOUT_MS = 15_000L;

    /** Overlay label for each sync stage. */
    private static String syncStageLabel(OfflineSync.Stage stage) {
        switch (stage) {
            case TRIP_START:       return "Syncing trip…";
            case TICKETS:          return "Syncing tickets…";
            case TERMINAL_RECEIPT: return "Syncing terminal receipt…";
            case DISPATCHES:       return "Syncing dispatches…";
            case TRIP_END:         return "Syncing trip end…";
            default:               return "Syncing…";
        }
    }

    /**
     * Sets the guard, runs the action synchronously, then clears the guard 800 ms later.
     * onResume() also clears it, so returning from the launched screen re-enables the buttons
     * straight away.
     */
    private void launchTripAction(Runnable action) {
        if (tripActionLaunching) return;
        tripActionLaunching = true;
        action.run();
        getWindow().getDecorView().postDelayed(() -> tripActionLaunching = false, 800);
    }

    /**
     * The checks run in order. While waiting for the dispatcher and known to be off duty, the
     * button reads Clock In and opens the PIN prompt. While waiting and on duty (or unknown), a
     * dialog explains that the dispatcher starts the trip. Off duty without waiting gets a Clock
     * In dialog. An unknown clock status falls through to the printer check and Start Trip.
     */
    private void onStartTripClicked() {
        if (awaitingDispatcher != null && clockStatusKnown && !clockedIn) {
            promptClockInOut();
            return;
        }
        if (awaitingDispatcher != null) {
            new AlertDialog.Builder(this)
                .setTitle("Started by the dispatcher")
                .setMessage("Your first trip today is started by the dispatcher. "
                    + "It will appear here once it starts.")
                .setPositiveButton("OK", null)
                .show();
            return;
        }
        if (clockStatusKnown && !clockedIn) {
            new AlertDialog.Builder(this)
                .setTitle("Clock in first")
                .setMessage("Please Clock In before starting a trip.")
                .setPositiveButton("Clock In", (d, w) -> promptClockInOut())
                .setNegativeButton("Cancel", null)
                .show();
            return;
        }
        // Trip recording (Start Trip / tickets) needs a connected printer.
        if (!com.example.bits_conductor.printing.PrinterGate.requireConnected(this)) return;
        startActivity(new Intent(this, StartTripActivity.class));
    }

    /**
     * Needs an active trip and a connected printer before opening the cancel screen for
     * activeTripId.
     */
    private void promptCancelTrip() {
        if (activeTripId == null) {
            StatusBanner.makeText(this, "No trip in progress.", Toast.LENGTH_SHORT).show();
            return;
        }
        if (!com.example.bits_conductor.printing.PrinterGate.requireConnected(this)) return;
        startActivity(com.example.bits_conductor.ui.trip.CancelTripActivity.intent(this, activeTripId));
    }

    /**
     * Runs after onCreate() and on every return. The stats-age ticker starts before the session
     * check, and onPause() stops it. The order of calls below keeps the tracking service in line
     * with the last known state before fresh clock and trip data arrive.
     */
    @Override
    protected void onResume() {
        super.onResume();
        // Clears the double-tap guard in case its 800 ms timer has not yet fired when the
        // conductor comes back.
        tripActionLaunching = false;
        statsAgeHandler.post(statsAgeTick);
        if (SessionGuard.enforce(this)) {
            return;
        }
        refreshOfflineTripsRow();
        if (TokenStore.isLoggedIn(this)) {
            syncLocationTracking();
            refreshClockStatus();
            reload();
            showScheduleGateIfNeeded();
        }
    }

    /** Conductor schedule acknowledgement — terminal dispatchers skip it. */
    private void showScheduleGateIfNeeded() {
        // The gate is skipped for terminal dispatchers or once ScheduleGate reports it passed. A
        // dialog already on screen is not shown twice. Acknowledging it triggers a reload.
        if (TokenStore.isTerminalDispatcher(this) || ScheduleGate.passed(this)) return;
        if (scheduleGate != null && scheduleGate.isShowing()) return;
        AlertDialog dialog = ScheduleGate.show(this, this::reload);
        if (dialog != null) scheduleGate = dialog;
    }

    private AlertDialog scheduleGate;

    @Override
    protected void onPause() {
        // Cancels all four periodic handlers, so no ticks, QR probes, dispatcher polls or age
        // updates run while the screen is hidden. onResume() restarts them through reload() and
        // applyTrip().
        super.onPause();
        statsAgeHandler.removeCallbacks(statsAgeTick);
        stopElapsedTicker();
        tripQrHandler.removeCallbacks(tripQrValidityCheck);
        dispatcherPollHandler.removeCallbacks(dispatcherPoll);
    }

    // ----- Dispatcher-waiting: poll + last-known cache -----

    private static final String PREFS_DISPATCH = "bits_conductor_dispatch";

    /** Persist (or clear) the waiting state so it survives an offline start. */
    private void rememberAwaitingDispatcher(JSONObject awaiting) {
        // Persists the waiting-for-dispatcher state with a save time. Passing null to putString
        // removes the key in SharedPreferences, so a trip or an empty response clears the cached
        // state.
        awaitingDispatcher = awaiting;
        getSharedPreferences(PREFS_DISPATCH, MODE_PRIVATE).edit()
            .putString("awaiting", awaiting != null ? awaiting.toString() : null)
            .putLong("saved_at", System.currentTimeMillis())
            .apply();
    }

    /** Cached waiting state from a previous online server read (≤12 h old), if any. */
    private JSONObject rememberedAwaitingDispatcher() {
        // Returns the cached state only when it is at most 12 hours old (43,200,000 ms). A missing
        // "saved_at" reads as 0, making the age huge, so nothing is returned. Unparseable JSON
        // also yields null.
        android.content.SharedPreferences prefs = getSharedPreferences(PREFS_DISPATCH, MODE_PRIVATE);
        String raw = prefs.getString("awaiting", null);
        long age = System.currentTimeMillis() - prefs.getLong("saved_at", 0L);
        if (raw == null || age > 12L * 60 * 60 * 1000) return null;
        try {
            return new JSONObject(raw);
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * While the no-trip card shows (and online), poll so a trip started by the
     * dispatcher appears without a manual refresh. Stops on pause.
     */
    private static final long DISPATCHER_POLL_MS = 20_000L;
    private final Handler dispatcherPollHandler =
        new Handler(Looper.getMainLooper());
    /**
     * One-shot, not self-reposting. renderNoTripCard() arms it, and a successful reload reaches
     * renderNoTripCard() again while no trip exists, which re-arms it every 20 s. Offline ticks
     * neither reload nor re-arm, so the poll stops until a later reload renders the no-trip card
     * again.
     */
    private final Runnable dispatcherPoll = () -> {
        if (TokenStore.isLoggedIn(this) && OfflineModeManager.isOnline()) {
            reload();
            showScheduleGateIfNeeded();
        }
    };

    /** No-trip card: plain Start Trip, or the waiting-for-dispatcher copy. */
    private void renderNoTripCard() {
        // Clears any queued poll first, so repeated renders never stack several polls. Both
        // branches then post exactly one new poll.
        TextView title = findViewById(R.id.noTripTitle);
        TextView subtitle = findViewById(R.id.noTripSubtitle);
        // (Re)arm the poll.
        dispatcherPollHandler.removeCallbacks(dispatcherPoll);

        // Not waiting for the dispatcher: plain Start Trip card.
        JSONObject trip = awaitingDispatcher;
        // The plain card always shows the Start Trip button. Clock and printer checks happen on
        // tap in onStartTripClicked().
        if (trip == null) {
            title.setText("No Active Trip");
            subtitle.setText("Start a trip to begin issuing tickets.");
            startTripButton.setText("Start Trip");
            startTripButton.setVisibility(View.VISIBLE);
            updateBottomBar();
            dispatcherPollHandler.postDelayed(dispatcherPoll, DISPATCHER_POLL_MS);
            return;
        }
        // Driver and start time use isNull checks, because optString would return the text "null"
        // for JSON nulls.
        String bus = trip.optString("bus_number", "");
        String driver = trip.isNull("driver_name") ? "" : trip.optString("driver_name");
        String startAt = trip.isNull("start_at") ? "" : trip.optString("start_at");

        // MySQL datetime "yyyy-MM-dd HH:mm:ss" → "9:10 AM".
        String time = "";
        // Parses the server datetime in the US locale to a 12-hour time. Any parse failure leaves
        // time empty, and the subtitle then drops the ", scheduled …" part.
        try {
            Date parsed = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
                .parse(startAt);
            if (parsed != null) {
                time = new SimpleDateFormat("h:mm a", Locale.US).format(parsed);
            }
        } catch (Exception ignored) {}

        title.setText("Waiting for the Dispatcher");
        subtitle.setText("Your first trip today"
            + (bus.isEmpty() ? "" : " on bus " + bus)
            + (driver.isEmpty() ? "" : " with " + driver)
            + (time.isEmpty() ? "" : ", scheduled " + time)
            + " is started by the dispatcher once you and the driver are clocked in."
            + " It will appear here automatically — then you take over, and you start every trip after it.");

        // While waiting, the button only offers Clock In, and only when not clocked in.
        boolean notClockedIn = clockStatusKnown && !clockedIn;
        startTripButton.setText("Clock In");
        startTripButton.setVisibility(notClockedIn ? View.VISIBLE : View.GONE);
        updateBottomBar();
        if (notClockedIn) {
            subtitle.setText(subtitle.getText() + "\n\nClock in now so the dispatcher can start it.");
        }
        dispatcherPollHandler.postDelayed(dispatcherPoll, DISPATCHER_POLL_MS);
    }

    /**
     * Besides binding fields, this wires the Trip QR taps, the offline-trips row and sync button,
     * the offline banner and the monitoring card. A monitoring card missing from the layout is
     * tolerated.
     */
    private void bindViews() {
        orgName = findViewById(R.id.orgName);
        greetingText = findViewById(R.id.greetingText);
        dateText = findViewById(R.id.dateText);
        summaryRow = findViewById(R.id.summaryRow);
        statPassengersValue = findViewById(R.id.statPassengersValue);
        statCollectionValue = findViewById(R.id.statCollectionValue);
        statCashValue = findViewById(R.id.statCashValue);
        statQrValue = findViewById(R.id.statQrValue);
        statRemittedValue = findViewById(R.id.statRemittedValue);
        statUnremittedValue = findViewById(R.id.statUnremittedValue);
        viewUnremittedButton = findViewById(R.id.viewUnremittedButton);
        viewRemittedButton = findViewById(R.id.viewRemittedButton);
        activeTripCard = findViewById(R.id.activeTripCard);
        tripQrCard = findViewById(R.id.tripQrCard);
        tripQrImage = findViewById(R.id.tripQrImage);
        tripQrTripNo = findViewById(R.id.tripQrTripNo);
        tripQrBus = findViewById(R.id.tripQrBus);
        tripQrDriver = findViewById(R.id.tripQrDriver);
        tripQrConductor = findViewById(R.id.tripQrConductor);
        // Tap the small Trip QR (or its fullscreen button) to open a large view.
        tripQrCard.setOnClickListener(v -> showEnlargedTripQr());
        findViewById(R.id.tripQrFullScreenButton).setOnClickListener(v -> showEnlargedTripQr());
        noTripCard = findViewById(R.id.noTripCard);
        accountLockedCard = findViewById(R.id.accountLockedCard);
        accountLockedMessage = findViewById(R.id.accountLockedMessage);
        tripNumberText = findViewById(R.id.tripNumberText);
        tripStatusBadge = findViewById(R.id.tripStatusBadge);
        tripRouteText = findViewById(R.id.tripRouteText);
        tripTerminalText = findViewById(R.id.tripTerminalText);
        tripBusText = findViewById(R.id.tripBusText);
        tripStartedText = findViewById(R.id.tripStartedText);
        tripElapsedText = findViewById(R.id.tripElapsedText);
        issueTicketButton = findViewById(R.id.issueTicketButton);
        startTripButton = findViewById(R.id.startTripButton);
        clockStatusText = findViewById(R.id.clockStatusText);
        gpsStatusText = findViewById(R.id.gpsStatusText);
        gpsDetailText = findViewById(R.id.gpsDetailText);
        monitoringStatePill = findViewById(R.id.monitoringStatePill);
        offlineTripsSubtitle = findViewById(R.id.offlineTripsSubtitle);
        offlineTripsBadge = findViewById(R.id.offlineTripsBadge);
        // Manual sync of offline trips. The dashboard reloads when the progress dialog reports
        // back, whatever the outcome flag.
        findViewById(R.id.offlineTripsSyncButton).setOnClickListener(v ->
            SyncProgressDialog.start(this, ok -> reload()));
        findViewById(R.id.offlineTripsRow).setOnClickListener(v ->
            startActivity(new Intent(this, OfflineTripsActivity.class)));
        monitoringCard = findViewById(R.id.monitoringCard);
        if (monitoringCard != null) {
            monitoringCard.setOnClickListener(v -> onMonitoringCardTapped());
        }
        swipeRefresh = findViewById(R.id.swipeRefresh);
        tripHistoryList = findViewById(R.id.tripHistoryList);
        emptyHistoryText = findViewById(R.id.emptyHistoryText);
        offlineBannerDetail = findViewById(R.id.offlineBannerDetail);

        View offlineBanner = findViewById(R.id.offlineBanner);
        offlineBanner.setOnClickListener(v -> startActivity(new Intent(this, OfflineTripsActivity.class)));
    }

    /**
     * Battery note under live monitoring while on duty; warns below 20% when
     * the phone is not charging.
     */
    private void renderBattery() {
        // Reads the sticky battery broadcast by registering a null receiver, so no receiver is
        // left registered. The text is hidden when the level is unavailable or when the conductor
        // is neither on a trip nor on duty. For example, level 15 on scale 100 while unplugged
        // gives 15% and the plug-in warning colour. Level 37 on scale 50 gives 74%.
        TextView batteryText = findViewById(R.id.gpsBatteryText);
        if (batteryText == null) return;
        Intent battery = registerReceiver(null,
            new android.content.IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) : -1;
        int scale = battery != null ? battery.getIntExtra(BatteryManager.EXTRA_SCALE, 100) : 100;
        if (level < 0 || scale <= 0 || (activeTripId == null && !clockedIn)) {
            batteryText.setVisibility(View.GONE);
            return;
        }
        int pct = Math.round(100f * level / scale);
        int plugged = battery.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0);
        boolean charging = plugged != 0;
        boolean low = pct < 20 && !charging;
        StringBuilder text = new StringBuilder("Battery ").append(pct).append("%");
        if (charging) {
            text.append(" · charging");
        } else if (low) {
            text.append(" — plug in to keep live tracking on");
        }
        batteryText.setText(text.toString());
        int color = getColor(low ? R.color.bits_warning_text : R.color.bits_muted);
        batteryText.setTextColor(color);
        TextViewCompat.setCompoundDrawableTintList(batteryText, ColorStateList.valueOf(color));
        batteryText.setVisibility(View.VISIBLE);
    }

    /**
     * Renders the monitoring card's status, detail and pill from a live-location snapshot.
     * Unhealthy states are marked actionable so tapping the card opens the fix dialog.
     */
    private void renderLiveLocation(LiveLocationState.Snapshot snapshot) {
        // Off duty with no trip, it shows IDLE and resets the silence timer. Otherwise it times
        // how long sharing has been unhealthy, picks the status and detail text per phase, and
        // marks the card actionable when the conductor must fix something. It finishes with the
        // pill and the battery line.
        lastLiveSnapshot = snapshot;
        boolean shouldBeSharing = activeTripId != null || clockedIn;

        if (!shouldBeSharing) {
            liveNonSharingSinceMs = 0L;
            gpsStatusText.setText("GPS: idle — not clocked in");
            gpsDetailText.setText(
                "Location sharing starts automatically when you Clock In, and keeps running between trips until you Clock Out.");
            setMonitoringPill("IDLE", R.drawable.badge_pill_muted_subtle, R.color.bits_muted);
            setMonitoringCardActionable(false);
            renderBattery();
            return;
        }

        // Track how long sharing has been unhealthy; a fresh accepted fix resets the timer.
        boolean freshlyShared = snapshot.phase == LiveLocationState.Phase.SHARING
            && (SystemClock.elapsedRealtime() - snapshot.lastAcceptedElapsedRealtimeMs) / 1000L <= 90L;
        if (freshlyShared) {
            liveNonSharingSinceMs = 0L;
        } else if (liveNonSharingSinceMs == 0L) {
            liveNonSharingSinceMs = SystemClock.elapsedRealtime();
        }
        // Seconds since sharing became unhealthy. For example, degraded since elapsed-realtime
        // 100,000 ms and now 125,500 ms gives 25 s, which makes ACQUIRING and SENDING actionable
        // (threshold 20 s).
        long silenceSeconds = liveNonSharingSinceMs == 0L
            ? 0L
            : (SystemClock.elapsedRealtime() - liveNonSharingSinceMs) / 1000L;

        // Default status text. Phases that do not set their own status keep it, including a
        // SHARING stall over 90 s.
        String status = "GPS: not sharing";
        String detail;
        boolean actionable = false;

        switch (snapshot.phase) {
            case NO_PERMISSION:
                detail = snapshot.detail != null
                    ? snapshot.detail
                    : "Location permission is off for this app.";
                actionable = true;
                break;
            case NEEDS_ALL_TIME:
                detail = snapshot.detail != null
                    ? snapshot.detail
                    : "Set Location to \"Allow all the time\" so the bus keeps updating off-screen.";
                actionable = true;
                break;
            case LOCATION_OFF:
                detail = snapshot.detail != null
                    ? snapshot.detail
                    : "Phone Location is turned off.";
                actionable = true;
                break;
            case NO_PROVIDER:
                detail = snapshot.detail != null
                    ? snapshot.detail
                    : "No GPS or network location provider is available.";
                actionable = true;
                break;
            case ACQUIRING:
                status = "GPS: acquiring signal… (" + silenceSeconds + "s)";
                detail = snapshot.detail != null
                    ? snapshot.detail
                    : "Getting the first GPS fix — go outside for a clear view of the sky.";
                // Acquiring a fix is normal at first, so the card only asks for action after 20 s
                // without a fresh share.
                actionable = silenceSeconds >= 20L;
                break;
            case SHARING:
                // Clamped at 0 in case the accepted-fix time is later than now. The 90-second
                // threshold matches freshlyShared above, so a stall here also keeps the silence
                // timer running.
                long lastSentAgo = Math.max(0L,
                    (SystemClock.elapsedRealtime() - snapshot.lastAcceptedElapsedRealtimeMs) / 1000L);
                if (lastSentAgo > 90L) {
                    // A stall mid-trip: accepted fixes stop landing at the server. Escalate so the
                    // conductor knows why the office still sees an old position.
                    detail = "Nothing has reached the office in " + lastSentAgo
                        + "s — usually the app went off-screen without \"Allow all the time\", "
                        + "or signal/connection dropped.";
                    actionable = true;
                    break;
                }
                status = "GPS: sharing live location";
                // Up to 5 s reads "just now". For example, 42 s reads "Last sent 42s ago ·
                // accuracy ±12 m", with accuracy rounded to whole metres.
                String lastSent = lastSentAgo <= 5
                    ? "Sent to office just now"
                    : "Last sent " + lastSentAgo + "s ago";
                detail = lastSent + " · accuracy ±" + Math.round(snapshot.lastAccuracyM) + " m";
                break;
            case SEND_FAILING:
                detail = snapshot.detail != null
                    ? snapshot.detail
                    : "Couldn't reach the server — retrying.";
                // The attempt count is appended only from the second consecutive failure onward.
                if (snapshot.consecutiveSendFailures > 1) {
                    detail = detail + " (attempt " + snapshot.consecutiveSendFailures + ")";
                }
                actionable = true;
                break;
            case SENDING:
                status = "GPS: not sharing yet (" + silenceSeconds + "s)";
                detail = "Got a fix — sending it to the office…";
                actionable = silenceSeconds >= 20L;
                break;
            default:
                status = "GPS: starting…";
                detail = "Starting location sharing for this trip.";
                break;
        }

        gpsStatusText.setText(status);
        gpsDetailText.setText(actionable ? detail + "  ›  Tap to fix" : detail);

        // Pill: live vs needs-action vs starting.
        if (snapshot.phase == LiveLocationState.Phase.SHARING && !actionable) {
            setMonitoringPill("LIVE", R.drawable.badge_pill_success_subtle, R.color.bits_success);
        } else if (actionable) {
            setMonitoringPill("CHECK", R.drawable.badge_pill_warning_subtle, R.color.bits_warning_text);
        } else {
            setMonitoringPill("STARTING", R.drawable.badge_pill_muted_subtle, R.color.bits_muted);
        }
        setMonitoringCardActionable(actionable);

        renderBattery();
    }

    /** Updates the card-top pill that signals sharing readiness (LIVE / CHECK / STARTING / IDLE). */
    private void setMonitoringPill(@NonNull String text,
                                   @DrawableRes int backgroundRes,
                                   @ColorRes int textColorRes) {
        // Missing from some layouts, in which case the pill is skipped.
        if (monitoringStatePill == null) return;
        monitoringStatePill.setText(text);
        monitoringStatePill.setBackgroundResource(backgroundRes);
        monitoringStatePill.setTextColor(getColor(textColorRes));
    }

    /** Makes the card tappable only when there is something to fix. */
    private void setMonitoringCardActionable(boolean actionable) {
        // Clickable and focusable follow the actionable flag, so a healthy card ignores taps even
        // though its click listener stays attached.
        if (monitoringCard == null) return;
        monitoringCard.setClickable(actionable);
        monitoringCard.setFocusable(actionable);
    }

    /**
     * Tapping the monitoring card surfaces a modal with everything the conductor
     * needs to flip to keep live tracking on: app permissions, precise location,
     * battery, system Location, and Google Location Accuracy.
     */
    private void onMonitoringCardTapped() {
        // Ignored when location sharing is not expected. Without a snapshot, the phase is treated
        // as ACQUIRING, so the neutral button offers to turn on Location.
        if (activeTripId == null && !clockedIn) return;
        LiveLocationState.Snapshot snap = lastLiveSnapshot;
        LiveLocationState.Phase phase = snap != null ? snap.phase : LiveLocationState.Phase.ACQUIRING;

        StringBuilder message = new StringBuilder();
        if (snap != null && snap.detail != null && !snap.detail.isEmpty()) {
            message.append(snap.detail).append("\n\n");
        }
        message.append("For live monitoring to work while you're on other screens or the screen is off, this app needs:\n")
            .append("•  Location permission — set to \"Allow all the time\"\n")
            .append("•  Precise location — ON\n")
            .append("•  Battery — \"Unrestricted\" (not optimised)\n")
            .append("•  Phone Location (GPS) — ON\n")
            .append("•  Google Location Accuracy — ON (helps inside the bus)");
        if (!hasGpsHardware()) {
            message.append("\n\nThis device has no GPS chip (Wi-Fi tablet). It can only be located through nearby Wi-Fi, ")
                .append("which usually isn't available on the road — use a phone with GPS for live tracking.");
        }

        AlertDialog.Builder dialog = new AlertDialog.Builder(this)
            .setTitle("Fix location sharing")
            .setMessage(message.toString())
            .setNegativeButton("Close", null);

        // Different primary action depending on the failing layer.
        if (phase == LiveLocationState.Phase.NEEDS_ALL_TIME && !hasBackgroundLocation()) {
            dialog.setPositiveButton("Allow all the time",
                (d, w) -> requestBackgroundLocationNow());
        } else {
            dialog.setPositiveButton("App permissions",
                (d, w) -> openAppDetailsSettings());
        }

        // Phases where the device has no usable location source get the Location Accuracy prompt.
        // Permission and sending problems get battery settings instead.
        if (phase == LiveLocationState.Phase.LOCATION_OFF
                || phase == LiveLocationState.Phase.NO_PROVIDER
                || phase == LiveLocationState.Phase.ACQUIRING) {
            dialog.setNeutralButton("Turn on Location",
                (d, w) -> promptLocationAccuracy());
        } else {
            dialog.setNeutralButton("Battery settings",
                (d, w) -> openBatterySettings());
        }

        dialog.show();
    }

    /**
     * Offers the Google Play Services "Location Accuracy" dialog, so one tap turns
     * on location instead of the conductor hunting for the toggle.
     */
    private void promptLocationAccuracy() {
        // Builds a high-accuracy request only to check the device settings against it. The 3000 ms
        // interval does not start any updates. Settings that already pass do nothing. A resolvable
        // failure launches the system dialog through locationAccuracyLauncher, and other failures
        // are ignored.
        com.google.android.gms.location.LocationRequest request =
            new com.google.android.gms.location.LocationRequest.Builder(
                com.google.android.gms.location.Priority.PRIORITY_HIGH_ACCURACY, 3_000L)
                .build();
        com.google.android.gms.location.LocationSettingsRequest settingsRequest =
            new com.google.android.gms.location.LocationSettingsRequest.Builder()
                .addLocationRequest(request)
                .setAlwaysShow(true)
                .build();
        com.google.android.gms.location.LocationServices.getSettingsClient(this)
            .checkLocationSettings(settingsRequest)
            .addOnFailureListener(this, e -> {
                if (e instanceof com.google.android.gms.common.api.ResolvableApiException
                    && !isFinishing()) {
                    com.google.android.gms.common.api.ResolvableApiException res =
                        (com.google.android.gms.common.api.ResolvableApiException) e;
                    locationAccuracyLauncher.launch(
                        new IntentSenderRequest.Builder(
                            res.getResolution()).build());
                }
            });
    }

    private boolean hasGpsHardware() {
        return getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /** Issues the runtime ACCESS_BACKGROUND_LOCATION request (Android 10+). */
    private void requestBackgroundLocationNow() {
        // Marks the prompt as shown, so maybeRequestBackgroundLocation() will not ask again this
        // session. Below Android 10 there is no separate runtime permission, so the app settings
        // page opens instead.
        bgLocationPromptShown = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            bgLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        } else {
            openAppDetailsSettings();
        }
    }

    private void openAppDetailsSettings() {
        safeStart(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
            .setData(Uri.fromParts("package", getPackageName(), null)));
    }

    /** Tries the per-app battery whitelist prompt first, then falls back to the system list. */
    private void openBatterySettings() {
        // Tries the per-app exemption request first. Any exception from startActivity, such as no
        // activity handling that action, falls back to the system-wide list through openScreen().
        @SuppressWarnings("SpellCheckingInspection")
        Intent direct = new Intent("android.settings.REQUEST_IGNORE_BATTERY_OPTIMIZATIONS")
            .setData(Uri.parse("package:" + getPackageName()));
        try {
            startActivity(direct);
            return;
        } catch (Exception ignored) {
            // Fall back to the system battery optimization list.
        }
        openScreen("android.settings.IGNORE_BATTERY_OPTIMIZATION_SETTINGS");
    }

    /** Opens a system Settings screen, guarding devices that don't deliver it. */
    private void openScreen(String action) {
        safeStart(new Intent(action));
    }

    /** {@code startActivity} with a fallback banner when the target is missing. */
    private void safeStart(Intent intent) {
        // Any launch exception becomes a banner instead of a crash.
        try {
            startActivity(intent);
        } catch (Exception e) {
            StatusBanner.makeText(this,
                "Couldn't open that settings screen on this device.",
                Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the cached organisation name at once, then refreshes it from the server and re-renders
     * when that finishes.
     */
    private void applyBranding() {
        renderBranding();
        BrandingRepository.refresh(this, this::renderBranding);
    }

    private void renderBranding() {
        String name = BrandingStore.getOrgName(this);
        // An empty stored name leaves the layout's default text in place.
        if (!name.isEmpty()) {
            orgName.setText(name);
        }
    }

    private void setGreeting() {
        // Uses the device's local hour. 11 gives "Good morning", 12 to 17 give "Good afternoon",
        // and 18 onward gives "Good evening".
        int hour = new GregorianCalendar().get(Calendar.HOUR_OF_DAY);
        String greeting = hour < 12 ? "Good morning"
            : hour < 18 ? "Good afternoon" : "Good evening";

        String name = TokenStore.getUserName(this);
        // The first name is the text before the first single space of the trimmed name. A missing
        // or blank name greets "Conductor".
        String firstName = (name == null || name.trim().isEmpty()) ? "Conductor" : name.trim().split(" ")[0];
        greetingText.setText(greeting + ", " + firstName);
        dateText.setText(new SimpleDateFormat("EEEE, MMMM d, yyyy", Locale.US).format(new Date()));

        // Avatar initials (same helper as the nav drawer).
        ((TextView) findViewById(R.id.dashboardAvatar)).setText(initialsOf(name == null ? "" : name));

        // Subtitle: role + bus number, hidden if neither present.
        String role = TokenStore.getRoleLabel(this);
        String bus = TokenStore.getLoginBusNumber(this);
        // Role and bus are joined with a separator only when both are present. For example, role
        // "Conductor" with bus "12" gives "Conductor  ·  Bus 12". When both are empty, the
        // subtitle is hidden.
        StringBuilder sub = new StringBuilder(role != null ? role.trim() : "");
        if (bus != null && !bus.trim().isEmpty()) {
            if (sub.length() > 0) sub.append("  ·  ");
            sub.append("Bus ").append(bus.trim());
        }
        TextView subtitle = findViewById(R.id.dashboardSubtitle);
        subtitle.setText(sub);
        subtitle.setVisibility(sub.length() > 0 ? View.VISIBLE : View.GONE);
    }

    private void finishFirstLoad() {
        firstLoadDone = true;
        if (firstLoader != null) {
            firstLoader.setLoading(false);
        }
    }

    /**
     * The first load attaches a branded loader to the parent of the burger button. Later loads use
     * the swipe spinner. Offline, the trip comes from local state and loading ends at once.
     * Online, the trip, history and remittance requests are only sent after OfflineSync has run,
     * so the server sees queued tickets and trip events first.
     */
    private void reload() {
        if (!firstLoadDone && firstLoader == null) {
            View root = (View) findViewById(R.id.burgerMenuButton).getParent();
            firstLoader = BrandLoaderView.attach(this, root, "Loading…");
            firstLoader.setLoading(true);
        } else {
            // The spinner is cleared by onActiveTripResult(), or just below when offline.
            swipeRefresh.setRefreshing(true);
        }
        if (!OfflineModeManager.isOnline()) {
            swipeRefresh.setRefreshing(false);
            renderFromLocalTrip();
            finishFirstLoad();
            return;
        }
        // Flush queued offline work before reading the server, then render the
        // server's state. A failed sync keeps the retry state visible via the
        // pending indicator.
        OfflineSync.run(this, () -> {
            updateOfflinePendingIndicator();
            ApiClient.get(this, "api/trips/active.php", null, this::onActiveTripResult);
            loadHistory();
            loadRemittanceSummary();
        });
    }

    /** Offline: render the trip from local state instead of querying the server. */
    private void renderFromLocalTrip() {
        // A pending local trip takes precedence over the cached server trip. Whichever is found is
        // discarded from both stores when it belongs to another bus than the one logged in.
        JSONObject pending = PendingTripStore.read(this);
        if (pending == null) pending = OfflineMetaCache.readActiveTrip(this);
        // A stored trip from a different bus must never show as the current trip.
        if (pending != null && !PendingTripStore.belongsToLoginBus(this, pending)) {
            PendingTripStore.clear(this);
            OfflineMetaCache.clearActiveTrip(this);
            pending = null;
        }
        applyTrip(pending);
    }

    private void loadRemittanceSummary() {
        com.example.bits_conductor.api.RemittanceRepository.loadBothStatuses(this,
            (remitted, unremitted) -> {
                // Both totals come from sumTodayRemitted(), one over the remitted list and one
                // over the unremitted list.
                statRemittedValue.setText(Formats.currency(sumTodayRemitted(remitted)));
                statUnremittedValue.setText(Formats.currency(sumTodayRemitted(unremitted)));
            });
    }

    /**
     * Adds "remitted_amount" (0 when absent) for each trip whose "ended_at" is today according to
     * Formats.isToday. Null entries are skipped, and an empty array gives 0.
     */
    private double sumTodayRemitted(JSONArray trips) {
        // Only trips that ended today count.
        double total = 0;
        for (int i = 0; i < trips.length(); i++) {
            JSONObject trip = trips.optJSONObject(i);
            if (trip == null) continue;
            if (Formats.isToday(trip.optString("ended_at", ""))) {
                total += trip.optDouble("remitted_amount", 0);
            }
        }
        return total;
    }

    /** Issue Ticket while on trip; Start Trip only when off trip. */
    private void setTripActionVisible(boolean onTrip) {
        // Off trip, this only hides Issue Ticket. Whether Start Trip shows is left to
        // renderNoTripCard() or showAccountLocked().
        issueTicketButton.setVisibility(onTrip ? View.VISIBLE : View.GONE);
        if (onTrip) startTripButton.setVisibility(View.GONE);
        updateBottomBar();
    }

    /**
     * The bar shows while either button is visible and hides when both are gone, for example on
     * the locked card.
     */
    private void updateBottomBar() {
        View bar = findViewById(R.id.issueTicketBar);
        if (bar == null) return;
        boolean show = issueTicketButton.getVisibility() == View.VISIBLE
            || startTripButton.getVisibility() == View.VISIBLE;
        bar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * A 401 clears the stored tokens, stops the location service and returns to login. A 423 shows
     * the locked card. Other failures keep the current cards and offer Retry. On success, the
     * waiting state is saved, a pending local start for this bus wins over an empty server answer,
     * and the final trip is cached for offline use before being applied.
     */
    private void onActiveTripResult(ApiResult result) {
        swipeRefresh.setRefreshing(false);
        finishFirstLoad();
        if (result.httpStatus == 401) {
            TokenStore.clear(this);
            com.example.bits_conductor.location.LocationTrackingService.stop(this);
            goToLogin();
            return;
        }
        if (result.httpStatus == 423) {
            showAccountLocked(result.message);
            return;
        }
        if (!result.success || result.data == null) {
            StatusBanner.error(this,
                result.message != null && !result.message.isEmpty()
                    ? result.message : "Couldn't load your active trip.",
                "Retry", this::reload);
            return;
        }
        // Dispatcher-waiting (fresh shift, no trip yet) renders as the no-trip card.
        JSONObject tripOrNull = result.data.optJSONObject("trip");
        // The waiting state is read only when no trip is returned, so a returned trip clears the
        // remembered waiting state.
        JSONObject awaiting = tripOrNull == null ? result.data.optJSONObject("awaiting_dispatcher") : null;
        rememberAwaitingDispatcher(awaiting);
        // No server trip yet: a pending local start for this bus stays visible until it confirms.
        JSONObject pending = PendingTripStore.read(this);
        // Keeps a locally started trip on screen while the server does not yet know it. The
        // pending JSON is applied directly and is not cached in OfflineMetaCache.
        if (tripOrNull == null && PendingTripStore.isPendingStart(pending)
                && PendingTripStore.belongsToLoginBus(this, pending)) {
            applyTrip(pending);
            return;
        }
        // Prefer local trip state over the server snapshot where the store says so, and cache it.
        if (tripOrNull != null) {
            tripOrNull = PendingTripStore.preferLocal(this, tripOrNull);
            OfflineMetaCache.saveActiveTrip(this, tripOrNull);
        } else {
            OfflineMetaCache.clearActiveTrip(this);
        }
        applyTrip(tripOrNull);
    }

    /**
     * Stops the ticker first, because this method reposts it at the end and repeated reloads would
     * otherwise run several tickers at once. It resolves the shown trip, including a pending end
     * that hides it, and reports that to OfflineModeManager. It renders the QR, switches cards,
     * restarts tracking and fills the trip card.
     */
    private void applyTrip(@Nullable JSONObject trip) {
        stopElapsedTicker();
        // A trip-end waiting to sync means the trip is already over on this phone.
        if (PendingTripStore.isPendingEnd(PendingTripStore.read(this))) {
            trip = null;
        }
        // Report the trip state actually shown, after the pending-end check.
        OfflineModeManager.setTripActive(this, trip != null);
        accountLockedCard.setVisibility(View.GONE);
        renderTripQr(trip);

        if (trip == null) {
            activeTripId = null;
            activeTripStatus = null;
            activeTripCard.setVisibility(View.GONE);
            setTripActionVisible(false);
            noTripCard.setVisibility(View.VISIBLE);
            // Offline: fall back to the cached waiting state, if any.
            if (!OfflineModeManager.isOnline() && awaitingDispatcher == null) {
                // Only used offline and only when no waiting state is already in memory. Online,
                // onActiveTripResult() has just set it from the server.
                awaitingDispatcher = rememberedAwaitingDispatcher();
            }
            renderNoTripCard();
            summaryRow.setVisibility(View.GONE);
            syncLocationTracking();
            if (offlineBannerDetail != null) offlineBannerDetail.setVisibility(View.GONE);
            return;
        }

        activeTripId = trip.optInt("id");
        // A missing status counts as Departure. The VIA_PICKUP mode then promotes Departure to
        // OnTrip.
        activeTripStatus = trip.optString("status", "Departure");
        // VIA_PICKUP trips show as On-Trip instead of Departure.
        if ("Departure".equals(activeTripStatus)
                && "VIA_PICKUP".equals(
                    PendingTripStore.tripMode(trip))) {
            activeTripStatus = "OnTrip";
        }
        updateOfflinePendingIndicator();
        syncLocationTracking();

        activeTripCard.setVisibility(View.VISIBLE);
        setTripActionVisible(true);
        noTripCard.setVisibility(View.GONE);
        summaryRow.setVisibility(View.VISIBLE);
        loadTripStats(activeTripId);

        String bus = trip.optString("bus_number", "");
        String startedAt = trip.optString("started_at", "");

        // A pending local start shows its locally made trip number, because it has no server id
        // yet.
        tripNumberText.setText(PendingTripStore.isPendingStart(trip)
            ? PendingTripStore.pendingTripNumber(trip)
            : Formats.tripNumber(bus, startedAt, activeTripId));

        boolean departed = "Departure".equals(activeTripStatus);
        boolean onTrip = "OnTrip".equals(activeTripStatus);
        // Any status other than Departure or OnTrip shows "ARRIVED". Only OnTrip gets the live
        // pill colours.
        String label = departed ? "DEPART" : onTrip ? "ON-TRIP" : "ARRIVED";
        tripStatusBadge.setText(label);
        tripStatusBadge.setBackgroundResource(onTrip
            ? R.drawable.badge_pill_live : R.drawable.badge_pill_idle);
        tripStatusBadge.setTextColor(getColor(onTrip
            ? R.color.bits_badge_live_text : R.color.bits_badge_idle_text));

        // Route: coverage_origin → coverage_destination, with the terminal shown when it differs;
        // else just the terminal.
        String covOrigin = trip.optString("coverage_origin", "");
        String covDest = trip.optString("coverage_destination", "");
        String terminal = trip.optString("origin", "");
        // With coverage set, for example origin A, destination B and terminal C, the route reads
        // "A → B" and a second line reads "Terminal: C". A terminal equal to A, ignoring case,
        // hides that line. Without coverage, only the terminal is shown.
        if (!covOrigin.isEmpty()) {
            tripRouteText.setText(covOrigin + " → " + covDest);
            if (!terminal.equalsIgnoreCase(covOrigin)) {
                tripTerminalText.setVisibility(View.VISIBLE);
                tripTerminalText.setText("Terminal: " + terminal);
            } else {
                tripTerminalText.setVisibility(View.GONE);
            }
        } else {
            tripRouteText.setText(terminal);
            tripTerminalText.setVisibility(View.GONE);
        }
        tripBusText.setText(bus.isEmpty() ? "—" : bus);
        tripStartedText.setText(Formats.timeOfDay(startedAt));

        // Negative server values are clamped to 0 before the ticker starts from this value.
        elapsedSeconds = Math.max(0, trip.optInt("elapsed_seconds", 0));
        tripElapsedText.setText(Formats.elapsed(elapsedSeconds));
        elapsedHandler.postDelayed(elapsedTicker, 1000);
    }

    /** The Trip QR shows only while the trip is still awaiting the terminal handoff. */
    private void renderTripQr(@Nullable JSONObject trip) {
        // The QR is hidden unless the trip has a non-empty payload, is still in Departure and is
        // not a pending local start. A null trip yields an empty payload, so the status check is
        // never evaluated on null. The bitmap is only re-encoded when the payload changes, and the
        // labels are refreshed on every call.
        String payload = (trip != null && !trip.isNull("terminal_qr_payload"))
            ? trip.optString("terminal_qr_payload", "") : "";
        if (payload.isEmpty() || !"Departure".equals(trip.optString("status"))
                || PendingTripStore.isPendingStart(trip)) {
            tripQrCard.setVisibility(View.GONE);
            renderedQrPayload = null;
            return;
        }
        if (!payload.equals(renderedQrPayload)) {
            int sizePx = getResources().getDimensionPixelSize(R.dimen.trip_qr_size);
            Bitmap bitmap = encodeQr(payload, sizePx);
            if (bitmap == null) {
                tripQrCard.setVisibility(View.GONE);
                return;
            }
            tripQrImage.setImageBitmap(bitmap);
            renderedQrPayload = payload;
        }

        // Trip details shown with the QR so it can be matched to a trip & bus.
        String bus = trip.optString("bus_number", "");
        String driver = trip.isNull("driver_name") ? "" : trip.optString("driver_name", "");
        String conductor = TokenStore.getUserName(this);
        // The same trip-number formula as the trip card, so both show the same number for a server
        // trip.
        String tripNo = Formats.tripNumber(bus, trip.optString("started_at", ""), trip.optInt("id"));
        tripQrNumberLabel = tripNo;
        tripQrTripNo.setText(tripNo);
        tripQrBus.setText(bus.isEmpty() ? "—" : bus);
        tripQrDriver.setText(driver.isEmpty() ? "—" : driver);
        tripQrConductor.setText(conductor == null || conductor.isEmpty() ? "—" : conductor);
        // One-line details shown in the enlarged-QR view.
        tripQrMetaLabel = "Bus " + (bus.isEmpty() ? "—" : bus)
            + (driver.isEmpty() ? "" : "  ·  Driver " + driver)
            + "  ·  Conductor " + (conductor == null || conductor.isEmpty() ? "—" : conductor);

        tripQrCard.setVisibility(View.VISIBLE);
        // Starts or restarts the 8-second validity loop for the payload now shown.
        scheduleTripQrCheck();
    }

    /** Renders a QR bitmap for the given payload at a pixel size. */
    @Nullable
    static Bitmap encodeQr(String payload, int sizePx) {
        // Encodes a square QR at error-correction level M with a two-module quiet zone. Any
        // encoder exception returns null, and callers then hide the QR.
        try {
            Map<com.google.zxing.EncodeHintType, Object> hints = new HashMap<>();
            hints.put(com.google.zxing.EncodeHintType.ERROR_CORRECTION,
                com.google.zxing.qrcode.decoder.ErrorCorrectionLevel.M);
            hints.put(com.google.zxing.EncodeHintType.MARGIN, 2);
            return new com.journeyapps.barcodescanner.BarcodeEncoder().encodeBitmap(
                payload, com.google.zxing.BarcodeFormat.QR_CODE, sizePx, sizePx, hints);
        } catch (Exception e) {
            return null;
        }
    }

    /** Opens the Trip QR full-screen so it is easier to scan. */
    private void showEnlargedTripQr() {
        // Passes the labels captured in renderTripQr(), so the full-screen view shows the same
        // trip, bus, driver and conductor.
        if (renderedQrPayload == null) return;
        startActivity(TripQrActivity.intent(
            this, renderedQrPayload, tripQrNumberLabel, tripQrMetaLabel));
    }

    /** Account locked (HTTP 423) — show the locked card, block trip actions. */
    private void showAccountLocked(String message) {
        // Hides every trip card and both action buttons. With both buttons gone,
        // setTripActionVisible() hides the bottom bar too. The message falls back to a generic
        // line when the server sends none.
        stopElapsedTicker();
        activeTripCard.setVisibility(View.GONE);
        startTripButton.setVisibility(View.GONE);
        setTripActionVisible(false);
        tripQrCard.setVisibility(View.GONE);
        noTripCard.setVisibility(View.GONE);
        summaryRow.setVisibility(View.GONE);
        accountLockedCard.setVisibility(View.VISIBLE);
        accountLockedMessage.setText(message == null || message.isEmpty()
            ? "Your account is locked." : message);
    }

    /** Fill stat tiles — server roll-up online, device ledger offline. */
    private void loadTripStats(int tripId) {
        // Offline, or when the trip id is 0 (a pending local start), the tiles come from the
        // device ledger. Online, they come from the server roll-up, which is also saved to the
        // ledger so later offline views start from it.
        if (!OfflineModeManager.isOnline() || tripId == 0) {
            applyLocalTripStats(tripId);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("trip_id", String.valueOf(tripId));
        ApiClient.get(this, "api/trips/remittance.php", params, result -> {
            if (result.success && result.data != null) {
                com.example.bits_conductor.offline.TripSalesLedger.saveServerSnapshot(
                    this, tripId, result.data);
                int count = result.data.optInt("ticket_count", 0);
                double total = result.data.optDouble("total_cash", 0);
                JSONObject byMethod = result.data.optJSONObject("totals_by_method");
                double cash = byMethod != null ? byMethod.optDouble("Cash", 0) : 0;
                double qr = byMethod != null ? byMethod.optDouble("QR", 0) : 0;
                statPassengersValue.setText(String.valueOf(count));
                statCollectionValue.setText(Formats.currency(total));
                statCashValue.setText(Formats.currency(cash));
                statQrValue.setText(Formats.currency(qr));
                statsUpdatedAt = SystemClock.elapsedRealtime();
                statsFromServer = true;
                renderStatsAge();
                return;
            }
            // Status 0 means no HTTP response arrived, so the local ledger fills in. Other errors
            // leave the previous tile values on screen.
            if (result.httpStatus == 0) {
                applyLocalTripStats(tripId);
            }
        });
    }

    // ---- Data-age indicator for the stat tiles ----
    private long statsUpdatedAt = 0L;
    private boolean statsFromServer = false;
    private final Handler statsAgeHandler = new Handler(Looper.getMainLooper());
    /**
     * Refreshes the age label every 30 s between onResume() and onPause().
     */
    private final Runnable statsAgeTick = new Runnable() {
        @Override
        public void run() {
            renderStatsAge();
            statsAgeHandler.postDelayed(this, 30_000L);
        }
    };

    /**
     * Offline totals get a fixed label. Server totals show minutes since the fill. For example, 12
     * minutes gives "Updated 12m ago · pull to refresh" in the highlight colour, and under 1
     * minute gives "Updated just now".
     */
    private void renderStatsAge() {
        TextView age = findViewById(R.id.statsUpdatedText);
        if (age == null) return;
        if (statsUpdatedAt == 0L) {
            age.setText("");
            return;
        }
        if (!statsFromServer) {
            age.setTextColor(getColor(R.color.bits_on_ink_muted));
            age.setText("Offline totals");
            return;
        }
        long m = (SystemClock.elapsedRealtime() - statsUpdatedAt) / 60_000L;
        age.setTextColor(getColor(m >= 10 ? R.color.bits_highlight : R.color.bits_on_ink_muted));
        age.setText(m < 1 ? "Updated just now"
            : "Updated " + m + "m ago" + (m >= 10 ? " · pull to refresh" : ""));
    }

    private void applyLocalTripStats(int tripId) {
        // The pending trip JSON is only passed for trip id 0, the case where the ledger has no
        // server id to key on.
        JSONObject pending =
            tripId == 0 ? PendingTripStore.read(this) : null;
        JSONObject local = com.example.bits_conductor.offline.TripSalesLedger
            .buildSummary(this, tripId, pending, "");
        JSONObject byMethod = local.optJSONObject("totals_by_method");
        statPassengersValue.setText(String.valueOf(local.optInt("ticket_count", 0)));
        statCollectionValue.setText(Formats.currency(local.optDouble("total_cash", 0)));
        statCashValue.setText(Formats.currency(byMethod != null ? byMethod.optDouble("Cash", 0) : 0));
        statQrValue.setText(Formats.currency(byMethod != null ? byMethod.optDouble("QR", 0) : 0));
        statsUpdatedAt = SystemClock.elapsedRealtime();
        statsFromServer = false;
        renderStatsAge();
    }

    /**
     * Always the first page, sized by HISTORY_BATCH_SIZE. There is no paging beyond it here.
     */
    private void loadHistory() {
        Map<String, String> params = new HashMap<>();
        params.put("page", "1");
        params.put("per_page", String.valueOf(HISTORY_BATCH_SIZE));

        ApiClient.get(this, "api/trips/history.php", params, this::onHistoryResult);
    }

    private void onHistoryResult(ApiResult result) {
        // A failed request keeps whatever list is already shown.
        if (!result.success || result.data == null) {
            return;
        }
        historyAdapter.setTrips(result.data.optJSONArray("trips"));
        emptyHistoryText.setVisibility(historyAdapter.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** One combined prompt on first load: location, notifications, Bluetooth. No later nagging. */
    private void requestStartupPermissions() {
        // Location is always requested. Notifications are added on Android 13+ and Bluetooth
        // connect on Android 12+, all in one system request. The result handler only reacts to
        // location.
        List<String> wanted = new ArrayList<>();
        wanted.add(Manifest.permission.ACCESS_FINE_LOCATION);
        wanted.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            wanted.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Needed to reach the paired Bluetooth printer.
            wanted.add(Manifest.permission.BLUETOOTH_CONNECT);
        }
        startupPermissionsLauncher.launch(wanted.toArray(new String[0]));
    }

    /**
     * Align the live-location foreground service with device state.
     *
     * <p>Runs while the conductor is <b>on duty</b> (clocked in) OR has an <b>active
     * trip</b>, so sharing starts the moment they clock in and keeps going between trips.
     * Otherwise the service is stopped.
     */
    private void syncLocationTracking() {
        // Fine or coarse location is enough.
        boolean hasLocation = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)
            == PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION)
            == PackageManager.PERMISSION_GRANTED;
        // Sharing is expected while on a trip or clocked in. This matches the checks in
        // renderLiveLocation(), renderBattery() and onMonitoringCardTapped().
        boolean shouldShare = activeTripId != null || clockedIn;

        // Each call starts the service with the current trip id (0 between trips) and the login
        // bus id. After that it may ask once for background location and once for Location
        // Accuracy per session.
        if (shouldShare && hasLocation) {
            com.example.bits_conductor.location.LocationTrackingService.start(
                this, activeTripId != null ? activeTripId : 0,
                TokenStore.getLoginBusId(this));
            // Ask for background location once tracking is running.
            maybeRequestBackgroundLocation();
            // Once per session: steer the conductor toward High accuracy so the
            // first fixes inside a bus aren't coarse network guesses.
            if (!locationAccuracyPromptShown) {
                locationAccuracyPromptShown = true;
                promptLocationAccuracy();
            }
        } else {
            // No expected sharing, or no permission, stops the service. Missing permission while
            // on duty also shows a one-time banner and a status line, which the render just below
            // replaces with the snapshot's state.
            com.example.bits_conductor.location.LocationTrackingService.stop(this);
            if (shouldShare && !hasLocation) {
                if (gpsStatusText != null) {
                    gpsStatusText.setText("GPS: permission needed — enable Location in Settings");
                }
                // Warn once per session.
                if (!locationPermissionWarningShown) {
                    locationPermissionWarningShown = true;
                    StatusBanner.error(this,
                        "Location permission is off — the office won't see this bus on the live map. Enable it in Settings.");
                }
            }
        }
        // Re-renders the card because activeTripId or clockedIn may have changed even when the
        // snapshot has not.
        renderLiveLocation(LiveLocationState.snapshot());
    }

    /** Background location is implied below Android 10. */
    private boolean hasBackgroundLocation() {
        // Below Android 10, background access comes with the foreground grant, so it always
        // reports true there.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            || ContextCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /** Asks once per session for "Allow all the time" while on duty or on a trip. */
    private void maybeRequestBackgroundLocation() {
        // Asks at most once per session, counting the request from the fix dialog, and only while
        // sharing is expected.
        if (hasBackgroundLocation() || bgLocationPromptShown) return;
        if (activeTripId == null && !clockedIn) return;
        bgLocationPromptShown = true;
        new AlertDialog.Builder(this)
            .setTitle("Keep this bus on the live map")
            .setMessage("You're on duty with this bus. So the office keeps seeing its position "
                + "while you issue tickets or the screen is off, set Location access for this app "
                + "to \"Allow all the time\".")
            .setPositiveButton("Set permission", (dialog, which) ->
                bgLocationPermissionLauncher.launch(Manifest.permission.ACCESS_BACKGROUND_LOCATION))
            .setNegativeButton("Not now", null)
            .show();
    }

    /**
     * Sends the device id and model on every onCreate(). The response is ignored.
     */
    private void registerDevice() {
        Map<String, String> body = new HashMap<>();
        body.put("device_id", DeviceIdentity.getDeviceId(this));
        body.put("device_model", DeviceIdentity.getDeviceModel());

        ApiClient.post(this, "api/devices/register.php", body, result -> { });
    }

    private void loadShiftSummary() {
        startActivity(new Intent(this, ShiftSummaryActivity.class));
    }

    /**
     * Passes whether a shift or trip is still open and whether a trip is active, so the logout
     * screen can decide what to block.
     */
    private void confirmLogout() {
        // The logout screen needs to know whether a shift or trip is still open.
        startActivity(LogoutActivity.intent(
            this, clockedIn || activeTripId != null, activeTripId != null));
    }

    private void stopElapsedTicker() {
        elapsedHandler.removeCallbacks(elapsedTicker);
    }

    private void goToLogin() {
        Intent intent = new Intent(this, LoginActivity.class);
        // Clearing the task removes the dashboard and anything above it, so back from login cannot
        // return to a signed-out dashboard.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
        finish();
    }
}
