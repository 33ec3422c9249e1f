/*
 * Base section built from a header layout and an item layout; isSelectable tells
 * SelectableSectionedAdapter whether rows of that section may be swiped to show a button bar.
 */
package com.velralio.app.widgets;

import android.support.annotation.LayoutRes;

import io.github.luizgrp.sectionedrecyclerviewadapter.SectionParameters;
import io.github.luizgrp.sectionedrecyclerviewadapter.StatelessSection;

public abstract class HeaderItemSection extends StatelessSection {

    public HeaderItemSection(@LayoutRes int headerResId, @LayoutRes int itemResId) {
        super(SectionParameters.builder()
                .headerResourceId(headerResId)
                .itemResourceId(itemResId)
                .build());
    }

    public abstract boolean isSelectable();
}
