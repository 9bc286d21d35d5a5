/*
 * Shows another member's trips and favourites in three tabs, loading them page by page from the
 * server. A PagerSlidingTabStrip over a ViewPager only picks the tab: each page holds a new
 * DummyFragment, and the rows of the chosen tab are appended to one LinearLayout inside a
 * pull-to-refresh scroll view. getTabData is the single entry for loading. It checks the
 * isUpdating flag, can reset paging, and hands off to one of three Volley POST loaders chosen by
 * current_tab. Each loader stores total_page, appends a page of rows, advances page and clears the
 * busy flag. Swipe-down, reaching the bottom, a tab change, and a restart after a load was cut off
 * all come back through getTabData.
 */
package com.dalvoza.bubutrip;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v4.widget.SwipeRefreshLayout.OnRefreshListener;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.astuetz.PagerSlidingTabStrip;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.utils.MyPostRequest;
import com.dalvoza.bubutrip.view.MemberTopItem;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.ObservableScrollView;
import com.dalvoza.bubutrip.view.ObservableScrollView.OnBottomReachedListener;
import com.dalvoza.bubutrip.view.RoundedImageView;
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

/**
 * Receives its own tab-strip, pull-to-refresh and scroll-bottom events, and each of these leads to
 * getTabData.
 */
public class FriendNormalActivity extends FragmentActivity implements OnPageChangeListener, OnRefreshListener, OnBottomReachedListener {
	/**
	 * Volley tag set on every request, so onStop and onPageSelected can cancel all of this
	 * screen's loads at once.
	 */
	private static final String TAG_FRIEND_NORMAL = "friend_normal";
	/**
	 * Relation values are read from the RELATION extra in connnectLayout; a missing extra counts
	 * as IS_NOTHING.
	 */
	public static final int IS_NOTHING=0;
	public static final int IS_LOOK=1;
	public static final int IS_FRIEND=2;
	public static final String RELATION = "relation";
	/**
	 * Order matches the titles in ViewPagerAdapter.CONTENT and the positions handled in
	 * onPageSelected.
	 */
	private enum Tab{
		MY, ATTRACTION, TRAVEL
	}
	
