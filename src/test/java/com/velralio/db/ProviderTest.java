/*
 * Tests the local database through CustomContentProvider and LocalContentStore, with no server
 * involved. One test checks that each content URI inserts, reads, updates and deletes in its own
 * table. The rest use LocalContentStore to check how contact and film rows are merged on a
 * repeated sync, and how a clip's clip_dependence bit flags are added and cleared as lists, films
 * and chat messages take and drop it, with a clip and its media going away once nothing uses it.
 * The last test checks that an outdated database file and a new login both start from empty
 * tables. Rows are counted and read with count, ids and longOf from the offline Fixtures.
 */
package com.velralio.db;

import static com.velralio.offline.Fixtures.count;
import static com.velralio.offline.Fixtures.ids;
import static com.velralio.offline.Fixtures.longOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Looper;

import com.google.gson.Gson;
import com.velralio.AppTest;
import com.velralio.app.common.UserPreferences;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.data.models.Film;
import com.velralio.profile.data.models.User;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;

/** CustomContentProvider's tables as LocalContentStore and CursorMapper use them. */
public class ProviderTest extends AppTest {

    /**
     * Dependence bits combined with OR; a clip used both in the clip list and by a film reads CLIP
     * | FILM.
     */
    private static final int CLIP = ClipsEnum.CLIP.flag, LIVE = ClipsEnum.LIVE.flag, FILM = ClipsEnum.FILM.flag, CHAT = ClipsEnum.CHAT.flag;

    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    /**
     * The store writes through the same provider the resolver queries, so its changes are visible
     * to count and longOf.
     */
    private final LocalContentStore store = LocalContentStore.getInstance(app);

    @Test
    public void eachPathReachesItsOwnTable() {
        // The com.velralio authority resolves to CustomContentProvider in the same process.
        ContentProviderClient client = resolver.acquireContentProviderClient("com.velralio");
        assertTrue(client.getLocalContentProvider() instanceof CustomContentProvider);
        client.close();
        // Each entry is a URI followed by the columns it needs; every column gets the value "7",
        // which is enough to create a row.
        Object[][] rows = {
                {DbContract.Contact.CONTENT_URI, "display_name", "user_name"},
                {DbContract.Conversation.CONTENT_URI, "received_from", "send_to", "type", "self"},
                {DbContract.Film.CONTENT_URI, "user_id"},
                {DbContract.Clip.CONTENT_URI, "user_id"},
                {DbContract.FilePending.CONTENT_URI, "base_id", "class_name", "method_type"},
                {DbContract.ActionPending.CONTENT_URI, "action_content", "class_name", "action_type"},
                {DbContract.ClipAccess.CONTENT_URI, "clip_id"},
                {DbContract.Category.CONTENT_URI, "category_name"}};
        for (Object[] row : rows) {
            Uri uri = (Uri) row[0];
            ContentValues values = new ContentValues();
            for (int i = 1; i < row.length; i++) values.put((String) row[i], "7");
            // insert returns the new row's URI, whose id selects exactly that row for the count,
            // update and delete that follow.
            String id = "_id = " + ContentUris.parseId(resolver.insert(uri, values));
            assertEquals(uri.toString(), 1, count(uri, id));
            assertEquals(uri.toString(), 1, resolver.update(uri, values, id, null));
            assertEquals(uri.toString(), 1, resolver.delete(uri, id, null));
        }
    }

    @Test
    public void bulkInsertUpdatesKnownContactsAndLinksClipsInOrder() {
        User user = new Gson().fromJson("{\"id\":7,\"name\":\"bob\",\"displayName\":\"Bob\"}", User.class);
        // The first bulk insert of user 7 reports one row.
        assertEquals(1, resolver.bulkInsert(DbContract.Contact.CONTENT_URI, new ContentValues[]{CursorMapper.toContentValues(user)}));
        user.setDisplayName("Bobby");
        // A second bulk insert of the same user updates the existing row instead of adding one, so
        // the table holds one row named Bobby, with is_blocked = 1.
        resolver.bulkInsert(DbContract.Contact.CONTENT_URI, new ContentValues[]{CursorMapper.toContentValues(user)});
        assertEquals(1, count(DbContract.Contact.CONTENT_URI, null));
        assertEquals(1, count(DbContract.Contact.CONTENT_URI, "display_name = 'Bobby' AND is_blocked = 1"));

        // Clips 11 and 12 first come in as CLIP; film 100 then lists them as 12, 11, and
        // getClipsByIds keeps the film's order, not the id order.
        store.syncClips(Arrays.asList(clip(11), clip(12)), CLIP, 5);
        store.saveFilmClips(100, Arrays.asList(clip(12), clip(11)), FILM, 5);
        assertEquals(Arrays.asList(12L, 11L), ids(store.getClipsByIds(100, 0)));
        // Clip 11 keeps its CLIP flag and gains FILM rather than being replaced.
        assertEquals(CLIP | FILM, flags("clip_id = 11"));
        // clip_max_media_id reports the highest clip_id stored, 12.
        assertEquals(12, longOf(Uri.parse("content://com.velralio/clip_max_media_id"), "clip_id", null));
    }

