/*
 * Shared Robolectric setup for the tests. A JUnit rule starts SampleSite on a free port and routes
 * the JVM's HTTP through it as a proxy. web() stores a fixed position and brings WebActivity up to
 * resumed. The other helpers reach through the WebView's shadow to call the page bridge, to ask
 * the WebViewClient about a link and to read the last loaded URL. waitFor pumps the main looper
 * until a condition holds.
 */
package com.beltefen.beltefen;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.webkit.WebView;

import com.beltefen.beltefen.activities.WebActivity;
import com.beltefen.beltefen.utils.memory.MBResources;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import site.SampleSite;

/** What the tests share: the site stand-in, the map screen and the page's side of the bridge. */
final class Harness {

    /** Runs the site stand-in and points the app's HTTP at it through the JVM's proxy setting. */
    static class Site extends ExternalResource {
        SampleSite server;

        @Override
        protected void before() throws Exception {
            // Port 0 lets the system choose a free port, which getPort reads back.
            server = new SampleSite(0);
            // These properties are global to the JVM, so the app's HTTP connections, whatever host
            // they name, go to the local server.
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
        }

        @Override
        protected void after() {
            server.stop();
        }
    }

    static ActivityController<WebActivity> web() {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(40.25);
        location.setLongitude(-3.5);
        // Stored before setup because setup runs create through resume in one go.
        MBResources.getInstance().setLocation(location);
        return Robolectric.buildActivity(WebActivity.class).setup();
    }

    static WebView webView(WebActivity web) {
        return (WebView) web.findViewById(R.id.webView);
    }

    /** The page calls Mobile.<call>() on the object WebActivity registers. */
    static void page(WebActivity web, String call) throws ReflectiveOperationException {
        Object mobile = shadowOf(webView(web)).getJavascriptInterface("Mobile");
        // getMethod finds only public methods. setAccessible still lets a public method of a
        // non-public class be invoked.
        Method method = mobile.getClass().getMethod(call);
        method.setAccessible(true);
        method.invoke(mobile);
    }

    static boolean link(WebActivity web, String url) {
        return shadowOf(webView(web)).getWebViewClient().shouldOverrideUrlLoading(webView(web), url);
    }

    static String lastUrl(WebActivity web) {
        // Idling first runs work already queued on the main looper, so a load posted there is
        // counted.
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(webView(web)).getLastLoadedUrl();
    }

    /** Runs the main looper until done holds, for answers that come from other threads. */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 1000 rounds of about 10 ms, roughly ten seconds, before the assert below fails.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }
}
