/*
 * Profile editor screen. It loads the stored profile from UserPreferences into the form and lets
 * the user edit the name, gender, location, talents and about text. It also lets the user pick,
 * crop, trim, play or remove the avatar, cover and intro video. Media edits are kept as paths plus
 * three flag sets (hasX, xChanged, xRemoved) that the package's callback classes read. Saving
 * first sends the text fields, then runs a chain with at most one request per media action in a
 * fixed order, each callback starting the next. Pickers return through onActivityResult by request
 * code; clip downloads arrive over the event bus.
 */
package com.velralio.profile.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.squareup.otto.Subscribe;
import com.velralio.R;
import com.velralio.analytics.EventTracker;
import com.velralio.app.BusProvider;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.common.MediaUtils;
import com.velralio.app.common.NetworkUtils;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.common.VideoProcessor;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.FilePathResolver;
import com.velralio.app.utils.MaxLengthFilter;
import com.velralio.app.utils.MediaUrls;
import com.velralio.app.utils.UiHelper;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.clipeditor.trim.TrimActivityVideo;
import com.velralio.media.activities.AttachMediaActivity;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.payloads.ClipDownloadedEvent;
import com.velralio.movies.services.FileDownloadService;
import com.velralio.profile.data.models.User;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ProfileEditActivity extends ToolbarActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Selected talents. They start from the launching intent's "talants" extra, are replaced by
     * the stored comma list when it is non-empty, and are updated from the talent picker's result.
     */
    private String[] talents;
    /**
     * Localized labels filled in onCreate, index 0 male and 1 female; the chosen label is what
     * gender holds.
     */
    private String[] genderOptions = new String[2];
    /**
     * Capitalized display form of the stored gender, e.g. "MALE" becomes "Male"; it is set to ""
     * when the dialog clears it.
     */
    String gender;

    private ImageView addPhotoButton;
    private ImageView addVideoButton;
    private ImageView addCoverButton;
    private ImageView avatarView;
    private ImageView coverView;
    /**
     * Play button for the intro. It is shown when a stored intro exists or a new intro was cut,
     * and hidden by Remove.
     */
    ImageView introPlayView;

    private View locationRow;
    private View genderRow;
    private View talentsRow;

    private EditText aboutEdit;
    private TextView locationText;
    private TextView genderText;
    private TextView talentsText;
    private EditText nameEdit;

    /**
     * Local files for the save chain. avatarPath and coverPath hold the camera target before
     * cropping and the cropped image after; videoPath holds the intro to upload or play. The
     * callback classes read these fields directly.
     */
    String avatarPath;
    String videoPath;
    String coverPath;
    /**
     * The file cutIntroClip writes the trimmed, scaled intro to; it is copied into videoPath once
     * the cut succeeds.
     */
    String introOutputPath;

    /**
     * Filled from the location text on click or from the location picker. saveProfile uses them
     * only to decide whether a placeholder location is sent as null.
     */
    private String city = "";
    private String country = "";

    /**
     * The image kind that the gallery path resolved by pathListener belongs to; it must be set
     * before pickMediaFromIntent runs.
     */
    private MEDIA_TYPE mediaType;

    /**
     * Whether each item is present right now. Each starts from a stored id above zero, becomes
     * true after a new crop or cut, and becomes false after Remove. A server removal is sent only
     * when the item is absent at save time.
     */
    boolean hasCover;
    boolean hasAvatar;
    boolean hasIntro;

    /**
     * Set once a new local file exists that the save chain must upload; no code in this class
     * resets these flags.
     */
    boolean avatarChanged = false;
    boolean coverChanged = false;
    boolean introChanged = false;

    /**
     * Set by the Remove option. Because they are combined with the has flags, removing an item and
     * then picking a new one skips the server removal.
     */
    boolean avatarRemoved = false;
    boolean coverRemoved = false;
    boolean introRemoved = false;

    /**
     * Serves both the list items and the Cancel button; for a list tap, which is the item index,
     * so Cancel is told apart by BUTTON_NEGATIVE. Tapping the option that is already selected
     * clears the gender: with gender "Male" at index 0, tapping Male again shows the gray
     * placeholder and sets gender to "".
     */
    private DialogInterface.OnClickListener genderListener = (dialog, which) -> {
        AlertDialog dialog1 = (AlertDialog) dialog;
        ListView listView = dialog1.getListView();
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            return;
        }
        int position = listView.getCheckedItemPosition();
        boolean gm = getGenderIndex() != position;
        if (gm) {
            gender = genderOptions[position];
            genderText.setText(gender);
            genderText.setTextColor(Color.BLACK);
        } else {
            genderText.setText(getString(R.string.gender));
            genderText.setTextColor(Color.GRAY);
            gender = "";
        }

        Handler handler = new Handler();
        // The dialog closes 300 ms after a choice instead of at once.
        handler.postDelayed(() -> dialog.cancel(), 300);
    };
    /**
     * Runs when a gallery image's file path has been resolved. It hides the progress shown in
     * onActivityResult and sends the image to the cropper for the current mediaType.
     */
    private FilePathResolver.PathCallback pathListener = (path, uri) -> {
        hideProgress();
        openCropper(path, mediaType);
    };

    /**
     * Confirms a save started from the toolbar; No leaves the editor open with nothing sent.
     */
    private DialogInterface.OnClickListener confirmListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
                saveProfile();
                break;
            case DialogInterface.BUTTON_NEGATIVE:
                break;
        }
    };
    /**
     * Handles only the save item; returning false lets the toolbar handle any other item.
     */
    private Toolbar.OnMenuItemClickListener menuListener = item -> {
        int id = item.getItemId();
        if (id == R.id.action_save) {
            UiHelper.showTwoButtonDialogRes(R.string.talent,
                    R.string.change_profile_alert_message,
                    R.string.yes,
                    R.string.no,
                    ProfileEditActivity.this,
                    confirmListener
            );
            return true;
        }
        return false;
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);

        // The labels must be loaded before getGenderIndex runs, because it compares gender against
        // them.
        genderOptions[0] = getResources().getString(R.string.gender_male);
        genderOptions[1] = getResources().getString(R.string.gender_female);

        avatarView = (ImageView) findViewById(R.id.imgMaskAvatar);
        addPhotoButton = (ImageView) findViewById(R.id.imgAddPhoto);
        addVideoButton = (ImageView) findViewById(R.id.imgAddVideo);
        addCoverButton = (ImageView) findViewById(R.id.imgAddCover);
        introPlayView = (ImageView) findViewById(R.id.iv_activity_edit_profile_play_intro);
        coverView = (ImageView) findViewById(R.id.iv_activity_edit_profile_new_cover);
        locationRow = findViewById(R.id.lnLocation);
        nameEdit = (EditText) findViewById(R.id.edtDisplayName);
        locationText = (TextView) findViewById(R.id.txtMyProfileLocation);
        genderRow = findViewById(R.id.lnGender);
        genderText = (TextView) findViewById(R.id.txtGender);
        talentsRow = findViewById(R.id.lnTalantPart);
        talentsText = (TextView) findViewById(R.id.txtTalants);
        aboutEdit = (EditText) findViewById(R.id.edtAbout);
        // The play button starts visible only when a stored intro exists.
        if (UserPreferences.getInstance().getIntroId() > 0) {
            introPlayView.setVisibility(View.VISIBLE);
        }
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            if (bundle.containsKey("talants")) {
                talents = bundle.getStringArray("talants");
            }
        }
        // Stored talents take priority over the intent extra when present.
        String dbTa = UserPreferences.getInstance().getTalents();
        if (dbTa != null && !dbTa.isEmpty()) {
            talents = dbTa.split(",");

        }
        // Ids above zero mean the item exists on the server; these values seed the has flags.
        hasCover = UserPreferences.getInstance().getCoverId() > 0;
        hasAvatar = UserPreferences.getInstance().getAvatarId() > 0;
        hasIntro = UserPreferences.getInstance().getIntroId() > 0;

        addPhotoButton.setOnClickListener(this);
        addCoverButton.setOnClickListener(this);
        addVideoButton.setOnClickListener(this);
        talentsRow.setOnClickListener(this);
        talentsText.setOnClickListener(this);
        locationRow.setOnClickListener(this);
        locationText.setOnClickListener(this);
        genderRow.setOnClickListener(this);
        genderText.setOnClickListener(this);
        introPlayView.setOnClickListener(this);

        genderRow.setOnTouchListener(this);
        genderText.setOnTouchListener(this);
        talentsRow.setOnTouchListener(this);
        talentsText.setOnTouchListener(this);
        locationRow.setOnTouchListener(this);
        locationText.setOnTouchListener(this);
        InputFilter[] FilterArray = new InputFilter[1];
        FilterArray[0] = new InputFilter.LengthFilter(28);
        nameEdit.setFilters(FilterArray);

        InputFilter[] aboutFilterArray = new InputFilter[1];
        aboutFilterArray[0] = new InputFilter.LengthFilter(500);
        aboutEdit.setFilters(aboutFilterArray);

        gender = UserPreferences.getInstance().getGender();
        if (!TextUtils.isEmpty(gender)) {
            // Capitalizes the first letter and lowercases the rest, e.g. "FEMALE" becomes
            // "Female"; getGenderIndex needs an exact match with a label.
            gender = Character.toUpperCase(gender.charAt(0)) + gender.substring(1).toLowerCase();
        }

        String fetchTalants = null;
        if (UserPreferences.getInstance().getTalents() != null && !UserPreferences.getInstance().getTalents().isEmpty()) {
            fetchTalants = UserPreferences.getInstance().getTalents();
        } else {
            fetchTalants = getResources().getString(R.string.title_talents);
        }
        // Shows the placeholder title when no talents are stored; the stored case is set again
        // below with its color.
        talentsText.setText(formatTalents(fetchTalants));
        aboutEdit.setText(UserPreferences.getInstance().getPersonalInfo());
        aboutEdit.setSelection(aboutEdit.getText().length());
        if (gender == null || gender.isEmpty()) {
            genderText.setText(getString(R.string.gender));
            genderText.setTextColor(Color.GRAY);
        } else {
            genderText.setText(gender);
            genderText.setTextColor(Color.BLACK);
        }
        String fetchedTalents = UserPreferences.getInstance().getTalents();
        if (!TextUtils.isEmpty(fetchedTalents)) {
            talentsText.setText(formatTalents(fetchedTalents));
            talentsText.setTextColor(Color.BLACK);

        } else {
            talentsText.setTextColor(Color.GRAY);

        }

        String fetchedAbout = UserPreferences.getInstance().getPersonalInfo();
        if (!TextUtils.isEmpty(fetchedAbout)) {
            aboutEdit.setText(fetchedAbout);
        }
        String fetchedLocation = UserPreferences.getInstance().getLocation();
        // A lone "," means neither city nor country. With exactly two parts, each part is trimmed,
        // e.g. "Paris ,France" shows "Paris, France"; any other form is shown as stored.
        if (!TextUtils.isEmpty(fetchedLocation) && !fetchedLocation.equals(",")) {
            locationText.setText(fetchedLocation.split(",").length == 2 ? fetchedLocation.split(",")[0].trim() + ", " + fetchedLocation.split(",")[1].trim() : fetchedLocation);
            locationText.setTextColor(Color.BLACK);
        } else {
            locationText.setTextColor(Color.GRAY);
        }
        nameEdit.setText(UserPreferences.getInstance().getDisplayName());
        nameEdit.setSelection(nameEdit.getText().length());

        // The existing cover and avatar are loaded from the server by id; the cover uses the
        // thumbnail URL.
        if (UserPreferences.getInstance().getCoverId() > 0) {
            ImageUtils.loadRoundedImage(MediaUrls.thumbUrl(UserPreferences.getInstance().getCoverId()), coverView, 0);
        }
        if (UserPreferences.getInstance().getAvatarId() > 0) {
            ImageUtils.loadAvatar(MediaUrls.fileUrl(UserPreferences.getInstance().getAvatarId()), avatarView);
        }
        initFFmpeg();

        nameEdit.clearFocus();
        // Enter hides the keyboard; returning false lets the key still reach the field.
        nameEdit.setOnKeyListener((v, keyCode, event) -> {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(nameEdit.getWindowToken(), 0);
            }
            return false;
        });
        // setFilters replaces the whole filter array, so the 28-character LengthFilter set earlier
        // no longer applies and only MaxLengthFilter limits the name.
        nameEdit.setFilters(new InputFilter[]{new MaxLengthFilter()});
        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.setNavigationOnClickListener(this::onNavigationClicked);
        toolbar.inflateMenu(R.menu.menu_profile_edit);
        toolbar.setOnMenuItemClickListener(menuListener);
        toolbar.setTitle(R.string.title_edit);
        AppUtils.centerToolbarTitle(this, toolbar);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering while resumed lets onClipDownloadedResponseEvent receive download results;
        // an event posted while the screen is paused is not delivered here.
        BusProvider.getInstance().register(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        BusProvider.getInstance().unregister(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // camera permission requested for the avatar photo
            case 3: {
                if (isPermissionGranted(grantResults)) {
                    showMediaSourceDialog(MEDIA_TYPE.PROFILE, hasAvatar, getString(R.string.alert_title_avatar));
                } else {
                    UiHelper.showToastRes(ProfileEditActivity.this, R.string.permission_denied);
                }
            }
        }
    }
    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    /**
     * Normalizes separators to ", ": " , " first collapses to ",", then every "," gets a trailing
     * space, so "Dance , Singing,Acting" becomes "Dance, Singing, Acting". Null or empty input is
     * returned unchanged.
     */
    private static String formatTalents(String talents) {
        if (talents == null || talents.isEmpty()) {
            return talents;
        }
        return talents.replaceAll(" , ", ",").replaceAll(",", ", ");
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any non-OK result, such as a cancelled picker, only hides the progress indicator.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                // avatar picked from the gallery
                case 10:
                    showProgress();
                    // mediaType is set before resolving because pathListener reads it when the
                    // path arrives.
                    mediaType = MEDIA_TYPE.PROFILE;
                    pickMediaFromIntent(data, pathListener);
                    break;

                // cover picked from the gallery
                case 7:
                    showProgress();
                    mediaType = MEDIA_TYPE.COVER;
                    pickMediaFromIntent(data, pathListener);
                    break;

                // intro video recorded
                case 5:
                    // The recorder's output path is read from CapturedData, not from data.
                    handleVideoPath(CapturedData.getInstance().getCapturedDataPath());
                    break;

                // intro video picked from the gallery
                case 14: {
                    if (data != null) {
                        FilePathResolver.resolvePath(this, data.getData(), (path, uri) ->
                                onMediaPicked(path, uri));
                    }
                }
                break;
                // avatar photo taken with the camera
                case 4:
                    // avatarPath already names the camera's output file, because
                    // showMediaSourceDialog set it before opening the camera.
                    openCropper(avatarPath, MEDIA_TYPE.PROFILE);
                    break;
                // cover photo taken with the camera
                case 6:
                    openCropper(coverPath, MEDIA_TYPE.COVER);
                    break;
                // cover cropped
                case 8:
                    // A cropped cover counts as present again, so if it was removed earlier, only
                    // the upload is sent and not the removal.
                    if (data != null && data.hasExtra("path")) {
                        String croppedPath = data.getStringExtra("path");
                        if (croppedPath != null && !croppedPath.isEmpty()) {
                            showMedia("file://" + croppedPath, MEDIA_TYPE.COVER);
                            coverPath = croppedPath;
                            coverChanged = true;
                            hasCover = true;
                        }
                    }
                    break;
                // avatar cropped
                case 9:
                    if (data != null && data.hasExtra("path")) {
                        String croppedPath = data.getStringExtra("path");
                        if (croppedPath != null && !croppedPath.isEmpty()) {
                            showMedia("file://" + croppedPath, MEDIA_TYPE.PROFILE);
                            avatarPath = croppedPath;
                            avatarChanged = true;
                            hasAvatar = true;
                        }
                    }
                    break;
                // intro video trimmed
                case 13:
                    if (data != null) {
                        // videoPath points at the untrimmed source until the cut finishes.
                        videoPath = CapturedData.getInstance().getCapturedDataPath();
                        // The trim screen returns start and end in ms, and the duration is their
                        // difference: start 4000 and end 14000 cut 10000 ms beginning at 4 s.
                        cutIntroClip(data.getExtras().getInt("video_start"), data.getExtras().getInt("video_end") - data.getExtras().getInt("video_start"));
                    }
                    break;
                // Talent picker result. An absent or empty "talants" value shows the gray
                // placeholder, and talents keeps its old array when the key is absent.
                case 2:
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            String result = "";
                            if (bundle.containsKey("talants")) {
                                result = bundle.getString("talants");
                                talents = result.split(",");
                            }
                            if (result.equals("")) {
                                talentsText.setText(getResources().getString(R.string.title_talents));
                                talentsText.setTextColor(Color.GRAY);
                            } else {
                                talentsText.setText(formatTalents(result));
                                talentsText.setTextColor(Color.BLACK);
                            }
                        }
                    }
                    break;
                // Location picker result; a missing key sets that part to null.
                case 3:
                    if (data != null) {
                        Bundle bundle = data.getExtras();
                        if (bundle != null) {
                            if (bundle.containsKey("city")) {
                                city = bundle.getString("city");
                            } else {
                                city = null;
                            }
                            if (bundle.containsKey("country")) {
                                country = bundle.getString("country");
                            } else {
                                country = null;
                            }
                            locationText.setText(city + ", " + country);
                            locationText.setTextColor(Color.BLACK);
                        }
                    }
                    break;

                // intro chosen from the user's clips
                case 12:
                    // Only the first chosen clip is used. FileDownloadService performs the
                    // download, and its result arrives as a ClipDownloadedEvent; the progress
                    // stays up until then.
                    if (data != null && data.hasExtra("clips")) {
                        ArrayList<Clip> clipPaths = (ArrayList<Clip>) data.getSerializableExtra("clips");
                        if (clipPaths != null && clipPaths.size() > 0) {
                            showProgress();
                            Clip clip = clipPaths.get(0);
                            Intent intent = new Intent(this, FileDownloadService.class);
                            intent.putExtra("DOWNLOAD_TYPE", 9);
                            intent.putExtra("clip_id", clip.getId());
                            intent.putExtra("media_type", clip.getType());
                            startService(intent);
                        }
                    }
                    break;
            }
        } else {
            hideProgress();
        }
    }

    @Subscribe
    public void onClipDownloadedResponseEvent(ClipDownloadedEvent event) {
        // Only events with position 9 are handled, the same value sent as DOWNLOAD_TYPE when the
        // download was started.
        if (event.position == 9) {
            if (event.clips != null && event.clips.size() > 0) {
                videoPath = event.clips.get(0).getMediaPath();
                handleVideoPath(videoPath);
            } else {
                UiHelper.showToastRes(this, R.string.error_something_went_wrong);
            }
            hideProgress();
        }
    }

    @Override
    public void onBackPressed() {

        // Leaves without asking only when no media flag is set and every text field matches the
        // stored value. An empty stored location, about text or talent list counts as unchanged
        // whatever the field holds. Talents are compared with all spaces removed, or pass if the
        // field still shows the placeholder title.
        if (!avatarChanged && !avatarRemoved && !coverChanged && !coverRemoved && !introChanged && !introRemoved
                && gender.toLowerCase().equals(UserPreferences.getInstance().getGender().toLowerCase())
                && nameEdit.getText().toString().trim().equals(UserPreferences.getInstance().getDisplayName())
                && ("".equals(UserPreferences.getInstance().getLocation()) || locationText.getText().toString().trim().equals(UserPreferences.getInstance().getLocation()))
                && ("".equals(UserPreferences.getInstance().getPersonalInfo()) || aboutEdit.getText().toString().trim().equals(UserPreferences.getInstance().getPersonalInfo()))
                && ("".equals(UserPreferences.getInstance().getTalents()) || talentsText.getText().toString().trim().replaceAll(" ", "").equals(UserPreferences.getInstance().getTalents().trim().replaceAll(" ", "")) || talentsText.getText().toString().trim().replaceAll(" ", "").equals(getString(R.string.title_talents)))
                ) {
            super.onBackPressed();
        } else {
            // Yes runs saveProfile, whose chain ends the screen; No discards the edits through the
            // plain back behaviour.
            UiHelper.showTwoButtonDialog(getString(R.string.talent), getString(R.string.change_profile_alert_message), getString(R.string.yes), getString(R.string.no), this, (dialog, which) -> {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        saveProfile();
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        super.onBackPressed();
                        break;
                }
            });
        }
    }

    /**
     * Resolves the picked Uri to a file path and hands it to callback.
     */
    private void pickMediaFromIntent(Intent data, FilePathResolver.PathCallback callback) {
        FilePathResolver.resolvePath(ProfileEditActivity.this, data.getData(), callback);
    }

    /**
     * The result returns with code 8 for covers and 9 for avatars; "forCover" tells the cropper
     * which kind of image it gets.
     */
    private void openCropper(String path, MEDIA_TYPE type) {
        Intent intent = new Intent(ProfileEditActivity.this, CropActivity.class);
        intent.putExtra("imagePath", path);
        intent.putExtra("forCover", type == MEDIA_TYPE.COVER);
        startActivityForResult(intent, type == MEDIA_TYPE.COVER ? 8 : 9);
    }

    /**
     * Sends the text fields first, and starts the media chain only after they are accepted, so a
     * rejected details update sends no media requests.
     */
    private void saveProfile() {
        if (NetworkUtils.isNetworkAvailable(this)) {
            showProgress();
            User user = new User();
            // A cleared gender is neither sent nor written to preferences, so the stored gender
            // stays.
            if (!TextUtils.isEmpty(gender)) {
                user.setGender(gender.toUpperCase());
            }
            user.setDisplayName(nameEdit.getText().toString().trim());
            // Location is sent as null only when the text still shows the placeholder and city or
            // country is empty; otherwise the displayed text is sent unchanged.
            String location = locationText.getText().toString().equals(getResources().getString(R.string.location)) && (TextUtils.isEmpty(city) || TextUtils.isEmpty(country)) ? null : locationText.getText().toString();
            user.setLocation(location);
            user.setAboutMe(aboutEdit.getText().toString().trim());
            // The placeholder sends an empty string. Otherwise the display separators are undone,
            // e.g. "Dance, Singing" becomes "Dance,Singing", the form stored in preferences.
            user.setTalents(talentsText.getText().toString().equals(getResources().getString(R.string.title_talents)) ? "" : talentsText.getText().toString().replaceAll(", ", ","));
            ApiServiceProvider.createProfileApiService().updateUserDetails(user).enqueue(new Callback<Void>() {
                @Override
                public void onResponse(Call<Void> call, Response<Void> response) {
                    if (!response.isSuccessful()) {
                        hideProgress();
                        UiHelper.showToast(ProfileEditActivity.this, getString(R.string.error_something_went_wrong));
                        return;
                    }

                    // Preferences are updated only after the server has accepted the details.
                    if (!TextUtils.isEmpty(gender)) {
                        UserPreferences.getInstance().setGender(user.getGender());
                    }
                    UserPreferences.getInstance().setDisplayName(user.getDisplayName());
                    UserPreferences.getInstance().setLocation(user.getLocation());
                    UserPreferences.getInstance().setPersonalInfo(user.getAboutMe());
                    UserPreferences.getInstance().setTalents(user.getTalents());

                    // Only the first applicable step starts here, in the order avatar removal,
                    // cover removal, intro removal, avatar upload, intro upload, cover upload;
                    // each callback class continues with the later steps. Example: with the avatar
                    // removed and a new cover cropped, AvatarRemoveCallback runs, its cover-upload
                    // branch sends the cover, and CoverUploadCallback shows the final dialog.
                    if (!hasAvatar && avatarRemoved) {
                        ApiServiceProvider.createProfileApiService().removeAvatar().enqueue(new AvatarRemoveCallback(ProfileEditActivity.this));
                    } else if (!hasCover && coverRemoved) {
                        ApiServiceProvider.createProfileApiService().removeCover().enqueue(new CoverRemoveCallback(ProfileEditActivity.this));
                    } else if (!hasIntro && introRemoved) {
                        ApiServiceProvider.createProfileApiService().removeIntro().enqueue(new IntroRemoveCallback(ProfileEditActivity.this));
                    } else if (avatarChanged) {
                        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(avatarPath));
                        ApiServiceProvider.createProfileApiService().uploadAvatar(requestBody).enqueue(new AvatarUploadCallback(ProfileEditActivity.this));
                    } else if (introChanged) {
                        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(videoPath));
                        RequestBody thumbBody = null;
                        try {
                            // A thumbnail that cannot be built leaves thumbBody null, and the
                            // intro is still sent.
                            thumbBody = RequestBody.create(MediaType.parse("multipart/form-data"), createIntroThumbnail());
                        } catch (Exception e) {}
                        ApiServiceProvider.createProfileApiService().uploadIntro(requestBody, thumbBody).enqueue(new IntroUploadCallback(ProfileEditActivity.this));
                    } else if (coverChanged) {
                        RequestBody requestBody = RequestBody.create(MediaType.parse("multipart/form-data"), new File(coverPath));
                        ApiServiceProvider.createProfileApiService().uploadCover(requestBody).enqueue(new CoverUploadCallback(ProfileEditActivity.this));
                    } else {
                        hideProgress();
                        Intent returnIntent = new Intent();
                        UiHelper.showAlertDialog(getString(R.string.talent), getString(R.string.user_info_updated_successfully), ProfileEditActivity.this, (dialog, which) -> {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    setResult(Activity.RESULT_OK, returnIntent);
                                    finish();
                                    break;
                            }
                        });
                    }
                    // Logged once the details save succeeds, whether or not media steps are still
                    // running.
                    EventTracker.logEvent("vq_my_talent_save_changes");
                }

                @Override
                public void onFailure(Call<Void> call, Throwable t) {
                    hideProgress();
                    UiHelper.showToast(ProfileEditActivity.this, getString(R.string.error_something_went_wrong));
                    setResult(Activity.RESULT_CANCELED);
                    finish();
                }
            });
        } else {
            // Without a network, nothing is sent and the edits stay on screen.
            UiHelper.showAlertWithListenerRes(R.string.error_no_connection, this, null);

        }

    }

    /**
     * startTime and duration are in ms. The output goes next to the source with "_profile.mp4" in
     * place of ".mp4", or appended when the path has no ".mp4". The command has no -y overwrite
     * flag, so an earlier output is deleted
     * first.
     */
    private void cutIntroClip(int startTime, int duration) {
        // The source is the CapturedData path set by handleVideoPath, not videoPath.
        String filePath = CapturedData.getInstance().getCapturedDataPath();
        introOutputPath = filePath.contains(".mp4") ? filePath.replace(".mp4", "_profile.mp4") : filePath + "_profile.mp4";
        File profileClip = new File(introOutputPath);
        if (profileClip.exists()) {
            profileClip.delete();
        }
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(CapturedData.getInstance().getCapturedDataPath());
        int degrees = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION));   // degrees can be 0, 90, 180, 270

        // Width and height are the frame size as stored in the file, before rotation is applied.
        int height = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT));
        int width = Integer.parseInt(mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH));
        try {
            mmr.release();
        } catch (IOException e) {
            e.printStackTrace();
        }

        boolean isVertical = false;

        // A clip is vertical when its frame shows taller after rotation: 1920x1080 stored with
        // rotation 90 is vertical, and so is 720x1280 at rotation 0.
        if ((degrees == 90 || degrees == 270) && width > height) {
            isVertical = true;

        }else  if((degrees == 0 || degrees == 180) && height > width){
            isVertical = true;
        }

        // Vertical clips get a height of 480 and the others a width of 480; -1 lets ffmpeg keep
        // the aspect ratio.
        String widthInput = isVertical ? "-1:480" : "480:-1";
        // Times are written in seconds after "00:00:". A startTime of 2500 gives "00:00:2.5", and
        // a duration of 7800 is floored to "00:00:7.0", so any partial last second is dropped.
        String query = String.format("-i %s -ss %s -t %s", com.velralio.media.playback.MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()), "00:00:" + startTime / 1000d, "00:00:" + Math.floor(duration / 1000d)) + " -strict experimental -preset ultrafast -vf scale=" + widthInput + " " + com.velralio.media.playback.MediaUtils.escapeSpaces(introOutputPath);
        // The command is split on spaces into arguments, and each token then has the fixed marker
        // sequence turned back into a space.
        String[] cmd = query.split(" ");
        for (int i = 0; i < cmd.length; i++) {
            cmd[i] = cmd[i].replace("%20%^&!@##$%$%^", " ");
        }

        if (cmd.length != 0) {

            showProgress();
            executeCommand(cmd, new VideoProcessor.ProcessCallback() {
                // Only a successful cut marks the intro as changed and points videoPath at the cut
                // file.
                @Override
                public void onSuccess() {
                    hideProgress();
                    videoPath = introOutputPath;
                    hasIntro = true;
                    introChanged = true;
                    introPlayView.setVisibility(View.VISIBLE);
                }

                @Override
                public void onError() {
                    UiHelper.showToastRes(ProfileEditActivity.this, R.string.error_something_went_wrong);
                }
            });
        }

    }

    /**
     * Writes a JPEG frame of videoPath to the fixed file "intro_thumb" in MediaPaths.rootDir,
     * overwriting it on each call. An IOException is only printed, a video with no frame leaves
     * the file empty, and the file is returned anyway. Package-private so the callbacks can call it.
     */
    final File createIntroThumbnail() {
        String mStoragePath = MediaPaths.rootDir;

        File storageDir = new File(mStoragePath);

        // Create the storage directory if it does not exist
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }

        File imageFile = new File(storageDir, "intro_thumb");

        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            try {
                Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath,
                        MediaStore.Images.Thumbnails.MINI_KIND);
                if (thumb != null) {
                    thumb.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
            } finally {
                // close runs in finally, so the stream is released even if compress throws.
                fos.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        return imageFile;
    }

    /**
     * Shows a picked image: avatars go through loadAvatar, and covers go through loadImage with
     * the cover view made visible again after any Remove.
     */
    private void showMedia(String imagePath, MEDIA_TYPE type) {
        switch (type) {
            case PROFILE:
                ImageUtils.loadAvatar(imagePath, avatarView);
                break;
            case COVER:
                ImageUtils.loadImage(imagePath, coverView);
                coverView.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Any click hides the keyboard for both text fields.
        AppUtils.hideKeyboard(this, nameEdit);
        AppUtils.hideKeyboard(this, aboutEdit);
        boolean permission = false;
        switch (v.getId()) {
            case R.id.imgAddPhoto:
                // Only the avatar button checks camera permission. When it is denied, CAMERA is
                // requested with code 3 and the dialog opens from onRequestPermissionsResult.
                int hasCameraPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA);
                if (hasCameraPermission == PackageManager.PERMISSION_GRANTED) {
                    permission = true;
                } else if (hasCameraPermission == PackageManager.PERMISSION_DENIED) {
                    ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE);
                    ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 3);
                }
                if (permission) {
                    showMediaSourceDialog(MEDIA_TYPE.PROFILE, hasAvatar, getString(R.string.alert_title_avatar));
                }
                break;
            case R.id.imgAddVideo:
                // hasIntro and hasCover decide whether the dialog offers Remove.
                showMediaSourceDialog(MEDIA_TYPE.VIDEO, hasIntro, getString(R.string.alert_title_vavatar));
                break;
            case R.id.imgAddCover:
                showMediaSourceDialog(MEDIA_TYPE.COVER, hasCover, getString(R.string.alert_title_cover));
                break;
            case R.id.iv_activity_edit_profile_play_intro: {
                // A newly cut intro plays from videoPath. Otherwise the stored intro plays from
                // clipDir plus its id and ".mp4", and is downloaded there first when that file is
                // missing.
                if (introChanged) {
                    ArrayList<Clip> clipPaths = toClipList(videoPath);;
                    AppUtils.startMediaViewer(this, clipPaths);
                } else {
                    final Long introId = UserPreferences.getInstance().getIntroId();
                    String clipFile = MediaPaths.clipDir + introId + ".mp4";
                    if (new File(clipFile).exists()) {
                        ArrayList<Clip> clipPaths = toClipList(clipFile);;
                        AppUtils.startMediaViewer(this, clipPaths);
                    } else {
                        if (NetworkUtils.isNetworkAvailable(this)) {
                            showProgress();
                            ApiServiceProvider.createMoviesApiService().downloadFile(introId).enqueue(new Callback<ResponseBody>() {
                                @Override
                                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                                    hideProgress();
                                    if (response.isSuccessful()) {
                                        String clipFile = MediaPaths.clipDir + introId + ".mp4";
                                        // The downloaded body is written to the cache file, so a
                                        // later tap finds it and plays it without downloading.
                                        boolean writtenToDisk = MediaUtils.copyStreamToFile(response.body().byteStream(), new File(clipFile));
                                        if (writtenToDisk) {
                                            ArrayList<Clip> clipPaths = toClipList(clipFile);;
                                            AppUtils.startMediaViewer(ProfileEditActivity.this, clipPaths);
                                        } else {
                                            UiHelper.showToastRes(ProfileEditActivity.this, R.string.can_not_play_video);
                                        }

                                    } else {
                                        UiHelper.showToastRes(ProfileEditActivity.this, R.string.can_not_play_video);
                                    }
                                }

                                @Override
                                public void onFailure(Call<ResponseBody> call, Throwable t) {
                                    // A failed download also closes the editor.
                                    UiHelper.showToastRes(ProfileEditActivity.this, R.string.can_not_play_video);
                                    ProfileEditActivity.this.finish();
                                }
                            });
                        } else {
                            UiHelper.showToastRes(this, R.string.error_no_connection);
                        }
                    }
                }
                break;
            }
            case R.id.txtGender:
            case R.id.lnGender:
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.gender);
                // getGenderIndex returns -1 when nothing matches, which leaves no item checked.
                builder.setSingleChoiceItems(genderOptions, getGenderIndex(), genderListener);
                builder.setNegativeButton(R.string.cancel, genderListener);
                builder.create();
                builder.show();
                break;
            case R.id.txtMyProfileLocation:
            case R.id.lnLocation: {
                Intent intent = new Intent(this, LocationSelectionActivity.class);
                boolean locationAvailable = false;
                // Splits the shown text at the last comma, so "Austin, Texas, USA" gives city
                // "Austin, Texas" and country "USA". The placeholder, or text without a comma,
                // sends no extras.
                String loc = locationText.getText().toString();
                if (!TextUtils.isEmpty(loc)) {
                    if (!loc.equals(getString(R.string.location))) {
                        if (loc.contains(",")) {
                            city = loc.substring(0, loc.lastIndexOf(",")).trim();
                            country = loc.substring(loc.lastIndexOf(",") + 1, loc.length()).trim();
                            locationAvailable = true;
                        }

                    }
                }
                if (locationAvailable) {
                    intent.putExtra("country", country.trim());
                    intent.putExtra("city", city.trim());
                }
                // The picker's answer comes back as case 3 in onActivityResult.
                startActivityForResult(intent, 3);
                break;
            }
            case R.id.txtTalants:
            case R.id.lnTalantPart: {
                Intent intent = new Intent(this, TalentCheckActivity.class);
                if (talents != null && talents.length > 0) {
                    // The current selection goes to the picker as one comma-separated string; the
                    // answer comes back as case 2.
                    intent.putExtra("talants", joinTalents(talents));
                }
                startActivityForResult(intent, 2);
                break;
            }

        }
    }

    /**
     * Options come from a string array that includes Remove only when hasPreviousValue is true.
     * The chosen option is matched by its label text, not its index, so the array labels must
     * equal the camera, record, gallery, select-from-clips and remove strings.
     */
    private void showMediaSourceDialog(MEDIA_TYPE type, boolean hasPreviousValue, String title) {
        int arrayRes;
        if (type == MEDIA_TYPE.VIDEO) {
            arrayRes = hasPreviousValue ? R.array.media_source_array_intro_with_remove : R.array.media_array_intro;
        } else {
            arrayRes = hasPreviousValue ? R.array.media_source_array_with_remove : R.array.media_source_array;
        }
        String[] options = getResources().getStringArray(arrayRes);

        UiHelper.showListDialog(this, title, options, (dialog, which) -> {
            if (options[which].equals(getString(R.string.camera)) || options[which].equals(getString(R.string.alert_action_record))) {
                if (type == MEDIA_TYPE.COVER) {
                    // The camera writes to a fresh path that is stored first, because
                    // onActivityResult codes 6 and 4 crop that same path.
                    coverPath = ImageUtils.newPhotoPath();
                    MediaUtils.openCameraForChat(ProfileEditActivity.this, coverPath, false, 6);
                }

                if (type == MEDIA_TYPE.PROFILE) {
                    avatarPath = ImageUtils.newPhotoPath();
                    MediaUtils.openCameraForChat(ProfileEditActivity.this, avatarPath, false, 4);
                }
                if (type == MEDIA_TYPE.VIDEO) {
                    videoPath = ImageUtils.newVideoPath();
                    // A recorded intro returns with code 5, and case 5 reads its path from
                    // CapturedData.
                    MediaUtils.openVideoRecorder(this, videoPath, false, 10, 5);
                }
            }
            if (type == MEDIA_TYPE.PROFILE && options[which].equals(getString(R.string.gallery))) {
                MediaUtils.pickImage(ProfileEditActivity.this, 10);
            }
            if (type == MEDIA_TYPE.COVER && options[which].equals(getString(R.string.gallery))) {
                MediaUtils.pickImage(ProfileEditActivity.this, 7);
            }
            if (type == MEDIA_TYPE.VIDEO && options[which].equals(getString(R.string.gallery))) {
                coverView.setVisibility(View.INVISIBLE);
                Intent intent;
                // Below API 19 ACTION_PICK is used, and from 19 on ACTION_GET_CONTENT; both return
                // with code 14.
                if (Build.VERSION.SDK_INT < 19) {
                    intent = new Intent(Intent.ACTION_PICK);
                    intent.setType("video/*");
                } else {
                    intent = new Intent(Intent.ACTION_GET_CONTENT);
                    intent.setType("video/*");
                }
                startActivityForResult(intent, 14);
            }
            if (type == MEDIA_TYPE.VIDEO && options[which].equals(getString(R.string.select_from_clips))) {
                coverView.setVisibility(View.INVISIBLE);
                Intent intent = new Intent(this, AttachMediaActivity.class);
                intent.putExtra("type", 1);
                intent.putExtra("exclude.external.sources", true);
                intent.putExtra("media.single.choice", true);
                // The clip picker's result returns as code 12.
                startActivityForResult(intent, 12);
            }
            // Remove only changes local flags and views; the server removal happens later in the
            // save chain.
            if (options[which].equals(getString(R.string.remove))) {
                if (type == MEDIA_TYPE.COVER) {
                    hasCover = false;
                    coverRemoved = true;
                    coverView.setVisibility(View.INVISIBLE);
                } else if (type == MEDIA_TYPE.PROFILE) {
                    hasAvatar = false;
                    avatarRemoved = true;
                    avatarView.setImageResource(R.drawable.ic_avatar_default);
                    avatarView.setBackgroundResource(R.drawable.ic_avatar_edit_mask);
                } else if (type == MEDIA_TYPE.VIDEO) {
                    hasIntro = false;
                    introRemoved = true;
                    introPlayView.setVisibility(View.INVISIBLE);
                }
            }
        });
    }

    /**
     * Joins with "," and no spaces, so {"Dance","Acting"} gives "Dance,Acting"; null or empty
     * input gives "".
     */
    private static String joinTalents(String[] talents) {
        StringBuilder result = new StringBuilder();
        if (talents != null && talents.length > 0) {
            result.append(talents[0]);
            for (int i = 1; i < talents.length; ++i) {
                result.append(",").append(talents[i]);
            }
        }
        return result.toString();
    }

    /**
     * Finds gender among genderOptions by exact text match, returning -1 when gender is null or
     * matches neither label.
     */
    private int getGenderIndex() {
        if (gender != null) {
            for (int i = 0; i < genderOptions.length; ++i) {
                if (genderOptions[i].equals(gender)) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * A touch on a row or on its text highlights the whole row.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (v.getId()) {
            case R.id.txtGender:
            case R.id.lnGender:
                return highlightOnTouch(genderRow, event);
            case R.id.txtMyProfileLocation:
            case R.id.lnLocation:
                return highlightOnTouch(locationRow, event);
            case R.id.txtTalants:
            case R.id.lnTalantPart:
                return highlightOnTouch(talentsRow, event);
        }
        return false;
    }

    /**
     * DOWN shows the pressed color, MOVE keeps it, and any other action such as UP or CANCEL
     * restores white. Returning false lets the click listener still fire.
     */
    private boolean highlightOnTouch(View view, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_DOWN:
                view.setBackgroundColor(getResources().getColor(R.color.white_pressed));
                break;
            default:
                view.setBackgroundColor(Color.WHITE);
                break;
        }
        return false;
    }

    public enum MEDIA_TYPE {
        PROFILE, COVER, VIDEO
    }

    /**
     * A gallery video path gets the same handling as a recording.
     */
    private void onMediaPicked(String path, Uri uri) {
        handleVideoPath(path);
    }

    /**
     * The duration is read before the path is checked, and an empty path or zero-length file shows
     * an error. The path is stored in CapturedData because cutIntroClip and the trim result read
     * it from there. A 25 s video opens the trimmer capped at 10000 ms; an 8 s video is cut
     * directly with cutIntroClip(0, 8000).
     */
    private void handleVideoPath(String path) {
        int duration = AppUtils.getVideoDuration(path);
        if (!TextUtils.isEmpty(path)) {
            File videoFile = new File(path);
            if (videoFile.length() <= 0) {
                UiHelper.showToast(this, getString(R.string.error_something_went_wrong));
                return;
            }
            CapturedData.getInstance().setCapturedDataPath(path);
            CapturedData.getInstance().setCapturedDataPathForTrim(path);
            CapturedData.getInstance().setVideo(true);
            // intros longer than 10 seconds are trimmed first
            if (duration > 10000) {
                Intent intent = new Intent(this, TrimActivityVideo.class);
                intent.putExtra("trim.video.path", path);
                intent.putExtra("trim.max.duration", 10000);
                intent.putExtra("attached.from.gallery", true);
                intent.putExtra("trim.video.duration", duration);
                startActivityForResult(intent, 13);
            } else {
                videoPath = path;
                cutIntroClip(0, duration);
            }

        } else {
            UiHelper.showToastRes(this, R.string.error_something_went_wrong);
        }

    }

    /**
     * Wraps one file as a single VIDEO Clip with its measured duration, the list form that
     * startMediaViewer takes.
     */
    static ArrayList<Clip> toClipList(String profileClip) {
        int dur = AppUtils.getVideoDuration(profileClip);
        Clip clip = new Clip();
        clip.setMediaPath(profileClip);
        clip.setType("VIDEO");
        clip.setDuration(dur);
        ArrayList<Clip> clipPaths = new ArrayList<>();
        clipPaths.add(clip);
        return clipPaths;
    }
}
