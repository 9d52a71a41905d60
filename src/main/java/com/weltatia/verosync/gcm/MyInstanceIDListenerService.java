package com.weltatia.verosync.gcm;

import android.content.Intent;

import com.weltatia.verosync.BisApplication;
import com.google.android.gms.iid.InstanceIDListenerService;

public class MyInstanceIDListenerService extends InstanceIDListenerService {

    BisApplication application;

    /**
     * Called when the InstanceID token is refreshed.
     */
    @Override
    public void onTokenRefresh() {

        application = (BisApplication)getApplicationContext();
        // Clears the flag so the next RegistrationIntentService run does not skip on its
        // isGcmTokenRegistered check.
        application.setGcmTokenRegistered(false);

        // Fetch updated Instance ID token and notify our app's server.
        Intent intent = new Intent(this, RegistrationIntentService.class);
        intent.putExtra("SenderIdKey", application.getGcmSenderId());
        startService(intent);
    }
}
