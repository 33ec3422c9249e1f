/*
 * Runs FFmpeg argument arrays through the libffmpeg wrapper and reports the outcome through a
 * two-method callback. The constructor loads the FFmpeg binary for the given context; on an
 * unsupported device the exception is only printed. execute2 starts the command asynchronously,
 * maps the library's success and failure to onSuccess and onError, and ignores start, progress and
 * finish events.
 */
package com.velralio.media.playback;

import android.content.Context;

import com.github.hiteshsondhi88.libffmpeg.FFmpeg;
import com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;
import com.velralio.app.common.VideoProcessor;

public final class FfmpegRunner {
    private Context context;

    public FfmpegRunner(Context context){
        this.context = context;

        try {
            FFmpeg.getInstance(context).loadBinary(null);
        } catch (FFmpegNotSupportedException e) {
            e.printStackTrace();
        }
    }

    public final void execute2(String[] cmd, VideoProcessor.ProcessCallback callback) {
        try {
            FFmpeg.getInstance(context).execute(cmd, new FFmpegExecuteResponseHandler() {
                @Override
                public void onSuccess(String message) {
                    callback.onSuccess();
                }

                @Override
                public void onProgress(String message) {

                }

                @Override
                public void onFailure(String message) {
                    callback.onError();
                }

                @Override
                public void onStart() {

                }

                @Override
                public void onFinish() {

                }
            });
        } catch (FFmpegCommandAlreadyRunningException e) {
            e.printStackTrace();
            // When another command is still running, the library refuses this one and onError is
            // called at once, on the caller's thread.
            callback.onError();
        }
    }
}
