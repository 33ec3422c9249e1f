package com.velralio.media.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.ui.RecyclerItemTouchListener;
import com.velralio.app.utils.AppUtils;
import com.velralio.media.data.models.Music;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows a selectable list of music tracks. Each row has a title, duration and check mark, plus a
 * play row with button, spinner and seek bar when selected. A full bind draws a row from the
 * track's selected flag. A bind with a payload changes only the playback widgets, so callers drive
 * loading, playing, paused and seek progress by notifying an item with an Integer code or an int
 * array. Row taps reach the item click listener with the adapter position, and every row's seek
 * bar shares the one listener passed in.
 */
public final class MusicAdapter extends RecyclerView.Adapter {

    private final RecyclerItemTouchListener.OnItemClickListener itemClickListener;
    private final SeekBar.OnSeekBarChangeListener seekBarListener;
    /**
     * Public and changed directly by callers, so they must notify the adapter after editing it.
     */
    public final List<Music> musics;

    public MusicAdapter(SeekBar.OnSeekBarChangeListener onSeekBarChangeListener,
                        RecyclerItemTouchListener.OnItemClickListener itemClickListener) {
        musics = new ArrayList<>();
        this.seekBarListener = onSeekBarChangeListener;
        this.itemClickListener = itemClickListener;
    }

    /**
     * Created from the first parent's context and reused for later rows.
     */
    private LayoutInflater inflater;

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext();

        if (inflater == null)
            inflater = LayoutInflater.from(context);

        View view = inflater.inflate(R.layout.item_choose_music, parent, false);
        return new MusicViewHolder(view, itemClickListener, seekBarListener);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // A full bind passes no payload, so bindMusicItem redraws the row from the track's
        // selected state.
        bindMusicItem((MusicViewHolder) holder, position, null);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position, List payloads) {
        bindMusicItem((MusicViewHolder) holder, position, payloads);
    }

    @Override
    public long getItemId(int position) {
        return musics.get(position).getId();
    }

    @Override
    public int getItemCount() {
        return musics.size();
    }

    private void bindMusicItem(MusicViewHolder viewHolder, int position,
                               List payloads) {

        Music music = musics.get(position);
        viewHolder.durationView.setText(AppUtils.formatTime(music.getDuration()));
        viewHolder.titleView.setText(music.getName());
        // The row position is stored on the check box so a handler can tell which row it belongs
        // to.
        viewHolder.checkBox.setTag(position);

        // Only the first payload is read; any further payloads queued for the same row are
        // ignored.
        if (payloads != null && !payloads.isEmpty()) {
            Object tag = payloads.get(0);

            if (tag instanceof Integer) {
                switch ((Integer) tag) {
                    // Code 0 is the loading state: the spinner replaces the play button, and a
                    // selected track also gets its play row, highlighted background and check
                    // mark.
                    case 0:
                        if (music.isSelected()) {
                            viewHolder.playRow.setVisibility(View.VISIBLE);
                            viewHolder.musicLayout.setBackgroundColor(
                                    viewHolder.itemView.getContext().getResources().getColor(R.color.transparent_app_color));
                            viewHolder.checkBox.setImageResource(R.drawable.ic_check);
                        }

                        viewHolder.progressBar.setVisibility(View.VISIBLE);
                        viewHolder.playButton.setVisibility(View.INVISIBLE);
                        break;
                    // Code 1 means playing: the spinner is hidden and the button shows the pause
                    // icon. Code 2 only swaps in the play icon.
                    case 1:
                        viewHolder.progressBar.setVisibility(View.GONE);
                        viewHolder.playButton.setVisibility(View.VISIBLE);
                        viewHolder.playButton.setImageResource(R.drawable.ic_pause_blue);
                        break;
                    case 2:
                        viewHolder.playButton.setImageResource(R.drawable.ic_play_blue);
                        break;
                }

            } else if (tag instanceof int[]) {
                // Element 0 is the seek bar's maximum and element 1 its progress, e.g. {180, 45}
                // puts the thumb a quarter of the way along; an array shorter than two throws.
                int[] data = (int[]) tag;
                viewHolder.seekBar.setMax(data[0]);
                viewHolder.seekBar.setProgress(data[1]);
            }
        } else {
            // Seek progress resets to 0 in both branches, so a full rebind of a playing row shows
            // position 0 until the next int[] payload.
            if (music.isSelected()) {
                viewHolder.playRow.setVisibility(View.VISIBLE);
                viewHolder.playButton.setVisibility(View.VISIBLE);
                viewHolder.musicLayout.setBackgroundColor(
                        viewHolder.itemView.getContext().getResources().getColor(R.color.transparent_app_color));
                viewHolder.checkBox.setImageResource(R.drawable.ic_check);
                viewHolder.seekBar.setProgress(0);
            } else {
                viewHolder.playRow.setVisibility(View.GONE);
                viewHolder.progressBar.setVisibility(View.GONE);
                viewHolder.playButton.setVisibility(View.GONE);
                viewHolder.musicLayout.setBackgroundColor(Color.TRANSPARENT);
                viewHolder.checkBox.setImageResource(R.drawable.ic_checkbox);
                viewHolder.seekBar.setProgress(0);
            }
        }
    }

    /**
     * Views are looked up once per holder so each bind reuses them.
     */
    static final class MusicViewHolder extends RecyclerView.ViewHolder {

        RelativeLayout playRow;
        TextView durationView, titleView;
        ImageView playButton, checkBox;
        LinearLayout musicLayout;
        SeekBar seekBar;
        ProgressBar progressBar;

        MusicViewHolder(View itemView, RecyclerItemTouchListener.OnItemClickListener itemClickListener,
                        SeekBar.OnSeekBarChangeListener listener) {
            super(itemView);
            durationView = (TextView) itemView.findViewById(R.id.txt_music_duration);
            titleView = (TextView) itemView.findViewById(R.id.txt_music_title);
            checkBox = (ImageView) itemView.findViewById(R.id.cb_list_view_item_music);
            playButton = (ImageView) itemView.findViewById(R.id.imgPlay);
            seekBar = (SeekBar) itemView.findViewById(R.id.sbMusic);
            musicLayout = (LinearLayout) itemView.findViewById(R.id.musicLayout);
            playRow = (RelativeLayout) itemView.findViewById(R.id.music_play_row);
            progressBar = (ProgressBar) itemView.findViewById(R.id.pbMusic);

            seekBar.setOnSeekBarChangeListener(listener);
            itemView.setOnClickListener(view -> onItemClick(itemClickListener, view));
            itemView.setOnLongClickListener(view -> onItemLongClick(itemClickListener, view));
        }

        /**
         * getAdapterPosition returns NO_POSITION (-1) if the row is tapped while its position is
         * pending; that value is passed on unchanged.
         */
        private void onItemClick(RecyclerItemTouchListener.OnItemClickListener listener, View view) {
            listener.onItemClick(getAdapterPosition());
        }

        private boolean onItemLongClick(RecyclerItemTouchListener.OnItemClickListener listener, View view) {
            // The position is read, but long clicks are not consumed
            getAdapterPosition();
            return false;
        }
    }
}
