/*
 * Tests LocationTrackingService and the GPS card on DashboardActivity, with ShadowLocationManager
 * acting as the phone's GPS. The first two tests sign a user in through StandIn and read what the
 * dashboard shows. The last two run the service alone against a small HttpServer from
 * locationServer, which records each posted latitude and can hold back its first answer. Two
 * clocks are involved: the service spaces fixes by the wall clock, which Thread.sleep advances,
 * while the GPS shadow and the service's timers follow the looper, which idleMainLooper advances.
 * stopAll tears down the dashboard and the service and resets LiveLocationState, because static
 * state would otherwise carry into the next test.
 */
package com.example.bits_conductor.location;

import static com.example.bits_conductor.ui.dashboard.DashboardActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import com.example.bits_conductor.R;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.testing.TestNetwork;
import com.example.bits_conductor.ui.dashboard.DashboardActivity;
import com.example.bits_conductor.ui.dashboard.DashboardActivityTest;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** GPS is a device: Robolectric's ShadowLocationManager stands in for it (switches, providers, fixes). */
@RunWith(RobolectricTestRunner.class)
public class LocationTrackingServiceTest {

    @Rule public final StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The shadow of the app's LocationManager, used to flip location switches and feed fixes.
     */
    private final ShadowLocationManager gps = shadowOf(app.getSystemService(LocationManager.class));
    private ActivityController<DashboardActivity> dashboard;
    private ServiceController<LocationTrackingService> service;

    @Before
    public void phoneWithGps() {
        // Every test gets a phone with GPS hardware and location turned on; permission is granted
        // per test, so the second test runs without it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_LOCATION_GPS, true);
        gps.setLocationEnabled(true);
        gps.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
    }

    @After
    public void stopAll() {
        if (dashboard != null) dashboard.pause().stop().destroy();
        if (service != null) service.destroy();
        LiveLocationState.reset();
    }

    @Test
    public void sharesFixesWhileClockedInAndShowsTheLocationOffBlocker() {
        grantLocation();
        StandIn.Caller ana = DashboardActivityTest.signIn(standIn, 101, "1234", "Ana Cruz");
        // Clocks the user in on the server, which is what makes the dashboard start sharing.
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity screen = dashboard.get();

        // Clocked in with no trip: the dashboard starts sharing for the login bus.
        StandIn.waitUntil(() -> shadowOf(app).peekNextStartedService() != null);
        Intent started = shadowOf(app).getNextStartedService();
        // A trip id of 0 means there is no trip; the bus id comes from the login.
        assertEquals(0, started.getIntExtra(LocationTrackingService.EXTRA_TRIP_ID, -1));
        assertEquals(301, started.getIntExtra(LocationTrackingService.EXTRA_BUS_ID, -1));
        // startCommand(0, 1) means no flags and start id 1.
        service = Robolectric.buildService(LocationTrackingService.class, started).create().startCommand(0, 1);

        gps.simulateLocation(fix(14.6500, 121.0300));
        // The card follows LiveLocationState, which the service updates once it has posted the
        // fix.
        StandIn.waitUntil(() -> "GPS: sharing live location".equals(text(screen, R.id.gpsStatusText)));
        assertEquals("LIVE", text(screen, R.id.monitoringStatePill));

        // Location switched off: the card names the blocker and offers the fix.
        gps.setLocationEnabled(false);
        StandIn.waitUntil(() -> "CHECK".equals(text(screen, R.id.monitoringStatePill)));
        assertEquals("GPS: not sharing", text(screen, R.id.gpsStatusText));
        assertTrue(text(screen, R.id.gpsDetailText), text(screen, R.id.gpsDetailText).contains("Location")
                && text(screen, R.id.gpsDetailText).endsWith("Tap to fix"));
    }

    @Test
    public void aServiceStoppedForMissingPermissionLeavesItsReasonOnTheCard() {
        StandIn.Caller ana = DashboardActivityTest.signIn(standIn, 101, "1234", "Ana Cruz");
        ana.data(ana.post("api/attendance/toggle.php", "pin", "1234"));
        // Restarted by the system after the permission was taken away.
        Intent intent = new Intent(app, LocationTrackingService.class).putExtra(LocationTrackingService.EXTRA_BUS_ID, 301);
        // Without location permission the service stops, and it is destroyed before the dashboard
        // exists, so the card can only show the reason the service left behind.
        Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1).destroy();

