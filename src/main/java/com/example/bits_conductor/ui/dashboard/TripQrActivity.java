/*
 * Shows the active trip's QR payload as a large square image with its trip number and meta line,
 * for handoff at the terminal. Callers build the launch intent with intent(), which packs the
 * payload and both labels as extras; onCreate reads them back and encodes the payload at the
 * screen's width through DashboardActivity.encodeQr. checkStillValid is separate from the screen.
 * It asks the server for the caller's active trip and reports whether the given payload still
 * belongs to a trip in Departure, so a caller can decide whether a shown QR still applies.
 */
package com.example.bits_conductor.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.api.ApiClient;
import com.example.bits_conductor.ui.common.BaseActivity;

import org.json.JSONObject;

/**
 * The dashboard's Trip QR enlarged to the screen width for the terminal handoff, with the trip
 * number and the bus/driver/conductor line under it. Also holds the dashboard's validity probe.
 */
public class TripQrActivity extends BaseActivity {

    /**
     * Extra keys shared by intent() and onCreate; a key changed in one place but not the other
     * leaves that field empty on screen.
     */
    private static final String EXTRA_PAYLOAD = "payload";
    private static final String EXTRA_TRIP_NUMBER = "trip_number";
    private static final String EXTRA_META = "meta";

    public interface ValidityCallback {
        void onResult(boolean stillValid);
    }

    /**
     * The two labels are shown exactly as passed, so callers format the trip number and meta line
     * themselves.
     */
    public static Intent intent(Context context, String payload, String tripNumberLabel, String metaLabel) {
        return new Intent(context, TripQrActivity.class)
                .putExtra(EXTRA_PAYLOAD, payload)
                .putExtra(EXTRA_TRIP_NUMBER, tripNumberLabel)
                .putExtra(EXTRA_META, metaLabel);
    }

    /**
     * The QR stays valid while the caller's active trip still carries this payload and is in
     * Departure. No reply or a failed reply says nothing about the QR, so it counts as valid and
     * the next probe asks again. The callback runs on the main thread.
     */
    public static void checkStillValid(Context context, String payload, ValidityCallback cb) {
        // Every path below calls cb once per reply: the failure branch with true, the other branch
        // with the comparison result.
        ApiClient.get(context, "api/trips/active.php", null, result -> {
            if (!result.success || result.data == null) {
                cb.onResult(true);
                return;
            }
            // A reply with no trip object, a status other than Departure, or a different or null
            // payload all make the QR invalid; only the failed-reply case above counts as valid.
            JSONObject trip = result.data.optJSONObject("trip");
            // isNull first: optString reads a JSON null as the text "null".
            cb.onResult(trip != null && "Departure".equals(trip.optString("status"))
                    && !trip.isNull("terminal_qr_payload")
                    && payload.equals(trip.optString("terminal_qr_payload")));
        });
    }

    /**
     * A missing extra leaves its TextView empty. For the QR, 56 dp is subtracted from the screen
     * width: on a screen 1080 px wide at density 2.75, 56 × 2.75 = 154, so a 926 px square bitmap
     * is drawn.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_trip_qr);

        ((TextView) findViewById(R.id.tripNoText)).setText(getIntent().getStringExtra(EXTRA_TRIP_NUMBER));
        ((TextView) findViewById(R.id.tripMetaText)).setText(getIntent().getStringExtra(EXTRA_META));
        // Back only closes this screen; the QR is redrawn from the extras each time the screen is
        // created.
        findViewById(R.id.backButton).setOnClickListener(v -> finish());

        // The screen width less the page and frame padding (2 × 16 dp + 2 × 12 dp).
        int sizePx = getResources().getDisplayMetrics().widthPixels
                - Math.round(56 * getResources().getDisplayMetrics().density);
        ((ImageView) findViewById(R.id.qrImage)).setImageBitmap(
                DashboardActivity.encodeQr(getIntent().getStringExtra(EXTRA_PAYLOAD), sizePx));
    }
}
