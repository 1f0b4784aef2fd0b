/*
 * Fetches the app's JSON configuration over HTTP GET and parses it with AppRemoteConfig.fromJson.
 * load works on its own thread and falls back first to the last body that parsed, cached in
 * preferences, then to defaults. It hands the result to the UI thread only for an Activity
 * context. requestConfig is the synchronous, cache-free variant used by the push checks, and it
 * throws on any failure.
 */
package cc.zenvoro.app;

import android.app.Activity;
import android.content.Context;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 在后台线程读取远程配置，并用本地缓存兜底。
 */
public final class RemoteConfigManager {

    private static final String CONFIG_URL = "https://config.example/admin/api/config.php";
    private static final String PREFERENCES = "app_remote_config";
    private static final String CACHED_JSON = "cached_json";

    private RemoteConfigManager() {
    }

    /**
     * fromNetwork is true only when a fresh response was fetched and parsed in this call.
     */
    public interface Callback {
        void onLoaded(AppRemoteConfig config, boolean fromNetwork);
    }

    /**
     * Always ends with a non-null config, but when context is not an Activity the callback is
     * never invoked.
     */
    public static void load(Context context, Callback callback) {
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            AppRemoteConfig result = null;
            boolean fromNetwork = false;
            try {
                String body = requestConfigJson();
                // If parsing throws, control jumps to the catch before the cache write, so an
                // unparseable body never replaces a good cached one.
                result = AppRemoteConfig.fromJson(body);
                // 仅缓存解析成功的配置。
                appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .edit()
                        .putString(CACHED_JSON, body)
                        .apply();
                fromNetwork = true;
            } catch (Exception ignored) {
                // 请求失败时改用本地缓存。
                String cachedJson = appContext.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)
                        .getString(CACHED_JSON, "");
                if (!cachedJson.isEmpty()) {
                    // A cached body that no longer parses leaves result null, which falls through
                    // to defaults.
                    try {
                        result = AppRemoteConfig.fromJson(cachedJson);
                    } catch (Exception ignoredCache) {
                        result = null;
                    }
                }
            }
            if (result == null) {
                result = AppRemoteConfig.defaults();
            }
            AppRemoteConfig finalResult = result;
            boolean finalFromNetwork = fromNetwork;
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(() -> callback.onLoaded(finalResult, finalFromNetwork));
            }
        }, "remote-config-loader").start();
    }

    /**
     * After clearing, a failed load goes straight to defaults.
     */
    public static void clearCache(Context context) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().clear().apply();
    }

    /**
     * Blocks on network I/O, so callers must be off the main thread.
     */
    public static AppRemoteConfig requestConfig() throws Exception {
        return AppRemoteConfig.fromJson(requestConfigJson());
    }

    private static String requestConfigJson() throws Exception {
        // A zenvoro.config.url system property, when set, overrides the built-in endpoint.
        HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("zenvoro.config.url", CONFIG_URL)).openConnection();
        // Connect and read limits are 6 seconds each.
        connection.setConnectTimeout(6000);
        connection.setReadTimeout(6000);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept", "application/json");
        connection.setRequestProperty("User-Agent", "DemoAppAndroid/" + BuildConfig.VERSION_NAME);
        try {
            int statusCode = connection.getResponseCode();
            // A non-2xx status throws, which load treats like a network error and answers from
            // cache.
            if (statusCode < 200 || statusCode >= 300) {
                throw new IllegalStateException("配置接口返回异常状态");
            }
            StringBuilder body = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // readLine strips line breaks, so the lines are joined without them; JSON does
                    // not need them.
                    body.append(line);
                }
            }
            return body.toString();
        } finally {
            // Runs on success and on every exception, releasing the connection either way.
            connection.disconnect();
        }
    }
}
