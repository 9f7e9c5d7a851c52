/*
 * Checks that a session saved on an earlier operating day is ended when a home screen opens, for
 * both the conductor and the dispatcher role. The test stores a token the server accepts and
 * backdates the saved operating day. It then builds the home activity and expects it to finish and
 * start LoginActivity in a cleared task, with the local sign-in gone. Finally it polls until the
 * old token gets 401, which shows that the server was signed out too.
 */
package com.example.bits_conductor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.example.bits_conductor.testing.AppTime;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.login.LoginActivity;
import com.example.bits_conductor.ui.terminal.TerminalDispatcherActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SessionGuardTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void sessionFromAnEarlierOperatingDayIsReleasedBackToSignIn() {
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        signedInOnAnEarlierDay(ana.token, 101, TokenStore.ROLE_CONDUCTOR);
        Intent conductorNext = signInScreenAfter(DashboardActivity.class);
        // Conductors return to normal sign-in. The default of true makes a missing extra fail the
        // check.
        assertFalse(conductorNext.getBooleanExtra(LoginActivity.EXTRA_DISPATCHER_MODE, true));
        // The server was told: the old token is refused and Ana's bus is free again.
        AppTime.runUntil(() -> ana.get("api/trips/active.php").optInt("http_status") == 401);

        StandIn.Caller irene = standIn.dispatcher(401, "1111");
        signedInOnAnEarlierDay(irene.token, 401, TokenStore.ROLE_TERMINAL_DISPATCHER);
        Intent dispatcherNext = signInScreenAfter(TerminalDispatcherActivity.class);
        // Dispatchers return in dispatcher mode. Here the default of false guards the other way.
        assertTrue(dispatcherNext.getBooleanExtra(LoginActivity.EXTRA_DISPATCHER_MODE, false));
        AppTime.runUntil(() -> irene.get("api/terminal/session.php").optInt("http_status") == 401);
    }

    /**
     * Saves the session the way sign-in does, then overwrites session_operating_day in the app's
     * preference file with an earlier day, so the next check finds it stale.
     */
    private void signedInOnAnEarlierDay(String token, int userId, String role) {
        TokenStore.save(ctx, token, userId, "", "");
        TokenStore.saveRole(ctx, role);
        ctx.getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE).edit()
                .putInt("session_operating_day", 20000101).commit();
    }

    private Intent signInScreenAfter(Class<? extends Activity> home) {
        Activity screen = Robolectric.buildActivity(home).setup().get();
        assertTrue(screen.isFinishing());
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The flags must be exactly these two, which clears the old home screen from the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertFalse(TokenStore.isLoggedIn(ctx));
        return next;
    }
}
