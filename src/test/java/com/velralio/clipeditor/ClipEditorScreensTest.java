/*
 * Checks that each clip-editor screen starts and stays open when reached the way the app's own
 * callers reach it. Those routes are camera state left in CapturedData, Navigator or
 * GalleryLauncher called on a host fragment, and the editor's own buttons. setUp clears the
 * CapturedData singleton and sets the static CameraFragment.recordDuration before every test,
 * because both are process-wide and a value from one test would otherwise reach the next. Each
 * intent caught by nextStarted() goes through shown(), which launches it and fails if the activity
 * finished. The editorWithPhoto and editorWithVideo helpers must fill CapturedData before editor()
 * starts the activity.
 */
package com.velralio.clipeditor;

import static com.velralio.camera.MediaFixtures.idle;
import static com.velralio.camera.MediaFixtures.nextStarted;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.SeekBar;

import com.velralio.AppHost;
import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.Navigator;
import com.velralio.camera.CameraFragment;
import com.velralio.camera.MediaFixtures;
import com.velralio.camera.ShadowProbingRetriever;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.clipeditor.activities.TextEditActivity;
import com.velralio.clipeditor.emoticons_stickers.fragments.EmoticonsFragment;
import com.velralio.clipeditor.services.EditPhotoVideoService;
import com.velralio.clipeditor.textstyle.TextStyleFragment;
import com.velralio.clipeditor.trim.TrimActivityImage;
import com.velralio.clipeditor.trim.TrimActivityVideo;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.movies.data.models.Clip;
import com.velralio.movies.media.GalleryLauncher;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

/** The editor's screens open as their callers open them (TrimActivity has no caller). */
@Config(shadows = ShadowProbingRetriever.class)
public class ClipEditorScreensTest extends AppTest {

    /**
     * The fragment passed to Navigator.openClipEditor and GalleryLauncher.openPickedVideo as the
     * screen that starts the editor.
     */
    private Fragment host;

    @Before
    public void setUp() {
        MediaFixtures.grantCameraAndDevices();
        // Clears any bitmap left by an earlier test, so a video-only test does not see a stale
        // photo.
        CapturedData.getInstance().setCapturedData(null);
        // The editor's photo length comes from this value: 10 gives the seek bar maximum of 10000
        // and the text editor's endTime of 10000 asserted below.
        CameraFragment.recordDuration = 10;
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        host = new Fragment();
        // commitNow attaches the fragment before setUp returns, so host is already added when a
        // test calls a launcher with it.
        activity.getSupportFragmentManager().beginTransaction().add(host, "host").commitNow();
    }

    /**
     * Fails with a message when no intent was captured, otherwise launches it through AppHost and
     * fails if the activity finished during startup; returns the live activity for further view
     * checks.
     */
    private static Activity shown(Intent intent) {
        assertNotNull("a screen was started", intent);
        Activity activity = AppHost.show(intent);
        assertFalse(activity.getClass().getSimpleName() + " finished", activity.isFinishing());
        return activity;
    }

    /**
     * Starts the editor with no extras, so it can only read what CapturedData holds at that
     * moment.
     */
    private static ClipEditorActivity editor() {
        return (ClipEditorActivity) shown(new Intent(RuntimeEnvironment.getApplication(), ClipEditorActivity.class));
    }

    /** As CameraFragment opens it after a photo: the picture travels in CapturedData. */
    static ClipEditorActivity editorWithPhoto() throws Exception {
        // Both the in-memory 480x640 bitmap and a 480x640 JPEG on disk are set before editor()
        // runs.
        CapturedData.getInstance().setCapturedData(MediaFixtures.solidBitmap(480, 640));
        CapturedData.getInstance().setCapturedDataPath(MediaFixtures.photo(MediaFixtures.tempFile("shot.jpg"), 480, 640));
        CapturedData.getInstance().setVideo(false);
        return editor();
    }

    /** As CameraFragment opens it after a take. */
    static ClipEditorActivity editorWithVideo(int seconds) throws Exception {
        // The bitmap is not cleared here, so after editorWithPhoto in the same test it still holds
        // the photo; setVideo(true) is what marks the capture as a video.
        CapturedData.getInstance().setCapturedDataPath(MediaFixtures.video(MediaFixtures.tempFile("take.mp4"), seconds, 320, 240));
        CapturedData.getInstance().setVideo(true);
        return editor();
    }

