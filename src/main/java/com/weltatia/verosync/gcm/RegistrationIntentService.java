/*
 * Obtains a push registration token for the sender id passed in the intent, reports it to the
 * app's server through the application, and subscribes it to the global topic. The token refresh
 * listener clears the application's registered flag and starts this service with the SenderIdKey
 * extra; while that flag is set, the service does nothing. The work runs on the IntentService
 * worker thread because getToken and the topic subscription are blocking network calls.
 */
package com.weltatia.verosync.gcm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import com.weltatia.verosync.BisApplication;
import com.google.android.gms.gcm.GcmPubSub;
import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

public class RegistrationIntentService extends IntentService
{

    private static final String tag = "Verosync";
    /**
     * Each entry becomes a /topics/<name> subscription; here that is only /topics/global.
     */
    private static final String[] topics = {"global"};

    BisApplication application = null;

    public RegistrationIntentService() {
        super(tag);
    }

    private void sendRegistrationToServer(String token)
    {

        log("send gcm registration token to server ");
        // A return code of 0 means success; any other value is only logged, and topic subscription
        // still follows.
        int rc = application.sendGcmTokenToServer(token);
        if (rc != 0)
            log("Error, not able to send gcm registration token to server ");
        else
            log("sent gcm registration token to server successfully!");

    }

    /**
     * Subscribe to any GCM topics of interest, as defined by the topics constant.
     *
     * @param token GCM token
     * @throws IOException if a subscription fails
     */
    private void subscribeToTopics(String token) throws IOException {
        for (String topic : topics) {
            GcmPubSub pubSub = GcmPubSub.getInstance(this);
            pubSub.subscribe(token, "/topics/" + topic, null);
        }
    }

    private void log(String message) {
        if (application != null)
            application.logWithTimestamp("RegistrationIntentService: " + message);
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {

        application = (BisApplication)getApplicationContext();
        // An intent without extras cannot carry the sender id, so the call ends before any work.
        if ((intent == null) || (intent.getExtras() == null))
            return;

        if (application == null)
        {
            Log.e(tag, "RegistrationIntentService: Error, app is null");
            return;
        }

        String senderId = intent.getExtras().getString("SenderIdKey");

        if ((senderId == null) || (senderId.length() == 0))
        {
            log("Error, Failed to extract senderId");
            return;
        }

        try {
            // In the (unlikely) event that multiple refresh operations occur simultaneously,
            // ensure that they are processed sequentially.
            synchronized (tag) {

                // The lock is the static tag string, shared by every instance, and the flag is
                // checked inside it, so a queued second request returns early once the application
                // reports the token as registered.
                if (application.isGcmTokenRegistered()) {
                    return;
                }

                log("Obtain gcm registration token");

                InstanceID instanceID = InstanceID.getInstance(this);
                String token = instanceID.getToken(senderId,
                        "GCM", null);
                log("GCM Registration Token obtained");

                sendRegistrationToServer(token);

                // Subscribe to topic channels
                subscribeToTopics(token);

            }
        } catch (Exception e) {
            // A failure from getToken, the server call or the subscription lands here and ends the
            // attempt; the registered flag is left unchanged.
            log("Error, exception retrieving registration token: " + e.toString());
            Log.d(tag, "RegistrationIntentService: Failed to complete token refresh", e);
        }
    }
}
