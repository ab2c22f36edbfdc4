package com.galtenor.lebian.main.download;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.lebian.main.AbTestManager;
import com.galtenor.lebian.main.DeepLearnManager;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.EventSender;
import com.galtenor.lebian.main.storage.HuListEntry;
import com.galtenor.lebian.main.HttpUtil;
import com.galtenor.lebian.main.ExecutorHolder;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipFile;

// Opening part of the BwbxUtil class: the constants and static state used by the resource
// download flow, and the routines that fetch a missing file with retries and report its
// progress. These members are declared in other parts of the class and are used here:
//   private static long downloadFileHttp(String fileName, String url, byte[] data, int offset, int length)
//   static boolean checkMd5(String fileName, String tempFile)
//   private static void notifyDownloadError(long resultCode)
//   private static boolean isExcludedAsset(String fileName)
//   private static String getBaseUrl(int index)
//   private static String encodeUrl(String text)
//   public static void transferMissing(String fileName, String current)
//   public static void downloadAll(boolean force)
//   public static void downloadedProgress(long size)
//   public static void handleDownloadFailed(long resultCode, int responseCode, String url)
//   public static boolean isBigAsset(Context context)
public class BwbxUtil {
    public static final String ACTION_CANCEL_DOWNLOAD_ALL = ".action.CANCEL_DOWNLOAD_ALL";
    public static final String ACTION_DATA = "data";
    public static final String ACTION_DOWNLOAD_ALL = ".action.DOWNLOAD_ALL";
    public static final String ACTION_DOWNLOAD_ALL_LATER = ".action.DOWNLOAD_ALL_LATER";
    public static final String ACTION_DOWNLOAD_CONTROL = ".action.DOWNLOAD_CONTROL";
    public static final String ACTION_DOWNLOAD_FULL_RES_IN_MOBILE = ".action.DOWNLOAD_FULL_RES_IN_MOBILE";
    public static final String ACTION_DOWNLOAD_MISSING_PROGRESS = ".action.DOWNLOAD_MISSING_PROGRESS";
    public static final String ACTION_EXTRACT_FINISHED = ".action.EXTRACT_FINISHED";
    public static final String ACTION_FINISHED = ".action.FINISHED";
    public static final String ACTION_FLOAT_WINDOW = ".action.ACTION_FLOAT_WINDOW";
    public static final String ACTION_PLAT_DO = "com.galtenor.open.action.PLAT_DO";
    public static final String ACTION_PRE_FETCH = ".action.PRE_FETCH";
    public static final String ACTION_PROGRESS = "progress";
    public static final String ACTION_QUERY_RETRY = ".action.QUERY_RETRY";
    public static final String ACTION_QUERY_USER = ".action.QUERY_USER";
    public static final String ACTION_RECORD_SIZE = ".action.RECORD_SIZE";
    public static final String ACTION_SIZE = "size";
    public static final String ACTION_TYPE = "type";
    public static final String ACTION_URL = "url";
    public static final String ACTION_USER_ACTION = ".action.USER_ACTION";
    public static final String ACTION_USER_CLICK = ".action.USER_CLICK";
    public static final String ACTION_USER_RETRY = ".action.USER_RETRY";
    public static final String AL = "rcdnal";
    public static final String AWS = "rcdnaws";
    public static final String CDN_B = "cdnbres";
    public static final String CDN_M = "cdnmres";
    public static final int COCOS = 2;
    public static final int DL_ALREADY = -3;
    public static final int DL_INIT_NOT_FINISH = -5;
    public static final int DL_IS_FULL_PKG = -2;
    public static final int DL_NET_ERROR = -1;
    public static final int DL_SPACE_NOT_ENOUGH = -4;
    public static final int DL_START = 1;
    public static final int DL_TIME_OUT = -7;
    public static final int DL_UNKNOWN = -6;
    public static final int LAYA = 8;
    public static final String NO_EXIST = "lebian_no_exist";
    public static final String SECOND_CN = "cn";
    public static final String SECOND_OVS = "hk";
    public static final String SECOND_SG = "sg";
    public static final String SECOND_TW = "tw";
    public static final int UE3 = 6;
    public static final int UE4 = 3;
    public static final String UKD = "rcdnukd";
    public static final int UNITY = 1;
    public static final int UNITY_BIG_ASSET = 5;
    private static HashMap<String, HuListEntry> huEntries;
    public static final int WANMEI = 4;
    public static final int WANMEI_XIAOAO = 7;
    public static final String WS = "rcdnws";
    private static ZipFile patchZip;
    private static ZipFile patchZip2;
    private static String lastPath;
    private static short abTestLevel;
    public static int count;
    static Context appContext;
    private static String bwbxFilePath;
    private static String bwbxFilePrefix;
    public static boolean failure;
    static String currentDownloadingName;
    static String baseDir;
    public static BufferedWriter newContentBufw;
    public static FileWriter newContentFw;
    static long savedSize;
    private static Object retryLock = new Object();
    static Object downloadLock = new Object();
    private static Object notifyLock = new Object();
    static Map<String, String> expectedMd5s = new TreeMap<>();
    public static List<String> fileSetDl = new ArrayList<>();
    static List<String> missingFiles = new ArrayList<>();
    private static boolean firstRun = true;
    static boolean isCurrentDownloading = false;
    static boolean allowAll = false;
    public static boolean DEBUG = false;
    static boolean initialized = false;
    static int versionCode = 0;
    private static String lastVersion = "-1";
    static String cachePath = null;
    private static String gamePackage = null;
    private static String resRoot = null;
    private static String patchRoot = null;
    private static String backupRoot = null;
    private static boolean weakNetworkChecked = false;
    public static boolean downloadLater = false;
    private static boolean isQuiet = false;
    public static int ACTION_TYPE_QUERY = 1;
    public static int ACTION_TYPE_PROGRESS = 2;
    public static int ACTION_TYPE_DOWNLOAD_FULL = 3;
    public static int ACTION_TYPE_CHECK_FOREGROUND = 4;
    public static int ACTION_TYPE_CANCEL_CHECK_FOREGROUND = 5;
    public static int ACTION_TYPE_CLEAN_EXIT = 6;
    public static int ACTION_TYPE_DOWNLOAD_MISSING = 7;
    public static int ACTION_TYPE_SWITCH_FULL = 8;
    public static int ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI = 9;
    public static int ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER = 10;
    public static int ACTION_TYPE_DOWNLOAD_ALL_RES = 11;
    public static int ACTION_TYPE_PRELOAD_DIALOG = 12;
    public static int ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER_INTERFACE = 13;
    public static int ACTION_TYPE_REMAINGING_RES_DOWNLOADING = 14;
    private static int INDEX_FIRST = 0;
    private static int INDEX_SECOND = 1;
    private static int INDEX_THIRD = 2;
    static int MAX_RETRY_COUNT = 3;
    private static int CONNECT_TIMEOUT = 15000;
    private static int missingSizeLimit = 5242880;
    static int READ_TIMEOUT = 10000;
    private static int oldUserMissingCondition = 20;
    private static int oldUserCount = 3;
    private static int RETRY_DELAY = 60000;
    static long laterSize = 0L;
    private static int missingCount = 0;
    static volatile int downloadingCount = 0;
    static volatile long downloadedBytes = 0L;
    static boolean paused = false;
    private static int progressPercent = 0;
    static int encodeMode = BwbxUtil.MAX_RETRY_COUNT;
    private static long startTime = 0L;
    private static long endTime = 0L;
    private static long lastProgressTime = 0L;
    private static long lastProgressSize = 0L;
    public static long dlAllTime = 0L;
    public static long dlAllSize = 0L;
    public static boolean stopSpeed = false;
    static boolean fullDownloading = false;
    private static boolean showProgress = true;
    private static boolean isFirstProgress = true;
    private static boolean progressVisible = false;
    private static Object progressLock = new Object();
    private static int progressCount = 0;
    public static int ERR_NETWORK = -2;
    public static int ERR_SPACE_NOT_ENOUGH = -3;
    public static int ERR_TIMEOUT = -4;
    public static int ERR_MD5_MIS = -5;
    public static int ERR_RENAME_FAIL = -6;
    public static int ERR_RET_CODE = -7;
    static boolean bigAssetChecked = false;
    private static long cachedDownloadSize = -1L;
    private static long lastDlTime = -1L;
    private static long cachedSizeType2 = -1L;
    private static long installTime = -1L;
    private static String lastError = null;
    static int responseCode = 0;
    static int queryRetryCount = 0;
    static int MAX_QUERY_RETRY_COUNT = 10;
    private static int dialogRetryCount = 0;
    private static int MAX_DIALOG_RETRY_COUNT = 10;
    static int reportRetryCount = 0;
    static int MAX_REPORT_RETRY_COUNT = 10;
    public static int DIALOG_TYPE_FIRST = 1;
    public static int DIALOG_TYPE_SECOND = 2;
    public static int DIALOG_TYPE_OLD_USER = 3;
    public static int DIALOG_TYPE_OLD_USER_FIRST = 4;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_UNKNOWN = 5;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_MD5_MIS = 6;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_ERR_NETWORK = 7;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_TIMOUT = 8;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_SPACE_NOT_ENOUGH = 9;
    public static int DIALOG_TYPE_DOWNLOAD_FAILED_RENAME_FAIL = 10;
    public static int DIALOG_TYPE_SWITCH_MOBILE = 11;
    public static int DIALOG_TYPE_SECOND_INTERFACE = 12;
    public static int DIALOG_TYPE_REMAINING_RES_DOWNLOADING = 13;
    public static int DIALOG_TYPE_NET_POOR = 14;
    private static String exceptionInfo = null;
    static String lastUrl = null;
    static int downloadRound = 0;
    private static boolean firstRoundReport = true;
    static boolean userRetrying = false;
    static boolean autoDownload = true;
    static boolean checkForeground = true;
    static boolean extractDone = false;
    static DownloadSession downloadSession = null;
    public static boolean isMultiEnd = true;
    public static boolean isSwitch = false;
    public static boolean gIsUnity = true;
    private static int lastDialogType = -1;
    public static boolean userApproveDownload = false;
    static String currentRequestName = null;
    static Object requestLock = new Object();
    private static boolean isWaitingForNotify = false;
    static CopyOnWriteArrayList<String> pendingFiles = new CopyOnWriteArrayList<>();
    private static long firstMissingTime = 0L;
    private static long lastMissingTime = 0L;
    static AtomicBoolean downloadAllStarted = new AtomicBoolean(false);
    private static boolean soExtracted = false;
    static boolean missingPromptEnabled = false;
    private static long lastReportTime = 0L;
    static int downloadMode = 1;
    static String bigAssetPath = "assets/lbres.rdata.mp4";
    public static int gEngine = -1;
    private static boolean engineChecked = false;
    static final Object zipLock = new Object();
    static long zipSize = 0L;
    static long zipOffset = 0L;
    static int CHECK_INTERVAL = 5000;
    private static ZipFile apkZip = null;
    private static ZipFile resZip = null;
    private static String[] assetList = null;
    public static boolean needSoOut = false;
    static volatile boolean floatWindowShown = false;
    public static String GAME_UPDATE_PATH = null;
    static Handler progressHandler = new ProgressHandler(Looper.getMainLooper());
    static final Runnable finishTask = new FinishTask();
    static final Runnable deferredTask = new DeferredTask();
    static final Runnable pendingTask = new PendingTask();
    static final Runnable scheduledTask = new ScheduledTask();
    static final Runnable delayedTask = new DelayedTask();
    static final Runnable queuedTask = new QueuedTask();
    private static BroadcastReceiver downloadReceiver = new DownloadReceiver();
    public static Boolean mIsSmall = null;
    public static float zipRatio = 0.0F;
    private static int cachedEngine = -1;

