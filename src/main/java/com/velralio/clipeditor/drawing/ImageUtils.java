/*
 * Provides static helpers for media files and images. They build unique file paths under the clip
 * and avatar directories, decode bitmaps with their EXIF orientation applied, re-save a bitmap as
 * JPEG, load images into ImageViews through the app's Glide request manager, and copy the raw
 * watermark resource to disk. The path helpers create the target directory on demand and return an
 * empty string when that fails, so callers need to check for it. The decode and save helpers print
 * caught failures and signal them with null or false.
 */
package com.velralio.clipeditor.drawing;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.velralio.R;
import com.velralio.app.App;
import com.velralio.app.data.network.ImageRequestManager;
import com.velralio.chat.storage.MediaPaths;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import jp.wasabeef.glide.transformations.RoundedCornersTransformation;

public final class ImageUtils {

    /**
     * Appends a random UUID and .mp4 to clipDir; the path is built first and is replaced by an
     * empty string only if mkdirs fails.
     */
    public static String newVideoPath() {
        File f = new File(MediaPaths.clipDir);
        String path = MediaPaths.clipDir + UUID.randomUUID() + ".mp4";
        boolean result = true;
        // mkdirs runs only when the directory is missing, so an existing directory counts as
        // success.
        if (!f.exists())
            result = f.mkdirs();
        return result?path:"";
    }
    
    /**
     * Same scheme as newVideoPath, with a .jpg name in clipDir.
     */
    public static String newImagePath() {
        File f = new File(MediaPaths.clipDir);
        String path = MediaPaths.clipDir + UUID.randomUUID() + ".jpg";
        boolean result = true;
        if (!f.exists())
            result = f.mkdirs();
        return result ? path : "";
    }

    /**
     * Same scheme as newImagePath, but under avatarDir.
     */
    public static String newPhotoPath() {
        File f = new File(MediaPaths.avatarDir);
        String path = MediaPaths.avatarDir + UUID.randomUUID() + ".jpg";
        boolean result = true;
        if (!f.exists())
            result = f.mkdirs();
        return result?path:"";
    }

    /**
     * Builds the same kind of avatarDir .jpg path as newPhotoPath.
     */
    public static String newTempPhotoPath() {
        File f = new File(MediaPaths.avatarDir);
        String path = MediaPaths.avatarDir + UUID.randomUUID() + ".jpg";
        boolean result = true;
        if (!f.exists())
            result = f.mkdirs();
        return result ? path : "";
    }

