/*
 * Feeds contest films to a RecyclerView as one header row, one row per film and a trailing
 * progress footer. Positions are offset by one for the header and the count adds two rows, so
 * getItemViewType, getFilm, getItemCount and addFilms must agree on that layout. The leaderboard
 * flag, fixed at construction, switches the header artwork, hides prizes and rules, and shows
 * winner badges. Taps are passed to listeners supplied by the caller.
 */
package com.velralio.contest.adapters;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.MediaUrls;
import com.velralio.app.widgets.BindingViewHolder;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.contest.data.models.CompetitionFilm;

import java.util.ArrayList;
import java.util.List;

public final class ContestAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Read only while binding the footer, so changing it shows or hides the progress bar only
     * after the footer row is rebound through a notify call.
     */
    public boolean loading;

    private boolean leaderboard;
    private List<CompetitionFilm> films;

    /**
     * The same listener objects are attached to every header or film row. They receive the tapped
     * view, not an adapter position.
     */
    private View.OnClickListener headerClickListener;
    private View.OnClickListener itemClickListener;
    private View.OnTouchListener touchListener;

    public ContestAdapter(boolean leaderboard, View.OnClickListener headerClickListener,
                          View.OnClickListener itemClickListener, View.OnTouchListener touchListener) {

        this.films = new ArrayList<>();
        this.headerClickListener = headerClickListener;
        this.itemClickListener = itemClickListener;
        this.touchListener = touchListener;
        this.leaderboard = leaderboard;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The view types match getItemViewType. Any other type yields null, which getItemViewType
        // here never produces.
        if (viewType == 0) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View rootView = inflater.inflate(R.layout.contest_header, parent, false);
            return new HeaderViewHolder(rootView);
        } else if (viewType == 2) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View rootView = inflater.inflate(R.layout.contest_footer, parent, false);
            return new FooterViewHolder(rootView);
        } else if (viewType == 1) {
            final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            final View rootView = inflater.inflate(R.layout.fragment_contest_row, parent, false);
            return new ItemViewHolder(rootView);
        } else {
            return null;
        }
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (holder instanceof HeaderViewHolder) {
            final HeaderViewHolder vh = (HeaderViewHolder) holder;
            // In leaderboard mode the header swaps its cover and hides the prize and rules texts,
            // though their click listener is still set.
            vh.mCover.setImageResource(leaderboard ? R.drawable.bg_leaderboard : R.drawable.bg_mobile_short_film);
            vh.mPrizes.setVisibility(leaderboard ? View.GONE : View.VISIBLE);
            vh.mRules.setVisibility(leaderboard ? View.GONE : View.VISIBLE);
            vh.mPrizes.setOnClickListener(headerClickListener);
            vh.mRules.setOnClickListener(headerClickListener);
        } else if (holder instanceof FooterViewHolder) {
            final FooterViewHolder v = (FooterViewHolder) holder;
            v.mProgress.setVisibility(loading ? View.VISIBLE : View.GONE);
        } else if (holder instanceof ItemViewHolder) {
            final CompetitionFilm film = getFilm(position);
            final ItemViewHolder v = (ItemViewHolder) holder;
            final Context context = v.itemView.getContext();
            v.mFilmName.setText(film.getName());
            v.mUserName.setText(film.getUsername());
            v.mCategory.setText(film.getCategory());
            v.mViewsCount.setText(String.format(context.getString(R.string.text_views), film.getViews()));
            v.mVotesCount.setText(String.format(context.getString(R.string.text_votes), film.getVotes()));
            // A missing or non-positive thumbnail id clears the image, so a recycled row does not
            // keep the previous film's cover.
            if (film.getThumbnail() != null && film.getThumbnail() > 0) {
                ImageUtils.loadRoundedImage(MediaUrls.thumbUrl(film.getThumbnail()), v.mCover, 0);
            } else {
                v.mCover.setImageDrawable(null);
            }
            // A null avatar id is replaced by -1 before the call, since the conditional unboxes
            // only a non-null value.
            ImageUtils.loadAvatar(MediaUrls.fileUrl(film.getAvatar() == null ? -1 : film.getAvatar()), v.mAvatar);
            // Users already followed get the added icon and a disabled button. The button is
            // hidden altogether on the current user's own films.
            v.mAddContact.setImageResource(film.isFollowingUser() ? R.drawable.ic_user_added : R.drawable.ic_add_user);
            v.mAddContact.setEnabled(!film.isFollowingUser());
            v.mAddContact.setVisibility(UserPreferences.getInstance().getUserId() == film.getUserId() ? View.GONE : View.VISIBLE);
            v.mSmallVote.setImageResource(film.getVoted() ? R.drawable.ic_votes : R.drawable.ic_votes_white);
            v.mWinner.setVisibility(leaderboard ? View.VISIBLE : View.GONE);
            // Badges are looked up by drawable name at run time. On the leaderboard, positions 1
            // to 5 use winner_1 to winner_5, since position 0 is the header. Later rows get a
            // transparent color.
            final int resource = leaderboard && position <= 5
                    ? context.getResources().getIdentifier("winner_" + position, "drawable", context.getPackageName())
                    : R.color.transparent_100;
            v.mWinner.setImageResource(resource);

            v.mSmallVote.setOnClickListener(itemClickListener);
            v.mAvatar.setOnClickListener(itemClickListener);
            v.mReport.setOnClickListener(itemClickListener);
            v.mAddContact.setOnClickListener(itemClickListener);
            v.mCover.setOnTouchListener(touchListener);
        }
    }


    @Override
    public final int getItemCount() {
        // With three films the count is five: header at 0, films at 1 to 3 and footer at 4.
        return films.size() + 2;
    }

    // Adapter position 0 is the header, so films start at position 1.
    public final CompetitionFilm getFilm(int position) {
        // Position 1 reads index 0. Passing the header or footer position falls outside the list
        // and throws.
        return films.get(position - 1);
    }

    public final void addFilms(List<CompetitionFilm> films) {
        // With three films shown and two added, the list grows to five and the insert starts at 5
        // - 2 + 1 = 4. The new films take positions 4 and 5, and the footer moves to 6.
        this.films.addAll(films);
        // The new rows follow the header and the films already shown.
        notifyItemRangeInserted(this.films.size() - films.size() + 1, films.size());
    }

    public final void clearFilms() {
        this.films.clear();
        // A full refresh is used because every film row disappears at once. Header and footer
        // stay, so the count drops to two.
        notifyDataSetChanged();
    }

    // 0 = header, 2 = footer (after the last film), 1 = film row.
    @Override
    public final int getItemViewType(int position) {
        if (position == 0) {
            return 0;
        } else if (position == films.size() + 1) {
            return 2;
        } else {
            return 1;
        }
    }

    static class FooterViewHolder extends BindingViewHolder {

        @BindView(R.id.pbContestProgress) ProgressBar mProgress;

        FooterViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class HeaderViewHolder extends BindingViewHolder {

        @BindView(R.id.imgContestHeaderCover) ImageView mCover;
        @BindView(R.id.txtContestPrizes) TextView mPrizes;
        @BindView(R.id.txtContestRules) TextView mRules;

        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class ItemViewHolder extends BindingViewHolder {
        @BindView(R.id.imgThumb) ImageView mCover;
        @BindView(R.id.imgAvatar) ImageView mAvatar;
        @BindView(R.id.txtFilmName) TextView mFilmName;
        @BindView(R.id.txtUserName) TextView mUserName;
        @BindView(R.id.txtCategory) TextView mCategory;
        @BindView(R.id.txtViewsCount) TextView mViewsCount;
        @BindView(R.id.txtVotesCount) TextView mVotesCount;
        @BindView(R.id.imgVoteSmall) ImageView mSmallVote;
        @BindView(R.id.addContact) ImageView mAddContact;
        @BindView(R.id.imgReport) ImageView mReport;
        @BindView(R.id.imgVoteBig) ImageView mBigVote;
        @BindView(R.id.imgWinner) ImageView mWinner;

        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Lets code outside the adapter reach a film row's big vote image. Header and footer holders,
     * which have none, give null.
     */
    public static ImageView getBigVote(RecyclerView.ViewHolder holder) {
        if (holder instanceof ItemViewHolder) {
            return ((ItemViewHolder) holder).mBigVote;
        } else {
            return null;
        }
    }
}
