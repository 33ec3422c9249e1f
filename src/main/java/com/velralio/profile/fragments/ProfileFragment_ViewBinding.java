/*
 * Connects ProfileFragment's view fields to the views of its inflated layout by id. Clicks on the
 * play, chat, follow and block views are routed to the matching fragment methods through
 * debouncing listeners. The constructor needs the root view that holds every one of these ids.
 * unbind then clears the fields and listeners, and a second call throws.
 */
package com.velralio.profile.fragments;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.velralio.R;

public class ProfileFragment_ViewBinding implements Unbinder {
  private ProfileFragment target;

  /**
   * The four clickable views are kept here so unbind can remove their listeners after the
   * fragment's fields are set to null.
   */
  private View viewPlayVideo;

  private View viewChat;

  private View viewFollow;

  private View viewUserBlock;

  @UiThread
  public ProfileFragment_ViewBinding(final ProfileFragment target, View source) {
    this.target = target;

    View view;
    // Each lookup requires the id inside source and a view of the given type. The quoted text
    // names the field, and the method where there is one, for the error reported when a view is
    // missing or of the wrong type.
    target.mProfileName = Utils.findRequiredViewAsType(source, R.id.txt_profile_name, "field 'mProfileName'", TextView.class);
    target.mProfileCoverImg = Utils.findRequiredViewAsType(source, R.id.img_profile_cover, "field 'mProfileCoverImg'", ImageView.class);
    target.mProfileAvatarImg = Utils.findRequiredViewAsType(source, R.id.img_profile_avatar, "field 'mProfileAvatarImg'", ImageView.class);
    target.mProfileVideoAvatarImg = Utils.findRequiredViewAsType(source, R.id.img_profile_videoAvatar, "field 'mProfileVideoAvatarImg'", ImageView.class);
    // Each clickable view is looked up once, cast into its field, remembered for unbind and given
    // a listener. DebouncingOnClickListener passes a click on as doClick, which calls the bound
    // fragment method.
    view = Utils.findRequiredView(source, R.id.img_play_video, "field 'mProfilePlayVideoImg' and method 'playVavatarVideo'");
    target.mProfilePlayVideoImg = Utils.castView(view, R.id.img_play_video, "field 'mProfilePlayVideoImg'", ImageView.class);
    viewPlayVideo = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.playVavatarVideo();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_profile_chat, "field 'mProfileChatBtn' and method 'openChat'");
    target.mProfileChatBtn = Utils.castView(view, R.id.btn_profile_chat, "field 'mProfileChatBtn'", Button.class);
    viewChat = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.openChat();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_profile_follow, "field 'mProfileFollowingBtn' and method 'addToFollowers'");
    target.mProfileFollowingBtn = Utils.castView(view, R.id.btn_profile_follow, "field 'mProfileFollowingBtn'", Button.class);
    viewFollow = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.addToFollowers();
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_profile_user_block, "field 'mProfileUserBlockBtn' and method 'blockUnblockUser'");
    target.mProfileUserBlockBtn = Utils.castView(view, R.id.btn_profile_user_block, "field 'mProfileUserBlockBtn'", Button.class);
    viewUserBlock = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View v) {
        target.blockUnblockUser();
      }
    });
    target.mProfileRecyclerView = Utils.findRequiredViewAsType(source, R.id.rv_profile, "field 'mProfileRecyclerView'", RecyclerView.class);
    target.mProfileBtnsContainer = Utils.findRequiredViewAsType(source, R.id.ll_profile_buttons, "field 'mProfileBtnsContainer'", LinearLayout.class);
    target.mProfileAvatarContainer = Utils.findRequiredViewAsType(source, R.id.rl_profile_avatar, "field 'mProfileAvatarContainer'", RelativeLayout.class);
    target.mProfilePlayVideoContainer = Utils.findRequiredViewAsType(source, R.id.rl_profile_videoAvatar, "field 'mProfilePlayVideoContainer'", RelativeLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    ProfileFragment target = this.target;
    // Clearing target before anything else makes any later unbind call hit this check.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mProfileName = null;
    target.mProfileCoverImg = null;
    target.mProfileAvatarImg = null;
    target.mProfileVideoAvatarImg = null;
    target.mProfilePlayVideoImg = null;
    target.mProfileChatBtn = null;
    target.mProfileFollowingBtn = null;
    target.mProfileUserBlockBtn = null;
    target.mProfileRecyclerView = null;
    target.mProfileBtnsContainer = null;
    target.mProfileAvatarContainer = null;
    target.mProfilePlayVideoContainer = null;

    // Each listener holds the fragment, so removing it ends the views' reference to the fragment;
    // the view references are then dropped too.
    viewPlayVideo.setOnClickListener(null);
    viewPlayVideo = null;
    viewChat.setOnClickListener(null);
    viewChat = null;
    viewFollow.setOnClickListener(null);
    viewFollow = null;
    viewUserBlock.setOnClickListener(null);
    viewUserBlock = null;
  }
}
