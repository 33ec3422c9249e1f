package com.velralio.app.data.network;

import android.util.Log;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public final class OkHttpUtils {

    private static final String TAG = "OkHttp";

    private OkHttpUtils() {
    }

    /**
     * Logs each request's method and host, and its response code and time, at debug level. Paths,
     * headers and bodies are not logged: some paths carry the user name and password.
     */
    public static void enableLogging(OkHttpClient.Builder builder) {
        builder.addInterceptor(OkHttpUtils::logExchange);
    }

    private static Response logExchange(Interceptor.Chain chain) throws IOException {
        Request request = chain.request();
        Log.d(TAG, "--> " + request.method() + " " + request.url().host());
        long start = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (IOException e) {
            Log.d(TAG, "<-- HTTP FAILED: " + e);
            throw e;
        }
        long tookMs = (System.nanoTime() - start) / 1000000L;
        Log.d(TAG, "<-- " + response.code() + " " + request.url().host() + " (" + tookMs + "ms)");
        return response;
    }
}
