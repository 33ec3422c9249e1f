/*
 * Profile-creation form for sign-up by phone number: it takes the phone number and verification
 * code from the fragment arguments and collects a username, a password with confirmation and an
 * optional avatar. The avatar comes from the camera or gallery, is cropped in CropActivity, and
 * the result is kept in avatarFile. Pressing Done on the confirm field validates the inputs and
 * sends either a merge or a create request. CreateProfileSignUpCallback handles the reply, reading
 * password and avatarFile back from this fragment, and the flow ends in openLogin. Guest users
 * also see a merge checkbox that chooses between the two requests.
 */
package com.velralio.profile.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.common.MediaUtils;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.ViewAnimations;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.FilePathResolver;
import com.velralio.app.utils.UiHelper;
import com.velralio.auth.fragments.BaseAuthFragment;
import com.velralio.auth.fragments.EmailFragment;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.profile.activities.CropActivity;
import com.velralio.profile.activities.ProfileEditActivity;
import com.velralio.profile.data.api.ProfileAPIService;
import com.velralio.profile.data.models.User;

import java.io.File;

import retrofit2.Call;

public final class CreateProfileFragment extends BaseAuthFragment {

    private EditText usernameField;

    private EditText passwordField;

    private EditText confirmPasswordField;

    private ProfileEditActivity.MEDIA_TYPE mediaType;

    private String username;

    /**
     * Package-visible so CreateProfileSignUpCallback can save it with the new user; assigned only
     * when the confirm field submits the form.
     */
    String password;

    /**
     * phoneNumber and verifyCode are read from the arguments in onViewCreated and sent unchanged
     * with either request.
     */
    private String phoneNumber;

    private String verifyCode;

    /**
     * Set before each camera launch; the camera result is cropped from this path.
     */
    private String cameraImagePath;

    private ImageView avatarView;

    /**
     * Cropped image to upload after the profile is created; null makes CreateProfileSignUpCallback
     * skip the upload and open login directly.
     */
    File avatarFile;

    /**
     * True means merge is selected; it matters only for guest users, who alone see the checkbox.
     */
    private boolean mergeChecked = true;

