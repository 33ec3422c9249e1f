// Stand-in for com.github.hiteshsondhi88.libffmpeg.FFmpegExecuteResponseHandler (FFmpegAndroid
// library; the served 0.3.2 lacks the public FFmpeg(Context) the app calls and its binaries run
// only on Android): what FFmpeg.execute reports to, on the main thread. Written from the app's
// callers (media.playback.FfmpegRunner, camera.FfmpegResponseHandler, app.base.BaseActivity); not
// the library's source.
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegExecuteResponseHandler {

    /** Before the process starts. */
    void onStart();

    /** One line of ffmpeg's output (stdout and stderr together). */
    void onProgress(String message);

    /** ffmpeg exited with status 0; message is its whole output. */
    void onSuccess(String message);

    /** ffmpeg exited with another status or could not be started; message is its output or the error. */
    void onFailure(String message);

    /** After onSuccess or onFailure. */
    void onFinish();
}
