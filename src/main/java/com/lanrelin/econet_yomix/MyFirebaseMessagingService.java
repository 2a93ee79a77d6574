/*
 * Receives Firebase Cloud Messaging pushes, shows each as a system notification and rebroadcasts
 * it inside the app. onCreate must run first to create the LocalBroadcastManager used by
 * onMessageReceived. Every message, with or without a data payload, reaches the notification and
 * broadcast steps, which read body and notification_id from the data map. Each notification also
 * raises the static badge count on MainActivity.
 */
package com.lanrelin.econet_yomix;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.lanrelin.econet_yomix.Activities.router;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

public class MyFirebaseMessagingService extends FirebaseMessagingService
{
    private static final String TAG = "MyFirebaseMsgService";

    private LocalBroadcastManager broadcaster;

    private void handleNow()
    {
        Log.d(TAG, "Short lived task is done.");
    }

    @Override
    public void onCreate()
    {
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0)
        {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());

            scheduleJob();

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null)
        {
            Log.d(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        // Show a notification and broadcast the received message to the app.
        Map<String, String> data = remoteMessage.getData();

        Intent intent = new Intent("pushNotification");
        intent.putExtra("message", data.get("body"));
        // A missing key gives 0; a non-numeric value makes Integer.valueOf throw
        // NumberFormatException, so neither the notification nor the broadcast happens.
        int notification_id = data.containsKey("notification_id") ? Integer.valueOf( data.get("notification_id") ) : 0;
        intent.putExtra("notification_id", notification_id);

        sendNotification(data.get("body"), notification_id);

        // Receivers registered with the LocalBroadcastManager for the "pushNotification" action
        // get the body and ID.
        broadcaster.sendBroadcast(intent);

    }


    private void scheduleJob()
    {
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private void sendNotification(String messageBody, int notification_id) {
        Intent intent = new Intent(this, router.class);
        intent.putExtra("notification_id", notification_id);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same PendingIntent, so its
        // notification_id extra is replaced by the latest one; FLAG_ONE_SHOT lets it be used once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);


        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this)
                .setContentText(messageBody)
                .setAutoCancel(true)
                .setSound(defaultSoundUri)
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.mipmap.app_icon)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(messageBody));

        // The fixed ID 0 makes each new notification replace the one before, while the badge count
        // below keeps rising by one per message.
        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());

        MainActivity.badgeCount++;
        ShortcutBadger.applyCount(this, MainActivity.badgeCount);
    }
}
