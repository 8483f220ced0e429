/*
 * Checks that the Statistics singleton forwards events to FlurryAgent and screen names to its
 * Google Analytics tracker, and drops both when no network is active. Each test gets a fresh
 * singleton and an empty Flurry event list, and calls init with both keys before logging.
 */
package com.melnerel.statisticslib;

import android.content.Context;
import android.net.ConnectivityManager;

import com.flurry.android.FlurryAgent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.HashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        // Clears the private static instance through reflection, so getInstance builds a new
        // object and no keys or tracker carry over from an earlier test.
        Field f = Statistics.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
        FlurryAgent.clearLoggedEvents();
        ctx = RuntimeEnvironment.getApplication();
    }

    @Test
    public void eventsReachFlurryAndGoogleAnalyticsWhileOnline() {
        IStatistics stats = Statistics.getInstance();
        stats.init("flurry-key", "UA-1-1", ctx);
        stats.open(ctx);
        assertEquals("flurry-key", FlurryAgent.getSessionApiKey());

        stats.log("opened");
        stats.log("bought", "item", "3");
        HashMap<String, String> params = new HashMap<>();
        params.put("a", "1");
        stats.log("map", params);
        stats.logScreenName("Catalogue");

        // Three events, not four: logScreenName adds no Flurry event. The second event keeps its
        // parameter pair.
        assertEquals(3, FlurryAgent.getLoggedEvents().size());
        assertEquals("3", FlurryAgent.getLoggedEvents().get(1).parameters.get("item"));
        assertEquals("Catalogue", stats.getGATracker().get("&cd"));
        stats.close(ctx);
    }

    @Test
    public void eventsAreDroppedWhileOffline() {
        IStatistics stats = Statistics.getInstance();
        // The active network info is cleared before init, so the logs below must reach neither
        // Flurry nor the tracker.
        shadowOf((ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        stats.init("flurry-key", "UA-1-1", ctx);
        stats.log("opened");
        stats.log("bought", "item", "3");
        stats.logScreenName("Offline");
        assertTrue(FlurryAgent.getLoggedEvents().isEmpty());
        assertTrue(!"Offline".equals(stats.getGATracker().get("&cd")));
    }
}
