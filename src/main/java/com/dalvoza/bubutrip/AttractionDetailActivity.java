/*
 * Shows one attraction's details: getData POSTs the attraction id, plus the member token when one
 * is stored, to a spots endpoint, then fills the header, info fields and coordinates from the JSON
 * reply. Below a tab strip, getTabData rebuilds one shared container for the selected tab from
 * fields the reply stored (intro, memo, blog arrays, related spots); both the reply handler and
 * onPageSelected call it. The map and navigation buttons read lat and lng set by the reply.
 * Pressing back returns the fire count and like/favourite flags to the caller. onDestroy stops the
 * weather view and cancels the pending request by its tag.
 */
package com.dalvoza.bubutrip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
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
import android.view.View;
import android.view.ViewGroup;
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
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.TopBar;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the page-change callbacks because connectLayout registers this activity on the tab
 * strip, which passes page selections through to onPageSelected.
 */
public class AttractionDetailActivity extends FragmentActivity implements
		ViewPager.OnPageChangeListener {

	/**
	 * Volley tag on the request from getData, so onDestroy can cancel it while it is still queued.
	 */
	private final static String TAG_ATTRACTION_DETAIL = "attraction_detail";
	/**
	 * Set from the class's simple name in connectLayout and used only as the log tag.
	 */
	private String TAG;
	private TopBar topBar;
	private NavBar navBar;
	private PagerSlidingTabStrip indicator;
	private ViewPager viewPager;
	private ViewPagerAdapter pagerAdapter;
	private TextView tv_title, tv_phone, tv_hour, tv_age, tv_address, tv_money,
			tv_time, tv_tag, tv_more;
	private ImageView iv_more;
	private RelativeLayout btn_more;
	private ImageButton btn_map, btn_navigation;
	private ScrollView sv_container;
	private LinearLayout container;
	private AttractionDetailTopItem top_item;
	/**
	 * lat and lng stay null until a reply arrives, and are set back to null when they are not
	 * numeric; the map and navigation buttons treat null as "no coordinates".
	 */
	private String id, pic, lat, lng, name, address;
	/**
	 * These start empty so tab 0 can render before the reply arrives; an empty memo means no tip
	 * is passed to the explain view.
	 */
	private String intro = "", memo = "";
	/**
	 * These stay null until a successful reply; tabs 1 and 2 check for null before using them.
	 */
	private JSONArray blog = null, more_blog = null, rel_spots = null;
	/**
	 * Full display height in pixels, read in connectLayout to size the tab container.
	 */
	int screenHeight;
	/**
	 * Empty when no member_token is stored; getData then leaves it out of the request.
	 */
	private String bbtoken = "";
	private Tracker mTracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mTracker = ((MyApplication) getApplication()).getDefaultTracker();
		setContentView(R.layout.activity_attraction_detail);
		SharedPreferences spf = getSharedPreferences("member_info",
				Context.MODE_PRIVATE);
		// An empty default means getData sends no bbtoken parameter.
		bbtoken = spf.getString("member_token", "");
		id = getIntent().getStringExtra("attraction_id");
		if (id == null)
			finish();
		pic = getIntent().getStringExtra("attraction_pic");

		// connectLayout must run first: the reply handler writes to top_item and the text views,
		// and it logs with TAG, all of which connectLayout sets.
		connectLayout();
		getData();
		setListener();
	}

	/**
	 * Sends form parameters json=1 and id, plus bbtoken when non-empty, and fills the screen only
	 * when the reply's success field is 1. Any other value leaves the screen as connectLayout set
	 * it.
	 */
	private void getData() {
		String url = "https://www.spots-service.example/spots/";
		Map<String, String> jsonParams = new HashMap<String, String>();
		jsonParams.put("json", "1");
		jsonParams.put("id", id);
		if (!bbtoken.equals(""))
			jsonParams.put("bbtoken", bbtoken);
		MyPostRequest request = new MyPostRequest(Request.Method.POST, url,
				jsonParams, new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						JSONObject responseObject;
						try {
							responseObject = new JSONObject(response);
							// A reply with success other than 1 is ignored without a log entry.
							if (responseObject.getInt("success") == 1) {
								JSONObject data = responseObject
										.getJSONObject("data");
								name = data.getString("name");
								intro = data.getString("description");
								memo = data.getString("tip");
								String tel = data.getString("tel");
								address = data.getString("address");
								lat = data.getString("lat");
								lng = data.getString("lng");
								top_item.setShareLink(data
										.getString("canon_url"));
								String fees = data.getString("fees");
								String openhours = data.getString("openhours");
								String age_min = data.getString("age_min");
								// Both counts arrive as JSON strings and are parsed to int, then
								// summed for the fire value below.
								int count_likes = Integer.valueOf(data
										.getString("count_likes"));
								int count_favs = Integer.valueOf(data
										.getString("count_favs"));
								boolean is_liked = data.getBoolean("is_liked");
								boolean is_fav = data.getBoolean("is_fav");
								// Converts stay minutes to hours, e.g. "90" gives 1.5, which
								// tv_hour later shows as "1.5".
								float stay_mins = Float.valueOf(data
										.getString("stay_mins")) / 60;
								blog = data.getJSONArray("rel_blogs");
								more_blog = data.getJSONArray("ext_blogs");
								rel_spots = data.getJSONArray("rel_spots");

								JSONArray pics_array = data
										.getJSONArray("pics");
								// With an empty pics array, setPics is never called.
								if (pics_array.length() > 0) {
									String[] pics = new String[pics_array
											.length()];
									for (int i = 0; i < pics_array.length(); i++) {
										pics[i] = pics_array.getString(i);
									}
									top_item.setPics(pics);
								}

								JSONArray tags_array = data.getJSONArray("tags");
								// Joins tags with "." and no trailing separator, e.g.
								// ["a","b","c"] gives "a.b.c".
								if (tags_array.length() > 0) {
									String tags = "";
									for (int i = 0; i < tags_array.length(); i++) {
										if (i == tags_array.length() - 1)
											tags += tags_array.getString(i);
										else
											tags += tags_array.getString(i)
													+ ".";
									}
									tv_tag.setText(tags);
								} else {
									tv_tag.setText("無");
								}

								// The fire value is favourites plus likes, e.g. 3 favs and 5 likes
								// give "8".
								top_item.setFire((count_favs + count_likes) + "");
								// Double.valueOf throws NumberFormatException for text that is not
								// a number, such as an empty string. The catch then skips the
								// weather lookup and nulls both coordinates so the buttons show
								// the no-coordinates dialog.
								try {
									top_item.getWeatherData(Double.valueOf(lat),
											Double.valueOf(lng));
								} catch (NumberFormatException e) {
									// no coordinates: no weather, and the map and navigation say so
									lat = null;
									lng = null;
								}
								top_item.setGoodChecked(is_liked);
								top_item.setHeartChecked(is_fav);

								tv_title.setText(name);
								// Empty address, fees and opening hours each fall back to the
								// empty_msg string.
								tv_address.setText(address.equals("") ? getString(R.string.empty_msg)
										: address);
								if (tel.equals("")) {
									tv_phone.setText(getString(R.string.empty_msg));
								} else {
									tv_phone.setText(tel);
									// Links are added only to a real number, so the empty_msg
									// placeholder never becomes tappable.
									Linkify.addLinks(tv_phone,
											Linkify.ALL);
								}

								tv_money.setText(fees.equals("") ? getString(R.string.empty_msg)
										: fees);
								tv_time.setText(openhours.equals("") ? getString(R.string.empty_msg)
										: openhours);
								// Renders the minimum age with a superscript plus, e.g. "3" shows
								// as 3⁺.
								tv_age.setText(Html.fromHtml(age_min
										+ "<sup>+</sup>"));
								tv_hour.setText(String.format(Locale.TAIWAN,
										"%.1f", stay_mins));

								// Rebuilds the visible tab now that intro, memo, blogs and related
								// spots are filled; any earlier render used the empty defaults.
								getTabData(viewPager.getCurrentItem());
							}
						} catch (JSONException e) {
							// A missing or mistyped key stops parsing at that key, so fields after
							// it keep their earlier values.
							Log.e(TAG, "VolleyError:" + e.getMessage());
						}
					}

				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						Log.e(TAG, "VolleyError:" + error.getMessage());
					}
				});
		// Tagging must happen before queueing so cancelAll in onDestroy matches this request.
		request.setTag(TAG_ATTRACTION_DETAIL);
		ApiHelper.getInstance(getApplicationContext()).addToRequestQueue(
				request);

	}

	@Override
	protected void onDestroy() {
		top_item.getWeatherView().stopGetWeather();
		// Cancelling by tag keeps a late reply from reaching views of a destroyed activity.
		ApiHelper.getInstance(getApplicationContext()).getRequestQueue().cancelAll(TAG_ATTRACTION_DETAIL);
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		// Paired with startReceiver in onResume, so the nav bar listens only while this screen is
		// in the foreground.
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
		// The first back press closes an open search view; only a second one leaves the screen.
		if (navBar.isSearchViewShow()) {
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			// Sends the current fire count and like/heart state back with RESULT_OK so the caller
			// can update its copy of this attraction.
			Intent i = new Intent();
			Bundle b = new Bundle();
			b.putInt("fire", top_item.getFire());
			b.putBoolean("good", top_item.isGoodChecked());
			b.putBoolean("heart", top_item.isHeartChecked());
			i.putExtras(b);
			this.setResult(RESULT_OK, i);
			super.onBackPressed();
		}
	}

	/**
	 * Shared by the map and navigation buttons when lat and lng are null; the only button just
	 * dismisses it.
	 */
	private void showNoLatLngDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(
				AttractionDetailActivity.this);

		builder.setTitle("BuBuTrip")
				.setMessage("無法取得經緯度資料，該功能暫時無法使用")
				.setPositiveButton("確認",
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		AlertDialog errorDialog = builder.create();
		errorDialog.show();
	}

	private void setListener() {
		btn_more.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// tv_tag's visibility doubles as the expanded/collapsed state. Collapsing hides
				// tags, shows the "more" label and makes the four info fields single-line;
				// expanding does the reverse.
				if (tv_tag.getVisibility() == View.VISIBLE) {
					tv_tag.setVisibility(View.GONE);
					tv_more.setVisibility(View.VISIBLE);
					iv_more.setImageResource(R.drawable.ic_godown);
					tv_address.setSingleLine(true);
					tv_phone.setSingleLine(true);
					tv_money.setSingleLine(true);
					tv_time.setSingleLine(true);
				} else {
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
				// The reply handler sets lat and lng together and nulls them together, so both are
				// null before a reply and after a coordinate parse failure.
				if (lat == null && lng == null)
					showNoLatLngDialog();
				else {
					Intent intent = new Intent(AttractionDetailActivity.this,
							MapActivity.class);
					// MapActivity receives arrays; one attraction is passed as single-element
					// arrays for lat, lng and name.
					intent.putExtra("attraction_lat",
							new double[] { Double.valueOf(lat) });
					intent.putExtra("attraction_lng",
							new double[] { Double.valueOf(lng) });
					intent.putExtra("name", new String[] { name });
					startActivity(intent);

					// let google analytics know this event
					mTracker.send(new HitBuilders.EventBuilder()
							.setCategory(getString(R.string.ga_SpotDetail))
							.setAction(getString(R.string.ga_BtnGoogleMap))
							.setLabel(id).build());
				}
			}
		});

		btn_navigation.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(final View v) {
				if (lat == null && lng == null)
					showNoLatLngDialog();
				else {
					// Index 0 opens BluetoothActivity for the car unit, and index 1 opens Google
					// Maps directions; the switch below follows this order.
					String[] items = { "車用主機", "Google Map" };
					AlertDialog.Builder builder = new AlertDialog.Builder(
							v.getContext());
					builder.setTitle("選擇導航方式").setItems(items,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									switch (which) {
									case 0:
										// Locale.US fixes "." as the decimal separator so replace
										// can strip it, e.g. 25.033964 gives "25033964" and 121.5
										// gives "121500000" (six decimals padded, then joined).
										final DecimalFormat f = new DecimalFormat(
												"#.000000", new DecimalFormatSymbols(Locale.US));
										dialog.dismiss();
										Intent b_intent = new Intent(AttractionDetailActivity.this,
												BluetoothActivity.class);
										b_intent.putExtra("travelName", name);
										b_intent.putExtra("destName",
												new String[] { name });
										b_intent.putExtra(
												"destX",
												new String[] { f.format(
														Double.valueOf(lat))
														.replace(".", "") });
										b_intent.putExtra(
												"destY",
												new String[] { f.format(
														Double.valueOf(lng))
														.replace(".", "") });
										b_intent.putExtra("destAddress",
												new String[] { address });
										startActivity(b_intent);
										// let google analytics know this event
										mTracker.send(new HitBuilders.EventBuilder()
												.setCategory(getString(R.string.ga_SpotDetail))
												.setAction(getString(R.string.ga_BtnCarNavigation))
												.setLabel(id).build());
										break;
									case 1:
										dialog.dismiss();
										// if google map is installed in devices
										Uri gmaps = Uri
												.parse("http://maps.google.com/maps?daddr="
														+ lat + "," + lng);
										Intent intent = new Intent(Intent.ACTION_VIEW);
										intent.setData(gmaps);
										// resolveActivity returns null when no installed app
										// handles the view intent; that case offers the Play Store
										// page instead.
										if (intent.resolveActivity(getPackageManager()) != null) {
											startActivity(intent);
										}
										// if google map isn't installed in devices
										else {
											AlertDialog.Builder builder = new AlertDialog.Builder(
													AttractionDetailActivity.this);
											builder.setMessage(
													"未安裝Google Map，是否前往下載Google Map?")
													.setPositiveButton("是",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();

																	// Opens the Google Maps listing on Google Play
																	// through ACTION_VIEW.
																	Uri googleMap = Uri
																			.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps");

																	Intent googleMapIntent = new Intent(
																			Intent.ACTION_VIEW);
																	googleMapIntent
																			.setData(googleMap);
																	startActivity(googleMapIntent);
																}
															})
													.setNegativeButton("否",
															new DialogInterface.OnClickListener() {

																@Override
																public void onClick(
																		DialogInterface dialog,
																		int which) {
																	dialog.dismiss();
																}
															}).setCancelable(false);
											AlertDialog alert = builder
													.create();
											alert.show();
										}

										// let google analytics know this event
										mTracker.send(new HitBuilders.EventBuilder()
												.setCategory(getString(R.string.ga_SpotDetail))
												.setAction(getString(R.string.ga_BtnGoogleMapNivigation))
												.setLabel(id).build());
										break;
									default:
										break;
									}
								}
							}).setPositiveButton("取消",
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).create().show();
				}
			}
		});

	}

	/**
	 * Besides finding views, sets TAG, reads screen height, wires the pager to the tab strip and
	 * gives top_item its cover, type and id from the intent.
	 */
	private void connectLayout() {
		TAG = this.getClass().getSimpleName();

		DisplayMetrics displaymetrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
		screenHeight = displaymetrics.heightPixels;

		topBar = (TopBar) findViewById(R.id.topbar_attraction_detail);
		String title = getIntent().getStringExtra("title");
		// A caller-supplied title wins; otherwise the default title is shown.
		if (title != null) {
			topBar.setTitle(title);
		} else {
			topBar.setTitle("找景點");
		}

		navBar = (NavBar) findViewById(R.id.navbar);
		// Without a "nav" extra, the attraction tab of the nav bar is marked selected.
		navBar.setNavSelected(getIntent().getIntExtra("nav", NavBar.TAB_ATTRACTION));
		indicator = (PagerSlidingTabStrip) findViewById(R.id.tabs_attraction_detail);
		viewPager = (ViewPager) findViewById(R.id.viewPager_attraction_detail);
		pagerAdapter = new ViewPagerAdapter(getSupportFragmentManager());
		viewPager.setAdapter(pagerAdapter);
		indicator.setViewPager(viewPager);
		// The listener is set on the strip, which passes page changes on to this activity.
		indicator.setOnPageChangeListener(this);

		tv_title = (TextView) findViewById(R.id.textView_attraction_detail_title);
		top_item = (AttractionDetailTopItem) findViewById(R.id.topItem_attraction_detail);
		top_item.setCover(pic);
		top_item.setType(AttractionDetailTopItem.Type.ATTRACTION);
		top_item.setItemId(id);
		tv_phone = (TextView) findViewById(R.id.textView_attraction_detail_phone);
		tv_phone.setLinkTextColor(getResources().getColor(R.color.blue_dark));
		tv_hour = (TextView) findViewById(R.id.textView_attraction_detail_hour);
		tv_age = (TextView) findViewById(R.id.textView_attraction_detail_age);
		// Shown until a successful reply replaces it with the real minimum age.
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

		// Subtracts two header heights, the tab strip and the footer from the screen height, e.g.
		// 1920 − 144 − 144 − 96 − 120 = 1416 px.
		int min_height = screenHeight
				- getResources().getDimensionPixelSize(R.dimen.header_height)
				- getResources().getDimensionPixelSize(R.dimen.header_height)
				- getResources().getDimensionPixelSize(R.dimen.tab_height)
				- getResources().getDimensionPixelSize(R.dimen.footer_height);
		container.setMinimumHeight(min_height);

		btn_map = (ImageButton) findViewById(R.id.imageButton_attraction_detail_map);
		btn_navigation = (ImageButton) findViewById(R.id.imageButton_attraction_detail_navigation);
	}

	/**
	 * Clears the shared container and fills it for tab 0 (intro and tip), 1 (blog lists) or 2
	 * (related spots), then logs an analytics event. Any other position leaves the container
	 * empty.
	 */
	private void getTabData(int position) {
		// Resetting padding is needed because only tab 2 adds a left inset, and it would otherwise
		// stay on the other tabs.
		container.removeAllViews();
		container.setPadding(0, 0, 0, 0);
		switch (position) {
		case 0:
			AttractionExplainItem explain_item = new AttractionExplainItem(
					this);
			explain_item.setIntro(intro);
			if (!memo.equals("")) {
				explain_item.setTip(memo);
			}
			explain_item.setId(id);
			container.addView(explain_item);
			// let google analytics know this event
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.ga_SpotDetail))
					.setAction(getString(R.string.ga_BtnSpotIntro))
					.setLabel(id).build());
			break;
		case 1:
			AttractionBlogItem blog_item = new AttractionBlogItem(this);
			if (blog != null)
				blog_item.setBlogData(blog);
			if (more_blog != null)
				blog_item.setMoreBlogData(more_blog);
			container.addView(blog_item);

			// let google analytics know this event
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.ga_SpotDetail))
					.setAction(getString(R.string.ga_BtnSpotBlog))
					.setLabel(id).build());
			break;
		case 2:
			// Before a reply, rel_spots is null and this tab shows the no-data text.
			if (rel_spots != null && rel_spots.length() > 0) {
				container
						.setPadding(
								getResources().getDimensionPixelSize(
										R.dimen.unit_10dp),
								0, 0, 0);
				for (int i = 0; i < rel_spots.length(); i++) {
					try {
						JSONObject data = rel_spots.getJSONObject(i);
						// These final locals shadow the fields so each click listener opens a new
						// instance of this activity with that related spot's id and picture.
						final String id = data.getString("id");
						final String pic = data.getString("pic");
						int area_no = Integer.valueOf(
								data.getString("area_no"));
						int count_favs = Integer.valueOf(data
								.getString("count_favs"));
						int count_likes = Integer.valueOf(data
								.getString("count_likes"));
						// area_no indexes the area_list string array, e.g. 2 selects its third
						// entry.
						String area = getResources().getStringArray(
								R.array.area_list)[area_no];
						String name = data.getString("name");

						AttractionRelativeItem relative_item = new AttractionRelativeItem(
								this);
						relative_item.setName(name);
						relative_item.setArea(area);
						relative_item.setFire((count_favs + count_likes) + "");
						relative_item.setOnClickListener(new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								Intent intent = new Intent(v.getContext(),
										AttractionDetailActivity.class);
								intent.putExtra("attraction_id", id);
								intent.putExtra("attraction_pic", pic);
								startActivity(intent);
							}
						});
						container.addView(relative_item);
						relative_item.setCover(pic);
					} catch (JSONException e) {
						Log.e(TAG, "JSONException:" + e.getMessage());
					}
				}
			} else {
				// A centred grey placeholder spans the container's width when there are no related
				// spots.
				TextView tv_empty = new TextView(this);
				tv_empty.setText("無資料");
				tv_empty.setGravity(Gravity.CENTER_HORIZONTAL
						| Gravity.CENTER_VERTICAL);
				tv_empty.setTextColor(getResources().getColor(
						R.color.gray_light));
				tv_empty.setTextSize(TypedValue.COMPLEX_UNIT_PX, getResources()
						.getDimensionPixelSize(R.dimen.large_text_size));
				tv_empty.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT));
				container.addView(tv_empty);
			}

			// let google analytics know this event
			mTracker.send(new HitBuilders.EventBuilder()
					.setCategory(getString(R.string.ga_SpotDetail))
					.setAction(getString(R.string.ga_BtnRelateSpot))
					.setLabel(id).build());
			break;
		default:
			break;
		}

	}

	@Override
	public void onPageScrollStateChanged(int arg0) {

	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {

	}

	/**
	 * The tab content lives in the shared container rather than in the pager's fragments, so each
	 * selection rebuilds it.
	 */
	@Override
	public void onPageSelected(int position) {
		getTabData(position);
		// Scrolls so the tab strip sits at the top of the scroll view, showing the new content
		// from its start.
		sv_container.scrollTo(0, indicator.getTop());
	}

	/**
	 * Supplies three tab titles to the strip; the page count comes from mCount, which starts at
	 * the number of titles.
	 */
	class ViewPagerAdapter extends FragmentPagerAdapter {
		protected final String[] CONTENT = new String[] { "景點說明", "部落客推薦",
				"關聯景點" };

		private int mCount = CONTENT.length;

		public ViewPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {
			// Returns a new fragment on each call; visible tab content is built by getTabData.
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

		/**
		 * Accepts only counts from 1 to 10; other values are ignored and the pager is not
		 * notified.
		 */
		public void setCount(int count) {
			if (count > 0 && count <= 10) {
				mCount = count;
				notifyDataSetChanged();
			}
		}
	}
}
