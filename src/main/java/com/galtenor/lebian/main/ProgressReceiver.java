/*
 * Restarts the game through its PromptActivityParcel once a broadcast reports progress 100; any
 * other value, or a missing extra read as 0, is ignored.
 */
package com.galtenor.lebian.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ProgressReceiver extends BroadcastReceiver {
    final PromptActivityParcel parcel;

    ProgressReceiver(PromptActivityParcel parcel) {
        this.parcel = parcel;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent.getIntExtra("progress", 0) == 100) {
            Log.d("PromptActivityParcel", "receive progress 100");
            this.parcel.restartGame(null);
        }
    }
}
