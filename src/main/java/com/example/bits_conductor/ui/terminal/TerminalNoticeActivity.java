/*
 * Shows a one-button notice described entirely by Intent extras. Builder writes each extra, and
 * onCreate reads them back, picking colours from the tone and closing the screen when the button
 * is tapped.
 */
package com.example.bits_conductor.ui.terminal;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bits_conductor.R;

/**
 * A full-screen notice for the terminal screens: the screen title in the header, a tone-coloured
 * icon, a headline, a message and one button that closes the notice.
 */
public class TerminalNoticeActivity extends TerminalScreenActivity {

    /**
     * The keys are private, so callers can fill them only through Builder.
     */
    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_TONE = "tone";
    private static final String EXTRA_HEADLINE = "headline";
    private static final String EXTRA_MESSAGE = "message";
    private static final String EXTRA_PRIMARY = "primary";

    /** Tone 2 is a warning; any other tone shows the notice in the accent colour. */
    private static final int TONE_WARNING = 2;

    /**
     * Each setter writes one extra and returns the same builder. Setters left uncalled leave their
     * extra absent, which reads back as null, or as tone 0.
     */
    public static final class Builder {
        private final Intent intent;

        public Builder(Context context, String screenTitle) {
            intent = new Intent(context, TerminalNoticeActivity.class).putExtra(EXTRA_TITLE, screenTitle);
        }

        public Builder tone(int tone) {
            intent.putExtra(EXTRA_TONE, tone);
            return this;
        }

        public Builder headline(String headline) {
            intent.putExtra(EXTRA_HEADLINE, headline);
            return this;
        }

        public Builder message(String message) {
            intent.putExtra(EXTRA_MESSAGE, message);
            return this;
        }

        /** Label of the button that closes the notice. */
        public Builder primary(String label) {
            intent.putExtra(EXTRA_PRIMARY, label);
            return this;
        }

        /**
         * Returns the same Intent on every call, so setters called after build still change it.
         */
        public Intent build() {
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_notice);
        setupHeader(getIntent().getStringExtra(EXTRA_TITLE), null);

        // A missing tone reads as 0, which shows the accent colours.
        boolean warning = getIntent().getIntExtra(EXTRA_TONE, 0) == TONE_WARNING;
        ImageView icon = findViewById(R.id.noticeIcon);
        icon.setImageTintList(ColorStateList.valueOf(
                getColor(warning ? R.color.bits_warning_text : R.color.bits_accent)));
        icon.setBackgroundTintList(ColorStateList.valueOf(
                getColor(warning ? R.color.bits_badge_warning_subtle_bg : R.color.bits_chip_tint_accent)));

        ((TextView) findViewById(R.id.noticeHeadline)).setText(getIntent().getStringExtra(EXTRA_HEADLINE));
        ((TextView) findViewById(R.id.noticeMessage)).setText(getIntent().getStringExtra(EXTRA_MESSAGE));
        TextView primary = findViewById(R.id.noticePrimaryButton);
        String label = getIntent().getStringExtra(EXTRA_PRIMARY);
        // Falls back to "OK" when no label was set.
        primary.setText(label != null ? label : "OK");
        // Finishes without setting a result, so a caller that started it for a result gets
        // RESULT_CANCELED.
        primary.setOnClickListener(v -> finish());
    }
}
