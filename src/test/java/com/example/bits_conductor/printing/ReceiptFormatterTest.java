package com.example.bits_conductor.printing;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

public class ReceiptFormatterTest {

    private static final String DASHES = "--------------------------------";

    @Test
    public void escPosCarriesEveryLineTypeIncludingDividers() {
        List<ReceiptLine> lines = Arrays.asList(
                ReceiptLine.title("TICKET"),
                ReceiptLine.row("Fare", "\u20B125.00"),
                ReceiptLine.hr(),
                ReceiptLine.boldRow("TOTAL", "\u20B150.00"),
                ReceiptLine.footer("Thank you"));
        byte[] bytes = ReceiptFormatter.toEscPos(lines);
        String text = new String(bytes, StandardCharsets.US_ASCII);

        assertArrayEquals(new byte[]{0x1B, 0x40}, Arrays.copyOf(bytes, 2));
        assertTrue(text.contains("\u001B\u0061\u0001\u001B\u0045\u0001TICKET\n\u001B\u0045\u0000"));
        assertTrue(text.contains("Fare" + " ".repeat(22) + "P25.00\n"));
        assertTrue("the divider prints", text.contains("\u001B\u0061\u0000" + DASHES + "\n"));
        assertTrue(text.contains("Thank you\n\n\n\n"));
        assertEquals(ReceiptFormatter.toDisplayText(lines).contains(DASHES), text.contains(DASHES));
    }
}
