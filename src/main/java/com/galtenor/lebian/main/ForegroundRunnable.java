/*
 * Resumes the parcel when its activity is in the foreground. Otherwise it re-posts the parcel's
 * restartTask one second later, removing any pending copy first so that at most one is queued.
 */
package com.galtenor.lebian.main;

import android.util.Log;

class ForegroundRunnable implements Runnable {
    final NextChapterParcel parcel;

    ForegroundRunnable(NextChapterParcel parcel) {
        this.parcel = parcel;
    }

    @Override
    public void run() {
        Log.d("NextChapterParcel", "Mumu BackGround Callback");
        if( GameUtil.isForeground( this.parcel.activity ) == true )
            this.parcel.onResume();//run directly
        else{
            this.parcel.handler.removeCallbacks( this.parcel.restartTask );
            this.parcel.handler.postDelayed( this.parcel.restartTask, 1000 );
        }
    }
}
