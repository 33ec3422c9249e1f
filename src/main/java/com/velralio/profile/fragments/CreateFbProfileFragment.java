/*
 * Profile-creation screen for a user arriving from a social login: it reads a
 * SocialUserProfileModel from the fragment arguments, shows its picture and lets the user pick a
 * username and optionally another avatar. The avatar comes either from the social image, saved by
 * AvatarLoadListener, or from the camera or gallery, both routed through CropActivity; it ends up
 * in avatarFile. Pressing Done on the username field validates it and sends a Facebook sign-up
 * request. CreateFbSignUpCallback then reads profileModel and avatarFile back from this fragment
 * and may chain an avatar upload. Guest users also see a merge checkbox whose state decides
 * whether the request carries the device ANDROID_ID as guest id.
 */
package com.velralio.profile.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.velralio.R;
import com.velralio.app.common.MediaUtils;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.data.network.ImageRequestManager;
import com.velralio.app.utils.FilePathResolver;
import com.velralio.app.utils.UiHelper;
import com.velralio.auth.fragments.BaseAuthFragment;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.profile.activities.CropActivity;
import com.velralio.profile.activities.ProfileEditActivity;
import com.velralio.profile.data.models.FacebookModel;
import com.velralio.profile.data.models.SocialUserProfileModel;
import com.velralio.profile.data.models.User;

import java.io.File;

public final class CreateFbProfileFragment extends BaseAuthFragment {

    /**
     * Read from the arguments in onViewCreated; the sign-up request uses its id, token and account
     * type, and CreateFbSignUpCallback also reads its email and gender.
     */
    SocialUserProfileModel profileModel;

    private EditText usernameField;

    private ProfileEditActivity.MEDIA_TYPE mediaType;

    private String username;

    /**
     * Set just before the camera is launched; the camera result branch crops the photo from this
     * path, because that result does not carry the file itself.
     */
    private String cameraImagePath;

    /**
     * Filled by CreateFbSignUpCallback from the sign-up response.
     */
    User user;

    private ImageView avatarView;

    /**
     * Local image uploaded after sign-up, written by AvatarLoadListener or by a successful crop,
     * whichever assigns last; null means CreateFbSignUpCallback skips the upload and goes straight
     * to LandingActivity.
     */
    File avatarFile;

    /**
     * True means the checkbox shows checkbox_selected; it is read only for guest users when the
     * sign-up is sent.
     */
    private boolean mergeChecked = true;

