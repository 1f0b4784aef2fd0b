package cc.zenvoro.app;

import static cc.zenvoro.app.AppTestBase.grantAsUser;
import static cc.zenvoro.app.AppTestBase.notifications;
import static cc.zenvoro.app.AppTestBase.startHost;
import static cc.zenvoro.app.AppTestBase.view;
import static cc.zenvoro.app.AppTestBase.waitFor;

import android.app.Notification;
import android.widget.Switch;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The app's start, run by the README's run command and not by the default test run: does the
 * host's part, starts MainActivity as the system would, allows notifications as the user would,
 * and prints what the user sees.
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        startHost();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        grantAsUser(activity);
        waitFor(() -> !"正在加载配置…".contentEquals(view(activity, 0).getText())
                && !notifications().isEmpty());
        Switch pushSwitch = (Switch) view(activity, 1);
        System.out.println("title:  " + activity.getTitle());
        System.out.println("status: " + view(activity, 0).getText());
        System.out.println("switch: " + pushSwitch.getText() + " " + (pushSwitch.isChecked() ? "on" : "off"));
        for (Notification notification : notifications()) {
            System.out.println("notification: " + notification.extras.getString(Notification.EXTRA_TITLE)
                    + " / " + notification.extras.getString(Notification.EXTRA_TEXT));
        }
        for (WorkInfo info : WorkManager.getInstance(activity).getWorkInfosForUniqueWork("zenvoro_push_check").get()) {
            System.out.println("zenvoro_push_check: " + info.getState());
        }
    }
}
