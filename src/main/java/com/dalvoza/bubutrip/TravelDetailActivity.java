/*
 * Shows one trip's detail screen: the trip id, cover and fire count come from the launching
 * intent, then a POST with that id and any stored member token returns the trip, which fills the
 * header and is split into per-day arrays indexed [day][spot]. One tab is made per day, and
 * selecting a tab sets day_index and rebuilds the list of spot rows in container. The map and
 * navigation buttons, and each row, pass the selected day's arrays on to other activities. Going
 * back returns the current fire count and like and favourite states to the caller.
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
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.AttractionDetailTopItem;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.RoundedImageView;
import com.dalvoza.bubutrip.view.TopBar;
import com.dalvoza.bubutrip.view.TravelDetailItem;
import com.ss.sspushsdk.common.ImageUtil;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each pager page is a new DummyFragment; the visible day content lives in container and is
 * rebuilt on page change, not inside the pages.
 */
public class TravelDetailActivity extends FragmentActivity implements ViewPager.OnPageChangeListener {
	
	/**
	 * Set on every request this screen queues, so onStop can cancel all of them with one call.
	 */
	private static final String TAG_TRAVEL_DETAIL = "travel_detail";
	private String TAG;
	private TopBar topBar;
	private NavBar navBar;
	private AttractionDetailTopItem top_item; 
	private PagerSlidingTabStrip indicator;
	private ViewPagerAdapter pagerAdapter;
	private ViewPager viewPager;
	private LinearLayout container;
	private ImageButton btn_map, btn_navigation, btn_more;
	private TextView tv_travel_name, tv_intro, tv_author;
	private RoundedImageView iv_author;
	private String id;
	/**
	 * True while the intro is expanded; btn_more flips it.
	 */
	private boolean isIntroShow;
	
	/**
	 * Set from the reply's day_spots array; while it is still null, onRestart treats the trip as
	 * not loaded.
	 */
	JSONArray day_spots;
	/**
	 * Selected day tab; the button handlers, row clicks and getTabData all read their data at this
	 * index.
	 */
	private int day_index = 0;
	/**
	 * Parallel arrays sized from the same reply, so index [i][j] in each one describes the same
	 * spot; address is filled with the spot name, not a separate field.
	 */
	String[][] spot_id;
	String[][] attraction;
	String[][] pic;
	String[][] address;
	String[][] lat;
	String[][] lng;
	String[][] start;
	String[][] end;
	String[][] stay_time;
	String[][] car_time;

	/**
	 * Empty when no member token is stored, and then getData leaves it out of the request.
	 */
	private String bbtoken = "";
	
	/** Tracker **/
	private Tracker mTracker;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// connectLayout must run first because getIntentData and getData write into the views it
		// finds, and getIntentData sets the id that getData sends.
		super.onCreate(savedInstanceState);
		mTracker = ((MyApplication)getApplication()).getDefaultTracker();
		setContentView(R.layout.activity_travel_detail);
		
        SharedPreferences settings = getSharedPreferences("member_info", MODE_PRIVATE);
		bbtoken = settings.getString("member_token", "");

