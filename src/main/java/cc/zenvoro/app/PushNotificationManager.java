/*
 * Shows a remotely published push message as a system notification at most once, checking every 15
 * minutes through WorkManager and on demand. schedule registers a single network-bound PushWorker
 * job, and checkNow runs one check on its own thread. Both paths end in showIfNew, which drops
 * disabled, incomplete or already-seen messages by comparing against the last delivered id kept in
 * a private preferences file. It then posts the notification and stores that id. The on/off switch
 * lives in a separate settings file and reads as enabled until it is first set.
 */
package cc.zenvoro.app;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Constraints;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;

import java.util.concurrent.TimeUnit;

/**
 * 定时查询推送消息接口，仅展示一次并记录最新消息编号。
 */
public final class PushNotificationManager {

    /**
     * Unique work name, so enqueueing again with UPDATE replaces the existing periodic job instead
     * of adding a second one.
     */
    private static final String PERIODIC_WORK_NAME = "zenvoro_push_check";
    private static final String CHANNEL_ID = "zenvoro_announcements";
    private static final String SETTINGS_PREFERENCES = "app_settings";
    private static final String PUSH_ENABLED = "push_enabled";
    private static final String PUSH_STATE = "push_state";
    /**
     * Highest message id delivered so far; an absent key reads as 0, so any positive id counts as
     * new.
     */
    private static final String LAST_MESSAGE_ID = "last_message_id";

    private PushNotificationManager() {
    }

    /**
     * The channel is created up front so notifications posted later by the worker have it; 15
     * minutes is the shortest interval WorkManager accepts for periodic work.
     */
    public static void schedule(Context context) {
        createChannel(context);
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();
        PeriodicWorkRequest request = new PeriodicWorkRequest.Builder(PushWorker.class, 15, TimeUnit.MINUTES)
                .setConstraints(constraints)
                .build();
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC_WORK_NAME, ExistingPeriodicWorkPolicy.UPDATE, request);
    }

    /**
     * Returns at once; a failed request or parse is swallowed, leaving the next periodic run to
     * pick the message up.
     */
    public static void checkNow(Context context) {
        if (!isEnabled(context)) {
            return;
        }
        new Thread(() -> {
            try {
                showIfNew(context.getApplicationContext(), RemoteConfigManager.requestConfig());
            } catch (Exception ignored) {
                // 失败时等待 WorkManager 下次定时检查。
            }
        }, "push-check-now").start();
    }

    public static boolean isEnabled(Context context) {
        return context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE)
                .getBoolean(PUSH_ENABLED, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        context.getSharedPreferences(SETTINGS_PREFERENCES, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(PUSH_ENABLED, enabled)
                .apply();
    }

    /**
     * The title and body are dereferenced, so the config must carry non-null strings; blank-only
     * text counts as no message.
     */
    public static void showIfNew(Context context, AppRemoteConfig remoteConfig) {
        if (!isEnabled(context)
                || !remoteConfig.pushAvailable
                || remoteConfig.pushMessageId <= 0
                || remoteConfig.pushTitle.trim().isEmpty()
                || remoteConfig.pushBody.trim().isEmpty()) {
            return;
        }
        SharedPreferences state = context.getSharedPreferences(PUSH_STATE, Context.MODE_PRIVATE);
        long lastMessageId = state.getLong(LAST_MESSAGE_ID, 0);
        // Ids must grow: with 7 stored, ids 7 and 5 are dropped and 8 is shown.
        if (remoteConfig.pushMessageId <= lastMessageId) {
            return;
        }
        // On Android 13 and later the runtime permission is checked, and the method returns before
        // the id is stored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && context.checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        // Re-creating a channel with an existing id does not duplicate it.
        createChannel(context);
        Intent intent = new Intent(context, MainActivity.class);
        // 在新任务中打开首页，并清除其上方的界面。
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent; FLAG_IMMUTABLE gives the mutability flag newer Android versions demand.
        PendingIntent pendingIntent = PendingIntent.getActivity(
                context,
                0,
                intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(remoteConfig.pushTitle)
                .setContentText(remoteConfig.pushBody)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(remoteConfig.pushBody))
                .setPriority(NotificationCompat.PRIORITY_HIGH)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent);
        // 将 long 型消息编号折算到 int 范围内，作为通知 ID。
        int notificationId = (int) (remoteConfig.pushMessageId % Integer.MAX_VALUE);
        // Posting with an id that is already showing replaces it; e.g. message id 5 gives 5, and
        // Integer.MAX_VALUE + 3 gives 3.
        NotificationManagerCompat.from(context).notify(notificationId, builder.build());
        // 只有真正投递后才记录编号，权限不足时下次拿到同一消息仍可补发。
        state.edit().putLong(LAST_MESSAGE_ID, remoteConfig.pushMessageId).apply();
    }

    /**
     * Channels exist only from API 26, where IMPORTANCE_HIGH plays the role PRIORITY_HIGH has on
     * older versions.
     */
    private static void createChannel(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(
                CHANNEL_ID,
                "示例站消息",
                NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription("接收示例站后台发布的重要消息");
        manager.createNotificationChannel(channel);
    }
}
