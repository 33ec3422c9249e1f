/*
 * Robolectric tests of the clip editor's jobs. The editor is opened with a photo or video through
 * `ClipEditorScreensTest` helpers and driven by clicks, synthetic touches and hand-fed activity
 * results. Exports are mostly not run in the editor. A test takes the intent the editor started
 * for `EditPhotoVideoService`, runs that service itself and waits for its effect, such as a row in
 * the Clip table or a notification. Results are checked in the content-provider tables, in the
 * result intents of finishing activities and by probing the durations and audio streams of the
 * media written. `setUp` resets the `CapturedData` singleton and `CameraFragment.recordDuration`
 * before each test, because both are static state that a previous test may have changed.
 */
package com.velralio.clipeditor;

import static com.velralio.camera.MediaFixtures.count;
import static com.velralio.camera.MediaFixtures.delivered;
import static com.velralio.camera.MediaFixtures.idle;
import static com.velralio.camera.MediaFixtures.nextStarted;
import static com.velralio.camera.MediaFixtures.query;
import static com.velralio.camera.MediaFixtures.startedService;
import static com.velralio.camera.MediaFixtures.waitFor;
import static com.velralio.clipeditor.ClipEditorScreensTest.editorWithPhoto;
import static com.velralio.clipeditor.ClipEditorScreensTest.editorWithVideo;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.exoplayer2.Player;
import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.camera.CameraFragment;
import com.velralio.camera.MediaFixtures;
import com.velralio.camera.ShadowProbingRetriever;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.clipeditor.activities.TextEditActivity;
import com.velralio.clipeditor.drawing.DrawingView;
import com.velralio.clipeditor.emoticons_stickers.fragments.EmoticonsFragment;
import com.velralio.clipeditor.models.EditorResult;
import com.velralio.clipeditor.models.LabeledTimeIntervals;
import com.velralio.clipeditor.services.EditPhotoVideoService;
import com.velralio.clipeditor.trim.TrimActivityVideo;
import com.velralio.clipeditor.trim.TrimView;
import com.velralio.db.DbContract;
import com.velralio.media.data.models.Music;
import com.velralio.media.data.models.FFMpegExecuteConf;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.offline.file.ConsumerFileSenderService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.function.BooleanSupplier;

/** The editor's jobs: save a photo or video as a clip, trim, text, chat save, save to device, the export service. */
@Config(shadows = ShadowProbingRetriever.class)
public class ClipEditorJobsTest extends AppTest {

    /**
     * Resets the static state read by the editor before each test.
     */
    @Before
    public void setUp() {
        MediaFixtures.grantCameraAndDevices();
        CapturedData.getInstance().setCapturedData(null);
        CapturedData.getInstance().setVideoLandscape(false);
        CapturedData.getInstance().setReporterModeOn(false);
        // A photo saved as a clip becomes a video of this many seconds; the photo tests expect
        // about 10.0 s of output.
        CameraFragment.recordDuration = 10;
    }

    /** Runs the export service on what the editor handed it, until it is done. */
    private static FFMpegExecuteConf runExport(BooleanSupplier done) throws InterruptedException {
        // Finds the intent the editor used to start the export service, or null if none was
        // started; the assertion fails the test on null.
        Intent intent = startedService(EditPhotoVideoService.class);
        assertNotNull("the export was handed to EditPhotoVideoService", intent);
        intent = delivered(intent);
        // Builds a real service instance on that intent and delivers one start command with flags
        // 0 and start id 1. The export's completion is observed through `done`, not through the
        // call's return.
        Robolectric.buildService(EditPhotoVideoService.class, intent).create().startCommand(0, 1);
        waitFor("the export service", done);
        // The conf read back from the intent gives the caller the command type, command text,
        // output path and overlay list to check.
        return intent.getParcelableExtra("ffmpegCommandConf");
    }

