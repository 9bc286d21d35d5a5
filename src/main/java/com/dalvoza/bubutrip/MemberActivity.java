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
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.dalvoza.bubutrip.utils.ApiHelper;
import com.dalvoza.bubutrip.view.MemberTopItem;
import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.TopBar;
import com.ss.sspushsdk.InboxApi;
import com.ss.sspushsdk.InboxData;
import com.ss.sspushsdk.PushManager;
import com.ss.sspushsdk.common.DeviceUtil;
import com.ss.sspushsdk.interfaces.PushHandler;
import com.ss.sspushsdk.model.RegisterInfo;

import java.util.Random;

/**
 * Member center. It needs a stored member id, shows the unread inbox count, and links to the
 * member sub-screens.
 */
public class MemberActivity extends Activity implements View.OnClickListener {

          /**
           * These keys are read from the SharedPreferences file named by MEMBER_INFO.
           */
          public static final String MEMBER_ID = "member_id";
          public static final String MEMBER_PIC = "member_pic";
          public static final String MEMBER_NAME = "member_name";
          public static final String MEMBER_NEW_MSG = "member_new_msg";
          public static final String MEMBER_INFO = "member_info";
          public static final String MEMBER_TOKEN = "member_token";
          public static final String MEMBER_MAIL = "member_mail";


          private NavBar navBar;
          private String TAG;
          private TextView tv_mail_count, tv_friend, tv_travel, tv_collect, tv_order, tv_gift;
          private LinearLayout btn_mail;
          private ImageButton btn_setting;
          private MemberTopItem topItem;
          private SharedPreferences preferences;
          private String member_name, member_id, member_pic;
          private Tracker mTracker;
          private PushManager mPushManager;
          private InboxApi mInboxApi;
          private InboxData mInboxData;

          @Override
          protected void onCreate(Bundle savedInstanceState) {
                    TAG = getClass().getSimpleName();
                    super.onCreate(savedInstanceState);
                    setContentView(R.layout.activity_member);

                    mTracker = ((MyApplication) getApplication()).getDefaultTracker();
                    mTracker.setScreenName(getString(R.string.ga_MemberCenter));
                    mTracker.send(new HitBuilders.ScreenViewBuilder().build());

                    preferences = getSharedPreferences(MEMBER_INFO, MODE_PRIVATE);
                    member_id = preferences.getString(MEMBER_ID, "");
                    member_pic = preferences.getString(MEMBER_PIC, "");

                    // finish() does not return early. The rest of onCreate still runs, with
                    // member_id empty.
                    if (member_id.equals("")) {
                              finish();
                    }

                    connectLayout();
                    setListener();
                    initPush();
          }

          /**
           * Registers this device with the push SDK, then hooks up the inbox count. info02 gets a
           * fresh random int on every creation of this activity.
           */
          private void initPush() {
                    mInboxData = new InboxData(this);
                    mInboxApi = new InboxApi(this);
                    mPushManager = new PushManager(this);

                    RegisterInfo valuesInfo = new RegisterInfo();
                    valuesInfo.setInfo01(DeviceUtil.getIpAddress(true));

                    Random rand = new Random();
                    int i = rand.nextInt();
                    valuesInfo.setInfo02(i + "");
                    valuesInfo.setInfo03(member_id);
                    valuesInfo.setInfo04(preferences.getString(MEMBER_MAIL, ""));
                    valuesInfo.setInfo05(ApiHelper.getInstance(this).getUDID());
                    mPushManager.initRegister(valuesInfo);

                    // Registered for the whole activity lifetime and removed in onDestroy. This is
                    // not tied to pause and resume, so updates still arrive in the background.
                    LocalBroadcastManager.getInstance(this)
                              .registerReceiver(mMessageReceiver,
                                        new IntentFilter("SSACTION_INBOX_UPDATED"));

                    // The count shown first comes from messages already stored on the device. The
                    // remote fetch in onResume refreshes it later.
                    updateMailCount();

                    // The service is started on every creation of this activity.
                    Intent intent = new Intent(this, PushCheckService.class);
                    startService(intent);
          }

          @Override
          protected void onPause() {
                    navBar.stopReceiver();
                    super.onPause();
          }

          @Override
          protected void onResume() {
                    // The name is reread on each resume, so an edit made on another screen shows
                    // up here. The count is refreshed only when the remote fetch succeeds.
                    super.onResume();
                    navBar.startReceiver();
                    member_name = preferences.getString(MEMBER_NAME, "");
                    topItem.setName(member_name);
                    mInboxApi.updateUnfinishedStatusesToServer(null);
                    mInboxApi.getRemoteMessages(new PushHandler() {
                              @Override
                              public void onComplete(boolean success, String result) {
                                        if (success) {
                                                  updateMailCount();
                                        }
                              }
                    });
          }

