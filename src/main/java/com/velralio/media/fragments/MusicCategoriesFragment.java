/*
 * Lists music categories fetched from the media API and reports a tapped category to
 * mediaListener. A button also lets the user pick an audio file from the device with request code
 * 1. The returned uri is turned into a Music by MediaUtils and reported as a preview. The category
 * request lives in a CompositeDisposable created with the view and cleared when the view is
 * destroyed.
 */
package com.velralio.media.fragments;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velralio.R;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.ui.RecyclerItemTouchListener;
import com.velralio.media.adapters.MusicCategoryAdapter;
import com.velralio.media.playback.MediaUtils;
import com.velralio.media.data.models.Music;
import com.velralio.media.data.models.MusicCategory;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.util.List;

public class MusicCategoriesFragment extends BaseMediaFragment
{

	@BindView(R.id.rv_categories)
	RecyclerView mCategoryRecyclerView;

	@BindView(R.id.pbCategoriesLoading)
	ProgressBar pbCategoriesLoading;

	private CompositeDisposable disposables;
	MusicCategoryAdapter categoryAdapter;

	/**
	 * Created with the fragment and reused for each new view. The tapped position indexes
	 * categoryAdapter.categories, so it must fall within the loaded list.
	 */
	private RecyclerItemTouchListener itemTouchListener = new RecyclerItemTouchListener(getActivity(), new RecyclerItemTouchListener.OnItemClickListener() {
		@Override
		public void onItemClick(int position) {
			final MusicCategory category = categoryAdapter.categories.get(position);
			mediaListener.onCategorySelected(category);
		}
	});

	public MusicCategoriesFragment() {
		// Required empty public constructor
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The instance survives configuration changes, but onViewCreated runs for each new view,
		// so the categories are fetched again each time.
		setRetainInstance(true);
	}

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_music_categories, container, false);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		getActivity().setTitle(getString(R.string.title_choose_category));
		disposables = new CompositeDisposable();
		// The adapter is assigned below, after this subscription starts. onNext still finds it
		// because observeOn posts delivery to the main thread, which happens after this method
		// returns.
		disposables.add(ApiServiceProvider.createMediaApiService().getMusicCategories()
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new NetworkErrorSubscriber<List<MusicCategory>>() {
					@Override
					public void onStart() {
						super.onStart();
						pbCategoriesLoading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onNext(List<MusicCategory> items) {
						// Replaces the list contents in place and reports every item as inserted
						// from index 0.
						categoryAdapter.categories.clear();
						categoryAdapter.categories.addAll(items);
						categoryAdapter.notifyItemRangeInserted(0, categoryAdapter.categories.size());
					}

					@Override
					public void onError(Throwable t) {
						super.onError(t);
						pbCategoriesLoading.setVisibility(View.GONE);
					}

					@Override
					public void onComplete() {
						super.onComplete();
						pbCategoriesLoading.setVisibility(View.GONE);
					}
				}));
		categoryAdapter = new MusicCategoryAdapter();
		mCategoryRecyclerView.setAdapter(categoryAdapter);
		mCategoryRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		mCategoryRecyclerView.addOnItemTouchListener(itemTouchListener);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request code 1 is the picker started by addMusic; a cancelled pick or a null uri reports
		// nothing.
		if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
			final Uri uri = data.getData();
			if (uri != null) {
				final Music music = MediaUtils.extractMusic(getActivity(), uri);
				mediaListener.onMusicPreviewToggled(music, true);
			}

		}
	}

	@OnClick(R.id.btn_add_music_from_gallery)
	public void addMusic() {
		final Intent target;
		// ACTION_OPEN_DOCUMENT exists only from KitKat, so older devices use ACTION_GET_CONTENT.
		// Both are limited to openable, local audio and return the uri to onActivityResult.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			target = new Intent(Intent.ACTION_GET_CONTENT);

		} else {
			target = new Intent(Intent.ACTION_OPEN_DOCUMENT);
		}
		target.addCategory(Intent.CATEGORY_OPENABLE);
		target.setType("audio/*");
		target.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		target.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		startActivityForResult(target, 1);
	}

	@Override
	public void onDestroyView() {
		// Disposes the category request so that a late response does not reach the progress bar or
		// adapter of a destroyed view.
		disposables.clear();
		super.onDestroyView();
	}
}
