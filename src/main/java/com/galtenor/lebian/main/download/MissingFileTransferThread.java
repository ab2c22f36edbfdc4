/*
 * Sends one report to the server's fileforward.php endpoint that names a missing file and the file
 * being downloaded, along with channel, user id, version code, APK MD5, client channel and package
 * name. It logs the returned "code". Any exception, including one from computing the MD5 or from
 * the request, is caught and logged, so the thread simply ends.
 */
package com.galtenor.lebian.main.download;

import android.util.Log;

import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.UserFlagUtil;
import com.galtenor.lebian.main.VersionManager;

import java.util.Map;

final class MissingFileTransferThread extends Thread {
    final String missingFileName;
    final String downloadingFileName;

    MissingFileTransferThread(String name, String missingFile, String downloadingFile) {
        super(name);
        this.missingFileName = missingFile;
        this.downloadingFileName = downloadingFile;
    }

    @Override
    public void run() {
        try {
            GameUtil utils = GameUtil.getIntance();
            String forwardUrl = (new StringBuilder(utils.getBaseUrl("s")))
                    .append("fileforward.php").toString();
            StringBuilder builder = new StringBuilder(forwardUrl);
            builder.append("?chid=" + utils.getApkMainCh());
            builder.append("&uid=" + VersionManager.getInstance().getUid());
            builder.append("&vercode=" + BwbxUtil.versionCode);
            // The MD5 of the installed APK is computed on this thread before the request is sent.
            builder.append("&md5=" + BwbxUtil.computeFileMd5(BwbxUtil.appContext.getPackageResourcePath()));
            builder.append("&cpmeta=" + utils.getClientChId());
            builder.append("&pkg=" + BwbxUtil.appContext.getPackageName());
            builder.append("&tf=" + missingFileName);
            builder.append("&lf=" + downloadingFileName);

            Log.d("lbplatform BwbxUtil", "transferMissing getURL:" + builder.toString());
            Map map = UserFlagUtil.requestGetAsMap(builder.toString(), BwbxUtil.appContext);
            // If requestGetAsMap returns null, the resulting NullPointerException is caught below.
            Log.d("lbplatform BwbxUtil", "transferMissing status:" + map.get("code"));
        } catch (Exception e) {
            Log.d("lbplatform BwbxUtil", "transferMissing Exception:");
            e.printStackTrace();
        }
    }
}
