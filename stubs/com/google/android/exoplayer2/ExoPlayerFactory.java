// Stand-in for com.google.android.exoplayer2.ExoPlayerFactory (ExoPlayer 2.8-era class; the served
// ExoPlayer 2.14.2 no longer has it): builds the player with 2.14.2's SimpleExoPlayer.Builder.
// Written from the app's caller (media.playback.PlayerHelper).
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer.Builder(context).setTrackSelector(trackSelector).build();
    }
}
