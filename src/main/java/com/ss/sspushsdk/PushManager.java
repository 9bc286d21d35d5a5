/*
 * Registers the device for push messages in two stages. initRegister asks GCM for a token and
 * listens for the local broadcast that delivers it. registerToServer then posts that token to the
 * push server, together with the app id, device details and the caller's five custom fields. A
 * successful reply stores the returned register id in InboxData, fetches undelivered messages and
 * broadcasts that the inbox changed. closeApp undoes this by removing the listener, asking the
 * push server to drop the stored id and unregistering from GCM. mRegisterInfo must be set for
 * registration to go ahead, and closeApp clears it.
 */
package com.ss.sspushsdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gcm.GCMRegistrar;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.ss.sspushsdk.common.AndroidUtil;
import com.ss.sspushsdk.common.DateTimeUtil;
import com.ss.sspushsdk.common.DeviceUtil;
import com.ss.sspushsdk.common.HttpClientUtil;
import com.ss.sspushsdk.common.Logger;
import com.ss.sspushsdk.interfaces.PushHandler;
import com.ss.sspushsdk.model.RegisterInfo;

import java.util.Date;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class PushManager {
	/**
	 * Sent as DeviceType so the push server records this client as Android.
	 */
	private static final int DEVICE_TYPE_ANDROID = 1;

	private Context mContext;
	private InboxData mInboxData;
	private RegisterInfo mRegisterInfo;
	private BroadcastReceiver mRegisterReceiver;

	public PushManager(Context context) {
		mContext = context;
		mInboxData = new InboxData(context);
	}

	/**
	 * 向GCM註冊，GCM回覆註冊Token後(PushGCMService發出SSACTION_GCM_REGID_RECEIVED)再註冊到推播主機
	 * @param registerInfo  一併送到推播主機的自訂欄位
	 */
	public void initRegister(RegisterInfo registerInfo) {
		mRegisterInfo = registerInfo;
		// At most one receiver is registered. Repeated calls replace the register info but add no
		// listeners, so each token broadcast uses the latest info.
		if (mRegisterReceiver == null) {
			mRegisterReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					// The token arrives as the RegisterToken extra; registerToServer ignores a
					// missing or empty one.
					registerToServer(intent.getStringExtra("RegisterToken"));
				}
			};
			LocalBroadcastManager.getInstance(mContext).registerReceiver(mRegisterReceiver, new IntentFilter("SSACTION_GCM_REGID_RECEIVED"));
		}
		// The sender id is read by name from the app's string resource sspush_sender_id.
		GCMRegistrar.register(mContext, AndroidUtil.getResourceValue(mContext, "string/sspush_sender_id"));
	}

	/**
	 * 推播通知開關(SettingActivity設定)，預設為開
	 */
	public boolean getNotificationSwitch() {
		return mContext.getSharedPreferences("push_setting", Context.MODE_PRIVATE).getBoolean("notification_switch", true);
	}

	/**
	 * 關閉時取消initRegister所做的註冊(推播主機及GCM)
	 */
	public void closeApp() {
		if (mRegisterReceiver != null) {
			LocalBroadcastManager.getInstance(mContext).unregisterReceiver(mRegisterReceiver);
			mRegisterReceiver = null;
		}
		// Without a prior initRegister, or after an earlier closeApp, only the listener is
		// removed; neither the push server nor GCM is contacted.
		if (mRegisterInfo == null) {
			return;
		}
		mRegisterInfo = null;

		long registerId = mInboxData.getRegisterId();
		// The push server is asked to unregister only when the stored id is positive. GCM is
		// unregistered either way.
		if (registerId > 0) {
			RequestParams params = new RequestParams();
			params.put("RegisterId", registerId);
			HttpClientUtil.asyncPost("https://push-api.example:10080/api/register/Unregister", params, new AsyncHttpResponseHandler() {
				@Override
				public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
					Logger.info(PushManager.class, "取消推播主機註冊:" + new String(responseBody));
				}

				@Override
				public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
					Logger.error(PushManager.class, "取消推播主機註冊失敗! statusCode:" + statusCode);
				}
			});
		}
		GCMRegistrar.unregister(mContext);
	}

	private void registerToServer(final String registerToken) {
		// Needs the info from initRegister and a non-empty token; otherwise nothing is sent.
		if (mRegisterInfo == null || registerToken == null || registerToken.equals("")) {
			return;
		}
		RequestParams params = new RequestParams();
		params.put("AppId", AndroidUtil.getResourceValue(mContext, "string/sspush_app_id"));
		params.put("RegisterToken", registerToken);
		params.put("DeviceType", DEVICE_TYPE_ANDROID);
		params.put("IpAddress", DeviceUtil.getIpAddress(true));
		params.put("Info01", mRegisterInfo.getInfo01());
		params.put("Info02", mRegisterInfo.getInfo02());
		params.put("Info03", mRegisterInfo.getInfo03());
		params.put("Info04", mRegisterInfo.getInfo04());
		params.put("Info05", mRegisterInfo.getInfo05());
		HttpClientUtil.asyncPost("https://push-api.example:10080/api/register/Register", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(final int statusCode, final Header[] headers, final byte[] responseBody) {
				try {
					JSONObject jsonResult = new JSONObject(new String(responseBody));
					// Any ReturnCode other than 0 is a failure: the server's Message is logged and
					// nothing is stored.
					if (jsonResult.getInt("ReturnCode") != 0) {
						Logger.error(PushManager.class, "註冊到推播主機失敗:" + jsonResult.optString("Message"));
						return;
					}
					JSONObject jsonData = jsonResult.getJSONObject("Data");
					long registerId = jsonData.getLong("RegisterId");
					// MemberId is optional, and optInt gives 0 when it is missing. The
					// registration time is saved as Unix time.
					mInboxData.addRegister(registerId, jsonData.optInt("MemberId"), registerToken, DateTimeUtil.toUnixTime(new Date()));
					Logger.info(PushManager.class, "註冊到推播主機完成,RegisterId:" + registerId);

					// 取回推播主機尚未送達的訊息
					new InboxApi(mContext).getRemoteMessages(new PushHandler() {
						@Override
						public void onComplete(boolean success, String result) {
							// The inbox-updated broadcast is sent whether or not the fetch
							// succeeded, so listeners refresh in either case.
							LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("SSACTION_INBOX_UPDATED"));
						}
					});
				}
				catch (JSONException e) {
					// A malformed reply, or one missing Data or RegisterId, ends here with nothing
					// stored.
					Logger.error(PushManager.class, "註冊到推播主機的回應無法解析:" + e.getMessage());
				}
			}

			@Override
			public void onFailure(final int statusCode, final Header[] headers, final byte[] responseBody, final Throwable error) {
				Logger.error(PushManager.class, "註冊到推播主機失敗! statusCode:" + statusCode);
			}
		});
	}
}