    private View.OnClickListener mergeClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The checkbox and its container share this listener; each tap flips the image from
            // the current flag, then flips the flag.
            switch (v.getId()) {
                case R.id.check_fragment_create_profile_merge:
                case R.id.ll_fragment_create_profile_merge_container:
                    if (mergeChecked)
                        mergeCheckbox.setImageResource(R.drawable.checkbox);
                    else
                        mergeCheckbox.setImageResource(R.drawable.checkbox_selected);
                    mergeChecked = !mergeChecked;
                    break;
            }
        }
    };

    private ImageView mergeCheckbox;

    /**
     * Gallery Uris resolved to a file path are passed on to startCrop.
     */
    private FilePathResolver.PathCallback cropCallback = this::startCrop;

    /**
     * Starts CropActivity with request code 101, so the cropped path comes back to the 101 branch
     * of onActivityResult.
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
        return inflater.inflate(R.layout.fragment_create_profile, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // set the activity title
        hostActivity.setTitle2(R.string.title_create_profile);

        // get phone number and verifyCode from arguments
        this.phoneNumber = getArguments().getString("phoneNumber");
        this.verifyCode = getArguments().getString("verifyCode");

        // prepare the username keyboard listener
        usernameField = view.findViewById(R.id.profileUsername);
        usernameField.setOnEditorActionListener((tv, i, ke) -> onUsernameEditorAction(tv, i, ke));

        // prepare the password keyboard listener
        passwordField = view.findViewById(R.id.profilePassword);

        // prepare the confirm password keyboard listener
        confirmPasswordField = view.findViewById(R.id.profileConfirmPassword);
        // Only the confirm field submits the form; the password field has no editor listener.
        confirmPasswordField.setOnEditorActionListener((tv, i, ke) -> onConfirmEditorAction(tv, i, ke));

        // get the avatar image view layout
        avatarView = view.findViewById(R.id.imgAvatarCreateProfile);
        avatarView.setOnClickListener(v -> showAvatarDialog(v));

        TextView termsOfService = view.findViewById(R.id.tv_create_profile_terms_of_service);
        termsOfService.setMovementMethod(LinkMovementMethod.getInstance());

        UiHelper.applyAlphanumericFilter(usernameField);

        // The merge checkbox and its listener are set up only for guest users.
        if (UserPreferences.getInstance().isGuest()) {
            view.findViewById(R.id.ll_fragment_create_profile_merge_container).setVisibility(View.VISIBLE);
            mergeCheckbox = view.findViewById(R.id.check_fragment_create_profile_merge);
            mergeCheckbox.setOnClickListener(mergeClickListener);
            view.findViewById(R.id.ll_fragment_create_profile_merge_container).setOnClickListener(mergeClickListener);
        }
        LinearLayout avatarPart = view.findViewById(R.id.ll_activity_create_profile_avatarImage_part);
        LinearLayout editTextsPart = view.findViewById(R.id.ll_activity_create_profile_editTexts_part);

        // The avatar group and the text-field group slide in from opposite sides.
        ViewAnimations.slideInWithFade(avatarPart, -40, 600);
        ViewAnimations.slideInWithFade(editTextsPart, 40, 600);
    }

    /**
     * Done, Next, Go or a hardware Enter key moves focus to the password field; returning true
     * consumes the action, so the keyboard runs no default behaviour of its own.
     */
    private boolean onUsernameEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE ||
                actionId == EditorInfo.IME_ACTION_NEXT ||
                actionId == EditorInfo.IME_ACTION_GO ||
                (keyEvent != null && keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
            passwordField.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Hides the keyboard, then checks in order that all three fields are filled, that username and
     * password are each 6 to 15 characters after trimming, and that password equals the
     * confirmation; the first failing check shows its alert and nothing is sent.
     */
    private boolean onConfirmEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            InputMethodManager imm = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(confirmPasswordField.getWindowToken(), 0);


            //Get signup fields
            this.username = usernameField.getText().toString();
            this.password = passwordField.getText().toString();
            String confirmPassword = confirmPasswordField.getText().toString();

            if (this.username.isEmpty() || this.password.isEmpty() || confirmPassword.isEmpty()) {
                UiHelper.showAlertRes(R.string.alert_title_incorrect, R.string.feedback_error, hostActivity);
            } else {
                if (!isValidUsername(this.username) || !isValidUsername(this.password)) {
                    UiHelper.showAlertRes(R.string.alert_title_incorrect, R.string.alert_hint_message_login, hostActivity);
                } else {
                    // The comparison is exact and untrimmed, so "secret1 " and "secret1" do not
                    // match even though both pass the trimmed length check.
                    boolean passwordsEqual = (this.password != null
                            && confirmPassword != null
                            && this.password.equals(confirmPassword));

                    if (!passwordsEqual) {
                        UiHelper.showAlertRes(R.string.alert_title_incorrect, R.string.password_mismach, hostActivity);
                    } else {
                        // fields are valid
                        if (NetworkUtils.isNetworkAvailable(hostActivity)) {
                            // show some progress on UI
                            hostActivity.showProgress();

                            //Proceed to signup
                            ProfileAPIService profileAPIService = ApiServiceProvider.createProfileApiService();
                            Call<User> createProfileCall;
                            // The local database is opened before either request, whether or not a
                            // merge is sent.
                            UserPreferences.getInstance().initDatabase(hostActivity);
                            // Guests who keep merge checked send mergeProfile with the device
                            // ANDROID_ID, and everyone else sends createProfile; in both cases the
                            // username is lowercased, so "AliceB" is sent as "aliceb".
                            if (UserPreferences.getInstance().isGuest() && mergeChecked) {
                                String androidId = Settings.Secure.getString(
                                        hostActivity.getContentResolver(),
                                        Settings.Secure.ANDROID_ID);
                                createProfileCall = profileAPIService.mergeProfile(phoneNumber, verifyCode, username.toLowerCase(), password, androidId);
                            } else {
                                createProfileCall = profileAPIService.createProfile(phoneNumber, verifyCode, username.toLowerCase(), password);
                            }
                            createProfileCall.enqueue(new CreateProfileSignUpCallback(this));
                        } else {
                            UiHelper.showToastRes(hostActivity, R.string.error_no_connection);
                        }
                    }
                }
            }
        }
        // Returns false in all cases, including after a submit.
        return false;
    }

    private void onMediaSourceChosen(String[] mediaSources, DialogInterface dialog, int which) {
        // The choice is matched by its localized label, so the array order does not matter; a
        // label that is neither camera nor gallery does nothing.
        if (mediaSources[which].equals(getString(R.string.camera))) {
            cameraImagePath = ImageUtils.newPhotoPath();
            MediaUtils.openPhotoCamera(CreateProfileFragment.this, cameraImagePath);
        }

        if (mediaSources[which].equals(getString(R.string.gallery))) {
            MediaUtils.pickImageFromFragment(CreateProfileFragment.this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Cancelled or failed results leave the current avatar unchanged.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // image picked from the gallery
            case 10:
                mediaType = ProfileEditActivity.MEDIA_TYPE.PROFILE;
                // Resolves the picked Uri to a file path and crops it through cropCallback; data
                // must be non-null here.
                FilePathResolver.resolvePath(getActivity(), data.getData(), cropCallback);

                break;
            // photo taken with the camera
            case 100:
                // The camera photo is taken from cameraImagePath, which was set before launch, not
                // from data.
                Intent cropActivity = new Intent(hostActivity, CropActivity.class);
                cropActivity.putExtra("imagePath", cameraImagePath);
                cropActivity.putExtra("forCover", mediaType == ProfileEditActivity.MEDIA_TYPE.COVER);
                startActivityForResult(cropActivity, 101);

                break;
            case 101:
                // A missing, null or empty "path" extra from CropActivity leaves the current
                // avatar in place.
                if (data == null || !data.hasExtra("path")) {
                    return;
                }

                String cropedPath = data.getStringExtra("path");

                if (cropedPath == null || cropedPath.isEmpty()) {
                    return;
                }

                // The cropped file is shown in the avatar view and becomes the file uploaded after
                // the profile is created.
                ImageUtils.loadAvatar("file://" + cropedPath, avatarView);
                avatarFile = new File(cropedPath);

                break;
        }
    }

    /**
     * Trims before measuring, so surrounding spaces do not count: "  abcdef  " has length 6 and
     * passes, while "abcde" and any 16-character string fail.
     */
    private static boolean isValidUsername(String username) {
        username = username.trim();
        int length = username.length();
        return length >= 6 && length <= 15;
    }

    /**
     * Called by the sign-up callback when no avatar is queued, and by the upload callback after
     * every outcome.
     */
    final void openLogin() {
        hostActivity.showFragment(new EmailFragment());
    }

    /**
     * Passes the same mediaSources array to onMediaSourceChosen, so the reported index always
     * matches the list shown.
     */
    private void showAvatarDialog(View v) {
        String title = this.getResources().getString(R.string.alert_title_avatar);
        String[] mediaSources = this.getResources().getStringArray(R.array.media_source_array);

        UiHelper.showListDialog(this.getActivity(), title, mediaSources, (dialogInterface, i1) ->
                onMediaSourceChosen(mediaSources, dialogInterface, i1));
    }
}
