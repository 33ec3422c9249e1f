package com.velralio;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.target.ViewTarget;
import com.velralio.app.common.UserPreferences;
import com.velralio.app.data.api.ApiServiceProvider;
import com.velralio.chat.helpers.ChatSocketManager;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/**
 * Base of the Robolectric tests. Robolectric creates a new App for each test in the same class loader,
 * while the app keeps process-wide singletons that Android would drop with the process: they are reset here.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /** The chat socket singleton keeps the App context of its first test and a socket that may still be closing. */
    @org.junit.Before
    public void freshChatState() throws Exception {
        com.velralio.chat.helpers.MessageRetryQueue.getInstance().clearAll();
        java.lang.reflect.Constructor<ChatSocketManager> fresh = ChatSocketManager.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        setStatic(ChatSocketManager.class, "instance", fresh.newInstance());
    }

    @After
    public void resetProcessState() throws Exception {
        ChatSocketManager.getInstance().disconnect();
        Glide.tearDown();
        setStatic(ViewTarget.class, "tagId", null);
        setStatic(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        setStatic(UserPreferences.class, "instance", null);
        setStatic(com.velralio.db.LocalContentStore.class, "sInstance", null);
        setStatic(com.velralio.offline.file.OfflineActionQueue.class, "instance", null);
        setStatic(com.velralio.offline.action.ActionStore.class, "instance", null);
        setStatic(com.velralio.app.utils.UiHelper.class, "mToast", null);
        setStatic(com.github.hiteshsondhi88.libffmpeg.FFmpeg.class, "instance", null);
        // PlayerHelper keeps one open SimpleCache per folder for the process.
        Field caches = com.velralio.media.playback.PlayerHelper.class.getDeclaredField("caches");
        caches.setAccessible(true);
        for (Object cache : ((java.util.Map<?, ?>) caches.get(null)).values()) {
            ((com.google.android.exoplayer2.upstream.cache.SimpleCache) cache).release();
        }
        ((java.util.Map<?, ?>) caches.get(null)).clear();
        ApiServiceProvider.clearRetrofit();
        // The event bus would go with the process too, with the screens of this test still registered on it.
        for (String map : new String[] {"handlersByType", "producersByType"}) {
            Field registered = com.squareup.otto.Bus.class.getDeclaredField(map);
            registered.setAccessible(true);
            ((java.util.Map<?, ?>) registered.get(com.velralio.app.BusProvider.getInstance())).clear();
        }
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
