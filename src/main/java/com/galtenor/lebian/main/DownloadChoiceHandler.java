/*
 * Turns two kinds of message into background work. Message 1 asks BGService to show a download
 * dialog: arg1 picks the archive kind, and the extras carry the bytes still left to fetch and,
 * when arg2 is 1, the lbresLater flag. It then records a dialog statistic. Message 2 starts a
 * RetryUpdateThread, which waits for the network and then retries the resource update. Other
 * message codes are ignored.
 */
package com.galtenor.lebian.main;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.File;

final class DownloadChoiceHandler extends Handler {
    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case 1: {
                Log.d("LBBwbxDownloader", "show choose");
                String path = null;
                int type = msg.arg1;
                // Kind 2 reads the TW load path; any other value, including 0, reads the zip path.
                if (type == 2) {
                    path = GameUtil.getTwLoadPath(BwbxDownloader.context);
                } else {
                    path = GameUtil.getZipPath(BwbxDownloader.context);
                }
                File file = new File(path);
                long downloadedSize = 0;
                // With no file at that path, nothing counts as downloaded, so the full original
                // size is reported.
                if (file.exists()) {
                    downloadedSize = BwbxUtil.getDownloadedSize(BwbxDownloader.context);
                }
                Intent intent = new Intent("com.galtenor.open.action.fw");
                intent.setPackage(BwbxDownloader.context.getPackageName());
                intent.setComponent(new ComponentName(BwbxDownloader.context, BGService.class.getName()));
                intent.putExtra("dialogtype", 5);
                intent.putExtra("dlsZipType", type);
                long zipSize = GameUtil.getIntance().getOrigSize(true, type);
                // Remaining bytes: for example, an original size of 500 with 120 downloaded sends
                // 380.
                intent.putExtra("size", zipSize-downloadedSize);
                if(msg.arg2 == 1){
                    intent.putExtra("lbresLater", true);
                }
                BwbxDownloader.startBgService(intent);
                BwbxUtil.dialogStatistics(BwbxDownloader.context, BwbxUtil.DIALOG_TYPE_OLD_USER_FIRST);
                break;
            }
            case 2: {
                // The handler does not block here; the new thread polls for the network on its
                // own.
                new RetryUpdateThread(this, "LBBwbxDownloader:updateResourceBase1").start();
                break;
            }
        }
    }
}
