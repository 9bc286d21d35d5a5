package com.dalvoza.bubutrip;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.ss.sspushsdk.InboxApi;
import com.ss.sspushsdk.InboxData;
import com.ss.sspushsdk.interfaces.PushHandler;

/**
 * Fetches the messages the push server has not sent yet, sends the statuses not yet on the server,
 * announces the updated inbox and stops.
 */
public class PushCheckService extends Service {

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final InboxApi inboxApi = new InboxApi(this);
		// Each start builds its own InboxApi and fetches separately.
		if (new InboxData(this).getRegisterId() <= 0) {
			// not registered with the push server yet
			stopSelf(startId);
			return START_NOT_STICKY;
		}
		inboxApi.getRemoteMessages(new PushHandler() {
			@Override
			public void onComplete(boolean success, String result) {
				// Runs whether or not the fetch succeeded, so listeners are always told to reload
				// the inbox and the service always stops.
				inboxApi.updateUnfinishedStatusesToServer(null);
				inboxApi.updateUnfinishedSharedStatusesToServer(null);
				LocalBroadcastManager.getInstance(PushCheckService.this).sendBroadcast(new Intent("SSACTION_INBOX_UPDATED"));
				stopSelf(startId);
			}
		});
		return START_NOT_STICKY;
	}
}
