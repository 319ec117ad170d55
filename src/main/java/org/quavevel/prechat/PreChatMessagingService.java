/*
 * Turns push data of type "call_invite" into an incoming-call screen and notification. When the
 * app may draw overlays it first launches MainActivity directly with a call_action "open" intent,
 * and then it always posts a call notification as well. The notification's full-screen, tap,
 * Accept and Reject targets all carry the same notifTag and notifId, so whichever of them runs can
 * cancel that one notification. simulate feeds both steps a fixed test payload, and both steps
 * read the caller name, caller id and video flag from the map in the same way.
 */
package org.quavevel.prechat;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.Map;

public class PreChatMessagingService extends FirebaseMessagingService {

  private static final String TAG = "PreChat";
  private static final String CALL_CHANNEL = "incoming_calls_v3";
  private static final String MSG_CHANNEL  = "messages";

  @Override
  public void onMessageReceived(RemoteMessage message) {
    super.onMessageReceived(message);
    Map<String, String> data = message.getData();
    String type = data.get("type");

    // The notification is posted even when the direct launch succeeds, so the call stays reachable
    // from the shade. The "message" type and any unknown type post nothing here.
    if ("call_invite".equals(type)) {
      // ── Direct: ลอง startActivity MainActivity ตรง (ต้องมีสิทธิ์ overlay) ──
      tryStartCallActivity(this, data);
      // ── Backup: full-screen intent notification ──
      showIncomingCallNotification(this, data);
    } else if ("message".equals(type)) {
      // ไม่ต้องทำอะไรที่นี่
    }
  }

  /**
   * จำลองสายเรียกเข้าสำหรับทดสอบ
   * ใช้ให้ user ลองเช็คว่า full-screen call notification ทำงานได้บนมือถือตัวเอง
   */
  public static void simulate(Context ctx) {
    // The keys match real push data, so this runs the same code as a real call. "0" gives a voice
    // call, and the time-based messageId gives each simulation its own notification id, tag and
    // PendingIntent request codes.
    Map<String, String> sim = new HashMap<>();
    sim.put("type", "call_invite");
    sim.put("senderName", "ทดสอบสายเรียกเข้า");
    sim.put("senderId", "__simulate__");
    sim.put("callerId", "__simulate__");
    sim.put("messageId", "sim-" + System.currentTimeMillis());
    sim.put("withVideo", "0");
    sim.put("conversationId", "__simulate__");
    // Any failure in either step is only logged, so a test call cannot crash the caller.
    try {
      tryStartCallActivity(ctx, sim);
      showIncomingCallNotification(ctx, sim);
    } catch (Throwable t) {
      Log.w(TAG, "simulate failed", t);
    }
  }

  /**
   * ลอง startActivity(MainActivity) ทันที — กระโดดไปหน้า call screen
   * ทำเฉพาะเมื่อได้สิทธิ์ SYSTEM_ALERT_WINDOW (overlay) แล้วเท่านั้น
   * ถ้าไม่สำเร็จ → notification จะแสดง แล้ว user แตะเอง
   */
  private static void tryStartCallActivity(Context ctx, Map<String, String> data) {
    if (!Settings.canDrawOverlays(ctx)) {
      // ไม่มีสิทธิ์ overlay — ข้าม direct path ใช้ full-screen notification แทน
      Log.d(TAG, "tryStartCallActivity: no overlay perm, skipping direct launch");
      return;
    }
    // firstNonEmpty never returns null, so senderName is always set and callerId falls back to an
    // empty string. For example, callerId "" with senderId "u1" gives "u1", and both missing gives
    // "".
    String senderName = firstNonEmpty(data.get("senderName"), "สายเรียกเข้า");
    String conversationId = data.get("conversationId");
    String messageId = data.get("messageId");
    String callerId = firstNonEmpty(data.get("callerId"), data.get("senderId"));
    boolean withVideo = "1".equals(data.get("withVideo"));

    Intent i = new Intent(ctx, MainActivity.class);
    // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task has the activities above
    // it removed and receives this intent through onNewIntent instead of being recreated.
    i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
             | Intent.FLAG_ACTIVITY_CLEAR_TOP
             | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    i.setAction(Intent.ACTION_VIEW);
    // This intent carries no notifTag or notifId, so MainActivity's deliverCallActionIntent
    // cancels nothing for it, and the notification posted afterwards stays up.
    i.putExtra("call_action", "open");
    if (callerId != null) i.putExtra("callerId", callerId);
    if (messageId != null) i.putExtra("callId", messageId);
    if (conversationId != null) i.putExtra("conversationId", conversationId);
    if (senderName != null) i.putExtra("callerName", senderName);
    i.putExtra("withVideo", withVideo);
    try {
      ctx.startActivity(i);
      Log.d(TAG, "tryStartCallActivity: launched MainActivity for incoming call");
    } catch (Throwable t) {
      Log.w(TAG, "tryStartCallActivity: startActivity failed", t);
      // ตกมาที่ notification flow เหมือนเดิม
    }
  }

