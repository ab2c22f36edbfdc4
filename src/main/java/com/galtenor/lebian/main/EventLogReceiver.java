/*
 * Logs broadcast events by their lbevent code. Codes 1 to 5 each log their extras: 1 a missing
 * file, 2 a dialog type, 3 a dialog and click type, 4 a download start, and 5 a progress value.
 * Any other code only gets the first log line.
 */
package com.galtenor.lebian.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

final class EventLogReceiver extends BroadcastReceiver {
    EventLogReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        int intValue = bundle.getInt("lbevent");
        Log.d("LBEventManager", "onReceive: event=" + intValue);
        if (intValue == 1) {
            Log.d("LBEventManager", "onReceive EVENT_MISSING: missingFile=" + bundle.getString("missing"));
        } else if (intValue != 2) {
            if (intValue == 3) {
                int dialogType = bundle.getInt("dialog_type");
                // intValue is reused here to hold the click type.
                intValue = bundle.getInt("click_type");
                Log.d("LBEventManager", "onReceive EVENT_DIALOG_CLICK: dialogType=" + dialogType + " clickType:" + intValue);
            } else if (intValue == 4) {
                Log.d("LBEventManager", "onReceive EVENT_DOWNLOAD_START");
            } else if (intValue == 5) {
                Log.d("LBEventManager", "onReceive EVENT_DOWNLOADED_PROGRESS: progress=" + bundle.getInt("progress"));
            }
        } else {
            Log.d("LBEventManager", "onReceive EVENT_DIALOG: dialogType=" + bundle.getInt("dialog_type"));
        }
    }
}
