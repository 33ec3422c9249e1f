/*
 * Declares the app-level REST calls that Retrofit implements, each returning an RxJava Flowable.
 * Paths are relative and resolve against the base URL set in ApiServiceProvider. Map and
 * UserDevice arguments go out as JSON bodies through the Gson converter.
 */
package com.velralio.app.data.api;

import com.velralio.app.data.models.EndPoints;
import com.velralio.app.data.models.ForceUpdate;
import com.velralio.profile.data.models.UserDevice;

import io.reactivex.Flowable;

import java.util.Map;

import retrofit2.Response;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.PUT;

public interface AppApiService {

    @POST("meta/app/track")
    Flowable<Void> sendAppInstalled(@Body Map<String, String> params);

    /**
     * The Response wrapper lets the caller read the status code.
     */
    @PUT("user/device")
    Flowable<Response<Void>> updateUserDevice(@Body UserDevice userDevice);

    @GET("meta/endpoints")
    Flowable<EndPoints> getEndPoints();

    @POST("meta/app/force")
    Flowable<ForceUpdate> checkNeedToForceUpdateApp(@Body Map<String, String> params);
}
