/*
 * Drives CameraFragment through its jobs using Robolectric's camera and surface shadows, two test
 * shadows, and the MediaFixtures helpers for recorded files, started screens and content counts.
 * Each test gets the fragment either inside LandingActivity or inside CameraActivity with the
 * extras a caller passes, and fires the preview surface's callbacks by hand. It then presses the
 * fragment's buttons and checks the started screen, CapturedData, the opened camera id and what
 * reached the content provider. A take's first second runs on real threads while its length runs
 * on the looper clock, so tests mix waitFor with idle. Static state in CapturedData and
 * CameraFragment is reset before each test.
 */
package com.velralio.camera;

import static com.velralio.camera.MediaFixtures.count;
import static com.velralio.camera.MediaFixtures.delivered;
import static com.velralio.camera.MediaFixtures.idle;
import static com.velralio.camera.MediaFixtures.nextStarted;
import static com.velralio.camera.MediaFixtures.startedService;
import static com.velralio.camera.MediaFixtures.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.NumberPicker;

import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.app.common.UserPreferences;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.clipeditor.services.EditPhotoVideoService;
import com.velralio.db.DbContract;
import com.velralio.filmcreator.activities.FilmCreatorActivity;
import com.velralio.landing.activities.LandingActivity;
import com.velralio.media.data.models.FFMpegExecuteConf;
import com.velralio.movies.data.models.CapturedData;
import com.velralio.settings.data.models.Settings;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

import java.io.File;

/** The camera's jobs: photo, video, reporter and manual takes, rapid shooting, chat and outside callers, controls. */
@Config(shadows = {ShadowJpegCamera.class, ShadowProbingRetriever.class})
public class CameraJobsTest extends AppTest {

    @Before
    public void setUp() {
        MediaFixtures.grantCameraAndDevices();
        CapturedData.getInstance().setCapturedData(null);
        CapturedData.getInstance().setVideo(false);
        // recordDuration is static and one test sets it to 7, so it is put back to 10 for the
        // timings below.
        CameraFragment.recordDuration = 10;
    }

    /** The camera as the app shows it after start: in LandingActivity's container. */
    private static CameraFragment landingCamera() {
        return landingCamera(Robolectric.buildActivity(LandingActivity.class, new Intent()).setup());
    }

