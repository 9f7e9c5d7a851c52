/*
 * Tests what SplashActivity does before it hands off. It checks which screen it starts for a
 * current session, an expired session or a published update, and what it prefetches and shows on
 * its status line. The StandIn rule provides the server and the callers used to seed users, while
 * AppTime.runUntil advances app time until a condition holds. The choreographer is paused for each
 * test, so the splash intro moves only with that app time. nextScreen waits for the next started
 * activity and consumes it.
 */
package com.example.bits_conductor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bits_conductor.api.LoginPrefetch;
import com.example.bits_conductor.testing.AppTime;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.login.LoginActivity;
import com.example.bits_conductor.ui.terminal.TerminalDispatcherActivity;
import com.example.bits_conductor.ui.update.UpdateActivity;
import com.example.bits_conductor.util.OfflinePinStore;
import com.example.bits_conductor.util.TokenStore;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class SplashActivityTest {

    /**
     * JUnit sets the rule up before each test and tears it down after it.
     */
    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void framesWithAppTime() {
        // Animation frames come with the app time the test lets pass, not on their own.
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void framesOnTheirOwn() {
        // Restored after each test, so later tests in the same process get frames on their own
        // again.
        ShadowChoreographer.setPaused(false);
    }

    @Test
    public void expiredSessionIsDroppedAndTheSignInListsArePrefetchedBeforeSignIn() {
        // Ana signed in on an earlier operating day; her PIN is kept on the phone from then.
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        signedIn(ana.token, 101, TokenStore.ROLE_CONDUCTOR);
        // The old stored operating day is what makes this session count as expired in this test.
        ctx.getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE).edit()
                .putInt("session_operating_day", 20000101).commit();
        // A saved PIN hash makes this user one the phone already knows.
        OfflinePinStore.remember(ctx, "101", "1234");

        // Only created at first, so the status watcher is attached before start and resume can
        // change the text.
        ActivityController<SplashActivity> launch = Robolectric.buildActivity(SplashActivity.class).create();
        List<String> shown = statusTexts(launch.get());
        // postCreate(null) means there is no saved instance state.
        SplashActivity splash = launch.start().postCreate(null).resume().visible().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
        // The intro played: its cover faded away before the hand-off.
        assertEquals(View.GONE, splash.findViewById(R.id.splashIntro).getVisibility());

        assertFalse(TokenStore.isLoggedIn(ctx));
        // The old token is also refused by the server: the loop runs until the active-trips call
        // made with it answers 401.
        AppTime.runUntil(() -> ana.get("api/trips/active.php").optInt("http_status") == 401);
        assertTrue(shown.toString(), shown.contains("Checking conductors…"));
        // The watcher records every change, so these checks see the whole sequence of progress
        // messages, not only the last one.
        assertTrue(shown.toString(), shown.contains("4 conductors saved · 0 on duty"));
        assertTrue(shown.toString(), shown.contains("Checking bus availability for Ana Cruz…"));
        assertTrue(shown.toString(), shown.contains("Sign-in data saved on this phone"));
        assertEquals("Opening sign-in…", shown.get(shown.size() - 1));
        // The three general lists, and the bus list keyed by the user id whose PIN was remembered,
        // must all be stored.
        for (String key : new String[] {LoginPrefetch.CONDUCTORS, LoginPrefetch.DRIVERS,
                LoginPrefetch.DISPATCHERS, LoginPrefetch.busesKey("101")}) {
            assertNotNull(key, LoginPrefetch.stored(ctx, key));
        }
    }

    @Test
    public void signedInUsersGoToTheHomeOfTheirRole() {
        signedIn(standIn.conductor(102, "2345", 302, 202).token, 102, TokenStore.ROLE_CONDUCTOR);
        TokenStore.markSessionStart(ctx);
        SplashActivity conductor = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(DashboardActivity.class.getName(), nextScreen(conductor).getComponent().getClassName());

        // The dispatcher's session overwrites the conductor's in the same preferences before the
        // second splash is built.
        signedIn(standIn.dispatcher(401, "1111").token, 401, TokenStore.ROLE_TERMINAL_DISPATCHER);
        SplashActivity dispatcher = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(TerminalDispatcherActivity.class.getName(),
                nextScreen(dispatcher).getComponent().getClassName());
    }

    @Test
    public void newerVersionFromTheServerOpensTheUpdateScreen() throws JSONException {
        publish();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        Intent next = nextScreen(splash);
        // The splash finishes itself when it hands off to the update screen.
        assertTrue(splash.isFinishing());
        assertEquals(UpdateActivity.class.getName(), next.getComponent().getClassName());

        // The update screen is started with the exact intent the splash sent.
        UpdateActivity update = Robolectric.buildActivity(UpdateActivity.class, next).setup().get();
        assertEquals("Version 1.2.0 is available", text(update, R.id.updateTitle));
        LinearLayout notes = update.findViewById(R.id.updateReleaseNotesContainer);
        // Each "- " line of the release notes becomes its own bullet row, in the same order.
        assertEquals("•  Faster sign-in", ((TextView) notes.getChildAt(0)).getText().toString());
        assertEquals("•  Steadier offline sync", ((TextView) notes.getChildAt(1)).getText().toString());
        // update_required set to true shows the required badge and hides the Later button.
        assertEquals(View.VISIBLE, update.findViewById(R.id.updateRequiredBadge).getVisibility());
        assertEquals(View.GONE, update.findViewById(R.id.btnLater).getVisibility());
        update.findViewById(R.id.btnUpdateNow).performClick();
        // Tapping Update now starts a view of the published download URL.
        assertEquals("https://downloads.example/bits-conductor-1.2.0.apk",
                shadowOf(update).getNextStartedActivity().getDataString());
    }

    @Test
    public void theVersionAlreadyInstalledIsNotOfferedAgain() throws JSONException {
        publish();
        // An installed version code of 145 equals latest_version_code, so the splash goes to
        // sign-in instead.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).setLongVersionCode(145);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(), nextScreen(splash).getComponent().getClassName());
    }

    /** The office publishes a required version 1.2.0 on the server (the stand-in's update settings). */
    private void publish() throws JSONException {
        // Reaches the server's private seed JSON by reflection; the update object is changed in
        // place, so requests made after this see the new version.
        JSONObject seed = ReflectionHelpers.getField(
                ReflectionHelpers.getField(ReflectionHelpers.getField(standIn, "server"), "state"), "seed");
        seed.getJSONObject("update")
                .put("latest_version_code", 145)
                .put("latest_version", "1.2.0")
                .put("download_url", "https://downloads.example/bits-conductor-1.2.0.apk")
                .put("update_required", true)
                .put("release_notes", "- Faster sign-in\n- Steadier offline sync");
    }

    private void signedIn(String token, int userId, String role) {
        // The two remaining TokenStore values are left as empty strings.
        TokenStore.save(ctx, token, userId, "", "");
        TokenStore.saveRole(ctx, role);
    }

    private static List<String> statusTexts(SplashActivity splash) {
        List<String> shown = new ArrayList<>();
        ((TextView) splash.findViewById(R.id.splashStatus)).addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            // Only the finished text is kept, one entry per change, repeats included.
            @Override public void afterTextChanged(Editable s) { shown.add(s.toString()); }
        });
        return shown;
    }

    private static Intent nextScreen(Activity screen) {
        // Peeks first, so the intent stays queued until getNextStartedActivity below takes it.
        AppTime.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
