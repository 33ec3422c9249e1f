/*
 * Attaches a TrimActivityVideo to its inflated layout. The constructor looks up both player views,
 * hideLayout, the duration text and the TrimView by id and stores them in the activity's fields
 * before onCreate uses them. It then routes taps on the cancel and done buttons to the activity's
 * cancel() and done(). unbind() undoes each assignment and detaches both click listeners. The
 * button views are held here only for that cleanup.
 */
package com.velralio.clipeditor.trim;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.velralio.R;

public class TrimActivityVideo_ViewBinding implements Unbinder {
    private TrimActivityVideo target;
    private View cancelButton;
    private View doneButton;
    @UiThread
    public TrimActivityVideo_ViewBinding(final TrimActivityVideo target, View view) {
        this.target = target;
        // findRequiredViewAsType fails, naming the quoted field, if the layout lacks the id or
        // holds a different view type there.
        target.mPlayerView = Utils.findRequiredViewAsType(view, R.id.trim_exoPlayer, "field 'mPlayerView'", SimpleExoPlayerView.class);
        target.mPlayerViewCurrentThumb = Utils.findRequiredViewAsType(view, R.id.trim_exoPlayer_current_thumb, "field 'mPlayerViewCurrentThumb'", SimpleExoPlayerView.class);
        target.hideLayout = Utils.findRequiredViewAsType(view, R.id.trim_hideLayout, "field 'hideLayout'", RelativeLayout.class);
        target.textDurationTrim = Utils.findRequiredViewAsType(view, R.id.trim_duration_txt, "field 'textDurationTrim'", TextView.class);
        target.mTrimView = Utils.findRequiredViewAsType(view, R.id.trimView, "field 'mTrimView'", TrimView.class);
        View button = Utils.findRequiredView(view, R.id.trim_cancel_btn, "method 'cancel'");
        cancelButton = button;
        // Wrapping the call in DebouncingOnClickListener stops a rapid second tap from calling
        // cancel() again before the first is handled.
        button.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.cancel();
            }
        });
        button = Utils.findRequiredView(view, R.id.trim_done_btn, "method 'done'");
        doneButton = button;
        // done() reads the TrimView's handles, so this listener relies on mTrimView having been
        // bound just above.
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
        TrimActivityVideo target = this.target;
        // Clearing target first means any later unbind() call finds it null and throws, rather
        // than nulling fields twice.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mPlayerView = null;
        target.mPlayerViewCurrentThumb = null;
        target.hideLayout = null;
        target.textDurationTrim = null;
        target.mTrimView = null;
        cancelButton.setOnClickListener(null);
        cancelButton = null;
        doneButton.setOnClickListener(null);
        doneButton = null;
    }
}
