/*
 * Pins how Formats reads server stamps, which are Manila wall time written as year-month-day
 * hour:minute:second, and how it builds trip numbers and currency text.
 */
package com.example.bits_conductor.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.TimeZone;

import org.junit.Test;

public class FormatsTest {

    @Test
    public void tripNumberCarriesBusManilaDateAndTheSixDigitTripId() {
        // The bus is upper-cased, the stamp's date becomes a six-digit yymmdd segment, and the id
        // is zero-padded to six digits, so 182 gives 000182. An empty stamp drops the date
        // segment.
        assertEquals("TRIP-B101-250314-000182", Formats.tripNumber("b101", "2025-03-14 07:05:00", 182));
        assertEquals("TRIP-B101-000182", Formats.tripNumber("B101", "", 182));
    }

    @Test
    public void serverStampsAreManilaWallTimeWhateverThePhoneZone() {
        TimeZone phone = TimeZone.getDefault();
        // Moving the default zone away from Manila would shift the hours or days of any conversion
        // that used it; finally restores the zone for other tests.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            assertEquals("07:05AM", Formats.timeOfDayReceipt("2025-03-14 07:05:00"));
            assertEquals("Mar 14, 2025", Formats.dateOnly("2025-03-14 23:59:00"));
            long millis = Formats.toMillis("2025-03-14 08:00:00");
            assertEquals("2025-03-14 08:00:00", Formats.manilaMysql(millis));
            // An empty stamp gives 0 rather than throwing.
            assertEquals(0L, Formats.toMillis(""));
            String now = Formats.manilaMysql(System.currentTimeMillis());
            assertTrue(Formats.isToday(now));
            assertFalse(Formats.isToday(Formats.manilaMysql(System.currentTimeMillis() - 2 * 86400000L)));
            assertTrue(Formats.isWithinLastManilaDays(
                    Formats.manilaMysql(System.currentTimeMillis() - 2 * 86400000L), 7));
        } finally {
            TimeZone.setDefault(phone);
        }
        assertEquals("\u20B11,250.50", Formats.currency(1250.5));
    }
}
