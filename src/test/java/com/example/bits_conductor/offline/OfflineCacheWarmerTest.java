/*
 * Checks that turning manual Offline Mode off fills every offline copy the app keeps: terminals,
 * route stops, fares per origin, route coverage, passenger types and conductor fares. The test
 * signs in a conductor and turns Offline Mode on. It clears the warmer's throttle timestamp and
 * confirms the cache starts empty. It then turns Offline Mode off and polls until the fares for
 * the last cached stop appear. Finally it compares the cached terminal count with the server's own
 * list and requires fares for every stop.
 */
package com.example.bits_conductor.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.util.TokenStore;

import org.json.JSONArray;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheWarmerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void turningOfflineModeOffRefreshesWhatTheAppUsesOffline() throws Exception {
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        TokenStore.save(app, ana.token, 101, "Ana Cruz", "");
        TokenStore.saveRole(app, TokenStore.ROLE_CONDUCTOR);
        OfflineModeManager.setManualOfflineMode(app, true);
        // Runs anything posted by turning Offline Mode on, so that work cannot land after the
        // reset and empty-cache check below.
        ShadowLooper.idleMainLooper();
        // An earlier test in this process may have warmed less than two minutes ago.
        ReflectionHelpers.setStaticField(OfflineCacheWarmer.class, "lastWarmAtMs", 0L);
        // Precondition: no terminals are cached, so a non-null list later can only come from the
        // warm triggered by switching Offline Mode off.
        assertNull(OfflineMetaCache.readTerminals(app));

        // BitsConductorApp warms the offline copies when Offline Mode goes off.
        OfflineModeManager.setManualOfflineMode(app, false);
        // The test treats fares for the final stop as the sign that warming has finished, since
        // fares are read one origin at a time.
        StandIn.waitUntil(() -> {
            JSONArray stops = OfflineMetaCache.readRouteStops(app);
            return stops != null && OfflineMetaCache.readFaresForOrigin(app, stops.optString(stops.length() - 1)) != null;
        });
        JSONArray stops = OfflineMetaCache.readRouteStops(app);
        // The expected count is read from the server through the same caller, so the test does not
        // depend on how many terminals exist.
        JSONArray terminals = ana.data(ana.get("api/meta/terminals.php")).getJSONArray("terminals");
        assertEquals(terminals.length(), OfflineMetaCache.readTerminals(app).length());
        assertNotNull(OfflineMetaCache.readRouteCoverage(app));
        assertNotNull(OfflineMetaCache.readPassengerTypes(app));
        assertNotNull(OfflineMetaCache.readConductorFares(app));
        for (int i = 0; i < stops.length(); i++) {
            // The stop name is the failure message, so a failing run names the origin with no
            // cached fares.
            assertNotNull(stops.optString(i), OfflineMetaCache.readFaresForOrigin(app, stops.optString(i)));
        }
    }
}
