/*
 * Callbacks for media player events: playback position and duration, a music trim with start, end,
 * volumes and processing flag, preview play state, and a selected category or clip.
 */
package com.velralio.media.listeners;

import com.velralio.media.data.models.Music;
import com.velralio.media.data.models.MusicCategory;
import com.velralio.movies.data.models.Clip;

public interface MediaPlayerListener {

    void onPositionChanged(long position, long duration);
    void onMusicTrimChanged(Music music, long start, long end, boolean isNeedProcessing, double audioVolume, double videoVolume);
    void onMusicPreviewToggled(Music music, boolean isPlaying);
    void onCategorySelected(MusicCategory musicCategory);
    void onClipSelected(Clip clip);
}
