/*
 * Feeds tag strings to an AdapterView and narrows them by case-insensitive substring match. The
 * filter scans the full original list each time and, on publish, swaps in a new filtered list and
 * notifies the view, so getCount, getItem and getView read only the current filtered list. Each
 * row's add button passes that row's shown label to the HobbyTagHelper's addTag with false.
 */
package com.velralio.profile.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.profile.helpers.HobbyTagHelper;

import java.util.ArrayList;
import java.util.List;

public final class SearchTagAdapter extends BaseAdapter implements Filterable {
    /**
     * Starts as the same list object as originalItems, so both hold the same entries until the
     * first filter result replaces this reference.
     */
    public List<String> filteredItems = null;
    private List<String> originalItems = null;
    private LayoutInflater inflater;
    private TagFilter filter = new TagFilter();

    private final HobbyTagHelper listener;

    public SearchTagAdapter(Context context, List<String> originalItems,
                            HobbyTagHelper listener) {
        this.listener = listener;
        this.filteredItems = originalItems;
        this.originalItems = originalItems;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return filteredItems.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final SearchTagHolder holder;
        // Rows are recycled: a new row is inflated only when convertView is null, and its holder
        // is stored as the view's tag so later binds skip the findViewById lookups.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.search_tag_item, parent, false);
            holder = new SearchTagHolder();
            holder.label = (TextView) convertView.findViewById(R.id.txtItem);
            holder.addButton = (ImageView) convertView.findViewById(R.id.imgAddTag);
            convertView.setTag(holder);
        } else {
            holder = (SearchTagHolder) convertView.getTag();
        }

        holder.label.setText(filteredItems.get(position));
        // The position tag is what the click check below tests for non-null; the listener is set
        // again on every bind.
        holder.addButton.setTag(position);
        holder.addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (view.getTag() != null) {
                    // The label is read when clicked, not when bound, so a recycled row adds
                    // whatever text it currently shows.
                    listener.addTag(holder.label.getText().toString(), false);
                }
            }
        });

        return convertView;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    static final class SearchTagHolder {
        TextView label;
        ImageView addButton;
    }

    final class TagFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            // Both the constraint and each item are lowercased, so a constraint of "Yo" matches
            // both "Yoga" and "yoyo".
            String filterString = constraint.toString().toLowerCase();
            FilterResults results = new FilterResults();
            List<String> localItems = originalItems;
            int count = localItems.size();
            // Sized to the original count, the most the result can ever hold.
            ArrayList<String> filteredItems = new ArrayList<>(count);
            String filterableString;
            for (int i = 0; i < count; ++i) {
                filterableString = localItems.get(i);
                if (filterableString.toLowerCase().contains(filterString)) {
                    filteredItems.add(filterableString);
                }
            }
            results.values = filteredItems;
            results.count = filteredItems.size();

            return results;
        }

        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence contraint,
                                      FilterResults results) {
            // Assigning a fresh list rather than changing the shared one leaves originalItems
            // whole, so a later, shorter constraint can bring back entries.
            filteredItems = (ArrayList<String>) results.values;
            notifyDataSetChanged();
        }
    }
}
