/*
 * Opens the sign-out screen with offline work still on the phone and checks that its sync button
 * runs the step-by-step sync dialog. The shared fixture stores one trip and one sale, and the
 * network is reported online. The screen's note must count exactly that work. Right after the
 * click, the dialog shows step 1 of 5 sending while the rest wait. Once the note hides, the final
 * summary, the hidden sync button and a cash total of 20 on the server confirm the work arrived.
 */
package com.example.bits_conductor.ui.offline;

import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.ui.logout.LogoutActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SyncBeforeLogoutTest {

    @Rule
    public final StandIn standIn = new StandIn();

    @Test
    public void logoutSyncsTheWaitingWorkStepByStep() throws Exception {
        StandIn.Caller ana = SyncProgressDialogTest.offlineTripWithOneSale(standIn);
        TestNetwork.online();
        // The flags passed here, unlike those in LogoutActivityTest, bring up the pending-sync
        // note that is read next.
        LogoutActivity logout = Robolectric.buildActivity(LogoutActivity.class,
                LogoutActivity.intent(org.robolectric.RuntimeEnvironment.getApplication(), true, true)).setup().get();
        TextView pending = logout.findViewById(R.id.pendingSyncText);
        assertEquals("Offline work not yet synced: 1 trip, 1 ticket sale. It stays on this phone until it syncs.",
                pending.getText().toString());

        logout.findViewById(R.id.checklistSyncButton).performClick();
        // The dialog is taken right after the click, so the assertions below see its first state,
        // before any step has finished.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The trip start is sent first; the other four steps wait.
        assertEquals("Step 1 of 5  ·  Trip start", text(dialog, R.id.overallLabel));
        assertEquals("Sending 1 trip, 1 ticket sale.", text(dialog, R.id.syncSummaryText));
        // states joins the five rows' state words with '|'. This string says step 1 is sending and
        // steps 2 to 5 are waiting.
        assertEquals("Sending…|Waiting|Waiting|Waiting|Waiting", states(dialog));

        // The note hides once nothing is left to send, so polling it waits for the whole sync.
        StandIn.waitUntil(() -> pending.getVisibility() == View.GONE);
        assertEquals("Everything recorded offline has reached the server.", text(dialog, R.id.syncSummaryText));
        assertEquals(View.GONE, logout.findViewById(R.id.checklistSyncButton).getVisibility());
        // The server's active trip totals 20 in cash, the fixture's one sale, which shows the sale
        // was attached to the synced trip.
        assertEquals(20.0, ana.data(ana.get("api/trips/remittance.php", "trip_id",
                ana.data(ana.get("api/trips/active.php")).getJSONObject("trip").getString("id")))
                .getDouble("total_cash"), 0.001);
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    /** The state word of each step row, in order. */
    private static String states(Dialog dialog) {
        ViewGroup steps = dialog.findViewById(R.id.stepsContainer);
        StringBuilder out = new StringBuilder();
        // Each row's state word is its third child; the casts fail if the row layout changes.
        for (int i = 0; i < steps.getChildCount(); i++) {
            // A separator goes before every row but the first, so five rows give four bars.
            if (i > 0) out.append('|');
            out.append(((TextView) ((ViewGroup) steps.getChildAt(i)).getChildAt(2)).getText());
        }
        return out.toString();
    }
}
