/*
 * Checks the config loader's fallback chain and its raw fetch. load runs through a bare Activity
 * with a callback that records the config, whether it came from the network and whether it ran on
 * the main thread, while waitFor pumps the looper until it arrives. The tests expect a good
 * response to be cached as its exact text, a bad one to leave the cache as it was, and a cleared
 * cache to yield the defaults.
 */
package cc.zenvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RemoteConfigManagerTest extends AppTestBase {

    /**
     * Volatile because waitFor polls it; the other two fields are written before it in the
     * callback and read only after it is set.
     */
    private volatile AppRemoteConfig loaded;
    private boolean loadedFromNetwork;
    private boolean onUiThread;

    private void load(Activity activity) throws InterruptedException {
        // Reset so the wait cannot pass on the previous load's result.
        loaded = null;
        RemoteConfigManager.load(activity, (config, fromNetwork) -> {
            loadedFromNetwork = fromNetwork;
            onUiThread = Looper.myLooper() == Looper.getMainLooper();
            loaded = config;
        });
        waitFor(() -> loaded != null);
    }

    private SharedPreferences cache() {
        return app.getSharedPreferences("app_remote_config", Context.MODE_PRIVATE);
    }

    @Test
    public void loadFallsBackFromNetworkToCacheToDefaults() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        body = json(true, 3, "T", "B");
        load(activity);
        assertTrue(loadedFromNetwork);
        assertTrue(onUiThread);
        assertEquals(3, loaded.pushMessageId);
        // The cache holds the response text itself under cached_json.
        assertEquals(body, cache().getString("cached_json", null));

        // An error page is neither parsed nor cached: the cached config comes back.
        body = "<html>error</html>";
        load(activity);
        assertFalse(loadedFromNetwork);
        assertEquals("T", loaded.pushTitle);

        // The error page is still served and the cache is now empty, so load ends at the defaults.
        RemoteConfigManager.clearCache(activity);
        load(activity);
        assertFalse(loaded.pushAvailable);
        assertEquals(0, loaded.pushMessageId);
        assertEquals("", loaded.pushBody);
    }

    @Test
    public void requestConfigThrowsOnBadStatusOrBodyAndNeverTouchesTheCache() throws Exception {
        String cached = json(true, 1, "cached", "cached");
        // commit writes synchronously, so the value is in place before the fetch.
        cache().edit().putString("cached_json", cached).commit();
        body = json(true, 4, "T", "B");
        assertEquals("B", RemoteConfigManager.requestConfig().pushBody);

        status = 404;
        assertThrows(Exception.class, RemoteConfigManager::requestConfig);
        status = 200;
        body = "not json";
        assertThrows(Exception.class, RemoteConfigManager::requestConfig);
        // Neither failure changed the cache, so requestConfig throws without writing or falling
        // back.
        assertEquals(cached, cache().getString("cached_json", null));
    }
}
