/*
 * Matches the parcel's download to the current network. An active or nearly complete download is
 * stopped when the previous check saw a network but unmetered Wi-Fi is now absent. Otherwise a
 * background download starts on unmetered Wi-Fi unless auto-download is removed.
 */
package com.galtenor.lebian.main;

class DownloadStateChecker implements Runnable {
    final NextChapterParcel parcel;

    DownloadStateChecker(NextChapterParcel parcel) {
        this.parcel = parcel;
    }

    @Override
    public void run() {
        boolean hasWifi = UserFlagUtil.isUnmeteredWifi(this.parcel.activity);
        boolean autoDownloadRemoved = this.parcel.getREMOVE_AUTO_DOWNLOAD();
        if( (this.parcel.downloading == true) || ( this.parcel.progress >= 99 ) ) {
            if( this.parcel.hasNetwork == true && hasWifi == false ) {
                this.parcel.quitDownloadBg();
                this.parcel.downloading = false;
                this.parcel.unfinishedDialog = true;
            }
        } else {
            if( autoDownloadRemoved == false && hasWifi == true ) {
                this.parcel.startBackgroundTask();
                this.parcel.unfinishedDialog = false;
            } else {
                this.parcel.unfinishedDialog = true;
            }
        }
        // Stored after the branches, so the hasNetwork test above compares against the previous
        // run's value.
        this.parcel.hasNetwork = hasWifi;
    }
}
