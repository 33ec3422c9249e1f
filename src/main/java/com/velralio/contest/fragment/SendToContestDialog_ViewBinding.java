/*
 * Links SendToContestDialog to its layout. The constructor stores the category list in the
 * dialog's field and wires the close and send buttons to close() and send(). It keeps both buttons
 * so unbind can detach their listeners and clear every reference.
 */
package com.velralio.contest.fragment;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class SendToContestDialog_ViewBinding implements Unbinder {
  private SendToContestDialog target;

  private View closeView;

  private View sendView;

  @UiThread
  public SendToContestDialog_ViewBinding(final SendToContestDialog target, View source) {
    this.target = target;

    View view;
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_categories, "field 'mRecyclerView'", RecyclerView.class);
    view = Utils.findRequiredView(source, R.id.btnClose, "method 'close'");
    closeView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.close();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnSend, "method 'send'");
    sendView = view;
    // Debouncing drops a rapid second tap, so a double tap sends the chosen category once rather
    // than twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.send();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    SendToContestDialog target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Nulling target first makes any later unbind throw before it touches fields that are already
    // cleared.
    this.target = null;

    target.mRecyclerView = null;

    closeView.setOnClickListener(null);
    closeView = null;
    sendView.setOnClickListener(null);
    sendView = null;
  }
}