    /**
     * Reads `actionsAndPoints` as triples of (action, x, y), all sharing one down time. Event
     * times step 30 ms per triple because `i` advances by 3: a down, move and up get times t, t+30
     * and t+60. A length that is not a multiple of three runs past the array end.
     */
    private static void touch(View view, int... actionsAndPoints) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < actionsAndPoints.length; i += 3) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, actionsAndPoints[i], actionsAndPoints[i + 1],
                    actionsAndPoints[i + 2], 0));
        }
    }

    private static DrawingView stroke(ClipEditorActivity editor) {
        // The drawing surface is the first child of the drawing panel.
        DrawingView drawing = (DrawingView) ((ViewGroup) editor.findViewById(R.id.rlDrawingPanel)).getChildAt(0);
        // One complete stroke: down at (20,20), move to (60,80), up at (120,90).
        touch(drawing, MotionEvent.ACTION_DOWN, 20, 20, MotionEvent.ACTION_MOVE, 60, 80, MotionEvent.ACTION_UP, 120, 90);
        return drawing;
    }

    /**
     * Shows the text editor for a request, types `value` and presses OK. The activity must be
     * finishing afterwards; the caller reads its result code or intent.
     */
    private static TextEditActivity enterText(Intent request, String value) {
        TextEditActivity text = (TextEditActivity) AppHost.show(request);
        text.tvInput.setText(value);
        text.toolbar.getMenu().performIdentifierAction(R.id.action_ok, 0);
        assertTrue(text.isFinishing());
        return text;
    }

    /**
     * A drawn-on photo is saved, exported by the service into a 10-second video, stored as a clip,
     * queued for upload, and the file sender service is started.
     */
    @Test
    public void photoSaveBecomesClipQueuedForUpload() throws Exception {
        ClipEditorActivity editor = editorWithPhoto();
        stroke(editor);
        editor.findViewById(R.id.save).performClick();
        waitFor("the editor to close", editor::isFinishing);

        // Finished once the service has inserted the single Clip row.
        FFMpegExecuteConf conf = runExport(() -> count(DbContract.Clip.CONTENT_URI) == 1);
        assertEquals(2, conf.getCommandType());
        // the photo became a video as long as the camera's time setting
        assertEquals(10.0, MediaFixtures.probeSeconds(conf.getOutputPath()), 0.5);
        try (Cursor clip = query(DbContract.Clip.CONTENT_URI); Cursor queued = query(DbContract.FilePending.CONTENT_URI)) {
            clip.moveToFirst();
            queued.moveToFirst();
            assertEquals(conf.getOutputPath(), clip.getString(clip.getColumnIndex("media_path")));
            // method 4 uploads it as one of the user's own clips (POST file/myclip/VIDEO/{duration})
            assertEquals(4, queued.getInt(queued.getColumnIndex("method_type")));
            // The pending-upload row points back at the clip through `base_id` = the clip's
            // `local_id`.
            assertEquals(clip.getLong(clip.getColumnIndex("local_id")), queued.getLong(queued.getColumnIndex("base_id")));
        }
        assertNotNull(startedService(ConsumerFileSenderService.class));
    }

    @Test
    public void trimmedVideoWithDrawingIsSavedForUpload() throws Exception {
        ClipEditorActivity editor = editorWithVideo(4);
        editor.findViewById(R.id.lnTrim).performClick();
        Intent trimRequest = nextStarted();
        // Activity results are not passed between activities here. The trim screen is shown from
        // the recorded request and its result is fed back to the editor by hand.
        TrimActivityVideo trim = (TrimActivityVideo) AppHost.show(trimRequest);
        TrimView range = trim.findViewById(R.id.trimView);
        // A 1000 to 3000 ms selection of the 4-second clip, so 2000 ms should remain. The seek
        // bar's max and the exported duration of about 2.0 s both check this.
        range.setSelectedMinValue(1000);
        range.setSelectedMaxValue(3000);
        trim.findViewById(R.id.trim_done_btn).performClick();
        shadowOf(editor).receiveResult(trimRequest, shadowOf(trim).getResultCode(), shadowOf(trim).getResultIntent());
        assertEquals(2000, ((SeekBar) editor.findViewById(R.id.seekBar)).getMax());

        stroke(editor);
        editor.findViewById(R.id.save).performClick();
        waitFor("the editor to close", editor::isFinishing);
        // The editor finishes with `RESULT_OK` when a trimmed clip is saved.
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());

        FFMpegExecuteConf conf = runExport(() -> count(DbContract.Clip.CONTENT_URI) == 1);
        // A trimmed video with a drawing arrives as command type 4, where the photo save above
        // used 2.
        assertEquals(4, conf.getCommandType());
        assertEquals(2.0, MediaFixtures.probeSeconds(conf.getOutputPath()), 0.3);
        try (Cursor clip = query(DbContract.Clip.CONTENT_URI); Cursor queued = query(DbContract.FilePending.CONTENT_URI)) {
            clip.moveToFirst();
            queued.moveToFirst();
            // The clip is addressed to the current user only, stored as the id inside brackets,
            // for example "[17]" for user 17.
            assertEquals("[" + UserPreferences.getInstance().getUserId() + "]",
                    clip.getString(clip.getColumnIndex("send_to_ids")));
            // Queued with method type 2, unlike the photo clip's 4.
            assertEquals(2, queued.getInt(queued.getColumnIndex("method_type")));
        }
        // Each overlay's `label` is used as a file path; every such file must be deleted once the
        // export ends.
        for (LabeledTimeIntervals overlay : conf.getTempCanvasPathList()) {
            assertFalse("overlay pictures are removed after the export", new File(overlay.label).exists());
        }
    }

    @Test
    public void mutedVideoIsSavedWithoutSound() throws Exception {
        ClipEditorActivity editor = editorWithVideo(2);
        // Turns the clip's sound off before saving.
        editor.findViewById(R.id.btnVoice).performClick();
        editor.findViewById(R.id.save).performClick();
        waitFor("the editor to close", editor::isFinishing);

        FFMpegExecuteConf conf = runExport(() -> count(DbContract.Clip.CONTENT_URI) == 1);
        // An empty string from `audioStreams` means the output file has no audio stream.
        assertEquals("", MediaFixtures.audioStreams(conf.getOutputPath()));
    }

    @Test
    public void mutedVideoIsSharedWithoutSound() throws Exception {
        Robolectric.setupContentProvider(LegacyMediaStoreProvider.class, MediaStore.AUTHORITY);
        ClipEditorActivity editor = editorWithVideo(2);
        editor.findViewById(R.id.btnVoice).performClick();
        editor.findViewById(R.id.youtube).performClick();
        // Waits until any activity start is recorded after the share button is pressed.
        waitFor("the share chooser", () -> nextStarted() != null);
        // The silent copy is expected at the path `CapturedData` now holds.
        assertEquals("", MediaFixtures.audioStreams(CapturedData.getInstance().getCapturedDataPath()));
    }

    /**
     * A video opened from a chat is exported inside the editor itself. Its path comes back as
     * `media.path`, and no export service is started.
     */
    @Test
    public void chatVideoSaveRunsInEditorAndReturnsTheClip() throws Exception {
        String path = MediaFixtures.video(MediaFixtures.tempFile("chat.mp4"), 2, 320, 240);
        CapturedData.getInstance().setCapturedDataPath(path);
        CapturedData.getInstance().setVideo(true);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipEditorActivity.class);
        intent.putExtra("from.chat", true);
        ClipEditorActivity editor = (ClipEditorActivity) AppHost.show(intent);
        stroke(editor);
        editor.findViewById(R.id.save).performClick();
        // The editor finishes only after its own export, so this wait covers the export as well.
        waitFor("the export in the editor", editor::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String exported = shadowOf(editor).getResultIntent().getStringExtra("media.path");
        assertEquals(2.0, MediaFixtures.probeSeconds(exported), 0.3);
        assertNull("nothing for the export service", startedService(EditPhotoVideoService.class));
    }

    /**
     * A film clip opened from the film creator is exported in the editor. Its position and id come
     * back as `position` and `clip_id`, the output as `url`, and the source file is left in place.
     */
    @Test
    public void filmClipEditIsReturnedToFilmCreator() throws Exception {
        // as FilmCreatorActivity opens a clip of the film for editing
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipEditorActivity.class);
        intent.putExtra("attached.from.gallery", true);
        intent.putExtra("from.film.creator", true);
        intent.putExtra("media.position", 2);
        intent.putExtra("media.id", 42L);
        intent.putExtra("media.is.video", true);
        intent.putExtra("media.path", MediaFixtures.video(MediaFixtures.tempFile("film.mp4"), 3, 320, 240));
        // In milliseconds, matching the 3-second file written just above.
        intent.putExtra("media.duration", 3000);
        ClipEditorActivity editor = (ClipEditorActivity) AppHost.show(intent);
        editor.findViewById(R.id.save).performClick();
        waitFor("the export in the editor", editor::isFinishing);

        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The -1 defaults make a missing extra fail the comparison instead of throwing.
        assertEquals(2, result.getIntExtra("position", -1));
        assertEquals(42L, result.getLongExtra("clip_id", -1));
        assertEquals(3.0, MediaFixtures.probeSeconds(result.getStringExtra("url")), 0.3);
        assertTrue(new File(intent.getStringExtra("media.path")).exists());
    }

    @Test
    public void textFromTextEditorIsPlacedOnClipAndCanBeEdited() throws Exception {
        ClipEditorActivity editor = editorWithVideo(3);
        editor.findViewById(R.id.lnText).performClick();
        Intent request = nextStarted();
        Intent result = shadowOf(enterText(request, "Hello")).getResultIntent();
        EditorResult edited = result.getParcelableExtra("text");
        assertEquals("Hello", edited.text);
        // The text's interval ends at 3000 ms, the full length of the 3-second clip.
        assertEquals(3000, edited.timeIntervals.get(0).end);

        shadowOf(editor).receiveResult(request, Activity.RESULT_OK, delivered(result));
        ViewGroup stickers = editor.findViewById(R.id.rlSmileView);
        assertEquals("Hello", ((TextView) stickers.getChildAt(0)).getText().toString());

        // a tap on the text opens it again; the edited version replaces it
        touch(stickers.getChildAt(0), MotionEvent.ACTION_DOWN, 5, 5, MotionEvent.ACTION_UP, 5, 5);
        Intent again = nextStarted();
        assertEquals("Hello", ((EditorResult) again.getParcelableExtra("text")).text);
        TextEditActivity reopened = enterText(again, "Bye");
        shadowOf(editor).receiveResult(again, Activity.RESULT_OK, delivered(shadowOf(reopened).getResultIntent()));
        // Still one child, so the edited text replaced the old view and did not add a second one.
        assertEquals(1, stickers.getChildCount());
        assertEquals("Bye", ((TextView) stickers.getChildAt(0)).getText().toString());
    }

    @Test
    public void blankTextReturnsNothing() throws Exception {
        ClipEditorActivity editor = editorWithPhoto();
        editor.findViewById(R.id.lnText).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(enterText(nextStarted(), "   ")).getResultCode());
    }

    @Test
    public void musicPickedForPhotoPlaysFromItsSelection() throws Exception {
        Music music = new Music();
        // A 30-second media file stands as the music track; its tiny 64x48 picture keeps it small.
        music.setUrl(MediaFixtures.video(MediaFixtures.tempFile("song.mp4"), 30, 64, 48));
        ClipEditorActivity editor = editorWithPhoto();
        editor.findViewById(R.id.lnAddMusic).performClick();
        // 20 to 29 s of the song over the photo's 10 s; a photo has no sound of its own
        shadowOf(editor).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().putExtra("type", 4)
                .putExtra("musics", music).putExtra("start", 20000L).putExtra("end", 29000L)
                .putExtra("clipHasSound", false));
        // Gives the player half a second of real time, then runs pending main-looper work. Only
        // after that is the private player read.
        Thread.sleep(500);
        idle(0);
        // Reads the private `player` field by reflection. Renaming that field makes this throw
        // `NoSuchFieldException`.
        java.lang.reflect.Field player = ClipEditorActivity.class.getDeclaredField("player");
        player.setAccessible(true);
        assertTrue("the music plays", ((Player) player.get(editor)).getPlayWhenReady());
    }

    @Test
    public void videoSavedToDeviceGoesToGalleryWithWatermark() throws Exception {
        // Keeps the provider instance so its inserted rows can be read back.
        LegacyMediaStoreProvider gallery = Robolectric.setupContentProvider(LegacyMediaStoreProvider.class, MediaStore.AUTHORITY);
        ClipEditorActivity editor = editorWithVideo(2);
        String source = CapturedData.getInstance().getCapturedDataPath();
        editor.findViewById(R.id.save_to_device).performClick();
        waitFor("the editor to close", editor::isFinishing);

        // the clip is copied into the device's video collection and the media scanner is told
        assertEquals("video/mp4", gallery.rows.get(0).getAsString("mime_type"));
        // An equal byte length shows the whole source file was copied to the gallery path.
        assertEquals(new File(source).length(), new File(gallery.rows.get(0).getAsString("_data")).length());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> Intent.ACTION_MEDIA_SCANNER_SCAN_FILE.equals(i.getAction())));

        NotificationManager notifications = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        // Here the export's end is detected by a posted notification, since no Clip row is
        // written.
        FFMpegExecuteConf conf = runExport(() -> shadowOf(notifications).size() > 0);
        assertEquals(1, conf.getCommandType());
        // Saving to the device exports with a watermark image, as command type 1.
        assertTrue(conf.getCommand().contains("/watermark.png"));
        assertEquals(2.0, MediaFixtures.probeSeconds(conf.getOutputPath()), 0.3);
    }

    @Test
    public void stickerIsPlacedAndRemovedOverTrash() throws Exception {
        ClipEditorActivity editor = editorWithPhoto();
        editor.findViewById(R.id.lnShapeOverLays).performClick();
        // Runs pending main-looper work so the sticker picker fragment is attached before it is
        // looked up.
        idle(0);
        EmoticonsFragment picker = (EmoticonsFragment) editor.getSupportFragmentManager()
                .findFragmentById(R.id.emoticons_stickers_container);
        // The sticker grid is the picker view's second child; clicking position 0 places one
        // sticker and hides the picker field.
        GridView grid = (GridView) ((ViewGroup) picker.getView()).getChildAt(1);
        grid.performItemClick(null, 0, 0);
        ViewGroup stickers = editor.findViewById(R.id.rlSmileView);
        assertEquals(1, stickers.getChildCount());
        assertEquals(View.GONE, editor.findViewById(R.id.llEmojiconsField).getVisibility());

        // dragged onto the trash and released there
        View trash = editor.findViewById(R.id.lnRicycle);
        // A point offset from the trash view's left and top edges, where the sticker is moved and
        // released.
        int x = trash.getLeft() + 60, y = trash.getTop() + 10;
        touch(stickers.getChildAt(0), MotionEvent.ACTION_DOWN, 10, 10, MotionEvent.ACTION_MOVE, x, y,
                MotionEvent.ACTION_UP, x, y);
        assertEquals(0, stickers.getChildCount());
    }

    @Test
    public void tooShortClipCannotBeTrimmed() throws Exception {
        // A 1-second clip is refused for trimming: no trim activity is started and a toast
        // explains why.
        ClipEditorActivity editor = editorWithVideo(1);
        editor.findViewById(R.id.lnTrim).performClick();
        assertNull(nextStarted());
        assertEquals(editor.getString(R.string.cant_trim_video), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trimLongerThanAllowedIsRefused() throws Exception {
        // A 14-second clip with a 10-second trim limit, both given in milliseconds.
        String path = MediaFixtures.video(MediaFixtures.tempFile("long.mp4"), 14, 320, 240);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimActivityVideo.class);
        intent.putExtra("trim.video.path", path);
        intent.putExtra("trim.video.duration", 14000);
        intent.putExtra("trim.max.duration", 10000);
        TrimActivityVideo trim = (TrimActivityVideo) AppHost.show(intent);
        TrimView range = trim.findViewById(R.id.trimView);
        // A 0 to 12000 ms selection is 2 s over the limit, so pressing done leaves the screen
        // open.
        range.setSelectedMaxValue(12000);
        trim.findViewById(R.id.trim_done_btn).performClick();
        assertFalse("12 s is over the 10 s limit", trim.isFinishing());

        // 10500 ms is only 0.5 s over, within the tolerated second, so the trim screen finishes
        // and returns 10500 as `video_end`.
        range.setSelectedMaxValue(10500);
        idle(10);
        trim.findViewById(R.id.trim_done_btn).performClick();
        assertTrue("up to a second over is let through", trim.isFinishing());
        assertEquals(10500, shadowOf(trim).getResultIntent().getIntExtra("video_end", -1));
    }

    @Test
    public void chatPhotoIsTrimmedInItsOwnOrientation() throws Exception {
        // a landscape still from a conversation, as ConversationActivity hands it to the editor
        CapturedData.getInstance().setCapturedData(MediaFixtures.solidBitmap(640, 480));
        CapturedData.getInstance().setCapturedDataPath(MediaFixtures.photo(MediaFixtures.tempFile("chat.jpg"), 640, 480));
        CapturedData.getInstance().setVideo(false);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClipEditorActivity.class);
        intent.putExtra("from.chat", true);
        AppHost.show(intent).findViewById(R.id.lnTrim).performClick();
        Activity trim = AppHost.show(nextStarted());
        // The trim screen follows the photo and asks for landscape, not the default orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, trim.getRequestedOrientation());
    }

    @Test
    public void colorPickedOnTheRingIsTheOneUnderTheFinger() throws Exception {
        editorWithPhoto().findViewById(R.id.lnText).performClick();
        TextEditActivity text = (TextEditActivity) AppHost.show(nextStarted());
        ((ViewPager) text.findViewById(R.id.view_pager)).setCurrentItem(1, false);
        idle(0);
        View picker = text.findViewById(R.id.color_picker);
        // the ring is drawn 40 px in from the top left, and the picker is 160 px taller than the ring;
        // left of the ring's centre lies cyan
        int centre = (picker.getMeasuredHeight() - 80) / 2;
        // Touches a third of the radius left of centre on the same height; for h=400 that is
        // (107,160). The hue read back must be 180 degrees, cyan, within one degree.
        touch(picker, MotionEvent.ACTION_DOWN, centre - centre / 3, centre, MotionEvent.ACTION_MOVE, centre - centre / 3, centre);
        float[] hsv = new float[3];
        Color.colorToHSV(text.tvInput.getCurrentTextColor(), hsv);
        assertEquals(180f, hsv[0], 1f);
    }

    @Test
    public void undoAndRedoTakeBackAndRestoreStrokes() throws Exception {
        ClipEditorActivity editor = editorWithPhoto();
        // Two strokes leave three paths: the two finished ones plus the empty live path kept at
        // the end.
        stroke(editor);
        DrawingView drawing = stroke(editor);
        assertEquals(3, drawing.paths.size());
        // Undo removes one finished stroke, dropping the count to 2, and redo brings it back to 3.
        // The live path stays last throughout.
        editor.findViewById(R.id.btnUndo).performClick();
        assertEquals(2, drawing.paths.size());
        editor.findViewById(R.id.btnRedo).performClick();
        assertEquals(3, drawing.paths.size());
        assertTrue("the live path stays last", drawing.paths.get(2).path.isEmpty());
    }

    @Test
    public void failedExportIsDroppedAndQueueMovesOn() throws Exception {
        // A 1-second source for the job that should succeed. Both jobs write the same output path,
        // so the later file check can only be met by the good job.
        String source = MediaFixtures.video(MediaFixtures.tempFile("src.mp4"), 1, 320, 240);
        String out = MediaFixtures.tempFile("out.mp4");
        Intent bad = new Intent(RuntimeEnvironment.getApplication(), EditPhotoVideoService.class);
        // Command type 2 with an input path that does not exist, so this job fails.
        bad.putExtra("ffmpegCommandConf", new FFMpegExecuteConf("-i /no/such.mp4 -y " + out, 2, "/no/such.mp4",
                out, null, null, false, null, false, -1, false, false, "", ""));
        Intent good = new Intent(RuntimeEnvironment.getApplication(), EditPhotoVideoService.class);
        good.putExtra("ffmpegCommandConf", new FFMpegExecuteConf("-i " + source + " -y " + out, 2, source,
                out, null, null, false, null, false, -1, false, false, "", ""));
        // One service instance gets both jobs as start ids 1 and 2. The good job's Clip row shows
        // the failed first job did not block the second.
        ServiceController<EditPhotoVideoService> service =
                Robolectric.buildService(EditPhotoVideoService.class, delivered(bad)).create();
        service.startCommand(0, 1);
        service.withIntent(delivered(good)).startCommand(0, 2);

        waitFor("the second job", () -> count(DbContract.Clip.CONTENT_URI) == 1);
        assertTrue(new File(out).length() > 0);
    }
}
