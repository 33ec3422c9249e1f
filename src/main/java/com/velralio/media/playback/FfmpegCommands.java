/*
 * Builds FFmpeg argument strings for three jobs: mixing a music track into an edited video,
 * turning a still image plus music into a video, and removing audio from a video. The mixing
 * builder first checks the video file for an audio track and uses that to choose between a
 * two-input mix filter and a single volume filter. The other two builders only join strings. Paths
 * are inserted as given, except the two passed through MediaUtils.escapeSpaces.
 */
package com.velralio.media.playback;

import android.media.MediaMetadataRetriever;

public final class FfmpegCommands {

    public static String buildMixCommand(String audio,
                                         String video,
                                         boolean keepVideoAudio,
                                         String editorVideo,
                                         String ffCommand,
                                         String audioVol,
                                         String videoVol,
                                         long audioDuration,
                                         long videoDuration,
                                         String filePath) {
        String audioAmix = "";
        // amix with duration=first stops when the first listed input ends, so the label order sets
        // the output length; audioDuration 5000 and videoDuration 8000 give "[a1][a0]".
        if (audioDuration >= videoDuration) {
            audioAmix = "[a0][a1]";
        } else {
            audioAmix = "[a1][a0]";
        }
        // Forcing videoVol to "0" silences the [a1] stream, which is built from input 1.
        if (!keepVideoAudio) {
            videoVol = "0";
        }
        final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        String hasAudio;
        try {
            retriever.setDataSource(video);
            hasAudio = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO);
        } finally {
            // A failed release is swallowed so it cannot replace the metadata result or an
            // exception from setDataSource.
            try {
                retriever.release();
            } catch (Exception ignored) {
            }
        }

        // The has-audio key is only reported when the file at video has an audio track. In that
        // case the two streams are mixed, the pan folds channels c2 and c3 onto left and right,
        // and input 1's video is copied without re-encoding.
        if (hasAudio != null) {
            return ffCommand + " -i " + MediaUtils.escapeSpaces(editorVideo) + " -i " + audio +
                    " -filter_complex [0:a]volume=" + audioVol + "[a0];[1:a]volume=" + videoVol + "[a1];" + audioAmix + "amix=inputs=2:duration=first,pan=stereo|c0<c0+c2|c1<c1+c3" +
                    "[out] -map 1:v -map [out] -c:v copy " + filePath;
        } else {
            return ffCommand + " -i " + MediaUtils.escapeSpaces(editorVideo) + " -i " + audio +
                    " -af volume=" + audioVol + " " + filePath;
        }
    }

    public static String buildImageVideoCommand(String imagePath,
                                                String music,
                                                String command,
                                                String volume,
                                                long audioDuration,
                                                long musicDuration,
                                                String filePath) {
        int duration;
        // The cast binds before the division, so the longer millisecond duration is cut down to
        // whole seconds: 12500 and 9000 give 12.
        if (audioDuration >= musicDuration) {
            duration = (int) audioDuration / 1000;
        } else {
            duration = (int) musicDuration / 1000;
        }

        // -loop 1 repeats the image and -t cuts the output after that many seconds. command is
        // spliced in unchanged between the two inputs.
        final String param = "-loop 1 -i " + imagePath + " " + command + " -i " + MediaUtils.escapeSpaces(music) +
                " -c:v libx264 -tune stillimage -c:a aac -af volume=" + volume + " -strict experimental -b:a 192k -pix_fmt yuv420p -r 10 -t " +
                duration + " " + filePath;
        return param;
    }

    public static String buildSilentVideoCommand(String sourceMediaPath,
                                          String destinationPath) {
        // Starts with -i rather than a binary argument, unlike the builders above. -an leaves
        // audio out and -y overwrites destinationPath.
        return "-i " + sourceMediaPath + " -strict experimental -an -map 0:a? -map 0:v -crf 23 -preset ultrafast -y " + destinationPath;
    }
}
