/*
 * Splits the notes into lines and appends one styled TextView per non-blank line to the given
 * layout, never removing what is already there. The gap flag carries a blank line forward to the
 * next text line, which then gets a wider top margin.
 */
package com.example.bits_conductor.ui.update;

import android.content.Context;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bits_conductor.R;

/**
 * Turns the server's plain-text release notes into views: one text line per line of the notes,
 * with "-", "*" and "•" list items drawn as bullets and blank lines kept as a small gap.
 */
public final class ReleaseNotesRenderer {

    private ReleaseNotesRenderer() {
    }

    /** Adds the lines of {@code notes} to the vertical {@code body}. */
    public static void render(Context context, LinearLayout body, String notes) {
        float density = context.getResources().getDisplayMetrics().density;
        boolean gap = false;
        // Splits on both "\n" and "\r\n", and null notes render nothing.
        for (String raw : (notes == null ? "" : notes).split("\\r?\\n")) {
            String line = raw.trim();
            if (line.isEmpty()) {
                // A blank line only spaces out the next line, so leading or repeated blanks add nothing.
                gap = body.getChildCount() > 0;
                continue;
            }
            // A marker counts only when a space follows it, so "-5" stays plain text, and
            // substring(2) drops the marker and that space.
            boolean bullet = line.startsWith("- ") || line.startsWith("* ") || line.startsWith("\u2022 ");
            TextView text = new TextView(context);
            text.setText(bullet ? "\u2022  " + line.substring(2).trim() : line);
            text.setTextColor(context.getColor(R.color.bits_text));
            text.setTextSize(15);
            text.setLineSpacing(0, 1.15f);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // For example, at density 2 a line gets 24 px above it after a blank line and 8 px
            // otherwise, and bullets are also indented 16 px.
            lp.topMargin = (int) ((gap ? 12 : 4) * density);
            if (bullet) {
                lp.leftMargin = (int) (8 * density);
            }
            body.addView(text, lp);
            gap = false;
        }
    }
}
