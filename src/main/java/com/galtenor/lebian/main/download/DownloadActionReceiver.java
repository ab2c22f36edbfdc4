/*
 * Handles broadcasts whose action is the app package name plus a fixed suffix, turning each one
 * into changes to BwbxUtil's static flags and calls into its download logic. The actions start a
 * full download, defer it, cancel the user's choice, report clicks, allow full-resource download
 * on mobile data, check for completion after extraction, and toggle download control.
 * BwbxUtil.appContext must be set before any broadcast arrives, because every comparison reads its
 * package name.
 */
package com.galtenor.lebian.main.download;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.bwbx.archive.AssetCache;

import java.io.File;

final class DownloadActionReceiver extends BroadcastReceiver {
    DownloadActionReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        Log.d("lbplatform BwbxUtil", "action=" + action);
        // DOWNLOAD_ALL records explicit user approval and permits mobile data before calling
        // downloadAll.
        if (action.equals(BwbxUtil.appContext.getPackageName() + ".action.DOWNLOAD_ALL")) {
            BwbxUtil.forceMobileDownload = true;
            BwbxUtil.chooseDownloadByUser = false;
            BwbxUtil.userApproveDownload = true;
            BwbxUtil.downloadAll(false);
        } else if (action.equals(BwbxUtil.appContext.getPackageName() + ".action.DOWNLOAD_ALL_LATER")) {
            BwbxUtil.forceMobileDownload = false;
            // rmFirst drops pending message 4 first. downloadAllTask is then rescheduled once, 5
            // seconds out, since removeCallbacks keeps the post from being duplicated.
            if (intent.getBooleanExtra("rmFirst", false)) {
                BwbxUtil.progressHandler.removeMessages(4);
                BwbxUtil.messageRemoved = true;
            }
            BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.downloadAllTask);
            BwbxUtil.progressHandler.postDelayed(BwbxUtil.downloadAllTask, 5000);
            BwbxUtil.downloadAllLater();
        } else if (action.equals(BwbxUtil.appContext.getPackageName() + ".action.CANCEL_DOWNLOAD_ALL")) {
            BwbxUtil.chooseDownloadByUser = true;
        } else if (action.equals(BwbxUtil.appContext.getPackageName() + ".action.USER_CLICK")) {
            BwbxUtil.userClick(intent.getIntExtra("dtype", 0), intent.getIntExtra("ctype", 0));
        } else if (action.equals(BwbxUtil.appContext.getPackageName() + ".action.DOWNLOAD_FULL_RES_IN_MOBILE")) {
            BwbxUtil.forceMobileDownload = true;
            GameUtil.switchToDlFullresBg(context, 1);
        } else if (action.equals(BwbxUtil.appContext.getPackageName() + ".action.EXTRACT_FINISHED")) {
            // Completion is judged by comparing the number of files under the cache path with the
            // number of expected md5 entries.
            int count = GameUtil.getFilesCount(new File(BwbxUtil.cachePath));
            if (AssetCache.needsWorkaround()) {
                AssetCache assetCache = AssetCache.getMainCache();
                if (assetCache == null || !assetCache.hasData()) {
                    
                } else {
                    // With the workaround active, the archive's inflated entries minus one are
                    // added; for example, 90 files plus 11 inflated gives 100, which is enough for
                    // 100 expected md5s.
                    count += assetCache.getInflateCount() - 1;
                }
            }
            // An empty md5 map never marks the download finished here.
            if (BwbxUtil.expectedMd5s.isEmpty() || count < BwbxUtil.expectedMd5s.size()) {
                
            } else {
                BwbxUtil.setDownloadFinished(true);
            }
        } else if (action.equals(BwbxUtil.appContext.getPackageName() + ".action.DOWNLOAD_CONTROL")) {
            // If the control extra is missing, it defaults to true.
            boolean controller = intent.getBooleanExtra("control", true);
            Log.d("lbplatform BwbxUtil", "onReceive: control:" + controller);
            BwbxUtil.downloadAllControl(BwbxUtil.appContext, controller);
        }
    }
}