    /**
     * Decodes at half width and height in RGB_565, then rotates by the EXIF orientation; a
     * 4000x3000 photo tagged ROTATE_90 comes back 1500x2000. Any exception, including the one
     * raised when decodeFile yields null, makes the result null.
     */
    public static Bitmap decodeRotated(String path) {

        File f = new File(path);
        Bitmap bitmap;
        Matrix matrix;

        try {
            // The orientation tag is read from the file, with ORIENTATION_NORMAL used when the tag
            // is absent.
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                    .ORIENTATION_NORMAL);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                // RGB_565 stores two bytes per pixel and no alpha, half the memory of ARGB_8888.
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                options.inDither = true;
                // A sample size of 2 keeps every second pixel in each direction, a quarter of the
                // pixels.
                options.inSampleSize = 2;
                Bitmap decoded = BitmapFactory.decodeFile(path, options);
                int height = decoded.getHeight();
                int width = decoded.getWidth();

                matrix = new Matrix();
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded
                                .getHeight(), matrix, true);
                        // The rotated bitmap is a new object, so the decoded source is freed
                        // straight away.
                        decoded.recycle();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded
                                .getHeight(), matrix, true);
                        decoded.recycle();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        bitmap = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded
                                .getHeight(), matrix, true);
                        decoded.recycle();
                        break;
                    default:
                        // Normal and any other orientations land here, and the call keeps the
                        // decoded width and height.
                        bitmap = Bitmap.createScaledBitmap(decoded, width, height, true);
                }
        } catch (Exception e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Works like decodeRotated, but also fits the half-size decode so that its longer side is at
     * most 1280 before rotating. File, I/O and out-of-memory failures are caught and return null.
     */
    public static Bitmap decodeScaled(String path) {

        File f = new File(path);
        Bitmap bitmap;
        Matrix matrix;

        try {
            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                    .ORIENTATION_NORMAL);

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = false;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
            options.inDither = true;
            options.inSampleSize = 2;
            Bitmap decoded = BitmapFactory.decodeFile(path, options);
            int height = decoded.getHeight();
            int width = decoded.getWidth();
            // Starts both sides at 1280 and shrinks the shorter side in proportion; a 2000x3000
            // decode gives desW = 2000 / (3000 / 1280) = 853 and desH = 1280.
            int desW = 1280, desH = 1280;
            if (height > width) {
                if (height > 1280) {
                    desW = (int) (width / ((double) height / 1280));
                } else {
                    desW = width;
                    desH = height;
                }
            } else if (width > height) {
                if (width > 1280)
                    desH = (int) (height / ((double) width / 1280));
                else {
                    desW = width;
                    desH = height;
                }
            } else {
                desW = width;
                desH = height;
            }

            matrix = new Matrix();
            float scwidth = (float) desW / width;
            float scHeight = (float) desH / height;
            // Scale and rotation share one matrix, scale first, so createBitmap applies both to
            // the full decoded rectangle in a single pass.
            matrix.setScale(scwidth, scHeight);
            switch (rotation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    matrix.postRotate(90);
                    bitmap = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
                    decoded.recycle();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    matrix.postRotate(180);
                    bitmap = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
                    decoded.recycle();
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    matrix.postRotate(270);
                    bitmap = Bitmap.createBitmap(decoded, 0, 0, width, height, matrix, true);
                    decoded.recycle();
                    break;
                default:
                    // Without rotation, createScaledBitmap applies desW by desH directly, giving
                    // the same size as the matrix scale.
                    bitmap = Bitmap.createScaledBitmap(decoded, desW, desH, true);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            bitmap = null;
        } catch (IOException e) {
            e.printStackTrace();
            bitmap = null;
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Writes the bitmap as a quality-100 JPEG, reads it back in ARGB_8888, applies any EXIF
     * rotation and writes the result over the same file. Returns false on any exception.
     */
    public static boolean saveBitmap(String path, Bitmap bitmap) {
        Matrix matrix;
        File f = new File(path);
        Bitmap bitmap2;
        try {
            File file = new File(path);
            // The stream below writes the existing file over from its start.
            if (!file.exists()) file.createNewFile();
            FileOutputStream out = new FileOutputStream(path);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();

            ExifInterface exif = new ExifInterface(f.getAbsolutePath());
            int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface
                    .ORIENTATION_NORMAL);

                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = false;
                options.inPreferredConfig = Bitmap.Config.ARGB_8888;
                options.inDither = true;
                // Re-decoded at full size in ARGB_8888, unlike the two decode helpers.
                Bitmap decoded = BitmapFactory.decodeFile(path, options);
                // Stays the output when the orientation needs no rotation.
                bitmap2 = decoded;
                matrix = new Matrix();
                switch (rotation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        matrix.postRotate(90);
                        bitmap2 = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded
                                .getHeight(), matrix, true);
                        decoded.recycle();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        matrix.postRotate(180);
                        bitmap2 = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded
                                .getHeight(), matrix, true);
                        decoded.recycle();
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        matrix.postRotate(270);
                        bitmap2 = Bitmap.createBitmap(decoded, 0, 0, decoded.getWidth(), decoded
                                .getHeight(), matrix, true);
                        decoded.recycle();
                        break;
                }

                // The first stream was closed above; this second write replaces the file with the
                // rotated or re-encoded bitmap.
                out = new FileOutputStream(path);
                bitmap2.compress(Bitmap.CompressFormat.JPEG, 100, out);

            out.close();
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Requests center crop and then circle crop for the URL, with the default avatar drawable as
     * placeholder.
     */
    public static void loadAvatar(String url, ImageView imageView) {
        ((ImageRequestManager) Glide.with(imageView.getContext()))
                .fromString(url)
                .withCenterCrop().withCircleCrop()
                .withPlaceholder(R.drawable.ic_contacts_avatar_default)
                .into(imageView);
    }

    /**
     * CenterCrop runs before RoundedCornersTransformation, whose second argument is the margin,
     * set to 0 here.
     */
    public static void loadRoundedImage(String url, ImageView imageView, int radius) {
        ((ImageRequestManager) Glide.with(imageView.getContext()))
                .fromString(url)
                .withTransforms(new CenterCrop(), new RoundedCornersTransformation(radius, 0))
                .into(imageView);
    }

    /**
     * Same transforms as loadRoundedImage, plus the video thumbnail placeholder.
     */
    public static void loadVideoThumb(String url, ImageView imageView, int radius) {
        ((ImageRequestManager) Glide.with(imageView.getContext())).fromString(url)
                .withTransforms(new CenterCrop(), new RoundedCornersTransformation(radius, 0))
                .withPlaceholder(R.drawable.video_thumb_placeholder)
                .into(imageView);
    }

    /**
     * DiskCacheStrategy.RESOURCE stores only the decoded, transformed result in the disk cache,
     * not the source data.
     */
    public static void loadResourceImage(Integer resId, ImageView imageView) {
        ((ImageRequestManager) Glide.with(imageView.getContext()))
                .fromResource(resId)
                .withDiskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);
    }

    /**
     * Same cache strategy as loadResourceImage, applied to a URL string.
     */
    public static void loadCachedImage(String url, ImageView imageView) {
        ((ImageRequestManager) Glide.with(imageView.getContext()))
                .fromString(url)
                .withDiskCacheStrategy(DiskCacheStrategy.RESOURCE)
                .into(imageView);
    }

    /**
     * Center crop only, with no placeholder or cache strategy set here.
     */
    public static void loadImage(String url, ImageView imageView) {
        ((ImageRequestManager) Glide.with(imageView.getContext()))
                .fromString(url)
                .withCenterCrop()
                .into(imageView);
    }

    /**
     * Copies the raw watermark into directory/fileName only when that file does not exist yet, so
     * repeated calls keep the first copy. Parent directories are created first, and I/O errors are
     * printed rather than thrown.
     */
    public static void copyWatermark(String directory, String fileName) {
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        File file = new File(directory, fileName);
        file.getParentFile().mkdirs();
        try {
            // Both checks must pass; if createNewFile reports that the file already exists,
            // nothing is written.
            if (!file.exists() && file.createNewFile()) {
                bos = new BufferedOutputStream(new FileOutputStream(file));
                bis = new BufferedInputStream(App.getAppContext().getResources()
                        .openRawResource(R.raw.watermark));
                // Copies in 32 KB chunks until read stops returning data.
                byte[] buff = new byte[32 * 1024];
                int len;
                while ((len = bis.read(buff)) > 0) {
                    bos.write(buff, 0, len);
                }
                bos.flush();
                bos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs whether or not the copy succeeded; both streams are still null when the file
            // already existed.
            closeQuietly(bis);
            closeQuietly(bos);
        }
    }

    /**
     * Ignores null and prints close failures instead of throwing, so a failed close of one stream
     * does not skip closing the other.
     */
    private static void closeQuietly(Closeable c) {
        if (c == null) return;
        try {
            c.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
