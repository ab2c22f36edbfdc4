/*
 * Downloads a resource archive (full zip, second-load zip or resource patch) for a background
 * service, fetching it as three byte ranges in parallel and unpacking it afterwards. init reads
 * the service intent and drops stale files from another version. It then starts a check thread,
 * handles a cancel request, or checks free space and calls startDownload. startDownload takes a
 * wake lock, arms a 20-second repeating alarm that re-enters init, and runs a download task;
 * multiThreadDownload resumes each range from offsets saved in preferences and polls progress
 * every 200 ms. All state lives in static fields shared by these threads, so init must run first
 * to set context and versionCode; base URLs come from updateResourceBase and are read back through
 * getBaseUrl and buildZipUrl.
 */
package com.galtenor.lebian.main;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;
import android.util.Xml;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;

public class BwbxDownloader {

    /**
     * Application context stored by init; every broadcast, preference, asset and path call here
     * reads it, so no other static method works before init has run.
     */
    static Context context;
    /**
     * Bytes written so far in each range, keyed 1 to 3; range threads write it, and the polling
     * loop in multiThreadDownload sums and persists it.
     */
    private static Map<Integer, Long> threadProgress;
    /**
     * Range threads of the current download; multiThreadDownload interrupts and joins any
     * unfinished ones before it replaces the array.
     */
    private static RangeDownloadThread[] downloadThreads;
    static ItemStore callback;
    /**
     * Filled once by loadLocalData; each line's value part is the key, and the text before its
     * space, or null when the line is not split, is the value.
     */
    private static Map<String, String> localData  = new TreeMap<String, String>();
    /**
     * Value parts of the same lines in file order, since the TreeMap above orders its keys by sort
     * order instead.
     */
    private static List<String> localDataKeys = new ArrayList<String>();
    private static boolean verboseLog = true;
    public static final String TAG = "LBBwbxDownloader";
    /**
     * Read in init: when a resumed zip is under half done and this is set, cancelRequested is
     * raised as dlsType switches to 2.
     */
    private static boolean prefetching = false;
    /**
     * Parsed from the running version code in init; used in cache paths, patch paths and
     * per-version preference keys.
     */
    static int versionCode = 0;
    /**
     * The three base URLs below and their Zip variants are primary, backup and second backup; the
     * plain ones end in the tryflag path and the Zip ones in the remote zip path.
     */
    private static String baseUrl = null;
    private static String baseUrlBk = null;
    private static String baseUrlBkSec = null;
    /**
     * Zip base URLs are filled by updateResourceBase or read back from preferences by getBaseUrl,
     * which also drops them when they belong to another version.
     */
    static String baseUrlZip = null;
    static String baseUrlBkZip = null;
    private static String baseUrlBkSecZip = null;
    /**
     * Set by getBaseUrl when it has to build a URL from the built-in backup domain; while set,
     * multiThreadDownload does not schedule the stall checker.
     */
    private static boolean usingFallbackUrl = false;
    /**
     * URL indexes that retryDownload skips; it steps urlIndex past every entry listed here,
     * wrapping modulo 3.
     */
    static ArrayList<Integer> badUrlIndexes = new ArrayList<Integer>();
    /**
     * Selects the base URL given to getBaseUrl: 0 primary, 1 backup, 2 second backup;
     * retryDownload persists it as the usePathBk preference.
     */
    static int urlIndex = 0;
    /**
     * Patch checksum and relative URL taken from intent extras for zipType 3; buildZipUrl appends
     * resPatchUrl to the host root of the base URL.
     */
    static String resPatchDmd5 = null;
    static String resPatchUrl = null;
    /**
     * Status constants; statusNone is 0 and every other one is negative.
     */
    private static int statusNone = 0;
    private static int statusPaused = -2;
    private static int statusFailed = -3;
    private static int statusCanceled = -4;
    private static int statusUnzipFailed = -5;
    private static int statusSpaceShort = -6;
    private static int statusUnknown = -7;
    /**
     * Set from the intent's cancel extra on each init call.
     */
    private static boolean cancelRequested = false;
    /**
     * Set from the zipCancel extra, or when a stored zip URL belongs to another version; the
     * polling loop in multiThreadDownload leaves as soon as it sees it.
     */
    static boolean zipCancelRequested = false;
    /**
     * Recomputed on each init; true only when both the big-asset and second-load checks pass, and
     * it routes extraction to a tmp directory followed by mergeAfterExtract.
     */
    private static boolean bigAssetMode = false;
    /**
     * Defaults to 1 when the extra is missing; 1 runs the local-data check in init and 2 runs an
     * actual download, and startAlarm passes it back into the alarm intent.
     */
    private static int dlsType = 0;
    /**
     * Archive kind: 2 selects the second-load zip, 3 the resource patch, and any other value the
     * full zip path and lbres.zip URL.
     */
    static int zipType = 0;
    static int extractMode = 1; // 1: download started on unmetered wifi, 2: started on another network

    /**
     * Partial wake lock held from startDownload until releaseWakeLock; acquireWakeLock releases
     * any earlier one first, so this class holds at most one.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * init returns without starting anything while downloading or extracting is set; extractZip
     * sets and clears extracting itself.
     */
    static boolean downloading = false;
    static boolean extracting = false;
    static boolean bigAssetMerging = false;
    /**
     * When set, an init call that finds work already running re-announces 99 percent progress.
     */
    static boolean finishPending = false;
    static boolean keepAlive = false;
    static int lastNotifyState = 0;
    private static int retryCount = 0;
    private static long lastCheckTime = 0;
    private static int spareIndex = 0;
    private static int spareCount = 0;
    /**
     * While set, multiThreadDownload does not schedule the stall checker.
     */
    static boolean stopRequested = false;
    /**
     * Two counters indexed by urlIndex; the stall checker is scheduled only while urlIndex is not
     * 2, so index 2 is never read here, and only while this entry is still 0.
     */
    static long[] threadBytes = new long[2];
    static boolean allowResume = true;
    /**
     * When set, the next pass of the polling loop raises interruptFlag and throws so the caller
     * can move to another URL.
     */
    static boolean slowSpeed = false;
    /**
     * Baseline for the stall checker; multiThreadDownload resets it to the bytes already present
     * on resume, and the two counters below to 0.
     */
    static long lastProgressBytes = 0;
    static int stallCount = 0;
    static long stallBytes = 0;
    static int lastReportedPercent = -1;
    private static int lastRetryIndex = 0;
    private static int maxRetries = 10;
    /**
     * Delay of 60000 ms, one minute, before handler message 2 is sent again after
     * updateResourceBase fails to obtain a domain.
     */
    private static int retryDelayMs = 60000;

    /**
     * Main-thread handler that runs stallChecker and receives message 2 from updateResourceBase.
     */
    static Handler handler = new DownloadChoiceHandler();

    /**
     * Sum of threadProgress recomputed on each polling pass; restored from saved offsets only when
     * all three ranges have a record.
     */
    private static long totalDownloaded = 0;
    /**
     * Every range thread's read loop checks this flag, and it is raised on thread error, slow
     * speed and zip cancel; each RangeDownloadThread clears it when it starts running.
     */
    private static volatile boolean interruptFlag = false;

    /**
     * Posted 10 seconds after a download starts, and only under the conditions checked in
     * multiThreadDownload.
     */
    static final Runnable stallChecker = new SpeedSampleTask();

    /**
     * Delegates to PlatformResources; used here to look up localized error strings by name.
     */
    public static Resources getMainResources(Context context){
        return PlatformResources.getMainResources(context);
    }

