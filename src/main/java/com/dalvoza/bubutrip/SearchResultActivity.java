package com.dalvoza.bubutrip;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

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
import com.dalvoza.bubutrip.view.RoundedImageView;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.common.ImageUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SearchResultActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollView.OnBottomReachedListener {
	private static final String TAG_SEARCH_RESULT = "search_result";
	private static final int REQUEST_DETAIL = 1;

	// NavBar 傳入的搜尋種類
	public static final int TYPE_ATTRACTION = 0;
	public static final int TYPE_MEMBER = 1;

	private String TAG;

	private boolean isUpdating = false;
	private int total_page = 1;
	private int page = 1;
	private String bbtoken = "";

	// 搜尋條件
	private int data_type;
	private ArrayList<String> attraction_type;
	private String attraction_area, attraction_lat, attraction_lng;
	private String member_keyword;

	private NavBar navBar;
	private ObservableScrollView mObservableScrollView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout container;
	private TextView tv_empty;
	private AttractionItem selected_item;
	private Tracker mTracker;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		data_type = intent.getIntExtra("data_type", TYPE_ATTRACTION);
		attraction_type = (ArrayList<String>) intent.getSerializableExtra("data_attraction_type");
		attraction_area = intent.getStringExtra("data_attraction_area");
		attraction_lat = intent.getStringExtra("data_attraction_lat");
		attraction_lng = intent.getStringExtra("data_attraction_lng");
		member_keyword = intent.getStringExtra("data_member_keyword");

		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		if (data_type == TYPE_MEMBER)
			mTracker.setScreenName(getString(R.string.ga_SearchFriend));
		else
			mTracker.setScreenName(getString(R.string.ga_SearchSpot));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_search_result);
		SharedPreferences info = getSharedPreferences("member_info", 0);
		bbtoken = info.getString("member_token", "");

		ImageUtil.initImageLoader(this, R.drawable.bg_gray_dark_circle, R.drawable.bg_gray_dark_circle);

		connectLayout();
		getData(false);
	}

	private void connectLayout() {
		TAG = this.getClass().getSimpleName();

		TopBar topBar = (TopBar) findViewById(R.id.topbar_search_result);
		navBar = (NavBar) findViewById(R.id.navbar);
		if (data_type == TYPE_MEMBER) {
			topBar.setTitle("搜尋會員");
			navBar.setNavSelected(NavBar.TAB_MEMBER);
		} else {
			topBar.setTitle("搜尋景點");
			navBar.setNavSelected(NavBar.TAB_ATTRACTION);
		}

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_search_result);
		swipeRefreshLayout.setOnRefreshListener(this);
		container = (LinearLayout) findViewById(R.id.linearLayout_search_result_container);
		tv_empty = (TextView) findViewById(R.id.textView_search_result_empty);
		tv_empty.setVisibility(View.GONE);
		mObservableScrollView = (ObservableScrollView) findViewById(R.id.scrollView_search_result);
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
					.cancelAll(TAG_SEARCH_RESULT);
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
	 * 取得搜尋結果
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
				tv_empty.setVisibility(View.GONE);
			}

			String url;
			Map<String, String> jsonParams = new HashMap<String, String>();
			jsonParams.put("json", "1");
			jsonParams.put("bbtoken", bbtoken);
			jsonParams.put("p", "" + page);
			if (data_type == TYPE_MEMBER) {
				url = "https://www.appserver.example/users/";
				jsonParams.put("keyword", member_keyword == null ? "" : member_keyword);
			} else {
				url = "https://www.travel-app.example/spots/";
				if (attraction_type != null) {
					for (int i = 0; i < attraction_type.size(); i++) {
						jsonParams.put("type[" + i + "]", attraction_type.get(i));
					}
				}
				if ("-1".equals(attraction_area)) {
					// 鄰近景點
					if (attraction_lat != null && attraction_lng != null) {
						jsonParams.put("lat", attraction_lat);
						jsonParams.put("lng", attraction_lng);
					}
				} else if (attraction_area != null && !attraction_area.equals("")) {
					jsonParams.put("area", attraction_area);
				}
			}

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
											if (data_type == TYPE_MEMBER)
												addMember(data);
											else
												addAttraction(data);
										}
										page++;
									} else {
										if (container.getChildCount() == 0) {
											if (data_type == TYPE_MEMBER)
												tv_empty.setText("查無符合的會員");
											else
												tv_empty.setText("查無符合的景點");
											tv_empty.setVisibility(View.VISIBLE);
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

			request.setTag(TAG_SEARCH_RESULT);
			ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(
					request);
		}
	}

	private void addAttraction(JSONObject data) throws JSONException {
		final AttractionItem item = AttractionActivity.newAttractionItem(
				SearchResultActivity.this, data);
		final String id = item.getItemId();
		final String pic = data.getString("pic");
		item.setCoverClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selected_item = item;
				Intent intent = new Intent(v.getContext(),
						AttractionDetailActivity.class);
				intent.putExtra("attraction_id", id);
				intent.putExtra("attraction_pic", pic);
				startActivityForResult(intent, REQUEST_DETAIL);
			}
		});
		container.addView(item);
	}

	private void addMember(JSONObject data) throws JSONException {
		final String id = data.getString("id");
		final String name = data.getString("name");
		final String pic = data.getString("pic_url");
		final int role = data.getInt("role_no");

		LayoutInflater inflater = getLayoutInflater();
		View v = inflater.inflate(R.layout.item_friend, null);

		RoundedImageView iv_friend = (RoundedImageView) v.findViewById(R.id.imageView_item_friend);
		TextView tv_friend = (TextView) v.findViewById(R.id.textView_item_friend_name);

		ImageUtil.asyncLoadImage(pic, iv_friend);
		tv_friend.setText(name);

		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				getResources().getDimensionPixelSize(R.dimen.item_friend_height));
		v.setLayoutParams(lp);

		v.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent;
				if (role == 0) {
					intent = new Intent(v.getContext(), FriendNormalActivity.class);
				} else {
					intent = new Intent(v.getContext(), FriendBlogActivity.class);
				}
				// 搜尋結果不知道與該會員的關係
				intent.putExtra("relation", 0);
				intent.putExtra("id", id);
				intent.putExtra("name", name);
				intent.putExtra("pic", pic);
				startActivity(intent);
			}
		});

		container.addView(v);
	}
}
