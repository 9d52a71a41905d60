/*
 * Handles incoming push messages: each message's action and message fields are read, logged
 * through the application's timestamped log, and only an action matching new-notification in any
 * letter case posts a system notification. Missing fields become empty strings, and an empty
 * message falls back to defaultMessage for the notification text. Tapping the notification opens
 * MainActivity.
 */
package com.weltatia.verosync.gcm;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

import com.weltatia.verosync.BisApplication;
import com.weltatia.verosync.MainActivity;
import com.weltatia.verosync.R;
import com.google.android.gms.gcm.GcmListenerService;

public class MyGcmListenerService extends GcmListenerService  {

    /**
     * Set at the start of each onMessageReceived call; log() writes nothing while it is still
     * null.
     */
    BisApplication application;
    public String actionKey = "action";
    public String messageKey = "message";
    public String newNotificationAction = "new-notification";
    public String defaultMessage = "New notification pending...";

    private void showNotification(String message)
    {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_ONE_SHOT makes the pending intent usable once, and CLEAR_TOP
        // clears any activities above an existing MainActivity rather than stacking a new copy on
        // top.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setSmallIcon(R.drawable.ic_verosync)
                .setContentTitle("Verosync")
                .setContentText(message)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // The notification id is fixed at 0, so each new notification replaces the one still
        // showing rather than adding another.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void log(String message)
    {
        if (application != null)
            application.logWithTimestamp("MyGcmListenerService: " + message);
    }

    /**
     * Called when message is received.
     *
     * @param from SenderID of the sender.
     * @param data Data bundle containing message data as key/value pairs.
     */
    @Override
    public void onMessageReceived(String from, Bundle data)
    {

        application = (BisApplication)getApplicationContext();

        String action = data.getString(actionKey);
        String message = data.getString(messageKey);
        String notificationMessage = defaultMessage;

        if (message == null)
            message = "";
        if (message.length() > 0)
            notificationMessage = message;
        if (action == null)
            action = "";

        log("From: " + from);
        log(messageKey + ": " + message);
        log(actionKey + ": " + action);

        // Example: action "New-Notification" with message "" gives true and posts "New
        // notification pending..."; any other action, including an empty one, is only logged.
        boolean sendNotification = (action.compareToIgnoreCase(newNotificationAction) == 0);

        if (sendNotification)
        {
            log("send notification with message \"" + notificationMessage + "\"");
            showNotification(notificationMessage);
        }

    }
}
