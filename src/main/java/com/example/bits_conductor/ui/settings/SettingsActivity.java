/*
 * Shows the settings screen and saves the operator's choices: organisation branding, printer
 * status, device id, app version, offline mode, the Via Pickup ticketing mode and the theme.
 * onCreate binds views, installs click and change handlers, and paints the first state.
 * onStart/onStop register and remove an offline-mode listener, and onResume refreshes the printer
 * line. The offline switch and the Via Pickup radio group each use a boolean flag. The flag is
 * raised while code sets the control from the stored value, so the change listener ignores that
 * update and only a user tap writes to storage.
 */
package com.example.bits_conductor.ui.settings;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;

import com.bumptech.glide.Glide;
import com.example.bits_conductor.R;
import com.example.bits_conductor.api.BrandingRepository;
import com.example.bits_conductor.api.UpdateRepository;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.printing.ThermalPrinter;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.MaxHeightScrollView;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.ui.printer.PrinterSetupActivity;
import com.example.bits_conductor.ui.update.ReleaseNotesRenderer;
import com.example.bits_conductor.util.BrandingStore;
import com.example.bits_conductor.util.DeviceIdentity;
import com.example.bits_conductor.util.ThemeSettingsStore;
import com.example.bits_conductor.util.TicketingSettingsStore;

import org.json.JSONObject;

public class SettingsActivity extends BaseActivity {

    /**
     * Shown as the smaller second line under each Via Pickup radio title; the dialog text that
     * confirms a change is written separately.
     */
    private static final String VIA_PICKUP_ADVANCED_HINT = "Use the existing Via Pickup ticketing algorithm and workflow.";
    private static final String VIA_PICKUP_BASIC_HINT = "Manually enter the passenger fare using the numeric keypad and print the ticket.";

    /**
     * Bound once in onCreate; every render and refresh method below dereferences them, so none may
     * run before setContentView and these lookups.
     */
    private TextView orgNameText;
    private TextView orgAddressText;
    private TextView orgContactText;
    private TextView printerStatusText;
    private TextView deviceIdText;
    private TextView appVersionText;
    private SwitchCompat offlineModeSwitch;
    private TextView offlineModeCaption;

    /** Set while programmatically syncing the switch, so the change listener
     *  doesn't treat a sync as a user toggle. */
    private boolean settingOfflineSwitchProgrammatically;
    /** Set while programmatically syncing the Via Pickup mode group. */
    private boolean settingViaPickupModeProgrammatically;
    /**
     * Kept so that onStop removes the same instance that onStart added.
     */
    private OfflineModeManager.Listener offlineModeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        orgNameText = findViewById(R.id.settingsOrgName);
        orgAddressText = findViewById(R.id.settingsOrgAddress);
        orgContactText = findViewById(R.id.settingsOrgContact);
        printerStatusText = findViewById(R.id.settingsPrinterStatus);
        deviceIdText = findViewById(R.id.settingsDeviceId);
        appVersionText = findViewById(R.id.settingsAppVersion);
        offlineModeSwitch = findViewById(R.id.settingsOfflineModeSwitch);
        offlineModeCaption = findViewById(R.id.settingsOfflineModeCaption);

        findViewById(R.id.settingsPrinterSetupRow).setOnClickListener(v ->
                startActivity(new Intent(this, PrinterSetupActivity.class)));

        // Each setup syncs its radio group to the stored value before its listener exists or with
        // the guard raised, so opening the screen never triggers a save or a confirmation dialog.
        setupViaPickupModeSetting();
        setupThemeSetting();

        findViewById(R.id.settingsAppVersionRow).setOnClickListener(v -> showReleaseNotes());

        deviceIdText.setText(DeviceIdentity.getDeviceId(this));
        appVersionText.setText("v1.1.9.4");

