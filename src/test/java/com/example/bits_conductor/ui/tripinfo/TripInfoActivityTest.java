/*
 * Drives the trip-info screen under Robolectric against the API reached through the StandIn rule.
 * Each test signs a conductor in, builds the screen and waits until contentScroll shows before it
 * touches any view. The first test saves a new bus and driver, reads the result back from the
 * assignment endpoint and from TokenStore, then starts a trip and builds the screen again to see
 * it locked. The second test lets another conductor take the chosen bus before save is pressed.
 * The pick and indexOf helpers find dropdown entries by their displayed text.
 */
package com.example.bits_conductor.ui.tripinfo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.util.TokenStore;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class TripInfoActivityTest {

    /**
     * As a JUnit rule it wraps every test here; the tests sign in and call the API through it.
     */
    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void changesBusAndDriverRefusesAnUnlistedDriverAndLocksDuringATrip() {
        StandIn.Caller ana = standIn.signInAna();

        TripInfoActivity screen = Robolectric.buildActivity(TripInfoActivity.class).setup().get();
        // The screen is only read once loading is done and contentScroll is visible, so no
        // assertion sees it mid-load.
        StandIn.waitUntil(() -> screen.findViewById(R.id.contentScroll).getVisibility() == View.VISIBLE);
        View save = screen.findViewById(R.id.saveButton);
        // Save is disabled on entry, before any bus or driver is picked.
        assertFalse(save.isEnabled());

        // A driver typed but not picked from the list is refused.
        AutoCompleteTextView driver = screen.findViewById(R.id.driverDropdown);
        pick(screen.findViewById(R.id.busDropdown), "B102");
        driver.setText("Nobody Here");
        // Calling the focus listener directly with hasFocus false runs the screen's
        // leave-the-field check without moving focus in the test.
        driver.getOnFocusChangeListener().onFocusChange(driver, false);
        assertEquals("Choose a driver from the list.",
                String.valueOf(((TextInputLayout) screen.findViewById(R.id.driverField)).getError()));
        assertFalse(save.isEnabled());

        driver.performClick(); // tapping the field lists every driver again
        pick(driver, "Felix Ramos");
        // With a listed bus and a listed driver both chosen, save becomes enabled.
        assertTrue(save.isEnabled());
        save.performClick();
        // A successful save finishes the screen, so isFinishing marks the round trip as complete.
        StandIn.waitUntil(screen::isFinishing);
        JSONObject current = ana.data(ana.get("api/trips/assignment.php")).optJSONObject("current");
        // The server stores ids, not labels: bus B102 comes back as 302 and the picked driver as
        // 202.
        assertEquals(302, current.optInt("bus_id"));
        assertEquals(202, current.optInt("driver_id"));
        // The new bus number and driver name are also kept locally in TokenStore.
        assertEquals("B102", TokenStore.getLoginBusNumber(ctx));
        assertEquals("Felix Ramos", TokenStore.getLoginDriverName(ctx));

        // With a trip on, the assignment is locked.
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        ana.data(ana.post("api/trips/start.php", "origin", "Northgate Terminal",
                "coverage_origin", "Northgate", "coverage_destination", "Southgate"));
        // A new screen is built so that it loads the assignment again and sees the running trip.
        TripInfoActivity locked = Robolectric.buildActivity(TripInfoActivity.class).setup().get();
        StandIn.waitUntil(() -> locked.findViewById(R.id.contentScroll).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, locked.findViewById(R.id.lockedPanel).getVisibility());
        // The choose panel is gone entirely, not merely disabled.
        assertEquals(View.GONE, locked.findViewById(R.id.choosePanel).getVisibility());
    }

    @Test
    public void aConflictOnSaveReloadsTheListsAndKeepsTheReasonShown() {
        standIn.signInAna();
        TripInfoActivity screen = Robolectric.buildActivity(TripInfoActivity.class).setup().get();
        StandIn.waitUntil(() -> screen.findViewById(R.id.contentScroll).getVisibility() == View.VISIBLE);
        AutoCompleteTextView bus = screen.findViewById(R.id.busDropdown);
        pick(bus, "B102");
        pick(screen.findViewById(R.id.driverDropdown), "Felix Ramos");

        // Meanwhile Ben signs in on B102.
        standIn.conductor(102, "2345", 302, 202);
        screen.findViewById(R.id.saveButton).performClick();
        // Both conditions must hold: the save panel is back and B102 has left the bus list, which
        // shows that the lists were fetched again after the refusal.
        StandIn.waitUntil(() -> screen.findViewById(R.id.savePanel).getVisibility() == View.VISIBLE
                && indexOf(bus, "B102") < 0);
        TextView error = screen.findViewById(R.id.saveError);
        // The reason stays on screen after that reload instead of being cleared with it.
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("That bus was just taken. Pick another bus.", error.getText().toString());
    }

    /** Taps the dropdown entry with this title once the list shows it. */
    private static void pick(AutoCompleteTextView field, String title) {
        // The lists fill after a load, so it waits for the entry before opening the dropdown.
        StandIn.waitUntil(() -> indexOf(field, title) >= 0);
        field.showDropDown();
        // Idling the main looper lets the popup lay out its rows before a selection is set.
        ShadowLooper.idleMainLooper();
        field.setListSelection(indexOf(field, title));
        // performCompletion commits the selected row as a tap would, so the screen's own item
        // handling runs.
        field.performCompletion();
    }

    /**
     * Returns the first adapter position whose item text equals title exactly, or -1. Callers use
     * -1 both to wait for an entry and to prove that one has vanished.
     */
    private static int indexOf(AutoCompleteTextView field, String title) {
        for (int i = 0; i < field.getAdapter().getCount(); i++) {
            if (title.equals(field.getAdapter().getItem(i).toString())) return i;
        }
        return -1;
    }
}
