package com.example.bits_conductor.ui.printer;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps the MAC field tidy as the conductor types: strips to hex digits,
 * upper-cases, caps at 12 hex digits, and inserts the ':' separators — so
 * "aabbccddeeff" becomes "AA:BB:CC:DD:EE:FF".
 */
final class MacAddressFormatter implements TextWatcher {

    /** Canonical format an address must match before we let the conductor connect. */
    static final Pattern MAC_ADDRESS_PATTERN =
            Pattern.compile("^([0-9A-Fa-f]{2}:){5}[0-9A-Fa-f]{2}$");

    /**
     * Finds a MAC address anywhere in some (upper-cased) text — colon-separated
     * ("AA:BB:…"), dashed ("AA-BB-…") or run together ("AABB…"). The lookarounds
     * keep it from matching inside a longer run of hex digits.
     */
    private static final Pattern MAC_IN_TEXT =
            Pattern.compile("(?<![0-9A-F])([0-9A-F]{2}[:-]?){5}[0-9A-F]{2}(?![0-9A-F])");

    /**
     * Pulls a canonical uppercase MAC ("AA:BB:…") out of a scanned / pasted
     * string, or null if it holds none.
     */
    static String extractMac(String s) {
        if (s == null) return null;
        // MAC_IN_TEXT only knows upper-case hex, so the input is upper-cased before the search,
        // and trimmed as well.
        Matcher m = MAC_IN_TEXT.matcher(s.trim().toUpperCase());
        if (!m.find()) return null;
        // Separators are dropped so every form reduces to 12 hex digits, e.g. "aa-bb-cc-dd-ee-ff"
        // becomes "AABBCCDDEEFF".
        String hex = m.group().replaceAll("[^0-9A-F]", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            // A colon goes before every pair except the first: "AABBCC" becomes "AA:BB:CC".
            if (i > 0 && i % 2 == 0) sb.append(':');
            sb.append(hex.charAt(i));
        }
        return sb.toString();
    }

    private final EditText target;
    /**
     * Set for the whole rewrite below, because s.replace calls this watcher again synchronously.
     */
    private boolean editing;

    MacAddressFormatter(EditText target) { this.target = target; }

    @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }

    @Override
    public void afterTextChanged(Editable s) {
        if (editing) return;                        // our own replace re-fires this
        editing = true;

        String hex = s.toString().replaceAll("[^0-9A-Fa-f]", "").toUpperCase();
        // Anything past 12 digits is dropped, so a 13th typed digit just disappears.
        if (hex.length() > 12) hex = hex.substring(0, 12);

        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < hex.length(); i++) {
            if (i > 0 && i % 2 == 0) sb.append(':');
            sb.append(hex.charAt(i));
        }
        s.replace(0, s.length(), sb.toString());    // rewrite the whole field
        target.setSelection(sb.length());           // keep the cursor at the end
        editing = false;
    }
}
