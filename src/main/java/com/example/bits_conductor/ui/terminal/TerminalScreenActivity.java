/*
 * Base activity for the terminal screens. It gives subclasses the shared header setup, a
 * dp-to-pixel helper, sign-out through TerminalDispatcherActivity and a conductor-mode flag. The
 * flag lives only in intent extras, so each screen keeps it for the next one by building that
 * screen's intent through sameMode.
 */
package com.example.bits_conductor.ui.terminal;

import android.content.Intent;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.example.bits_conductor.R;
import com.example.bits_conductor.ui.common.BaseActivity;

/**
 * Base of the terminal screens: the shared header ({@code view_terminal_header}), dp sizes for
 * views built in code, the conductor-mode flag the void screens pass along, and sign-out.
 */
public abstract class TerminalScreenActivity extends BaseActivity {

    /** Set only by {@link TerminalVoidActivity#conductorIntent}; carried on by {@link #sameMode}. */
    private static final String EXTRA_CONDUCTOR_MODE = "conductor_mode";

    /** True when a conductor, not a dispatcher, opened the void screens. */
    protected boolean isConductorMode() {
        // A missing extra reads as false, so any screen opened without it runs in dispatcher mode.
        return getIntent().getBooleanExtra(EXTRA_CONDUCTOR_MODE, false);
    }

    /** Copies this screen's conductor-mode flag into the next screen's intent. */
    protected Intent sameMode(Intent next) {
        return next.putExtra(EXTRA_CONDUCTOR_MODE, isConductorMode());
    }

    int dp(int dp) {
        // Rounds to the nearest whole pixel. For example, 8 dp at density 2.75 gives 22 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    /**
     * Fills the header. It may run again to change the subtitle, so it leaves the back button's
     * image alone (the void list swaps it for a close icon).
     */
    protected void setupHeader(String title, @Nullable String subtitle) {
        ((TextView) findViewById(R.id.screenTitle)).setText(title);
        TextView subtitleView = findViewById(R.id.screenSubtitle);
        subtitleView.setText(subtitle);
        // A null or empty subtitle hides the view, so it takes no room in the header.
        subtitleView.setVisibility(TextUtils.isEmpty(subtitle) ? View.GONE : View.VISIBLE);
        // Back goes through the back-press dispatcher, so any callbacks a subclass registered
        // there run instead of the screen simply finishing.
        findViewById(R.id.backButton).setOnClickListener(v ->
                getOnBackPressedDispatcher().onBackPressed());
    }

    /** Ends the sign-in and opens the sign-in screen; see {@link TerminalDispatcherActivity#signOut}. */
    protected void signOut(String message) {
        TerminalDispatcherActivity.signOut(this, message);
    }
}
