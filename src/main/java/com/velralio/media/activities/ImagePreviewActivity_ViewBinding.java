/*
 * Connects ImagePreviewActivity's views. The constructor looks up the progress bar, image view and
 * close button in the source view, failing if one is missing or has the wrong type, and routes
 * close-button clicks to target.close(). unbind undoes all of this and may be called only once.
 */
package com.velralio.media.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class ImagePreviewActivity_ViewBinding implements Unbinder {
  private ImagePreviewActivity target;

  private View closeView;

  @UiThread
  public ImagePreviewActivity_ViewBinding(final ImagePreviewActivity target, View source) {
    this.target = target;

    View view;
    target.mImageLoading = Utils.findRequiredViewAsType(source, R.id.pbImageLoading, "field 'mImageLoading'", ProgressBar.class);
    target.mImageView = Utils.findRequiredViewAsType(source, R.id.image_view, "field 'mImageView'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.iv_close, "method 'close'");
    closeView = view;
    // The debouncing listener filters rapid repeated clicks, so one burst of taps calls close()
    // once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clickedView) {
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ImagePreviewActivity target = this.target;
    // Because target is cleared below, a second call to unbind throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mImageLoading = null;
    target.mImageView = null;

    // Removing the listener drops the click handler's reference to the activity.
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
