/*
 * Opens each filmcreator, media and movies screen under Robolectric with the intent extras a
 * caller would put on it, then checks that one key view or fragment of that screen is visible.
 * setUp starts a local AppServer and signs up and logs in one account before any screen opens, and
 * tearDown shuts the server down. open builds an activity through its lifecycle, drains the main
 * looper and fails if the activity is finishing. find searches the fragment tree depth first, and
 * assertShown and assertFragmentShown check visibility on the result.
 */
package com.velralio.movies;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.camera.MediaFixtures;
import com.velralio.filmcreator.activities.FilmCreatorActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.media.activities.AttachMediaActivity;
import com.velralio.media.activities.ImagePreviewActivity;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.media.data.models.Music;
import com.velralio.media.fragments.ChooseClipsFragment;
import com.velralio.media.fragments.MusicCategoriesFragment;
import com.velralio.media.fragments.TrimSoundTrackFragment;
import com.velralio.media.fragments.TrimSoundTrackFragmentClip;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.fragments.ClipsFragment;
import com.velralio.movies.fragments.FilmsFragment;
import com.velralio.movies.fragments.FollowFragment;
import com.velralio.movies.fragments.MoviesFragment;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

/** Each screen of filmcreator, media and movies opens as its callers open it. */
public class MoviesScreensTest extends AppTest {

    private AppServer server;

