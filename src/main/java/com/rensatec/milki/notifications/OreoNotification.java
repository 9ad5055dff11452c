/*
 * Wraps a Context to post notifications through one channel on Android 8.0 and later. Construction
 * registers the channel with default importance, vibration on, lights off and private lockscreen
 * visibility. getManager supplies the NotificationManager for both registration and posting, and
 * getOreoNotification returns a Builder bound to that channel for the caller to build and pass to
 * notify.
 */
package com.rensatec.milki.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Build;

import androidx.annotation.RequiresApi;

public class OreoNotification extends ContextWrapper {
    private static final String CHANNEL_ID = "com.rensatec.milky";
    private static final String CHANNEL_NAME = "Milky";
    private NotificationManager notificationManager;

    public OreoNotification(Context base) {
        super(base);
        // Channels exist only from API 26; on older versions no channel is made and
        // getOreoNotification must not be called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();

        }
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    private void createChannel() {
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableLights(false);
        channel.enableVibration(true);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        // Registering an existing channel id again keeps the settings the user changed, so every
        // new OreoNotification may repeat this step.
        getManager().createNotificationChannel(channel);

    }

    /**
     * Looked up on first use and kept in the field for later calls.
     */
    public NotificationManager getManager() {
        if (notificationManager == null) {
            notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return notificationManager;
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public Notification.Builder getOreoNotification(String title, String body, PendingIntent pendingIntent,
                                                    Uri soundUri, String icon) {
        // icon must be the decimal text of a drawable resource id, or parseInt throws
        // NumberFormatException. Auto-cancel removes the notification once it is tapped.
        return new Notification.Builder(getApplicationContext(), CHANNEL_ID)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(body)
                .setSmallIcon(Integer.parseInt(icon))
                .setSound(soundUri)
                .setAutoCancel(true);
    }
}
