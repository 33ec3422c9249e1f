/*
 * Declares the contest REST endpoints as a Retrofit interface, each call returning an RxJava
 * Flowable that sends its request when subscribed. The rules and prizes endpoints return
 * ResponseBody, so the caller reads the text itself. Action endpoints return Response<Void>, so
 * only the HTTP status matters. All other endpoints are converted into lists or model objects.
 */
package com.velralio.contest.data.api;

import com.velralio.contest.data.models.CompetitionCategory;
import com.velralio.contest.data.models.CompetitionFilm;
import com.velralio.contest.data.models.ContestStep;

import io.reactivex.Flowable;

import java.util.ArrayList;
import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Response;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface CompetitionAPIService {

    /**
     * The body is left unconverted; ContestInfoFragment reads it with string() and shows the text
     * in a dialog.
     */
    @GET("competition/rules")
    Flowable<ResponseBody> getCompetitionRules();

    @GET("reports/categories")
    Flowable<List<String>> getReportCategory();

    /**
     * Response<Void> exposes the status code without parsing a body, and a non-2xx status arrives
     * in onNext rather than as an error.
     */
    @POST("film/view/{id}")
    Flowable<Response<Void>> increaseFilmViewCount(@Path("id") Long id);


    @GET("competition/prizes")
    Flowable<ResponseBody> getPrizes();

    @POST("competition/send/{category}/{filmId}")
    Flowable<Response<Void>> sendFileForCompetition(@Path("category") String category, @Path("filmId") Long filmId);

    @POST("competition/vote/{category}/{fileId}")
    Flowable<Response<Void>> voteCompetition(@Path("category") String category, @Path("fileId") Long fileId);

    /**
     * Retrofit URL-encodes each path value, so spaces or slashes in the report text are escaped
     * inside their own segment.
     */
    @POST("reports/{filmId}/{filmOwnerId}/{reportText}")
    Flowable<Response<Void>> sendReport(@Path("filmId") Long filmId, @Path("filmOwnerId") Long filmOwnerId, @Path("reportText") String reportText);

    /**
     * start and count become query parameters, for example start=20&count=10; Retrofit leaves a
     * null argument out of the URL.
     */
    @GET("competition/v2/films")
    Flowable<List<CompetitionFilm>> getFilesForCompetition(@Query("start") Integer startFrom, @Query("count") Integer count);

    @GET("competition/v2/films/{category}")
    Flowable<List<CompetitionFilm>> getFilesForCompetitionByCategory(@Path("category") Integer category, @Query("start") Integer startFrom, @Query("count") Integer count);

    @GET("competition/v2/categories/{id}")
    Flowable<ArrayList<CompetitionCategory>> getCompetitionCategories(@Path("id") Integer id);

    @GET("competition")
    Flowable<ContestStep> getCurrentCompetitionStep();

    @GET("competition/winners/{category}/{count}")
    Flowable<List<CompetitionFilm>> getCurrentCompetitionWinnersByCategory(@Path("category") Integer category,
                                                                    @Path("count") Integer count);

}
