package com.example.bits_conductor.printing;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestPrinter;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ReceiptDialogTest {

    @Test
    public void receiptPreviewShowsAndItsBytesReachThePrinter() {
        TestPrinter printer = TestPrinter.paired();
        PrinterSetupActivity screen = Robolectric.buildActivity(PrinterSetupActivity.class).setup().get();
        ListView list = screen.findViewById(R.id.deviceListView);
        shadowOf(list).populateItems();
        list.performItemClick(list.getChildAt(0), 0, 0);
        StandIn.waitUntil(() -> ThermalPrinter.getInstance(screen).isConnected());

        List<ReceiptLine> lines = Arrays.asList(
                ReceiptLine.title("PASSENGER TICKET"),
                ReceiptLine.hr(),
                ReceiptLine.row("Cubao -> Baguio", "\u20b1450.00"),
                ReceiptLine.hr(),
                ReceiptLine.footer("Keep this ticket."));
        ReceiptDialog.show(screen, "Ticket", lines);

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        String preview = paperText(dialog.getWindow().getDecorView());
        assertTrue(preview, preview.contains("Cubao -> Baguio") && preview.contains("-----"));
        printer.awaitReceived(ReceiptFormatter.toEscPosMulti(Collections.singletonList(lines)));
    }

    private static String paperText(View view) {
        if (view instanceof ReceiptPaperView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = paperText(((ViewGroup) view).getChildAt(i));
                if (text != null) {
                    return text;
                }
            }
        }
        return null;
    }
}
