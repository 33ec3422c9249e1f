/*
 * Forwards FFmpeg execution events to a VideoProcessor callback. The start event shows the
 * fragment's progress indicator, success and failure call the callback's onSuccess or onError, and
 * the finish and progress events do nothing.
 */
package com.velralio.camera;

import com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler;
import com.velralio.app.common.VideoProcessor;

final class FfmpegResponseHandler extends ExecuteBinaryResponseHandler {
    final CameraFragment fragment;
    final VideoProcessor.ProcessCallback callback;

    FfmpegResponseHandler(final CameraFragment fragment, final VideoProcessor.ProcessCallback callback) {
        this.fragment = fragment;
        this.callback = callback;
    }

    @Override
    public final void onSuccess(final String message) {
        callback.onSuccess();
    }

    @Override
    public final void onStart() {
        fragment.showProgress();
    }

    @Override
    public final void onFinish() {
    }

    @Override
    public final void onFailure(final String message) {
        callback.onError();
    }

    @Override
    public final void onProgress(final String message) {
    }
}
