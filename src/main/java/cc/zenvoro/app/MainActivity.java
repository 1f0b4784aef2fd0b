/*
 * Builds the main screen in code as a vertical layout with a status line and a push switch, then
 * starts the background side. It schedules the push check, asks for the notification permission
 * where the platform requires it, and loads the config. The load callback updates the status text
 * and passes the config to the push manager to show. Both the switch turning on and the permission
 * being granted trigger an immediate check.
 */
package cc.zenvoro.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

/**
 * 首页：显示配置状态和推送开关，启动时安排定时检查并展示新的推送消息。
 */
public final class MainActivity extends Activity {

    private static final int NOTIFICATION_PERMISSION_REQUEST = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView status = new TextView(this);
        status.setText("正在加载配置…");
        Switch pushSwitch = new Switch(this);
        pushSwitch.setText("接收推送消息");
        // The stored setting is applied before the listener is attached, so setting the starting
        // state neither writes the setting back nor starts a check.
        pushSwitch.setChecked(PushNotificationManager.isEnabled(this));
        pushSwitch.setOnCheckedChangeListener((button, checked) -> {
            PushNotificationManager.setEnabled(this, checked);
            // Only turning push on checks at once; turning it off just stores the choice.
            if (checked) {
                PushNotificationManager.checkNow(this);
            }
        });
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 48, 48, 48);
        layout.addView(status);
        layout.addView(pushSwitch);
        setContentView(layout);

        PushNotificationManager.schedule(this);
        // POST_NOTIFICATIONS is a runtime permission only from API 33 (TIRAMISU); on earlier
        // versions no prompt is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    NOTIFICATION_PERMISSION_REQUEST);
        }
        RemoteConfigManager.load(this, (config, fromNetwork) -> {
            // fromNetwork is false when the callback gets a saved or default config instead of a
            // fresh one.
            status.setText(fromNetwork ? "配置已更新" : "网络不可用，正在使用已保存或默认的配置");
            PushNotificationManager.showIfNew(this, config);
        });
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // 用户刚允许通知时立即检查，补发因缺少权限而未展示的消息。
        if (requestCode == NOTIFICATION_PERMISSION_REQUEST
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            PushNotificationManager.checkNow(this);
        }
    }
}
