/*
 * Exercises the push flow against the local config server through a launched MainActivity, direct
 * showIfNew calls, a hand-built PushWorker and the on-screen switch. The tests expect a message to
 * post only when it is available, its title and body are not blank, its id is above the last one
 * shown, push is enabled and notifications are permitted. A refused message is not recorded, so a
 * later valid one with a higher id still posts.
 */
package cc.zenvoro.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.Switch;

import androidx.work.Data;
import androidx.work.ListenableWorker.Result;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.WorkerParameters;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class PushTest extends AppTestBase {

    private void show(boolean available, long id, String title, String body) throws Exception {
        // Goes through JSON parsing so each case starts as server text would.
        PushNotificationManager.showIfNew(app, AppRemoteConfig.fromJson(json(available, id, title, body)));
    }

    private static String title(Notification notification) {
        return notification.extras.getString(Notification.EXTRA_TITLE);
    }

    private void grant() {
        // Grants directly in the shadow application, with no prompt involved.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    private void clearNotifications() {
        ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
    }

    @Test
    public void launchLoadsConfigSchedulesCheckAndPostsNewMessageOnceGranted() throws Exception {
        body = json(true, 5, "新消息", "正文");
        // Runs before the activity so WorkManager is set up through the startup provider.
        startHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The status text changes only once the load callback reports a network result.
        waitFor(() -> "配置已更新".contentEquals(view(activity, 0).getText()));
        assertEquals("配置已更新", view(activity, 0).getText().toString());
        assertEquals("示例站", activity.getTitle().toString());
        // Held back for want of the permission, then posted once the user allows it.
        assertTrue(notifications().isEmpty());
        // Nothing was posted at launch for want of the permission; allowing it reaches checkNow
        // through onRequestPermissionsResult.
        grantAsUser(activity);
        waitFor(() -> !notifications().isEmpty());
        Notification notification = notifications().get(0);
        assertEquals("新消息", title(notification));
        assertEquals("正文", notification.extras.getString(Notification.EXTRA_TEXT));
        // The scheduled check is unique work under this name, expected to be waiting after launch.
        List<WorkInfo> work = WorkManager.getInstance(app).getWorkInfosForUniqueWork("zenvoro_push_check").get();
        assertEquals(WorkInfo.State.ENQUEUED, work.get(0).getState());
    }

    @Test
    public void showIfNewPostsOnlyNewValidMessagesAndRecordsNothingElse() throws Exception {
        grant();
        show(true, 3, "T", "B");
        assertEquals(1, notifications().size());
        // Tapping the notification opens MainActivity.
        assertEquals(MainActivity.class.getName(),
                shadowOf(notifications().get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        clearNotifications();

        // Each call below must be refused: repeated id 3, lower id 2, unavailable, blank title,
        // blank body, push off, permission denied.
        show(true, 3, "T", "B");
        show(true, 2, "T", "B");
        show(false, 9, "T", "B");
        show(true, 9, " ", "B");
        show(true, 9, "T", " ");
        PushNotificationManager.setEnabled(app, false);
        show(true, 9, "T", "B");
        PushNotificationManager.setEnabled(app, true);
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        show(true, 9, "T", "B");
        assertTrue(notifications().isEmpty());

        // Id 9 still posts, showing none of the refused calls stored it as seen.
        grant();
        show(true, 9, "T9", "B9");
        assertEquals("T9", title(notifications().get(0)));
    }

    private PushWorker worker() {
        // Built by hand so doWork runs on the test thread without WorkManager.
        return new PushWorker(app, new WorkerParameters(UUID.randomUUID(), Data.EMPTY, List.of(),
                new WorkerParameters.RuntimeExtras(), 0, 0, null, null, null, null, null));
    }

    @Test
    public void workerPostsRetriesOnFailureAndSkipsWhenOff() throws Exception {
        grant();
        body = json(true, 6, "T6", "B6");
        assertEquals(Result.success(), worker().doWork());
        assertEquals("T6", title(notifications().get(0)));

        // With the server failing, the worker asks for a retry.
        status = 500;
        assertEquals(Result.retry(), worker().doWork());
        // Off, the failing server is never asked.
        PushNotificationManager.setEnabled(app, false);
        // Success here, even with the server still returning 500, shows that no fetch is made
        // while push is off.
        assertEquals(Result.success(), worker().doWork());
    }

    @Test
    public void switchTurnsPushOffAndBackOnWithAnImmediateCheck() throws Exception {
        grant();
        body = json(true, 7, "T7", "B7");
        startHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The permission is already granted, so launching alone posts message 7.
        waitFor(() -> !notifications().isEmpty());
        Switch pushSwitch = (Switch) view(activity, 1);
        assertTrue(pushSwitch.isChecked());

        pushSwitch.performClick();
        assertFalse(app.getSharedPreferences("app_settings", Context.MODE_PRIVATE).getBoolean("push_enabled", true));
        clearNotifications();
        body = json(true, 8, "T8", "B8");
        // Turning push back on checks at once, so message 8 posts without waiting for the
        // scheduled work.
        pushSwitch.performClick();
        waitFor(() -> !notifications().isEmpty());
        assertEquals("T8", title(notifications().get(0)));
    }
}