    @Before
    public void setUp() throws Exception {
        // A new server is started for each test, so no account or clip carries over from an
        // earlier test.
        server = AppHost.startServer();
        String phone = "+15550177";
        // The user returned by signUp is logged in with the same password, so the login is saved
        // before the first screen opens.
        AppHost.logIn(AppHost.signUp(server, phone, "maker", "secret1"), "secret1");
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /** One clip of another user, not on the device. */
    private static ArrayList<Clip> clips() {
        // Only id, type and a 3000 ms duration are set; no local media path is given.
        Clip clip = new Clip();
        clip.setId(5L);
        clip.setType("VIDEO");
        clip.setDuration(3000);
        ArrayList<Clip> list = new ArrayList<>();
        list.add(clip);
        return list;
    }

    /** The intent Navigator.openAttachMedia makes for a trim screen over a soundtrack. */
    private static Intent trim(int type) {
        Music music = new Music();
        music.setId(3L);
        music.setUrl("/nowhere/3.wav");
        music.setDuration(8000L);
        // The soundtrack's url and duration go both inside the Music extra and as separate extras;
        // the path names no real file.
        return new Intent().putExtra("type", type).putExtra("musics", music).putExtra("music.path", music.getUrl())
                .putExtra("music.duration", music.getDuration());
    }

    private static <T extends Activity> T open(Class<T> cls, Intent intent) {
        // setClass makes the intent explicit for cls and changes the intent passed in, so each
        // test builds a fresh one.
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        // setup() drives the activity through create, start and resume until it is visible.
        T activity = Robolectric.buildActivity(cls, intent).setup().get();
        // Runs work posted to the main looper during startup, such as queued fragment
        // transactions, before anything is checked.
        shadowOf(Looper.getMainLooper()).idle();
        // A screen that rejects its extras and finishes itself fails the test here.
        assertFalse(activity.isFinishing());
        return activity;
    }

    private static void assertShown(Activity activity, int id) {
        // isShown is false if the view or any ancestor is not visible; a missing id gives a null
        // view and a NullPointerException.
        assertTrue(activity.findViewById(id).isShown());
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        // Each fragment of this manager is tested before its children, and only an added
        // fragment's child manager is searched; the first match wins, and null means no match
        // anywhere.
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static void assertFragmentShown(FragmentActivity host, Class<? extends Fragment> cls) {
        Fragment fragment = find(host.getSupportFragmentManager(), cls);
        // A null fragment short-circuits to false, and the message names the class that was not
        // found.
        assertTrue(cls.getSimpleName(), fragment != null && fragment.getView().isShown());
    }

    @Test
    public void filmCreatorFromClipsTab() {
        assertShown(open(FilmCreatorActivity.class, new Intent().putExtra("clips", clips())), R.id.rvClips);
    }

    @Test
    public void filmCreatorFromFilmsTab() {
        // The film id, local film id and name are added to the same clip list, and the player view
        // is checked.
        assertShown(open(FilmCreatorActivity.class, new Intent().putExtra("clips", clips()).putExtra("media.id", 9L)
                .putExtra("film.local.id", 3L).putExtra("media.name", "Trip")), R.id.exoPlayer);
    }

    @Test
    public void filmCreatorFromCamera() {
        // With fromReporterManualMode set, the progress bar is checked instead.
        assertShown(open(FilmCreatorActivity.class, new Intent().putExtra("clips", clips())
                .putExtra("fromReporterManualMode", true)), R.id.sbFilmProgress);
    }

    @Test
    public void attachClips() {
        // type 1 is expected to bring up ChooseClipsFragment and type 2 MusicCategoriesFragment,
        // both with a duration of -1.
        assertFragmentShown(open(AttachMediaActivity.class, new Intent().putExtra("type", 1)
                .putExtra("video.duration", -1)), ChooseClipsFragment.class);
    }

    @Test
    public void attachMusic() {
        assertFragmentShown(open(AttachMediaActivity.class, new Intent().putExtra("type", 2)
                .putExtra("video.duration", -1)), MusicCategoriesFragment.class);
    }

    @Test
    public void attachTrimSoundtrack() {
        assertFragmentShown(open(AttachMediaActivity.class, trim(3).putExtra("video.duration", -1)),
                TrimSoundTrackFragment.class);
    }

    @Test
    public void attachSoundtrackOverClip() {
        // type 4 also carries a 5000 ms video duration and a video path and expects
        // TrimSoundTrackFragmentClip, while type 3 expects TrimSoundTrackFragment.
        assertFragmentShown(open(AttachMediaActivity.class, trim(4).putExtra("video.duration", 5000)
                .putExtra("media.path", "/nowhere/5.mp4")), TrimSoundTrackFragmentClip.class);
    }

    @Test
    public void mediaViewer() {
        assertShown(open(MediaViewerActivity.class, new Intent().putExtra("clips", clips())), R.id.exoPlayer);
    }

    @Test
    public void imagePreviewFromChat() throws Exception {
        String photo = MediaFixtures.photo(MediaFixtures.tempFile("chat.jpg"), 64, 48);
        ImagePreviewActivity preview = open(ImagePreviewActivity.class, new Intent().putExtra("mediaPath", photo));
        assertShown(preview, R.id.image_view);
        ImageView image = preview.findViewById(R.id.image_view);
        // Polls at most 100 rounds, each advancing looper time by 50 ms and sleeping 20 ms of real
        // time so loading off the main thread can post its result; the worst case is about 2 s
        // real time and 5 s looper time.
        for (int i = 0; i < 100 && image.getDrawable() == null; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertTrue("the image is shown", image.getDrawable() != null);
        // Once the image is set, the loading spinner must be hidden.
        assertFalse(preview.findViewById(R.id.pbImageLoading).isShown());
    }

    @Test
    public void moviesTabsFromNotifications() {
        // Parallel arrays: "my_film" pairs with FollowFragment, "sm_clip" with ClipsFragment and
        // "sm_film" with FilmsFragment.
        String[] types = {"my_film", "sm_clip", "sm_film"};
        Class<?>[] tabs = {FollowFragment.class, ClipsFragment.class, FilmsFragment.class};
        for (int i = 0; i < types.length; i++) {
            // Each type opens a new LandingActivity; earlier ones are left running.
            LandingActivity landing = open(LandingActivity.class, new Intent().putExtra("fcm.type", types[i]));
            assertFragmentShown(landing, MoviesFragment.class);
            // The page the MoviesFragment shows now must be the expected tab, and the failure
            // message names the type.
            Fragment page = find(landing.getSupportFragmentManager(), MoviesFragment.class).getCurrentFragment();
            assertTrue(types[i], tabs[i].isInstance(page) && page.getView().isShown());
        }
    }
}
