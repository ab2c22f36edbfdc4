/*
 * On each broadcast, schedules the parcel's pendingTask after a network change unless the change
 * is one to ignore.
 */
package com.galtenor.lebian.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class NetChangeReceiver extends BroadcastReceiver {
    final NextChapterParcel parcel;

    NetChangeReceiver(NextChapterParcel parcel) {
        super();
        this.parcel = parcel;
    }

    public void onReceive(Context context, Intent intent) {
        if( intent != null ) {
            int timeinterval = 0;
            // The first broadcast after autoDownload is set is consumed; it only clears the flag
            // and never schedules work.
            if( this.parcel.autoDownload == true ) {
                this.parcel.autoDownload = false;
                return;
            }
            // Nothing is scheduled without a connection or once progress reaches 99.
            if( UserFlagUtil.isConnected( this.parcel.activity ) == false || this.parcel.progress >= 99 ) {
                return;
            }
            Log.d( "NextChapterParcel", "net change" );
            if( this.parcel.downloading == true ) {
                timeinterval = 1000;
            }
            // Removing before posting keeps at most one pendingTask queued. It runs at once when
            // no download is active, or after 1000 ms while one is running.
            this.parcel.handler.removeCallbacks( this.parcel.pendingTask );
            this.parcel.handler.postDelayed( this.parcel.pendingTask, timeinterval );
        }
    }
}
