/*
 * Lets the user key in the six variable characters of a trip reference on a pin pad, resolves them
 * on the server and returns the trip to the caller. The pad's change callback and the find button
 * both lead to lookUp. While a request is out, the checking flag makes lookUp return early, and
 * setChecking disables the pad and button. A 401 reply signs the user out. Any other reply without
 * a trip object shows an error and leaves the screen open for another try.
 */
package com.example.bits_conductor.ui.terminal;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.ui.common.PinPad;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Manual Trip ID entry, used when the Trip QR can't be scanned. The entered reference is
 * resolved through {@code api/terminal/resolveTrip.php} and the returned trip is handed back
 * to the caller.
 */
public class TerminalTripLookupActivity extends TerminalScreenActivity {

    /** Intent extra carrying the resolved trip object back to the caller. */
    public static final String EXTRA_TRIP = "trip";

    /** Trip references are always {@code TRIP-BUS-YYMMDD-} plus six digits. */
    private static final int LENGTH = 6;

    /**
     * Assigned only after the PinPad constructor returns, so the listener passed to that
     * constructor checks it for null before using it.
     */
    private PinPad pad;
    private TextView errorText;
    private View findButton;
    /**
     * True from the moment a lookup is sent until its reply arrives, so an automatic lookup and a
     * button tap can't send two requests.
     */
    private boolean checking;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_terminal_trip_lookup);
        setupHeader("Enter Trip ID", "When the Trip QR can't be scanned");

        /* The six variable digits of the example reference are shown bold in the accent color. */
        SpannableStringBuilder example = new SpannableStringBuilder("TRIP-BUS-YYMMDD-000182");
        // This is 16, where the six variable digits start; both spans run from there to the end of
        // the 22-character example.
        int variableStart = "TRIP-BUS-YYMMDD-".length();
        example.setSpan(new ForegroundColorSpan(getColor(R.color.bits_accent_text)),
                variableStart, example.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        example.setSpan(new StyleSpan(Typeface.BOLD),
                variableStart, example.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        ((TextView) findViewById(R.id.tripRefExample)).setText(example);

        errorText = findViewById(R.id.tripRefError);
        findButton = findViewById(R.id.tripRefFindButton);
        findButton.setOnClickListener(v -> lookUp());

        // Runs on each change to the entry. It hides an earlier error once something is typed,
        // recomputes the button state and submits by itself when the entry is full.
        pad = new PinPad(findViewById(R.id.tripRefRoot), LENGTH, true, pin -> {
            if (!pin.isEmpty()) {
                errorText.setVisibility(View.GONE);
            }
            /* Looks the trip up automatically as soon as the reference is complete. */
            findButton.setEnabled(pad != null && pad.isComplete() && !checking);
            if (pad != null && pad.isComplete()) {
                lookUp();
            }
        });
    }

    /**
     * Returns silently if a request is already out or the entry is short. When offline it shows
     * the connection error without contacting the server.
     */
    private void lookUp() {
        if (checking || !pad.isComplete()) {
            return;
        }
        if (!OfflineModeManager.isOnline()) {
            showError("Unable to connect to the server. Please check your connection and try again.");
            return;
        }
        setChecking(true);

        Map<String, String> params = new HashMap<>();
        params.put("trip_ref", pad.getPin());
        ApiClient.post(this, "api/terminal/resolveTrip.php", params, result -> {
            // The reply can arrive after the screen has closed, and touching views or setting a
            // result then would act on a finished activity.
            if (isFinishing() || isDestroyed()) {
                return;
            }
            setChecking(false);

            if (result.httpStatus == 401) {
                TerminalDispatcherActivity.signOut(this, "Your session has ended. Please sign in again.");
                return;
            }

            // A trip counts only when the call succeeded and data holds a trip object. Otherwise
            // the error is chosen in order: status 0 means no connection, then the server's
            // message, then the generic text.
            JSONObject trip = result.success && result.data != null ? result.data.optJSONObject("trip") : null;
            if (trip == null) {
                showError(result.httpStatus == 0
                        ? "Unable to connect to the server. Please check your connection and try again."
                        : !TextUtils.isEmpty(result.message) ? result.message
                        : "This trip is not currently available for terminal ticketing.");
                return;
            }

            // The trip goes back as its JSON text under EXTRA_TRIP, so the caller receives a
            // string, not a JSONObject.
            setResult(RESULT_OK, new Intent().putExtra(EXTRA_TRIP, trip.toString()));
            finish();
        });
    }

    /**
     * Keeps the flag, pad, button and checking row in step. When checking ends, the button is
     * enabled again only if the entry is still complete.
     */
    private void setChecking(boolean checking) {
        this.checking = checking;
        pad.setEnabled(!checking);
        findButton.setEnabled(!checking && pad.isComplete());
        findViewById(R.id.tripRefCheckingRow).setVisibility(checking ? View.VISIBLE : View.GONE);
        if (checking) {
            errorText.setVisibility(View.GONE);
        }
    }

    private void showError(String message) {
        errorText.setText(message);
        errorText.setVisibility(View.VISIBLE);
    }
}
