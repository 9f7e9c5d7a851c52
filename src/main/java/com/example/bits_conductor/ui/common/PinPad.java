package com.example.bits_conductor.ui.common;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.google.android.material.button.MaterialButton;

/**
 * The shared PIN entry widget — a numeric grid plus backspace. Wraps a pad layout inside the
 * given view, so each screen only owns its completion behaviour while the key grid, the row of
 * dots and backspace handling stay consistent everywhere.
 */
public final class PinPad {

    /**
     * Default entry length. The dots layout is expected to hold this many slots, since render
     * walks its children.
     */
    public static final int LENGTH = 4;

    public interface Listener {
        /** Called after every change with the full entered string; completion is the caller's call. */
        void onPinChanged(String pin);
    }

    private final ViewGroup dots;
    private final ViewGroup keys;
    private final boolean reveal; // show the typed digits instead of dots
    private final int length;
    private final Listener listener;
    /**
     * This holds at most length digits, because append drops anything beyond that.
     */
    private final StringBuilder pin = new StringBuilder();
    private boolean enabled = true;

    public PinPad(View root, Listener listener) {
        this(root, LENGTH, false, listener);
    }

    /**
     * @param reveal true to show the typed digits in the dot slots instead of plain dots
     */
    public PinPad(View root, int length, boolean reveal, Listener listener) {
        this.length = length;
        this.reveal = reveal;
        this.listener = listener;
        dots = root.findViewById(R.id.pinDots);
        keys = root.findViewById(R.id.pinKeys);

        // The digit keys are addressed by each button's label, so adding or moving a key in the
        // layout never wires the wrong digit to a hard-coded id.
        for (int r = 0; r < keys.getChildCount(); r++) {
            // Only direct row groups are scanned. Keys placed straight in the grid or nested
            // deeper get no listener.
            if (!(keys.getChildAt(r) instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) keys.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                View key = row.getChildAt(c);
                if (!(key instanceof MaterialButton) || key.getId() == R.id.pinBackspace) continue;
                String label = ((MaterialButton) key).getText().toString();
                // Only labels that are a single digit are wired, so every other button here stays
                // inert.
                if (label.length() == 1 && Character.isDigit(label.charAt(0))) {
                    key.setOnClickListener(v -> append(label.charAt(0)));
                }
            }
        }
        View backspace = root.findViewById(R.id.pinBackspace);
        backspace.setOnClickListener(v -> {
            // Handlers check the flag too, so input stays blocked even for a key setEnabled
            // doesn't reach.
            if (!enabled || pin.length() == 0) return;
            pin.setLength(pin.length() - 1);
            changed();
        });
        // A long press on backspace clears the whole entry at once.
        backspace.setOnLongClickListener(v -> {
            if (enabled) clear();
            return true;
        });
        render();
    }

    public String getPin() { return pin.toString(); }

    public boolean isComplete() { return pin.length() == length; }

    public void clear() {
        // This notifies the listener even when the entry was already empty.
        pin.setLength(0);
        changed();
    }

    /** Disable while a verification request is in flight so the digits can't change mid-submit. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        for (int r = 0; r < keys.getChildCount(); r++) {
            if (!(keys.getChildAt(r) instanceof ViewGroup)) continue;
            ViewGroup row = (ViewGroup) keys.getChildAt(r);
            for (int c = 0; c < row.getChildCount(); c++) {
                row.getChildAt(c).setEnabled(enabled);
            }
        }
    }

    private void append(char digit) {
        // Taps past the full length are ignored and send no change.
        if (!enabled || pin.length() >= length) return;
        pin.append(digit);
        changed();
    }

    private void changed() {
        render();
        if (listener != null) listener.onPinChanged(getPin());
    }

    /**
     * The slot at index pin.length() is marked as next. Once the entry is full, no slot is marked.
     */
    private void render() {
        for (int i = 0; i < dots.getChildCount(); i++) {
            View dot = dots.getChildAt(i);
            dot.setActivated(i < pin.length());
            dot.setSelected(i == pin.length()); // the next slot to fill
            if (reveal && dot instanceof TextView) {
                // Reveal mode: typed slots show their digit, the rest stay empty.
                ((TextView) dot).setText(
                        i < pin.length() ? String.valueOf(pin.charAt(i)) : "");
            }
        }
        // Accessibility: announce the entry as a whole.
        dots.setContentDescription(reveal && pin.length() > 0
                ? "Entered " + pin
                : pin.length() + " of " + length + " digits entered");
    }
}
