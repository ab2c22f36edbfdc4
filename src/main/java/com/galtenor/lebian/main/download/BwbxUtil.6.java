package com.galtenor.lebian.main.download;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.util.Xml;
import com.galtenor.lebian.main.BGService;
import com.galtenor.lebian.main.DeepLearnManager;
import com.galtenor.lebian.main.VersionManager;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.EventSender;
import com.galtenor.lebian.main.storage.HuListEntry;
import com.galtenor.lebian.main.HttpUtil;
import com.galtenor.lebian.main.PreferencesHelperBridge;
import com.galtenor.lebian.main.ExecutorHolder;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;
import org.xmlpull.v1.XmlPullParser;

public class BwbxUtil {
    private static ZipFile assetZip;
    private static String fullInfo;
    static Context appContext;
    private static String extraPath;
    static String currentDownloadingName;
    static String baseDir;
    public static BufferedWriter newContentBufw;
    public static FileWriter newContentFw;
    private static Object retryLock = new Object();
    static Object downloadLock = new Object();
    public static List<String> fileSetDl = new ArrayList();
    static int versionCode = 0;
    static String cachePath = null;
    private static String baseUrl = null;
    private static String baseUrlBackup = null;
    private static String baseUrlBackupSecond = null;
    public static boolean downloadLater = false;
    public static int ACTION_TYPE_QUERY = 1;
    public static int ACTION_TYPE_PRELOAD_DIALOG = 12;
    private static int retryDelayMs = 60000;
    static volatile long downloadedBytes = 0;
    private static long lastCheckTime = 0;
    
    private static Object queryLock = new Object();
    private static int queryResult = 0;
    static int responseCode = 0;
    static int resCheckCount = 0;
    public static int DIALOG_TYPE_OLD_USER = 3;
    public static int DIALOG_TYPE_OLD_USER_FIRST = 4;
    static boolean forceMobileDownload = false;
    public static boolean userApproveDownload = false;
    
    static Object downloadWaitLock = new Object();
    static CopyOnWriteArrayList<String> missingFiles = new CopyOnWriteArrayList();
    private static long expectedLength = 0;
    private static long contentLength = 0;
    static AtomicBoolean isDownloadRunning = new AtomicBoolean(false);
    private static boolean missingPromptEnabled = false;
    private static boolean resExtracting = false;
    static Handler progressHandler = new DownloadMessageHandler(Looper.getMainLooper());

