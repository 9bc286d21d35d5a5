/*
 * Shows the details of one stop in a trip, picked from a list passed in the intent. The stop is
 * chosen with two horizontal rows that scroll together: a numbered index row and a row of stop
 * names. Choosing a stop, by tapping a number or by letting the index row settle after a drag,
 * highlights it in both rows. It then POSTs for that spot's details, fills the info fields and the
 * cover, and rebuilds the content area for tab 0. The ViewPager only feeds titles to the tab
 * strip. On each tab change, getTabData redraws one shared container from the fields stored by the
 * latest response.
 */
package com.dalvoza.bubutrip;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.text.util.Linkify;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.AttractionBlogItem;
import com.dalvoza.bubutrip.view.AttractionDetailTopItem;
import com.dalvoza.bubutrip.view.AttractionExplainItem;
import com.dalvoza.bubutrip.view.AttractionRelativeItem;
import com.dalvoza.bubutrip.view.CenterLockHorizontalScrollview;
import com.dalvoza.bubutrip.view.IndexItem;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.ScrollListener;
import com.dalvoza.bubutrip.view.TopBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TravelAttractionActivity extends FragmentActivity implements android.support.v4.view.ViewPager.OnPageChangeListener {
	/**
	 * Tag set on every detail request, so getData and onDestroy can cancel all pending requests in
	 * one call.
	 */
	private static final String TAG_TRAVEL_ATTRACTION = "travel_attraction";
	private String TAG;
	private Tracker mTracker;
	private NavBar navBar;
	private ViewPagerAdapter pagerAdapter;
	private PagerSlidingTabStrip indicator;
	private ViewPager viewPager;
	private TopBar topBar;
	private AttractionDetailTopItem top_item;
	private TextView tv_phone, tv_hour, tv_age, tv_address, tv_money, tv_time, tv_tag;
	private RelativeLayout btn_more, rl_index;
	private TextView tv_more;
	private ImageView iv_more;
	private ScrollView sv_container;
	private LinearLayout container, container_place, container_index;
	private ImageButton btn_map, btn_navigation;
	private CenterLockHorizontalScrollview sv_index, sv_place;
	
	/**
	 * Trip id from the intent; it is only handed to the top item.
	 */
	private String travel_id;
	/**
	 * Parallel arrays, each with an empty entry at both ends, so the spot at 0-based list position
	 * p sits at p+1 and name view k of the place row lines up with entry k.
	 */
	private String[] place, id, pic;
	
	/**
	 * 0-based list position of the spot now shown. Index item pre_index+3, place view pre_index+1
	 * and id[pre_index+1] all belong to it, and the tracking labels read it too.
	 */
	private int pre_index = 0;
	/**
	 * Initial 0-based list position from the intent; it is applied once, after the index row has
	 * been laid out.
	 */
	private int selected;
	private String intro = "";
	private String memo = "";
	/**
	 * These three stay null until a successful response and are reset to null when a spot has no
	 * id or its request fails; getTabData checks each before use.
	 */
	private JSONArray blog = null;
	private JSONArray more_blog = null;
	private JSONArray rel_spots = null;
	private String lat, lng, address, name;
	
	/**
	 * Member token from preferences. It stays empty when none is stored, and then it is left out
	 * of the request.
	 */
	private String bbtoken = "";
	int screenHeight;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		MyApplication application = (MyApplication) getApplication();
		mTracker = application.getDefaultTracker();
		
		setContentView(R.layout.activity_attraction_detail);
		SharedPreferences sp = getSharedPreferences("member_info", MODE_PRIVATE);
		bbtoken = sp.getString("member_token", "");
		
		getIntentData();
		
		connectLayout();
		getTabData(0);
		setListener();
	}
	
	/**
	 * Example: attraction {A, B, C} gives place {"", A, B, C, ""}, with id and pic padded the same
	 * way. The "attraction" extra must be present, and the id and pic extras must be at least as
	 * long as it.
	 */
	private void getIntentData() {
		travel_id = getIntent().getStringExtra("travel_id");
		String[] attraction = getIntent().getStringArrayExtra("attraction");
		String[] spot_id = getIntent().getStringArrayExtra("id");
		String[] spot_pic = getIntent().getStringArrayExtra("pic");
		selected = getIntent().getIntExtra("index", 0);
		
		place = new String[attraction.length + 2];
		id = new String[attraction.length + 2];
		pic = new String[attraction.length + 2];
		place[0] = "";
		id[0] = "";
		pic[0] = "";
		for (int i = 0; i < attraction.length; i++) {
			place[i + 1] = attraction[i];
			id[i + 1] = spot_id[i];
			pic[i + 1] = spot_pic[i];
		}
		place[attraction.length + 1] = "";
		id[attraction.length + 1] = "";
		pic[attraction.length + 1] = "";
	}
	
	@Override
	protected void onDestroy() {
		// Stops the weather lookup and cancels detail requests still queued, so no response
		// callback fills views after the activity is gone.
		top_item.getWeatherView().stopGetWeather();
		ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG_TRAVEL_ATTRACTION);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// The nav bar's receiver only runs while the activity is in the foreground; onResume
		// starts it again.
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
		// Back first closes an open search view, and only leaves the activity when none is
		// showing.
		if(navBar.isSearchViewShow()) {
			navBar.setSearchViewVisibility(View.GONE);
		}
		else {
			super.onBackPressed();
		}
	}
	
	/**
	 * Shown by both the map and the navigation button when getData found no usable coordinates for
	 * the current spot.
	 */
	private void showNoLatLngDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("BuBuTrip")
		.setMessage("無法取得經緯度資料，該功能暫時無法使用")
	    .setPositiveButton("確認", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
	    });
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	private void setListener() {
		// The visibility of tv_tag is the only expand state. When the tag is shown, the button
		// collapses the info lines to single lines and shows the "more" label; otherwise it
		// expands them and hides the label.
		btn_more.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if(tv_tag.getVisibility() == View.VISIBLE) {
					tv_tag.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					iv_more.setImageResource(R.drawable.ic_godown);
					tv_address.setSingleLine(true);
					tv_phone.setSingleLine(true);
					tv_money.setSingleLine(true);
					tv_time.setSingleLine(true);
				}
				else {
					tv_tag.setVisibility(View.VISIBLE);
					tv_more.setVisibility(View.INVISIBLE);
					iv_more.setImageResource(R.drawable.ic_goback);
					tv_address.setSingleLine(false);
					tv_phone.setSingleLine(false);
					tv_money.setSingleLine(false);
					tv_time.setSingleLine(false);
				}
			}
		});
		
		btn_map.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// lat and lng are always set or cleared together in getData, so checking both is
				// the same as checking either one.
				if(((lat == null) && (lng == null))) {
					showNoLatLngDialog();
				}
				else {
					Intent intent = new Intent(TravelAttractionActivity.this, MapActivity.class);
					intent.putExtra("attraction_lat", new double[]{Double.valueOf(lat)});
					intent.putExtra("attraction_lng", new double[]{Double.valueOf(lng)});
					intent.putExtra("name", new String[]{name});
					startActivity(intent);
					// The tracking label is the id of the spot now shown, the same label used by
					// the tab events.
					mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_SpotDetail)).setAction(getString(R.string.ga_BtnGoogleMap)).setLabel(id[pre_index+1]).build());
				}
			}
		});
		
		btn_navigation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(((lat == null) && (lng == null))) {
					showNoLatLngDialog();
				}
				else {
		        	// The item order decides the switch below: 0 hands the spot to
		        	// BluetoothActivity and 1 opens a web map URL for directions.
		        	final CharSequence[] items = {"車用主機", "Google Map"};
		        	AlertDialog alert = new AlertDialog.Builder(v.getContext())
		                    .setTitle("選擇導航方式")
		                    .setItems(items, new DialogInterface.OnClickListener() {
		                        @Override
		                        public void onClick(DialogInterface dialog, int which) {
		                        	switch (which) {
		                        	case 0:
		                        		// Six fixed decimals in US symbols, then the dot is
		                        		// removed. For example, 25.033964 becomes "25033964" and
		                        		// 121.5 becomes "121.500000" and then "121500000".
		                        		DecimalFormat f = new DecimalFormat("#.000000", new DecimalFormatSymbols(Locale.US));
		                        		dialog.dismiss();
		                        		Intent b_intent = new Intent(TravelAttractionActivity.this, BluetoothActivity.class);
		                        		b_intent.putExtra("travelName", name);
		                        		b_intent.putExtra("destName", new String[]{name});
		                        		b_intent.putExtra("destX", new String[]{f.format(Double.valueOf(lat)).replace(".", "")});
		                        		b_intent.putExtra("destY", new String[]{f.format(Double.valueOf(lng)).replace(".", "")});
		                        		b_intent.putExtra("destAddress", new String[]{address});
		                        		startActivity(b_intent);
		                        		mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_SpotDetail)).setAction(getString(R.string.ga_BtnCarNavigation)).setLabel(id[pre_index+1]).build());
		                        		break;
		                        	case 1:
		                        		dialog.dismiss();
		                                // daddr carries the destination as "lat,lng" in the
		                                // strings the server returned.
		                                Uri geoLocation = Uri.parse("http://maps.google.com/maps?daddr=" + lat + "," + lng);
		                                Intent intent = new Intent(Intent.ACTION_VIEW);
		                                intent.setData(geoLocation);
		                                // resolveActivity returns null when no installed app can
		                                // handle the view intent. In that case the user is offered
		                                // the store page instead of hitting an exception from
		                                // startActivity.
		                                if (intent.resolveActivity(getPackageManager()) != null) {
		                                	startActivity(intent);
		                                }
		                                else {
		                                	AlertDialog.Builder builder = new AlertDialog.Builder(TravelAttractionActivity.this);
		                                	builder.setMessage("未安裝Google Map，是否前往下載Google Map?")
		                        		    .setPositiveButton("是", new DialogInterface.OnClickListener() {
		                        		    public void onClick(DialogInterface dialog, int id) {
		                        		    	
		                        		    	dialog.dismiss();
		                        		    	
		                        		        Uri download = Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps");
		                        		        Intent intent = new Intent(Intent.ACTION_VIEW);
		                        		        intent.setData(download);
		                        		        startActivity(intent);
		                        		    }
		                        		    })
		                        		    .setNegativeButton("否", new DialogInterface.OnClickListener() {
		                        		    public void onClick(DialogInterface dialog, int id) {
		                        		        dialog.dismiss();
		                        		    }
		                        		    })
		                        			.setCancelable(false);
		                                	AlertDialog alert = builder.create();
		                                	alert.show();
		                                }
		                        		// This event is sent whether or not an app was found to
		                        		// open the directions.
		                        		mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_SpotDetail)).setAction(getString(R.string.ga_BtnGoogleMapNivigation)).setLabel(id[pre_index+1]).build());
		                                break;
		                            }
		                        }
		                    })
		                    .setPositiveButton("取消", new DialogInterface.OnClickListener() {
		                        public void onClick(DialogInterface dialog, int id) {
		                             dialog.dismiss();
		                        }
		                    })
		                    .create();
				    alert.show();
				}
			}
		});
	}
	
	@SuppressLint("ClickableViewAccessibility")
	private void connectLayout() {
		TAG = getClass().getSimpleName();
		
		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		int screenWidth = displaymetrics.widthPixels;
		screenHeight = displaymetrics.heightPixels;
		
		navBar = (NavBar) findViewById(R.id.navbar);
		// Which nav tab is highlighted comes from the intent, and defaults to the travel tab.
		navBar.setNavSelected(getIntent().getIntExtra("nav", NavBar.TAB_TRAVEL));
		
		topBar = (TopBar) findViewById(R.id.topbar_attraction_detail);
		String title = getIntent().getStringExtra("title");
		if(title == null) title = "找行程";
		topBar.setTitle(title);
		
		TextView tv_title = (TextView) findViewById(R.id.textView_attraction_detail_title);
		tv_title.setVisibility(View.GONE);
		
		indicator = (PagerSlidingTabStrip) findViewById(R.id.tabs_attraction_detail);
		viewPager = (ViewPager) findViewById(R.id.viewPager_attraction_detail);
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewPager);
		indicator.setOnPageChangeListener(this);
		
		top_item = (AttractionDetailTopItem) findViewById(R.id.topItem_attraction_detail);
		top_item.setItemId(travel_id);
		top_item.setType(AttractionDetailTopItem.Type.TRAVEL);
		
		tv_phone = (TextView) findViewById(R.id.textView_attraction_detail_phone);
		Linkify.addLinks(tv_phone, Linkify.ALL);
		tv_phone.setLinkTextColor(getResources().getColor(R.color.blue_dark));
		
		tv_hour = (TextView) findViewById(R.id.textView_attraction_detail_hour);
		tv_age = (TextView) findViewById(R.id.textView_attraction_detail_age);
		tv_age.setText(Html.fromHtml("88<sup>+</sup>"));
		tv_address = (TextView) findViewById(R.id.textView_attraction_detail_address);
		tv_money = (TextView) findViewById(R.id.textView_attraction_detail_money);
		tv_time = (TextView) findViewById(R.id.textView_attraction_detail_time);
		tv_tag = (TextView) findViewById(R.id.textView_attraction_detail_tag);

		btn_more = (RelativeLayout) findViewById(R.id.relativeLayout_attraction_detail_more);
		tv_more = (TextView) findViewById(R.id.textView_attraction_detail_more);
		iv_more = (ImageView) findViewById(R.id.imageView_attraction_detail_more);
		
		sv_container = (ScrollView) findViewById(R.id.scrollView_attraction_detail);
		container = (LinearLayout) findViewById(R.id.linearLayout_attraction_detail_container);
		
		// The content container is at least the screen height minus the header, tab strip and
		// footer heights.
		int min_height = screenHeight-getResources().getDimensionPixelSize(R.dimen.header_height)-getResources().getDimensionPixelSize(R.dimen.tab_height)-
				getResources().getDimensionPixelSize(R.dimen.footer_height);
		container.setMinimumHeight(min_height);
		
		btn_map = (ImageButton) findViewById(R.id.imageButton_attraction_detail_map);
		btn_navigation = (ImageButton) findViewById(R.id.imageButton_attraction_detail_navigation);
		
		rl_index = (RelativeLayout) findViewById(R.id.relativeLayout_attraction_detail_index);
		rl_index.setVisibility(View.VISIBLE);
		sv_index = (CenterLockHorizontalScrollview) findViewById(R.id.horizontalScrollView_attraction_detail_index);
		sv_place = (CenterLockHorizontalScrollview) findViewById(R.id.horizontalScrollView_attraction_detail_place);
		sv_place.setVisibility(View.VISIBLE);
		
		container_place = (LinearLayout) findViewById(R.id.linearLayout_attraction_detail_place);
		container_index = (LinearLayout) findViewById(R.id.linearLayout_attraction_detail_index);
		
		// Returning false lets the scroll view still handle the touch. On release, the index row's
		// scroller task is started, and it is the one that gets snapped.
		sv_index.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					sv_index.startScrollerTask();
				}
				return false;
			}
		});
		// A release on the place row also starts the index row's task, because the place row
		// follows the index row through the scroll listeners.
		sv_place.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if(event.getAction() == MotionEvent.ACTION_UP){
					sv_index.startScrollerTask();
				}
				return false;
			}
		});
		// Finds the index item under the row's horizontal center, moves the highlight in both rows
		// to it, centers it exactly, and loads its spot.
		sv_index.setOnScrollStopListner(new CenterLockHorizontalScrollview.onScrollStopedListner() {
			@Override
			public void onScrollStoped() {
				// The center is measured in the child layout's coordinates, the same space as each
				// item's getLeft.
				int center = sv_index.getScrollX() + sv_index.getWidth()/2;
				LinearLayout linearLayout = (LinearLayout)sv_index.getChildAt(0);
				int chilrenNum = linearLayout.getChildCount();
				for (int i = 0; i < chilrenNum; i++) {
					View v = linearLayout.getChildAt(i);
					// Every child added in connectLayout is an IndexItem; this check only skips
					// any other view.
					if(!(v.getClass() == IndexItem.class)) continue;

					int viewLeft = v.getLeft();
					int viewWidth = v.getWidth();
					if (center >= viewLeft && center <= viewLeft+viewWidth) { // 如果剛好在View內部
						((IndexItem)container_index.getChildAt(pre_index+3)).setSecond();
						((TextView)container_place.getChildAt(pre_index+1)).setTextColor(getResources().getColor(R.color.gray));
						sv_place.setCenter(i-2);
						
						((IndexItem)container_index.getChildAt(i)).setMain();
						((TextView)container_place.getChildAt(i-2)).setTextColor(getResources().getColor(R.color.black));
						// This moves the item's midpoint to the row center. For example, left 300,
						// width 100 and center 320 scroll by 30.
						sv_index.smoothScrollBy(viewWidth/2+viewLeft-center, 0);
						
						// Index item i maps to list position i-3 and place view i-2, matching the
						// offsets in selecteAttraction.
						pre_index = i-3;
						getData();
						top_item.setCover(pic[i-2]);
						
						break;
					}
				}
			}
		});
		
		sv_index.setScrollListener(new ScrollListener() {
			@Override
			public void onScrollChanged(View syncedScrollView, int l, int t, int oldl, int oldt) {
				// Index items are a seventh of the screen wide and place views a third, so one
				// step is 7/3 times wider in the place row. Dividing first truncates: l=31 gives
				// 70, the same as l=30.
				sv_place.scrollTo(l/3*7, t);
			}
		});
		sv_place.setScrollListener(new ScrollListener() {
			@Override
			public void onScrollChanged(View syncedScrollView, int l, int t, int oldl, int oldt) {
				// This is the reverse ratio; for example, l=70 gives 30. The two listeners call
				// each other's scrollTo, and the round trip settles because the truncated values
				// map back.
				sv_index.scrollTo(l/7*3, t);
			}
		});
		
		// The index row has three blank items on each side of the numbered ones. With seven items
		// visible, the first and last numbers can still reach the center.
		for(int i=0; i<place.length+4; i++) {
			final int index = i;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth/7, LinearLayout.LayoutParams.MATCH_PARENT);
			IndexItem item = new IndexItem(this);
			item.setLayoutParams(params);
			// Items 3 to place.length are numbered 1 to n; item 3 starts highlighted to match
			// pre_index 0.
			if(i>2 && i<place.length+1) {
				if(i == 3) {
					item.setMain();
					item.setText(i-2);
				}
				else {
					item.setSecond();
					item.setText(i-2);
				}
			}
			item.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Taps on the blank padding items are ignored.
					if(index>2 && index<place.length+1) {
						selecteAttraction(index);
					}
				}
			});
			container_index.addView(item);
		}
		
		// One view per padded place entry, a third of the screen wide. Both blank ends stay empty
		// so the first and last names can be centered; view 1 starts dark to match pre_index 0.
		for(int i=0; i<place.length; i++) {
			TextView tv_index = new TextView(this);
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth/3, LinearLayout.LayoutParams.MATCH_PARENT);
			tv_index.setLayoutParams(params);
			tv_index.setGravity(Gravity.CENTER);
			tv_index.setTextColor(getResources().getColor(R.color.gray));
			if(i == 1) tv_index.setTextColor(getResources().getColor(R.color.black));
			if(i>0 && i<place.length-1) tv_index.setText(""+place[i]);
			
			container_place.addView(tv_index);
		}
		
		// Widths are only known after layout, so the first selection and its centering wait for
		// it. The listener removes itself and therefore runs once; the JELLY_BEAN check picks the
		// method name that the API level provides.
		rl_index.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
			@Override
			public void onGlobalLayout() {
				if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
					rl_index.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				}
				else {
					rl_index.getViewTreeObserver().removeOnGlobalLayoutListener(this);
				}

				// Converts the intent's 0-based position to its index item; for example, selected
				// 0 gives item 3.
				selecteAttraction(selected+3);
			}
		});
	}
	
	/**
	 * Takes an index item position (3 to n+2) and moves the highlight from the old spot to it in
	 * both rows. It centers both rows, stores the new pre_index, requests the spot and sets its
	 * cover. Example: index 4 clears item pre_index+3, lights item 4 and place view 2, sets
	 * pre_index to 1, and uses pic[2].
	 */
	private void selecteAttraction(int index) {
		
		// Both rows are centered explicitly, because the scroll listeners would otherwise be the
		// only link between them.
		sv_index.setCenter(index);
		((IndexItem)container_index.getChildAt(pre_index+3)).setSecond();
		((TextView)container_place.getChildAt(pre_index+1)).setTextColor(getResources().getColor(R.color.gray));
		
		sv_place.setCenter(index-2);
		
		((IndexItem)container_index.getChildAt(index)).setMain();
		((TextView)container_place.getChildAt(index-2)).setTextColor(getResources().getColor(R.color.black));
		
		// pre_index must be updated before getData, which reads id[pre_index+1].
		pre_index = index-3;
		getData();
		top_item.setCover(pic[index-2]);
	}
	
	/**
	 * Either clears the shown details at once or posts one tagged request. In both cases tab 0 is
	 * shown and the page is scrolled to the top once the spot's state is set.
	 */
	private void getData() {
		// an answer still on its way is for the spot selected before
		ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG_TRAVEL_ATTRACTION);
		String url = "https://www.travel-app.example/spots/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		// The literal text "null" as an id means no details can be fetched. Everything is cleared
		// locally without a request, which also leaves lat and lng null for the map buttons.
		if(id[pre_index+1].equals("null")) {
			lat = null;
			lng = null;
			intro = "";
			memo = "";
			blog = null;
			more_blog = null;
			rel_spots = null;
			top_item.setFire("0");
			top_item.setGoodChecked(false);
			top_item.setHeartChecked(false);
			top_item.setPics(null);
			tv_address.setText(getString(R.string.empty_msg));
			tv_phone.setText(getString(R.string.empty_msg));
			tv_money.setText(getString(R.string.empty_msg));
			tv_time.setText(getString(R.string.empty_msg));
			tv_tag.setText("");
			viewPager.setCurrentItem(0);
			getTabData(0);
			sv_container.scrollTo(0, 0);
		}
		else {
			jsonParams.put("id", id[pre_index+1]);
			// The token is sent only when the member has one stored; the response's is_liked and
			// is_fav set the two toggle states.
			if(!bbtoken.equals("")) {
				jsonParams.put("bbtoken", bbtoken);
			}
			MyPostRequest request = new MyPostRequest(Request.Method.POST, url, jsonParams, new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						JSONObject result = new JSONObject(response);
						// When success is not 1, nothing is changed, and the fields and views keep
						// the previous spot's values.
						if(result.getInt("success") == 1) {
							JSONObject data = result.getJSONObject("data");
							name = data.getString("name");
							intro = data.getString("description");
							memo = data.getString("tip");
							String tel = data.getString("tel");
							address = data.getString("address");
							lat = data.getString("lat");
							lng = data.getString("lng");
							top_item.setShareLink(data.getString("canon_url"));
							
							String fees = data.getString("fees");
							String openhours = data.getString("openhours");
							String age_min = data.getString("age_min");
							
							int count_likes = Integer.valueOf(data.getString("count_likes"));
							int count_favs = Integer.valueOf(data.getString("count_favs"));
							boolean is_liked = data.getBoolean("is_liked");
							boolean is_fav = data.getBoolean("is_fav");
							
							// stay_mins is divided by 60 into hours with one decimal; for example,
							// "90" becomes "1.5".
							String stay_mins = String.format(Locale.TAIWAN, "%.1f", Float.valueOf(data.getString("stay_mins"))/60f);
							blog = data.getJSONArray("rel_blogs");
							more_blog = data.getJSONArray("more_blogs");
							rel_spots = data.getJSONArray("rel_spots");
							
							JSONArray pics_array = data.getJSONArray("pics");
							if(pics_array.length() > 0) {
								String[] pics = new String[pics_array.length()];
								for(int i=0; i<pics_array.length(); i++) {
									pics[i] = pics_array.getString(i);
								}
								top_item.setPics(pics);
							}
							else {
								top_item.setPics(null);
							}
							
							// The tags are joined with dots and no trailing dot; for example, [a,
							// b, c] becomes "a.b.c". An empty list shows 無.
							JSONArray tags_array = data.getJSONArray("tags");
							if(tags_array.length() > 0) {
								String tags = "";
								for(int i=0; i<tags_array.length(); i++) {
									if(i == tags_array.length()-1) {
										tags += tags_array.getString(i);
									}
									else {
										tags += tags_array.getString(i) + ".";
									}
								}
								tv_tag.setText(tags);
							}
							else {
								tv_tag.setText("無");
							}
							
							// The fire count is favourites plus likes; for example, 4 and 6 show
							// "10".
							top_item.setFire(""+(count_favs+count_likes));
							try {
								top_item.getWeatherData(Double.valueOf(lat), Double.valueOf(lng));
							} catch (NumberFormatException e) {
								// no coordinates: no weather, and the map and navigation say so
								lat = null;
								lng = null;
							}
							top_item.setGoodChecked(is_liked);
							top_item.setHeartChecked(is_fav);
							// Empty address, phone, fee and hours strings show the shared empty
							// message instead of a blank line.
							tv_address.setText(address.equals("")?getString(R.string.empty_msg):address);
							if(tel.equals("")) {
								tv_phone.setText(getString(R.string.empty_msg));
							}
							else {
								tv_phone.setText(tel);
								Linkify.addLinks(tv_phone, Linkify.ALL);
							}
							tv_money.setText(fees.equals("")?getString(R.string.empty_msg):fees);
							tv_time.setText(openhours.equals("")?getString(R.string.empty_msg):openhours);
							tv_age.setText(Html.fromHtml(age_min+"<sup>+</sup>"));
							tv_hour.setText(stay_mins);
							// Tab 0 is shown again for the new spot. getTabData runs last, so the
							// intro and tip fields set above are already in place.
							viewPager.setCurrentItem(0);
							sv_container.scrollTo(0, 0);
							getTabData(0);
						}
					} catch (JSONException e) {
						// A JSON error leaves the fields the response set before the failing key,
						// and the views are not refreshed.
						Log.e(TAG, "VolleyError:" + e.getMessage());
					}
				}
			}, new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// Any network or server error clears the state the same way as a spot without
					// an id.
					Log.e(TAG, "VolleyError:" + error.getMessage());
					// not loaded: show the stop without details, not the spot shown before
					lat = null;
					lng = null;
					intro = "";
					memo = "";
					blog = null;
					more_blog = null;
					rel_spots = null;
					top_item.setFire("0");
					top_item.setGoodChecked(false);
					top_item.setHeartChecked(false);
					top_item.setPics(null);
					tv_address.setText(getString(R.string.empty_msg));
					tv_phone.setText(getString(R.string.empty_msg));
					tv_money.setText(getString(R.string.empty_msg));
					tv_time.setText(getString(R.string.empty_msg));
					tv_tag.setText("");
					viewPager.setCurrentItem(0);
					getTabData(0);
					sv_container.scrollTo(0, 0);
				}
			});
			// The tag lets the next getData call, or onDestroy, cancel this request before its
			// answer arrives.
			request.setTag(TAG_TRAVEL_ATTRACTION);
			ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
		}
	}
	
	/**
	 * Empties the shared container and refills it for tab 0 (intro and tip), 1 (blogs) or 2
	 * (related spots). It uses the fields from the latest response and sends one tracking event
	 * labelled with the current spot id.
	 */
	private void getTabData(int position) {
		container.removeAllViews();
		container.setPadding(0, 0, 0, 0);
		switch(position) {
		case 0:
			AttractionExplainItem explain_item = new AttractionExplainItem(this);
			explain_item.setIntro(intro);
			// An empty tip is not passed on, so the explain item keeps its own default for it.
			if(!memo.equals("")) {
				explain_item.setTip(memo);
			}
			explain_item.setId(id[pre_index+1]);
			container.addView(explain_item);
			mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_SpotDetail)).setAction(getString(R.string.ga_BtnSpotIntro)).setLabel(id[pre_index+1]).build());
			break;
		case 1:
			AttractionBlogItem blog_item = new AttractionBlogItem(this);
			if(blog != null) {
				blog_item.setBlogData(blog);
			}
			if(more_blog != null) {
				blog_item.setMoreBlogData(more_blog);
			}
			container.addView(blog_item);
			mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_SpotDetail)).setAction(getString(R.string.ga_BtnSpotBlog)).setLabel(id[pre_index+1]).build());
			break;
		case 2:
			// A null or empty related list shows a 無資料 placeholder instead of items.
			if(rel_spots != null && rel_spots.length() > 0) {
				container.setPadding(getResources().getDimensionPixelSize(R.dimen.unit_10dp), 0, 0, 0);
				for(int i=0; i<rel_spots.length(); i++) {
					try {
						JSONObject data = rel_spots.getJSONObject(i);
						final String id = data.getString("id");
						final String pic = data.getString("pic");
						int area_no = Integer.valueOf(data.getString("area_no"));
						int count_favs = Integer.valueOf(data.getString("count_favs"));
						int count_likes = Integer.valueOf(data.getString("count_likes"));
						// area_no indexes the area_list string array directly.
						String area = getResources().getStringArray(R.array.area_list)[area_no];
						String name = data.getString("name");
						
						AttractionRelativeItem relative_item = new AttractionRelativeItem(this);
						relative_item.setName(name);
						relative_item.setArea(area);
						relative_item.setFire(""+(count_favs+count_likes));
						relative_item.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// A related spot opens in AttractionDetailActivity with its id and
								// picture, not in this trip view.
								Intent intent = new Intent(v.getContext(), AttractionDetailActivity.class);
								intent.putExtra("attraction_id", id);
								intent.putExtra("attraction_pic", pic);
								startActivity(intent);
							}
						});
						container.addView(relative_item);
						// The cover is set only after the item has been added to the container.
						relative_item.setCover(pic);
					} catch (JSONException e) {
						Log.e(TAG, "JSONException:" + e.getMessage());
					}
				}
			}
			else {
				TextView tv_empty = new TextView(this);
				tv_empty.setText("無資料");
				tv_empty.setGravity(Gravity.CENTER);
				tv_empty.setTextColor(getResources().getColor(R.color.gray_light));
				tv_empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources().getDimensionPixelSize(R.dimen.large_text_size));
				tv_empty.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
				container.addView(tv_empty);
			}
			mTracker.send(new HitBuilders.EventBuilder().setCategory(getString(R.string.ga_SpotDetail)).setAction(getString(R.string.ga_BtnRelateSpot)).setLabel(id[pre_index+1]).build());
			break;
		}
	}
	
	/**
	 * Returns a DummyFragment for every page, so the pager only gives the tab strip three titled
	 * pages. The real content is drawn into the container by getTabData.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
        protected final String[] CONTENT = new String[] { "景點說明", "部落客推薦", "關聯景點" };
        private int mCount = CONTENT.length;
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
            return CONTENT[position];
        }
    }
	@Override
	public void onPageScrollStateChanged(int arg0) {}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {}

	@Override
	public void onPageSelected(int position) {
		getTabData(position);
		sv_container.scrollTo(0, indicator.getTop());
	}
}
