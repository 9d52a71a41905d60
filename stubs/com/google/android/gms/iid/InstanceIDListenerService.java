// Stands in for com.google.android.gms.iid.InstanceIDListenerService (Google's push service, not
// rebuilt): a plain stand-in that lets gcm/MyInstanceIDListenerService run. The host starts the
// service with a token-refresh intent (action com.google.android.gms.iid.InstanceID), which
// reaches onTokenRefresh.
package com.google.android.gms.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class InstanceIDListenerService extends Service {
	public static final String ACTION_TOKEN_REFRESH = "com.google.android.gms.iid.InstanceID";

	public abstract void onTokenRefresh();

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction()))
			onTokenRefresh();
		stopSelf(startId);
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
