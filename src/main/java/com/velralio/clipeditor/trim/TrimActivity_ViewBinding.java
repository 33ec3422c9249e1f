/*
 * Binds a TrimActivity to its layout using the same view ids as the video trim screen. The
 * constructor resolves both player views, hideLayout, the duration text and the TrimView into the
 * activity's fields. It then forwards taps on the cancel and done buttons to cancel() and done()
 * on that activity. unbind() clears every field it set and removes both listeners. After that, the
 * binding refuses a second unbind.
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

public class TrimActivity_ViewBinding implements Unbinder {
    private TrimActivity target;
    private View cancelButton;
    private View doneButton;
    @UiThread
    public TrimActivity_ViewBinding(final TrimActivity target, View view) {
        this.target = target;
        // Each lookup needs the id to exist with the stated type; otherwise it fails with a
        // message that names the quoted field.
        target.mPlayerView = Utils.findRequiredViewAsType(view, R.id.trim_exoPlayer, "field 'mPlayerView'", SimpleExoPlayerView.class);
        target.mPlayerViewCurrentThumb = Utils.findRequiredViewAsType(view, R.id.trim_exoPlayer_current_thumb, "field 'mPlayerViewCurrentThumb'", SimpleExoPlayerView.class);
        target.hideLayout = Utils.findRequiredViewAsType(view, R.id.trim_hideLayout, "field 'hideLayout'", RelativeLayout.class);
        target.textDurationTrim = Utils.findRequiredViewAsType(view, R.id.trim_duration_txt, "field 'textDurationTrim'", TextView.class);
        target.mTrimView = Utils.findRequiredViewAsType(view, R.id.trimView, "field 'mTrimView'", TrimView.class);
        View button = Utils.findRequiredView(view, R.id.trim_cancel_btn, "method 'cancel'");
        cancelButton = button;
        // The debouncing wrapper drops a tap that arrives while the previous one is still being
        // handled, so cancel() runs once per quick double tap.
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
        TrimActivity target = this.target;
        // target is nulled right after this check, so a repeated unbind() throws
        // IllegalStateException.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;
        target.mPlayerView = null;
        target.mPlayerViewCurrentThumb = null;
        target.hideLayout = null;
        target.textDurationTrim = null;
        target.mTrimView = null;
        // Listeners are removed as well as the fields, so the buttons no longer hold a reference
        // to the activity.
        cancelButton.setOnClickListener(null);
        cancelButton = null;
        doneButton.setOnClickListener(null);
        doneButton = null;
    }
}
