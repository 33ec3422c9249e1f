/*
 * Shows a user's profile screen: cover, avatar or video-intro avatar, a list of info rows, and
 * follow, chat and block buttons. The User passed to newInstance is read in onCreate. For the
 * signed-in user's own profile the views are filled at once and an edit menu is offered. For
 * another user the details are first fetched over the network, and the views are filled when that
 * request completes. Every bind step reads the shared user field, so refreshViews must run after
 * that field is replaced; network calls run on an io scheduler, report back on the main thread,
 * and are added to the inherited disposables.
 */
package com.velralio.profile.fragments;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.NetworkErrorSubscriber;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.MediaUrls;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.activity.ConversationActivity;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.db.CursorMapper;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.movies.data.models.Clip;
import com.velralio.profile.activities.ProfileEditActivity;
import com.velralio.profile.adapters.ProfileInfoAdapter;
import com.velralio.profile.data.api.ProfileAPIService;
import com.velralio.profile.data.models.ProfileInfo;
import com.velralio.profile.data.models.User;
import com.velralio.settings.data.models.BlockUser;
import com.velralio.tabs.tab.BaseTabFragment;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ProfileFragment extends BaseTabFragment {

    @BindView(R.id.txt_profile_name)
    TextView mProfileName;
    @BindView(R.id.img_profile_cover)
    ImageView mProfileCoverImg;
    @BindView(R.id.img_profile_avatar)
    ImageView mProfileAvatarImg;
    @BindView(R.id.img_profile_videoAvatar)
    ImageView mProfileVideoAvatarImg;
    @BindView(R.id.img_play_video)
    ImageView mProfilePlayVideoImg;
    @BindView(R.id.btn_profile_chat)
    Button mProfileChatBtn;
    @BindView(R.id.btn_profile_follow)
    Button mProfileFollowingBtn;
    @BindView(R.id.btn_profile_user_block)
    Button mProfileUserBlockBtn;
    @BindView(R.id.rv_profile)
    RecyclerView mProfileRecyclerView;
    @BindView(R.id.ll_profile_buttons)
    LinearLayout mProfileBtnsContainer;
    @BindView(R.id.rl_profile_avatar)
    RelativeLayout mProfileAvatarContainer;
    @BindView(R.id.rl_profile_videoAvatar)
    RelativeLayout mProfilePlayVideoContainer;

    /**
     * The profile being shown. It is replaced by the fetched details or by the saved user after an
     * edit, and it is changed in place by the follow and block actions.
     */
    User user;

    public ProfileFragment() {
        // Required empty public constructor
    }

    /**
     * Stores the user under the "user_profile" key, which onCreate reads back. The arguments need
     * a non-null user because onCreate and onViewCreated dereference it.
     */
    public static ProfileFragment newInstance(User user) {
        ProfileFragment fragment = new ProfileFragment();
        Bundle args = new Bundle();
        args.putParcelable("user_profile", user);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(getArguments() != null) {
            user = getArguments().getParcelable("user_profile");
        }
        // Only the own profile gets the options menu, which holds the edit entry handled in
        // onOptionsItemSelected.
        if(user.isMyProfile()) {
            setHasOptionsMenu(true);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_profile_new, container, false);
        // Binding here sets the BindView fields before onViewCreated reads them; the returned
        // unbinder is kept in the inherited field.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        keepArguments = true;

        if(user.isMyProfile()) {
            // The own profile hides the row of follow and chat buttons and the block button, then
            // binds straight from the passed-in data with no request.
            mProfileBtnsContainer.setVisibility(View.GONE);
            mProfileUserBlockBtn.setVisibility(View.GONE);
            refreshViews();
        } else {
            ProfileAPIService profileAPIService = ApiServiceProvider
                    .createProfileApiService();
            Flowable<User> flowable = profileAPIService.getUserDetails(user.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread());

            // Progress is shown on start and hidden on completion. Views are refreshed only in
            // onComplete, so they show the fetched user after onNext has replaced the field.
            NetworkErrorSubscriber<User> subscriber = new NetworkErrorSubscriber<User>(mProfileRecyclerView) {
                @Override
                public void onNext(User userData) {
                    // The follow flag is copied from the passed-in user onto the fetched one
                    // before it replaces the field, so the follow button keeps the state the
                    // caller supplied.
                    userData.setFollowing(user.isFollowing());
                    user = userData;
                }

                @Override public void onStart() {
                    super.onStart();
                    showProgress();
                }

                @Override public void onComplete() {
                    super.onComplete();
                    hideProgress();
                    refreshViews();
                }
            };

            disposables.add(flowable.subscribeWith(subscriber));
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.profile, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Guests get the sign-in prompt instead of the editor; either way the item counts as
        // handled.
        if (item.getItemId() == R.id.edit_profile) {
            if (UserPreferences.getInstance().isGuest()) {
                UiHelper.showAuthorizeDialog(getActivity(), R.string.alert_guest_text);
            } else {
                Intent profileEditIntent = new Intent(getActivity(), ProfileEditActivity.class);
                // Request code 11 must match the check in onActivityResult, or the refresh after
                // editing never runs.
                startActivityForResult(profileEditIntent, 11);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // After a successful edit the user is reloaded from stored preferences, not from the
        // returned intent; the intent is only checked for null.
        if(requestCode == 11 && resultCode == Activity.RESULT_OK) {
            if(data == null)
                return;
            user = UserPreferences.getInstance().loadUser();
            refreshViews();
        }
    }

    @OnClick(R.id.btn_profile_follow)
    public void addToFollowers() {
        // Nothing happens when already following; bindFollowState and bindBlockState also disable
        // the button in that state.
        if(!user.isFollowing()) {
            disposables.add(ApiServiceProvider
                    .createContactsApiService()
                    .addContact(user.getId())
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new NetworkErrorSubscriber<User>(mProfileRecyclerView) {
                        @Override
                        public void onNext(User userData) {
                            // Marks the user followed, saves the returned contact locally and
                            // redraws only the follow button before showing the confirmation
                            // dialog.
                            user.setFollowing(true);
                            LocalContentStore
                                    .getInstance(getActivity())
                                    .saveContact(userData);

                            bindFollowState();
                            // The display name wins over the account name, and the chosen name
                            // fills both placeholders of the message format.
                            String userName = !TextUtils.isEmpty(user.getDisplayName()) ?
                                    user.getDisplayName() : user.getName();
                            String title = getActivity().getString(R.string.alert_title_following);
                            String message = String.format(
                                    getActivity().getString(R.string.alert_message_following), userName, userName);
                            UiHelper.showAlertDialog(title, message , getActivity(), null);
                            EventTracker.logEventWithProperties("vq_profile_follow_user", null);
                        }

                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress();
                        }

                        @Override
                        public void onComplete() {
                            super.onComplete();
                            hideProgress();
                        }
                    }));
        }
    }

    @OnClick(R.id.btn_profile_chat)
    public void openChat() {
        Intent intent = new Intent(getActivity(), ConversationActivity.class);
        Bundle extras = new Bundle();
        extras.putLong("contact.id", user.getId());
        extras.putBoolean("at.profile", true);
        // Uses the same display-name-first fallback as the info list and the follow dialog.
        extras.putString("contact.name", (!TextUtils.isEmpty(user.getDisplayName())) ? user.getDisplayName() : user.getName());
        intent.putExtras(extras);
        startActivity(intent);
    }

    @OnClick(R.id.btn_profile_user_block)
    public void blockUnblockUser() {
        // The flag is captured once so the dialog text and the action chosen in
        // onBlockDialogResult agree. The confirm button reuses the block or unblock title string.
        final boolean isUserBlocked = user.getContactBlocked();
        String title = (isUserBlocked) ? getResources().getString(R.string.alert_title_unblock) : getResources().getString(R.string.alert_title_block);
        String message = (isUserBlocked) ? getResources().getString(R.string.alert_message_unblock_user) : getResources().getString(R.string.alert_message_block_user);
        String btnOk = (isUserBlocked) ? getResources().getString(R.string.alert_title_unblock) : getResources().getString(R.string.alert_title_block);
        String btnCancel = getResources().getString(R.string.cancel);
        UiHelper.showTwoButtonDialog(title, message, btnOk, btnCancel, getActivity(),
            (dialog, which) -> onBlockDialogResult(isUserBlocked, dialog, which));
    }

    @OnClick(R.id.img_play_video)
    public void playVavatarVideo() {
        // The local copy is looked up by the intro clip id, e.g. clipDir + "42.mp4" for intro 42.
        String fileName = MediaPaths.clipDir + user.getIntro() + ".mp4";
        // When there is no local copy and no connection, playback cannot start, so a toast is
        // shown and nothing opens.
        if(!new File(fileName).exists()) {
            if(!NetworkUtils.isConnected(getActivity())) {
                UiHelper.showToastRes(getActivity(), R.string.error_no_connection);
                return;
            }
            // No local copy: the viewer loads the clip by id instead
            fileName = null;
        }

        // A single VIDEO clip with the intro id goes to the media viewer. Its path is null when
        // only the id is available.
        Clip clip = new Clip();
        clip.setType("VIDEO");
        clip.setMediaPath(fileName);
        clip.setId(user.getIntro());
        ArrayList<Clip> clips = new ArrayList<>();
        clips.add(clip);
        AppUtils.startMediaViewer(getActivity(), clips);
        EventTracker.logEvent("vq_profile_preview_vavatar");
    }

    /**
     * The own profile gets a fixed title string and a visible name label; other profiles use the
     * account name as the title. Block state is bound last, so its enabling rule for the follow
     * button overrides the one in bindFollowState.
     */
    final void refreshViews() {
        if(user.isMyProfile()) {
            setTitle(getResources().getString(R.string.title_my_profile));
            mProfileName.setVisibility(View.VISIBLE);
            mProfileName.setText(!TextUtils.isEmpty(user.getDisplayName()) ? user.getDisplayName() : user.getName());
        } else {
            setTitle(user.getName());
        }
        bindCover();
        bindAvatar();
        bindVideoAvatar();
        bindFollowState();
        bindInfoList();
        bindBlockState();
    }

    private void bindCover() {
        // A null, zero or negative cover id clears the image, so a previous cover does not stay
        // visible after a refresh.
        if(user.getCover() != null && user.getCover() > 0) {
            String fileName = MediaUrls.thumbUrl(user.getCover());
            ImageUtils.loadRoundedImage(fileName, mProfileCoverImg, 0);
        } else {
            mProfileCoverImg.setImageBitmap(null);
        }
    }

    private void bindAvatar() {
        // Unlike the cover, a missing avatar leaves whatever the image view already shows.
        if(user.getAvatar() != null && user.getAvatar() > 0) {
            String fileName = MediaUrls.fileUrl(user.getAvatar());
            ImageUtils.loadAvatar(fileName, mProfileAvatarImg);
        }
    }

    private void bindVideoAvatar() {
        // A positive intro id swaps the plain avatar container for the video one, which still
        // shows the avatar image when there is one.
        if(user.getIntro() != null && user.getIntro() > 0) {
            if(user.getAvatar() != null && user.getAvatar() > 0) {
                String fileName = MediaUrls.fileUrl(user.getAvatar());
                ImageUtils.loadAvatar(fileName, mProfileVideoAvatarImg);
            }
            mProfileAvatarContainer.setVisibility(View.GONE);
            mProfilePlayVideoContainer.setVisibility(View.VISIBLE);
        } else {
            mProfileAvatarContainer.setVisibility(View.VISIBLE);
            mProfilePlayVideoContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the rows in a fixed order (name, location, gender, talents, about), skipping each
     * empty field, and installs a new adapter on every call.
     */
    private void bindInfoList() {
        String name = user.getDisplayName();
        if(TextUtils.isEmpty(name)) {
            name = user.getName();
        }
        String location = user.getLocation();
        String talent = user.getTalents();
        String gender = user.getGender();
        String about = user.getAboutMe();

        List<ProfileInfo> infoList = new ArrayList<>();

        if(!TextUtils.isEmpty(name)) {
            infoList.add(new ProfileInfo(R.drawable.ic_display_name, name));
        }

        if(!TextUtils.isEmpty(location)) {
            // Only a two-part location is normalised, e.g. "Austin ,TX" becomes "Austin, TX". One
            // part or three parts pass through unchanged.
            String[] array = location.split(",");
            if(array.length == 2) {
                location = array[0].trim() + ", " + array[1].trim();
            }
            infoList.add(new ProfileInfo(R.drawable.ic_location, location));
        }

        if(!TextUtils.isEmpty(gender)) {
            // Capitalises only the first letter and lowercases the rest, e.g. "FEMALE" becomes
            // "Female".
            String str = Character.toUpperCase(gender.charAt(0)) + gender.substring(1).toLowerCase();
            infoList.add(new ProfileInfo(R.drawable.ic_gender, str));
        }

        if(!TextUtils.isEmpty(talent)) {
            // Adds a space after every comma, e.g. "singing,acting" becomes "singing, acting".
            talent = talent.replaceAll(",", ", ");
            infoList.add(new ProfileInfo(R.drawable.ic_talent, talent));
        }

        if(!TextUtils.isEmpty(about)) {
            infoList.add(new ProfileInfo(R.drawable.ic_about, about));
        }

        ProfileInfoAdapter adapter = new ProfileInfoAdapter(infoList);
        adapter.setHasStableIds(true);
        mProfileRecyclerView.setHasFixedSize(true);
        mProfileRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        mProfileRecyclerView.setAdapter(adapter);
    }

    /**
     * A blocked user gets the unblock label and dimmed, disabled chat and follow buttons at alpha
     * 0.3. Follow also stays disabled while already following, though its alpha depends only on
     * the block flag.
     */
    final void bindBlockState() {
        mProfileUserBlockBtn.setText((user.getContactBlocked()) ?
                R.string.unblock_user : R.string.block_user);
        mProfileChatBtn.setEnabled(!user.getContactBlocked());
        mProfileFollowingBtn.setEnabled(!user.getContactBlocked() && !user.isFollowing());
        mProfileChatBtn.setAlpha(user.getContactBlocked() ? (float) 0.3 : (float) 1.0);
        mProfileFollowingBtn.setAlpha(!user.getContactBlocked() ? (float) 1.0 : (float) 0.3);
    }

    private void bindFollowState() {
        boolean isFollowing = user.isFollowing();
        // Icon, label and enabled state all follow the same flag; bindBlockState may disable the
        // button further.
        Drawable followIcon = ContextCompat.getDrawable(getContext(),
                (isFollowing ? R.drawable.ic_user_added : R.drawable.ic_add_user));
        mProfileFollowingBtn.setCompoundDrawablesWithIntrinsicBounds(followIcon, null, null, null);
        mProfileFollowingBtn.setText((isFollowing) ? R.string.title_following : R.string.title_follow);
        mProfileFollowingBtn.setEnabled(!isFollowing);
    }

    private void onBlockDialogResult(boolean isUserBlocked, DialogInterface dialog, int which) {
        // Only the confirm button acts; cancel leaves the user and the views unchanged.
        if(which == DialogInterface.BUTTON_POSITIVE) {
            ProfileAPIService profileAPIService = ApiServiceProvider
                    .createProfileApiService();
            Flowable flowable;
            if(isUserBlocked) {
                flowable = profileAPIService.unblockUser(user.getId());
            } else {
                // Blocking sends a BlockUser body built from the fixed "Block" string, while
                // unblocking sends only the id.
                BlockUser blockUser = new BlockUser("Block");
                flowable = profileAPIService.blockUser(user.getId(), blockUser);
            }

            // The raw Flowable type erases the result of subscribeWith, so it is cast to
            // Disposable for the inherited collection.
            disposables.add((Disposable) flowable
                    .subscribeOn(Schedulers.io())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribeWith(new NetworkErrorSubscriber(mProfileRecyclerView) {
                        @Override
                        public void onStart() {
                            super.onStart();
                            showProgress();
                        }

                        @Override public void onComplete() {
                            super.onComplete();
                            hideProgress();
                            // When failed is set, the in-memory flag, the buttons and the stored
                            // contact are all left as they were.
                            if (failed) {
                                return;
                            }
                            // Flips the in-memory flag and redraws the buttons before syncing the
                            // stored contact row keyed by contact_id.
                            user.setContactBlocked(!user.getContactBlocked());
                            bindBlockState();
                            // Keep the blocked flag of the local contact row in sync
                            Cursor cursor = getActivity().getContentResolver().query(DbContract.Contact.CONTENT_URI, null, "contact_id = ?",
                                    new String[]{String.valueOf(user.getId())}, null);
                            // An existing row only has is_blocked rewritten to 1 or 0. The cursor
                            // is closed on both branches.
                            if((cursor != null) && (cursor.moveToFirst())) {
                                LocalContentStore store = LocalContentStore.getInstance(getActivity());
                                ContentValues values = new ContentValues();
                                values.put("is_blocked", user.getContactBlocked() ? 1 : 0);
                                store.context.getContentResolver().update(DbContract.Contact.CONTENT_URI, values, "contact_id = ?",
                                        new String[]{String.valueOf(user.getId())});
                                cursor.close();
                            } else {
                                if(cursor != null) {
                                    cursor.close();
                                }
                                // With no row, a full row built from the user by CursorMapper is
                                // inserted only when the user is now blocked. Unblocking a user
                                // with no stored row writes nothing.
                                if(user.getContactBlocked()) {
                                    LocalContentStore store = LocalContentStore.getInstance(getActivity());
                                    CursorMapper.getInstance();
                                    ContentValues values = CursorMapper.toContentValues(user);
                                    store.context.getContentResolver().insert(DbContract.Contact.CONTENT_URI, values);
                                }
                            }
                            mProfileBtnsContainer.setEnabled(!user.getContactBlocked());
                            EventTracker.logEventWithProperties("vq_profile_block_user", null);
                        }
                        @Override
                        public void onNext(Object result) { }
                    }));
        }
    }
}
