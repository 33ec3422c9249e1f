/*
 * Shows the contest information tab. A menu action opens the winners screen. Taps on the rules or
 * prizes entries fetch that text from the server, cache it in a field and show it in a
 * RulesOrPrizesDialog. getClickListener hands out the listener that routes those taps to
 * onActionClick. Each request runs on the io scheduler, delivers on the main thread, is added to
 * the inherited disposables and shows progress from subscription until completion.
 */
package com.velralio.contest.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.contest.activities.ContestWinnersActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.io.IOException;

import okhttp3.ResponseBody;

public final class ContestInfoFragment extends BaseContestFragment {

    String rulesText;
    String prizesText;

    /**
     * The category id is stored in the arguments under "category.id", so it survives recreation of
     * the fragment.
     */
    public static ContestInfoFragment newInstance(int categoryId) {
        ContestInfoFragment fragment = new ContestInfoFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("category.id", categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public final void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu is never invoked and the winners action never
        // appears.
        setHasOptionsMenu(true);
    }


    @Override
    public final void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setTitleRes(R.string.title_tab_contest);
    }


    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_contest, menu);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Returning true marks the tap as handled; any other item goes to the superclass.
        if (itemId == R.id.action_winners) {
            startActivity(new Intent(getActivity(), ContestWinnersActivity.class));
            EventTracker.logEvent("vq_contest_goto_leaderboard");
            return true;
        }
        return super.onOptionsItemSelected(item);
    }


    /**
     * Held in a field, so getClickListener returns the same instance on every call.
     */
    private View.OnClickListener clickListener = view -> onActionClick(view);

    /**
     * Returns false here, unlike ContestWinnersFragment, which returns true and supplies no
     * listener.
     */
    @Override
    public final boolean isClickable() {
        return false;
    }

    @Override
    public final View.OnClickListener getClickListener() {
        return clickListener;
    }

    // Shows the cached rules or prizes text, loading it from the server the first time.
    private void onActionClick(View view) {
        switch (view.getId()) {
            case R.id.txtContestRules: {
                // A non-empty cached text is shown without a request, while a null or empty one
                // triggers a fetch, so an empty server reply is fetched again on the next tap.
                if (!TextUtils.isEmpty(rulesText)) {
                    showTextDialog(getResources().getString(R.string.official_rules), rulesText, true);
                    return;
                }
                disposables.add(ApiServiceProvider.createCompetitionApiService().getCompetitionRules()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new NetworkErrorSubscriber<ResponseBody>() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                showProgress();
                            }

                            @Override
                            public void onNext(ResponseBody responseBody) {
                                try {
                                    // string() reads the whole body, and the text is cached before
                                    // the dialog opens so later taps skip the network.
                                    rulesText = responseBody.string();
                                    showTextDialog(getString(R.string.official_rules), rulesText, true);
                                } catch (IOException e) {
                                    // If reading fails, the text stays unset and no dialog
                                    // appears, so the next tap fetches again.
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onComplete() {
                                // Progress is hidden on completion, which comes after onNext has
                                // opened the dialog.
                                super.onComplete();
                                hideProgress();
                            }
                        }));
                break;
            }
            case R.id.txtContestPrizes: {
                if (!TextUtils.isEmpty(prizesText)) {
                    // Prizes are shown with linkify off, so their HTML is loaded as received,
                    // while rules pass true.
                    showTextDialog(getResources().getString(R.string.contest_prizes), prizesText, false);
                    return;
                }
                disposables.add(ApiServiceProvider.createCompetitionApiService().getPrizes()
                        .subscribeOn(Schedulers.io())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new NetworkErrorSubscriber<ResponseBody>() {
                            @Override
                            public void onStart() {
                                super.onStart();
                                showProgress();
                            }

                            @Override
                            public void onNext(ResponseBody responseBody) {
                                try {
                                    prizesText = responseBody.string();
                                    showTextDialog(getString(R.string.contest_prizes), prizesText, false);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onComplete() {
                                super.onComplete();
                                hideProgress();
                            }
                        }));
                break;
            }
        }
    }

    /**
     * The title doubles as the fragment tag, and the fragment must be attached because the
     * activity's fragment manager hosts the dialog.
     */
    final void showTextDialog(String title, String description, boolean linkify) {
        RulesOrPrizesDialog
                .newInstance(title, description, linkify)
                .show(getActivity().getSupportFragmentManager(), title);
    }


}
