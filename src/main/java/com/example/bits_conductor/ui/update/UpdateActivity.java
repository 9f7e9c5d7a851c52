/*
 * Shows an update offer built entirely from the launching intent's extras: version, download link,
 * required flag and release notes. Two buttons lead out. openDownload hands the link to another
 * app and keeps this screen open with a status line. continueToApp starts the splash's chosen
 * destination and finishes. A required update hides Later, so the download is the only way
 * forward.
 */
package com.example.bits_conductor.ui.update;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.SplashActivity;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.util.TokenStore;

/**
 * New-version screen opened by the splash when the server offers a newer app. "Update now" opens
 * the download link; "Later" (absent when the update is required) goes on into the app the way
 * the splash would have. The splash has already finished, so this screen is the only way on.
 */
public class UpdateActivity extends BaseActivity {

    private TextView statusText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_update);

        // A missing extra reads as null, or false for the flag. A blank version gives a generic
        // title, missing notes hide the notes section, and a missing link shows a message on tap.
        String version = getIntent().getStringExtra("latest_version");
        String downloadUrl = getIntent().getStringExtra("download_url");
        boolean required = getIntent().getBooleanExtra("update_required", false);
        String notes = getIntent().getStringExtra("release_notes");

        TextView title = findViewById(R.id.updateTitle);
        TextView subtitle = findViewById(R.id.updateSubtitle);
        statusText = findViewById(R.id.updateStatusText);
        title.setText(version == null || version.isEmpty()
                ? "A new version is available" : "Version " + version + " is available");
        subtitle.setText(required
                ? "This update is required. Install it to keep using the app."
                : "Install it now, or continue and update later.");
        findViewById(R.id.updateRequiredBadge).setVisibility(required ? View.VISIBLE : View.GONE);

        // Notes made only of whitespace count as none, so the label and scroll area are hidden
        // rather than shown empty.
        boolean hasNotes = notes != null && !notes.trim().isEmpty();
        findViewById(R.id.updateReleaseNotesLabel).setVisibility(hasNotes ? View.VISIBLE : View.GONE);
        findViewById(R.id.updateReleaseNotesScroll).setVisibility(hasNotes ? View.VISIBLE : View.GONE);
        if (hasNotes) {
            LinearLayout container = findViewById(R.id.updateReleaseNotesContainer);
            ReleaseNotesRenderer.render(this, container, notes);
        }

        findViewById(R.id.btnUpdateNow).setOnClickListener(v -> openDownload(downloadUrl));
        View later = findViewById(R.id.btnLater);
        // A required update offers no way past this screen.
        later.setVisibility(required ? View.GONE : View.VISIBLE);
        later.setOnClickListener(v -> continueToApp());
    }

    /** Hands the download link to the browser or installer that handles it. */
    private void openDownload(String url) {
        if (url == null || url.trim().isEmpty()) {
            showStatus("No download link was given for this version. Ask the office for the new app.");
            return;
        }
        try {
            // The screen stays open after the hand-off, so the user can come back and tap again.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url.trim())));
            showStatus("Opening the download…");
        } catch (ActivityNotFoundException e) {
            // Includes the link itself, so it can be opened some other way.
            showStatus("No app on this phone can open the download link: " + url.trim());
        }
    }

    private void showStatus(String text) {
        statusText.setText(text);
        statusText.setVisibility(View.VISIBLE);
    }

    /** The splash's own route: sign-in when signed out, else the home screen of the role. */
    private void continueToApp() {
        // destination picks the next screen from the sign-in state, and finish drops this screen
        // so back does not return to it.
        startActivity(new Intent(this, SplashActivity.destination(this, TokenStore.isLoggedIn(this))));
        finish();
    }
}
