/*
 * Shows a film's clips as rows, each with the clip's duration and thumbnail. Three fields decide
 * what each row shows: selectedPosition picks the row with the limit overlay, editingPosition
 * picks the row with edit controls, and editMode hides the edit buttons. Callers change these
 * fields, and rows pick up the change when they are rebound. One click listener, given at
 * construction, is attached to the thumbnail and three buttons of every row.
 */
package com.velralio.filmcreator.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velralio.R;
import com.velralio.app.utils.AppUtils;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.movies.data.models.Clip;

import java.util.List;

public final class HorizontalClipsAdapter extends RecyclerView.Adapter {
    private List<Clip> clips;
    /**
     * Row index whose limit container is shown; -1 selects no row.
     */
    public int selectedPosition = -1;
    /**
     * Row index whose controls container is shown and whose muted icon is hidden; -1 selects no
     * row.
     */
    private int editingPosition = -1;
    /**
     * When true, every row's edit button is made invisible but keeps its space in the layout.
     */
    public boolean editMode = false;
    private View.OnClickListener clickListener;


    /**
     * Only the old row is refreshed here; the newly chosen row shows its controls the next time it
     * is bound.
     */
    public final void setEditingPosition(final int editingPosition, final int oldPosition) {
        this.editingPosition = editingPosition;
        notifyItemChanged(oldPosition);
    }

    public HorizontalClipsAdapter(final List<Clip> clips, final View.OnClickListener clickListener) {
        this.clips = clips;
        this.clickListener = clickListener;
    }

    @Override
    public final int getItemCount() {
        return clips.size();
    }

    @Override
    public final long getItemId(final int position) {
        // Row ids are the clips' database ids, not list positions.
        return getClip(position).getDbID();
    }

    private Clip getClip(final int position) {
        return clips.get(position);
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
        // Inflated without attaching, because RecyclerView attaches the row itself.
        return new ClipsViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_editor_clip, parent, false));
    }

    @Override
    public final void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        ClipsViewHolder clipsViewHolder = (ClipsViewHolder) holder;
        Clip clip = getClip(position);

        final long duration = clip.getDuration();
        // The duration is narrowed to int before formatting.
        clipsViewHolder.mDuration.setText(AppUtils.formatDuration((int) duration));
        ImageUtils.loadVideoThumb(clip.getMediaThumb(),
                clipsViewHolder.mThumb, (int) clipsViewHolder.mThumb.getContext().getResources().getDimension(R.dimen.films_media_round_corner_size));
        clipsViewHolder.mLimitContainer.setVisibility(selectedPosition == position ? View.VISIBLE : View.GONE);
        clipsViewHolder.mControlsContainer.setVisibility(editingPosition == position ? View.VISIBLE : View.GONE);
        // The muted icon appears only for a muted clip whose row is not being edited; a muted clip
        // at the editing position shows the mute button's selected state instead.
        clipsViewHolder.imgClipSound.setVisibility(clip.isMuted() && editingPosition != position ? View.VISIBLE : View.GONE);
        clipsViewHolder.mMuteUnMuteClip.setSelected(clip.isMuted());
        clipsViewHolder.mEditClip.setVisibility(editMode ? View.INVISIBLE : View.VISIBLE);

        // The same listener is set on all four views; it receives only the clicked view, not the
        // row position.
        clipsViewHolder.mThumb.setOnClickListener(clickListener);
        clipsViewHolder.mEditClip.setOnClickListener(clickListener);
        clipsViewHolder.mRemoveClip.setOnClickListener(clickListener);
        clipsViewHolder.mMuteUnMuteClip.setOnClickListener(clickListener);

    }

    static class ClipsViewHolder extends RecyclerView.ViewHolder {
        @BindView(R.id.txtClipDuration)
        TextView mDuration;
        @BindView(R.id.imgClipThumb)
        ImageView mThumb;
        @BindView(R.id.imgClipSound)
        ImageView imgClipSound;

        @BindView(R.id.btnEditClip)
        ImageButton mEditClip;
        @BindView(R.id.btnRermoveClip)
        ImageButton mRemoveClip;
        @BindView(R.id.btnMuteUnMute)
        ImageButton mMuteUnMuteClip;
        @BindView(R.id.rlControlsContainer)
        RelativeLayout mControlsContainer;
        @BindView(R.id.rlLimitContainer)
        RelativeLayout mLimitContainer;

        ClipsViewHolder(View view) {
            super(view);
            // Fills the annotated fields from the row view.
            ButterKnife.bind(this, view);
        }
    }
}
