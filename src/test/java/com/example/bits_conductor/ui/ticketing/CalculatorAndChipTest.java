/*
 * Checks two controls on the ticketing bar: the calculator sheet and the connection chip. The
 * calculator test presses keys by their labels and checks the result. It then closes and reopens
 * the sheet to see it reset, and destroys the activity to confirm that CalculatorDialog's static
 * CACHE map no longer holds the screen as a key. The chip test turns on manual offline mode and
 * checks the drawn bars, the hidden latency text and the banner shown on a tap.
 */
package com.example.bits_conductor.ui.ticketing;

import static com.example.bits_conductor.ui.ticketing.OnTrip.dialogView;
import static com.example.bits_conductor.ui.ticketing.OnTrip.withText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.ui.common.CalculatorDialog;
import com.example.bits_conductor.ui.common.SignalBarsDrawable;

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

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class CalculatorAndChipTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void calculatorWorksASumAndOpensFreshEachTime() {
        OnTrip.start(standIn, false);
        ActivityController<TicketingActivity> launch = Robolectric.buildActivity(TicketingActivity.class).setup();
        TicketingActivity screen = launch.get();
        screen.findViewById(R.id.calculatorBarButton).performClick();
        View sheet = dialogView();
        // Traced: 1, 2 gives 12; + 3 = gives 15; × 2 = gives 30. This shows that a result carries
        // on as the first operand of the next operation.
        for (String key : new String[] {"1", "2", "+", "3", "=", "×", "2", "="}) {
            withText(sheet.findViewById(R.id.calcKeypad), key).performClick();
        }
        TextView display = sheet.findViewById(R.id.calcDisplay);
        assertEquals("30", display.getText().toString());

        sheet.findViewById(R.id.calcClose).performClick();
        // Idling lets the dismissal run before the sheet is checked as closed.
        ShadowLooper.idleMainLooper();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        screen.findViewById(R.id.calculatorBarButton).performClick();
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // The display still refers to the first sheet's view, so the reopened sheet is the same
        // cached view, reset to "0" rather than built anew.
        assertEquals("0", display.getText().toString());

        // The screen's sheet goes with it.
        ShadowDialog.getLatestDialog().dismiss();
        launch.pause().stop().destroy();
        // CACHE is a private static field read by reflection. After destroy it must not key on the
        // destroyed screen, or the map would keep that activity referenced.
        assertFalse(ReflectionHelpers.<Map<?, ?>>getStaticField(CalculatorDialog.class, "CACHE").containsKey(screen));
    }

    @Test
    public void chipDrawsTheConnectionAndExplainsItWhenTapped() {
        OnTrip.start(standIn, false);
        TicketingActivity screen = OnTrip.open();
        // Offline mode is switched on after the screen is open, so the idle that follows is what
        // lets the chip react.
        OfflineModeManager.setManualOfflineMode(ctx, true);
        ShadowLooper.idleMainLooper();
        ImageView chip = screen.findViewById(R.id.connectionChip);
        assertTrue(chip.getDrawable() instanceof SignalBarsDrawable);
        // The latency text is hidden while offline.
        assertEquals(View.GONE, screen.findViewById(R.id.connectionMs).getVisibility());
        chip.performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Offline. Tickets are saved on this phone and sync when the connection is back.",
                OnTrip.banner(screen));
    }
}
