// Stands in for com.google.android.gms.gcm.GcmPubSub (Google's push service, not rebuilt): a plain
// stand-in that lets gcm/RegistrationIntentService run; subscribe records the token subscribed to
// each topic on the device.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

public class GcmPubSub {
	private final SharedPreferences subscriptions;

	private GcmPubSub(Context context) {
		subscriptions = context.getSharedPreferences("com.google.android.gms.gcm.topics", Context.MODE_PRIVATE);
	}

	public static GcmPubSub getInstance(Context context) {
		return new GcmPubSub(context);
	}

	public void subscribe(String token, String topic, Bundle extras) {
		subscriptions.edit().putString(topic, token).commit();
	}
}
