// Stand-in for com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException
// (FFmpegAndroid library; the served 0.3.2 lacks the public FFmpeg(Context) the app calls and its
// binaries run only on Android). Declared by FFmpeg.loadBinary, which the callers catch; this
// stand-in reports a missing ffmpeg through the handler's onFailure instead. Written from the app's
// callers; not the library's source.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {

    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
