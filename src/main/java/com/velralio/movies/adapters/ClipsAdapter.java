/*
 * RecyclerView adapter showing Clip rows with a thumbnail, user name, formatted duration, a
 * selection check and an optional menu icon. Rows are inflated from fragment_clips_row and filled
 * in onBindViewHolder, which first lets SelectableAdapter bind, then routes menu, check and row
 * clicks to one shared listener. The public clips list is replaced whole by setClips, while
 * moveClip reorders it in place without notifying, so the caller must notify.
 */
package com.velralio.movies.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.velralio.R;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.widgets.BindingViewHolder;
import com.velralio.app.widgets.SelectableAdapter;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.movies.data.models.Clip;

import java.util.ArrayList;
import java.util.List;

public final class ClipsAdapter extends SelectableAdapter
{
  public List<Clip> clips;
  private boolean showMenu;
  private View.OnClickListener clickListener3;

  public ClipsAdapter(final View.OnClickListener clickListener)
  {
    // Passing null for both makes showMenu false, so every row hides its menu icon.
    this(clickListener, null, null);
  }

  public ClipsAdapter(final View.OnClickListener clickListener03, final int[] toAttachListeners,
      final View.OnClickListener listener)
  {
    super(toAttachListeners, listener);

    // The menu icon appears only when both the id array and its listener are given.
    showMenu = toAttachListeners != null && listener != null;
    clips = new ArrayList<>();

    clickListener3 = clickListener03;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    super.onBindViewHolder(holder, position);

    final ClipViewHolder clipViewHolder = (ClipViewHolder) holder;
    final Clip clip = clips.get(position);

    clipViewHolder.mUserName.setText(clip.getUsername());

    clipViewHolder.mDuration.setText(AppUtils.formatDuration(clip.getDuration()));

    ImageUtils.loadVideoThumb(clip.getMediaThumb(), clipViewHolder.mThumb, (int) clipViewHolder.mThumb
        .getContext()
        .getResources()
        .getDimension(R.dimen.films_media_round_corner_size));

    clipViewHolder.mMenu.setVisibility(showMenu ? View.VISIBLE : View.GONE);

    clipViewHolder.mCheck.setSelected(clip.isSelected());

    // Auto-delete clips show a forbidden icon in place of the checkbox, though their selected
    // state is still applied.
    clipViewHolder.mCheck.setImageResource(clip.getAutoDelete() ? R.drawable.ic_forbidden : R.drawable
        .new_custom_checkbox);

    // selectedPosition and pendingHidePosition are SelectableAdapter fields. An auto-delete clip
    // at the selected position resets pendingHidePosition to 0.
    if (clip.getAutoDelete() && position == selectedPosition) pendingHidePosition = 0;

    // One listener serves menu, check and row, so only the clicked view it receives tells them
    // apart.
    clipViewHolder.mMenu.setOnClickListener(clickListener3);
    clipViewHolder.mCheck.setOnClickListener(clickListener3);
    clipViewHolder.itemView.setOnClickListener(clickListener3);
  }

  @Override public int getItemCount()
  {
    return clips.size();
  }

  public void setClips(final List<Clip> clips)
  {
    // Keeps the caller's list itself, not a copy, so the caller's later edits show up here.
    this.clips = clips;
    notifyDataSetChanged();
  }

  public Clip getClip(final int position)
  {
    return clips.get(position);
  }

  /**
   * Moves one clip from organizeFrom to organizeTo and shifts those in between by one. A negative
   * target becomes 0, but organizeTo must be below the list size, or get throws. Example with
   * [A,B,C,D,E], from 1 to 3: positions 1 and 2 take C and D, giving [A,C,D,D,E], then B goes to
   * 3, giving [A,C,D,B,E].
   */
  public void moveClip(int organizeFrom, int organizeTo)
  {
    if (organizeTo < 0)
    {
      organizeTo = 0;
    }
    Clip targetClip = clips.get(organizeFrom);
    int step = organizeFrom < organizeTo ? 1 : -1;
    for (int i = organizeFrom; i != organizeTo; i += step)
    {
      // shift each clip in between one step toward the start position
      clips.set(i, clips.get(i + step));
    }
    // set target in target place
    clips.set(organizeTo, targetClip);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    final View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.fragment_clips_row, parent, false);
    return new ClipViewHolder(v);
  }

  /**
   * Fields are package-private so the matching _ViewBinding class in this package can assign them.
   */
  static class ClipViewHolder extends BindingViewHolder
  {
    @BindView(R.id.txtUserName) TextView mUserName;
    @BindView(R.id.txtDuration) TextView mDuration;
    @BindView(R.id.imgMenu) ImageView mMenu;
    @BindView(R.id.imgThumbnail) ImageView mThumb;
    @BindView(R.id.imgClipSelected) ImageView mCheck;

    ClipViewHolder(View v)
    {
      super(v);
    }
  }
}
