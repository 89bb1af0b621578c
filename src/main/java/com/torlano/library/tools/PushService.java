/*
 * Copies each message's data map into two intents: one kept in a pending intent behind a
 * notification, the other sent as a broadcast. The notification channel is created on every
 * message before the notification is posted, and the broadcast goes out only after notify.
 */
package com.torlano.library.tools;

import android.app.PendingIntent;
import android.content.Intent;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.torlano.library.R;
import com.torlano.library.views.MainActivity;

import java.util.Map;

/**
 * The app's push messages: a message (editor, channel and post, or title and text) becomes a
 * notification whose tap opens MainActivity with the message's data as extras, and push_received
 * is sent with them.
 */
public class PushService extends FirebaseMessagingService {

    private static final String CHANNEL_ID = "alerts";

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top instead of stacking a new
        // one, which then gets the extras through onNewIntent.
        Intent open = new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // setPackage limits the broadcast to receivers inside this app.
        Intent received = new Intent("push_received").setPackage(getPackageName());
        for (Map.Entry<String, String> entry : data.entrySet()) {
            open.putExtra(entry.getKey(), entry.getValue());
            received.putExtra(entry.getKey(), entry.getValue());
        }

        NotificationManagerCompat manager = NotificationManagerCompat.from(this);
        manager.createNotificationChannel(new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                .setName(getString(R.string.push_channel)).build());
        // The current time cast to int is both the notification id and the pending-intent request
        // code, so each message gets its own notification and its own extras rather than replacing
        // the previous one's.
        int id = (int) System.currentTimeMillis();
        // Without a title key the app name is the title; a missing text key leaves the body empty.
        manager.notify(id, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_chat)
                .setContentTitle(data.containsKey("title") ? data.get("title") : getString(R.string.app_name))
                .setContentText(data.get("text"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(this, id, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
                .build());
        sendBroadcast(received);
    }
}
