/*
 * Binds an ItemsViewHolder's icon and text fields to views looked up by id in its row, and nulls
 * them on unbind; a second unbind throws because the target is already cleared.
 */
package com.velralio.profile.adapters;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.velralio.R;

public class ProfileInfoAdapter$ItemsViewHolder_ViewBinding implements Unbinder {
  private ProfileInfoAdapter.ItemsViewHolder target;

  @UiThread
  public ProfileInfoAdapter$ItemsViewHolder_ViewBinding(ProfileInfoAdapter.ItemsViewHolder target,
      View source) {
    this.target = target;

    // findRequiredViewAsType throws if the id is missing or the view has another type, so a layout
    // change surfaces at bind time.
    target.icon = Utils.findRequiredViewAsType(source, R.id.img_profile_info, "field 'icon'", ImageView.class);
    target.text = Utils.findRequiredViewAsType(source, R.id.txt_profile_info, "field 'text'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileInfoAdapter.ItemsViewHolder target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.icon = null;
    target.text = null;
  }
}
