/*
 * Runs end-to-end jobs of the movies, film creator and media screens under Robolectric against a
 * local AppServer. setUp wipes the media folders, starts the server and signs up two users, which
 * leaves the app signed in as the second one, maker. Tests put data on the server over HTTP with
 * call and upload as a named user, open screens with show or tab, and drive them through clicks,
 * touches and dialog answers. Robolectric only records started services, so the tests then run the
 * services the screens queued by hand, with runIntentService or buildService. Results are checked
 * in the content provider with count, on disk under MediaPaths, or on the server. tearDown
 * destroys every activity show opened, using the controllers kept in shown, before the server goes
 * down.
 */
package com.velralio.movies;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.gson.JsonParser;
import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.base.ToolbarActivity;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.camera.MediaFixtures;
import com.velralio.camera.ShadowProbingRetriever;
import com.velralio.chat.storage.MediaPaths;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.clipeditor.drawing.ImageUtils;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.filmcreator.activities.FilmCreatorActivity;
import com.velralio.filmcreator.services.FilmCreatorService;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.media.activities.AttachMediaActivity;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.media.data.models.Film;
import com.velralio.media.data.models.Music;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.fragments.ClipsFragment;
import com.velralio.movies.fragments.FilmsFragment;
import com.velralio.movies.fragments.FollowFragment;
import com.velralio.movies.services.FileDownloadService;
import com.velralio.offline.action.ConsumerActionService;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.Credentials;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

/** The jobs of movies, filmcreator and media, from the screens through the server, the provider and the services. */
public class MoviesJobsTest extends AppTest {

