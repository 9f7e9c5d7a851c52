/*
 * Drives the sign-out screen end to end under Robolectric. A conductor is created through the
 * StandIn rule and stored in TokenStore, and the screen opens with a shift still open. The test
 * ticks the acknowledgement and then signs out. It checks that the sign-in screen comes next, not
 * in dispatcher mode and with the task cleared. It also checks that the local session is gone,
 * that a shift end time was stored, and that the server now refuses the old token.
 */
package com.example.bits_conductor.ui.logout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.login.LoginActivity;
import com.example.bits_conductor.util.TokenStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LogoutActivityTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void signsOutOnTheServerAndHereAndOpensSignIn() {
        Application app = RuntimeEnvironment.getApplication();
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        TokenStore.save(app, ana.token, 101, "Ana Cruz", "");
        TokenStore.saveRole(app, TokenStore.ROLE_CONDUCTOR);
        LogoutActivity screen = Robolectric.buildActivity(LogoutActivity.class,
                LogoutActivity.intent(app, true, false)).setup().get();

        // A shift is still open, so signing out waits for the acknowledgement.
        assertFalse(screen.findViewById(R.id.logoutButton).isEnabled());
        // Ticking the acknowledgement enables the sign-out button that was asserted disabled just
        // above, so it must come before the sign-out click.
        screen.findViewById(R.id.acknowledgeCheck).performClick();
        screen.findViewById(R.id.logoutButton).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertFalse(next.getBooleanExtra("dispatcher_mode", true));
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertFalse(TokenStore.isLoggedIn(app));
        // The key is built from the conductor id given to TokenStore.save, so id 101 gives
        // shift_ended_at_101. Any value above the default 0 means an end time was written.
        assertTrue(app.getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE)
                .getLong("shift_ended_at_101", 0) > 0);
        // The server-side sign-out finishes after the screen has moved on, so the test polls until
        // status.php answers 401 for the conductor's old token.
        StandIn.waitUntil(() -> ana.get("api/attendance/status.php").optInt("http_status") == 401);
    }
}
