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

    @After
    public void resetProcessState() throws Exception {
        ChatSocketManager.getInstance().disconnect();
        Glide.tearDown();
        setStatic(ViewTarget.class, "tagId", null);
        setStatic(ViewTarget.class, "isTagUsedAtLeastOnce", false);
        setStatic(UserPreferences.class, "instance", null);
        ApiServiceProvider.clearRetrofit();
    }

    private static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
