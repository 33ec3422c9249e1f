/*
 * Drives the offline action queue end to end against a local AppServer. Each test writes rows on
 * the phone, enqueues actions through ActionStore or ClipCleanup, lets ServiceHost run the
 * consumer service, then checks both the app's provider tables and the server through the app's
 * own API service. Alice and Bob sign up for every test and Alice is logged in, so uploads and
 * actions are hers and Bob receives shares. Waiting means polling a condition with runUntil under
 * a timeout, and tearDown stops the services before the server.
 */
package com.velralio.offline;

import static com.velralio.offline.Fixtures.count;
import static com.velralio.offline.Fixtures.longOf;
import static com.velralio.offline.Fixtures.ids;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.ContentValues;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.db.ClipsEnum;
import com.velralio.db.DbContract;
import com.velralio.db.LocalContentStore;
import com.velralio.movies.data.api.MoviesAPIService;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.movies.media.ClipCleanup;
import com.velralio.offline.action.ActionStore;
import com.velralio.profile.data.models.User;
import com.velralio.server.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;

/** The action queue: ActionStore.enqueue -> action_pending -> ConsumerActionService -> ActionHandler -> server. */
public class ActionQueueTest extends AppTest {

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
        alice = Fixtures.signUp(server, "+15550201", "alice");
        bob = Fixtures.signUp(server, "+15550202", "bob");
        Fixtures.logIn(alice);
    }

    @After
    public void tearDown() throws Exception {
        services.stopAll();
        server.shutdown();
    }

    @Test
    public void deletedClipLeavesServerAndPhone() throws Exception {
        Clip clip = upload("gone.jpg");
        // deleteClipOffline takes the provider _id of the clip, not its server id.
        ClipCleanup.deleteClipOffline(app, dbIdOf(clip));

        assertTrue(actionsDone(DbContract.Clip.CONTENT_URI));
        // The server answers 404 for the deleted clip's file.
        assertEquals(404, movies().downloadFile(clip.getId()).execute().code());
    }

    @Test
    public void clipSharedBeforeItsUploadReachesTheRecipientAfterIt() throws Exception {
        File media = new File(app.getCacheDir(), "fresh.jpg");
        Files.write(media.toPath(), "fresh".getBytes());
        ContentValues values = new ContentValues();
        values.put("user_id", alice.getId());
        values.put("clip_type", "IMAGE");
        values.put("clip_dependence", ClipsEnum.CLIP.flag);
        values.put("media_path", media.getPath());
        // The clip is saved with no server id, and saveClipWithDependence puts the generated
        // local_id into values, which the next line reads back.
        LocalContentStore.getInstance(app).saveClipWithDependence(values, 1);
        long dbId = longOf(DbContract.Clip.CONTENT_URI, "_id", "local_id = " + values.getAsLong("local_id"));
        // The share is enqueued straight after the save, before the queue has run.
        share(dbId);

        assertTrue(services.runUntil(() -> count(DbContract.ActionPending.CONTENT_URI, null) == 0, 15000));
        // clip_id is read only after the queue is empty, and it must be the one clip Bob's list
        // returns.
        long clipId = longOf(DbContract.Clip.CONTENT_URI, "clip_id", "_id = " + dbId);
        // Later requests are made as Bob.
        Fixtures.logIn(bob);
        assertEquals(Collections.singletonList(clipId), ids(movies().getClips().blockingFirst()));
    }

    @Test
    public void deletedFilmLeavesServerAndPhone() throws Exception {
        Map<String, Object> body = new HashMap<>();
        body.put("name", "Trip");
        // The film's files list holds the server id of one uploaded clip.
        body.put("files", Collections.singletonList(upload("scene.jpg").getId()));
        Film film = movies().createFilm(body).execute().body();
        // The server's films are synced locally with "OUR" so that the film has a provider row for
        // the lookup below.
        LocalContentStore.getInstance(app).syncFilms(movies().getFilms().blockingFirst(), "OUR");
        long filmDbId = longOf(DbContract.Film.CONTENT_URI, "_id", "film_id = " + film.getId());
        // Action kind 3 carries the film's provider _id as db_id; the film must then leave both
        // the phone and the server.
        ActionStore.getInstance(app).enqueue(3, "{\"db_id\":" + filmDbId + "}");

        assertTrue(actionsDone(DbContract.Film.CONTENT_URI));
        assertTrue(movies().getFilms().blockingFirst().isEmpty());
    }

    @Test
    public void goneOnServerIsDroppedButAnUnreachableServerIsRetried() throws Exception {
        Clip gone = upload("twice.jpg");
        // The clip is deleted on the server first, so the queued delete finds it gone and must
        // still leave the queue.
        movies().deleteFile(gone.getId()).execute();
        ClipCleanup.deleteClipOffline(app, dbIdOf(gone));
        assertTrue(actionsDone(DbContract.Clip.CONTENT_URI));

        Clip kept = upload("kept.jpg");
        // With the server down the share cannot be sent, so runUntil returns false after 2 s
        // because the action is still pending.
        server.shutdown();
        share(dbIdOf(kept));
        assertFalse(services.runUntil(() -> count(DbContract.ActionPending.CONTENT_URI, null) == 0, 2000));
    }

    /** As SendToActivity shares a clip with Bob. */
    private void share(long clipDbId) {
        // Action kind 4 with a JSON payload listing Bob's id under send.to, the clip's provider
        // _id and auto.delete false.
        ActionStore.getInstance(app).enqueue(4, "{\"send.to\":[" + bob.getId() + "],\"db_id\":" + clipDbId + ",\"auto.delete\":false}");
    }

    /** Runs the queue until no action is left and the table the actions deleted from is empty. */
    private boolean actionsDone(android.net.Uri deletedFrom) throws InterruptedException {
        // Both counts must reach zero within 10 s, or the result is false.
        return services.runUntil(() -> count(DbContract.ActionPending.CONTENT_URI, null) == 0
                && count(deletedFrom, null) == 0, 10000);
    }

    /** A clip of Alice's on the server, stored on the phone as the clip lists store it. */
    private Clip upload(String name) throws Exception {
        RequestBody media = RequestBody.create(MediaType.parse("multipart/form-data"), name.getBytes());
        // The uploaded content is the file name's bytes.
        Clip clip = movies().uploadClip(media, null, "IMAGE", 5000, false, null, false).execute().body();
        // syncClips gives the returned clip a provider row flagged as a CLIP owned by Alice.
        LocalContentStore.getInstance(app).syncClips(Collections.singletonList(clip), ClipsEnum.CLIP.flag, alice.getId());
        return clip;
    }

    private static long dbIdOf(Clip clip) {
        // -1 when no row has this server id.
        return longOf(DbContract.Clip.CONTENT_URI, "_id", "clip_id = " + clip.getId());
    }

    private static MoviesAPIService movies() {
        // A service is created on each call rather than kept in a field.
        return ApiServiceProvider.createMoviesApiService();
    }
}
