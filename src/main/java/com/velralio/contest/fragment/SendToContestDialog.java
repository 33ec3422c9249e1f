/*
 * A dialog in which the user picks one category for a film and submits it, and which back presses
 * cannot close. The categories and the film id arrive as arguments. The adapter reports each pick
 * through categorySelectListener, which stores it in selectedCategory. send() then passes that
 * choice and the id to the target fragment as a ContestSendListener and dismisses.
 */
package com.velralio.contest.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.velralio.R;
import com.velralio.app.utils.UiHelper;
import com.velralio.contest.adapters.CategoriesAdapter;

import java.util.ArrayList;
import java.util.List;

public class SendToContestDialog extends DialogFragment {

    /**
     * Must be implemented by the fragment the caller sets as this dialog's target, because send()
     * casts getTargetFragment() to this type and fails without such a target.
     */
    public interface ContestSendListener {
        void onSend(String category, long id);
    }

    public interface CategorySelectListener {
        void onCategorySelected(String category);
    }

    @BindView(R.id.rv_categories) RecyclerView mRecyclerView;

    private Unbinder unbinder;
    private CategoriesAdapter adapter;
    private List<String> categories;
    private String selectedCategory;

    private long filmId;
    /**
     * Each pick replaces the previous one, so only the last tapped category is sent.
     */
    private CategorySelectListener categorySelectListener = category -> selectedCategory = category;

    public static SendToContestDialog newInstance(ArrayList<String> categories, long filmId) {
        SendToContestDialog fragment = new SendToContestDialog();
        Bundle bundle = new Bundle();
        bundle.putStringArrayList("categories", categories);
        bundle.putLong("id", filmId);
        fragment.setArguments(bundle);
        fragment.setShowsDialog(true);
        fragment.setStyle(DialogFragment.STYLE_NORMAL, R.style.MainAppTheme_Dialog);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getLong yields 0 when the key is absent.
        filmId = getArguments().getLong("id");
        categories = getArguments().getStringArrayList("categories");
        setCancelable(false);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.dialog_send_to_contest, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;

    }


    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The adapter receives the argument list and the listener through which it reports picks.
        adapter = new CategoriesAdapter(categories, categorySelectListener);
        // Tells the RecyclerView that content changes never alter its own size, so it can skip a
        // full relayout on updates.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mRecyclerView.setAdapter(adapter);

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (unbinder != null) {
            unbinder.unbind();
        }
    }

    @OnClick(R.id.btnClose)
    public void close() {
        dismiss();
    }


    @OnClick(R.id.btnSend)
    public void send() {
        // With nothing picked yet, a toast asks for a category and the dialog stays open.
        if (TextUtils.isEmpty(selectedCategory)) {
            UiHelper.showToast(getActivity(), getString(R.string.select_category));
            return;
        }
        ((ContestSendListener) getTargetFragment()).onSend(selectedCategory, filmId);
        dismiss();
    }
}
