/*
 * Plays a sound track named in the fragment arguments and lets the user pick a start and end on a
 * TrimView. Each range callback scales slider units into track time, refreshes the three labels,
 * seeks the player to the start and moves the hover image by margins proportional to
 * ivSoundHoverFake's width. A 100 ms ticker sends playback back to seekPosition whenever it
 * reaches endPosition, looping the chosen range; onDestroyView stops both ticker and player.
 */
package com.velralio.media.fragments;

import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.velralio.R;
import com.velralio.app.utils.AppUtils;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.clipeditor.trim.TrimView;
import com.velralio.media.playback.PlayerHelper;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.concurrent.TimeUnit;

public class TrimSoundTrackFragment extends BaseMediaFragment {

    @BindView(R.id.ivSoundHover)
    ImageView mSoundHover;
    @BindView(R.id.ivSoundHoverFake)
    ImageView ivSoundHoverFake;
    @BindView(R.id.soundtrack_trimView)
    TrimView mTrimView;
    @BindView(R.id.txtStart)
    TextView mStartPosition;
    @BindView(R.id.txtEnd)
    TextView mEndPosition;
    @BindView(R.id.txtDuration)
    TextView mDuration;
    @BindView(R.id.imgEqualiser)
    ImageView mEqualiser;
    /**
     * Number of slider units in the whole track; the 1000 default is replaced in onViewCreated by
     * the duration divided by scale.
     */
    private int rangeMax = 1000;
    private CompositeDisposable disposables;
    SimpleExoPlayer player;
    /**
     * Trim end in track time; -1 marks it as not yet known, and each tick retries reading the
     * duration while it stays negative.
     */
    long endPosition = -1;
    /**
     * Track time covered by one slider unit; with 1, slider values and times are the same numbers.
     */
    private long scale = 1L;

    private int hoverStartMargin;
    private int hoverEndMargin;

