/*
 * Runs the profile features end to end against an in-process AppServer started for each test,
 * through real screens, dialogs and API calls. setUp registers bob and alice, logs in as bob to
 * give him a filled-in profile through the API, clears that session and logs in as alice, so every
 * test acts as alice. Tests launch screens with AppHost and hand activity results between them by
 * hand through Robolectric shadows. They then check what is shown, the local contact table and
 * what the server stored, read back with stored(). waitFor is used wherever a result depends on a
 * server reply arriving.
 */
package com.velralio.profile;

import static com.velralio.chat.ChatScreensTest.signUp;
import static com.velralio.chat.ChatScreensTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.auth.activities.StartActivity;
import com.velralio.auth.data.country.CountryListItem;
import com.velralio.auth.fragments.EmailFragment;
import com.velralio.camera.MediaFixtures;
import com.velralio.camera.ShadowProbingRetriever;
import com.velralio.chat.ChatScreensTest;
import com.velralio.db.DbContract;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.activities.LocationSelectionActivity;
import com.velralio.profile.activities.ProfileActivity;
import com.velralio.profile.activities.ProfileEditActivity;
import com.velralio.profile.data.models.SocialUserProfileModel;
import com.velralio.profile.data.models.User;
import com.velralio.profile.fragments.CreateProfileFragment;
import com.velralio.profile.fragments.ProfileFragment;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class ProfileJobsTest extends AppTest {

    /**
     * A fresh server per test, so users, contacts and uploads from one test never reach the next;
     * tearDown shuts it down.
     */
    private AppServer server;
    private User alice;
    private User bob;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        bob = signUp(server, "+15550311", "bobbyb", "secret2");
        alice = signUp(server, "+15550312", "alicea", "secret1");
        ChatScreensTest.logIn(bob, "secret2");   // bob fills in his profile, as his own app would
        User details = new User();
        details.setDisplayName("Bob B");
        // These raw values are what the profile screen must tidy: "Paris ,France" is expected back
        // as "Paris, France", "FEMALE" as "Female" and "dance,sing" as "dance, sing".
        details.setLocation("Paris ,France");
        details.setGender("FEMALE");
        details.setTalents("dance,sing");
        details.setAboutMe("hello");
        ApiServiceProvider.createProfileApiService().updateUserDetails(details).execute();
        // Drops bob's session before alice logs in, so later API calls are made as alice and not
        // with bob's stored login.
        signedOut();
        ChatScreensTest.logIn(alice, "secret1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Wipes all stored preferences, then sets the REST base again so later calls still reach this
     * test's server. clearRetrofit makes the next API service be built from the new settings
     * instead of a cached client.
     */
    private void signedOut() {
        UserPreferences.getInstance().clear();
        UserPreferences.getInstance().setRestApi(server.restBase());
        ApiServiceProvider.clearRetrofit();
    }

    private static Intent intent(Class<?> cls) {
        return new Intent(RuntimeEnvironment.getApplication(), cls);
    }

    /**
     * Reads a user back from the server as the logged-in user, so asserts check what was saved
     * rather than what a screen shows.
     */
    private User stored(long id) throws Exception {
        return ApiServiceProvider.createProfileApiService().getUserDetailsOld(id).execute().body();
    }

    /** The newest alert shown (the progress dialog is a plain Dialog). */
    private static AlertDialog latestAlert() {
        // Walks from the end so the most recently shown alert wins; returns null when no
        // AlertDialog was shown, and callers then fail on the null.
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--)
            if (shown.get(i) instanceof AlertDialog) return (AlertDialog) shown.get(i);
        return null;
    }

    /**
     * Reads the text the alert put in the platform message view.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    /**
     * Idling the main looper after the click lets work the click handler posted run before the
     * caller goes on.
     */
    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Clicks the chooser list of the newest alert with no view, using the position as the id too;
     * callers pass 1 for the "Gallery" entry.
     */
    private static void pickFromList(int position) {
        latestAlert().getListView().performItemClick(null, position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Triggers the toolbar menu item directly; unlike press, it does not idle the looper, so
     * callers that need the result wait or idle themselves.
     */
    private static void menu(Activity activity, int item) {
        ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(item, 0);
    }

    /** Save on the edit screen, confirm, and close the "updated" alert. */
    private static void save(Activity edit) throws Exception {
        menu(edit, R.id.action_save);
        // The first positive press answers the confirm dialog that the save item shows.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        String done = edit.getString(R.string.user_info_updated_successfully);
        // The confirm alert is also an AlertDialog, so the wait checks both that the newest alert
        // is showing and that it carries the success text before it is dismissed.
        waitFor("saved", () -> latestAlert().isShowing() && done.equals(message(latestAlert())));
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
    }

    /** Hands the result of a finished screen back to the one that started it. */
    private static void returnResult(Activity caller, ShadowActivity.IntentForResult started, Activity callee) {
        // The callee must have finished itself; its result code and result intent are read from
        // its shadow and delivered to the caller as if the system returned them.
        assertTrue(callee.isFinishing());
        shadowOf(caller).receiveResult(started.intent, shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Answers the gallery pick with a new image, then crops it in CropActivity. */
    private static void pickAndCrop(Activity caller, String name) throws Exception {
        ShadowActivity.IntentForResult pick = shadowOf(caller).getNextStartedActivityForResult();
        // The first screen started for a result must be the gallery pick; it is answered with a
        // new 640 x 480 JPEG.
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        Uri image = Uri.fromFile(ProfileScreensTest.writeImage(name, 640, 480));
        shadowOf(caller).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(image));
        // Receiving the picked image makes the caller start the crop screen for a result; it is
        // shown, its done button pressed, and its result handed back.
        ShadowActivity.IntentForResult cropping = shadowOf(caller).getNextStartedActivityForResult();
        Activity crop = AppHost.show(cropping.intent);
        crop.findViewById(R.id.iv_crop_activity_done).performClick();
        returnResult(caller, cropping, crop);
    }

    /**
     * Downloads the avatar file by its id and decodes it to read its width; a user without an
     * avatar makes getAvatar throw here.
     */
    private static int avatarWidth(User user) throws Exception {
        byte[] bytes = ApiServiceProvider.createMoviesApiService().downloadFile(user.getAvatar().longValue()).execute().body().bytes();
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length).getWidth();
    }

    private Activity openProfileOf(User user) throws Exception {
        Activity profile = AppHost.show(intent(ProfileActivity.class).putExtra("contact.id", user.getId()));
        waitFor("profile", () -> ((RecyclerView) profile.findViewById(R.id.rv_profile)).getAdapter() != null);
        return profile;
    }

    /**
     * Returns the named integer column of the local contact row for this id, or Integer.MIN_VALUE
     * when there is no cursor or no row, so an assert against 0 or 1 then fails instead of
     * throwing.
     */
    private static int contactColumn(long id, String column) {
        Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(DbContract.Contact.CONTENT_URI,
                null, "contact_id = ?", new String[]{String.valueOf(id)}, null);
        return c != null && c.moveToFirst() ? c.getInt(c.getColumnIndex(column)) : Integer.MIN_VALUE;
    }

    @Test
    public void anotherUsersProfileIsLoadedFromTheServer() throws Exception {
        RecyclerView rows = openProfileOf(bob).findViewById(R.id.rv_profile);
        // The list must be measured and laid out before it creates child rows; 480 x 2000 leaves
        // room for all five profile rows.
        rows.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rows.layout(0, 0, 480, 2000);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            texts.add(((TextView) rows.getChildAt(i).findViewById(R.id.txt_profile_info)).getText().toString());
        // The five rows hold the values bob saved in setUp, in display form.
        assertEquals(List.of("Bob B", "Paris, France", "Female", "dance, sing", "hello"), texts);
    }

    @Test
    public void followFromTheProfileStoresTheContact() throws Exception {
        Activity profile = openProfileOf(bob);
        Button follow = profile.findViewById(R.id.btn_profile_follow);
        follow.performClick();
        // The follow button is disabled once the server reply has arrived, which is the signal to
        // check the result.
        waitFor("following", () -> !follow.isEnabled());
        assertEquals(profile.getString(R.string.title_following), follow.getText().toString());
        // Following marks bob's local contact row as a friend (1) as well as on the server.
        assertEquals(1, contactColumn(bob.getId(), "is_friend"));
        assertTrue(stored(bob.getId()).isFollowing());
    }

    @Test
    public void blockAndUnblockFromTheProfile() throws Exception {
        Activity profile = openProfileOf(bob);
        Button block = profile.findViewById(R.id.btn_profile_user_block);
        block.performClick();
        // Blocking asks for confirmation first; the same holds for unblocking below.
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor("blocked", () -> block.getText().toString().equals(profile.getString(R.string.unblock_user)));
        // While bob is blocked the chat button is disabled; it is enabled again after unblocking.
        assertFalse(profile.findViewById(R.id.btn_profile_chat).isEnabled());
        assertEquals(1, contactColumn(bob.getId(), "is_blocked"));
        assertTrue(stored(bob.getId()).getContactBlocked());

        block.performClick();
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        waitFor("unblocked", () -> block.getText().toString().equals(profile.getString(R.string.block_user)));
        assertTrue(profile.findViewById(R.id.btn_profile_chat).isEnabled());
        assertEquals(0, contactColumn(bob.getId(), "is_blocked"));
        assertFalse(stored(bob.getId()).getContactBlocked());
    }

    @Test
    public void ownProfileEditedFromTheProfileTabIsSavedAndShown() throws Exception {
        // The landing screen's first tab is the own ProfileFragment, whose edit menu item starts
        // the edit screen for a result.
        Activity landing = AppHost.show(intent(LandingActivity.class));
        ((ProfileFragment) ((LandingActivity) landing).getSupportFragmentManager().findFragmentById(R.id.content_frame))
                .onOptionsItemSelected(new RoboMenuItem(R.id.edit_profile));
        ShadowActivity.IntentForResult editing = shadowOf(landing).getNextStartedActivityForResult();
        Activity edit = AppHost.show(editing.intent);
        ((EditText) edit.findViewById(R.id.edtDisplayName)).setText("Alice A");
        ((EditText) edit.findViewById(R.id.edtAbout)).setText("  about alice ");
        // After saving, the edit screen is finished and its result handed back, so the landing tab
        // refreshes the shown name.
        save(edit);
        returnResult(landing, editing, edit);

        assertEquals("Alice A", ((TextView) landing.findViewById(R.id.txt_profile_name)).getText().toString());
        assertEquals("Alice A", stored(alice.getId()).getDisplayName());
        // The about text was entered with surrounding spaces, "  about alice ", and is stored
        // trimmed.
        assertEquals("about alice", stored(alice.getId()).getAboutMe());
    }

    @Test
    public void avatarFromTheGalleryIsCroppedAndUploaded() throws Exception {
        // CAMERA is granted before the add-photo click, so the flow goes straight to the chooser
        // list.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity edit = AppHost.show(intent(ProfileEditActivity.class));
        edit.findViewById(R.id.imgAddPhoto).performClick();
        pickFromList(1);   // "Gallery"
        pickAndCrop(edit, "gallery.jpg");
        save(edit);

        User me = stored(alice.getId());
        // The uploaded avatar id on the server must match the one kept in preferences.
        assertEquals(me.getAvatar().longValue(), UserPreferences.getInstance().getAvatarId());
        assertEquals(200, avatarWidth(me));   // avatar crops are scaled to 200 x 200
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)   // decodes files as a device does, so text is no image
    public void avatarFromAFileThatIsNotAnImageIsNotUploaded() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        Activity edit = AppHost.show(intent(ProfileEditActivity.class));
        edit.findViewById(R.id.imgAddPhoto).performClick();
        pickFromList(1);   // "Gallery"
        // A text file is returned as the picked image, so the crop screen gets a file it cannot
        // decode.
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        File notes = new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt");
        Files.write(notes.toPath(), "shopping list".getBytes());
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        ShadowActivity.IntentForResult cropping = shadowOf(edit).getNextStartedActivityForResult();
        Activity crop = AppHost.show(cropping.intent);
        crop.findViewById(R.id.iv_crop_activity_done).performClick();
        // With no image to crop, the crop result carries no "path" extra, and saving afterwards
        // leaves the server avatar null.
        assertFalse(shadowOf(crop).getResultIntent().hasExtra("path"));
        returnResult(edit, cropping, crop);
        save(edit);
        assertEquals(null, stored(alice.getId()).getAvatar());
    }

    @Test
    public void talentsOfferedByTheServerCanBePickedWhileFiltering() throws Exception {
        Activity edit = AppHost.show(intent(ProfileEditActivity.class));
        edit.findViewById(R.id.lnTalantPart).performClick();
        ShadowActivity.IntentForResult picking = shadowOf(edit).getNextStartedActivityForResult();
        Activity talents = AppHost.show(picking.intent);
        ListView suggestions = talents.findViewById(R.id.lsListViewSearch);
        // The server offers 8 talents; typing "da" narrows the list to one entry, which is then
        // picked and saved as "Dancing".
        waitFor("talent options", () -> suggestions.getAdapter() != null && suggestions.getAdapter().getCount() == 8);
        ((EditText) talents.findViewById(R.id.editTextSearch)).setText("da");
        waitFor("filter", () -> suggestions.getAdapter().getCount() == 1);
        suggestions.performItemClick(null, 0, 0);
        menu(talents, R.id.action_save);
        returnResult(edit, picking, talents);

        assertEquals("Dancing", ((TextView) edit.findViewById(R.id.txtTalants)).getText().toString());
        save(edit);
        assertEquals("Dancing", stored(alice.getId()).getTalents());
    }

    @Test
    public void locationNeedsACityAndACountry() throws Exception {
        Activity edit = AppHost.show(intent(ProfileEditActivity.class));
        edit.findViewById(R.id.lnLocation).performClick();
        ShadowActivity.IntentForResult picking = shadowOf(edit).getNextStartedActivityForResult();
        Activity location = AppHost.show(picking.intent);
        menu(location, R.id.action_save);
        assertEquals("Please input city name", ShadowToast.getTextOfLatestToast());
        ((EditText) location.findViewById(R.id.edtCity)).setText("Paris");
        menu(location, R.id.action_save);
        assertEquals("Please select country", ShadowToast.getTextOfLatestToast());

        ListView countries = location.findViewById(R.id.lsCountry);
        // Clicks only the entry labelled "France"; if no entry matches, nothing is selected and
        // the country check fails again.
        for (int i = 0; i < countries.getCount(); i++)
            if (((CountryListItem) countries.getItemAtPosition(i)).label.equals("France")) countries.performItemClick(null, i, i);
        menu(location, R.id.action_save);
        returnResult(edit, picking, location);
        // City and country are joined as "Paris, France", both on the edit screen and on the
        // server.
        assertEquals("Paris, France", ((TextView) edit.findViewById(R.id.txtMyProfileLocation)).getText().toString());
        save(edit);
        assertEquals("Paris, France", stored(alice.getId()).getLocation());
    }

    @Test
    public void lastCountryOfTheListCanBeChosen() throws Exception {
        Activity location = AppHost.show(intent(LocationSelectionActivity.class));
        ListView countries = location.findViewById(R.id.lsCountry);
        // The list ends with "Åland Islands", so its final position can be read back as a
        // CountryListItem.
        CountryListItem last = (CountryListItem) countries.getItemAtPosition(countries.getCount() - 1);
        assertEquals("Åland Islands", last.label);
    }

    @Test
    @Config(shadows = ShadowProbingRetriever.class)
    public void introFromTheGalleryIsCutAndTheOriginalKept() throws Exception {
        Activity edit = AppHost.show(intent(ProfileEditActivity.class));
        edit.findViewById(R.id.imgAddVideo).performClick();
        pickFromList(1);   // "Gallery"
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // A short 320 x 240 clip with an upper-case .MP4 extension is handed back as the gallery
        // pick.
        File clip = new File(MediaFixtures.video(MediaFixtures.tempFile("intro.MP4"), 3, 320, 240));
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(clip)));
        // The play-intro button becoming visible marks the cut as done; the picked file must still
        // exist afterwards.
        waitFor("intro cut", () -> edit.findViewById(R.id.iv_activity_edit_profile_play_intro).getVisibility() == View.VISIBLE);
        assertTrue(clip.exists());
    }

    @Test
    public void editIsCancelledWhenTheServerCannotBeReached() throws Exception {
        Activity edit = AppHost.show(intent(ProfileEditActivity.class));
        ((EditText) edit.findViewById(R.id.edtDisplayName)).setText("Nobody");
        // The server goes down after the edit screen has loaded, so only the save call fails.
        server.shutdown();
        menu(edit, R.id.action_save);
        press(latestAlert(), DialogInterface.BUTTON_POSITIVE);
        // A failed save finishes the edit screen with RESULT_CANCELED, shows the generic error
        // toast and leaves the stored display name unchanged.
        waitFor("failure", edit::isFinishing);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        assertEquals(edit.getString(R.string.error_something_went_wrong), ShadowToast.getTextOfLatestToast());
        assertFalse("Nobody".equals(UserPreferences.getInstance().getDisplayName()));
    }

    @Test
    public void profileIsCreatedAfterRegistrationWithItsAvatar() throws Exception {
        // Registration runs with no session, as for a new user.
        signedOut();
        String phone = "+15550399";
        // Asks the server to issue a code for the new phone; lastCodeFor reads it back for the
        // fragment arguments.
        ApiServiceProvider.createAuthApiService().getVerificationCode(phone, "device-9").execute();
        StartActivity start = (StartActivity) AppHost.show(intent(StartActivity.class).putExtra("is.registration", true));
        CreateProfileFragment create = new CreateProfileFragment();   // as RegisterCallback adds it
        Bundle args = new Bundle();
        args.putString("phoneNumber", phone);
        args.putString("verifyCode", server.lastCodeFor(phone));
        create.setArguments(args);
        start.addFragment(create);
        // Idling commits the fragment transaction so its views can be found.
        shadowOf(Looper.getMainLooper()).idle();
        start.findViewById(R.id.imgAvatarCreateProfile).performClick();
        pickFromList(1);   // "Gallery"
        pickAndCrop(start, "new.jpg");

        EditText name = start.findViewById(R.id.profileUsername);
        EditText confirm = start.findViewById(R.id.profileConfirmPassword);
        name.setText("bobbyb");
        ((EditText) start.findViewById(R.id.profilePassword)).setText("secret9");
        // Mismatched passwords raise an alert; after they match, "bobbyb" is rejected with a toast
        // because bob holds that name.
        confirm.setText("secret8");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertEquals(start.getString(R.string.password_mismach), message(latestAlert()));
        confirm.setText("secret9");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("name taken", () -> start.getString(R.string.username_is_taken).equals(ShadowToast.getTextOfLatestToast()));

        // The accepted name is stored in lower case, "Carol77" becoming "carol77", and the flow
        // moves on to the e-mail step.
        name.setText("Carol77");
        confirm.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor("e-mail step", () -> start.getSupportFragmentManager()
                .findFragmentById(R.id.fl_start_activity_fragment_container) instanceof EmailFragment);
        assertEquals("carol77", UserPreferences.getInstance().getUserName());
        User created = stored(UserPreferences.getInstance().getUserId());
        assertEquals(created.getAvatar().longValue(), UserPreferences.getInstance().getAvatarId());
        // The registration avatar goes through the same crop and is stored 200 pixels wide.
        assertEquals(200, avatarWidth(created));
    }

    @Test
    public void facebookProfileIsCreatedAndOpensLanding() throws Exception {
        signedOut();
        SocialUserProfileModel social = new SocialUserProfileModel();   // as WelcomeFragment fills it
        social.setId("fb-77");
        social.setAccountType("1");
        social.setToken("fb-token");
        social.setEmail("dora@example.com");
        // An empty image URL gives the Facebook profile no picture to load.
        social.setImageUrl("");
        Activity start = AppHost.show(intent(StartActivity.class).putExtra("is.fb.login", true).putExtra("SocialUserProfileModel", social));
        EditText name = start.findViewById(R.id.profileUsername);
        name.setText("dora77");
        name.onEditorAction(EditorInfo.IME_ACTION_DONE);

        // AppHost.next waits up to 10000 ms for the next started activity, which must be the
        // landing screen.
        assertTrue(AppHost.next(start, 10000) instanceof LandingActivity);
        assertTrue(start.isFinishing());
        assertEquals("dora77", UserPreferences.getInstance().getUserName());
        assertEquals("dora@example.com", UserPreferences.getInstance().getEmail());
    }
}