    /**
     * Started fresh for each test in setUp and shut down in tearDown.
     */
    private AppServer server;
    /**
     * Server ids of the two users created in setUp. Clips ann uploads with to=me are addressed to
     * maker, the user the app is signed in as.
     */
    private long ann, me;
    /**
     * Each controller that show creates, kept so tearDown can end activities a test leaves open.
     */
    private final List<ActivityController<?>> shown = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // A fresh install: nothing of an earlier test under the media folder. The two MediaPaths classes name one
        // folder on a device; here each keeps the files folder of the test that loaded it, so the Editor folder
        // that one of them makes is made for the other as well.
        deleteTree(new File(MediaPaths.rootDir));
        deleteTree(new File(com.velralio.media.playback.MediaPaths.rootDir));
        // When the two roots are the same folder, deleting it once covers both. Otherwise the
        // Editor folder only one class makes has to be made here for the other.
        if (!MediaPaths.rootDir.equals(com.velralio.media.playback.MediaPaths.rootDir)) {
            new File(MediaPaths.editorDir).mkdirs();
        }
        server = AppHost.startServer();
        // maker signs up last, so the app stays signed in as maker, whose clips, films and follows
        // the tabs show.
        ann = signUp("+15550102", "ann");
        me = signUp("+15550101", "maker");
    }

    @After
    public void tearDown() throws Exception {
        for (ActivityController<?> controller : shown) {
            // Only activities not yet destroyed go through pause, stop and destroy. Idling
            // afterwards runs work posted during destruction before the server stops.
            if (!controller.get().isDestroyed()) controller.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        server.shutdown();
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing path, which ends the recursion
        // there. delete's result is ignored, so a folder that does not exist is not an error.
        File[] children = file.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        file.delete();
    }

    /** Signs a user up on the server and leaves the app signed in as that user. */
    private long signUp(String phone, String name) throws Exception {
        // Every user gets the same password, which call later sends in its Basic credentials.
        User user = AppHost.signUp(server, phone, name, "secret1");
        AppHost.logIn(user, "secret1");
        return user.getId();
    }

    /** One request to the server as the named user; returns the body. */
    private String call(String user, String method, String path, RequestBody body) {
        // The method and body are passed through as given, so the GET and DELETE calls in the
        // tests pass a null body.
        Request request = new Request.Builder().url(server.restBase() + path)
                .header("Authorization", Credentials.basic(user, "secret1")).method(method, body).build();
        try (okhttp3.Response response = new OkHttpClient().newCall(request).execute()) {
            // Any status outside 2xx fails the test, with the path and the code in the message.
            assertTrue(path + " " + response.code(), response.isSuccessful());
            return response.body().string();
        } catch (java.io.IOException e) {
            // An I/O failure is rethrown unchecked, so call needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /** Uploads a file of 12 bytes, or the given one, as a clip to path (file/clip/..., file/myclip/...); its id. */
    private long upload(String user, String path, File file) {
        // Without a file, the body is the 12 fixed bytes in the array. That is the length
        // editingAClipNotOnTheDeviceDownloadsItFirst expects to find on disk after the download.
        RequestBody data = file != null ? RequestBody.create(MediaType.parse("video/mp4"), file)
                : RequestBody.create(MediaType.parse("video/mp4"), new byte[]{0, 0, 0, 24, 'f', 't', 'y', 'p', 'm', 'p', '4', '2'});
        RequestBody body = new MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("file", "c.mp4", data).build();
        // The server answers with JSON whose id field is the new clip's server id.
        return new JsonParser().parse(call(user, "POST", path, body)).getAsJsonObject().get("id").getAsLong();
    }

    private static RequestBody json(String text) {
        return RequestBody.create(MediaType.parse("application/json"), text);
    }

    /** Creates, starts and resumes the activity the intent names, as the system would. */
    private Activity show(Intent intent) throws Exception {
        // The class comes from the intent's component, so the intent must name its activity
        // explicitly. setup runs create, start, postCreate, resume and visible in order.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls, intent).setup();
        shown.add(controller);
        // Idling runs the work the screen posted during startup before the caller looks at it.
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    /** The movies tab a notification of the given type opens, with its list once it holds count rows. */
    private RecyclerView tab(String fcmType, Class<? extends Fragment> cls, int count) throws Exception {
        // Opens a new LandingActivity for the notification type and waits up to 3 s for a fragment
        // of class cls anywhere in the fragment tree. It then waits up to 5 s for that fragment's
        // rv_movies list to hold exactly count items; a list that never reaches count fails as
        // timed out.
        FragmentActivity host = (FragmentActivity) show(new Intent(RuntimeEnvironment.getApplication(),
                LandingActivity.class).putExtra("fcm.type", fcmType));
        idleUntil(() -> find(host.getSupportFragmentManager(), cls) != null, 3000);
        RecyclerView list = find(host.getSupportFragmentManager(), cls).getView().findViewById(R.id.rv_movies);
        idleUntil(() -> list.getAdapter().getItemCount() == count, 5000);
        return list;
    }

    private static void idleUntil(BooleanSupplier done, long timeoutMs) throws InterruptedException {
        // Alternates 50 ms of main-looper time with 20 ms of real sleep, so posted UI work and
        // work on other threads can both move on. The deadline is wall-clock time, so a condition
        // that stays false fails after timeoutMs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static <T extends Fragment> T find(FragmentManager fm, Class<T> cls) {
        // Depth-first search: a match in this manager is returned before its fragments' children
        // are looked at. Child managers are searched only for added fragments, and null means no
        // fragment of class cls was found.
        for (Fragment f : fm.getFragments()) {
            if (cls.isInstance(f)) return cls.cast(f);
            T inner = f.isAdded() ? find(f.getChildFragmentManager(), cls) : null;
            if (inner != null) return inner;
        }
        return null;
    }

    private static View find(View view, Class<?> cls) {
        // Depth-first search over the view tree: the view itself is checked first, then each child
        // in order; null when no view is an instance of cls.
        if (cls.isInstance(view)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), cls);
            if (found != null) return found;
        }
        return null;
    }

    private static int count(Uri uri, String selection) {
        // The selection is raw SQL built by string concatenation in the tests, so text values
        // carry their own quotes, as in name = 'Trip'. Try-with-resources closes the cursor.
        try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(uri, null, selection, null, null)) {
            return c.getCount();
        }
    }

    private static View row(RecyclerView list, int position) throws Exception {
        // A holder exists only once the list has laid out that position, so this waits up to 2 s
        // for it.
        idleUntil(() -> list.findViewHolderForAdapterPosition(position) != null, 2000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView list, int position, int id) throws Exception {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A tap on a row as the finger makes it, for lists that listen to touches rather than clicks. */
    private static void tap(RecyclerView list, int position) throws Exception {
        View row = row(list, position);
        // getLeft and getTop are relative to the list, so x and y are the row's centre in the
        // list's own coordinates, which is where dispatchTouchEvent expects them.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        // A DOWN and an UP at the same point 50 ms apart make a tap, not a move or a long press.
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens a row's action bar with its menu button and taps the action at the given index. */
    private static void rowAction(RecyclerView list, int position, int action) throws Exception {
        // Action buttons are found by a tag equal to their index as an Integer, once the menu
        // button has brought them in. In these tests, index 0 leads to the clip editor or the film
        // creator, and 3 leads to a delete confirmation.
        click(row(list, position).findViewById(R.id.imgMenu));
        idleUntil(() -> list.findViewHolderForAdapterPosition(position).itemView.findViewWithTag(action) != null, 2000);
        click(list.findViewHolderForAdapterPosition(position).itemView.findViewWithTag(action));
    }

    /** Answers the dialog shown last with its positive button, after typing input when it asks for one. */
    private static void confirm(String input) {
        // Idles first so that a dialog posted by the last action exists. The input goes into the
        // first EditText in the dialog's view tree; null leaves the dialog's fields as they are.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        if (input != null) ((EditText) find(dialog.getWindow().getDecorView(), EditText.class)).setText(input);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static Intent nextService(Class<?> cls) {
        Intent intent;
        // Takes started-service intents off Robolectric's record until one names cls. Any other
        // intents before it are used up and gone for later calls, and the result is null when none
        // is left.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals(cls.getName())) return intent;
        }
        return null;
    }

    private static void runIntentService(Class<? extends android.app.IntentService> cls) {
        // Builds the service for the next queued intent of cls and runs handleIntent on the test
        // thread. If no intent was queued, nextService returns null and that null is what the
        // builder gets.
        Robolectric.buildIntentService(cls, nextService(cls)).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void create(FilmCreatorActivity creator, String name) {
        // Taps the create-film item in the toolbar menu and answers the name dialog with the name.
        creator.toolbar.getMenu().performIdentifierAction(R.id.action_create_film, 0);
        confirm(name);
    }

    private static boolean canCreate(FilmCreatorActivity creator) {
        // The tests use this item's enabled state as "the film can be made". It stays off while a
        // picked clip's file is not on the device, and also when its download fails.
        return creator.toolbar.getMenu().findItem(R.id.action_create_film).isEnabled();
    }

    /** The film creator as the clips tab opens it on the first clip, selected. */
    private FilmCreatorActivity creatorFromClipsTab() throws Exception {
        RecyclerView list = tab("sm_clip", ClipsFragment.class, 1);
        assertEquals("ann", rowText(list, 0, R.id.txtUserName));
        click(row(list, 0).findViewById(R.id.imgClipSelected));
        // The fragment's handler is called directly with a RoboMenuItem carrying the create-film
        // id, not through the toolbar.
        find(((FragmentActivity) list.getContext()).getSupportFragmentManager(), ClipsFragment.class)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_create_film));
        return (FilmCreatorActivity) show(nextStarted());
    }

    /** A film creator on one clip recorded on the device (made by ffmpeg where the camera puts clips). */
    private FilmCreatorActivity creatorWithLocalClip(int seconds) throws Exception {
        // The clip list reaches the creator as the serializable clips extra.
        ArrayList<Clip> clips = new ArrayList<>();
        clips.add(localClip(seconds));
        return (FilmCreatorActivity) show(new Intent(RuntimeEnvironment.getApplication(), FilmCreatorActivity.class)
                .putExtra("clips", clips));
    }

    private static Clip localClip(int seconds) throws Exception {
        Clip clip = new Clip();
        // The duration is in milliseconds and is kept equal to the generated file's length; for
        // example, 2 seconds gives 2000.
        clip.setId(0L);
        clip.setType("VIDEO");
        clip.setDuration(seconds * 1000);
        // The path returned by MediaFixtures.video for a new editor video path becomes the clip's
        // media path.
        clip.setMediaPath(MediaFixtures.video(ImageUtils.newVideoPath(), seconds, 320, 240));
        return clip;
    }

    /** Picks the music the way the soundtrack picker returns it. */
    private static void pickSoundtrack(FilmCreatorActivity creator, Music music) {
        // The button starts the picker, and its intent is answered with RESULT_OK, type 2 and the
        // music under the musics extra.
        click(creator.findViewById(R.id.btnAddSoundtrack));
        shadowOf(creator).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("type", 2).putExtra("musics", music));
    }

    /** A 3-second tone on the device, made by the machine's ffmpeg. */
    private static String toneWav() throws Exception {
        String wav = MediaFixtures.tempFile("tone.wav");
        // A 330 Hz sine wave lasting 3 seconds from ffmpeg's lavfi source. -y overwrites an
        // earlier file, and error-only logging keeps the output short.
        Process tone = new ProcessBuilder("ffmpeg", "-y", "-loglevel", "error", "-f", "lavfi", "-i",
                "sine=frequency=330:duration=3", wav).redirectErrorStream(true).start();
        // The merged output is read to the end before waitFor, so a full pipe cannot stall the
        // process. An exit code of 0 is required.
        tone.getInputStream().readAllBytes();
        assertEquals(0, tone.waitFor());
        return wav;
    }

    private static Music deviceMusic(String path) {
        Music music = new Music();
        music.setName("Tone");
        music.setUrl(path);
        // 3000 ms matches the 3-second tone written by toneWav.
        music.setDuration(3000L);
        return music;
    }

    @Test
    public void filmFromSelectedClipsIsSavedAndQueuedForUpload() throws Exception {
        // ann uploads a clip addressed to me, so it shows as the one row in maker's clips tab.
        long clipId = upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        FilmCreatorActivity creator = creatorFromClipsTab();
        // The clip's row is already in the provider, but its file is not on the device yet.
        assertEquals(1, count(DbContract.Clip.CONTENT_URI, "clip_id = " + clipId));
        assertFalse("the clip file is not on the device yet", canCreate(creator));
        // The download service writes the file to clipDir under the clip's server id, and that
        // turns create on.
        runIntentService(FileDownloadService.class);
        assertTrue(new File(MediaPaths.clipDir + clipId + ".mp4").exists());
        assertTrue(canCreate(creator));

        create(creator, "Trip");
        assertTrue(creator.isFinishing());
        // The creator finishes after queueing FilmCreatorService. Running it here, with flags 0
        // and startId 1, does the saving.
        Robolectric.buildService(FilmCreatorService.class, nextService(FilmCreatorService.class)).create().startCommand(0, 1);
        try (Cursor film = RuntimeEnvironment.getApplication().getContentResolver().query(
                DbContract.Film.CONTENT_URI, null, "name = 'Trip' AND type = 'OUR'", null, null)) {
            assertTrue(film.moveToFirst());
            // The new film's local id must have exactly one pending-file row with method_type 5
            // and one access row that ties the film to the clip.
            long localId = film.getLong(film.getColumnIndex("local_id"));
            assertEquals(1, count(DbContract.FilePending.CONTENT_URI, "method_type = 5 AND base_id = " + localId));
            assertEquals(1, count(DbContract.ClipAccess.CONTENT_URI, "film_id = " + localId + " AND clip_id = " + clipId));
        }
    }

    @Test
    public void clipThatCannotBeDownloadedKeepsTheFilmFromBeingCreated() throws Exception {
        long clipId = upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        FilmCreatorActivity creator = creatorFromClipsTab();
        // The clip is deleted on the server after the creator has asked for it. The download finds
        // nothing, so no file is written and create stays off.
        call("ann", "DELETE", "file?id=" + clipId, null);
        runIntentService(FileDownloadService.class);
        assertFalse(new File(MediaPaths.clipDir + clipId + ".mp4").exists());
        assertFalse(canCreate(creator));
    }

    @Test
    public void clipsChosenInThePickerAreAddedToTheFilm() throws Exception {
        long clipId = upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        // The server's clips are synced into the provider directly with the CLIP flag, so the
        // picker lists the clip without the clips tab being opened.
        LocalContentStore.getInstance(RuntimeEnvironment.getApplication()).syncClips(
                ApiServiceProvider.createMoviesApiService().getClips().blockingFirst(), ClipsEnum.CLIP.flag, -1L);
        FilmCreatorActivity creator = creatorWithLocalClip(2);
        click(creator.findViewById(R.id.btnAddClip));
        Intent pick = nextStarted();
        ToolbarActivity attach = (ToolbarActivity) show(pick);
        RecyclerView list = attach.findViewById(R.id.rv_movies);
        idleUntil(() -> list.getAdapter().getItemCount() == 1, 3000);
        // Attaching with nothing selected must leave the picker open.
        attach.toolbar.getMenu().performIdentifierAction(R.id.menu_attach_media, 0);
        assertFalse("nothing chosen yet", attach.isFinishing());
        click(row(list, 0).findViewById(R.id.imgClipSelected));
        attach.toolbar.getMenu().performIdentifierAction(R.id.menu_attach_media, 0);
        assertTrue(attach.isFinishing());

        shadowOf(creator).receiveResult(pick, shadowOf(attach).getResultCode(), shadowOf(attach).getResultIntent());
        RecyclerView strip = creator.findViewById(R.id.rvClips);
        // The strip holds the 2-second local clip and the picked 3-second clip. The seek bar's max
        // is their sum: 2000 + 3000 = 5000 ms.
        idleUntil(() -> strip.getChildCount() == 2, 2000);
        assertEquals(5000, ((SeekBar) creator.findViewById(R.id.sbFilmProgress)).getMax());
        // The picked clip is not on the device, so a download is queued with it under clip_list,
        // and create stays off until it arrives.
        List<?> missing = (List<?>) nextService(FileDownloadService.class).getSerializableExtra("clip_list");
        assertEquals(clipId, (long) ((Clip) missing.get(0)).getId());
        assertFalse(canCreate(creator));
    }

    @Test
    public void singleClipPickerReturnsOnlyTheClipChosenLast() throws Exception {
        upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        LocalContentStore.getInstance(RuntimeEnvironment.getApplication()).syncClips(
                ApiServiceProvider.createMoviesApiService().getClips().blockingFirst(), ClipsEnum.CLIP.flag, -1L);
        ToolbarActivity attach = (ToolbarActivity) show(new Intent(RuntimeEnvironment.getApplication(),
                AttachMediaActivity.class).putExtra("type", 1).putExtra("media.single.choice", true));
        RecyclerView list = attach.findViewById(R.id.rv_movies);
        idleUntil(() -> list.getAdapter().getItemCount() == 2, 3000);
        click(row(list, 0).findViewById(R.id.imgClipSelected));
        click(row(list, 0).findViewById(R.id.imgClipSelected));
        click(row(list, 1).findViewById(R.id.imgClipSelected));
        attach.toolbar.getMenu().performIdentifierAction(R.id.menu_attach_media, 0);
        assertEquals(1, ((List<?>) shadowOf(attach).getResultIntent().getSerializableExtra("clips")).size());
    }

    @Test
    public void soundtrackPickerReturnsNoTrackChosenOnAnEarlierVisit() throws Exception {
        // Each visit opens a new picker. The first visit chooses a track and finishes. The second
        // chooses nothing and must stay open rather than return the track from the first visit.
        for (int visit = 0; visit < 2; visit++) {
            ToolbarActivity attach = (ToolbarActivity) show(new Intent(RuntimeEnvironment.getApplication(),
                    AttachMediaActivity.class).putExtra("type", 2));
            RecyclerView categories = attach.findViewById(R.id.rv_categories);
            idleUntil(() -> categories.getAdapter().getItemCount() == 2, 5000);
            tap(categories, 0);
            RecyclerView musics = attach.findViewById(R.id.rv_musics);
            idleUntil(() -> musics.getAdapter().getItemCount() == 2, 5000);
            if (visit == 0) click(row(musics, 0));
            attach.toolbar.getMenu().performIdentifierAction(R.id.menu_attach_media, 0);
            assertEquals("only a track chosen on this visit is returned", visit == 0, attach.isFinishing());
        }
    }

    @Test
    public void seekingAFilmWithAPhotoBeforeItsVideoPlaysTheVideo() throws Exception {
        Clip photo = new Clip();
        photo.setId(0L);
        photo.setType("IMAGE");
        photo.setDuration(1000);
        ArrayList<Clip> clips = new ArrayList<>();
        clips.add(photo);
        clips.add(localClip(2));
        Activity viewer = show(new Intent(RuntimeEnvironment.getApplication(), MediaViewerActivity.class)
                .putExtra("clips", clips));
        SeekBar bar = viewer.findViewById(R.id.sbFilmProgress);
        // The expected max, 2000, is the video's length alone, not the 1000 + 2000 of both items.
        assertEquals(2000, bar.getMax());
        // x lies three quarters of the way along the track between the paddings, so the touch
        // seeks to about 1500 of 2000 ms, which is inside the video.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 3 / 4f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
        shadowOf(Looper.getMainLooper()).idle();
        // The viewer must still be open after the seek.
        assertFalse(viewer.isFinishing());
    }

    @Test
    @Config(shadows = ShadowProbingRetriever.class)
    public void soundtrackPickedFromServerMusicIsDownloadedAndMadeIntoTheFilm() throws Exception {
        FilmCreatorActivity creator = creatorWithLocalClip(1);
        click(creator.findViewById(R.id.btnAddSoundtrack));
        Intent pick = nextStarted();
        ToolbarActivity attach = (ToolbarActivity) show(pick);
        RecyclerView categories = attach.findViewById(R.id.rv_categories);
        idleUntil(() -> categories.getAdapter().getItemCount() == 2, 5000);
        tap(categories, 0);
        RecyclerView musics = attach.findViewById(R.id.rv_musics);
        idleUntil(() -> musics.getAdapter().getItemCount() == 2, 5000);
        click(row(musics, 0));
        attach.toolbar.getMenu().performIdentifierAction(R.id.menu_attach_media, 0);
        assertTrue(attach.isFinishing());

        shadowOf(creator).receiveResult(pick, shadowOf(attach).getResultCode(), shadowOf(attach).getResultIntent());
        // The name shown is that of the first track in the first category the server offers.
        assertEquals("Low Hum", ((TextView) creator.findViewById(R.id.txtSoundtrackName)).getText().toString());
        // Create and the trim button both have to wait for the picked music to be downloaded, so
        // the test waits for both.
        idleUntil(() -> canCreate(creator)
                && creator.findViewById(R.id.btnTrimSoundtrackEnabled).getVisibility() == View.VISIBLE, 5000);
        File[] saved = new File(com.velralio.media.playback.MediaPaths.musicDir).listFiles();
        assertEquals(1, saved.length);
        // The single saved music file must be 8 * 44100 * 2 + 44 = 705,644 bytes long.
        assertEquals(8 * 44100 * 2 + 44, saved[0].length());

        create(creator, "Hum");
        Robolectric.buildService(FilmCreatorService.class, nextService(FilmCreatorService.class)).create().startCommand(0, 1);
        // Saving goes on after startCommand returns, so the test waits up to 30 s for the film row
        // named Hum.
        idleUntil(() -> count(DbContract.Film.CONTENT_URI, "name = 'Hum'") == 1, 30000);
    }

    @Test
    @Config(shadows = ShadowProbingRetriever.class)
    public void filmWithDeviceSoundtrackIsMixedByFfmpeg() throws Exception {
        String wav = toneWav();
        FilmCreatorActivity creator = creatorWithLocalClip(2);
        pickSoundtrack(creator, deviceMusic(wav));
        create(creator, "Tune");

        Robolectric.buildService(FilmCreatorService.class, nextService(FilmCreatorService.class)).create().startCommand(0, 1);
        idleUntil(() -> count(DbContract.Film.CONTENT_URI, "name = 'Tune'") == 1, 30000);
        // The mixed clip must be stored as an edited VIDEO clip whose path under clipDir starts
        // with 0_ and that ffprobe can read. Exactly one pending upload with method_type 2 must
        // exist for its local id.
        try (Cursor clip = RuntimeEnvironment.getApplication().getContentResolver().query(DbContract.Clip.CONTENT_URI,
                null, "clip_type = 'VIDEO' AND is_edited = 1", null, null)) {
            assertTrue(clip.moveToFirst());
            String path = clip.getString(clip.getColumnIndex("media_path"));
            assertTrue(path, path.startsWith(MediaPaths.clipDir + "0_") && MediaFixtures.probe(path) != null);
            assertEquals(1, count(DbContract.FilePending.CONTENT_URI,
                    "method_type = 2 AND base_id = " + clip.getLong(clip.getColumnIndex("local_id"))));
        }
    }

    @Test
    public void filmOverTheLengthLimitKeepsOnlyTheClipsThatFit() throws Exception {
        FilmCreatorActivity creator = creatorWithLocalClip(2);
        Clip longClip = localClip(1);
        // The two clips add up to 2000 + 179000 = 181000 ms. The first confirm answers the dialog
        // creating brings up first, the second gives the name, and only the 2-second clip may
        // remain in the film.
        longClip.setDuration(179000);
        ArrayList<Clip> added = new ArrayList<>();
        added.add(longClip);
        click(creator.findViewById(R.id.btnAddClip));
        shadowOf(creator).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("type", 1).putExtra("clips", added));
        creator.toolbar.getMenu().performIdentifierAction(R.id.action_create_film, 0);
        confirm(null);
        confirm("Long");
        Film film = nextService(FilmCreatorService.class).getParcelableExtra("film");
        assertEquals(1, film.getClips().size());
        assertEquals(2000, (int) film.getClips().get(0).getDuration());
    }

    @Test
    public void addingClipsToAFilmReleasesThePlayerOfTheFilmBefore() throws Exception {
        FilmCreatorActivity creator = creatorWithLocalClip(2);
        PlayerView screen = creator.findViewById(R.id.exoPlayer);
        Player before = screen.getPlayer();
        // The first player must be active before the clips change; otherwise the IDLE check at the
        // end would prove nothing.
        assertTrue("the film plays", before.getPlaybackState() != Player.STATE_IDLE);
        ArrayList<Clip> added = new ArrayList<>();
        added.add(localClip(1));
        click(creator.findViewById(R.id.btnAddClip));
        shadowOf(creator).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("type", 1).putExtra("clips", added));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.getPlayer() != before);
        assertEquals("the player of the film before is stopped", Player.STATE_IDLE, before.getPlaybackState());
    }

    @Test
    public void clipsAddedToAFilmAreAnnouncedToTheStripOnce() throws Exception {
        FilmCreatorActivity creator = creatorWithLocalClip(2);
        RecyclerView strip = creator.findViewById(R.id.rvClips);
        List<String> inserted = new ArrayList<>();
        // The observer records each insertion as start+count. Two clips added after one give
        // [1+2], and a second notice would add another entry.
        strip.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart + "+" + itemCount);
            }
        });
        ArrayList<Clip> added = new ArrayList<>();
        added.add(localClip(1));
        added.add(localClip(1));
        click(creator.findViewById(R.id.btnAddClip));
        shadowOf(creator).receiveResult(nextStarted(), Activity.RESULT_OK,
                new Intent().putExtra("type", 1).putExtra("clips", added));
        idleUntil(() -> strip.getChildCount() == 3, 2000);
        assertEquals("[1+2]", inserted.toString());
    }

    @Test
    @Config(shadows = ShadowProbingRetriever.class)
    public void playAndPauseAfterTheFilmEndsKeepTheSoundtrackInStepWithTheClips() throws Exception {
        String wav = toneWav();
        FilmCreatorActivity creator = creatorWithLocalClip(1);
        pickSoundtrack(creator, deviceMusic(wav));
        Player clips = ((PlayerView) creator.findViewById(R.id.exoPlayer)).getPlayer();
        // The soundtrack player is a private field, so it is read by reflection.
        java.lang.reflect.Field music = FilmCreatorActivity.class.getDeclaredField("soundtrackPlayer");
        music.setAccessible(true);
        Player soundtrack = (Player) music.get(creator);
        click(creator.findViewById(R.id.btnPlayPause));
        // Pressing play once must set both players to play.
        assertTrue(clips.getPlayWhenReady() && soundtrack.getPlayWhenReady());
        // the music is longer than the clip: at the film's end the clips stay on play and the music is paused
        idleUntil(() -> clips.getPlaybackState() == Player.STATE_ENDED, 10000);
        // After the clips end, play/pause must clear play on both players, not only on the clips.
        click(creator.findViewById(R.id.btnPlayPause));
        assertFalse(clips.getPlayWhenReady());
        assertFalse("the music stops with the clips", soundtrack.getPlayWhenReady());
    }

    @Test
    public void editTappedOnAClipBeingRemovedIsIgnored() throws Exception {
        ArrayList<Clip> clips = new ArrayList<>();
        clips.add(localClip(1));
        clips.add(localClip(2));
        FilmCreatorActivity creator = (FilmCreatorActivity) show(new Intent(RuntimeEnvironment.getApplication(),
                FilmCreatorActivity.class).putExtra("clips", clips));
        RecyclerView strip = creator.findViewById(R.id.rvClips);
        click(row(strip, 1).findViewById(R.id.imgClipThumb));
        idleUntil(() -> !strip.isAnimating(), 2000);
        View row = row(strip, 1);
        click(row.findViewById(R.id.btnRermoveClip));
        // yes to the question, then a tap on the same row's edit button before the strip lays out again
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs main-looper tasks one at a time, at most 10, until the removal drops the count to
        // 1. This stops before the strip lays out again, so the old row is still attached.
        for (int i = 0; i < 10 && strip.getAdapter().getItemCount() == 2; i++) shadowOf(Looper.getMainLooper()).runOneTask();
        assertTrue(row.getParent() == strip);
        // The edit tap on the removed row must start nothing and leave one clip in the strip.
        click(row.findViewById(R.id.btnEditClip));
        assertEquals(1, strip.getAdapter().getItemCount());
        assertEquals(null, nextStarted());
    }

    @Test
    public void removedSoundtrackIsNotPutIntoTheFilm() throws Exception {
        FilmCreatorActivity creator = creatorWithLocalClip(2);
        // The soundtrack is removed before the film is made, so its file is never used.
        pickSoundtrack(creator, deviceMusic(MediaFixtures.tempFile("none.wav")));
        click(creator.findViewById(R.id.btnRemoveSoundtrack));
        confirm(null);
        create(creator, "Plain");
        Film film = nextService(FilmCreatorService.class).getParcelableExtra("film");
        assertFalse(film.isBackgroundMusicAvailable());
        // Start and end are equal, so the film carries a soundtrack span of zero length.
        assertEquals(0, film.getSoundtrackEndMillis() - film.getSoundtrackStartMillis());
    }

    @Test
    public void editingAClipNotOnTheDeviceDownloadsItFirst() throws Exception {
        long clipId = upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        // Action 0 on the clip's row. The clip is only on the server, so a download is queued
        // before anything else happens.
        rowAction(tab("sm_clip", ClipsFragment.class, 1), 0, 0);
        runIntentService(FileDownloadService.class);
        String path = MediaPaths.clipDir + clipId + ".mp4";
        // The downloaded file holds the 12 bytes upload sent, and the provider row now points at
        // it.
        assertEquals(12, new File(path).length());
        assertEquals(1, count(DbContract.Clip.CONTENT_URI, "clip_id = " + clipId + " AND media_path = '" + path + "'"));
        // Only after the download is the editor started, with that path as media.path.
        Intent editor = nextStarted();
        assertEquals(ClipEditorActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(path, editor.getStringExtra("media.path"));
    }

    @Test
    public void selectedClipsKeepTheirOrderWhenTheListReloads() throws Exception {
        long older = upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        // The 5 ms pause gives the two uploads different times, so their order in the newest-first
        // list is fixed.
        Thread.sleep(5);
        long newer = upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        RecyclerView list = tab("sm_clip", ClipsFragment.class, 2);
        // newest first: the older clip is selected first and moves up, then the newer one
        click(row(list, 1).findViewById(R.id.imgClipSelected));
        click(row(list, 1).findViewById(R.id.imgClipSelected));
        // a new clip comes in and the list reloads
        upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        // The third clip is synced into the provider, and the list reloads to 3 rows.
        LocalContentStore.getInstance(RuntimeEnvironment.getApplication()).syncClips(
                ApiServiceProvider.createMoviesApiService().getClips().blockingFirst(), ClipsEnum.CLIP.flag, -1L);
        idleUntil(() -> list.getAdapter().getItemCount() == 3, 3000);
        find(((FragmentActivity) list.getContext()).getSupportFragmentManager(), ClipsFragment.class)
                .onOptionsItemSelected(new RoboMenuItem(R.id.action_create_film));
        // The film's clips come in the order they were selected, older first, even though the
        // reload moved the rows.
        List<?> film = (List<?>) nextStarted().getSerializableExtra("clips");
        assertEquals(older, (long) ((Clip) film.get(0)).getId());
        assertEquals(newer, (long) ((Clip) film.get(1)).getId());
    }

    @Test
    public void videoBackFromTheEditorIsStoredWhenNoThumbnailCanBeMade() throws Exception {
        RecyclerView list = tab("sm_clip", ClipsFragment.class, 0);
        String path = MediaFixtures.video(ImageUtils.newVideoPath(), 1, 160, 120);
        CapturedData.getInstance().setVideo(true);
        // onActivityResult is called directly with request code 3, the CapturedData video flag
        // set, and the path of a 1-second 160x120 video. The list must gain one row.
        find(((FragmentActivity) list.getContext()).getSupportFragmentManager(), ClipsFragment.class)
                .onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("media.path", path));
        idleUntil(() -> list.getAdapter().getItemCount() == 1, 3000);
    }

    @Test
    public void deletingAClipHidesItAndDeletesItOnTheServer() throws Exception {
        upload("ann", "file/clip/VIDEO/3000/false?to=" + me, null);
        RecyclerView list = tab("sm_clip", ClipsFragment.class, 1);
        // Action 3 asks for confirmation. The row goes away at once, and the server delete happens
        // only when ConsumerActionService runs the stored action.
        rowAction(list, 0, 3);
        confirm(null);
        idleUntil(() -> list.getAdapter().getItemCount() == 0, 3000);
        runIntentService(ConsumerActionService.class);
        // Polls the server as maker until maker's clip list comes back as an empty JSON array.
        idleUntil(() -> call("maker", "GET", "file/clip", null).equals("[]"), 5000);
    }

    @Test
    public void deletingAFilmHidesItAndDeletesItOnTheServer() throws Exception {
        long clipId = upload("maker", "file/clip/VIDEO/3000/false", null);
        // maker builds a film from its own clip through the API, so it shows in the films tab and
        // is stored as an OUR film.
        call("maker", "POST", "film/v2", json("{\"name\":\"Trip\",\"files\":[" + clipId + "]}"));
        RecyclerView list = tab("sm_film", FilmsFragment.class, 1);
        assertEquals("Trip", rowText(list, 0, R.id.txtFilmName));
        assertEquals(1, count(DbContract.Film.CONTENT_URI, "type = 'OUR' AND name = 'Trip'"));
        rowAction(list, 0, 3);
        confirm(null);
        idleUntil(() -> list.getAdapter().getItemCount() == 0, 3000);
        runIntentService(ConsumerActionService.class);
        idleUntil(() -> call("maker", "GET", "film/our", null).equals("[]"), 5000);
    }

    @Test
    public void editingAFilmOpensTheCreatorOnItsClipsFromTheServer() throws Exception {
        long clipId = upload("maker", "file/clip/VIDEO/3000/false", null);
        long filmId = new JsonParser().parse(call("maker", "POST", "film/v2",
                json("{\"name\":\"Trip\",\"files\":[" + clipId + "]}"))).getAsJsonObject().get("id").getAsLong();
        rowAction(tab("sm_film", FilmsFragment.class, 1), 0, 0);
        // The creator is started only after the film's clip has been fetched and linked to the
        // film in ClipAccess.
        idleUntil(() -> count(DbContract.ClipAccess.CONTENT_URI, "film_id = " + filmId + " AND clip_id = " + clipId) == 1, 5000);
        Intent edit = nextStarted();
        assertEquals(FilmCreatorActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Trip", edit.getStringExtra("media.name"));
        assertEquals(clipId, (long) ((Clip) ((List<?>) edit.getSerializableExtra("clips")).get(0)).getId());
        FilmCreatorActivity creator = (FilmCreatorActivity) show(edit);
        // A creator opened on an existing film shows the edit-film title.
        assertEquals(creator.getString(R.string.text_edit_film), creator.toolbar.getTitle().toString());
    }

    @Test
    public void playingAFollowedUsersNewClipMarksItViewed() throws Exception {
        // ann uploads a real 1-second video, and maker then follows ann, so the follow tab lists
        // ann's clip as new.
        long clipId = upload("ann", "file/myclip/VIDEO/1000",
                new File(MediaFixtures.video(MediaFixtures.tempFile("live.mp4"), 1, 160, 120)));
        call("maker", "POST", "user/follows/" + ann, json(""));
        // my film header, then "updates" (ann's clip is new) and "all", each a header and ann's film
        RecyclerView list = tab("my_film", FollowFragment.class, 5);
        assertEquals("ann", rowText(list, 4, R.id.contactName));
        // Rows are 0 my film header, 1 updates header, 2 ann's film, 3 all header, 4 ann's film,
        // so row 2 is the new clip under updates.
        click(row(list, 2));
        assertTrue(show(nextStarted()) instanceof MediaViewerActivity);
        // Playing must mark the clip viewed in the provider and then on the server, and leave no
        // LIVE film with a recent count.
        idleUntil(() -> count(DbContract.Clip.CONTENT_URI, "clip_id = " + clipId + " AND is_viewed = 1") == 1, 10000);
        idleUntil(() -> call("maker", "GET", "film/v2/live", null).contains("\"viewed\":true"), 5000);
        assertEquals(0, count(DbContract.Film.CONTENT_URI, "type = 'LIVE' AND recent_count > 0"));
    }
}
