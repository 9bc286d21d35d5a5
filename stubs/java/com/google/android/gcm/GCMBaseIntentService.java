/*
 * Stands in for the Google Cloud Messaging client library (com.google.android.gcm, gcm.jar), which no package registry
 * serves: the intent service that turns GCM's intents into onRegistered, onUnregistered, onError and onMessage calls.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

	static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
	static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
	static final String EXTRA_REGISTRATION_ID = "registration_id";
	static final String EXTRA_UNREGISTERED = "unregistered";
	static final String EXTRA_ERROR = "error";

	protected GCMBaseIntentService() {
		super("GCMIntentService");
	}

	/** A message pushed to this device; its data are the intent's extras. */
	protected abstract void onMessage(Context context, Intent intent);

	/** Registration or unregistration failed; {@code errorId} is GCM's error code. */
	protected abstract void onError(Context context, String errorId);

	/** The device is registered; {@code registrationId} is the token the app server sends messages to. */
	protected abstract void onRegistered(Context context, String registrationId);

	/** The device is unregistered; {@code registrationId} is the token it had. */
	protected abstract void onUnregistered(Context context, String registrationId);

	/**
	 * Unlike the library, which retries a SERVICE_NOT_AVAILABLE error with backoff, this stub
	 * passes every registration error straight to onError.
	 */
	@Override
	public final void onHandleIntent(Intent intent) {
		Context context = getApplicationContext();
		String action = intent.getAction();
		if (INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
			String registrationId = intent.getStringExtra(EXTRA_REGISTRATION_ID);
			String unregistered = intent.getStringExtra(EXTRA_UNREGISTERED);
			String error = intent.getStringExtra(EXTRA_ERROR);
			if (registrationId != null) {
				GCMRegistrar.setRegistrationId(context, registrationId);
				onRegistered(context, registrationId);
			} else if (unregistered != null) {
				String oldRegistrationId = GCMRegistrar.getRegistrationId(context);
				GCMRegistrar.setRegistrationId(context, "");
				onUnregistered(context, oldRegistrationId);
			} else {
				onError(context, error);
			}
		} else if (INTENT_FROM_GCM_MESSAGE.equals(action)) {
			onMessage(context, intent);
		}
	}
}
