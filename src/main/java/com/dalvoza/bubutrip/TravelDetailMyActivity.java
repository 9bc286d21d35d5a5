/*
 * Shows one saved trip: it loads the trip from a web service and fills in the header, memo, intro
 * and a list of spots for each day. onCreate finds the views, reads the trip id and cover from the
 * Intent, and then sends a Volley POST request. The response fills parallel [day][spot] string
 * arrays, sets the pager's tab count, and renders day 0 into the container. Switching tabs changes
 * day_index and rebuilds the list from those arrays. The map, navigation and spot-click handlers
 * also read the arrays at day_index, so they only have data after the response has arrived.
 */
package com.dalvoza.bubutrip;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.AttractionDetailTopItem;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.TopBar;
import com.dalvoza.bubutrip.view.TravelDetailItem;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelDetailMyActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	/**
	 * Tag placed on the trip request so that onDestroy can cancel it if it is still queued.
	 */
	private static final String TAG_MY_TRAVEL_DETAIL = "my_travel_detail";
	
	private NavBar navBar;
	private TopBar topBar;
	private AttractionDetailTopItem top_item;
	private LinearLayout container, container_memo;
	private View divider_memo;
	private TextView tv_travel_name, tv_period, tv_memo, tv_intro;
	private ImageButton btn_map, btn_navigation, btn_more;
	private PagerSlidingTabStrip indicator;
	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	
	/**
	 * id is the trip id from the Intent. bbtoken is the stored member token, or "" when none is
	 * saved.
	 */
	private String id, bbtoken = "", TAG;
	private boolean isIntroShow;
	/**
	 * Index of the selected day tab. It indexes the first dimension of every per-day array below.
	 */
	private int day_index = 0;
	JSONArray day_spots;
	String[][] spot_id;
	/**
	 * Parallel arrays indexed [day][spot], all sized from day_spots. They stay null until a
	 * successful response with at least one day. address holds the spot name, the same value as
	 * attraction.
	 */
	String[][] attraction, pic, address, lat, lng, start, end, stay_time, car_time;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_travel_detail_my);
		
		// The token must be read before getData so the request can include it.
		SharedPreferences member_info = getSharedPreferences("member_info", MODE_PRIVATE);
		bbtoken = member_info.getString("member_token", "");
		
		// Views must be found before getIntentData calls top_item, and the id must be set before
		// getData builds its parameters.
		connectLayout();
		getIntentData();
		
		getData();
		setListener();
	}

	private void getIntentData() {
		Intent fromIntent = getIntent();
		
		id = fromIntent.getStringExtra("travel_id");
		top_item.setItemId(id);
		
		String pic = fromIntent.getStringExtra("travel_pic");
		if (pic != null)
			top_item.setCover(pic);
	}
	
	@Override
	protected void onDestroy() {
		// Stops the header's weather lookup and drops any pending trip request, so no response is
		// handled after the views are gone.
		top_item.getWeatherView().stopGetWeather();
		ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG_MY_TRAVEL_DETAIL);
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		// The nav bar's receiver runs only while the activity is in the foreground, paired with
		// startReceiver in onResume.
		navBar.stopReceiver();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		navBar.startReceiver();
		super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// Back first closes an open search view. It leaves the screen only when no search view is
		// showing.
		if (navBar.isSearchViewShow())
			navBar.setSearchViewVisibility(View.GONE);
		else
			super.onBackPressed();
	}
	
	private void setListener() {
		btn_more.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Toggles the intro between a 3-line preview and up to 200 lines.
				if (isIntroShow) {
					tv_intro.setMaxLines(3);
					isIntroShow = false;
				}
				else {
					tv_intro.setMaxLines(200);
					isIntroShow = true;
				}
				
			}
			
		});
		
		btn_map.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Nothing happens before the data arrives (arrays null) or when the current day
				// has no spots.
				if ((lat == null && lng == null) || lat[day_index].length == 0)
					return;
				
				double[] lat_d = new double[lat[day_index].length], 
						 lng_d = new double[lng[day_index].length];
				// The string coordinates are parsed to doubles, because the map screen receives
				// them as double arrays along with the spot names.
				for (int i = 0; i < lat[day_index].length; i++) {
					lat_d[i] = Double.valueOf(lat[day_index][i]);
					lng_d[i] = Double.valueOf(lng[day_index][i]);
				}
				
				Intent intent = new Intent(TravelDetailMyActivity.this, MapActivity.class);
				intent.putExtra("attraction_lat", lat_d);
				intent.putExtra("attraction_lng", lng_d);
				intent.putExtra("name", attraction[day_index]);
				startActivity(intent);
			}
			
		});
		
		btn_navigation.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(final View v) {
				// Only checks that data has arrived. It does not check for an empty day as the map
				// button does.
				if (lat == null && lng == null)
					return;
				
				String[] items = {"車用主機", "Google Map"};
				AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext())
					.setTitle("選擇導航方式")
					.setItems(items, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							
							Intent m_intent = new Intent(TravelDetailMyActivity.this, NavigateActivity.class);
							// The first list item requests navigation type 2 and the second
							// requests type 1.
							switch (which) {
								case 0:
									m_intent.putExtra("type", 2);
									break;
								case 1:
									m_intent.putExtra("type", 1);
									break;
							}
							
							String travel_name = tv_travel_name.getText().toString();
							// Names longer than 14 characters are cut to 12 plus an ellipsis.
							// Shorter names get a trailing space, so "Coast" on the second tab
							// becomes "Coast Day2".
							if (travel_name.length() > 14)
								travel_name = travel_name.substring(0, 12) + "…";
							else
								travel_name += " ";
							m_intent.putExtra("travelName", travel_name + "Day" + (day_index + 1));
							m_intent.putExtra("destName", attraction[day_index]);
							// All spots of the current day are passed as destinations, using the
							// parallel lat, lng and address arrays.
							m_intent.putExtra("destX", lat[day_index]);
							m_intent.putExtra("destY", lng[day_index]);
							m_intent.putExtra("destAddress", address[day_index]);
							startActivity(m_intent);
						}
						
					})
					.setPositiveButton("取消", new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
						
					});
				
				dialog.create().show();
			}
			
		});
	}
	
	private void connectLayout() {
		TAG = getClass().getSimpleName();
		
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);		
		
		topBar = (TopBar) findViewById(R.id.topbar_travel_detail);
		// The caller's title is used when one is given, otherwise a default. An empty-string title
		// is later replaced by the author-based title in getData.
		String title = getIntent().getStringExtra("title");
		if (title != null)
			topBar.setTitle(title);
		else
			topBar.setTitle("我的行程");
		
		top_item = (AttractionDetailTopItem) findViewById(R.id.topItem_travel_detail_my);
		top_item.setMoreBtnVisibility(View.GONE);
		top_item.setType(AttractionDetailTopItem.Type.TRAVEL);
		
		indicator = (PagerSlidingTabStrip) findViewById(R.id.tabs_travel_detail);
		viewPager = (ViewPager) findViewById(R.id.viewPager_travel_detail);
		// The adapter starts with one tab. getData raises the count once it knows how many days
		// the trip has.
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		indicator.setTabPaddingLeftRight(100);
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(this);
		
		container = (LinearLayout) findViewById(R.id.linearLayout_travel_detail_container);
		container_memo = (LinearLayout) findViewById(R.id.linearLayout_travel_detail_note);
		btn_map = (ImageButton) findViewById(R.id.imageButton_travel_detail_map);
		btn_navigation = (ImageButton) findViewById(R.id.imageButton_travel_detail_navigation);
		btn_more = (ImageButton) findViewById(R.id.imageButton_travel_detail_info_more);
		tv_intro = (TextView) findViewById(R.id.textView_travel_detail_intro);
		tv_memo = (TextView) findViewById(R.id.textView_travel_detail_note_content);
		tv_travel_name = (TextView) findViewById(R.id.textView_travel_detail_title);
		tv_period = (TextView) findViewById(R.id.textView_travel_detail_period);
		divider_memo = findViewById(R.id.view_travel_detail_info_divider);
		
		isIntroShow = false;
	}
	
	private void getData() {
		// POST form fields: json=1 and the trip id, plus bbtoken only when the member has a saved
		// token.
		String url = "https://www.service.example/trips/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		jsonParams.put("id", id);
		if (!bbtoken.equals(""))
			jsonParams.put("bbtoken", bbtoken);
		
		MyPostRequest jsonRequest = new MyPostRequest(Method.POST, url, jsonParams,
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						try {
							JSONObject main_obj = new JSONObject(response);
							int success = main_obj.getInt("success");
							// Any success value other than 1 leaves the screen as laid out, with
							// no error shown.
							if (success == 1) {
								JSONObject trip_info = main_obj.getJSONObject("data");
								
								// 行程名稱
								String name =  trip_info.getString("name");
								
								// 備註
								JSONArray jsonMemos = trip_info.getJSONArray("memos");
								String memo = "";
								// Each memo becomes a numbered line, for example ["a","b"] becomes
								// "1.a\n2.b\n". An empty array gives "" and hides the memo
								// section.
								for (int i = 0; i < jsonMemos.length(); i++) {
									memo += (i + 1) + ".";
									memo += jsonMemos.getString(i);
									memo += "\n";
								}
								
								if (memo.equals("")) {
									container_memo.setVisibility(View.GONE);
									divider_memo.setVisibility(View.GONE);
									tv_memo.setVisibility(View.GONE);
								} else {
									tv_memo.setText(memo);									
								}
								
								// 出發日期
								String depart_date = trip_info.getString("depart_date");
								
								// 出發天數
								int days = trip_info.getInt("days");
								
								// 回程日期
								SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
								try {
									// The return date is the departure date plus (days - 1) whole
									// days. For days = 3, offset = 2 * 86,400,000 ms. If parsing
									// fails, the raw departure date is shown alone.
									long departTime = dateFormat.parse(depart_date).getTime();
									long offset = (days - 1) * 24L * 60 * 60 * 1000;
									long arrriveTime = departTime + offset;
									
									depart_date += "~" + dateFormat.format(new Date(arrriveTime));
								} catch (ParseException e) {
									Log.e(TAG, "ParseException:" + e.getMessage());
								}
								
								tv_period.setText(depart_date);
								
								// 讚、愛心數量
								int count_likes = Integer.valueOf(trip_info.getString("count_likes"));
								int count_favs = Integer.valueOf(trip_info.getString("count_favs"));
								
								tv_travel_name.setText(name);
								top_item.setShareLink(trip_info.getString("canon_url"));
								top_item.setHeartChecked(trip_info.getBoolean("is_fav"));
								top_item.setGoodChecked(trip_info.getBoolean("is_liked"));
								top_item.setFire((count_favs + count_likes) + "");
								
								String intro = trip_info.getString("description");
								if (intro.equals("")) {
									btn_more.setVisibility(View.GONE);
									tv_intro.setVisibility(View.GONE);
								} else
									tv_intro.setText(intro);
								
								String author = trip_info.getJSONObject("user").getString("name");
								// Replaces the title only when it is still empty.
								if (topBar.getTitle().equals(""))
									topBar.setTitle(author + "的行程");
								
								day_spots = trip_info.getJSONArray("day_spots");
								// With zero days, the arrays stay null and the pager keeps its
								// single tab.
								if (day_spots.length() > 0) {
									pagerAdapter.setCount(day_spots.length());
									
									spot_id = new String[day_spots.length()][];
									attraction = new String[day_spots.length()][];
									pic = new String[day_spots.length()][];
									address = new String[day_spots.length()][];
									lat = new String[day_spots.length()][];
									lng = new String[day_spots.length()][];
									start = new String[day_spots.length()][];
									end = new String[day_spots.length()][];
									stay_time = new String[day_spots.length()][];
									car_time = new String[day_spots.length()][];
									
									for (int i = 0; i < day_spots.length(); i++) {
										JSONArray day_data = day_spots.getJSONArray(i);
										spot_id[i] = new String[day_data.length()];
										attraction[i] = new String[day_data.length()];
										pic[i] = new String[day_data.length()];
										address[i] = new String[day_data.length()];
										lat[i] = new String[day_data.length()];
										lng[i] = new String[day_data.length()];
										start[i] = new String[day_data.length()];
										end[i] = new String[day_data.length()];
										stay_time[i] = new String[day_data.length()];
										car_time[i] = new String[day_data.length()];
										
										// Days with no spots keep zero-length arrays, which the
										// click handlers and getTabData treat as an empty list.
										if (day_data.length() > 0) {
											for (int j = 0; j < day_data.length(); j++) {
												JSONObject day_spot = day_data.getJSONObject(j);
												
												// 景點id
												spot_id[i][j] = day_spot.getString("spot_id");
												
												// 景點名稱
												String spot_name = day_spot.getString("name");
												attraction[i][j] = spot_name;
												address[i][j] = spot_name;
												
												// 景點圖片
												if (day_spot.has("pic"))
													pic[i][j] = day_spot.getString("pic");
												else
													pic[i][j] = "";
												
												// 景點座標
												lat[i][j] = day_spot.getString("lat");
												lng[i][j] = day_spot.getString("lng");
												
												// 開始、結束時間
												int fix_start = day_spot.getInt("start");
												int fix_stay = day_spot.getInt("stay");
												int fix_end = fix_start + fix_stay;
												DecimalFormat f = new DecimalFormat("00");
												// start and stay are minutes. With start 545 and
												// stay 90, 545/60 = 9 and 545%60 = 5 give "09:05",
												// and end 635 gives "10:35".
												start[i][j] = f.format(Math.floor(fix_start / 60)) + ":" + f.format(fix_start % 60);
												end[i][j] = f.format(Math.floor(fix_end / 60)) + ":" + f.format(fix_end % 60);
												
												// 停留時間
												stay_time[i][j] =  String.format(Locale.TAIWAN, "%.1f", (Float.valueOf(fix_stay + "") / 60f));
												
												// 車程時間
												car_time[i][j] = day_spot.getString("travel_label");
											}
										}
									}
									
									// Weather is fetched for the first spot of the current day,
									// but only when that day has spots.
									if (lat[day_index].length > 0)
										top_item.getWeatherData(
												Double.valueOf(lat[day_index][0]), 
												Double.valueOf(lng[day_index][0]));
									
									// Draws the current day's list right away, since no page
									// change fires for the first tab.
									getTabData(0);
									
									// The adapter and strip are attached again after setCount so
									// the tab strip rebuilds its tabs for the new day count.
									viewPager.setAdapter(pagerAdapter);
									indicator.setViewPager(viewPager);
									indicator.setOnPageChangeListener(TravelDetailMyActivity.this);
								}
							}
						} catch (JSONException e) {
							Log.e(TAG, "JSONException:" + e.getMessage());
						}
					}
					
				},  
				new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						// Network errors are only logged, so the screen stays in its initial
						// state.
						Log.e(TAG, "VolleyError:" + error.getMessage());
					}
					
				});
		
		jsonRequest.setTag(TAG_MY_TRAVEL_DETAIL);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(jsonRequest);
	}

	/**
	 * Reads day_index, not its argument. Callers must update day_index first, as onPageSelected
	 * does. It assumes the arrays are filled.
	 */
	private void getTabData(int tab) {
		// Clears the previous day's rows before adding the rows for the selected day.
		container.removeAllViews();

		for (int i = 0; i < attraction[day_index].length; i++) {
			TravelDetailItem item = new TravelDetailItem(this);
			item.setName(attraction[day_index][i]);

			item.setPeriod(start[day_index][i], end[day_index][i]);
			item.setCarTime(car_time[day_index][i]);
			item.setStayTime(stay_time[day_index][i]);
			item.setCover(pic[day_index][i]);
			// One-based position shown on the row. The click handler converts it back to a
			// zero-based index.
			final int index = i + 1;
			item.setItemIndex(index);
			// Only the last row shows its bottom line.
			if (i == (attraction[day_index].length - 1))
				item.setBottomLineVisibility(View.VISIBLE);

			item.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(),
							TravelAttractionActivity.class);
					intent.putExtra("title", topBar.getTitle());
					intent.putExtra("nav", navBar.getNavSelected());
					// The detail screen receives the whole day's ids, names and pictures plus the
					// position of the clicked spot, so it can move through that day's spots.
					intent.putExtra("id", spot_id[day_index]);
					intent.putExtra("attraction", attraction[day_index]);
					intent.putExtra("pic", pic[day_index]);
					intent.putExtra("index", index - 1);
					intent.putExtra("travel_id", id);
					startActivity(intent);
				}

			});

			container.addView(item);
		}
	}
	
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

	@Override
	public void onPageSelected(int position) {
		// day_index must be set before getTabData, because the list is drawn from it.
		day_index = position;
		getTabData(day_index);
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	/**
	 * Provides only the tab count and the "Day n" titles. Each page's fragment is created by
	 * getItem, while the spot list is drawn into container outside the pager.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		/**
		 * Starts at 1 so the pager has a tab before the data arrives.
		 */
		private int mCount = 1; 

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			return new DummyFragment();
		}

		@Override
		public int getCount() {
			return mCount;
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return "Day " + (position + 1);
		}

		public void setCount(int count) {
			// Values of zero or less are ignored, so the count never drops below the last positive
			// value.
			if (count > 0) {
				mCount = count;
				notifyDataSetChanged();
			}
		}
	}
}
