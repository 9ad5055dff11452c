// Stand-in for Firebase Messaging (not served here): the service base class; FcmSendServer delivers to it.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import androidx.annotation.NonNull;

public class FirebaseMessagingService extends Service {
    public void onNewToken(@NonNull String token) {
    }

    public void onMessageReceived(@NonNull RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    void deliver(Context base, RemoteMessage message) {
        attachBaseContext(base);
        onCreate();
        onMessageReceived(message);
        onDestroy();
    }
}
