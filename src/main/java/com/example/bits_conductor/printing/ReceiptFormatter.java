/*
 * Lays out ReceiptLine lists in two forms: 32-column plain text for display, and an ESC/POS byte
 * stream for the printer. Both forms share the same wrapping, centering, row and section helpers,
 * so their column layouts match. The byte form also sends alignment and emphasis commands before
 * each line and draws solid rules as raster images. All printed text passes through
 * toPrinterSafeAscii before US-ASCII encoding.
 */
package com.example.bits_conductor.printing;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Lays out {@link ReceiptLine}s as fixed-width display text and as ESC/POS bytes
 * for the thermal printer. Printed text is reduced to ASCII.
 */
public final class ReceiptFormatter {

    /** Characters that fit on one printed line. */
    private static final int CHAR_WIDTH = 32;

    /** Raster width in dots of a printed solid rule. */
    private static final int LINE_DOTS = 384;

    private ReceiptFormatter() {
    }

    // ------------------------------------------------------------------
    // Plain text
    // ------------------------------------------------------------------

    public static String toDisplayText(List<ReceiptLine> lines) {
        StringBuilder sb = new StringBuilder();
        for (ReceiptLine line : lines) {
            // The cases cover all fifteen Type values. A type added later without a case here
            // would be skipped silently.
            switch (line.type) {
                case TITLE:
                    // Plain text has no bold, so TITLE lines look the same as CENTER lines here.
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        sb.append(center(s)).append('\n');
                    }
                    break;
                case CENTER:
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        sb.append(center(s)).append('\n');
                    }
                    break;
                case PLAIN:
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        sb.append(s).append('\n');
                    }
                    break;
                case TABLE_HEADER:
                case TABLE:
                    // Table lines are cut at CHAR_WIDTH rather than wrapped, so each one stays on
                    // a single line.
                    sb.append(fit(line.text)).append('\n');
                    break;
                case SECTION:
                    sb.append(sectionLine(line.text)).append('\n');
                    break;
                case ROW:
                case BOLD_ROW:
                case HIGHLIGHT_ROW:
                    sb.append(rowLine(line.text, line.value)).append('\n');
                    break;
                case BIG_TOTAL:
                case GRAND_TOTAL:
                    // Solid rules cannot appear in text, so underscores stand in for them. The
                    // label and the value are each centered on their own line.
                    sb.append(repeat('_', CHAR_WIDTH)).append('\n');
                    sb.append(center(line.text)).append('\n');
                    sb.append(center(line.value)).append('\n');
                    sb.append(repeat('_', CHAR_WIDTH)).append('\n');
                    break;
                case TOTAL_ROW:
                    sb.append(repeat('_', CHAR_WIDTH)).append('\n');
                    sb.append(rowLine(line.text, line.value)).append('\n');
                    sb.append(repeat('_', CHAR_WIDTH)).append('\n');
                    break;
                case HR:
                    sb.append(repeat('-', CHAR_WIDTH)).append('\n');
                    break;
                case FOOTER:
                case SMALL:
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        sb.append(center(s)).append('\n');
                    }
                    break;
            }
        }
        return sb.toString();
    }

    /**
     * Each receipt is followed by one blank line, which separates consecutive receipts.
     */
    public static String toDisplayTextMulti(List<List<ReceiptLine>> receipts) {
        StringBuilder sb = new StringBuilder();
        for (List<ReceiptLine> lines : receipts) {
            sb.append(toDisplayText(lines));
            sb.append('\n');
        }
        return sb.toString();
    }

    // ------------------------------------------------------------------
    // ESC/POS bytes (sent to the thermal printer)
    // ------------------------------------------------------------------

    public static byte[] toEscPos(List<ReceiptLine> lines) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ESC @ clears any bold, size or alignment mode left from an earlier job before the first
        // line is sent.
        writeBytes(out, 0x1B, 0x40); // ESC @  - initialize printer
        appendEscPos(out, lines);
        writeText(out, "\n\n\n");    // trailing paper feed
        return out.toByteArray();
    }

    /**
     * Batch print: one initialize at the very start, then each receipt followed
     * by a blank feed.
     */
    public static byte[] toEscPosMulti(List<List<ReceiptLine>> receipts) {
        // After the last receipt there are three newlines in total: two from the loop and one
        // here. That matches the feed toEscPos gives a single receipt.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        writeBytes(out, 0x1B, 0x40); // ESC @
        for (List<ReceiptLine> lines : receipts) {
            appendEscPos(out, lines);
            writeText(out, "\n\n");
        }
        writeText(out, "\n");
        return out.toByteArray();
    }

    private static void appendEscPos(ByteArrayOutputStream out, List<ReceiptLine> lines) {
        for (ReceiptLine line : lines) {
            // ESC a alignment stays in effect until it is changed, so each case sets its own
            // alignment rather than relying on the line before it.
            switch (line.type) {
                case TITLE:
                    writeBytes(out, 0x1B, 0x61, 0x01);         // center
                    writeBytes(out, 0x1B, 0x45, 0x01);         // bold on
                    // The printer does the centering here, so wrapped lines carry no padding,
                    // unlike the display text.
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        writeText(out, s + "\n");
                    }
                    writeBytes(out, 0x1B, 0x45, 0x00);         // bold off
                    break;
                case CENTER:
                    writeBytes(out, 0x1B, 0x61, 0x01);         // center
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        writeText(out, s + "\n");
                    }
                    break;
                case FOOTER:
                    writeBytes(out, 0x1B, 0x61, 0x01); // center
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        writeText(out, s + "\n");
                    }
                    break;
                case SMALL:
                    writeBytes(out, 0x1B, 0x61, 0x01); // center
                    writeBytes(out, 0x1B, 0x4D, 0x01); // font B
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        writeText(out, s + "\n");
                    }
                    writeBytes(out, 0x1B, 0x4D, 0x00); // font A
                    break;
                case PLAIN:
                    writeBytes(out, 0x1B, 0x61, 0x00);         // left
                    for (String s : wrapAscii(line.text, CHAR_WIDTH)) {
                        writeText(out, s + "\n");
                    }
                    break;
                case TABLE_HEADER:
                    writeBytes(out, 0x1B, 0x61, 0x00);         // left
                    writeBytes(out, 0x1B, 0x45, 0x01);         // bold on
                    writeText(out, fit(line.text) + "\n");
                    writeBytes(out, 0x1B, 0x45, 0x00);         // bold off
                    break;
                case TABLE:
                    writeBytes(out, 0x1B, 0x61, 0x00);         // left
                    writeText(out, fit(line.text) + "\n");
                    break;
                case SECTION:
                    writeBytes(out, 0x1B, 0x61, 0x00);         // left
                    writeBytes(out, 0x1B, 0x45, 0x01);         // bold on
                    writeText(out, sectionLine(line.text) + "\n");
                    writeBytes(out, 0x1B, 0x45, 0x00);         // bold off
                    break;
                case ROW:
                    writeBytes(out, 0x1B, 0x61, 0x00); // left
                    writeText(out, rowLine(line.text, line.value) + "\n");
                    break;
                case BOLD_ROW:
                    writeBytes(out, 0x1B, 0x61, 0x00); // left
                    writeBytes(out, 0x1B, 0x45, 0x01); // bold on
                    writeText(out, rowLine(line.text, line.value) + "\n");
                    writeBytes(out, 0x1B, 0x45, 0x00); // bold off
                    break;
                case HIGHLIGHT_ROW:
                    // '=' rule + bold double-height row + '=' rule.
                    writeBytes(out, 0x1B, 0x61, 0x00);         // left
                    writeText(out, repeat('=', CHAR_WIDTH) + "\n");
                    // ESC ! sets all mode bits at once. Bold 0x08 plus double height 0x10 gives
                    // 0x18, and writing 0x00 afterwards restores normal text.
                    writeBytes(out, 0x1B, 0x21, 0x18);         // bold + double height
                    writeText(out, rowLine(line.text, line.value) + "\n");
                    writeBytes(out, 0x1B, 0x21, 0x00);         // normal font
                    writeText(out, repeat('=', CHAR_WIDTH) + "\n");
                    break;
                case TOTAL_ROW:
                    writeBytes(out, 0x1B, 0x61, 0x00);         // left
                    writeSolidLine(out);                       // continuous top rule
                    writeBytes(out, 0x1B, 0x45, 0x01);         // bold on
                    writeText(out, rowLine(line.text, line.value) + "\n");
                    writeBytes(out, 0x1B, 0x45, 0x00);         // bold off
                    writeSolidLine(out);                       // continuous bottom rule
                    break;
                case BIG_TOTAL:
                case GRAND_TOTAL:
                    writeSolidLine(out);                       // continuous top rule
                    writeBytes(out, 0x1B, 0x61, 0x01);         // center
                    writeBytes(out, 0x1B, 0x45, 0x01);         // bold on
                    // Without the null check, string concatenation would print the literal word
                    // "null".
                    writeText(out, (line.text == null ? "" : line.text) + "\n");
                    writeBytes(out, 0x1B, 0x45, 0x00);         // bold off
                    // ESC ! n : 0x08 = bold, 0x10 = double height, 0x20 = double width.
                    // GRAND_TOTAL also prints the amount in double width.
                    writeBytes(out, 0x1B, 0x21, line.type == ReceiptLine.Type.GRAND_TOTAL ? 0x38 : 0x18);
                    writeText(out, (line.value == null ? "" : line.value) + "\n");
                    writeBytes(out, 0x1B, 0x21, 0x00);         // normal size
                    // Switching back to left alignment makes the bottom rule, and anything written
                    // after it, start from the left.
                    writeBytes(out, 0x1B, 0x61, 0x00);         // back to left
                    writeSolidLine(out);                       // continuous bottom rule
                    break;
                case HR:
                    writeBytes(out, 0x1B, 0x61, 0x00);         // left
                    writeText(out, repeat('-', CHAR_WIDTH) + "\n");
                    break;
            }
        }
    }

    // ------------------------------------------------------------------
    // Layout helpers
    // ------------------------------------------------------------------

    /** Left label + right-aligned value on one fixed-width line. */
    private static String rowLine(String left, String right) {
        if (left == null) left = "";
        if (right == null) right = "";
        // Example: "Bus #" (5 characters) and "12" (2 characters) leave a gap of 25 spaces,
        // filling exactly 32 columns. When the label and value together take 32 or more
        // characters, a single space joins them and the line is longer than CHAR_WIDTH.
        int gap = CHAR_WIDTH - left.length() - right.length();
        if (gap < 1) {
            // Too long to align - just separate with a space.
            return left + " " + right;
        }
        return left + repeat(' ', gap) + right;
    }

    /** Section divider: "---- TITLE ----". */
    private static String sectionLine(String title) {
        // Example: "FARE" becomes " FARE " (6 characters), leaving 26 dashes, 13 on each side. A
        // very long title still gets one dash on each side, and a null title gives 32 dashes.
        String label = (title == null) ? "" : " " + title + " ";
        int dashes = Math.max(2, CHAR_WIDTH - label.length());
        int left = dashes / 2;
        return repeat('-', left) + label + repeat('-', dashes - left);
    }

    /** Word-wraps text to the given width (does not truncate long words). */
    private static List<String> wrapAscii(String text, int width) {
        List<String> lines = new ArrayList<>();
        // Words are split on single spaces and packed greedily. Words of 20 and 15 characters need
        // 20 + 1 + 15 = 36 columns, more than 32, so they go on separate lines. A word longer than
        // the width stays whole on its own line.
        String[] words = (text == null ? "" : text).split(" ");
        for (String word : words) {
            if (lines.isEmpty()) {
                lines.add(word);
                continue;
            }
            String current = lines.get(lines.size() - 1);
            // The last line is empty when the text starts with a space. The next word then
            // replaces it instead of gaining a leading space.
            if (current.isEmpty()) {
                lines.set(lines.size() - 1, word);
                continue;
            }
            if (current.length() + 1 + word.length() <= width) {
                lines.set(lines.size() - 1, current + " " + word);
            } else {
                lines.add(word);
            }
        }
        // Text made only of spaces splits into an empty array. This guard makes sure the result
        // still holds one blank line.
        if (lines.isEmpty()) {
            lines.add("");
        }
        return lines;
    }

    /**
     * A null becomes an empty string, and anything past 32 characters is dropped.
     */
    private static String fit(String s) {
        if (s == null) return "";
        if (s.length() > CHAR_WIDTH) {
            return s.substring(0, CHAR_WIDTH);
        }
        return s;
    }

    private static String center(String s) {
        if (s == null) s = "";
        if (s.length() >= CHAR_WIDTH) {
            return s;
        }
        // Only left padding is added. Odd remainders round down: 5 characters give (32 - 5) / 2 =
        // 13 spaces.
        int pad = (CHAR_WIDTH - s.length()) / 2;
        return repeat(' ', pad) + s;
    }

    /**
     * A count of zero or less yields an empty string. rowLine depends on this only in the path
     * where the gap is at least 1.
     */
    private static String repeat(char c, int n) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < n; i++) {
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Prints a continuous black band across the full printable width using a
     * GS v 0 raster image ({@link #LINE_DOTS} dots wide x 8 rows).
     */
    private static void writeSolidLine(ByteArrayOutputStream out) {
        // 3 blank rows + 2 black rows + 3 blank rows.
        final int bytesPerRow = LINE_DOTS / 8;           // 48
        // The GS v 0 header carries the width in bytes (48, split into low and high bytes) and the
        // height in rows (8). It is followed by 8 × 48 = 384 data bytes, each covering 8 dots, and
        // 0xFF fills all 8. LINE_DOTS must stay a multiple of 8 for bytesPerRow to cover the full
        // width.
        final int height = 8;                            // 8 rows = 3 + 2 + 3
        final int[] rows = { 0, 0, 0, 1, 1, 0, 0, 0 };
        writeBytes(out, 0x1D, 0x76, 0x30, 0x00,
                (bytesPerRow) & 0xFF, (bytesPerRow >> 8) & 0xFF,
                height & 0xFF, (height >> 8) & 0xFF);
        for (int y = 0; y < height; y++) {
            int pattern = rows[y];
            for (int i = 0; i < bytesPerRow; i++) {
                out.write(pattern == 1 ? 0xFF : 0x00);
            }
        }
    }

    /**
     * ByteArrayOutputStream.write(int) keeps only the low 8 bits, so each argument must lie in
     * 0–255.
     */
    private static void writeBytes(ByteArrayOutputStream out, int... bytes) {
        for (int b : bytes) {
            out.write(b);
        }
    }

    private static void writeText(ByteArrayOutputStream out, String s) {
        // After mapping, every character is ASCII, so US_ASCII encoding loses nothing.
        byte[] bytes = toPrinterSafeAscii(s).getBytes(StandardCharsets.US_ASCII);
        out.write(bytes, 0, bytes.length);
    }

    /**
     * Maps text to printable ASCII: a few common symbols get ASCII stand-ins,
     * any other non-printable character becomes '?'.
     */
    private static String toPrinterSafeAscii(String s) {
        // A newline is kept, while other control characters such as tab or carriage return become
        // '?'. The arrow maps to two characters, so the output can be longer than the input.
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\u20B1') {
                sb.append('P');              // Philippine peso sign — use P for currency
            } else if (c == '\u2022' || c == '\u00B7') {
                sb.append('*');
            } else if (c == '\u2192') {
                sb.append("->");
            } else if (c == '\u2014' || c == '\u2013' || c == '\u2212') {
                sb.append('-');
            } else if (c == '\u00D7') {
                sb.append('x');
            } else if (c == '\n' || (c >= 32 && c <= 126)) {
                sb.append(c);
            } else {
                sb.append('?');
            }
        }
        return sb.toString();
    }
}
