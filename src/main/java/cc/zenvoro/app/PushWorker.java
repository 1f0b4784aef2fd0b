/*
 * Periodic job enqueued by PushNotificationManager.schedule: each run fetches the remote config
 * and passes it to showIfNew.
 */
package cc.zenvoro.app;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

/**
 * 负责按系统调度检查推送消息，并在失败时请求下次重试。
 */
public final class PushWorker extends Worker {

    public PushWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        // When push is off the run ends as success without any request; a failure in the request,
        // parsing or showIfNew returns retry, so WorkManager reschedules with backoff.
        if (!PushNotificationManager.isEnabled(getApplicationContext())) {
            return ListenableWorker.Result.success();
        }
        try {
            AppRemoteConfig remoteConfig = RemoteConfigManager.requestConfig();
            PushNotificationManager.showIfNew(getApplicationContext(), remoteConfig);
            return ListenableWorker.Result.success();
        } catch (Exception ignored) {
            // 请求失败时交给 WorkManager 稍后重试。
            return ListenableWorker.Result.retry();
        }
    }
}
