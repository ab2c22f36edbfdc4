/*
 * Runnable that starts a full download once the network allows it. Otherwise it reposts itself
 * every 5000 ms. On unmetered Wi-Fi it clears canDownload and calls downloadAll(true). On any
 * other connection the outcome depends on forceMobileDownload, canShowDialog and isFinishing.
 */
package com.galtenor.lebian.main.download;

import com.galtenor.lebian.main.UserFlagUtil;

final class DownloadAllTask implements Runnable {
    @Override
    public void run() {
        // Drops any pending post of this task so the reschedule below cannot queue a second copy.
        BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.downloadAllTask);
        if (UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext)) {
            BwbxUtil.canDownload = false;
            BwbxUtil.downloadAll(true);
            return;
        }
        if (UserFlagUtil.isConnected(BwbxUtil.appContext)) {
            if (BwbxUtil.forceMobileDownload) {
                BwbxUtil.downloadAll(false);
                return;
            }
            if (!BwbxUtil.canShowDialog) {
                BwbxUtil.downloadAll(true);
                BwbxUtil.canShowDialog = true;
                return;
            } else if (BwbxUtil.isFinishing) {
                BwbxUtil.downloadAll(true);
            }
        }
        BwbxUtil.progressHandler.postDelayed(BwbxUtil.downloadAllTask, 5000);
    }
}
