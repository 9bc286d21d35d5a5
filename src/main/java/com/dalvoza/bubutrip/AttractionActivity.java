/*
 * Shows a paged list fetched by POST from a server, appending each page's rows to a LinearLayout
 * and asking for the next page when the scroll view reaches its bottom. Pull-to-refresh clears the
 * list and starts again from page one. Subclasses change the screen name, title, tab, back button,
 * endpoint, filters, empty message and row building through the protected hooks that onCreate and
 * getData call. The isUpdating flag stops getData from queuing a second request while one is
 * pending. Each request is tagged with the class's simple name so that onStop can cancel it.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.Gravity;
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
import com.dalvoza.bubutrip.view.TopBar;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 找景點: 伺服器的景點列表，可分頁、下拉更新; TravelActivity 與 SearchResultActivity 以相同畫面列出行程與搜尋結果
 */
public class AttractionActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollView.OnBottomReachedListener {
	/**
	 * Request code for the detail screen; onActivityResult only applies results that carry it.
	 */
	protected static final int REQUEST_DETAIL = 1;

	/**
	 * Set in connectLayout to the runtime class's simple name, so each subclass logs and tags its
	 * requests under its own name.
	 */
	private String TAG;

	private boolean isUpdating = false;
	/**
	 * page is the next page to request, starting at 1 and advanced only after a non-empty page.
	 * total_page is overwritten from each response's total_pages.
	 */
	private int total_page = 1;
	private int page = 1;
	/**
	 * Member token read in onCreate; it is an empty string when the preference is missing.
	 */
	private String bbtoken = "";

