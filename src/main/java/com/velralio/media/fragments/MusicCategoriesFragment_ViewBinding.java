/*
 * Binds a MusicCategoriesFragment to its views: the constructor fills the fragment's recycler view
 * and progress bar fields and routes debounced clicks on the add-music button to addMusic, and
 * unbind later nulls those fields and detaches the click listener.
 */
package com.velralio.media.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ProgressBar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class MusicCategoriesFragment_ViewBinding implements Unbinder {
  private MusicCategoriesFragment target;

  /**
   * Kept so unbind can detach the click listener it set.
   */
  private View addMusicView;

  @UiThread
  public MusicCategoriesFragment_ViewBinding(final MusicCategoriesFragment target, View source) {
    this.target = target;

    View view;
    target.mCategoryRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_categories, "field 'mCategoryRecyclerView'", RecyclerView.class);
    target.pbCategoriesLoading = Utils.findRequiredViewAsType(source, R.id.pbCategoriesLoading, "field 'pbCategoriesLoading'", ProgressBar.class);
    view = Utils.findRequiredView(source, R.id.btn_add_music_from_gallery, "method 'addMusic'");
    addMusicView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addMusic();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MusicCategoriesFragment target = this.target;
    // A second unbind finds target already null and throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mCategoryRecyclerView = null;
    target.pbCategoriesLoading = null;

    // Detaching the listener drops the anonymous class's hold on the fragment.
    addMusicView.setOnClickListener(null);
    addMusicView = null;
  }
}
