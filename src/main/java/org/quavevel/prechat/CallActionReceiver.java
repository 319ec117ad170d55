package org.quavevel.prechat;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Gets the Reject action of the incoming-call notification and removes that notification.
 */
public class CallActionReceiver extends BroadcastReceiver {

    static final String ACTION_REJECT_CALL = "org.quavevel.prechat.action.REJECT_CALL";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!ACTION_REJECT_CALL.equals(intent.getAction())) return;
        // As for Accept in MainActivity, cancelling needs both the tag and the id.
        String notifTag = intent.getStringExtra("notifTag");
        int notifId = intent.getIntExtra("notifId", -1);
        if (notifTag == null || notifId == -1) return;
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm != null) nm.cancel(notifTag, notifId);
    }
}
