/*
 * Builds one intent from system properties, runs it through the path Android would take, and then
 * prints every recorded script, notification channel, active notification and started activity,
 * one labelled line each. With push set, the service handles the message first, and only the
 * activity it starts, if any, is launched. Otherwise the extras intent launches MainActivity
 * directly. Host.runPage then answers the waiting scripts as a loaded page would.
 */
package org.quavevel.prechat;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSettings;

/**
 * Starts the app under Robolectric as Android would and prints what comes out (README, "Start").
 * -Dextras=key=value,... launches MainActivity with those extras (withVideo a boolean, notifId an
 * int); -Dpush=key=value,... hands that push data message to PreChatMessagingService instead, and
 * -Doverlay=true grants the overlay permission first. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NoServiceWorkers.class})
public class Start {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        // Boolean.getBoolean reads the system property overlay, and an unset property counts as
        // false.
        ShadowSettings.setCanDrawOverlays(Boolean.getBoolean("overlay"));
        String push = System.getProperty("push");
        Intent intent = new Intent(push != null ? "com.google.firebase.MESSAGING_EVENT" : Intent.ACTION_MAIN);
        // A pair without an equals sign splits into one part and is skipped. The limit of 2 keeps
        // any later equals sign inside the value.
        for (String pair : System.getProperty(push != null ? "push" : "extras", "").split(",")) {
            String[] kv = pair.split("=", 2);
            if (kv.length < 2) continue;
            // Only activity extras get types, as MainActivityTest passes them. Push data stays as
            // strings, since the service keeps only string extras.
            if (push == null && kv[0].equals("withVideo")) intent.putExtra(kv[0], Boolean.parseBoolean(kv[1]));
            else if (push == null && kv[0].equals("notifId")) intent.putExtra(kv[0], Integer.parseInt(kv[1]));
            else intent.putExtra(kv[0], kv[1]);
        }
        if (push != null) {
            Robolectric.buildService(PreChatMessagingService.class, intent).create().startCommand(0, 1);
            // The activity the service started replaces the push intent. If none was started,
            // intent is null and nothing is launched.
            intent = shadowOf(app).getNextStartedActivity();
            if (intent != null) print("started", intent + " " + intent.getExtras());
        }
        if (intent != null) {
            Host.launch(intent);
            Host.runPage();
        }
        for (String script : Host.scripts) print("script", script);
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        for (NotificationChannel c : nm.getNotificationChannels()) print("channel", c.getId() + " \"" + c.getName() + "\"");
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            StringBuilder actions = new StringBuilder();
            // A notification without actions has a null array, which is read here as empty.
            for (Notification.Action a : n.actions == null ? new Notification.Action[0] : n.actions) actions.append(" [").append(a.title).append(']');
            print("notification", "tag=" + sbn.getTag() + " id=" + sbn.getId() + " channel=" + n.getChannelId()
                + " title=" + n.extras.getString(Notification.EXTRA_TITLE)
                + " text=" + n.extras.getString(Notification.EXTRA_TEXT) + " actions:" + actions);
        }
        // Drains the remaining started activities in the order they were started.
        for (Intent started; (started = shadowOf(app).getNextStartedActivity()) != null; ) {
            print("started", started + " " + started.getExtras());
        }
    }

    private static void print(String what, String value) {
        System.out.println(what + ": " + value);
    }
}
