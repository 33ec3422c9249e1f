/*
 * Supplies the collapsible section for the user's own clips. Its header shows the title, the clip
 * count and the user's avatar, and its rows show each clip's rounded thumbnail with a formatted
 * duration. The clips list and the expanded flag are public and set from outside. While collapsed
 * the section reports no rows, so the caller has to set expanded and refresh the list to show
 * them. All header views share one listener and all rows another, and these rows are selectable.
 */
package com.velralio.movies.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;

import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.MediaUrls;
import com.velralio.app.widgets.BindingViewHolder;
import com.velralio.app.widgets.HeaderItemSection;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.movies.data.models.Clip;

import java.util.Collections;
import java.util.List;

public final class MyFilmsSection extends HeaderItemSection {

    private View.OnClickListener headerClickListener;
    private View.OnClickListener itemClickListener;
    private int titleResId = R.string.title_my_film;
    /**
     * Immutable empty default: assign a new list rather than adding to this one. Until then the
     * header count shows 0.
     */
    public List<Clip> clips = Collections.emptyList();
    public boolean expanded;

    public MyFilmsSection(View.OnClickListener headerClickListener, View.OnClickListener itemClickListener) {
        super(R.layout.fragment_follow_myfilm_section, R.layout.fragment_follow_myfilm_row);
        this.headerClickListener = headerClickListener;
        this.itemClickListener = itemClickListener;
    }

    @Override
    public RecyclerView.ViewHolder getItemViewHolder(View view) {
        return new ItemViewHolder(view);
    }

    @Override
    public RecyclerView.ViewHolder getHeaderViewHolder(View view) {
        return new HeaderViewHolder(view);
    }

    @Override
    public void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
        // getDimension returns pixels as a float, and the cast truncates it; for example 7.5 px
        // becomes a corner size of 7.
        int roundCornerSize = (int) itemViewHolder.thumb.getContext().getResources().getDimension(R.dimen.films_media_round_corner_size);
        ImageUtils.loadRoundedImage(clips.get(position).getMediaThumb(), itemViewHolder.thumb, roundCornerSize);
        itemViewHolder.duration.setText(AppUtils.formatDuration(clips.get(position).getDuration().intValue()));
        // The bare position is the row's tag; getClip maps it back to the clip.
        itemViewHolder.itemView.setTag(position);
        itemViewHolder.itemView.setOnClickListener(itemClickListener);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        headerViewHolder.title.setText(titleResId);
        // The count uses the full list size even while collapsed, so the header still tells how
        // many clips are hidden.
        headerViewHolder.count.setText(String.valueOf(clips.size()));
        // The avatar is loaded only for a positive avatar id; otherwise the view keeps whatever
        // image it currently has.
        if (UserPreferences.getInstance().getAvatarId() > 0) {
            ImageUtils.loadAvatar(MediaUrls.fileUrl(UserPreferences.getInstance().getAvatarId()), headerViewHolder.avatar);
        }
        headerViewHolder.avatar.setOnClickListener(headerClickListener);
        // The avatar, the expand area and the whole header all report to the same header listener,
        // so any of them acts as the header tap.
        headerViewHolder.expand.setOnClickListener(headerClickListener);
        headerViewHolder.itemView.setOnClickListener(headerClickListener);
    }

    @Override
    public int getContentItemsTotal() {
        // The clips are only shown while the section is expanded
        return expanded ? clips.size() : 0;
    }

    /**
     * Indexes the full list regardless of expanded, so the index is the position within the
     * section, as stored in the row tag.
     */
    public Clip getClip(int index) {
        return clips.get(index);
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    static class HeaderViewHolder extends BindingViewHolder {

        @BindView(R.id.title)
        TextView title;

        @BindView(R.id.count)
        TextView count;

        @BindView(R.id.myfilmAvatar)
        ImageView avatar;

        @BindView(R.id.rlExpand)
        RelativeLayout expand;

        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class ItemViewHolder extends BindingViewHolder {

        @BindView(R.id.myfilmThumb)
        ImageView thumb;

        @BindView(R.id.duration)
        TextView duration;

        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
