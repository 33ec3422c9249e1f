/*
 * Links RulesOrPrizesDialog to its layout. The constructor stores the header and web view in the
 * dialog's fields and wires the close button to close(). It keeps that button so unbind can detach
 * the listener and clear every reference.
 */
package com.velralio.contest.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class RulesOrPrizesDialog_ViewBinding implements Unbinder {
  private RulesOrPrizesDialog target;

  private View closeView;

  @UiThread
  public RulesOrPrizesDialog_ViewBinding(final RulesOrPrizesDialog target, View source) {
    this.target = target;

    View view;
    target.mHeader = Utils.findRequiredViewAsType(source, R.id.titleHeader, "field 'mHeader'", TextView.class);
    target.mWebView = Utils.findRequiredViewAsType(source, R.id.descriptionWebView, "field 'mWebView'", WebView.class);
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'close'");
    closeView = view;
    // The debouncing listener drops a second tap that arrives in quick succession, so close() does
    // not run twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    RulesOrPrizesDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mHeader = null;
    target.mWebView = null;

    // Removing the listener stops the button from keeping the dialog reachable after its view is
    // destroyed.
    closeView.setOnClickListener(null);
    closeView = null;
  }
}
