// Stand-in for Firebase Messaging (not served here): a data message.
package com.google.firebase.messaging;

import android.os.Bundle;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    private final Map<String, String> data = new HashMap<>();

    public RemoteMessage(Bundle bundle) {
        for (String key : bundle.keySet()) {
            data.put(key, String.valueOf(bundle.get(key)));
        }
    }

    public Map<String, String> getData() {
        return data;
    }

    @Nullable
    public Notification getNotification() {
        // Always null in this stub, even for a notification message; Firebase returns the
        // notification part when one was sent.
        return null;
    }

    public static class Notification {
    }

    @Override
    public String toString() {
        return "RemoteMessage" + data;
    }
}
