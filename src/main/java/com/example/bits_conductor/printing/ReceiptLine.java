package com.example.bits_conductor.printing;

/**
 * A single printed-receipt line: a type plus a text and, for rows and totals, a value.
 */
public class ReceiptLine {

    /**
     * Every type needs a case in both switches of ReceiptFormatter. A type without one is skipped
     * silently in that output, because neither switch has a default.
     */
    public enum Type {
        TITLE,          // centered, bold
        CENTER,         // centered, normal (subtitle)
        PLAIN,          // left-aligned body text
        TABLE_HEADER,   // left-aligned bold column headings
        TABLE,          // left-aligned row, truncated to the line width
        SECTION,        // bold section header, e.g. "PASSENGER DETAILS"
        ROW,            // "label" left + right-aligned "value"
        BOLD_ROW,       // ROW rendered bold, e.g. "TICKETS: 5"
        TOTAL_ROW,      // bold ROW between solid rules
        BIG_TOTAL,      // centered bold label + bold double-height value between solid rules
        GRAND_TOTAL,    // like BIG_TOTAL, value also double width
        HIGHLIGHT_ROW,  // "======" + bold double-height row + "======"
        HR,             // full-width dashed divider
        FOOTER,         // centered bottom note
        SMALL           // smaller centered note
    }

    /**
     * The fields are final. value is null for single-text types, and both are null for HR.
     */
    public final Type type;
    public final String text;
    public final String value;

    /**
     * The constructor is private so lines are made only through the factories, which fix which of
     * text and value each type uses.
     */
    private ReceiptLine(Type type, String text, String value) {
        this.type = type;
        this.text = text;
        this.value = value;
    }

    public static ReceiptLine title(String text) {
        return new ReceiptLine(Type.TITLE, text, null);
    }

    public static ReceiptLine center(String text) {
        return new ReceiptLine(Type.CENTER, text, null);
    }

    public static ReceiptLine plain(String text) {
        return new ReceiptLine(Type.PLAIN, text, null);
    }

    public static ReceiptLine tableHeader(String text) {
        return new ReceiptLine(Type.TABLE_HEADER, text, null);
    }

    public static ReceiptLine table(String text) {
        return new ReceiptLine(Type.TABLE, text, null);
    }

    public static ReceiptLine section(String text) {
        return new ReceiptLine(Type.SECTION, text, null);
    }

    /**
     * The value is right-aligned on the same line. A null label or value prints as empty.
     */
    public static ReceiptLine row(String label, String value) {
        return new ReceiptLine(Type.ROW, label, value);
    }

    public static ReceiptLine boldRow(String label, String value) {
        return new ReceiptLine(Type.BOLD_ROW, label, value);
    }

    /** Bold total row between solid rules. */
    public static ReceiptLine totalRow(String label, String value) {
        return new ReceiptLine(Type.TOTAL_ROW, label, value);
    }

    /** Centered bold total with a double-height value. */
    public static ReceiptLine bigTotal(String label, String value) {
        return new ReceiptLine(Type.BIG_TOTAL, label, value);
    }

    /** Centered bold total with a double-height, double-width value. */
    public static ReceiptLine grandTotal(String label, String value) {
        return new ReceiptLine(Type.GRAND_TOTAL, label, value);
    }

    public static ReceiptLine highlightRow(String label, String value) {
        return new ReceiptLine(Type.HIGHLIGHT_ROW, label, value);
    }

    /**
     * HR carries no text. The formatter draws it from the type alone.
     */
    public static ReceiptLine hr() {
        return new ReceiptLine(Type.HR, null, null);
    }

    public static ReceiptLine small(String text) {
        return new ReceiptLine(Type.SMALL, text, null);
    }

    public static ReceiptLine footer(String text) {
        return new ReceiptLine(Type.FOOTER, text, null);
    }
}
