/*
 * The still-image counterpart of the video trim screen: it picks a span of up to 20 seconds and
 * returns video_start and video_end the same way. Orientation, intent reading and result handling
 * follow the same steps as the video screen. Both ImageViews show the bitmap held by CapturedData,
 * and TrimView is set up with its flag false. During a drag the thumb view is moved under the
 * handle and the duration text is updated live. The 300 ms poll only applies the earlier selection
 * once, because there is no playback to bound.
 */
package com.velralio.clipeditor.trim;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velralio.R;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.UiHelper;
import com.velralio.movies.data.models.CapturedData;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.DisposableSubscriber;

import java.util.concurrent.TimeUnit;

@SuppressWarnings("FieldCanBeLocal")
public class TrimActivityImage extends AppCompatActivity {

    @BindView(R.id.trimView) TrimView mTrimView;
    @BindView(R.id.trim_duration_txt) TextView textDurationTrim;

    /**
     * mMainImg shows the bitmap. mCurrentThumb shows the same bitmap and is the view moved under
     * the dragged handle, then pushed to a 5000 px margin by moveHideLayout.
     */
    @BindView(R.id.imgMain) ImageView mMainImg;
    @BindView(R.id.imgThumb) ImageView mCurrentThumb;
    /**
     * Committed range in milliseconds. Here it is only recorded, because no player reads it.
     */
    int rangeStart;
    int rangeEnd;
    /**
     * selectedEnd starts at 20000 and, until done() runs, is the threshold for the fixed "20 sec"
     * text shown during a drag.
     */
    private int selectedStart;
    int selectedEnd;
    private CompositeDisposable subscriptions;

    /**
     * True means there is nothing to apply. They are cleared in onCreate so the poll's first tick
     * pushes initialStart and initialEnd into TrimView, then set back to true.
     */
    private boolean startPending = true;
    private boolean endPending = true;

    @OnClick(R.id.trim_cancel_img)
    public void cancel() {
        finishWithResult(false);
    }

    @OnClick(R.id.trim_done_img)
    public void done() {
        selectedStart = mTrimView.getSelectedMinValue();
        selectedEnd = mTrimView.getSelectedMaxValue();
        finishWithResult(true);
    }

    /**
     * Earlier selection from the intent, or -1 when absent. An end of 0 is skipped as well.
     */
    private int initialStart = -1;

    private int initialEnd = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // mode1 requests landscape and mode2 portrait, using the sensor-aware USER_ variants from
        // API 18.
        int mode1 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE :
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
        int mode2 = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 ?
                ActivityInfo.SCREEN_ORIENTATION_USER_PORTRAIT :
                ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;

