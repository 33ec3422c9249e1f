/*
 * Shows a full-screen image from the "mediaPath" extra through Glide and closes on the close
 * button or on a vertical swipe. A progress bar is hidden once the load ends, whether it succeeds
 * or fails. Every touch is fed to a Swipe detector before normal dispatch. The detector's RxJava 1
 * stream is converted to RxJava 2 and delivered on the main thread to onSwipe. The subscription is
 * held in a CompositeDisposable and cleared in onDestroy.
 */
package com.velralio.media.activities;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.github.pwittchen.swipe.library.Swipe;
import com.github.pwittchen.swipe.library.SwipeEvent;
import com.velralio.R;
import com.velralio.app.data.network.ImageRequestManager;
import com.velralio.app.utils.UiHelper;

import hu.akarnokd.rxjava.interop.RxJavaInterop;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

public class ImagePreviewActivity extends AppCompatActivity {


    @BindView(R.id.pbImageLoading)
    ProgressBar mImageLoading;

    @BindView(R.id.image_view)
    ImageView mImageView;

    private CompositeDisposable disposables;
    private Swipe swipeDetector;
    private String mediaPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);
        disposables=new CompositeDisposable();
        swipeDetector=new Swipe();
        mediaPath = getIntent().getStringExtra("mediaPath");
        // Binding has to happen before the Glide call, because the listener and into() use
        // mImageView and mImageLoading.
        ButterKnife.bind(this);

        ((ImageRequestManager) Glide.with(mImageView.getContext()))
                .fromString(mediaPath)
                .listener(new RequestListener() {
                    // A snackbar appears only when Glide supplies an exception. Returning false
                    // leaves Glide's own failure handling in place.
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target target, boolean isFirstResource) {
                        mImageLoading.setVisibility(View.GONE);
                        if (e != null) {
                            UiHelper.showSnackbar(mImageView, e.getMessage());
                        }

                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Object resource, Object model, Target target, DataSource dataSource, boolean isFirstResource) {
                        // Returning false lets Glide set the loaded image on the view as usual.
                        mImageLoading.setVisibility(View.GONE);
                        return false;
                    }
                })
                .into(mImageView);

        // Events reach this stream only because dispatchTouchEvent forwards each touch to the
        // detector.
        disposables.add(RxJavaInterop.toV2Flowable(swipeDetector.observe())
                .subscribeOn(Schedulers.computation())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(this::onSwipe)
        );
    }

    @Override
    public void onDestroy() {
        // Disposing the subscription stops swipe events from calling finish after the activity is
        // destroyed.
        disposables.clear();
        super.onDestroy();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // The detector sees each event before any child view does, so swipes that start on the
        // image still count. Returning super's result keeps normal touch handling.
        swipeDetector.dispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    @OnClick(R.id.iv_close)
    public void close(){
        finish();
    }

    private void onSwipe(SwipeEvent e) throws Exception {
        // Each vertical direction picks its own exit animation: the screen slides out toward the
        // bottom for SWIPED_UP and toward the top for SWIPED_DOWN. All other swipe events are
        // ignored.
        if (e == SwipeEvent.SWIPED_UP){
            finish();
            overridePendingTransition( R.anim.no_change, R.anim.slide_out_activity_bottom );
        }else if (e == SwipeEvent.SWIPED_DOWN){
            finish();
            overridePendingTransition( R.anim.no_change, R.anim.slide_out_activity_top );
        }
    }
}
