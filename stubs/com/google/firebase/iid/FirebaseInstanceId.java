// Stand-in for Firebase InstanceId (not served here): a random token per install, kept in
// SharedPreferences; asking for it starts the local FCM send server.
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FcmSendServer;

import java.util.Random;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        Context context;
        try {
            context = (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            return Tasks.forException(e);
        }
        SharedPreferences prefs = context.getSharedPreferences("com.google.firebase.iid", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            String chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
            Random random = new Random();
            StringBuilder builder = new StringBuilder();
            while (builder.length() < 152) builder.append(chars.charAt(random.nextInt(chars.length())));
            token = builder.toString();
            prefs.edit().putString("token", token).apply();
        }
        FcmSendServer.start(context, token);
        InstanceIdResult result = token::toString;
        return Tasks.forResult(result);
    }
}
