/*
 * Declares the Retrofit endpoints for the guest auth flows: phone or email verification, checking
 * a code, login by parameters, credentials or a Facebook model, password reset, and sending an
 * email verification. Most calls return a Retrofit Call that the caller enqueues or executes.
 * loginByUsername returns an RxJava Flowable instead.
 */
package com.velralio.auth.data.api;

import com.velralio.profile.data.models.FacebookModel;
import com.velralio.profile.data.models.User;
import com.velralio.settings.data.models.EmailVerification;

import io.reactivex.Flowable;

import java.util.HashMap;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;

public interface AuthAPIService {

    /* Verify by phone */
    @POST("guest/verify/{phone}/{deviceId}")
    Call<Void> getVerificationCode(@Path("phone") String phone, @Path("deviceId") String deviceId);

    /* Verify by email */
    @POST("guest/verify")
    Call<Void> getVerificationCodeByEmail(@Body EmailVerification email);
    
    @GET("guest/check/{phone}/{code}")
    Call<Void> checkVerificationCode(@Path("phone") String phone, @Path("code") String code);

    @POST("guest/login")
    Call<User> guestLogin(@Body HashMap<String, String> params);

    /**
     * The username and password are placed as path segments of a GET URL, not sent in a request
     * body.
     */
    @GET("guest/login/{username}/{password}")
    Flowable<User> loginByUsername(@Path("username") String username, @Path("password")String password);

    @POST("guest/forgot/{phone}/{deviceId}")
    Call<Void> getVerificationCodeForPasswordReset(@Path("phone") String phone, @Path("deviceId") String deviceId);

    /**
     * The phone, code and new password all go into the URL path, and the response body is parsed
     * as a User.
     */
    @POST("guest/reset/{phone}/{code}/{password}")
    Call<User> resetPassword(@Path("phone") String phone, @Path("code") String verificationCode, @Path("password") String password);

    @POST("user/email/verify")
    Call<Void> sendEmail(@Body EmailVerification email);

    @POST("guest/social/login")
    Call<User> sendFacebookLogin(@Body FacebookModel email);
}
