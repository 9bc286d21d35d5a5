/*
 * Shows the signed-in member's saved trips as a paged, swipeable list where a row can be deleted
 * or opened. onCreate reads the stored member token and the screen metrics, wires the views, then
 * calls getData, which posts one page request at a time. Its response appends a SwipeItem row per
 * trip and advances page. Pull-to-refresh calls getData(true) to cancel the load in flight and
 * rebuild from page 1, and reaching the scroll bottom asks for the next page while page does not
 * exceed total_page. isUpdating and the refresh spinner are shared state: set when a request
 * starts, cleared by both the response and error handlers, and reset by onStop's cancel.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.ObservableScrollView;
import com.dalvoza.bubutrip.view.RoundedImageView;
import com.dalvoza.bubutrip.view.SwipeItem;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.common.ImageUtil;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberTravelActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener, ObservableScrollView.OnBottomReachedListener {
	private static final String TAG_MY_TRAVEL = "my_travel";
	/**
	 * Delete requests carry their own tag, so cancelling page loads on stop or refresh leaves a
	 * pending delete running.
	 */
	private static final String TAG_DELETE_TRAVEL = "my_travel_delete";

	private String TAG;

	/**
	 * True while a page request is queued; getData starts nothing new while it is set, so repeated
	 * bottom-reach events cannot queue overlapping loads.
	 */
	private boolean isUpdating = false;
	/**
	 * page is the next page to request, starting at 1 and advanced only after a non-empty page;
	 * total_page is overwritten from each response, so with total_pages 3 loading stops once page
	 * reaches 4.
	 */
	private int total_page = 1;
	private int page = 1;
	/**
	 * Member token saved at sign-in; when none is stored it stays empty and page requests omit it.
	 */
	private String bbtoken = "";

	private NavBar navBar;
	private ObservableScrollView mObservableScrollView;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout container;
	/**
	 * Row padding (10dp in pixels) and screen width in pixels, both filled in onCreate before the
	 * first load builds rows.
	 */
	int padding;
	int screenWidth;
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Obtain the shared Tracker instance.
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName(getString(R.string.ga_MyTourList));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());

		setContentView(R.layout.activity_member_travel);
		SharedPreferences info = getSharedPreferences("member_info", MODE_PRIVATE);
		bbtoken = info.getString("member_token", "");

		// Runs before getData, whose rows call ImageUtil.asyncLoadImage.
		ImageUtil.initImageLoader(this, R.drawable.bg_gray_dark_corner, R.drawable.bg_gray_dark_corner);

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenWidth = displaymetrics.widthPixels;
		padding = getResources().getDimensionPixelSize(R.dimen.unit_10dp);

		// connectLayout must run first because getData uses swipeRefreshLayout and container; the
		// first load is a plain append with the spinner turned on by getData.
		connectLayout();
		getData(false);
	}

	private void connectLayout() {
		TAG = this.getClass().getSimpleName();

		TopBar topBar = (TopBar) findViewById(R.id.topbar_member_travel);
		topBar.setTitle("我的行程");
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_member_travel);
		swipeRefreshLayout.setOnRefreshListener(this);
		container = (LinearLayout) findViewById(R.id.linearLayout_member_travel_container);
		mObservableScrollView = (ObservableScrollView) findViewById(R.id.scrollView_member_travel);
		mObservableScrollView.setOnBottomReachedListener(this);
	}

	@Override
	protected void onPause() {
		// The nav receiver is stopped here and restarted in onResume, so it only runs while this
		// screen is in front.
		navBar.stopReceiver();
		super.onPause();
	}

	@Override
	protected void onStop() {
		// Cancelling drops the response, so isUpdating is cleared here or it would stay true and
		// block every later load; the spinner is left on so onRestart can tell a load was cut off.
		if (ApiHelper.getInstance(getApplicationContext()) != null) {
			ApiHelper.getInstance(getApplicationContext()).getRequestQueue()
					.cancelAll(TAG_MY_TRAVEL);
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
		// page is one past the last page shown, so this asks for more only while a page up to
		// total_page remains; an empty or failed page leaves page unchanged and is asked for again
		// on the next bottom reach.
		if (page <= total_page) {
			getData(false);
		}
	}

	@Override
	public void onBackPressed() {
		// 判斷搜尋框是否開啟
		if (navBar.isSearchViewShow()) {
			// Back first closes an open search view; only a press with it closed leaves the
			// screen.
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * 取得資料
	 *
	 * @param isClean
	 *            是否清空資料
	 */
	private void getData(boolean isClean) {
		if (isClean) {
			// a pull starts over: the load in flight is dropped
			ApiHelper.getInstance(getApplicationContext()).getRequestQueue()
					.cancelAll(TAG_MY_TRAVEL);
			isUpdating = false;
		}
		// Without a clean request, a call while a load is pending does nothing and the pending
		// response appends its page instead.
		if (!isUpdating) {
			if (!swipeRefreshLayout.isRefreshing())
				swipeRefreshLayout.setRefreshing(true);
			isUpdating = true;
			// Reset only after the old load was cancelled above, so no stale response can append
			// rows to the emptied list.
			if (isClean) {
				total_page = 1;
				page = 1;
				container.removeAllViews();
			}

			String url = "https://www.travel-site.example/favs/my-trips/";
			Map<String, String> jsonParams = new HashMap<String, String>();
			jsonParams.put("json", "1");
			jsonParams.put("user", "");
			jsonParams.put("a[0]", "0");
			jsonParams.put("sort", "");
			// The page number is the only field that changes between calls.
			jsonParams.put("p", "" + page);
			if (!bbtoken.equals(""))
				jsonParams.put("bbtoken", bbtoken);

			MyPostRequest request = new MyPostRequest(Method.POST, url,
					jsonParams, new Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject result = new JSONObject(response);

								// Read before success is checked, so even an unsuccessful reply
								// updates the page count; a missing key throws and jumps to the
								// catch.
								total_page = result.getInt("total_pages");

								if (result.getInt("success") == 1) {
									JSONArray items = result
											.getJSONArray("data");

									if (items.length() > 0) {
										LayoutInflater inflater = getLayoutInflater();
										for (int i = 0; i < items.length(); i++) {
											JSONObject data = items
													.getJSONObject(i);
											final String id = data
													.getString("id");
											String name = data
													.getString("name");
											final String pic = data
													.getString("pic");
											// an empty, non-numeric or unknown area number shows no place
											int area_no = data.optInt("area_no", -1);
											String[] areas = getResources()
													.getStringArray(R.array.area_list);
											String depart_date = data
													.getString("depart_date");
											int days = data.getInt("days");

											SimpleDateFormat sdf = new SimpleDateFormat(
													"yyyy-MM-dd", Locale.TAIWAN);
											try {
												// The end date is the start plus (days - 1) whole
												// days in milliseconds, shown as start~end: with
												// days 3 the end is two days after the start, and
												// with days 1 both sides show the same date. An
												// unparsable date is logged and shown as received.
												long time = sdf.parse(
														depart_date).getTime()
														+ (1000L * 60 * 60 * 24 * (days - 1));
												Date d = new Date(time);

												depart_date += "~"
														+ sdf.format(d);
											} catch (ParseException e) {
												Log.e(TAG, "ParseException:"
														+ e.getMessage());
											}

											// Each trip gets its own SwipeItem holding the
											// inflated row plus separate content and delete click
											// handlers.
											SwipeItem item = new SwipeItem(
													MemberTravelActivity.this);
											View v = inflater.inflate(
													R.layout.item_member_travel,
													null);

											((TextView) v
													.findViewById(R.id.textView_item_member_travel_title))
													.setText(name);
											((TextView) v
													.findViewById(R.id.textView_item_member_travel_place))
													.setText(area_no >= 0
															&& area_no < areas.length ? areas[area_no]
															: "");

											((TextView) v
													.findViewById(R.id.textView_item_member_travel_period))
													.setText(depart_date);

											((TextView) v
													.findViewById(R.id.textView_item_member_travel_day))
													.setText(days + "");

											RoundedImageView iv_cover = (RoundedImageView) v
													.findViewById(R.id.imageView_item_member_travel);

											// Each row is given the full screen width in pixels
											// and the 10dp padding from onCreate.
											LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
													screenWidth,
													LinearLayout.LayoutParams.WRAP_CONTENT);
											v.setLayoutParams(params);
											v.setPadding(padding, padding,
													padding, padding);

											item.addItem(v);
											item.setDeleteClickListener(new View.OnClickListener() {

												@Override
												public void onClick(View v) {
													(((RelativeLayout) v
															.getParent()
															.getParent()
															.getParent()
															.getParent()))
															.setVisibility(View.GONE);
													// The row is hidden before the request is sent, by
													// walking four parents up from the clicked view to a
													// RelativeLayout; the cast throws if the hierarchy
													// differs. deleteTravel only logs the reply and
													// never shows the row again.
													deleteTravel(id);
												}
											});
											item.setContentClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													// The detail screen receives the trip id and cover
													// image URL as extras.
													Intent intent = new Intent(
															v.getContext(),
															TravelDetailMyActivity.class);
													intent.putExtra(
															"travel_id", id);
													intent.putExtra(
															"travel_pic", pic);
													startActivity(intent);
												}
											});
											container.addView(item);

											ImageUtil.asyncLoadImage(pic,
													iv_cover);
										}
										// page advances only after a non-empty page was appended,
										// so an empty page is requested again next time.
										page++;
									} else {
										// The placeholder appears only when nothing is listed yet;
										// an empty later page leaves the earlier rows as they are.
										if (container.getChildCount() == 0) {
											// add empty view
											TextView tv_empty = new TextView(
													MemberTravelActivity.this);
											tv_empty.setText("無行程資料");
											// This local 20dp padding shadows the row padding
											// field.
											int padding = getResources()
													.getDimensionPixelSize(
															R.dimen.unit_20dp);
											tv_empty.setPadding(padding,
													padding, padding, padding);
											tv_empty.setTextColor(getResources()
													.getColor(
															R.color.gray_light));
											tv_empty.setGravity(Gravity.CENTER);
											tv_empty.setLayoutParams(new LinearLayout.LayoutParams(
													LinearLayout.LayoutParams.MATCH_PARENT,
													LinearLayout.LayoutParams.WRAP_CONTENT));
											container.addView(tv_empty);
										}
									}
								}
							} catch (JSONException e) {
								// A JSON error partway through a page keeps the rows already added
								// and does not advance page; control then falls through to
								// clearing the busy flag and spinner.
								Log.e(TAG, "VolleyError:" + e.getMessage());
							}
							// Reached after a success, a non-1 success value or a parse error
							// alike, so the next scroll or refresh can load again.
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

			// Tagged so onStop and a clean getData can cancel it.
			request.setTag(TAG_MY_TRAVEL);
			ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(
					request);
		}
	}

	/**
	 * Posts the delete for one trip id with the member token; the click handler has already hidden
	 * the row, and the reply's success value is only logged.
	 */
	private void deleteTravel(String id) {
		String url = "https://www.travel-site.example/trips/delete/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		jsonParams.put("bbtoken", bbtoken);
		jsonParams.put("id", id);

		MyPostRequest request = new MyPostRequest(Method.POST, url,
				jsonParams, new Listener<String>() {
					@Override
					public void onResponse(String response) {
						try {
							JSONObject result = new JSONObject(response);
							Log.e(TAG,
									"delete travel:"
											+ result.getInt("success"));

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

		request.setTag(TAG_DELETE_TRAVEL);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(
				request);
	}
}
