/*
 * Builds the OkHttp clients for API traffic and for responses whose bytes are counted as they
 * arrive. createClient applies logging, an optional interceptor adding Authorization and
 * Accept-Language headers, and fixed timeouts. createProgressClient builds a separate client with
 * default settings. Its network interceptor swaps each response body for ProgressResponseBody,
 * whose source reports the running byte total to the listener. The progress client carries neither
 * the auth headers nor the logging setup.
 */
package com.velralio.app.data.network;

import com.velralio.app.data.network.OkHttpUtils;

import java.io.IOException;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.ForwardingSource;
import okio.Okio;

public final class OkHttpClientFactory {

    public static OkHttpClient createClient(String authHeader) {
        return buildClient(authHeader);
    }

    private static OkHttpClient buildClient(String authHeader) {
        OkHttpClient.Builder httpClientBuilder = new OkHttpClient.Builder();
        OkHttpUtils.enableLogging(httpClientBuilder);

        // With a null authHeader, requests go out unchanged, with no Authorization or
        // Accept-Language header.
        if (authHeader != null) {
            httpClientBuilder.addInterceptor(chain -> addAuthHeader(authHeader, chain));
        }

        // The client waits 15 seconds to connect, 30 seconds between reads and 240 seconds between
        // writes, and pings HTTP/2 and web socket connections every 30 seconds.
        return httpClientBuilder
                .connectTimeout(15, TimeUnit.SECONDS)
                .pingInterval(30, TimeUnit.SECONDS)
                .readTimeout(30, TimeUnit.SECONDS)
                .writeTimeout(240, TimeUnit.SECONDS)
                .build();
    }

    private static Response addAuthHeader(String authHeader, Interceptor.Chain chain) throws IOException {
        Request original = chain.request();

        // addHeader appends rather than replaces, so a request already carrying either header
        // sends both values. The language is the bare code of the default locale, e.g. "en" for
        // en_US, and it is read per request.
        Request.Builder builder = original.newBuilder()
                .addHeader("Authorization", authHeader)
                .addHeader("Accept-Language", Locale.getDefault().getLanguage());

        Request request = builder.build();

        return chain.proceed(request);
    }

    public interface ProgressListener {
        /**
         * Receives the cumulative bytes read so far, not the increment and not the total. Compare
         * it with contentLength, which OkHttp reports as -1 when the length is unknown.
         */
        void onProgress(long currentBytes);
    }

    /**
     * The body is wrapped after chain.proceed returns, so only response bytes are counted, never
     * request bytes.
     */
    private static Response reportProgress(ProgressListener listener, Interceptor.Chain chain) throws IOException {
        Response response = chain.proceed(chain.request());
        return response.newBuilder()
                .body(new ProgressResponseBody(response.body(), listener))
                .build();
    }

    public static OkHttpClient createProgressClient(ProgressListener listener) {
        return new OkHttpClient.Builder()
                .addNetworkInterceptor(chain -> reportProgress(listener, chain))
                .build();
    }

    static final class ProgressResponseBody extends ResponseBody {
        final ResponseBody body;
        final ProgressListener listener;
        private BufferedSource bufferedSource;

        ProgressResponseBody(ResponseBody body, ProgressListener listener) {
            this.body = body;
            this.listener = listener;

        }

        @Override
        public final MediaType contentType() {
            return body.contentType();
        }

        @Override
        public final long contentLength() {
            return body.contentLength();
        }

        @Override
        public final BufferedSource source() {
            // Built once and cached, so repeated source() calls share one counter. A new wrapper
            // on each call would restart the count at zero.
            if (bufferedSource == null) {
                bufferedSource = Okio.buffer(
                        new ForwardingSource(body.source()) {
                            long bytesRead = 0L;

                            @Override
                            public final long read(Buffer sink, long byteCount) throws IOException {
                                long bytesReadNow = super.read(sink, byteCount);
                                // End of stream returns -1, which adds 0. For example, reads of
                                // 8192 and 4000 bytes followed by -1 report 8192, 12192 and 12192
                                // again.
                                bytesRead += bytesReadNow != -1 ? bytesReadNow : 0;
                                body.contentLength();
                                // Called on every read, on whatever thread is consuming the body.
                                listener.onProgress(bytesRead);
                                return bytesReadNow;
                            }
                        });
            }
            return bufferedSource;
        }
    }
}
