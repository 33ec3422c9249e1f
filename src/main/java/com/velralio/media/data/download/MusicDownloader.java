/*
 * Downloads a music file through Retrofit and reports start, progress, completion and errors to a
 * DownloadCallback on the main thread. download first checks whether the file is already saved
 * locally and, if so, completes at once with that path. Otherwise it fetches the body on a new
 * thread, saves it there, and hands the saved path to the callback from onComplete. Progress comes
 * from the OkHttp client's listener, which reads the shared callback field, so progress goes to
 * the callback of the latest download that reached the network.
 */
package com.velralio.media.data.download;

import android.os.Handler;
import android.os.Looper;

import com.velralio.app.data.network.OkHttpClientFactory;
import com.velralio.media.data.api.MediaAPIService;
import com.velralio.media.playback.MediaPaths;
import com.velralio.media.playback.MediaUtils;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import okhttp3.ResponseBody;

import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;

public final class MusicDownloader {

    DownloadCallback callback;

    /**
     * Declared before apiService because field initializers run in order; the client built below
     * captures this listener, and moving it after apiService would pass null.
     */
    private OkHttpClientFactory.ProgressListener progressListener = new OkHttpClientFactory.ProgressListener() {
        @Override
        public void onProgress(final long progressBytes) {
            // The callback is checked here, then the call is posted to the main looper so progress
            // reaches it on the UI thread instead of the network thread.
            if (callback != null)
                new Handler(Looper.getMainLooper()).post(() -> notifyProgress(progressBytes));
        }

        private void notifyProgress(final long progressBytes) {
            callback.onDownloadProgress(progressBytes);
        }
    };

    private MediaAPIService apiService = new Retrofit.Builder()
            .baseUrl("https://audio-store.example/")
            .client(OkHttpClientFactory.createProgressClient(progressListener))
            .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
            .build().create(MediaAPIService.class);


    public final void download(
            final String fileName,
            final String remotePath,
            DownloadCallback callback
    )
    {
        // A one-element array lets the lambdas below write the saved path, since captured locals
        // must be effectively final.
        String[] path = new String[]{buildMusicUrl(fileName)};
        if (path[0] != null) {
            callback.onDownloadComplete(path[0]);
        } else {
            // Stored only on the network path; when the file already exists, the argument is used
            // directly and the field keeps its old value.
            this.callback = callback;
            createDownloadFlowable(remotePath)
                    .subscribeOn(Schedulers.newThread())
                    .doOnNext(responseBody -> path[0] = MediaUtils.saveResponseBody(fileName, responseBody))
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new DisposableSubscriber<ResponseBody>() {
                        @Override
                        public void onNext(ResponseBody responseBody) {
                            // The body was already saved on the download thread; path[0] keeps the
                            // saved path until onComplete hands it to the callback.
                        }

                        @Override
                        public void onStart() {
                            // super.onStart requests an unbounded number of items; without it the
                            // flowable would deliver nothing.
                            super.onStart();
                            if (MusicDownloader.this.callback != null)
                                MusicDownloader.this.callback.onDownloadStart();
                        }

                        @Override
                        public void onError(Throwable t) {
                            // The callback receives only the failure signal, not the Throwable, so
                            // the trace is printed here.
                            t.printStackTrace();
                            if (MusicDownloader.this.callback != null)
                                MusicDownloader.this.callback.onDownloadError();
                        }

                        @Override
                        public void onComplete() {
                            if (MusicDownloader.this.callback != null)
                                MusicDownloader.this.callback.onDownloadComplete(path[0]);
                            dispose();
                        }
                    });
        }
    }

    private Flowable<ResponseBody> createDownloadFlowable(String remotePath) {
        // With a null path the returned flowable never emits or ends, so only onDownloadStart
        // fires.
        if (remotePath != null)
            return apiService.downloadMusic(remotePath);
        else
            return Flowable.never();
    }

    // Returns the local path when the music file has already been saved
    private static String buildMusicUrl(String fileName) {
        // The result is musicDir and fileName joined exactly as they are.
        if (fileName != null && MediaUtils.musicFileExists(fileName))
            return MediaPaths.musicDir + fileName;
        else
            return null;
    }

}
