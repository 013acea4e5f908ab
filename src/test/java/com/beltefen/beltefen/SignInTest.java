/*
 * Tests sign-in. It covers the Facebook button's request and permissions, and the site session
 * opened by a good token. It covers the error popup with no token left after a refused token, an
 * unreachable site, a cancel or a failure. It covers the shortcut when a token is already current,
 * and the login and logout links the WebView hands to the app.
 */
package com.beltefen.beltefen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.webkit.CookieManager;

import com.beltefen.beltefen.activities.LoginActivity;
import com.beltefen.beltefen.activities.WebActivity;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {
    private static final String SITE = "http://www.sample-site.example/";

    @Rule
    public final Harness.Site site = new Harness.Site();

    @Before
    public void signedOut() {
        // The current token is static and outlives a test, so each test starts signed out.
        LoginManager.getInstance().logOut();
    }

    /** Clicks the Facebook button and answers as the sign-in screen would. */
    private static LoginActivity signIn(int resultCode, String token) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_button).performClick();
        // The click only starts the sign-in screen for a result. The test takes that intent and
        // answers it itself.
        Intent screen = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(Arrays.asList("email", "user_birthday", "user_location", "public_profile"),
                screen.getStringArrayListExtra(CallbackManager.EXTRA_PERMISSIONS));
        shadowOf(login).receiveResult(screen, resultCode, new Intent().putExtra(CallbackManager.EXTRA_TOKEN, token));
        return login;
    }

    private static void assertErrorPopup() throws InterruptedException {
        // The popup can follow a network answer from another thread, so the looper is pumped until
        // an AlertDialog appears.
        Harness.waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(AccessToken.getCurrentAccessToken());
    }

    @Test
    public void signInConnectsTheSiteSession() throws Exception {
        LoginActivity login = signIn(Activity.RESULT_OK, "facebook-token");
        Harness.waitFor(login::isFinishing);
        // The cookie came from the server's Set-Cookie on the sign-in answer.
        assertTrue(CookieManager.getInstance().getCookie(SITE).startsWith("session="));
    }

    @Test
    public void refusedTokenLogsOutWithTheErrorPopup() throws Exception {
        // An empty token passes the SDK side, but the server needs at least one character between
        // the quotes, so it answers with the unknown-token code.
        signIn(Activity.RESULT_OK, "");
        assertErrorPopup();
    }

    @Test
    public void unreachableSiteLogsOutWithTheErrorPopup() throws Exception {
        // With the server stopped the request fails outright, so the failure path is tested rather
        // than an answer code.
        site.server.stop();
        signIn(Activity.RESULT_OK, "facebook-token");
        assertErrorPopup();
    }

    @Test
    public void cancelledOrFailedSignInShowsTheErrorPopup() throws Exception {
        // RESULT_CANCELED takes the cancel path. RESULT_FIRST_USER is neither OK nor cancelled, so
        // it takes the error path.
        signIn(Activity.RESULT_CANCELED, null);
        assertErrorPopup();
        // Cleared so that the second check cannot pass on the first popup.
        ShadowDialog.reset();
        signIn(Activity.RESULT_FIRST_USER, null);
        assertErrorPopup();
    }

    @Test
    public void currentTokenSignsInAtOnce() throws Exception {
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-token"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Harness.waitFor(login::isFinishing);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void loginLinkOpensSignInAndReloadsOnReturn() {
        ActivityController<WebActivity> web = Harness.web();
        assertTrue(Harness.link(web.get(), SITE + "user/login"));
        assertEquals(LoginActivity.class.getName(),
                shadowOf(web.get()).getNextStartedActivity().getComponent().getClassName());
        // The reload happens when the map screen comes back to the front, once per return.
        web.pause().stop().restart().start().resume();
        assertEquals(1, shadowOf(Harness.webView(web.get())).getReloadInvocations());
    }

    @Test
    public void logoutLinkSignsOutClearsCookiesAndReloads() {
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-token"));
        CookieManager.getInstance().setCookie(SITE, "session=1");
        WebActivity web = Harness.web().get();
        assertTrue(Harness.link(web, SITE + "user/logout"));
        assertNull(AccessToken.getCurrentAccessToken());
        assertFalse(CookieManager.getInstance().hasCookies());
        assertEquals(1, shadowOf(Harness.webView(web)).getReloadInvocations());
    }
}
