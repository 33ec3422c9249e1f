/*
 * Shows a list of ProfileInfo entries in a RecyclerView, one row per entry with an icon resource
 * and a text line. The constructor keeps the given list object, so its size sets the item count
 * and each bind reads the entry at that row's position.
 */
package com.velralio.profile.adapters;

import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.velralio.R;
import com.velralio.profile.data.models.ProfileInfo;

import java.util.List;

public final class ProfileInfoAdapter extends RecyclerView.Adapter<ProfileInfoAdapter.ItemsViewHolder> {


    private List<ProfileInfo> profiles;

    public ProfileInfoAdapter(List<ProfileInfo> profiles) {
        this.profiles = profiles;
    }

    @Override
    public int getItemCount() {
        return profiles.size();
    }

    @NonNull
    @Override
    public ItemsViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int i) {
        // Passing false for attachToRoot lets the parent supply layout params while leaving
        // attachment of the row to the RecyclerView.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.fragment_profile_info_row, viewGroup, false);
        return new ItemsViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemsViewHolder holder, int position) {
        (holder).icon.setImageResource(profiles.get(position).getIconId());
        (holder).text.setText(profiles.get(position).getInfo());
    }

    static class ItemsViewHolder extends RecyclerView.ViewHolder {

        @BindView(R.id.img_profile_info)
        ImageView icon;

        @BindView(R.id.txt_profile_info)
        TextView text;

        ItemsViewHolder(View itemView) {
            super(itemView);
            // ButterKnife.bind fills icon and text through the matching binding class before
            // onBindViewHolder reads them.
            ButterKnife.bind(this, itemView);
        }

    }
}
