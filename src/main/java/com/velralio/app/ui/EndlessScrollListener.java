/*
 * Asks subclasses for another page when a RecyclerView scrolls near the end of its list. It tracks
 * the item count seen after the last load and a loading flag, so onLoadMore fires once and fires
 * again only after the list grows. The layout manager must be a LinearLayoutManager, or the cast
 * fails.
 */
package com.velralio.app.ui;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

public abstract class EndlessScrollListener  extends RecyclerView.OnScrollListener {

    public EndlessScrollListener() { }

    /**
     * The byte argument only selects this overload, which sets a threshold of 2; the no-argument
     * constructor leaves it at 0.
     */
    public EndlessScrollListener(byte none) {
        this();
        visibleThreshold = 2;
    }


    private int visibleThreshold;

    private int previousTotal;

    private boolean loading = true;

    private int loadCount;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);

        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int visibleItemCount = recyclerView.getChildCount();
        int totalItemCount = layoutManager.getItemCount() - visibleThreshold;
        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();

        // A smaller total means the list shrank or was replaced, so the baseline drops to match;
        // an empty list also sets loading while it waits for items.
        if (totalItemCount < previousTotal) {
            loadCount = 0;
            previousTotal = totalItemCount;
            if (totalItemCount == 0) {
                loading = true;
            }
        }

        if (loading && (totalItemCount > previousTotal)) {
            loading = false;
            previousTotal = totalItemCount;

            this.loadCount++;
        }

        // With a total of 20, 6 children and the first visible at 9, 20 - 6 = 14 <= 9 + 5, so
        // onLoadMore runs and loading stays true until the count grows.
        if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + 5)) {
            onLoadMore();
            loading = true;
        }
    }

    public abstract void onLoadMore();

    public final void reset() {
        previousTotal = 0;
        loading = true;
        loadCount = 0;
    }
}
