/*
 * Downloads the files queued in BwbxUtil.missingFiles one at a time, always taking the head of the
 * list and reporting each result to an optional callback. It first waits for a connection and, on
 * a metered network with downloadLater set, blocks on downloadWaitLock until another thread
 * notifies it. The thread runs at maximum priority while downloading and restores its priority,
 * clears currentRequestName and resets isDownloadRunning when the queue is empty.
 */
package com.galtenor.lebian.main.download;

import android.os.Message;

import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.UserFlagUtil;

import java.io.File;

final class SingleFileDownloadThread extends Thread {
    final BwbxUtil.SingleDownloadCallBack callback;

    SingleFileDownloadThread(String name, BwbxUtil.SingleDownloadCallBack callback) {
        super(name);
        this.callback = callback;
    }

    @Override
    public void run() {
        // Polls every 500 ms until connected, keeping isDownloadRunning false meanwhile.
        while (!UserFlagUtil.isConnected(BwbxUtil.appContext)) {
            BwbxUtil.isDownloadRunning.set(false);
            try {
                sleep(500L);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        boolean wifiAvailable = UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext);
        int retryCount = 3;
        // On a metered network with downloadLater set, it clears that flag, posts message 4 with
        // arg2 3 and waits without timeout for a notify on downloadWaitLock.
        if (!wifiAvailable && BwbxUtil.downloadLater == true) {
            BwbxUtil.downloadLater = false;
            BwbxUtil.progressHandler.removeMessages(4);
            Message message = BwbxUtil.progressHandler.obtainMessage(4);
            message.arg2 = 3;
            BwbxUtil.progressHandler.sendMessageDelayed(message, 0);

            synchronized (BwbxUtil.downloadWaitLock) {
                try {
                    BwbxUtil.downloadWaitLock.wait();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        Thread thread = Thread.currentThread();
        int priority = thread.getPriority();
        thread.setPriority(Thread.MAX_PRIORITY);

        // Failures retry the same head file; the first file gets 3 attempts, and later give-ups
        // reset the budget to retryTimes. The budget is not reset after a success.
        while (BwbxUtil.missingFiles.size() > 0) {
            String downloadName = BwbxUtil.missingFiles.get(0);
            BwbxUtil.currentRequestName = downloadName;
            String savePath = new StringBuffer(GameUtil.getCachePath(BwbxUtil.appContext)).append(downloadName).append(".dload").toString();
            String targetPath = savePath.substring(0, savePath.lastIndexOf('.'));
            File targetFile = new File(targetPath);
            String downloadUrl = new StringBuffer(BwbxUtil.getBaseUrl(0)).append(BwbxUtil.encodeUrl(downloadName)).toString();

            long downloadResult = BwbxUtil.downloadFileHttp(savePath, downloadUrl, null, 0, 0);
            if (downloadResult >= 0L && !BwbxUtil.checkMd5(downloadName, savePath)) {
                downloadResult = BwbxUtil.ERR_MD5_MIS;
            }

            if (downloadResult < 0L) {
                // Failure reports are capped by resCheckCount against maxSizeTasks; later failures
                // are only logged.
                if (BwbxUtil.resCheckCount < BwbxUtil.maxSizeTasks) {
                    BwbxUtil.resCheckCount++;
                    BwbxUtil.handleDownloadFailed(downloadResult, BwbxUtil.responseCode, downloadUrl);
                }

                synchronized (BwbxUtil.downloadLock) {
                    retryCount--;
                    if (retryCount <= 0) {
                        retryCount = BwbxUtil.retryTimes;
                        if (callback != null) {
                            // After the last attempt the callback gets -6 and the file leaves the
                            // queue.
                            callback.onSingleResult(downloadName, -6);
                        }
                        BwbxUtil.missingFiles.remove(downloadName);
                    }
                }
                continue;
            }

            File downloadedFile = new File(savePath);
            // Whether or not the rename succeeds, the file is removed from the queue and the
            // callback gets 100; only a successful rename marks it cached and adds its length to
            // progress.
            downloadedFile.renameTo(targetFile);
            if (!targetFile.exists()) {
                long errorCode = BwbxUtil.ERR_RENAME_FAIL;
                if (BwbxUtil.resCheckCount < BwbxUtil.maxSizeTasks) {
                    BwbxUtil.resCheckCount++;
                    BwbxUtil.handleDownloadFailed(errorCode, BwbxUtil.responseCode, downloadUrl);
                }
            } else {
                BwbxUtil.setCached(downloadName, targetPath, false);

                BwbxUtil.downloadedProgress(targetFile.length());
            }

            synchronized (BwbxUtil.downloadLock) {
                // Wakes one waiter on downloadLock when allowAll is set.
                if (BwbxUtil.allowAll) {
                    BwbxUtil.downloadLock.notify();
                }
            }

            BwbxUtil.missingFiles.remove(downloadName);

            if (callback != null) {
                callback.onSingleResult(downloadName, 100);
            }

            if (BwbxUtil.missingFiles.size() <= 0) {
                break;
            }
        }

        // Restores the priority saved before the loop.
        thread.setPriority(priority);
        BwbxUtil.currentRequestName = null;
        BwbxUtil.isDownloadRunning.set(false);
    }
}
