/*
 * Converts between the server's stamps and display text, and formats money, durations and trip
 * numbers. parse reads a stamp as Manila time, and format writes a Date in any pattern, also in
 * Manila time with US locale. Output therefore does not depend on the phone's zone or language.
 * Every public stamp method goes through reformat, so a null, blank or unreadable stamp always
 * yields "" or a neutral value instead of an exception. Each call makes its own SimpleDateFormat,
 * which is not thread-safe when shared.
 */
package com.example.bits_conductor.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Shared text formats: pesos, trip numbers and the server's time stamps. Server stamps are MySQL
 * "yyyy-MM-dd HH:mm:ss" in Asia/Manila wall time, whatever the phone's own time zone.
 */
public final class Formats {

    private static final TimeZone MANILA = TimeZone.getTimeZone("Asia/Manila");
    private static final String MYSQL = "yyyy-MM-dd HH:mm:ss";

    private Formats() {
    }

    /** "₱1,250.00". The receipt formatter prints the peso sign as "P". */
    public static String currency(double amount) {
        return "\u20B1" + number(amount);
    }

    /** Amount with grouping and 2 decimals, no currency sign: "1,250.00". */
    public static String number(double amount) {
        // Locale.US fixes comma grouping and a dot decimal point; for example, 1250 gives
        // "1,250.00".
        return String.format(Locale.US, "%,.2f", amount);
    }

    /** Running trip duration: "1:05:09", or "5:09" under an hour. */
    public static String elapsed(int seconds) {
        // Negative input clamps to 0, giving "0:00". For example, 3909 seconds gives h=1, m=5 and
        // s%60=9, so "1:05:09".
        int s = Math.max(0, seconds);
        int h = s / 3600;
        int m = (s % 3600) / 60;
        return h > 0
                ? String.format(Locale.US, "%d:%02d:%02d", h, m, s % 60)
                : String.format(Locale.US, "%d:%02d", m, s % 60);
    }

    /** "7:05 AM"; "" for a missing stamp. */
    public static String timeOfDay(String stamp) {
        return reformat(stamp, "h:mm a");
    }

    /** "07:05AM": printable ASCII for receipts. */
    public static String timeOfDayReceipt(String stamp) {
        // hh pads the hour to two digits, and the AM/PM marker follows with no space.
        return reformat(stamp, "hh:mma");
    }

    /** "07:05 AM" for the arrival and departure rows of the remittance report. */
    public static String clockTime(String stamp) {
        return reformat(stamp, "hh:mm a");
    }

    /** "Mar 14, 2025". */
    public static String dateOnly(String stamp) {
        return reformat(stamp, "MMM dd, yyyy");
    }

    /** "Mar 14, 2025 07:05AM", the subtitle of a dispatch receipt. */
    public static String receiptDateTime(String stamp) {
        return reformat(stamp, "MMM dd, yyyy hh:mma");
    }

    /**
     * Official trip reference "TRIP-&lt;BUS&gt;-&lt;YYMMDD&gt;-&lt;id as 6 digits&gt;". The last 6 digits are the
     * Trip ID a dispatcher types. An unreadable start date leaves the date part out.
     */
    public static String tripNumber(String busNumber, String startedAt, int tripId) {
        String bus = busNumber == null ? "" : busNumber.trim().toUpperCase(Locale.US);
        String date = reformat(startedAt, "yyMMdd");
        // The date part and its dash are left out together. %06d only pads, so an id above 999999
        // prints more than six digits.
        return "TRIP-" + bus + "-" + (date.isEmpty() ? "" : date + "-")
                + String.format(Locale.US, "%06d", tripId);
    }

    /** Epoch millis of a server stamp; 0 when it can't be read. */
    public static long toMillis(String stamp) {
        Date d = parse(stamp);
        // 0 stands for a null, blank or unreadable stamp.
        return d == null ? 0L : d.getTime();
    }

    /** True when the stamp falls on one of the last {@code days} Manila calendar days (1 = today). */
    public static boolean isWithinLastManilaDays(String stamp, int days) {
        Date d = parse(stamp);
        if (d == null) return false;
        Calendar start = Calendar.getInstance(MANILA, Locale.US);
        start.set(Calendar.HOUR_OF_DAY, 0);
        start.set(Calendar.MINUTE, 0);
        start.set(Calendar.SECOND, 0);
        start.set(Calendar.MILLISECOND, 0);
        // For example, days 3 moves the start back 2 days to midnight, covering today and the two
        // days before. Zero or negative days act as 1, and future stamps also pass, since only a
        // lower bound is checked.
        start.add(Calendar.DAY_OF_MONTH, -(Math.max(1, days) - 1));
        return !d.before(start.getTime());
    }

    public static boolean isToday(String stamp) {
        return isWithinLastManilaDays(stamp, 1);
    }

    /** Now, for the date-time line of a receipt: "Mar 14, 2025 07:05AM". */
    public static String nowStamp() {
        return nowStamp("MMM dd, yyyy hh:mma");
    }

    /** Now in Asia/Manila with the given pattern. */
    public static String nowStamp(String pattern) {
        return format(new Date(), pattern);
    }

    /** "yyyy-MM-dd HH:mm:ss" in Asia/Manila, as the server stores times. */
    public static String manilaMysql(long epochMillis) {
        return format(new Date(epochMillis), MYSQL);
    }

    private static String reformat(String stamp, String pattern) {
        Date d = parse(stamp);
        // Callers treat "" as a missing stamp.
        return d == null ? "" : format(d, pattern);
    }

    private static String format(Date d, String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        // Setting the Manila zone on both format and parse keeps a stamp at the same wall time
        // whatever the phone's own zone is.
        f.setTimeZone(MANILA);
        return f.format(d);
    }

    private static Date parse(String stamp) {
        if (stamp == null || stamp.trim().isEmpty()) return null;
        SimpleDateFormat f = new SimpleDateFormat(MYSQL, Locale.US);
        f.setTimeZone(MANILA);
        try {
            // parse(String) needs only a leading match, so text after the seconds is ignored, and
            // an unreadable stamp lands in the catch as null.
            return f.parse(stamp.trim());
        } catch (ParseException e) {
            return null;
        }
    }
}