        dashboard = Robolectric.buildActivity(DashboardActivity.class).setup();
        DashboardActivity screen = dashboard.get();
        // Waits for the clock card first, so the GPS card has been filled in with the attendance
        // state.
        StandIn.waitUntil(() -> text(screen, R.id.clockStatusText).startsWith("Clocked In"));
        assertEquals("Location permission is off. Enable it for this app in Settings.  ›  Tap to fix",
                text(screen, R.id.gpsDetailText));
    }

    /** A fix that comes while the previous one is being posted is sent after it, not dropped. */
    @Test
    public void aFixArrivingDuringAPostIsSentAfterIt() throws Exception {
        grantLocation();
        TestNetwork.online();
        List<String> posted = new CopyOnWriteArrayList<>();
        // A count of 1 means the server holds its first answer until the test counts down.
        CountDownLatch firstReply = new CountDownLatch(1);
        HttpServer server = locationServer(posted, firstReply);
        try {
            Intent intent = new Intent(app, LocationTrackingService.class).putExtra(LocationTrackingService.EXTRA_BUS_ID, 301);
            service = Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1);

            gps.simulateLocation(fix(14.6500, 121.0300));
            // The first POST has reached the server and is now waiting for its answer.
            StandIn.waitUntil(() -> posted.size() == 1);
            // 6 s and about 110 m later, while the first POST still waits for its answer (the service
            // spaces fixes by the wall clock, the GPS shadow by the looper's).
            Thread.sleep(5_100);
            // 5.1 s of wall clock and 6 s of looper time pass, so both clocks treat the next fix
            // as due.
            ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
            // 0.001° of latitude north of the first fix, about 111 m at 111 km per degree.
            gps.simulateLocation(fix(14.6510, 121.0300));
            // Delivers the fix while the first POST is still waiting, so the service has to keep
            // it for later.
            ShadowLooper.idleMainLooper();
            // Releases the first answer; the phase becomes SHARING once the service has handled
            // it.
            firstReply.countDown();
            StandIn.waitUntil(() -> LiveLocationState.snapshot().phase == LiveLocationState.Phase.SHARING);

            // The retry tick, 15 s after the start and before any keep-alive, sends the newer fix.
            ShadowLooper.idleMainLooper(9, TimeUnit.SECONDS);
            StandIn.waitUntil(() -> posted.size() == 2);
            // The form carries the latitude as 14.651, without the trailing zero.
            assertEquals("14.651", posted.get(1));
        } finally {
            server.stop(0);
        }
    }

    /** Past the first 30 s, a fix coarser than 150 m is still held back once a fix has been posted. */
    @Test
    public void aCoarseFixAfterTheFirstPostIsHeldBackPast30Seconds() throws Exception {
        grantLocation();
        TestNetwork.online();
        List<String> posted = new CopyOnWriteArrayList<>();
        // A count of 0 means every answer goes out at once.
        HttpServer server = locationServer(posted, new CountDownLatch(0));
        try {
            Intent intent = new Intent(app, LocationTrackingService.class).putExtra(LocationTrackingService.EXTRA_BUS_ID, 301);
            service = Robolectric.buildService(LocationTrackingService.class, intent).create().startCommand(0, 1);

            gps.simulateLocation(fix(14.6500, 121.0300));
            StandIn.waitUntil(() -> LiveLocationState.snapshot().phase == LiveLocationState.Phase.SHARING);
            // 31 s after the start by the looper's clock, over 5 s after the first POST by the wall clock.
            Thread.sleep(5_100);
            // 31 s of looper time puts the service past its first 30 s.
            ShadowLooper.idleMainLooper(31, TimeUnit.SECONDS);
            Location coarse = fix(14.6510, 121.0300);
            // 200 m is coarser than the 150 m limit.
            coarse.setAccuracy(200f);
            gps.simulateLocation(coarse);
            // Three more seconds pass, then a fine fix 0.002° north of the first one arrives.
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            gps.simulateLocation(fix(14.6520, 121.0300));
            StandIn.waitUntil(() -> posted.size() == 2);
            // The second post carries 14.652, so the coarse 14.651 was never sent.
            assertEquals("14.652", posted.get(1));
        } finally {
            server.stop(0);
        }
    }

    /**
     * A server for the location posts, which the app is pointed at: it records each post's
     * latitude and answers it, the first one only once {@code firstReply} opens.
     */
    private HttpServer locationServer(List<String> posted, CountDownLatch firstReply) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/trips/updateLocation.php", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // Keeps only the lat value: "bus_id=301&lat=14.65&lng=121.03" gives "14.65".
            posted.add(form.replaceAll(".*lat=([^&]*).*", "$1"));
            // Only the first post waits, for at most 10 s, so a latch that is never opened cannot
            // block the handler for good.
            if (posted.size() == 1) {
                try { firstReply.await(10, TimeUnit.SECONDS); } catch (InterruptedException ignored) { }
            }
            byte[] body = "{\"success\":true,\"message\":\"\",\"data\":{\"recorded\":true,\"status\":\"ok\"}}"
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        // A cached pool, so a first request that is held back does not block the posts after it.
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        // Uses commit, so the app's server address is stored before the service sends anything.
        app.getSharedPreferences("bits_conductor_prefs", Context.MODE_PRIVATE).edit()
                .putString("resolved_server_base_url", "http://127.0.0.1:" + server.getAddress().getPort() + "/")
                .commit();
        return server;
    }

    private void grantLocation() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    private static Location fix(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(8f);
        // Stamped with both the wall clock and elapsed realtime, so the fix counts as fresh by
        // either clock.
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return l;
    }
}
