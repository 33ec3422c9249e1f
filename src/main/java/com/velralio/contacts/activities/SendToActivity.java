/*
 * Lets the user pick recipients for one of four kinds of content: freshly captured media, an
 * existing clip ("share.clip"), a chat clip ("chat.clip") or a film ("share.film"). onCreate reads
 * the intent extras to pick the mode and fills the contact list through a CursorLoader over the
 * local contact table; it also fetches contacts from the API and hands them to ContactSyncer.
 * Pressing Send turns the checked rows into selectedUserIds. It then shows the self-destruct
 * dialog when contacts are chosen, which sets autoDelete, and finally queues a share action or
 * starts EditPhotoVideoService with an FFmpeg command built here. selectedUserIds, autoDelete and
 * generatedOutputPath are fields because the menu handler, the dialog listener and the command
 * builders run at different times and share them.
 */
package com.velralio.contacts.activities;

import android.app.Activity;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.common.SuggestPrefs;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.app.utils.AppUtils;
import com.velralio.app.utils.MediaUrls;
import com.velralio.app.utils.UiHelper;
import com.velralio.camera.CameraFragment;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.clipeditor.models.LabeledTimeIntervals;
import com.velralio.clipeditor.services.EditPhotoVideoService;
import com.velralio.contacts.adapters.ContactsListAdapter;
import com.velralio.contacts.cursor.ContactSyncer;
import com.velralio.contacts.cursor.UserCursor;
import com.velralio.contacts.data.model.ContactEntry;
import com.velralio.db.ClipsEnum;
import com.velralio.db.CursorMapper;
import com.velralio.db.LocalContentStore;
import com.velralio.db.DbContract;
import com.velralio.media.data.models.ClipFFMpegParams;
import com.velralio.media.data.models.FFMpegExecuteConf;
import com.velralio.media.playback.FfmpegCommands;
import com.velralio.media.playback.MediaUtils;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.offline.action.ActionStore;
import com.velralio.profile.data.models.User;

import io.reactivex.Flowable;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds one send session; each send path ends by calling finish(), except when an error leaves the
 * screen open.
 */
public class SendToActivity extends ToolbarActivity {

    private ContactsListAdapter contactsAdapter;
    private CheckBox sendMyFilmsCheckBox;
    /**
     * Set only when no share, film or chat extra is present, i.e. for media just captured; null in
     * the other modes.
     */
    private String capturedPath;
    /**
     * A fresh path is assigned on every buildAndStartProcessing call, and buildAddSoundCommand
     * reads it afterwards as the mixing input for videos.
     */
    private String generatedOutputPath;

    /**
     * Trim points in seconds: the extras arrive in milliseconds and are divided by 1000 in
     * onCreate.
     */
    private double videoStart;
    private double videoEnd;
    private boolean isMute;
    /**
     * Overlay entries from the caller; each label is passed to FFmpeg as an extra "-i" input, and
     * only the first time interval of each entry is used.
     */
    private ArrayList<LabeledTimeIntervals> tempCanvasList;
    private int duration;
    /**
     * FFmpeg command prepared by the caller, used as-is for photos; buildAndStartProcessing builds
     * its own command for videos.
     */
    private String commandString;
    /**
     * Output file for the photo path; buildAddSoundCommand also uses it as the image input for
     * mixing in music.
     */
    private String outputPath;
    /**
     * Full contact list from the last loader result; the isFollowing flag on each entry doubles as
     * the row's checked state.
     */
    private List<ContactEntry> contacts;
    /**
     * Computed when Send is pressed, then reused by confirmListener, shareClip and
     * buildAndStartProcessing; own id may be appended to it.
     */
    private List<Long> selectedUserIds;
    /**
     * Stays false unless the self-destruct dialog's positive button was pressed.
     */
    private boolean autoDelete;

    /**
     * The three mode flags come from one else-if chain over the extras, so at most one of them is
     * true.
     */
    private boolean isShareFilm = false;

    private boolean isShareClip = false;

    private boolean isChatClip = false;

    /**
     * Guests get no contact list or search; only the "my films" row remains.
     */
    private boolean isRestricted = false;