    private View.OnClickListener mergeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The checkbox and its container share this listener, so a tap on either one toggles
            // the same state.
            switch (v.getId()) {
                case R.id.check_fragment_create_fb_profile_merge:
                case R.id.ll_fragment_create_fb_profile_merge_container:
                    // The image is switched from the current flag before the flag is flipped,
                    // which keeps picture and state in step on every tap.
                    if (mergeChecked)
                        mergeCheckbox.setImageResource(R.drawable.checkbox);
                    else
                        mergeCheckbox.setImageResource(R.drawable.checkbox_selected);
                    mergeChecked = !mergeChecked;
                    break;
            }
        }
    };

    /**
     * Found and given the listener only for guest users, the only case in which the merge listener
     * is attached.
     */
    private ImageView mergeCheckbox;

    /**
     * Receives the file path resolved from a gallery Uri and hands it to startCrop.
     */
    private FilePathResolver.PathCallback cropCallback = this::startCrop;

    /**
     * Starts CropActivity with request code 101, so its result comes back to the 101 branch of
     * onActivityResult.
     */
    private void startCrop(String path, Uri uri) {
        Intent cropActivity = new Intent(hostActivity, CropActivity.class);
        cropActivity.putExtra("imagePath", path);
        cropActivity.putExtra("forCover", ProfileEditActivity.MEDIA_TYPE.COVER);
        startActivityForResult(cropActivity, 101);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_create_fb_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hostActivity.setTitle2(R.string.title_create_profile);

        // get the views from layout
        View mainLogo = view.findViewById(R.id.imgAvatarCreateProfile);
        EditText username = view.findViewById(R.id.profileUsername);

        // apply animations
        ViewAnimations.slideInWithFade(mainLogo, -40, 600);
        ViewAnimations.slideInWithFade(username, 40, 600);

        // get user profile model from arguments
        profileModel = getArguments().getParcelable("SocialUserProfileModel");

        // prepare the username keyboard listener
        usernameField = view.findViewById(R.id.profileUsername);
        // Only the IME Done action starts sign-up; the handler returns false, so the keyboard's
        // default handling still runs.
        usernameField.setOnEditorActionListener((tv, i, ke) -> onSignUpEditorAction(tv, i, ke));

        avatarView = view.findViewById(R.id.imgAvatarCreateProfile);
        avatarView.setOnClickListener(v -> {
            showAvatarDialog(v);
        });

        // profileModel, read from the arguments just above, must be present here; the social
        // picture is loaded only when its URL is non-empty.
        if (!TextUtils.isEmpty(profileModel.getImageUrl()) && avatarView != null) {
            String imgUrl = profileModel.getImageUrl();
            // The Glide manager is cast to the app's ImageRequestManager for its fluent helpers;
            // AvatarLoadListener stores the loaded bitmap as avatarFile once the request succeeds.
            ImageView target = avatarView;
            ((ImageRequestManager) Glide.with(target.getContext()))
                    .fromString(imgUrl)
                    .withCenterCrop()
                    .apply(RequestOptions.noAnimation())
                    .withPlaceholder(R.drawable.ic_contacts_avatar_default)
                    .listener(new AvatarLoadListener(this))
                    .into(target);
        }
        TextView termsOfService = view.findViewById(R.id.tv_create_profile_terms_of_service);
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());

        // Restricts typed usernames with the app's alphanumeric filter.
        UiHelper.applyAlphanumericFilter(usernameField);

        // The merge option is shown only to guest users; for everyone else mergeChecked keeps its
        // initial true but is never read.
        if (UserPreferences.getInstance().isGuest()) {
            view.findViewById(R.id.ll_fragment_create_fb_profile_merge_container).setVisibility(View.VISIBLE);
            mergeCheckbox = view.findViewById(R.id.check_fragment_create_fb_profile_merge);
            view.findViewById(R.id.ll_fragment_create_fb_profile_merge_container).setOnClickListener(mergeClickListener);
            mergeCheckbox.setOnClickListener(mergeClickListener);
        }
        ViewAnimations.slideInWithFade(avatarView, -40, 600);
        ViewAnimations.slideInWithFade(usernameField, 40, 600);
    }

    /**
     * The chosen entry is matched against the localized camera and gallery labels rather than by
     * index, so the order of media_source_array does not matter; any other label does nothing.
     */
    private void onMediaSourceChosen(String[] mediaSources, DialogInterface dialog, int which) {
        if (mediaSources[which].equals(getString(R.string.camera))) {
            // A new path is made for every camera launch and kept in cameraImagePath for the
            // camera result.
            cameraImagePath = ImageUtils.newPhotoPath();
            MediaUtils.openPhotoCamera(CreateFbProfileFragment.this, cameraImagePath);
        }

        if (mediaSources[which].equals(getString(R.string.gallery))) {
            MediaUtils.pickImageFromFragment(CreateFbProfileFragment.this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results are ignored, leaving the current avatar and avatarFile
        // unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // image picked from the gallery
            case 10:
                mediaType = ProfileEditActivity.MEDIA_TYPE.PROFILE;
                // The picked Uri is resolved to a file path and passed to cropCallback, which
                // launches the crop; data must be non-null here.
                FilePathResolver.resolvePath(getActivity(), data.getData(), cropCallback);

                break;
            // photo taken with the camera
            case 100:
                // The camera photo is read from cameraImagePath, set before the launch, rather
                // than from data.
                Intent cropActivity = new Intent(hostActivity, CropActivity.class);
                cropActivity.putExtra("imagePath", cameraImagePath);
                cropActivity.putExtra("forCover", mediaType == ProfileEditActivity.MEDIA_TYPE.COVER);
                startActivityForResult(cropActivity, 101);

                break;
            case 101:
                // CropActivity returns the cropped file under the "path" extra; a missing, null or
                // empty path leaves the current avatar in place.
                if (data == null || !data.hasExtra("path")) {
                    return;
                }

                String cropedPath = data.getStringExtra("path");

                if (cropedPath == null || cropedPath.isEmpty()) {
                    return;
                }

                // Shows the cropped file in the avatar view and makes it the file uploaded after
                // sign-up, replacing any image saved from the social picture.
                ImageUtils.loadAvatar("file://" + cropedPath, avatarView);
                avatarFile = new File(cropedPath);

                break;
        }
    }

    /**
     * The same mediaSources array is passed to onMediaSourceChosen, so the index the dialog
     * reports always points into the list the user saw.
     */
    private void showAvatarDialog(View v) {
        String title = this.getResources().getString(R.string.alert_title_avatar);
        String[] mediaSources = this.getResources().getStringArray(R.array.media_source_array);

        UiHelper.showListDialog(this.getActivity(), title, mediaSources, (dialogInterface, i1) ->
                onMediaSourceChosen(mediaSources, dialogInterface, i1));
    }

    /**
     * Validates the username when Done is pressed and starts the sign-up; each failed check shows
     * an alert and sends nothing.
     */
    private boolean onSignUpEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {

            //Get login fields
            this.username = usernameField.getText().toString();

            // Emptiness is checked on the raw text, while the 6 to 15 limit applies to the trimmed
            // text; for example "  abc  " passes the first check, then has trimmed length 3 and is
            // rejected.
            if (this.username.isEmpty()) {
                UiHelper.showAlertRes(R.string.alert_title_incorrect, R.string.feedback_error, hostActivity);
            } else {
                int length = this.username.trim().length();
                if (length < 6 || length > 15) {
                    UiHelper.showAlertRes(R.string.alert_title_incorrect, R.string.alert_hint_message_login, hostActivity);
                } else {
                    // Progress stays visible until CreateFbSignUpCallback, or the avatar upload it
                    // chains, hides it.
                    if (NetworkUtils.isNetworkAvailable(hostActivity)) {
                        hostActivity.showProgress();
                        hostActivity.showProgress();
                        // The request carries the social id, token and account type, plus the
                        // username as typed, read again from the field and not trimmed.
                        FacebookModel facebookModel = new FacebookModel();

                        facebookModel.setId(profileModel.getId());
                        facebookModel.setToken(profileModel.getToken());
                        facebookModel.setAccountType(profileModel.getAccountType());
                        facebookModel.setUsername(usernameField.getText().toString());
                        // Only guests who leave merge checked open the local database and send the
                        // ANDROID_ID as guest id.
                        if (UserPreferences.getInstance().isGuest()) {
                            if (mergeChecked) {
                                UserPreferences.getInstance().initDatabase(hostActivity);
                                facebookModel.setGuestId(Settings.Secure.getString(hostActivity.getContentResolver(), Settings.Secure.ANDROID_ID));
                            }
                        }

                        // CreateFbSignUpCallback keeps this fragment and writes the user back into
                        // it, reading avatarFile to decide whether to upload.
                        ApiServiceProvider
                                .createProfileApiService()
                                .sendFacebookSignUp(facebookModel)
                                .enqueue(new CreateFbSignUpCallback(this));
                    } else {
                        UiHelper.showToastRes(hostActivity, R.string.error_no_connection);
                    }
                }
            }
        }
        // Returns false in every case, including after a request has been sent.
        return false;
    }
}
