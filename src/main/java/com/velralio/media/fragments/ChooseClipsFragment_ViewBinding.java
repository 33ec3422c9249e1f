/*
 * Connects ChooseClipsFragment's bound fields and click handler to the inflated layout. The
 * constructor looks up the list and the gallery button, failing if either id is missing, and wires
 * the button to addClip; unbind undoes all of it once.
 */
package com.velralio.media.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class ChooseClipsFragment_ViewBinding implements Unbinder {
  private ChooseClipsFragment target;

  /**
   * Kept so unbind can detach the click listener from the same view after the fragment's field has
   * been cleared.
   */
  private View addFromExternalView;

  @UiThread
  public ChooseClipsFragment_ViewBinding(final ChooseClipsFragment target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_movies, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btn_add_from_gallery, "field 'mAddFromExternal' and method 'addClip'");
    target.mAddFromExternal = Utils.castView(view, R.id.btn_add_from_gallery, "field 'mAddFromExternal'", Button.class);
    addFromExternalView = view;
    // The debouncing listener collapses rapid repeated taps, so one burst starts only one picker.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addClip();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    ChooseClipsFragment target = this.target;
    // A second unbind call throws instead of passing silently.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mRecyclerView = null;
    target.mAddFromExternal = null;

    addFromExternalView.setOnClickListener(null);
    addFromExternalView = null;
  }
}
