/*
 * Covers the screen that connects a printer by its MAC, typed or scanned. TestPrinter.paired sets
 * up a paired printer before each screen is built. Typing shows that input is reformatted into
 * colon pairs and that Connect enables only at twelve hex digits. The screen then reports the
 * connection and finishes about a second later. Scanning shows that a QR code without an address
 * is refused and leaves the printer disconnected, while a scanned address connects
 * ThermalPrinter's shared instance.
 */
package com.example.bits_conductor.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class PrinterMacConnectActivityTest {

    @Test
    public void typedAddressEnablesConnectAtTwelveHexDigitsAndConnects() {
        TestPrinter.paired();
        PrinterMacConnectActivity screen =
                Robolectric.buildActivity(PrinterMacConnectActivity.class).setup().get();
        EditText mac = screen.findViewById(R.id.macInput);
        Button connect = screen.findViewById(R.id.connectButton);
        TextView status = screen.findViewById(R.id.statusText);

        mac.setText("0011 22aa bb");
        // Spaces are dropped and letters upper-cased, so ten hex digits become five
        // colon-separated pairs.
        assertEquals("00:11:22:AA:BB", mac.getText().toString());
        assertFalse(connect.isEnabled());
        // This is the eleventh digit, still one short, so Connect stays disabled; the next one
        // makes twelve.
        mac.append("c");
        assertFalse(connect.isEnabled());
        mac.append("c");
        assertTrue(connect.isEnabled());

        connect.performClick();
        StandIn.waitUntil(() -> status.getText().toString().startsWith("Connected"));
        assertEquals("Connected to " + TestPrinter.NAME + ".", status.getText().toString());
        // Advancing the main looper clock by one second lets the screen's delayed finish run;
        // before that, isFinishing is still false.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void scannedQrWithoutAddressIsRefusedAndPrinterQrConnects() {
        TestPrinter.paired();
        Intent open = new Intent(RuntimeEnvironment.getApplication(), PrinterMacConnectActivity.class)
                .putExtra(PrinterMacConnectActivity.EXTRA_START_SCAN, true);
        PrinterMacConnectActivity screen =
                Robolectric.buildActivity(PrinterMacConnectActivity.class, open).setup().get();
        TextView status = screen.findViewById(R.id.statusText);
        // The screen works on this same instance, so its state and device name can be checked
        // directly.
        ThermalPrinter printer = ThermalPrinter.getInstance(screen);

        scan(screen, "Thermal printer 58mm, serial 4471-220");
        assertTrue(status.getText().toString().startsWith("That QR code doesn't contain"));
        assertEquals(ThermalPrinter.State.DISCONNECTED, printer.getState());

        // After the refusal a new scan must be started with the button; scan() asserts that
        // CaptureActivity was opened again.
        screen.findViewById(R.id.scanQrButton).performClick();
        scan(screen, "BT:00-11-22-aa-bb-cc");
        StandIn.waitUntil(printer::isConnected);
        assertEquals(TestPrinter.NAME, printer.getConnectedDeviceName());
    }

    /** Answers the QR scanner the screen opened with {@code contents}. */
    private static void scan(Activity screen, String contents) {
        // Takes the request the screen started; the next line fails if it was not the scanner.
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(CaptureActivity.class.getName(), request.intent.getComponent().getClassName());
        // Answers RESULT_OK with the contents under the zxing result key, as the scanner app
        // would.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK,
                new Intent().putExtra(Intents.Scan.RESULT, contents));
        // Runs queued main-thread work so the screen handles the result before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