    private boolean isAddSound;
    private ClipFFMpegParams addSoundParams;
    private String addSoundOutputPath;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_send_to);

        // Read once at creation, so a change of guest status while this screen is open is not
        // picked up.
        isRestricted = UserPreferences.getInstance().isGuest();
        if (isRestricted) {
            findViewById(R.id.ll_activity_send_to_people).setVisibility(View.GONE);
        }

        sendMyFilmsCheckBox = (CheckBox) findViewById(R.id.chboxSendToMyFilms);

        View myFilmsRow = findViewById(R.id.ll_activity_send_to_my);

        TextView myFilmsText = (TextView) findViewById(R.id.txtSendToMyFilms);

        ImageView avatarView = (ImageView) findViewById(R.id.iv_avatar);
        // An avatar id of zero or less means no uploaded picture, so the bundled placeholder is
        // shown.
        if (UserPreferences.getInstance().getAvatarId() > 0) {
            String profileImageUrl = MediaUrls.fileUrl(UserPreferences.getInstance().getAvatarId());
            ImageUtils.loadAvatar(profileImageUrl, avatarView);
        }else {
            avatarView.setImageResource(R.drawable.ic_profile_avatar_small);
        }


        ListView contactsListView = (ListView) findViewById(R.id.listViewContactsList);
        contacts = new ArrayList<>();
        contactsAdapter = new ContactsListAdapter(this, contacts);
        contactsListView.setAdapter(contactsAdapter);
        // Rows toggle through toggleContactCheck; the adapter starts on the empty contacts list
        // and is refilled by the loader.
        contactsListView.setOnItemClickListener(SendToActivity::toggleContactCheck);

        // Editing parameters passed by the caller
        Bundle extras = getIntent().getExtras();
        if (extras != null){
            // Example: a "video_start" of 2500 becomes 2.5 seconds; a missing key gives 1 / 1000 =
            // 0.001 seconds.
            videoStart = extras.getDouble("video_start", 1) / 1000;
            videoEnd = extras.getDouble("video_end", 1) / 1000;
            isMute = extras.getBoolean("is_mute");
            tempCanvasList = extras.getParcelableArrayList("tempCanvasList");
            duration = extras.getInt("duration", 5);
            commandString = extras.getString("command_string","");
            outputPath = extras.getString("output_path", "");

            isAddSound = extras.getBoolean("isAddSound");
            addSoundParams = extras.getParcelable("ffmpegAddSoundeCode");
            addSoundOutputPath = extras.getString("adedSoundOutputPath");
            // "share.clip" is tested first, so it wins if more than one mode key is present.
            if (extras.containsKey("share.clip")) {
                isShareClip = true;
                myFilmsText.setText(R.string.title_my_film);
                
                //send my films row stays visible only if clip belongs to current user
                long cursor = getIntent().getLongExtra("clip.db.id", -1);
                Cursor clipCursor = LocalContentStore.getInstance(this).context.getContentResolver().query(DbContract.Clip.CONTENT_URI, null,
                        "_id = ?", new String[] {String.valueOf(cursor)}, null);

                Clip clip = null;
                if (clipCursor != null && clipCursor.moveToFirst()) {
                    CursorMapper.getInstance();
                    clip = CursorMapper.toClip(clipCursor);
                }
                // Closed whether or not a row was found, because the cursor is needed only for
                // this one lookup.
                if (clipCursor != null) {
                    clipCursor.close();
                }
                // Only the owner of the clip may add it to their own films again.
                boolean isSelf = clip != null && clip.getUserId() == UserPreferences.getInstance().getUserId();
                if (!isSelf) {
                    myFilmsRow.setVisibility(View.GONE);
                }

            } else if (extras.containsKey("share.film")) {
               // Films cannot be sent to "my films", so that row is hidden and the checkbox stays
               // at its layout default.
               isShareFilm = true;
                myFilmsRow.setVisibility(View.GONE);
            } else if (extras.containsKey("chat.clip")) {
                isChatClip = true;
            }
        }

        // Only the fresh-capture mode processes media here, so only it needs the captured file
        // path and FFmpeg set up.
        if (!(isShareClip || isShareFilm || isChatClip)) {
            capturedPath = CapturedData.getInstance().getCapturedDataPath();

            // set up FFMpeg
            initFFmpeg();
        }

        // Load Contacts from DB
        getSupportLoaderManager().initLoader(1, null, loaderCallbacks);

        //Load Contacts from API and sync
        ApiServiceProvider.createContactsApiService().getContactsOld().enqueue(new Callback<List<User>>() {
            @Override
            public void onResponse(Call<List<User>> call, Response<List<User>> response) {
                if (response.isSuccessful()) {
                    new UserCursor(null);
                    List<ContentValues> users = UserCursor.toContentValues(response.body());
                    ContactSyncer.syncContacts(getApplicationContext(), users);
                }
            }
            @Override
            public void onFailure(Call<List<User>> call, Throwable t) {
            }
        });


        Toolbar toolbar = (Toolbar) findViewById(R.id.action_bar);
        toolbar.inflateMenu(R.menu.menu_send_to);

        // Toolbar clicks go through menuItemListener to handleMenuItem.
        toolbar.setOnMenuItemClickListener(this.menuItemListener);
        toolbar.setTitle(R.string.title_send_to);
        AppUtils.centerToolbarTitle(this, toolbar);

        Menu menuSendTo = toolbar.getMenu();
        MenuItem item = menuSendTo.findItem(R.id.action_menu_send_to_search);
        SearchView searchView = (SearchView) item.getActionView();
        // For guests the search item is hidden and no expand listener is set, so the Send item is
        // never hidden for them.
        if (isRestricted) {
            item.setVisible(false);
        } else {
            item.setVisible(true);
            searchView.setOnQueryTextListener(searchListener);



            final MenuItem item2 = menuSendTo.findItem(R.id.action_menu_send_to_send);
            // Hiding Send while the search view is expanded stops a send from starting while the
            // list shows only a filtered subset.
            MenuItemCompat.setOnActionExpandListener(menuSendTo.findItem(R.id.action_menu_send_to_search),
                    new MenuItemCompat.OnActionExpandListener() {
                        @Override
                        public boolean onMenuItemActionExpand(MenuItem item) {
                            // Hide Send button while searching
                            item2.setVisible(false);
                            return true;
                        }

                        @Override
                        public boolean onMenuItemActionCollapse(MenuItem item) {
                            // Show Send button again
                            item2.setVisible(true);
                            return true;
                        }
                    });
        }

    }

    /**
     * Returns true for the two items it handles so the toolbar treats them as consumed; any other
     * id returns false.
     */
    private boolean handleMenuItem(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_menu_send_to_search:
                // Consumed without action; the search item's action view expands on its own.
                return true;

            case R.id.action_menu_send_to_send:

                // get user id's from the checked contacts
                selectedUserIds = Flowable.fromIterable(contacts).filter(ContactEntry::isFollowing).map(SendToActivity::getContactId).toList().blockingGet();

                int messageRes = isShareFilm ? R.string.alert_message_choose_contact_film : R.string.alert_message_choose_contact_clip;
                // Three cases: nothing chosen shows an alert; only "my films" sends at once
                // without the self-destruct dialog; any contact shows that dialog, except for
                // films.
                if (selectedUserIds.isEmpty() && !sendMyFilmsCheckBox.isChecked()) {
                    UiHelper.showAlertRes(R.string.action_send, messageRes, this);

                } else if (selectedUserIds.isEmpty()){
                    // With no contacts, shareClip appends the user's own id when "my films" is
                    // checked and queues the action.
                    if (isShareClip || isChatClip) {
                        shareClip(selectedUserIds);
                    }else {
                        if (CapturedData.getInstance().isVideo()) {
                            buildAndStartProcessing();
                        }  else {
                            // creating the conf object for ffmpeg
                            FFMpegExecuteConf conf;
                            // Photos reuse the caller's commandString and outputPath; the music
                            // mix command and its output are added only when isAddSound is set.
                            conf = new FFMpegExecuteConf(commandString, 3, CapturedData.getInstance().getCapturedDataPath(), outputPath, null, tempCanvasList, sendMyFilmsCheckBox.isChecked(), selectedUserIds, autoDelete, -1, true, isAddSound, isAddSound ? buildAddSoundCommand(addSoundParams) : "", isAddSound ? addSoundOutputPath : "");

                            // creating the intent to call the service and execute ffmpeg in background and send the clip to the selected contact list
                            Intent intent = new Intent(this,EditPhotoVideoService.class);
                            intent.putExtra("ffmpegCommandConf",conf);
                            startService(intent);
                            // The result carries the same intent that started the service, so the
                            // caller can read the conf from it.
                            setResult(Activity.RESULT_OK, intent);

                            UiHelper.showToast(this, getString(R.string.send_to_clips_processing));
                            // Finishes half a second later, after the processing toast has been
                            // shown.
                            Flowable.timer(500, TimeUnit.MILLISECONDS).subscribe(this::finishAfterProcessTimer);

                        }
                    }

                } else {


                // Films skip the self-destruct dialog and go out with only the selected contact
                // ids.
                if(isShareFilm) {
                    shareFilm(selectedUserIds);
                } else {
                    // The dialog's answer reaches confirmListener, which sets autoDelete and then
                    // carries on with the send.
                    UiHelper.showTwoButtonDialog(getResources().getString(R.string.title_self_destruct), getResources().getString(R.string.message_self_destruct), getString(R.string.yes), getString(R.string.no), this, confirmListener);


                }
                }
                return true;
        }
        return false;
    }

    /**
     * Positive sets autoDelete to true, negative sets it to false. Any other button value leaves
     * it unchanged before sending continues.
     */
    private DialogInterface.OnClickListener confirmListener = (dialog, which) -> {
        switch (which) {
            case DialogInterface.BUTTON_POSITIVE:
               autoDelete = true;
                break;

            case DialogInterface.BUTTON_NEGATIVE:
                autoDelete = false;
                break;
        }

        // Sends the same way handleMenuItem does, but after autoDelete has been set.
        if (isShareClip || isChatClip) {
            shareClip(selectedUserIds);
        }else {
            if (CapturedData.getInstance().isVideo()) {
                buildAndStartProcessing();
            }  else {

                // Same list object as selectedUserIds, so adding the user's own id below also
                // changes the field.
                List<Long> sendTo = selectedUserIds;

                if (sendMyFilmsCheckBox.isChecked()) {
                    sendTo.add(UserPreferences.getInstance().getUserId());
                }

                // Stays null unless a video thumbnail is saved; media_thumb then falls back to the
                // media file itself for images.
                String thumbnailPath = null;
                try {
                    if (CapturedData.getInstance().isVideo()) {
                        thumbnailPath = MediaUtils.saveVideoThumbnail(generatedOutputPath);
                    }
                    // These locals hide the duration and outputPath fields; the row uses the
                    // captured file directly.
                    int duration;
                    int type;
                    String outputPath = capturedPath;
                    if (CapturedData.getInstance().isVideo()) {
                        duration = AppUtils.getVideoDuration(outputPath);
                        type = 2;
                    } else {
                        duration = CameraFragment.recordDuration * 1000;  // seconds -> millis
                        type = 1;
                    }

                    // Builds the local clip row from the current user's profile, the file on disk
                    // and the chosen options.
                    ContentValues values = new ContentValues();
                    values.put("user_id", UserPreferences.getInstance().getUserId());
                    values.put("username", UserPreferences.getInstance().getDisplayName());
                    values.put("size", new File(outputPath).length());
                    values.put("auto_delete", autoDelete );
                    values.put("created_date", System.currentTimeMillis());
                    values.put("duration", duration);
                    values.put("clip_type", CapturedData.getInstance().isVideo() ? "VIDEO" : "IMAGE");
                    // The CLIP dependence flag marks the clip as also kept in "my films"; 0 means
                    // sent to contacts only.
                    values.put("clip_dependence", sendMyFilmsCheckBox.isChecked() ? ClipsEnum.CLIP.flag : 0);
                    values.put("media_path", outputPath);
                    if (thumbnailPath != null) {
                        values.put("media_thumb", thumbnailPath);
                    } else if (!CapturedData.getInstance().isVideo()) {
                        values.put("media_thumb", outputPath);
                    }

                    // Check & add Send to info
                    JSONArray array = new JSONArray();
                    for (Long l : sendTo) {
                        array.put(l);
                    }
                    values.put("send_to_ids", array.toString());

                    // Type 2 marks a video and type 1 an image, matching the branch above.
                    boolean result = LocalContentStore.getInstance(SendToActivity.this).saveClipWithDependence(values, type);

                    if (result) {
                        UiHelper.showToastRes(this, R.string.sent_successfully);
                        SendToActivity.this.setResult(Activity.RESULT_OK);
                    } else {
                        UiHelper.showToastRes(this, R.string.error_something_went_wrong);
                        SendToActivity.this.setResult(Activity.RESULT_CANCELED);
                    }

                    // Finishes on success or on a failed save; only an exception keeps the screen
                    // open.
                    SendToActivity.this.finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    hideProgress();
                    UiHelper.showToastRes(this, R.string.error_something_went_wrong);
                }

            }
        }
    };

    /**
     * Delegates to handleMenuItem, which holds the switch over the toolbar item ids.
     */
    private Toolbar.OnMenuItemClickListener menuItemListener = item -> handleMenuItem(item);

    private SearchView.OnQueryTextListener searchListener = new SearchView.OnQueryTextListener() {
        @Override
        public boolean onQueryTextSubmit(String s) {
            // Returning false leaves submit handling to the SearchView; filtering happens as the
            // text changes.
            return false;
        }

        @Override
        public boolean onQueryTextChange(String s) {
            // Case-insensitive substring match on the name, e.g. "an" matches "Dana"; empty text
            // shows the full list again.
            if (s.length() > 0) {
                List<ContactEntry> filteredContactList = Flowable.fromIterable(contacts).filter(entry -> matchesName(s, entry)).toList().blockingGet();
                // The filtered list goes only to the adapter; contacts keeps every entry and its
                // checked state.
                contactsAdapter.setItems(filteredContactList);

            } else {
                contactsAdapter.setItems(contacts);
            }
            return true;
        }
    };

    /**
     * Sets the row checkbox to the opposite of the entry's current flag; the entry itself is not
     * changed here.
     */
    private static void toggleContactCheck(AdapterView<?> parent, View view, int position, long id) {
        ContactEntry item = (ContactEntry) parent.getAdapter().getItem(position);
        CheckBox checkbox = (CheckBox) view.findViewById(R.id.chboxContacts);
        checkbox.setChecked(!item.isFollowing());
    }

    /*
    builds the ffmpeg command (trim, filter, overlays, mute) and starts processing in the background
     */
    private void buildAndStartProcessing() {
        String command = "";
        String filterCommand;
        String muteString;

        // A new output path is taken each time, so repeated sends never write to the same file.
        generatedOutputPath = ImageUtils.newVideoPath();
        // A null or empty overlay path means no stickers or canvas were drawn on the clip.
        if (CapturedData.getInstance().getCapturedOverlay() == null || CapturedData.getInstance().getCapturedOverlay().equals("")){
            //no sticker or canvas on this clip
            filterCommand = getFilterCommand();
            // "-an" drops the audio track when the clip is muted; otherwise a single space keeps
            // the options separated.
            muteString = isMute ? " -an " : " ";

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(CapturedData.getInstance().getCapturedDataPath());
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            try {
                // The retriever is released right after reading, because only these three metadata
                // values are needed.
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Portrait output is scaled to 480 high with width derived ("-1:480"), landscape to
            // 480 wide; e.g. rotation 0 with 1080x1920 (width x height) gives "-1:480".
            String scaleString = (isRotatedPortrait(Integer.parseInt(rotation), Integer.parseInt(videoHeight), Integer.parseInt(videoWidth))) ? "-1:480" : "480:-1";
            // Example: start 2.5 and end 7.5 give " -ss 00:00:2.5 -t 00:00:5.0", i.e. five seconds
            // from 2.5 s.
            String readStartDuration = " -ss 00:00:" + videoStart + " -t 00:00:" + (videoEnd - videoStart);

            // An empty filter means only scaling; otherwise the colour filter runs first into
            // [vid] and is scaled after it.
            if (filterCommand.equals("")) {
                // "-map 0:a?" keeps audio from the source if there is any, and the trailing "?"
                // stops FFmpeg from failing when there is none.
                command = "-i " + CapturedData.getInstance().getCapturedDataPath() + readStartDuration +
                        " -strict experimental" +
                        " -filter_complex " + "[0:v]scale=" + scaleString + "[out]" + muteString +
                        "-map 0:a? -map [out] -preset ultrafast -y " + generatedOutputPath;
            } else {
                command = "-i " + CapturedData.getInstance().getCapturedDataPath() + readStartDuration +
                        " -strict experimental" +
                        " -filter_complex " + "[0:v]" + filterCommand + "[vid]" + ";" +
                        "[vid]scale=" + scaleString + "[out]" + muteString +
                        "-map 0:a? -map [out] -preset ultrafast -vcodec mpeg4 -y " + generatedOutputPath;
            }


        }else {
            filterCommand = getFilterCommand();
            muteString = isMute ? " -an " : " ";

            /* SCALING */
            // get the output dimension by rotation and original picture size
            String scale1 = null;
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(CapturedData.getInstance().getCapturedDataPath());
            String rotation = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_ROTATION);
            String videoHeight = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String videoWidth = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            try {
                retriever.release();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // get dimensions of the canvas bitmap file
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(CapturedData.getInstance().getCapturedOverlay(), o);

            int rotationDegrees = Integer.parseInt(rotation);
            int height = Integer.parseInt(videoHeight);
            int width = Integer.parseInt(videoWidth);
            // Same portrait rule as the no-overlay branch, on parsed integers reused below.
            String scaleString = (isRotatedPortrait(rotationDegrees, height, width)) ? "-1:480" : "480:-1";

            String ffmpegCommand = "";
            String crop = "";
            String videoOverlayInputs = "";

            //adding additional input arguments to put as ffmpeg input commands
            String readStartDuration = " -ss 00:00:" + videoStart + " -t 00:00:" + (videoEnd - videoStart);
            // Each overlay becomes input i+1 after the video at input 0, which the [n:v] labels
            // below depend on.
            if (tempCanvasList.size() > 0) {
                for (int i = 0; i < tempCanvasList.size(); i++) {
                    videoOverlayInputs += " -i " + tempCanvasList.get(i).label;
                }

            }

            // first overlay that has time intervals
            int ttt = 0;
            while (tempCanvasList.get(ttt).timeIntervals == null) {
                ttt++;
                if (ttt > tempCanvasList.size()) {
                    break;
                }

            }

            // Spaces in the captured path are escaped here; the overlay labels are appended as
            // given.
            String inputVideos = "-i " + MediaUtils.escapeSpaces(CapturedData.getInstance().getCapturedDataPath()) + videoOverlayInputs + readStartDuration + " -strict experimental"
                    + " -preset ultrafast";

            // Intervals are stored in milliseconds; e.g. 1500 becomes 1.5 for FFmpeg's
            // between(t,...).
            double intervalStart = tempCanvasList.get(ttt).timeIntervals.get(0).start / 1000d;
            double intervalEnd = tempCanvasList.get(ttt).timeIntervals.get(0).end / 1000d;

            // overlay has the video's size with swapped sides and the video is not rotated sideways
            boolean project = (height == o.outWidth && width == o.outHeight) && (rotationDegrees == 0 || rotationDegrees == 180);

            if(project) {
                // In this case every overlay is first scaled to the video's metadata size so it
                // covers the frame.
                scale1 = "[1:v]scale=" + width + "x" + height + "[img1];";


                if (filterCommand.equals("")) {
                    // Overlay 1 goes at the top-left and is shown only while t lies in its
                    // interval; the result is labelled [tmp1] for the next stage.
                    crop = "[0:v][img1]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'[tmp1];";
                }else {
                    crop = "[0:v]" + filterCommand + "[vid];[vid]" + "[img1]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'[tmp1];";
                }
                // Each further overlay i draws on [tmp i] and yields [tmp i+1]; the last stage is
                // left unlabeled so ",scale=" can follow it, e.g. 3 overlays chain tmp1, tmp2,
                // then scale.
                if (tempCanvasList.size() > 1) {
                    for (int i = 1; i < tempCanvasList.size(); i++) {
                        intervalStart = tempCanvasList.get(i).timeIntervals.get(0).start / 1000d;
                        intervalEnd = tempCanvasList.get(i).timeIntervals.get(0).end / 1000d;
                        if (i == tempCanvasList.size() - 1) {
                            scale1 += "[" + (i+1) + ":v]scale=" + width + "x" + height + "[img" + (i+1) + "];";
                            crop += "[tmp" + (i) + "][img" + (i+1) + "]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'";
                        } else {
                            scale1 += "[" + (i+1) + ":v]scale=" + width + "x" + height + "[img" + (i+1) + "];";
                            crop += "[tmp" + (i) + "][img" + (i+1) + "]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'[tmp" + (i+1) + "];";
                        }


                    }
                } else if (tempCanvasList.size() == 1) {

                    if (filterCommand.equals("")) {
                        crop = "[0:v][img1]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'";
                    }else {
                        crop = "[0:v]" + filterCommand + "[vid];[vid]" + "[img1]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'";
                    }
                }

                // Order: overlay scaling, overlay chain, final 480 scale into [out], then audio
                // mapping and encoding at CRF 23.
                ffmpegCommand = inputVideos + " -filter_complex " + scale1
                        + crop + ",scale=" + scaleString + "[out]"
                        + muteString + "-map 0:a? -map [out] " + "-crf 23 -preset ultrafast -y " + generatedOutputPath;
            }else {//not the project
                // Here the overlays are used at their own size through the raw [n:v] inputs,
                // without a scale step per overlay.
                if (filterCommand.equals("")) {
                    crop = "[0:v][1:v]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'[tmp1];";
                }else {
                    crop = "[0:v]" + filterCommand + "[vid];[vid]" + "[1:v]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'[tmp1];";
                }

                // Same chaining as the scaled case: [tmp i] plus input i+1 gives [tmp i+1], with
                // the last stage left unlabeled.
                if (tempCanvasList.size() > 1) {
                    for (int i = 1; i < tempCanvasList.size(); i++) {
                        intervalStart = tempCanvasList.get(i).timeIntervals.get(0).start / 1000d;
                        intervalEnd = tempCanvasList.get(i).timeIntervals.get(0).end / 1000d;
                        if (i == tempCanvasList.size() - 1) {
                            crop += "[tmp" + (i) + "][" + (i+1) + ":v]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'";
                        } else {
                            crop += "[tmp" + (i) + "][" + (i+1) + ":v]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'[tmp" + (i+1) + "];";
                        }
                    }
                } else if (tempCanvasList.size() == 1) {

                    if (filterCommand.equals("")) {
                        crop = "[0:v][1:v]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'";
                    }else {
                        crop = "[0:v]" + filterCommand + "[vid];[vid]" + "[1:v]overlay=0:0:enable='between(t," + intervalStart + "," + intervalEnd + ")'";
                    }
                }

                // Same tail as the scaled case but with no per-overlay scale filters in front of
                // the chain.
                ffmpegCommand = inputVideos + " -filter_complex " + crop + ",scale=" + scaleString + "[out]" + muteString +
                        "-map 0:a? -map [out] " + "-crf 23 -preset ultrafast -y " + generatedOutputPath;

            }

            command=ffmpegCommand;

        }

        // Read once here, so the checkbox state at Send time is what the service receives.
        boolean sendToMyFilms = sendMyFilmsCheckBox.isChecked();

        // creating the conf object for ffmpeg
        FFMpegExecuteConf conf;
        // Unlike the photo conf, this passes the newly built command and generatedOutputPath, set
        // above before buildAddSoundCommand runs.
        conf = new FFMpegExecuteConf(command, 3, CapturedData.getInstance().getCapturedDataPath(), generatedOutputPath, null, tempCanvasList, sendToMyFilms, selectedUserIds, autoDelete, -1, false, isAddSound, isAddSound ? buildAddSoundCommand(addSoundParams) : "", isAddSound ? addSoundOutputPath : "");

        // creating the intent to call the service and execute ffmpeg in background and send the clip to the selected contact list
        Intent intent = new Intent(this,EditPhotoVideoService.class);
        intent.putExtra("ffmpegCommandConf",conf);
        startService(intent);
        // Returns the service intent to the caller as an OK result before the work finishes in the
        // background.
        setResult(Activity.RESULT_OK, intent);

        UiHelper.showToast(this, getString(R.string.send_to_clips_processing));
        // Closes the screen half a second later; processing continues in the started service.
        Flowable.timer(500, TimeUnit.MILLISECONDS).subscribe(this::finishAfterSendTimer);

    }

    /**
     * Timer callback; the emitted tick value is not needed, and the throws clause fits RxJava's
     * Consumer.
     */
    private void finishAfterSendTimer(Long ignored) throws Exception {
        finish();
    }

    //ffmpeg filter expression for the filter chosen on the captured clip
    private static String getFilterCommand() {
        String filterString = "";
        switch (CapturedData.getInstance().getCapturedDataFilter()) {

            case 0: /* No Filter*/
                filterString = "";

                break;

            case 1: /*Faded Filter*/
                filterString = "curves=r='1/0.5':g='1/0.5':b='1/0.5'";
                break;

            case 2: /*Gray Scale Filter*/
                filterString = "hue=s=0";
                break;

            case 3: /*Bluish Filter*/
                filterString = "curves=blue='1/0'" ;
                break;

            case 4: /*Reddish Filter*/
                filterString = "curves=red='1/0'" ;
                break;

            case 5: /*Greenish Filter*/
                filterString = "curves=green='1/0'" ;
                break;

            default: /* No Filter*/
                filterString = "";
                break;
        }
        return filterString;
    }


    /**
     * Used as an RxJava mapper, hence the throws clause; returns the boxed id that goes into
     * selectedUserIds.
     */
    private static Long getContactId(ContactEntry entry) throws Exception {
        return entry.user.getId();
    }

    /**
     * Case-insensitive: both the name and the query are lower-cased before the substring test.
     */
    private static boolean matchesName(String s, ContactEntry entry) throws Exception {
        return entry.user.getName().toLowerCase().contains(s.toLowerCase());
    }

    /**
     * Compares user ids only, so a contact keeps its checked state even if its other fields
     * changed after a reload.
     */
    private static boolean matchesId(long id, ContactEntry entry) throws Exception {
        return entry.user.getId() == id;
    }

    /**
     * Queues the clip share as an offline action instead of calling the API directly; action 4 for
     * a shared clip, 6 for a chat clip.
     */
    private void shareClip(List<Long> sendTo) {
        if (sendMyFilmsCheckBox.isChecked()) {
            sendTo.add(UserPreferences.getInstance().getUserId());
        }

        // Payload keys are "send.to" (id array), "db_id" (local clip id, -1 if absent) and
        // "auto.delete".
        JSONObject params = new JSONObject();

        try {
            JSONArray array = new JSONArray();
            for (Long l : sendTo) {
                array.put(l);
            }
            long dbId = getIntent().getLongExtra("clip.db.id", -1);
            params.put("send.to", array);
            params.put("db_id", dbId);
            params.put("auto.delete", autoDelete);

            // Shared clips get the LIVE dependence flag and chat clips sent to "my films" get CLIP
            // on the local row.
            if (isShareClip || sendMyFilmsCheckBox.isChecked()) {
                sendTo.add(UserPreferences.getInstance().getUserId());
                LocalContentStore.getInstance(this).addDependenceFlag(dbId, isShareClip ? ClipsEnum.LIVE.flag : ClipsEnum.CLIP.flag);
            }
            ActionStore.getInstance(this).enqueue(isShareClip ? 4 : 6, params.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            UiHelper.showAlertRes(R.string.app_name, R.string.error_something_went_wrong, this);
            return;
        }


        UiHelper.showToast(this, getString(R.string.alert_message_share_clip));

        finish();
    }

    /**
     * Queues action 5 with only recipients and the film's local id; the self-destruct choice and
     * "my films" play no part here.
     */
    private void shareFilm(List<Long> sendTo) {
        JSONObject params = new JSONObject();

        try {
            JSONArray array = new JSONArray();
            for (Long l : sendTo) {
                array.put(l);
            }

            // Reads "film.db.id", not the clip key, and falls back to -1 when it is absent.
            long dbId = getIntent().getLongExtra("film.db.id", -1);
            params.put("send.to", array);
            params.put("db_id", dbId);

            ActionStore.getInstance(this).enqueue(5, params.toString());

        } catch (JSONException e) {
            e.printStackTrace();
            UiHelper.showAlertRes(R.string.app_name, R.string.error_something_went_wrong, this);
            return;
        }


        UiHelper.showToast(this, getString(R.string.alert_message_share_film));

        finish();

    }

    /**
     * Keeps contacts in step with the local contact table; a new result replaces the list while
     * keeping each checked state.
     */
    private LoaderManager.LoaderCallbacks<Cursor> loaderCallbacks = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            // Only friends who are not blocked; registered users (reg_date set) sort before the
            // rest, then by display name ignoring case.
            return new CursorLoader(SendToActivity.this,
                    DbContract.Contact.CONTENT_URI,
                    null,
                    "is_friend = ? AND is_blocked = ?",
                    new String[] {"1", "0"},
                    "case when reg_date IS NOT NULL then 1 else 2 end , display_name COLLATE NOCASE");
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // Checked entries are saved before contacts is replaced, so ticks survive a reload
            // such as the one after the API sync.
            List<User> users = new UserCursor(data).toUsers();
            List<ContactEntry> oldEntries = Flowable.fromIterable(contacts).filter(ContactEntry::isFollowing).toList().blockingGet();
            contacts = Flowable.fromIterable(users).map(user -> toContactEntry(oldEntries, user)).toList().blockingGet();

            // Passes the full list, so any search filter on screen is replaced by all contacts.
            contactsAdapter.setItems(contacts);

            // The follower count stored in prefs is simply the number of friends just loaded.
            SuggestPrefs.getInstance().setFollowersCount(users.size());
        }

        // keeps the checked state of contacts that were checked before the reload
        private ContactEntry toContactEntry(List<ContactEntry> oldEntries, User user) throws Exception {
            long userId = user.getId();
            int size = Flowable.fromIterable(oldEntries).filter(entry -> matchesId(userId, entry)).toList().blockingGet().size();
            boolean isFollowing = size > 0;

            return new ContactEntry(user, isFollowing);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
        }
    };

    /**
     * Timer callback for the photo path; behaves like finishAfterSendTimer.
     */
    private void finishAfterProcessTimer(Long ignored) throws Exception {
        finish();
    }


    /**
     * Uses generatedOutputPath for a video and outputPath for a photo as the input for mixing in
     * music. In the video path generatedOutputPath is assigned
     * at 412, before this runs at 570.
     */
    private String buildAddSoundCommand(ClipFFMpegParams conf) {
        // Videos mix music into the freshly processed file using the clip's own media path, while
        // images are turned into a video with music; volumes are passed as strings.
        return CapturedData.getInstance().isVideo()
                ? FfmpegCommands.buildMixCommand(generatedOutputPath, conf.getClip().getMediaPath(), conf.isClipHasSound(), conf.getMusicPath(), conf.getTrimMusic(), String.valueOf(conf.getAudioVolume()), String.valueOf(conf.getVideoVolume()), conf.getMusicDuration(), conf.getVideoDuration(), conf.getOutputPath())
                : FfmpegCommands.buildImageVideoCommand(outputPath, conf.getMusicPath(), conf.getTrimMusic(), String.valueOf(conf.getAudioVolume()), conf.getMusicDuration(), conf.getVideoDuration(), conf.getOutputPath());
    }

    /**
     * True when the displayed frame is taller than wide: a 90 or 270 rotation of landscape pixels,
     * or an unrotated portrait frame; any other rotation value gives false.
     */
    private static boolean isRotatedPortrait(int rotation, int videoHeight, int videoWidth) {
        return ( ((rotation == 90  || rotation == 270) && videoWidth > videoHeight)
                || ((rotation == 0  || rotation == 180) && videoHeight > videoWidth));

    }
}
