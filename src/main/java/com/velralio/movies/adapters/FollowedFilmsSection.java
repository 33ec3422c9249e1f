/*
 * Supplies one header-plus-rows section of a sectioned list of films. The base class gets the
 * header and row layouts, creates holders through the two factory methods and asks this section to
 * fill them. The public films list is replaced from outside, and its size is the row count. Each
 * row is tagged with the section type and its position, so a single click listener shared by all
 * rows can tell which film was tapped. Rows are not selectable.
 */
package com.velralio.movies.adapters;

import android.support.annotation.StringRes;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.velralio.R;
import com.velralio.app.ui.ViewClickListener;
import com.velralio.app.widgets.BindingViewHolder;
import com.velralio.app.widgets.HeaderItemSection;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.movies.data.models.Film;

import java.util.Collections;
import java.util.List;

public final class FollowedFilmsSection extends HeaderItemSection {

    private View.OnClickListener onClickListener;
    private String sectionType;
    public List<Film> films;
    private int titleResId;

    public FollowedFilmsSection(String sectionType, @StringRes int titleResource, ViewClickListener onClickListener) {
        super(R.layout.fragment_follow_section, R.layout.fragment_follow_row);
        this.sectionType = sectionType;
        this.titleResId = titleResource;
        // Immutable empty default that gives zero rows until a real list is assigned; the field
        // must be replaced rather than added to, since this list rejects additions.
        this.films = Collections.emptyList();
        this.onClickListener = onClickListener;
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
        String thumbUrl = films.get(position).getThumbPath();
        // A null or empty thumbnail path falls back to the default avatar drawable. Setting the
        // image in both branches keeps a recycled holder from showing the previous row's picture.
        if (!TextUtils.isEmpty(thumbUrl)) {
            ImageUtils.loadAvatar(thumbUrl, itemViewHolder.contactAvatar);
        } else {
            itemViewHolder.contactAvatar.setImageResource(R.drawable.ic_contacts_avatar_default);
        }
        itemViewHolder.contactName.setText(films.get(position).getName());
        // These tags carry the section type and the index into films for whoever handles the click
        // on the row view.
        itemViewHolder.itemView.setTag(R.id.type, sectionType);
        itemViewHolder.itemView.setTag(R.id.position, position);
        // The avatar gets the same listener but carries no tags itself, so a click through it
        // reaches the handler with the avatar view, not itemView.
        itemViewHolder.contactAvatar.setOnClickListener(onClickListener);
        itemViewHolder.itemView.setOnClickListener(onClickListener);
    }

    @Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder) {
        HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        headerViewHolder.title.setText(titleResId);
    }

    @Override
    public int getContentItemsTotal() {
        return films.size();
    }

    @Override
    public boolean isSelectable() {
        return false;
    }

    static class HeaderViewHolder extends BindingViewHolder {

        @BindView(R.id.section_title)
        TextView title;

        HeaderViewHolder(View itemView) {
            super(itemView);
        }
    }

    static class ItemViewHolder extends BindingViewHolder {

        @BindView(R.id.contactAvatar)
        ImageView contactAvatar;

        @BindView(R.id.contactName)
        TextView contactName;

        ItemViewHolder(View itemView) {
            super(itemView);
        }
    }
}
