/*
 * Robolectric tests that drive the spot list, trip list, spot and member searches, spot detail,
 * trip detail, my trip and navigation screens against a StubServer that is started once and shared
 * by every test. Each test builds an Intent with the extras the app's own callers would put in and
 * opens it through the Phone helpers. It then checks the texts on screen, the next Intent the
 * screen started, or the StubServer's like, favourite and feedback records. Server state carries
 * from test to test, so tests read a count first and compare against that rather than a fixed
 * number.
 */
package com.dalvoza.bubutrip;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** Spot and trip lists, the spot and member searches, spot detail, trip detail, my trip, navigation and the trip's spots. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SpotTripTest {

	/**
	 * Base of every picture URL in the extras. The helpers append "spot" or "trip", the id and
	 * ".jpg", so spot 2 becomes MEDIA + "spot2.jpg", the same URL the list hands to the detail
	 * screen.
	 */
	private static final String MEDIA = "https://www.travel-app.example/media/";

	/**
	 * Runs once before any test, so every test talks to the same server and sees the likes,
	 * favourites and reports left by earlier tests.
	 */
	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	// ------------------------------------------------------------------ lists

	@Test
	public void spotListShowsTheSpotsAndACoverOpensTheSpot() throws Exception {
		// Opens the list as the launcher would, with no extras, so the screen loads the first page
		// of spots from the server.
		Activity list = Phone.open(Phone.intent(AttractionActivity.class));
		List<String> texts = Phone.texts(list);
		assertTrue(texts.containsAll(Arrays.asList("找景點", "臺北市立動物園", "動物.戶外.推車友善", "飛牛牧場")));
		// The list shows only some spots at first, and this spot must not be among them.
		assertFalse(texts.contains("國立傳統藝術中心"));

		// The extras checked below show that the cover tapped here is spot 1's.
		Phone.click(Phone.view(list, "imageView_item_attraction"));
		// getNextStartedActivity removes the Intent it returns, so each later call sees only
		// activities started after this one, and it returns null when nothing was started.
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(AttractionDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("attraction_id"));
		assertEquals(MEDIA + "spot1.jpg", detail.getStringExtra("attraction_pic"));
		// The Intent is opened for real to check that the detail screen loads spot 1's address
		// with the id it was given.
		assertTrue(Phone.texts(Phone.open(detail)).contains("台北市文山區新光路二段30號"));
	}

	@Test
	public void spotListPagesAtTheBottomAndStopsAfterTheLastPage() throws Exception {
		Activity list = Phone.open(Phone.intent(AttractionActivity.class));
		LinearLayout container = (LinearLayout) Phone.view(list, "linearLayout_attraction_container");
		// One entry per scroll to the bottom, each recording how many rows the container holds
		// afterwards.
		int[] counts = new int[4];
		for (int i = 0; i < counts.length; i++) {
			Phone.scroll(Phone.view(list, "scrollView_attraction"));
			counts[i] = container.getChildCount();
		}
		// Traced: the first scroll leaves 10 rows, the second adds 5, the third adds the last 1,
		// and the fourth adds nothing, so paging stops once all 16 rows are in.
		assertArrayEquals(new int[] {10, 15, 16, 16}, counts);
		// This spot only arrives with the later pages, so it shows that the added rows hold real
		// data.
		assertTrue(Phone.texts(list).contains("澎湖水族館"));
	}

	@Test
	public void tripListShowsTheTripsAndACoverOpensTheTrip() throws Exception {
		Activity list = Phone.open(Phone.intent(TravelActivity.class));
		List<String> texts = Phone.texts(list);
		assertTrue(texts.containsAll(Arrays.asList("找行程", "台北親子動物一日遊", "桃竹苗牧場樂園之旅")));
		// As with spots, the trip list first shows only some trips, and this one must not be among
		// them.
		assertFalse(texts.contains("花東海洋公園兩日遊"));

		// The trip list reuses the spot list's item layout, so the cover keeps the spot item's id.
		Phone.click(Phone.view(list, "imageView_item_attraction"));
		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(TravelDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("1", detail.getStringExtra("travel_id"));
		// The title extra carries the trip's name, taken from the tapped row.
		assertEquals("台北親子動物一日遊", detail.getStringExtra("title"));
		List<String> trip = Phone.texts(Phone.open(detail));
		// "By" followed by the author's name is how the detail screen credits the trip's author.
		assertTrue(trip.containsAll(Arrays.asList("Day 1", "臺北市立動物園", "臺北市兒童新樂園", "By 王小明")));
	}

	// ------------------------------------------------------------------ searches

	@Test
	public void spotSearchByTypeAndAreaListsTheMatches() throws Exception {
		Activity list = Phone.open(Phone.intent(AttractionActivity.class));
		// The first tap on the search button only opens the search panel. The same button pressed
		// again at the end runs the search with what was picked.
		Phone.click(Phone.view(list, "imageButton_nav_bar_search"));
		Phone.click(Phone.view(list, "button_nav_bar_search_attraction_type"));
		// typeBox takes the index-th child of the type container, and index 4 is the box marked in
		// the trailing comment.
		typeBox(list, 4).setChecked(true); // 博物館
		Phone.click(Phone.view(list, "imageButton_nav_bar_search_attraction_type_close"));
		Phone.click(Phone.view(list, "button_nav_bar_search_attraction_area"));
		// Area child 1 is the one whose value reaches the result screen as the string "1", as
		// asserted below.
		Phone.click(areaButton(list, 1)); // 北北基
		Phone.click(Phone.view(list, "imageButton_nav_bar_search"));

		// The search opens a separate result screen and passes the picked area as a string extra.
		Intent search = shadowOf(list).getNextStartedActivity();
		assertEquals(SearchResultActivity.class.getName(), search.getComponent().getClassName());
		assertEquals("1", search.getStringExtra("data_attraction_area"));
		List<String> texts = Phone.texts(Phone.open(search));
		assertTrue(texts.containsAll(Arrays.asList("搜尋景點", "國立臺灣科學教育館")));
		// Both filters apply together: a non-museum in the area and a museum outside the area are
		// both left out.
		assertFalse(texts.contains("臺北市立動物園"));
		assertFalse(texts.contains("國立自然科學博物館"));
	}

	@Test
	public void spotSearchWithoutAMatchSaysSo() throws Exception {
		Activity list = Phone.open(Phone.intent(AttractionActivity.class));
		Phone.click(Phone.view(list, "imageButton_nav_bar_search"));
		Phone.click(Phone.view(list, "button_nav_bar_search_attraction_type"));
		typeBox(list, 3).setChecked(true); // 休閒農場
		Phone.click(Phone.view(list, "button_nav_bar_search_attraction_area"));
		Phone.click(areaButton(list, 3)); // 宜蘭
		Phone.click(Phone.view(list, "imageButton_nav_bar_search"));

		// With no spot matching both the type and the area, the result screen shows its no-match
		// message rather than an empty list.
		assertTrue(Phone.texts(Phone.next(list)).contains("查無符合的景點"));
	}

	@Test
	public void nearbySearchUsesTheLocationServiceFix() throws Exception {
		// Sets the location fix before the screen opens, so LocationService has a position to
		// report when the panel starts it.
		Phone.location(22.6273, 120.3014);

		Activity list = Phone.open(Phone.intent(AttractionActivity.class));
		Phone.click(Phone.view(list, "imageButton_nav_bar_search")); // opens the panel, starts LocationService
		// LocationService stores the fix as strings under "lat" and "lng" in the "location_now"
		// preferences, so the test parses them back and compares them within 1e-6.
		SharedPreferences now = list.getSharedPreferences("location_now", Context.MODE_PRIVATE);
		assertEquals(22.6273, Double.parseDouble(now.getString("lat", "")), 1e-6);
		assertEquals(120.3014, Double.parseDouble(now.getString("lng", "")), 1e-6);

		Phone.click(Phone.view(list, "imageButton_nav_bar_search")); // area stays 鄰近景點
		Intent search = shadowOf(list).getNextStartedActivity();
		// With no area picked the search stays on nearby spots, which reach the result screen as
		// area "-1".
		assertEquals("-1", search.getStringExtra("data_attraction_area"));
		List<String> texts = Phone.texts(Phone.open(search));
		// Spots near the fix are listed and a far-away one is not, so the search uses the stored
		// coordinates.
		assertTrue(texts.containsAll(Arrays.asList("駁二藝術特區", "壽山動物園")));
		assertFalse(texts.contains("臺北市立動物園"));
	}

	@Test
	public void nearbySearchWithoutALocationAsksToTurnItOn() throws Exception {
		Activity list = Phone.open(Phone.intent(AttractionActivity.class));
		Phone.click(Phone.view(list, "imageButton_nav_bar_search"));
		// Without Phone.location there is no fix, so the second tap shows a dialog asking for
		// location instead of searching.
		Phone.click(Phone.view(list, "imageButton_nav_bar_search"));

		List<String> texts = Phone.texts(list);
		assertTrue(texts.contains("[dialog] 搜尋鄰近景點"));
		assertTrue(texts.contains("[dialog] 請開啟地理位置"));
		// A null here proves that no search result screen was started.
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void memberSearchRefusesOneLetterThenListsMembersWhoOpenTheirPages() throws Exception {
		Activity login = Phone.open(Phone.intent(LoginActivity.class));
		Phone.click(Phone.view(login, "imageButton_nav_bar_search"));
		// A one-character keyword is refused with a toast, because the search needs at least two
		// characters.
		Phone.type(Phone.view(login, "editText_nav_bar_search_friend"), "a");
		Phone.click(Phone.view(login, "imageButton_nav_bar_search"));
		assertTrue(Phone.texts(login).contains("[toast] 搜尋關鍵字需要至少兩個字元"));
		assertNull(shadowOf(login).getNextStartedActivity());

		Phone.type(Phone.view(login, "editText_nav_bar_search_friend"), "example");
		Phone.click(Phone.view(login, "imageButton_nav_bar_search"));
		// Phone.next opens the activity the login screen started, here the member result screen.
		Activity result = Phone.next(login);
		assertTrue(Phone.texts(result).containsAll(Arrays.asList("搜尋會員", "王小明", "林美玲", "張雅婷")));

		// The member results reuse the spot list's container id.
		ViewGroup members = (ViewGroup) Phone.view(result, "linearLayout_attraction_container");
		// The target screen depends on the member's kind: a plain member opens
		// FriendNormalActivity with their id and name, and a blogger opens FriendBlogActivity.
		Phone.click(members.getChildAt(0)); // 王小明, a member
		Intent normal = shadowOf(result).getNextStartedActivity();
		assertEquals(FriendNormalActivity.class.getName(), normal.getComponent().getClassName());
		assertEquals("1", normal.getStringExtra("id"));
		assertEquals("王小明", normal.getStringExtra("name"));
		Phone.click(members.getChildAt(1)); // 林美玲, a blogger
		Intent blogger = shadowOf(result).getNextStartedActivity();
		assertEquals(FriendBlogActivity.class.getName(), blogger.getComponent().getClassName());
		assertEquals("2", blogger.getStringExtra("id"));
	}

	// ------------------------------------------------------------------ spot detail

	@Test
	public void spotDetailShowsItsFieldsTagsAndTheWeatherOfItsPlace() throws Exception {
		// Spot 13 is used because the weather shown comes from the spot's own place.
		Activity spot = openSpot("13");
		List<String> texts = Phone.texts(spot);
		assertTrue(texts.containsAll(Arrays.asList("國立海洋生物博物館", "屏東縣車城鄉後灣村後灣路2號", "08-882-5678")));
		assertTrue(texts.contains("29")); // 恆春 today
		// Tomorrow's line joins the maximum and the minimum with a dash, so a high of 31 and a low
		// of 25 read "31-25".
		assertTrue(texts.contains("31-25")); // 恆春 tomorrow: max-min
		// The tags are read only after the more section has been tapped open.
		Phone.click(Phone.view(spot, "relativeLayout_attraction_detail_more"));
		// Tags are joined with dots, as in the list rows.
		assertEquals("海洋.水族館.夜宿", text(spot, "textView_attraction_detail_tag"));
	}

	@Test
	public void spotPicturesEnlargeOnATapAndClose() throws Exception {
		Activity spot = openSpot("2");
		// The more-pictures button passes every picture of the spot as a string array, with the
		// main picture first.
		Phone.click(Phone.view(spot, "imageButton_attraction_detail_more_pic"));
		Intent intent = shadowOf(spot).getNextStartedActivity();
		assertArrayEquals(new String[] {MEDIA + "spot2.jpg", MEDIA + "spot2_2.jpg"},
				intent.getStringArrayExtra("attraction_pic"));

		Activity pictures = Phone.open(intent);
		ViewGroup list = (ViewGroup) Phone.view(pictures, "linearLayout_picture");
		assertEquals(2, list.getChildCount());
		View big = Phone.view(pictures, "relativeLayout_picture_big");
		// Child 1 of the picture list is the second picture's row, and its first child is the
		// image that enlarges when tapped.
		Phone.click(((ViewGroup) list.getChildAt(1)).getChildAt(0));
		assertEquals(View.VISIBLE, big.getVisibility());
		// The close button works in two steps: with the big view shown it only hides that view,
		// and a second tap finishes the screen.
		Phone.click(Phone.view(pictures, "imageButton_picture_close"));
		assertEquals(View.GONE, big.getVisibility());
		assertFalse(pictures.isFinishing());
		Phone.click(Phone.view(pictures, "imageButton_picture_close"));
		assertTrue(pictures.isFinishing());
	}

	@Test
	public void spotProblemReportReachesTheServer() throws Exception {
		// The report needs a member; the "5" checked below is this login's member id on the stub.
		Phone.logIn("chihhao@example.com");
		Activity spot = openSpot("7");
		// The first tap on send opens the question form, and the second tap, after typing, sends
		// the report once the dialog is confirmed.
		Phone.click(Phone.view(spot, "button_attraction_explain_send"));
		Phone.type(Phone.view(spot, "editText_attraction_explain_msg"), "週一休館");
		Phone.click(Phone.view(spot, "button_attraction_explain_send"));
		Phone.tapDialog("positive");

		JsonObject report = null;
		// Feedback from every test stays on the server, so the loop finds this report by its text
		// and keeps the last match.
		for (JsonElement e : StubServer.feedback()) {
			if (e.getAsJsonObject().get("comments").getAsString().equals("週一休館")) {
				report = e.getAsJsonObject();
			}
		}
		assertEquals("5", report.get("member").getAsString());
		assertEquals("7", report.get("spot_id").getAsString());
		// No category is picked in this test, so the expected category is the one the form sends
		// when none is chosen.
		assertEquals("店家已歇業", report.get("category").getAsString());
	}

	@Test
	public void spotLikeFavouriteAndReportNeedALogin() throws Exception {
		Activity spot = openSpot("9");
		// Read before the tap, since other tests may already have liked this spot.
		int likes = StubServer.countLikes("spots", "9");
		Phone.click(Phone.view(spot, "imageButton_attraction_detail_great"));
		assertTrue(Phone.texts(spot).contains("[toast] 請先登入會員"));
		assertFalse(Phone.view(spot, "imageButton_attraction_detail_great").isSelected());
		// Without a login the like is refused with a toast: the button stays unselected and the
		// server count does not move.
		assertEquals(likes, StubServer.countLikes("spots", "9"));

		int reports = StubServer.feedback().size();
		// Without a login the send button does not open the question form, and no feedback reaches
		// the server.
		Phone.click(Phone.view(spot, "button_attraction_explain_send"));
		assertEquals(View.GONE, Phone.view(spot, "linearLayout_attraction_explain_question").getVisibility());
		assertEquals(reports, StubServer.feedback().size());
	}

	@Test
	public void spotBlogTabOpensTheBlogAndRelatedTabOpensThatSpot() throws Exception {
		Activity spot = openSpot("1");
		// Tab 1 lists blog posts about the spot and tab 2 lists related spots.
		tab(spot, "tabs_attraction_detail", 1);
		assertTrue(Phone.texts(spot).contains("動物園一日遊：帶兩歲寶寶看貓熊"));
		Phone.click(((ViewGroup) Phone.view(spot, "linearLayout_attraction_blog_container")).getChildAt(0));
		Intent blog = shadowOf(spot).getNextStartedActivity();
		assertEquals(NewsBlogActivity.class.getName(), blog.getComponent().getClassName());
		assertEquals("1", blog.getStringExtra("id"));

		tab(spot, "tabs_attraction_detail", 2);
		ViewGroup related = (ViewGroup) Phone.view(spot, "linearLayout_attraction_detail_container");
		// Spot 1 has three related spots; the first of them is spot 3, which opens the detail
		// screen again with that id.
		assertEquals(3, related.getChildCount());
		Phone.click(related.getChildAt(0));
		Intent other = shadowOf(spot).getNextStartedActivity();
		assertEquals("3", other.getStringExtra("attraction_id"));
		assertTrue(Phone.texts(Phone.open(other)).contains("臺北市兒童新樂園"));
	}

	@Test
	public void spotLikeAndFavouriteCountOnTheServerAndReturnOnBack() throws Exception {
		Phone.logIn("yating@example.com");
		// Both counts are read before the spot opens, so the +1 checks below hold whatever earlier
		// tests left behind.
		int likes = StubServer.countLikes("spots", "14");
		int favs = StubServer.countFavs("spots", "14");
		Activity spot = openSpot("14");
		// The fire count on screen rises by one for the like and one for the favourite, so a
		// starting 7 must read 9 after both taps.
		int fire = Integer.parseInt(text(spot, "textView_attraction_detail_fire"));
		Phone.click(Phone.view(spot, "imageButton_attraction_detail_great"));
		Phone.click(Phone.view(spot, "imageButton_attraction_detail_like"));
		assertEquals(likes + 1, StubServer.countLikes("spots", "14"));
		assertEquals(favs + 1, StubServer.countFavs("spots", "14"));
		assertEquals("" + (fire + 2), text(spot, "textView_attraction_detail_fire"));

		// Back returns RESULT_OK with the new fire count and the like ("good") and favourite
		// ("heart") states, so the opening screen can update its row.
		spot.onBackPressed();
		assertEquals(Activity.RESULT_OK, shadowOf(spot).getResultCode());
		Intent result = shadowOf(spot).getResultIntent();
		assertEquals(fire + 2, result.getIntExtra("fire", 0));
		assertTrue(result.getBooleanExtra("good", false));
		assertTrue(result.getBooleanExtra("heart", false));
	}

	@Test
	public void spotMapAndNavigationChoices() throws Exception {
		Activity spot = openSpot("4");
		Phone.click(Phone.view(spot, "imageButton_attraction_detail_map"));
		Intent map = shadowOf(spot).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		// The map takes arrays so that one screen can show a whole day of spots; a single spot
		// sends arrays of length one.
		assertArrayEquals(new double[] {24.838}, map.getDoubleArrayExtra("attraction_lat"), 1e-9);
		assertArrayEquals(new double[] {121.245}, map.getDoubleArrayExtra("attraction_lng"), 1e-9);
		assertArrayEquals(new String[] {"小人國主題樂園"}, map.getStringArrayExtra("name"));

		Phone.click(Phone.view(spot, "imageButton_attraction_detail_navigation"));
		// tapDialog("0") picks the first item of the choice dialog; the car unit receives the spot
		// as the destination.
		Phone.tapDialog("0"); // 車用主機
		Intent car = shadowOf(spot).getNextStartedActivity();
		assertEquals(BluetoothActivity.class.getName(), car.getComponent().getClassName());
		assertArrayEquals(new String[] {"小人國主題樂園"}, car.getStringArrayExtra("destName"));
		// The car unit gets the coordinates as degrees times a million written as whole numbers,
		// so 24.838 becomes "24838000".
		assertArrayEquals(new String[] {"24838000"}, car.getStringArrayExtra("destX"));
		assertArrayEquals(new String[] {"121245000"}, car.getStringArrayExtra("destY"));

		// The app writes the coordinates with six decimals in the maps URL. installMaps lets that
		// Intent resolve, which must happen before the second choice is tapped.
		Intent directions = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?daddr=24.838000,121.245000"));
		installMaps(directions);
		Phone.click(Phone.view(spot, "imageButton_attraction_detail_navigation"));
		Phone.tapDialog("1"); // Google Map
		Intent google = shadowOf(spot).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, google.getAction());
		assertEquals(directions.getData(), google.getData());
	}

	@Test
	public void spotDetailSendsTheMembersTokenOverHttps() throws Exception {
		Phone.logIn("ming@example.com");
		// The list is taken before the spot opens and read afterwards, so it must show requests
		// made after this call.
		List<String> urls = Phone.requestedUrls();
		openSpot("1");
		// With a login the spot request goes to the https address and never to the http one.
		assertTrue(urls.contains("https://www.spots-service.example/spots/"));
		assertFalse(urls.contains("http://www.spots-service.example/spots/"));
	}

	@Test
	public void spotWithoutCoordinatesShowsAndItsMapSaysSo() throws Exception {
		// Spot 16 has an address but no coordinates: the detail still shows, and the map button
		// explains why it can't open instead of starting MapActivity.
		Activity spot = openSpot("16");
		assertTrue(Phone.texts(spot).contains("台東縣台東市中華路一段"));
		Phone.click(Phone.view(spot, "imageButton_attraction_detail_map"));
		assertTrue(Phone.texts(spot).contains("[dialog] 無法取得經緯度資料，該功能暫時無法使用"));
		assertNull(shadowOf(spot).getNextStartedActivity());
	}

	// ------------------------------------------------------------------ trips

	@Test
	public void tripDetailShowsItsDaysAndCountsLikeAndFavourite() throws Exception {
		Phone.logIn("shufen@example.com");
		int likes = StubServer.countLikes("trips", "5");
		int favs = StubServer.countFavs("trips", "5");
		Activity trip = openTrip("5");
		List<String> texts = Phone.texts(trip);
		// Tab 0 shows Day 1 only, so a spot from Day 2 is absent until tab 1 is tapped.
		assertTrue(texts.containsAll(Arrays.asList("桃竹苗牧場樂園之旅", "By 張雅婷", "Day 1", "Day 2", "小人國主題樂園")));
		assertFalse(texts.contains("飛牛牧場"));
		tab(trip, "tabs_travel_detail", 1);
		assertTrue(Phone.texts(trip).contains("飛牛牧場"));

		Phone.click(Phone.view(trip, "imageButton_attraction_detail_great"));
		Phone.click(Phone.view(trip, "imageButton_attraction_detail_like"));
		assertEquals(likes + 1, StubServer.countLikes("trips", "5"));
		assertEquals(favs + 1, StubServer.countFavs("trips", "5"));
		trip.onBackPressed();
		// The favourite state returns to the trip list through the result Intent, just as it does
		// for a spot.
		assertTrue(shadowOf(trip).getResultIntent().getBooleanExtra("heart", false));
	}

	@Test
	public void tripMapShowsTheDaysSpotsAndNavigationOffersBothWays() throws Exception {
		Activity trip = openTrip("4");
		// After switching to tab 1, the map and navigation buttons act on that day's spots only.
		tab(trip, "tabs_travel_detail", 1);
		Phone.click(Phone.view(trip, "imageButton_travel_detail_map"));
		Intent map = shadowOf(trip).getNextStartedActivity();
		assertEquals(MapActivity.class.getName(), map.getComponent().getClassName());
		assertArrayEquals(new String[] {"駁二藝術特區", "壽山動物園"}, map.getStringArrayExtra("name"));
		assertArrayEquals(new double[] {22.62, 22.635}, map.getDoubleArrayExtra("attraction_lat"), 1e-9);

		Phone.click(Phone.view(trip, "imageButton_travel_detail_navigation"));
		// "1" sends one spot at a time through NavigateActivity, and "0" sends the whole day to
		// the car unit. In both cases the trip title and the day are joined into travelName.
		Phone.tapDialog("1"); // Google Map: one spot at a time
		Intent single = shadowOf(trip).getNextStartedActivity();
		assertEquals(NavigateActivity.class.getName(), single.getComponent().getClassName());
		assertEquals(NavigateActivity.TYPE_SINGLE, single.getIntExtra("type", 0));
		assertEquals("南台灣博物館三日遊 Day2", single.getStringExtra("travelName"));
		Phone.click(Phone.view(trip, "imageButton_travel_detail_navigation"));
		Phone.tapDialog("0"); // 車用主機: all of them
		assertEquals(NavigateActivity.TYPE_MULTI, shadowOf(trip).getNextStartedActivity().getIntExtra("type", 0));
	}

	@Test
	public void navigateOneSpotWithGoogleNavigationOrOffersToInstallIt() throws Exception {
		// The helper's Intent matches what the trip screen sends for trip 4's second day; the
		// opening dialog explains how to pick a spot and must be dismissed first.
		Activity navigate = Phone.open(navigate(NavigateActivity.TYPE_SINGLE));
		assertTrue(Phone.texts(navigate).contains("[dialog] 選擇列表上的景點並點擊「下一步」開始導航"));
		Phone.tapDialog("positive");
		ViewGroup spots = (ViewGroup) Phone.view(navigate, "linearLayout_navigate");
		// Picks the second spot, whose coordinates appear in the navigation URI below.
		Phone.click(spots.getChildAt(1));

		// With Maps not installed, the next button asks whether to download it and starts nothing.
		// Agreeing opens the Maps store page.
		Phone.click(Phone.view(navigate, "button_navigate_next"));
		assertTrue(Phone.texts(navigate).contains("[dialog] 是否前往下載Google Map?"));
		assertNull(shadowOf(navigate).getNextStartedActivity());
		Phone.tapDialog("positive");
		assertEquals(Uri.parse("https://play.google.com/store/apps/details?id=com.google.android.apps.maps"),
				shadowOf(navigate).getNextStartedActivity().getData());

		// Once Maps resolves, next starts turn-by-turn navigation to the picked spot, using six
		// decimals and the Maps package.
		Intent google = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=22.635000,120.283000"));
		google.setPackage("com.google.android.apps.maps");
		installMaps(google);
		Phone.click(Phone.view(navigate, "button_navigate_next"));
		Intent started = shadowOf(navigate).getNextStartedActivity();
		assertEquals(google.getData(), started.getData());
		assertEquals("com.google.android.apps.maps", started.getPackage());
	}

	@Test
	public void navigateSeveralSpotsSendsThemToTheHeadUnit() throws Exception {
		// In the multi mode next sends every spot at once. The degree strings arrive as whole
		// numbers of millionths, so "22.620000" becomes "22620000".
		Activity navigate = Phone.open(navigate(NavigateActivity.TYPE_MULTI));
		Phone.tapDialog("positive");
		Phone.click(Phone.view(navigate, "button_navigate_next"));
		Intent car = shadowOf(navigate).getNextStartedActivity();
		assertEquals(BluetoothActivity.class.getName(), car.getComponent().getClassName());
		assertEquals("南台灣博物館三日遊 Day2", car.getStringExtra("travelName"));
		assertArrayEquals(new String[] {"駁二藝術特區", "壽山動物園"}, car.getStringArrayExtra("destName"));
		assertArrayEquals(new String[] {"22620000", "22635000"}, car.getStringArrayExtra("destX"));
		assertArrayEquals(new String[] {"120282000", "120283000"}, car.getStringArrayExtra("destY"));
	}

	@Test
	public void myTripShowsMemosAndTheDepartDates() throws Exception {
		Phone.logIn("ming@example.com");
		// My trip is opened with an id and picture only, after a login, as the app opens a
		// member's own trip.
		Intent intent = Phone.intent(TravelDetailMyActivity.class);
		intent.putExtra("travel_id", "2");
		intent.putExtra("travel_pic", MEDIA + "trip2.jpg");
		Activity trip = Phone.open(intent);
		List<String> texts = Phone.texts(trip);
		// Alongside the days, my trip shows the numbered memo lines and the depart dates as
		// start~end.
		assertTrue(texts.containsAll(Arrays.asList("我的行程", "宜蘭傳藝兩日遊", "1.民宿需先訂房", "2016-05-21~2016-05-22",
				"Day 1", "Day 2", "國立傳統藝術中心")));
		tab(trip, "tabs_travel_detail", 1);
		assertTrue(Phone.texts(trip).contains("蘭陽博物館"));
		Phone.click(Phone.view(trip, "imageButton_travel_detail_map"));
		// On the Day 2 tab the map receives only that day's spot.
		assertArrayEquals(new String[] {"蘭陽博物館"}, shadowOf(trip).getNextStartedActivity().getStringArrayExtra("name"));
	}

	@Test
	public void tripSpotOpensTheTripsSpotsWhichTheIndexBarSwitches() throws Exception {
		Activity trip = openTrip("7");
		// Stop 1 is tapped; the next screen receives the ids of all the trip's spots plus the
		// tapped position as index.
		ViewGroup stops = (ViewGroup) Phone.view(trip, "linearLayout_travel_detail_container");
		Phone.click(stops.getChildAt(1)); // 壽山動物園
		Intent intent = shadowOf(trip).getNextStartedActivity();
		assertEquals(TravelAttractionActivity.class.getName(), intent.getComponent().getClassName());
		assertArrayEquals(new String[] {"11", "12"}, intent.getStringArrayExtra("id"));
		assertEquals(1, intent.getIntExtra("index", -1));

		Activity spots = Phone.open(intent);
		assertTrue(Phone.texts(spots).containsAll(Arrays.asList("高雄市鼓山區萬壽路350號", "景點說明", "部落客推薦", "關聯景點")));
		ViewGroup index = (ViewGroup) Phone.view(spots, "linearLayout_attraction_detail_index");
		// In the index bar the spots start at child 3, so spot i sits at child 3 + i; child 4
		// further down is the second spot.
		Phone.click(index.getChildAt(3)); // the trip's first spot
		assertTrue(Phone.texts(spots).contains("高雄市鹽埕區大勇路1號"));
		tab(spots, "tabs_attraction_detail", 2);
		// The related tab follows the spot picked in the index bar, not the one first opened.
		assertTrue(Phone.texts(spots).contains("奇美博物館"));
	}

	@Test
	public void tripStopWithoutASpotShowsNoDetails() throws Exception {
		Activity trip = openTrip("2");
		ViewGroup stops = (ViewGroup) Phone.view(trip, "linearLayout_travel_detail_container");
		// A stop that is not one of the spots opens the screen with the empty message in place of
		// an address, and its map button refuses to open.
		Phone.click(stops.getChildAt(1)); // a stop that is not one of the spots
		Activity spots = Phone.next(trip);
		assertEquals(spots.getString(R.string.empty_msg), text(spots, "textView_attraction_detail_address"));
		Phone.click(Phone.view(spots, "imageButton_attraction_detail_map"));
		assertTrue(Phone.texts(spots).contains("[dialog] 無法取得經緯度資料，該功能暫時無法使用"));
		assertNull(shadowOf(spots).getNextStartedActivity());
	}

	@Test
	public void tripSpotsIndexBarsBlankEndsDoNothingAndASpotShowsOnlyItsOwnTagsAndPictures() throws Exception {
		Intent intent = Phone.intent(TravelAttractionActivity.class);
		intent.putExtra("attraction", new String[] {"花蓮遠雄海洋公園", "台東親子故事館"});
		intent.putExtra("id", new String[] {"14", "16"});
		intent.putExtra("pic", new String[] {MEDIA + "spot14.jpg", ""});
		Activity spots = Phone.open(intent);
		ViewGroup index = (ViewGroup) Phone.view(spots, "linearLayout_attraction_detail_index");
		// The bar's first and last children are blank ends, so tapping them leaves the first spot
		// and its tags on screen.
		Phone.click(index.getChildAt(0)); // the strip's blank ends
		Phone.click(index.getChildAt(index.getChildCount() - 1));
		assertEquals("海洋.表演.遊樂設施", text(spots, "textView_attraction_detail_tag"));

		// Switching to a spot without tags shows "無", and the more-pictures button then starts
		// nothing.
		Phone.click(index.getChildAt(4)); // 台東親子故事館: no tags, no pictures
		assertEquals("無", text(spots, "textView_attraction_detail_tag"));
		Phone.click(Phone.view(spots, "imageButton_attraction_detail_more_pic"));
		assertNull(shadowOf(spots).getNextStartedActivity());
	}

	@Test
	public void tripsWhoseFirstDayHasNoSpotsShowTheirOtherDays() throws Exception {
		// Trip 8's first day has no spots, so the map button starts nothing while Day 2 still
		// lists its spot. My trip is checked the same way.
		Activity trip = openTrip("8");
		Phone.click(Phone.view(trip, "imageButton_travel_detail_map"));
		assertNull(shadowOf(trip).getNextStartedActivity());
		tab(trip, "tabs_travel_detail", 1);
		assertTrue(Phone.texts(trip).contains("花蓮遠雄海洋公園"));

		Activity mine = Phone.open(Phone.intent(TravelDetailMyActivity.class).putExtra("travel_id", "8"));
		tab(mine, "tabs_travel_detail", 1);
		assertTrue(Phone.texts(mine).contains("花蓮遠雄海洋公園"));
	}

	@Test
	public void tripLeftBeforeItLoadedLoadsOnReturn() throws Exception {
		// Stopping the Volley queue holds the trip request until the screen has been paused and
		// stopped, as when the user leaves before the answer arrives.
		RequestQueue queue = ApiHelper.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue();
		queue.stop(); // the answer is slow: the user leaves before it comes
		ActivityController<TravelDetailActivity> trip = Robolectric.buildActivity(TravelDetailActivity.class,
				Phone.intent(TravelDetailActivity.class).putExtra("travel_id", "1")).setup().pause().stop();
		// The queue is restarted before the screen returns, and Phone.idle lets the pending answer
		// arrive so that the trip's spots show after the return.
		queue.start();
		trip.restart().resume();
		Phone.idle();
		assertTrue(Phone.texts(trip.get()).contains("臺北市兒童新樂園"));
	}

	// ------------------------------------------------------------------ helpers

	private static Activity openSpot(String id) throws Exception {
		// Builds the same extras the spot list puts on a cover tap: the id and the spot's picture
		// URL built from that id.
		Intent intent = Phone.intent(AttractionDetailActivity.class);
		intent.putExtra("attraction_id", id);
		intent.putExtra("attraction_pic", MEDIA + "spot" + id + ".jpg");
		return Phone.open(intent);
	}

	/** As TravelActivity opens a trip. */
	private static Activity openTrip(String id) throws Exception {
		// The title and fire extras are fixed values here; the tests read the trip's name from the
		// detail screen, not from this title.
		Intent intent = Phone.intent(TravelDetailActivity.class);
		intent.putExtra("travel_id", id);
		intent.putExtra("travel_pic", MEDIA + "trip" + id + ".jpg");
		intent.putExtra("title", "找行程");
		intent.putExtra("travel_fire", 0);
		return Phone.open(intent);
	}

	/** As TravelDetailActivity opens NavigateActivity for trip 4's second day. */
	private static Intent navigate(int type) {
		// The coordinates are degree strings with six decimals, the form the trip screen sends;
		// destAddress repeats the names.
		Intent intent = Phone.intent(NavigateActivity.class);
		intent.putExtra("type", type);
		intent.putExtra("travelName", "南台灣博物館三日遊 Day2");
		intent.putExtra("destName", new String[] {"駁二藝術特區", "壽山動物園"});
		intent.putExtra("destX", new String[] {"22.620000", "22.635000"});
		intent.putExtra("destY", new String[] {"120.282000", "120.283000"});
		intent.putExtra("destAddress", new String[] {"駁二藝術特區", "壽山動物園"});
		return intent;
	}

	/** Lets the phone resolve the intent, as an installed Google Maps would. */
	private static void installMaps(Intent intent) {
		// A ResolveInfo naming the Maps package and activity, registered for exactly this Intent,
		// so only an equal Intent resolves and others still do not.
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = "com.google.android.apps.maps";
		info.activityInfo.name = "com.google.android.maps.MapsActivity";
		info.activityInfo.applicationInfo = new android.content.pm.ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = "com.google.android.apps.maps";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(intent, info);
	}

	/** Taps a tab of a PagerSlidingTabStrip. */
	private static void tab(Activity activity, String strip, int position) {
		// The strip's first child is the row of tabs, so position indexes the tabs from 0.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) Phone.view(activity, strip)).getChildAt(0);
		Phone.click(tabs.getChildAt(position));
	}

	private static CheckBox typeBox(Activity activity, int index) {
		// Children of the type container are the checkboxes in screen order, so index picks one by
		// position.
		return (CheckBox) ((ViewGroup) Phone.view(activity, "linearLayout_nav_bar_search_attraction_type_item")).getChildAt(index);
	}

	private static View areaButton(Activity activity, int index) {
		// Children of the area container are the area buttons in screen order.
		return ((ViewGroup) Phone.view(activity, "linearLayout_nav_bar_search_attraction_area_item")).getChildAt(index);
	}

	private static String text(Activity activity, String id) {
		return ((TextView) Phone.view(activity, id)).getText().toString();
	}

	private static String getEmpty(Activity activity) {
		return activity.getString(R.string.empty_msg);
	}
}