    static void updateResourceDomains() {
        long lastUpdateTime = PreferencesHelperBridge.getLong(appContext, "lebian_module_base", "last_resdomain_bwbx", 0);
        long currentTime = System.currentTimeMillis();

        // Skip if the domains were requested less than 5 seconds ago
        if (currentTime - lastUpdateTime < 5000L) {
            return;
        }

        // The timestamp is written before the request so calls within 5 s are throttled even if
        // this attempt fails.
        PreferencesHelperBridge.putLong(appContext, "lebian_module_base", "last_resdomain_bwbx", currentTime);
        int maxRetries = 3;
        int retryCount = 0;
        String newDomain = null;
        String newDomainBackup = null;
        String newDomainSecond = null;

        // Up to 3 attempts, stopping early once a non-empty primary domain is parsed; a backup
        // domain alone does not count.
        while (retryCount++ < maxRetries && (newDomain == null || newDomain.length() <= 0)) {
            try {
                GameUtil instance = GameUtil.getIntance();
                String baseUrlFirst = instance.getBaseUrl("f") + "getresdomain.php";
                StringBuilder urlBuilder = new StringBuilder(baseUrlFirst);
                urlBuilder.append("?chid=" + instance.getApkMainCh());
                urlBuilder.append("&vercode=" + versionCode);
                urlBuilder.append("&cpmeta=" + instance.getClientChId());
                urlBuilder.append("&pkg=" + appContext.getPackageName());
                String requestUrl = urlBuilder.toString();
                Log.d("lbplatform BwbxUtil", "getResourceBase URL:" + requestUrl + ", retry=" + retryCount);
                HashMap<String, Object> resultMap = HttpUtil.requestGetAsMap(requestUrl, appContext);
                int statusCode = (Integer) resultMap.get("code");

                if (statusCode != 200) {
                    Log.d("lbplatform BwbxUtil", "retCode=" + statusCode);
                } else {
                    String responseStr = (String) resultMap.get("response");
                    if (responseStr == null || responseStr.length() == 0) {
                        // An empty 200 response ends the update with no delayed retry scheduled.
                        return;
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(responseStr));
                    int eventType = parser.getEventType();
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        // Only the "uinfo" tag is read; if it appears more than once, the last one
                        // wins.
                        if (eventType != XmlPullParser.START_DOCUMENT && eventType == XmlPullParser.START_TAG
                                && parser.getName().equalsIgnoreCase("uinfo")) {
                            newDomain = parser.getAttributeValue(null, "domain");
                            newDomainBackup = parser.getAttributeValue(null, "domainbak");
                            newDomainSecond = parser.getAttributeValue(null, "domainaddbak");
                        }
                        eventType = parser.next();
                    }
                }
                Log.d("lbplatform BwbxUtil", "domain=" + newDomain + " domainBk=" + newDomainBackup + " domainBkSec = " + newDomainSecond);
                if (newDomain != null && newDomain.length() > 0) {
                    String cachePath = readCachedPath();
                    // Base URLs are only rebuilt when a cached path exists; the backup URLs may
                    // contain "null" text if their attributes are absent.
                    if (cachePath != null && cachePath.length() > 0) {
                        baseUrl = newDomain + cachePath;
                        baseUrlBackup = newDomainBackup + cachePath;
                        baseUrlBackupSecond = newDomainSecond + cachePath;
                        // Stored per versionCode so a different app version never reads these
                        // URLs.
                        PreferencesHelperBridge.putString(appContext, "lebian_module_domain", "baseUrl_" + versionCode, baseUrl);
                        PreferencesHelperBridge.putString(appContext, "lebian_module_domain", "baseUrlBk_" + versionCode, baseUrlBackup);
                        PreferencesHelperBridge.putString(appContext, "lebian_module_domain", "baseUrlBkSec_" + versionCode, baseUrlBackupSecond);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After all attempts fail, message 12 is posted with retryDelayMs (60 s by default) delay;
        // removeMessages keeps only one pending.
        if (newDomain == null || newDomain.length() <= 0) {
            progressHandler.removeMessages(12);
            Message msg = progressHandler.obtainMessage(12);
            progressHandler.sendMessageDelayed(msg, retryDelayMs);
        }
    }

    public static void preloadDialog(Context context) {
        Log.d("lbplatform BwbxUtil", "preloadDialog: top:" + GameUtil.getTopActivity(context));
        Intent queryIntent = new Intent(appContext.getPackageName() + ".action.QUERY_USER");
        queryIntent.putExtra("type", ACTION_TYPE_PRELOAD_DIALOG);
        context.sendBroadcast(queryIntent);
    }

    public static void reorderOrigin() {
        GameUtil instance = GameUtil.getIntance();
        String baseUrlS = instance.getBaseUrl("s") + "newreslist.php";
        String apkPath = appContext.getPackageResourcePath();
        StringBuilder urlBuilder = new StringBuilder(baseUrlS);
        urlBuilder.append("?chid=" + instance.getApkMainCh());
        urlBuilder.append("&md5=" + computeFileMd5(apkPath));
        urlBuilder.append("&cpmeta=" + instance.getClientChId());
        urlBuilder.append("&vercode=" + versionCode);
        urlBuilder.append("&uid=" + VersionManager.getInstance().getUid());
        urlBuilder.append("&pkg=" + appContext.getPackageName());
        try {
            String requestUrl = urlBuilder.toString();
            Log.d("lbplatform BwbxUtil", "reorderOrigin getURL:" + requestUrl);
            HashMap<String, Object> resultMap = HttpUtil.requestGetAsMap(requestUrl, appContext);
            int statusCode = (Integer) resultMap.get("code");
            Log.d("lbplatform BwbxUtil", "getStatusCode=" + statusCode);
            if (statusCode != 200) {
                Log.d("lbplatform BwbxUtil", "reorderOrigin error getStatusCode:" + statusCode);
                return;
            }
            String responseStr = (String) resultMap.get("response");
            Log.d("lbplatform BwbxUtil", "reorderOrigin result:" + responseStr);
            if (responseStr == null) {
                responseStr = "";
            }
            if (responseStr == null || responseStr.length() == 0) {
                return;
            }
            ByteArrayInputStream newlistStream = null;
            if (responseStr != null && !responseStr.trim().equals("")) {
                newlistStream = new ByteArrayInputStream(responseStr.getBytes());
            }
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(newlistStream, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType != XmlPullParser.START_DOCUMENT && eventType == XmlPullParser.START_TAG
                        && parser.getName().equalsIgnoreCase("flist")) {
                    String tfpath = parser.getAttributeValue(null, "tfpath");
                    String lfpath = parser.getAttributeValue(null, "lfpath");
                    // Move tfpath so that it is downloaded right before lfpath
                    if (tfpath != null && lfpath != null && !tfpath.equals(lfpath)
                            && fileSetDl.contains(tfpath) && fileSetDl.contains(lfpath)) {
                        // Removed first so indexOf(lfpath) gives lfpath's position after the
                        // shift, and tfpath lands right before it.
                        fileSetDl.remove(tfpath);
                        fileSetDl.add(fileSetDl.indexOf(lfpath), tfpath);
                    }
                }
                eventType = parser.next();
            }
            // newlistStream is only null for blank text, which the earlier length check already
            // returns on unless the response is whitespace only.
            newlistStream.close();
        } catch (Exception e) {
            Log.d("lbplatform BwbxUtil", "reorderOrigin e=" + e);
            e.printStackTrace();
        }
    }

    public static void sendDownloadInfo(Context context, int requestCode) {
        Intent sendIntent = new Intent("com.galtenor.open.action.downloadResInfo");
        sendIntent.setPackage(context.getPackageName());
        sendIntent.putExtra("result", requestCode);
        context.sendBroadcast(sendIntent);
    }

    public static void sendDownloadProportionInfo(Context context, int proportion) {
        Intent sendIntent = new Intent("com.galtenor.open.action.downloadProportionInfo");
        sendIntent.setPackage(context.getPackageName());
        sendIntent.putExtra("proportion", proportion);

        // Ratio of the two type-1 original sizes scales the remaining byte count; if the
        // false-variant size is 0, the float division gives Infinity or NaN.
        float multiplier = (float) getOrigSizeForType1(appContext, true) / getOrigSizeForType1(appContext, false);
        long remainingSize = getTotalOrigSize(appContext, false);
        // E.g. 1000 remaining, 400 downloaded, multiplier 1.5 gives a reported size of 900.
        sendIntent.putExtra("size", (long) ((remainingSize - downloadedBytes) * multiplier));
        context.sendBroadcast(sendIntent);
    }

    public static void setCached(String name, String cachePath, boolean includeUnity) {
        if (isUE4()) {
            return;
        }
        boolean needCache;
        // Unity only needs the cache flag when includeUnity is false; non-Unity without the
        // workaround passes false, and non-Unity with the workaround returns without setting
        // anything.
        if (includeUnity || !isUnity() && !com.galtenor.lebian.main.bwbx.archive.AssetCache.needsWorkaround()) {
            needCache = false;
        } else {
            if (!isUnity()) {
                return;
            }
            needCache = true;
        }
        AssetRedirector.setCached(name, cachePath, needCache);
    }

    public static void setDownloadFinished(boolean finished) {
        if (isUE4()) {
            return;
        }
        boolean needFinish;
        // Same rule as setCached: only Unity marks the finish as needed; other engines with the
        // workaround skip the call.
        if (!isUnity() && !com.galtenor.lebian.main.bwbx.archive.AssetCache.needsWorkaround()) {
            needFinish = false;
        } else {
            if (!isUnity()) {
                return;
            }
            needFinish = true;
        }
        AssetRedirector.setDownloadFinished(finished, needFinish);
    }

    public static void setFull(String info, String zipPath) {
        try {
            assetZip = new ZipFile(zipPath);
            fullInfo = info;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void setMultifileCached() {
        Log.d("lbplatform BwbxUtil", "setMultifileCached start");
        if (!fileSetDl.isEmpty() && isUnity()) {
            String localPath;
            String entryName;
            for (int i = 0; i < fileSetDl.size(); i++) {
                entryName = fileSetDl.get(i);
                // cachePath must be set beforehand; each entry name is appended directly to it
                // with no separator added.
                localPath = new StringBuffer(cachePath).append(entryName).toString();
                if (new File(localPath).exists()) {
                    setCached(entryName, localPath, false);
                }
                if (com.galtenor.lebian.main.bwbx.archive.AssetCache.needsWorkaround()
                        && com.galtenor.lebian.main.bwbx.archive.AssetCache.getMainCache().isInflated(entryName)) {
                    // An inflated entry is mapped to its own name with the Unity flag forced on.
                    setCached(entryName, entryName, true);
                }
            }
        }
        HashMap<String, HuListEntry> huMap = com.galtenor.lebian.main.storage.HuListManager.getInstance().getHuMap(appContext);
        for (String key : huMap.keySet()) {
            String path = huMap.get(key).getPath();
            boolean isMissing = huMap.get(key).isMissing();
            if (new File(path).exists()) {
                if (isMissing) {
                    // A file marked missing is still registered, but with the marker path
                    // "lebian_no_exist" instead of its real location.
                    path = "lebian_no_exist";
                }
                setCached(key, path, false);
            }
            if (com.galtenor.lebian.main.bwbx.archive.AssetCache.needsWorkaround()
                    && com.galtenor.lebian.main.bwbx.archive.AssetCache.getV4Cache().isInflated(key)) {
                setCached(key, key, true);
            }
        }
        Log.d("lbplatform BwbxUtil", "setMultifileCached end");
    }

    public static void setResExtracting(boolean extracting) {
        Log.d("lbplatform BwbxUtil", "setResExtracting extracting:" + extracting);
        resExtracting = extracting;
    }

    public static void setShowProgressImmediately(boolean showProgress) {
        Log.d("lbplatform BwbxUtil", "setShowProgressImmediately:" + showProgress);
        missingPromptEnabled = showProgress;
    }

    public static void setUseCache(Context context, boolean useCache) {
        Log.d("lbplatform BwbxUtil", "setUseCache isUnity:" + isUnity());
        AssetRedirector.setUseCache(useCache);
    }

    public static void showDownloadRemainingRes(Context context) {
        Message dialogMessage;
        Log.d("lbplatform BwbxUtil", "showDownloadRemainingRes");
        if (context == null) {
            return;
        }
        if (appContext == null) {
            appContext = context;
        }
        VersionManager.getInstance().init(context);

        if (!isSmallPkg()) {
            Log.d("lbplatform BwbxUtil", "showDownloadRemainingRes is full pkg");
        } else if (isDownloadFinished(appContext)) {
            Log.d("lbplatform BwbxUtil", "showDownloadRemainingRes download finished");
        } else if (!HttpUtil.isConnected(appContext)) {
            Log.d("lbplatform BwbxUtil", "showDownloadRemainingRes no network");
        } else {
            if (downloadLater) {
                boolean showAlways = GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_FIRST_DIALOG_ALWAYS_BWBX", false);
                // On metered networks, or when the setting forces it, a prompt is shown (arg2 4);
                // on unmetered Wi-Fi the download starts at once and the progress view is shown
                // (arg2 5).
                if (!HttpUtil.isUnmeteredWifi(appContext) || showAlways) {
                    progressHandler.removeMessages(4);
                    dialogMessage = progressHandler.obtainMessage(4);
                    dialogMessage.arg2 = 4;
                } else {
                    downloadLater = false;
                    downloadAll(false);
                    progressHandler.removeMessages(4);
                    dialogMessage = progressHandler.obtainMessage(4);
                    dialogMessage.arg2 = 5;
                }
            } else {
                progressHandler.removeMessages(4);
                dialogMessage = progressHandler.obtainMessage(4);
                dialogMessage.arg2 = 5;
            }
            // removeMessages before each obtainMessage keeps at most one pending message 4.
            progressHandler.sendMessageDelayed(dialogMessage, 0);
        }
    }

    // Returns the download progress in percent, 100 if already present, or a negative status code
    public static int singleFileDownload(String filename, SingleDownloadCallBack callback) {
        Log.d("lbplatform BwbxUtil", "singleFileDownload filename:" + filename);
        if (appContext == null) {
            return -2;
        }
        boolean smallPkg = isSmallPkg();
        if (!GlobalSettingsHelper.getGlobalBoolean(appContext, "USE_BWBX", false) || !smallPkg) {
            return -2;
        } else if (filename == null) {
            return -2;
        } else {
            String targetFile;
            long totalLength;
            if (!filename.startsWith("assets/")) {
                targetFile = "assets/" + filename;
            } else {
                targetFile = filename;
            }
            String localPath = new StringBuffer(GameUtil.getCachePath(appContext)).append(targetFile).append(".dload").toString();
            File localFile = new File(localPath);
            // Strips the trailing ".dload" (46 is the char '.'), giving the final file path; its
            // existence means the file is already complete.
            File originalFile = new File(localPath.substring(0, localPath.lastIndexOf(46)));
            if (originalFile.exists()) {
                return 100;
            } else if (!fileSetDl.contains(targetFile)) {
                return -1;
            } else if (missingFiles.contains(targetFile) || targetFile == baseDir || targetFile == currentDownloadingName) {
                // Prefers expectedLength, then contentLength; if both are 0 the size is unknown
                // and -5 is returned.
                totalLength = expectedLength;
                if (totalLength == 0) {
                    totalLength = contentLength;
                    if (totalLength == 0) {
                        totalLength = 0;
                    }
                }

                if (totalLength == 0) {
                    return -5;
                } else {
                    long downloadedLength = 0;
                    // A partial file may be named ".dload" or ".dl"; ".dload" is checked first and
                    // only one length is used.
                    File tempFile = new File(localPath.replace(".dload", ".dl"));
                    if (localFile.exists()) {
                        downloadedLength = localFile.length();
                    } else if (tempFile.exists()) {
                        downloadedLength = tempFile.length();
                    }

                    // A total of -1 means an unknown size while bytes already exist, reported as
                    // -5 instead of a negative percentage.
                    if (totalLength == -1 && downloadedLength > 0 && (localFile.exists() || tempFile.exists())) {
                        return -5;
                    }
                    // Integer percent, e.g. 3,500,000 of 7,000,000 bytes gives 50; the product is
                    // computed in long before the int cast.
                    return (int) (downloadedLength * 100 / totalLength);
                }
            } else {
                Log.d("lbplatform BwbxUtil", "singleFileDownload downloadMissing filename:" + targetFile);
                // Queued before the running flag is checked, so a download already in progress can
                // pick this file up without a second submit.
                missingFiles.add(targetFile);
                DeepLearnManager.getInstance().postVisited(targetFile);
                // get then set is not atomic; two callers arriving together may both submit a
                // download.
                if (!isDownloadRunning.get()) {
                    isDownloadRunning.set(true);
                    submitSingleDownload(callback);
                }
                // -3 means the file was queued and the caller should poll again or wait for the
                // callback.
                return -3;
            }
        }
    }

    public static byte[] toByteArray(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException(filePath);
        }
        // Sized up front from the file length; files over 2 GB would overflow the int cast.
        ByteArrayOutputStream bos = new ByteArrayOutputStream((int) file.length());
        byte[] buffer = new byte[1024];
        BufferedInputStream in = null;
        try {
            in = new BufferedInputStream(new FileInputStream(file));
            int bytesRead;
            while (-1 != (bytesRead = in.read(buffer, 0, buffer.length))) {
                bos.write(buffer, 0, bytesRead);
            }
            return bos.toByteArray();
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        } finally {
            try {
                // Throws a NullPointerException if the FileInputStream constructor failed, since
                // in is still null then.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bos.close();
        }
    }

    public static void transferMissing(int missingCount) {
        GameUtil instance = GameUtil.getIntance();
        Intent transferIntent = new Intent();
        transferIntent.putExtra("action", 17);
        transferIntent.putExtra("vercode", String.valueOf(versionCode));
        transferIntent.putExtra("cpmeta", instance.getClientChId());
        transferIntent.putExtra("pkg", appContext.getPackageName());
        transferIntent.putExtra("cnt", missingCount);
        GameUtil.getIntance().notifyAction(transferIntent);
    }

    public static void transferMissing(String filename, String filePath) {
        ExecutorHolder.getPrimaryPool().execute(new MissingFileTransferThread("BwbxUtil:transferMissing", filename, filePath));
    }

    public static void userAction(int actionType, int result) {
        if (actionType == ACTION_TYPE_QUERY) {
            synchronized (queryLock) {
                // Hands the user's answer to a thread waiting on queryLock; notify wakes only one
                // waiter.
                queryResult = result;
                queryLock.notify();
            }
        }
    }

    public static void userClick(int type, int clickTp) {
        Log.d("lbplatform BwbxUtil", "userClick type:" + type + " clickType:" + clickTp);
        Intent clickIntent = new Intent();
        clickIntent.putExtra("action", 13);
        clickIntent.putExtra("vercode", String.valueOf(versionCode));
        clickIntent.putExtra("type", type);
        clickIntent.putExtra("tp", clickTp);
        clickIntent.putExtra("nettype", HttpUtil.getNetworkTypeName(appContext));
        GameUtil.getIntance().notifyAction(clickIntent);

        Bundle eventBundle = new Bundle();
        eventBundle.putInt("lbevent", 3);
        eventBundle.putInt("dialog_type", type);
        eventBundle.putInt("click_type", clickTp);
        EventSender.sendEvent(appContext, eventBundle);

        // Only the old-user dialog with click type 2 and the setting turned on asks the background
        // service to download after the game quits.
        if (type == DIALOG_TYPE_OLD_USER &&
                GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_DIALOG_BUTTON_BY_OLD_USER", false) &&
                clickTp == 2) {
            Intent bgServiceIntent = new Intent("com.galtenor.open.action.bwbxdla");
            bgServiceIntent.setComponent(new ComponentName(appContext.getPackageName(), BGService.class.getName()));
            bgServiceIntent.setPackage(appContext.getPackageName());
            bgServiceIntent.putExtra("downloadAfterQuit", true);
            bgServiceIntent.putExtra("extra.lbsdk.hostintent", true);
            dispatchIntent(bgServiceIntent);
        }

        // Click type 1 on either old-user dialog clears the checked state.
        if ((type == DIALOG_TYPE_OLD_USER_FIRST || type == DIALOG_TYPE_OLD_USER) && clickTp == 1) {
            GameUtil.getIntance().clearChecked();
        }
    }

    public static void userDownload() {
        // Sets the flags before notifying so the woken threads see approval and mobile-data
        // permission.
        userApproveDownload = true;
        forceMobileDownload = true;
        downloadLater = false;
        synchronized (downloadLock) {
            downloadLock.notify();
        }
        synchronized (downloadWaitLock) {
            downloadWaitLock.notify();
        }
        // Also calls downloadAll directly in case no thread was waiting on either lock.
        downloadAll(false);
    }

    public static void userRetry() {
        synchronized (retryLock) {
            retryLock.notify();
        }
    }

    public static void writeVisitedFiles(String path, String content) {
        try {
            // The writers are opened once in append mode and reused; later calls ignore path, and
            // write errors are dropped silently.
            if (newContentFw == null) {
                newContentFw = new FileWriter(path, true);
            }
            if (newContentBufw == null) {
                newContentBufw = new BufferedWriter(newContentFw);
            }
            newContentBufw.write(content);
            newContentBufw.newLine();
            // Flushed after each line so visited entries survive a process kill.
            newContentBufw.flush();
        } catch (Exception e) {
        }
    }
  
  public interface SingleDownloadCallBack {
    void onSingleResult(String filename, int progress);
  }
}
