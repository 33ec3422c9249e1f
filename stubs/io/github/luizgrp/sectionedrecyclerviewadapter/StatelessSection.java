// Stand-in for io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection
// (SectionedRecyclerViewAdapter library, not served by any registry): one section of a
// SectionedRecyclerViewAdapter, an optional header row followed by its content rows. Written from
// the app's callers (HeaderItemSection and its subclasses in movies/ and contacts/); not the
// library's source.
package io.github.luizgrp.sectionedrecyclerviewadapter;

import android.support.v7.widget.RecyclerView;
import android.view.View;

public abstract class StatelessSection {

    final Integer headerResourceId;
    final int itemResourceId;
    private boolean hasHeader;

    public StatelessSection(SectionParameters sectionParameters) {
        this.headerResourceId = sectionParameters.headerResourceId;
        this.itemResourceId = sectionParameters.itemResourceId;
        this.hasHeader = headerResourceId != null;
    }

    /** Shows or hides the header row; a section built without a header layout never shows one. */
    public final void setHasHeader(boolean hasHeader) {
        this.hasHeader = hasHeader && headerResourceId != null;
    }

    public final boolean hasHeader() {
        return hasHeader;
    }

    /** Rows the section takes in the adapter: the header (when shown) plus the content rows. */
    public final int getSectionItemsTotal() {
        return getContentItemsTotal() + (hasHeader ? 1 : 0);
    }

    public abstract int getContentItemsTotal();

    public abstract RecyclerView.ViewHolder getHeaderViewHolder(View view);

    public abstract void onBindHeaderViewHolder(RecyclerView.ViewHolder holder);

    public abstract RecyclerView.ViewHolder getItemViewHolder(View view);

    /** position is the row's index among the section's content rows. */
    public abstract void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position);
}
