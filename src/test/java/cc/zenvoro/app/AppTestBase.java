/*
 * Gives each Robolectric test a local HTTP server for the config endpoint and passes its URL
 * through the zenvoro.config.url system property. Tests set status and body between calls to steer
 * the next response. The static helpers set up the app host, answer the permission prompt, pump
 * the main looper, read posted notifications and reach the main screen's views.
 */
package cc.zenvoro.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.startup.AppInitializer;
import androidx.startup.InitializationProvider;
import androidx.work.impl.WorkManagerImpl;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Serves the config endpoint on the loopback address; holds the host's part that RunApp shares.
 */
public abstract class AppTestBase {

    Application app;
    HttpServer server;
    /**
     * Volatile because the server's handler thread reads these while the test thread writes them.
     */
    volatile int status = 200;
    volatile String body = "{}";

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which is read back when the URL is built;
        // backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/admin/api/config.php", exchange -> {
            // The body is read on each request, so a change made by a test applies to the next
            // fetch.
            byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // A non-200 status still carries the body, with its exact byte length as the content
            // length.
            exchange.sendResponseHeaders(status, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Set after start so the chosen port is known.
        System.setProperty("zenvoro.config.url",
                "http://127.0.0.1:" + server.getAddress().getPort() + "/admin/api/config.php");
    }

    @After
    public void stopServer() {
        // Clearing the property keeps one test's server URL from reaching the next test.
        server.stop(0);
        System.clearProperty("zenvoro.config.url");
    }

    /**
     * Values go in unescaped, so titles and bodies must hold no quotes or backslashes; json(true,
     * 5, "A", "B") gives
     * {"push_available":true,"push_message_id":5,"push_title":"A","push_body":"B"}.
     */
    static String json(boolean available, long id, String title, String body) {
        return String.format("{\"push_available\":%b,\"push_message_id\":%d,\"push_title\":\"%s\",\"push_body\":\"%s\"}",
                available, id, title, body);
    }

    /**
     * Android creates the manifest's providers when the process starts; Robolectric does not. The
     * sandbox outlives a test, so the startup and WorkManager singletons are dropped first.
     */
    static void startHost() {
        ReflectionHelpers.setStaticField(AppInitializer.class, "sInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDelegatedInstance", null);
        ReflectionHelpers.setStaticField(WorkManagerImpl.class, "sDefaultInstance", null);
        Robolectric.setupContentProvider(InitializationProvider.class);
    }

    /** The user answers the permission prompt with "allow". */
    static void grantAsUser(Activity activity) {
        // Uses the most recent request, so the activity must already have asked; the permission is
        // granted before the callback so any check made inside it sees it granted.
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** Runs the main looper until the condition holds, for ten seconds at most. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // 400 rounds of 25 ms make the ten-second limit; idle runs tasks posted to the main
        // thread, such as load callbacks. It returns silently on timeout, so callers assert
        // afterwards.
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static List<Notification> notifications() {
        return shadowOf((NotificationManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The main screen's views in order: the status line, then the push switch. */
    static TextView view(Activity activity, int index) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Child 0 of the content frame is the activity's LinearLayout; the cast also fits index 1
        // because Switch is a TextView subclass.
        return (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(index);
    }
}
