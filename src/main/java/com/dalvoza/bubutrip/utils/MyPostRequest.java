/*
 * Volley builds the form body from getParams() using the charset given by getParamsEncoding().
 * parseNetworkResponse replaces the default charset detection so the body is decoded as UTF-8
 * whatever the response headers say.
 */
package com.dalvoza.bubutrip.utils;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.StringRequest;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

/**
 * 以表單 (application/x-www-form-urlencoded) 送出參數, 回應以 UTF-8 文字交回
 */
public class MyPostRequest extends StringRequest {

    private Map<String, String> mParams;

    public MyPostRequest(int method, String url, Map<String, String> params,
                         Response.Listener<String> listener, Response.ErrorListener errorListener) {
        super(method, url, listener, errorListener);
        // A null map becomes an empty one, so getParams never returns null and the body is simply
        // empty.
        mParams = params != null ? params : new HashMap<String, String>();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return mParams;
    }

    @Override
    protected String getParamsEncoding() {
        return "UTF-8";
    }

    @Override
    protected Response<String> parseNetworkResponse(NetworkResponse response) {
        String parsed;
        try {
            // The Content-Type charset is ignored; Java always supports UTF-8, so the
            // platform-default fallback is not expected to run.
            parsed = new String(response.data, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            parsed = new String(response.data);
        }
        // The cache entry is still derived from the response headers.
        return Response.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
    }
}