	private String TAG;
	private NavBar navBar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private ObservableScrollView mObservableScrollView;
	private LinearLayout container;
	private Tab current_tab;
	private PagerSlidingTabStrip indicator;
	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	
	/**
	 * True while a request is in flight; getTabData starts nothing new until a response, an error,
	 * onStop or a tab change clears it.
	 */
	private boolean isUpdating = false;
	/**
	 * Set in onStop when a load was cancelled mid-flight, so that onRestart can issue it again.
	 */
	private boolean isCutOff = false;
	/**
	 * page is the next page to request: it starts at 1 and rises only after a non-empty page,
	 * while total_page comes from each response. With total_page 3, pages 1 to 3 load and page
	 * then stands at 4, so onBottomReached stops asking.
	 */
	private int total_page=1;
	private int page=1;
	/**
	 * Empty when no member token is stored; the loaders send bbtoken only when it is non-empty.
	 */
	private String bbtoken = "";
	/**
	 * Member whose lists are shown, taken from the "id" extra and sent as the user parameter.
	 */
	private String id;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_friend_normal);
		bbtoken = getSharedPreferences("member_info", Context.MODE_PRIVATE).getString("member_token", "");
		ImageUtil.initImageLoader(this, R.drawable.bg_gray_dark_corner, R.drawable.bg_gray_dark_corner);
		id = getIntent().getStringExtra("id");
		// Views must be wired before getTabData, which uses swipeRefreshLayout and container.
		connnectLayout();
		
		current_tab = Tab.MY;
		// First load starts at page 1 without clearing, since the container is still empty.
		getTabData(false);
	}
	private void connnectLayout() {
		TAG = getClass().getSimpleName();
		TopBar topBar = (TopBar)findViewById(R.id.topbar_friend_normal);
		topBar.setTitle("好友與關注");
		navBar = (NavBar)findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);
		
		MemberTopItem topItem = (MemberTopItem)findViewById(R.id.topItem_friend_normal);
		topItem.setName(getIntent().getStringExtra("name"));
		topItem.setCover(getIntent().getStringExtra("pic"));
		topItem.setId(id);
		// Only a member with no relation gets the add-look button made visible; the other cases
		// keep the item's default.
		switch (getIntent().getIntExtra(RELATION, IS_NOTHING)){
		case IS_LOOK:
			break;
		case IS_FRIEND:
			break;
		case IS_NOTHING:
			topItem.setAddLookVisibility(View.VISIBLE);
			break;
		}
		
		swipeRefreshLayout = (SwipeRefreshLayout)findViewById(R.id.swipeRefreshLayout_friend_normal);
		swipeRefreshLayout.setOnRefreshListener(this);
		mObservableScrollView = (ObservableScrollView)findViewById(R.id.observableScrollView_friend_normal);
		mObservableScrollView.setOnBottomReachedListener(this);
		container = (LinearLayout)findViewById(R.id.linearLayout_friend_normal_container);
		
		
		indicator = (PagerSlidingTabStrip) findViewById(R.id.tabs_friend_normal);

		viewPager = (ViewPager) findViewById(R.id.viewPager_friend_normal);
		// Each page holds an empty DummyFragment, so the strip is only a selector and all rows of
		// every tab go into the shared container.
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		
		indicator.setViewPager(viewPager);
		// The listener goes on the strip, which forwards page changes to onPageSelected here.
		indicator.setOnPageChangeListener(this);		
	}

	@Override
	protected void onPause() {
		// The receiver is stopped here and started again in onResume, so it runs only while the
		// screen is in front.
		navBar.stopReceiver();
		super.onPause();
	}
	@Override
	protected void onStop() {
		if (ApiHelper.getInstance(getApplicationContext()) !=null){
    		// Cancelling by tag means the cancelled loads' callbacks never run, so they would
    		// never clear isUpdating or the spinner; both are reset by hand here.
    		ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG_FRIEND_NORMAL);
    		// Records whether a load was cut off before the busy flag is cleared.
    		isCutOff = isUpdating;
    		isUpdating = false;
    		swipeRefreshLayout.setRefreshing(false);
    	}
		super.onStop();
	}
	@Override
	protected void onRestart() {
		super.onRestart();
		if (isCutOff){
			// Issues the cut-off request again with the same page, appending without clearing,
			// because page only advances when a response is delivered.
			getTabData(false);
		}
	}
	@Override
	protected void onResume() {
		navBar.startReceiver();
		super.onResume();
	}
	@Override
	public void onBackPressed() {
		// Back first closes an open nav-bar search view; only a second press leaves the screen.
		if (navBar.isSearchViewShow()){
			navBar.setSearchViewVisibility(View.GONE);
		}else{
			super.onBackPressed();
		}
	}
	
	@Override
	public void onRefresh() {
		// Pull-down reloads the current tab from page 1.
		getTabData(true);
	}
	@Override
	public void onBottomReached() {
		// Asks for the next page while page has not passed total_page; getTabData itself drops the
		// call if a load is already running.
		if (page <= total_page){
			getTabData(false);
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	

	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	@Override
	public void onPageSelected(int position) {
		// Positions 0 to 2 follow the tab titles; any other position leaves current_tab unchanged.
		switch (position){
		case 0:
			current_tab = Tab.MY;
			break;
		case 1:
			current_tab = Tab.ATTRACTION;
			break;
		case 2:
			current_tab = Tab.TRAVEL;
			break;
		}
		// Drops any load of the old tab so its rows never land in the cleared container. The busy
		// flag is then cleared by hand so the guard in getTabData lets the new load through.
		ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG_FRIEND_NORMAL);
		isUpdating = false;
		getTabData(true);
	}
	
	private void getTabData(boolean clean){
		// Calls made while a load runs are ignored, so repeated bottom-reached events request each
		// page only once.
		if (!isUpdating){
			if (!swipeRefreshLayout.isRefreshing()){
				// The spinner is shown for every load, including bottom paging and the first load.
				swipeRefreshLayout.setRefreshing(true);
			}
			isUpdating = true;
			// A clean load resets paging and removes all rows, including any empty-list message.
			if (clean){
				total_page=1;
				page=1;
				container.removeAllViews();
			}
			switch (current_tab){
			case MY:
				getMyData();
				break;
			case ATTRACTION:
				getAttractionData();
				break;
			case TRAVEL:
				getTravelData();
				break;
			}
		}
	}
	
	
	private void getTravelData() {
		// Follows the same request and paging flow as getAttractionData and getMyData; only the
		// endpoint, row layout and target activity differ.
		Map<String, String> jsonParams = new HashMap<String, String>();
		String url = "https://www.journey-planner.example/favs/trips/";
		jsonParams.put("json", "1");
		jsonParams.put("user", id);
		jsonParams.put("sort","");
		// Requests the page held in page, which advances only after a successful non-empty
		// response.
		jsonParams.put("p",""+page);
		if (!bbtoken.equals("")){
			jsonParams.put("bbtoken", bbtoken);
		}
		MyPostRequest request = new MyPostRequest(Method.POST, url, jsonParams,
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					try{
						JSONObject result = new JSONObject(response);
						// total_page is refreshed from every response that parses, before success
						// is checked.
						total_page = result.getInt("total_pages");
						if(result.getInt("success")==1){
							JSONArray items = result.getJSONArray("data");
							// A non-empty page adds rows and advances page. An empty one adds the
							// message only when the container has no rows, so an empty later page
							// adds nothing.
							if (items.length() >0){
								LayoutInflater inflater = getLayoutInflater();
								for(int i=0; i<items.length(); i++){
									JSONObject data = items.getJSONObject(i);
									// These locals shadow the id field; the final copies are what
									// the row's click listener captures.
									final String id = data.getString("id");
									final String name = data.getString("name");	
									final String pic = data.getString("pic");	
									String area_no = data.getString("area_no");
									String days = data.getString("days");
									String author = data.getJSONObject("user").getString("name");
									String author_pic = data.getJSONObject("user").getString("pic_url");
		
									View v = inflater.inflate(R.layout.item_attraction_blog, null);
									((TextView)v.findViewById(R.id.textView_item_attraction_blog_title)).setText(name);
									((TextView)v.findViewById(R.id.textView_item_attraction_blog_author)).setText(author);
									TextView tv_day = (TextView)v.findViewById(R.id.textView_item_attraction_blog_day);
									tv_day.setVisibility(View.VISIBLE);
									// area_no indexes R.array.area_list; the label is that area
									// name followed by the day count and a fixed suffix.
									tv_day.setText(getResources().getStringArray(R.array.area_list)[Integer.valueOf(area_no)]+days+"日");
									RoundedImageView iv_cover = (RoundedImageView)v.findViewById(R.id.imageView_item_attraction_blog);
									RoundedImageView iv_author = (RoundedImageView)v.findViewById(R.id.imageView_item_attraction_blog_author);
									
									v.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(v.getContext(), TravelDetailActivity.class);
											intent.putExtra("title", "好友收藏的行程");
											intent.putExtra("nav", NavBar.TAB_MEMBER);
											intent.putExtra("travel_id", id);
											intent.putExtra("travel_pic", pic);
											startActivity(intent);
										}
									});
									// Fixed row height from item_attraction_blog_height; rows are
									// inflated with a null parent, so their params are set here.
									LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_attraction_blog_height));
									v.setLayoutParams(params);
									
									container.addView(v);
									// Images load asynchronously once the row is in the container.
									ImageUtil.asyncLoadImage(pic, iv_cover);
									ImageUtil.asyncLoadImage(author_pic, iv_author);
								}
								// Advances once per delivered non-empty page, not once per row.
								page++;
							}else if (container.getChildCount()==0){
								TextView tv_empty = new TextView(FriendNormalActivity.this);
								tv_empty.setText("無收藏資料");
								int padding = getResources().getDimensionPixelSize(R.dimen.unit_20dp);
								tv_empty.setPadding(padding, padding, padding, padding);
								tv_empty.setTextColor(getResources().getColor(R.color.gray_light));
								tv_empty.setGravity(Gravity.CENTER);
								tv_empty.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								container.addView(tv_empty);
							}
						}
					}catch(JSONException e){
						// A malformed response is logged and skipped; the busy flag and spinner
						// are still cleared below.
						Log.e(TAG, "VolleyError:"+e.getMessage());
					}
					// Runs after both success and JSON failure, so later loads are not blocked.
					isUpdating = false;
					swipeRefreshLayout.setRefreshing(false);
				}
			},new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					// A network error leaves page unchanged, so the next trigger retries the same
					// page.
					Log.e(TAG, "VolleyError:"+error.getMessage());
					isUpdating = false;
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		);
		// The tag lets onStop and onPageSelected cancel this request.
		request.setTag(TAG_FRIEND_NORMAL);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
	}
	
	private void getAttractionData() {
		Map<String, String> jsonParams = new HashMap<String, String>();
		String url = "https://www.journey-planner.example/favs/spots/";
		jsonParams.put("json", "1");
		jsonParams.put("user", id);
		jsonParams.put("sort","");
		jsonParams.put("p",""+page);
		if (!bbtoken.equals("")){
			jsonParams.put("bbtoken", bbtoken);
		}
		MyPostRequest request = new MyPostRequest(Method.POST, url, jsonParams,
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					try{
						JSONObject result = new JSONObject(response);
						total_page = result.getInt("total_pages");
						if(result.getInt("success")==1){
							JSONArray items = result.getJSONArray("data");
							if (items.length() >0){
								LayoutInflater inflater = getLayoutInflater();
								for(int i=0; i<items.length(); i++){
									JSONObject data = items.getJSONObject(i);
									final String id = data.getString("id");
									final String name = data.getString("name");	
									final String pic = data.getString("pic");	
									String area_no = data.getString("area_no");
		
									View v = inflater.inflate(R.layout.item_attraction_relative, null);
									((TextView)v.findViewById(R.id.textView_item_attraction_relative_title)).setText(name);
									((TextView)v.findViewById(R.id.textView_item_attraction_relative_hot)).setVisibility(View.GONE);
									((TextView)v.findViewById(R.id.textView_item_attraction_relative_city)).setText(getResources().getStringArray(R.array.area_list)[Integer.valueOf(area_no)]);
									RoundedImageView iv_cover = (RoundedImageView)v.findViewById(R.id.imageView_item_attraction_relative);
									// The demo drawable shows until the async load replaces it.
									iv_cover.setImageResource(R.drawable.item_attraction_demo);
		
									v.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(v.getContext(), AttractionDetailActivity.class);
											intent.putExtra("attraction_id", id);
											intent.putExtra("attraction_pic", pic);
											intent.putExtra("title", "好友收藏的景點");
											intent.putExtra("nav", NavBar.TAB_MEMBER);
											intent.putExtra("attraction_id", id);
											intent.putExtra("attraction_pic", pic);
											startActivityForResult(intent, 123);
										}
									});
									LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, getResources().getDimensionPixelSize(R.dimen.item_attraction_relative_height));
									v.setLayoutParams(params);
									
									container.addView(v);
									ImageUtil.asyncLoadImage(pic, iv_cover);
								}
								page++;
							}else if (container.getChildCount()==0){
								TextView tv_empty = new TextView(FriendNormalActivity.this);
								tv_empty.setText("無收藏資料");
								int padding = getResources().getDimensionPixelSize(R.dimen.unit_20dp);
								tv_empty.setPadding(padding, padding, padding, padding);
								tv_empty.setTextColor(getResources().getColor(R.color.gray_light));
								tv_empty.setGravity(Gravity.CENTER);
								tv_empty.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								container.addView(tv_empty);
							}
						}
					}catch(JSONException e){
						Log.e(TAG, "VolleyError:"+e.getMessage());
					}
					isUpdating = false;
					swipeRefreshLayout.setRefreshing(false);
				}
			},new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "VolleyError:"+error.getMessage());
					isUpdating = false;
					swipeRefreshLayout.setRefreshing(false);
				}
			}
		);
		request.setTag(TAG_FRIEND_NORMAL);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
	}
	
	private void getMyData() {
		String url = "https://www.journey-planner.example/favs/my-trips/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		jsonParams.put("user", id);
		jsonParams.put("a[0]", "0");
		jsonParams.put("sort","");
		jsonParams.put("p",""+page);
		if (!bbtoken.equals("")){
			jsonParams.put("bbtoken", bbtoken);
		}
		MyPostRequest request = new MyPostRequest(Method.POST, url, jsonParams,
			new Listener<String>() {
				@Override
				public void onResponse(String response) {
					
					try{
						JSONObject result = new JSONObject(response);
						total_page = result.getInt("total_pages");
						if(result.getInt("success")==1){
							JSONArray items = result.getJSONArray("data");
							if (items.length() >0){
								LayoutInflater inflater = getLayoutInflater();
								for(int i=0; i<items.length(); i++){
									JSONObject data = items.getJSONObject(i);
									final String id = data.getString("id");
									final String name = data.getString("name");	
									final String pic = data.getString("pic");	
									String area_no = data.getString("area_no");
									String depart_date = data.getString("depart_date");
									int days = data.getInt("days");
									 
									// show the period as "start~end", end being the last day of the trip
									SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.TAIWAN);
									try {
										// (days-1) whole days of 86,400,000 ms are added to the
										// parsed start, so a 3-day trip ends 172,800,000 ms (two
										// calendar days) after departure, and the text becomes
										// "start~end". With days 1, end equals start. The 24L
										// makes the product long, since int arithmetic would
										// overflow once days-1 reaches 25.
										long end_time = format.parse(depart_date).getTime()+(days-1)*24L*60*60*1000;
										depart_date = depart_date + "~" + format.format(new Date(end_time)); 
									} catch (ParseException e) {
										// If parsing fails, the raw depart_date is shown without a
										// range.
										Log.e(TAG, "ParseException:"+e.getMessage());
									}
		
									View v = inflater.inflate(R.layout.item_member_travel, null);
									((TextView)v.findViewById(R.id.textView_item_member_travel_title)).setText(name);
									((TextView)v.findViewById(R.id.textView_item_member_travel_place)).setText(getResources().getStringArray(R.array.area_list)[Integer.valueOf(area_no)]);
									((TextView)v.findViewById(R.id.textView_item_member_travel_period)).setText(depart_date);
									((TextView)v.findViewById(R.id.textView_item_member_travel_day)).setText(days+"");
									RoundedImageView iv_cover = (RoundedImageView)v.findViewById(R.id.imageView_item_member_travel);
		
									v.setOnClickListener(new OnClickListener(){
										@Override
										public void onClick(View v) {
											Intent intent = new Intent(v.getContext(), TravelDetailMyActivity.class);
											intent.putExtra("travel_id", id);
											intent.putExtra("travel_pic", pic);
											intent.putExtra("title", "好友的行程");
											intent.putExtra("nav", NavBar.TAB_MEMBER);
											startActivityForResult(intent, 0);
										}
									});
									// Wrap-content height, unlike the fixed-height rows of the
									// other two tabs.
									LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
									v.setLayoutParams(params);
									
									container.addView(v);
									ImageUtil.asyncLoadImage(pic, iv_cover);
								}
								page++;
							}else if (container.getChildCount()==0){
								TextView tv_empty = new TextView(FriendNormalActivity.this);
								tv_empty.setText("無行程資料");
								int padding = getResources().getDimensionPixelSize(R.dimen.unit_20dp);
								tv_empty.setPadding(padding, padding, padding, padding);
								tv_empty.setTextColor(getResources().getColor(R.color.gray_light));
								tv_empty.setGravity(Gravity.CENTER);
								tv_empty.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
								container.addView(tv_empty);
							}
						}
					}catch(JSONException e){
						Log.e(TAG, "VolleyError:"+e.getMessage());
					}
					isUpdating = false;
					// Stops the spinner only if it is still showing.
					if (swipeRefreshLayout.isRefreshing()){
						swipeRefreshLayout.setRefreshing(false);
					}
				}
			},new Response.ErrorListener() {
				@Override
				public void onErrorResponse(VolleyError error) {
					Log.e(TAG, "VolleyError:"+error.getMessage());
					isUpdating = false;
					if (swipeRefreshLayout.isRefreshing()){
						swipeRefreshLayout.setRefreshing(false);
					}
				}
			}
		);
		request.setTag(TAG_FRIEND_NORMAL);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(request);
	}
	
	
	/**
	 * Supplies the three tab titles and the page count for the strip; the pages carry no content.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter{
		/**
		 * Titles are in the same order as Tab and the positions in onPageSelected.
		 */
		protected final String[] CONTENT = new String[] { "我的行程", "收藏景點", "收藏行程"};
		
		
		private int mCount = CONTENT.length;

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Every position gets a new DummyFragment; FragmentPagerAdapter calls this only when
			// it holds no fragment for that position.
			return new DummyFragment();
		}

		@Override
		public int getCount() {
			return mCount;
		}

		@Override
		public CharSequence getPageTitle(int position) {
			// position must be 0 to 2, matching mCount.
			return CONTENT[position];
		}
	}
}
