/*
 * Routes GCM broadcasts to PushGCMService by returning its fully qualified class name, which the
 * GCM library uses to start that intent service.
 */
package com.ss.sspushsdk;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * {@link BroadcastReceiver} that receives GCM messages
 */
public class PushGCMReceiver extends GCMBroadcastReceiver{

	@Override
	protected String getGCMIntentServiceClassName(Context context) {
		return "com.ss.sspushsdk.PushGCMService";
	}
	
}
