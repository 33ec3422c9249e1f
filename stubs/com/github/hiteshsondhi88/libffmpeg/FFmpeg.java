// Stand-in for com.github.hiteshsondhi88.libffmpeg.FFmpeg (FFmpegAndroid library; the served 0.3.2
// has no public FFmpeg(Context), which the app calls, and the ffmpeg binaries it carries run only
// on Android). Runs the machine's ffmpeg (/usr/bin/ffmpeg, or the path in the system property
// "ffmpeg.path") as a process on the given arguments on a background thread and reports through the
// handler on the main looper. Written from the app's callers (camera/, media/playback/FfmpegRunner,
// app/base/BaseActivity, and the activities that use BaseActivity.executeCommand); not the
// library's source.
package com.github.hiteshsondhi88.libffmpeg;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegCommandAlreadyRunningException;
import com.github.hiteshsondhi88.libffmpeg.exceptions.FFmpegNotSupportedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FFmpeg {

    /** System property naming the ffmpeg executable to run instead of /usr/bin/ffmpeg. */
    public static final String PATH_PROPERTY = "ffmpeg.path";
    private static final String DEFAULT_PATH = "/usr/bin/ffmpeg";
    private static final String TAG = "FFmpeg";

    private static FFmpeg instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean running;

    public FFmpeg(Context context) {
    }

    /** One shared FFmpeg for the process. */
    public static synchronized FFmpeg getInstance(Context context) {
        if (instance == null) {
            instance = new FFmpeg(context);
        }
        return instance;
    }

    private static String binaryPath() {
        return System.getProperty(PATH_PROPERTY, DEFAULT_PATH);
    }

    /**
     * Checks that the ffmpeg executable is there; onSuccess or onFailure follows on the main
     * thread. The handler may be null.
     */
    public void loadBinary(final LoadBinaryResponseHandler handler) throws FFmpegNotSupportedException {
        File binary = new File(binaryPath());
        final boolean present = binary.isFile() && binary.canExecute();
        if (!present) {
            Log.w(TAG, "No runnable ffmpeg at " + binary);
        }
        if (handler != null) {
            mainHandler.post(() -> {
                if (present) {
                    handler.onSuccess();
                } else {
                    handler.onFailure();
                }
            });
        }
    }

    /**
     * Runs ffmpeg with cmd as its arguments. Only one command runs at a time per FFmpeg; it is
     * counted as finished before onSuccess/onFailure is delivered, so those may start the next one.
     */
    public void execute(final String[] cmd, final FFmpegExecuteResponseHandler handler)
            throws FFmpegCommandAlreadyRunningException {
        synchronized (this) {
            if (running) {
                throw new FFmpegCommandAlreadyRunningException("FFmpeg command is already running");
            }
            running = true;
        }
        final List<String> command = new ArrayList<>();
        command.add(binaryPath());
        command.addAll(Arrays.asList(cmd));
        mainHandler.post(handler::onStart);

        Thread worker = new Thread(() -> run(command, handler), "ffmpeg");
        worker.setDaemon(true);
        worker.start();
    }

    private void run(List<String> command, final FFmpegExecuteResponseHandler handler) {
        final StringBuilder output = new StringBuilder();
        boolean success = false;
        Process process = null;
        try {
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // ffmpeg reads keyboard commands from stdin; it gets none.
            process.getOutputStream().close();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    output.append(line).append('\n');
                    final String progress = line;
                    mainHandler.post(() -> handler.onProgress(progress));
                }
            }
            success = process.waitFor() == 0;
        } catch (IOException e) {
            output.append(e.toString());
        } catch (InterruptedException e) {
            output.append(e.toString());
            process.destroy();
            Thread.currentThread().interrupt();
        } finally {
            running = false;
        }

        final boolean ok = success;
        final String message = output.toString();
        mainHandler.post(() -> {
            if (ok) {
                handler.onSuccess(message);
            } else {
                handler.onFailure(message);
            }
            handler.onFinish();
        });
    }
}
