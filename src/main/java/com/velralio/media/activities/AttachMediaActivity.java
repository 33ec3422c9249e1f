/*
 * Hosts one of four picker or trimmer screens, chosen by the int "type" extra, and hands the
 * user's choice back to the caller as a result Intent. The fragments report back through the
 * MediaPlayerListener callbacks, which store the selected clips, music, trim positions and volumes
 * in fields. Tapping the attach menu item packs those fields into the result according to the
 * mode. In music mode a category pick pushes a music list on top of the category list, and back
 * navigation pops it again.
 */
package com.velralio.media.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.utils.UiHelper;
import com.velralio.media.data.models.Music;
import com.velralio.media.data.models.MusicCategory;
import com.velralio.media.fragments.ChooseClipsFragment;
import com.velralio.media.fragments.ChooseMusicsFragment;
import com.velralio.media.fragments.MusicCategoriesFragment;
import com.velralio.media.fragments.TrimSoundTrackFragment;
import com.velralio.media.fragments.TrimSoundTrackFragmentClip;
import com.velralio.media.listeners.MediaPlayerListener;
import com.velralio.movies.data.models.Clip;

import java.util.ArrayList;

public class AttachMediaActivity extends ToolbarActivity implements MediaPlayerListener {

    // 1: clips, 2: music, 3: music trimmer, 4: music trimmer for a clip
    private int mediaType = -1;
    /**
     * Both stay -1 until onPositionChanged or onMusicTrimChanged runs, and modes 3 and 4 return
     * them as they are, so a trimmer the user never moved yields -1 for start and end.
     */
    private long startTime = -1;
    private long endTime = -1;
    private MusicCategory musicCategory;
    private String label = "";

    /**
     * These are static, so their values outlive the activity instance; onCreate clears music only
     * when there is no saved state, which keeps a selection across recreation.
     */
    private static boolean clipHasSound;
    private static Music music;
    private double audioVolume, videoVolume;

    private Toolbar.OnMenuItemClickListener menuItemClickListener = this::onAttachMenuItemClick;
    private ArrayList<Clip> clips;

    /**
     * Builds the result for the current mode. A failed check shows a toast and leaves the activity
     * open. The method returns false on every path, so the click is never reported as consumed.
     */
    private boolean onAttachMenuItemClick(MenuItem item) {
        if (item.getItemId() == R.id.menu_attach_media) {
            Intent intent = new Intent();
            if (mediaType == 1) {
                if (clips.size() == 0) {
                    UiHelper.showToast(this, getString(R.string.you_need_to_choose_clips));
                    return false;
                }
                intent.putExtra("clips", clips);
            } else if (mediaType == 2) {
                // While only the category fragment is present, the tap opens the music list for
                // the chosen category instead of returning a result.
                if (getSupportFragmentManager().getFragments().size() == 1) {
                    setupToolbar();
                    return false;
                }
                if (music == null) {
                    UiHelper.showToast(this, "You need to choose a music");
                    return false;
                }
                intent.putExtra("musics", music);
            } else if (mediaType == 3) {
                intent.putExtra("start", startTime);
                intent.putExtra("end", endTime);
            }
            else if (mediaType == 4) {

                intent.putExtra("musics", music);
                intent.putExtra("start", startTime);
                intent.putExtra("end", endTime);
                intent.putExtra("clipHasSound", clipHasSound );
                intent.putExtra("audioVolume", audioVolume);
                intent.putExtra("videoVolume", videoVolume);
            }
            // The mode is echoed back so the caller knows which of the extras above are present.
            intent.putExtra("type", mediaType);
            setResult(RESULT_OK, intent);
            finish();
        }
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attach_media);
        toolbar.inflateMenu(R.menu.menu_attach_media);
        toolbar.setOnMenuItemClickListener(menuItemClickListener);
        // The clip list starts empty on every creation, unlike the static music field.
        clips = new ArrayList<>();
        if (savedInstanceState == null)
            music = null;

        // Any value other than 1 to 4, including a missing extra that reads as -1, finishes the
        // activity at once without setting a result.
        mediaType = getIntent().getIntExtra("type", -1);
        Fragment fragment;

        if (mediaType == 1) {
            fragment = new ChooseClipsFragment();
            fragment.setArguments(getIntent().getExtras());
        } else if (mediaType == 2) {
            // The attach item stays hidden while categories are shown; setupToolbar makes it
            // visible once a music list is pushed.
            toolbar.getMenu().findItem(R.id.menu_attach_media).setVisible(false);
            fragment = new MusicCategoriesFragment();
        } else if (mediaType == 3) {
            fragment = new TrimSoundTrackFragment();
            fragment.setArguments(getIntent().getExtras());
        } else if (mediaType == 4) {
            fragment = new TrimSoundTrackFragmentClip();
            fragment.setArguments(getIntent().getExtras());
        } else {
            fragment = null;
            finish();
            return;
        }
        showFragment(fragment);

    }

    /**
     * Fragments are added, not replaced, and each one goes on the back stack, so onBackPressed can
     * use the stack count to tell the first screen from a pushed one.
     */
    private void showFragment(Fragment fragment) {
        getSupportFragmentManager().beginTransaction()
                .add(R.id.fl_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public final void onCategorySelected(MusicCategory musicCategory) {
        this.musicCategory = musicCategory;
        setupToolbar();
    }

    @Override
    public final void onMusicPreviewToggled(Music music, boolean finished) {
        AttachMediaActivity.music = music;

        // A finished preview returns type 2 with that music immediately, without waiting for the
        // attach item.
        if (finished) {
            Intent intent = new Intent();
            intent.putExtra("type", 2);
            intent.putExtra("musics", AttachMediaActivity.music);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public final void onPositionChanged(long start, long end) {
        this.startTime = start;
        this.endTime = end;
    }

    @Override
    public final void onMusicTrimChanged(Music music, long start, long end, boolean clipHasAudio, double audioVolume, double videoVolume) {
        this.startTime = start;
        this.endTime = end;
        AttachMediaActivity.music = music;
        clipHasSound = clipHasAudio;
        this.audioVolume = audioVolume;
        this.videoVolume = videoVolume;
    }

    @Override
    public final void onClipSelected(Clip clip) {
        // Tapping toggles the clip: selecting the same clip twice removes it again. Matching uses
        // Clip equality.
        if (clips.contains(clip))
            clips.remove(clip);
        else
            clips.add(clip);
    }

    @Override
    public void onBackPressed() {
        // A count of 1 means only the first fragment is left, so the activity finishes rather than
        // popping into an empty container. A deeper stack pops back to the category list, which is
        // why the title is reset and the attach item hidden.
        if (getSupportFragmentManager().getBackStackEntryCount() == 1)
            finish();
        else if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
            setTitle(getString(R.string.title_choose_category));
            toolbar.getMenu().findItem(R.id.menu_attach_media).setVisible(false);
        } else super.onBackPressed();
    }

    /**
     * Pushes the music list only after a category has been selected. For example, after
     * onCategorySelected the attach item becomes visible, and a ChooseMusicsFragment receives the
     * category under "musicCategory".
     */
    private void setupToolbar() {
        if (musicCategory != null) {
            toolbar.getMenu().findItem(R.id.menu_attach_media).setVisible(true);
            Bundle bundle = new Bundle();
            bundle.putParcelable("musicCategory", musicCategory);
            Fragment fragment = new ChooseMusicsFragment();
            fragment.setArguments(bundle);
            showFragment(fragment);
        } else
            UiHelper.showToast(this, "You need to choose a music category");
    }
}
