/*
 * Feeds push data messages to PreChatMessagingService by starting it with a MESSAGING_EVENT intent
 * whose string extras become the message data, then reads back what NotificationManager holds. A
 * call_invite is expected to post one notification on incoming_calls_v3. Its tag is call- plus the
 * messageId and its id is that messageId's hashCode, and it carries a full-screen intent plus
 * accept and reject actions. Any other type posts nothing. Whether MainActivity is also started
 * depends on the overlay permission.
 */
package org.quavevel.prechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSettings;

/** Push data messages as Android delivers them to PreChatMessagingService, and the Reject action. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager nm = app.getSystemService(NotificationManager.class);

    /**
     * Arguments come as key, value pairs and must be even in number. Each value becomes a String
     * extra, the only kind the service's data map keeps.
     */
    private StatusBarNotification[] push(String... data) {
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT");
        for (int i = 0; i < data.length; i += 2) intent.putExtra(data[i], data[i + 1]);
        // startCommand runs the service's start synchronously, so the notifications are already
        // posted when they are read back.
        Robolectric.buildService(PreChatMessagingService.class, intent).create().startCommand(0, 1);
        return shadowOf(nm).getActiveNotifications();
    }

    private Intent accept(Notification n) {
        // The saved intent behind the first action's PendingIntent, the one the accept action
        // fires.
        return shadowOf(n.actions[0].actionIntent).getSavedIntent();
    }

    @Test
    public void callInvitePostsFullScreenCallNotification() {
        StatusBarNotification[] posted = push("type", "call_invite", "senderName", "Ann", "messageId", "m1",
            "withVideo", "1", "callerId", "c1", "conversationId", "v1");
        assertEquals(1, posted.length);
        Notification n = posted[0].getNotification();
        assertEquals("call-m1", posted[0].getTag());
        // Tag and id can both be rebuilt from the messageId alone, which is how the reject test
        // looks them up.
        assertEquals("m1".hashCode(), posted[0].getId());
        assertEquals("incoming_calls_v3", n.getChannelId());
        assertEquals("Ann", n.extras.getString(Notification.EXTRA_TITLE));
        // The exact text the service sets for a video call, chosen here because withVideo is "1".
        assertEquals("📹 สายวิดีโอเรียกเข้า", n.extras.getString(Notification.EXTRA_TEXT));
        assertNotNull(n.fullScreenIntent);
        // The full-screen intent carries call_action open, while the first action carries accept.
        assertEquals("open", shadowOf(n.fullScreenIntent).getSavedIntent().getStringExtra("call_action"));
        assertEquals("รับสาย", n.actions[0].title);
        assertEquals("accept", accept(n).getStringExtra("call_action"));
        assertEquals("c1", accept(n).getStringExtra("callerId"));
        assertEquals("ปฏิเสธ", n.actions[1].title);
        // Without the overlay permission the notification is all.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void callInviteWithOverlayPermissionAlsoOpensCallScreen() {
        // With the overlay permission, the service is also expected to start MainActivity directly
        // with call_action open.
        ShadowSettings.setCanDrawOverlays(true);
        push("type", "call_invite", "senderName", "Ann", "messageId", "m2", "senderId", "s2");
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("open", started.getStringExtra("call_action"));
        assertEquals("m2", started.getStringExtra("callId"));
    }

    @Test
    public void voiceCallWithSenderAsCallerAndNoMessageId() {
        // Here withVideo is the text "true", which gives the voice-call text, whereas "1" above
        // gave the video one. Without senderName the title is the service's default text, and
        // senderId becomes callerId.
        Notification n = push("type", "call_invite", "senderId", "s3", "withVideo", "true")[0].getNotification();
        assertEquals("📞 สายเรียกเข้า", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("สายเรียกเข้า", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("s3", accept(n).getStringExtra("callerId"));
        // With no messageId, the notification is expected under tag call-0 and id 1003.
        assertNotNull(shadowOf(nm).getNotification("call-0", 1003));
    }

    @Test
    public void otherMessagesPostNothing() {
        // A message of another type leaves no active notification.
        assertEquals(0, push("type", "message", "senderName", "Ann", "messageId", "m4").length);
    }

    @Test
    public void rejectRemovesTheCallNotification() throws Exception {
        Notification n = push("type", "call_invite", "senderName", "Ann", "messageId", "m5")[0].getNotification();
        // A second call is posted so the reject can be shown to remove only its own notification.
        push("type", "call_invite", "senderName", "Bo", "messageId", "m6");
        // Fires the reject action's PendingIntent. Idling the main looper lets the broadcast run
        // before the check.
        n.actions[1].actionIntent.send();
        Host.idle();
        assertNull(shadowOf(nm).getNotification("call-m5", "m5".hashCode()));
        assertNotNull(shadowOf(nm).getNotification("call-m6", "m6".hashCode()));
    }
}