    /**
     * Called for each service intent; every field it sets from extras is overwritten on each call,
     * so state from a previous intent survives only in fields it does not touch.
     */
    public static void init(ItemStore callback, Context context, Intent intent) {
        BwbxDownloader.callback = callback;
        BwbxDownloader.context = context;
        if (GameUtil.getIntance().getContext() == null) {
            GameUtil.getIntance().setContext(context);
        }
        // Integer.parseInt throws NumberFormatException if the running version code is not a plain
        // number, so init stops before touching any other state.
        versionCode = Integer.parseInt(GameUtil.getIntance().getRunningVersionCode(false, true));

        dlsType = intent.getIntExtra("dlsType", 1);
        cancelRequested = intent.getBooleanExtra("cancel", false);
        boolean zipCancel = intent.getBooleanExtra("zipCancel", false);
        zipCancelRequested = zipCancel;
        zipType = intent.getIntExtra("dlsZipType", 0);
        bigAssetMode = BwbxUtil.isBigAsset(BwbxDownloader.context) && GameUtil.getIntance().isTwload(context);
        boolean isNetChange = intent.getBooleanExtra("netChange", false);
        boolean downloadingCheck = intent.getBooleanExtra("downloadingCheck", false);
        boolean quitDownload = intent.getBooleanExtra("downloadAfterQuit", false);
        boolean alarmCheck = intent.getBooleanExtra("alarmcheck", false);
        boolean resPatchCheck = intent.getBooleanExtra("resPatchCheck", false);

        // True when either partial download file exists; these paths contain ".dload", which later
        // checks strip to find the finished file.
        boolean zipExists = new File(GameUtil.getZipPath(context)).exists() ||
                            new File(GameUtil.getTwLoadPath(context)).exists();
        boolean patchZipExists = new File(GameUtil.getResPatchPath(context, versionCode, true)).exists();
        Log.d(TAG, "bwbx init type:" + dlsType + " zipType:" + zipType + " mDownloading:" + downloading + " mExtracting:" + extracting
                + " mCancel:" + cancelRequested + " mZipCancel:" + zipCancelRequested + " downloadingCheck:" + downloadingCheck
                + " netChange:" + isNetChange + " prefetching:" + prefetching + " quitDownload:" + quitDownload
                + " alarmCheck:" + alarmCheck + " zipExists:" + zipExists + " patchZipExists:" + patchZipExists
                + " sTargetVerCode:" + versionCode + " resPatchCheck:" + resPatchCheck + "isBigAssetTwiceLoad:" + bigAssetMode
                + "mBigAssetMerging:" + bigAssetMerging);

        // A stored zip URL that does not contain the current remote zip path belongs to another
        // version, so its download is stopped and its files removed.
        String zipUrl = PreferencesHelperBridge.getString(context, "lebian_module_dloadinfo", "bwbxZipUrl", null);
        if (zipUrl != null && zipUrl.length() > 0 && !zipUrl.contains(GameUtil.getRemoteResPathZip(context))) {
            Log.d(TAG, "rm last version zip");
            // Raising both flags makes a running polling loop break and the range threads stop
            // their read loops.
            zipCancelRequested = true;
            interruptFlag = true;
            extracting = false;
            cancelAlarm();
            PreferencesHelperBridge.remove(context, "lebian_module_dloadinfo", "bwbxZipUrl");
            if (new File(GameUtil.getZipPath(context)).exists()) {
                new File(GameUtil.getZipPath(context)).delete();
            }
            if (new File(GameUtil.getTwLoadPath(context)).exists()) {
                new File(GameUtil.getTwLoadPath(context)).delete();
            }
            // The variants returned with false are removed too, so no file from the other version
            // is left behind.
            String tmpZipPath = GameUtil.getZipPath(context, false);
            if (new File(tmpZipPath).exists()) {
                new File(tmpZipPath).delete();
            }
            String tmpTwLoadPath = GameUtil.getTwLoadPath(context, false);
            if (new File(tmpTwLoadPath).exists()) {
                new File(tmpTwLoadPath).delete();
            }
        }

        // Exactly one branch runs, in priority order: patch check, downloading check, cancel, then
        // the normal path.
        if (resPatchCheck) {
            ResourceCheckThread checkThread = new ResourceCheckThread(TAG + ":resPatchCheck");
            checkThread.start();
        } else if (downloadingCheck) {
            BwbxDownloadThread bwbxDloadThread = new BwbxDownloadThread(TAG + ":downloadingCheck");
            bwbxDloadThread.start();
        } else if (cancelRequested || zipCancel) {
            if (zipCancel) {
                interruptFlag = true;
                cancelAlarm();
            }
        } else {
            if (DownloadComponent.isStopOtherDl()) {
                Log.d(TAG, "version upgrade");
                return;
            } else if (downloading || extracting) {
                if (finishPending) {
                    publishProgress(99);
                }
                return;
            }
            // Alarm wakeups go on only over unmetered wifi, so alarms never start transfers over a
            // metered network.
            if (alarmCheck) {
                if (!UserFlagUtil.isUnmeteredWifi(context)) {
                    Log.d(TAG, "is not wifi");
                    return;
                }
            }

            // On a network change, after quitting, or on an alarm over unmetered wifi, a patch
            // download restarts only when the dlresPatch preference is set, and init returns
            // either way.
            if ((isNetChange || quitDownload || alarmCheck) && UserFlagUtil.isUnmeteredWifi(context)) {
                if (zipType == 3 || patchZipExists) {
                    if (PreferencesHelperBridge.getBoolean(context, "lebian_module_bwbxinfo", "dlresPatch", false)) {
                        DownloadThread downloadThread = new DownloadThread(TAG + ":handleResPatch");
                        downloadThread.start();
                    }
                    return;
                }
                // zipType is taken from whichever partial file exists, and the second-load file
                // wins when both do.
                if (zipExists) {
                    long downloadSize = GameUtil.getDownloadedSize(context, String.valueOf(versionCode));
                    Log.d(TAG, "downloaded:" + downloadSize);
                    if (new File(GameUtil.getZipPath(context)).exists()) {
                        zipType = 1;
                    }
                    if (new File(GameUtil.getTwLoadPath(context)).exists()) {
                        zipType = 2;
                    }
                    // Resumes as a real download when under half the expected size is present; for
                    // example an original size of 400 MB gives 200 MB, so 150 MB downloaded
                    // switches dlsType to 2.
                    if (downloadSize < (GameUtil.getIntance().getOrigSize(false, zipType) >> 1) ) {
                        dlsType = 2;
                        if (prefetching) {
                            cancelRequested = true;
                        }
                    }
                }
            }

            // Both helper threads start on every pass through the normal path, whatever dlsType
            // is.
            StartupWaitThread startupWaitThread = new StartupWaitThread(TAG + ":updateResourceBase2");
            startupWaitThread.start();

            NotifySwitchThread notifySwitchThread = new NotifySwitchThread(TAG + ":getNotifySwitch");
            notifySwitchThread.start();

            if (dlsType == 1) {
                VersionManager versionManager = VersionManager.getInstance();
                SystemClock.sleep(1000);
                // Local data is loaded only after a 1-second pause and only with no partial zip,
                // the app in the background, the checked remote process not running, a try flag
                // present and no recorded success.
                if (!zipExists && !GameUtil.isForeground(context) && !versionManager.isRemoteRunning("20000")
                        && GameUtil.isBwbx(context) && versionManager.hasTryFlag()
                        && !PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo", "success", false)) {
                    loadLocalData();
                    localData.isEmpty();
                }
            } else if (dlsType == 2) {
                Bundle extras = intent.getExtras();
                // An intent saying extraction or merging is under way only reports 99 percent and
                // starts nothing.
                if (extras != null && extras.getBoolean("extracting", false)) {
                    publishProgress(99);
                    return;
                }
                if (extras != null && extras.getBoolean("bigAssetMerging", false)) {
                    publishProgress(99);
                    return;
                }
                String path;
                long size;
                long required;
                long downloaded = 0;
                // Patch download: both zip files are removed first so only the patch uses disk
                // space, and its checksum is stored for handleResPatch to compare later.
                if (zipType == 3) {
                    new File(GameUtil.getZipPath(context)).delete();
                    new File(GameUtil.getTwLoadPath(context)).delete();
                    if (null != extras) {
                        resPatchDmd5 = extras.getString("rDmd5");
                        resPatchUrl = extras.getString("rUrl");
                        PreferencesHelperBridge.putString(context, "lebian_module_dloadinfo", "resPatchDmd5", resPatchDmd5);
                    }
                    path = GameUtil.getResPatchPath(context, versionCode, true);
                    // The path minus its ".dload" suffix is the finished file; when that exists
                    // there is nothing left to fetch.
                    if (new File(path.substring(0, path.lastIndexOf(".dload"))).exists()) {
                        return;
                    }
                    if (new File(path).exists()) {
                        downloaded = new File(path).length();
                    }
                    size = extras.getLong("rSize");
                    // Room for the archive plus 1.2 times its size, less what is already on disk;
                    // for example size 100 MB with 40 MB downloaded needs 120 + 100 - 40 = 180 MB.
                    required = (long) (size * 1.2) + size - downloaded;
                } else {
                    // Any partial patch is removed before a full or second-load zip download.
                    new File(GameUtil.getResPatchPath(context, versionCode, true)).delete();
                    if (zipType == 2) {
                        path = GameUtil.getTwLoadPath(context);
                    } else {
                        path = GameUtil.getZipPath(context);
                    }
                    if (new File(path.substring(0, path.lastIndexOf(".dload"))).exists()) {
                        return;
                    }
                    if (new File(path).exists()) {
                        downloaded = new File(path).length();
                    }
                    size = GameUtil.getIntance().getOrigSize(true, zipType);
                    // Both original sizes are summed, minus bytes already present; for example 300
                    // MB + 500 MB with 100 MB downloaded needs 700 MB.
                    required = GameUtil.getIntance().getOrigSize(true, zipType) + GameUtil.getIntance().getOrigSize(false, zipType) - downloaded;
                }

                String resRoot = GameUtil.getResRoot(context);
                long freeSpace = GameUtil.getFreeSpace(resRoot);
                Log.d(TAG, "size:" + size +
                        " required size:" + required + " downloaded size:" + downloaded + " resRoot:" + resRoot + " free:" + freeSpace);
                // Too little free space only broadcasts the localized error; no download starts
                // and no alarm is armed.
                if (freeSpace < required) {
                    int identifier = getMainResources(BwbxDownloader.context).getIdentifier("lebian_space_not_enough_error", "string", BwbxDownloader.context.getPackageName());
                    String errorTxt = getMainResources(BwbxDownloader.context).getString(identifier);
                    publishError(errorTxt);
                } else {
                    // When isExclusive is true, nothing starts and init simply returns.
                    if (!DownloadComponent.isExclusive()) {
                        startDownload(path, zipType, extras, size);
                    }
                }
            }
        }
    }

