/*
 * Opens CameraActivity with intents built the way the photo and video launchers build them, and
 * opens the landing screen that embeds CameraFragment. It then checks which controls the fragment
 * shows and which source flags it set. Every test goes through camera(), which runs the host
 * through Robolectric's full setup, drains the main looper and finds the fragment in the expected
 * container. setUp prepares the simulated device before any host is built, because the fragment is
 * created during that setup.
 */
package com.velralio.camera;

import static com.velralio.camera.MediaFixtures.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.velralio.AppTest;
import com.velralio.R;
import com.velralio.landing.activities.LandingActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** CameraActivity opens as app.common.MediaUtils opens it, and CameraFragment opens in both its hosts. */
@Config(shadows = ShadowProbingRetriever.class)
public class CameraScreensTest extends AppTest {

    @Before
    public void setUp() {
        // Runs before each test because the fake cameras, permissions and media-info provider live
        // in Robolectric shadow state, which is reset between tests.
        MediaFixtures.grantCameraAndDevices();
    }

    private static CameraFragment camera(Class<? extends AppCompatActivity> host, Intent intent, int containerId) {
        AppCompatActivity activity = Robolectric.buildActivity(host, intent).setup().get();
        // idle(0) runs tasks already posted to the main looper, such as fragment transactions
        // committed during onCreate, without moving the clock.
        idle(0);
        assertFalse(activity.isFinishing());
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            // Matching on the container id as well as the type picks the fragment in that host's
            // expected container, not a CameraFragment placed elsewhere.
            if (fragment instanceof CameraFragment && fragment.getId() == containerId) {
                assertNotNull(fragment.getView());
                return (CameraFragment) fragment;
            }
        }
        // Reached only when no CameraFragment sits in the given container.
        throw new AssertionError("no camera in " + host.getSimpleName());
    }

    private static Intent cameraIntent(boolean photoOnly, boolean fromChat) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraActivity.class);
        intent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        // The extension follows the mode: ".jpg" when photo-only and ".mp4" otherwise. Only the
        // cache path is made here; the file itself does not exist yet.
        intent.putExtra("output", MediaFixtures.tempFile(photoOnly ? "photo.jpg" : "video.mp4"));
        intent.putExtra("sample.camera.tack.camera", photoOnly);
        intent.putExtra("from.chat", fromChat);
        return intent;
    }

    @Test
    public void cameraActivityOpensForPhoto() {
        // openPhotoCamera (profile): photo only, so the record button is hidden
        CameraFragment fragment = camera(CameraActivity.class, cameraIntent(true, false), R.id.fl_fragment_container);
        assertTrue(fragment.fromExternal);
        assertEquals(View.VISIBLE, fragment.captureButton.getVisibility());
        assertEquals(View.INVISIBLE, fragment.recordButton.getVisibility());
    }

    @Test
    public void cameraActivityOpensForChatVideo() {
        // openVideoRecorder (conversation) with its length limit
        Intent intent = cameraIntent(false, true);
        // A limit of 15 is expected to appear as the text "15" in timeText.
        intent.putExtra("record.duration", 15);
        CameraFragment fragment = camera(CameraActivity.class, intent, R.id.fl_fragment_container);
        assertTrue(fragment.fromChat);
        assertEquals("15", fragment.timeText.getText().toString());
    }

    @Test
    public void cameraFragmentOpensInLanding() {
        // A bare Intent carries none of the extras, so neither the chat flag nor the external flag
        // should be set.
        CameraFragment fragment = camera(LandingActivity.class, new Intent(), R.id.container);
        assertFalse(fragment.fromChat || fragment.fromExternal);
        assertEquals(View.VISIBLE, fragment.captureButton.getVisibility());
    }
}
