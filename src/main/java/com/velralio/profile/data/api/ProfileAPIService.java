/*
 * Declares the Retrofit endpoints for sign-up, user details, blocking, media upload and removal,
 * and talent options. Methods that return Call are executed or enqueued by the caller, while those
 * that return Flowable need an RxJava call adapter on the Retrofit instance and send the request
 * when subscribed.
 */
package com.velralio.profile.data.api;

import com.velralio.profile.data.models.FacebookModel;
import com.velralio.profile.data.models.FileModel;
import com.velralio.profile.data.models.User;
import com.velralio.settings.data.models.BlockUser;

import io.reactivex.Flowable;

import java.util.List;

import okhttp3.RequestBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.PUT;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface ProfileAPIService {

    /**
     * All four values go into the URL path, so Retrofit encodes each one as a path segment.
     */
    @POST("guest/signup/{phone}/{code}/{username}/{password}")
    Call<User> createProfile(@Path("phone") String phone, @Path("code") String code, @Path("username") String username, @Path("password") String password);

    /**
     * Same endpoint as createProfile; the only difference is the guestId query parameter, so
     * guestId 42 appends ?guestId=42.
     */
    @POST("guest/signup/{phone}/{code}/{username}/{password}")
    Call<User> mergeProfile(@Path("phone") String phone, @Path("code") String code, @Path("username") String username, @Path("password") String password, @Query("guestId") String guestId);

    @POST("guest/social/signup")
    Call<User> sendFacebookSignUp(@Body FacebookModel facebookModel);

    @PUT("user")
    Call<Void> updateUserDetails(@Body User user);

    /**
     * Blocking carries a BlockUser body, while unblocking sends only the id.
     */
    @POST("contact/blocks/{id}")
    Flowable<Void> blockUser(@Path("id") Long id, @Body BlockUser blockUser);

    @DELETE("contact/blocks/{id}")
    Flowable<Void> unblockUser(@Path("id") Long id);

    @GET("user/{id}")
    Flowable<User> getUserDetails(@Path("id") Long userId);

    /**
     * Same GET as getUserDetails but returning a Call; unblockUserOld pairs with unblockUser the
     * same way.
     */
    @GET("user/{id}")
    Call<User> getUserDetailsOld(@Path("id") Long userId);

    @DELETE("contact/blocks/{id}")
    Call<Void> unblockUserOld(@Path("id") Long userId);

    /**
     * Each multipart method sends its RequestBody as a named form part: photo, cover and, for the
     * intro, two parts both named intro.
     */
    @Multipart
    @POST("user/avatar")
    Call<FileModel> uploadAvatar(@Part("photo") RequestBody avatarRequestBody);

    @Multipart
    @POST("user/cover")
    Call<FileModel> uploadCover(@Part("cover") RequestBody coverRequestBody);

    @Multipart
    @POST("user/intro")
    Call<FileModel> uploadIntro(@Part("intro") RequestBody introRequestBody, @Part("intro") RequestBody introProgressRequestBody);

    @DELETE("user/avatar")
    Call<Void> removeAvatar();

    @DELETE("user/cover")
    Call<Void> removeCover();

    @DELETE("user/intro")
    Call<Void> removeIntro();

    @GET("user/talent_options")
    Call<List<String>> getTalents();
}
