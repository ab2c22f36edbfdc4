package com.galtenor.lebian.main.download;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.lebian.main.AbTestManager;
import com.galtenor.lebian.main.EventSender;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.HttpUtil;
import com.galtenor.lebian.main.PreferencesHelperBridge;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BwbxUtil {
    private static short abTestLevel;
    static Context appContext;
    private static String runningDir;
    private static String pathBwbx;
    static String baseDir;
    static String currentDownloadingName;
    private static Object lock = new Object();
    static Map<String, String> expectedMd5s = new TreeMap<String, String>();
    public static List<String> fileSetDl = new ArrayList<String>();
    static List<String> pendingNames = new ArrayList<String>();
    public static boolean DEBUG = false;

    static boolean isQuiet = false;
    static int versionCode = 0;
    static String cachePath = null;

    public static boolean downloadLater = false;
    public static int ACTION_TYPE_PROGRESS = 2;
    public static int ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER = 10;
    public static int ACTION_TYPE_DOWNLOAD_ALL_RES = 11;
    // 下载成功的个数
    volatile static int completedCount = 0;
    volatile static long downloadedBytes = 0;
    static boolean saveProgress = false;
    private static int lastProgress = 0;
    static boolean progress = false;
    public static int ERR_NETWORK = -2;
    public static int ERR_SPACE_NOT_ENOUGH = -3;
    public static int ERR_TIMEOUT = -4;
    public static int ERR_MD5_MIS = -5;
    public static int ERR_RENAME_FAIL = -6;

    static boolean chooseDownloadByUser = false;

    private static long cachedDownloadSize = -1;

    public static int DIALOG_TYPE_OLD_USER = 3;

    public static int DIALOG_TYPE_DOWNLOAD_FAILED_UNKNOWN = 5;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_MD5_MIS = 6;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_ERR_NETWORK = 7;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_TIMOUT = 8;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_SPACE_NOT_ENOUGH = 9;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_RENAME_FAIL = 10;

    //网络状况差异常弹窗
    public static int DIALOG_TYPE_NET_POOR = 14;

    private static String exceptionInfo = null;

    static boolean forceMobileDownload = false;

    static String bigAssetPath = "assets/lbres.rdata.mp4";

    static Handler progressHandler = new DownloadMessageHandler(Looper.getMainLooper());

    public static boolean checkDlFullRes(Context context, boolean isPrefetch, boolean checkTWload, boolean checkDownloadedRatio, int zipType) {
        boolean isWifi = HttpUtil.isUnmeteredWifi(context);
        if (!isWifi) {
            Log.d("lbplatform BwbxUtil", "network not wifi");
        }

        // The presence of the "tryflag" asset marks a small package. Full resources are only
        // considered for small packages.
        boolean isSmall = false;
        try {
            context.getAssets().open("tryflag");
            isSmall = true;
        } catch (IOException e) {
        }

        // zipType 2 selects the twice-load file. Every other value uses the plain zip path.
        int twloadFlag = zipType == 2 ? 1 : 0;
        if (!isSmall) {
            Log.d("lbplatform BwbxUtil", "is not small pkg");
            sendDownloadInfo(context, -2);
            return false;
        }

        String runningVer = GameUtil.getIntance().getRunningVersionCode(false, true);

        String resPatchPath = GameUtil.getResPatchPath(context, Integer.parseInt(runningVer), false);
        // Once patch resources exist for the running version, both partial download files are
        // deleted and no full download is offered.
        if (resPatchPath != null && new File(resPatchPath).exists()) {
            Log.d("lbplatform BwbxUtil", "patch resources exist");

            new File(GameUtil.getTwLoadPath(context)).delete();
            new File(GameUtil.getZipPath(context)).delete();
            return false;
        }

        // An unset or equal "currVer" falls back to the last recorded version. Sizes from both
        // versions are then added, so progress made before an update still counts.
        String lastVer = (String) (GameUtil.getIntance().getResourceCfg(context)).get("currVer");
        if ((lastVer == null) || (lastVer.equals(runningVer))) {
            lastVer = GameUtil.getIntance().getLastVer(context);
        }
        long downloaded = 0;
        if (!lastVer.equals(runningVer)) {
            downloaded = GameUtil.getDownloadedSize(context, lastVer);
        }
        downloaded += GameUtil.getDownloadedSize(context, runningVer);

        String datPath;
        if (twloadFlag != 0) {
            datPath = GameUtil.getTwLoadPath(context);
        } else {
            datPath = GameUtil.getZipPath(context);
        }
        // For a plain zip on a twice-load install, the twice-load part's original size is not
        // counted as progress toward the plain zip.
        if (twloadFlag == 0 && GameUtil.getIntance().isTwload(context)) {
            downloaded -= GameUtil.getIntance().getOrigSize(false, 2);
        }
        boolean downloadFinish = PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo", "success", false);

        boolean isAllDl, isHalfDl;
        isAllDl = isHalfDl = false;
        // When checkTWload is set, the "downloaded is enough" shortcut needs 80% of the original
        // size. Otherwise it needs half. For an original size of 1000 bytes, that means 800 or 500
        // downloaded.
        if (checkTWload) {
            isAllDl = downloaded >= (GameUtil.getIntance().getOrigSize(false, zipType)) * 0.8;
        }

        if (!checkTWload) {
            isHalfDl = downloaded >= (GameUtil.getIntance().getOrigSize(false, zipType)) >> 1;
        }

        // The ratio shortcut only applies when checkDownloadedRatio is false. A recorded "success"
        // flag always ends the check.
        if (downloadFinish || (!checkDownloadedRatio && (isAllDl || isHalfDl))) {
            Log.d("lbplatform BwbxUtil", "downloaded is enough");
            sendDownloadInfo(context, -3);
            return false;
        }

        // Leaving this block with break falls through to the final return false. Only the path
        // that reaches the inner return true allows a full download.
        so:
        {
            long downloadedSize = 0;
            if (new File(datPath).exists()) {
                downloadedSize = getDownloadedSize(context);
                Log.d("lbplatform BwbxUtil", "downloadedSize:" + downloadedSize);
            }

            String downloadPath = GameUtil.getZipPath(context, false);
            if (twloadFlag != 0) {
                downloadPath = GameUtil.getTwLoadPath(context, false);
            }

            boolean isMutltiZip = new File(downloadPath).exists();
            // For the twice-load type, an existing multi-zip means nothing more is fetched.
            if (twloadFlag != 0 && isMutltiZip) {
                Log.d("lbplatform BwbxUtil", "twice_load zip exist");
                break so;
            }

            if (!HttpUtil.isConnected(context)) {
                Log.d("lbplatform BwbxUtil", "network error");
                sendDownloadInfo(context, -1);
                downloadFinish = PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo", "success", false);

                // On a prefetch with no network, message 11 is queued after 500 ms. Removing any
                // pending one first keeps only a single retry in the queue.
                if ((isPrefetch && !downloadFinish)) {
                    progressHandler.removeMessages(11);
                    Message msg = progressHandler.obtainMessage(11);
                    appContext = context;
                    progressHandler.sendMessageDelayed(msg, 500);
                }
                return false;
            }

            long rdiv = GameUtil.getIntance().getOrigSize(false, zipType);
            // The space needed is the sum of the two original sizes minus what is already on disk.
            // For sizes 300 and 700 with 250 downloaded, 750 bytes must be free.
            long requireSize = GameUtil.getIntance().getOrigSize(true, zipType) + rdiv;

            requireSize -= downloadedSize;

            String rootPath = GameUtil.getResRoot(context);
            Log.d("lbplatform BwbxUtil", "checkDlFullRes zip:" + isMutltiZip + " zipType = " + zipType);
            // The free-space check is skipped when the multi-zip already exists.
            if ((GameUtil.getFreeSpace(new File(rootPath)) < requireSize) && !isMutltiZip) {
                Log.d("lbplatform BwbxUtil", "space not enough");
                sendDownloadInfo(context, -4);
                if (isPrefetch) {
                    progressHandler.removeMessages(10);
                    Message msg = progressHandler.obtainMessage(10);
                    // The shortfall travels to the handler as a boxed Long in msg.obj.
                    msg.obj = requireSize;
                    appContext = context;
                    progressHandler.sendMessageDelayed(msg, 0);
                }
                return false;
            }
            return true;
        }
        return false;
    }

    public static String computeFileMd5(String filepath) {
        // This returns null for an empty path, a missing file or any read failure. Callers
        // comparing against an expected hash then see a mismatch.
        if (filepath == null || filepath.length() == 0) {
            return null;
        }
        File file = new File(filepath);
        if (!file.exists()) {
            return null;
        }
        byte[] digest;
        byte[] buffer = new byte[1024];
        int len;
        try {
            MessageDigest message = MessageDigest.getInstance("MD5");
            BufferedInputStream in = new BufferedInputStream(new FileInputStream(file));
            while ((len = in.read(buffer, 0, 1024)) != -1) {
                message.update(buffer, 0, len);
            }
            in.close();
            digest = message.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < digest.length; i++) {
                // Adding 0x100 and dropping the first digit zero-pads each byte to two hex
                // characters. For example, 0x0a gives "10a", which becomes "0a". The result is
                // always 32 lowercase characters.
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    private static void notifyDownloadError(final long error){
        Intent downloadErrorIntent = new Intent(appContext.getPackageName() + ".action.QUERY_RETRY");
        downloadErrorIntent.putExtra("errcode", error);
        // Only error -1 carries exceptionInfo in the broadcast. Each known error code maps to its
        // own statistics dialog type, and anything else is reported as unknown.
        if(error == -1L){
            downloadErrorIntent.putExtra("exceptionInfo", exceptionInfo);
        }
        appContext.sendBroadcast(downloadErrorIntent);
        if(error == ERR_NETWORK){
            dialogStatistics(appContext, DIALOG_TYPE_DOWNLOAD_FAILED_ERR_NETWORK);
        }else if(error == ERR_TIMEOUT){
            dialogStatistics(appContext, DIALOG_TYPE_DOWNLOAD_FAILED_TIMOUT);
        }else if(error == ERR_SPACE_NOT_ENOUGH){
            dialogStatistics(appContext, DIALOG_TYPE_DOWNLOAD_FAILED_SPACE_NOT_ENOUGH);
        }else if(error == ERR_MD5_MIS){
            dialogStatistics(appContext, DIALOG_TYPE_DOWNLOAD_FAILED_MD5_MIS);
        }else if(error == ERR_RENAME_FAIL){
            dialogStatistics(appContext, DIALOG_TYPE_DOWNLOAD_FAILED_RENAME_FAIL);
        }else{
            dialogStatistics(appContext, DIALOG_TYPE_DOWNLOAD_FAILED_UNKNOWN);
        }
    }

    static boolean checkMd5(String relpath, String file) {
        // A path with no expected hash counts as valid.
        boolean result = true;
        String md5 = expectedMd5s.get(relpath);
        if (md5 != null) {
            String md = computeFileMd5(file);
            result = md5.equals(md);
            if (!result) {
                Log.d("lbplatform BwbxUtil", "md5=" + md5 + ", real=" + md);
            }
        }
        return result;
    }
    static void verifyBigAssetMd5() {
        // Once the preference is set, the big asset is never hashed again. It is only set after a
        // successful check, so a failure is re-checked on the next call.
        if(!PreferencesHelperBridge.getBoolean(appContext, "lebian_module_dloadinfo", "big_asset_md5_check", false)) {
            String mp4AssetPath = new StringBuffer(cachePath).append("/assets/lbres/lbres.rdata.mp4").toString();
            // The expected-hash key gets a "twice_load+" prefix on twice-load installs.
            boolean verify = GameUtil.getIntance().verifyMp4Md5(mp4AssetPath, GameUtil.getIntance().isTwload(appContext) ? "twice_load+lbres/" + bigAssetPath : "lbres/" + bigAssetPath);
            if(!verify){
                //md5验证失败转向完整包的下载，且不记录已验证过md5
                Log.d("lbplatform BwbxUtil", "md5 wrong turn to download full res ");
                // A failed check queues message 13 after 70 ms, replacing any pending one.
                progressHandler.removeMessages(13);
                Message msg = progressHandler.obtainMessage(13);
                progressHandler.sendMessageDelayed(msg, 70);
            }else{
                PreferencesHelperBridge.putBoolean(appContext, "lebian_module_dloadinfo", "big_asset_md5_check", true);
            }
        }
    }

    private static boolean isExcludedAsset(String path){
        return extractFromZip(path, true);
    }

    public static void dialogRejected(final int type){
        Log.d("lbplatform BwbxUtil", "dialogRejected: type:" + type);
        // Rejecting the no-Wi-Fi dialog defers the download. Rejecting the progress dialog hides
        // progress.
        if(type == ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER){
            downloadLater = true;
        }else if(type == ACTION_TYPE_PROGRESS){
            progress = false;
        }
    }

    public static void dialogStatistics(final Context context, final int type){
        Bundle bundle = new Bundle();
        bundle.putInt("lbevent", 2);
        bundle.putInt("dialog_type", type);
        EventSender.sendEvent(context, bundle);

        Intent intent = new Intent();
        intent.putExtra("action", 18);
        intent.putExtra("vercode", String.valueOf(versionCode));
        intent.putExtra("pkg", context.getPackageName());
        intent.putExtra("type", type);
        GameUtil.getIntance().notifyAction(intent);
        if(DEBUG) {
            Log.d("lbplatform BwbxUtil", "dialogStatistics");
        }
    }

    public static void doRecord(String path, boolean forAssetManager) {
        if(DEBUG) {
            Log.d("lbplatform BwbxUtil", "doRecord enter");
        }
        if (path == null || path.length() <= 0) {
            return;
        }
        // This normalizes the path to its recorded form. Absolute paths and paths already under
        // "assets/" stay as they are. A bare image name such as "a.png" becomes
        // "assets/res/a.png". Other names, such as "x.txt", become "assets/x.txt".
        do {
            if (path.charAt(0) == '/') {
                break;
            } else if (path.startsWith("assets/")) {
                break;
            }
            if (!path.startsWith("res/")
                    && (path.endsWith(".epg") || path.endsWith(".jpg") || path.endsWith(".png") || path.endsWith(".pg2"))) {
                path = "res/" + path;
            }
            path = "assets/" + path;
        } while (false);
        // pendingNames keeps fileSet.txt free of duplicates within a run. A name is added only
        // after its line was written, so a failed write is tried again on the next call.
        if (!pendingNames.contains(path)) {
            if(DEBUG) {
                Log.d("lbplatform BwbxUtil", "doRecord 1s");
            }
            try {
                BufferedWriter bw = new BufferedWriter(new FileWriter(GameUtil.getExternalDataPath(appContext) + "/fileSet.txt", true));
                bw.write(path);
                bw.newLine();
                bw.flush();
                bw.close();
                pendingNames.add(path);
            } catch (Exception e) {
                Log.d("lbplatform BwbxUtil", "doRecord exception");
            }

            // The asset-manager list gets the same line, but it is not deduplicated on its own.
            if(forAssetManager){
                try{
                    BufferedWriter bw = new BufferedWriter(new FileWriter(GameUtil.getExternalDataPath(appContext) + "/lbAssetManagerFileSet.txt", true));
                    bw.write(path);
                    bw.newLine();
                    bw.flush();
                    bw.close();
                }catch(Exception e){
                    Log.d("lbplatform BwbxUtil", "doRecord exception");
                }
            }

            // The size is added on every first sighting, even if writing the line failed.
            addFileSize(path);
        } else {
            if(DEBUG) {
                Log.d("lbplatform BwbxUtil", "doRecord recordList contains:" + path);
            }
        }
    }

    public static void downloadAll(boolean norep) {
        Log.d("lbplatform BwbxUtil", "downloadAll prefetching:" + isQuiet);
        // Only the first call starts the thread. isQuiet is not cleared here, so later calls
        // return until something else resets it.
        if(isQuiet){
            return;
        }
        isQuiet = true;
        DownloadAllThread thread = new DownloadAllThread("BwbxUtil:downloadAll2", norep);
        thread.start();
    }

    public static void downloadAllControl(final Context context, boolean manualDownload) {
        Log.d("lbplatform BwbxUtil", "downloadAllControl chooseDownloadByUser:" + manualDownload + " context:" + context);
        boolean isSmall = false;
        try {
            context.getAssets().open("tryflag");
            isSmall = true;
        } catch (IOException e) {
        }
        // Both the USE_BWBX global setting and a small package are required. A manual choice only
        // records the flag and leaves starting the download to the user.
        if (GlobalSettingsHelper.getGlobalBoolean(context, "USE_BWBX", false)&& isSmall) {
            chooseDownloadByUser = manualDownload;
            if(!manualDownload) {
                downloadAll(false);
            }
        }
    }

    public static void downloadFinish(Context context) {
        PreferencesHelperBridge.putBoolean(context, "lebian_module_dloadinfo", "success", true);
        String updateVer = PreferencesHelperBridge.getString(context, "lebian_module_bwbxinfo", "game_update_versioncode", null);
        String curVer = GameUtil.getIntance().getRunningVersionCode(false, true);
        Log.d("lbplatform BwbxUtil", "downloadFinish: gameUpdateVer:" + updateVer + " currentVer:" + curVer);

        // Pending update info is dropped only when it was recorded for a different version than
        // the one running.
        if(updateVer != null && !updateVer.equals(curVer)){
            PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "game_update_path");
            PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "game_update_versioncode");
        }
    }

    public static void downloadFullRes(final Context context) {
        downloadFullRes(context, 0);
    }

    public static void downloadFullRes(final Context context, int triggerReason){
        downloadFullRes(context, triggerReason, false);
    }
    public static void downloadFullRes(final Context context, int triggerReason, boolean threeG) {

        if(appContext == null){
            appContext = context;
        }
        int twloadFlag;
        // The twice-load file is chosen while the install is twice-load and no twice-load download
        // has finished for the running version. After that, the plain zip (type 1) is used.
        twloadFlag = ( !PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo",
                "twloadFinished-" + GameUtil.getIntance().getRunningVersionCode(false, true), false)&& GameUtil.getIntance().isTwload(context))
                ? 1 : 0;
        int zipType = twloadFlag != 0 ? 2 : 1;
        Log.d("lbplatform BwbxUtil", "downloadFullRes: ziptype:" + zipType);
        // A trigger reason of 0 makes checkDlFullRes ignore the downloaded-ratio shortcut.
        if (!checkDlFullRes(context,false, threeG, triggerReason == 0, zipType)) {
            return;
        }
        // 检查目录是不是存在
        String path = GameUtil.getZipPath(context);
        if (twloadFlag != 0) {
            path = GameUtil.getTwLoadPath(context);
        }

        // The file path without its extension existing while the file itself is absent means the
        // download is treated as already unpacked, so nothing is offered.
        if (new File(path.substring(0, path.lastIndexOf("."))).exists() && !new File(path).exists()) {
            return;
        }

        sendDownloadInfo(context, 1);

        boolean hintClick = GlobalSettingsHelper.getGlobalBoolean(appContext, "CHOOSE_BY_USER_BWBX_LATER", false);

        boolean hint = PreferencesHelperBridge.getBoolean(appContext, "lebian_module_gameinfo", "hint", false);

        // This branch runs at most once, because the "hint" flag is stored before any early
        // return. It does nothing while a prompt or chapter activity is on top.
        if (hintClick && !hint) {
            PreferencesHelperBridge.putBoolean(appContext, "lebian_module_gameinfo", "hint", true);
            String top = GameUtil.getTopActivity(appContext);
            Log.d("lbplatform BwbxUtil", "top:" + top);
            if (top != null && (top.contains("PromptActivity")|| top.contains("NextChapter"))) {
                return;
            }

            // On unmetered Wi-Fi, or when mobile download is forced, the download starts directly
            // without asking.
            if (HttpUtil.isUnmeteredWifi(context) || forceMobileDownload) {
                GameUtil.switchToDownloadFullRes(context,1, false);
                return;
            } else if (GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_DIALOG_WITHOUT_WIFI_WHEN_LBRES_LATER", false)) {
                progressHandler.removeMessages(4);
                Message msg = progressHandler.obtainMessage(4);
                msg.arg2 = 3;
                progressHandler.sendMessageDelayed(msg, 0);
                return;
            }
            // Without Wi-Fi and without the dialog setting, the request falls through to the user
            // query with trigger reason 2.
            triggerReason = 2;
        }


        long downloadedSize = 0;
        if (new File(path).exists()) {
            downloadedSize = getDownloadedSize(appContext);
        }
        Intent intent = new Intent(context.getPackageName() + ".action.QUERY_USER");
        intent.putExtra("type", ACTION_TYPE_DOWNLOAD_ALL_RES);
        // The size offered to the user is the original size minus bytes already on disk.
        intent.putExtra("size", getCachedOrigSize(context, true, zipType)
                - downloadedSize);
        intent.putExtra("triggerReason", triggerReason);
        intent.putExtra("zipType",zipType);

        // A single button is requested only for A/B behavior 6 at level 2 or higher.
        intent.putExtra("needOneButton", (AbTestManager.getInstance(appContext).getBehavior(2) ==
                6) && (abTestLevel >= 2));

        context.sendBroadcast(intent);
        // Trigger reason 1 is counted as a poor-network dialog. Every other reason is counted as
        // an old-user dialog.
        if (triggerReason == 1) {
            dialogStatistics(appContext, DIALOG_TYPE_NET_POOR);
        } else {
            dialogStatistics(appContext, DIALOG_TYPE_OLD_USER);
        }

    }


    public static void downloadedProgress(long size) {

        completedCount++;
        downloadedBytes += size;
        int curProgress = 0;
        // With saveProgress set, the running byte total is stored under versionCode, so an
        // interrupted download keeps its count.
        if (saveProgress) {
            GameUtil.setDownloadedSize(appContext, Integer.toString(versionCode),
                    downloadedBytes);
        }
        // For the big asset, progress is measured in bytes against the original size. Otherwise it
        // counts completed files against fileSetDl.
        if (isBigAsset(appContext)) {
            long origSize = getOrigSizeForType1(appContext, false);
            double dd = downloadedBytes;
            double dd2 = dd / origSize * 100.0;
            curProgress = (int) dd2;
        } else {
            float cc2 = (float) completedCount / fileSetDl.size() * 100.0f;
            curProgress = (int) cc2;
        }

        if (curProgress != lastProgress) {
            int tempProgress = 0;

            // Only the highest 20-step milestone crossed since the last update is reported. A jump
            // from 15 to 65 sends 60 alone, and 20 and 40 are never sent.
            if (lastProgress < 100 && curProgress >= 100) {
                tempProgress = 100;
            } else if (lastProgress < 80 && curProgress >= 80) {
                tempProgress = 80;
            } else if (lastProgress < 60 && curProgress >= 60) {
                tempProgress = 60;
            } else if (lastProgress < 40 && curProgress >= 40) {
                tempProgress = 40;
            } else if (lastProgress < 20 && curProgress >= 20) {
                tempProgress = 20;
            }

            if (tempProgress > 0) {
                Intent intent = new Intent();
                intent.putExtra("action", 12);
                intent.putExtra("vercode", String.valueOf(BwbxUtil.versionCode));
                intent.putExtra("progress", tempProgress);
                GameUtil.getIntance().notifyAction(intent);
                Bundle bundle = new Bundle();
                bundle.putInt("lbevent", 5);
                bundle.putInt("progress", tempProgress);
                EventSender.sendEvent(appContext, bundle);
            }

            lastProgress = curProgress;
            // An exact 1% is not sent. A computed 0 is sent as 1, so listeners never see 0 from
            // here.
            if (curProgress != 1) {
                sendDownloadProportionInfo(appContext, curProgress < 1? 1: curProgress);
            }
        }

    }


}
