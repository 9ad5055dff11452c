package com.rensatec.milki.utils;

import java.util.HashMap;

/**
 * Result of an upload or write: onSuccess with the written map (or null), onError with a code
 * (0 Firestore or Storage, 1 auth) and a message, onProgress with a percentage.
 */
public interface MCallBack {
    void onSuccess(HashMap<String, Object> map);

    void onError(int errorCode, String message);

    void onProgress(int progress, String tag);
}
