/*
 * Exercises the CallService and AppUpdater plugins from request to result. Host.callPlugin posts a
 * message as the page's bridge would and waits for the returning script, whose JSON shows success
 * true or false. Before each test, a local HttpServer on a free port serves a fixed byte array at
 * /app.apk, and a request for any other path gets 404. This lets the download be followed from
 * request through the installer intent to the bytes read back through its content URI.
 */
package org.quavevel.prechat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Intent;
import android.service.notification.StatusBarNotification;

import com.sun.net.httpserver.HttpServer;

import java.io.InputStream;
import java.net.InetSocketAddress;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** The plugins as the page reaches them, through the Bridge of the launched MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {Host.RecordingWebView.class, Host.NoServiceWorkers.class})
public class PluginsTest {

    // Arbitrary bytes. Only their exact round trip through download and content URI is checked.
    private static final byte[] APK = {'P', 'K', 3, 4, 42, 0, 7};
    private MainActivity activity;
    private HttpServer server;

    @Before
    public void launch() throws Exception {
        activity = Host.launch(new Intent(Intent.ACTION_MAIN));
        // Port 0 lets the system pick a free port, and url() reads the actual one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/app.apk", exchange -> {
            // Declaring the length up front sends the body with a fixed length of seven bytes.
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private String url(String path) {
        // Returns the URL already wrapped in quotes, ready to drop into the JSON options.
        return "\"http://127.0.0.1:" + server.getAddress().getPort() + path + "\"";
    }

    // Counts picture-in-picture entries in the PreChat log tag, so a leave after the call ends can
    // be shown to enter nothing.
    private long pipEntries() {
        return ShadowLog.getLogsForTag("PreChat").stream()
            .filter(l -> l.msg.startsWith("enterPictureInPictureMode returned")).count();
    }

    @Test
    public void setInCallSwitchesPictureInPictureAndLockScreen() throws Exception {
        assertTrue(Host.callPlugin(activity, "CallService", "setInCall", "{\"active\":true}").contains("\"success\":true"));
        assertTrue(shadowOf(activity).getShowWhenLocked());
        activity.onUserLeaveHint();
        assertTrue(activity.isInPictureInPictureMode());
        assertEquals(1, pipEntries());

        Host.callPlugin(activity, "CallService", "setInCall", "{\"active\":false}");
        assertFalse(shadowOf(activity).getShowWhenLocked());
        activity.onUserLeaveHint();
        // Still one: with the call over, leaving no longer enters picture-in-picture.
        assertEquals(1, pipEntries());
    }

    @Test
    public void setInCallWithoutActiveIsRejected() throws Exception {
        // Empty options leave active null, and the rejection names the missing option.
        String answer = Host.callPlugin(activity, "CallService", "setInCall", "{}");
        assertTrue(answer, answer.contains("\"success\":false") && answer.contains("active"));
    }

    @Test
    public void simulateIncomingCallPostsTestCall() throws Exception {
        assertTrue(Host.callPlugin(activity, "CallService", "simulateIncomingCall", "{}").contains("\"success\":true"));
        StatusBarNotification[] posted = shadowOf(activity.getSystemService(NotificationManager.class)).getActiveNotifications();
        assertEquals(1, posted.length);
        assertTrue(posted[0].getTag().startsWith("call-sim-"));
    }

    @Test
    public void downloadAndInstallOpensInstallerOnDownloadedApk() throws Exception {
        String answer = Host.callPlugin(activity, "AppUpdater", "downloadAndInstall", "{\"url\":" + url("/app.apk") + "}");
        assertTrue(answer, answer.contains("\"success\":true"));
        // Pops the intent the plugin started on the application context.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals("org.quavevel.prechat.fileprovider", install.getData().getAuthority());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        // Reading through the content resolver checks the FileProvider mapping as well as the
        // file's bytes.
        try (InputStream in = activity.getContentResolver().openInputStream(install.getData())) {
            assertArrayEquals(APK, in.readAllBytes());
        }
    }

    @Test
    public void downloadAndInstallRejectsEmptyUrlAndFailedDownload() throws Exception {
        String empty = Host.callPlugin(activity, "AppUpdater", "downloadAndInstall", "{\"url\":\"\"}");
        assertTrue(empty, empty.contains("\"success\":false") && empty.contains("url is required"));
        String missing = Host.callPlugin(activity, "AppUpdater", "downloadAndInstall", "{\"url\":" + url("/gone.apk") + "}");
        assertTrue(missing, missing.contains("\"success\":false") && missing.contains("HTTP 404"));
        // Neither rejected call may start the installer.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
