/*
 * Tests launch and the map screen. The launcher opens SplashActivity, and a GPS fix leads to the
 * map URL with its coordinates. Back closes each overlay through a page function before it leaves
 * the map. Other site links stay in the WebView, and WebActivity.copy copies a stream whole.
 */
package com.beltefen.beltefen;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.beltefen.beltefen.activities.SplashActivity;
import com.beltefen.beltefen.activities.WebActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class StartAndMapTest {

    @Test
    public void startTakesTheLocationAndOpensTheMap() {
        Context context = RuntimeEnvironment.getApplication();
        // The launch intent comes from the manifest, which proves SplashActivity is the entry
        // screen.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();

        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(48.5);
        location.setLongitude(2.25);
        // The simulated fix reaches the registered listener when the main looper idles.
        shadowOf((LocationManager) splash.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(splash.isFinishing());
        Intent map = shadowOf(splash).getNextStartedActivity();
        WebActivity web = Robolectric.buildActivity(WebActivity.class, map).setup().get();
        // 48.5 and 2.25 appear unchanged as the lat and lng query values, after mobile=1.
        assertEquals("http://www.sample-site.example/map?mobile=1&lat=48.5&lng=2.25", Harness.lastUrl(web));
    }

    @Test
    public void backLeavesEachScreenThenTheMap() throws Exception {
        WebActivity web = Harness.web().get();
        // Each pair is the screen the page reports and the script that back must run to close it.
        String[][] screens = {
                {"near_screen", "switch_map_near()"},
                {"new_alert_screen", "hide_new_alert()"},
                {"show_alert_screen", "hide_details()"}};
        for (String[] screen : screens) {
            Harness.page(web, screen[0]);
            web.onBackPressed();
            assertEquals("javascript:" + screen[1], Harness.lastUrl(web));
            assertFalse(web.isFinishing());
        }

        Harness.page(web, "near_screen");
        // After map_screen the map itself is current, so back finishes the activity.
        Harness.page(web, "map_screen");
        web.onBackPressed();
        assertTrue(web.isFinishing());
    }

    @Test
    public void otherLinksLoadInTheWebView() {
        WebActivity web = Harness.web().get();
        // false lets the WebView load the link itself, and no activity is started.
        assertFalse(Harness.link(web, "http://www.sample-site.example/alert/12"));
        assertNull(shadowOf(web).getNextStartedActivity());
    }

    @Test
    public void copyCopiesAStream() throws Exception {
        byte[] data = new byte[5000];
        new Random(7).nextBytes(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The fixed seed gives the same 5000 bytes on every run. 5000 is not a multiple of 64 (78
        // × 64 = 4992), leaving a short tail of 8 bytes.
        WebActivity.copy(new ByteArrayInputStream(data), out, 64);
        assertArrayEquals(data, out.toByteArray());
    }
}
