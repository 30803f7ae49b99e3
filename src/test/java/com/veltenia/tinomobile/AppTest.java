/*
 * Base class of the app's tests. Its @Before runs before those of any subclass, as JUnit orders
 * them, so a Host built in a subclass's setup already sees the reset singletons, the empty feed
 * cache and the new executor.
 */
package com.veltenia.tinomobile;

import com.veltenia.tinomobile.action.TinoActionResolver;
import com.veltenia.tinomobile.font.TinoFontManager;
import com.veltenia.tinomobile.questionnaire.TinoQuestionnaireManager;
import com.veltenia.tinomobile.rss.TinoFeedManager;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.concurrent.Executors;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The Factory singletons live as long as the process, as on a device, but one
 * test JVM runs many activities: each test starts from fresh singletons and an empty feed cache,
 * and from an AsyncTask queue of its own, as a new process would (the splash's 3 s waits of earlier
 * tests would otherwise hold up its tasks).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void freshSingletons() throws Exception {
        // Nulls each Factory's static instance field, so the next request finds none left from an
        // earlier test.
        clear(TinoApplication.Factory.class, "application");
        clear(TinoActionResolver.Factory.class, "tinoActionResolver");
        clear(TinoFontManager.Factory.class, "fontManager");
        clear(TinoFeedManager.Factory.class, "feedManager");
        clear(TinoQuestionnaireManager.Factory.class, "questionnaireManager");
        Field feeds = TinoFeedManager.class.getDeclaredField("feeds");
        feeds.setAccessible(true);
        ((Map<?, ?>) feeds.get(null)).clear();
        // A new single-thread executor per test runs its tasks one after another. NavigationTest
        // replaces it again in its own @Before, which runs after this one.
        ShadowPausedAsyncTask.overrideExecutor(Executors.newSingleThreadExecutor());
    }

    private static void clear(Class<?> factory, String name) throws Exception {
        Field field = factory.getDeclaredField(name);
        // The field must be static, since it is written with a null target.
        field.setAccessible(true);
        field.set(null, null);
    }
}