    /**
     * Memoizes GameUtil.getOrigSize in four slots keyed by (type == 2, cache). Any negative value
     * counts as "not cached", so a negative result from getOrigSize is fetched again on every
     * call.
     */
    private static long getCachedOrigSize(Context context, boolean cache, int type) {
        // Only type 2 selects the second pair of slots. Every other type, including 1, shares the
        // first pair.
        int nModuleCode = (type == 2) ? 1 : 0;
        long downSize;
        if (nModuleCode == 0) {
            if (cache && lastDlTime >= 0) {
                return lastDlTime;
            }
            if (!cache && cachedDownloadSize >= 0) {
                return cachedDownloadSize;
            }
        } else {
            if (cache && installTime >= 0) {
                return installTime;
            }

            if (!cache && cachedSizeType2 >= 0) {
                return cachedSizeType2;
            }
        }
        GameUtil gameUtil = GameUtil.getIntance();
        downSize = gameUtil.getOrigSize(cache, type);
        if (nModuleCode == 0) {
            if (cache) {
                lastDlTime = downSize;
            } else {
                cachedDownloadSize = downSize;
            }
        } else {
            if (cache) {
                installTime = downSize;
            } else {
                cachedSizeType2 = downSize;
            }
        }
        return downSize;
    }

    /**
     * Fetches one missing file into cachePath, trying base URLs 0..2 in rotation, and returns the
     * local path, or "" once every retry round has failed. When fileData is non-null the bytes go
     * to that buffer, and the md5 check and rename are skipped.
     */
    private static String downloadMissing(String filename, byte[] fileData, int offset, int length) {
        DeepLearnManager.getInstance().postVisited(filename);
        Log.d("lbplatform BwbxUtil", "downloadMissing filename:" + filename);
        bwbxFilePath = new StringBuffer(cachePath).append(filename).toString();
        if (isExcludedAsset(filename)) {
            return bwbxFilePath;
        }
        int behavior = AbTestManager.getInstance(appContext).getBehavior(1);
        if (behavior == 4) {
            // Behavior 4 lowers the threshold to 1 MiB and behavior 5 raises it to 10 MiB. Any
            // other behavior keeps the previous value, which starts at 5242880 (5 MiB).
            missingSizeLimit = 1024 * 1024;
        } else if (behavior == 5) {
            missingSizeLimit = 1024 * 1024 * 10;
        }
        // The pre-increment runs on every call, including calls that then wait on a download
        // already in progress. With the defaults it becomes true from the 20th missing file while
        // abTestLevel is at most 3.
        boolean isFirstMissingFile = ++missingCount >= oldUserMissingCondition && abTestLevel <= oldUserCount;

        if (downloadLater) {
            // Weak-network check for deferred mode: more than 10 seconds spent in total while less
            // than missingSizeLimit bytes have arrived.
            if (!weakNetworkChecked && abTestLevel <= oldUserCount && dlAllTime > 10 * 1000 && dlAllSize < missingSizeLimit) {
                Log.d("lbplatform BwbxUtil", "current size = " + dlAllSize + " time = " + dlAllTime);
                stopSpeed = true;
                boolean weakNetworkDialog = GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_DIALOG_NETWORK_WEAK_BWBX", true);
                if (weakNetworkDialog) {
                    progressHandler.removeMessages(5);
                    Message msgDialog = progressHandler.obtainMessage(5);
                    msgDialog.arg2 = 1;
                    progressHandler.sendMessageDelayed(msgDialog, 0);
                    // abTestLevel goes up only when the dialog is actually posted. Once it passes
                    // oldUserCount, neither this check nor the old-user prompt fires again.
                    abTestLevel++;
                }
            }

            if (HttpUtil.isConnected(appContext)) {
                // Arrival at the size limit, or at the missing-count threshold, ends deferred
                // mode. downloadLater is cleared on both branches, so this fires at most once per
                // deferral.
                if (laterSize >= missingSizeLimit || isFirstMissingFile) {
                    dlAllTime = 0;
                    dlAllSize = 0;
                    boolean always = GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_FIRST_DIALOG_ALWAYS_BWBX", false);
                    // A full download starts without asking when the float window is shown, or on
                    // unmetered Wi-Fi unless the always-show setting is on. Otherwise the user is
                    // prompted with message 4.
                    if ((floatWindowShown) || (HttpUtil.isUnmeteredWifi(appContext) && !always)) {
                        downloadLater = false;
                        downloadAll(false);
                    } else {
                        if (isFirstMissingFile) {
                            //只提示一次
                            isFirstMissingFile = false;
                            missingCount = 0;
                        }
                        downloadLater = false;
                        progressHandler.removeMessages(4);
                        Message msgDialog = progressHandler.obtainMessage(4);
                        msgDialog.arg2 = 3;
                        progressHandler.sendMessageDelayed(msgDialog, 0);
                    }
                }
            }
        } else {
            if (!weakNetworkChecked && abTestLevel <= oldUserCount) {
                // Average speed under 102 bytes per ms (about 100 KB/s), measured over more than 5
                // seconds or across at least 5 missing files. The dlAllTime > 0 guard prevents a
                // division by zero.
                if (dlAllTime > 0 && dlAllSize / dlAllTime < 102 && (dlAllTime > 5000 || missingCount >= 5)) {
                    Log.d("lbplatform BwbxUtil", "current size = " + dlAllSize + " time = " + dlAllTime);
                    stopSpeed = true;
                    boolean weakNetworkDialog = GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_DIALOG_NETWORK_WEAK_BWBX", true);
                    if (weakNetworkDialog) {
                        progressHandler.removeMessages(5);
                        Message msgDialog = progressHandler.obtainMessage(5);
                        msgDialog.arg2 = 1;
                        progressHandler.sendMessageDelayed(msgDialog, 0);
                        abTestLevel++;
                    }
                }
            }
        }

        String name = filename;

        // In big-asset mode 1, in-memory reads are served from the single packed asset instead of
        // the per-file path.
        if (fileData != null && isBigAsset(appContext) && 1 == downloadMode) {
            name = bigAssetPath;
        }

        bwbxFilePrefix = new StringBuffer(getBaseUrl(0)).append(encodeUrl(name)).toString();

        // Only file downloads are de-duplicated. Buffer reads always go through the retry loop
        // below.
        if (fileData == null) {
            synchronized (downloadLock) {
                // A second request for the file currently being downloaded or requested blocks
                // here until downloadLock is notified. It then returns the path without checking
                // whether that download succeeded.
                if (filename.equals(currentDownloadingName) || filename.equals(currentRequestName)) {
                    Log.d("lbplatform BwbxUtil", "already downloading " + filename);
                    if (filename.equals(currentDownloadingName)) {
                        isCurrentDownloading = true;
                    }
                    if (filename.equals(currentRequestName)) {
                        allowAll = true;
                    }
                    {
                        long curMills = System.currentTimeMillis();
                        // A gap of more than 3 seconds since the last download ended starts a
                        // fresh progress timing. A shorter gap cancels the pending hide (message
                        // 1), so the progress display does not flicker off between back-to-back
                        // files.
                        if (curMills - endTime > 3 * 1000) {
                            startTime = curMills;
                            isFirstProgress = true;
                            Log.d("lbplatform BwbxUtil", "startTime=" + startTime);
                        } else {
                            Log.d("lbplatform BwbxUtil", "remove hide progress");
                            progressHandler.removeMessages(1);
                        }
                    }
                    try {
                        downloadLock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isCurrentDownloading = false;
                    allowAll = false;
                    Log.d("lbplatform BwbxUtil", "download finished");
                    return bwbxFilePath;
                }
                // Stored under downloadLock so that concurrent callers see the name before they
                // check it.
                baseDir = filename;
            }
        }

        if (!isQuiet && currentDownloadingName != null && currentDownloadingName.length() > 0
                && GameUtil.getIntance().getNotifySwitch(5)) {
            transferMissing(filename, currentDownloadingName);
        }

        //发送事件记录
        Bundle trackParams = new Bundle();
        trackParams.putInt("lbevent", 1);
        trackParams.putString("missing", filename);
        EventSender.sendEvent(appContext, trackParams);

        if (GameUtil.getIntance().getNotifySwitch(7)) {
            downloadRound++;
            // The finishTask report is scheduled only on the first round,
            // GameUtil.getIntervalTime() ms after it.
            if (firstRoundReport) {
                firstRoundReport = false;
                long gameInterval = GameUtil.getIntervalTime();
                progressHandler.postDelayed(finishTask, gameInterval);
            }
        }

        String fileToSave = bwbxFilePath;
        int retryCount = MAX_RETRY_COUNT;
        // Data is written to "<path>.dl" and renamed only after the md5 check, so a partial file
        // never appears under its final name.
        String tempFile = fileToSave + ".dl";

        long downloadResult;
        long ret;

        Thread thread = Thread.currentThread();
        int threadPriority = thread.getPriority();
        // Raised while the game thread waits on this file. The original priority is restored after
        // the loop.
        thread.setPriority(Thread.MAX_PRIORITY);

        ArrayList<Integer> retriedNum = new ArrayList<Integer>();
        isWaitingForNotify = true;
        int currentIndex = 0;
        int retryTimes = 3;
        while (true) {
            downloadResult = downloadFileHttp(tempFile, bwbxFilePrefix, fileData, offset, length);
            ret = downloadResult;
            // A file result must both pass md5 and be renamed. The rename outcome is judged by
            // whether the target exists, since renameTo's return value is ignored.
            if (ret >= 0 && fileData == null) {
                if (!checkMd5(filename, tempFile)) {
                    // An md5 mismatch marks the current mirror index as bad, and the rotation
                    // below skips it from then on.
                    ret = ERR_MD5_MIS;
                    retriedNum.add(currentIndex);
                }
                // A result of exactly 0 counts as a failure below, even when the md5 check passed.
                if (ret > 0) {
                    new File(tempFile).renameTo(new File(bwbxFilePath));
                    if (!new File(bwbxFilePath).exists()) {
                        ret = ERR_RENAME_FAIL;
                    }
                }
            }

            if (ret > 0) {
                break;
            }

            //检测是否是FileNotFound exception
            if (exceptionInfo != null && exceptionInfo.contains("FileNotFoundException")) {
                GameUtil.setResRootData(appContext);
                //重新设置缓存路径
                cachePath = GameUtil.getCachePath(appContext, String.valueOf(versionCode));
                bwbxFilePath = new StringBuffer(cachePath).append(filename).toString();
                tempFile = bwbxFilePath + ".dl";
                Log.d("lbplatform BwbxUtil", "lastSavedPath changed:" + bwbxFilePath);
            }
            if (retriedNum.size() < 3) {
                // Moves to the next mirror index modulo 3 that has not failed md5. For example,
                // with index 1 bad, starting from 0 the order is 2, then 0. The loop ends because
                // fewer than 3 indexes are bad.
                do {
                    currentIndex = (currentIndex + 1) % 3;
                } while (retriedNum.contains(currentIndex));
            } else {
                // 所有地址都校验失败，不再等待重试
                retryCount = 0;
            }

            // Inner tries move straight on to the next mirror with no wait. There are three tries
            // at first, then one try per remaining good mirror in each later round.
            if (--retryTimes > 0) {
                bwbxFilePrefix = new StringBuffer(getBaseUrl(currentIndex)).append(encodeUrl(name)).toString();
                continue;
            }
            // Outer rounds: up to MAX_RETRY_COUNT - 1 waits. Each wait blocks until something
            // calls notify on retryLock, then sleeps 3 seconds.
            if (--retryCount > 0) {
                retryTimes = 3 - retriedNum.size();
                bwbxFilePrefix = new StringBuffer(getBaseUrl(currentIndex)).append(encodeUrl(name)).toString();
                // Error reporting happens before the wait, so the retry signal presumably comes in
                // response to it.
                notifyDownloadError(ret);

                synchronized (retryLock) {
                    try {
                        Log.d("lbplatform BwbxUtil", "before retry...");
                        retryLock.wait();
                        Thread.sleep(3000);
                        Log.d("lbplatform BwbxUtil", "after retry...");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                Log.d("lbplatform BwbxUtil", "downloadMissing hit MAX_RETRY_COUNT, ignore");
                // The failure handler is called at most MAX_DIALOG_RETRY_COUNT (10) times over the
                // whole process. The dialog message below is posted every time.
                if (dialogRetryCount < MAX_DIALOG_RETRY_COUNT) {
                    dialogRetryCount++;
                    handleDownloadFailed(ret, responseCode, bwbxFilePrefix);
                }
                // An empty path is the failure result handed back to the caller.
                bwbxFilePath = "";
                progressHandler.removeMessages(5);
                Message msgDialog = progressHandler.obtainMessage(5);
                msgDialog.obj = true;
                msgDialog.arg2 = 3;
                progressHandler.sendMessageDelayed(msgDialog, 0);
                break;
            }
        }
        thread.setPriority(threadPriority);
        // Wakes one thread waiting on notifyLock once this download stops, whether it succeeded or
        // failed.
        synchronized (notifyLock) {
            isWaitingForNotify = false;
            notifyLock.notify();
        }

        // Progress counts the buffer length for in-memory reads, or the final file size otherwise.
        // It is skipped when the last attempt returned a negative code.
        if (downloadResult >= 0 && (fileData != null || (new File(bwbxFilePath).exists()))) {
            long downloadSize = fileData != null ? fileData.length : new File(bwbxFilePath).length();
            downloadedProgress(downloadSize);
        }

        //缺失资源次数达到阈值时弹出全量资源下载框
        if (isFirstMissingFile && GlobalSettingsHelper.getGlobalBoolean(appContext, "CHECK_OLD_USER_AUTO", false)) {
            progressHandler.removeMessages(5);
            Message msgDialog = progressHandler.obtainMessage(5);
            msgDialog.obj = true;
            msgDialog.arg2 = 3;
            progressHandler.sendMessageDelayed(msgDialog, 0);
            abTestLevel++;
            missingCount = 0;
        }

        return bwbxFilePath;
    }

    /**
     * Runs SingleFileDownloadThread on the secondary pool. The result comes back through callBack,
     * not here.
     */
    private static void submitSingleDownload(SingleDownloadCallBack callBack) {
        ExecutorHolder.getSecondaryPool().execute(new SingleFileDownloadThread("BwbxUtil:singleFileDownloadProgress", callBack));
    }

    /**
     * Called once per single-file download with the file name and an integer result code.
     */
    public interface SingleDownloadCallBack {
        public void onSingleResult(String name, int result);
    }

    private static long getOrigSizeForType1(Context context, boolean cache) {
        return getCachedOrigSize(context, cache, 1);
    }

}
