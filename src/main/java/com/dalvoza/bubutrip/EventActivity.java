package com.dalvoza.bubutrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.SslErrorHelper;
import com.dalvoza.bubutrip.view.TopBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class EventActivity extends Activity {

    private String TAG;
    private Tracker mTracker;
    private WebView webView;

    /**
     * Holds the member token from preferences, or an empty string when none is stored.
     */
    private String bbtoken = "";
    private String id = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TAG = getClass().getSimpleName();
        mTracker = ((MyApplication)getApplication()).getDefaultTracker();

        setContentView(R.layout.activity_event);

        SharedPreferences memberPreferences = getSharedPreferences("member_info", MODE_PRIVATE);
        bbtoken = memberPreferences.getString("member_token", "");

        // connectLayout must run before getIntentData, because getIntentData uses webView.
        connectLayout();
        getIntentData();
    }

    private void getIntentData() {
        id = getIntent().getStringExtra("id");
        String params = getIntent().getStringExtra("params");
        try {
            // The token is URL-encoded and sent as the form body. The intent's params are appended
            // to the query unchanged, followed by format=app.
            String postData = "bbtoken=" + URLEncoder.encode(bbtoken, "UTF-8");
            webView.postUrl("https://www.travel-portal.example/events/regform/?" + params + "&format=app", postData.getBytes());
        } catch (UnsupportedEncodingException e) {
            Log.e(TAG, "UnsupportedEncodingException:" + e.getMessage());
        }

    }

    @SuppressLint("SetJavaScriptEnabled")
    private void connectLayout() {
        TopBar topBar = (TopBar)findViewById(R.id.topbar_event);
        topBar.setTitle("活動報名");

        webView = (WebView) findViewById(R.id.webView_event);
        // Cache and history are cleared, so each opening loads the form fresh and back navigation
        // does not reach earlier pages.
        webView.clearCache(true);
        webView.clearHistory();
        WebSettings settings = webView.getSettings();
        settings.setUseWideViewPort(true);
        settings.setLoadWithOverviewMode(true);
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                boolean handled = false;

                if (MyApplication.isDebug)
                    Log.e(TAG, "url:" + url);

                if (url != null) {
                    if (url.startsWith("bubutrip://")) {

                        String msg = "報名失敗，請稍後重新報名";
                        String[] parts = url.split("\\?");
                        String success = parts.length > 1 ? parts[1].split("=")[1] : "";
                        AlertDialog.Builder builder = new AlertDialog.Builder(EventActivity.this);

                        builder.setTitle("活動報名").setCancelable(false);

                        // Only "1" counts as success. The success button leaves through
                        // onBackPressed, while the failure button keeps the form open so the user
                        // can retry.
                        if (success.equals("1")) {
                            msg = "已報名成功!";
                            builder.setMessage(msg).setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                    onBackPressed();
                                }
                            });
                        } else {
                            builder.setMessage(msg).setPositiveButton("確認", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    dialog.dismiss();
                                }
                            });
                        }

                        AlertDialog alert = builder.create();
                        alert.show();

                        // An analytics event is sent for every result URL, whether it reports
                        // success or failure, and it is labelled with the event id.
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory(getString(R.string.ga_EventReg))
                                        .setAction(getString(R.string.ga_BtnSubmit))
                                        .setLabel(id)
                                        .build()
                        );

                        handled = true;
                    }
                }

                return handled;
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The SSL error, together with its handler, is passed to SslErrorHelper, which
                // shows a dialog for it.
                new SslErrorHelper(EventActivity.this, view, handler, error).showSslErrorDialog();
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
                new AlertDialog.Builder(view.getContext()).setTitle("BuBuTrip").setMessage(message)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                result.confirm();
                            }
                        }).setCancelable(false).create().show();

                return true;
            }
        });
    }
}
