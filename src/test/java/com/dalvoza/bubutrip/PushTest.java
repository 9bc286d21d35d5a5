package com.dalvoza.bubutrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.dalvoza.bubutrip.utils.ApiHelper;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.loopj.android.http.BlackholeHttpResponseHandler;
import com.ss.sspushsdk.InboxApi;
import com.ss.sspushsdk.InboxData;
import com.ss.sspushsdk.PushGCMService;
import com.ss.sspushsdk.common.HttpClientUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import stubserver.PortalApi;
import stubserver.PushApi;
import stubserver.StubServer;

/** The push inbox: registering with GCM and the push server, pushed messages, reading, deleting, the events portal. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class PushTest {

	private static final String NEWEVENT_PAGE = "http://www.events-portal.example/event/newevent.html";

	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	/**
	 * Every test is a new phone: its own device id (GCM's token and the push server's register come from it) and an
	 * empty Inbox.db. The push SDK and LocalBroadcastManager keep the database, the RegisterId and their receivers in
	 * statics that outlive a test in this JVM, so those are let go before and after each test.
	 */
	@Before
	public void newPhone() throws Exception {
		forgetStatics();
		Settings.Secure.putString(RuntimeEnvironment.getApplication().getContentResolver(), Settings.Secure.ANDROID_ID,
				Long.toHexString(System.nanoTime()));
	}

	@After
	public void forgetStatics() throws Exception {
		setStatic(Class.forName("com.ss.sspushsdk.InboxDbHelper"), "instance", null);
		setStatic(InboxData.class, "mRegisterId", 0L);
		setStatic(PushGCMService.class, "mInboxApi", null);
		setStatic(PushGCMService.class, "mPushManager", null);
		setStatic(LocalBroadcastManager.class, "mInstance", null);
	}

	@Test
	public void memberCentreRegistersAndCountsTheMessagesNotSentBefore() throws Exception {
		Activity member = loginToMemberCentre("ming@example.com", "ming1234");
		JsonObject register = register();
		assertEquals("1", register.get("Info03").getAsString());
		assertEquals("ming@example.com", register.get("Info04").getAsString());
		assertTrue(register.get("Active").getAsBoolean());

		int sent = StubServer.data().getAsJsonObject("push").getAsJsonObject("sent")
				.getAsJsonArray(register.get("RegisterId").getAsString()).size();
		assertEquals(3, sent);
		assertEquals(String.valueOf(sent), ((TextView) Phone.view(member, "textView_member_mail_tag")).getText().toString());
	}

	@Test
	public void jsonPostedByTheSdkKeepsChineseText() {
		Context app = RuntimeEnvironment.getApplication();
		Map<String, String> fields = new HashMap<>();
		fields.put("AppId", "bubutrip-app");
		fields.put("RegisterToken", "json-" + System.nanoTime());
		fields.put("Info02", "王小明");
		fields.put("Info05", ApiHelper.getInstance(app).getUDID());
		int registers = PushApi.registers().size();
		HttpClientUtil.asyncPostJson(app, "https://push-api.example:10080/api/register/Register", fields, new BlackholeHttpResponseHandler());
		Phone.waitFor(() -> PushApi.registers().size() > registers);
		assertEquals("王小明", register().get("Info02").getAsString());
	}

	@Test
	public void inboxOfVersion4IsUpgradedAndRead() {
		Context app = RuntimeEnvironment.getApplication();
		SQLiteDatabase old = app.openOrCreateDatabase("Inbox.db", Context.MODE_PRIVATE, null);
		old.execSQL("CREATE TABLE Message (MessageId INTEGER NOT NULL PRIMARY KEY, RegisterId INTEGER, Title TEXT, Content TEXT,"
				+ " MessageTypeCode TEXT, CategoryCode TEXT, ImageUrl TEXT, WebUrl TEXT, ShareTo INTEGER, ExternalTitle TEXT,"
				+ " ExternalUrl TEXT, PushTime INTEGER, ReceivedTime INTEGER, ReceivedStatus INTEGER, ReadTime INTEGER,"
				+ " ReadStatus INTEGER, LinkoutTime INTEGER, LinkoutStatus INTEGER, DeletedTime INTEGER, DeletedStatus INTEGER)");
		old.execSQL("INSERT INTO Message (MessageId, Title, ReadStatus, DeletedStatus) VALUES (101, '歡迎加入步步旅遊', 0, 0)");
		old.setVersion(4);
		old.close();

		InboxData inbox = new InboxData(app);
		Cursor message = inbox.getMessage(101);
		assertEquals("歡迎加入步步旅遊", message.getString(message.getColumnIndex("Title")));
		assertEquals(0, inbox.getReadTimes(101));
	}

	@Test
	public void pushedMessageIsStoredNotifiedBadgedAndListed() throws Exception {
		Activity member = loginToMemberCentre("ming@example.com", "ming1234");
		Phone.push(member, 104);
		Phone.waitFor(() -> "4".equals(((TextView) Phone.view(member, "textView_member_mail_tag")).getText().toString()));
		assertNotNull(new InboxData(member).getMessage(104));
		assertEquals(View.VISIBLE, Phone.view(member, "textView_nav_bar_new_msg").getVisibility());
		Phone.waitFor(() -> statuses(104).contains("Receive"));

		List<Notification> notifications = shadowOf(notificationManager()).getAllNotifications();
		assertEquals(1, notifications.size());
		assertEquals("BuBuTrip", notifications.get(0).extras.getString(Notification.EXTRA_TITLE));
		assertEquals("週末限時優惠：親子烘焙教室", notifications.get(0).extras.getString(Notification.EXTRA_TEXT));

		// tapping the notification opens the inbox, which lists the message
		Intent tapped = shadowOf(notifications.get(0).contentIntent).getSavedIntent();
		tapped.setClassName(member, member.getPackageManager().resolveActivity(tapped, 0).activityInfo.name);
		Activity inbox = Phone.open(tapped);
		assertTrue(inbox instanceof MemberMailActivity);
		Phone.waitFor(() -> Phone.texts(inbox).contains("週末限時優惠：親子烘焙教室"));
	}

	@Test
	public void noNotificationWithTheSwitchOff() throws Exception {
		Activity member = loginToMemberCentre("ming@example.com", "ming1234");
		Phone.click(Phone.view(member, "imageButton_member_setting"));
		Activity setting = Phone.next(member);
		Phone.click(Phone.view(setting, "switch_setting_notification"));

		Phone.push(setting, 105);
		Phone.waitFor(() -> new InboxData(setting).getMessage(105) != null);
		Phone.waitFor(() -> statuses(105).contains("Receive"));
		assertTrue(shadowOf(notificationManager()).getAllNotifications().isEmpty());
	}

	@Test
	public void openingAMessageSendsReadAndReadTitle() throws Exception {
		Activity inbox = openInbox();
		View unreadDot = item(inbox, "歡迎加入步步旅遊").findViewById(R.id.imageView_item_member_mail_unread);
		assertEquals(View.VISIBLE, unreadDot.getVisibility());
		assertFalse(statuses(101).contains("Read"));

		Activity detail = openMessage(inbox, "歡迎加入步步旅遊");
		assertTrue(Phone.texts(detail).contains("感謝您加入步步旅遊會員！在這裡可以收藏喜歡的景點、規劃自己的行程，還會收到最新的旅遊活動通知。"));
		Phone.waitFor(() -> statuses(101).contains("Read") && statuses(101).contains("ReadTitle"));

		// back in the inbox the message is no longer marked unread, the others still are
		Activity again = Phone.open(Phone.intent(MemberMailActivity.class));
		Phone.waitFor(() -> Phone.texts(again).contains("歡迎加入步步旅遊"));
		assertEquals(View.INVISIBLE, item(again, "歡迎加入步步旅遊").findViewById(R.id.imageView_item_member_mail_unread).getVisibility());
		assertEquals(View.VISIBLE, item(again, "春季賞花景點推薦").findViewById(R.id.imageView_item_member_mail_unread).getVisibility());
	}

	@Test
	public void readTitleNotYetSentGoesWithTheUnfinishedStatuses() throws Exception {
		Activity member = loginToMemberCentre("ming@example.com", "ming1234");
		SQLiteDatabase db = member.openOrCreateDatabase("Inbox.db", Context.MODE_PRIVATE, null);
		db.execSQL("UPDATE Message SET ReceivedStatus = 2, ReadTitleStatus = 1, ReadTitleTime = 1461900000 WHERE MessageId = 101");
		db.close();
		new InboxApi(member).updateUnfinishedStatusesToServer(null);
		Phone.waitFor(() -> statuses(101).contains("ReadTitle"));
		assertTrue(statuses(101).contains("ReadTitle"));
	}

	@Test
	public void swipeDeleteInTheInboxSendsDelete() throws Exception {
		Activity inbox = openInbox();
		View swipeItem = (View) item(inbox, "春季賞花景點推薦").getParent().getParent().getParent().getParent();
		Phone.click(((ViewGroup) swipeItem.findViewById(R.id.linearLayout_item_swipe_container)).getChildAt(1));
		assertEquals(View.GONE, swipeItem.getVisibility());
		Phone.waitFor(() -> statuses(102).contains("Delete"));
		assertNull(new InboxData(inbox).getMessage(102));
	}

	@Test
	public void closedInboxNoLongerListensForInboxUpdates() throws Exception {
		ActivityController<MemberMailActivity> inbox = Robolectric.buildActivity(MemberMailActivity.class).setup();
		Phone.idle();
		Object receiver = ReflectionHelpers.getField(inbox.get(), "mMessageReceiver");
		inbox.pause().stop().destroy();
		Map<?, ?> receivers = ReflectionHelpers.getField(LocalBroadcastManager.getInstance(inbox.get()), "mReceivers");
		assertFalse(receivers.containsKey(receiver));
	}

	@Test
	public void deleteDialogInTheDetailSendsDelete() throws Exception {
		Activity detail = openMessage(openInbox(), "歡迎加入步步旅遊");
		Phone.click(Phone.view(detail, "imageButton_member_mail_detail_delete"));
		assertTrue(Phone.texts(detail).contains("[dialog] 確定刪除?"));
		Phone.tapDialog("positive");
		Phone.waitFor(() -> statuses(101).contains("Delete"));
		assertTrue(detail.isFinishing());
		assertNull(new InboxData(detail).getMessage(101));
	}

	@Test
	public void deletingSelectedMessagesSendsDeleteForThoseOnly() throws Exception {
		Activity member = loginToMemberCentre("ming@example.com", "ming1234");
		new InboxApi(member).processDeletedStatuses(List.of(102L));
		Phone.waitFor(() -> statuses(102).contains("Delete"));
		assertTrue(statuses(102).contains("Delete"));
		assertFalse(statuses(101).contains("Delete") || statuses(103).contains("Delete"));
		assertNull(new InboxData(member).getMessage(102));
	}

	@Test
	public void neweventLinkEntersTheMemberAtTheEventsPortal() throws Exception {
		Activity detail = openMessage(openInbox(), "會員限定活動：登錄抽好禮");
		WebView webView = (WebView) Phone.view(detail, "webView_member_mail_detail");
		assertEquals(NEWEVENT_PAGE, shadowOf(webView).getLastLoadedUrl());

		List<String> urls = Phone.requestedUrls();
		assertTrue(tapNewevent(webView));
		assertEquals("https://www.events-portal.example/event/server_api/serviceapi.php?model=AppApi", urls.get(0));
		JsonObject entry = entry("1");
		assertNotNull(entry);
		assertEquals("ming@example.com", entry.get("user_email").getAsString());
		assertEquals(ApiHelper.getInstance(detail).getUDID(), entry.get("device_id").getAsString());
		assertEquals("https://www.events-portal.example/event/entry.php?no=" + entry.get("no").getAsInt(),
				shadowOf(webView).getLastLoadedUrl());
		assertEquals("登錄成功！您已獲得抽獎資格", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void portalRefusalIsToastedAndNoPageLoaded() throws Exception {
		loginToMemberCentre("ming@example.com", "ming1234");
		Phone.memberInfo().edit().clear().commit(); // logged out (SettingActivity), the inbox stays on the phone
		Activity detail = Phone.open(Phone.intent(MemberMailDetailActivity.class).putExtra(MemberMailActivity.MESSAGE_ID, 103L));
		WebView webView = (WebView) Phone.view(detail, "webView_member_mail_detail");
		int entries = PortalApi.entries().size();

		tapNewevent(webView);
		assertEquals("請先登入會員再參加活動", ShadowToast.getTextOfLatestToast());
		assertEquals(NEWEVENT_PAGE, shadowOf(webView).getLastLoadedUrl());
		assertEquals(entries, PortalApi.entries().size());
	}

	@Test
	public void deletedOrMissingMessageCannotBeOpened() throws Exception {
		Activity inbox = openInbox();
		new InboxData(inbox).removeMessage(102);
		Activity deleted = Phone.open(Phone.intent(MemberMailDetailActivity.class).putExtra(MemberMailActivity.MESSAGE_ID, 102L));
		assertTrue(Phone.texts(deleted).contains("[dialog] 發生錯誤，無法取得訊息內容"));
		Phone.tapDialog("positive");
		assertTrue(deleted.isFinishing());

		Activity none = Phone.open(Phone.intent(MemberMailDetailActivity.class));
		assertTrue(Phone.texts(none).contains("[dialog] 發生錯誤，無法取得訊息內容"));
		Phone.tapDialog("positive");
		assertTrue(none.isFinishing());
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in through LoginActivity as a user does; the member centre it opens registers for push. */
	private static Activity loginToMemberCentre(String mail, String password) throws Exception {
		Activity login = Phone.open(Phone.intent(LoginActivity.class));
		Phone.type(Phone.view(login, "editText_login_mail"), mail);
		Phone.type(Phone.view(login, "editText_login_password"), password);
		Phone.click(Phone.view(login, "button_login_send"));
		Phone.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		Activity member = Phone.next(login);
		assertTrue(member instanceof MemberActivity);
		Phone.waitFor(() -> Phone.view(member, "textView_member_mail_tag").getVisibility() == View.VISIBLE);
		return member;
	}

	/** The inbox as the member centre's mail button opens it, its messages listed. */
	private static Activity openInbox() throws Exception {
		Activity member = loginToMemberCentre("ming@example.com", "ming1234");
		Phone.click(Phone.view(member, "linearLayout_member_mail"));
		Activity inbox = Phone.next(member);
		Phone.waitFor(() -> Phone.texts(inbox).contains("會員限定活動：登錄抽好禮"));
		return inbox;
	}

	/** Taps a message in the inbox and opens the detail screen it starts. */
	private static Activity openMessage(Activity inbox, String title) throws Exception {
		Phone.click(item(inbox, title));
		Activity detail = Phone.next(inbox);
		assertTrue(detail instanceof MemberMailDetailActivity);
		return detail;
	}

	/** The inbox row (item_member_mail) showing the title. */
	private static View item(Activity inbox, String title) {
		ViewGroup container = (ViewGroup) Phone.view(inbox, "linearLayout_member_mail_container");
		List<View> found = new ArrayList<>();
		for (int i = 0; i < container.getChildCount(); i++) {
			TextView content = container.getChildAt(i).findViewById(R.id.textView_item_member_mail_content);
			if (content != null && title.equals(content.getText().toString())) {
				found.add((View) content.getParent());
			}
		}
		assertEquals(1, found.size());
		return found.get(0);
	}

	/** The message page's 立即登錄 link: the page hands bubutrip://newevent to the screen's WebViewClient. */
	private static boolean tapNewevent(WebView webView) {
		ShadowToast.reset();
		boolean handled = shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "bubutrip://newevent");
		Phone.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		return handled;
	}

	/** This phone's register at the push server (its device id is Info05). */
	private static JsonObject register() {
		String udid = ApiHelper.getInstance(RuntimeEnvironment.getApplication()).getUDID();
		for (JsonElement e : PushApi.registers()) {
			if (udid.equals(e.getAsJsonObject().get("Info05").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		throw new AssertionError("no register for this device");
	}

	/** The statuses this phone has sent the push server for a message. */
	private static List<String> statuses(long messageId) {
		long registerId = register().get("RegisterId").getAsLong();
		List<String> kinds = new ArrayList<>();
		for (JsonElement e : StubServer.data().getAsJsonObject("push").getAsJsonArray("statuses")) {
			JsonObject s = e.getAsJsonObject();
			if (s.get("MessageId").getAsLong() == messageId && s.get("RegisterId").getAsLong() == registerId) {
				kinds.add(s.get("Kind").getAsString());
			}
		}
		return kinds;
	}

	private static JsonObject entry(String userId) {
		for (JsonElement e : PortalApi.entries()) {
			if (userId.equals(e.getAsJsonObject().get("user_id").getAsString())) {
				return e.getAsJsonObject();
			}
		}
		return null;
	}

	private static NotificationManager notificationManager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
		Field field = cls.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}
}
