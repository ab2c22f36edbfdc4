// Stands in for the host shell's com.galtenor.open.NextChapter (action
// com.galtenor.open.action.startNextChapter): a plain activity that hands itself and a main-looper
// Handler to com.galtenor.lebian.main.NextChapterParcel and forwards its lifecycle to it
// (ParcelActivity). It also delivers the download broadcasts to the Parcel's public onReceive,
// registering for the action names the Parcel hands out for that (getPROGRESS_INTENT, and the
// package name followed by getDOWNLOADED_INTENT, getERROR_INTENT, getEXTRACTED_INTENT and
// ACTION_NOTIFY).
package com.galtenor.open;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.galtenor.lebian.main.NextChapterParcel;

public class NextChapter extends ParcelActivity<NextChapterParcel> {
    private final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            parcel.onReceive(context, intent);
        }
    };

    public NextChapter() {
        super(NextChapterParcel.CREATOR, NextChapterParcel.class);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String pkg = getPackageName();
        IntentFilter filter = new IntentFilter();
        filter.addAction(parcel.getPROGRESS_INTENT());
        filter.addAction(pkg + parcel.getDOWNLOADED_INTENT());
        filter.addAction(pkg + parcel.getERROR_INTENT());
        filter.addAction(pkg + parcel.getEXTRACTED_INTENT());
        filter.addAction(pkg + NextChapterParcel.ACTION_NOTIFY);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(downloadReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(downloadReceiver, filter);
        }
        parcel.init(this, new Handler(Looper.getMainLooper()), savedInstanceState);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        ParcelCalls.call(parcel, "onSaveInstanceState", new Class<?>[] {Bundle.class}, outState);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(downloadReceiver);
        super.onDestroy();
    }
}
