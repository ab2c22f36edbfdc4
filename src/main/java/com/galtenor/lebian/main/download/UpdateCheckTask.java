/*
 * Runnable that reposts itself every updateRetryDelay while the app is in the background. Once the
 * app is in front and connected, it calls downloadAll(true) on unmetered Wi-Fi or when
 * forceMobileDownload or floatWindowShown is set. Otherwise it queues message 4 with arg2 2, which
 * asks about switching to mobile data. With no connection it neither acts nor reposts.
 */
package com.galtenor.lebian.main.download;

import android.os.Message;
import android.util.Log;

import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.UserFlagUtil;

final class UpdateCheckTask implements Runnable {
    @Override
    public void run() {
        BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.updateCheckTask);
        Log.d("lbplatform BwbxUtil", "mUpdateCallBack enter");
        if (!GameUtil.isForeground(BwbxUtil.appContext)) {
            BwbxUtil.progressHandler.postDelayed(BwbxUtil.updateCheckTask, BwbxUtil.updateRetryDelay);
            return;
        }
        if (UserFlagUtil.isConnected(BwbxUtil.appContext)) {
            if (UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext) || BwbxUtil.forceMobileDownload || BwbxUtil.floatWindowShown) {
                BwbxUtil.downloadAll(true);
            } else {
                // Removing queued message 4 first keeps only one prompt request pending.
                BwbxUtil.progressHandler.removeMessages(4);
                Message enableMsg = BwbxUtil.progressHandler.obtainMessage(4);
                enableMsg.arg2 = 2;
                BwbxUtil.progressHandler.sendMessageDelayed(enableMsg, 0);
            }
        }
    }
}
