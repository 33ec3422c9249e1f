/*
 * Shows the music tracks of one category fetched from the media API and previews them with a
 * single ExoPlayer instance. A tap either toggles play and pause on the loaded track or prepares a
 * new one, and row state is pushed to the adapter as notifyItemChanged payloads. A player listener
 * tied to the playing row drives those payloads, including a once-a-second progress tick, while
 * the row seek bar seeks the player. Player and subscriptions are created in onViewCreated and
 * released in onDestroyView.
 */
package com.velralio.media.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.velralio.R;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.ui.RecyclerItemTouchListener;
import com.velralio.app.utils.UiHelper;
import com.velralio.media.adapters.MusicAdapter;
import com.velralio.media.data.models.Music;
import com.velralio.media.data.models.MusicCategory;
import com.velralio.media.playback.PlayerHelper;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class ChooseMusicsFragment extends BaseMediaFragment {

	@BindView(R.id.txt_category_title)
	TextView mCategoryTitle;

	@BindView(R.id.rv_musics)
	RecyclerView mMusicRecyclerView;

	@BindView(R.id.pbMusicLoading)
	ProgressBar pbMusicLoading;

	/**
	 * Holds the category request and the progress ticker; it is cleared when playback reaches
	 * READY and in onDestroyView.
	 */
	CompositeDisposable disposables;
	MusicAdapter musicAdapter;
	/**
	 * Created in onViewCreated and released in onDestroyView; the click and seek bar listeners
	 * share it.
	 */
	SimpleExoPlayer player;

	// Item payloads: 0 = preparing, 1 = playing, 2 = paused
	private final RecyclerItemTouchListener.OnItemClickListener itemClickListener = new RecyclerItemTouchListener.OnItemClickListener() {

		// Adapter index of the track loaded in the player, or -1 before any tap.
		private int selectedPosition = -1;

		// Listener added for the track loaded in the player; null until the first tap.
		private Player.EventListener playerListener;

		@Override
		public final void onItemClick(final int position) {
			// A second tap on the loaded track only flips playWhenReady, sending 2 if it was
			// playing and 1 otherwise, without preparing again.
			if (selectedPosition == position) {
				if (player != null && player.getPlayWhenReady()) {
					ChooseMusicsFragment.this.musicAdapter.notifyItemChanged(position, 2);
					ChooseMusicsFragment.this.player.setPlayWhenReady(false);
				} else {
					ChooseMusicsFragment.this.musicAdapter.notifyItemChanged(position, 1);
					ChooseMusicsFragment.this.player.setPlayWhenReady(true);
				}
				return;
			}
			/**
			 * Deselect the old selected position
			 */
			if (selectedPosition != -1) {
				final Music music1 = ChooseMusicsFragment.this.musicAdapter.musics.get(selectedPosition);
				music1.setSelected(false);
				ChooseMusicsFragment.this.musicAdapter.notifyItemChanged(selectedPosition);
			}
			/**
			 * Prepare and start the selected music
			 */
			final Music music = ChooseMusicsFragment.this.musicAdapter.musics.get(position);
			music.setSelected(true);
			selectedPosition = position;
			musicAdapter.notifyItemChanged(position, 0);
			// Preparing replaces whatever source the player held, so only the newly tapped track
			// plays.
			final Uri uri = Uri.parse(music.getUrl());
			final MediaSource audioSource = PlayerHelper.createMediaSource(getActivity(), uri, true, false);
			player.prepare(audioSource);
			player.setPlayWhenReady(true);
			// The old listener captured the old row's position, so it is removed first. Otherwise
			// state and progress payloads would keep going to the earlier row.
			if (playerListener != null) {
				player.removeListener(playerListener);
			}
			playerListener = new Player.EventListener() {
				@Override
				public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {

				}

				@Override
				public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

				}

				@Override
				public void onLoadingChanged(boolean isLoading) {

				}

				@Override
				public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
					// Buffering counts only while playback is wanted, so a paused player that
					// rebuffers leaves the row's state unchanged.
					if (playWhenReady && playbackState == Player.STATE_BUFFERING) {
						musicAdapter.notifyItemChanged(position, 0);
					} else if (playbackState == Player.STATE_READY) {
						// Start periodic progress updates
						musicAdapter.notifyItemChanged(position, 1);
						// READY is reported again after buffering or seeking, so the previous
						// ticker is cleared first to keep one interval running.
						disposables.clear();
						disposables.add(Flowable.interval(1000, TimeUnit.MILLISECONDS)
								.subscribeOn(Schedulers.newThread())
								.observeOn(AndroidSchedulers.mainThread())
								.subscribeWith(new DisposableSubscriber() {
											@Override
											public void onNext(Object o) {
												// Ticks during a pause are skipped. The payload is
												// {duration, position} in milliseconds, for example
												// {180000, 42000} at 42 s into a 3-minute track.
												if (player != null && player.getPlayWhenReady()) {
													final int duration = (int) player.getDuration();
													musicAdapter.notifyItemChanged(position, new int[]{duration, (int) player.getCurrentPosition()});
												}
											}

											@Override
											public void onError(Throwable t) {

											}

											@Override
											public void onComplete() {

											}
										}

								));


					} else if (playbackState == Player.STATE_ENDED) {
						// Pause the music
						musicAdapter.notifyItemChanged(position, 2);
						PlayerHelper.pause(player);
					}
				}

				@Override
				public void onRepeatModeChanged(int repeatMode) {

				}

				@Override
				public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

				}

				@Override
				public void onPlayerError(ExoPlaybackException error) {
					// Only source errors, raised when loading the track fails, show the network
					// snackbar; other error types are ignored here.
					if (error.type == ExoPlaybackException.TYPE_SOURCE) {
						UiHelper.showNetworkErrorSnackbar(mMusicRecyclerView);
					}
				}

				@Override
				public void onPositionDiscontinuity(int reason) {

				}

				@Override
				public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

				}

				@Override
				public void onSeekProcessed() {

				}
			};
			player.addListener(playerListener);
			// This list passes false here, while the device-pick path in MusicCategoriesFragment
			// passes true.
			mediaListener.onMusicPreviewToggled(music, false);
		}

	};

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_choose_music, container, false);
		unbinder = ButterKnife.bind(this, view);
		return view;
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		getActivity().setTitle(R.string.title_choose_sound_track);
		disposables = new CompositeDisposable();
		player = PlayerHelper.createSimplePlayer(getActivity(), false);
		musicAdapter = new MusicAdapter(seekBarListener, itemClickListener);
		musicAdapter.setHasStableIds(true);
		mMusicRecyclerView.setAdapter(musicAdapter);
		mMusicRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
		// getArguments() must carry a MusicCategory under "musicCategory"; without it the next
		// line fails.
		MusicCategory category = (MusicCategory) getArguments().get("musicCategory");
		mCategoryTitle.setText(category.getCategoryName());
		Long categoryId = category.getCategoryId();
		disposables.add(ApiServiceProvider.createMediaApiService().getCategoryMusics(categoryId)
				.subscribeOn(Schedulers.newThread())
				.observeOn(AndroidSchedulers.mainThread())
				.subscribeWith(new NetworkErrorSubscriber<List<Music>>() {

					@Override
					public void onStart() {
						super.onStart();
						pbMusicLoading.setVisibility(View.VISIBLE);
					}

					@Override
					public void onNext(List<Music> items) {
						// Each emission replaces the adapter's list in place, and the insert
						// notification covers indexes 0 to size - 1.
						musicAdapter.musics.clear();
						musicAdapter.musics.addAll(items);
						musicAdapter.notifyItemRangeInserted(0, musicAdapter.musics.size());
					}

					@Override
					public void onError(Throwable t) {
						super.onError(t);
						pbMusicLoading.setVisibility(View.GONE);
					}

					@Override
					public void onComplete() {
						super.onComplete();
						pbMusicLoading.setVisibility(View.GONE);
					}
				}));
	}

	private SeekBar.OnSeekBarChangeListener seekBarListener = new SeekBar.OnSeekBarChangeListener() {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			// Changes made in code arrive with fromUser false and are ignored, so only the user's
			// drags seek. Progress goes to seekTo, which takes milliseconds.
			if (player != null && fromUser)
				player.seekTo(progress);
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {

		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {

		}
	};

	@Override
	public void onDestroyView() {
		// Stops the request and the ticker and releases the player before the view goes, so no
		// later callback reaches these views or the released player.
		disposables.clear();
		PlayerHelper.stopAndRelease(player);
		super.onDestroyView();
	}
}
