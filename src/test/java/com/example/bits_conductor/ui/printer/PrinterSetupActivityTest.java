/*
 * Runs the printer setup screen against a paired TestPrinter. The device list is filled and its
 * first row clicked to connect, and a test print is sent and its bytes checked. Then the second
 * button disconnects and, once the printer is told to accept again, reconnects. The status text
 * and printer label are checked at each step.
 */
package com.example.bits_conductor.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PrinterSetupActivityTest {

    @Test
    public void pairedPrinterConnectsTestPrintsDisconnectsAndReconnects() {
        TestPrinter printer = TestPrinter.paired();
        PrinterSetupActivity screen = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
        TextView status = screen.findViewById(R.id.connectionStatusText);
        TextView label = screen.findViewById(R.id.printerStatusLabel);
        Button testPrint = screen.findViewById(R.id.testPrintButton);
        Button second = screen.findViewById(R.id.disconnectButton);

        ListView list = screen.findViewById(R.id.deviceListView);
        // A ListView has no child views until it is populated; populateItems builds them so row 0
        // exists to read and click.
        shadowOf(list).populateItems();
        TextView row = list.getChildAt(0).findViewById(R.id.deviceRowName);
        assertEquals(TestPrinter.NAME, row.getText().toString());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Connecting finishes later, so the test polls the status text until it reads CONNECTED.
        StandIn.waitUntil(() -> status.getText().toString().equals("CONNECTED"));
        assertEquals(TestPrinter.NAME, label.getText().toString());

        testPrint.performClick();
        // ESC @ starts the job; the 32-column dividers print too.
        printer.awaitReceived("PRINTER TEST".getBytes());
        // Thirty-two dashes and a newline make one divider row on a 32-column line.
        printer.awaitReceived("--------------------------------\n".getBytes());
        assertTrue(printer.receivedText().startsWith("\u001b@"));

        // One button handles both disconnect and reconnect; its label switches to "Reconnect
        // Printer" while disconnected.
        second.performClick();
        assertEquals("DISCONNECTED", status.getText().toString());
        assertEquals("Reconnect Printer", second.getText().toString());

        // The test printer is told to accept before the reconnect click, so the second connection
        // can complete.
        printer.acceptNextConnection();
        second.performClick();
        StandIn.waitUntil(() -> status.getText().toString().equals("CONNECTED"));
        assertEquals(TestPrinter.NAME, label.getText().toString());
    }
}
