/*
 * Stands in for the Google Cloud Messaging client library (com.google.android.gcm, gcm.jar), which no package registry
 * serves: the receiver that hands GCM's REGISTRATION and RECEIVE broadcasts to the app's GCM intent service.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the broadcasts GCM sends to the app and starts the intent service {@link #getGCMIntentServiceClassName(Context)}
 * names, passing the intent on.
 */
public class GCMBroadcastReceiver extends BroadcastReceiver {

	/**
	 * Starts the service without the library's wake lock.
	 */
	@Override
	public final void onReceive(Context context, Intent intent) {
		Intent serviceIntent = new Intent(intent);
		serviceIntent.setClassName(context, getGCMIntentServiceClassName(context));
		context.startService(serviceIntent);
	}

	/** The intent service that handles GCM's intents; by default the app package's GCMIntentService. */
	protected String getGCMIntentServiceClassName(Context context) {
		return context.getPackageName() + ".GCMIntentService";
	}
}
