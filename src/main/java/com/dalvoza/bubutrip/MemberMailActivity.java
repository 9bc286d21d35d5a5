/*
 * Shows the member's inbox as a swipe-to-refresh list of push messages. Each time the screen
 * resumes or the user pulls to refresh, getData reports pending read and delete statuses to the
 * push SDK, marks every title read on the device and fetches remote messages. On success it
 * rebuilds the list from the SDK's local message store. Each row can open MemberMailDetailActivity
 * with the message id or be deleted on the spot, and the list is rebuilt on return.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.SwipeItem;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.InboxApi;
import com.ss.sspushsdk.InboxData;
import com.ss.sspushsdk.interfaces.PushHandler;

import java.text.SimpleDateFormat;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class MemberMailActivity extends Activity implements SwipeRefreshLayout.OnRefreshListener {

	public static final String MESSAGE_ID = "msg_id";

	private NavBar navBar;
	private SwipeRefreshLayout swipeRefreshLayout;
	private LinearLayout container;
	private SharedPreferences preferences;
	private Cursor mMessageCursor;
	private InboxData mInboxData;
	private InboxApi mInboxApi;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// GA - Start
		mTracker = ((MyApplication) getApplication()).getDefaultTracker();
		mTracker.setScreenName(getString(R.string.ga_MailBoxList));
		mTracker.send(new HitBuilders.ScreenViewBuilder().build());
		// GA - End

		setContentView(R.layout.activity_member_mail);

		// The "member_info" preferences file is also read by the detail screen; clearing
		// member_new_msg here means opening the inbox counts as seeing any new-message flag.
		preferences = getSharedPreferences("member_info", Context.MODE_PRIVATE);
		preferences.edit().putBoolean("member_new_msg", false).commit();

		connectLayout();
		// Must run before onResume, because getData uses mInboxApi and mInboxData, which are
		// created here.
		updateInbox();

	}

	private Tracker mTracker;

	private void updateInbox() {

		mInboxData = new InboxData(this);
		mInboxApi = new InboxApi(this);
		// Registered once per activity and unregistered in onDestroy; on each inbox-updated
		// broadcast the receiver only queries the local store and closes the cursor, without
		// touching the list views.
		LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver, new IntentFilter("SSACTION_INBOX_UPDATED"));

	}

	@Override
	protected void onResume() {
		super.onResume();
		// Running in onResume rather than onCreate makes the list reload after returning from the
		// detail screen, so read markers and deletions made there show up.
		getData();
	}

	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		super.onDestroy();
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			mMessageCursor = mInboxData.getMessages();

			if (mMessageCursor != null) {
				mMessageCursor.getCount();
				mMessageCursor.close();
			}
		}
	};

	private void connectLayout() {
		TopBar topBar = (TopBar) findViewById(R.id.topbar_member_mail);
		topBar.setTitle("收件匣");
		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);

		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipeRefreshLayout_member_mail);
		swipeRefreshLayout.setOnRefreshListener(this);
		container = (LinearLayout) findViewById(R.id.linearLayout_member_mail_container);
	}

	@Override
	public void onRefresh() {
		getData();
	}

	@Override
	public void onBackPressed() {
		if (navBar.isSearchViewShow())
			navBar.setSearchViewVisibility(View.GONE);
		else
			super.onBackPressed();
	}

	private void getData() {

		// The spinner is shown for both a pull gesture and an onResume load; both result branches
		// below turn it off again.
		if (!swipeRefreshLayout.isRefreshing())
			swipeRefreshLayout.setRefreshing(true);

		// The list is emptied before the remote call, so it stays blank until the callback
		// rebuilds it; on failure it stays empty.
		container.removeAllViews();

		// Pending read and delete statuses are pushed first so the remote fetch below reflects
		// them.
		mInboxApi.updateUnfinishedStatusesToServer(null);

		// Mark all on the device first
		mInboxApi.processAllReadTitleStatus();
		// API method
		mInboxApi.getRemoteMessages(new PushHandler() {
			@Override
			public void onComplete(boolean success, String result) {

				if (success) {
					// The rows are read from the local store after the fetch, not from the
					// callback's result string.
					final Cursor mMessageCursor = mInboxData.getMessages();

					if (mMessageCursor != null && mMessageCursor.getCount() > 0) {
						final DisplayMetrics displaymetrics = new DisplayMetrics();
						getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						final int screen_width = displaymetrics.widthPixels;
						final LayoutInflater layoutInflater = getLayoutInflater();
						if (mMessageCursor.moveToFirst()) {
							do {

								int isDeleted = mMessageCursor.getInt(mMessageCursor.getColumnIndex("DeletedStatus"));
								// Rows whose DeletedStatus is nonzero are skipped, so messages
								// deleted locally but still held by the store never appear.
								if (isDeleted == 0) {
									final long id = mMessageCursor.getInt(mMessageCursor.getColumnIndex("_id"));
									final int readStatus = mMessageCursor.getInt(mMessageCursor.getColumnIndex("ReadStatus"));
									final String title = mMessageCursor.getString(mMessageCursor.getColumnIndex("Title"));

									final SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
									final GregorianCalendar gc = new GregorianCalendar(TimeZone.getTimeZone("US/Central"));
									// PushTime is in seconds
									final long date = mMessageCursor.getLong(mMessageCursor.getColumnIndex("PushTime"));
									// PushTime is in seconds and Calendar needs milliseconds, so
									// 1,000 s becomes 1,000,000 ms. The day printed is the
									// calendar day in US/Central, so a push at 03:00 UTC shows as
									// the previous day.
									gc.setTimeInMillis(date * 1000L);
									String date_string = sdf.format(gc.getTime());

									SwipeItem item = new SwipeItem(MemberMailActivity.this);
									View v = layoutInflater.inflate(R.layout.item_member_mail, null);

									ImageView iv_unread = (ImageView) v.findViewById(R.id.imageView_item_member_mail_unread);
									TextView tv_content = (TextView) v.findViewById(R.id.textView_item_member_mail_content);
									TextView tv_date = (TextView) v.findViewById(R.id.textView_item_member_mail_date);

									// The unread dot is only made visible here and is never
									// hidden; because each row is freshly inflated, read messages
									// keep whatever visibility the layout gives the dot.
									if (readStatus == 0)
										iv_unread.setVisibility(View.VISIBLE);
									tv_content.setText(title);
									tv_date.setText(date_string);

									// Each row's width is fixed to the screen width in pixels
									// rather than matching its parent.
									LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screen_width, LinearLayout.LayoutParams.WRAP_CONTENT);
									v.setLayoutParams(params);
									item.addItem(v);

									item.setDeleteClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {

											// Walks four parents up from the clicked delete view
											// to a RelativeLayout and hides it at once, so the row
											// disappears without a reload. It then removes the
											// message from the local store and reports the
											// deletion.
											RelativeLayout item = (RelativeLayout) v.getParent().getParent().getParent().getParent();
											item.setVisibility(View.GONE);
											// API method
											mInboxData.removeMessage(id);
											// Tell the API the sad news
											mInboxApi.processDeletedStatus(id);

										}
									});

									v.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											// GA - Start
											mTracker.send(new HitBuilders.EventBuilder()
													.setCategory(getString(R.string.ga_MailBoxList))
													.setAction(getString(R.string.ga_BtnMail))
													.setLabel(id + "")
													.build());
											// GA - End
											Intent intent = new Intent(v.getContext(), MemberMailDetailActivity.class);
											// The detail screen reads this long extra and treats a
											// missing one (-1) as an error.
											intent.putExtra(MESSAGE_ID, id);
											startActivity(intent);
										}
									});

									container.addView(item);
								}
							} while (mMessageCursor.moveToNext());
						}
					}
					if (mMessageCursor != null)
						mMessageCursor.close();

					if (swipeRefreshLayout.isRefreshing())
						swipeRefreshLayout.setRefreshing(false);

				} else {
					if (swipeRefreshLayout.isRefreshing())
						swipeRefreshLayout.setRefreshing(false);
				}
			}
		});

	}
}
