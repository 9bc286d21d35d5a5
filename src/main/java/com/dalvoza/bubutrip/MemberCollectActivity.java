/*
 * Shows the member's saved spots or saved trips as a paged list of swipeable rows, with two tabs,
 * an area filter and a header bar that hides and returns as the list scrolls. getData posts the
 * tab, filter, page number and stored token through Volley, then builds one SwipeItem per entry
 * and appends it to the container. Tabs, filters and pull-to-refresh restart at page one, and
 * reaching the bottom fetches the next page. Deleting a row hides it and sends an unfavourite
 * request. onScrollChanged and ScrollSettleHandler share mState and mMinRawY to place the header
 * bar.
 */
package com.dalvoza.bubutrip;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewTreeObserver;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.ObservableScrollView;
import com.dalvoza.bubutrip.view.ObservableScrollView.Callbacks;
import com.dalvoza.bubutrip.view.ObservableScrollView.OnBottomReachedListener;
import com.dalvoza.bubutrip.view.RoundedImageView;
import com.dalvoza.bubutrip.view.SwipeItem;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.common.ImageUtil;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberCollectActivity extends Activity implements
		OnRefreshListener, OnClickListener, Callbacks,
		OnBottomReachedListener {

	/**
	 * Every list load carries this tag so that cancelAll can drop the load in flight on restart or
	 * stop.
	 */
	private static final String TAG_MEMBER_COLLECT = "member_collect";
	/**
	 * Unfavourite requests use their own tag, so cancelling list loads in getData or onStop never
	 * drops a pending removal.
	 */
	private static final String TAG_REMOVE_HEART = "member_collect_remove_heart";

	private String TAG;
	private NavBar navBar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private Button btn_attraction;
	private Button btn_travel;
	private ImageButton btn_filter;
	private TextView tv_filter0, tv_filter1, tv_filter2, tv_filter3, tv_filter4,
			tv_filter5, tv_filter6, tv_filter7;

	private LinearLayout container_filter;
	private RelativeLayout parent_filter;
	/**
	 * page is the next 1-based page to request and total_page is the count from the last response;
	 * onBottomReached compares the two.
	 */
	int total_page = 1;
	int page = 1;

	private enum Tab {
		ATTRACTION, TRAVEL
	}

	private Tab current_tab;
	/**
	 * 0 means no area filter and sends no "a[0]" parameter; 1 to 7 match tv_filter1 to tv_filter7
	 * and are sent as "a[0]".
	 */
	private int current_filter;

	private LinearLayout container;
	private ObservableScrollView mObservableScrollView;

	private RelativeLayout mQuickReturnView;
	private View mPlaceholderView;

	/**
	 * Set on each global layout: the header's height is read from the placeholder, and the deepest
	 * scroll is the content range minus the visible height.
	 */
	private int mQuickReturnHeight;
	private int mMaxScrollY;

	/**
	 * Set while a list load is running, so extra bottom-reached events can't start a second
	 * request for the same page.
	 */
	boolean isUpdating = false;

	/**
	 * Read from preferences in onCreate; while empty, list requests leave out the "bbtoken"
	 * parameter.
	 */
	private String bbtoken = "";

	private Tracker mTracker;
	/**
	 * Each row is given the full screen width, plus this 5dp padding on every side.
	 */
	int screenWidth;
	int padding;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName(this.getString(R.string.ga_MyCollectionList));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// The layout must be inflated before connectLayout looks up views, and connectLayout must
		// set current_tab before getData switches on it.
		setContentView(R.layout.activity_member_collect);
		SharedPreferences pref = getSharedPreferences("member_info",
				MODE_PRIVATE);
		bbtoken = pref.getString("member_token", "");
		ImageUtil.initImageLoader(this, R.drawable.bg_gray_dark_corner,
				R.drawable.bg_gray_dark_corner);
		
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		screenWidth = dm.widthPixels;
		padding = getResources().getDimensionPixelSize(R.dimen.unit_5dp);
		
		connectLayout();
		setListener();
		// The first load is not a clean one: nothing is in flight yet, and page and total_page
		// already start at 1.
		getData(false);
		tv_filter0.setSelected(true);
		current_filter = 0;
	}

	private void getData(boolean isClean) {
		// With isClean, isUpdating is cleared after the cancel, so the guard below always passes
		// and the page counters are reset.
		if (isClean) {
			// a tab, filter or pull starts over: the load in flight is dropped
			ApiHelper.getInstance(getApplicationContext()).getRequestQueue()
					.cancelAll(TAG_MEMBER_COLLECT);
			isUpdating = false;
		}
		if (!isUpdating) {
			// A pull-to-refresh already shows the spinner; every other caller turns it on here,
			// and both callbacks turn it off again.
			if (!swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(true);
			}
			isUpdating = true;
			if (isClean) {
				total_page = 1;
				page = 1;
				container.removeAllViews();
			}
			String url = "";
			Map<String, String> jsonParams = new HashMap<String, String>();
			MyPostRequest re;
			// Both branches send the same parameters; they differ only in endpoint, row layout,
			// detail screen and which fields are read from each entry.
			switch (current_tab) {
			case ATTRACTION:
				url = "https://www.travel-app.example/favs/spots/";
				jsonParams.put("json", "1");
				jsonParams.put("user", "");
				if (current_filter > 0) {
					jsonParams.put("a[0]", current_filter + "");
				}
				jsonParams.put("sort", "");
				jsonParams.put("p", page + "");
				if (!bbtoken.equals("")) {
					jsonParams.put("bbtoken", bbtoken);
				}
				re = new MyPostRequest(Method.POST, url, jsonParams,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								try {
									JSONObject obj = new JSONObject(response);
									// total_pages is read before success is checked, so a response
									// that reports failure still updates the page limit; a missing
									// key throws and ends up in the catch.
									total_page = obj.getInt("total_pages");
									int success = obj.getInt("success");
									if (success == 1) {
										JSONArray ary = obj.getJSONArray("data");
										if (ary.length() > 0) {
											SwipeItem item;
											TextView tv_title, tv_hot, tv_city;
											RoundedImageView iv_cover;
											View v;
											LinearLayout.LayoutParams params;

											// area_list is indexed by each entry's area_no to name
											// its area.
											String[] citys = getResources()
													.getStringArray(
															R.array.area_list);
											LayoutInflater inflater = getLayoutInflater();
											for (int i = 0; i < ary.length(); i++) {
												final JSONObject jo = ary
														.getJSONObject(i);
												final String id = jo
														.getString("id");
												String name = jo
														.getString("name");
												final String pic = jo
														.getString("pic");
												// an empty, non-numeric or unknown area number shows no area
												int area_no = jo.optInt(
														"area_no", -1);
												item = new SwipeItem(
														MemberCollectActivity.this);
												v = inflater
														.inflate(
																R.layout.item_attraction_relative,
																null);
												tv_title = (TextView) v
														.findViewById(R.id.textView_item_attraction_relative_title);
												tv_title.setText(name);
												tv_hot = (TextView) v
														.findViewById(R.id.textView_item_attraction_relative_hot);
												tv_hot.setVisibility(View.GONE);
												tv_city = (TextView) v
														.findViewById(R.id.textView_item_attraction_relative_city);
												tv_city.setText(area_no >= 0
														&& area_no < citys.length ? citys[area_no]
														: "");
												iv_cover = (RoundedImageView) v
														.findViewById(R.id.imageView_item_attraction_relative);
												// A fixed drawable is set on the cover first;
												// asyncLoadImage then gets this view with the
												// entry's pic at the end of the loop.
												iv_cover.setImageResource(R.drawable.item_attraction_demo);
												
												// Attraction rows are screen-wide and as tall as
												// their content, while trip rows below use a fixed
												// height from resources.
												params = new LinearLayout.LayoutParams(
														screenWidth,
														LinearLayout.LayoutParams.WRAP_CONTENT);
												v.setLayoutParams(params);
												
												v.setPadding(padding, padding, padding, padding);
												
												item.addItem(v);
												item.setDeleteClickListener(new OnClickListener() {

															@Override
															public void onClick(
																	View view) {
																// Climbs four parents from the delete view to a
																// RelativeLayout and hides it right away, before the
																// server answers; the list is not reloaded, and the
																// id captured for this row goes to removeHeart.
																RelativeLayout parent = (RelativeLayout) view
																		.getParent()
																		.getParent()
																		.getParent()
																		.getParent();
																parent.setVisibility(View.GONE);
																removeHeart(id);
															}
														});
												// Opens the detail screen with this entry's id and
												// pic, and tells it to mark the member tab in its
												// nav bar.
												v.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(View v) {
														Intent intent = new Intent(
																v.getContext(),
																AttractionDetailActivity.class);
														intent.putExtra(
																"title",
																"我的收藏景點");
														intent.putExtra("nav",
																NavBar.TAB_MEMBER);
														intent.putExtra(
																"attraction_id",
																id);
														intent.putExtra(
																"attraction_pic",
																pic);
														startActivity(intent);
													}
												});
												container.addView(item);
												ImageUtil.asyncLoadImage(pic,
														iv_cover);
											}
											// page moves on only after a non-empty page is fully
											// built, so a response with no data leaves it
											// unchanged.
											page++;
										} else {
											// The empty notice is shown only when the list has no
											// children, so an empty later page leaves the rows
											// already shown untouched.
											if (container.getChildCount() == 0) {
												TextView tv = new TextView(
														MemberCollectActivity.this);
												tv.setText("無收藏資料");
												// This local 20dp padding hides the 5dp field within
												// this block.
												int padding = getResources()
														.getDimensionPixelSize(
																R.dimen.unit_20dp);
												tv.setPadding(padding, padding,
														padding, padding);
												tv.setTextColor(getResources()
														.getColor(
																R.color.gray_light));
												tv.setGravity(Gravity.CENTER);
												tv.setLayoutParams(new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.MATCH_PARENT,
														LinearLayout.LayoutParams.WRAP_CONTENT));
												container.addView(tv);
											}
										}
									}
								} catch (JSONException e) {
									Log.e(TAG, "VolleyError:" + e.getMessage());
								}
								// Reached after success, after a failed success flag and after a
								// parse error, so loading is never left locked and the spinner
								// always stops.
								isUpdating = false;
								swipeRefreshLayout.setRefreshing(false);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								// A network failure keeps the rows already shown and only unlocks
								// loading.
								Log.e(TAG,
										"VolleyError:" + error.getMessage());
								isUpdating = false;
								swipeRefreshLayout.setRefreshing(false);
							}
						});
				re.setTag(TAG_MEMBER_COLLECT);
				ApiHelper.getInstance(getApplicationContext())
						.addToRequestQueue(re);
				break;
			case TRAVEL:
				url = "https://www.travel-app.example/favs/trips/";
				jsonParams.put("json", "1");
				jsonParams.put("user", "");
				if (current_filter > 0) {
					jsonParams.put("a[0]", current_filter + "");
				}
				jsonParams.put("sort", "");
				jsonParams.put("p", page + "");
				if (!bbtoken.equals("")) {
					jsonParams.put("bbtoken", bbtoken);
				}
				re = new MyPostRequest(Method.POST, url, jsonParams,
						new Response.Listener<String>() {

							@Override
							public void onResponse(String response) {
								try {
									JSONObject obj = new JSONObject(response);
									total_page = obj.getInt("total_pages");
									int success = obj.getInt("success");
									if (success == 1) {
										JSONArray ary = obj.getJSONArray("data");
										if (ary.length() > 0) {
											SwipeItem item;
											TextView tv_title, tv_author, tv_day;
											RoundedImageView iv_cover, iv_author;
											View v;
											LinearLayout.LayoutParams params;
											String[] citys = getResources()
													.getStringArray(
															R.array.area_list);
											LayoutInflater inflater = getLayoutInflater();
											for (int i = 0; i < ary.length(); i++) {
												final JSONObject jo = ary
														.getJSONObject(i);
												final String id = jo
														.getString("id");
												String name = jo
														.getString("name");
												final String pic = jo
														.getString("pic");
												// an empty, non-numeric or unknown area number shows no area
												int area_no = jo.optInt(
														"area_no", -1);
												// Trip entries also need days and a nested user
												// object with name and pic_url; if any of these is
												// missing, getString or getJSONObject throws and the
												// rest of the page is skipped.
												String days = jo
														.getString("days");
												JSONObject user = jo
														.getJSONObject("user");
												String name_member = user
														.getString("name");
												final String pic_profile = user
														.getString("pic_url");
												item = new SwipeItem(
														MemberCollectActivity.this);
												v = inflater
														.inflate(
																R.layout.item_attraction_blog,
																null);
												tv_title = (TextView) v
														.findViewById(R.id.textView_item_attraction_blog_title);
												tv_title.setText(name);

												tv_author = (TextView) v
														.findViewById(R.id.textView_item_attraction_blog_author);
												tv_author.setText(name_member);
												tv_day = (TextView) v
														.findViewById(R.id.textView_item_attraction_blog_day);
												tv_day.setVisibility(View.VISIBLE);
												// The day label joins the area name (empty when
												// area_no is out of range) with the day count and a
												// fixed suffix, e.g. area 2 with days "3" gives
												// citys[2] + "3" + the suffix.
												tv_day.setText((area_no >= 0
														&& area_no < citys.length ? citys[area_no]
														: "") + days + "日");
												iv_cover = (RoundedImageView) v
														.findViewById(R.id.imageView_item_attraction_blog);
												iv_author = (RoundedImageView) v
														.findViewById(R.id.imageView_item_attraction_blog_author);

												// Trip rows get a fixed height from the
												// item_attraction_blog_height dimension, unlike the
												// wrap-content attraction rows.
												params = new LinearLayout.LayoutParams(
														screenWidth,
														getResources().getDimensionPixelSize(R.dimen.item_attraction_blog_height));
												v.setLayoutParams(params);
												v.setPadding(padding, padding, padding, padding);

												item.addItem(v);
												item.setDeleteClickListener(new OnClickListener() {

													@Override
													public void onClick(
															View view) {
														RelativeLayout parent = (RelativeLayout) view
																.getParent()
																.getParent()
																.getParent()
																.getParent();
														parent.setVisibility(View.GONE);
														removeHeart(id);
													}
												});
												v.setOnClickListener(new OnClickListener() {

													@Override
													public void onClick(
															View v) {
														Intent intent = new Intent(
																v.getContext(),
																TravelDetailActivity.class);
														intent.putExtra(
																"title",
																"我的收藏行程");
														intent.putExtra("nav",
																NavBar.TAB_MEMBER);
														intent.putExtra(
																"travel_id", id);
														intent.putExtra(
																"travel_pic",
																pic);
														startActivity(intent);
													}
												});
												container.addView(item);
												ImageUtil.asyncLoadImage(pic,
														iv_cover);
												// Trip rows load two images: the cover and the
												// author's profile picture.
												ImageUtil.asyncLoadImage(
														pic_profile, iv_author);
											}
											page++;
										} else {
											if (container.getChildCount() == 0) {
												TextView tv = new TextView(
														MemberCollectActivity.this);
												tv.setText("無收藏資料");
												int padding = getResources()
														.getDimensionPixelSize(
																R.dimen.unit_20dp);
												tv.setPadding(padding, padding,
														padding, padding);
												tv.setTextColor(getResources()
														.getColor(
																R.color.gray_light));
												tv.setGravity(Gravity.CENTER);
												tv.setLayoutParams(new LinearLayout.LayoutParams(
														LinearLayout.LayoutParams.MATCH_PARENT,
														LinearLayout.LayoutParams.WRAP_CONTENT));
												container.addView(tv);
											}
										}
									}
								} catch (JSONException e) {
									Log.e(TAG, "VolleyError:" + e.getMessage());
								}
								isUpdating = false;
								swipeRefreshLayout.setRefreshing(false);
							}
						}, new Response.ErrorListener() {

							@Override
							public void onErrorResponse(VolleyError error) {
								Log.e(TAG,
										"VolleyError:" + error.getMessage());
								isUpdating = false;
								swipeRefreshLayout.setRefreshing(false);
							}
						});
				re.setTag(TAG_MEMBER_COLLECT);
				ApiHelper.getInstance(getApplicationContext())
						.addToRequestQueue(re);
				break;
			}
		}
	}

	private void setListener() {
		swipeRefreshLayout.setOnRefreshListener(this);
		btn_attraction.setOnClickListener(this);
		btn_travel.setOnClickListener(this);
		// Touches on the filter overlay that no filter item takes close the overlay, and returning
		// true keeps them from reaching views beneath it.
		parent_filter.setOnTouchListener(new OnTouchListener() {
			@SuppressLint("ClickableViewAccessibility")
			@Override
			public boolean onTouch(View view, MotionEvent event) {
				parent_filter.setVisibility(View.GONE);
				return true;
			}
		});
		btn_filter.setOnClickListener(this);
		// Each filter view gets its own FilterClickListener; the listener picks the filter from
		// the clicked view's id.
		tv_filter0.setOnClickListener(new FilterClickListener());
		tv_filter1.setOnClickListener(new FilterClickListener());
		tv_filter2.setOnClickListener(new FilterClickListener());
		tv_filter3.setOnClickListener(new FilterClickListener());
		tv_filter4.setOnClickListener(new FilterClickListener());
		tv_filter5.setOnClickListener(new FilterClickListener());
		tv_filter6.setOnClickListener(new FilterClickListener());
		tv_filter7.setOnClickListener(new FilterClickListener());
		// The scroll view reports scroll changes and touch down/up to this activity's Callbacks
		// methods, and bottom-reached to onBottomReached.
		mObservableScrollView.setCallbacks(this);
		mObservableScrollView
				.setOnBottomReachedListener(MemberCollectActivity.this);
		ViewTreeObserver vto = mObservableScrollView.getViewTreeObserver();
		// Runs after every layout pass, including those that follow added rows, so the scroll
		// limit and header height keep up with the content, and the header is placed again from
		// the current scroll.
		vto.addOnGlobalLayoutListener(new OnGlobalLayoutListener() {
			@Override
			public void onGlobalLayout() {
				onScrollChanged(mObservableScrollView.getScrollY());
				mMaxScrollY = mObservableScrollView
						.computeVerticalScrollRange()
						- mObservableScrollView.getHeight();
				mQuickReturnHeight = mPlaceholderView.getHeight();
			}
		});
	}

	private void connectLayout() {
		// Used as the log tag by every Log.e call in this class.
		TAG = getClass().getSimpleName();
		((TopBar) findViewById(R.id.topbar_member_collect)).setTitle("我的收藏箱");
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_member_collect);
		container = (LinearLayout) findViewById(R.id.linearLayout_member_collect_container);
		mObservableScrollView = (ObservableScrollView) findViewById(R.id.scrollView_member_collect);
		mQuickReturnView = (RelativeLayout) findViewById(R.id.sticky);
		mPlaceholderView = findViewById(R.id.placeholder);
		parent_filter = (RelativeLayout) findViewById(R.id.relativeLayout_member_collect_filter);
		container_filter = (LinearLayout) findViewById(R.id.linearLayout_member_collect_filter);
		btn_attraction = (Button) findViewById(R.id.button_member_collect_attraction);
		// The attraction tab starts selected, and current_tab must be set here because onCreate
		// calls getData straight after.
		btn_attraction.setSelected(true);
		current_tab = Tab.ATTRACTION;
		btn_travel = (Button) findViewById(R.id.button_member_collect_travel);
		btn_filter = (ImageButton) findViewById(R.id.imageButton_member_collect_filter);
		tv_filter0 = (TextView) findViewById(R.id.textView_member_collect_filter0);
		tv_filter1 = (TextView) findViewById(R.id.textView_member_collect_filter1);
		tv_filter2 = (TextView) findViewById(R.id.textView_member_collect_filter2);
		tv_filter3 = (TextView) findViewById(R.id.textView_member_collect_filter3);
		tv_filter4 = (TextView) findViewById(R.id.textView_member_collect_filter4);
		tv_filter5 = (TextView) findViewById(R.id.textView_member_collect_filter5);
		tv_filter6 = (TextView) findViewById(R.id.textView_member_collect_filter6);
		tv_filter7 = (TextView) findViewById(R.id.textView_member_collect_filter7);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.imageButton_member_collect_filter:
			// The filter button toggles the overlay; picking a filter or touching the overlay
			// hides it again.
			if (parent_filter.getVisibility() == View.VISIBLE) {
				parent_filter.setVisibility(View.GONE);
			} else {
				parent_filter.setVisibility(View.VISIBLE);
			}
			break;
		case R.id.button_member_collect_attraction:
			// Tapping the tab already selected does nothing; a switch restyles both buttons,
			// scrolls to the top and reloads from page one.
			if (!btn_attraction.isSelected()) {
				btn_attraction.setSelected(true);
				btn_travel.setSelected(false);
				btn_attraction.setBackgroundResource(R.drawable.bg_blue_corner_two_left);
				btn_attraction.setTextColor(getResources().getColor(
						R.color.white));
				btn_travel.setBackgroundResource(R.color.transparent);
				btn_travel.setTextColor(getResources().getColor(R.color.gray));
				current_tab = Tab.ATTRACTION;
				mObservableScrollView.scrollTo(0, 0);
				getData(true);
			}
			break;
		case R.id.button_member_collect_travel:
			if (!btn_travel.isSelected()) {
				btn_travel.setSelected(true);
				btn_attraction.setSelected(false);
				btn_travel.setBackgroundResource(R.drawable.bg_blue_corner_two_right);
				btn_travel.setTextColor(getResources().getColor(R.color.white));
				btn_attraction.setBackgroundResource(R.color.transparent);
				btn_attraction.setTextColor(getResources().getColor(
						R.color.gray));
				current_tab = Tab.TRAVEL;
				mObservableScrollView.scrollTo(0, 0);
				getData(true);
			}
			break;
		}
	}

	@Override
	protected void onPause() {
		// Paired with startReceiver in onResume, so the nav bar listens only while this screen is
		// in the foreground.
		navBar.stopReceiver();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// A stopped screen drops its list load; clearing isUpdating lets the reload in onRestart
		// pass getData's guard and request the same page again.
		if (ApiHelper.getInstance(getApplicationContext()) != null) {
			ApiHelper.getInstance(getApplicationContext()).getRequestQueue()
					.cancelAll(TAG_MEMBER_COLLECT);
			isUpdating = false;
		}
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// the spinner still shows a load that onStop cut off: run it again
		if (swipeRefreshLayout.isRefreshing()) {
			getData(false);
		}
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
		// Example: with total_pages 3, pages 1, 2 and 3 load, page becomes 4, and further bottom
		// hits send nothing until a clean reload resets it.
		if (page <= total_page) {
			getData(false);
		}
	}

	private class FilterClickListener implements OnClickListener {

		@Override
		public void onClick(View v) {
			parent_filter.setVisibility(View.GONE);
			boolean isSelectedFind = false;
			// Only the first selected child is cleared, because the loop stops once isSelectedFind
			// is set.
			for (int i = 0; i < container_filter.getChildCount() && !isSelectedFind; i++) {
				if (container_filter.getChildAt(i).isSelected()) {
					isSelectedFind = true;
					container_filter.getChildAt(i).setSelected(false);
				}
			}
			// Each case stores its index in current_filter, and a clean reload follows in every
			// case, even when the same filter is tapped twice.
			switch (v.getId()) {
			case R.id.textView_member_collect_filter0:
				if (current_filter != 0) {
					v.setSelected(true);
					current_filter = 0;
				}
				break;
			case R.id.textView_member_collect_filter1:
				if (current_filter != 1) {
					v.setSelected(true);
					current_filter = 1;
				}
				break;
			case R.id.textView_member_collect_filter2:
				if (current_filter != 2) {
					v.setSelected(true);
					current_filter = 2;
				}
				break;
			case R.id.textView_member_collect_filter3:
				if (current_filter != 3) {
					v.setSelected(true);
					current_filter = 3;
				}
				break;
			case R.id.textView_member_collect_filter4:
				if (current_filter != 4) {
					v.setSelected(true);
					current_filter = 4;
				}
				break;
			case R.id.textView_member_collect_filter5:
				if (current_filter != 5) {
					v.setSelected(true);
					current_filter = 5;
				}
				break;
			case R.id.textView_member_collect_filter6:
				if (current_filter != 6) {
					v.setSelected(true);
					current_filter = 6;
				}
				break;
			case R.id.textView_member_collect_filter7:
				if (current_filter != 7) {
					v.setSelected(true);
					current_filter = 7;
				}
				break;
			}
			// a filter tapped again stays selected
			v.setSelected(true);
			getData(true);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the nav bar's search view, if it is showing; only a second press
		// leaves the screen.
		if (navBar.isSearchViewShow()) {
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	private void removeHeart(String id) {
		String url = "https://www.travel-app.example/api/unfav/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		// Unlike list loads, the token is sent even when empty.
		jsonParams.put("bbtoken", bbtoken);
		// current_tab at tap time picks the id key, which matches the row because a tab switch
		// clears the list.
		switch (current_tab) {
		case ATTRACTION:
			jsonParams.put("spot_id", id);
			break;
		case TRAVEL:
			jsonParams.put("trip_id", id);
			break;
		}
		MyPostRequest re = new MyPostRequest(Method.POST, url, jsonParams,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject obj = new JSONObject(response);
							// The result is only logged; a failed removal doesn't bring the hidden
							// row back.
							int success = obj.getInt("success");
							Log.e(TAG, "set heart:" + success);
						} catch (JSONException e) {
							Log.e(TAG, "VolleyError:" + e.getMessage());
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "VolleyError:" + error.getMessage());
					}
				});
		re.setTag(TAG_REMOVE_HEART);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(re);
	}

	/**
	 * Header states: ONSCREEN follows the content, OFFSCREEN is scrolled fully out, and RETURNING
	 * slides back in as the user scrolls up.
	 */
	private enum State {
		ONSCREEN, OFFSCREEN, RETURNING
	}

	private ScrollSettleHandler mScrollSettleHandler = new ScrollSettleHandler();
	/**
	 * The smallest rawY seen while the header is hidden; RETURNING measures how far the user has
	 * scrolled back up from it.
	 */
	private int mMinRawY = 0;
	private State mState = State.ONSCREEN;

	@Override
	public void onScrollChanged(int scrollY) {
		// Capping at mMaxScrollY keeps scroll positions past the end of the content from moving
		// the header.
		scrollY = Math.min(mMaxScrollY, scrollY);

		mScrollSettleHandler.onScroll(scrollY);

		// rawY is the placeholder's position on screen, where the header would sit if it scrolled
		// with the content.
		int rawY = mPlaceholderView.getTop() - scrollY;
		int translationY = 0;
		switch (mState) {
		case OFFSCREEN:
			// While hidden, scrolling further down lowers the minimum, and any upward step
			// switches to RETURNING.
			if (rawY <= mMinRawY) {
				mMinRawY = rawY;
			} else {
				mState = State.RETURNING;
			}
			translationY = rawY;
			break;
		case ONSCREEN:
			// The header leaves the screen only once its whole height has scrolled above the top.
			if (rawY < -mQuickReturnHeight) {
				mState = State.OFFSCREEN;
				mMinRawY = rawY;
			}
			translationY = rawY;
			break;
		case RETURNING:
			// Example: with height 100 and mMinRawY -500, scrolling up to rawY -460 gives
			// -460+500-100 = -60, so 60 px of the header stay hidden; at rawY -400 it shows fully.
			translationY = (rawY - mMinRawY - mQuickReturnHeight);
			if (translationY > 0) {
				translationY = 0;
				// Once the header shows fully it is held at 0, and moving the minimum along keeps
				// any later downward scroll hiding it from that point.
				mMinRawY = rawY - mQuickReturnHeight;
			}
			// Once the placeholder itself is back on screen, the header rejoins the content.
			if (rawY > 0) {
				mState = State.ONSCREEN;
				translationY = rawY;
			}
			if (translationY < -mQuickReturnHeight) {
				mState = State.OFFSCREEN;
				mMinRawY = rawY;
			}
			break;
		}

		// Any settle animation is cancelled so this position wins; the applied value is the
		// on-screen offset plus scrollY.
		mQuickReturnView.animate().cancel();
		mQuickReturnView.setTranslationY(translationY + scrollY);
	}

	@Override
	public void onDownMotionEvent() {
		// While a finger is down the handler won't snap the header, and onUpOrCancelMotionEvent
		// allows it again.
		mScrollSettleHandler.setSettleEnabled(false);
	}

	@Override
	public void onUpOrCancelMotionEvent() {
		mScrollSettleHandler.setSettleEnabled(true);
		// Passing the current position makes the handler post a settle check after the finger
		// lifts, because a handled message resets mSettledScrollY.
		mScrollSettleHandler.onScroll(mObservableScrollView.getScrollY());
	}

	@SuppressLint("HandlerLeak")
	private class ScrollSettleHandler extends Handler {
		private static final int SETTLE_DELAY_MILLIS = 100;

		/**
		 * Integer.MIN_VALUE means no settle check is pending, so the next onScroll posts one even
		 * at an unchanged position.
		 */
		private int mSettledScrollY = Integer.MIN_VALUE;
		private boolean mSettleEnabled;

		public void onScroll(int scrollY) {
			if (mSettledScrollY != scrollY) {
				// Clear any pending messages and post delayed
				removeMessages(0);
				sendEmptyMessageDelayed(0, SETTLE_DELAY_MILLIS);
				mSettledScrollY = scrollY;
			}
		}

		public void setSettleEnabled(boolean settleEnabled) {
			mSettleEnabled = settleEnabled;
		}

		@Override
		public void handleMessage(Message msg) {
			// Handle the scroll settling.
			if (State.RETURNING == mState && mSettleEnabled) {
				int mDestTranslationY;
				// Subtracting the applied translation from scrollY gives how many pixels of the
				// header are hidden; e.g. with height 100, scrollY 1000 and translation 930, 70 >
				// 50 hides it, while translation 960 gives 40 and shows it at 1000.
				if (mSettledScrollY - mQuickReturnView.getTranslationY() > mQuickReturnHeight / 2) {
					mState = State.OFFSCREEN;
					mDestTranslationY = Math.max(mSettledScrollY
							- mQuickReturnHeight, mPlaceholderView.getTop());
				} else {
					mDestTranslationY = mSettledScrollY;
				}

				// The minimum is rebuilt so RETURNING's formula yields dest - scrollY on the next
				// scroll, and the header carries on from where the animation left it.
				mMinRawY = mPlaceholderView.getTop() - mQuickReturnHeight
						- mDestTranslationY;
				mQuickReturnView.animate().translationY(mDestTranslationY);
			}
			mSettledScrollY = Integer.MIN_VALUE; // reset
		}
	}
}
