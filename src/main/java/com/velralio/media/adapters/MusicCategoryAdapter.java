/*
 * Lists music category names, one text row per entry in the public categories list, which callers
 * fill and then notify the adapter about.
 */
package com.velralio.media.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.media.data.models.MusicCategory;

import java.util.ArrayList;
import java.util.List;

public final class MusicCategoryAdapter extends RecyclerView.Adapter {

    public List<MusicCategory> categories;

    public MusicCategoryAdapter() {
        categories = new ArrayList<>();
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_choose_music_category, parent, false);
        return new CategoryViewHolder(view);
    }

    /**
     * Sets only the category name on the row, read from the entry at this position.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ((CategoryViewHolder) holder).titleView.setText(categories.get(position).getCategoryName());
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    static final class CategoryViewHolder extends RecyclerView.ViewHolder {

        TextView titleView;

        /**
         * The title view is looked up once when the holder is created and reused on each bind.
         */
        CategoryViewHolder(View itemView) {
            super(itemView);
            titleView = (TextView) itemView.findViewById(R.id.txt_music_category);
        }
    }
}