        // Sync the switch to the current manual flag without tripping the listener, then
        // only react to genuine user taps.
        offlineModeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> {
            if (settingOfflineSwitchProgrammatically) return;
            OfflineModeManager.setManualOfflineMode(this, isChecked);
            // After a real toggle, the switch is re-read from OfflineModeManager.isOfflineMode().
            // The switch therefore shows what the manager reports back, not simply the value just
            // tapped.
            refreshOfflineModeSwitch();
        });
        refreshOfflineModeSwitch();

        // Paints the cached branding at once; the repository refresh calls renderBranding again
        // through the method reference, so the same fields are rewritten when fresh data arrives.
        renderBranding();
        BrandingRepository.refresh(this, this::renderBranding);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so coming back from PrinterSetupActivity shows the printer state
        // reached there.
        updatePrinterStatus();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Mirror offline-mode changes into the switch while Settings is open.
        offlineModeListener = isOffline -> refreshOfflineModeSwitch();
        OfflineModeManager.addListener(offlineModeListener);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Guarded so an onStop without a stored listener does not pass null to removeListener.
        if (offlineModeListener != null) {
            OfflineModeManager.removeListener(offlineModeListener);
            offlineModeListener = null;
        }
    }

    private void refreshOfflineModeSwitch() {
        // setChecked calls the change listener synchronously when the value differs, so the flag
        // must be up before the call and lowered right after. Without it, a sync would be written
        // back through setManualOfflineMode.
        settingOfflineSwitchProgrammatically = true;
        offlineModeSwitch.setChecked(OfflineModeManager.isOfflineMode());
        settingOfflineSwitchProgrammatically = false;
        updateOfflineModeCaption();
    }

    private void updateOfflineModeCaption() {
        // The caption follows the manual flag, while the switch follows isOfflineMode(), so the
        // two read different getters.
        if (OfflineModeManager.isManualOfflineMode()) {
            offlineModeCaption.setText(
                    "On — tickets and trips are saved locally until you turn this off, "
                    + "then sync automatically.");
        } else {
            offlineModeCaption.setText(
                    "Off — tickets submit to the server right away. Turn this on when you "
                    + "have no signal to keep working offline.");
        }
    }

    private void renderBranding() {
        String orgName = BrandingStore.getOrgName(this);
        orgNameText.setText(orgName.isEmpty() ? "—" : orgName);

        String address = BrandingStore.getAddress(this);
        orgAddressText.setText(address.isEmpty() ? "No address on file" : address);

        String phone = BrandingStore.getContactNumber(this);
        String email = BrandingStore.getEmail(this);
        String contactLine = phone.isEmpty() ? email
                : email.isEmpty() ? phone : phone + " · " + email;
        orgContactText.setText(contactLine.isEmpty() ? "No contact info on file" : contactLine);

        ImageView logoImg = findViewById(R.id.settingsOrgLogo);
        String logoUrl = BrandingStore.getLogoUrl(this);
        // With no logo URL, the view keeps whatever the layout gave it. The null check lets this
        // run with a layout that has no logo view.
        if (logoImg != null && !logoUrl.isEmpty()) {
            Glide.with(this).load(logoUrl).circleCrop().into(logoImg);
        }
    }

    /**
     * Builds a two-line label. For title "Basic Mode" (10 chars), bold covers 0–10; subtitleStart
     * is 10, so the 0.9× size covers the newline and the whole hint.
     */
    private static CharSequence viaPickupOptionLabel(String title, String subtitle) {
        SpannableStringBuilder label = new SpannableStringBuilder(title);
        label.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), 0);

        int subtitleStart = label.length();
        label.append("\n").append(subtitle);
        label.setSpan(new RelativeSizeSpan(0.9f), subtitleStart, label.length(), 0);
        return label;
    }

    private static String viaPickupModeName(String mode) {
        // Any value other than "basic", including null, is named Advanced Mode.
        return "basic".equals(mode) ? "Basic Mode" : "Advanced Mode";
    }

    private void setupThemeSetting() {
        showSavedTheme();
        bindThemeOption(R.id.settingsThemeLight, "light");
        bindThemeOption(R.id.settingsThemeDark, "dark");
        bindThemeOption(R.id.settingsThemeAutoNight, "auto_night");
    }

    private void bindThemeOption(int viewId, String mode) {
        findViewById(viewId).setOnClickListener(v -> {
            // The tapped option is checked at once. If it matches the stored theme, nothing is
            // saved.
            showSavedTheme(mode);
            if (mode.equals(ThemeSettingsStore.getTheme(this))) return;
            // Defer saving the theme so the new selection paints first.
            v.post(() -> {
                // The posted runnable may run after the screen is closed, so the save is skipped
                // once the activity is finishing or destroyed.
                if (!isFinishing() && !isDestroyed()) {
                    ThemeSettingsStore.setTheme(this, mode);
                }
            });
        });
    }

    private void showSavedTheme() {
        showSavedTheme(ThemeSettingsStore.getTheme(this));
    }

    private void showSavedTheme(String mode) {
        RadioGroup group = findViewById(R.id.settingsThemeGroup);
        // Any unknown or null mode is shown as Light.
        int checkedId = "dark".equals(mode) ? R.id.settingsThemeDark
                : "auto_night".equals(mode) ? R.id.settingsThemeAutoNight
                : R.id.settingsThemeLight;
        group.check(checkedId);
    }

    private void setupViaPickupModeSetting() {
        RadioGroup group = findViewById(R.id.settingsViaPickupModeGroup);
        RadioButton basicRadio = findViewById(R.id.settingsViaPickupModeBasic);
        RadioButton advancedRadio = findViewById(R.id.settingsViaPickupModeAdvanced);

        basicRadio.setText(viaPickupOptionLabel(
                "Basic Mode", VIA_PICKUP_BASIC_HINT));
        advancedRadio.setText(viaPickupOptionLabel(
                "Advanced Mode", VIA_PICKUP_ADVANCED_HINT));

        // Re-checks the radio matching the stored mode with the guard raised. It runs once now and
        // again whenever the confirmation dialog closes.
        Runnable syncSelectedMode = () -> {
            settingViaPickupModeProgrammatically = true;
            boolean basicSelected = TicketingSettingsStore.isBasicViaPickupMode(this);
            group.check(basicSelected
                    ? R.id.settingsViaPickupModeBasic
                    : R.id.settingsViaPickupModeAdvanced);
            settingViaPickupModeProgrammatically = false;
        };
        syncSelectedMode.run();

        // By the time this runs, the group already shows the tapped option; the stored mode only
        // changes if the user confirms.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            if (settingViaPickupModeProgrammatically) return;

            String currentMode = TicketingSettingsStore.getViaPickupMode(this);
            String selectedMode = checkedId == R.id.settingsViaPickupModeBasic
                    ? "basic"
                    : "advanced";
            // Checking the already-stored option, for example after a sync, does nothing.
            if (selectedMode.equals(currentMode)) return;

            new AlertDialog.Builder(this)
                    .setTitle("Change Via Pickup Ticketing Mode?")
                    .setMessage("Current Mode: " + viaPickupModeName(currentMode)
                            + "\nNew Mode: " + viaPickupModeName(selectedMode) + "\n\n"
                            + ("basic".equals(selectedMode)
                                    ? "Basic Mode allows you to manually enter the passenger fare before printing."
                                    : "Advanced Mode uses the current stop, destination and fare matrix to price each ticket."))
                    .setPositiveButton("Confirm", (dialog, which) -> {
                        TicketingSettingsStore.setViaPickupMode(this, selectedMode);
                        StatusBanner.makeText(this,
                                "Via Pickup Ticketing Mode updated successfully.",
                                Toast.LENGTH_SHORT).show();
                    })
                    .setNegativeButton("Cancel", null)
                    .setOnDismissListener(dialog -> syncSelectedMode.run())
                    .show();
        });
    }

    private void updatePrinterStatus() {
        ThermalPrinter printer = ThermalPrinter.getInstance(this);
        // Only CONNECTED and CONNECTING have their own text; every other state falls to default,
        // which tells reconnecting apart from idle.
        switch (printer.getState()) {
            case CONNECTED:
                String device = printer.getConnectedDeviceName();
                // A null device name leaves just "Connected"; a name "P1" gives "Connected — P1".
                printerStatusText.setText("Connected" + (device != null ? " — " + device : ""));
                break;
            case CONNECTING:
                printerStatusText.setText("Connecting…");
                break;
            default:
                printerStatusText.setText(printer.isAutoReconnecting()
                        ? "Reconnecting…" : "Not connected — tap to set up");
                break;
        }
    }

    /**
     * Opens a dialog showing the release notes for the latest app version.
     */
    private void showReleaseNotes() {
        // The result arrives in a callback, possibly after the user has left, so nothing is shown
        // once the activity is finishing.
        UpdateRepository.check(this, result -> {
            if (isFinishing()) return;

            // A failed call or a missing payload shows a banner instead of a dialog.
            if (!result.success || result.data == null) {
                StatusBanner.makeText(this,
                        "Couldn't check for release notes. Check your connection and try again.",
                        Toast.LENGTH_SHORT).show();
                return;
            }

            JSONObject data = result.data;
            // The server's latest_version is used only when has_app is true and the string is
            // non-empty; otherwise the title uses the fixed literal.
            String version = data.optBoolean("has_app", false)
                    && !data.optString("latest_version", "").isEmpty()
                    ? data.optString("latest_version", "") : "1.1.9.4";
            String notes = data.optString("release_notes", "");

            if (TextUtils.isEmpty(notes)) {
                notes = "No release notes available for this version yet.";
            }

            // Converts dp to pixels. At density 2.0, the 24 dp padding and fade edge become 48 px,
            // and the 8 dp vertical padding becomes 16 px.
            float density = getResources().getDisplayMetrics().density;

            MaxHeightScrollView scrollView = new MaxHeightScrollView(this);
            // Caps the scroll area at 55% of screen height. On a 1920 px tall screen that is 1056
            // px; shorter notes take only the height they need.
            scrollView.setMaxHeight((int) (getResources().getDisplayMetrics().heightPixels * 0.55f));
            scrollView.setVerticalFadingEdgeEnabled(true);
            scrollView.setFadingEdgeLength((int) (24 * density));

            LinearLayout body = new LinearLayout(this);
            body.setOrientation(LinearLayout.VERTICAL);
            int padding = (int) (24 * density);
            int paddingV = (int) (8 * density);
            body.setPadding(padding, paddingV, padding, paddingV);
            // The scroll view holds the single vertical body, and the renderer adds its views into
            // that body.
            scrollView.addView(body);

            // Render the notes into the dialog body.
            ReleaseNotesRenderer.render(this, body, notes);

            // The scroll view, not a plain message, is the dialog content, so long notes scroll
            // inside the height cap.
            new AlertDialog.Builder(this)
                    .setTitle("What's New in v" + version)
                    .setView(scrollView)
                    .setPositiveButton("Close", null)
                    .show();
        });
    }
}
