/*
 * Butter Knife binding for TextEditActivity. The constructor finds each annotated view by id in
 * the source view and assigns it, cast to its field type, into the activity's fields. unbind
 * clears those fields again. One binding serves one bind and unbind pair.
 */
package com.velralio.clipeditor.activities;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.velralio.R;
import com.velralio.clipeditor.widgets.KeyHandlerEditText;

public class TextEditActivity_ViewBinding implements Unbinder {
    private TextEditActivity target;

    @UiThread
    public TextEditActivity_ViewBinding(TextEditActivity target, View source) {
        this.target = target;
        target.rootLayout = Utils.findRequiredViewAsType(source, R.id.root_view, "field \'rootLayout\'", FrameLayout.class);
        target.exoPlayerView = Utils.findRequiredViewAsType(source, R.id.player, "field \'exoPlayerView\'", SimpleExoPlayerView.class);
        target.mainImg = Utils.findRequiredViewAsType(source, R.id.text_edit_main_img, "field \'mainImg\'", ImageView.class);
        target.tvInput = Utils.findRequiredViewAsType(source, R.id.text_input, "field \'tvInput\'", KeyHandlerEditText.class);
        target.textFrame = Utils.findRequiredViewAsType(source, R.id.text_frame, "field \'textFrame\'", FrameLayout.class);
        target.topPanel = Utils.findRequiredViewAsType(source, R.id.top_panel, "field \'topPanel\'", LinearLayout.class);
        target.viewPager = Utils.findRequiredViewAsType(source, R.id.view_pager, "field \'viewPager\'", ViewPager.class);
        target.tabs = Utils.findRequiredViewAsType(source, R.id.tabs, "field \'tabs\'", TabLayout.class);
    }

    @Override
    @CallSuper
    public void unbind() {
        TextEditActivity target = this.target;
        if(target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;
            target.rootLayout = null;
            target.exoPlayerView = null;
            target.mainImg = null;
            target.tvInput = null;
            target.textFrame = null;
            target.topPanel = null;
            target.viewPager = null;
            target.tabs = null;
        }
    }
}
