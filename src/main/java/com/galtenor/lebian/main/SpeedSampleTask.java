/*
 * Samples download speed every 10 seconds through the BwbxDownloader handler and chooses between
 * mirrors 0 and 1. Each run turns the growth in the per-thread byte records into KB/s and keeps a
 * running average per mirror. It restarts the measurement when the network type changes. After six
 * samples it either switches mirror, by setting slowSpeed for BwbxDownloadTask's retry loop, or
 * stops rescheduling.
 */
package com.galtenor.lebian.main;

import java.util.Map;

final class SpeedSampleTask implements Runnable {
    SpeedSampleTask() {
    }

    @Override
    public void run() {
        // Drops any pending copy so that only one sample stays scheduled.
        BwbxDownloader.handler.removeCallbacks(BwbxDownloader.stallChecker);
        Map<String, String> records = new BwbxDownloader.DownloadRecordStore(BwbxDownloader.context).loadRecords();
        long bytes = 0;
        for (int i = 0; i < records.size(); i++) {
            // The records are read under keys "1" to "n", one for each download thread.
            bytes += Integer.valueOf(records.get(String.valueOf(i + 1))).intValue();
        }
        bytes -= BwbxDownloader.lastProgressBytes;
        BwbxDownloader.lastProgressBytes = bytes + BwbxDownloader.lastProgressBytes;
        // Turns the 10-second byte delta into KB/s: 5,242,880 bytes gives 5120 KB, which gives
        // 512.
        BwbxDownloader.stallBytes += (bytes / 1024) / 10;
        BwbxDownloader.stallCount++;
        BwbxDownloader.threadBytes[BwbxDownloader.urlIndex] = BwbxDownloader.stallBytes / BwbxDownloader.stallCount;
        int networkType = UserFlagUtil.getNetworkType(BwbxDownloader.context);
        // lastReportedPercent holds the network type here; -1 means none has been seen yet.
        if (BwbxDownloader.lastReportedPercent == -1) {
            BwbxDownloader.lastReportedPercent = networkType;
        } else if (BwbxDownloader.lastReportedPercent != networkType && networkType != -1) {
            BwbxDownloader.lastReportedPercent = networkType;
            BwbxDownloader.stallCount = 0;
            BwbxDownloader.stallBytes = 0;
            BwbxDownloader.threadBytes[0] = 0;
            BwbxDownloader.threadBytes[1] = 0;
        }
        if (BwbxDownloader.stallCount >= 6) {
            int nextUrlIndex = BwbxDownloader.urlIndex;
            // Below 500 KB/s the other mirror becomes the candidate. Once both mirrors are
            // measured, mirror 1 is chosen only if it reaches 1.3 times the speed of mirror 0. For
            // example, 400 and 480 give 480 < 520, so mirror 0 is chosen.
            if (BwbxDownloader.threadBytes[BwbxDownloader.urlIndex] < 500) {
                nextUrlIndex = (nextUrlIndex + 1) % 2;
                if (!(BwbxDownloader.threadBytes[0] == 0 || BwbxDownloader.threadBytes[1] == 0)) {
                    BwbxDownloader.stopRequested = true;
                    BwbxDownloader.allowResume = false;
                    if (((double) BwbxDownloader.threadBytes[1]) < ((double) BwbxDownloader.threadBytes[0]) * 1.3d) {
                        nextUrlIndex = 0;
                    } else {
                        nextUrlIndex = 1;
                    }
                }
            } else {
                BwbxDownloader.stopRequested = true;
            }
            // A switch is persisted and signalled through slowSpeed, so the running download fails
            // over without spending a retry attempt.
            if (nextUrlIndex != BwbxDownloader.urlIndex) {
                BwbxDownloader.urlIndex = nextUrlIndex;
                BwbxDownloader.slowSpeed = true;
                PreferencesHelperBridge.putInt(BwbxDownloader.context, "lebian_module_domain", "usePathBk", BwbxDownloader.urlIndex);
                return;
            }
            // After six samples nothing is rescheduled, whether or not the mirror changed.
            return;
        }
        BwbxDownloader.handler.postDelayed(BwbxDownloader.stallChecker, 10000);
    }
}
