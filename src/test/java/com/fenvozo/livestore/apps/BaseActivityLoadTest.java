package com.fenvozo.livestore.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.fenvozo.livestore.models.CategoryModel;
import com.fenvozo.livestore.models.EPGChannel;
import com.fenvozo.livestore.models.MovieModel;
import com.fenvozo.livestore.models.SeriesModel;
import com.fenvozo.livestore.models.WordModels;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.StandinServer;

@RunWith(RobolectricTestRunner.class)
public class BaseActivityLoadTest {
    /** BaseActivity as a subclass sees it: doNextTask reports how the load ended. */
    public static class Loader extends BaseActivity {
        Boolean finished;

        @Override
        public void doNextTask(boolean ok) {
            finished = ok;
        }
    }

    private StandinServer server;
    private Loader loader;

    @Before
    public void setUp() {
        server = StandinServer.start(0);
        loader = Robolectric.buildActivity(Loader.class).setup().get();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private boolean load() {
        long end = System.currentTimeMillis() + 20000;
        while (loader.finished == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try { Thread.sleep(10); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        assertNotNull("the load never ended", loader.finished);
        return loader.finished;
    }

    private long count(Class<? extends io.realm.RealmObject> table) {
        return loader.realm.where(table).count();
    }

    private static List<String> names(List<CategoryModel> categories) {
        List<String> names = new ArrayList<>();
        for (CategoryModel category : categories) names.add(category.getName());
        return names;
    }

    @Test
    public void xtreamLoginFillsTheLibrary() {
        loader.goToLogin(server.baseUrl() + "/player_api.php?username=demo&password=demo", new WordModels());
        assertTrue(load());
        assertEquals(9, count(EPGChannel.class));
        assertEquals(5, count(MovieModel.class));
        assertEquals(4, count(SeriesModel.class));
        List<String> live = names(loader.preferenceHelper.getSharedLiveCategoryModels());
        assertTrue(live.toString(), live.contains("News") && live.contains("Kids"));
        assertTrue(names(loader.preferenceHelper.getSharedPreferenceVodCategory()).contains("Action Movies"));
        assertTrue(names(loader.preferenceHelper.getSharedPreferenceSeriesCategoryModel()).contains("Drama Series"));
        assertEquals("demo", loader.preferenceHelper.getSharedPreferenceUsername());
    }

    @Test
    public void m3uPlaylistFillsTheLibrary() {
        loader.reloadM3UData(server.baseUrl() + "/get.php?username=demo&password=demo&type=m3u_plus", new WordModels());
        assertTrue(load());
        assertEquals(9, count(EPGChannel.class));
        assertEquals(5, count(MovieModel.class));
        assertEquals(4, count(SeriesModel.class));
        List<String> live = names(loader.preferenceHelper.getSharedLiveCategoryModels());
        assertTrue(live.toString(), live.stream().anyMatch(name -> name.endsWith("News")));
    }

    @Test
    public void wrongPasswordEndsWithNothingLoaded() {
        loader.goToLogin(server.baseUrl() + "/player_api.php?username=demo&password=wrong", new WordModels());
        assertEquals(false, load());
        assertEquals(0, count(EPGChannel.class) + count(MovieModel.class) + count(SeriesModel.class));
    }

    @Test
    public void expiredAccountEndsWithNothingLoaded() {
        loader.goToLogin(server.baseUrl() + "/player_api.php?username=expired&password=expired", new WordModels());
        assertEquals(false, load());
        assertEquals(0, count(EPGChannel.class) + count(MovieModel.class) + count(SeriesModel.class));
    }
}
