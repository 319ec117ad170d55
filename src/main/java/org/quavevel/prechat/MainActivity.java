package org.quavevel.prechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PictureInPictureParams;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;
import android.util.Rational;
import android.view.Window;

import androidx.core.view.WindowCompat;

import com.getcapacitor.Bridge;
import com.getcapacitor.BridgeActivity;

/**
 * Hosts the Capacitor web view and turns call notifications into 'callAction' events and PiP
 * changes into 'pipModeChanged' events for JS. It also switches showing over the lock screen and
 * auto-entering PiP on and off with the call state.
 */
public class MainActivity extends BridgeActivity {

    private static final String TAG = "PreChat";
    /**
     * Written by setInCall, which may run off the main thread because it hops through
     * runOnUiThread. Read by onUserLeaveHint on the main thread.
     */
    private volatile boolean inCall = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate, where the Bridge is built.
        registerPlugin(CallServicePlugin.class);
        registerPlugin(AppUpdaterPlugin.class);

        // ── เปิดหน้าจอ+แสดงทับล็อกทันที (สำหรับ call intent) ──
        // ตั้งก่อน super.onCreate()
        Intent launchIntent = getIntent();
        // Only the presence of "call_action" counts, whatever its value.
        boolean isCallIntent = launchIntent != null
            && launchIntent.getStringExtra("call_action") != null;

        // setShowOverLockscreen(false), when the call ends, clears all three flags again.
        if (isCallIntent) {
            // FLAG_KEEP_SCREEN_ON(128) | FLAG_SHOW_WHEN_LOCKED(524288) | FLAG_TURN_SCREEN_ON(2097152)
            getWindow().addFlags(
                android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
            );
        }

        super.onCreate(savedInstanceState);

        // From API 27 these activity methods apply on top of the window flags set above.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1 && isCallIntent) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        }
        WindowCompat.setDecorFitsSystemWindows(getWindow(), true);

        // ── สร้าง Notification Channels ──
        ensureNotificationChannels();