    @Test
    public void editorOpensWithPhotoAndVideoFromCamera() throws Exception {
        ClipEditorActivity photo = editorWithPhoto();
        // The voice button is hidden for a photo and shown for a video.
        assertEquals(View.GONE, photo.findViewById(R.id.btnVoice).getVisibility());
        // a photo plays for the camera's time setting
        assertEquals(10000, ((SeekBar) photo.findViewById(R.id.seekBar)).getMax());

        ClipEditorActivity video = editorWithVideo(3);
        assertEquals(View.VISIBLE, video.findViewById(R.id.btnVoice).getVisibility());
        // A 3-second take gives a seek bar maximum of 3000, the take's length in milliseconds,
        // unlike the photo, which follows recordDuration.
        assertEquals(3000, ((SeekBar) video.findViewById(R.id.seekBar)).getMax());
    }

    @Test
    public void editorOpensFromFilmCreatorWithPhotoAndVideo() throws Exception {
        // The same clip setup runs once as a photo and once as a video, each with database id 7
        // and a duration of 2000.
        for (String type : new String[]{"IMAGE", "VIDEO"}) {
            Clip clip = new Clip();
            clip.setType(type);
            clip.setDbID(7L);
            clip.setDuration(2000);
            clip.setMediaPath(type.equals("IMAGE") ? MediaFixtures.photo(MediaFixtures.tempFile("clip.jpg"), 640, 480)
                    : MediaFixtures.video(MediaFixtures.tempFile("clip.mp4"), 2, 320, 240));
            // Navigator starts the editor from host; nextStarted() then yields that intent.
            Navigator.openClipEditor(host, clip);
            shown(nextStarted());
            // After the editor opens, CapturedData reports a video only for the VIDEO clip.
            assertEquals(type.equals("VIDEO"), CapturedData.getInstance().isVideo());
        }
    }

    @Test
    public void editorOpensForVideoPickedFromGallery() throws Exception {
        String path = MediaFixtures.video(MediaFixtures.tempFile("picked.mp4"), 2, 320, 240);
        // The picked video is passed as a file Uri built from its path.
        GalleryLauncher.openPickedVideo(Uri.fromFile(new File(path)), host);
        shown(nextStarted());
        // The path must come back unchanged in CapturedData.
        assertEquals(path, CapturedData.getInstance().getCapturedDataPath());
    }

    @Test
    public void textEditorOpensWithItsStylePages() throws Exception {
        // lnText is tapped on an editor holding the photo, so with recordDuration 10 the text
        // editor's endTime is 10000.
        editorWithPhoto().findViewById(R.id.lnText).performClick();
        TextEditActivity text = (TextEditActivity) shown(nextStarted());
        assertEquals(10000, text.endTime);
        ViewPager pager = text.findViewById(R.id.view_pager);
        // Pages 1 to 4 are each made current without animation and must be TextStyleFragment pages
        // with a view.
        for (int page = 1; page < 5; page++) {
            pager.setCurrentItem(page, false);
            // Lets queued work run so the newly current page's fragment has built its view before
            // it is checked.
            idle(0);
            Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
            assertTrue(fragment instanceof TextStyleFragment);
            assertNotNull("style page " + page, fragment.getView());
        }
    }

    @Test
    public void trimScreensOpenFromEditorAndProfile() throws Exception {
        // The same lnTrim button opens TrimActivityVideo when CapturedData holds a video and
        // TrimActivityImage when it holds a photo.
        editorWithVideo(5).findViewById(R.id.lnTrim).performClick();
        assertTrue(shown(nextStarted()) instanceof TrimActivityVideo);
        editorWithPhoto().findViewById(R.id.lnTrim).performClick();
        assertTrue(shown(nextStarted()) instanceof TrimActivityImage);

        // as ProfileEditActivity opens it for an intro video longer than 10 s
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), TrimActivityVideo.class);
        // A 12-second intro: its length of 12000 is above the limit of 10000 passed in the next
        // extras.
        intent.putExtra("trim.video.path", MediaFixtures.video(MediaFixtures.tempFile("intro.mp4"), 12, 320, 240));
        intent.putExtra("trim.video.duration", 12000);
        intent.putExtra("trim.max.duration", 10000);
        shown(intent);
    }

    @Test
    public void stickerPickerOpensInEditor() throws Exception {
        ClipEditorActivity editor = editorWithPhoto();
        // lnShapeOverLays puts an EmoticonsFragment into emoticons_stickers_container and makes
        // llEmojiconsField visible.
        editor.findViewById(R.id.lnShapeOverLays).performClick();
        // Lets the fragment transaction run before the container is looked up.
        idle(0);
        Fragment picker = editor.getSupportFragmentManager().findFragmentById(R.id.emoticons_stickers_container);
        assertTrue(picker instanceof EmoticonsFragment);
        assertNotNull(picker.getView());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.llEmojiconsField).getVisibility());
    }

    @Test
    public void exportServiceStarts() {
        // Only create() is driven, so this checks that the service constructs and runs onCreate,
        // without sending it any command.
        assertNotNull(Robolectric.buildService(EditPhotoVideoService.class).create().get());
    }
}
