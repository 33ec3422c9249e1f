/*
 * Checks that each profile-related screen opens with the extras its callers pass, against a
 * per-test AppServer where bobbyb is registered and alicea is logged in. show builds the intent
 * from a Bundle, launches it through AppHost and asserts the activity did not finish during
 * startup, so a screen that rejects its extras fails there. shownIn and text then read the
 * fragment in a container or a label's text. writeImage is shared with ProfileJobsTest for its
 * gallery fixtures.
 */
package com.velralio.profile;

import static com.velralio.chat.ChatScreensTest.signUp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.TextView;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.auth.activities.StartActivity;
import com.velralio.chat.ChatScreensTest;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.profile.activities.CropActivity;
import com.velralio.profile.activities.LocationSelectionActivity;
import com.velralio.profile.activities.ProfileActivity;
import com.velralio.profile.activities.ProfileEditActivity;
import com.velralio.profile.activities.TalentCheckActivity;
import com.velralio.profile.data.models.SocialUserProfileModel;
import com.velralio.profile.data.models.User;
import com.velralio.profile.fragments.CreateFbProfileFragment;
import com.velralio.profile.fragments.CreateProfileFragment;
import com.velralio.profile.fragments.ProfileFragment;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;

public class ProfileScreensTest extends AppTest {

    private AppServer server;
    private User bob;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        bob = signUp(server, "+15550301", "bobbyb", "secret2");
        // Only alice is logged in; bob is kept so tests can open his profile.
        ChatScreensTest.logIn(signUp(server, "+15550302", "alicea", "secret1"), "secret1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Writes a blank w x h ARGB bitmap as a quality-90 JPEG into the cache directory, replacing
     * any file of the same name, and returns that file.
     */
    static File writeImage(String name, int w, int h) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        return file;
    }

    /**
     * Fails right after launch if the screen finished itself, the usual sign of missing or wrong
     * extras.
     */
    private static Activity show(Class<?> cls, Bundle extras) {
        Activity shown = AppHost.show(new Intent(RuntimeEnvironment.getApplication(), cls).putExtras(extras));
        assertFalse(shown.isFinishing());
        return shown;
    }

    /**
     * Casts to FragmentActivity, so it suits only screens built on the support library.
     */
    private static Fragment shownIn(Activity activity, int container) {
        return ((FragmentActivity) activity).getSupportFragmentManager().findFragmentById(container);
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void profileActivityShowsAnotherUserById() throws Exception {
        Bundle extras = new Bundle();
        extras.putLong("contact.id", bob.getId());   // as Navigator.openProfileById
        Activity shown = show(ProfileActivity.class, extras);
        assertTrue(shownIn(shown, R.id.content_frame) instanceof ProfileFragment);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.btn_profile_chat).getVisibility());
    }

    @Test
    public void profileActivityShowsAGivenUser() throws Exception {
        Bundle extras = new Bundle();
        extras.putParcelable("contact", bob);   // as Navigator.openProfile
        assertTrue(shownIn(show(ProfileActivity.class, extras), R.id.content_frame) instanceof ProfileFragment);
    }

    @Test
    public void ownProfileIsTheFirstLandingTab() throws Exception {
        Activity landing = show(LandingActivity.class, new Bundle());
        assertTrue(shownIn(landing, R.id.content_frame) instanceof ProfileFragment);
        // On the own profile the row of action buttons is hidden, and the name shown is the
        // username since no display name was set.
        assertEquals(View.GONE, landing.findViewById(R.id.ll_profile_buttons).getVisibility());
        assertEquals("alicea", text(landing, R.id.txt_profile_name));
    }

    @Test
    public void profileEditOpens() throws Exception {
        // ProfileFragment's edit menu starts it without extras
        assertEquals(View.VISIBLE, show(ProfileEditActivity.class, new Bundle()).findViewById(R.id.edtDisplayName).getVisibility());
    }

    @Test
    public void cropOpensForAnAvatar() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("imagePath", writeImage("photo.jpg", 300, 300).getAbsolutePath());
        // "forCover" false opens the crop in avatar mode.
        extras.putBoolean("forCover", false);
        assertTrue(show(CropActivity.class, extras).findViewById(R.id.crop_view_container) != null);
    }

    @Test
    public void locationSelectionOpensWithTheShownLocation() throws Exception {
        Bundle extras = new Bundle();
        extras.putString("country", "France");
        extras.putString("city", "Paris");
        assertEquals("France", text(show(LocationSelectionActivity.class, extras), R.id.txtSelectedCountry));
    }

    @Test
    public void talentCheckOpensWithTheGivenTalents() throws Exception {
        Bundle extras = new Bundle();
        // The key is spelled "talants" as the screen reads it.
        extras.putString("talants", "Singer,Dancer");
        assertEquals(View.VISIBLE, show(TalentCheckActivity.class, extras).findViewById(R.id.lsSelectedTags).getVisibility());
    }

    @Test
    public void createProfileOpensInStartActivity() throws Exception {
        Bundle extras = new Bundle();
        extras.putBoolean("is.registration", true);
        StartActivity start = (StartActivity) show(StartActivity.class, extras);
        CreateProfileFragment fragment = new CreateProfileFragment();   // as RegisterCallback adds it
        Bundle args = new Bundle();
        args.putString("phoneNumber", "+15550399");
        args.putString("verifyCode", "1234");
        fragment.setArguments(args);
        start.addFragment(fragment);
        // Idling commits the added fragment so it is resumed and its views are inflated.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(fragment.isResumed());
        assertEquals(View.VISIBLE, start.findViewById(R.id.profileConfirmPassword).getVisibility());
    }

    @Test
    public void createFbProfileOpensInStartActivity() throws Exception {
        SocialUserProfileModel social = new SocialUserProfileModel();
        social.setId("fb-1");
        // An empty image URL gives the fragment no picture to load.
        social.setImageUrl("");
        Bundle extras = new Bundle();   // as WelcomeFragment starts it
        extras.putBoolean("is.fb.login", true);
        extras.putParcelable("SocialUserProfileModel", social);
        Activity shown = show(StartActivity.class, extras);
        assertTrue(shownIn(shown, R.id.fl_start_activity_fragment_container) instanceof CreateFbProfileFragment);
        assertEquals(View.VISIBLE, shown.findViewById(R.id.profileUsername).getVisibility());
    }
}
