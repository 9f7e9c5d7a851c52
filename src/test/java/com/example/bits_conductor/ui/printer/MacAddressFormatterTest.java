/*
 * Checks that extractMac pulls a colon-separated, upper-case MAC out of scanned text, whether
 * dashed, bare, or padded by other text. It returns null when the only hex run is longer than
 * twelve digits or when there is none.
 */
package com.example.bits_conductor.ui.printer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class MacAddressFormatterTest {

    @Test
    public void extractsACanonicalMacFromScannedText() {
        assertEquals("AA:BB:CC:DD:EE:0F", MacAddressFormatter.extractMac("Printer MAC: aa-bb-cc-dd-ee-0f"));
        assertEquals("00:11:22:33:44:55", MacAddressFormatter.extractMac(" 001122334455 "));
        assertNull(MacAddressFormatter.extractMac("SN 0011223344556677"));
        assertNull(MacAddressFormatter.extractMac("no address here"));
    }
}
