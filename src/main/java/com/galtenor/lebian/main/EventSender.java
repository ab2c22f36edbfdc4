/*
 * Sends events as broadcasts carrying a Bundle and keeps one EventLogReceiver instance in a static
 * field.
 */
package com.galtenor.lebian.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class EventSender {
    private static BroadcastReceiver receiver = new EventLogReceiver();

    /**
     * Wraps the event code under the "lbevent" key, the key EventLogReceiver reads.
     */
    public static void sendEvent(Context context, int i) {
        Bundle bundle = new Bundle();
        bundle.putInt("lbevent", i);
        sendEvent(context, bundle);
    }

    public static void sendEvent(Context context, Bundle bundle) {
        // Nothing is sent when either argument is null. setPackage limits delivery to receivers in
        // the sending app's own package.
        if (context != null && bundle != null) {
            Intent intent = new Intent("lebian.event.action");
            intent.setPackage(context.getPackageName());
            intent.putExtras(bundle);
            context.sendBroadcast(intent);
        }
    }
}
