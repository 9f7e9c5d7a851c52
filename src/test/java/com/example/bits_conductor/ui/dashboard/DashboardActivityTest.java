/*
 * Robolectric tests that open the conductor dashboard against the server reached through the
 * StandIn rule, then drive it with taps, pulls and looper time and check what it shows and which
 * screens it starts. Each test first calls signIn, which writes the same TokenStore entries a real
 * sign-in leaves, and uses the returned Caller to set up server state before open builds the
 * activity. The controller is kept in a field so closeDashboard can tear the screen down after
 * every test. It also resets the static AppCompat delegate list and night mode, both of which
 * outlive a single test in the same JVM. The static helpers drawer, next, button and text find
 * views and started intents for the assertions.
 */
package com.example.bits_conductor.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.OnScreen;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.ui.login.LoginActivity;
import com.example.bits_conductor.ui.profile.ProfileActivity;
import com.example.bits_conductor.ui.remittance.RemittanceActivity;
import com.example.bits_conductor.ui.remittance.RemittanceListActivity;
import com.example.bits_conductor.ui.summary.ShiftSummaryActivity;
import com.example.bits_conductor.ui.tripinfo.TripInfoActivity;
import com.example.bits_conductor.util.Formats;
import com.example.bits_conductor.util.ThemeSettingsStore;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();
    /**
     * Set only by open and read by closeDashboard; JUnit makes a new instance per test, so it
     * stays null when a test never opens the dashboard.
     */
    private ActivityController<DashboardActivity> controller;

    @After
    public void closeDashboard() {
        // Its listeners are app-wide; a dashboard left open would react in the next test.
        if (controller != null) controller.pause().stop().destroy();
        // Null clears every registered delegate, so a later night-mode change cannot recreate a
        // screen left over from this test.
        staleScreensExcept(null);
        // The default night mode is static, and the dark-mode test leaves it at MODE_NIGHT_YES, so
        // it is set back to light for the next test.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /** Night mode recreates every registered screen; those of earlier tests in this JVM are stale. */
    private static void staleScreensExcept(Activity screen) {
        // Reads AppCompatDelegate's private static set of weak delegate references by reflection
        // and removes every entry that is not the given screen's delegate; with null the condition
        // is true for all, so the set empties. A cleared reference gives null from get(), which
        // never equals a live delegate, so it is removed too.
        ReflectionHelpers.<ArraySet<WeakReference<AppCompatDelegate>>>getStaticField(
                AppCompatDelegate.class, "sActivityDelegates").removeIf(ref -> screen == null
                || ref.get() != ((androidx.appcompat.app.AppCompatActivity) screen).getDelegate());
    }

    @Test
    public void showsTheShiftAndItsTripWithStatsHistoryAndRemittanceTiles() {
        // Ana is conductor 101 with PIN 1234, so signIn puts her on bus B101 (id 301) with driver
        // 201.
        StandIn.Caller ana = signIn(101, "1234");
        // Clocks Ana in with her PIN before any trip is started, as every dashboard test here
        // does.
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        JSONObject trip = ana.data(ana.post("api/trips/start.php", "origin", "Northgate Terminal",
                "coverage_origin", "Northgate", "coverage_destination", "Southgate")).optJSONObject("trip");
        // One sale on route 4; the tiles below must then read ₱25.00 collected and 1 passenger.
        ana.data(ana.post("api/tickets/issue.php", "client_uuid", "c1", "passenger_type_id", "1", "route_id", "4"));

        DashboardActivity screen = open();
        // The stats load asynchronously, so this waits for the collection tile before reading the
        // rest of the screen.
        StandIn.waitUntil(() -> "₱25.00".equals(text(screen, R.id.statCollectionValue)));
        // The expected trip number comes from the same Formats.tripNumber call, fed with the bus
        // label and the started_at and id the server returned for the trip.
        assertEquals(Formats.tripNumber("B101", trip.optString("started_at"), trip.optInt("id")),
                text(screen, R.id.tripNumberText));
        assertEquals("DEPART", text(screen, R.id.tripStatusBadge));
        assertEquals("1", text(screen, R.id.statPassengersValue));
        // The expected values come from the server's own replies rather than fixed text, so the
        // assertions hold whatever trips have already ended today.
        assertEquals(ana.data(ana.get("api/meta/branding.php")).optString("org_name"), text(screen, R.id.orgName));
        assertEquals(Formats.currency(endedToday(ana, "remitted")), text(screen, R.id.statRemittedValue));
        assertEquals(Formats.currency(endedToday(ana, "unremitted")), text(screen, R.id.statUnremittedValue));

        // The schedule gate shows Ana's schedule for today; Continue lets her through for this session.
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog gate = ShadowDialog.getLatestDialog();
        // The Continue button may appear after the dialog itself, so the test waits for it and
        // then finds it again by label to click it.
        StandIn.waitUntil(() -> button(gate.getWindow().getDecorView(), "Continue") != null);
        button(gate.getWindow().getDecorView(), "Continue").performClick();
        assertTrue(ScheduleGate.passed(ctx));

        // A sale made meanwhile shows after a pull to refresh.
        ana.data(ana.post("api/tickets/issue.php", "client_uuid", "c2", "passenger_type_id", "1", "route_id", "8"));
        SwipeRefreshLayout swipe = screen.findViewById(R.id.swipeRefresh);
        // SwipeRefreshLayout offers no public way to fire its listener, so the private mListener
        // is read by reflection and called as a pull would.
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
        // Also waiting for isRefreshing to turn false checks that the spinner stops once the
        // reload has landed.
        StandIn.waitUntil(() -> "₱70.00".equals(text(screen, R.id.statCollectionValue)) && !swipe.isRefreshing());

        // History rows open the trip's remittance report; the tiles open the lists.
        RecyclerView history = screen.findViewById(R.id.tripHistoryList);
        // Rows are added after the history loads, so the first tap waits until at least one row is
        // laid out.
        StandIn.waitUntil(() -> history.getChildCount() > 0);
        history.getChildAt(0).performClick();
        // next drains started intents up to the first RemittanceActivity, so any permission
        // request started before it is skipped.
        assertEquals(trip.optInt("id"), next(screen, RemittanceActivity.class).getIntExtra("extra_trip_id", 0));
        screen.findViewById(R.id.viewRemittedButton).performClick();
        assertEquals("remitted", next(screen, RemittanceListActivity.class).getStringExtra("extra_status"));

        // Offline, the tiles come from the phone's ledger.
        // A reply still on its way from an earlier online load may land after the switch, so the
        // user pulls again until the tiles read from the phone.
        OfflineModeManager.setManualOfflineMode(ctx, true);
        StandIn.waitUntil(() -> {
            if ("Offline totals".equals(text(screen, R.id.statsUpdatedText))) return true;
            ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(swipe, "mListener").onRefresh();
            return false;
        });
        // The phone's ledger must agree with the server: both sales, ₱70.00 over 2 passengers.
        assertEquals("₱70.00", text(screen, R.id.statCollectionValue));
        assertEquals("2", text(screen, R.id.statPassengersValue));
    }

    @Test
    public void pollsForATripWhileNoneIsShownAndTheDrawerOpensScreensAndDarkMode() {
        StandIn.Caller ana = signIn(101, "1234");
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        DashboardActivity screen = open();
        // Ana is on duty but has no trip yet, so the no-trip card must show.
        StandIn.waitUntil(() -> screen.findViewById(R.id.noTripCard).getVisibility() == View.VISIBLE);

        // No trip: Cancel Trip has nothing to cancel.
        drawer(screen, R.id.navCancelTrip);
        StandIn.waitUntil(() -> "No trip in progress.".equals(OnScreen.banner(screen)));
        // next consumes started intents in order, so each check sits right after its own drawer
        // tap.
        drawer(screen, R.id.navTripInfo);
        assertNotNull(next(screen, TripInfoActivity.class));
        drawer(screen, R.id.navProfile);
        assertNotNull(next(screen, ProfileActivity.class));
        drawer(screen, R.id.navSummaryReceipt);
        assertNotNull(next(screen, ShiftSummaryActivity.class));

        // A trip started elsewhere (the dispatcher's first trip) appears within the 20 s poll.
        ana.data(ana.post("api/trips/start.php", "origin", "Northgate Terminal",
                "coverage_origin", "Northgate", "coverage_destination", "Southgate"));
        // Moves the main looper 20 s forward so the poll timer fires without a real wait; the
        // reply is then awaited below.
        ShadowLooper.idleMainLooper(20, TimeUnit.SECONDS);
        StandIn.waitUntil(() -> screen.findViewById(R.id.activeTripCard).getVisibility() == View.VISIBLE);

        // Leaves only this dashboard registered, so the night-mode switch recreates it and no
        // stale screen from an earlier test.
        staleScreensExcept(screen);
        drawer(screen, R.id.navDarkModeRow);
        StandIn.waitUntil(() -> AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES);
        assertEquals(ThemeSettingsStore.THEME_DARK, ThemeSettingsStore.getTheme(ctx));
    }

    @Test
    public void anEndedSessionSignsOut() {
        signIn(101, "1234");
        // Overwrites the token signIn saved with a different one, keeping user 101 and her name;
        // opening the dashboard with it must end the session.
        TokenStore.save(ctx, "0123456789abcdef0123456789abcdef01234567", 101, "Ana Cruz", "");
        DashboardActivity screen = open();
        StandIn.waitUntil(screen::isFinishing);
        Intent login = next(screen, LoginActivity.class);
        // The login intent must carry FLAG_ACTIVITY_CLEAR_TASK, so no earlier screen stays under
        // the login screen.
        assertTrue((login.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(TokenStore.isLoggedIn(ctx));
    }

    /** A server that answers only these two requests: the account is locked, and on duty with no since label. */
    @Test
    public void aLockedAccountShowsTheLockedCardAndAClockInWithoutATimeHasNoNullLabel() throws Exception {
        // The server thread appends while the test thread reads, hence a thread-safe list.
        List<String> asked = new CopyOnWriteArrayList<>();
        // Port 0 makes the OS choose a free port, which is read back below through getAddress.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            asked.add(path + " " + new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // trips/active.php answers 423 with the lock message, attendance/status.php answers
            // 200 with on_duty true and a null since_label, and every other path answers 404.
            int status = path.endsWith("trips/active.php") ? 423 : path.endsWith("attendance/status.php") ? 200 : 404;
            String body = status == 423 ? "{\"success\":false,\"message\":\"Your account is locked. Contact the office.\",\"data\":null}"
                    : status == 200 ? "{\"success\":true,\"message\":\"\",\"data\":{\"on_duty\":true,\"since_label\":null}}"
                    : "{\"success\":false,\"message\":\"Not found.\",\"data\":null}";
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // The length sent is the byte count of the UTF-8 body, which here equals its character
            // count because the text is all ASCII.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        try {
            // Points the app at this server through the stored base URL; commit writes
            // synchronously, so the dashboard reads the new value when it opens.
            ctx.getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE).edit()
                    .putString("resolved_server_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                    .commit();
            // signIn still registers Ana through the rule and saves her token, while the dashboard
            // now talks only to this local server.
            signIn(101, "1234");
            DashboardActivity screen = open();
            StandIn.waitUntil(() -> screen.findViewById(R.id.accountLockedCard).getVisibility() == View.VISIBLE);
            assertEquals("Your account is locked. Contact the office.", text(screen, R.id.accountLockedMessage));
            // A locked account must hide the no-trip card even though no active trip came back.
            assertEquals(View.GONE, screen.findViewById(R.id.noTripCard).getVisibility());
            // Waits for the status to load, then requires the exact text, so the null since_label
            // must add nothing after Clocked In.
            StandIn.waitUntil(() -> text(screen, R.id.clockStatusText).startsWith("Clocked In"));
            assertEquals("Clocked In", text(screen, R.id.clockStatusText));
            // The phone registered itself with its id and model.
            StandIn.waitUntil(() -> asked.stream().anyMatch(a -> a.startsWith("/api/devices/register.php device_id=")
                    && a.contains("device_model=")));
        } finally {
            // A delay of 0 stops the server at once, in the finally block so it stops even when an
            // assertion fails.
            server.stop(0);
        }
    }

    // ---------------------------------------------------------------- helpers

    /** Signed in on bus B101 with driver Eduardo, as LoginActivity.completeSignIn leaves it. */
    public static StandIn.Caller signIn(StandIn standIn, int id, String pin, String name) {
        Context ctx = RuntimeEnvironment.getApplication();
        // Bus and driver ids follow from the conductor id: 101 gives bus 301 and driver 201, and
        // 102 gives bus 302 and driver 202.
        StandIn.Caller who = standIn.conductor(id, pin, 300 + id - 100, 200 + id - 100);
        TokenStore.save(ctx, who.token, id, name, "");
        TokenStore.saveRole(ctx, TokenStore.ROLE_CONDUCTOR);
        // The bus label is B followed by the conductor id, so conductor 101 is on B101.
        TokenStore.saveLoginBus(ctx, 300 + id - 100, "B" + id);
        TokenStore.saveLoginDriver(ctx, 200 + id - 100, id == 101 ? "Eduardo Garcia" : "Felix Ramos");
        TokenStore.markSessionStart(ctx);
        return who;
    }

    private StandIn.Caller signIn(int id, String pin) {
        return signIn(standIn, id, pin, id == 101 ? "Ana Cruz" : "Ben Reyes");
    }

    private DashboardActivity open() {
        // setup runs the activity through create, start, resume and visible before the test reads
        // any views.
        controller = Robolectric.buildActivity(DashboardActivity.class).setup();
        return controller.get();
    }

    /** Opens the burger menu and taps the item; closing the drawer first takes 280 ms. */
    public static void drawer(Activity screen, int item) {
        screen.findViewById(R.id.burgerMenuButton).performClick();
        screen.findViewById(item).performClick();
        // Idles 300 ms of looper time, just past the 280 ms drawer close, so the item's action has
        // run when this returns.
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
    }

    /** The next screen of this type the activity started, skipping others (permission requests). */
    public static Intent next(Activity screen, Class<? extends Activity> type) {
        // Each call removes intents from the queue, including skipped ones, so a later call sees
        // only the screens started after this match.
        for (Intent i; (i = shadowOf(screen).getNextStartedActivity()) != null; ) {
            if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) return i;
        }
        throw new AssertionError("No " + type.getSimpleName() + " started");
    }

    /**
     * Depth-first search for the first MaterialButton whose text equals label; returns null when
     * the tree has none.
     */
    static View button(View root, String label) {
        if (root instanceof MaterialButton && label.contentEquals(((MaterialButton) root).getText())) return root;
        if (!(root instanceof ViewGroup)) return null;
        for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
            View found = button(((ViewGroup) root).getChildAt(i), label);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Throws ClassCastException if the view with this id is not a TextView.
     */
    public static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Sums remitted_amount over the trips with the given status whose ended_at is today; trips
     * from other days are left out, and an empty list gives 0.
     */
    private static double endedToday(StandIn.Caller who, String status) {
        JSONArray trips = who.data(who.get("api/trips/remittanceList.php", "status", status)).optJSONArray("trips");
        double sum = 0;
        for (int i = 0; i < trips.length(); i++) {
            if (Formats.isToday(trips.optJSONObject(i).optString("ended_at"))) sum += trips.optJSONObject(i).optDouble("remitted_amount");
        }
        return sum;
    }
}