		connectLayout();
		getIntentData();
		getData();
		setListener();
	}
	
	/**
	 * The cover and fire count give the header content before the reply arrives; the reply later
	 * replaces fire with likes plus favourites. A missing fire extra shows 0.
	 */
	private void getIntentData() {
		id = this.getIntent().getStringExtra("travel_id");
		if(id == null)
			finish();
		top_item.setItemId(id);
		
		String pic = this.getIntent().getStringExtra("travel_pic");
		if(pic != null)
			top_item.setCover(pic);

		int fire = this.getIntent().getIntExtra("travel_fire", 0);
		top_item.setFire(""+fire);

	}
	
	@Override
	protected void onDestroy() {
		// Stops the weather lookup that getData starts through top_item.getWeatherData.
		top_item.getWeatherView().stopGetWeather();
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Paired with onResume, so the nav bar receiver is registered only while the screen is in
		// front.
		navBar.stopReceiver();
		super.onPause();
	}
	
	protected void onStop() {
		// Cancels pending trip requests so no reply is handled after the screen stops; onRestart
		// reloads if that left day_spots unset.
		if(ApiHelper.getInstance(this.getApplicationContext()) != null)
            ApiHelper.getInstance(this.getApplicationContext()).getRequestQueue().cancelAll(TAG_TRAVEL_DETAIL);
		super.onStop();
	}
	
	protected void onRestart() {
		super.onRestart();
		// the load onStop cut off runs again
		if(day_spots == null)
			getData();
	}
	
	protected void onResume() {
	    navBar.startReceiver();
	    super.onResume();
	}
	
	@Override
	public void onBackPressed() {
		// While the search view is open, back only hides it and the screen stays.
		if(navBar.isSearchViewShow())
			navBar.setSearchViewVisibility(View.GONE);
		else {
			// Returns fire, good and heart with RESULT_OK so the calling screen can update its own
			// copy of these counts.
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putInt("fire", top_item.getFire());
			b.putBoolean("good", top_item.isGoodChecked());
			b.putBoolean("heart", top_item.isHeartChecked());
			i.putExtras(b);
			setResult(RESULT_OK, i);
			super.onBackPressed();
		}
	}
	
	private void setListener() {
		btn_more.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Collapsed shows 3 lines; expanded allows 200 and swaps the icon to the go-back
				// image.
				if(isIntroShow) {
					tv_intro.setMaxLines(3);
					isIntroShow = false;
					btn_more.setImageResource(R.drawable.ic_more);
				}
				else {
					tv_intro.setMaxLines(200);
					isIntroShow = true;
					btn_more.setImageResource(R.drawable.ic_goback);
				}
			}
		});
		
		btn_map.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Does nothing until the day arrays exist and the selected day has at least one
				// spot.
				if((lat == null && lng == null) || lat[day_index].length == 0)
					return;
				
				// MapActivity receives doubles, so each coordinate string of the day is parsed in
				// spot order.
				double[] lat_d = new double[lat[day_index].length];
				double[] lng_d = new double[lng[day_index].length];
				for(int i = 0; i < lat[day_index].length; i++) {
					lat_d[i] = Double.valueOf(lat[day_index][i]);
					lng_d[i] = Double.valueOf(lng[day_index][i]);
				}
				Intent intent = new Intent(TravelDetailActivity.this, MapActivity.class);
				intent.putExtra("attraction_lat", lat_d);
				intent.putExtra("attraction_lng", lng_d);
				// Names go as the whole day array, in the same order as the coordinates.
				intent.putExtra("name", attraction[day_index]);
				startActivity(intent);
				
				// Analytics event under the tour-detail category, labelled with the trip id.
				mTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getString(R.string.ga_TourDetail))
				.setAction(getString(R.string.ga_BtnGoogleMap))
				.setLabel(id)
				.build());
			}
		});
		
		btn_navigation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if(lat == null && lng == null)
					return;
				
				// Position 0 sends type 2 and position 1 sends type 1 to NavigateActivity.
				String[] items = {"車用主機", "Google Map"};
				AlertDialog.Builder alertbox = new AlertDialog.Builder(v.getContext());
                alertbox.setTitle("選擇導航方式");
	              
                alertbox.setItems(items, new DialogInterface.OnClickListener() {                    
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent m_intent = new Intent(TravelDetailActivity.this, NavigateActivity.class);

                        switch(which) {
                        case 0:
                        	m_intent.putExtra("type", 2);
							mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.ga_TourDetail))
							.setAction(getString(R.string.ga_BtnCarNavigation))
							.setLabel(id)
							.build());
							break;
                        case 1:
							m_intent.putExtra("type", 1);
							mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.ga_TourDetail))
							.setAction(getString(R.string.ga_BtnGoogleMapNivigation))
							.setLabel(id)
							.build());
							break;
                        default:
                        	break;
                        }
        				// Names longer than 14 characters keep the first 12 plus an ellipsis;
        				// shorter ones get a trailing space. "Taipei Weekend" (14 chars) on day
        				// index 0 gives "Taipei Weekend Day1"; a 20-character name on day index 1
        				// gives its first 12 characters, "…", then "Day2".
        				String travel_name = tv_travel_name.getText().toString();
        				if(travel_name.length() > 14)
        					travel_name = travel_name.substring(0, 12) + "…";
        				else
        					travel_name = travel_name+" ";
                        m_intent.putExtra("travelName", travel_name+"Day"+(day_index+1));
						// Each destination extra is the full array for the day, so every spot of
						// that day is sent; destAddress carries names because address holds names.
						m_intent.putExtra("destName", attraction[day_index]);
						m_intent.putExtra("destX", lat[day_index]);
						m_intent.putExtra("destY", lng[day_index]);
						m_intent.putExtra("destAddress", address[day_index]);
						startActivity(m_intent);
                    }
                })       
            .setPositiveButton("取消", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            }).create().show();
			}
		});
	}
	
	private void connectLayout() {
		/** Initial layout **/
		TAG = getClass().getSimpleName();
		// Uses the title from the intent, or an empty one that getData later replaces with the
		// author-based title.
		topBar = (TopBar)findViewById(R.id.topbar_travel_detail);
		
		// set the title that named at seed item
		String title = this.getIntent().getStringExtra("title"); 
		if(title != null) {
			topBar.setTitle(title);
		}
		else {
			topBar.setTitle("");
		}

		navBar = (NavBar)findViewById(R.id.navbar);
		// Selects the nav tab from the intent, defaulting to the travel tab.
		navBar.setNavSelected(this.getIntent().getIntExtra("nav", NavBar.TAB_TRAVEL));
		
		top_item = (AttractionDetailTopItem)findViewById(R.id.topItem_travel_detail);
		
		top_item.setMoreBtnVisibility(View.GONE);
		top_item.setType(AttractionDetailTopItem.Type.TRAVEL);
		
		// Tab layout
		indicator = (PagerSlidingTabStrip)findViewById(R.id.tabs_travel_detail);
		viewPager = (ViewPager)findViewById(R.id.viewPager_travel_detail);
        // The adapter starts with one tab so the strip has content before the reply arrives.
        pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        indicator.setTabPaddingLeftRight(100);
        indicator.setViewPager(viewPager);
        indicator.setOnPageChangeListener(this);
        
        container = (LinearLayout)findViewById(R.id.linearLayout_travel_detail_container);
        
        btn_map = (ImageButton)findViewById(R.id.imageButton_travel_detail_map);
        btn_navigation = (ImageButton)findViewById(R.id.imageButton_travel_detail_navigation);
        btn_more = (ImageButton)findViewById(R.id.imageButton_travel_detail_info_more);
        
        tv_travel_name = (TextView)findViewById(R.id.textView_travel_detail_title);
        tv_intro = (TextView)findViewById(R.id.textView_travel_detail_intro);
        tv_author = (TextView)findViewById(R.id.textView_travel_detail_author);
        iv_author = (RoundedImageView)findViewById(R.id.imageView_travel_detail_author);
        
        // The intro starts collapsed.
        isIntroShow = false;
	}
	
	/**
	 * Sends json=1 and id, plus bbtoken when set. Only a reply with success 1 updates the screen.
	 * A JSONException or a network error is only logged, so the screen keeps its intent data.
	 */
	private void getData() {
		String url = "https://www.tripservice.example/trips/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		jsonParams.put("id", id);
		if(!bbtoken.equals("")) {
		    jsonParams.put("bbtoken", bbtoken);
		}
		MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, 
				new Response.Listener<String>() {
				    @Override
				    public void onResponse(String response) {
						try {
							JSONObject result = new JSONObject(response);
							if(result.getInt("success") == 1) {
								JSONObject data = result.getJSONObject("data");
								
								String name = data.getString("name");
								
								int count_likes = Integer.valueOf(data.getString("count_likes"));
								int count_favs = Integer.valueOf(data.getString("count_favs"));
								tv_travel_name.setText(name);
								
								top_item.setShareLink(data.getString("canon_url"));
								top_item.setHeartChecked(data.getBoolean("is_fav"));
								top_item.setGoodChecked(data.getBoolean("is_liked"));
								// Fire shows the sum of both counts: 3 likes and 5 favourites show
								// 8.
								top_item.setFire(""+(count_favs+count_likes));
								
								String intro = data.getString("description");
								tv_intro.setText(intro);

								JSONObject user = data.getJSONObject("user");
								String author = user.getString("name");
								// The title is still empty only when the intent gave none, so the
								// author's name followed by a fixed suffix becomes the title.
								if(topBar.getTitle().equals(""))
									topBar.setTitle(author+"的行程");
								tv_author.setText("By "+user.getString("name"));
								
								// The loader is set up with the circle placeholder before the
								// author picture loads.
								ImageUtil.initImageLoader(getApplicationContext(), R.drawable.bg_gray_dark_circle, R.drawable.bg_gray_dark_circle);
			        			ImageUtil.asyncLoadImage(user.getString("pic_url"), iv_author);
								
							    day_spots = data.getJSONArray("day_spots");
								// An empty day list leaves one tab and the arrays null, so the map
								// and navigation buttons return early.
								if(day_spots.length() > 0) {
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
								    // Each day gets arrays sized to its spot count; a day with no
								    // spots gets zero-length arrays, so later loops over it run
								    // zero times.
								    for(int i = 0; i < day_spots.length(); i++) {
										final JSONArray day_datas = day_spots.getJSONArray(i);
										spot_id[i] = new String[day_datas.length()];
										attraction[i] = new String[day_datas.length()];
										pic[i] = new String[day_datas.length()];
										address[i] = new String[day_datas.length()];
										lat[i] = new String[day_datas.length()];
										lng[i] = new String[day_datas.length()];
										start[i] = new String[day_datas.length()];
										end[i] = new String[day_datas.length()];
										stay_time[i] = new String[day_datas.length()];
										car_time[i] = new String[day_datas.length()];

										if(day_datas.length() > 0) {
								    		for(int j = 0; j < day_datas.length(); j++) {
								    			final JSONObject day_data = day_datas.getJSONObject(j);
								    			spot_id[i][j] = day_data.getString("spot_id");
								    			String spot_name = day_data.getString("name");
								    		    attraction[i][j] = spot_name;
								    		    address[i][j] = spot_name;
								    		    pic[i][j] = day_data.getString("pic");
								    		    lat[i][j] = day_data.getString("lat");
								    		    lng[i][j] = day_data.getString("lng");
										    
									    		// start and stay are treated as minutes and turned
									    		// into hh:mm. For start 545 and stay 90, start is
									    		// "09:05", end 635 is "10:35", and stay_time is
									    		// "1.5".
									    		int start_time = day_data.getInt("start");
									    		int stay = day_data.getInt("stay");
									    		int end_time = start_time + stay;
									    		NumberFormat formatter = new DecimalFormat("00");
										    
									    		start[i][j] = formatter.format(Math.floor(start_time/60))+":"
									    				+formatter.format(start_time%60);
									    		end[i][j] = formatter.format(Math.floor(end_time/60))+":"
									    				+formatter.format(end_time%60);
									    		// A fixed locale keeps the one-decimal format the
									    		// same whatever the device locale is.
									    		stay_time[i][j] = String.format(Locale.TAIWAN, "%.1f", 
		    											Float.valueOf(stay+"")/60.0f);

									    		car_time[i][j] = day_data.getString("travel_label");
								    		}
								    	}
								    }

								    // Weather uses the first spot of the selected day: day 0 on
								    // first load, or the tab already chosen when reloading after
								    // onRestart.
								    if(lat[day_index].length > 0)
								    	top_item.getWeatherData(Double.valueOf(lat[day_index][0]), Double.valueOf(lng[day_index][0]));
								    // getTabData builds rows for day_index; its argument is not
								    // read.
								    getTabData(0);
								    // Setting the adapter again and rebinding the strip redraws
								    // one tab per day. The listener is set again after
								    // setViewPager.
								    viewPager.setAdapter(pagerAdapter);
						            indicator.setViewPager(viewPager);
						            indicator.setOnPageChangeListener(TravelDetailActivity.this);
					    		}
							}
						} catch (JSONException e) {
							Log.e(TAG, "JSONException:"+e.getMessage());
						}
				    }
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "VolleyError:"+error.getMessage());
					}
				}
		);
		request.setTag(TAG_TRAVEL_DETAIL);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
	}
	
	/**
	 * Tab count starts at 1; setCount ignores zero or negative counts, so the pager never has zero
	 * tabs.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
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
			// Titles are one-based: position 0 shows "Day 1".
			return "Day " + (position+1);
		}
		
		public void setCount(int count) {
			if(count > 0) {
				this.mCount = count;
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * Clears container and adds one TravelDetailItem per spot of day_index. Only the last row
	 * shows its bottom line.
	 */
	private void getTabData(int position) {
		container.removeAllViews();

		for(int i = 0; i < attraction[day_index].length; i++) {
			TravelDetailItem item = new TravelDetailItem(this);
			item.setName(attraction[day_index][i]);
			item.setPeriod(start[day_index][i], end[day_index][i]);
			item.setCarTime(car_time[day_index][i]);
			item.setStayTime(stay_time[day_index][i]);
			item.setCover(pic[day_index][i]);
			// Rows show a one-based number, and the click sends it back as a zero-based position.
			final int index = i+1;
			item.setItemIndex(index);
			if(i == attraction[day_index].length-1)
				item.setBottomLineVisibility(View.VISIBLE);
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(v.getContext(), TravelAttractionActivity.class);
					intent.putExtra("title", topBar.getTitle());
					intent.putExtra("nav", navBar.getNavSelected());
					// Sends the day's id, name and picture arrays plus the tapped position, so the
					// next screen gets the whole day with that spot selected.
					intent.putExtra("id", spot_id[day_index]);
					intent.putExtra("attraction", attraction[day_index]);
					intent.putExtra("pic", pic[day_index]);
					intent.putExtra("index", index-1);
					intent.putExtra("travel_id", id);
					startActivity(intent);
					
					mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.ga_TourDetail))
					.setAction(getString(R.string.ga_BtnSpot))
					.setLabel(id)
					.build());
				}
			});
			container.addView(item);
		}

	}

	/**
	 * Unused pager callback, required by the listener interface.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
	}

	@Override
	public void onPageSelected(int position) {
		day_index = position;
		getTabData(day_index);
	}
}
