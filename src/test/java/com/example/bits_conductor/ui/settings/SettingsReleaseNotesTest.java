/*
 * Checks that tapping the version row in Settings opens an AlertDialog with the expected
 * release-notes text. hasText walks the dialog's whole view tree to find that text in any
 * TextView.
 */
package com.example.bits_conductor.ui.settings;

import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsReleaseNotesTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void versionRowShowsTheServersReleaseNotes() {
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class).setup().get();

        screen.findViewById(R.id.settingsAppVersionRow).performClick();

        // The dialog appears only after the notes arrive, so the wait lasts until the latest
        // dialog is a showing AlertDialog.
        StandIn.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                && ShadowDialog.getLatestDialog().isShowing());
        View root = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertTrue(hasText(root, "Faster sign-in and steadier offline sync."));
    }

    private static boolean hasText(View view, String text) {
        // contentEquals compares against any CharSequence, so styled text matches on its
        // characters alone; the search recurses depth-first through ViewGroups and returns false
        // if no view matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return true;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                if (hasText(group.getChildAt(i), text)) return true;
            }
        }
        return false;
    }
}
