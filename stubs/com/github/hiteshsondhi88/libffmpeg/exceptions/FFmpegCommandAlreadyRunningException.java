// Stand-in for com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException
// (FFmpegAndroid library; the served 0.3.2 lacks the public FFmpeg(Context) the app calls and its
// binaries run only on Android). Thrown by FFmpeg.execute while that FFmpeg's previous command
// still runs. Written from the app's callers; not the library's source.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {

    public FFmpegCommandAlreadyRunningException(String message) {
        super(message);
    }
}
