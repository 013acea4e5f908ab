/*
 * A Volley JSON request that copies every Set-Cookie header of the response into the WebView's
 * CookieManager, keyed by the request URL, before the body is parsed. Pages loaded later, and
 * uploads that read that store, then carry the session the answer opened.
 */
package com.beltefen.beltefen.utils.net;

import android.webkit.CookieManager;

import com.android.volley.Header;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.JsonObjectRequest;

import org.json.JSONObject;

public class MBJsonObjectRequest extends JsonObjectRequest {

    public MBJsonObjectRequest(int method, String url, JSONObject jsonRequest,
                               Response.Listener<JSONObject> listener, Response.ErrorListener errorListener) {
        super(method, url, jsonRequest, listener, errorListener);
    }

    @Override
    protected Response<JSONObject> parseNetworkResponse(NetworkResponse response) {
        // Keep the site's session cookies for the WebView and the picture upload
        if (response.allHeaders != null) {
            // allHeaders keeps repeated headers as separate entries, so each of several Set-Cookie
            // lines is stored. The name test ignores case.
            for (Header header : response.allHeaders) {
                if (header.getName().equalsIgnoreCase("Set-Cookie")) {
                    CookieManager.getInstance().setCookie(getUrl(), header.getValue());
                }
            }
        }

        return super.parseNetworkResponse(response);
    }
}
