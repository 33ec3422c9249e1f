/*
 * Media helpers that launch the image picker, the in-app camera and the video recorder for a
 * result, copy a stream into a file, write a JPEG thumbnail of a video, and make sure the
 * watermark image exists in the app's external media directory. The chat camera and recorder
 * launchers do nothing when the output path is null or no camera is present.
 */
package com.velralio.app.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.velralio.app.base.BaseActivity;
import com.velralio.camera.CameraActivity;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.drawing.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class MediaUtils {

    /**
     * Copies the watermark only when watermark.png is absent, so repeated calls cost one file
     * check and never overwrite an existing copy.
     */
    public static void ensureWatermarkAsset() {
        if (!new File(MediaPaths.externalDir + "/watermark.png").exists()) {
            ImageUtils.copyWatermark(MediaPaths.externalDir, "watermark.png");
        }
    }

    public static void pickImage(Activity activity, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * Uses the fixed request code 10, so the fragment's onActivityResult must match that value.
     */
    public static void pickImageFromFragment(Fragment fragment) {
        Intent intent = new Intent(Intent.ACTION_PICK);
        intent.setType("image/*");
        fragment.startActivityForResult(intent, 10);
    }

    /**
     * Unlike the chat variants this one checks neither the output path nor camera availability;
     * the result arrives with request code 100.
     */
    public static void openPhotoCamera(Fragment fragment, String outputPath) {
        Intent intent = new Intent(fragment.getContext(), CameraActivity.class);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("sampleCameraMediaType", 2);
        intent.putExtra("sample.camera.tack.camera", true);
        intent.putExtra("output", outputPath);
        fragment.startActivityForResult(intent, 100);
    }

    /**
     * Returns without starting anything when filePath is null or the device reports no camera, so
     * the caller then receives no activity result.
     */
    public static void openCameraForChat(BaseActivity activity, String filePath, Boolean fromChat, int requestCode) {
        if (filePath != null && hasCamera(activity)) {
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("output", filePath);
            intent.putExtra("sampleCameraMediaType", 2);
            intent.putExtra("sample.camera.tack.camera", true);
            intent.putExtra("from.chat", fromChat);
            intent.putExtra("full.resolution", true);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    /**
     * Same guard as openCameraForChat; maxDurationSec goes out as the record.duration extra, and
     * the tack flag is false here.
     */
    public static void openVideoRecorder(BaseActivity activity, String outputPath, Boolean fromChat, int maxDurationSec, int requestCode) {
        if (outputPath != null && hasCamera(activity)) {
            Intent intent = new Intent(activity, CameraActivity.class);
            intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
            intent.putExtra("output", outputPath);
            intent.putExtra("sampleCameraMediaType", 0);
            intent.putExtra("record.duration", maxDurationSec);
            intent.putExtra("sample.camera.tack.camera", false);
            intent.putExtra("from.chat", fromChat);
            activity.startActivityForResult(intent, requestCode);
        }
    }

    private static boolean hasCamera(Context context) {
        return context.getPackageManager().hasSystemFeature("android.hardware.camera.any");
    }

    public static boolean copyStreamToFile(InputStream input, File destFile) {
        try {
            String fullPath = destFile.getAbsolutePath();
            // The parent directory is cut at the last slash of the absolute path, e.g.
            // /sdcard/a/b.png gives /sdcard/a, and a failure to create it returns false.
            String dirPath = fullPath.substring(0, fullPath.lastIndexOf("/"));
            File dir = new File(dirPath);
            if (!dir.exists() && !dir.mkdirs()) {
                return false;
            }
            OutputStream output = new FileOutputStream(destFile);
            try {
                byte[] buffer = new byte[1024];
                while (true) {
                    int bytesRead = input.read(buffer);
                    // Copies in 1024-byte chunks and reports success at the first read that
                    // returns zero or less.
                    if (bytesRead > 0) {
                        output.write(buffer, 0, bytesRead);
                    } else {
                        return true;
                    }
                }
            } finally {
                // The nested finally closes the input even if closing the output throws, so this
                // method takes ownership of both streams.
                try {
                    output.close();
                } finally {
                    input.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    public static boolean saveVideoThumbnail(String videoPath, String thumbPath) {
        Bitmap thumbnail = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Video.Thumbnails.MINI_KIND);
        // ThumbnailUtils returns null when no frame can be extracted, and then no file is created.
        if (thumbnail == null) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(new File(thumbPath));
            thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            out.close();
            out = null;
            thumbnail.recycle();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            // The partial thumbnail file is deleted only when the stream had been opened, so a
            // failure before that leaves any existing file at thumbPath alone.
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
                new File(thumbPath).delete();
            }
            return false;
        }
    }
}
