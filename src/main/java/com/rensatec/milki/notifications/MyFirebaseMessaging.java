/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed token is stored in Firestore under the
 * signed-in user's id, and each incoming data message becomes a system notification.
 * onMessageReceived picks the builder by SDK level, using the channel-based OreoNotification path
 * on Android 8.0 and later and NotificationCompat below it. Both paths read sender, icon, title,
 * body and type from the data map, derive a PendingIntent request code and a notification id from
 * the digits in sender, and open a chat screen or the main screen when tapped. Any exception while
 * building or posting is caught, and the message then shows no notification.
 */
package com.rensatec.milki.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.rensatec.milki.MainActivity;
import com.rensatec.milki.R;
import com.rensatec.milki.chat.MessageActivity;
import com.rensatec.milki.utils.UserUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class MyFirebaseMessaging extends FirebaseMessagingService {
    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);

        // Only a signed-in user gets a token record; with no current user the new token is not
        // written here.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        if (firebaseUser != null) {
            DocumentReference tokenDbReference = FirebaseFirestore.getInstance().collection("Tokens").document(firebaseUser.getUid());
            Map<String, Object> tokenMap = new HashMap<>();
            tokenMap.put("uid", firebaseUser.getUid());
            tokenMap.put("user", UserUtil.getCurrentUser(getApplicationContext()));
            tokenMap.put("token", token);
            // set replaces the whole Tokens document for this uid, so a newer token overwrites the
            // earlier one instead of adding a second record. The listener only logs; a Void task's
            // getResult is null, so success logs null.
            tokenDbReference.set(tokenMap).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.d("ServiceInstanceId", "onComplete: " + task.getResult());
                    } else {
                        Log.d("ServiceInstanceId", "onComplete: " + task.getException());
                    }
                }
            });
        }
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);

        Log.d("MyMessaging", "onMessageReceived: " + message);

        // Android 8.0 (API 26) and later need a notification channel, which OreoNotification
        // creates.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            sendOreoNotification(message);
        } else {
            sendNotification(message);
        }

    }

    private void sendOreoNotification(RemoteMessage message) {
        try {
            // Any of these keys may be missing and yield null; a null type or icon throws further
            // down and lands in the outer catch.
            String sender = message.getData().get("sender");
            String icon = message.getData().get("icon");
            String title = message.getData().get("title");
            String body = message.getData().get("body");
            String type = message.getData().get("type");

            // Starts random so that a sender without usable digits still gets a request code.
            // Example: sender "u42x7" strips to "427" and parses to 427; "abc" strips to "" and
            // "9876543210" exceeds int range, so both throw and the random value stays. A null
            // sender also throws inside this inner try.
            int requestCode = new Random().nextInt();
            try {
                requestCode = Integer.parseInt(sender.replaceAll("[\\D]", ""));

            } catch (Exception e) {
            }


            Bundle bundle = new Bundle();
            Intent intent;
            // A chat message opens MessageActivity with the sender as userid; every other type
            // opens MainActivity.
            if (type.equals("chat")) {
                intent = new Intent(this, MessageActivity.class);
                bundle.putString("userid", sender);
            } else {
                intent = new Intent(this, MainActivity.class);
                // As on older versions, a "post" message hands MainActivity its id as a postid.
                bundle.putString(type.equals("post") ? "postid" : "userid", sender);
            }
            intent.putExtras(bundle);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Intents to the same activity are told apart only by request code, so different
            // senders keep their own PendingIntent and extras. FLAG_ONE_SHOT lets each be sent
            // just once.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);

            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            OreoNotification oreoNotification = new OreoNotification(this);
            Notification.Builder builder = oreoNotification.getOreoNotification(title, body, pendingIntent, defaultSound,
                    icon);

            // The digit-derived code doubles as the notification id, so a newer message from the
            // same sender replaces the older one. A zero or negative code, possible with the
            // random fallback, maps to id 0, which all such messages then share.
            int notificationId = requestCode;
            if (requestCode <= 0) {
                notificationId = 0;
            }
            oreoNotification.getManager().notify(notificationId, builder.build());
        } catch (Exception ignored) {

        }


    }

    /**
     * Pre-Oreo path. Unlike the Oreo path it has no random fallback: if sender holds no digits or
     * too many, parseInt throws and no notification is shown.
     */
    private void sendNotification(RemoteMessage message) {
        try {
            String sender = message.getData().get("sender");
            String icon = message.getData().get("icon");
            String title = message.getData().get("title");
            String body = message.getData().get("body");
            String type = message.getData().get("type");
            message.getNotification();


            int requestCode = Integer.parseInt(sender.replaceAll("[\\D]", ""));
            Intent intent;
            // Here only post opens MainActivity, with the sender as postid; chat and every other
            // type open MessageActivity with the sender as userid.
            if (type.equals("post")) {
                intent = new Intent(this, MainActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("postid", sender);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            } else {
                intent = new Intent(this, MessageActivity.class);
                Bundle bundle = new Bundle();
                bundle.putString("userid", sender);
                intent.putExtras(bundle);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            }
            PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent, PendingIntent.FLAG_ONE_SHOT);


            Uri defaultSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            // icon must be the decimal text of a resource id, or parseInt throws and the
            // notification is dropped.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                    .setSmallIcon(Integer.parseInt(icon))
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), R.mipmap.ic_launcher_foreground))

                    .setContentTitle(title)
                    .setContentText(body)
                    .setAutoCancel(true)
                    .setColor(getResources().getColor(R.color.blue4))
                    .setSubText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(title).setSummaryText(body))
                    .setSound(defaultSound)
                    .setContentIntent(pendingIntent);

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // A digits-only string never parses negative, so the id equals requestCode; a sender
            // such as "a0b" gives 0 either way.
            int notificationId = 0;
            if (requestCode > 0) {
                notificationId = requestCode;
            }
            notificationManager.notify(notificationId, builder.build());
        } catch (Exception ignored) {

        }

    }
}