        // Orientation is chosen from the bitmap's size when there is one and it is not a video.
        // Otherwise it comes from the file size for gallery attachments, or else from the
        // isVideoLandscape flag.
        if (getIntent().getBooleanExtra("is_from_chat", false)) {
            if (CapturedData.getInstance().getCapturedData() != null
                    && !CapturedData.getInstance().isVideo()) {
                if (CapturedData.getInstance().getCapturedData().getWidth() >
                        CapturedData.getInstance().getCapturedData().getHeight()) {

                    setRequestedOrientation(mode1);
                } else {

                    setRequestedOrientation(mode2);
                }
            } else {

                if (getIntent().getBooleanExtra("attached.from.gallery", false)) {
                    Point size = AppUtils.getMediaSize(CapturedData.getInstance().getCapturedDataPath()
                            , CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");
                    if (size.x > size.y) {

                        setRequestedOrientation(mode1);
                    } else {

                        setRequestedOrientation(mode2);
                    }
                } else {
                    if (CapturedData.getInstance().isVideoLandscape()) {

                        setRequestedOrientation(mode1);
                    } else {

                        setRequestedOrientation(mode2);
                    }
                }
            }
        } else if (getIntent().getBooleanExtra("attached.from.gallery", false)) {
            // This request runs when not launched from chat. A square source (x == y) counts as portrait.
            Point size = AppUtils.getMediaSize(CapturedData.getInstance().getCapturedDataPath()
                    , CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");

            if (size.x > size.y) {
                setRequestedOrientation(mode1);
            } else {
                setRequestedOrientation(mode2);
            }
        } else {

            if (CapturedData.getInstance().isVideoLandscape()) {
                setRequestedOrientation(mode1);
            } else {

                setRequestedOrientation(mode2);
            }
        }

        // Loads activity_trim_audio; the bound views, including imgMain and imgThumb, must exist
        // in it.
        setContentView(R.layout.activity_trim_audio);
        ButterKnife.bind(this);
        selectedStart = 0;
        selectedEnd = 20000;
        String uri = null;
        int videoDuration = 0;
        subscriptions = new CompositeDisposable();
        Intent intent = getIntent();
        // Clearing the pending flags arms the one-time apply of video_start and video_end in the
        // poll.
        if (intent != null) {
            uri = intent.getStringExtra("trim.video.path");
            videoDuration = intent.getIntExtra("trim.video.duration", 0);
            initialStart = intent.getExtras().getInt("video_start", -1);
            initialEnd = intent.getExtras().getInt("video_end", -1);
            endPending = false;
            startPending = false;
        }

        // Both views show the same shared bitmap. The path extra is only checked for emptiness,
        // and an empty path finishes the screen and returns from onCreate.
        Bitmap imageData = CapturedData.getInstance().getCapturedData();
        if (!TextUtils.isEmpty(uri)) {
            mMainImg.setImageBitmap(imageData);
            mCurrentThumb.setImageBitmap(imageData);
        } else {
            UiHelper.showToast(this, "Wrong file directory");
            finish();
            return;
        }
        // The starting range is the whole span, 0..videoDuration, taken from the
        // trim.video.duration extra.
        rangeStart = 0;
        rangeEnd = videoDuration;
        // The same maximum span of 20000 ms as the video screen, with the flag set to false.
        mTrimView.initialize(videoDuration, Uri.parse(uri), false, 20 * 1000);
        mTrimView.setOnRangeSeekBarChangeListener(new TrimView.OnRangeSeekBarChangeListener() {
            @Override
            public void onRangeSeeking(int start, int end) {
                // Places the thumb view the same way as the video screen. With size 10, max 60000
                // and start 30000, relativeValue is 5. A screen 1080 px wide with 16 px margins
                // gives width 104 and a margin of 520. There is no player to seek.
                if (CapturedData.getInstance().getCapturedVideoThumbList() != null) {
                    int size = CapturedData.getInstance().getCapturedVideoThumbList().size() - 1;
                    if (start != rangeStart) {
                        int relativeValue = size * start / mTrimView.getAbsoluteMaxValue();

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int padding = 10;
                        int width = (displayMetrics.widthPixels
                                - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                                - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)) / size;

                        int margin = 0;
                        if (relativeValue == 0) {
                            margin = padding + width * relativeValue;
                        } else {
                            margin = width * relativeValue;
                        }

                        if (relativeValue == size - 1) {
                            margin = margin - padding;
                        }

                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mCurrentThumb.getLayoutParams();
                        mlp.setMargins(margin, 0, 0, 0);
                        mCurrentThumb.setLayoutParams(mlp);
                        mCurrentThumb.requestLayout();
                    } else if (end != rangeEnd) {
                        int relativeValue = size * end / mTrimView.getAbsoluteMaxValue();

                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        int padding = 10;
                        int width = (displayMetrics.widthPixels
                                - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)
                                - getResources().getDimensionPixelSize(R.dimen.activity_horizontal_margin)) / size;

                        int margin = 0;
                        if (relativeValue == 0) {
                            margin = padding + width * relativeValue;
                        } else {
                            margin = width * relativeValue;
                        }

                        if (relativeValue == size - 1) {
                            margin = margin - padding;
                        }
                        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mCurrentThumb.getLayoutParams();
                        mlp.setMargins(margin, 0, 0, 0);
                        mCurrentThumb.setLayoutParams(mlp);
                        mCurrentThumb.requestLayout();
                    }
                }

                // This runs on every drag event, even without thumbnails. For example, a span of
                // 7400 ms shows "8 sec". A span of 20000 ms or more shows the fixed 20 sec text.
                if (end - start >= selectedEnd) {
                    textDurationTrim.setText("Current duration is 20 sec ( max 20 sec )");
                } else {
                    textDurationTrim.setText("Current duration is " + String.valueOf(
                            (end - start) / 1000 + 1) + " sec  ( max 20 sec )");
                }
            }

            @Override
            public void onRangeSeeked(int start, int end) {
                // Records the range and hides the thumb view. The text was already set during the
                // drag.
                rangeStart = start;
                rangeEnd = end;
                moveHideLayout();
            }
        });
        moveHideLayout();
        startPolling();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        startPolling();
    }

    /**
     * There are no players here, so only the poll needs stopping.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        subscriptions.clear();
    }

    @Override
    public void onBackPressed() {
        finishWithResult(false);
    }

    /**
     * A span of 21000 ms or more shows a toast and keeps the screen open. Otherwise RESULT_OK
     * carries video_start and video_end, and the shared thumbnail list is cleared.
     */
    private void finishWithResult(boolean success) {
        if (success) {
            selectedEnd = mTrimView.getSelectedMaxValue();
            selectedStart = mTrimView.getSelectedMinValue();
            if (mTrimView.getSelectedMaxValue() - selectedStart >= 20 * 1000 + 1 * 1000) {
                UiHelper.showToast(
                        TrimActivityImage.this,
                        getString(R.string.file_max_sendend_size_message, 20));
                return;
            }
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            bundle.putInt("video_start", selectedStart);
            bundle.putInt("video_end", selectedEnd);
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            CapturedData.getInstance().setCapturedVideoThumbList(null);

        } else {
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    /**
     * The 300 ms poll runs on the main thread. Its only work is the one-time apply of the earlier
     * selection, guarded by the pending flags.
     */
    private void startPolling() {
        subscriptions.clear();
        subscriptions.add(Flowable.interval(300, TimeUnit.MILLISECONDS)
                .subscribeOn(Schedulers.newThread())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribeWith(new DisposableSubscriber() {
                    @Override
                    public void onNext(Object aLong) {
                        if (initialStart != -1 && !startPending) {

                            mTrimView.setSelectedMinValue(initialStart);
                            rangeStart = initialStart;
                            startPending = true;

                        }

                        // An initialEnd of -1 or 0 leaves the end handle where TrimView put it.
                        if (initialEnd != -1 && initialEnd != 0 && !endPending) {
                            mTrimView.setSelectedMaxValue(initialEnd);
                            rangeEnd = initialEnd;

                            endPending = true;
                        }
                    }


                    @Override
                    public void onError(Throwable t) {

                    }

                    @Override
                    public void onComplete() {

                    }
                }));
    }

    /**
     * A 5000 px left margin keeps the thumb view away from the strip until the next drag positions
     * it.
     */
    void moveHideLayout() {

        ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams) mCurrentThumb.getLayoutParams();
        mlp.setMargins(5000, 0, 0, 0);
        mCurrentThumb.setLayoutParams(mlp);
        mCurrentThumb.requestLayout();
    }
}
