/*
 * Handles sign-out. The screen reads two flags from its launch intent, builds a checklist of what
 * remains open, and enables the sign-out button only once the user has acknowledged any open item.
 * renderChecklist computes hasWarnings, and updateLogoutButton reads it together with the
 * checkbox, so the checklist must be drawn before the button state means anything. The sync button
 * can run SyncProgressDialog and then redraw the checklist. signOut reads the role, marks the
 * shift ended, releases the session through SessionGuard and opens sign-in. Each step has to run
 * before the data it relies on is cleared.
 */
package com.example.bits_conductor.ui.logout;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineSync;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.offline.SyncProgressDialog;
import com.example.bits_conductor.ui.summary.ShiftSummaryActivity;
import com.example.bits_conductor.util.SessionGuard;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.checkbox.MaterialCheckBox;

import java.util.ArrayList;
import java.util.List;

/**
 * Sign-out screen: shows what is still open (a shift or trip, offline work waiting to sync), asks
 * the user to acknowledge it, then ends the session on this phone and opens sign-in. It is also
 * opened after the server refused the session (401), so the sign-out never waits on the server.
 */
public class LogoutActivity extends BaseActivity {

    /**
     * Launch flags from intent(); both default to false when absent, which shows no open-shift or
     * open-trip warning.
     */
    private static final String EXTRA_SHIFT_OR_TRIP_OPEN = "shift_or_trip_open";
    private static final String EXTRA_TRIP_OPEN = "trip_open";

    private MaterialButton logoutButton;
    private MaterialCheckBox acknowledgeCheck;
    private TextView logoutStatus;
    /**
     * Set once in onCreate from the intent and never refreshed, so only the offline-work part of
     * the checklist changes on a redraw.
     */
    private boolean shiftOrTripOpen;
    private boolean tripOpen;
    /**
     * Written by renderChecklist and read by updateLogoutButton; true while any warning line or
     * pending offline work is shown.
     */
    private boolean hasWarnings;

    public static Intent intent(Context context, boolean shiftOrTripOpen, boolean tripOpen) {
        return new Intent(context, LogoutActivity.class)
                .putExtra(EXTRA_SHIFT_OR_TRIP_OPEN, shiftOrTripOpen)
                .putExtra(EXTRA_TRIP_OPEN, tripOpen);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_logout);

        shiftOrTripOpen = getIntent().getBooleanExtra(EXTRA_SHIFT_OR_TRIP_OPEN, false);
        tripOpen = getIntent().getBooleanExtra(EXTRA_TRIP_OPEN, false);

        TextView userName = findViewById(R.id.userName);
        TextView userDetail = findViewById(R.id.userDetail);
        String name = TokenStore.getUserName(this);
        String bus = TokenStore.getLoginBusNumber(this);
        // An empty stored name falls back to a generic label; the bus suffix is left off when no
        // login bus number is stored.
        userName.setText(name.isEmpty() ? "Signed-in user" : name);
        userDetail.setText(TokenStore.getRoleLabel(this) + (bus.isEmpty() ? "" : "  ·  Bus " + bus));

        acknowledgeCheck = findViewById(R.id.acknowledgeCheck);
        // Ticking or unticking only re-evaluates the button; the checklist itself is not redrawn.
        acknowledgeCheck.setOnCheckedChangeListener((button, checked) -> updateLogoutButton());
        // Sending the waiting work now leaves less open; the checklist is drawn again afterwards.
        findViewById(R.id.checklistSyncButton).setOnClickListener(v ->
                SyncProgressDialog.start(this, fullySynced -> {
                    // The sync result is ignored; the redraw re-reads the pending summary itself.
                    // It is skipped if this screen is closing when the sync ends.
                    if (!isFinishing()) renderChecklist();
                }));

        // The Shift Sales Summary is printed while the shift is still open.
        int report = shiftOrTripOpen ? View.VISIBLE : View.GONE;
        // The report hint and button are shown only when the shift-or-trip flag is set, and are
        // hidden otherwise.
        findViewById(R.id.viewReportHint).setVisibility(report);
        View viewReport = findViewById(R.id.viewReportButton);
        viewReport.setVisibility(report);
        viewReport.setOnClickListener(v -> startActivity(new Intent(this, ShiftSummaryActivity.class)));

