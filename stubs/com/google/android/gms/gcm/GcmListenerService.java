// Stands in for com.google.android.gms.gcm.GcmListenerService (Google's push service, not rebuilt):
// a plain stand-in that lets gcm/MyGcmListenerService run. The host starts the service with a
// message intent (action com.google.android.c2dm.intent.RECEIVE); its extras reach
// onMessageReceived, with the "from" extra as the sender.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {
	public static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";

	public abstract void onMessageReceived(String from, Bundle data);

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_RECEIVE.equals(intent.getAction())) {
			Bundle data = intent.getExtras() != null ? intent.getExtras() : new Bundle();
			onMessageReceived(data.getString("from"), data);
		}
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
