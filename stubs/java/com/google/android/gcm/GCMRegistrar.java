/*
 * Stands in for the Google Cloud Messaging client library (com.google.android.gcm, gcm.jar), which no package registry
 * serves: registering the device with GCM. Here no GCM service can be reached, so the registrar answers at once, as GCM
 * would, with a REGISTRATION broadcast to the app carrying a token made on this device from its ANDROID_ID, the app package
 * and the sender ids.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class GCMRegistrar {

	private static final String PREFERENCES = "com.google.android.gcm";
	private static final String PROPERTY_REG_ID = "regId";

	private GCMRegistrar() {
	}

	/** Registers the app with GCM for the senders; the answer comes as a REGISTRATION broadcast. */
	public static void register(Context context, String... senderIds) {
		String senders = "";
		for (String senderId : senderIds) {
			senders += (senders.length() > 0 ? "," : "") + senderId;
		}
		Intent intent = registrationIntent(context);
		intent.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, token(context, senders));
		context.sendBroadcast(intent);
	}

	/** Unregisters the app from GCM; the answer comes as a REGISTRATION broadcast with "unregistered". */
	public static void unregister(Context context) {
		Intent intent = registrationIntent(context);
		intent.putExtra(GCMBaseIntentService.EXTRA_UNREGISTERED, context.getPackageName());
		context.sendBroadcast(intent);
	}

	/** The token this app holds, or "" when it is not registered. */
	static String getRegistrationId(Context context) {
		// Unlike the library, which gives "" once the app version has changed since registering,
		// this stub returns the stored token regardless.
		return preferences(context).getString(PROPERTY_REG_ID, "");
	}

	static void setRegistrationId(Context context, String registrationId) {
		preferences(context).edit().putString(PROPERTY_REG_ID, registrationId).commit();
	}

	private static SharedPreferences preferences(Context context) {
		return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
	}

	private static Intent registrationIntent(Context context) {
		Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
		intent.setPackage(context.getPackageName());
		intent.addCategory(context.getPackageName());
		return intent;
	}

	private static String token(Context context, String senders) {
		String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		String seed = (androidId == null ? "" : androidId) + ":" + context.getPackageName() + ":" + senders;
		try {
			byte[] hash = MessageDigest.getInstance("SHA-256").digest(seed.getBytes(StandardCharsets.UTF_8));
			return "APA91b" + Base64.encodeToString(hash, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
