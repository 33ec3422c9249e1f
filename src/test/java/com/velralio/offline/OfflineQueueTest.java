/*
 * Exercises the file upload queue end to end against a local AppServer. Rows saved through
 * LocalContentStore or MessageHelper put entries in the pending-file table, ServiceHost runs the
 * sender service, and each test checks the bytes on the server and that local rows gained their
 * server ids. The tests cover a clip sent to Bob, a film sent after its clips, a chat photo tied
 * to its message, a clip queued with no network, and an upload refused for a wrong password and
 * retried after the app returns to the foreground. queueEmpties waits at most 15 s for the pending
 * table to clear.
 */
package com.velralio.offline;

import static com.velralio.offline.Fixtures.count;
import static com.velralio.offline.Fixtures.ids;
import static com.velralio.offline.Fixtures.longOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.ContentValues;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.chat.helpers.MessageHelper;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.movies.data.api.MoviesAPIService;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** The file queue: LocalContentStore -> pending -> ConsumerFileSenderService -> FileUploader -> server. */
public class OfflineQueueTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs the queue's services while a test waits, and tearDown stops them.
     */
    private final ServiceHost services = new ServiceHost();
    private AppServer server;
    private User alice;
    private User bob;

    @Before
    public void setUp() throws Exception {
        server = AppHost.startServer();
        alice = Fixtures.signUp(server, "+15550101", "alice");
        bob = Fixtures.signUp(server, "+15550102", "bob");
        Fixtures.logIn(alice);
    }

    @After
    public void tearDown() throws Exception {
        services.stopAll();
        server.shutdown();
    }

    @Test
    public void sentClipIsUploadedAndReachesItsRecipient() throws Exception {
        ContentValues clip = clip("hello.jpg", "IMAGE");
        clip.put("send_to_ids", "[" + bob.getId() + "]");
        assertTrue(LocalContentStore.getInstance(app).saveClipWithDependence(clip, 1));
        // Saving one clip queues exactly one pending file.
        assertEquals(1, count(DbContract.FilePending.CONTENT_URI, null));

        assertTrue(queueEmpties());
        // local_id was filled into the values by the save and is mapped to the clip's server id.
        long clipId = serverId(clip.getAsLong("local_id"));
        // The downloaded bytes must equal what clip() wrote, here "hello.jpg".
        assertArrayEquals("hello.jpg".getBytes(), movies().downloadFile(clipId).execute().body().bytes());
        Fixtures.logIn(bob);
        assertEquals(Arrays.asList(clipId), ids(movies().getClips().blockingFirst()));
    }

    @Test
    public void filmIsSentAfterItsClipsWithTheirServerIds() throws Exception {
        LocalContentStore store = LocalContentStore.getInstance(app);
        // The local ids are returned in save order, and that order becomes the film's clip order.
        long first = store.saveClipForUpload(clip("one.mp4", "VIDEO"));
        long second = store.saveClipForUpload(clip("two.mp4", "VIDEO"));
        ContentValues film = new ContentValues();
        film.put("name", "Trip");
        film.put("user_id", alice.getId());
        // insertFilmWithClips fills the film's local_id into its values, which finds the film's
        // server id below.
        assertTrue(store.insertFilmWithClips(film, Arrays.asList(first, second)));

        assertTrue(queueEmpties());
        long filmId = longOf(DbContract.Film.CONTENT_URI, "film_id", "local_id = " + film.getAsLong("local_id"));
        List<Long> clipIds = Arrays.asList(serverId(first), serverId(second));
        // The server's film and the local film mapping must both list the clips' server ids in
        // save order.
        assertEquals(clipIds, ids(movies().getFilmClips(filmId).blockingFirst()));
        assertEquals(clipIds, store.getClipIdsForFilm(filmId));
    }

    @Test
    public void chatPhotoIsUploadedForItsMessage() throws Exception {
        File photo = new File(app.getCacheDir(), "chat.jpg");
        Files.write(photo.toPath(), "chat photo".getBytes());
        // The returned id is the message's row in the conversation table.
        long messageId = MessageHelper.sendClipMessage(app, "IMAGE", photo.getPath(), bob.getId(), false);

        assertTrue(queueEmpties());
        // The path is quoted in the selection because it is a string.
        long clipId = longOf(DbContract.Clip.CONTENT_URI, "clip_id", "media_path = '" + photo.getPath() + "'");
        assertArrayEquals("chat photo".getBytes(), movies().downloadFile(clipId).execute().body().bytes());
        // The message row's message_id must become "f_" followed by the uploaded clip's server id.
        assertEquals(1, count(DbContract.Conversation.CONTENT_URI, "_id = " + messageId + " AND message_id = 'f_" + clipId + "'"));
    }

    @Test
    public void clipQueuedOfflineIsSentWhenTheNetworkReturns() throws Exception {
        // The current network is kept so it can be restored later.
        NetworkInfo online = app.getSystemService(ConnectivityManager.class).getActiveNetworkInfo();
        // A null active network makes the device look offline.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        ContentValues clip = clip("offline.jpg", "IMAGE");
        LocalContentStore.getInstance(app).saveClipWithDependence(clip, 1);
        // Nothing may leave the queue during 1.5 s offline.
        assertFalse(services.runUntil(() -> count(DbContract.FilePending.CONTENT_URI, null) == 0, 1500));

        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(online);
        // Restoring the network sends no broadcast, so CONNECTIVITY_ACTION is sent here to
        // announce it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        assertTrue(queueEmpties());
        assertTrue(serverId(clip.getAsLong("local_id")) > 0);
    }

    @Test
    public void refusedUploadStaysQueuedAndIsRetriedWhenTheAppComesBack() throws Exception {
        // A wrong password is saved, and clearRetrofit drops the built client so that later
        // requests carry it.
        UserPreferences.getInstance().getPrefs().editor().put("password", "wrong").apply();
        ApiServiceProvider.clearRetrofit();
        ContentValues clip = clip("refused.jpg", "IMAGE");
        LocalContentStore.getInstance(app).saveClipWithDependence(clip, 1);
        assertFalse(services.runUntil(() -> count(DbContract.FilePending.CONTENT_URI, null) == 0, 2000));
        // The clip row exists but its clip_id is still 0, not -1, since no upload succeeded.
        assertEquals(0, serverId(clip.getAsLong("local_id")));

        // The right password is saved again before the app comes back.
        Fixtures.logIn(alice);
        // The UI-hidden trim sends the app to the background, and starting an activity brings it
        // back; the queue must then empty.
        app.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        Robolectric.buildActivity(Activity.class).setup();
        assertTrue(queueEmpties());
        assertTrue(serverId(clip.getAsLong("local_id")) > 0);
    }

    /** The values SendToActivity stores for a clip of its own (a video also has a thumbnail file). */
    private ContentValues clip(String name, String type) throws Exception {
        File media = new File(app.getCacheDir(), name);
        // Each file's contents are its own name's bytes, and media_thumb points at the same file.
        Files.write(media.toPath(), name.getBytes());
        ContentValues values = new ContentValues();
        values.put("user_id", alice.getId());
        values.put("auto_delete", false);
        values.put("duration", 5000);
        values.put("clip_type", type);
        values.put("clip_dependence", ClipsEnum.CLIP.flag);
        values.put("media_path", media.getPath());
        values.put("media_thumb", media.getPath());
        return values;
    }

    private boolean queueEmpties() throws InterruptedException {
        return services.runUntil(() -> count(DbContract.FilePending.CONTENT_URI, null) == 0, 15000);
    }

    private static long serverId(long localId) {
        return longOf(DbContract.Clip.CONTENT_URI, "clip_id", "local_id = " + localId);
    }

    private static MoviesAPIService movies() {
        return ApiServiceProvider.createMoviesApiService();
    }
}
