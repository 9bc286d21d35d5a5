/*
 * Shows the settings screen under the member tab, with a notification switch, a link to the
 * question screen and a logout button. onCreate inflates the layout, then connectLayout binds the
 * views and seeds the switch from the PUSH_SETTING preferences. Only after that does setListener
 * attach the listeners, so restoring the saved value never triggers a write back. The nav bar's
 * receiver runs only between onResume and onPause.
 */
package com.dalvoza.bubutrip;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalvoza.bubutrip.view.NavBar;
import com.dalvoza.bubutrip.view.TopBar;

public class SettingActivity extends Activity implements View.OnClickListener {
	// PushManager.getNotificationSwitch() 讀取的設定
	public static final String PUSH_SETTING = "push_setting";
	/**
	 * Key within the PUSH_SETTING file; when it is absent it reads as true (see connectLayout).
	 */
	public static final String NOTIFICATION_SWITCH = "notification_switch";

	private NavBar navBar;
	private CompoundButton switch_notification;
	private TextView btn_question;
	private Button btn_logout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_setting);

		connectLayout();
		setListener();
	}

	private void connectLayout() {
		TopBar topBar = (TopBar) findViewById(R.id.topbar_setting);
		topBar.setTitle("設定");

		navBar = (NavBar) findViewById(R.id.navbar);
		navBar.setNavSelected(NavBar.TAB_MEMBER);

		switch_notification = (CompoundButton) findViewById(R.id.switch_setting_notification);
		btn_question = (TextView) findViewById(R.id.textView_setting_question);
		btn_logout = (Button) findViewById(R.id.button_setting_logout);

		SharedPreferences pushSetting = getSharedPreferences(PUSH_SETTING, MODE_PRIVATE);
		// A missing key defaults to true, so notifications count as on until the user turns them
		// off once.
		switch_notification.setChecked(pushSetting.getBoolean(NOTIFICATION_SWITCH, true));
	}

	private void setListener() {
		switch_notification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// commit() writes synchronously, so the new value is on disk before the callback
				// returns.
				getSharedPreferences(PUSH_SETTING, MODE_PRIVATE).edit()
						.putBoolean(NOTIFICATION_SWITCH, isChecked).commit();
			}
		});
		btn_question.setOnClickListener(this);
		btn_logout.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.textView_setting_question:
				startActivity(new Intent(v.getContext(), QuestionActivity.class));
				break;
			case R.id.button_setting_logout:
				logout();
				break;
		}
	}

	/** 登出：清除會員資料並回到最新消息 */
	private void logout() {
		// clear() removes every key in the MEMBER_INFO file, not just selected fields.
		getSharedPreferences(MemberActivity.MEMBER_INFO, MODE_PRIVATE).edit().clear().commit();

		Intent intent = new Intent(this, MainActivity.class);
		// CLEAR_TOP finishes any activities stacked above an existing MainActivity in the task, so
		// Back does not return to them.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}

	@Override
	public void onBackPressed() {
		// Back first closes an open nav-bar search view and only leaves the screen when none is
		// showing.
		if (navBar.isSearchViewShow()) {
			navBar.setSearchViewVisibility(View.GONE);
		} else {
			super.onBackPressed();
		}
	}

	@Override
	protected void onPause() {
		// Stopped before super.onPause() so the nav bar receives nothing while paused; onResume
		// starts it again.
		navBar.stopReceiver();
		super.onPause();
	}

	@Override
	protected void onResume() {
		navBar.startReceiver();
		super.onResume();
	}
}
