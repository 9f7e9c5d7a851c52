/*
 * Loads the signed-in user's profile from the server into a personal-details form and lets the
 * user change email, password and offline PIN through collapsible panels, and set or remove a
 * profile photo stored on the device. load fetches the payload and bind fills every view, builds
 * the sex toggle buttons and records a snapshot of the form; the text watchers and the toggle
 * listener compare the live form against that snapshot to enable Save. All four save actions go
 * through submit, which needs online mode, shows a busy label on the pressed button, posts the
 * body, and routes success to one callback and a 422 field-error object to another. Photos come
 * from the system picker or the camera (after the permission request), and the camera target URI
 * survives activity recreation through the saved state.
 */
package com.example.bits_conductor.ui.profile;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.api.ApiResult;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.ui.common.BaseActivity;
import com.example.bits_conductor.ui.common.StatusBanner;
import com.example.bits_conductor.util.OfflinePinStore;
import com.example.bits_conductor.util.ProfilePhotoStore;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.imageview.ShapeableImageView;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Profile — personal details plus dropdown panels for email, password and offline PIN.
 */
public class ProfileActivity extends BaseActivity {

    /**
     * Receives the server's per-field error object from a 422 response; each save maps its own
     * keys onto its own input fields.
     */
    private interface OnFieldErrors { void show(JSONObject errors); }
    /**
     * Runs after a successful post, once submit has restored the button and shown the server's
     * message.
     */
    private interface OnSaved { void run(ApiResult result); }

    private TextInputLayout firstNameField;
    private TextInputLayout middleNameField;
    private TextInputLayout lastNameField;
    private TextInputLayout phoneField;
    private TextInputLayout addressField;
    private TextInputEditText firstNameInput;
    private TextInputEditText middleNameInput;
    private TextInputEditText lastNameInput;
    private TextInputEditText phoneInput;
    private TextInputEditText addressInput;
    private MaterialButtonToggleGroup sexGroup;
    private TextView sexError;
    private View emailPanel;
    private View passwordPanel;
    private View pinPanel;

    /**
     * Maps each generated toggle-button view ID to the server's sex ID; savePersonal and
     * personalSnapshot read it to turn the checked button into an ID, and bind rebuilds it on
     * every load.
     */
    private final Map<Integer, Integer> sexButtonToId = new HashMap<>();
    /**
     * Reverse of sexButtonToId, used only by bind to pre-check the button matching the profile's
     * sex_id.
     */
    private final Map<Integer, Integer> sexIdToButton = new HashMap<>();
    /**
     * Helper text for the new-password field taken from the payload; savePassword reapplies it
     * each time it clears the field errors.
     */
    private String passwordHint = "";
    private boolean emailChangeAllowed = true;
    private String currentEmail = "";
    /**
     * Stays null until the first bind finishes, so updateDirtyState does nothing while bind's
     * first setText calls fire the text watchers.
     */
    private String savedSnapshot = null;

    /**
     * The picker hands back null when the user backs out, and nothing is saved then.
     */
    private final ActivityResultLauncher<PickVisualMediaRequest> pickPhoto =
            registerForActivityResult(
                    new ActivityResultContracts.PickVisualMedia(),
                    uri -> {
                        if (uri != null) savePhoto(uri);
                    });

    /**
     * The camera writes into cameraUri; the result is true only when a picture was taken, and
     * cameraUri is checked because it is set only in launchCamera or restored from saved state.
     */
    private final ActivityResultLauncher<Uri> takePhoto =
            registerForActivityResult(
                    new ActivityResultContracts.TakePicture(),
                    taken -> {
                        if (Boolean.TRUE.equals(taken) && this.cameraUri != null) {
                            savePhoto(this.cameraUri);
                        }
                    });

    /**
     * A grant goes straight on to launchCamera; a denial only shows a banner, so the user must tap
     * Take photo again.
     */
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(
                    new ActivityResultContracts.RequestPermission(),
                    granted -> {
                        if (granted) {
                            launchCamera();
                        } else {
                            StatusBanner.makeText(this, "Allow Camera for this app to take a profile photo.", Toast.LENGTH_LONG).show();
                        }
                    });

