/*
 * Replaces MediaMetadataRetriever in tests. setDataSource probes the file and registers its width,
 * height, rotation, duration and audio flag in the parent shadow's metadata store, then lets the
 * parent record the source so metadata lookups find those values. Frames come from ffmpeg:
 * getFrameAtTime extracts one PNG at the requested time and decodes it, and the scaled variants
 * scale that frame. The path saved by open() is the state that frame extraction reads, so no frame
 * can be had until a source has opened.
 */
package com.velralio.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

/**
 * Robolectric's MediaMetadataRetriever knows only what a test registered; a device's reads the file. This one reads
 * it with ffprobe and ffmpeg, so the files the app makes with ffmpeg open as on a device; other paths fail as there.
 */
@Implements(MediaMetadataRetriever.class)
public class ShadowProbingRetriever extends ShadowMediaMetadataRetriever {

    /**
     * Set only after a successful probe; while it is null, every frame request returns null.
     */
    private String path;

    @Implementation
    @Override
    protected void setDataSource(String path) {
        // Probing first means an unreadable file throws before the parent records any source.
        open(path);
        super.setDataSource(path);
    }

    @Implementation
    @Override
    protected void setDataSource(Context context, Uri uri) {
        // Only a Uri with no scheme, or a file: Uri, is treated as a local path and probed; other
        // schemes go straight to the parent.
        if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
            open(uri.getPath());
        }
        super.setDataSource(context, uri);
    }

    private void open(String path) {
        String[] info = MediaFixtures.probe(path);
        if (info == null) {
            throw new IllegalArgumentException("not a media file: " + path);
        }
        this.path = path;
        int[] keys = {MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT,
                MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION, MediaMetadataRetriever.METADATA_KEY_DURATION};
        // The same values are registered under a path source and under a Uri source, because the
        // app may use either setDataSource overload.
        for (DataSource source : new DataSource[]{DataSource.toDataSource(path), DataSource.toDataSource(null, Uri.parse(path))}) {
            for (int i = 0; i < keys.length; i++) {
                addMetadata(source, keys[i], info[i]);
            }
            // HAS_AUDIO is set to "yes" unless ffprobe answers with an empty string, meaning the
            // file has no audio streams.
            if (!"".equals(MediaFixtures.audioStreams(path))) {
                addMetadata(source, MediaMetadataRetriever.METADATA_KEY_HAS_AUDIO, "yes");
            }
        }
    }

    @Implementation
    @Override
    protected Bitmap getFrameAtTime(long timeUs, int option) {
        try {
            File png = File.createTempFile("frame", ".png");
            // Converts microseconds to seconds for -ss, with negative times clamped to 0, e.g.
            // 1500000 gives "1.5"; exactly one video frame is written to the PNG.
            String ok = path == null ? null : MediaFixtures.run("ffmpeg", "-y", "-loglevel", "error", "-ss",
                    String.valueOf(Math.max(0, timeUs) / 1e6), "-i", path, "-frames:v", "1", png.getPath());
            // A null ok means either no source was opened or ffmpeg failed; both give a null
            // frame.
            Bitmap frame = ok == null ? null : BitmapFactory.decodeFile(png.getPath());
            // The temp PNG is deleted once decoded, whether or not decoding worked.
            png.delete();
            return frame;
        } catch (java.io.IOException e) {
            // Only a failure to create the temp file lands here.
            return null;
        }
    }

    @Implementation
    @Override
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height) {
        Bitmap frame = getFrameAtTime(timeUs, option);
        // Scales to exactly width by height with filtering, so the aspect ratio is not kept.
        return frame == null ? null : Bitmap.createScaledBitmap(frame, width, height, true);
    }

    @Implementation
    protected Bitmap getScaledFrameAtTime(long timeUs, int option, int width, int height,
                                          MediaMetadataRetriever.BitmapParams params) {
        // The BitmapParams are ignored and the call goes to the four-argument version.
        return getScaledFrameAtTime(timeUs, option, width, height);
    }
}
