/*
 * Shows a list of category strings as rows, each with a name and a selection mark, and reports a
 * tapped category to a listener. The selection is kept as the category text, not a position.
 * Binding compares each row's text with it. A tap moves the selection and asks the list to rebind
 * the old and new rows, so the mark follows.
 */
package com.velralio.contest.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;

import com.velralio.R;
import com.velralio.app.widgets.BindingViewHolder;
import com.velralio.contest.fragment.SendToContestDialog;

import java.util.List;

public final class CategoriesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


    private String selectedCategory;
    private List<String> categories;
    private SendToContestDialog.CategorySelectListener listener;

    public CategoriesAdapter(List<String> categories, SendToContestDialog.CategorySelectListener listener) {
        this.selectedCategory = "";
        this.categories = categories;
        this.listener = listener;
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View rootView = inflater.inflate(R.layout.selection_row, parent, false);
        return new CategoryViewHolder(rootView);
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final CategoryViewHolder vh = (CategoryViewHolder) holder;
        String category = categories.get(position);
        vh.mCategoryName.setText(category);
        // Because the match is by text, every row holding the same string as the selection shows
        // the mark.
        vh.mCategorySelection.setVisibility(this.selectedCategory.equals(category) ? View.VISIBLE : View.GONE);
        vh.itemView.setOnClickListener(view -> selectCategory(category, position, view));
    }

    private void selectCategory(String category, int position, View view) {
        listener.onCategorySelected(category);
        // The old row is found before selectedCategory is overwritten, and indexOf returns the
        // first matching row. Both notifications only schedule rebinding, which runs after the
        // assignment, so each row is redrawn against the new selection.
        int previousPosition = this.categories.indexOf(selectedCategory);
        notifyItemChanged(previousPosition);
        this.selectedCategory = category;
        notifyItemChanged(position);
    }

    @Override
    public final int getItemCount() {
        return categories.size();
    }

    static class CategoryViewHolder extends BindingViewHolder {

        @BindView(R.id.name) TextView mCategoryName;
        @BindView(R.id.selection) ImageView mCategorySelection;

        CategoryViewHolder(View itemView) {
            super(itemView);
        }
    }
}