        logoutStatus = findViewById(R.id.logoutStatus);
        logoutButton = findViewById(R.id.logoutButton);
        logoutButton.setOnClickListener(v -> signOut());
        findViewById(R.id.cancelButton).setOnClickListener(v -> finish());
        // This runs last because renderChecklist calls updateLogoutButton, which needs
        // logoutButton, logoutStatus and acknowledgeCheck already assigned above.
        renderChecklist();
    }

    /** What stays open after signing out, one line each, and whether sign-out needs the tick. */
    private void renderChecklist() {
        List<String> warnings = new ArrayList<>();
        // An open trip takes priority over an open shift, so at most one of these two lines
        // appears even when both flags are true.
        if (tripOpen) {
            warnings.add("A trip is still in progress. It stays open after you sign out.");
        } else if (shiftOrTripOpen) {
            warnings.add("You are still clocked in. Signing out does not clock you out.");
        }
        LinearLayout rows = findViewById(R.id.checklistRows);
        // Cleared first so that redrawing after a sync does not duplicate rows.
        rows.removeAllViews();
        for (String warning : warnings) {
            TextView row = new TextView(this);
            row.setText("\u2022  " + warning);
            row.setTextColor(getColor(R.color.bits_warning_text));
            row.setTextSize(14);
            // Adds 6 dp of top spacing per row, converted to pixels; at density 3 this gives 18
            // px.
            row.setPadding(0, (int) (6 * getResources().getDisplayMetrics().density), 0, 0);
            rows.addView(row);
        }
        // A null summary means nothing is waiting; the text, the sync button and part of
        // hasWarnings all depend on it.
        String pending = OfflineSync.pendingSummary(this);
        TextView pendingSyncText = findViewById(R.id.pendingSyncText);
        pendingSyncText.setText(pending == null ? "" : "Offline work not yet synced: " + pending
                + ". It stays on this phone until it syncs.");
        pendingSyncText.setVisibility(pending == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.checklistSyncButton).setVisibility(pending == null ? View.GONE : View.VISIBLE);
        hasWarnings = !warnings.isEmpty() || pending != null;

        TextView checklistStatus = findViewById(R.id.checklistStatus);
        checklistStatus.setText(hasWarnings ? "Check before you sign out" : "Nothing is left open.");
        checklistStatus.setTextColor(getColor(hasWarnings ? R.color.bits_warning_text : R.color.bits_success));
        // With no warnings the checkbox is hidden, and updateLogoutButton then ignores whatever
        // state it holds.
        acknowledgeCheck.setVisibility(hasWarnings ? View.VISIBLE : View.GONE);
        updateLogoutButton();
    }

    /** Sign-out waits for the tick only when something is left open. */
    private void updateLogoutButton() {
        boolean ready = !hasWarnings || acknowledgeCheck.isChecked();
        logoutButton.setEnabled(ready);
        logoutStatus.setVisibility(ready ? View.GONE : View.VISIBLE);
        // The prompt text is always set but visible only while sign-out is blocked.
        logoutStatus.setText("Tick the box above to sign out.");
    }

    /** The release sequence of SessionGuard, then sign-in for the same role. */
    private void signOut() {
        // Disabled at once so that a second tap cannot start the sequence again; the screen is
        // replaced by sign-in afterwards.
        logoutButton.setEnabled(false);
        // Read before TokenStore.clear removes the role.
        boolean dispatcher = TokenStore.isTerminalDispatcher(this);
        // markShiftEnded records under the user id, which TokenStore.clear removes.
        TokenStore.markShiftEnded(this);
        // The server's logout result is ignored: a server that refuses the session must not keep
        // the user signed in on this phone.
        SessionGuard.release(this);
        // The role read before release picks which sign-in screen opens.
        SessionGuard.openSignIn(this, dispatcher);
    }
}
