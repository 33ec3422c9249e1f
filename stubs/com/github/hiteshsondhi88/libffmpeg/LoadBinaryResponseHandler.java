// Stand-in for com.github.hiteshsondhi88.libffmpeg.LoadBinaryResponseHandler (FFmpegAndroid
// library; the served 0.3.2 lacks the public FFmpeg(Context) the app calls and its binaries run
// only on Android): what FFmpeg.loadBinary reports to, on the main thread; callbacks do nothing
// until overridden. Written from the app's callers; not the library's source.
package com.github.hiteshsondhi88.libffmpeg;

public class LoadBinaryResponseHandler {

    /** The ffmpeg binary is there and can be run. */
    public void onSuccess() {
    }

    /** No runnable ffmpeg binary. */
    public void onFailure() {
    }
}