  private static void showIncomingCallNotification(Context ctx, Map<String, String> data) {
    String senderName = firstNonEmpty(data.get("senderName"), "สายเรียกเข้า");
    String conversationId = data.get("conversationId");
    String messageId = data.get("messageId");
    String callerId = firstNonEmpty(data.get("callerId"), data.get("senderId"));
    boolean withVideo = "1".equals(data.get("withVideo"));

    // notifId/notifTag — ทำให้ทั้ง full-screen body tap และ Accept action อ้าง notif
    // เดียวกัน → handler (deliverCallActionIntent) cancel ถูกตัว
    int notifId = messageId != null ? messageId.hashCode() : 1003;
    String notifTag = "call-" + (messageId != null ? messageId : "0");

    // ── Accept button → MainActivity (call_action = accept) ──
    Intent acceptIntent = new Intent(ctx, MainActivity.class);
    acceptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    acceptIntent.setAction(Intent.ACTION_VIEW);
    acceptIntent.putExtra("call_action", "accept");
    if (callerId != null) acceptIntent.putExtra("callerId", callerId);
    if (messageId != null) acceptIntent.putExtra("callId", messageId);
    if (conversationId != null) acceptIntent.putExtra("conversationId", conversationId);
    if (senderName != null) acceptIntent.putExtra("callerName", senderName);
    acceptIntent.putExtra("withVideo", withVideo);
    acceptIntent.putExtra("notifTag", notifTag);
    acceptIntent.putExtra("notifId", notifId);
    // Body, Accept and Reject use request codes hash, hash+1 and hash+2; with hash 0 that gives 0,
    // 1 and 2. Body and Accept otherwise match as PendingIntents, because extras don't count, and
    // FLAG_UPDATE_CURRENT would then overwrite one's extras with the other's.
    PendingIntent acceptPending = PendingIntent.getActivity(
      ctx, (messageId != null ? messageId.hashCode() : 0) + 1,
      acceptIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // ── Body tap → MainActivity (full-screen intent ผ่าน fullScreenIntent path) ──
    Intent bodyIntent = new Intent(ctx, MainActivity.class);
    bodyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    bodyIntent.setAction(Intent.ACTION_VIEW);
    // Only conversationId and the notification keys are sent, so a body tap reaches JS with
    // callerId, callId and callerName as null.
    bodyIntent.putExtra("call_action", "open");
    if (conversationId != null) bodyIntent.putExtra("conversationId", conversationId);
    bodyIntent.putExtra("notifTag", notifTag);
    bodyIntent.putExtra("notifId", notifId);
    PendingIntent bodyPending = PendingIntent.getActivity(
      ctx, messageId != null ? messageId.hashCode() : 0,
      bodyIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // ── Reject button → CallActionReceiver ──
    Intent rejectIntent = new Intent(ctx, CallActionReceiver.class);
    rejectIntent.setAction(CallActionReceiver.ACTION_REJECT_CALL);
    if (callerId != null) rejectIntent.putExtra("callerId", callerId);
    if (messageId != null) rejectIntent.putExtra("callId", messageId);
    rejectIntent.putExtra("notifTag", notifTag);
    rejectIntent.putExtra("notifId", notifId);
    PendingIntent rejectPending = PendingIntent.getBroadcast(
      ctx, (messageId != null ? messageId.hashCode() : 0) + 2,
      rejectIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

    // setOngoing stops a swipe from dismissing the call, and setAutoCancel removes it on a body
    // tap. PRIORITY_MAX only matters below API 26; from API 26 the channel's importance applies
    // instead.
    NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CALL_CHANNEL)
      .setSmallIcon(R.drawable.ic_notification)
      .setColor(0xFF6366F1)
      .setContentTitle(senderName)
      .setContentText(withVideo ? "📹 สายวิดีโอเรียกเข้า" : "📞 สายเรียกเข้า")
      .setPriority(NotificationCompat.PRIORITY_MAX)
      .setCategory(NotificationCompat.CATEGORY_CALL)
      .setAutoCancel(true)
      .setOngoing(true)
      .setFullScreenIntent(bodyPending, true)
      .setContentIntent(bodyPending)
      .addAction(android.R.drawable.ic_menu_call, "รับสาย", acceptPending)
      .addAction(android.R.drawable.ic_menu_close_clear_cancel, "ปฏิเสธ", rejectPending);

    NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
    if (nm == null) return;
    // On API 26 and later a notification posted to a channel that doesn't exist is not shown, so
    // the channel is ensured just before notify.
    ensureCallChannel(nm);
    try { nm.notify(notifTag, notifId, builder.build()); }
    catch (Throwable t) { Log.w(TAG, "showIncomingCallNotification failed", t); }
  }

  /**
   * Uses the same id and settings as MainActivity's ensureNotificationChannels. It returns early
   * when the channel exists, because the app cannot change a created channel's sound or
   * importance.
   */
  private static void ensureCallChannel(NotificationManager nm) {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
    if (nm.getNotificationChannel(CALL_CHANNEL) != null) return;
    NotificationChannel c = new NotificationChannel(
      CALL_CHANNEL, "สายเรียกเข้า", NotificationManager.IMPORTANCE_HIGH);
    c.setDescription("แจ้งเตือนเมื่อมีสายเรียกเข้า");
    c.enableLights(true);
    c.enableVibration(true);
    c.setShowBadge(true);
    c.setBypassDnd(true);
    c.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
    AudioAttributes attrs = new AudioAttributes.Builder()
      .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
      .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
      .build();
    c.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE), attrs);
    nm.createNotificationChannel(c);
  }

  /**
   * Returns the first value that is neither null nor empty, else "". For example, (null, "") gives
   * "" and ("", "x") gives "x".
   */
  private static String firstNonEmpty(String... vals) {
    if (vals == null) return "";
    for (String v : vals) if (v != null && !v.isEmpty()) return v;
    return "";
  }
}