          private void updateMailCount() {
                    // Counts the rows whose ReadStatus is 0. A null or empty cursor gives 0, which
                    // hides the badge. A non-null cursor is always closed.
                    Cursor mCursor = mInboxData.getMessages();
                    int unreadCount = 0;
                    if (mCursor != null && mCursor.getCount() > 0) {
                              if (mCursor.moveToFirst()) {
                                        while (true) {
                                                  int readStatus = mCursor.getInt(mCursor.getColumnIndex("ReadStatus"));
                                                  if (readStatus == 0) {
                                                            unreadCount++;
                                                  }
                                                  if (!mCursor.moveToNext()) {
                                                            break;
                                                  }
                                        }
                              }
                    }
                    if (mCursor != null) {
                              mCursor.close();
                    }
                    if (unreadCount > 0) {
                              tv_mail_count.setText(unreadCount + "");
                              tv_mail_count.setVisibility(View.VISIBLE);
                    } else {
                              tv_mail_count.setVisibility(View.GONE);
                    }
          }

          @Override
          protected void onDestroy() {
                    // The push manager is closed before the inbox receiver is removed.
                    mPushManager.closeApp();
                    LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
                    super.onDestroy();
          }

          private void setListener() {
                    btn_mail.setOnClickListener(this);
                    btn_setting.setOnClickListener(this);
                    tv_travel.setOnClickListener(this);
                    tv_collect.setOnClickListener(this);
                    tv_friend.setOnClickListener(this);
                    tv_order.setOnClickListener(this);
          }

          private void connectLayout() {
                    TopBar topBar = (TopBar) findViewById(R.id.topbar_member);
                    topBar.setTitle("會員中心");
                    topBar.setBackButtonVisibility(View.GONE);
                    topItem = (MemberTopItem) findViewById(R.id.topItem_member);
                    topItem.setEditVisibility(View.VISIBLE);
                    if(!member_pic.equals("")) {
                              topItem.setCover(member_pic);
                    } else {
                              // Without a picture, a placeholder image URL is built from the first
                              // character of the stored name. The " " default keeps substring(0,1)
                              // in range when the key is missing.
                              topItem.setCover("http://dummyimage.com/300x300/ccc/444.png&text="+preferences.getString(MEMBER_NAME," ").substring(0,1));
                    }
                    navBar = (NavBar) findViewById(R.id.navbar);
                    navBar.setNavSelected(NavBar.TAB_MEMBER);
                    btn_mail = (LinearLayout) findViewById(R.id.linearLayout_member_mail);
                    btn_setting = (ImageButton) findViewById(R.id.imageButton_member_setting);
                    tv_travel = (TextView) findViewById(R.id.textView_member_travel);
                    tv_collect = (TextView) findViewById(R.id.textView_member_collect);
                    tv_friend = (TextView) findViewById(R.id.textView_member_friend);
                    tv_order = (TextView) findViewById(R.id.textView_member_order);
                    tv_gift = (TextView) findViewById(R.id.textView_member_gift);
                    tv_mail_count = (TextView) findViewById(R.id.textView_member_mail_tag);
          }

          @Override
          public void onClick(View v) {
                    // Each view registered in setListener has a case below. Any other view id
                    // would leave intent null.
                    Intent intent = null;

                    switch (v.getId()) {
                              case R.id.linearLayout_member_mail:
                                        intent = new Intent(v.getContext(), MemberMailActivity.class);
                                        break;
                              case R.id.imageButton_member_setting:
                                        intent = new Intent(v.getContext(), SettingActivity.class);
                                        break;
                              case R.id.textView_member_travel:
                                        intent = new Intent(v.getContext(), MemberTravelActivity.class);
                                        break;
                              case R.id.textView_member_collect:
                                        intent = new Intent(v.getContext(), MemberCollectActivity.class);
                                        break;
                              case R.id.textView_member_friend:
                                        intent = new Intent(v.getContext(), MemberFriendActivity.class);
                                        break;
                              case R.id.textView_member_order:
                                        intent = new Intent(v.getContext(), MemberOrderActivity.class);
                                        break;
                    }
                    startActivity(intent);
          }

          @Override
          public void onBackPressed() {
                    // The first Back closes an open search view. Only a second Back leaves the
                    // screen.
                    if (navBar.isSearchViewShow()) {
                              navBar.setSearchViewVisibility(View.GONE);
                    } else {
                              super.onBackPressed();
                    }
          }

          /**
           * Recounts unread mail whenever the inbox reports an update.
           */
          private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                              updateMailCount();
                    }
          };
}
