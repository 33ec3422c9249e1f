/*
 * Shows an array of strings as the closed view of a spinner, using the item_spinner_header layout
 * with the text forced to black. Only getView is overridden, so drop-down rows keep ArrayAdapter's
 * own drop-down handling.
 */
package com.velralio.profile.adapters;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.velralio.R;

public final class SpinnerHeaderAdapter extends ArrayAdapter<String> {
    private LayoutInflater inflater;

    public SpinnerHeaderAdapter(Context context, String[] items) {
        super(context, R.layout.item_spinner_header, items);
        inflater = LayoutInflater.from(context);
    }

    @NonNull
    @Override
    public View getView(int position, View itemView, @NonNull ViewGroup parent) {
        final SpinnerHeaderHolder holder;
        // A recycled view keeps its holder in the tag, so only a null view is inflated and looked
        // up.
        if (itemView == null) {
            itemView = inflater.inflate(R.layout.item_spinner_header, parent, false);
            holder = new SpinnerHeaderHolder();
            // The layout must contain a TextView with the platform id text1, or label is null and
            // setText fails.
            holder.label = (TextView) itemView.findViewById(android.R.id.text1);
            itemView.setTag(holder);
        } else {
            holder = (SpinnerHeaderHolder) itemView.getTag();
        }
        holder.label.setText(getItem(position));
        holder.label.setTextColor(Color.BLACK);

        return itemView;
    }

    final class SpinnerHeaderHolder {
        TextView label;
    }
}
