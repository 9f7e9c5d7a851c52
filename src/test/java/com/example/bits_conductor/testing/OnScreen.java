package com.example.bits_conductor.testing;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.shadows.ShadowDialog;

/** What a person reads and taps on a screen or dialog: banners, texts, the PIN sheet's keys. */
public final class OnScreen {

    private OnScreen() {
    }

    /** The StatusBanner text on {@code activity} (after its post has run), or null. */
    public static String banner(Activity activity) {
        View row = activity.findViewById(android.R.id.content).findViewWithTag("status_banner");
        return row == null ? null : ((TextView) ((ViewGroup) row).getChildAt(0)).getText().toString();
    }

    /** The latest dialog's window content. */
    public static View dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null ? null : dialog.getWindow().getDecorView();
    }

    /** The first shown TextView (or button) under {@code root} whose text is {@code text}. */
    public static TextView withText(View root, String text) {
        if (root instanceof TextView && root.isShown() && text.contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                TextView found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** Every shown text under {@code root}, one per line. */
    public static String allText(View root) {
        StringBuilder out = new StringBuilder();
        collect(root, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        if (!view.isShown()) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Types {@code pin} on the PIN pad of the latest dialog, one key at a time. */
    public static void typePin(String pin) {
        for (char digit : pin.toCharArray()) withText(dialog(), String.valueOf(digit)).performClick();
    }
}
