/*
 * Updates the soundtrack row of FilmCreatorActivity while MusicDownloader fetches a remote track.
 * At start it blocks creating and the soundtrack controls and shows 0%. Progress is shown as a
 * percent of the track size. On success it swaps the track URL for the local file, prepares the
 * player and re-enables the controls. On failure it goes through the activity's soundtrack
 * removal. It writes the activity's package-private fields directly.
 */
package com.velralio.filmcreator.activities;

import android.view.View;

import com.velralio.R;
import com.velralio.app.utils.UiHelper;
import com.velralio.media.data.download.DownloadCallback;

final class SoundtrackDownloadCallback implements DownloadCallback {

    final FilmCreatorActivity activity;

    SoundtrackDownloadCallback(FilmCreatorActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onDownloadStart() {
        // Keeps create disabled even if the clip downloads finish first, since create is enabled
        // only when both flags are true.
        activity.soundtrackReady = false;
        activity.setCreateEnabled(false);
        activity.mBtnTrimSoundtrackEnabled.setVisibility(View.INVISIBLE);
        activity.mMusicEditDisabled.setVisibility(View.GONE);
        activity.mDownloadPercentTxt.setVisibility(View.VISIBLE);
        activity.mDownloadPercentTxt.setText("0%");

        activity.mBtnAddSoundtrack.setEnabled(false);
        activity.mLayoutAddSoundTrack.setEnabled(false);
        activity.mBtnTrimSoundtrackEnabled.setEnabled(false);
        activity.mSoundTrackDetailsLayout.setEnabled(false);
    }

    @Override
    public void onDownloadProgress(long downloaded) {
        // Percent of the track size; for example, 2500000 of 10000000 bytes shows "25%".
        activity.mDownloadPercentTxt.setText(
                (int)((double)downloaded / (double)activity.soundtrack.getSize() * 100) + "%");
    }

    @Override
    public void onDownloadComplete(String fileName) {
        // A null fileName means the file failed, so it takes the same path as a download error.
        if (fileName == null) {
            onDownloadError();
            return;
        }
        activity.soundtrackReady = true;
        if (activity.clipsReady)
            activity.setCreateEnabled(true);

        if (fileName != null) {
            activity.mBtnTrimSoundtrackEnabled.setVisibility(View.VISIBLE);
            activity.mMusicTrackVolumeImage.setImageResource(R.drawable.ic_sound_on_blue);
            activity.mMusicTrackVolumeImage.setEnabled(true);
            activity.mMusicTrackVolumeImage.setClickable(true);
            activity.mDownloadPercentTxt.setVisibility(View.GONE);

            // An id of 0 makes the track count as local, since onActivityResult downloads only
            // tracks whose id is positive; the URL now names the downloaded file.
            activity.soundtrack.setId((long)0);
            activity.soundtrack.setUrl(fileName);
            activity.prepareSoundtrack(activity.soundtrack.getUrl());
            activity.replay();
        }

        activity.mBtnAddSoundtrack.setEnabled(true);
        activity.mLayoutAddSoundTrack.setEnabled(true);
        activity.mBtnTrimSoundtrackEnabled.setEnabled(true);
        activity.mSoundTrackDetailsLayout.setEnabled(true);
    }

    @Override
    public void onDownloadError() {
        // This shows the removal confirmation; the soundtrack is cleared only if the user
        // confirms. The row's controls are restored either way.
        activity.removeSoundtrack();
        activity.mBtnTrimSoundtrackEnabled.setVisibility(View.VISIBLE);
        activity.mDownloadPercentTxt.setVisibility(View.GONE);

        UiHelper.showSnackbar(
                activity.mSoundtrackTextContainer, activity.getString(R.string.error_no_connection));

        activity.mBtnAddSoundtrack.setEnabled(true);
        activity.mLayoutAddSoundTrack.setEnabled(true);
        activity.mBtnTrimSoundtrackEnabled.setEnabled(true);
        activity.mSoundTrackDetailsLayout.setEnabled(true);
    }
}
