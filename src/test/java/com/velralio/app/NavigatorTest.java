/*
 * Calls each Navigator entry point from a real FragmentActivity host and reads the started intents
 * back from the host's shadow. For each one it checks the target screen, that the manifest
 * resolves it, and the extras that screen reads. Calls made through the fragment land on the same
 * host shadow as started-for-result, so they are read with getNextStartedActivityForResult. Every
 * get call consumes one queued intent, so each check must directly follow the call it verifies.
 */
package com.velralio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;

import com.google.gson.Gson;
import com.velralio.AppTest;
import com.velralio.app.common.Navigator;
import com.velralio.chat.activity.ConversationActivity;
import com.velralio.clipeditor.activities.ClipEditorActivity;
import com.velralio.media.activities.AttachMediaActivity;
import com.velralio.media.activities.MediaViewerActivity;
import com.velralio.media.data.models.Music;
import com.velralio.movies.data.models.Clip;
import com.velralio.profile.activities.ProfileActivity;
import com.velralio.profile.data.models.User;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Collections;

/** Navigator starts registered screens with the extras those screens read. */
public class NavigatorTest extends AppTest {

    @Test
    public void opensTheScreensItNames() {
        FragmentActivity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Fragment fragment = new Fragment();
        // commitNow attaches the fragment at once, so the fragment-based Navigator calls below can
        // start activities through it.
        host.getSupportFragmentManager().beginTransaction().add(fragment, "f").commitNow();
        ShadowActivity shadow = shadowOf(host);
        // dbID 3 is what the editor receives as media.id, and type VIDEO becomes media.is.video
        // set to true.
        Clip clip = new Gson().fromJson("{\"id\":11,\"dbID\":3,\"type\":\"VIDEO\",\"mediaPath\":\"/m.mp4\"}", Clip.class);

        Navigator.openProfileById(host, 7);
        assertEquals(7, opened(shadow.getNextStartedActivity(), ProfileActivity.class).getLongExtra("contact.id", 0));
        Navigator.openProfile(host, new Gson().fromJson("{\"id\":7}", User.class));
        assertEquals(7L, opened(shadow.getNextStartedActivity(), ProfileActivity.class)
                .<User>getParcelableExtra("contact").getId().longValue());
        Navigator.openConversation(host, 7, "bob");
        assertEquals("bob", opened(shadow.getNextStartedActivity(), ConversationActivity.class).getStringExtra("contact.name"));
        Navigator.openMediaViewer(host, new ArrayList<>(Collections.singletonList(clip)));
        opened(shadow.getNextStartedActivity(), MediaViewerActivity.class);

        Navigator.openClipEditor(fragment, clip);
        Intent editor = opened(shadow.getNextStartedActivityForResult().intent, ClipEditorActivity.class);
        assertEquals(3L, editor.getLongExtra("media.id", 0));
        assertTrue(editor.getBooleanExtra("media.is.video", false));
        Navigator.openAttachVideo(fragment, 9000);
        assertEquals(9000, opened(shadow.getNextStartedActivityForResult().intent, AttachMediaActivity.class)
                .getIntExtra("video.duration", 0));
        Navigator.openAttachMediaWithMusic(host, 3, new Gson().fromJson("{\"url\":\"http://m/1.wav\",\"duration\":4000}", Music.class));
        ShadowActivity.IntentForResult attach = shadow.getNextStartedActivityForResult();
        // openAttachMediaWithMusic starts its screen for result with request code 558.
        assertEquals(558, attach.requestCode);
        assertEquals("http://m/1.wav", opened(attach.intent, AttachMediaActivity.class).getStringExtra("music.path"));

        // The app settings page is also started for result but names no component, so it is
        // checked by its action and its package: URI instead of through opened.
        Navigator.openAppSettings(host);
        Intent settings = shadow.getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:" + host.getPackageName(), settings.getDataString());
    }

    /** Checks the intent names the screen and that the manifest registers it. */
    private static Intent opened(Intent intent, Class<?> screen) {
        // resolveActivity returns null for a component the manifest does not declare, so the
        // second assertion catches a screen that exists as a class but is not registered. The
        // intent is returned so the caller can read extras straight off it.
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        assertNotNull(screen.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0));
        return intent;
    }
}