    private TrimView.OnRangeSeekBarChangeListener rangeListener = new TrimView.OnRangeSeekBarChangeListener() {
        @Override
        public void onRangeSeeking(int minVal, int maxVal) {
            mStartPosition.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf(minVal * scale))));
            mEndPosition.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf(maxVal * scale))));
            mDuration.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf((maxVal - minVal) * scale))));
            // Reports the range from the previous callback, because seekPosition and endPosition
            // are only updated further down; nothing is reported until endPosition is positive.
            if (endPosition > 0) {
                mediaListener.onPositionChanged(seekPosition, endPosition);
            }
            seekPosition = minVal * scale;
            player.seekTo(seekPosition);

            // Widening to long before multiplying keeps width times position from overflowing int;
            // e.g. width 800 px, minVal 250, rangeMax 1000 gives 200 px.
            hoverStartMargin = (int) (((long) ivSoundHoverFake.getWidth() * minVal) / rangeMax);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mSoundHover.getLayoutParams();
            // The right margin here is still the old one; it is replaced a few lines below.
            marginLayoutParams.setMargins(hoverStartMargin, 0, hoverEndMargin, 0);
            mSoundHover.setLayoutParams(marginLayoutParams);
            mSoundHover.requestLayout();

            endPosition = maxVal * scale;
            // Right margin covers the part after the end mark: width 800 px, maxVal 900, rangeMax
            // 1000 gives 800 * 100 / 1000 = 80 px.
            hoverEndMargin = (int) (((long) ivSoundHoverFake.getWidth() * (rangeMax - maxVal)) / rangeMax);
            ViewGroup.MarginLayoutParams marginLayoutParams1 = (ViewGroup.MarginLayoutParams) mSoundHover.getLayoutParams();
            marginLayoutParams1.setMargins(hoverStartMargin, 0, hoverEndMargin, 0);
            mSoundHover.setLayoutParams(marginLayoutParams1);
            mSoundHover.requestLayout();


        }

        @Override
        public void onRangeSeeked(int minVal, int maxVal) {
            mStartPosition.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf(minVal * scale))));
            mEndPosition.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf(maxVal * scale))));
            mDuration.setText(AppUtils.formatDuration(Long.parseLong(String.valueOf((maxVal - minVal) * scale))));
            if (endPosition > 0) {
                // Unlike onRangeSeeking, this reports the new range, computed from the callback's
                // own values.
                mediaListener.onPositionChanged(minVal * scale, maxVal * scale);
            }
            seekPosition = minVal * scale;
            player.seekTo(seekPosition);

            hoverStartMargin = (int) (((long) ivSoundHoverFake.getWidth() * minVal) / rangeMax);
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) mSoundHover.getLayoutParams();
            marginLayoutParams.setMargins(hoverStartMargin, 0, hoverEndMargin, 0);
            mSoundHover.setLayoutParams(marginLayoutParams);
            mSoundHover.requestLayout();

            endPosition = maxVal * scale;
            hoverEndMargin = (int) (((long) ivSoundHoverFake.getWidth() * (rangeMax - maxVal)) / rangeMax);
            ViewGroup.MarginLayoutParams marginLayoutParams1 = (ViewGroup.MarginLayoutParams) mSoundHover.getLayoutParams();
            marginLayoutParams1.setMargins(hoverStartMargin, 0, hoverEndMargin, 0);
            mSoundHover.setLayoutParams(marginLayoutParams1);
            mSoundHover.requestLayout();

        }
    };
    /**
     * Trim start in track time; playback is sent back here when it passes endPosition.
     */
    long seekPosition;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_trim_soundtrack, container, false);
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        getActivity().setTitle(getString(R.string.title_trim_music));
        disposables = new CompositeDisposable();
        hoverStartMargin = 0;
        hoverEndMargin = 0;

        if (getArguments() != null && getArguments().containsKey("music.path")) {
            String music = getArguments().getString("music.path");
            // Slider range follows the track length: a duration of 180000 with scale 1 gives
            // slider values 0 to 180000; a missing duration key reads as 0.
            rangeMax = (int) (Long.valueOf(getArguments().getLong("music.duration")) / scale);
            if (!TextUtils.isEmpty(music)) {
                // The player exists only when a non-empty path was passed.
                player = PlayerHelper.createSimplePlayer(getActivity(), false);
                Uri uri = Uri.parse(music);
                MediaSource soundTrack = PlayerHelper.createMediaSource(getActivity(), uri, true, false);
                player.prepare(soundTrack);
                player.setPlayWhenReady(true);
            }
        }

        ImageUtils.loadResourceImage(R.raw.visualiser, mEqualiser);

        mTrimView.initialize(rangeMax, Uri.parse(""), false, rangeMax);

        mTrimView.setOnRangeSeekBarChangeListener(rangeListener);
        // Seeds the end mark with the player's duration; if that is not known yet and comes back
        // negative, the ticker below fills it in later.
        endPosition = player.getDuration();
        disposables.clear();
        // Ticks are observed on the main thread, so every player call in onNext happens on the
        // same thread as the range callbacks.
        DisposableSubscriber<Long> disposableSubscriber =
                Flowable.interval(100, TimeUnit.MILLISECONDS)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .subscribeWith(new DisposableSubscriber<Long>() {
                            @Override
                            public void onComplete() {
                            }

                            @Override
                            public void onError(Throwable t) {
                            }

                            // Loops playback back to the trim start once the end mark is reached.
                            @Override
                            public void onNext(Long tick) {
                                // e.g. seekPosition 30000, endPosition 60000: once the current
                                // position reaches 60000 playback jumps back to 30000.
                                if (endPosition > 0 && player.getCurrentPosition() >= endPosition) {
                                    player.seekTo(seekPosition);
                                } else if (endPosition < 0) {
                                    endPosition = player.getDuration();
                                }
                            }
                        });
        disposables.add(disposableSubscriber);

        // Labels start out showing the whole track, 0 to rangeMax * scale.
        mStartPosition.setText(AppUtils.formatDuration(0));
        mEndPosition.setText(AppUtils.formatDuration(rangeMax * scale));
        mDuration.setText(AppUtils.formatDuration(rangeMax * scale));
    }

    @Override
    public void onDestroyView() {
        // Stopping the ticker first keeps onNext from touching the player after it is stopped.
        disposables.clear();
        PlayerHelper.stop(player);
        super.onDestroyView();
    }

}
