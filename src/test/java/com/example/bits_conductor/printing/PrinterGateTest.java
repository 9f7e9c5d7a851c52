/*
 * Checks that PrinterGate sends the user to printer setup while no printer is connected, and lets
 * printing go ahead once one is. A paired test printer is chosen from the setup screen's device
 * list. The test waits for the shared ThermalPrinter to connect, lets the screen close, and checks
 * that the gate then passes without starting any screen.
 */
package com.example.bits_conductor.printing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrinterGateTest {

    @Test
    public void printingWaitsForAPrinterConnectedOnTheSetupScreen() {
        TestPrinter.paired();
        // A plain Activity stands as the screen that wants to print.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();

        // With no connection, the gate returns false and opens setup, so the next started activity
        // must be PrinterSetupActivity.
        assertFalse(PrinterGate.requireConnected(screen));
        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(PrinterSetupActivity.class.getName(), next.getComponent().getClassName());

        PrinterSetupActivity setup = Robolectric.buildActivity(PrinterSetupActivity.class, next).setup().get();
        ListView list = setup.findViewById(R.id.deviceListView);
        // populateItems makes the ListView create its child views, so getChildAt(0) is the paired
        // printer's row.
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(setup).isConnected());
        // Asked to return once connected, the setup screen closes itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(setup.isFinishing());

        assertTrue(PrinterGate.requireConnected(screen));
        // Once connected, the gate passes and starts nothing.
        assertNull(shadowOf(screen).getNextStartedActivity());
    }
}