    /**
     * Target of the camera capture, written by launchCamera and stored in onSaveInstanceState.
     */
    private Uri cameraUri;

    @Override
    protected boolean liftAboveKeyboard() {
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_profile);
        // A recreation while the camera is open keeps the URI its picture is written to.
        if (savedInstanceState != null) cameraUri = savedInstanceState.getParcelable("camera_uri");

        // The back arrow only closes the screen; edits that were not saved are dropped.
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        firstNameField = findViewById(R.id.firstNameField);
        middleNameField = findViewById(R.id.middleNameField);
        lastNameField = findViewById(R.id.lastNameField);
        phoneField = findViewById(R.id.phoneField);
        addressField = findViewById(R.id.addressField);
        firstNameInput = findViewById(R.id.firstNameInput);
        middleNameInput = findViewById(R.id.middleNameInput);
        lastNameInput = findViewById(R.id.lastNameInput);
        phoneInput = findViewById(R.id.phoneInput);
        addressInput = findViewById(R.id.addressInput);
        sexGroup = findViewById(R.id.sexGroup);
        sexError = findViewById(R.id.sexError);
        emailPanel = findViewById(R.id.emailPanel);
        passwordPanel = findViewById(R.id.passwordPanel);
        pinPanel = findViewById(R.id.pinPanel);

        findViewById(R.id.savePersonalButton).setOnClickListener(v -> savePersonal());

        findViewById(R.id.emailRow).setOnClickListener(v -> togglePanel(emailPanel, R.id.emailRowChevron));
        findViewById(R.id.passwordRow).setOnClickListener(v -> togglePanel(passwordPanel, R.id.passwordRowChevron));
        findViewById(R.id.pinRow).setOnClickListener(v -> togglePanel(pinPanel, R.id.pinRowChevron));
        findViewById(R.id.saveEmailButton).setOnClickListener(v -> saveEmail());
        findViewById(R.id.savePasswordButton).setOnClickListener(v -> savePassword());
        findViewById(R.id.savePinButton).setOnClickListener(v -> savePin());

        // Retry reruns the whole load, including the offline check.
        findViewById(R.id.retryButton).setOnClickListener(v -> load());