    /**
     * Deletes depth first and returns false at the first entry that fails, leaving the remaining
     * entries in place.
     */
    private static boolean deleteRecursive(File dir) {
        if (dir.isDirectory()) {
            String[] list = dir.list();
            for (int i=0; i<list.length; i++) {
                boolean ret = deleteRecursive(new File(dir, list[i]));
                if (!ret) {
                    return false;
                }
            }
        }

        return dir.delete();
    }

    /**
     * switch to download full ver or download zip
     * @param context Context
     * @param reqRet bundle contains rUrl rSize
     */
    static void handleResPatch(Context context, Bundle reqRet, boolean fromResCheck) {
        // Version code, downloaded size and original size are read once here and used by every
        // check below.
        GameUtil gameUtil = GameUtil.getIntance();
        String vercode = gameUtil.getRunningVersionCode(false, true);
        long downloaded = GameUtil.getDownloadedSize(BwbxDownloader.context, vercode);
        Log.d(TAG, "handleResPatch: reqsucc:" + reqRet.getBoolean("reqSucc", false) +
            " rUrl:" + reqRet.getString("rUrl") +
            " downloaded:" + downloaded +
            " getTotalOrigSize:" + gameUtil.getOrigSize(false));
        boolean reqSucc = reqRet.getBoolean("reqSucc", false);
        // Acts only when the query succeeded, named a patch URL, and the downloaded size is still
        // below the total original size.
        if (reqSucc &&
            reqRet.getString("rUrl") != null &&
            downloaded < gameUtil.getOrigSize(false)) {
            String rdmd5 = reqRet.getString("rDmd5");
            Long rSize = reqRet.getLong("rSize", 0);
            // A patch at the path returned with false, together with no stored checksum, clears
            // the patch info and ends here.
            boolean resPatchZipExistd = new File(GameUtil.getResPatchPath(context, Integer.parseInt(vercode), false)).exists();
            Log.d(TAG, "resPatchZip exist:" + resPatchZipExistd);
            if(resPatchZipExistd
                && PreferencesHelperBridge.getString(context, "lebian_module_dloadinfo", "resPatchDmd5", null) == null){
                gameUtil.clearResPatchInfo();
                return;
            }
            File file = new File(GameUtil.getResPatchPath(BwbxDownloader.context, Integer.parseInt(vercode), true));
            // A partial patch is kept only when its stored checksum matches the one just reported;
            // otherwise it is deleted.
            if (file.exists()) {
                String localPfmd5 = PreferencesHelperBridge.getString(context, "lebian_module_dloadinfo", "resPatchDmd5", null);
                if (localPfmd5 == null) {
                    file.delete();
                } else if (rdmd5 != null && localPfmd5 != null && !rdmd5.equals(localPfmd5)) {
                    file.delete();
                    // If that patch is being downloaded, the flag is cleared and the service gets
                    // a zipCancel intent so the running transfer stops.
                    if (downloading) {
                        downloading = false;
                        Intent serviceIntent = new Intent("com.galtenor.open.action.bwbxdla");
                        serviceIntent.setPackage(BwbxDownloader.context.getPackageName());
                        serviceIntent.setComponent(new ComponentName(BwbxDownloader.context, BGService.class.getName()));
                        serviceIntent.putExtra("dlsType", 2);
                        serviceIntent.putExtra("zipCancel", true);
                        startBgService(serviceIntent);
                    }
                }
            }

            // Nothing is offered unless native support is ready and the free space under the
            // resource root exceeds rSize.
            if(!DownloadComponent.isNativeReady()) {
                Log.d(TAG, "patch file loaded failed");
            } else if (rSize > GameUtil.getFreeSpace(GameUtil.getResRoot(context))) {
                Log.d(TAG, "space not enough");
            }else{
                // dataConnect is true whenever the network is not unmetered wifi; it and forceDl
                // travel in reqRet to whatever handles the intent.
                boolean dataConnect = !UserFlagUtil.isUnmeteredWifi(BwbxDownloader.context);
                if (gameUtil.requireResZip(BwbxDownloader.context) > 0) {
                    reqRet.putBoolean("forceDl", true);
                }
                reqRet.putBoolean("dataConnect", dataConnect);
                String currentActivity = GameUtil.getTopActivity(BwbxDownloader.context);
                Log.d(TAG, "topActivity = " + currentActivity + " rSize = " + rSize + " url = " + reqRet.getString("rUrl"));
                // The game counts as on top unless the top activity is missing or its name ends in
                // PromptActivity or NextChapter.
                boolean gameOnTop = currentActivity != null &&
                        !currentActivity.endsWith("PromptActivity") &&
                        !currentActivity.endsWith("NextChapter");

                // In the foreground with the game on top, a dialog of type 12 is requested on
                // mobile data or when the global setting asks for it, otherwise the switch to full
                // resources happens at once.
                if (GameUtil.isForeground(BwbxDownloader.context)) {
                    if (gameOnTop) {
                        if (dataConnect || GlobalSettingsHelper.getGlobalBoolean(context, "SHOW_DIALOG_RESPATCH_IN_WIFI", false)) {
                            Intent intent = new Intent("com.galtenor.open.action.fw");
                            intent.setPackage(BwbxDownloader.context.getPackageName());
                            intent.setComponent(new ComponentName(BwbxDownloader.context, BGService.class.getName()));
                            intent.putExtra("dialogtype", 12);

                            intent.putExtra("dlsZipType", 3);
                            intent.putExtras(reqRet);
                            startBgService(intent);
                        } else {
                            GameUtil.switchToDownloadFullRes(BwbxDownloader.context, 3, reqRet);
                        }
                    } else if (!downloading) {
                        Intent dloadIntent = new Intent("com.galtenor.open.action.bwbxdla");
                        dloadIntent.setPackage(BwbxDownloader.context.getPackageName());
                        dloadIntent.setComponent(new ComponentName(BwbxDownloader.context, BGService.class.getName()));
                        dloadIntent.putExtra("dlsType", 2);
                        dloadIntent.putExtra("dlsZipType", 3);
                        dloadIntent.putExtras(reqRet);
                        startBgService(dloadIntent);
                    }
                } else if (!fromResCheck) {//background
                    Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
                    intent.setPackage(BwbxDownloader.context.getPackageName());
                    intent.setComponent(new ComponentName(BwbxDownloader.context, BGService.class.getName()));
                    intent.putExtra("dlsType", 2);
                    intent.putExtra("dlsZipType", 3);
                    intent.putExtras(reqRet);
                    startBgService(intent);
                }
            }
        } else if (fromResCheck && reqSucc) {
            gameUtil.clearResPatchInfo();
        }
    }

    /**
     * Every service start here goes through GameUtil.startService with the stored context.
     */
    static void startBgService(Intent serviceIntent) {
        GameUtil.startService(serviceIntent, context);
    }

