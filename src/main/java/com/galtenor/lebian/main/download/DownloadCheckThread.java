/*
 * Runs the download check off the main thread. With no expected md5s it reports the download
 * finished at once; otherwise it records the check time and asks checkDlFullRes about the required
 * zip type.
 */
package com.galtenor.lebian.main.download;

import com.galtenor.lebian.main.GameUtil;

import java.io.File;

final class DownloadCheckThread extends Thread {
    DownloadCheckThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        if (BwbxUtil.expectedMd5s.isEmpty()) {
            BwbxUtil.downloadFinish(BwbxUtil.appContext);
            return;
        }
        BwbxUtil.downloadCheckTime = System.currentTimeMillis();
        int zipType = GameUtil.getIntance().requireResZip(BwbxUtil.appContext);
        if (!(zipType != -1 && BwbxUtil.checkDlFullRes(BwbxUtil.appContext, false, false, false, zipType))) {
            // A full download starts only when that check fails and neither the zip path nor the
            // tw load path exists.
            if (new File(GameUtil.getZipPath(BwbxUtil.appContext)).exists() || (new File(GameUtil.getTwLoadPath(BwbxUtil.appContext)).exists())) {
            } else {
                BwbxUtil.downloadAll(true);
            }
        }
    }
}
