/*
 * Shows the signed-in member's event registrations as pages of rows loaded by a POST request,
 * filtered by three tabs and refreshed by a pull-to-refresh gesture. Reaching the bottom of the
 * scroll view loads the next page. Tapping a row posts the member token to the row's record page
 * in an embedded WebView and hides the list until Back is pressed. A quick-return header follows
 * the scroll: it hides when the user scrolls down, slides back on scroll up, and a delayed handler
 * snaps a half-shown header fully in or out. The paging fields, the isUpdating guard and the
 * header state are shared by the network callbacks, the listeners and the handler, all on the main
 * thread.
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
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewTreeObserver;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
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
import com.dalvoza.bubutrip.view.MemberOrderItem;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.ObservableScrollView;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.common.ImageUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MemberOrderActivity extends Activity implements
		SwipeRefreshLayout.OnRefreshListener, View.OnClickListener,
		ObservableScrollView.Callbacks,
		ObservableScrollView.OnBottomReachedListener {

	/**
	 * Selected tab. getData switches on it, so connectLayout must set it before the first getData
	 * call, or the switch throws on null.
	 */
	private Tab current_tab;
	/**
	 * Every order request carries this tag, so getData(true) and onStop can cancel the load in
	 * flight.
	 */
	private static final String TAG_MEMBER_ORDER = "member_order";
	private Tracker mTracker;
	private String TAG;
	private NavBar navBar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout container;
	private LinearLayout container_bottom;
	private ObservableScrollView mObservableScrollView;
	private Button btn_apply;
	private Button btn_wait;
	private Button btn_all;
	private WebView webView;

	/**
	 * Height of the placeholder, read again on every layout pass; it is the distance the header
	 * travels when it hides or returns.
	 */
	private int mQuickReturnHeight;
	private RelativeLayout mQuickReturnView;
	private View mPlaceholderView;
	/**
	 * Scroll range minus the visible height, the largest real scrollY, so overscroll values cannot
	 * move the header.
	 */
	private int mMaxScrollY;
	/**
	 * ONSCREEN means the header sits at the placeholder, OFFSCREEN means it has scrolled out, and
	 * RETURNING means it is sliding back in during an upward scroll.
	 */
	private static enum State {
		ONSCREEN, OFFSCREEN, RETURNING
	}

	private static enum Tab {
		APPLY, WAIT, ALL
	}

	/**
	 * page is the next page to request and total_page comes from the last response; isUpdating
	 * stops a second load from starting while one is running.
	 */
	int total_page = 1;
	int page = 1;
	boolean isUpdating = false;
	/**
	 * An empty token means the request is sent without a bbtoken field.
	 */
	private String bbtoken = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// ***追蹤***//
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		mTracker.setScreenName(getString(R.string.ga_OrderList));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// ***追蹤***//
		setContentView(R.layout.activity_member_order);
		SharedPreferences info = this.getSharedPreferences("member_info",
				MODE_PRIVATE);
		// Read before the first load, because getData and the row clicks both send this token.
		bbtoken = info.getString("member_token", "");
		ImageUtil.initImageLoader(MemberOrderActivity.this,
				R.drawable.bg_gray_dark_corner, R.drawable.bg_gray_dark_corner);
		// Views must be bound before setListener and getData use them.
		connectLayout();
		setListener();
		getData(false);
	}

	/**
	 * Created with the activity on the main thread, so its messages run on the UI looper.
	 */
	private ScrollSettleHandler mScrollSettleHandler = new ScrollSettleHandler();

	/**
	 * With isClean false, appends the next page and does nothing if a load is running. With
	 * isClean true, cancels any load and starts again from page 1 with empty lists.
	 */
	private void getData(boolean isClean) {
		if (isClean) {
			// a tab or pull starts over: the load in flight is dropped
			ApiHelper.getInstance(getApplicationContext()).getRequestQueue()
					.cancelAll(TAG_MEMBER_ORDER);
			isUpdating = false;
		}
		if (isUpdating == false) {
			if (!swipeRefreshLayout.isRefreshing()) {
				swipeRefreshLayout.setRefreshing(true);
			}
			isUpdating = true;

			// Resets paging and clears both lists, so rows from the previous tab or refresh are
			// not kept.
			if (isClean) {
				total_page = 1;
				page = 1;
				container.removeAllViews();
				container_bottom.removeAllViews();
			}

			String url = "https://www.tripclub.example/events/reg-history/";
			Map<String, String> jsonParams = new HashMap<String, String>();
			jsonParams.put("json", "1");
			// Maps the tab to the server's state filter: APPLY sends pending, WAIT sends waiting,
			// and ALL sends an empty state.
			switch (current_tab) {
			case APPLY:
				jsonParams.put("state", "pending");
				break;
			case WAIT:
				jsonParams.put("state", "waiting");
				break;
			default:
				jsonParams.put("state", "");
				break;
			}
			jsonParams.put("p", page + "");
			if (!bbtoken.equals("")) {
				jsonParams.put("bbtoken", bbtoken);
			}
			MyPostRequest request = new MyPostRequest(Method.POST, url,
					jsonParams, new Response.Listener<String>() {
						@Override
						public void onResponse(String response) {
							try {
								JSONObject result = new JSONObject(response);
								// Read before the success check. If the key is missing, the
								// JSONException skips every row but the flags below are still
								// reset.
								total_page = result.getInt("total_pages");
								if (result.getInt("success") == 1) {
									JSONArray items = result
											.getJSONArray("data");
									// When a page has no items, the empty message is added only if
									// the top list has no children, so an empty later page adds
									// nothing.
									if (items.length() > 0) {
										// One pair of formatters per response turns yyyy-MM-dd
										// start dates into a Taiwan-locale date with a weekday
										// name.
										SimpleDateFormat output = new SimpleDateFormat(
												"yyyy/MM/dd(EEE)", Locale.TAIWAN);
										SimpleDateFormat input = new SimpleDateFormat(
												"yyyy-MM-dd", Locale.TAIWAN);
										for (int i = 0; i < items.length(); i++) {
											JSONObject data = items
													.getJSONObject(i);
											MemberOrderItem order = new MemberOrderItem(
													MemberOrderActivity.this);
											final String id = data
													.getString("event_id");
											String state = data
													.getString("state");
											String date_start = data
													.getString("date_start");
											String due_date = data
													.getString("due_date");
											String fee_total = data
													.getString("fee_total");
											String event_name = data
													.getString("event_name");
											final String record_url = data
													.getString("record_url");
											// waiting maps to WAIT, cancelled to CANCEL, active3
											// and active4 to PAY, and active5 to STARTED. active,
											// active1, active2 and any unknown state show as
											// APPLY.
											if (state.equals("waiting")) {
												order.setType(MemberOrderItem.Type.WAIT);
												order.setTag("候補中");
											} else if (state
													.equals("cancelled")) {
												order.setType(MemberOrderItem.Type.CANCEL);
												order.setTag("已取消");
											} else if (state.equals("active")) {
												order.setType(MemberOrderItem.Type.APPLY);
												order.setTag("報名中");
											} else if (state.equals("active1")) {
												order.setType(MemberOrderItem.Type.APPLY);
												order.setTag("報名中");
											} else if (state.equals("active2")) {
												order.setType(MemberOrderItem.Type.APPLY);
												order.setTag("報名中");
											} else if (state.equals("active3")) {
												order.setType(MemberOrderItem.Type.PAY);
												order.setTag("已繳款");
											} else if (state.equals("active4")) {
												order.setType(MemberOrderItem.Type.PAY);
												order.setTag("已繳款");
											} else if (state.equals("active5")) {
												order.setType(MemberOrderItem.Type.STARTED);
												order.setTag("已開課");
											} else {
												order.setType(MemberOrderItem.Type.APPLY);
												order.setTag("報名中");
											}
											Date date;
											// An unparsable start date is logged and the row keeps
											// no date.
											try {
												date = input.parse(date_start);
												Calendar calendar = Calendar
														.getInstance();
												calendar.setTime(date);
												order.setDate(output
														.format(calendar
																.getTime()));
											} catch (ParseException e) {
												Log.e(TAG, "ParseException:"
														+ e.getMessage());
											}
											// An empty due date is shown as the text 無.
											if (due_date.equals("")) {
												order.setDeadline("無");
											} else {
												order.setDeadline(due_date);
											}
											order.setMoney(fee_total);
											order.setName(event_name);
											// Posts the URL-encoded token as a form body to the
											// record page. Hiding the swipe layout shows the
											// WebView, and onBackPressed brings the list back.
											order.setOnClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													try {
														String postData = "bbtoken="
																+ URLEncoder
																		.encode(bbtoken,
																				"UTF-8");
														webView.postUrl(
																record_url,
																postData
																		.getBytes());
														swipeRefreshLayout
																.setVisibility(View.GONE);
													} catch (UnsupportedEncodingException e) {
														Log.e(TAG,
																"UnsupportedEncodingException:"
																		+ e.getMessage());
													}
												}
											});
											// Tapping the event name opens the event screen with
											// event_id under the extra key id.
											order.setNameClickListener(new View.OnClickListener() {
												@Override
												public void onClick(View v) {
													Intent intent = new Intent(
															v.getContext(),
															NewsEventActivity.class);
													intent.putExtra("id", id);
													startActivity(intent);
												}
											});
											// Cancelled and started orders go to the bottom list
											// and all others to the top list. Across pages, every
											// finished order therefore stays below every current
											// one.
											switch (order.getType()) {
											case CANCEL:
											case STARTED:
												container_bottom
														.addView(order);
												break;
											default:
												container.addView(order);
												break;
											}
										}
										// next bottom reach loads the following page
										page++;
									} else if (container.getChildCount() == 0) {
										TextView tv_empty = new TextView(
												MemberOrderActivity.this);
										tv_empty.setText("無訂單資料");
										int padding = getResources()
												.getDimensionPixelSize(
														R.dimen.unit_20dp);
										tv_empty.setPadding(padding, padding,
												padding, padding);
										tv_empty.setTextColor(getResources()
												.getColor(R.color.gray_light));
										tv_empty.setGravity(Gravity.CENTER);
										tv_empty.setLayoutParams(new LinearLayout.LayoutParams(
												LinearLayout.LayoutParams.MATCH_PARENT,
												LinearLayout.LayoutParams.WRAP_CONTENT));
										container.addView(tv_empty);
									}
								}
							} catch (JSONException e) {
								Log.e(TAG, "VolleyError:" + e.getMessage());
							}
							// Runs after success and after a JSON error, so the next bottom reach
							// or refresh can start a new load.
							isUpdating = false;
							swipeRefreshLayout.setRefreshing(false);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.e(TAG, "VolleyError:" + error.getMessage());
							// A network failure leaves page unchanged, so the next bottom reach
							// asks for the same page again.
							isUpdating = false;
							swipeRefreshLayout.setRefreshing(false);
						}
					});
			request.setTag(TAG_MEMBER_ORDER);
			ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(
					request);
		}
	}

	private void setListener() {
		btn_apply.setOnClickListener(this);
		btn_wait.setOnClickListener(this);
		btn_all.setOnClickListener(this);
		swipeRefreshLayout.setOnRefreshListener(this);
		mObservableScrollView.setCallbacks(this);
		mObservableScrollView.setOnBottomReachedListener(this);
		// Runs after every layout pass, including after rows are added. It recomputes the scroll
		// limit and header height, then reapplies the current scroll so the header position
		// matches the new content.
		mObservableScrollView.getViewTreeObserver().addOnGlobalLayoutListener(
				new ViewTreeObserver.OnGlobalLayoutListener() {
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

	@SuppressLint("SetJavaScriptEnabled")
	private void connectLayout() {
		// Set before any request can log with it.
		TAG = this.getClass().getSimpleName();
		TopBar topBar = (TopBar) findViewById(R.id.topbar_member_order);
		topBar.setTitle("訂單管理");
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_member_order);
		container = (LinearLayout) findViewById(R.id.linearLayout_member_order_container);
		container_bottom = (LinearLayout) findViewById(R.id.linearLayout_member_order_container_bottom);
		mObservableScrollView = (ObservableScrollView) findViewById(R.id.scrollView_member_order);
		mQuickReturnView = (RelativeLayout) findViewById(R.id.sticky);
		mPlaceholderView = findViewById(R.id.placeholder);
		webView = (WebView) findViewById(R.id.webView_member_order);
		WebSettings settings = webView.getSettings();
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setJavaScriptEnabled(true);
		settings.setDomStorageEnabled(true);
		// An empty WebViewClient makes links load inside this WebView instead of in an outside
		// browser.
		webView.setWebViewClient(new WebViewClient() {
		});
		btn_wait = (Button) findViewById(R.id.button_member_order_wait);
		btn_all = (Button) findViewById(R.id.button_member_order_all);
		btn_apply = (Button) findViewById(R.id.button_member_order_apply);
		// The starting tab matches the button drawn as selected, so tapping Apply first does
		// nothing.
		btn_apply.setSelected(true);
		current_tab = Tab.APPLY;
	}

	@Override
	protected void onStop() {
		// Cancels the load but leaves the spinner running; onRestart reads the spinner to find the
		// cut-off load.
		if (ApiHelper.getInstance(getApplicationContext()) != null) {
			ApiHelper.getInstance(getApplicationContext()).getRequestQueue()
					.cancelAll(TAG_MEMBER_ORDER);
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
	public void onBottomReached() {
		// Example: with total_page 3, pages 1 to 3 load and leave page at 4, so later bottom
		// reaches stop. Before the first response both values are 1.
		if (page <= total_page) {
			getData(false);
		}
	}

	@Override
	public void onBackPressed() {
		// Back first closes the search view, then returns from the WebView to the list, and only
		// then leaves the screen.
		if(navBar.isSearchViewShow()){
			navBar.setSearchViewVisibility(View.GONE);
		}else if (swipeRefreshLayout.getVisibility() == View.GONE) {
			swipeRefreshLayout.setVisibility(View.VISIBLE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	public void onClick(View v) {
		// Each tab button acts only when it is not already selected. It restyles all three
		// buttons, sets the tab, scrolls to the top and reloads from page 1.
		switch (v.getId()) {
		case R.id.button_member_order_apply:
			if (!btn_apply.isSelected()) {
				btn_apply.setSelected(true);
				btn_apply.setBackgroundResource(R.drawable.bg_orange_corner_two_left);
				btn_apply.setTextColor(getResources().getColor(R.color.white));
				btn_wait.setSelected(false);
				btn_wait.setBackgroundResource(R.drawable.bg_transparent);
				btn_wait.setTextColor(getResources().getColor(R.color.gray));
				btn_all.setSelected(false);
				btn_all.setBackgroundResource(R.drawable.bg_transparent);
				btn_all.setTextColor(getResources().getColor(R.color.gray));
				current_tab = Tab.APPLY;
				mObservableScrollView.scrollTo(0, 0);
				getData(true);
			}
			break;
		case R.id.button_member_order_wait:
			if (!btn_wait.isSelected()) {
				btn_apply.setSelected(false);
				btn_apply.setBackgroundResource(R.drawable.bg_transparent);
				btn_apply.setTextColor(getResources().getColor(R.color.gray));
				btn_wait.setSelected(true);
				btn_wait.setBackgroundResource(R.drawable.bg_orange);
				btn_wait.setTextColor(getResources().getColor(R.color.white));
				btn_all.setSelected(false);
				btn_all.setBackgroundResource(R.drawable.bg_transparent);
				btn_all.setTextColor(getResources().getColor(R.color.gray));
				current_tab = Tab.WAIT;
				mObservableScrollView.scrollTo(0, 0);
				getData(true);
			}
			break;
		case R.id.button_member_order_all:
			if (!btn_all.isSelected()) {
				btn_apply.setSelected(false);
				btn_apply.setBackgroundResource(R.drawable.bg_transparent);
				btn_apply.setTextColor(getResources().getColor(R.color.gray));
				btn_wait.setSelected(false);
				btn_wait.setBackgroundResource(R.drawable.bg_transparent);
				btn_wait.setTextColor(getResources().getColor(R.color.gray));
				btn_all.setSelected(true);
				btn_all.setBackgroundResource(R.drawable.bg_orange_corner_two_right);
				btn_all.setTextColor(getResources().getColor(R.color.white));
				current_tab = Tab.ALL;
				mObservableScrollView.scrollTo(0, 0);
				getData(true);
			}
			break;
		default:
			break;
		}
	}

	@Override
	public void onRefresh() {
		// A pull reloads the current tab from page 1 and drops any load in flight.
		getData(true);
	}

	private State mState = State.ONSCREEN;
	/**
	 * Lowest placeholder position seen while the header is hidden; the return distance is measured
	 * from it.
	 */
	private int mMinRawY = 0;

	/**
	 * rawY is the placeholder's position on screen. Example with placeholder top 200 and height
	 * 50: scrollY 300 gives rawY -100, past -50, so the state becomes OFFSCREEN with mMinRawY
	 * -100. Scrolling back to 270 gives rawY -70, the state becomes RETURNING, and the offset is
	 * 30 - 50 = -20, so the header shows its bottom 30px.
	 */
	@Override
	public void onScrollChanged(int scrollY) {
		int translationY = 0;

		scrollY = Math.min(mMaxScrollY, scrollY);
		mScrollSettleHandler.onScroll(scrollY);

		int rawY = mPlaceholderView.getTop() - scrollY;
		switch (mState) {
		case OFFSCREEN:
			if (rawY <= mMinRawY) {
				mMinRawY = rawY;
			} else {
				mState = State.RETURNING;
			}
			translationY = rawY;
			break;

		case ONSCREEN:
			if (rawY < -mQuickReturnHeight) {
				mState = State.OFFSCREEN;
				mMinRawY = rawY;
			}
			translationY = rawY;
			break;

		case RETURNING:
			translationY = (rawY - mMinRawY) - mQuickReturnHeight;
			// Once the header is fully in, it is held at 0. Moving the baseline means a later
			// downward scroll starts hiding it at once.
			if (translationY > 0) {
				translationY = 0;
				mMinRawY = rawY - mQuickReturnHeight;
			}

			// The placeholder itself is visible again, so the header goes back to following it.
			if (rawY > 0) {
				mState = State.ONSCREEN;
				translationY = rawY;
			}

			// Scrolled down far enough to hide the header fully, so the offscreen tracking starts
			// from here.
			if (translationY < -mQuickReturnHeight) {
				mState = State.OFFSCREEN;
				mMinRawY = rawY;
			}
			break;
		}

		// Stops any settle animation so the position set by the scroll takes over.
		mQuickReturnView.animate().cancel();
		mQuickReturnView.setTranslationY(translationY + scrollY);
	}

	@Override
	public void onDownMotionEvent() {
		mScrollSettleHandler.setSettleEnabled(false);
	}

	@Override
	public void onUpOrCancelMotionEvent() {
		mScrollSettleHandler.setSettleEnabled(true);
		mScrollSettleHandler.onScroll(mObservableScrollView.getScrollY());
	}

	@SuppressLint("HandlerLeak")
	private class ScrollSettleHandler extends Handler {
		private static final int SETTLE_DELAY_MILLIS = 100;

		private int mSettledScrollY = Integer.MIN_VALUE;
		private boolean mSettleEnabled;

		public void onScroll(int scrollY) {
			// Schedules only when the value changes, and removing the pending message keeps at
			// most one queued.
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
				// Hides the header if more than half of it is off screen. Example with height 50
				// and scrollY 400: a translation of 370 leaves 30 hidden, which is over 25, so it
				// animates to 350, but never above the placeholder top.
				if (mSettledScrollY - mQuickReturnView.getTranslationY() > mQuickReturnHeight / 2) {
					mState = State.OFFSCREEN;
					mDestTranslationY = Math.max(mSettledScrollY
							- mQuickReturnHeight, mPlaceholderView.getTop());
				} else {
					mDestTranslationY = mSettledScrollY;
				}

				// Moves the baseline to the snapped position, so the next scroll event continues
				// from where the animation ends.
				mMinRawY = mPlaceholderView.getTop() - mQuickReturnHeight
						- mDestTranslationY;
				mQuickReturnView.animate().translationY(mDestTranslationY);
			}
			// The reset lets the next onScroll schedule again even when the scroll value is the
			// same.
			mSettledScrollY = Integer.MIN_VALUE; // reset
		}
	}
}
