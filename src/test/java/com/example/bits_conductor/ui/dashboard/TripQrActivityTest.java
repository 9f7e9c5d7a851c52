/*
 * Robolectric test that opens TripQrActivity with a trip's terminal QR payload, decodes the shown
 * bitmap with ZXing and checks that it carries exactly that payload. It then probes
 * TripQrActivity.checkStillValid through stillValid, which turns the callback into a blocking
 * answer. pointAppAt moves the app to another server by rewriting its stored base URL. That lets
 * the same payload be checked against the live server, against a closed port and, after
 * markOnTrip, against a trip that has left Departure.
 */
package com.example.bits_conductor.ui.dashboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.util.Formats;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;

@RunWith(RobolectricTestRunner.class)
public class TripQrActivityTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void showsTheTripQrAndStaysValidOnlyUntilTheTripLeavesTheTerminal() throws Exception {
        StandIn.Caller ana = standIn.signInAna();
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        // Bus 301 and driver 201 are B101 and Eduardo Garcia, the names the meta line below
        // expects.
        JSONObject trip = ana.data(ana.post("api/trips/start.php", "bus_id", "301", "driver_id", "201",
                "origin", "Northgate Terminal", "coverage_origin", "Northgate", "coverage_destination", "Southgate"))
                .getJSONObject("trip");
        String payload = trip.getString("terminal_qr_payload");
        String tripNo = Formats.tripNumber("B101", trip.getString("started_at"), trip.getInt("id"));
        String meta = "Bus B101  ·  Driver Eduardo Garcia  ·  Conductor Ana Cruz";

        TripQrActivity screen = Robolectric.buildActivity(TripQrActivity.class,
                TripQrActivity.intent(ctx, payload, tripNo, meta)).setup().get();
        assertEquals(tripNo, ((TextView) screen.findViewById(R.id.tripNoText)).getText().toString());
        assertEquals(meta, ((TextView) screen.findViewById(R.id.tripMetaText)).getText().toString());
        // Copies every ARGB pixel of the QR bitmap into a row-major array for RGBLuminanceSource,
        // and the decoded text must equal the payload exactly.
        Bitmap qr = ((BitmapDrawable) ((ImageView) screen.findViewById(R.id.qrImage)).getDrawable()).getBitmap();
        int[] pixels = new int[qr.getWidth() * qr.getHeight()];
        qr.getPixels(pixels, 0, qr.getWidth(), 0, 0, qr.getWidth(), qr.getHeight());
        assertEquals(payload, new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(qr.getWidth(), qr.getHeight(), pixels)))).getText());

        assertTrue(stillValid(payload));
        // One extra character is enough for the server to reject the payload.
        assertFalse(stillValid(payload + "x"));

        // No reply says nothing about the QR, so it stays up.
        String server = standIn.baseUrl();
        int closedPort;
        // Binding port 0 and closing the socket at once leaves a port with nothing listening, so
        // the app's request fails to connect.
        try (ServerSocket socket = new ServerSocket(0)) { closedPort = socket.getLocalPort(); }
        pointAppAt("http://127.0.0.1:" + closedPort + "/");
        assertTrue(stillValid(payload));
        // Restores the saved base URL so the markOnTrip check below reaches the real server again.
        pointAppAt(server);

        // The Terminal Receipt sends the bus out: the trip leaves Departure and the QR is done.
        ana.data(ana.post("api/trips/markOnTrip.php"));
        assertFalse(stillValid(payload));
    }

    private boolean stillValid(String payload) {
        // A one-slot array lets the callback hand back its answer; null means no answer yet, which
        // waitUntil polls on.
        Boolean[] answer = {null};
        TripQrActivity.checkStillValid(ctx, payload, valid -> answer[0] = valid);
        StandIn.waitUntil(() -> answer[0] != null);
        return answer[0];
    }

    private void pointAppAt(String baseUrl) {
        ctx.getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE).edit()
                .putString("resolved_server_base_url", baseUrl).commit();
    }
}
