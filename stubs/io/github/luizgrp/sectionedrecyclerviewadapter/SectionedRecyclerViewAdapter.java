// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.SectionedRecyclerViewAdapter
// (SectionedRecyclerViewAdapter library, not served by any registry): a RecyclerView adapter over
// tagged sections laid one after another, each with its own header and item view types. Written
// from the app's callers (app.widgets.SelectableSectionedAdapter and its subclasses, FollowFragment,
// AllContactsFragment); not the library's source.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class SectionedRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    // Each section owns two view types: 2 * index for its header, 2 * index + 1 for its rows.
    private static final int TYPES_PER_SECTION = 2;
    private static final int HEADER = 0;
    private static final int ITEM = 1;

    private final Map<String, StatelessSection> sections = new LinkedHashMap<>();
    private final List<StatelessSection> sectionsByType = new ArrayList<>();

    public SectionedRecyclerViewAdapter() {
    }

    /** Adds a section after the existing ones; an existing tag is given the new section. */
    public void addSection(String tag, StatelessSection section) {
        sections.put(tag, section);
        if (!sectionsByType.contains(section)) {
            sectionsByType.add(section);
        }
    }

    public StatelessSection getSection(String tag) {
        return sections.get(tag);
    }

    /** Adapter position of the content row at position within the section tagged tag. */
    public int getPositionInAdapter(String tag, int position) {
        int start = 0;
        for (Map.Entry<String, StatelessSection> entry : sections.entrySet()) {
            StatelessSection section = entry.getValue();
            if (entry.getKey().equals(tag)) {
                return start + (section.hasHeader() ? 1 : 0) + position;
            }
            start += section.getSectionItemsTotal();
        }
        throw new IllegalArgumentException("Invalid tag: " + tag);
    }

    /** The section the adapter position falls in. */
    public StatelessSection getSectionForPosition(int position) {
        int start = 0;
        for (StatelessSection section : sections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                return section;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public int getItemCount() {
        int count = 0;
        for (StatelessSection section : sections.values()) {
            count += section.getSectionItemsTotal();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int start = 0;
        for (StatelessSection section : sections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                int base = sectionsByType.indexOf(section) * TYPES_PER_SECTION;
                return base + (section.hasHeader() && position == start ? HEADER : ITEM);
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        StatelessSection section = sectionsByType.get(viewType / TYPES_PER_SECTION);
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType % TYPES_PER_SECTION == HEADER) {
            View view = inflater.inflate(section.headerResourceId, parent, false);
            return section.getHeaderViewHolder(view);
        }
        View view = inflater.inflate(section.itemResourceId, parent, false);
        return section.getItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int start = 0;
        for (StatelessSection section : sections.values()) {
            int end = start + section.getSectionItemsTotal();
            if (position >= start && position < end) {
                if (section.hasHeader()) {
                    if (position == start) {
                        section.onBindHeaderViewHolder(holder);
                    } else {
                        section.onBindItemViewHolder(holder, position - start - 1);
                    }
                } else {
                    section.onBindItemViewHolder(holder, position - start);
                }
                return;
            }
            start = end;
        }
        throw new IndexOutOfBoundsException("Invalid position " + position);
    }
}
