/*
 * Robolectric tests that walk LoginActivity's pick list and PIN pad the way a user would, tapping
 * conductor, bus and driver cards and PIN keys. They then check the screen started next, what
 * TokenStore saved and which bus and driver the server bound to the session. The offline cases
 * first let LoginPrefetch save the sign-in lists and remember Ana's PIN. They then cut the server
 * off, either with Offline Mode or with a closed port, and check that the offline sign-in becomes
 * a server session once the server can be reached again. Every wait goes through AppTime.runUntil,
 * and every test runs on a 360×740 dp xxhdpi screen.
 */
package com.example.bits_conductor.ui.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.LoginPrefetch;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.testing.AppTime;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.settings.SettingsActivity;
import com.example.bits_conductor.ui.terminal.TerminalDispatcherActivity;
import com.example.bits_conductor.util.OfflinePinStore;
import com.example.bits_conductor.util.OfflineSession;
import com.example.bits_conductor.util.TokenStore;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h740dp-xxhdpi")
public class LoginActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void conductorSignsInWithPinBusAndDriver() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pick(login, "Ana Cruz");
        typePin(login, "1234");
        // Choosing B102 and Felix Ramos instead of Ana's usual pair means assertServerBinding must
        // find bus 302 and driver 202.
        pick(login, "B102 — DEF 5678");
        pick(login, "Felix Ramos");

        assertEquals(DashboardActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals(101, TokenStore.getUserId(ctx));
        assertEquals("Ana Cruz", TokenStore.getUserName(ctx));
        assertEquals("B102", TokenStore.getLoginBusNumber(ctx));
        assertEquals("Felix Ramos", TokenStore.getLoginDriverName(ctx));
        // Asks the server, with the saved token, which bus and driver the session holds.
        assertServerBinding(TokenStore.getToken(ctx), 302, 202);
    }

    @Test
    public void wrongPinShakesTheDotsAndALockedAccountSaysSo() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pick(login, "Ana Cruz");
        typePin(login, "9999");
        View dot = login.findViewById(R.id.pinDot1);
        ColorStateList danger = ColorStateList.valueOf(login.getColor(R.color.bits_danger));
        // The dot is tinted only after the PIN check replies, so the test waits for any tint
        // before comparing it with the danger colour.
        AppTime.runUntil(() -> dot.getBackgroundTintList() != null);
        assertEquals(danger.getDefaultColor(), dot.getBackgroundTintList().getDefaultColor());
        assertEquals(login.getColor(R.color.bits_danger),
                ((TextView) login.findViewById(R.id.loginStepSubtitle)).getCurrentTextColor());
        // The title still reads Enter PIN, so a wrong PIN keeps the flow on the PIN step.
        assertEquals("Enter PIN", text(login, R.id.loginStepTitle));
        assertFalse(TokenStore.isLoggedIn(ctx));

        login.findViewById(R.id.loginBackButton).performClick();
        // Dan Lopez's PIN is right but his account is locked, so the error banner shows the
        // server's message instead of a dot shake.
        pick(login, "Dan Lopez");
        typePin(login, "4567");
        AppTime.runUntil(() -> login.findViewById(R.id.errorAlert).getVisibility() == View.VISIBLE);
        assertEquals("Your account is locked. Contact the office.", text(login, R.id.errorText));
        assertFalse(TokenStore.isLoggedIn(ctx));
    }

    @Test
    public void conductorWithACurrentAssignmentSkipsTheBusAndDriverSteps() {
        // Ana signed in earlier today on B103 with Gina Torres.
        standIn.conductor(101, "1234", 303, 203);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pick(login, "Ana Cruz");
        typePin(login, "1234");

        assertEquals(DashboardActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals("B103", TokenStore.getLoginBusNumber(ctx));
        assertEquals("Gina Torres", TokenStore.getLoginDriverName(ctx));
        assertServerBinding(TokenStore.getToken(ctx), 303, 203);
    }

    @Test
    public void offlineSignInReconnectsWhenOfflineModeIsSwitchedOff() {
        phoneKnowsAna();
        OfflineModeManager.setManualOfflineMode(ctx, true);

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pick(login, "Ana Cruz");
        typePin(login, "1234");
        pick(login, "B101 — ABC 1234");
        pick(login, "Eduardo Garcia");
        assertEquals(DashboardActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        // An offline sign-in saves the literal token offline-session rather than one the server
        // issued.
        assertEquals("offline-session", TokenStore.getToken(ctx));
        assertTrue(OfflineSession.isActive(ctx));

        // Later, Offline Mode is switched off in Settings: the sign-in becomes a server session.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The switch starts on because Offline Mode was turned on above, so this tap switches it
        // off.
        settings.findViewById(R.id.settingsOfflineModeSwitch).performClick();
        AppTime.runUntil(() -> OfflineModeManager.isOnline());
        assertFalse(OfflineSession.isActive(ctx));
        assertNotEquals("offline-session", TokenStore.getToken(ctx));
        assertServerBinding(TokenStore.getToken(ctx), 301, 201);
    }

    @Test
    public void unreachableServerSignsInOfflineAndTheNetworkReconnectsIt() throws Exception {
        phoneKnowsAna();
        int closedPort;
        // Binding port 0 and closing the socket at once gives a port with nothing listening, so
        // the sign-in cannot reach a server.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        pointAt("http://127.0.0.1:" + closedPort + "/");

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        pick(login, "Ana Cruz");
        typePin(login, "1234");
        pick(login, "B101 — ABC 1234");
        pick(login, "Eduardo Garcia");
        assertEquals(DashboardActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertEquals("offline-session", TokenStore.getToken(ctx));

        // The server is back and the phone's network comes up.
        pointAt(standIn.baseUrl());
        // Reporting the network as up is what the test expects to start the reconnect; no tap is
        // needed.
        TestNetwork.online();
        AppTime.runUntil(() -> !OfflineSession.isActive(ctx));
        assertServerBinding(TokenStore.getToken(ctx), 301, 201);
    }

    @Test
    public void terminalDispatcherSignsInToTheDispatcherHome() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // The switch is ignored while the conductor list is still loading, as on the phone.
        RecyclerView list = login.findViewById(R.id.loginPickList);
        // The dispatcher switch is tapped only once Ana's card is shown, which is after the
        // conductor list has loaded.
        AppTime.runUntil(() -> card(list, "Ana Cruz") != null);
        login.findViewById(R.id.dispatcherSignInButton).performClick();
        pick(login, "Irene Flores");
        typePin(login, "1111");

        Intent next = nextScreen(login);
        assertEquals(TerminalDispatcherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(TokenStore.isTerminalDispatcher(ctx));
        assertEquals(401, TokenStore.getUserId(ctx));
        // Opens the dispatcher home with the very intent the login started, so it sees the same
        // extras.
        TerminalDispatcherActivity home = Robolectric.buildActivity(TerminalDispatcherActivity.class, next)
                .setup().get();
        AppTime.runUntil(() -> "Irene Flores".equals(text(home, R.id.dispatcherNameText)));
        assertFalse(home.isFinishing());
    }

    /** Ana signed in on this phone before: her PIN is kept and the splash saved the sign-in lists. */
    private void phoneKnowsAna() {
        // The id is stored as the string 101, the same user id the server uses for Ana.
        OfflinePinStore.remember(ctx, "101", "1234");
        boolean[] saved = {false};
        // Runs the prefetch with a no-op stage callback, and the done callback sets the flag the
        // wait below polls.
        LoginPrefetch.run(ctx, stage -> { }, () -> saved[0] = true);
        AppTime.runUntil(() -> saved[0]);
    }

    private void pointAt(String baseUrl) {
        ctx.getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE).edit()
                .putString("resolved_server_base_url", baseUrl).commit();
    }

    private void assertServerBinding(String token, int busId, int driverId) {
        // Builds an inner-class Caller tied to this rule but carrying the app's saved token, so
        // the server answers for that session.
        StandIn.Caller caller = standIn.new Caller(token);
        JSONObject current = caller.data(caller.get("api/trips/assignment.php")).optJSONObject("current");
        assertEquals(busId, current.optInt("bus_id"));
        assertEquals(driverId, current.optInt("driver_id"));
    }

    static void pick(LoginActivity login, String title) {
        RecyclerView list = login.findViewById(R.id.loginPickList);
        // A card tapped before the list has laid out its new items would be ignored.
        AppTime.runUntil(() -> !list.hasPendingAdapterUpdates() && card(list, title) != null);
        card(list, title).performClick();
    }

    static void typePin(LoginActivity login, String pin) {
        AppTime.runUntil(() -> login.findViewById(R.id.loginPinSection).getVisibility() == View.VISIBLE);
        int[] keys = {R.id.pinKey0, R.id.pinKey1, R.id.pinKey2, R.id.pinKey3, R.id.pinKey4,
                R.id.pinKey5, R.id.pinKey6, R.id.pinKey7, R.id.pinKey8, R.id.pinKey9};
        // Each digit picks its key by c - '0', so 1 taps pinKey1; a non-digit character would
        // index outside the array and throw.
        for (char c : pin.toCharArray()) login.findViewById(keys[c - '0']).performClick();
    }

    static Intent nextScreen(android.app.Activity screen) {
        // Peeks while waiting so that nothing is consumed, then takes the intent it found.
        AppTime.runUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
        return shadowOf(screen).getNextStartedActivity();
    }

    private static String text(android.app.Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /**
     * Only children that are laid out are searched, so a card scrolled out of view is not found
     * and null is returned.
     */
    private static View card(RecyclerView list, String title) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View card = list.getChildAt(i);
            if (title.equals(((TextView) card.findViewById(R.id.pickCardName)).getText().toString())) return card;
        }
        return null;
    }
}
