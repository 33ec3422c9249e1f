/*
 * Creates ExoPlayer instances and media sources, and wraps common player calls so each one
 * tolerates a null player. Cached network sources go through createCachedDataSource, which keeps
 * one disk cache per clip id in a static map. That map is shared by all callers and guarded by the
 * method's synchronized lock. Whenever the player asks the factory for a data source, a new one is
 * built that reuses the cache already made for the same id.
 */
package com.velralio.media.playback;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSource;
import com.google.android.exoplayer2.upstream.FileDataSource;
import com.google.android.exoplayer2.upstream.cache.CacheDataSink;
import com.google.android.exoplayer2.upstream.cache.CacheDataSource;
import com.google.android.exoplayer2.upstream.cache.LeastRecentlyUsedCacheEvictor;
import com.google.android.exoplayer2.upstream.cache.SimpleCache;
import com.google.android.exoplayer2.util.Util;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Locale;

public final class PlayerHelper {

    private static final Map<File, SimpleCache> caches = new HashMap<>();

    public static SimpleExoPlayer createSimplePlayer(Context context, boolean useAdaptive) {
        final AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory;
        // With useAdaptive, tracks are chosen through AdaptiveTrackSelection; otherwise the
        // default selector is used.
        if (useAdaptive) {
            adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        } else {
            adaptiveTrackSelectionFactory = null;
        }

        // ExoPlayer 2.14 has no fixed-selection mode for a null factory; its no-argument selector
        // is the default one.
        return ExoPlayerFactory.newSimpleInstance(context, adaptiveTrackSelectionFactory != null
                ? new DefaultTrackSelector(adaptiveTrackSelectionFactory) : new DefaultTrackSelector());
    }

    public static MediaSource createMediaSource(Context context, Uri uri, boolean uncached, boolean disableCache) {
        final DataSource.Factory dataSourceFactory;
        if (!uncached && !disableCache) {
            // The cache folder is named after the URI's last path segment, so ".../clips/123" uses
            // folder 123 under clipDir. URIs that end in the same segment share a cache.
            final String vId = uri.getLastPathSegment();
            dataSourceFactory = () -> createCachedDataSource(context, vId);
        } else {
            // Either flag skips the cache and reads through a default factory that uses the
            // app-name user agent and no bandwidth listener.
            dataSourceFactory = new DefaultDataSourceFactory(context,
                    Util.getUserAgent(context, context.getString(R.string.app_name)), null);
        }

        return new ExtractorMediaSource(uri, dataSourceFactory,
                new DefaultExtractorsFactory(), null, null);
    }

    public static void play(Player player) {
        if (player != null) player.setPlayWhenReady(true);
    }

    public static void pause(Player player) {
        if (player != null) player.setPlayWhenReady(false);
    }

    public static void replay(Player player) {
        if (player != null) {
            // Moves to the default start of window 0, then to position 0 of the current window,
            // and resumes playback.
            player.seekToDefaultPosition(0);
            player.seekTo(0);
            player.setPlayWhenReady(true);
        }
    }

    public static void pauseAtPosition(Player player, int position) {
        if (player != null) {
            // position is passed to seekToDefaultPosition, which takes a window index, so the
            // player jumps to that window's default start and stays paused.
            player.seekTo(0);
            player.seekToDefaultPosition(position);
            player.setPlayWhenReady(false);
        }
    }

    public static void setVolume(SimpleExoPlayer player, float vol) {
        if (player != null) player.setVolume(vol);
    }

    public static void stopAndRelease(Player player) {
        if (player != null) {
            // stop is called before release. After release the player cannot be reused, so callers
            // must drop their reference.
            player.stop();
            player.release();
        }
    }

    public static void stop(Player player) {
        if (player != null) {
            player.stop();
        }
    }

    public static void togglePlayWhenReady(Player player) {
        if (player != null) {
            player.setPlayWhenReady(!player.getPlayWhenReady());
        }
    }

    /**
     * One SimpleCache per clipDir/id folder, built on first use: ExoPlayer 2.14 refuses a second
     * SimpleCache on a folder in use.
     */
    private static synchronized DataSource createCachedDataSource(Context context, String id) {
        final DefaultHttpDataSource dataSource = new DefaultHttpDataSource(
                Util.getUserAgent(context, context.getString(R.string.app_name)));
        // The auth header and language are read once, when this data source is created.
        dataSource.setRequestProperty("Authorization", UserPreferences.getInstance().getAuthHeader());
        dataSource.setRequestProperty("Accept-Language", Locale.getDefault().getLanguage());

        // Limits each per-id cache to 200 MiB, evicting the least recently used content first. The
        // evictor is only used when a new cache is created below.
        final LeastRecentlyUsedCacheEvictor lruEvictor = new LeastRecentlyUsedCacheEvictor(200 * 1024 * 1024);
        final File dir = new File(com.velralio.chat.storage.MediaPaths.clipDir, id);
        // mkdir creates only the last folder, so clipDir must already exist; its result is not
        // checked.
        dir.mkdir();
        SimpleCache simpleCache = caches.get(dir);
        if (simpleCache == null) {
            simpleCache = new SimpleCache(dir, lruEvictor);
            caches.put(dir, simpleCache);
        }
        // Cached data is read through a FileDataSource and misses go to HTTP, written into the
        // cache in fragments of up to 20 MiB. FLAG_BLOCK_ON_CACHE makes a read wait for a locked
        // cache region instead of bypassing the cache.
        return new CacheDataSource(simpleCache, dataSource, new FileDataSource(),
                new CacheDataSink(simpleCache, 20 * 1024 * 1024L), CacheDataSource.FLAG_BLOCK_ON_CACHE, null);
    }
}
