/*
 * Retrofit interface that posts a Cloudmessage as JSON to the fcm/send path of the client's base
 * URL, with fixed content-type and authorization headers, and reads the reply into MyResponse.
 */
package com.rensatec.milki.notifications;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.Headers;
import retrofit2.http.POST;

public interface APIService {
    @Headers(
            {
                    "Content-Type:application/json",
                    "Authorization:key=YOUR_FCM_SERVER_KEY\n"
            }
    )
    @POST("fcm/send")
    Call<MyResponse> sendNotification(@Body Cloudmessage body);

}
