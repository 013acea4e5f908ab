/*
 * Hosts the site's map inside a WebView and bridges it to native features: back navigation,
 * Facebook login and logout, and camera uploads. Page script calls the JavaScriptHandler, exposed
 * as "Mobile", to record which screen is showing in _screen and to start a photo capture;
 * onBackPressed reads _screen to call the page's own close functions instead of leaving. A
 * captured photo goes from onActivityResult through JPEG compression to sendImage, which posts it
 * on a background thread and hands the resulting URL back to the page. uploadPictureFinished is
 * the common exit of every capture path, dismissing the progress dialog and telling the page to
 * cancel unless _successUpload was set.
 */
package com.beltefen.beltefen.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.beltefen.beltefen.R;
import com.beltefen.beltefen.utils.memory.MBResources;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class WebActivity extends AppCompatActivity {

    // File the camera writes the captured photo to
    private File mCurrentPhotoPath;

    /**
     * Request code that ties onActivityResult back to the capture started in upload_image.
     */
    static final int REQUEST_IMAGE_CAPTURE = 1;

    /**
     * Screens the page reports through the bridge; every value except map makes back close that
     * screen in the page rather than leave the activity.
     */
    enum ScreenType {
        map,
        near_me,
        new_alert,
        show_alert,
    }

    /**
     * Starts at map because the activity first loads the map page.
     */
    private ScreenType _screen = ScreenType.map;

    private WebView _webView;

    private ProgressDialog _progress;

    /**
     * Upload worker, kept so uploadPictureFinished can interrupt it while it is still running.
     */
    private Thread _pictureThread;

    /**
     * Set when the login activity is launched, so onResume reloads the page and picks up the new
     * session.
     */
    private boolean _needsReload;

    /**
     * Cleared at the start of each capture and set only once the server returns an image URL;
     * while false, uploadPictureFinished tells the page the upload was cancelled.
     */
    private boolean _successUpload;

    private class MyWebChromeClient extends WebChromeClient {
    }

    /**
     * Its methods are invoked from page script under the name "Mobile", on a thread other than the
     * UI thread.
     */
    private class JavaScriptHandler {

        @JavascriptInterface
        public void map_screen() {
            _screen = ScreenType.map;
        }

        @JavascriptInterface
        public void new_alert_screen() {
            _screen = ScreenType.new_alert;
        }

        @JavascriptInterface
        public void show_alert_screen() {
            _screen = ScreenType.show_alert;
        }

        @JavascriptInterface
        public void near_screen() {
            _screen = ScreenType.near_me;
        }

        @JavascriptInterface
        public void upload_image() {
            // Reset first so a failure anywhere below reports a cancel to the page.
            _successUpload = false;

            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

            if (takePictureIntent != null) {
                // With no camera app to handle the intent the page is told at once that the upload
                // was cancelled.
                if (takePictureIntent.resolveActivity(getPackageManager()) == null) {
                    uploadPictureFinished();
                } else if (takePictureIntent != null) {
                    // Create the File where the photo should go
                    try {
                        // Sets mCurrentPhotoPath, or leaves it null when the directory cannot be
                        // made, which the check below catches.
                        createImageFile();
                    } catch (IOException ex) {
                        uploadPictureFinished();
                        return;
                    }
                    // Continue only if the File was successfully created
                    if (mCurrentPhotoPath != null) {
                        // The camera writes the full-size photo to this file, which
                        // onActivityResult later decodes.
                        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
                                Uri.fromFile(mCurrentPhotoPath));
                        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
                    } else {
                        uploadPictureFinished();
                    }
                } else {
                    uploadPictureFinished();
                }
            } else {
                uploadPictureFinished();
            }
        }
    }

    private class MyWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean is_internal = true;
            // The site's login page is replaced by the native Facebook flow; returning true keeps
            // the WebView from loading it.
            if (url.startsWith("http://www.sample-site.example/user/login")) {
                Intent loginIntent = new Intent(WebActivity.this, LoginActivity.class);
                startActivity(loginIntent);
                _needsReload = true;

            } else if (url.startsWith("http://www.sample-site.example/user/logout")) {
                // Ends both the Facebook session and the site's cookie session before reloading,
                // so the page comes back signed out.
                AccessToken accesToken = AccessToken.getCurrentAccessToken();

                if (accesToken != null) {
                    LoginManager.getInstance().logOut();
                }

                CookieManager.getInstance().removeAllCookie();

                _webView.reload();
            } else {
                // Any other URL gets the default behaviour and loads in the WebView.
                is_internal = super.shouldOverrideUrlLoading(view, url);
            }

            return is_internal;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web);

        getSupportActionBar().hide();

        _webView = (WebView) findViewById(R.id.webView);

        WebSettings webSettings = _webView.getSettings();
        _webView.setWebViewClient(new MyWebViewClient());

        // The bridge below is reachable only with JavaScript on, and the page also relies on DOM
        // storage.
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowFileAccess(true);

        // Registered before loadUrl so the page can call Mobile from its first script.
        _webView.addJavascriptInterface(new JavaScriptHandler(), "Mobile");

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            WebView.setWebContentsDebuggingEnabled(true);
        }

        _webView.setWebChromeClient(new MyWebChromeClient());
        // Passes the location held by MBResources as the lat and lng query parameters so the map
        // opens at that point.
        _webView.loadUrl("http://www.sample-site.example/map?mobile=1&lat=" + MBResources.getInstance().getLocation().getLatitude() + "&lng=" + MBResources.getInstance().getLocation().getLongitude());
        _needsReload = false;
    }

    @Override
    public void onBackPressed() {
        // A showing progress dialog means a picture is being decoded or uploaded, so back aborts
        // that instead of navigating.
        if (_progress != null && _progress.isShowing()) {
            // We pressed back while loading the picture,
            // finish this
            uploadPictureFinished();

        } else if (_screen == ScreenType.near_me) {
            // _screen is reset to map before the page closes its panel, so a second back press
            // leaves the activity unless the page reports another screen meanwhile.
            _screen = ScreenType.map;
            // loadUrl is posted to the WebView so it runs on the UI thread.
            _webView.post(new Runnable() {
                public void run() {
                    _webView.loadUrl("javascript:switch_map_near()");
                }
            });
        } else if (_screen == ScreenType.new_alert) {
            _screen = ScreenType.map;
            _webView.post(new Runnable() {
                public void run() {
                    _webView.loadUrl("javascript:hide_new_alert()");
                }
            });
        } else if (_screen == ScreenType.show_alert) {
            _screen = ScreenType.map;
            _webView.post(new Runnable() {
                public void run() {
                    _webView.loadUrl("javascript:hide_details()");
                }
            });
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Streams until read returns -1; a read of 0 bytes just loops again, and both streams are left
     * open for the caller.
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize)
            throws IOException {
        try {
            byte[] buf = new byte[bufferSize];
            int len;
            while ((len = in.read(buf)) >= 0) {
                out.write(buf, 0, len);
            }
        } catch (IOException e) {
            throw e;
        }
    }

    private void sendImage(final byte[] image) {
        // Network I/O runs off the UI thread; the thread is stored so uploadPictureFinished can
        // interrupt it.
        _pictureThread = new Thread() {
            @Override
            public void run() {

                OkHttpClient client = new OkHttpClient();

                try {

                    URL url = new URL("http://www.sample-site.example/picture/");

                    // Sends the picture as a multipart form field named img with a JPEG content
                    // type.
                    RequestBody requestBody = new MultipartBody.Builder()
                            .setType(MultipartBody.FORM)
                            .addFormDataPart("img", "test.jpg",
                                RequestBody.create(MediaType.parse("image/jpeg"), image))
                            .build();

                    // Copies the WebView's cookies for the site so the upload runs in the same
                    // signed-in session as the page; no cookie yields an empty header.
                    String cookie = CookieManager.getInstance().getCookie("http://www.sample-site.example/");
                    Request request = new Request.Builder()
                            .url(url)
                            .addHeader("Cookie", cookie != null ? cookie : "")
                            .post(requestBody)
                            .build();

                    Response response = client.newCall(request).execute();



                    // A failed HTTP status only closes the response; the finally block then
                    // reports the cancel to the page.
                    if (response.isSuccessful()) {
                        final String value = response.body().string();

                        try {
                            JSONObject json = new JSONObject(value);

                            // Success needs status OK and a url field; any other answer counts as
                            // a failed upload.
                            if (json.has("status") && json.getString("status").equals("OK") && json.has("url")) {
                                final String image_url = json.getString("url");

                                // Set before the finally block runs uploadPictureFinished, which
                                // then skips the cancel call.
                                _successUpload = true;

                                // Complete the upload in the web side with the image_url return value
                                _webView.post(new Runnable() {
                                    public void run() {
                                        // JSONObject.quote turns the URL into a quoted, escaped
                                        // script string literal.
                                        _webView.loadUrl("javascript:mobile_image_result(" + JSONObject.quote(image_url) + ")");
                                    }
                                });

                            } else {
                                uploadPictureFinished();
                            }
                        } catch (JSONException ex) {
                            ex.printStackTrace();
                        }
                    } else {
                        response.close();
                    }

                } catch (MalformedURLException ex) {
                    ex.printStackTrace();
                } catch (IOException ex) {
                    ex.printStackTrace();
                } finally {
                    // Runs on every outcome, including success, to dismiss the progress dialog.
                    uploadPictureFinished();
                }
            }
        };
        _pictureThread.start();
    }

    private void uploadPictureFinished() {
        if (_pictureThread != null && _pictureThread.isAlive()) {
            _pictureThread.interrupt();
        }

        if (_progress != null && _progress.isShowing()) {
            _progress.dismiss();
        }

        // The page cancels its pending upload only when no URL was delivered.
        if (!_successUpload) {
            _webView.post(new Runnable() {
                public void run() {
                    _webView.loadUrl("javascript:mobile_image_cancel()");
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed capture with this request code still reaches uploadPictureFinished
        // below, so the page is not left waiting.
        if (requestCode == REQUEST_IMAGE_CAPTURE && resultCode == RESULT_OK) {

            _progress = ProgressDialog.show(WebActivity.this, getString(R.string.picture_progress_title), getString(R.string.picture_progress_message));

            // Decodes the file the camera wrote; null means the file is missing or not a readable
            // image.
            Bitmap imageBitmap = BitmapFactory.decodeFile(mCurrentPhotoPath.getAbsolutePath());

            if (imageBitmap == null) {
                uploadPictureFinished();

            } else {
                ByteArrayOutputStream os = new ByteArrayOutputStream();

                // Compresses at JPEG quality 80 so the upload is smaller than the raw pixels.
                if (imageBitmap.compress(Bitmap.CompressFormat.JPEG, 80, os)) {
                    sendImage(os.toByteArray());

                } else {
                    //no compression
                    int size = imageBitmap.getRowBytes() * imageBitmap.getHeight();

                    // Falls back to raw pixel bytes, sized as row bytes times height: a 100 by 50
                    // ARGB_8888 bitmap has 400 row bytes, giving 20000 bytes.
                    ByteBuffer byteBuffer = ByteBuffer.allocate(size);
                    imageBitmap.copyPixelsToBuffer(byteBuffer);
                    sendImage(byteBuffer.array());
                }
            }
        } else if (requestCode == REQUEST_IMAGE_CAPTURE) {
            uploadPictureFinished();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads after returning from LoginActivity so the page reflects the new login, then
        // clears the flag so later resumes do not reload.
        if (_needsReload) {
            _webView.reload();
            _needsReload = false;
        }
    }

    private File createImageFile() throws IOException {
        // Cleared first so a failed directory creation leaves it null for upload_image to detect.
        mCurrentPhotoPath = null;

        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "MyCameraApp");
        // mkdirs runs only when the directory is missing; if it fails no file is created and null
        // is returned.
        if (! mediaStorageDir.exists() && ! mediaStorageDir.mkdirs()){
            Log.d("MyCameraApp", "failed to create directory");
        } else {

            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // createTempFile adds a generated part to the timestamp prefix, so two captures in the
            // same second still get different files.
            File image = File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", mediaStorageDir);

            mCurrentPhotoPath = image;
        }

        return mCurrentPhotoPath;
    }
}