        // Checking a sex hides its error, and any check or uncheck re-evaluates the Save button.
        sexGroup.addOnButtonCheckedListener((group, checkedId, isChecked) -> {
            if (isChecked) sexError.setVisibility(View.GONE);
            updateDirtyState();
        });
        // Only afterTextChanged is used, so the dirty check runs once per edit with the final
        // text.
        TextWatcher dirtyWatcher = new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { }
            @Override public void afterTextChanged(Editable s) { updateDirtyState(); }
        };
        for (TextInputEditText t : new TextInputEditText[]{firstNameInput, middleNameInput,
                lastNameInput, phoneInput, addressInput}) {
            t.addTextChangedListener(dirtyWatcher);
        }

        findViewById(R.id.choosePhotoButton).setOnClickListener(v -> choosePhoto());
        findViewById(R.id.avatarFrame).setOnClickListener(v -> choosePhoto());
        findViewById(R.id.takePhotoButton).setOnClickListener(v -> takePhoto());
        findViewById(R.id.removePhotoButton).setOnClickListener(v -> removePhoto());

        // Shows the local photo and the cached name at once so the header isn't blank while the
        // request runs; bind replaces the name with server data.
        renderPhoto();
        renderIdentity(TokenStore.getUserName(this), "");
        load();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("camera_uri", cameraUri);
    }

    /**
     * Swaps the forms for a spinner, then either stops with an offline message or fetches the
     * profile and binds it. A failure chooses its message in this order: status 0 means no
     * response arrived, 404 with no body means the endpoint is missing, and anything else uses the
     * server message or a fallback.
     */
    private void load() {
        showState(true, "Loading your profile…", false);

        if (!OfflineModeManager.isOnline()) {
            showState(false, "Your profile needs a connection. Turn off Offline Mode in Settings, then try again.", true);
            return;
        }

        ApiClient.get(this, "api/profile/me.php", null, result -> {
            // The reply can arrive after the screen closed, and touching its views then is
            // skipped.
            if (isFinishing() || isDestroyed()) return;

            if (!result.success || result.data == null) {
                String msg = result.httpStatus == 0
                        ? "Couldn't reach the server. Try again, or switch to Offline Mode to keep working offline."
                        : result.httpStatus == 404 && result.data == null
                                ? "Profile isn't available yet — the server needs to be updated. Please tell the office."
                                : nonEmpty(result.message, "Couldn't load your profile.");
                showState(false, msg, true);
                return;
            }

            // The forms are filled before they become visible, so the user never sees empty
            // fields.
            bind(result.data);
            findViewById(R.id.stateView).setVisibility(View.GONE);
            findViewById(R.id.formsContainer).setVisibility(View.VISIBLE);
        });
    }

    /** Fills every form and the header from the profile payload. */
    private void bind(JSONObject data) {
        // A missing profile object is read as empty, so every field falls back to an empty string.
        JSONObject profile = data.optJSONObject("profile");
        if (profile == null) profile = new JSONObject();
        passwordHint = data.optString("password_hint", "");
        // Email changes count as allowed when the key is absent.
        emailChangeAllowed = data.optBoolean("email_change_allowed", true);
        currentEmail = profile.optString("email", "");

        firstNameInput.setText(profile.optString("first_name", ""));
        middleNameInput.setText(profile.optString("middle_name", ""));
        lastNameInput.setText(profile.optString("last_name", ""));
        phoneInput.setText(profile.optString("phone", ""));
        addressInput.setText(profile.optString("address", ""));

        ((TextInputLayout) findViewById(R.id.newPasswordField)).setHelperText(passwordHint);

        // Clears earlier buttons and maps so a retry or reload does not add a second set.
        sexGroup.removeAllViews();
        sexButtonToId.clear();
        sexIdToButton.clear();
        JSONArray sexes = data.optJSONArray("sexes");
        if (sexes != null) {
            // Converts 46dp to pixels; at density 2.0 this is 92 px.
            int dp46 = (int) (46 * getResources().getDisplayMetrics().density);
            for (int i = 0; i < sexes.length(); i++) {
                JSONObject sex = sexes.optJSONObject(i);
                if (sex == null) continue;
                MaterialButton btn = new MaterialButton(
                        this, null, com.google.android.material.R.attr.materialButtonOutlinedStyle);
                btn.setId(View.generateViewId());
                btn.setText(sex.optString("name"));
                btn.setAllCaps(false);
                btn.setLetterSpacing(0f);
                btn.setCheckable(true);
                btn.setBackgroundTintList(
                        ContextCompat.getColorStateList(this, R.color.profile_choice_bg));
                btn.setTextColor(
                        ContextCompat.getColorStateList(this, R.color.profile_choice_text));
                btn.setStrokeColor(
                        ContextCompat.getColorStateList(this, R.color.profile_choice_stroke));
                btn.setStrokeWidth((int) getResources().getDisplayMetrics().density);
                // Width 0 with weight 1 makes the buttons share the row equally.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        0, dp46, 1f);
                sexGroup.addView(btn, lp);
                // optInt yields 0 for a missing id, and a repeated id overwrites the earlier entry
                // in sexIdToButton.
                sexButtonToId.put(btn.getId(), sex.optInt("id"));
                sexIdToButton.put(sex.optInt("id"), btn.getId());
            }
        }
        // A missing sex_id reads as 0, which leaves nothing checked unless a choice had id 0 or no
        // id.
        Integer checked = sexIdToButton.get(profile.optInt("sex_id", 0));
        if (checked != null) sexGroup.check(checked);

        ((TextView) findViewById(R.id.emailRowValue)).setText(currentEmail.isEmpty() ? "Not set" : currentEmail);
        // Disabling the row stops togglePanel from opening the email panel; the chevron turns
        // invisible but still takes up its space.
        findViewById(R.id.emailRow).setEnabled(emailChangeAllowed);
        findViewById(R.id.emailRowChevron).setVisibility(emailChangeAllowed ? View.VISIBLE : View.INVISIBLE);
        if (!emailChangeAllowed) {
            ((TextView) findViewById(R.id.emailRowValue)).setText(currentEmail + "  ·  changes are turned off by the office");
        }

        String employeeId = profile.optString("employee_id", "");
        TextView empText = findViewById(R.id.employeeIdText);
        // The label and its visibility both depend on whether the payload has an employee ID, so
        // an empty one takes no space.
        empText.setText(!employeeId.isEmpty() ? "Employee ID  " + employeeId : "");
        empText.setVisibility(employeeId.isEmpty() ? View.GONE : View.VISIBLE);

        // The header name is built from the server parts with blank parts skipped, not from the
        // text now in the inputs.
        renderIdentity(
                fullName(profile.optString("first_name"), profile.optString("middle_name"),
                        profile.optString("last_name")),
                currentEmail);

        // The baseline is taken after every input and the sex selection are set, so a freshly
        // loaded form reads as unchanged.
        savedSnapshot = personalSnapshot();
        updateDirtyState();
    }

    /**
     * Fills the header: a dash for an empty name, the role label from TokenStore in upper case,
     * and initials worked out from the raw name.
     */
    private void renderIdentity(String name, String email) {
        ((TextView) findViewById(R.id.nameText)).setText(name == null || name.isEmpty() ? "—" : name);
        ((TextView) findViewById(R.id.roleText)).setText(TokenStore.getRoleLabel(this).toUpperCase(Locale.US));
        ((TextView) findViewById(R.id.emailText)).setText(email);
        ((TextView) findViewById(R.id.avatarText)).setText(initials(name));
    }

    // ── Personal info ─────────────────────────────────────────────────────────

    private void savePersonal() {
        // Clears old errors, then checks first name, last name and sex in that order, stopping at
        // the first failure so only one error shows at a time.
        clearErrors(firstNameField, middleNameField, lastNameField, phoneField, addressField);
        sexError.setVisibility(View.GONE);
        // With nothing checked the group reports an ID that is not in the map, so sexId is null.
        Integer sexId = sexButtonToId.get(sexGroup.getCheckedButtonId());

        if (text(firstNameInput).isEmpty()) { firstNameField.setError("First name is required."); return; }
        if (text(lastNameInput).isEmpty()) { lastNameField.setError("Last name is required."); return; }
        if (sexId == null) { showSexError("Please select your sex."); return; }

        // LinkedHashMap keeps the fields in this order in the posted body.
        Map<String, String> body = new LinkedHashMap<>();
        body.put("first_name", text(firstNameInput));
        body.put("middle_name", text(middleNameInput));
        body.put("last_name", text(lastNameInput));
        body.put("sex_id", String.valueOf(sexId));
        body.put("phone", text(phoneInput));
        body.put("address", text(addressInput));
        // Taken before the request so edits made while the save is in flight still count as
        // unsaved.
        String sentSnapshot = personalSnapshot();

        submit("api/profile/update.php", body, findViewById(R.id.savePersonalButton), "Saving…",
                result -> {
                    // Show the saved inputs in upper case, then re-baseline
                    // so the Save button locks again.
                    String savedName = result.data != null ? result.data.optString("name", "") : "";
                    // Only a non-empty name from the server replaces the cached user name and the
                    // header.
                    if (!savedName.isEmpty()) {
                        TokenStore.updateUserName(this, savedName);
                        renderIdentity(savedName, currentEmail);
                    }
                    firstNameInput.setText(text(firstNameInput).toUpperCase(Locale.ROOT));
                    middleNameInput.setText(text(middleNameInput).toUpperCase(Locale.ROOT));
                    lastNameInput.setText(text(lastNameInput).toUpperCase(Locale.ROOT));
                    addressInput.setText(text(addressInput).toUpperCase(Locale.ROOT));
                    // Each setText above fires the text watcher against the old baseline. The new
                    // baseline is what was sent, so the final updateDirtyState disables Save
                    // unless fields were edited while the save was in flight.
                    savedSnapshot = sentSnapshot;
                    updateDirtyState();
                },
                errors -> {
                    // Only the keys present in the 422 object mark fields; the rest stay cleared
                    // from the start of this method.
                    showFieldError(errors, "first_name", firstNameField);
                    showFieldError(errors, "middle_name", middleNameField);
                    showFieldError(errors, "last_name", lastNameField);
                    showFieldError(errors, "phone", phoneField);
                    showFieldError(errors, "address", addressField);
                    if (errors.has("sex_id")) showSexError(errors.optString("sex_id"));
                });
    }

    /**
     * The sex choice has no TextInputLayout, so its error goes in a separate TextView.
     */
    private void showSexError(String message) {
        sexError.setText(message);
        sexError.setVisibility(View.VISIBLE);
    }

    /**
     * Joins the normalized inputs and the sex ID with "|" and upper-cases the result, so case-only
     * edits don't count as changes; for example "ana|…" equals "ANA|…". A missing sex shows as
     * "null".
     */
    private String personalSnapshot() {
        Integer sexId = sexButtonToId.get(sexGroup.getCheckedButtonId());
        return (text(firstNameInput) + "|" + text(middleNameInput) + "|" + text(lastNameInput)
                + "|" + sexId + "|" + text(phoneInput) + "|" + text(addressInput))
                .toUpperCase(Locale.ROOT);
    }

    /**
     * Enables Save only when the form differs from the last baseline; while the button reads
     * "Saving…" a request is running and the button is left disabled.
     */
    private void updateDirtyState() {
        if (savedSnapshot == null) return;
        boolean dirty = !savedSnapshot.equals(personalSnapshot());
        MaterialButton save = findViewById(R.id.savePersonalButton);
        if (!"Saving…".contentEquals(save.getText())) save.setEnabled(dirty);
        TextView hint = findViewById(R.id.personalHint);
        hint.setText(dirty ? "You have unsaved changes" : "No unsaved changes");
        hint.setTextColor(ContextCompat.getColor(this,
                dirty ? R.color.bits_accent_text : R.color.bits_muted));
    }

    // ── Photo ─────────────────────────────────────────────────────────────────

    private void choosePhoto() {
        // Restricts the system picker to images.
        pickPhoto.launch(new PickVisualMediaRequest.Builder()
                .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                .build());
    }

    /**
     * Asks for the camera permission only when it isn't already granted.
     */
    private void takePhoto() {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED) {
            launchCamera();
        } else {
            cameraPermission.launch(Manifest.permission.CAMERA);
        }
    }

    /**
     * Wraps the temp file in a content URI under the authority "<package>.fileprovider" so the
     * camera app can write to it; any failure while building the URI or launching shows a banner.
     */
    private void launchCamera() {
        try {
            cameraUri = FileProvider.getUriForFile(this,
                    getPackageName() + ".fileprovider", ProfilePhotoStore.cameraTempFile(this));
            takePhoto.launch(cameraUri);
        } catch (Exception e) {
            StatusBanner.makeText(this, "Couldn't open the camera on this device.", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the image under the current user's ID and redraws the avatar. The finally block
     * deletes the camera temp file after every attempt, picker images included, so a leftover
     * capture never stays behind.
     */
    private void savePhoto(Uri source) {
        int userId = TokenStore.getUserId(this);
        try {
            ProfilePhotoStore.save(this, userId, source);
            renderPhoto();
            StatusBanner.makeText(this, "Profile photo updated.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            // An exception with no message still gives a readable text through the fallback.
            StatusBanner.makeText(this, "Couldn't use that photo: " + nonEmpty(e.getMessage(), "unknown error"), Toast.LENGTH_LONG).show();
        } finally {
            ProfilePhotoStore.cameraTempFile(this).delete();
        }
    }

    /**
     * Removes the stored photo for the current user ID, then redraws without it.
     */
    private void removePhoto() {
        ProfilePhotoStore.remove(this, TokenStore.getUserId(this));
        renderPhoto();
        StatusBanner.makeText(this, "Profile photo removed.", Toast.LENGTH_SHORT).show();
    }

    /**
     * A null bitmap, meaning no stored photo, hides both the photo view and the Remove button.
     */
    private void renderPhoto() {
        Bitmap photo = ProfilePhotoStore.load(this, TokenStore.getUserId(this));
        ShapeableImageView photoView = findViewById(R.id.avatarPhoto);
        photoView.setImageBitmap(photo);
        photoView.setVisibility(photo == null ? View.GONE : View.VISIBLE);
        findViewById(R.id.removePhotoButton).setVisibility(photo == null ? View.GONE : View.VISIBLE);
    }

    // ── Email panel ───────────────────────────────────────────────────────────

    private void saveEmail() {
        // The new email is trimmed and has whitespace collapsed by text(), while the password is
        // read raw so spaces in it are kept.
        TextInputLayout newEmailField = findViewById(R.id.newEmailField);
        TextInputLayout passwordField = findViewById(R.id.emailPasswordField);
        clearErrors(newEmailField, passwordField);
        String newEmail = text(findViewById(R.id.newEmailInput));
        String password = rawText(findViewById(R.id.emailPasswordInput));

        // The email pattern is checked before the password, so only the first problem is marked.
        if (!Patterns.EMAIL_ADDRESS.matcher(newEmail).matches()) {
            newEmailField.setError("Enter a valid email address."); return;
        }
        if (password.isEmpty()) {
            passwordField.setError("Enter your current website password."); return;
        }

        Map<String, String> body = new LinkedHashMap<>();
        body.put("new_email", newEmail);
        body.put("current_password", password);

        submit("api/profile/changeEmail.php", body, findViewById(R.id.saveEmailButton), "Changing…",
                result -> {
                    // The server's copy of the email wins, and the typed value is used if the
                    // reply has no data or no email.
                    String email = result.data != null ? result.data.optString("email", newEmail) : newEmail;
                    currentEmail = email;
                    TokenStore.updateUserEmail(this, email);
                    ((TextView) findViewById(R.id.emailRowValue)).setText(email);
                    // The header name comes from TokenStore because this panel does not change it.
                    renderIdentity(TokenStore.getUserName(this), email);
                    resetPanel(emailPanel, R.id.emailRowChevron,
                            R.id.newEmailInput, R.id.emailPasswordInput);
                },
                errors -> {
                    showFieldError(errors, "new_email", newEmailField);
                    showFieldError(errors, "current_password", passwordField);
                });
    }

    // ── Password panel ────────────────────────────────────────────────────────

    private void savePassword() {
        // Checks only that the current and new passwords are filled and that the confirmation
        // matches; other password rules are left to the server, whose hint shows under the new
        // field.
        TextInputLayout currentField = findViewById(R.id.currentPasswordField);
        TextInputLayout newField = findViewById(R.id.newPasswordField);
        TextInputLayout confirmField = findViewById(R.id.confirmPasswordField);
        clearErrors(currentField, newField, confirmField);
        // Put back after clearErrors so the password hint stays visible.
        newField.setHelperText(passwordHint);

        String current = rawText(findViewById(R.id.currentPasswordInput));
        String newPw = rawText(findViewById(R.id.newPasswordInput));
        String confirm = rawText(findViewById(R.id.confirmPasswordInput));

        if (current.isEmpty()) { currentField.setError("Enter your current password."); return; }
        if (newPw.isEmpty()) { newField.setError("Enter a new password."); return; }
        // A blank confirmation with a filled new password fails here as a mismatch.
        if (!newPw.equals(confirm)) { confirmField.setError("Passwords do not match."); return; }

        Map<String, String> body = new LinkedHashMap<>();
        body.put("current_password", current);
        body.put("new_password", newPw);
        body.put("confirm_password", confirm);

        submit("api/profile/changePassword.php", body, findViewById(R.id.savePasswordButton), "Changing…",
                result -> resetPanel(passwordPanel, R.id.passwordRowChevron,
                        R.id.currentPasswordInput, R.id.newPasswordInput, R.id.confirmPasswordInput),
                errors -> {
                    showFieldError(errors, "current_password", currentField);
                    showFieldError(errors, "new_password", newField);
                    showFieldError(errors, "confirm_password", confirmField);
                });
    }

    // ── PIN panel ─────────────────────────────────────────────────────────────

    private void savePin() {
        TextInputLayout currentField = findViewById(R.id.currentPinField);
        TextInputLayout newField = findViewById(R.id.newPinField);
        TextInputLayout confirmField = findViewById(R.id.confirmPinField);
        clearErrors(currentField, newField, confirmField);

        String current = rawText(findViewById(R.id.currentPinInput));
        String newPin = rawText(findViewById(R.id.newPinInput));
        String confirm = rawText(findViewById(R.id.confirmPinInput));

        // Each PIN must be exactly four ASCII digits: "0123" passes, while "12a4" and "123" fail.
        if (!current.matches("\\d{4}")) { currentField.setError("Enter your current 4-digit PIN."); return; }
        if (!newPin.matches("\\d{4}")) { newField.setError("The new PIN must be exactly 4 digits."); return; }
        // The equality check comes after both format checks, so it only compares valid PINs.
        if (newPin.equals(current)) { newField.setError("The new PIN must be different from your current PIN."); return; }
        if (!newPin.equals(confirm)) { confirmField.setError("PINs do not match."); return; }

        Map<String, String> body = new LinkedHashMap<>();
        body.put("current_pin", current);
        body.put("new_pin", newPin);
        body.put("confirm_pin", confirm);

        submit("api/profile/changePin.php", body, findViewById(R.id.savePinButton), "Changing…",
                result -> {
                    // Keep the stored offline PIN in step with the new one.
                    OfflinePinStore.remember(this, String.valueOf(TokenStore.getUserId(this)), newPin);
                    resetPanel(pinPanel, R.id.pinRowChevron,
                            R.id.currentPinInput, R.id.newPinInput, R.id.confirmPinInput);
                },
                errors -> {
                    showFieldError(errors, "current_pin", currentField);
                    showFieldError(errors, "new_pin", newField);
                    showFieldError(errors, "confirm_pin", confirmField);
                });
    }

    // ── Shared submit + panel plumbing ───────────────────────────────────────

    private void submit(String path, Map<String, String> body, MaterialButton button, String busyLabel,
                        OnSaved onSaved, OnFieldErrors onFieldErrors) {
        // In offline mode it stops with a banner before touching the button or keyboard.
        if (!OfflineModeManager.isOnline()) {
            StatusBanner.makeText(this, "Turn off Offline Mode in Settings to change your profile.", Toast.LENGTH_LONG).show();
            return;
        }
        hideKeyboard();
        // The idle label is stored so it can be restored; updateDirtyState reads this label to
        // tell whether a save is running.
        CharSequence idle = button.getText();
        button.setEnabled(false);
        button.setText(busyLabel);

        ApiClient.post(this, path, body, result -> {
            // On a closed screen the button keeps its busy state, and no view is touched.
            if (isFinishing() || isDestroyed()) return;
            // The label and enabled state are restored before the callbacks run, so savePersonal's
            // updateDirtyState sees the idle label and can lock Save again.
            button.setEnabled(true);
            button.setText(idle);

            if (result.success) {
                StatusBanner.makeText(this, nonEmpty(result.message, "Saved."), Toast.LENGTH_LONG).show();
                onSaved.run(result);
                return;
            }

            // Field errors are used only for status 422 with an "errors" object; a 422 without one
            // falls back to the banner with the server message.
            JSONObject errors = result.data != null ? result.data.optJSONObject("errors") : null;
            if (result.httpStatus == 422 && errors != null) {
                onFieldErrors.show(errors);
            } else {
                StatusBanner.makeText(this, result.httpStatus == 0
                        ? "Couldn't reach the server. Try again, or switch to Offline Mode to keep working offline."
                        : nonEmpty(result.message, "Something went wrong. Please try again."), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Opens a hidden panel or closes an open one, turning its chevron to 270° when open and 90°
     * when closed over 150 ms.
     */
    private void togglePanel(View panel, int chevronId) {
        boolean open = panel.getVisibility() != View.VISIBLE;
        panel.setVisibility(open ? View.VISIBLE : View.GONE);
        findViewById(chevronId).animate().rotation(open ? 270f : 90f).setDuration(150).start();
    }

    /**
     * Empties the listed inputs, then collapses the panel and resets its chevron to the closed
     * angle.
     */
    private void resetPanel(View panel, int chevronId, int... inputIds) {
        for (int id : inputIds) ((TextInputEditText) findViewById(id)).setText("");
        panel.setVisibility(View.GONE);
        findViewById(chevronId).animate().rotation(90f).setDuration(150).start();
    }

    // ── Helpers ───────────────────────────────────────────────────────────────

    private static void showFieldError(JSONObject errors, String key, TextInputLayout field) {
        if (errors.has(key)) field.setError(errors.optString(key));
    }

    private static void clearErrors(TextInputLayout... fields) {
        for (TextInputLayout field : fields) field.setError(null);
    }

    /**
     * Hides the forms and shows the status view, with the spinner and Retry button switched by the
     * two flags.
     */
    private void showState(boolean loading, String message, boolean retry) {
        findViewById(R.id.formsContainer).setVisibility(View.GONE);
        findViewById(R.id.stateView).setVisibility(View.VISIBLE);
        findViewById(R.id.stateProgress).setVisibility(loading ? View.VISIBLE : View.GONE);
        ((TextView) findViewById(R.id.stateText)).setText(message);
        findViewById(R.id.retryButton).setVisibility(retry ? View.VISIBLE : View.GONE);
    }

    /**
     * The keyboard can only be dismissed through a focused view's window token, so nothing happens
     * without focus.
     */
    private void hideKeyboard() {
        View focused = getCurrentFocus();
        InputMethodManager imm = getSystemService(InputMethodManager.class);
        if (focused != null && imm != null) imm.hideSoftInputFromWindow(focused.getWindowToken(), 0);
    }

    /**
     * Trims and collapses each run of whitespace to one space, so "  ana   maria " becomes "ana
     * maria"; a null Editable gives "".
     */
    private static String text(TextInputEditText field) {
        return field.getText() != null
                ? field.getText().toString().trim().replaceAll("\\s+", " ")
                : "";
    }

    /**
     * Returns the text exactly as typed, for passwords and PINs where spaces matter.
     */
    private static String rawText(TextInputEditText field) {
        return field.getText() != null ? field.getText().toString() : "";
    }

    /**
     * Joins the non-blank trimmed parts with single spaces, so ("Ana", "", "Cruz") gives "Ana
     * Cruz".
     */
    private static String fullName(String first, String middle, String last) {
        StringBuilder sb = new StringBuilder();
        for (String part : new String[]{first, middle, last}) {
            if (part == null || part.trim().isEmpty()) continue;
            if (sb.length() > 0) sb.append(' ');
            sb.append(part.trim());
        }
        return sb.toString();
    }

    /**
     * Uses the first letters of the first and last words: "Ana Maria Cruz" gives "AC", "ana" gives
     * "A", and an empty or null name gives "?".
     */
    private static String initials(String name) {
        if (name == null) return "?";
        String[] parts = name.trim().split("\\s+");
        if (parts.length == 0 || parts[0].isEmpty()) return "?";
        String first = parts[0].substring(0, 1);
        String last = parts.length > 1 ? parts[parts.length - 1].substring(0, 1) : "";
        return (first + last).toUpperCase(Locale.ROOT);
    }

    /**
     * Treats null and "" alike and returns the fallback for either.
     */
    private static String nonEmpty(String value, String fallback) {
        return value == null || value.isEmpty() ? fallback : value;
    }
}
