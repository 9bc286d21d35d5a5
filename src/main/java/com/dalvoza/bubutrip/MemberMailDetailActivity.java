package com.dalvoza.bubutrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.ScrollWebView;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.InboxApi;
import com.ss.sspushsdk.InboxData;
import com.ss.sspushsdk.common.ImageUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MemberMailDetailActivity extends Activity {
	private static final String TAG_MEMBER_MAIL_DETAIL = "member_mail_detail";
	private String TAG;
	private NavBar navBar;
	private ImageButton btn_delete;
	private Button btn_link;
	private TextView tv_title;
	private TextView tv_content;
	private ImageView iv_content;
	private ScrollWebView webView;
	private SharedPreferences preferences;
	private InboxApi mInboxApi;
	private InboxData mInboxData;

	/**
	 * Set once in onCreate from the intent; -1 means no id was passed.
	 */
	private long msg_id;
	/**
	 * True from the moment an event request is queued until its success or error listener runs, so
	 * further "newevent" links are ignored meanwhile.
	 */
	private boolean isConnecting;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_member_mail_detail);
		preferences = getSharedPreferences("member_info", Context.MODE_PRIVATE);
		isConnecting = false;
		mInboxData = new InboxData(this);
		mInboxApi = new InboxApi(this);
		msg_id = getIntent().getLongExtra(MemberMailActivity.MESSAGE_ID, -1);
		// Without an id, the layout is never connected, so navBar and the views stay null; only
		// the error dialog is shown.
		if (msg_id == -1)
			showErrorDialog();
		else {
			connectLayout();
			setListener();
			getData();
		}
	}

	private void getData() {

		try {
			// API method
			// Mark as read then send back to the server
			mInboxApi.processReadStatus(msg_id);
			// Mark as title read then send back to the server
			mInboxApi.processReadTitleStatus(msg_id);
			// Notice the ID being passed
			Cursor mMessageCursor = mInboxData.getMessage(msg_id);

			// Any failure from here down, such as a missing message or column, falls into the
			// catch block and shows the error dialog instead.
			String mTitle = mMessageCursor.getString(mMessageCursor.getColumnIndex("Title"));
			String mImageUrl = mMessageCursor.getString(mMessageCursor.getColumnIndex("ImageUrl"));
			final String mLinkUrl = mMessageCursor.getString(mMessageCursor.getColumnIndex("ExternalUrl"));
			final String mLinkTitle = mMessageCursor.getString(mMessageCursor.getColumnIndex("ExternalTitle"));
			String mWebUrl = mMessageCursor.getString(mMessageCursor.getColumnIndex("WebUrl"));
			String mContent = mMessageCursor.getString(mMessageCursor.getColumnIndex("Content"));
			mMessageCursor.close();

			// Each section appears only when its field is non-null and non-empty; views for absent
			// fields keep their layout visibility.
			if (mTitle != null && !mTitle.equals("")) {
				tv_title.setText(mTitle);
			}
			if (mContent != null && !mContent.equals("")) {
				tv_content.setVisibility(View.VISIBLE);
				tv_content.setText(mContent);
			}
			if (mImageUrl != null && !mImageUrl.equals("")) {
				iv_content.setVisibility(View.VISIBLE);
				ImageUtil.asyncLoadImage(mImageUrl, iv_content);
			}
			if (mWebUrl != null && !mWebUrl.equals("")) {
				webView.setVisibility(View.VISIBLE);
				webView.loadUrl(mWebUrl);
			}
			if (mLinkUrl != null && !mLinkUrl.equals("")) {
				btn_link.setVisibility(View.VISIBLE);
				// The button's label comes from ExternalTitle, but it is shown only when
				// ExternalUrl is set; a null title gives an empty label.
				btn_link.setText(mLinkTitle);
				btn_link.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Uri webpage = Uri.parse(mLinkUrl);
						Intent myIntent = new Intent(Intent.ACTION_VIEW, webpage);
						// The link opens in whatever app handles ACTION_VIEW for that URI, not in
						// the embedded WebView.
						startActivity(myIntent);
					}
				});
			}
		} catch (Exception e) {
			// Message could not be loaded
			Log.e(TAG, "get data error:" + e.getMessage());
			showErrorDialog();
		}

	}

	private void setListener() {
		btn_delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDeleteDialog();
			}
		});
	}

	private void showErrorDialog() {
		// Not cancelable, so the only way out is the button, which tries to close the screen.
		new AlertDialog.Builder(this).setTitle("收件匣").setMessage("發生錯誤，無法取得訊息內容").setCancelable(false).setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				onBackPressed();
			}
		}).create().show();
	}

	private void showDeleteDialog() {
		new AlertDialog.Builder(this).setTitle("收件匣").setMessage("確定刪除?").setPositiveButton("確定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// API method
				mInboxData.removeMessage(msg_id);
				// Tell the API the sad news
				mInboxApi.processDeletedStatus(msg_id);
				// After the local removal and the delete report, this leaves the screen unless the
				// nav bar's search view is open. In that case this press only hides the search
				// view.
				onBackPressed();
			}
		}).setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).create().show();
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void connectLayout() {
		TAG = this.getClass().getSimpleName();
		TopBar topBar = (TopBar) findViewById(R.id.topbar_member_mail_detail);
		topBar.setTitle("收件匣");
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);
		btn_delete = (ImageButton) findViewById(R.id.imageButton_member_mail_detail_delete);
		btn_link = (Button) findViewById(R.id.button_member_mail_detail_link);
		tv_title = (TextView) findViewById(R.id.textView_member_mail_detail_title);
		tv_content = (TextView) findViewById(R.id.textView_member_mail_detail_content);
		iv_content = (ImageView) findViewById(R.id.imageView_member_mail_detail);
		webView = (ScrollWebView) findViewById(R.id.webView_member_mail_detail);

		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setBuiltInZoomControls(true);
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.e(TAG, "url:" + url);
				boolean result = false;
				if (url != null && url.startsWith("bubutrip://")) {
					// A second "newevent" tap while a request is in flight is still consumed but
					// does nothing.
					if (url.contains("newevent") && !isConnecting)
						startGetScore();
					result = true;
				}
				return result;
			}

			private void startGetScore() {
				isConnecting = true;
				String url = "https://www.events-portal.example/event/server_api/serviceapi.php?model=AppApi";
				Map<String, String> jsonParams = new HashMap<String, String>();
				// Empty strings are sent, after encoding, if the member's id or mail was never
				// stored.
				String member_id = preferences.getString("member_id", "");
				String member_mail = preferences.getString("member_mail", "");
				String udid = ApiHelper.getInstance(MemberMailDetailActivity.this).getUDID();
				try {
					JSONObject eventObject = new JSONObject();
					eventObject.put("user_id", ApiHelper.encodeDES(member_id));
					eventObject.put("user_email", ApiHelper.encodeDES(member_mail));
					eventObject.put("device_id", ApiHelper.encodeDES(udid));
					// The three encoded values are sent as one JSON string under the single form
					// field "event". If encoding throws, the map stays empty and the request is
					// still sent.
					jsonParams.put("event", eventObject.toString());
				} catch (Exception e) {
				}
				Log.e(TAG, "url:" + url);
				Log.e(TAG, "params:" + jsonParams.keySet().toString());
				MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						isConnecting = false;
						if (response != null) {
							Log.e(TAG, "result:" + response);
							try {
								JSONObject jsonObject = new JSONObject(response);
								// On status 0, the "msg" field is treated as a URL and loaded into
								// the WebView. The "alert" toast is shown for any status, and a
								// missing "alert" throws, which is caught below after any page
								// load has already started.
								if (jsonObject.has("status") && jsonObject.getInt("status") == 0) {
									String msg = jsonObject.getString("msg");
									webView.loadUrl(msg);
								}
								Toast.makeText(MemberMailDetailActivity.this, jsonObject.getString("alert"), Toast.LENGTH_LONG).show();
							} catch (JSONException e) {
								Log.e(TAG, "JSONException:" + e.getMessage());
							}
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Clearing the flag on error as well as on success lets the user tap the
						// link again.
						isConnecting = false;
						Log.e(TAG, "VolleyError:" + error.getMessage());
					}
				});
				// The tag marks this screen's requests in the shared queue so they can be found or
				// cancelled by tag.
				request.setTag(TAG_MEMBER_MAIL_DETAIL);
				ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
			}
		});

	}

	@Override
	public void onBackPressed() {
		// navBar is not connected when the screen was opened without a message id
		if (navBar != null && navBar.isSearchViewShow())
			navBar.setSearchViewVisibility(View.GONE);
		else
			super.onBackPressed();
	}
}
