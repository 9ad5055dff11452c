/*
 * Retrofit interface for the same fcm/send POST as APIService, except that the caller passes every
 * header per call and gets the raw response body back.
 */
package com.rensatec.milki.notifications;

import java.util.Map;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.HeaderMap;
import retrofit2.http.POST;

public interface FCM {
    @POST("fcm/send")
    Call<ResponseBody> send(@HeaderMap Map<String, String> headers, @Body Cloudmessage body);
}
