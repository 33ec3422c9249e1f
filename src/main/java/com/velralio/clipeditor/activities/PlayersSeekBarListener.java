/*
 * When the user lets go of the clip editor's seek bar, it moves the activity's video player to
 * videoStart plus the bar's progress. It moves the music player to musicStart plus the same
 * progress. Music resumes only while that position is before videoEnd; otherwise it is paused.
 */
package com.velralio.clipeditor.activities;

import android.widget.SeekBar;

import com.velralio.media.playback.PlayerHelper;

final class PlayersSeekBarListener implements SeekBar.OnSeekBarChangeListener {
    PlayersSeekBarListener(ClipEditorActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
    }

    @Override
    public final void onStartTrackingTouch(SeekBar bar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar bar) {
        this.activity.mediaPlayer.seekTo(this.activity.videoStart + bar.getProgress());
        int musicPosition = this.activity.musicStart + bar.getProgress();
        // For example, musicStart 1000 and progress 500 give 1500. Music plays from there only if
        // videoEnd is above 1500.
        if(musicPosition < this.activity.videoEnd) {
            this.activity.player.seekTo(musicPosition);
            PlayerHelper.play(this.activity.player);
        } else {
            PlayerHelper.pause(this.activity.player);
        }

    }

    final ClipEditorActivity activity;
}