    /**
     * Picks the next URL index not marked bad, saves it, reports a localized or English retry
     * message, waits 3 seconds, then restarts the service as a download of the same zipType.
     */
    static void retryDownload(int zipType, Bundle bundle) {
        try {
            // Steps forward modulo 3; for example urlIndex 0 with indexes 0 and 1 marked bad ends
            // at 2.
            while (badUrlIndexes.contains(urlIndex)) {
                urlIndex++;
                urlIndex = urlIndex % 3;
            }
            PreferencesHelperBridge.putInt(context, "lebian_module_domain", "usePathBk", urlIndex);
            int identifier = getMainResources(context).getIdentifier("lebian_Download_Error_retry", "string", context.getPackageName());
            String errorTxt = null;
            if (identifier > 0) {
                errorTxt = getMainResources(context).getString(identifier);
            } else {
                errorTxt = "Error, retrying";
            }
            publishError(errorTxt);
            Thread.sleep(3000);
            Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
            intent.setComponent(new ComponentName(context, BGService.class.getName()));
            intent.setPackage(context.getPackageName());
            intent.putExtra("dlsType", 2);
            intent.putExtra("dlsZipType", zipType);
            if (bundle != null) {
                intent.putExtras(bundle);
            }
            startBgService(intent);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized, so only one caller at a time sets up and polls a download; it blocks until all
     * ranges finish, a cancel arrives, or an error is thrown.
     */
    static synchronized void multiThreadDownload(String urlpath, String savePath, Context context, long size) {
        try {
            // Unfinished threads from an earlier run are interrupted and joined first, so two
            // threads never write the same ranges of the file.
            for (int i = 0; downloadThreads != null && i < downloadThreads.length; i++) {
                if (downloadThreads[i] != null && !downloadThreads[i].isFinished()) {
                    downloadThreads[i].interrupt();
                    downloadThreads[i].join();
                    downloadThreads[i] = null;
                }
            }
            // The file is always split into three ranges, numbered 1 to 3 in threadProgress and
            // the saved records.
            downloadThreads = new RangeDownloadThread[3];
            DownloadRecordStore downRecorder = new DownloadRecordStore(context);
            threadProgress = new HashMap<Integer, Long>();
            URL downloadUrl = new URL(urlpath);
            Log.d(TAG, "size:" + size);
            // A size of zero or less throws, and the exception reaches the caller through
            // rethrowUnchecked.
            if (size <= 0) {
                throw new RuntimeException(
                        "moreThreadDownloadFile: Unkown file size ");
            }
            // create temp file
            File saveFile = new File(savePath);
            // With no file on disk the download is fresh, so saved offsets from an earlier file
            // are cleared before they can be applied.
            if (!saveFile.exists()) {
                saveFile.getParentFile().mkdirs();
                downRecorder.clearRecords();
            }

            // Range length is the size divided by three, rounded up; for example a size of 10
            // gives 4, so the ranges are 0 to 4, 4 to 8 and 8 to 10.
            long block = (size % downloadThreads.length) == 0 ? size / downloadThreads.length : size / downloadThreads.length + 1;
            // Saved records are strings keyed by range number; each is parsed into threadProgress.
            Map<String, String> loadRecords = downRecorder.loadRecords();
            if (loadRecords.size() > 0) {
                Log.d(TAG, "has download file");
                for (Map.Entry<String, String> entry : loadRecords.entrySet()) {
                    int k = Integer.parseInt(entry.getKey());
                    long v = Long.parseLong(entry.getValue());
                    threadProgress.put(k, v);
                }
            }
            Log.d(TAG, "moreThreadDownloadFile: block:" + block);

            totalDownloaded = 0;
            // Resumed bytes are counted only when all three ranges have a saved offset; otherwise
            // the counter stays 0 and the offsets are reset below.
            if (threadProgress.size() == downloadThreads.length) {
                for (int i = 0; i < downloadThreads.length; i++) {
                    totalDownloaded += threadProgress.get(i + 1);
                }
            }
            try {
                // Sizing the file to its full length first lets each thread seek straight to its
                // own range; a failure here is only logged.
                RandomAccessFile temp = new RandomAccessFile(saveFile, "rw");
                if (size > 0) {
                    temp.setLength(size);
                }
                temp.close();
            } catch (Exception e) {
                Log.d(TAG, "read file error" + e);
            }
            // no usable records: start every thread from zero
            if (threadProgress.size() != downloadThreads.length) {
                threadProgress.clear();
                for (int i = 0; i < downloadThreads.length; i++) {
                    threadProgress.put(i + 1, 0L);
                }
            }

            // The stall checker runs only for server-supplied URLs with the speed switch on, no
            // stop request, and a urlIndex of 0 or 1 whose counter is still 0; any earlier post is
            // removed first.
            if (!usingFallbackUrl && GameUtil.getIntance().getNotifySwitch(GameUtil.NOTIFY_TYPE_SPEED_SWITCH) && !stopRequested &&
                urlIndex != 2 && threadBytes[urlIndex] == 0) {
                stallCount = 0;
                stallBytes = 0;
                lastProgressBytes = totalDownloaded;
                handler.removeCallbacks(stallChecker);
                handler.postDelayed(stallChecker, 10 * 1000);
            }

            for (int i = 0; i < downloadThreads.length; i++) {
                // A thread is started for a range whose saved offset is below the full range
                // length; with size 10 the last range is 2 bytes, so an offset of 2 still starts a
                // thread that finds nothing to fetch.
                if (threadProgress.get(i + 1) < block && totalDownloaded < size) {
                    long startPos = block * i;
                    long endPos = block * (i + 1);
                    endPos = (endPos <= size ? endPos : size);
                    downloadThreads[i] = new RangeDownloadThread(downRecorder, downloadUrl,
                            saveFile, startPos, endPos, threadProgress.get(i + 1), (i + 1));
                    downloadThreads[i].start();
                } else {
                    downloadThreads[i] = null;
                }
            }
            // The starting offsets are persisted before polling, so a crash right after start
            // still resumes from them.
            downRecorder.saveRecords(threadProgress);

            boolean notFinish = true;
            int oldprogress = 0;
            // Each pass persists offsets, checks cancel and slow speed, sums progress, broadcasts
            // it and sleeps 200 ms while any thread is still running.
            while (notFinish) {
                notFinish = false;
                totalDownloaded = 0;

                downRecorder.saveRecords(threadProgress);
                // On a zip cancel the loop breaks without joining; the threads stop through
                // interruptFlag, raised by whoever cancelled.
                if (!zipCancelRequested) {
                    if (slowSpeed) {
                        interruptFlag = true;
                        throw new RuntimeException("speed is too slowly, change url");
                    }
                    for (int i = 0; i < downloadThreads.length; i++) {
                        // Finished or never-started ranges still add their bytes, so the total
                        // covers the whole file.
                        if (downloadThreads[i] == null || downloadThreads[i].isFinished()) {
                            totalDownloaded += threadProgress.get(i + 1);
                            continue;
                        }
                        notFinish = true;
                        // A thread reporting -1 has failed; interruptFlag stops the other threads
                        // before the error is thrown.
                        if (downloadThreads[i].getDownloadedBytes() == -1) {
                            interruptFlag = true;
                            throw new RuntimeException("thread error");
                        }
                        totalDownloaded += threadProgress.get(i + 1);

                    }
                    // Download fills 90 percent of the bar; for example 200 of 400 bytes gives 0.5
                    // times 100 times 0.9, which is 45.
                    int progress = (int) ((float) totalDownloaded / (float) size * 100 * 0.9F);
                    if (progress != oldprogress) {
                        int progressToSend = 0;
                        // Only the highest milestone crossed in one jump is announced; for example
                        // a move from 15 to 45 sends 40 and skips 20.
                        if (oldprogress < 80 && progress >= 80) {
                            progressToSend = 80;
                        } else if (oldprogress < 60 && progress >= 60) {
                            progressToSend = 60;
                        } else if (oldprogress < 40 && progress >= 40) {
                            progressToSend = 40;
                        } else if (oldprogress < 20 && progress >= 20) {
                            progressToSend = 20;
                        }
                        if (progressToSend > 0) {
                            Intent intent = new Intent();
                            intent.putExtra("action", 12);
                            intent.putExtra("vercode", String.valueOf(versionCode));
                            intent.putExtra("progress", progressToSend);
                            GameUtil.getIntance().notifyAction(intent);
                        }
                        publishProgress(progress);
                        oldprogress = progress;
                    }
                    // The byte counts are broadcast on every pass, even when the percentage did
                    // not change.
                    sendDownloadedBroadcast(totalDownloaded, size);
                    if (notFinish) {
                        try {
                            Thread.sleep(200);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    Log.d(TAG, "moreThreadDownloadFile canceled");
                    break;
                }
            }
        } catch (Throwable e) {
            // Any Throwable, checked or not, is rethrown unchanged, so callers see the original
            // exception type.
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Joins the base URL for domainType with the archive name: the second-load zip for 2, the
     * patch path for 3, and lbres.zip otherwise.
     */
    static String buildZipUrl(int domainType, int zipType) {
        StringBuffer sb;
        String base = getBaseUrl(domainType);
        String zipFile;
        switch (zipType) {
            case 2:
                sb = new StringBuffer(base);
                zipFile = "twice_load.zip";
                zipFile = encodeUrl(zipFile);
                break;
            case 3:
                int start = base.indexOf("/", 8);
                sb = new StringBuffer(base.substring(0, start + 1));
                zipFile = resPatchUrl;
                break;
            default:
                sb = new StringBuffer(base);
                zipFile = "lbres.zip";
                zipFile = encodeUrl(zipFile);
                break;
        }
        sb.append(zipFile);
        return sb.toString();
    }

    /**
     * Encodes each path segment on its own so slashes stay literal, then turns the '+' that
     * URLEncoder uses for spaces into %20; for example "a b/c" becomes "a%20b/c".
     */
    private static String encodeUrl(String url) {
        String[] split = url.split("/");
        StringBuffer encoded = new StringBuffer();
        if (split.length > 0) {
            try {
                encoded.append(URLEncoder.encode(split[0], "UTF-8"));
                for (int i = 1; i < split.length; i++) {
                    encoded.append("/");
                    encoded.append(URLEncoder.encode(split[i], "UTF-8"));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (verboseLog) {
            Log.d(TAG, "encodeURL=" + encoded.toString());
        }
        return encoded.toString().replaceAll("\\+", "%20");
    }

    /**
     * Returns the first line of the tryflag asset, taken from the installed assets or, when an
     * install is pending, from that package's assets/tryflag; it returns "" when none is found.
     */
    private static String readTryFlagPath() {
        String path = "";
        InputStream triflag = null;
        VersionManager vManager = VersionManager.getInstance();

        if (!vManager.hasPendingInstall()) {
            AssetManager asstMgr = context.getAssets();
            try {
                triflag = asstMgr.open("tryflag");
                InputStreamReader reader = new InputStreamReader(triflag, "UTF-8");
                BufferedReader br = new BufferedReader(reader);
                path = br.readLine();
                reader.close();
                br.close();
                Log.d(TAG, "path=" + path);
            } catch (IOException e) {
                Log.d(TAG, "no tryflag");
            }
        } else {
            String preInstPath = vManager.getPendingPreinstallPath();

            if(null != preInstPath && new File(preInstPath).exists()) {
                InputStreamReader reader;
                BufferedReader br;
                try {
                    ZipFile f = new ZipFile(preInstPath);
                    ZipEntry triflagEntry = f.getEntry("assets/tryflag");
                    if (null == triflagEntry) {
                        return path;
                    }
                    triflag = new BufferedInputStream(f.getInputStream(triflagEntry));
                    reader = new InputStreamReader(triflag, "UTF-8");
                    br = new BufferedReader(reader);
                    path = br.readLine();
                } catch (Exception e) {
                    return path;
                }
                try {
                    reader.close();
                    br.close();
                    Log.d(TAG, "path1=" + path);
                } catch (Exception e) {
                }
            }
        }

        return path;
    }

    /**
     * Patch archives are skipped when the checkCacheInstalled preference is set; the last
     * extension is cut off the path, so "/d/x.zip.dload" is extracted from "/d/x.zip".
     */
    static void extractIfNeeded(String zipFile, int type) {
        boolean checkCacheInstalled = PreferencesHelperBridge.getBoolean(context, "lebian_module_bwbxinfo", "checkCacheInstalled", false);
        if (type != 3 || !checkCacheInstalled) {
            extractZip(zipFile.substring(0, zipFile.lastIndexOf(".")), type);
            mergeAfterExtract(type);
        }
    }


    /**
     * Other processes are killed before unpacking, and the extracting flag is set both in memory
     * and in preferences around the extraction.
     */
    static void extractZip(String path, int type) {
        Log.d(TAG, "extractZip type = " + type);
        GameUtil.getIntance().killThirdProcesses();

        try {
            extracting = true;
            PreferencesHelperBridge.putBoolean(context, "lebian_module_dloadinfo", "bwbxZipExtracting", true);
            // Second-load archives in big-asset mode go through extractBigRes into the version
            // cache; other big-asset archives go to the tmp cache for mergeAfterExtract, and the
            // rest go straight to the version cache.
            if (bigAssetMode && type == 2) {
                ZipUtils.extractBigRes(context, new File(path),
                        GameUtil.getCachePath(context, String.valueOf(versionCode)), 3);
            } else {
                if (bigAssetMode) {
                    ZipUtils.extract(context, new File(path),
                            GameUtil.getCachePath(context, "tmp"), 3);
                } else {
                    ZipUtils.extract(context, new File(path),
                            GameUtil.getCachePath(context, String.valueOf(versionCode)), 3);
                }
            }
            PreferencesHelperBridge.putBoolean(context, "lebian_module_dloadinfo", "bwbxZipExtracting", false);
            PreferencesHelperBridge.remove(context, "lebian_module_dloadinfo", "bwbxZipUrl");
            Log.d(TAG, "extract end");
            if (new File(GameUtil.getZipPath(context)).exists()) {
                new File(GameUtil.getZipPath(context)).delete();
            }
        } catch (Exception e) {
            // On failure the extracting-preference flag stays true and the archive is kept; only
            // the in-memory flag is cleared and a localized error broadcast.
            extracting = false;
            Resources r = context.getResources();
            int identifier = r.getIdentifier("lebian_err_loadres_extract_fail", "string", context.getPackageName());
            String errorTxt = r.getString(identifier);
            publishError(errorTxt);
            e.printStackTrace();
            return;
        }
        // On success statistics are sent, the start-statistics flag is reset, the archive is
        // deleted and an EXTRACT_FINISHED broadcast limited to this package is sent.
        extracting = false;
        GameUtil.getIntance().bwbxDownloadStatistics(2);
        PreferencesHelperBridge.putBoolean(context, "lebian_module_dloadinfo", "downloadStartStatistics", false);
        new File(path).delete();

        Intent it = new Intent(context.getPackageName() + ".action.EXTRACT_FINISHED");
        it.setPackage(context.getPackageName());
        context.sendBroadcast(it);
    }

    private static void loadLocalData() {
        // Loads at most once: a non-empty map means an earlier call succeeded, at least in part.
        if (localData.isEmpty()) {
            if (context != null) {
                try {
                    InputStream localDataStream = null;
                    VersionManager vManager = VersionManager.getInstance();
                    // With no pending install the default stream is used; otherwise the
                    // assets/localData.png entry is read from the pending package, if present.
                    if (!vManager.hasPendingInstall()) {
                        localDataStream = LebianStreams.openLocalDataDefault(context);
                    } else {
                        String preInstPath = vManager.getPendingPreinstallPath();
                        if(null != preInstPath && new File(preInstPath).exists()) {
                            ZipFile f = new ZipFile(preInstPath);
                            ZipEntry localDataEntry = f.getEntry("assets/localData.png");
                            if (null != localDataEntry) {
                                localDataStream = new BufferedInputStream(f.getInputStream(localDataEntry));
                            }
                        }
                    }
                    if (null != localDataStream) {
                        ByteArrayOutputStream bo = new ByteArrayOutputStream();

                        byte[] content = LookupBytes.getData();

                        int flen = content.length;
                        int countFlen = 0;

                        byte[] bb = new byte[1024];
                        int cnt;
                        // skip the header, then xor the rest with the key bytes
                        localDataStream.skip(261);
                        while ((cnt = localDataStream.read(bb)) != -1) {
                            for (int i = 0; i < cnt; i += 1) {
                                // countFlen keeps counting across 1024-byte reads, so the key
                                // position carries on from one chunk to the next.
                                bb[i] = (byte) (bb[i] ^ content[countFlen++ % flen]);
                            }
                            bo.write(bb, 0, cnt);
                        }
                        bo.flush();
                        InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bo.toByteArray()));
                        BufferedReader br = new BufferedReader(reader);
                        // Every line is added to both collections; it is divided at its first
                        // space only when the condition below holds, otherwise the whole line is
                        // the value and the key is null.
                        do {
                            String line = br.readLine();
                            if (line != null) {
                                String key = null;
                                String value = line;
                                int length = line.length();
                                int index = line.indexOf(' ');
                                if (index == ' ') {
                                    if (index != --length) {
                                        key = line.substring(0, index);
                                        value = line.substring(index + 1);
                                    }
                                }
                                localData.put(value, key);
                                localDataKeys.add(value);
                            }
                            if (line == null) {
                                break;
                            }
                        } while (true);
                        br.close();
                        bo.close();
                    } else {
                        Log.d(TAG, "localData not found");
                    }
                } catch (Exception e) {
                    // Any failure is only logged, so the map may keep whatever lines were read
                    // before it.
                    Log.d(TAG, "no localData");
                }
            }
        }
    }

    /**
     * The broadcast action is the package name followed directly by the error suffix, with no
     * separator in between.
     */
    static void publishError(String errorTxt) {
        Log.d(TAG, "publishError error=" + errorTxt);
        Intent intent = new Intent(context.getPackageName() + "com.galtenor.open.downloadcomponent.error");
        intent.putExtra("error", errorTxt);
        context.sendBroadcast(intent);
    }

    /**
     * Reports raw byte counts, downloaded and total, on every pass of the polling loop.
     */
    private static void sendDownloadedBroadcast(long downloaded, long size) {
        Intent it = new Intent(context.getPackageName() + ".action.downloadcomponent.downloaded");
        it.putExtra("downloaded", downloaded);
        it.putExtra("size", size);
        context.sendBroadcast(it);
    }

    /**
     * Rewrites userinfo.cfg without any status element by writing to a .tmp file and renaming it
     * over the original; a missing file or any exception leaves things as they are.
     */
    static void clearDownloadStatus() {
        String rpath = GameUtil.getDataRoot(context) + "userinfo.cfg";
        File f = new File(rpath);
        InputStream in = null;
        StringBuilder content = new StringBuilder();
        int readLen = 0;
        byte[] bb = new byte[1024];
        String tmp = "";
        int len = 0;
        int pos = 0;
        RandomAccessFile accessFile = null;
        Log.d(TAG, "clearDownloadStatus");
        try {
            if (f.exists()) {
                String rmp = rpath.replace(".cfg", ".tmp");
                File tmpf = new File(rmp);
                content = new StringBuilder();
                if (tmpf.exists()) {
                    tmpf.delete();
                }
                tmpf.createNewFile();
                try {
                    in = new FileInputStream(f);
                    while ((readLen = in.read(bb)) > 0) {
                        content.append(new String(bb, 0, readLen, "UTF-8"));
                    }
                } finally {
                    in.close();
                }
                do {
                    tmp = content.toString();
                    // Each pass removes one element from its start through the character after
                    // '>', normally the newline that saveDownloadStatus writes, until none remain.
                    pos = tmp.indexOf("<info downloadstatus=");
                    if (pos < 0) {
                        break;
                    }
                    len = tmp.indexOf(">", pos + 1);
                    content.delete(pos, len + 2);
                } while (true);
                FileOutputStream out = null;
                try {
                    out = new FileOutputStream(tmpf);
                    accessFile = new RandomAccessFile(tmpf, "rw");
                    accessFile.write(content.toString().getBytes());
                    accessFile.close();
                } finally {
                    out.close();
                }
                tmpf.renameTo(f);
            }
        } catch (Exception e) {
        }
    }

    /**
     * Adds a status element to userinfo.cfg through a .tmp file; existing status elements stay,
     * which is why startDownload calls clearDownloadStatus first.
     */
    static void saveDownloadStatus(int status) {
        File tmpf;
        FileOutputStream out = null;
        String rpath = GameUtil.getDataRoot(context) + "userinfo.cfg";
        File f=new File(rpath);
        FileInputStream in = null;
        StringBuilder content=new StringBuilder();
        int readLen=0;
        byte[] bb=new byte[1024];
        String tmp="";
        int len=0;
        RandomAccessFile accessFile=null;
        Log.d(TAG, "saveDownloadStatus status = " + status);
        try {
            String rmp = rpath.replace(".cfg", ".tmp");
            tmpf = new File(rmp);
            content = new StringBuilder();
            if(tmpf.exists()){
                tmpf.delete();
            } else {
                tmpf.getParentFile().mkdirs();
            }
            tmpf.createNewFile();
            // A missing file gets only the element itself, with no surrounding root element.
            if (!f.exists()) {
                content.append("<info downloadstatus=\"");
                content.append(status);
                content.append("\"/>\n");
            } else {
                try {
                    in = new FileInputStream(f);
                    while ((readLen = in.read(bb)) > 0) {
                        content.append(new String(bb, 0, readLen, "UTF-8"));
                    }
                } finally {
                    in.close();
                }

                tmp = content.toString();
                len = tmp.lastIndexOf("</userinfo>");
                // The element goes just before the last closing root tag; without that tag, or
                // with it at index 0, the element is appended at the end.
                if (len > 0) {
                    content.insert(len, "<info downloadstatus=\"" + status + "\"/>\n");
                } else {
                    content.append("<info downloadstatus=\"");
                    content.append(status);
                    content.append("\"/>\n");
                }
            }
            try {
                out = new FileOutputStream(tmpf);
                accessFile = new RandomAccessFile(tmpf, "rw");

                accessFile.write(content.toString().getBytes());
                accessFile.close();
            } finally {
                out.close();
            }
            tmpf.renameTo(f);
        } catch (Exception e) {
        }
    }

    /**
     * Reads the third line of the tryflag file; field 1 or 2 selects the first or second
     * space-separated part, any other value keeps the whole line.
     */
    static String readTryFlagField(int field) {
        // Stays "" when no pending-install file exists, but becomes null when the file has fewer
        // than three lines.
        String path = "";
        try {
            String preInstPath = VersionManager.getInstance().getPendingPreinstallPath();
            String errorMsg;
            // With no pending install the stream comes from LebianStreams; otherwise the third
            // line is read from assets/tryflag inside the pending package.
            if (preInstPath == null) {
                try {
                    InputStream triflag = LebianStreams.openTryFlag(context);
                    InputStreamReader reader = new InputStreamReader(triflag, "UTF-8");
                    BufferedReader br = new BufferedReader(reader);
                    br.readLine();
                    br.readLine();
                    path = br.readLine();
                    // Field 2 on a line with no space throws out of bounds; the outer catch then
                    // returns the whole third line, already held in path.
                    String[] split = path.split(" ");
                    if (field == 2) {
                        path = split[1];
                    } else if (field == 1) {
                        path = split[0];
                    }
                    reader.close();
                    triflag.close();
                    Log.d(TAG, "path=" + path);
                    return path;
                } catch (IOException e) {
                    errorMsg = "no tryflag";
                }
            } else {
                if (preInstPath == null || !new File(preInstPath).exists()) {
                    return path;
                }
                try {
                    ZipFile f = new ZipFile(preInstPath);
                    ZipEntry triflagEntry = f.getEntry("assets/tryflag");
                    if (triflagEntry != null) {
                        InputStreamReader reader = new InputStreamReader(f.getInputStream(triflagEntry), "UTF-8");
                        BufferedReader br = new BufferedReader(reader);
                        br.readLine();
                        br.readLine();
                        path = br.readLine();
                        String[] split = path.split(" ");
                        if (field == 2) {
                            path = split[1];
                        } else if (field == 1) {
                            path = split[0];
                        }
                        reader.close();
                        Log.d(TAG, "path1=" + path);
                    }
                    f.close();
                    return path;
                } catch (IOException e) {
                    errorMsg = "no tryflag1";
                }
            }
            // Logged only after an IOException; other exceptions reach the outer catch and are
            // printed instead.
            Log.d(TAG, errorMsg);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return path;
    }

    /**
     * Only big-asset full-zip extractions are merged; a merge failure clears bigAssetMerging and
     * leaves the merging preference set to true.
     */
    static void mergeAfterExtract(int type) {
        if (bigAssetMode && type == 1) {
            Log.d(TAG, "mergeAfterExtract start");
            try {
                bigAssetMerging = true;
                PreferencesHelperBridge.putBoolean(context, "lebian_module_dloadinfo", "bwbxBigAssetMerging", true);
                mergeMp4AndIdx();
                PreferencesHelperBridge.putBoolean(context, "lebian_module_dloadinfo", "bwbxBigAssetMerging", false);
                Log.d(TAG, "mergeAfterExtract end");
            } catch (IOException e) {
                bigAssetMerging = false;
                e.printStackTrace();
            }
        }
    }

    /**
     * Joins the first part of the data file in the version cache with the part extracted to tmp,
     * replaces the index with the tmp copy, and deletes the tmp tree.
     */
    private static void mergeMp4AndIdx() throws IOException {
        Log.d(TAG, "merge Mp4 And Idx start");
        String cacheRoot = GameUtil.getCachePath(context, String.valueOf(versionCode));
        String tmpDir = GameUtil.getCachePath(context, "tmp");
        File mp4File = new File(cacheRoot + "assets/lbres/lbres.rdata.mp4");
        File mp4Tmp = new File(tmpDir + "assets/lbres/lbres.rdata.mp4");
        File idxFile = new File(cacheRoot + "assets/lbres/lbres.rdata.mp4.idx");
        File idxTmp = new File(tmpDir + "assets/lbres/lbres.rdata.mp4.idx");
        String mergedFpath = cacheRoot + "assets/lbres/lbres.rdata.mp4";
        File mergedFile = new File(mergedFpath + ".merge");
        if (!mergedFile.getParentFile().exists()) {
            mergedFile.getParentFile().mkdirs();
        }
        if (mp4Tmp.exists() && mp4File.exists()) {
            // The preference holds how many leading bytes of the cached file to keep before the
            // tmp file is appended.
            mergeFiles(mp4File, mp4Tmp, mergedFpath,
                    PreferencesHelperBridge.getLong(context, "lebian_module_dloadinfo", "bigAssetTwiceMp4Size", 0));
        }
        if (idxTmp.exists()) {
            idxFile.delete();
            idxTmp.renameTo(idxFile);
        }
        // A leftover .merge file means mergeFiles could not delete its inputs; it then replaces
        // the cached file here.
        if (mergedFile.exists()) {
            mp4File.delete();
            mergedFile.renameTo(mp4File);
        }

        deleteRecursive(new File(tmpDir));
    }

    /**
     * Writes the first endPos bytes of mp4File, then all of mp4Tmp, into a .merge file; for
     * example with endPos 3 MB and a 1 MB buffer the first file yields three full reads before the
     * loop breaks.
     */
    private static void mergeFiles(File mp4File, File mp4Tmp, String mergedFpath, long endPos) throws IOException {
        Log.d(TAG, "merge file end = " + endPos);

        List<FileInputStream> filesToMerge = new ArrayList<>();
        File mergedFile = new File(mergedFpath + ".merge");


        filesToMerge.add(new FileInputStream(mp4File));
        filesToMerge.add(new FileInputStream(mp4Tmp));

        FileOutputStream out = new FileOutputStream(mergedFile);
        // The buffer is 1 MB when endPos is negative or above 1 MB, and exactly endPos bytes
        // otherwise.
        byte[] buf = new byte[endPos > 1 * 1024 * 1024 || endPos < 0 ?  1 * 1024 * 1024 : (int) endPos];
        // only the first endPos bytes of the first file are kept; the second file is copied whole
        for (FileInputStream fistream : filesToMerge) {
            int len = -1;
            while ((len = fistream.read(buf)) != -1) {
                if (endPos == 0) {
                    break;
                }
                // A read shorter than the remaining limit is written whole; otherwise only the
                // remaining limit is written, and a negative limit means no cap.
                int written = (int) (endPos > len || endPos < 0 ? len : endPos);
                out.write(buf, 0, written);
                if (endPos > 0) {
                    endPos -= written;
                }
            }
            // After the first file the limit becomes -1, so every later stream is copied without a
            // cap.
            endPos = -1;
            fistream.close();
        }
        out.close();

        // The merged file is renamed to the final name only when both inputs were deleted;
        // otherwise it stays as .merge for mergeMp4AndIdx.
        if (mp4File.delete() && mp4Tmp.delete()) {
            mergedFile.renameTo(new File(mergedFpath));
        }
    }

    /**
     * The wake lock and alarm are set up before the download thread starts, so the device stays
     * awake and an alarm can re-enter init if the process dies.
     */
    private static void startDownload(String path, int type, Bundle extras, long size) {
        acquireWakeLock();
        startAlarm(type);
        // extractMode records whether the download began on unmetered wifi; with no connection it
        // keeps its earlier value.
        if (UserFlagUtil.isConnected(context)) {
            if (UserFlagUtil.isUnmeteredWifi(context)) {
                extractMode = 1;
            } else if (!UserFlagUtil.isUnmeteredWifi(context)) {
                extractMode = 2;
            }
        }
        // clear download status
        clearDownloadStatus();
        new Thread(new BwbxDownloadTask(type, size, path, extras), TAG + ":download").start();
    }

    /**
     * Any earlier lock is released before a new partial lock is taken; failures are ignored and
     * leave wakeLock as it is.
     */
    private static void acquireWakeLock() {
        try {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            if (wakeLock != null) {
                wakeLock.release();
                wakeLock = null;
            }
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire();
        } catch (Exception e) {
        }
    }

    /**
     * Releases only a lock that is still held, so repeated calls do nothing.
     */
    static void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    /**
     * Calls closer together than 5 seconds return at once; for example a call 3 seconds after the
     * last one does nothing.
     */
    static void updateResourceBase() {
        long lastUpdateTime = PreferencesHelperBridge.getLong(context, "lebian_module_base", "last_resdomain_lbres", 0);
        long currentTime = System.currentTimeMillis();
        if ((currentTime - lastUpdateTime) < 5000) {
            return;
        }
        PreferencesHelperBridge.putLong(context, "lebian_module_base", "last_resdomain_lbres", currentTime);
        String domain = null;
        String domainBak = null;
        String domainBakSecond= null;
        int cnt = 0;
        String tryflagPath;
        String zipPath;
        // Up to three attempts are made, stopping as soon as a non-empty domain attribute arrives.
        do {
            try {
                GameUtil gameUtil = GameUtil.getIntance();
                String resDomain = gameUtil.getBaseUrl("f") + "/getresdomain.php";
                StringBuffer sb = new StringBuffer(resDomain);
                sb.append("?chid=" + gameUtil.getApkMainCh());
                sb.append("&vercode=" + versionCode);
                sb.append("&cpmeta=" +  gameUtil.getClientChId());
                sb.append("&pkg=" + context.getPackageName());
                String url = sb.toString();

                Log.d(TAG, "getResourceBase URL:" + url + ", retry=" + (cnt + 1));
                PairHolder response = UserFlagUtil.requestGet(url, context);
                int ret = response.intValue;
                if (ret == HttpURLConnection.HTTP_OK) {
                    String xml = response.stringValue;
                    // An empty reply body returns at once, with no further attempts and no delayed
                    // retry.
                    if (xml == null || xml.length() == 0) {
                        return;
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(xml));
                    int type = parser.getEventType();
                    while (type != XmlPullParser.END_DOCUMENT) {
                        switch (type) {
                            case XmlPullParser.START_DOCUMENT:
                                break;
                            case XmlPullParser.START_TAG:
                                // The domain attributes come from uinfo start tags; a later uinfo
                                // tag overwrites an earlier one.
                                if (parser.getName().equalsIgnoreCase("uinfo")) {
                                    domain = parser.getAttributeValue(null, "domain");
                                    domainBak = parser.getAttributeValue(null, "domainbak");
                                    domainBakSecond = parser.getAttributeValue(null, "domainaddbak");
                                }
                                break;
                        }
                        type = parser.next();
                    }
                } else {
                    Log.d(TAG, "retCode=" + ret);
                }
                Log.d(TAG, "domain=" + domain + " domainBk=" + domainBak + " domainBkSec = " + domainBakSecond);
                // Base URLs are built only when a domain arrived, and they are saved under
                // per-version keys so getBaseUrl can read them back later.
                if (domain != null && domain.length() > 0) {
                    tryflagPath = readTryFlagPath();
                    zipPath=GameUtil.getRemoteResPathZip(context);
                    if(null!=tryflagPath&&tryflagPath.length()>0){
                        baseUrl = domain + tryflagPath;
                        baseUrlBk = domainBak + tryflagPath;
                        baseUrlBkSec = domainBakSecond + tryflagPath;
                        PreferencesHelperBridge.putString(context, "lebian_module_domain", "baseUrl_" + versionCode, baseUrl);
                        PreferencesHelperBridge.putString(context, "lebian_module_domain", "baseUrlBk_" + versionCode, baseUrlBk);
                        PreferencesHelperBridge.putString(context, "lebian_module_domain", "baseUrlBkSec_" + versionCode, baseUrlBkSec);
                    }
                    if(null!=zipPath&&zipPath.length()>0){
                        baseUrlZip = domain + zipPath;
                        baseUrlBkZip = domainBak + zipPath;
                        baseUrlBkSecZip = domainBakSecond + zipPath;
                        PreferencesHelperBridge.putString(context, "lebian_module_domain", "baseUrlZip_" + versionCode, baseUrlZip);
                        PreferencesHelperBridge.putString(context, "lebian_module_domain", "baseUrlBkZip_" + versionCode, baseUrlBkZip);
                        PreferencesHelperBridge.putString(context, "lebian_module_domain", "baseUrlBkSecZip_" + versionCode, baseUrlBkSecZip);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } while (++cnt < 3 && (domain == null || domain.length() <= 0));
        // After three failed attempts, message 2 is scheduled after retryDelayMs; any pending
        // message 2 is removed first, so only one is queued.
        if (domain == null || domain.length() <= 0) {
            handler.removeMessages(2);
            Message msg = handler.obtainMessage(2);
            handler.sendMessageDelayed(msg, retryDelayMs);
        }
    }

    /**
     * Returns the zip base URL for type 1 backup, 2 second backup, or anything else primary,
     * loading it from preferences when memory has none.
     */
    private static String getBaseUrl(int type) {
        String url = null;
        // Cached URLs for another remote zip path are dropped, along with the whole domain
        // preference group, so URLs of the previous version are never reused.
        if (baseUrlZip != null && !baseUrlZip.contains(GameUtil.getRemoteResPathZip(context))) {
            Log.d(TAG, "reset url");
            baseUrl = null;
            baseUrlBk = null;
            baseUrlBkSec = null;
            baseUrlZip = null;
            baseUrlBkZip = null;
            baseUrlBkSecZip = null;
            PreferencesHelperBridge.clear(context, "lebian_module_domain");
        }
        if (type == 1) {
            if (baseUrlBkZip == null)
                baseUrlBkZip = PreferencesHelperBridge.getString(context, "lebian_module_domain", "baseUrlBkZip_" + versionCode, null);
            url = baseUrlBkZip;
        } else if (type == 2) {
            if (baseUrlBkSecZip == null)
                baseUrlBkSecZip = PreferencesHelperBridge.getString(context, "lebian_module_domain", "baseUrlBkSecZip_" + versionCode, null);
            url = baseUrlBkSecZip;
        } else {
            if (baseUrlZip == null)
                baseUrlZip = PreferencesHelperBridge.getString(context, "lebian_module_domain", "baseUrlZip_" + versionCode, null);
            url = baseUrlZip;
        }

        // With nothing cached, the built-in backup domain for this type is used; it is stored in
        // baseUrlZip whatever the type, and usingFallbackUrl is raised.
        if (url == null) {
            usingFallbackUrl = true;
            String resBk = GameUtil.getBkDomain(context, type);
            StringBuffer sb = new StringBuffer(resBk);
            sb.append(GameUtil.getRemoteResPathZip(context));
            baseUrlZip = sb.toString();
            url = baseUrlZip;
            Log.d(TAG, "fallback to default baseUrlZip=" + baseUrlZip);
        }
        return url;
    }

    /**
     * Returns an empty bundle when there is no previous try flag or it equals the current zip
     * path; otherwise it asks the server for a patch from the old path to the new one.
     */
    static Bundle queryResPatch() {
        Log.d(TAG, "queryResPatch enter");
        final Bundle resInfo = new Bundle();
        GameUtil gameUtil = GameUtil.getIntance();
        Map<String, String> resCfg = gameUtil.getResourceCfg(context);
        String oldVerCode = resCfg.get("lastTryFlag");
        String resPathZip = GameUtil.getRemoteResPathZip(context);
        if (oldVerCode == null || (oldVerCode != null && oldVerCode.equals(resPathZip))) {
            return resInfo;
        }

        String pickIp = gameUtil.getBaseUrl();
        String pickUrl = pickIp + "picklbres.php";
        StringBuilder builder = new StringBuilder(pickUrl);
        int picklvl = 21;
        builder.append("?chid=" + gameUtil.getApkMainCh());
        builder.append("&od=" + oldVerCode);
        builder.append("&nd=" + resPathZip);
        builder.append("&picklvl=" + picklvl);
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "queryResPatch: url=" + builder);
        }

        try {
            PairHolder response = UserFlagUtil.requestGet(builder.toString(), context);
            int retCode = response.intValue;
            if (retCode == HttpURLConnection.HTTP_OK) {
                // reqSucc is set on any HTTP 200, even when the body is empty or names no patch.
                resInfo.putBoolean("reqSucc", true);
                String html = response.stringValue;
                if (html == null || html.length()==0) {
                    return resInfo;
                }
                InputStream xml = null;
                if (html != null && !html.trim().equals("")) {
                    xml = new ByteArrayInputStream(html.getBytes());
                }
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(xml, "UTF-8");
                int type = parser.getEventType();
                while (type != XmlPullParser.END_DOCUMENT) {
                    switch (type) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            if (parser.getName().equalsIgnoreCase("resinfo")) {
                                String rp = parser.getAttributeValue(null, "rp");
                                String md = parser.getAttributeValue(null, "rm");
                                String rsStr = parser.getAttributeValue(null, "rs");
                                // A patch is recorded only when all three attributes exist; a
                                // malformed size throws into the catch below with reqSucc already
                                // set.
                                if (rp != null && md != null && rsStr != null) {
                                    resInfo.putString("rUrl", rp);
                                    resInfo.putString("rDmd5", md);
                                    resInfo.putLong("rSize", Long.parseLong(rsStr));
                                }
                            }
                            break;
                    }
                    type = parser.next();
                }
                xml.close();
            }
        } catch (Exception e) {
            Logger.log("LBBwbxDownloader", "queryResPatch e=");
            e.printStackTrace();
        }

        return resInfo;
    }

    /**
     * Fetches the part of one range not yet on disk with an HTTP Range request and writes it in
     * place, publishing its running byte count through threadProgress.
     */
    static class RangeDownloadThread extends Thread {
        private URL downUrl;
        private File saveFile;
        private long downLength;
        private long startPos;
        private long endPos;
        private int threadId = -1;
        private boolean finished = false;
        private DownloadRecordStore downRecorder = null;

        public RangeDownloadThread(DownloadRecordStore store, URL downUrl, File saveFile, long startPos, long endPos, long downLength,
                int threadId) {
            super("DFT" + threadId);
            this.downUrl = downUrl;
            this.saveFile = saveFile;
            this.startPos = startPos;
            this.endPos = endPos;
            this.threadId = threadId;
            this.downLength = downLength;
            downRecorder = store;
        }

        @Override
        public void run() {
            // Each thread that starts clears the shared flag, including one raised before it ran.
            interruptFlag = false;
            Log.d(TAG, "begin=" + startPos + ", start=" + (startPos + downLength) + ", end=" + endPos);
            // A range already complete is marked finished without opening a connection.
            if (startPos + downLength < endPos) {
                HttpURLConnection http = null;
                try {
                    http = UserFlagUtil.openConnection(downUrl, context);
                    http.setConnectTimeout(60 * 1000);
                    http.setReadTimeout(60 * 1000);
                    // Identity encoding keeps bytes received equal to bytes of the file, so
                    // offsets stay correct.
                    http.setRequestProperty("Accept-Encoding", "identity");

                    long range = startPos + downLength;
                    // The end of the Range header is inclusive; for example a range from 4 to 8
                    // with nothing done requests "bytes=4-7".
                    http.setRequestProperty("Range", "bytes=" + range + "-" + (endPos - 1));
                    InputStream inStream = http.getInputStream();
                    byte[] buffer = new byte[1024 * 8];
                    int len = 0;
                    RandomAccessFile threadfile = new RandomAccessFile(this.saveFile, "rw");
                    threadfile.seek(range);
                    // The loop ends at end of stream, on interruptFlag, or on an interrupt;
                    // Thread.interrupted also clears the interrupt status.
                    while ((len = inStream.read(buffer, 0, buffer.length)) != -1
                            && !interruptFlag && !Thread.interrupted()) {
                        threadfile.write(buffer, 0, len);
                        downLength += len;
                        threadProgress.put(threadId, downLength);
                    }
                    threadfile.close();
                    inStream.close();
                    // finished is also set when the loop ended early, so the poller counts this
                    // range as done; its saved offset still allows a later resume.
                    this.finished = true;
                } catch (Exception e) {
                    // -1 is the failure signal the polling loop checks; threadProgress keeps the
                    // last offset reached.
                    this.downLength = -1;
                    Log.d(TAG, "download failed:");
                    e.printStackTrace();
                }
            } else {
                finished = true;
            }
        }

        public boolean isFinished() {
            return finished;
        }

        public long getDownloadedBytes() {
            return downLength;
        }
    }

    /**
     * Persists one offset per range number in its own preference group, so clearRecords removes
     * only these offsets.
     */
    static class DownloadRecordStore {
        private Context context = null;
        DownloadRecordStore(Context context) {
            this.context = context;
        }

        public void saveRecords(Map<Integer, Long> downInfo) {
            for (Map.Entry<Integer, Long> entry : downInfo.entrySet()) {
                PreferencesHelperBridge.putLong(context, "lebian_module_bwbxdloader_multi_thread",
                        String.valueOf(entry.getKey()), entry.getValue());
            }
        }

        /**
         * Returns string values keyed by range number; multiThreadDownload parses both.
         */
        public Map<String, String> loadRecords() {
             Map<String, String> map = PreferencesHelperBridge.getAll(context, "lebian_module_bwbxdloader_multi_thread");
             Log.d(TAG, "get download map size:" + map);
             return map;
        }

        public void clearRecords() {
             PreferencesHelperBridge.clear(context, "lebian_module_bwbxdloader_multi_thread");
        }
    }

    /**
     * The cast to the type parameter is unchecked, so a checked exception can be thrown without a
     * throws clause; the return type lets callers write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

    /**
     * The progress broadcast is limited to this app's own package.
     */
    static void publishProgress(int progress){
        Log.d(TAG, "publishProgress progress:" + progress);

        Intent intent = new Intent("com.galtenor.open.action.downloadcomponent.progress");
        intent.setPackage(context.getPackageName());
        intent.putExtra("progress", progress);
        context.sendBroadcast(intent);
    }

    /**
     * Fires 20 seconds from now and then every 20 seconds, waking the device, with an intent whose
     * alarmcheck extra sends init down its wifi-only alarm path.
     */
    private static void startAlarm(int type) {
        Log.d(TAG, "startAlarm");
        Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.setPackage(context.getPackageName());
        intent.putExtra("alarmcheck", true);
        intent.putExtra("dlsType", dlsType);
        intent.putExtra("dlsZipType", type);

        // FLAG_CANCEL_CURRENT replaces any earlier pending intent, so the alarm always carries the
        // current dlsType and zipType.
        PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        long time = System.currentTimeMillis();
        am.setRepeating(AlarmManager.RTC_WAKEUP, time + 20000, 20000, pi);
    }

    /**
     * Builds an intent with the same action, package and request code as startAlarm;
     * pending-intent matching ignores extras, so this cancels that alarm.
     */
    static void cancelAlarm() {
        Log.d(TAG, "cancelAlarm");
        Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.setPackage(context.getPackageName());
        intent.putExtra("alarmcheck", true);
        intent.putExtra("dlsType", dlsType);

        PendingIntent pi = PendingIntent.getService(context, 0, intent, 0);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
    }

}
