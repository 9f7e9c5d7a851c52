package com.example.bits_conductor.offline;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.example.bits_conductor.BitsConductorApp;
import com.example.bits_conductor.testing.StandIn;
import com.example.bits_conductor.util.TokenStore;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OfflineCacheWarmerTest {

    @Rule
    public final StandIn standIn = new StandIn();

    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void offlineModeOff() {
        OfflineModeManager.setManualOfflineMode(app, false);
    }

    @Test
    public void turningOfflineModeOffRefreshesWhatTheAppUsesOffline() throws Exception {
        StandIn.Caller ana = standIn.conductor(101, "1234", 301, 201);
        TokenStore.save(app, ana.token, 101, "Ana Cruz", "");
        TokenStore.saveRole(app, TokenStore.ROLE_CONDUCTOR);
        OfflineModeManager.setManualOfflineMode(app, true);
        ShadowLooper.idleMainLooper();
        // One process runs many tests: the applications of earlier tests still listen to Offline
        // Mode, and the last warm was less than two minutes ago.
        ReflectionHelpers.<List<OfflineModeManager.Listener>>getStaticField(OfflineModeManager.class, "listeners")
                .removeIf(listener -> listensFor(listener) != null && listensFor(listener) != app);
        ReflectionHelpers.setStaticField(OfflineCacheWarmer.class, "lastWarmAtMs", 0L);
        assertNull(OfflineMetaCache.readTerminals(app));

        // BitsConductorApp warms the offline copies when Offline Mode goes off.
        OfflineModeManager.setManualOfflineMode(app, false);
        StandIn.waitUntil(() -> {
            JSONArray stops = OfflineMetaCache.readRouteStops(app);
            return stops != null && OfflineMetaCache.readFaresForOrigin(app, stops.optString(stops.length() - 1)) != null;
        });
        JSONArray stops = OfflineMetaCache.readRouteStops(app);
        JSONArray terminals = ana.data(ana.get("api/meta/terminals.php")).getJSONArray("terminals");
        assertEquals(terminals.length(), OfflineMetaCache.readTerminals(app).length());
        assertNotNull(OfflineMetaCache.readRouteCoverage(app));
        assertNotNull(OfflineMetaCache.readPassengerTypes(app));
        assertNotNull(OfflineMetaCache.readConductorFares(app));
        for (int i = 0; i < stops.length(); i++) {
            assertNotNull(stops.optString(i), OfflineMetaCache.readFaresForOrigin(app, stops.optString(i)));
        }
    }

    /** The application a BitsConductorApp listener belongs to, or null for other listeners. */
    private static Object listensFor(OfflineModeManager.Listener listener) {
        for (Field field : listener.getClass().getDeclaredFields()) {
            if (field.getType() == BitsConductorApp.class) return ReflectionHelpers.getField(listener, field.getName());
        }
        return null;
    }
}
