/*
 * Checks the profile screen against the server reached through a Caller. Before each test the
 * conductor is stored in TokenStore with an email, offline mode is turned off, and the screen is
 * built and waited on until its forms show. Tests save the name, email, password and PIN and
 * confirm each through the server. They also show local checks refusing bad input before anything
 * is sent, and take a photo from the gallery and from the camera through the FileProvider. The
 * last test keeps a camera photo when the activity is recreated while the camera is open.
 */
package com.example.bits_conductor.ui.profile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.example.bits_conductor.R;
import com.example.bits_conductor.offline.OfflineModeManager;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.util.ProfilePhotoStore;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class ProfileActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    private StandIn.Caller ana;
    /**
     * Kept so the recreate test can recreate the same activity that openProfile built.
     */
    private ActivityController<ProfileActivity> controller;
    /**
     * Reassigned after a recreate; the helpers always read this field, so they act on the live
     * activity.
     */
    private ProfileActivity screen;

    @Before
    public void openProfile() {
        ana = standIn.conductor(101, "1234", 301, 201);
        TokenStore.save(app, ana.token, 101, "Ana Cruz", "ana.cruz@transit.example");
        // Offline mode is switched off so the saves go to the server rather than being held
        // locally.
        OfflineModeManager.setManualOfflineMode(app, false);
        controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        screen = controller.get();
        // The forms stay hidden until the profile has loaded, so the test waits for them before
        // any test body runs.
        StandIn.waitUntil(() -> screen.findViewById(R.id.formsContainer).getVisibility() == View.VISIBLE);
    }

    @Test
    public void savesDetailsEmailPasswordAndPin() {
        type(R.id.firstNameInput, "Anabel");
        click(R.id.savePersonalButton);
        // The saved first name comes back upper-cased, and the form shows it once the save
        // finishes.
        StandIn.waitUntil(() -> "ANABEL".equals(text(R.id.firstNameInput)));
        JSONObject profile = ana.data(ana.get("api/profile/me.php")).optJSONObject("profile");
        assertEquals("ANABEL", profile.optString("first_name"));
        // TokenStore's stored name is updated to the upper-cased full name, not only the first
        // name.
        assertEquals("ANABEL CRUZ", TokenStore.getUserName(app));

        // Each row opens its own panel, which holds the inputs typed next.
        click(R.id.emailRow);
        type(R.id.newEmailInput, "anabel@transit.example");
        // Changing the email also requires the current account password.
        type(R.id.emailPasswordInput, "ana-pass-101");
        click(R.id.saveEmailButton);
        StandIn.waitUntil(() -> "anabel@transit.example".equals(text(R.id.emailRowValue)));

        click(R.id.passwordRow);
        type(R.id.currentPasswordInput, "ana-pass-101");
        type(R.id.newPasswordInput, "new-pass-2024");
        type(R.id.confirmPasswordInput, "new-pass-2024");
        click(R.id.savePasswordButton);
        // The password panel closes once the change succeeds, which is the signal to move on.
        StandIn.waitUntil(() -> screen.findViewById(R.id.passwordPanel).getVisibility() == View.GONE);

        click(R.id.pinRow);
        type(R.id.currentPinInput, "1234");
        type(R.id.newPinInput, "5678");
        type(R.id.confirmPinInput, "5678");
        click(R.id.savePinButton);
        StandIn.waitUntil(() -> screen.findViewById(R.id.pinPanel).getVisibility() == View.GONE);

        assertEquals("anabel@transit.example", profile(ana).optString("email"));
        // These direct server calls are expected to accept the new PIN and the new password,
        // proving both changes reached the server.
        ana.data(ana.post("api/auth/verifyPin.php", "conductor_id", "101", "pin", "5678"));
        ana.data(ana.post("api/profile/changePassword.php", "current_password", "new-pass-2024",
                "new_password", "new-pass-2025", "confirm_password", "new-pass-2025"));
    }

    @Test
    public void localChecksRefuseBeforeSending() {
        click(R.id.emailRow);
        type(R.id.newEmailInput, "anabel.transit");
        click(R.id.saveEmailButton);
        // The address has no '@', so the check fails locally and the error shows on the field's
        // TextInputLayout.
        assertEquals("Enter a valid email address.", error(R.id.newEmailField));

        click(R.id.passwordRow);
        type(R.id.currentPasswordInput, "ana-pass-101");
        type(R.id.newPasswordInput, "new-pass-2024");
        type(R.id.confirmPasswordInput, "new-pass-2025");
        click(R.id.savePasswordButton);
        assertEquals("Passwords do not match.", error(R.id.confirmPasswordField));

        click(R.id.pinRow);
        type(R.id.currentPinInput, "1234");
        type(R.id.newPinInput, "1234");
        click(R.id.savePinButton);
        // A new PIN equal to the current one is refused before the confirmation is even compared.
        assertEquals("The new PIN must be different from your current PIN.", error(R.id.newPinField));
        type(R.id.newPinInput, "5678");
        type(R.id.confirmPinInput, "5679");
        click(R.id.savePinButton);
        assertEquals("PINs do not match.", error(R.id.confirmPinField));

        // The server still holds the original email, and the next line still accepts the original
        // PIN, so none of the refused changes were sent.
        assertEquals("ana.cruz@transit.example", profile(ana).optString("email"));
        ana.data(ana.post("api/auth/verifyPin.php", "conductor_id", "101", "pin", "1234"));
    }

    @Test
    public void takesThePhotoFromTheGalleryOrTheCamera() throws IOException {
        File picked = new File(app.getCacheDir(), "gallery.png");
        // The file URI from the cache directory stands in for the gallery's returned data.
        writeImage(picked);
        click(R.id.choosePhotoButton);
        Intent gallery = shadowOf(screen).getNextStartedActivityForResult().intent;
        shadowOf(screen).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // Photos are stored per conductor id, here 101.
        assertNotNull(ProfilePhotoStore.load(app, 101));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.avatarPhoto).getVisibility());

        click(R.id.removePhotoButton);
        assertNull(ProfilePhotoStore.load(app, 101));

        // The camera writes into the app's FileProvider URI, then reports success.
        // The system installs the FileProvider the manifest declares.
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.example.bits_conductor.fileprovider", PackageManager.GET_META_DATA));
        // With the permission already granted, the click goes straight to the capture intent
        // checked below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.takePhotoButton);
        Intent camera = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.example.bits_conductor.fileprovider", output.getAuthority());
        // The image is written to the temp file the camera URI points at before success is
        // reported, as a real camera would do.
        writeImage(ProfilePhotoStore.cameraTempFile(app));
        // The result carries no data; the screen reads the photo from the temp file instead.
        shadowOf(screen).receiveResult(camera, Activity.RESULT_OK, null);
        assertNotNull(ProfilePhotoStore.load(app, 101));
    }

    /** A picture taken while the screen was recreated (rotation, process reclaimed) still becomes the photo. */
    @Test
    public void aCameraPhotoTakenAcrossARecreateIsKept() throws IOException {
        Robolectric.buildContentProvider(FileProvider.class).create(app.getPackageManager()
                .resolveContentProvider("com.example.bits_conductor.fileprovider", PackageManager.GET_META_DATA));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        click(R.id.takePhotoButton);
        // The request code is kept so the result can be delivered to the recreated activity.
        int requestCode = shadowOf(screen).getNextStartedActivityForResult().requestCode;
        writeImage(ProfilePhotoStore.cameraTempFile(app));
        screen = controller.recreate().get();
        // Dispatching through the new activity's registry with the same code delivers the result
        // as if the camera answered after the recreate.
        screen.getActivityResultRegistry().dispatchResult(requestCode, Activity.RESULT_OK, null);
        assertNotNull(ProfilePhotoStore.load(app, 101));
    }

    private static JSONObject profile(StandIn.Caller who) {
        return who.data(who.get("api/profile/me.php")).optJSONObject("profile");
    }

    private static void writeImage(File file) throws IOException {
        // A blank 60 by 40 RGB image, saved as PNG, is enough for the screen to decode a photo.
        ImageIO.write(new BufferedImage(60, 40, BufferedImage.TYPE_INT_RGB), "png", file);
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
    }

    private void type(int id, String value) {
        ((TextView) screen.findViewById(id)).setText(value);
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private String error(int id) {
        // String.valueOf turns a null error into "null", so the assertions compare strings either
        // way.
        return String.valueOf(((TextInputLayout) screen.findViewById(id)).getError());
    }
}
