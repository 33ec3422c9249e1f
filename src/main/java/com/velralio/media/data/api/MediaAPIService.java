/*
 * Declares the Retrofit endpoints as RxJava Flowables: the list of music categories, the musics of
 * one category by id, and a raw file download.
 */
package com.velralio.media.data.api;

import com.velralio.media.data.models.Music;
import com.velralio.media.data.models.MusicCategory;

import io.reactivex.Flowable;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.http.GET;
import retrofit2.http.Path;
import retrofit2.http.Url;

public interface MediaAPIService {

    @GET("file/musics/categories")
    Flowable<List<MusicCategory>> getMusicCategories();

    @GET("file/musics/categories/{categoryId}")
    Flowable<List<Music>> getCategoryMusics(@Path("categoryId") Long categoryId);

    @GET
    Flowable<ResponseBody> downloadMusic(@Url String remotePath);
}
