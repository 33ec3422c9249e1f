package com.velralio.app.common;

import android.content.ContentValues;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.format.DateFormat;

import com.velralio.R;
import com.velralio.app.base.BaseActivity;
import com.velralio.chat.storage.MediaPaths;

import java.io.File;
import java.util.Date;

public final class VideoProcessor {

    private static int exportCounter = 0;

    public interface ProcessCallback {
        void onSuccess();

        void onError();
    }

    public static void exportVideo(BaseActivity activity, String sourcePath) {
        File mediaDir = new File(MediaPaths.externalDir);
        boolean result = mediaDir.exists() ? true : mediaDir.mkdir();
        if (result) {
            MediaUtils.ensureWatermarkAsset();
            File exportDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/vQuick");
            if (!exportDir.exists()) {
                exportDir.mkdirs();
            }
            CharSequence timestamp = DateFormat.format("yyyyMMdd_HHmmss", new Date().getTime());
            String destPath = exportDir.getAbsolutePath() + "/" + timestamp.toString() + activity.getString(R.string.videoName);
            ContentValues contentValues = new ContentValues(2);
            contentValues.put("_data", destPath);
            contentValues.put("mime_type", "video/mp4");
            Uri insertedUri = activity.getContentResolver().insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
            activity.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, insertedUri));
            String[] commandParts = splitCommand(buildFfmpegCommand(destPath, sourcePath),
                    sourcePath, MediaPaths.externalDir + "/watermark.png", destPath);
            if (commandParts.length != 0) {
                activity.executeCommand(commandParts, new ExportCallback(activity));
            }
        }
    }

    public static String[] splitCommand(String command, String... paths) {
        command = command + " ";
        for (int i = 0; i < paths.length; i++) {
            command = command.replace(" " + paths[i] + " ", " \u0001" + i + "\u0001 ");
        }
        String[] parts = command.split(" ");
        for (int j = 0; j < parts.length; j++) {
            for (int i = 0; i < paths.length; i++) {
                if (parts[j].equals("\u0001" + i + "\u0001")) {
                    parts[j] = paths[i];
                }
            }
        }
        return parts;
    }

    public static String buildFfmpegCommand(String destPath, String sourcePath) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        retriever.setDataSource(sourcePath);
        String rotationStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
        String heightStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
        String widthStr = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
        try {
            retriever.release();
        } catch (Exception ignored) {
        }

        String scaleFilter;
        if (com.velralio.media.playback.MediaUtils.needsDimensionSwap(Integer.parseInt(rotationStr), Integer.parseInt(heightStr), Integer.parseInt(widthStr))) {
            scaleFilter = "-1:480";
        } else {
            scaleFilter = "480:-1";
        }

        MediaUtils.ensureWatermarkAsset();
        String command = "-i " + sourcePath + " -i " + MediaPaths.externalDir + "/watermark.png -strict experimental -preset ultrafast";

        // small videos get a scaled-down watermark with a smaller margin
        if (Integer.parseInt(heightStr) <= 480 && Integer.parseInt(widthStr) <= 270 ||
                Integer.parseInt(widthStr) <= 480 && Integer.parseInt(heightStr) <= 270) {
            command = command + " -filter_complex [1:v]scale=70:-1[wm];[0:v][wm]overlay=W-w-10:H-h-10,scale=" + scaleFilter + "[out] -map 0:a? -map [out] -preset ultrafast -y " + destPath;
        } else {
            command = command + " -filter_complex [0:v][1:v]overlay=W-w-25:H-h-25,scale=" + scaleFilter + "[out] -map 0:a? -map [out] -preset ultrafast -y " + destPath;
        }
        return command;
    }

    public static void stopProcessing(BaseActivity activity) {
        activity.initFFmpeg();
    }
}
