/*
 * RecyclerView adapter for Film rows from fragment_films_row: each row shows name, user, formatted
 * duration, a rounded thumbnail and an action icon chosen by the film's access type. Binding first
 * defers to SelectableAdapter, then sends menu, action icon and row clicks to one shared listener.
 * The films list is public and starts empty, and there is no setter, so callers fill or replace it
 * and notify the adapter themselves.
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
import com.velralio.movies.data.models.Film;

import java.util.ArrayList;
import java.util.List;

public final class FilmsAdapter extends SelectableAdapter
{
  public List<Film> films;
  private View.OnClickListener clickListener4;

  public FilmsAdapter(final View.OnClickListener clickListener04, final int[] toAttachListeners,
      final View.OnClickListener listener)
  {
    super(toAttachListeners, listener);

    films = new ArrayList<>();

    clickListener4 = clickListener04;
  }

  @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position)
  {
    super.onBindViewHolder(holder, position);

    final FilmViewHolder filmViewHolder = (FilmViewHolder) holder;
    final Film film = films.get(position);

    filmViewHolder.mFilmName.setText(film.getName());
    filmViewHolder.mUserName.setText(film.getUsername());
    filmViewHolder.mDuration.setText(AppUtils.formatDuration(film.getDuration()));

    // The corner radius is read as a pixel dimension and truncated to int.
    ImageUtils.loadVideoThumb(film.getThumbPath(), filmViewHolder.mThumb, (int) filmViewHolder.mThumb
        .getContext()
        .getResources()
        .getDimension(R.dimen.films_media_round_corner_size));

    // getAccessType must not return null, because equals is called on it. AUTHOR, COAUTHOR and
    // SHARED each get their own icon, so a SHARED film shows ic_play_clips, and any other value
    // falls through to ic_forbidden.
    if (film.getAccessType().equals(Film.AccessTypes.AUTHOR.value())) filmViewHolder.mSend
        .setImageResource(R.drawable.ic_send_to_contest);
    else if (film.getAccessType().equals(Film.AccessTypes.COAUTHOR.value())) filmViewHolder.mSend
        .setImageResource(R.drawable.ic_co_author);
    else if (film.getAccessType().equals(Film.AccessTypes.SHARED.value())) filmViewHolder.mSend
        .setImageResource(R.drawable.ic_play_clips);
    else filmViewHolder.mSend.setImageResource(R.drawable.ic_forbidden);

    // A non-author film at the selected position resets pendingHidePosition to 0, the same rule
    // ClipsAdapter applies to auto-delete clips.
    if (!film.getAccessType().equals(Film.AccessTypes.AUTHOR.value()) && position == selectedPosition)
    {
      pendingHidePosition = 0;
    }

    filmViewHolder.mMenu.setOnClickListener(clickListener4);
    filmViewHolder.mSend.setOnClickListener(clickListener4);
    filmViewHolder.itemView.setOnClickListener(clickListener4);
  }

  @Override public int getItemCount()
  {
    return films.size();
  }

  /**
   * Throws IndexOutOfBoundsException for a position outside 0 to size minus 1.
   */
  public Film getFilm(final int position)
  {
    return films.get(position);
  }

  @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
  {
    final View v = LayoutInflater.from(parent.getContext())
        .inflate(R.layout.fragment_films_row, parent, false);
    return new FilmViewHolder(v);
  }

  static class FilmViewHolder extends BindingViewHolder
  {
    @BindView(R.id.txtFilmName) TextView mFilmName;
    @BindView(R.id.txtUserName) TextView mUserName;
    @BindView(R.id.txtDuration) TextView mDuration;
    @BindView(R.id.imgMenu) ImageView mMenu;
    @BindView(R.id.imgThumbnail) ImageView mThumb;
    @BindView(R.id.imgSendToContest) ImageView mSend;

    FilmViewHolder(View v)
    {
      super(v);
    }
  }
}
