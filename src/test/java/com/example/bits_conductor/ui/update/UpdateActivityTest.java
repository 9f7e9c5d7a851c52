/*
 * Checks the update screen's two buttons under Robolectric. It builds the screen with the extras
 * from offer and reads the next started activity from the screen's shadow. An optional update lets
 * the user go on to LoginActivity and closes the screen; a required one hides the later button and
 * opens the download address with a view intent.
 */
package com.example.bits_conductor.ui.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.example.bits_conductor.R;
import com.example.bits_conductor.ui.login.LoginActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateActivityTest {

    /** The extras the splash sends for a newer version. */
    private static Intent offer(boolean required) {
        // Only update_required differs between the two tests. The download address is the one the
        // second test expects as the view intent's data.
        return new Intent(RuntimeEnvironment.getApplication(), UpdateActivity.class)
                .putExtra("latest_version", "1.2.0")
                .putExtra("download_url", "https://downloads.example/conductor.apk")
                .putExtra("update_required", required)
                .putExtra("release_notes", "- Faster sign-in");
    }

    @Test
    public void laterGoesOnToSignInWhenSignedOut() {
        // setup runs the lifecycle through resume, so the buttons are laid out and wired before
        // the click.
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, offer(false)).setup().get();

        screen.findViewById(R.id.btnLater).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        // Nothing signs in here, so later leads to LoginActivity.
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void requiredUpdateOffersOnlyTheDownload() {
        UpdateActivity screen = Robolectric.buildActivity(UpdateActivity.class, offer(true)).setup().get();

        assertEquals(View.GONE, screen.findViewById(R.id.btnLater).getVisibility());
        screen.findViewById(R.id.btnUpdateNow).performClick();

        Intent next = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("https://downloads.example/conductor.apk", next.getDataString());
    }
}
