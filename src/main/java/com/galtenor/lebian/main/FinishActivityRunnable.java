/*
 * A Runnable that, when run, logs a line and calls finishActivity on the NextChapterParcel given
 * to its constructor.
 */
package com.galtenor.lebian.main;

import android.util.Log;

class FinishActivityRunnable implements Runnable {
    final NextChapterParcel parcel;

    FinishActivityRunnable(NextChapterParcel parcel) {
        this.parcel = parcel;
    }

    @Override
    public void run() {
        Log.d("NextChapterParcel", "FinishCallBack: finish activity");
        parcel.finishActivity();
    }
}
