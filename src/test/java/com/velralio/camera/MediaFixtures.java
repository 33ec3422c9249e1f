/*
 * Static helpers that set up the simulated device for the camera and editor tests and make real
 * media files on the host machine. grantCameraAndDevices installs permissions, camera features,
 * two cameras with camcorder profiles, and a MediaPlayer info provider. Both that provider and
 * ShadowProbingRetriever read files through probe(), which runs ffprobe via run(); video() runs
 * ffmpeg the same way, so both programs must be on the machine's path. A failed run gives null
 * rather than an exception. The other helpers return what Robolectric recorded, copy intents
 * through a Parcel, drive the main looper and query content providers.
 */
package com.velralio.camera;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.CamcorderProfile;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamcorderProfile;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/**
 * The device side of the camera and editor tests: permissions, a back and a front camera, small real media files
 * (a Bitmap, or the machine's ffmpeg), media players that read files with ffprobe (see ShadowProbingRetriever), and
 * the hand-over of intents and background results.
 */
public final class MediaFixtures {

    private MediaFixtures() {}

    public static void grantCameraAndDevices() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        // Clearing first leaves ids 0 and 1 as the only registered cameras, even if camera info
        // was added earlier in the same process.
        ShadowCamera.clearCameraInfo();
        for (int id = 0; id < 2; id++) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            // Id 0 is back-facing with sensor orientation 90; id 1 is front-facing with 270.
            info.facing = id == 0 ? Camera.CameraInfo.CAMERA_FACING_BACK : Camera.CameraInfo.CAMERA_FACING_FRONT;
            info.orientation = id == 0 ? 90 : 270;
            ShadowCamera.addCameraInfo(id, info);
            // Each camera gets the same profile values under both 480p and 720p, so a lookup of
            // either quality succeeds.
            for (int quality : new int[]{CamcorderProfile.QUALITY_480P, CamcorderProfile.QUALITY_720P}) {
                ShadowCamcorderProfile.addProfile(id, quality, ShadowCamcorderProfile.createProfile(
                        10, quality, 2, 30, 2, 640, 480, 2, 8000, 2, 44100, 1));
            }
        }
        // The player's duration in ms comes from the fourth entry of probe(); the provider returns
        // null when probe finds no readable video in the file.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            String[] info = probe(pathOf(source));
            // The second MediaInfo argument is the preparation delay, 0 here, so prepare completes
            // without waiting.
            return info == null ? null : new ShadowMediaPlayer.MediaInfo(Integer.parseInt(info[3]), 0);
        });
    }

    private static String pathOf(DataSource source) {
        try {
            // DataSource keeps the path in a private field named dataSource, which is read by
            // reflection; if that field is missing, the test fails with an AssertionError instead
            // of getting a null path.
            java.lang.reflect.Field field = DataSource.class.getDeclaredField("dataSource");
            field.setAccessible(true);
            return (String) field.get(source);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    public static String tempFile(String name) {
        File dir = new File(RuntimeEnvironment.getApplication().getCacheDir(), "fixtures");
        // The mkdirs result is ignored because a directory that already exists is fine.
        dir.mkdirs();
        return new File(dir, name).getAbsolutePath();
    }

    public static Bitmap solidBitmap(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // eraseColor fills every pixel with one opaque color, so the result is a uniform image of
        // exactly the requested size.
        bitmap.eraseColor(Color.rgb(40, 120, 200));
        return bitmap;
    }

    public static String photo(String path, int width, int height) throws Exception {
        try (FileOutputStream out = new FileOutputStream(path)) {
            // The try-with-resources closes the stream, so the JPEG (quality 90) is fully written
            // before the path is returned.
            solidBitmap(width, height).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return path;
    }

    /** An H.264 mp4 with a tone. */
    public static String video(String path, int seconds, int width, int height) throws Exception {
        // Two lavfi inputs: a test pattern at 10 frames per second and a sine tone, each lasting
        // the given seconds. -shortest ends the output with the shorter stream, -y overwrites an
        // existing file, and yuv420p keeps the H.264 output widely decodable.
        run("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=" + width + "x" + height + ":rate=10",
                "-f", "lavfi", "-i", "sine=duration=" + seconds, "-c:v", "libx264", "-pix_fmt", "yuv420p",
                "-shortest", path);
        return path;
    }

    public static double probeSeconds(String path) {
        // Converts ms to seconds, e.g. "2500" gives 2.5. The path must hold a readable video,
        // because the array returned by probe() is indexed directly.
        return Integer.parseInt(probe(path)[3]) / 1000.0;
    }

    /** What a device's decoder reads from the file: {width, height, rotation, duration ms}; null if no video. */
    public static String[] probe(String path) {
        // A null path, a missing file or a directory gives null without starting ffprobe.
        if (path == null || !new File(path).isFile()) {
            return null;
        }
        // Looks only at the first video stream and asks for its width, height, rotate tag and the
        // container duration, printed as bare key=value lines.
        String out = run("ffprobe", "-v", "error", "-select_streams", "v:0", "-show_entries",
                "stream=width,height:stream_tags=rotate:format=duration", "-of", "default=noprint_wrappers=1", path);
        // Rotation defaults to "0" for files without a rotate tag; width, height and duration stay
        // null until a matching line is found.
        String[] info = {null, null, "0", null};
        for (String line : out == null ? new String[0] : out.split("\n")) {
            // The limit of 2 keeps any '=' inside a value as part of that value.
            String[] kv = line.trim().split("=", 2);
            if (kv[0].equals("width")) info[0] = kv[1];
            if (kv[0].equals("height")) info[1] = kv[1];
            if (kv[0].equals("TAG:rotate")) info[2] = kv[1];
            if (kv[0].equals("duration") && !kv[1].equals("N/A")) {
                // ffprobe gives seconds as a decimal, e.g. "2.500000", which becomes "2500" ms;
                // "N/A" leaves the duration null.
                info[3] = String.valueOf(Math.round(Double.parseDouble(kv[1]) * 1000));
            }
        }
        // A missing width (no video stream) or a missing duration makes the whole result null,
        // which ShadowProbingRetriever treats as not a media file.
        return info[0] == null || info[3] == null ? null : info;
    }

    /** The indexes of the file's audio streams, one a line: "" when it has none, null when ffprobe fails. */
    public static String audioStreams(String path) {
        // csv=p=0 prints only each audio stream's index, one per line.
        return run("ffprobe", "-v", "error", "-select_streams", "a", "-show_entries", "stream=index", "-of", "csv=p=0", path);
    }

    /** Runs a program of the machine; its output, or null when it fails. */
    static String run(String... command) {
        try {
            // Merging stderr into stdout puts error text into the same output and leaves only one
            // pipe to read.
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            // Reading the output to the end before waitFor keeps a full pipe buffer from stalling
            // the process.
            String out = new String(process.getInputStream().readAllBytes());
            // A non-zero exit gives null, so callers only ever see the output of successful runs.
            return process.waitFor() == 0 ? out : null;
        } catch (Exception e) {
            // A program that cannot be started (e.g. not installed) or an interrupted wait also
            // gives null.
            return null;
        }
    }

    public static void idle(long ms) {
        // Moves the paused main looper's clock forward by ms and runs every task due by then; 0
        // runs only the tasks that are already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper, where background and ffmpeg results arrive, until the condition holds. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        // The 60 s limit is measured on the wall clock, because threads and ffmpeg runs take real
        // time, not looper time.
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            // Sleeping gives background threads time to finish; idle(0) then delivers the results
            // they posted to the main looper.
            Thread.sleep(50);
            idle(0);
        }
    }

    public static Intent nextStarted() {
        // Each call removes and returns the next activity the application started, or null when
        // there are none left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    public static Intent startedService(Class<?> cls) {
        Intent intent;
        // Started services are consumed in order, and those of other classes are dropped, so a
        // later call will not see them.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) {
                return intent;
            }
        }
        return null;
    }

    /** An intent as the receiving side gets it: parcelled across, as the system does. */
    public static Intent delivered(Intent intent) {
        Parcel parcel = Parcel.obtain();
        intent.writeToParcel(parcel, 0);
        // Rewinds the parcel so reading starts at the first byte that was written.
        parcel.setDataPosition(0);
        // The copy holds only what survives parcelling, as a real delivery would, rather than the
        // same extra objects.
        Intent copy = Intent.CREATOR.createFromParcel(parcel);
        parcel.recycle();
        return copy;
    }

    public static Cursor query(Uri uri) {
        // Asks for all columns and rows with no selection or sort order.
        return RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, null, null, null);
    }

    public static int count(Uri uri) {
        // The cursor is closed once it has been counted.
        try (Cursor cursor = query(uri)) {
            return cursor.getCount();
        }
    }
}
