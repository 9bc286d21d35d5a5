/*
 * Shows one blog article fetched by the id passed in the intent. onCreate binds the views first,
 * then reads the id and posts a single request. On a successful reply the handler fills in the
 * title, author name and picture, attaches a share action for the article's canonical URL, loads
 * the article body into the web view and shows the date. The nav receiver runs only between
 * onResume and onPause, and onDestroy cancels a pending request by its tag.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.ImageButton;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.RoundedImageView;
import com.dalvoza.bubutrip.view.ScrollWebView;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.common.ImageUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NewsBlogActivity extends Activity {
	private static final String TAG_NEWS_BLOG = "news_blog";

	private String TAG;
	private String user_id;
	private String id;

	private NavBar navBar;
	private RoundedImageView iv_author;
	private ImageButton btn_share;
	private ScrollWebView webView;
	private TextView tv_title;
	private TextView tv_date;
	private TextView tv_author;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_news_blog);

		// Prepared before getData, whose reply loads the author picture through ImageUtil.
		ImageUtil.initImageLoader(this, R.drawable.bg_gray_dark_circle, R.drawable.bg_gray_dark_circle);

		// connectLayout runs before getData because the response handler writes into the views it
		// binds.
		connectLayout();
		getIntentData();
		getData();
	}

	private void getIntentData() {
		id = getIntent().getStringExtra("id");
	}

	private void getData() {
		String url = "https://www.travel-site.example/blogs/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		// The token field is sent empty; only the article id varies between calls.
		jsonParams.put("bbtoken", "");
		jsonParams.put("id", id);

		MyPostRequest request = new MyPostRequest(Method.POST, url, jsonParams,
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject result = new JSONObject(response);

							// A success value other than 1 leaves the views as laid out. A missing
							// key throws JSONException, so fields set before it keep their new
							// text while later ones, including the web view, stay unset.
							if (result.getInt("success") == 1) {
								JSONObject data = result.getJSONObject("data");
								String content = data.getString("content_url");
								String date = data.getString("blog_date");

							        tv_title.setText(data.getString("name"));
								tv_author.setText(data
										.getString("blogger_name"));
								user_id = data.getString("user_id");
								ImageUtil.asyncLoadImage(
										data.getString("blogger_pic_url"),
										iv_author);

								final String share_url = data
										.getString("canon_url");
								// The share listener is attached only once the canonical URL is
								// known, and it sends that URL as plain text through the system
								// chooser.
								btn_share
										.setOnClickListener(new View.OnClickListener() {
											@Override
											public void onClick(View v) {
												Intent intent = new Intent(
														Intent.ACTION_SEND);
												intent.setType("text/plain");
												intent.putExtra(
														Intent.EXTRA_TEXT,
														share_url);
												intent.putExtra(
														Intent.EXTRA_SUBJECT,
														"BuBuTrip");
												v.getContext().startActivity(
														Intent.createChooser(
																intent, "Share"));
											}
										});

								setWebview(content);
								tv_date.setText("發表日期：" + date);
							}
						} catch (JSONException e) {
							Log.e(TAG, "VolleyError:" + e.getMessage());
						}
					}
				},

				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError e) {
						Log.e(TAG, "VolleyError:" + e.getMessage());
					}
				});

		request.setTag(TAG_NEWS_BLOG);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(
				request);
	}

	/**
	 * A wide viewport with overview mode lays the page out at its own width and zooms out to fit
	 * the screen; the URL is the article's content_url.
	 */
	private void setWebview(String url) {
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		webView.setVerticalScrollBarEnabled(true);

		webView.loadUrl(url);
	}

	private void connectLayout() {
		TAG = this.getClass().getSimpleName();

		TopBar topBar = (TopBar) findViewById(R.id.topbar_news_blog);
		topBar.setTitle("部落客文章");
		navBar = (NavBar) findViewById(R.id.navbar);
		// The highlighted tab comes from the intent's nav extra, defaulting to the news tab.
		navBar.setNavSelected(getIntent().getIntExtra("nav", NavBar.TAB_NEWS));

		btn_share = (ImageButton) findViewById(R.id.imageButton_news_blog_share);
		webView = (ScrollWebView) findViewById(R.id.webView_news_blog);
		tv_title = (TextView) findViewById(R.id.textView_news_blog_info_title);
		tv_date = (TextView) findViewById(R.id.textView_news_blog_info_date);
		tv_author = (TextView) findViewById(R.id.textView_news_blog_author);
		iv_author = (RoundedImageView) findViewById(R.id.imageView_news_blog_author);
	}

	@Override
	public void onBackPressed() {
		// 判斷搜尋框是否開啟
		if(navBar.isSearchViewShow()) {
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// Paired with startReceiver in onResume, so the nav receiver only runs while this screen
		// is in front.
		navBar.stopReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		navBar.startReceiver();
		super.onResume();
	}

	@Override
	protected void onDestroy() {
		// Cancelling by tag keeps a late reply from reaching the views of a destroyed screen.
		ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG_NEWS_BLOG);
		super.onDestroy();
	}
}
