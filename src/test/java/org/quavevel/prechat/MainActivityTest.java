/*
 * Drives MainActivity under Robolectric through Host, which records each script the activity hands
 * its WebView and lets a test answer the evaluateJavascript callbacks still waiting. The tests
 * check launch set-up (plugins and notification channels), the hand-over of a call_action extra to
 * the page as a 'callAction' event, retried until the page answers true, the lock-screen and
 * keep-screen-on window state around a call, and picture-in-picture on leaving. Each test begins
 * with Host.launch, which clears recorded scripts and waiting callbacks, so the counts below
 * belong to one test.
 */
package org.quavevel.prechat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.pm.PackageManager;
import android.view.WindowManager.LayoutParams;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NoServiceWorkers.class})
public class MainActivityTest {

    // The same NotificationManager the activity posts to and cancels from, read back through its
    // shadow.
    private final NotificationManager nm =
        RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);

    // Each dispatch attempt adds one script with the quoted event name, so the tests read this
    // count as the number of attempts.
    private long callActionScripts() {
        return Host.scripts.stream().filter(s -> s.contains("'callAction'")).count();
    }

    @Test
    public void launchBuildsBridgeWithPluginsAndReplacesOldCallChannels() {
        // A v2 call channel created before launch. Launch is expected to delete it and create
        // incoming_calls_v3 in its place.
        nm.createNotificationChannel(new NotificationChannel("incoming_calls_v2", "old", NotificationManager.IMPORTANCE_HIGH));
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));

        assertNotNull(activity.getBridge().getPlugin("CallService"));
        assertNotNull(activity.getBridge().getPlugin("AppUpdater"));
        assertNotNull(nm.getNotificationChannel("messages"));
        assertEquals(NotificationManager.IMPORTANCE_HIGH, nm.getNotificationChannel("incoming_calls_v3").getImportance());
        assertNull(nm.getNotificationChannel("incoming_calls_v2"));
        // A plain ACTION_MAIN launch carries no call_action, so no event may be dispatched.
        assertEquals(0, callActionScripts());
    }

    @Test
    public void callActionRetriesUntilPageAnswersThenNeverReplays() {
        // Posted under the same tag and id the intent carries, so launching with this intent is
        // expected to cancel it.
        nm.notify("call-m1", 7, new Notification());
        Intent intent = new Intent(Intent.ACTION_VIEW)
            .putExtra("call_action", "accept").putExtra("callerName", "Ann \"A\\B\"")
            .putExtra("callId", "m1").putExtra("withVideo", true)
            .putExtra("notifTag", "call-m1").putExtra("notifId", 7);
        MainActivity activity = Host.launch(intent);

        assertNull(shadowOf(nm).getNotification("call-m1", 7));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        // All three flags must be set. The mask keeps any other window flags out of the
        // comparison.
        int callFlags = LayoutParams.FLAG_KEEP_SCREEN_ON | LayoutParams.FLAG_SHOW_WHEN_LOCKED | LayoutParams.FLAG_TURN_SCREEN_ON;
        assertEquals(callFlags, activity.getWindow().getAttributes().flags & callFlags);
        String script = Host.scripts.stream().filter(s -> s.contains("'callAction'")).findFirst().get();
        assertTrue(script, script.contains("action: \"accept\","));
        // Each quote and the backslash in the caller name arrive preceded by a backslash, so the
        // string literal in the script holds the name unchanged.
        assertTrue(script, script.contains("callerName: \"Ann \\\"A\\\\B\\\"\","));
        assertTrue(script, script.contains("callerId: null,"));
        assertTrue(script, script.contains("withVideo: true"));

        // The page is not listening yet: the event is handed over again.
        assertEquals(1, callActionScripts());
        // A false answer means the page did not take the event. Within 250 ms the activity is
        // expected to send it again, making two.
        Host.answer("false");
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        assertEquals(2, callActionScripts());

        // A true answer ends the retries. The intent is marked call_action_dispatched and loses
        // call_action, so it is not replayed, and seven more seconds add no script.
        Host.answer("true");
        assertTrue(activity.getIntent().getBooleanExtra("call_action_dispatched", false));
        assertNull(activity.getIntent().getStringExtra("call_action"));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(7));
        assertEquals(2, callActionScripts());

        // The call ends: the window no longer shows over the lock screen or keeps the screen on.
        activity.setInCall(false);
        Host.idle();
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertEquals(0, activity.getWindow().getAttributes().flags & callFlags);
    }

    @Test
    public void callActionGivesUpAfterAboutSixSeconds() {
        Host.launch(new Intent().putExtra("call_action", "reject"));
        // Forty rounds of a false answer plus 250 ms come to ten seconds of looper time, well past
        // the roughly six seconds after which retries stop.
        for (int i = 0; i < 40; i++) {
            Host.answer("false");
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(250));
        }
        long sent = callActionScripts();
        // More than two attempts shows the activity kept retrying before it gave up.
        assertTrue("sent " + sent, sent > 2);
        Host.answer("false");
        // Once it has given up, a further false answer and five more seconds must add no script.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(sent, callActionScripts());
    }

    @Test
    public void newIntentCancelsNotificationOnlyWithTagAndIdAndShowsOverLockOnlyToAnswer() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        nm.notify("call-m2", 9, new Notification());

        // With no notifId, the tag alone cancels nothing. A reject also leaves the window off the
        // lock screen, yet the event still reaches the page.
        activity.onNewIntent(new Intent().putExtra("call_action", "reject").putExtra("notifTag", "call-m2"));
        Host.idle();
        assertNotNull(shadowOf(nm).getNotification("call-m2", 9));
        assertFalse(shadowOf(activity).getShowWhenLocked());
        assertEquals(1, callActionScripts());

        // With both tag and id the notification is cancelled, and open, like accept, turns on
        // show-when-locked.
        activity.onNewIntent(new Intent().putExtra("call_action", "open").putExtra("notifTag", "call-m2").putExtra("notifId", 9));
        Host.idle();
        assertNull(shadowOf(nm).getNotification("call-m2", 9));
        assertTrue(shadowOf(activity).getShowWhenLocked());
    }

    @Test
    public void leavingEntersPictureInPictureOnlyDuringACall() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        // Outside a call, leaving must not enter picture-in-picture.
        activity.onUserLeaveHint();
        assertFalse(activity.isInPictureInPictureMode());

        activity.setInCall(true);
        Host.idle();
        // In a call but without the system feature, there is still no picture-in-picture. Only
        // both together enter it.
        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, false);
        activity.onUserLeaveHint();
        assertFalse(activity.isInPictureInPictureMode());

        shadowOf(activity.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        activity.onUserLeaveHint();
        assertTrue(activity.isInPictureInPictureMode());
    }

    @Test
    public void pictureInPictureChangeReachesPage() {
        MainActivity activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        // The exact dispatch script is matched, including the isInPip detail.
        activity.onPictureInPictureModeChanged(true, new Configuration());
        Host.idle();
        assertTrue(Host.scripts.contains(
            "window.dispatchEvent(new CustomEvent('pipModeChanged', { detail: { isInPip: true } }));"));
    }
}
