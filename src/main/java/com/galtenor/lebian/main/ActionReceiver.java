/*
 * Listens for two broadcast actions and forwards them to a NextChapterParcel. App-state reports
 * may finish its activity, and generic requests with method 1 pass a carried Intent to
 * handleCommit. onReceive reads all of its input from intent extras and keeps no state besides the
 * parcel reference.
 */
package com.galtenor.lebian.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

class ActionReceiver extends BroadcastReceiver {
    final NextChapterParcel parcel;

    ActionReceiver(NextChapterParcel parcel) {
        super();
        this.parcel = parcel;
    }

    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        context.getPackageName();
        Log.d( "NextChapterParcel", "onReceive action = " + action );
        if( action.equals( "com.galtenor.open.action.appstate" ) == true ) {
            String apkPath = intent.getStringExtra( "apk" );
            // A missing state extra reads as -1, which the check below treats as no report at all.
            int state = intent.getIntExtra( "state", -1 );
            int errorCode = intent.getIntExtra( "error", 0 );
            Log.d( "NextChapterParcel", "onReceive apkPath = " + apkPath + ", state = " + state + ", error=" + errorCode );
            if( state >= 0 ) {
                boolean shouldFinish = false;
                // State 1 finishes only when the error code is exactly 1, state 2 only when an apk
                // path is present and non-empty, and state 3 always; any other state does nothing.
                // For example, state 2 with apk "" leaves the activity open.
                switch( state ) {
                    default:
                        break;
                    case 1:
                        if( errorCode != 0 && errorCode == 1 )
                            shouldFinish = true;
                        break;
                    case 2:
                        if( apkPath != null && apkPath.length() > 0 )
                            shouldFinish = true;
                        break;
                    case 3:
                        shouldFinish = true;
                        break;
                }
                if( shouldFinish == true ) {
                    this.parcel.finishActivity();
                }
            }
        } else if( action.equals( "broadcast.action.NextChapter.Generic" ) == true ) {
            // A missing method extra reads as 0, which matches no case and is ignored.
            switch( intent.getIntExtra( "method", 0 ) ) {
                case 1:
                    Intent commit = intent.getParcelableExtra( "param" );
                    this.parcel.handleCommit( commit );
                    break;
            }
        }
    }
}