	private NavBar navBar;
	private ObservableScrollView mObservableScrollView;
	private SwipeRefreshLayout swipeRefreshLayout;
	protected LinearLayout container;
	// 點選進入詳細頁的項目，返回時更新熱度與按鈕狀態
	protected AttractionItem selected_item;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName(getString(screenName()));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_attraction);
		SharedPreferences info = getSharedPreferences("member_info", MODE_PRIVATE);
		bbtoken = info.getString("member_token", "");

		// connectLayout must run before getData, because getData uses the refresh layout and
		// container that connectLayout looks up.
		connectLayout();
		getData(false);
	}

	private void connectLayout() {
		TAG = this.getClass().getSimpleName();

		TopBar topBar = (TopBar) findViewById(R.id.topbar_attraction);
		topBar.setTitle(title());
		topBar.setBackButtonVisibility(backButtonVisibility());
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(tab());

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_attraction);
		swipeRefreshLayout.setOnRefreshListener(this);
		container = (LinearLayout) findViewById(R.id.linearLayout_attraction_container);
		mObservableScrollView = (ObservableScrollView) findViewById(R.id.scrollView_attraction);
		mObservableScrollView.setOnBottomReachedListener(this);
	}

	@Override
	protected void onPause() {
		navBar.stopReceiver();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Cancelling by TAG drops the pending request without calling its listeners. isUpdating is
		// therefore reset here; otherwise getData would refuse every later fetch.
		if (ApiHelper.getInstance(getApplicationContext()) != null) {
			ApiHelper.getInstance(getApplicationContext()).getRequestQueue()
					.cancelAll(TAG);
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
		// More pages load while page has not passed total_page. For example, with total_pages 3,
		// pages 1, 2 and 3 load, then page becomes 4 and reaching the bottom no longer fetches.
		if (page <= total_page) {
			getData(false);
		}
	}

	@Override
	public void onBackPressed() {
		// 判斷搜尋框是否開啟
		if (navBar.isSearchViewShow()) {
			// Back first closes the NavBar search view, and only a second press leaves the screen.
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Copies the fire count and the like and favourite states from the detail screen onto the
		// row that was opened. A missing extra gives 0 or unchecked.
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
		// A call made while a request is pending does nothing, so a refresh during a page load is
		// dropped, not queued.
		if (!isUpdating) {
			if (!swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(true);
			isUpdating = true;
			// A refresh resets to page 1 and removes every row before sending, so the list stays
			// empty until the response arrives.
			if (isClean) {
				total_page = 1;
				page = 1;
				container.removeAllViews();
			}

			Map<String, String> jsonParams = new HashMap<String, String>();
			jsonParams.put("json", "1");
			jsonParams.put("bbtoken", bbtoken);
			// The page number goes in p, and putFilters then adds the subclass's search
			// conditions.
			jsonParams.put("p", "" + page);
			putFilters(jsonParams);

			MyPostRequest request = new MyPostRequest(Method.POST, url(),
					jsonParams, new Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject result = new JSONObject(response);

								// total_pages is read before success is checked. A response
								// without it throws JSONException, and no rows are added.
								total_page = result.getInt("total_pages");

								if (result.getInt("success") == 1) {
									JSONArray items = result.getJSONArray("data");

									if (items.length() > 0) {
										for (int i = 0; i < items.length(); i++) {
											addItem(items.getJSONObject(i));
										}
										// page advances only after a non-empty page, so an empty
										// page is asked for again at the next bottom reach.
										page++;
									} else {
										// The empty view is added only while the list has no rows,
										// so an empty later page leaves the earlier rows in place.
										if (container.getChildCount() == 0) {
											// add empty view
											container.addView(newEmptyView(
													AttractionActivity.this, emptyMessage()));
										}
									}
								}
							} catch (JSONException e) {
								Log.e(TAG, "VolleyError:" + e.getMessage());
							}
							// Reached after both a parsed response and a JSON failure, so the busy
							// flag and the spinner are always cleared.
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

			request.setTag(TAG);
			ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(
					request);
		}
	}

	/** GA 畫面名稱 */
	protected int screenName() {
		return R.string.ga_SpotList;
	}

	protected String title() {
		return "找景點";
	}

	/** NavBar 選取的分頁 */
	protected int tab() {
		return NavBar.TAB_ATTRACTION;
	}

	/** NavBar 分頁的列表沒有返回鍵 */
	protected int backButtonVisibility() {
		return View.GONE;
	}

	protected String url() {
		return "https://www.travel-app.example/spots/";
	}

	/** 列表的篩選條件 */
	protected void putFilters(Map<String, String> jsonParams) {
	}

	protected String emptyMessage() {
		return "無景點資料";
	}

	/**
	 * 加入一個景點，點選封面進入景點詳細頁
	 */
	protected void addItem(JSONObject data) throws JSONException {
		final AttractionItem item = newAttractionItem(this, data,
				AttractionItem.Type.ATTRACTION);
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

	/**
	 * 由伺服器的景點或行程資料建立列表項目
	 */
	static AttractionItem newAttractionItem(Activity activity, JSONObject data,
			AttractionItem.Type type) throws JSONException {
		String id = data.getString("id");
		String name = data.getString("name");
		String pic = data.getString("pic");
		// Both counts arrive as strings. A non-numeric value throws NumberFormatException, which
		// is not a JSONException.
		int count_likes = Integer.valueOf(data.getString("count_likes"));
		int count_favs = Integer.valueOf(data.getString("count_favs"));

		String tags = "";
		// Tags are joined with dots, so ["beach","trail"] becomes beach.trail. A missing or empty
		// array shows 無.
		JSONArray tags_array = data.optJSONArray("tags");
		if (tags_array != null && tags_array.length() > 0) {
			for (int i = 0; i < tags_array.length(); i++) {
				if (i == tags_array.length() - 1)
					tags += tags_array.getString(i);
				else
					tags += tags_array.getString(i) + ".";
			}
		} else {
			tags = "無";
		}

		AttractionItem item = new AttractionItem(activity);
		item.setType(type);
		item.setItemId(id);
		item.setTitle(name);
		item.setTag(tags);
		// Fire is likes plus favourites; for example, 12 likes and 3 favourites give 15.
		item.setFire(count_likes + count_favs);
		item.setGoodChecked(isChecked(data, "is_liked"));
		item.setHeartChecked(isChecked(data, "is_fav"));
		item.setShareLink(data.optString("canon_url"));
		item.setCover(pic);
		return item;
	}

	/** is_liked / is_fav 為 0/1 (或 true/false) */
	private static boolean isChecked(JSONObject data, String key) {
		// A missing key counts as "0", and any value other than "1" or "true" leaves the button
		// unchecked.
		String value = data.optString(key, "0");
		return value.equals("1") || value.equals("true");
	}

	static TextView newEmptyView(Activity activity, String msg) {
		TextView tv_empty = new TextView(activity);
		tv_empty.setText(msg);
		// The padding is a dimension resource converted to pixels and applied on all four sides.
		int padding = activity.getResources().getDimensionPixelSize(
				R.dimen.unit_20dp);
		tv_empty.setPadding(padding, padding, padding, padding);
		tv_empty.setTextColor(activity.getResources().getColor(R.color.gray_light));
		tv_empty.setGravity(Gravity.CENTER);
		tv_empty.setLayoutParams(new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.WRAP_CONTENT));
		return tv_empty;
	}
}
