// Stand-in for com.github.hiteshsondhi88.libffmpeg.ExecuteBinaryResponseHandler (FFmpegAndroid
// library; the served 0.3.2 lacks the public FFmpeg(Context) the app calls and its binaries run
// only on Android): an FFmpegExecuteResponseHandler whose callbacks do nothing until overridden.
// Written from the app's callers; not the library's source.
package com.github.hiteshsondhi88.libffmpeg;

public class ExecuteBinaryResponseHandler implements FFmpegExecuteResponseHandler {

    @Override
    public void onStart() {
    }

    @Override
    public void onProgress(String message) {
    }

    @Override
    public void onSuccess(String message) {
    }

    @Override
    public void onFailure(String message) {
    }

    @Override
    public void onFinish() {
    }
}
