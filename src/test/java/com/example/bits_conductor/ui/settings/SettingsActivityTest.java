/*
 * Exercises SettingsActivity: the branding and device rows, printer status, the Via Pickup mode
 * confirmation, theme switching and the Offline Mode switch. The switch tests start from
 * signInOffline, which writes into OfflineModeManager, OfflineSession and TokenStore the state an
 * on-phone sign-in leaves. Turning the switch off must then either sign in on the server with the
 * kept PIN, or stay on and show the server's message. reset runs after every test so the offline
 * session and the dark theme do not carry into later tests.
 */
package com.example.bits_conductor.ui.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.collection.ArraySet;
import androidx.appcompat.widget.SwitchCompat;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ApiResult;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.OnScreen;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;
import com.example.bits_conductor.util.DeviceIdentity;
import com.example.bits_conductor.util.OfflineSession;
import com.example.bits_conductor.util.ThemeSettingsStore;
import com.example.bits_conductor.util.TicketingSettingsStore;
import com.example.bits_conductor.util.TokenStore;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void reset() {
        // Clearing the offline session and setting the light theme back keep one test from
        // changing what the next one starts with.
        OfflineSession.clear(ctx);
        ThemeSettingsStore.setTheme(ctx, ThemeSettingsStore.THEME_LIGHT);
    }

    @Test
    public void settingsShowBrandingPrinterAndDeviceAndChangeModesAndTheme() {
        TestPrinter printer = TestPrinter.paired();
        // The controller is kept so the screen can go through pause and resume after the printer
        // connects.
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        SettingsActivity screen = controller.get();
        TextView org = screen.findViewById(R.id.settingsOrgName);
        // The organisation rows fill in asynchronously, so the test waits for the name before
        // checking the other rows.
        StandIn.waitUntil(() -> org.getText().toString().equals("Example Transit Group"));
        assertEquals("12 Terminal Road, Northgate", text(screen, R.id.settingsOrgAddress));
        assertEquals("0917 555 0100 · office@transit.example", text(screen, R.id.settingsOrgContact));
        // The device row must show DeviceIdentity's id for this same context.
        assertEquals(DeviceIdentity.getDeviceId(ctx), text(screen, R.id.settingsDeviceId));
        assertEquals("Not connected — tap to set up", text(screen, R.id.settingsPrinterStatus));

        screen.findViewById(R.id.settingsPrinterSetupRow).performClick();
        assertEquals(PrinterSetupActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        ThermalPrinter.getInstance(ctx).connect(printer.device);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(ctx).isConnected());
        // The status is checked only after a pause and resume cycle, after which the row must show
        // the connected printer's name.
        controller.pause().resume();
        assertEquals("Connected — " + TestPrinter.NAME, text(screen, R.id.settingsPrinterStatus));

        // Via Pickup mode: Cancel puts the saved mode back; Confirm saves the new one.
        RadioButton basic = screen.findViewById(R.id.settingsViaPickupModeBasic);
        RadioButton advanced = screen.findViewById(R.id.settingsViaPickupModeAdvanced);
        // Advanced is the mode the screen starts with.
        assertTrue(advanced.isChecked());
        // Picking another mode first opens a confirmation dialog; Cancel must re-check Advanced
        // and leave the stored setting unchanged.
        basic.performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(OnScreen.allText(OnScreen.dialog()).contains("Change Via Pickup Ticketing Mode?"));
        OnScreen.withText(OnScreen.dialog(), "Cancel").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(advanced.isChecked());
        assertFalse(TicketingSettingsStore.isBasicViaPickupMode(ctx));
        basic.performClick();
        ShadowLooper.idleMainLooper();
        // Confirm both checks Basic and stores it, then shows the success banner.
        OnScreen.withText(OnScreen.dialog(), "Confirm").performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(basic.isChecked());
        assertTrue(TicketingSettingsStore.isBasicViaPickupMode(ctx));
        assertEquals("Via Pickup Ticketing Mode updated successfully.", OnScreen.banner(screen));

        // Night mode recreates every registered screen; those of earlier tests in this JVM are stale.
        ArraySet<WeakReference<AppCompatDelegate>> screens =
                ReflectionHelpers.getStaticField(AppCompatDelegate.class, "sActivityDelegates");
        // Only this screen's delegate is kept; cleared references return null, which never equals
        // the delegate, so they are removed too.
        screens.removeIf(ref -> ref.get() != screen.getDelegate());
        // Choosing Dark must store THEME_DARK and set the default night mode to MODE_NIGHT_YES.
        screen.findViewById(R.id.settingsThemeDark).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(ThemeSettingsStore.THEME_DARK, ThemeSettingsStore.getTheme(ctx));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
    }

    /** Signed in offline (no server session yet); turning Offline Mode off signs in on the server. */
    @Test
    public void offlineSwitchOffReconnectsAnOfflineSignIn() {
        // The kept PIN 1234 is the conductor's PIN, so the server accepts the sign-in.
        signInOffline("1234");
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat offline = screen.findViewById(R.id.settingsOfflineModeSwitch);
        assertTrue(offline.isChecked());

        offline.performClick();
        // The switch unchecks only once the server sign-in has succeeded, so the test waits for
        // it.
        StandIn.waitUntil(() -> !offline.isChecked());
        assertTrue(OfflineModeManager.isOnline());
        assertFalse(OfflineSession.isActive(ctx));
        // The app's next request goes out under the new server session.
        ApiResult[] me = new ApiResult[1];
        ApiClient.get(ctx, "api/profile/me.php", null, result -> me[0] = result);
        StandIn.waitUntil(() -> me[0] != null);
        // Getting the profile's first name back shows the request went out under the new server
        // session, not "offline-session".
        assertEquals("Ana", me[0].data.optJSONObject("profile").optString("first_name"));
    }

    /** The server refuses the kept PIN: the switch stays on and the server's message shows. */
    @Test
    public void offlineSwitchStaysOnWhenTheServerRefusesTheOfflineSignIn() {
        // Keeping 9999 as the PIN makes the server refuse the sign-in.
        signInOffline("9999");
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        SwitchCompat offline = screen.findViewById(R.id.settingsOfflineModeSwitch);

        offline.performClick();
        StandIn.waitUntil(() -> "Incorrect PIN.".equals(OnScreen.banner(screen)));
        // The refusal leaves all offline state as it was: the switch stays on, Offline Mode stays
        // on, the session stays active and the token is still "offline-session".
        assertTrue(offline.isChecked());
        assertTrue(OfflineModeManager.isOfflineMode());
        assertTrue(OfflineSession.isActive(ctx));
        assertEquals("offline-session", TokenStore.getToken(ctx));
    }

    /** What LoginActivity leaves after a sign-in checked only on the phone. */
    private void signInOffline(String keptPin) {
        OfflineModeManager.setManualOfflineMode(ctx, true);
        // Manual Offline Mode is set first, then OfflineSession.begin must return true, so a
        // failed setup stops the test here.
        assertTrue(OfflineSession.begin(ctx, keptPin));
        // The token is "offline-session" with an empty email; the role, bus, driver and session
        // start complete the signed-in state.
        TokenStore.save(ctx, "offline-session", 101, "Ana Cruz", "");
        TokenStore.saveRole(ctx, TokenStore.ROLE_CONDUCTOR);
        TokenStore.saveLoginBus(ctx, 301, "B101");
        TokenStore.saveLoginDriver(ctx, 201, "Eduardo Garcia");
        TokenStore.markSessionStart(ctx);
    }

    private static String text(SettingsActivity screen, int id) {
        // Casts the view to TextView, so the id must belong to one.
        return ((TextView) screen.findViewById(id)).getText().toString();
    }
}