    @Test
    public void syncedFilmsAreStoredOnceWithTheirLiveClips() {
        // One SHARED film of user 5 with two clips, 11 and 12.
        String json = "{\"id\":100,\"userId\":5,\"name\":\"Trip\",\"duration\":9000,\"accessType\":\"SHARED\","
                + "\"clipsList\":[{\"id\":11,\"viewed\":true},{\"id\":12}]}";
        store.syncFilms(Collections.singletonList(new Gson().fromJson(json, Film.class)), "OUR");
        // Syncing the same film id again with a new name updates the single row: name Trip 2,
        // recent_count still 1.
        store.syncFilms(Collections.singletonList(new Gson().fromJson(json.replace("Trip", "Trip 2"), Film.class)), "OUR");

        assertEquals(1, count(DbContract.Film.CONTENT_URI, null));
        assertEquals(1, count(DbContract.Film.CONTENT_URI, "film_id = 100 AND name = 'Trip 2' AND recent_count = 1"
                + " AND accessType = 'SHARED' AND duration = 9000"));
        // The film's two clips are stored for its user with the LIVE dependence.
        assertEquals(2, count(DbContract.Clip.CONTENT_URI, "user_id = 5 AND clip_dependence = " + LIVE));
    }

    @Test
    public void deletingAFilmDropsTheClipsOnlyItUsed() throws Exception {
        File media = new File(app.getCacheDir(), "film-only.jpg");
        assertTrue(media.createNewFile());
        // filmOnly has dependence 0 and a media file on disk; ownClip already has CLIP.
        long filmOnly = store.saveClipForUpload(localClip(0, media.getPath()));
        long ownClip = store.saveClipForUpload(localClip(CLIP, null));
        ContentValues film = new ContentValues();
        film.put("user_id", 5);
        // insertFilmWithClips writes the new film's local_id into the values passed in, which
        // deleteFilm then reads back from them.
        assertTrue(store.insertFilmWithClips(film, Arrays.asList(filmOnly, ownClip)));
        assertEquals(CLIP | FILM, flags("local_id = " + ownClip));

        store.deleteFilm(film.getAsLong("local_id"));
        // Deleting the film removes its row and its clip-access rows, deletes filmOnly, and takes
        // only the FILM bit from ownClip.
        assertEquals(0, count(DbContract.Film.CONTENT_URI, null) + count(DbContract.ClipAccess.CONTENT_URI, null));
        assertEquals(0, count(DbContract.Clip.CONTENT_URI, "local_id = " + filmOnly));
        assertEquals(CLIP, flags("local_id = " + ownClip));
        // The media file is removed off the test thread, so the loop polls for up to 5 seconds,
        // running the main looper between checks.
        for (long end = System.currentTimeMillis() + 5000; media.exists() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertFalse(media.exists());
    }

    @Test
    public void chatMessageKeepsItsClipUntilTheMessageIsDeleted() {
        store.syncClips(Collections.singletonList(clip(4321)), CLIP, 5);
        // The chat message f_4321 adds the CHAT bit to clip 4321; deleting it takes only that bit
        // away.
        store.insertChatMessage("f_4321", 4321);
        assertEquals(CLIP | CHAT, flags("clip_id = 4321"));

        store.deleteChatMessage("f_4321", 4321);
        assertEquals(CLIP, flags("clip_id = 4321"));
        // Clearing CLIP, the last bit left, removes the clip row.
        store.applyDependence(4321L, CLIP, true);
        assertEquals(0, count(DbContract.Clip.CONTENT_URI, null));
    }

    @Test
    public void upgradeAndLoginStartFromEmptyTables() {
        // Writes a version 17 database file with one clip row at the path the provider opens;
        // reading through the provider then finds the clip table empty.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("vQuick.db"), null);
        old.execSQL("CREATE TABLE clip (_id INTEGER PRIMARY KEY, clip_id INTEGER)");
        old.execSQL("INSERT INTO clip (clip_id) VALUES (1)");
        old.setVersion(17);
        old.close();
        assertEquals(0, count(DbContract.Clip.CONTENT_URI, null));

        // One clip and one friend contact are stored before initDatabase.
        store.syncClips(Collections.singletonList(clip(11)), CLIP, 5);
        store.saveContact(new Gson().fromJson("{\"id\":7,\"name\":\"bob\",\"displayName\":\"Bob\"}", User.class));
        assertEquals(1, count(DbContract.Contact.CONTENT_URI, "is_friend = 1"));
        // initDatabase empties both tables, and a later sync stores clip 11 with only CLIP.
        UserPreferences.initDatabase(app);
        assertEquals(0, count(DbContract.Clip.CONTENT_URI, null) + count(DbContract.Contact.CONTENT_URI, null));
        store.syncClips(Collections.singletonList(clip(11)), CLIP, 5);
        assertEquals(CLIP, flags("clip_id = 11"));
    }

    /**
     * A server-style clip of type IMAGE with the given id, built by Gson.
     */
    private static Clip clip(long id) {
        return new Gson().fromJson("{\"id\":" + id + ",\"type\":\"IMAGE\"}", Clip.class);
    }

    /**
     * Values for a clip that exists only on the device, with the given dependence bits and media
     * path.
     */
    private static ContentValues localClip(int dependence, String mediaPath) {
        ContentValues values = new ContentValues();
        values.put("user_id", 5);
        values.put("clip_type", "IMAGE");
        values.put("clip_dependence", dependence);
        values.put("media_path", mediaPath);
        return values;
    }

    /**
     * The clip_dependence bits of the row matching selection.
     */
    private static int flags(String selection) {
        return (int) longOf(DbContract.Clip.CONTENT_URI, "clip_dependence", selection);
    }
}
