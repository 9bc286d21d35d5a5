package com.ss.sspushsdk;

import android.content.Context;

import com.ss.sspushsdk.common.AndroidUtil;

/**
 * 推播通知的設定，由應用程式的資源(res/values)依名稱取得
 */
public class PushSetting {

	/**
	 * 取得通知的小圖示資源Id(字串資源 sspush_notification_icon 所指的 drawable)
	 * @param context  程式的內容
	 * @return 圖示資源Id
	 */
	public static int getNotificationIcon(Context context) {
		// Both resources are looked up by name at runtime. The string holds a drawable name, which
		// is then resolved to an id.
		return AndroidUtil.getResourceId(context, AndroidUtil.getResourceValue(context, "string/sspush_notification_icon"));
	}

	/**
	 * 取得通知的標題(字串資源 sspush_notification_title)
	 * @param context  程式的內容
	 * @return 通知標題
	 */
	public static String getNotificationTitle(Context context) {
		// The app must define the string resource sspush_notification_title under exactly this
		// name.
		return AndroidUtil.getResourceValue(context, "string/sspush_notification_title");
	}
}
