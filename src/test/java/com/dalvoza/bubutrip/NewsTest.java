/*
 * Drives the news feed, blog, event and event registration screens under Robolectric and checks
 * them against StubServer.data(), the JSON the server answers from, read through item, name,
 * memberById and registrations. PostingWebView records the URL and body a screen posts to its
 * WebView; because the WebView loads nothing, http and redirect post that body with
 * HttpURLConnection and hand the returned page or Location header back to the screen's
 * WebViewClient, as a browser would. Feed tests follow paging by counting the children of the feed
 * container. Tests that need a member call Phone.logIn first.
 */
package com.dalvoza.bubutrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.view.NewsItem;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import stubserver.StubServer;

/** The news feed, a blog, an event and its registration, on the stand-in's blogs and events. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp", shadows = NewsTest.PostingWebView.class)
public class NewsTest {

	private static final String TOKEN = "bbt-ming-7f3a91";

	@BeforeClass
	public static void servers() {
		StubServer.start();
	}

	@Test
	public void launcherShowsNewsFeed() throws Exception {
		Activity main = Phone.open(Phone.intent(MainActivity.class));

		List<String> texts = Phone.texts(main);
		// The heading is the first text on the screen.
		assertEquals("最新消息", texts.get(0));
		// The first page holds five blogs and five events, ten feed items in all; blogs index 5
		// belongs to the next page.
		for (int i = 0; i < 5; i++) {
			assertTrue(texts.contains(name("blogs", i)));
			assertTrue(texts.contains(name("events", i)));
		}
		assertFalse(texts.contains(name("blogs", 5)));
		assertEquals(10, feed(main).getChildCount());
	}

	@Test
	public void bottomOfFeedLoadsNextPageUntilTotalPagesThenPullReloadsFirstPage() throws Exception {
		Activity main = Phone.open(Phone.intent(MainActivity.class));
		SwipeRefreshLayout refresh = (SwipeRefreshLayout) Phone.view(main, "swipeRefreshLayout_main");

		// Reaching the bottom loads the second page, which adds three items (blogs 5 and 6, events
		// 5), giving 13.
		Phone.scroll(Phone.view(main, "scrollView_main"));
		List<String> texts = Phone.texts(main);
		assertTrue(texts.contains(name("blogs", 6)));
		assertTrue(texts.contains(name("events", 5)));
		assertEquals(13, feed(main).getChildCount());

		// A second scroll adds nothing because there are no more pages, and the refresh indicator
		// is not left spinning.
		Phone.scroll(Phone.view(main, "scrollView_main"));
		assertEquals(13, feed(main).getChildCount());
		assertFalse(refresh.isRefreshing());

		// Pulling to refresh reloads only the first page, and paging restarts, so the next scroll
		// brings back 13.
		Phone.refresh(refresh);
		assertEquals(10, feed(main).getChildCount());
		assertFalse(refresh.isRefreshing());
		Phone.scroll(Phone.view(main, "scrollView_main"));
		assertEquals(13, feed(main).getChildCount());
	}

	@Test
	public void scrollWhileOneListIsStillLoadingWaitsForIt() throws Exception {
		Activity main = Phone.open(Phone.intent(MainActivity.class));
		RequestQueue queue = ApiHelper.getInstance(main).getRequestQueue();
		// A one-element array, because the lambda may only capture effectively final locals but
		// must record that it already fired.
		boolean[] scrolled = { false };
		RequestQueue.RequestEventListener scroll = (request, event) -> {
			// Fires the bottom-reached handler once, when the first of the two refresh requests
			// finishes while the other is still pending.
			if (event == RequestQueue.RequestEvent.REQUEST_FINISHED && !scrolled[0]) {
				scrolled[0] = true; // the first list has come, the other has not
				((MainActivity) main).onBottomReached();
			}
		};
		queue.addRequestEventListener(scroll);
		Phone.refresh(Phone.view(main, "swipeRefreshLayout_main"));
		// Removed before the later scroll so its requests do not trigger the handler again.
		queue.removeRequestEventListener(scroll);
		// The early bottom-reached call neither adds items nor uses up page two, which the
		// following scroll still loads.
		assertEquals(10, feed(main).getChildCount());

		Phone.scroll(Phone.view(main, "scrollView_main"));
		assertEquals(13, feed(main).getChildCount());
	}

	@Test
	public void feedMarksEventsAsEventsAndBlogsAsBlogs() throws Exception {
		Activity main = Phone.open(Phone.intent(MainActivity.class));

		// Each feed item is typed by the list it came from, not by its position.
		assertEquals(NewsItem.Type.EVENT, ((NewsItem) newsItem(main, name("events", 0))).getNewsType());
		assertEquals(NewsItem.Type.BLOG, ((NewsItem) newsItem(main, name("blogs", 0))).getNewsType());
	}

	@Test
	public void topBarBackLeavesScreen() throws Exception {
		// Opened directly with an id extra, because only the back button is under test.
		Activity blog = Phone.open(Phone.intent(NewsBlogActivity.class).putExtra("id", "2"));

		Phone.click(Phone.view(blog, "imageButton_top_bar_back"));

		assertTrue(blog.isFinishing());
	}

	@Test
	public void blogOpensArticleWithPageAndShare() throws Exception {
		JsonObject b = item("blogs", 0);
		Activity main = Phone.open(Phone.intent(MainActivity.class));

		Phone.click(newsItem(main, str(b, "name")));
		Activity blog = Phone.next(main);

		assertTrue(blog instanceof NewsBlogActivity);
		List<String> texts = Phone.texts(blog);
		assertTrue(texts.contains(str(b, "name")));
		// The blogger field holds a member id, so the author's name is looked up in the members
		// list.
		assertTrue(texts.contains(str(memberById(str(b, "blogger")), "name")));
		assertTrue(texts.contains("發表日期：" + str(b, "blog_date")));
		// A blog page is loaded by plain URL, not posted.
		assertEquals(str(b, "content_url"), shadowOf((WebView) Phone.view(blog, "webView_news_blog")).getLastLoadedUrl());

		Phone.click(Phone.view(blog, "imageButton_news_blog_share"));
		// Sharing a blog sends canon_url.
		assertShared(blog, str(b, "canon_url"));
	}

	@Test
	public void eventPostedWithTokenAndItsLinkOpensRegistration() throws Exception {
		Phone.logIn("ming@example.com");
		JsonObject e = item("events", 1);
		Activity main = Phone.open(Phone.intent(MainActivity.class));

		Phone.click(newsItem(main, str(e, "name")));
		Activity event = Phone.next(main);

		assertTrue(event instanceof NewsEventActivity);
		WebView webView = (WebView) Phone.view(event, "webView_news_event");
		PostingWebView page = Shadow.extract(webView);
		// A logged-in event page is posted to content_url with the member token as the body,
		// instead of loaded.
		assertEquals(str(e, "content_url"), page.postedUrl);
		assertEquals("bbtoken=" + TOKEN, page.postedData);

		Phone.click(Phone.view(event, "imageButton_news_event_share"));
		// Sharing an event sends src_url, not content_url.
		assertShared(event, str(e, "src_url"));

		// the page, loaded as posted, greets the member and links to its registration
		String html = http(page.postedUrl, page.postedData);
		assertTrue(html.contains("王小明 您好"));
		String link = find(html, "href=\"(bubutrip://[^\"]+)\"");
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, link));
		// The activity start is processed only after the looper runs.
		Phone.idle();
		Activity reg = Phone.next(event);

		assertTrue(reg instanceof EventActivity);
		// The link's query goes to EventActivity unchanged as params, and the event id is passed
		// on as id.
		assertEquals("event_id=" + str(e, "id"), reg.getIntent().getStringExtra("params"));
		assertEquals(str(e, "id"), reg.getIntent().getStringExtra("id"));
	}

	@Test
	public void eventLinkWithoutAQueryOpensRegistration() throws Exception {
		Activity event = Phone.open(Phone.intent(NewsEventActivity.class).putExtra("id", str(item("events", 2), "id")));
		WebView webView = (WebView) Phone.view(event, "webView_news_event");

		assertTrue(shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "bubutrip://events/regform"));
		Intent reg = shadowOf(event).getNextStartedActivity();
		assertEquals(EventActivity.class.getName(), reg.getComponent().getClassName());
		// A link without a query part still opens registration, with params set to an empty
		// string.
		assertEquals("", reg.getStringExtra("params"));
	}

	@Test
	public void eventLoadedWithoutPostWhenLoggedOut() throws Exception {
		JsonObject e = item("events", 2);
		Activity event = Phone.open(Phone.intent(NewsEventActivity.class).putExtra("id", str(e, "id")));

		PostingWebView page = Shadow.extract(Phone.view(event, "webView_news_event"));
		// With nobody logged in nothing is posted; content_url is loaded plainly instead.
		assertNull(page.postedUrl);
		assertEquals(str(e, "content_url"), page.getLastLoadedUrl());
	}

	@Test
	public void pageWithAnUnknownCertificateIsNotOpenedWhateverTheUserTaps() throws Exception {
		Activity event = Phone.open(Phone.intent(NewsEventActivity.class).putExtra("id", str(item("events", 2), "id")));
		WebView webView = (WebView) Phone.view(event, "webView_news_event");
		List<String> answers = new ArrayList<>();
		SslErrorHandler handler = new SslErrorHandler() {
			@Override
			public void proceed() {
				answers.add("proceed");
			}

			@Override
			public void cancel() {
				answers.add("cancel");
			}
		};
		// An untrusted certificate shows a dialog; whichever button the user taps, the handler
		// only ever receives cancel.
		shadowOf(webView).getWebViewClient().onReceivedSslError(webView, handler,
				new SslError(SslError.SSL_UNTRUSTED, (SslCertificate) null, "https://www.events-portal.example/"));
		Phone.tapDialog("positive");
		assertEquals(Arrays.asList("cancel"), answers);
	}

	@Test
	public void registrationFormSentShowsSuccessAndRecordsIt() throws Exception {
		Phone.logIn("ming@example.com");
		JsonObject e = item("events", 2);
		// The count is read first, because registrations on the server outlive each test.
		int before = registrations(str(e, "id"));
		Activity reg = Phone.open(Phone.intent(EventActivity.class)
				.putExtra("params", "event_id=" + str(e, "id")).putExtra("id", str(e, "id")));

		WebView webView = (WebView) Phone.view(reg, "webView_event");
		PostingWebView page = Shadow.extract(webView);
		// The registration form URL is built from the params extra plus format=app and posted with
		// the token.
		assertEquals("https://www.travel-portal.example/events/regform/?event_id=" + str(e, "id") + "&format=app", page.postedUrl);
		assertEquals("bbtoken=" + TOKEN, page.postedData);

		// the user sends the form; the portal redirects the page to its result
		String form = http(page.postedUrl, page.postedData);
		// The form's action path is joined to the portal host and sent as the user would, and the
		// 302's Location is the result link.
		String result = redirect("https://www.travel-portal.example" + find(form, "action=\"([^\"]+)\""),
				"event_id=" + str(e, "id") + "&bbtoken=" + TOKEN + "&mobile=0912345678&count=2");
		assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(webView, result));
		Phone.idle();

		// A successful result link shows the success alert and adds one registration for this
		// member and event.
		assertEquals("已報名成功!", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertEquals(before + 1, registrations(str(e, "id")));
		Phone.tapDialog("positive");
		// Confirming the success alert finishes the registration screen.
		assertTrue(reg.isFinishing());
	}

	@Test
	public void registrationRefusedShowsFailureAndStays() throws Exception {
		JsonObject e = item("events", 3);
		Activity reg = Phone.open(Phone.intent(EventActivity.class)
				.putExtra("params", "event_id=" + str(e, "id")).putExtra("id", str(e, "id")));

		WebView webView = (WebView) Phone.view(reg, "webView_event");
		PostingWebView page = Shadow.extract(webView);
		String form = http(page.postedUrl, page.postedData);
		// Without a login the form page asks the user to log in, and its bubutrip link is a
		// failure result.
		assertTrue(form.contains("請先登入會員"));
		page.getWebViewClient().shouldOverrideUrlLoading(webView, find(form, "href=\"(bubutrip://[^\"]+)\""));
		Phone.idle();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("報名失敗，請稍後重新報名", shadowOf(dialog).getMessage().toString());
		Phone.tapDialog("positive");
		assertFalse(dialog.isShowing());
		// After a failure, dismissing the alert keeps the registration screen open.
		assertFalse(reg.isFinishing());

		// a result link with no query part is a failure too
		page.getWebViewClient().shouldOverrideUrlLoading(webView, "bubutrip://events/result");
		Phone.idle();
		assertEquals("報名失敗，請稍後重新報名", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void eventDetailFormShowsTermsAndSendsBackToEvent() throws Exception {
		Activity detail = Phone.open(Phone.intent(EventDetailActivity.class));

		List<String> texts = Phone.texts(detail);
		// Both counters start at zero and the name field gets focus when the form opens.
		assertTrue(texts.contains("大人(0位)"));
		assertTrue(texts.contains("小孩(0位)"));
		assertTrue(((EditText) Phone.view(detail, "editText_event_detail_name")).isFocused());

		// Tapping the agree text shows the refund terms in an alert.
		Phone.click(Phone.view(detail, "textView_event_detail_agree"));
		AlertDialog terms = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("退費機制", shadowOf(terms).getTitle().toString());
		assertTrue(shadowOf(terms).getMessage().toString().contains("第五條：六月二十六日以後不再接受退費。"));
		Phone.tapDialog("positive");
		assertFalse(terms.isShowing());

		Phone.click(Phone.view(detail, "button_event_detail_send"));
		Intent back = shadowOf(detail).getNextStartedActivity();
		assertEquals(NewsEventActivity.class.getName(), back.getComponent().getClassName());
		// Sending returns to NewsEventActivity with FLAG_ACTIVITY_CLEAR_TOP, so the screens above
		// it are removed.
		assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
	}

	/** Records what the screen posts to its WebView (which loads nothing here), as the page would receive it. */
	@Implements(WebView.class)
	public static class PostingWebView extends ShadowWebView {
		/**
		 * Both fields stay null until a screen posts, which is how
		 * eventLoadedWithoutPostWhenLoggedOut tells a post from a plain load.
		 */
		String postedUrl;
		String postedData;

		@Implementation
		protected void postUrl(String url, byte[] postData) {
			postedUrl = url;
			// The body is decoded as UTF-8 so it can be compared with strings such as "bbtoken="
			// plus the token.
			postedData = new String(postData, StandardCharsets.UTF_8);
		}
	}

	private static LinearLayout feed(Activity main) {
		return (LinearLayout) Phone.view(main, "linearLayout_main_container");
	}

	/**
	 * Finds the feed child whose title view shows this exact text; a missing title fails the test
	 * with its name.
	 */
	private static View newsItem(Activity main, String title) {
		LinearLayout feed = feed(main);
		for (int i = 0; i < feed.getChildCount(); i++) {
			TextView tv = feed.getChildAt(i).findViewById(R.id.textView_item_news_title);
			if (title.equals(tv.getText().toString())) {
				return feed.getChildAt(i);
			}
		}
		throw new AssertionError("no news item " + title);
	}

	private static void assertShared(Activity activity, String url) {
		// A share starts a chooser that wraps an ACTION_SEND intent whose text is the shared URL.
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals(url, share.getStringExtra(Intent.EXTRA_TEXT));
	}

	private static JsonObject item(String kind, int index) {
		// Reads the server's own data, so expected values follow it instead of being written into
		// the tests.
		return StubServer.data().getAsJsonArray(kind).get(index).getAsJsonObject();
	}

	private static String name(String kind, int index) {
		return str(item(kind, index), "name");
	}

	private static JsonObject memberById(String id) {
		for (JsonElement m : StubServer.data().getAsJsonArray("members")) {
			if (str(m.getAsJsonObject(), "id").equals(id)) {
				return m.getAsJsonObject();
			}
		}
		throw new AssertionError("no member " + id);
	}

	private static int registrations(String eventId) {
		int n = 0;
		for (JsonElement r : StubServer.data().getAsJsonArray("registrations")) {
			if (str(r.getAsJsonObject(), "event").equals(eventId) && str(r.getAsJsonObject(), "member").equals("1")) {
				n++;
			}
		}
		return n;
	}

	private static String str(JsonObject o, String key) {
		return o.get(key).getAsString();
	}

	private static String find(String text, String regex) {
		Matcher m = Pattern.compile(regex).matcher(text);
		// Fails with the pattern and the whole text when nothing matches; otherwise returns
		// capture group 1 of the first match.
		assertTrue("no " + regex + " in " + text, m.find());
		return m.group(1);
	}

	/** Posts a form as the page's browser would, and returns the page. */
	private static String http(String url, String form) throws Exception {
		HttpURLConnection c = send(url, form);
		try (InputStream in = c.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// InputStream.transferTo copies the whole body before it is decoded as UTF-8.
			in.transferTo(out);
			return out.toString(StandardCharsets.UTF_8);
		}
	}

	/** Posts a form and returns where the answer sends the page. */
	private static String redirect(String url, String form) throws Exception {
		HttpURLConnection c = send(url, form);
		// Anything other than a 302 fails here, since the caller needs the Location header.
		assertEquals(302, c.getResponseCode());
		return c.getHeaderField("Location");
	}

	private static HttpURLConnection send(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so redirect can read the 302 and its Location itself.
		c.setInstanceFollowRedirects(false);
		c.setDoOutput(true);
		c.setRequestMethod("POST");
		c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		// Writing the body does not read the answer; the caller does that through getResponseCode
		// or getInputStream.
		try (OutputStream out = c.getOutputStream()) {
			out.write(form.getBytes(StandardCharsets.UTF_8));
		}
		return c;
	}
}
