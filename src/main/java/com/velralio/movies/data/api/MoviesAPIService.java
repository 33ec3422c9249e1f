/*
 * Declares the Retrofit endpoints for clips, films and files. Retrofit turns each annotated method
 * into an HTTP request: path segments come from @Path arguments, the query string from @Query
 * arguments, and the body from @Body or multipart @Part values. Methods that return Call send
 * nothing until the caller invokes execute or enqueue. Methods that return Flowable need an RxJava
 * call adapter on the Retrofit instance and send their request when subscribed. Some endpoints are
 * declared twice, once for each return style.
 */
package com.velralio.movies.data.api;

import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.profile.data.models.FileModel;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface MoviesAPIService {

    /**
     * Multipart upload that puts type, duration and the auto-delete flag into the URL path. A list
     * passed as sendTo is sent as one repeated query parameter per id, such as to=4&to=9.
     */
    @Multipart
    @POST("file/clip/{type}/{duration}/{auto_delete}")
    Call<Clip> uploadClip(
            @Part("file") RequestBody file
            , @Part("file") RequestBody lastLatLO
            , @Path("type") String type
            , @Path("duration") Integer duration
            , @Path("auto_delete") Boolean autoDelete
            , @Query("to") List<Long> sendTo
            , @Query("edited") boolean isEdited
    );

    @Multipart
    @POST("file/chat/{type}/{duration}/{autoDelete}")
    Call<FileModel> uploadMediaForChat(
            @Part("file") RequestBody file
            , @Part("file") RequestBody lastLatLO
            , @Path("type") String type
            , @Path("duration") Integer duration
            , @Path("autoDelete") Boolean autoDelete
            , @Query("to") Long sendTo
    );

    @DELETE("file")
    Call<Void> deleteFile(@Query("id") Long fileId);

    @GET("file/{id}")
    Call<ResponseBody> downloadFile(@Path("id") Long fileId);

    /**
     * Each id in to becomes its own repeated to query parameter. This has the same shape as
     * shareClip but uses the chat path.
     */
    @POST("file/chat/share/{clipId}")
    Call<Void> shareChatClip(@Path("clipId") long clipId, @Query("autoDelete") Boolean autoDelete,
                             @Query("to") List<Long> to);

    @GET("film/our")
    Flowable<List<Film>> getFilms();

    @GET("film/v2/live")
    Flowable<List<Film>> getLiveFilms();

    @GET("file/clip")
    Flowable<List<Clip>> getClips();

    @POST("film/v2")
    Call<Film> createFilm(@Body Map filmDetails);

    /**
     * Uses the same GET film/{id} endpoint as getClipsOld. This form emits the parsed list through
     * a Flowable, while the other returns a Call.
     */
    @GET("film/{id}")
    Flowable<ArrayList<Clip>> getFilmClips(@Path("id") Long filmId);

    @GET("film/{id}")
    Call<List<Clip>> getClipsOld(@Path("id") Long filmId);

    /**
     * Posts the clip id list as the request body through the configured converter and receives a
     * list of strings. It shares the endpoint with getClipsMediaPathsOld.
     */
    @POST("file")
    Flowable<List<String>> getClipsMediaPaths(@Body List<Long> clipIds);

    @POST("file")
    Call<List<String>> getClipsMediaPathsOld(@Body List<Long> clipIds);

    @POST("film/live/{id}")
    Flowable<Void> sendClipViewed(@Path("id") Long clipId);

    @DELETE("film/my/{id}")
    Call<Void> deleteFileFromMyFilm(@Path("id") Long fileId);

    @DELETE("film/{id}")
    Call<Void> deleteFilm(@Path("id") Long filmId);

    @Multipart
    @POST("file/myclip/{type}/{duration}")
    Call<Clip> uploadMyClip(
                            @Part("file") RequestBody file
            , @Part("file") RequestBody lastLatLO
            , @Path("type") String type,
              @Path("duration") Integer duration
    );

    @POST("file/share/{clipId}")
    Call<Void> shareClip(@Path("clipId") long clipId, @Query("autoDelete") Boolean autoDelete,
                         @Query("to") List<Long> to);

    @POST("film/share/{filmId}")
    Call<Void> shareFilm(@Path("filmId") long filmId,
                         @Query("to") List<Long> to);

}