    private static CameraFragment landingCamera(ActivityController<LandingActivity> landing) {
        AppCompatActivity activity = landing.get();
        idle(0);
        // Empties the started-activity queue, so later nextStarted calls see only what the camera
        // starts.
        while (nextStarted() != null) {
            // landing's own first-launch screen is not under test here
        }
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof CameraFragment) {
                return surfaceCreated((CameraFragment) fragment);
            }
        }
        // Fails loudly when landing has no camera fragment, rather than returning null.
        throw new AssertionError("no camera in landing");
    }

    private static CameraFragment cameraActivity(Intent intent) {
        AppCompatActivity activity = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
        idle(0);
        // CameraActivity holds the fragment in this container.
        return surfaceCreated((CameraFragment) activity.getSupportFragmentManager().findFragmentById(R.id.fl_fragment_container));
    }

    /** On a device the preview surface comes up once the view is attached; Robolectric's never does by itself. */
    private static CameraFragment surfaceCreated(CameraFragment fragment) {
        SurfaceView surface = fragment.getView().findViewById(R.id.surface_camera);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(surface).getFakeSurfaceHolder();
        // Every callback registered on the holder gets surfaceCreated, as a device's holder would
        // call it.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return fragment;
    }

    /** What the recorder leaves on a device: a video at the path the take records to. */
    private static String recorded(CameraFragment fragment, int seconds) throws Exception {
        // The clip is 320 by 240 and goes to the fragment's current outputPath, so the take must
        // already be started when this is called.
        return MediaFixtures.video(fragment.outputPath, seconds, 320, 240);
    }

    /** A take counts once its first second has passed (a thread clears countdownRunning after a real second). */
    private static void pastFirstSecond(CameraFragment fragment) throws InterruptedException {
        waitFor("the first second of the take", () -> !fragment.countdownRunning);
    }

    private static void release(View view) {
        long now = SystemClock.uptimeMillis();
        // An ACTION_UP at (10, 10) is the lifted finger that ends a long-press take.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    private static void assertOpened(Class<?> screen, Intent intent) {
        assertNotNull(screen.getSimpleName() + " opened", intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void photoTakenOpensEditorWithUprightPicture() {
        CameraFragment camera = landingCamera();
        camera.captureButton.performClick();
        idle(0);

        // A plain click takes a photo, not a video, and opens the editor.
        assertOpened(ClipEditorActivity.class, nextStarted());
        assertFalse(CapturedData.getInstance().isVideo());
        // the back sensor lies at 90 degrees: the landscape frame of a portrait shot is turned upright
        Bitmap picture = CapturedData.getInstance().getCapturedData();
        assertTrue(CameraFragment.previewSize.width > CameraFragment.previewSize.height);
        assertTrue(picture.getHeight() > picture.getWidth());
        // The capture button is activated again once the picture has been handled.
        assertTrue("ready for the next shot", camera.captureButton.isActivated());
    }

    @Test
    public void outsideCallerGetsPhotoAtItsOutputPath() {
        // as app.common.MediaUtils.openPhotoCamera opens it (profile photo), front camera
        String output = MediaFixtures.tempFile("avatar.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        // Facing 1 is the front camera, as the opened camera id below confirms, and output names
        // where the JPEG goes.
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("sample.camera.tack.camera", true);
        intent.putExtra("output", output);
        CameraFragment camera = cameraActivity(intent);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.captureButton.performClick();

        Activity activity = camera.getActivity();
        // An outside caller gets RESULT_OK, and the activity closes without opening the editor.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertNotNull("a JPEG at the caller's path", BitmapFactory.decodeFile(output));
    }

    @Test
    public void chatPhotoGoesThroughEditorAndReturns() {
        // as app.common.MediaUtils.openCameraForChat opens it from a conversation
        String output = MediaFixtures.tempFile("chat.jpg");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        intent.putExtra("output", output);
        intent.putExtra("sample.camera.tack.camera", true);
        intent.putExtra("from.chat", true);
        CameraFragment camera = cameraActivity(intent);
        camera.captureButton.performClick();

        assertNotNull(BitmapFactory.decodeFile(output));
        Intent editor = nextStarted();
        assertOpened(ClipEditorActivity.class, editor);
        assertTrue(editor.getBooleanExtra("from.chat", false));
        // From chat the camera stays open under the editor and finishes with RESULT_OK only once
        // the editor returns OK.
        assertFalse(camera.getActivity().isFinishing());
        shadowOf(camera.getActivity()).receiveResult(editor, Activity.RESULT_OK, new Intent());
        assertTrue(camera.getActivity().isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(camera.getActivity()).getResultCode());
    }

    @Test
    public void videoTakeEndsOnReleaseAndOpensEditor() throws Exception {
        CameraFragment camera = landingCamera();
        // A long press starts a video take.
        camera.captureButton.performLongClick();
        assertTrue(camera.recording);
        String path = recorded(camera, 2);
        pastFirstSecond(camera);
        // Another 1.5 s of looper time, well inside the 10 s take length, before the finger lifts.
        idle(1500);
        release(camera.captureButton);

        assertFalse(camera.recording);
        assertOpened(ClipEditorActivity.class, nextStarted());
        assertTrue(CapturedData.getInstance().isVideo());
        assertEquals(path, CapturedData.getInstance().getCapturedDataPath());
    }

    @Test
    public void takeReleasedWithinFirstSecondIsDropped() throws Exception {
        CameraFragment camera = landingCamera();
        camera.captureButton.performLongClick();
        String path = recorded(camera, 1);
        release(camera.captureButton);
        idle(0);

        // A take shorter than a second opens nothing and its file is removed. The deletion is
        // polled because it need not happen on the main thread.
        assertNull(nextStarted());
        assertFalse(camera.recording);
        waitFor("the dropped take to be deleted", () -> !new File(path).exists());
    }

    @Test
    public void rapidShootingTurnsPhotoIntoStoredClip() throws Exception {
        Settings settings = new Settings();
        settings.setRapidShooting(true);
        UserPreferences.getInstance().setSettings(settings);
        CameraFragment camera = landingCamera();
        camera.captureButton.performClick();
        idle(0);

        assertNull("no editor with rapid shooting", nextStarted());
        // With rapid shooting the photo goes to EditPhotoVideoService instead of the editor. The
        // test checks that the command type is 4, then runs the service itself with the delivered
        // intent.
        Intent service = startedService(EditPhotoVideoService.class);
        FFMpegExecuteConf conf = service.getParcelableExtra("ffmpegCommandConf");
        assertEquals(4, conf.getCommandType());
        Robolectric.buildService(EditPhotoVideoService.class, delivered(service)).create().startCommand(0, 1);
        // The finished service leaves exactly one Clip row.
        waitFor("the clip", () -> count(DbContract.Clip.CONTENT_URI) == 1);
        // the still became a video as long as the camera's time setting
        assertEquals(Double.parseDouble(camera.timeText.getText().toString()),
                MediaFixtures.probeSeconds(conf.getOutputPath()), 0.5);
    }

    @Test
    public void reporterTakesAreJoinedAndOpenInEditor() throws Exception {
        CameraFragment camera = landingCamera();
        camera.getView().findViewById(R.id.reporter_mode_button).performClick();
        // Reporter mode starts on the front camera, id 1.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.recordButton.performClick();
        String front = recorded(camera, 2);
        pastFirstSecond(camera);
        // the front take runs its 10 s, then the back camera records its 20 s
        idle(10_100);
        // After the front take's 10 s, the back camera, id 0, is recording.
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        assertTrue(camera.recording);
        String back = recorded(camera, 2);
        pastFirstSecond(camera);
        // 20 s plus a margin ends the back take.
        idle(20_100);

        // ffmpeg joins the two takes, then the editor opens with the joined file
        Intent[] next = new Intent[1];
        waitFor("the editor", () -> (next[0] = nextStarted()) != null);
        assertOpened(ClipEditorActivity.class, next[0]);
        String joined = CapturedData.getInstance().getCapturedDataPath();
        // The two 2 s files join to about 4 s, and both inputs are deleted.
        assertEquals(4.0, MediaFixtures.probeSeconds(joined), 0.5);
        assertFalse(new File(front).exists());
        assertFalse(new File(back).exists());
    }

    @Test
    public void manualTakesAreStoredAndOpenFilmCreator() throws Exception {
        CameraFragment camera = landingCamera();
        camera.getView().findViewById(R.id.manual_mode_button).performClick();
        camera.recordButton.performClick();
        recorded(camera, 2);
        pastFirstSecond(camera);
        // a flip mid-take stores the front take and goes on recording on the back camera
        camera.rotateCameraLayout.performClick();
        idle(1000);
        assertTrue(camera.recording);
        recorded(camera, 2);
        pastFirstSecond(camera);
        // A second press ends the take and opens the film creator.
        camera.recordButton.performClick();

        assertOpened(FilmCreatorActivity.class, nextStarted());
        // Each take became one Clip row.
        assertEquals(2, count(DbContract.Clip.CONTENT_URI));
        assertEquals("each take is queued for upload", 2, count(DbContract.FilePending.CONTENT_URI));
    }

    @Test
    public void controlsDriveTheOpenCamera() {
        CameraFragment camera = landingCamera();
        camera.flashButton.performClick();
        // The flash button toggles the open camera's parameters between torch and off.
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, cameraParameters(camera).getFlashMode());
        camera.flashButton.performClick();
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, cameraParameters(camera).getFlashMode());

        camera.rotateCameraLayout.performClick();
        idle(1000);
        // The flip reopens on the front camera.
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());

        camera.timeText.performClick();
        ((NumberPicker) camera.getView().findViewById(R.id.np)).setValue(7);
        camera.getView().findViewById(R.id.btn_number_picker_ok).performClick();
        assertEquals("7", camera.timeText.getText().toString());
        // The picker value updates both the label and the static duration.
        assertEquals(7, CameraFragment.recordDuration);

        // in landing, close shows the landing screen over the camera; in CameraActivity it leaves
        int entries = camera.getFragmentManager().getBackStackEntryCount();
        camera.closeButton.performClick();
        idle(0);
        // In landing, close pushes one back-stack entry.
        assertEquals(entries + 1, camera.getFragmentManager().getBackStackEntryCount());
        CameraFragment own = cameraActivity(new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class));
        own.closeButton.performClick();
        assertTrue(own.getActivity().isFinishing());
    }

    @Test
    public void leavingWithinFirstSecondOfTakeDoesNotCrash() throws Exception {
        CameraFragment camera = landingCamera();
        Throwable[] crash = new Throwable[1];
        // The take's thread runs outside the test's thread, so its exceptions reach only the
        // default handler. That handler is swapped for one that records them and is restored in
        // finally.
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
        try {
            camera.captureButton.performLongClick();
            camera.getFragmentManager().beginTransaction().remove(camera).commitNow();
            // A real sleep longer than the one second the take's thread waits, so that thread runs
            // after the fragment is gone.
            Thread.sleep(1500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertNull(crash[0]);
    }

    @Test
    public void leavingAppMidTakeOnFrontCameraDoesNotCrashWhenTakeTimeRunsOut() throws Exception {
        ActivityController<LandingActivity> landing = Robolectric.buildActivity(LandingActivity.class, new Intent()).setup();
        CameraFragment camera = landingCamera(landing);
        camera.rotateCameraLayout.performClick();
        idle(1000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        camera.captureButton.performLongClick();
        recorded(camera, 2);
        pastFirstSecond(camera);

        // Pausing and stopping landing stands for leaving the app mid-take.
        landing.pause().stop();
        // Runs the take's full length from the time label plus 100 ms: with the label at 10, that
        // is 10 100 ms.
        idle(Integer.parseInt(camera.timeText.getText().toString()) * 1000 + 100);

        assertFalse("the take ended when the app was left", camera.recording);
    }

    private static Camera.Parameters cameraParameters(CameraFragment fragment) {
        try {
            // The camera field is private, so it is read by reflection. If the field is renamed,
            // getDeclaredField throws and the test fails with an AssertionError.
            java.lang.reflect.Field field = CameraFragment.class.getDeclaredField("camera");
            field.setAccessible(true);
            return ((Camera) field.get(fragment)).getParameters();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
