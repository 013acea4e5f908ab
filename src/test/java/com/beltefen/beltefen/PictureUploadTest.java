/*
 * Tests the picture flow end to end. The page calls upload_image, the app starts the camera with
 * an output URI, the result comes back and the photo is uploaded with the session cookie. The app
 * then answers the page with a javascript: URL. takePicture registers a media provider and a
 * camera activity, writes a small JPEG at the requested path and delivers the result. It then
 * waits for either mobile_image_result or mobile_image_cancel.
 */
package com.beltefen.beltefen;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.webkit.CookieManager;

import com.beltefen.beltefen.activities.LoginActivity;
import com.beltefen.beltefen.activities.WebActivity;
import com.facebook.AccessToken;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

@RunWith(RobolectricTestRunner.class)
public class PictureUploadTest {
    /**
     * The page receives this whenever no picture comes of the request, as the tests below show.
     */
    private static final String CANCEL = "javascript:mobile_image_cancel()";

    @Rule
    public final Harness.Site site = new Harness.Site();

    /** The phone's media provider as far as the camera hand-over asks it: the photo keeps its file URI. */
    public static class MediaProvider extends ContentProvider {
        @Override
        public Bundle call(String method, String path, Bundle extras) {
            Bundle scanned = new Bundle();
            scanned.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(path)));
            return scanned;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            return null;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** The page asks for a picture, a camera app takes one and the app uploads it. */
    private static String takePicture() throws Exception {
        return takePicture(Harness.web().get(), Activity.RESULT_OK);
    }

    private static String takePicture(WebActivity web, int result) throws Exception {
        // Registered under MediaStore.AUTHORITY, so calls on the media authority reach
        // MediaProvider.
        Robolectric.setupContentProvider(MediaProvider.class, MediaStore.AUTHORITY);
        ShadowPackageManager packages = shadowOf(web.getPackageManager());
        ComponentName camera = new ComponentName("com.example.camera", "com.example.camera.Camera");
        // Without an activity that matches ACTION_IMAGE_CAPTURE in the default category, there is
        // no camera, as in noCameraCancelsTheUpload.
        packages.addActivityIfNotPresent(camera);
        IntentFilter filter = new IntentFilter(MediaStore.ACTION_IMAGE_CAPTURE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        packages.addIntentFilterForActivity(camera, filter);

        Harness.page(web, "upload_image");
        Intent capture = shadowOf(web).getNextStartedActivityForResult().intent;
        Uri photo = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Here the test does the camera's work: a 64 by 48 RGB image with all-zero pixels is
        // encoded as JPEG at that path.
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", new File(photo.getPath()));
        // The result carries null data, so the photo can only be found through the EXTRA_OUTPUT
        // file.
        shadowOf(web).receiveResult(capture, result, null);

        // The upload finishes on another thread, so the looper is pumped until the page gets one
        // of the two answers.
        Harness.waitFor(() -> Harness.lastUrl(web).startsWith("javascript:mobile_image_"));
        return Harness.lastUrl(web);
    }

    @Test
    public void pictureIsUploadedAndHandedToThePage() throws Exception {
        // With a current token, LoginActivity signs in at once, which gives the cookie store the
        // session the upload sends.
        AccessToken.setCurrentAccessToken(new AccessToken("facebook-token"));
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Harness.waitFor(login::isFinishing);

        // The URL reaches the page as a quoted string with each slash written as \/. The name is
        // 1.jpg because names count up from the pictures kept so far.
        assertEquals("javascript:mobile_image_result(\"http:\\/\\/www.sample-site.example\\/pictures\\/1.jpg\")",
                takePicture());
        byte[] kept = site.server.pictures.get("1.jpg");
        // Bytes are signed, so each one is masked first. 0xFF gives 255, which is shifted to
        // 0xFF00, and OR 0xD8 gives 0xFFD8. This checks that the first two bytes came through
        // unchanged.
        assertEquals(0xFFD8, (kept[0] & 0xFF) << 8 | kept[1] & 0xFF);
    }

    @Test
    public void uploadWithoutASignedInSessionIsCancelled() throws Exception {
        // The server never issued this session, so it answers KO and the page gets the cancel.
        CookieManager.getInstance().setCookie("http://www.sample-site.example/", "session=stale");
        assertEquals(CANCEL, takePicture());
    }

    @Test
    public void uploadWithNoCookieIsCancelledWithoutACrash() throws Exception {
        List<Throwable> crashes = new ArrayList<>();
        // Exceptions on the upload thread reach the default handler, not the test, so they are
        // collected here.
        Thread.setDefaultUncaughtExceptionHandler((thread, crash) -> crashes.add(crash));
        WebActivity web = Harness.web().get();
        assertEquals(CANCEL, takePicture(web, Activity.RESULT_OK));
        // Joining waits for the thread to end, so a crash after the cancel is still recorded.
        ReflectionHelpers.<Thread>getField(web, "_pictureThread").join();
        Thread.setDefaultUncaughtExceptionHandler(null);
        assertEquals(new ArrayList<>(), crashes);
    }

    @Test
    public void cameraCancelledCancelsTheUpload() throws Exception {
        assertEquals(CANCEL, takePicture(Harness.web().get(), Activity.RESULT_CANCELED));
    }

    @Test
    public void noCameraCancelsTheUpload() throws Exception {
        WebActivity web = Harness.web().get();
        Harness.page(web, "upload_image");
        assertEquals(CANCEL, Harness.lastUrl(web));
    }
}
