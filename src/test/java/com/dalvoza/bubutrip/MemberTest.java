/*
 * Drives the member screens under Robolectric as a user would, through Phone's open, type, click
 * and next calls, against StubServer, which is started once before any test. Each test checks
 * three kinds of result: toasts and started activities seen through Robolectric's shadows, the
 * member preferences from Phone.memberInfo, and the server's own record from StubServer.member.
 * Steps that reach the server go through send or openEdit, which wait in settle until the progress
 * dialog closes, so the lines after them see the answer. Tests that create members build mail
 * addresses from System.nanoTime so each registration uses a mail not yet taken.
 */
package com.dalvoza.bubutrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.database.Cursor;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.ss.sspushsdk.InboxData;
import com.ss.sspushsdk.PushManager;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import stubserver.StubServer;

/** The member side: login, settings and logout, registration, the member centre and the profile edit. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class MemberTest {

	/**
	 * Runs once for the class, before any activity is opened, because the screens send their
	 * requests to this server.
	 */
	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	@Test
	public void memberTabOpensLoginWhenNobodyIsLoggedIn() throws Exception {
		// With no member_id stored, the member tab starts LoginActivity instead of MemberActivity.
		Activity main = Phone.open(Phone.intent(MainActivity.class));
		Phone.click(Phone.view(main, "button_nav_bar_member"));
		assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

		// Logging in stores member_id, so a newly opened MainActivity routes the same tab to
		// MemberActivity.
		login("ming@example.com", "ming1234");
		main = Phone.open(Phone.intent(MainActivity.class));
		Phone.click(Phone.view(main, "button_nav_bar_member"));
		assertEquals(MemberActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginRefusedThenAccepted() throws Exception {
		Activity login = Phone.open(Phone.intent(LoginActivity.class));
		Phone.type(Phone.view(login, "editText_login_mail"), "ming@example.com");
		Phone.type(Phone.view(login, "editText_login_password"), "ming0000");
		// send waits until the login request has been answered before the toast is read.
		send(login, "button_login_send");
		assertEquals("帳號或密碼錯誤", ShadowToast.getTextOfLatestToast());
		// A refused login stores nothing and starts no screen, so member_id keeps the empty
		// default.
		assertEquals("", Phone.memberInfo().getString("member_id", ""));
		assertNull(shadowOf(login).getNextStartedActivity());

		// The same LoginActivity is reused; only the password is retyped, and the mail field keeps
		// its text.
		Phone.type(Phone.view(login, "editText_login_password"), "ming1234");
		send(login, "button_login_send");
		// An accepted login stores id, token, name and mail in the member preferences, and then
		// opens MemberActivity showing the name.
		assertEquals("1", Phone.memberInfo().getString("member_id", ""));
		assertEquals("bbt-ming-7f3a91", Phone.memberInfo().getString("member_token", ""));
		assertEquals("王小明", Phone.memberInfo().getString("member_name", ""));
		assertEquals("ming@example.com", Phone.memberInfo().getString("member_mail", ""));
		Activity member = Phone.next(login);
		assertTrue(member instanceof MemberActivity);
		assertTrue(Phone.texts(member).contains("王小明"));
	}

	@Test
	public void loginWithAnEmptyFieldIsNotSent() throws Exception {
		Activity login = Phone.open(Phone.intent(LoginActivity.class));
		// Phone.click is used rather than send because no request is expected and there is no
		// progress dialog to wait for.
		Phone.click(Phone.view(login, "button_login_send"));
		assertEquals("請輸入會員帳號", ShadowToast.getTextOfLatestToast());
		Phone.type(Phone.view(login, "editText_login_mail"), "ming@example.com");
		Phone.click(Phone.view(login, "button_login_send"));
		assertEquals("請輸入密碼", ShadowToast.getTextOfLatestToast());
		// No dialog at all means no progress dialog was shown, so the empty field stopped the
		// request before it was sent.
		assertNull(ShadowDialog.getLatestDialog());
		assertEquals("", Phone.memberInfo().getString("member_id", ""));
	}

	@Test
	public void logoutClearsTheMemberAndGoesHome() throws Exception {
		login("ming@example.com", "ming1234");
		Activity member = Phone.open(Phone.intent(MemberActivity.class));
		Phone.click(Phone.view(member, "imageButton_member_setting"));
		Activity setting = Phone.next(member);
		assertTrue(setting instanceof SettingActivity);

		Phone.click(Phone.view(setting, "button_setting_logout"));
		// Logout empties the member preferences entirely, not only member_id.
		assertTrue(Phone.memberInfo().getAll().isEmpty());
		assertEquals(MainActivity.class.getName(), shadowOf(setting).getNextStartedActivity().getComponent().getClassName());
		assertTrue(setting.isFinishing());
	}

	@Test
	public void notificationSwitchPersists() throws Exception {
		Activity setting = Phone.open(Phone.intent(SettingActivity.class));
		CompoundButton notification = (CompoundButton) Phone.view(setting, "switch_setting_notification");
		// The switch starts checked when nothing has been saved; one click turns it off in
		// PushManager's stored switch.
		assertTrue(notification.isChecked());
		Phone.click(notification);
		assertFalse(new PushManager(setting).getNotificationSwitch());

		// A new SettingActivity reads the switch back from storage, which shows the change
		// persisted.
		setting = Phone.open(Phone.intent(SettingActivity.class));
		assertFalse(((CompoundButton) Phone.view(setting, "switch_setting_notification")).isChecked());
	}

	@Test
	public void settingOpensQuestions() throws Exception {
		Activity setting = Phone.open(Phone.intent(SettingActivity.class));
		Phone.click(Phone.view(setting, "textView_setting_question"));
		Activity question = Phone.next(setting);
		assertTrue(question instanceof QuestionActivity);
		assertTrue(Phone.texts(question).contains("常見問題"));
	}

	@Test
	public void registerToastsEachMissingOrUnequalField() throws Exception {
		Activity register = openRegister();
		View send = Phone.view(register, "button_register_send");
		// Fields are checked in a fixed order: mail, password, nickname, then whether the two
		// passwords match; each click reports only the first problem.
		Phone.click(send);
		assertEquals("請輸入會員帳號", ShadowToast.getTextOfLatestToast());
		Phone.type(Phone.view(register, "editText_register_mail"), "nobody@example.com");
		Phone.click(send);
		assertEquals("請輸入密碼", ShadowToast.getTextOfLatestToast());
		Phone.type(Phone.view(register, "editText_register_password"), "abc123");
		Phone.click(send);
		assertEquals("請輸入暱稱", ShadowToast.getTextOfLatestToast());
		Phone.type(Phone.view(register, "editText_register_name"), "路人");
		// The check password differs from abc123 by one character, so only the mismatch check can
		// fail here.
		Phone.type(Phone.view(register, "editText_register_password_check"), "abc124");
		Phone.click(send);
		assertEquals("輸入密碼不一致，請重新輸入", ShadowToast.getTextOfLatestToast());
		// On a mismatch the check field is cleared, and no member is created on the server.
		assertEquals("", text(register, "editText_register_password_check"));
		assertNull(StubServer.member("nobody@example.com"));
	}

	@Test
	public void registerRefusesATakenMail() throws Exception {
		Activity register = openRegister();
		// This mail already belongs to a member, so the server refuses it and the existing record
		// keeps its name.
		fillRegister(register, "meiling@example.com", "新帳號");
		send(register, "button_register_send");
		assertEquals("此帳號已被註冊", ShadowToast.getTextOfLatestToast());
		assertEquals("林美玲", StubServer.member("meiling@example.com").get("name").getAsString());
	}

	@Test
	public void registerWithPickersThenLoginIsPrefilled() throws Exception {
		String mail = "family" + System.nanoTime() + "@example.com";
		Activity register = openRegister();
		fillRegister(register, mail, "小寶媽");
		Phone.click(Phone.view(register, "button_register_city"));
		// Single choice: list index 3 is saved as area_no 4 (index plus one), and the button shows
		// that city's name.
		Phone.tapDialog("3");
		assertEquals("中彰投", text(register, "button_register_city"));
		Phone.click(Phone.view(register, "button_register_area"));
		// Multi choice: taps toggle items 0 and 2, and the negative button closes the list keeping
		// them; item i becomes bit 1 << i, so 1 | 4 = 5.
		Phone.tapDialog("0");
		Phone.tapDialog("2");
		Phone.tapDialog("negative");
		assertEquals("已選擇2個項目", text(register, "button_register_area"));
		Phone.click(Phone.view(register, "button_register_age"));
		// Age item 1 becomes bit 1 << 1 = 2.
		Phone.tapDialog("1");
		Phone.tapDialog("negative");
		assertEquals("已選擇1個項目", text(register, "button_register_age"));

		send(register, "button_register_send");
		// Phone.texts also lists open dialogs, each prefixed with "[dialog] ".
		assertTrue(Phone.texts(register).contains("[dialog] 註冊成功"));
		JsonObject member = StubServer.member(mail);
		assertEquals("小寶媽", member.get("name").getAsString());
		assertEquals(4, member.get("area_no").getAsInt());
		assertEquals(1 | 4, member.get("travel_area_bit").getAsInt());
		assertEquals(2, member.get("age_group_bit").getAsInt());
		// Confirming the success dialog finishes RegisterActivity.
		Phone.tapDialog("positive");
		assertTrue(register.isFinishing());

		// A fresh login screen comes up with the just-registered mail already filled in.
		Activity login = Phone.open(Phone.intent(LoginActivity.class));
		assertEquals(mail, text(login, "editText_login_mail"));
	}

	@Test
	public void memberCentreShowsNameAvatarAndUnreadCount() throws Exception {
		login("yating@example.com", "yating000");
		// Clearing the image memory cache means the avatar key found below comes from this
		// screen's load, not from an earlier test.
		if (ImageLoader.getInstance().isInited()) ImageLoader.getInstance().clearMemoryCache();
		Activity member = Phone.open(Phone.intent(MemberActivity.class));
		TextView count = (TextView) Phone.view(member, "textView_member_mail_tag");
		// Cache keys for this member's avatar start with this URL, whose text part is the first
		// character of the name followed by an underscore.
		String placeholder = "http://dummyimage.com/300x300/ccc/444.png&text=張_";
		// The unread badge and the avatar load asynchronously, so the test waits for both before
		// asserting.
		Phone.waitFor(() -> count.getVisibility() == View.VISIBLE
				&& ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(placeholder)));
		assertEquals("張雅婷", text(member, "textView_member_top_name"));
		assertTrue(ImageLoader.getInstance().getMemoryCache().keys().stream().anyMatch(k -> k.startsWith(placeholder)));

		// every message the push server has handed this new device is still unread
		Cursor inbox = new InboxData(member).getMessages();
		// The badge must show exactly the number of messages InboxData holds for this device.
		int unread = inbox.getCount();
		inbox.close();
		assertTrue(unread > 0);
		assertEquals(View.VISIBLE, count.getVisibility());
		assertEquals(String.valueOf(unread), count.getText().toString());
	}

	@Test
	public void memberCentreLinksOpenTheirScreens() throws Exception {
		login("ming@example.com", "ming1234");
		Activity member = Phone.open(Phone.intent(MemberActivity.class));
		// Each pair is the view to click and a text the screen it opens must show.
		String[][] links = {{"linearLayout_member_mail", "收件匣"}, {"textView_member_travel", "我的行程"},
				{"textView_member_collect", "我的收藏箱"}, {"textView_member_friend", "好友與關注"},
				{"textView_member_order", "訂單管理"}, {"imageButton_member_setting", "設定"}};
		for (String[] link : links) {
			Phone.click(Phone.view(member, link[0]));
			Activity screen = Phone.next(member);
			// The view id is the failure message, so a broken link names itself.
			assertNotNull(link[0], screen);
			assertTrue(link[0] + " " + Phone.texts(screen), Phone.texts(screen).contains(link[1]));
		}
		Phone.click(Phone.view(member, "button_member_top_edit"));
		// The edit button is only checked for the activity it starts; openEdit covers the edit
		// screen itself.
		assertEquals(MemberEditActivity.class.getName(), shadowOf(member).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void editLoadsTheProfileAndSavesIt() throws Exception {
		// newMember signs up with phone 0900000000, area_no 1 and travel item index 1 (bit 2) and
		// no age group, which is what the form should load.
		String mail = newMember("阿傑");
		Activity edit = openEdit();
		assertEquals("阿傑", text(edit, "editText_member_edit_name"));
		assertEquals("0900000000", text(edit, "editText_member_edit_phone"));
		assertEquals("北北基", text(edit, "button_member_edit_city"));
		assertEquals("已選擇1個項目", text(edit, "button_member_edit_area"));
		// With no age bits the age button keeps its prompt text.
		assertEquals("請選擇", text(edit, "button_member_edit_age"));

		// An empty nickname blocks the save with a toast, and the server record keeps the old
		// name.
		Phone.type(Phone.view(edit, "editText_member_edit_name"), "");
		Phone.click(Phone.view(edit, "relativeLayout_member_edit_complete"));
		assertEquals("請輸入暱稱", ShadowToast.getTextOfLatestToast());
		assertEquals("阿傑", StubServer.member(mail).get("name").getAsString());

		Phone.type(Phone.view(edit, "editText_member_edit_name"), "阿傑爸");
		Phone.type(Phone.view(edit, "editText_member_edit_phone"), "0911222333");
		Phone.click(Phone.view(edit, "button_member_edit_city"));
		// City index 5 is saved as area_no 6.
		Phone.tapDialog("5");
		String city = text(edit, "button_member_edit_city");
		Phone.click(Phone.view(edit, "button_member_edit_area"));
		// Item 7 (bit 128) is added to the already chosen bit 2, so travel_area_bit becomes 2 |
		// 128 = 130.
		Phone.tapDialog("7");
		Phone.tapDialog("negative");
		Phone.click(Phone.view(edit, "button_member_edit_age"));
		// Age items 0 and 2 give 1 | 4 = 5.
		Phone.tapDialog("0");
		Phone.tapDialog("2");
		Phone.tapDialog("negative");
		send(edit, "relativeLayout_member_edit_complete");

		assertTrue(Phone.texts(edit).contains("[dialog] 會員資訊更新成功"));
		JsonObject member = StubServer.member(mail);
		assertEquals(6, member.get("area_no").getAsInt());
		assertEquals(2 | 128, member.get("travel_area_bit").getAsInt());
		assertEquals(1 | 4, member.get("age_group_bit").getAsInt());
		// Saving the profile leaves the password set at sign-up unchanged.
		assertEquals("old-pass", member.get("password").getAsString());
		// The saved name is also written to the local member preferences.
		assertEquals("阿傑爸", Phone.memberInfo().getString("member_name", ""));
		Phone.tapDialog("positive");
		assertTrue(edit.isFinishing());

		Activity again = openEdit();
		assertEquals("阿傑爸", text(again, "editText_member_edit_name"));
		assertEquals("0911222333", text(again, "editText_member_edit_phone"));
		assertEquals(city, text(again, "button_member_edit_city"));
		// The screen texts are the failure message so a wrong age button shows what was loaded
		// instead.
		assertEquals(Phone.texts(again).toString(), "已選擇2個項目", text(again, "button_member_edit_age"));
	}

	// ------------------------------------------------------------------ helpers

	/** Logs in through LoginActivity as a user does. */
	private static void login(String mail, String password) throws Exception {
		// Fails the calling test at once if the login did not store a member_id, so later steps
		// never run logged out by accident.
		Activity login = Phone.open(Phone.intent(LoginActivity.class));
		Phone.type(Phone.view(login, "editText_login_mail"), mail);
		Phone.type(Phone.view(login, "editText_login_password"), password);
		send(login, "button_login_send");
		assertFalse(Phone.memberInfo().getString("member_id", "").isEmpty());
	}

	/** RegisterActivity as LoginActivity's register button opens it. */
	private static Activity openRegister() throws Exception {
		// Reaches RegisterActivity through the login screen's button, the way a user does, and
		// checks its type.
		Activity login = Phone.open(Phone.intent(LoginActivity.class));
		Phone.click(Phone.view(login, "button_login_register"));
		Activity register = Phone.next(login);
		assertTrue(register instanceof RegisterActivity);
		return register;
	}

	/**
	 * Fills every required field with matching passwords and a phone number, leaving the city,
	 * area and age pickers unset.
	 */
	private static void fillRegister(Activity register, String mail, String name) {
		Phone.type(Phone.view(register, "editText_register_mail"), mail);
		Phone.type(Phone.view(register, "editText_register_password"), "abc123");
		Phone.type(Phone.view(register, "editText_register_password_check"), "abc123");
		Phone.type(Phone.view(register, "editText_register_name"), name);
		Phone.type(Phone.view(register, "editText_register_phone"), "0987654321");
	}

	/** MemberEditActivity as MemberActivity's edit button (MemberTopItem) opens it, its profile loaded. */
	private static Activity openEdit() throws Exception {
		// The profile is fetched when MemberEditActivity opens, so settle waits for that request
		// before fields are read.
		Activity member = Phone.open(Phone.intent(MemberActivity.class));
		Phone.click(Phone.view(member, "button_member_top_edit"));
		Activity edit = Phone.next(member);
		settle();
		return edit;
	}

	/** A member of its own for a test that changes the profile (the stand-in's state outlives the test), logged in. */
	private static String newMember(String name) throws Exception {
		// The mail is unique on every call, so each test that edits a profile gets its own member.
		String mail = "edit" + System.nanoTime() + "@example.com";
		// Signs up with a direct HTTP post, bypassing RegisterActivity, so the starting profile is
		// exactly this form.
		HttpURLConnection c = (HttpURLConnection) new URL("https://www.travel-app.example/login/sign-up/").openConnection();
		c.setDoOutput(true);
		// %5B0%5D is the URL-encoded form of [0], sending travel_area_bit as an array with one
		// item, index 1 (bit 2).
		String form = "json=1&email=" + URLEncoder.encode(mail, "UTF-8") + "&passwd=old-pass&passwd2=old-pass&name="
				+ URLEncoder.encode(name, "UTF-8") + "&mobile=0900000000&area_no=1&travel_area_bit%5B0%5D=2";
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		// Reading the response code sends the request and waits for the answer; anything other
		// than 200 fails here.
		assertEquals(200, c.getResponseCode());
		login(mail, "old-pass");
		return mail;
	}

	/** Presses a button that sends to the server and waits while its progress dialog is up. */
	private static void send(Activity activity, String idName) {
		// Use this instead of Phone.click whenever the button starts a request whose answer the
		// test checks.
		Phone.click(Phone.view(activity, idName));
		settle();
	}

	/** A first https call can take longer than Phone.idle's quiet time: wait on while a progress dialog is showing. */
	private static void settle() {
		// The wait is capped at 20 seconds; if the dialog is still up after that, settle returns
		// anyway and the caller's assertions fail.
		long end = System.currentTimeMillis() + 20000;
		// One idle pass always runs, even when no progress dialog ever appears.
		Phone.idle();
		while (busy() && System.currentTimeMillis() < end) {
			Phone.idle();
		}
	}

	private static boolean busy() {
		// Only a showing ProgressDialog counts as busy; a success or error alert that follows it
		// ends the wait.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog instanceof ProgressDialog && dialog.isShowing();
	}

	private static String text(Activity activity, String idName) {
		// Buttons and edit fields are both TextViews, so one cast serves every view read here.
		return ((TextView) Phone.view(activity, idName)).getText().toString();
	}
}
