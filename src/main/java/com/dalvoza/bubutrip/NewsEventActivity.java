package com.dalvoza.bubutrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.utils.SslErrorHelper;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.common.ImageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class NewsEventActivity extends Activity {
    /**
     * Tag put on the events request in the shared Volley queue, so that request can be picked out
     * by tag.
     */
    private static final String TAG_NEWS_EVENT = "news_event";
    /**
     * Assigned in connectLayout from the class's simple name, so it stays null until connectLayout
     * has run.
     */
    private String TAG;

    /**
     * An empty string means no member is logged in; getData then loads the content page with a
     * plain GET instead of a POST carrying the token.
     */
    private String bbtoken = "";
    /**
     * Event id from the launching intent; it is sent to the server, used as the analytics label
     * and passed on to EventActivity.
     */
    private String id;

    private NavBar navBar;
    private WebView webView;
    private ImageButton btn_share;

    private Tracker mTracker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mTracker = ((MyApplication) getApplication()).getDefaultTracker();

        setContentView(R.layout.activity_news_event);

        Intent intent = getIntent();
        id  = intent.getStringExtra("id");

        ImageUtil.initImageLoader(this, R.drawable.bg_gray_dark_circle, R.drawable.bg_gray_dark_circle);

        SharedPreferences preferences = getSharedPreferences("member_info", MODE_PRIVATE);
        // Defaults to empty when no member token was saved, which getData treats as a guest.
        bbtoken = preferences.getString("member_token", "");

        // CookieManager is a process-wide singleton, so this turns off cookies for every WebView
        // in the app, not just this one; the member token reaches the page through the POST body
        // in getData.
        CookieManager.getInstance().setAcceptCookie(false);

        // connectLayout must run before getData, because the response handler uses TAG, btn_share
        // and webView, which connectLayout assigns.
        connectLayout();
        getData();
    }

    private void getData() {
        String url = "https://www.travel-app.example/events/";
        Map<String, String> jsonParams = new HashMap<>();
        jsonParams.put("json", "1");
        jsonParams.put(  "bbtoken", this.bbtoken);
        jsonParams.put( "id", this.id);

        // The reply body is parsed as JSON and acted on only when success is 1; any other value
        // does nothing and shows no message.
        MyPostRequest myPostRequest = new MyPostRequest(Request.Method.POST, url, jsonParams,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject jsonObject = new JSONObject(response);

                            if (jsonObject.getInt("success") == 1) {
                                JSONObject data = jsonObject.getJSONObject("data");
                                final String share_url = data.getString("src_url");

                                // The share listener is attached only after a successful reply, so
                                // tapping share before then has no effect.
                                btn_share.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        mTracker.send(new HitBuilders.EventBuilder()
                                                .setCategory(NewsEventActivity.this.getString(R.string.ga_EventDetail))
                                                .setAction(NewsEventActivity.this.getString(R.string.ga_BtnShare))
                                                .setLabel(NewsEventActivity.this.id)
                                                .build());

                                        // ACTION_SEND with type text/plain lets the chooser list
                                        // any app that accepts plain text; the source link goes in
                                        // EXTRA_TEXT.
                                        Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                                        shareIntent.setType("text/plain");
                                        shareIntent.putExtra(Intent.EXTRA_TEXT, share_url);
                                        shareIntent.putExtra(Intent.EXTRA_SUBJECT, "BuBuTrip");
                                        v.getContext().startActivity(Intent.createChooser(shareIntent, "Share"));
                                    }
                                });

                                if (bbtoken.equals("")) {
                                    webView.loadUrl(data.getString("content_url"));
                                } else {
                                    // The token is URL-encoded so characters such as & or = cannot
                                    // break the form body; postUrl sends these bytes as an
                                    // x-www-form-urlencoded POST.
                                    String postData = "bbtoken=" + URLEncoder.encode(bbtoken, "UTF-8");

                                    webView.postUrl(data.getString("content_url"), postData.getBytes());
                                }
                            }
                        } catch (JSONException | UnsupportedEncodingException e) {
                            Log.e(TAG, "VolleyError:" + e.getMessage());
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                Log.e(TAG, "VolleyError:" + volleyError.getMessage());
            }
        });
        myPostRequest.setTag(TAG_NEWS_EVENT);
        ApiHelper.getInstance(this.getApplicationContext()).addToRequestQueue(myPostRequest);
    }

	private void connectLayout() {
        TAG = getClass().getSimpleName();

        TopBar topBar = (TopBar) findViewById(R.id.topbar_news_event);
        topBar.setTitle("EVENTS");

        navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_NEWS);

        btn_share = (ImageButton) findViewById(R.id.imageButton_news_event_share);

		webView = (WebView) findViewById(R.id.webView_news_event);
        // Passing true also clears the disk cache, so the page is fetched afresh rather than
        // served from earlier files.
        webView.clearCache(true);
        webView.clearHistory();

        webView.setScrollContainer(true);

        WebSettings webSettings = webView.getSettings();
        // Wide viewport together with overview mode scales pages laid out for wide screens down to
        // the screen width.
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean returnValue = false;

                if (MyApplication.isDebug)
                    Log.e(TAG, "url:" + url);

                if (url != null && url.startsWith("bubutrip://")) {
                    Intent intent = new Intent(view.getContext(), EventActivity.class);
                    String[] parts = url.split("\\?");
                    String params = parts.length > 1 ? parts[1] : "";
                    intent.putExtra("params", params);
                    intent.putExtra("id", id);
                    view.getContext().startActivity(intent);

                    mTracker.send(new HitBuilders.EventBuilder()
                            .setCategory(NewsEventActivity.this.getString(R.string.ga_EventDetail))
                            .setAction(NewsEventActivity.this.getString(R.string.ga_BtnStartReg))
                            .setLabel(NewsEventActivity.this.id)
                            .build());

                    returnValue = true;
                }

                return returnValue;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                SslErrorHelper sslErrorHelper = new SslErrorHelper(NewsEventActivity.this, view, handler, error);
                sslErrorHelper.showSslErrorDialog();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext())
                        .setTitle("BuBuTrip")
                        .setMessage(message)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        result.confirm();
                                    }
                                })
                        .setCancelable(false)
                        .create()
                        .show();

                return true;
            }
        });
	}

    @Override
    public void onBackPressed() {
        // Back first closes an open nav bar search view, and leaves the screen only when none is
        // shown.
        if (navBar.isSearchViewShow()) {
            navBar.setSearchViewVisibility(View.GONE);
        } else {
            super.onBackPressed();
        }
    }

    //
    // ~ Activity method.
    //
    @Override
    protected void onPause() {
        // Pairs with startReceiver in onResume, so the nav bar receiver runs only while the
        // activity is in the foreground.
        navBar.stopReceiver();

        super.onPause();
    }

    @Override
    protected void onResume() {
        navBar.startReceiver();

        super.onResume();
    }
}
