/*
 * Background watchdog that repeats every 10 seconds until the parcel's stopCheck flag is set. Each
 * pass checks for a stalled download and may ask BGService to check the game version. It reads
 * elapsedTime, downloadStarted, downloadedBytes, progress and downloadOk from the parcel, which
 * other threads may change between passes. The first service intent carries the full task detail;
 * later ones carry only the install flag and a check marker.
 */
package com.galtenor.lebian.main;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

class DownloadWatchThread extends Thread {
    final NextChapterParcel parcel;
    final GameDownloadTask detail;

    DownloadWatchThread(NextChapterParcel parcel, String name, GameDownloadTask gameDownloadTask) {
        super( name );
        this.parcel = parcel;
        this.detail = gameDownloadTask;
    }

    public void run() {
        // Tracks whether the first service intent, with the full detail, has been sent yet.
        boolean detailSent = false;
        GameUtil.getIntance();
        // Start of the stall timer; it is reset whenever isContextUsable reports false.
        this.parcel.elapsedTime = System.currentTimeMillis();
        while( this.parcel.stopCheck == false ) {
            long now = System.currentTimeMillis();
            long diffTime = Math.abs( now - this.parcel.elapsedTime );
            Log.d( "NextChapterParcel", "downloaded:" + this.parcel.downloadedBytes + "--difftime:" + diffTime + " downloadStart:" + this.parcel.downloadStarted );
            // While the context is unusable the stall timer keeps restarting, so the 120-second
            // limit counts only time during which the activity is usable.
            if( this.parcel.isContextUsable( this.parcel.activity ) == false ) {
                this.parcel.elapsedTime = now;
            } else if( this.parcel.downloadStarted == false && this.parcel.downloadedBytes == 0 && this.parcel.progress == 0 && this.parcel.downloadOk == true && diffTime > 120000 ) {
                boolean revert = false;
                Log.d( "NextChapterParcel", "restartgame patch:" + this.detail.patch );
                if( this.detail.patch == -1 )
                    revert = true;
                this.parcel.restartGame( revert );
            }
            // The service is contacted on unmetered Wi-Fi, or on any other network when the bit
            // with value 4 is set in the task flag. For example, flag 5 (binary 101) passes
            // without Wi-Fi and flag 2 does not.
            if( UserFlagUtil.isUnmeteredWifi( this.parcel.activity ) == true || ( UserFlagUtil.isUnmeteredWifi( this.parcel.activity ) == false && ( this.detail.flag & 4 ) != 0 ) ) {
                Log.d( "NextChapterParcel", "downloadComponent startService" );
                Intent intent = new Intent(
                        "com.galtenor.open.action.gameverchk" );
                intent.setPackage( this.parcel.getPackageName() );
                intent.setComponent( new ComponentName(
                        this.parcel.getPackageName(),
                        BGService.class.getName() ) );
                if( detailSent == false ) {
                    intent.putExtra( "detail", this.detail );
                    intent.putExtra( "autodl", false );
                    intent.putExtra( "stopOtherDl", NextChapterParcel.stopOtherDl );
                    intent.putExtra( "ISINSTALL", this.detail.isInstall );
                    detailSent = true;
                } else {
                    intent.putExtra( "ISINSTALL", this.detail.isInstall );
                    intent.putExtra( "check", detailSent );
                }
                this.parcel.startBgService( intent );
            }
            try {
                Thread.sleep( 10000 );
            } catch( Exception e ) {
                break;
            }
        }
    }
}
