/*
 * Lazily builds one shared Retrofit client and hands out typed API service proxies created from
 * it. The client takes its base URL and auth header from UserPreferences when it is first built.
 * It uses Gson for bodies and RxJava 2 for call results, and it posts callbacks to the Android
 * main thread. Every factory method goes through getRetrofit, and clearRetrofit drops the shared
 * client so that the next factory call builds a new one.
 */
package com.velralio.app.data.api;

import android.os.Handler;
import android.os.Looper;

import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.network.OkHttpClientFactory;
import com.velralio.auth.data.api.AuthAPIService;
import com.velralio.contacts.data.api.ContactsAPIService;
import com.velralio.contest.data.api.CompetitionAPIService;
import com.velralio.media.data.api.MediaAPIService;
import com.velralio.movies.data.api.MoviesAPIService;
import com.velralio.profile.data.api.ProfileAPIService;
import com.velralio.settings.data.api.SettingsAPIService;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ApiServiceProvider {

    private ApiServiceProvider() { }

    /**
     * Volatile, so a client published inside the synchronized block is fully visible to threads
     * that read it without taking the lock.
     */
    protected volatile static Retrofit retrofit;

    /**
     * Double-checked locking: the unlocked check skips synchronization once the client exists, and
     * the second check inside the lock stops two racing threads from each building a client.
     */
    private static Retrofit getRetrofit() {
        if (retrofit == null) {
            synchronized (ApiServiceProvider.class) {
                if (retrofit == null) {
                    // The base URL and auth header are read only here, so a later change in
                    // UserPreferences takes effect only after clearRetrofit and the next build.
                    retrofit = new Retrofit.Builder()
                            .baseUrl(UserPreferences.getInstance().getRestApi())
                            .client(OkHttpClientFactory.createClient(UserPreferences.getInstance()
                                    .getAuthHeader()))
                            .addConverterFactory(GsonConverterFactory.create())
                            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                            .callbackExecutor(new Handler(Looper.getMainLooper())::post)
                            .build();
                }
            }
        }
        return retrofit;
    }

    /**
     * Retrofit.create returns a new proxy on each call, and a service keeps using the client it
     * was created from, even after clearRetrofit.
     */
    public static AppApiService createAppApiService() {
        return getRetrofit().create(AppApiService.class);
    }

    public static AuthAPIService createAuthApiService() {
        return getRetrofit().create(AuthAPIService.class);
    }

    public static CompetitionAPIService createCompetitionApiService() {
        return getRetrofit().create(CompetitionAPIService.class);
    }

    public static MediaAPIService createMediaApiService() {
        return getRetrofit().create(MediaAPIService.class);
    }

    public static MoviesAPIService createMoviesApiService() {
        return getRetrofit().create(MoviesAPIService.class);
    }

    public static ProfileAPIService createProfileApiService() {
        return getRetrofit().create(ProfileAPIService.class);
    }

    public static SettingsAPIService createSettingsApiService() {
        return getRetrofit().create(SettingsAPIService.class);
    }

    public static ContactsAPIService createContactsApiService() {
        return getRetrofit().create(ContactsAPIService.class);
    }

    /**
     * After this, the next factory call builds a client from the current preferences, while
     * services created earlier keep the old one.
     */
    public static void clearRetrofit() {
        retrofit = null;
    }
}
