/*
 * Retrofit interface for the settings endpoints: reading and saving settings, checking an email,
 * sending feedback, inviting contacts and listing blocked users. Every method returns a Call to
 * execute or enqueue, except sendContacts, which returns an RxJava Flowable that makes the request
 * when subscribed. Paths are relative to the Retrofit base URL.
 */
package com.velralio.settings.data.api;

import com.velralio.profile.data.models.User;
import com.velralio.settings.data.models.EmailVerification;
import com.velralio.settings.data.models.Settings;

import io.reactivex.Flowable;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface SettingsAPIService {
    @PUT("user/settings")
    Call<Void> saveUserSettings(@Body Settings settings);

    @POST("user/invite")
    Flowable<Void> sendContacts(@Body Map<String, Object> contacts);

    @POST("user/feedback")
    Call<Void> sendFeedback(@Body HashMap<String, String> feedback);

    @GET("user/settings")
    Call<Settings> getUserSettings();

    @POST("user/email/check")
    Call<Void> verifyEmail(@Body EmailVerification email);

    @GET("contact/blocks")
    Call<List<User>> getBlockedUsers();
}
