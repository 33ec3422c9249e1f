/*
 * Connects a TrimActivityImage to its inflated layout. The constructor finds the main image, the
 * current-thumb image, the duration text and the TrimView by id and writes them into the
 * activity's fields. It then wires the cancel and done buttons to the activity's cancel() and
 * done(). unbind() reverses every one of those assignments, and the two button references are kept
 * only so their listeners can be removed there.
 */
package com.velralio.clipeditor.trim;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class TrimActivityImage_ViewBinding implements Unbinder {
    private TrimActivityImage target;
    private View cancelButton;
    private View doneButton;
    @UiThread
    public TrimActivityImage_ViewBinding(final TrimActivityImage target, View view) {
        this.target = target;
        // findRequiredViewAsType fails with an error naming the quoted field when the id is absent
        // or the view has another type, so the layout must hold all four views.
        target.mMainImg = Utils.findRequiredViewAsType(view, R.id.imgMain, "field 'mMainImg'", ImageView.class);
        target.mCurrentThumb = Utils.findRequiredViewAsType(view, R.id.imgThumb, "field 'mCurrentThumb'", ImageView.class);
        target.textDurationTrim = Utils.findRequiredViewAsType(view, R.id.trim_duration_txt, "field 'textDurationTrim'", TextView.class);
        target.mTrimView = Utils.findRequiredViewAsType(view, R.id.trimView, "field 'mTrimView'", TrimView.class);
        View button = Utils.findRequiredView(view, R.id.trim_cancel_btn, "method 'cancel'");
        cancelButton = button;
        // The debouncing listener keeps a quick double tap from running cancel() twice in a row.
        button.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancel();
            }
        });
        button = Utils.findRequiredView(view, R.id.trim_done_btn, "method 'done'");
        doneButton = button;
        button.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.done();
            }
        });
    }

    @Override
    @CallSuper
    public void unbind() {
        TrimActivityImage target = this.target;
        // target is the marker of a live binding: the first unbind() nulls it, so a second call
        // throws instead of clearing twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mMainImg = null;
        target.mCurrentThumb = null;
        target.textDurationTrim = null;
        target.mTrimView = null;
        cancelButton.setOnClickListener(null);
        cancelButton = null;
        doneButton.setOnClickListener(null);
        doneButton = null;
    }
}