        // แจ้ง webview เมื่อเปิดจาก notification ครั้งแรก
        deliverCallActionIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // BridgeActivity.load() hands the launch intent here from within onCreate, which delivers
        // it itself: a second delivery would dispatch the event twice.
        if (intent == getIntent()) return;
        // The activity is reused through SINGLE_TOP and CLEAR_TOP. setIntent makes getIntent
        // return the newest call instead of the launch intent.
        setIntent(intent);
        deliverCallActionIntent(intent);
    }

    /**
     * ตรวจ intent ว่าเป็น call action (จาก notification) ไหม
     * ถ้าใช่ → broadcast 'callAction' ให้ JS รู้ + ลบ intent extras ป้องกัน replay
     * Retry eval จนกว่า Bridge พร้อม (สูงสุด ~6 วินาที) แล้ว verify ว่า JS รับ event แล้ว
     */
    private void deliverCallActionIntent(Intent intent) {
        if (intent == null) return;
        String action = intent.getStringExtra("call_action");
        if (action == null) return;

        String callerId = intent.getStringExtra("callerId");
        String callId = intent.getStringExtra("callId");
        String conversationId = intent.getStringExtra("conversationId");
        String callerName = intent.getStringExtra("callerName");
        boolean withVideo = intent.getBooleanExtra("withVideo", false);

        // ปิด notification ถ้าส่ง notifTag + notifId มา
        String notifTag = intent.getStringExtra("notifTag");
        // -1 means no notification to cancel. Cancelling needs both the tag and the id.
        int notifId = intent.getIntExtra("notifId", -1);
        if (notifTag != null && notifId != -1) {
            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                // A failed cancel must not stop delivery to JS.
                try { nm.cancel(notifTag, notifId); } catch (Throwable ignored) {}
            }
        }

        // เมื่อกดรับสายหรือเปิดจาก notification → ให้แสดงทับหน้าล็อก
        if ("accept".equals(action) || "open".equals(action)) {
            setShowOverLockscreen(true);
        }

        final String jsPayload = "(function(){"
            + "try{"
            + "  var d = {"
            + "     action: " + jsonString(action) + ","
            + "     callerId: " + jsonString(callerId) + ","
            + "     callId: " + jsonString(callId) + ","
            + "     conversationId: " + jsonString(conversationId) + ","
            + "     callerName: " + jsonString(callerName) + ","
            + "     withVideo: " + (withVideo ? "true" : "false")
            + "  };"
            + "  window.dispatchEvent(new CustomEvent('callAction', { detail: d }));"
            + "  window.__callActionDelivered = true;"
            + "} catch(e) { /* swallow */ }"
            + "})();";

        final Handler handler = new Handler(getMainLooper());
        final long startedAt = SystemClock.uptimeMillis();
        // A one-element array lets the lambda repost itself, since a lambda cannot refer to its
        // own variable.
        final Runnable[] taskHolder = new Runnable[1];
        taskHolder[0] = () -> {
            // ถ้าเคย consume ไป แล้ว ให้หยุด
            if (intent.getBooleanExtra("call_action_dispatched", false)) return;

            Bridge bridge = getBridge();
            long elapsed = SystemClock.uptimeMillis() - startedAt;
            if (bridge == null) {
                // Retries every 200 ms until 6000 ms have passed, which is about 30 attempts.
                // After that the action is dropped without notice.
                if (elapsed < 6000) handler.postDelayed(taskHolder[0], 200);
                return;
            }
            // Bridge พร้อมแล้ว — ลอง dispatch
            bridge.eval(jsPayload, null);

            // Verify ว่า JS ได้รับ (เช็ค flag __callActionDelivered)
            bridge.eval("(function(){return !!window.__callActionDelivered;})();", value -> {
                // The callback gets the JSON form of the result, for example "true", so any result
                // containing "true" counts as delivered.
                boolean delivered = value != null && value.contains("true");
                if (delivered) {
                    // สำเร็จ — ลบ extras กัน replay และ mark
                    intent.putExtra("call_action_dispatched", true);
                    intent.removeExtra("call_action");
                } else if (SystemClock.uptimeMillis() - startedAt < 6000) {
                    // JS ยังไม่ได้รับ — retry
                    handler.postDelayed(taskHolder[0], 250);
                }
                // ถ้าเกิน 6 วินาที → ทิ้ง
            });
        };
        // Posted rather than run inline, so the first attempt runs after onCreate or onNewIntent
        // has returned.
        handler.post(taskHolder[0]);
    }

    /**
     * Escapes backslashes before quotes, and the order matters. Input a"b becomes "a\"b". Escaping
     * quotes first would then double the added backslash into a\\"b. Line breaks, which end a JS
     * string literal, become \n and \r. A null value becomes the bare JS literal null.
     */
    private static String jsonString(String s) {
        if (s == null) return "null";
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"")
            .replace("\n", "\\n").replace("\r", "\\r") + "\"";
    }

    /**
     * JS เรียกเมื่อเข้า/ออกสาย — ตั้ง autoEnterEnabled + ปรับ overlay-over-lockscreen ตาม state
     * @param active true = in-call (อนุญาตแสดงทับล็อก + พร้อม PiP), false = ปิด
     */
    public void setInCall(boolean active) {
        // Set before posting, so onUserLeaveHint sees the new state before the UI runnable runs.
        this.inCall = active;
        runOnUiThread(() -> {
            updatePipParams(active);
            // อัปเดต overlay-over-lockscreen ตาม state ของสาย —
            // entry path นี้ไม่ผ่าน deliverCallActionIntent (JS เรียกเอง) ต้องรับผิดชอบเอง
            setShowOverLockscreen(active);
        });
    }

    /**
     * เปิด/ปิด "แสดงทับล็อก" ของ MainActivity
     * - Android 8.1+: setShowWhenLocked + setTurnScreenOn (สถาปัตยกรรมใหม่)
     * - Android 8.0 และต่ำกว่า: ใช้ FLAGS เดิม
     */
    private void setShowOverLockscreen(boolean show) {
        // The window flags that onCreate adds for a call intent outlast setShowWhenLocked(false).
        if (!show) getWindow().clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
            | android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        // Below O_MR1 (API 27) only the window flags exist.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(show);
            setTurnScreenOn(show);
        } else {
            Window w = getWindow();
            int flags = android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                      | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;
            if (show) w.addFlags(flags);
            else w.clearFlags(flags);
        }
    }

    /**
     * ตั้ง PiP params ใหม่ — autoEnter เปิดเฉพาะตอนโทรอยู่
     * (Android 12+/API 31 ใช้ setAutoEnterEnabled, ต่ำกว่านี้ PiP ทำงานผ่าน onUserLeaveHint เท่านั้น)
     */
    private void updatePipParams(boolean autoEnter) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return;
        try {
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // Below API 31 only the aspect ratio is stored, and entering PiP depends on
                // onUserLeaveHint.
                b.setAutoEnterEnabled(autoEnter);
            }
            setPictureInPictureParams(b.build());
            Log.d(TAG, "updatePipParams autoEnter=" + autoEnter);
        } catch (Throwable t) {
            Log.e(TAG, "updatePipParams failed", t);
        }
    }

    /**
     * User กด Home หรือ task switcher ขณะอยู่ใน call → ย่อเป็น PiP
     * Android 12+ (API 31) autoEnter จะทำสิ่งนี้อัตโนมัติ — hook นี้คอยดูแล OS ต่ำกว่า
     */
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        Log.d(TAG, "onUserLeaveHint inCall=" + inCall);
        if (!inCall) return;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            Log.d(TAG, "PiP not supported on this device");
            return;
        }
        try {
            PictureInPictureParams.Builder b = new PictureInPictureParams.Builder()
                .setAspectRatio(new Rational(9, 16));
            // Returns false when the system declines to enter PiP. This is only logged.
            boolean entered = enterPictureInPictureMode(b.build());
            Log.d(TAG, "enterPictureInPictureMode returned " + entered);
        } catch (IllegalStateException ise) {
            Log.w(TAG, "enterPictureInPictureMode failed", ise);
        } catch (Throwable t) {
            Log.e(TAG, "PiP entry threw", t);
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPip, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPip, newConfig);
        Log.d(TAG, "onPictureInPictureModeChanged isInPip=" + isInPip);
        Bridge bridge = getBridge();
        // Unlike call actions, PiP changes are not retried if the Bridge is not ready yet.
        if (bridge == null) return;
        String js = "window.dispatchEvent(new CustomEvent('pipModeChanged', { detail: { isInPip: "
            + (isInPip ? "true" : "false") + " } }));";
        bridge.eval(js, null);
    }

    /**
     * สร้าง notification channels — Android 8.0+ (API 26) บังคับ
     * - messages: chat notifications, importance HIGH
     * - incoming_calls_v3: call notifications, importance HIGH, sound, vibration
     */
    private void ensureNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (nm == null) return;

        // An app cannot change the sound or importance of a channel that already exists. Changing
        // them needs a new channel ID and deleting the old one, as done below.
        if (nm.getNotificationChannel("messages") == null) {
            NotificationChannel msgs = new NotificationChannel(
                "messages",
                "ข้อความ",
                NotificationManager.IMPORTANCE_HIGH
            );
            msgs.setDescription("แจ้งเตือนเมื่อมีข้อความใหม่");
            msgs.enableLights(true);
            msgs.enableVibration(true);
            msgs.setShowBadge(true);
            nm.createNotificationChannel(msgs);
        }

        // This ID and these settings must match CALL_CHANNEL and ensureCallChannel in
        // PreChatMessagingService. Whichever runs first creates the channel.
        if (nm.getNotificationChannel("incoming_calls_v3") == null) {
            NotificationChannel calls = new NotificationChannel(
                "incoming_calls_v3",
                "สายเรียกเข้า",
                NotificationManager.IMPORTANCE_HIGH
            );
            calls.setDescription("แจ้งเตือนเมื่อมีสายเรียกเข้า");
            calls.enableLights(true);
            calls.enableVibration(true);
            calls.setShowBadge(true);
            calls.setBypassDnd(true);
            calls.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            AudioAttributes attrs = new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .build();
            calls.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs);
            nm.createNotificationChannel(calls);
        }

        // ลบ channels เก่าทิ้ง — ไม่ใช้แล้ว
        nm.deleteNotificationChannel("incoming_calls");
        nm.deleteNotificationChannel("incoming_calls_v2");
    }
}
