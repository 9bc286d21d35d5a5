/*
 * Exercises the member's list screens against StubServer, which is started once for the class.
 * Tests that change server data compare against counts taken at their own start rather than fixed
 * numbers. Each test logs in through Phone, opens a screen with open() or friendPage(), and reads
 * rows from the screen's container. List rows are SwipeItem views whose swipe container holds the
 * tappable content first and the delete area second. The lifecycle tests use an ActivityController
 * to leave a screen while a load is in flight and then come back, checking that the list ends up
 * neither empty nor doubled.
 */
package com.dalvoza.bubutrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dalvoza.bubutrip.view.MemberOrderItem;
import com.dalvoza.bubutrip.view.SwipeItem;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubserver.StubServer;

/** The member's lists: my trips, favourites, friends and their pages, event registrations. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MemberListsTest {

	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	// ------------------------------------------------------------------ my trips

	@Test
	public void myTripsListsTheMembersTripsAndATapOpensTheTrip() throws Exception {
		// Logging in comes first: open() starts the screen and waits for its rows, which are this
		// member's trips.
		Phone.logIn("ming@example.com");
		Activity trips = open(MemberTravelActivity.class, "linearLayout_member_travel_container");
		List<String> texts = Phone.texts(trips);
		assertTrue(texts.containsAll(Arrays.asList("台北親子動物一日遊", "北北基", "2016-04-16~2016-04-16",
				"宜蘭傳藝兩日遊", "宜蘭", "2016-05-21~2016-05-22")));
		// A trip that is not this member's must not appear.
		assertFalse(texts.contains("台中科博館親子遊"));

		// Row 1 is the second trip; taps go to the row's content view, and the trip id travels as
		// the string "2".
		Phone.click(content(row(trips, "linearLayout_member_travel_container", 1)));
		Intent detail = shadowOf(trips).getNextStartedActivity();
		assertEquals(TravelDetailMyActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals("2", detail.getStringExtra("travel_id"));
	}

	@Test
	public void swipeDeleteRemovesMyTripAtTheServer() throws Exception {
		Phone.logIn("meiling@example.com");
		Activity trips = open(MemberTravelActivity.class, "linearLayout_member_travel_container");
		SwipeItem row = rowNamed(trips, "linearLayout_member_travel_container", "花東海洋公園兩日遊");
		swipeDelete(row);
		// The row is hidden with GONE rather than removed, and the server records trip "6" as
		// deleted.
		assertEquals(View.GONE, row.getVisibility());
		assertTrue(deletedTrips().contains("6"));
	}

	@Test
	public void myTripsWithoutTripsSayNoTrips() throws Exception {
		Phone.logIn("shufen@example.com");
		Activity trips = open(MemberTravelActivity.class, "linearLayout_member_travel_container");
		// open() returns once the container has any child, so here the no-trips message has to
		// arrive inside the container.
		assertTrue(Phone.texts(trips).contains("無行程資料"));
	}

	@Test
	public void myTripsLeftWhileReloadingLoadOnReturn() throws Exception {
		Phone.logIn("ming@example.com");
		Activity trips = leaveWhileReloadingAndComeBack(MemberTravelActivity.class, "linearLayout_member_travel_container");
		// There are two rows, as on the first load, so the list is neither empty nor doubled after
		// coming back.
		assertEquals(2, container(trips, "linearLayout_member_travel_container").getChildCount());
	}

	// ------------------------------------------------------------------ favourites

	@Test
	@Config(qualifiers = "w360dp-h480dp")
	public void favouriteSpotsPageAndATapOpensTheSpot() throws Exception {
		Phone.logIn("ming@example.com");
		Activity collect = open(MemberCollectActivity.class, "linearLayout_member_collect_container");
		assertEquals(Arrays.asList("臺北市立動物園", "國立臺灣科學教育館", "國立自然科學博物館", "奇美博物館", "國立海洋生物博物館"),
				titles(collect, "linearLayout_member_collect_container", "textView_item_attraction_relative_title"));

		// Scrolling to the end loads the next page: one more spot, six in all.
		Phone.scroll(Phone.view(collect, "scrollView_member_collect"));
		List<String> titles = titles(collect, "linearLayout_member_collect_container", "textView_item_attraction_relative_title");
		assertEquals(6, titles.size());
		assertEquals("飛牛牧場", titles.get(5));
		// A second scroll with no page left must add nothing, so the count stays at six.
		Phone.scroll(Phone.view(collect, "scrollView_member_collect"));
		assertEquals(6, container(collect, "linearLayout_member_collect_container").getChildCount());

		// Row 2 is the third spot, id "8"; the opened screen also gets the favourite-spots heading
		// as its title extra.
		Phone.click(content(row(collect, "linearLayout_member_collect_container", 2)));
		Intent spot = shadowOf(collect).getNextStartedActivity();
		assertEquals(AttractionDetailActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals("8", spot.getStringExtra("attraction_id"));
		assertEquals("我的收藏景點", spot.getStringExtra("title"));
	}

	@Test
	public void favouriteTripsTabListsTripsAndATapOpensTheTrip() throws Exception {
		Phone.logIn("ming@example.com");
		Activity collect = open(MemberCollectActivity.class, "linearLayout_member_collect_container");
		// The trips tab fills the same container, and its rows carry a different title id from the
		// spot rows.
		Phone.click(Phone.view(collect, "button_member_collect_travel"));
		Phone.waitFor(() -> titles(collect, "linearLayout_member_collect_container", "textView_item_attraction_blog_title").size() == 3);
		List<String> texts = Phone.texts(collect);
		// Each trip row shows its name, its area label and its author, and no spot name may
		// remain.
		assertTrue(texts.containsAll(Arrays.asList("台中科博館親子遊", "中彰投1日", "林美玲", "南台灣博物館三日遊", "雲嘉南3日",
				"高雄港都一日遊", "高雄1日", "李志豪")));
		assertFalse(texts.contains("臺北市立動物園"));

		Phone.click(content(row(collect, "linearLayout_member_collect_container", 1)));
		Intent trip = shadowOf(collect).getNextStartedActivity();
		assertEquals(TravelDetailActivity.class.getName(), trip.getComponent().getClassName());
		assertEquals("4", trip.getStringExtra("travel_id"));
		assertEquals("我的收藏行程", trip.getStringExtra("title"));
	}

	@Test
	public void tripsTabTappedWhileTheSpotsReloadListsOnlyTrips() throws Exception {
		Phone.logIn("ming@example.com");
		MemberCollectActivity collect = (MemberCollectActivity) open(MemberCollectActivity.class, "linearLayout_member_collect_container");
		// A spot reload is started and the tab changed before it returns. Exactly three children
		// afterwards means the late spot result was not added to the trips.
		collect.onRefresh();
		Phone.click(Phone.view(collect, "button_member_collect_travel"));
		Phone.waitFor(() -> titles(collect, "linearLayout_member_collect_container", "textView_item_attraction_blog_title").size() == 3);
		assertEquals(3, container(collect, "linearLayout_member_collect_container").getChildCount());
	}

	@Test
	public void areaFilterShowsOnlyThatAreasFavourites() throws Exception {
		Phone.logIn("ming@example.com");
		Activity collect = open(MemberCollectActivity.class, "linearLayout_member_collect_container");
		// The filter icon shows the area panel; choosing an area hides the panel again and lists
		// only that area's spots, two for the first area.
		Phone.click(Phone.view(collect, "imageButton_member_collect_filter"));
		assertEquals(View.VISIBLE, Phone.view(collect, "relativeLayout_member_collect_filter").getVisibility());
		Phone.click(Phone.view(collect, "textView_member_collect_filter1"));
		Phone.waitFor(() -> titles(collect, "linearLayout_member_collect_container", "textView_item_attraction_relative_title").size() == 2);
		assertEquals(View.GONE, Phone.view(collect, "relativeLayout_member_collect_filter").getVisibility());
		assertEquals(Arrays.asList("臺北市立動物園", "國立臺灣科學教育館"),
				titles(collect, "linearLayout_member_collect_container", "textView_item_attraction_relative_title"));

		// an area without favourites
		Phone.click(Phone.view(collect, "imageButton_member_collect_filter"));
		// The third area has no favourites: the empty message shows and no row with a spot title
		// is left.
		Phone.click(Phone.view(collect, "textView_member_collect_filter3"));
		Phone.waitFor(() -> Phone.texts(collect).contains("無收藏資料"));
		assertTrue(titles(collect, "linearLayout_member_collect_container", "textView_item_attraction_relative_title").isEmpty());
	}

	@Test
	public void swipeDeleteUnfavouritesTheSpotAndTheTripAtTheServer() throws Exception {
		Phone.logIn("dahua@example.com");
		// Counts are read before acting because the server data serves the whole class.
		int spotFavs = StubServer.countFavs("spots", "11");
		int tripFavs = StubServer.countFavs("trips", "3");
		Activity collect = open(MemberCollectActivity.class, "linearLayout_member_collect_container");
		SwipeItem spot = rowNamed(collect, "linearLayout_member_collect_container", "駁二藝術特區");
		swipeDelete(spot);
		assertEquals(View.GONE, spot.getVisibility());
		// Removing the favourite takes exactly one away from the count for spot "11" on the
		// server.
		assertEquals(spotFavs - 1, StubServer.countFavs("spots", "11"));

		Phone.click(Phone.view(collect, "button_member_collect_travel"));
		Phone.waitFor(() -> Phone.texts(collect).contains("台中科博館親子遊"));
		// The same swipe on a trip row removes trip "3" from the favourites.
		swipeDelete(rowNamed(collect, "linearLayout_member_collect_container", "台中科博館親子遊"));
		assertEquals(tripFavs - 1, StubServer.countFavs("trips", "3"));
	}

	@Test
	public void favouritesLeftWhileReloadingLoadOnReturn() throws Exception {
		Phone.logIn("ming@example.com");
		Activity collect = leaveWhileReloadingAndComeBack(MemberCollectActivity.class, "linearLayout_member_collect_container");
		// Five rows, the first page, after coming back.
		assertEquals(5, container(collect, "linearLayout_member_collect_container").getChildCount());
	}

	// ------------------------------------------------------------------ friends

	@Test
	public void friendsAndFollowingListsOpenABloggersOrAMembersPage() throws Exception {
		Phone.logIn("ming@example.com");
		Activity friends = open(MemberFriendActivity.class, "linearLayout_member_friend_container");
		assertEquals(Arrays.asList("林美玲", "陳大華"), titles(friends, "linearLayout_member_friend_container", "textView_item_friend_name"));
		Phone.click(content(row(friends, "linearLayout_member_friend_container", 0)));
		Intent blogger = shadowOf(friends).getNextStartedActivity();
		assertEquals(FriendBlogActivity.class.getName(), blogger.getComponent().getClassName());
		// A friend's row opens the blogger page with id "2" and relation 2, the relation being an
		// int extra.
		assertEquals("2", blogger.getStringExtra("id"));
		assertEquals("林美玲", blogger.getStringExtra("name"));
		assertEquals(2, blogger.getIntExtra("relation", 0));

		Phone.click(Phone.view(friends, "button_member_friend_look"));
		// The following tab replaces the list with a single member.
		Phone.waitFor(() -> titles(friends, "linearLayout_member_friend_container", "textView_item_friend_name").equals(Arrays.asList("李志豪")));
		Phone.click(content(row(friends, "linearLayout_member_friend_container", 0)));
		Intent member = shadowOf(friends).getNextStartedActivity();
		assertEquals(FriendNormalActivity.class.getName(), member.getComponent().getClassName());
		assertEquals("5", member.getStringExtra("id"));
		// A followed member opens the plain member page with relation 1.
		assertEquals(1, member.getIntExtra("relation", 0));
	}

	@Test
	public void swipeDeleteUnfollowsAtTheServer() throws Exception {
		Phone.logIn("chihhao@example.com");
		int followers = StubServer.countFavs("users", "3");
		// This screen is not opened with open(), which waits for a row: this member's friends tab
		// is empty and only a toast reports it.
		Activity friends = Phone.open(Phone.intent(MemberFriendActivity.class));
		// 陳大華 does not follow back: no friends, one followed
		Phone.waitFor(() -> Phone.texts(friends).contains("[toast] 目前尚無資料"));
		assertEquals(0, container(friends, "linearLayout_member_friend_container").getChildCount());
		Phone.click(Phone.view(friends, "button_member_friend_look"));
		Phone.waitFor(() -> Phone.texts(friends).contains("陳大華"));
		SwipeItem row = rowNamed(friends, "linearLayout_member_friend_container", "陳大華");
		swipeDelete(row);
		assertEquals(View.GONE, row.getVisibility());
		// Unfollowing lowers the follower count for user "3" by one on the server.
		assertEquals(followers - 1, StubServer.countFavs("users", "3"));
	}

	@Test
	public void aBloggersPageShowsTripsAndBlogsAndTheirItemsOpen() throws Exception {
		Phone.logIn("ming@example.com");
		Activity page = Phone.open(friendPage(FriendBlogActivity.class, "2", "林美玲", 2));
		Phone.waitFor(() -> Phone.texts(page).contains("台中科博館親子遊"));
		assertTrue(Phone.texts(page).contains("林美玲"));
		// Relation 2 hides the follow button.
		assertEquals(View.GONE, Phone.view(page, "button_member_top_add_look").getVisibility());
		// On the trips tab, the first child of the page container opens trip "3" in
		// TravelDetailMyActivity.
		Phone.click(container(page, "linearLayout_friend_blog_container").getChildAt(0));
		Intent trip = shadowOf(page).getNextStartedActivity();
		assertEquals(TravelDetailMyActivity.class.getName(), trip.getComponent().getClassName());
		assertEquals("3", trip.getStringExtra("travel_id"));

		// Tab 1 swaps trips for blogs; the checks below make sure that no trip and no unrelated
		// blog is left in the container.
		tab(page, "tabs_friend_blog", 1);
		Phone.waitFor(() -> Phone.texts(page).contains("雨天備案！科教館親子半日遊"));
		List<String> texts = Phone.texts(page);
		assertTrue(texts.contains("科博館恐龍廳：小小考古學家出發"));
		assertFalse(texts.contains("台中科博館親子遊"));
		assertFalse(texts.contains("動物園一日遊：帶兩歲寶寶看貓熊"));
		Phone.click(container(page, "linearLayout_friend_blog_container").getChildAt(0));
		Intent blog = shadowOf(page).getNextStartedActivity();
		assertEquals(NewsBlogActivity.class.getName(), blog.getComponent().getClassName());
		assertEquals("2", blog.getStringExtra("id"));
	}

	@Test
	@Config(qualifiers = "w360dp-h480dp")
	public void aMembersPageShowsTripsAndFavouritesPaged() throws Exception {
		Phone.logIn("meiling@example.com");
		Activity page = Phone.open(friendPage(FriendNormalActivity.class, "1", "王小明", 2));
		Phone.waitFor(() -> Phone.texts(page).contains("宜蘭傳藝兩日遊"));
		assertTrue(Phone.texts(page).contains("台北親子動物一日遊"));

		tab(page, "tabs_friend_normal", 1);
		// Tab 1 lists favourite spots five at a time; the scroll adds a sixth at child 5, which
		// opens spot "5".
		Phone.waitFor(() -> container(page, "linearLayout_friend_normal_container").getChildCount() == 5);
		assertTrue(Phone.texts(page).containsAll(Arrays.asList("臺北市立動物園", "國立海洋生物博物館")));
		Phone.scroll(Phone.view(page, "observableScrollView_friend_normal"));
		Phone.waitFor(() -> container(page, "linearLayout_friend_normal_container").getChildCount() == 6);
		assertTrue(Phone.texts(page).contains("飛牛牧場"));
		Phone.click(container(page, "linearLayout_friend_normal_container").getChildAt(5));
		Intent spot = shadowOf(page).getNextStartedActivity();
		assertEquals(AttractionDetailActivity.class.getName(), spot.getComponent().getClassName());
		assertEquals("5", spot.getStringExtra("attraction_id"));

		tab(page, "tabs_friend_normal", 2);
		Phone.waitFor(() -> Phone.texts(page).contains("南台灣博物館三日遊"));
		// Tab 2 shows three favourite trips and nothing from the spot list.
		assertFalse(Phone.texts(page).contains("飛牛牧場"));
		assertEquals(3, container(page, "linearLayout_friend_normal_container").getChildCount());
	}

	@Test
	public void followingFromAMembersPageReachesTheServer() throws Exception {
		Phone.logIn("yating@example.com");
		int followers = StubServer.countFavs("users", "6");
		// With IS_NOTHING as relation the button shows; once the follow succeeds, it hides.
		Activity page = Phone.open(friendPage(FriendBlogActivity.class, "6", "黃淑芬", FriendBlogActivity.IS_NOTHING));
		View follow = Phone.view(page, "button_member_top_add_look");
		assertEquals(View.VISIBLE, follow.getVisibility());
		Phone.click(follow);
		Phone.waitFor(() -> follow.getVisibility() == View.GONE);
		assertEquals(View.GONE, follow.getVisibility());
		assertEquals(followers + 1, StubServer.countFavs("users", "6"));
		// The follow is also stored under the favs entry keyed "4", whose users array must now
		// hold "6".
		assertTrue(contains(StubServer.data().getAsJsonObject("favs").getAsJsonObject("4").getAsJsonArray("users"), "6"));
	}

	@Test
	public void followingWithoutLoginIsRefusedAndTheButtonStays() throws Exception {
		// There is no logIn here: the follow is refused with a toast, the button stays, and the
		// count is unchanged.
		int followers = StubServer.countFavs("users", "5");
		Activity page = Phone.open(friendPage(FriendNormalActivity.class, "5", "李志豪", FriendNormalActivity.IS_NOTHING));
		View follow = Phone.view(page, "button_member_top_add_look");
		Phone.click(follow);
		Phone.waitFor(() -> Phone.texts(page).contains("[toast] 請先登入會員"));
		assertEquals(View.VISIBLE, follow.getVisibility());
		assertEquals(followers, StubServer.countFavs("users", "5"));
	}

	@Test
	public void aMembersPageAsksForItsListsOverHttps() throws Exception {
		Phone.logIn("meiling@example.com");
		// The URLs are captured after logging in, so the exact three-item check below sees only
		// the page's requests: my trips, favourite spots, favourite trips, one per tab.
		List<String> urls = Phone.requestedUrls();
		Activity page = Phone.open(friendPage(FriendNormalActivity.class, "1", "王小明", 2));
		tab(page, "tabs_friend_normal", 1);
		tab(page, "tabs_friend_normal", 2);
		assertEquals(Arrays.asList("https://www.journey-planner.example/favs/my-trips/",
				"https://www.journey-planner.example/favs/spots/", "https://www.journey-planner.example/favs/trips/"), urls);
	}

	@Test
	public void aTabChosenWhileTheLastTabStillLoadsShowsOnlyItsOwnList() throws Exception {
		Phone.logIn("ming@example.com");
		Activity blogger = Phone.open(friendPage(FriendBlogActivity.class, "2", "林美玲", 2));
		ViewGroup tabs = (ViewGroup) ((ViewGroup) Phone.view(blogger, "tabs_friend_blog")).getChildAt(0);
		// The tabs are clicked directly, one after another, so tab 0 is chosen before tab 1's list
		// can come; only tab 0's trips may show.
		tabs.getChildAt(1).performClick();
		tabs.getChildAt(0).performClick();
		Phone.idle();
		assertTrue(Phone.texts(blogger).contains("台中科博館親子遊"));
		assertFalse(Phone.texts(blogger).contains("雨天備案！科教館親子半日遊"));

		Phone.logIn("meiling@example.com");
		Activity member = Phone.open(friendPage(FriendNormalActivity.class, "1", "王小明", 2));
		tabs = (ViewGroup) ((ViewGroup) Phone.view(member, "tabs_friend_normal")).getChildAt(0);
		tabs.getChildAt(1).performClick();
		// The same holds on the member page: tab 2, chosen right after tab 1, must keep its three
		// trips alone in the container.
		tabs.getChildAt(2).performClick();
		Phone.idle();
		assertTrue(Phone.texts(member).contains("南台灣博物館三日遊"));
		assertEquals(3, container(member, "linearLayout_friend_normal_container").getChildCount());
	}

	@Test
	public void aListCutOffByLeavingTheScreenLoadsOnReturn() throws Exception {
		Phone.logIn("ming@example.com");
		Phone.idle();
		Activity blogger = leaveDuringTheSecondTabAndComeBack(FriendBlogActivity.class, "2", "林美玲", "tabs_friend_blog",
				"台中科博館親子遊");
		// After coming back, the second tab's list, cut off while stopped, must still load.
		Phone.waitFor(() -> Phone.texts(blogger).contains("雨天備案！科教館親子半日遊"));
		assertTrue(Phone.texts(blogger).contains("雨天備案！科教館親子半日遊"));

		Phone.logIn("meiling@example.com");
		Activity member = leaveDuringTheSecondTabAndComeBack(FriendNormalActivity.class, "1", "王小明", "tabs_friend_normal",
				"宜蘭傳藝兩日遊");
		Phone.waitFor(() -> container(member, "linearLayout_friend_normal_container").getChildCount() == 5);
		// The member page's favourite spots come as five rows once the screen is back.
		assertTrue(Phone.texts(member).contains("國立海洋生物博物館"));
	}

	/** Opens a member's page, taps its second tab and leaves before that list has come, then comes back. */
	private static Activity leaveDuringTheSecondTabAndComeBack(Class<? extends Activity> screen, String id, String name,
			String strip, String firstTabText) {
		ActivityController<? extends Activity> page = Robolectric.buildActivity(screen, friendPage(screen, id, name, 2)).setup();
		Phone.waitFor(() -> Phone.texts(page.get()).contains(firstTabText));
		((ViewGroup) ((ViewGroup) Phone.view(page.get(), strip)).getChildAt(0)).getChildAt(1).performClick();
		page.pause().stop();
		// Pending work runs while the screen is stopped, before it is resumed.
		Phone.idle();
		page.restart().start().resume();
		return page.get();
	}

	// ------------------------------------------------------------------ event registrations

	@Test
	public void registrationsShowTheirStateAndANameOpensTheEvent() throws Exception {
		Phone.logIn("ming@example.com");
		List<String> urls = Phone.requestedUrls();
		Activity orders = open(MemberOrderActivity.class, "linearLayout_member_order_container");
		// The first request after login is for the registration history.
		assertEquals("https://www.tripclub.example/events/reg-history/", urls.get(0));
		ViewGroup pending = container(orders, "linearLayout_member_order_container");
		assertEquals(5, pending.getChildCount());
		assertEquals(Arrays.asList(MemberOrderItem.Type.APPLY, MemberOrderItem.Type.APPLY, MemberOrderItem.Type.APPLY,
				MemberOrderItem.Type.PAY, MemberOrderItem.Type.PAY), types(pending));
		MemberOrderItem first = (MemberOrderItem) pending.getChildAt(0);
		assertEquals(Arrays.asList("報名中", "親子烘焙教室：草莓蛋糕", "活動日期：2016/05/07(週六)", "繳費期限：2016-04-30", "費用：NT$ 1600"),
				texts(first));
		// The third row has no deadline and shows that in place of a date.
		assertEquals("繳費期限：無", text(pending.getChildAt(2), "textView_member_order_deadline"));
		assertEquals("已繳款", text(pending.getChildAt(3), "textView_member_order_state"));

		// Only the name view is tapped; it opens the event with id "1".
		Phone.click(first.findViewById(R.id.textView_member_order_name));
		Intent event = shadowOf(orders).getNextStartedActivity();
		assertEquals(NewsEventActivity.class.getName(), event.getComponent().getClassName());
		assertEquals("1", event.getStringExtra("id"));

		Phone.click(Phone.view(orders, "button_member_order_wait"));
		// The waiting tab reloads the container with a single WAIT row.
		Phone.waitFor(() -> types(container(orders, "linearLayout_member_order_container")).equals(Arrays.asList(MemberOrderItem.Type.WAIT)));
		assertEquals("候補中", text(container(orders, "linearLayout_member_order_container").getChildAt(0), "textView_member_order_state"));
	}

	@Test
	public void waitingTabTappedWhileTheListReloadsListsOnlyWaiting() throws Exception {
		Phone.logIn("ming@example.com");
		MemberOrderActivity orders = (MemberOrderActivity) open(MemberOrderActivity.class, "linearLayout_member_order_container");
		// The refresh is started and the waiting tab chosen before the refresh returns; only the
		// one WAIT row may end up listed.
		orders.onRefresh();
		Phone.click(Phone.view(orders, "button_member_order_wait"));
		Phone.waitFor(() -> container(orders, "linearLayout_member_order_container").getChildCount() > 0);
		assertEquals(Arrays.asList(MemberOrderItem.Type.WAIT), types(container(orders, "linearLayout_member_order_container")));
	}

	@Test
	public void allRegistrationsPageAndPutStartedAndCancelledBelow() throws Exception {
		Phone.logIn("ming@example.com");
		Activity orders = open(MemberOrderActivity.class, "linearLayout_member_order_container");
		// The all tab shows five rows first, with nothing yet in the bottom container.
		Phone.click(Phone.view(orders, "button_member_order_all"));
		Phone.waitFor(() -> container(orders, "linearLayout_member_order_container").getChildCount() == 5);
		ViewGroup bottom = container(orders, "linearLayout_member_order_container_bottom");
		assertEquals(0, bottom.getChildCount());

		Phone.scroll(Phone.view(orders, "scrollView_member_order"));
		// The scroll brings the next page, where the started and cancelled registrations go to the
		// bottom container rather than the main one; the WAIT row stays in the main list.
		Phone.waitFor(() -> bottom.getChildCount() == 2);
		assertEquals(Arrays.asList(MemberOrderItem.Type.STARTED, MemberOrderItem.Type.CANCEL), types(bottom));
		assertEquals("已開課", text(bottom.getChildAt(0), "textView_member_order_state"));
		assertEquals("已取消", text(bottom.getChildAt(1), "textView_member_order_state"));
		assertTrue(types(container(orders, "linearLayout_member_order_container")).contains(MemberOrderItem.Type.WAIT));
	}

	@Test
	public void registrationsLeftWhileReloadingLoadOnReturn() throws Exception {
		Phone.logIn("ming@example.com");
		Activity orders = leaveWhileReloadingAndComeBack(MemberOrderActivity.class, "linearLayout_member_order_container");
		// Five rows again after coming back.
		assertEquals(5, container(orders, "linearLayout_member_order_container").getChildCount());
	}

	// ------------------------------------------------------------------ helpers

	/** Opens a member screen as MemberActivity's link does, and waits for its first rows. */
	private static Activity open(Class<?> screen, String container) throws Exception {
		Activity activity = Phone.open(Phone.intent(screen));
		// This waits only for the container's first child; rows that come after it are not
		// awaited.
		Phone.waitFor(() -> container(activity, container).getChildCount() > 0);
		return activity;
	}

	/**
	 * Opens a member list, pulls to refresh and leaves the screen (the home key) while the reload is in flight, comes back
	 * to it, and checks its spinner has stopped.
	 */
	private static Activity leaveWhileReloadingAndComeBack(Class<? extends Activity> screen, String container) throws Exception {
		Phone.idle(); // counts the screen's requests from its start
		ActivityController<? extends Activity> controller = Robolectric.buildActivity(screen, Phone.intent(screen)).setup();
		Activity activity = controller.get();
		Phone.waitFor(() -> container(activity, container).getChildCount() > 0);
		((SwipeRefreshLayout.OnRefreshListener) activity).onRefresh();
		// The screen is stopped while the refresh is in flight; the idle lets the refresh finish
		// in that state before restart and resume.
		controller.pause().stop();
		Phone.idle();
		controller.restart().resume();
		Phone.idle();
		View refresh = container(activity, container);
		while (!(refresh instanceof SwipeRefreshLayout)) refresh = (View) refresh.getParent();
		// A refresh that finished while the screen was stopped must not leave the spinner running.
		assertFalse(((SwipeRefreshLayout) refresh).isRefreshing());
		return activity;
	}

	/** A member's page as MemberFriendActivity (or a search result) opens it. */
	private static Intent friendPage(Class<?> page, String id, String name, int relation) {
		Intent intent = Phone.intent(page);
		intent.putExtra("relation", relation);
		intent.putExtra("id", id);
		intent.putExtra("name", name);
		// The picture URL is built from the id.
		intent.putExtra("pic", "https://www.travel-app.example/media/user" + id + ".jpg");
		return intent;
	}

	private static ViewGroup container(Activity activity, String id) {
		return (ViewGroup) Phone.view(activity, id);
	}

	private static SwipeItem row(Activity activity, String container, int index) {
		// Fails with ClassCastException if the child at that index is not a SwipeItem.
		return (SwipeItem) container(activity, container).getChildAt(index);
	}

	private static SwipeItem rowNamed(Activity activity, String container, String name) {
		ViewGroup rows = container(activity, container);
		for (int i = 0; i < rows.getChildCount(); i++) {
			// Non-SwipeItem children are skipped; the first row whose texts include the name wins.
			if (rows.getChildAt(i) instanceof SwipeItem && texts(rows.getChildAt(i)).contains(name)) {
				return (SwipeItem) rows.getChildAt(i);
			}
		}
		// A missing row fails the test with the screen's name rather than returning null.
		throw new AssertionError("no row " + name + " on " + activity.getClass().getSimpleName());
	}

	/** The row's content, which takes its taps. */
	private static View content(SwipeItem row) {
		return ((ViewGroup) row.findViewById(R.id.linearLayout_item_swipe_container)).getChildAt(0);
	}

	/** Swipes the row open and taps its delete area. */
	private static void swipeDelete(SwipeItem row) {
		row.findViewById(R.id.horizontalScrollView_item_swipe)
				.scrollTo(row.getResources().getDimensionPixelSize(R.dimen.swipe_offset), 0);
		// Child 1 of the swipe container is the delete area, and child 0 is the content.
		Phone.click(((ViewGroup) row.findViewById(R.id.linearLayout_item_swipe_container)).getChildAt(1));
	}

	/** The titles of the rows, by the id of the title's view. */
	private static List<String> titles(Activity activity, String container, String titleId) {
		List<String> titles = new ArrayList<>();
		ViewGroup rows = container(activity, container);
		// The title view's id is looked up by name on each call, in the activity's package.
		int id = activity.getResources().getIdentifier(titleId, "id", activity.getPackageName());
		for (int i = 0; i < rows.getChildCount(); i++) {
			View title = rows.getChildAt(i).findViewById(id);
			// Rows without that view, and hidden rows such as swipe-deleted ones set to GONE, are
			// left out.
			if (title != null && rows.getChildAt(i).getVisibility() == View.VISIBLE) {
				titles.add(((TextView) title).getText().toString());
			}
		}
		return titles;
	}

	private static List<MemberOrderItem.Type> types(ViewGroup orders) {
		List<MemberOrderItem.Type> types = new ArrayList<>();
		for (int i = 0; i < orders.getChildCount(); i++) {
			// Only MemberOrderItem children count; any other child is skipped.
			if (orders.getChildAt(i) instanceof MemberOrderItem) {
				types.add(((MemberOrderItem) orders.getChildAt(i)).getType());
			}
		}
		return types;
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<>();
		// Depth first, parent before children: non-blank text views are added trimmed, so the
		// order follows the view tree.
		if (view instanceof TextView && !((TextView) view).getText().toString().trim().isEmpty()) {
			texts.add(((TextView) view).getText().toString().trim());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	private static String text(View row, String id) {
		// Looks the id up by name; a name with no matching view ends in a NullPointerException.
		return ((TextView) row.findViewById(row.getResources().getIdentifier(id, "id", row.getContext().getPackageName())))
				.getText().toString();
	}

	/** Taps a tab of a PagerSlidingTabStrip. */
	private static void tab(Activity activity, String strip, int position) {
		// The tappable tabs are the children of the strip's first child, and position indexes into
		// those.
		ViewGroup tabs = (ViewGroup) ((ViewGroup) Phone.view(activity, strip)).getChildAt(0);
		Phone.click(tabs.getChildAt(position));
	}

	private static List<String> deletedTrips() {
		List<String> ids = new ArrayList<>();
		for (JsonElement e : StubServer.deletedTrips()) {
			// Deleted trip ids are collected as strings, as the server array holds them.
			ids.add(e.getAsString());
		}
		return ids;
	}

	private static boolean contains(JsonArray array, String id) {
		for (JsonElement e : array) {
			// Matches by string equality and returns at the first hit; an empty array gives false.
			if (e.getAsString().equals(id)) {
				return true;
			}
		}
		return false;
	}
}
