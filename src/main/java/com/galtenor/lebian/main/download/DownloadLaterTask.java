/*
 * Runnable that runs only when downloadLater is set and a network is connected. It clears the flag
 * and queues message 4 with arg2 3, which DownloadMessageHandler turns into the second mobile-data
 * prompt.
 */
package com.galtenor.lebian.main.download;

import android.os.Message;
import android.util.Log;

import com.galtenor.lebian.main.UserFlagUtil;

final class DownloadLaterTask implements Runnable {
    @Override
    public void run() {
        BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.downloadLaterTask);
        Log.d("lbplatform BwbxUtil", "mDownloadLaterCallBack enter downloadLater:" + BwbxUtil.downloadLater);
        if (BwbxUtil.downloadLater && UserFlagUtil.isConnected(BwbxUtil.appContext)) {
            BwbxUtil.downloadLater = false;
            // Removing queued message 4 first keeps a single prompt request pending.
            BwbxUtil.progressHandler.removeMessages(4);
            Message enableMsg = BwbxUtil.progressHandler.obtainMessage(4);
            enableMsg.arg2 = 3;
            BwbxUtil.progressHandler.sendMessageDelayed(enableMsg, 0);
        }
    }
}
