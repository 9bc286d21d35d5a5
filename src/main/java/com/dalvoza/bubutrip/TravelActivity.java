package com.dalvoza.bubutrip;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.AttractionItem;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.ObservableScrollView;
import com.dalvoza.bubutrip.view.TopBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollView.OnBottomReachedListener {
	private static final String TAG_TRAVEL = "travel";
	private static final int REQUEST_DETAIL = 1;

	private String TAG;

	private boolean isUpdating = false;
	private int total_page = 1;
	private int page = 1;
	private String bbtoken = "";

	private NavBar navBar;
	private ObservableScrollView mObservableScrollView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout container;
	// 點選進入詳細頁的項目，返回時更新熱度與按鈕狀態
	private AttractionItem selected_item;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName(getString(R.string.ga_TourList));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_travel);
		SharedPreferences info = getSharedPreferences("member_info", 0);
		bbtoken = info.getString("member_token", "");

		connectLayout();
		getData(false);
	}

	private void connectLayout() {
		TAG = this.getClass().getSimpleName();

		TopBar topBar = (TopBar) findViewById(R.id.topbar_travel);
		topBar.setTitle("找行程");
		topBar.setBackButtonVisibility(View.GONE);
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_TRAVEL);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_travel);
		swipeRefreshLayout.setOnRefreshListener(this);
		container = (LinearLayout) findViewById(R.id.linearLayout_travel_container);
		mObservableScrollView = (ObservableScrollView) findViewById(R.id.scrollView_travel);
		mObservableScrollView.setOnBottomReachedListener(this);
	}

	@Override
	protected void onPause() {
		navBar.stopReceiver();
		super.onPause();
	}

	@Override
	protected void onStop() {
		if (ApiHelper.getInstance(getApplicationContext()) != null) {
			ApiHelper.getInstance(getApplicationContext()).getRequestQueue()
					.cancelAll(TAG_TRAVEL);
			isUpdating = false;
			if (swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(false);
		}
		super.onStop();
	}

	@Override
	protected void onResume() {
		navBar.startReceiver();
		super.onResume();
	}

	@Override
	public void onRefresh() {
		getData(true);
	}

	@Override
	public void onBottomReached() {
		if (page <= total_page) {
			getData(false);
		}
	}

	@Override
	public void onBackPressed() {
		// 判斷搜尋框是否開啟
		if (navBar.isSearchViewShow()) {
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == REQUEST_DETAIL && resultCode == RESULT_OK
				&& data != null && selected_item != null) {
			selected_item.setFire(data.getIntExtra("fire", 0));
			selected_item.setGoodChecked(data.getBooleanExtra("good", false));
			selected_item.setHeartChecked(data.getBooleanExtra("heart", false));
		}
	}

	/**
	 * 取得資料
	 *
	 * @param isClean
	 *            是否清空資料
	 */
	private void getData(boolean isClean) {
		if (!isUpdating) {
			if (!swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(true);
			isUpdating = true;
			if (isClean) {
				total_page = 1;
				page = 1;
				container.removeAllViews();
			}

			String url = "https://www.travel-app.example/trips/";
			Map<String, String> jsonParams = new HashMap<String, String>();
			jsonParams.put("json", "1");
			jsonParams.put("bbtoken", bbtoken);
			jsonParams.put("p", "" + page);

			MyPostRequest request = new MyPostRequest(Method.POST, url,
					jsonParams, new Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject result = new JSONObject(response);

								total_page = result.getInt("total_pages");

								if (result.getInt("success") == 1) {
									JSONArray items = result.getJSONArray("data");

									if (items.length() > 0) {
										for (int i = 0; i < items.length(); i++) {
											JSONObject data = items.getJSONObject(i);
											final AttractionItem item = AttractionActivity.newAttractionItem(
													TravelActivity.this,
													data,
													AttractionItem.Type.TRAVEL);
											final String id = item.getItemId();
											final String pic = data.getString("pic");
											final int fire = Integer.valueOf(data.getString("count_likes"))
													+ Integer.valueOf(data.getString("count_favs"));
											item.setCoverClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													selected_item = item;
													Intent intent = new Intent(
															v.getContext(),
															TravelDetailActivity.class);
													intent.putExtra("title", item.getTitle());
													intent.putExtra("travel_id", id);
													intent.putExtra("travel_pic", pic);
													intent.putExtra("travel_fire", fire);
													startActivityForResult(intent, REQUEST_DETAIL);
												}
											});
											container.addView(item);
										}
										page++;
									} else {
										if (container.getChildCount() == 0) {
											// add empty view
											container.addView(AttractionActivity.newEmptyView(
													TravelActivity.this, "無行程資料"));
										}
									}
								}
							} catch (JSONException e) {
								Log.e(TAG, "VolleyError:" + e.getMessage());
							}
							isUpdating = false;
							if (swipeRefreshLayout.isRefreshing())
								swipeRefreshLayout.setRefreshing(false);
						}
					},

					new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError e) {
							Log.e(TAG, "VolleyError:" + e.getMessage());
							isUpdating = false;
							if (swipeRefreshLayout.isRefreshing())
								swipeRefreshLayout.setRefreshing(false);
						}
					});

			request.setTag(TAG_TRAVEL);
			ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(
					request);
		}
	}
}
