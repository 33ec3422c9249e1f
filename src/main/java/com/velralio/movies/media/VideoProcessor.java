/*
 * Runs ffmpeg jobs on clips through an FfmpegRunner and reports the outcome through Callback2.
 * runEncodeCommand watermarks a single input into a timestamped file under the external vQuick
 * folder. encodeClipStep chains jobs: each successful step-1 job starts converting the previous
 * clip into an indexed .ts segment. Once index 0 is done, a step-2 job concatenates all segments
 * into merged.mp4 and passes that path on. Any failing job ends the chain with onError.
 */
package com.velralio.movies.media;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.text.format.DateFormat;

import com.velralio.R;
import com.velralio.app.common.VideoProcessor.ProcessCallback;
import com.velralio.app.common.MediaUtils;
import com.velralio.media.playback.FfmpegRunner;
import com.velralio.media.playback.MediaPaths;
import com.velralio.movies.data.models.Clip;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;

public final class VideoProcessor {

    private FfmpegRunner ffmpegRunner;
    private Context context;
    /**
     * When set, clips that display as portrait skip the scale-and-crop stage of the segment
     * filter.
     */
    public boolean preserveAspect;

    public VideoProcessor(Context context) {
        this.context = context;
        ffmpegRunner = new FfmpegRunner(context);
    }

    public interface Callback2 {
        void onStepDone();
        void onError();
        void onSuccess(String mediaPath);
    }

    public final void runEncodeCommand(String inputPath, Callback2 callback) {
        MediaUtils.ensureWatermarkAsset();
        File directory = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vQuick");
        if (!directory.exists())
            directory.mkdirs();
        // The timestamp has second resolution, so two runs within the same second produce the same
        // output name.
        CharSequence timestamp = DateFormat.format("yyyyMMdd_HHmmss", new Date().getTime());
        String outputPath = directory.getAbsolutePath() + "/" + timestamp.toString() + context.getString(R.string.videoName);
        // Arguments are split on single spaces, except inside the paths.
        String[] command = com.velralio.app.common.VideoProcessor.splitCommand(
                com.velralio.app.common.VideoProcessor.buildFfmpegCommand(outputPath, inputPath),
                inputPath, com.velralio.chat.storage.MediaPaths.externalDir + "/watermark.png", outputPath);
        runFfmpeg(command, outputPath, callback);
    }

    private void runFfmpeg(String[] command, String outputPath, Callback2 callback) {
        ffmpegRunner.execute2(command, new ProcessCallback() {
            @Override
            public void onSuccess() {
                callback.onSuccess(outputPath);
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });
    }

    // Step 1 converts the clips to .ts files from the last one down, step 2 concatenates them
    public final void encodeClipStep(String[] ffmpegCommand, int step, int clipIndex, ArrayList<Clip> clips, String oPath, Callback2 callback) {
        ffmpegRunner.execute2(ffmpegCommand, new ProcessCallback() {

            @Override
            public void onSuccess() {
                // On success with clipIndex k > 0, it encodes clip k-1 into out(k-1).ts and
                // recurses with k-1; at k = 0 it merges. Started at k = 3 for three clips, this
                // produces out2, out1, out0 and then the merge, so out0 to out(n-1) must all exist
                // by then.
                if (step == 1) {
                    if(clipIndex != 0) {
                        // Scales the watermark to 70 px wide, overlays it 25 px from the
                        // bottom-right corner, re-encodes the video quickly and copies audio if
                        // present. The annexb filter and the mpegts output make the segments
                        // joinable with the concat protocol.
                        String argsForTS = " -filter_complex [1:v]scale=70:-1[wm];[0:v][wm]overlay=W-w-25:H-h-25[out] -map 0:a? -map [out] -codec:v libx264 -preset ultrafast -codec:a copy -bsf:v h264_mp4toannexb -f mpegts ";
                        // A clip that displays as portrait is first scaled to 480 px wide and cut
                        // by 583 px in height before the overlay, unless preserveAspect is set.
                        if (isRotated(clips.get(clipIndex - 1).getMediaPath()) && !preserveAspect) {
                            argsForTS = " -filter_complex [1:v]scale=70:-1[wm];[0:v]scale=480:-1[sv];[sv]crop=in_w:in_h-583[cv];[cv][wm]overlay=W-w-25:H-h-25[out] -map 0:a? -map [out] -codec:v libx264 -preset ultrafast -codec:a copy -bsf:v h264_mp4toannexb -f mpegts ";
                        }
                        // The .ts index equals the clip index, which the merge step relies on.
                        // It is split on single spaces, except inside the clip path.
                        String scalingCommand = "-i " + clips.get(clipIndex - 1).getMediaPath() + " -i " + com.velralio.chat.storage.MediaPaths.externalDir + "/watermark.png" + argsForTS + MediaPaths.mergeDir + "out" + (clipIndex - 1) + ".ts";
                        String[] scalingCommandArray = com.velralio.app.common.VideoProcessor.splitCommand(scalingCommand, clips.get(clipIndex - 1).getMediaPath());
                        encodeClipStep(scalingCommandArray, 1, clipIndex - 1, clips, "", callback);
                    }else{
                        // Deleted first so that a merged.mp4 left from an earlier run does not
                        // stand in the way of the new output.
                        String mergedPath = com.velralio.chat.storage.MediaPaths.externalDir + "/merged.mp4";
                        File mergeFile = new File(mergedPath);
                        if (mergeFile.exists())
                            mergeFile.delete();
                        String mergeCommand = "-i concat:";
                        // For three clips this builds
                        // concat:<mergeDir>out0.ts|<mergeDir>out1.ts|<mergeDir>out2.ts, in index
                        // order with no trailing separator.
                        for (int i = 0; i < clips.size(); i++) {
                            mergeCommand = mergeCommand + MediaPaths.mergeDir + "out" + (i) + ".ts";
                            if (i != clips.size()-1)
                                mergeCommand = mergeCommand + "|";
                        }
                        mergeCommand = mergeCommand + " -c copy -bsf:a aac_adtstoasc " + mergedPath;
                        // This is a plain split on spaces, so the merge directory and the external
                        // path must contain no spaces.
                        String[] mergeCommandArray = mergeCommand.split(" ");

                        if (mergeCommandArray.length != 0) {
                            encodeClipStep(mergeCommandArray, 2, -1, clips, mergedPath, callback);
                        }
                    }

                }else if(step == 2) {
                    // Step 2 hands oPath, the merged file, to the callback; any other step value
                    // does nothing on success.
                    callback.onSuccess(oPath);
                }
            }

            @Override
            public void onError() {
                callback.onError();
            }
        });

    }

    // True when the video is displayed in portrait orientation after its rotation is applied
    public static boolean isRotated(String clipPath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
        retriever.setDataSource(clipPath);

        // A rotation of 90 or 270 swaps the axes, so a 1920x1080 stream tagged 90 plays as
        // 1080x1920 and gives true. With 0 or 180, the clip is portrait only when the stored
        // height exceeds the width.
        int deg = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));
        int videWidth = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        int videoHeight = Integer.parseInt(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        if ((deg == 90 || deg == 270) && videWidth > videoHeight) {
            return true;
        } else if ((deg == 0 || deg == 180) && videoHeight > videWidth) {
            return true;
        } else {
            return false;
        }
        } finally {
            try {
                // Releasing in finally frees the retriever after both a return and an exception;
                // errors from release itself are ignored.
                retriever.release();
            } catch (Exception ignored) {
            }
        }
    }
}
