/*
 * Serves game asset files that a small install package lacks. A requested path is mapped into a
 * per-version cache directory and taken from a local zip when one holds it; otherwise it is
 * fetched over HTTP from one of three mirror base URLs, checked against an expected MD5 and
 * renamed into place from a ".dl" temp file. Nearly all state is static and shared by game threads
 * calling getMissingFile, worker threads started from init, and the main-looper progressHandler,
 * which carries delayed dialog and progress messages. init sets appContext, versionCode and
 * cachePath, loads the expected file list with its hashes, and registers a receiver for the
 * download actions; most other methods read that state. A missing file passes through
 * getMissingFile, downloadMissing, downloadFileHttp and checkMd5: callers asking for a file
 * already in flight wait on downloadLock, and a failed round waits on retryLock until userRetry.
 */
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
import com.galtenor.lebian.main.UserFlagUtil;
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

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;
import android.util.Xml;

import com.galtenor.lebian.main.BGService;
import com.galtenor.lebian.main.HuListParser;
import com.galtenor.lebian.main.Launcher;
import com.galtenor.lebian.main.LebianStreams;
import com.galtenor.lebian.main.LoadLib;
import com.galtenor.lebian.main.LookupBytes;
import com.galtenor.lebian.main.PreferencesHelperBridge;
import com.galtenor.lebian.main.VersionManager;
import com.galtenor.lebian.main.ZipDirectory;
import com.galtenor.lebian.main.bwbx.archive.AssetCache;
import com.galtenor.lebian.main.storage.HuListManager;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;

import org.apache.http.conn.ConnectTimeoutException;
import org.xmlpull.v1.XmlPullParser;

// BwbxUtil: the constants and static state used by the resource
// download flow, and the routines that fetch a missing file with retries and report its
// progress.
public class BwbxUtil {
    /**
     * Entries that begin with a dot are suffixes: the code puts the app's package name in front,
     * as getPackageName() + ".action.QUERY_RETRY" does in notifyDownloadError, so each app sends
     * and listens on its own action names. init registers seven of these for downloadReceiver.
     */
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
    /**
     * Engine ids. getEngine stores one of these in gEngine, picking the first whose library it
     * finds under lib/ in the package, and falls back to COCOS when none matches or the scan
     * throws.
     */
    public static final int COCOS = 2;
    /**
     * Result codes that sendDownloadInfo puts in the "result" extra. checkDlFullRes sends
     * DL_IS_FULL_PKG, DL_ALREADY, DL_NET_ERROR and DL_SPACE_NOT_ENOUGH when it refuses, and
     * downloadFullRes sends DL_START once that check passes.
     */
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
    /**
     * Zip of the copy kept at getSdApk's path, opened by initRecordedApk when that file exists;
     * getFileSize reads compressed sizes from it after trying apkZip.
     */
    private static ZipFile patchZip;
    /**
     * One zip handle reused across extractFromZip calls. It is closed and reopened whenever the
     * next candidate path differs or its file has vanished, so at most one such handle is open at
     * a time.
     */
    private static ZipFile patchZip2;
    private static String lastPath;
    /**
     * Counts weak-network and old-user prompts raised by downloadMissing. Those prompts are raised
     * only while the count is at most oldUserCount, and downloadFullRes asks for a one-button
     * dialog once it reaches 2 and AB behavior 2 is 6.
     */
    private static short abTestLevel;
    public static int count;
    static Context appContext;
    private static String bwbxFilePath;
    private static String downloadUrl;
    public static boolean failure;
    /**
     * Compared by downloadMissing and singleFileDownload to spot a request for a file that is
     * already being fetched.
     */
    static String currentDownloadingName;
    /**
     * The last file downloadMissing began fetching, recorded under downloadLock;
     * singleFileDownload reports progress for this name instead of queuing it again.
     */
    static String missingFileName;
    public static BufferedWriter newContentBufw;
    public static FileWriter newContentFw;
    static long savedSize;
    /**
     * downloadMissing waits here after a failed round, once it has broadcast QUERY_RETRY; each
     * notify from userRetry wakes one waiting download.
     */
    private static Object retryLock = new Object();
    /**
     * A whole-file request for a name that is already being fetched waits on this lock;
     * userDownload notifies one waiter.
     */
    static Object downloadLock = new Object();
    /**
     * Notified once downloadMissing leaves its retry loop, after isWaitingForNotify has been
     * cleared under the same lock.
     */
    private static Object notifyLock = new Object();
    /**
     * 文件名和md5映射map
     */
    static Map<String, String> expectedMd5s = new TreeMap<>();
    /** The files to download. */
    public static List<String> fileSetDl = new ArrayList<>();
    /**
     * Files queued by singleFileDownload; being a CopyOnWriteArrayList, adds and contains checks
     * from several threads need no extra lock.
     */
    static CopyOnWriteArrayList<String> missingFiles = new CopyOnWriteArrayList();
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
    static boolean isQuiet = false;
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
    /**
     * Rounds a missing file gets in downloadMissing, each round being up to three attempts across
     * the mirrors. With the value 3, a file can take up to nine attempts and two waits for
     * userRetry.
     */
    static int MAX_RETRY_COUNT = 3;
    private static int CONNECT_TIMEOUT = 15000;
    /**
     * In bytes: 5 MiB here. init replaces it from MISSING_SIZE_LIMIT in megabytes, and
     * downloadMissing overrides it for AB behavior 4 (1 MiB) or 5 (10 MiB). In later mode,
     * laterSize reaching this value triggers the full download or its dialog.
     */
    private static int missingSizeLimit = 5242880;
    static int READ_TIMEOUT = 10000;
    /**
     * Number of missing-file calls after which downloadMissing treats the user as an old user who
     * is due the full-download prompt; init reads it from OLD_USER_MISSING_CONDITION.
     */
    private static int oldUserMissingCondition = 20;
    /**
     * Upper bound on abTestLevel up to which the weak-network and old-user prompts may still be
     * raised; init reads it from SHOW_OLD_USER_COUNT.
     */
    private static int oldUserCount = 3;
    private static int RETRY_DELAY = 60000;
    /**
     * Bytes fetched since downloadAllLater reset it; the finally block of downloadFileHttp adds
     * the size of each successful network request.
     */
    static long laterSize = 0L;
    private static int missingCount = 0;
    static volatile int downloadingCount = 0;
    /**
     * Bytes summed by downloadedProgress over completed files; the big-asset percent,
     * getCurrentDlSize and sendDownloadProportionInfo all read it.
     */
    static volatile long downloadedBytes = 0L;
    static boolean paused = false;
    private static int progressPercent = 0;
    static int encodeMode = BwbxUtil.MAX_RETRY_COUNT;
    private static long startTime = 0L;
    private static long endTime = 0L;
    private static long lastProgressTime = 0L;
    private static long lastProgressSize = 0L;
    /**
     * Accumulated together with dlAllSize in the finally block of downloadFileHttp.
     * downloadMissing divides the two to get bytes per millisecond for its weak-network test, and
     * resets both when it raises the full-download prompt.
     */
    public static long dlAllTime = 0L; // 有效的下载耗时
    public static long dlAllSize = 0L; // 下载资源的大小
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
    public static int ERR_MD5_MIS = -5; // 文件md5不一致
    public static int ERR_RENAME_FAIL = -6;
    public static int ERR_RET_CODE = -7;
    static boolean bigAssetChecked = false;
    /**
     * -1 marks a slot not yet filled. getCachedOrigSize fills these four from
     * GameUtil.getOrigSize: one pair for zip type 2 and one pair shared by every other type.
     */
    private static long cachedZipSize = -1L;
    private static long cachedUnzipSize = -1L;
    private static long cachedZipSizeType2 = -1L;
    private static long cachedUnzipSizeType2 = -1L;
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
    //网络状况差异常弹窗
    public static int DIALOG_TYPE_NET_POOR = 14;
    static String exceptionInfo = null;
    static String lastUrl = null;
    static int downloadRound = 0;
    private static boolean firstRoundReport = true;
    static boolean userRetrying = false;
    static boolean autoDownload = true;
    static boolean checkForeground = true;
    static boolean extractDone = false;
    static BwbxStore currentListener = null;
    public static boolean isMultiEnd = true;
    public static boolean isSwitch = false;
    public static boolean gIsUnity = true;
    private static int lastDialogType = -1;
    public static boolean userApproveDownload = false;
    static String currentRequestName = null;
    static Object requestLock = new Object();
    private static boolean isWaitingForNotify = false;
    static CopyOnWriteArrayList<String> pendingFiles = new CopyOnWriteArrayList<>();
    static long missingCheckStartTime = 0L;
    private static long lastMissingTime = 0L;
    static AtomicBoolean downloadAllStarted = new AtomicBoolean(false);
    private static boolean soExtracted = false;
    static boolean missingPromptEnabled = false;
    private static long lastReportTime = 0L;
    static int downloadMode = 1;
    /**
     * Asset path used as the download name for ranged reads in big-asset mode, and as part of the
     * MD5 key in verifyBigAssetMd5.
     */
    static String bigAssetPath = "assets/lbres.rdata.mp4";
    /**
     * Cached engine type, -1 until detected.
     * 1 Unity3d, 3 UE4, 2 when no known engine library is found.
     */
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
    /**
     * Main-looper handler; every send in this class is preceded by removeMessages for the same
     * code. Code 1 is sent 500 ms after a download ends while a progress query is out, and is
     * cancelled when another download starts within 3 s. Codes 2 and 3 are cleared when downloads
     * follow each other within 500 ms. Codes 4 and 5 carry a dialog kind in arg2, 10 carries
     * requireSize in obj, 11 follows a prefetch network error, 12 retries updateResourceDomains,
     * and 13 follows a big-asset MD5 mismatch.
     */
    static Handler progressHandler = new DownloadMessageHandler(Looper.getMainLooper());
    static final Runnable foregroundCheckTask = new ForegroundCheckTask();
    static final Runnable downloadAllTask = new DownloadAllTask();
    static final Runnable missingFileTask = new MissingFileTask();
    static final Runnable updateCheckTask = new UpdateCheckTask();
    private static BroadcastReceiver downloadReceiver = new DownloadActionReceiver();
    /**
     * null until isSmallPkg asks VersionManager the first time; the answer is then kept for the
     * process.
     */
    public static Boolean mIsSmall = null;
    /**
     * 0 until getCurrentDlSize computes the ratio of the cache=true size totals to the cache=false
     * size totals.
     */
    public static float zipRatio = 0.0F;
    private static int cachedEngine = -1;

    private static boolean cancelled = false;
    /**
     * 15 s by default. init sets it from SHOW_LOADING_AFTER_DOWNLOAD_MISSING_TIME in seconds, and
     * a value of 0 turns on missingPromptEnabled so the progress query is made before the first
     * byte arrives.
     */
    private static int missingTimeMs = 15 * 1000;
    /**
     * Set by setFull together with fullInfo. While fullInfo is non-null, downloadFileHttp first
     * tries to extract the requested file from this zip before using the network.
     */
    private static ZipFile assetZip;
    private static String fullInfo;
    /**
     * Set by queryUserProgress once the query is broadcast, and cleared by dialogRejected. While
     * it is true, downloadFileHttp queues message 1 after each download and may send percent
     * broadcasts.
     */
    static boolean progress = false;    // 是否显示下载进度
    /**
     * Cleared when queryUserProgress posts message 3, and set again by downloadFileHttp whenever
     * more than 3 s have passed since the last download ended.
     */
    private static boolean firstProgressPending = true;
    /**
     * Content length of the most recent request, -1 when the server sent none; singleFileDownload
     * divides the size of a partial file by it.
     */
    private static long expectedLength = 0;
    private static long bytesSinceQuery = 0;
    private static String runningDir;
    private static String pathBwbx;
    static Object staticLock = new Object();
    /**
     * Paths that doRecord has already appended to fileSet.txt in this process, so each path is
     * written only once.
     */
    static List<String> pendingNames = new ArrayList<String>();
    // 下载成功的个数
    volatile static int completedCount = 0;
    static boolean saveProgress = false;
    private static int lastProgress = 0;
    static boolean chooseDownloadByUser = false;
    static boolean forceMobileDownload = false;
    /**
     * Cache directory of the previous version, derived from lastResultCode; getMissingFile and
     * checkFilesMd5 reuse files found there.
     */
    private static String lastCachePath = null;
    /**
     * "-1" until init reads the last version, which it does only when a file set has been loaded.
     */
    private static String lastResultCode = "-1";
    private static HashMap<String, HuListEntry> cacheEntries;
    /**
     * Mirror base URLs for indexes 0, 1 and 2 in getBaseUrl. Each ends with the tryflag path, and
     * updateResourceDomains stores them in preferences under keys that include versionCode.
     */
    private static String baseUrl = null;
    private static String baseUrlBackup = null;
    private static String baseUrlBackupSecond = null;
    // set when no stored base url exists and the default domain is used
    private static boolean useDefaultDomain = false;
    private static String lastUrlKey = null;
    /**
     * Entries split on ';' from the first line of the zmunity.small asset by loadExcludeList;
     * matchesExcludedSuffix tests names against them with endsWith.
     */
    private static String[] apkEntryPrefixes = null;
    /**
     * Sum of compressed entry sizes for the recorded files, added up by addFileSize.
     */
    static long origFileSize = 0;
    static final Runnable downloadLaterTask = new DownloadLaterTask();
    private static String savedInfo;
    private static String savedDetail;
    static String currentInfo;
    static String currentDetail;
    /**
     * The same map object as expectedMd5s, so a put through either name is seen through both. Keys
     * are relative paths such as "assets/x.bin". A null value means no expected hash, and checkMd5
     * then lets the file pass.
     */
    static Map<String, String> cfgFileSet = expectedMd5s;
    /**
     * Lines read from fileSet.txt when no file set ships with the package; initRecordedApk adds up
     * their sizes.
     */
    static List<String> recordList = new ArrayList<String>();
    /**
     * Files and bytes already present from a game update, added by countGameUpdated;
     * isDownloadFinished compares this count with the size of the file set.
     */
    static volatile int mTotalDownloadedAllCount = 0;
    static volatile long mTotalDownloadedAll = 0;
    static long downloadCheckTime = -1;
    static int retryCount = 0;
    static int failedCount = 0;
    static int maxRetry = 10;
    private static int checkCount = 0;
    static int maxSizeTasks = 10;
    private static boolean resExtracting = false;
    /**
     * Size of the installed package minus the compressed size of most assets entries, as computed
     * by initRecordedApk.
     */
    static long smallApkSize = 0;
    static int recordCheckInterval = 5000;
    static final Runnable recordSizeTask = new RecordSizeTask();
    /** path read from the try flag, cached after the first read */
    private static String filePath = null;
    /**
     * -1 means unknown, 0 no and 1 yes. isBigAsset fills it on the first call, and later calls
     * return the stored answer.
     */
    private static int isBigAssets = -1;
    private static String extraPath;
    static int updateRetryDelay = 60000;
    private static Object queryLock = new Object();
    private static int queryResult = 0;
    static int resCheckCount = 0;
    static Object downloadWaitLock = new Object();
    private static long contentLength = 0;
    static AtomicBoolean isDownloadRunning = new AtomicBoolean(false);
    static int retryTimes = 3;
    static int retryLeft = 0;
    static boolean canShowDialog = false;
    static boolean canDownload = false;
    static boolean isFinishing = false;
    static boolean wifiCheckedOnce = false;
    static boolean wifiDialogHandled = false;
    static boolean messageRemoved = false;

    /**
     * Memoises GameUtil.getOrigSize in four slots, chosen by the cache flag and by whether type is
     * 2. Every other type shares the first pair, so types 0 and 1 read the same values. A slot
     * that holds a negative result is queried again on the next call. Example: the first call with
     * (true, 1) stores its result in cachedUnzipSize, and a later call with (true, 0) returns that
     * value unchanged.
     */
    private static long getCachedOrigSize(Context context, boolean cache, int type) {
        int slotPair = (type == 2) ? 1 : 0;
        long origSize;
        if (slotPair == 0) {
            if (cache && cachedUnzipSize >= 0) {
                return cachedUnzipSize;
            }
            if (!cache && cachedZipSize >= 0) {
                return cachedZipSize;
            }
        } else {
            if (cache && cachedUnzipSizeType2 >= 0) {
                return cachedUnzipSizeType2;
            }

            if (!cache && cachedZipSizeType2 >= 0) {
                return cachedZipSizeType2;
            }
        }
        GameUtil gameUtil = GameUtil.getIntance();
        origSize = gameUtil.getOrigSize(cache, type);
        if (slotPair == 0) {
            if (cache) {
                cachedUnzipSize = origSize;
            } else {
                cachedZipSize = origSize;
            }
        } else {
            if (cache) {
                cachedUnzipSizeType2 = origSize;
            } else {
                cachedZipSizeType2 = origSize;
            }
        }
        return origSize;
    }

    /**
     * Fetches one missing file and returns its cache path, or "" after all rounds fail. It tries
     * the local zips first, then updates the weak-network and old-user prompt state, makes a
     * whole-file request that duplicates a fetch in flight wait for it, and loops over the three
     * mirrors with MD5 checks and a rename from ".dl". With fileData non-null, the bytes land in
     * that buffer and nothing is checked or renamed.
     */
    private static String downloadMissing(String filename, byte[] fileData, int offset, int length) {
        DeepLearnManager.getInstance().postVisited(filename);
        Log.d("lbplatform BwbxUtil", "downloadMissing filename:" + filename);
        // bwbxFilePath is shared static state. extractFromZip writes to it, so it must be set
        // before the zip check, and the return value is read back from it.
        bwbxFilePath = new StringBuffer(cachePath).append(filename).toString();
        // A copy found in the patch or full-resource zip avoids the network; in that case
        // missingCount is not raised.
        if (extractMissingFromZips(filename)) {
            return bwbxFilePath;
        }
        // Only AB behaviors 4 and 5 override the limit; any other value keeps the limit init read.
        int behavior = AbTestManager.getInstance(appContext).getBehavior(1);
        if (behavior == 4) {
            missingSizeLimit = 1024 * 1024;
        } else if (behavior == 5) {
            missingSizeLimit = 1024 * 1024 * 10;
        }
        // Every call that gets past the zip check counts. Example with the defaults: the 20th such
        // missing file makes this true if abTestLevel is still between 0 and 3.
        boolean oldUserPromptDue = ++missingCount >= oldUserMissingCondition && abTestLevel <= oldUserCount;

        // Later mode: here the prompts are driven by the size fetched since downloadAllLater
        // rather than by speed alone.
        if (downloadLater) {
            // Weak network in later mode means over 10 s spent downloading with less than
            // missingSizeLimit bytes fetched, for example 12 s for 2 MiB against the 5 MiB
            // default.
            if (!weakNetworkChecked && abTestLevel <= oldUserCount && dlAllTime > 10 * 1000 && dlAllSize < missingSizeLimit) {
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

            if (UserFlagUtil.isConnected(appContext)) {
                // When the size or count threshold is reached, the speed counters restart. The
                // full download then either starts without asking (float window shown, or
                // unmetered Wi-Fi unless the dialog is forced) or message 4 asks the user; both
                // paths leave later mode.
                if (laterSize >= missingSizeLimit || oldUserPromptDue) {
                    dlAllTime = 0;
                    dlAllSize = 0;
                    boolean always = GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_FIRST_DIALOG_ALWAYS_BWBX", false);
                    if ((floatWindowShown) || (UserFlagUtil.isUnmeteredWifi(appContext) && !always)) {
                        downloadLater = false;
                        downloadAll(false);
                    } else {
                        if (oldUserPromptDue) {
                            //只提示一次
                            oldUserPromptDue = false;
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
                // Below 102 bytes per ms (about 100 KB/s), after more than 5 s of downloading or 5
                // misses, counts as weak. Example: 480,000 bytes in 6,000 ms gives 80, so message
                // 5 is posted. Testing dlAllTime > 0 first avoids dividing by zero.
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

        // Ranged reads in big-asset mode with downloadMode 1 are fetched from the single
        // bigAssetPath file; the Range header then selects the slice.
        if (fileData != null && isBigAsset(appContext) && 1 == downloadMode) {
            name = bigAssetPath;
        }

        // The first attempt always uses mirror 0; encodeUrl URL-encodes each path segment of the
        // name.
        downloadUrl = new StringBuffer(getBaseUrl(0)).append(encodeUrl(name)).toString();

        // Only whole-file requests are deduplicated; ranged buffer reads may run side by side.
        if (fileData == null) {
            synchronized (downloadLock) {
                // The name is already being downloaded or was requested by another caller. This
                // caller waits instead of fetching it twice, and sets the flags that make
                // downloadFileHttp treat the fetch in flight as one a caller is waiting on.
                if (filename.equals(currentDownloadingName) || filename.equals(currentRequestName)) {
                    Log.d("lbplatform BwbxUtil", "already downloading " + filename);
                    if (filename.equals(currentDownloadingName)) {
                        isCurrentDownloading = true;
                    }
                    if (filename.equals(currentRequestName)) {
                        allowAll = true;
                    }
                    {
                        // Same 3 s rule as in downloadFileHttp: a long gap restarts the progress
                        // clock, and a short one cancels the pending message 1 so the progress
                        // display carries on.
                        long curMills = System.currentTimeMillis();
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
                        // A single wait with no loop. Any notify on downloadLock, userDownload's
                        // included, wakes it, and the method then returns whatever bwbxFilePath
                        // holds at that moment.
                        downloadLock.wait();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    isCurrentDownloading = false;
                    allowAll = false;
                    Log.d("lbplatform BwbxUtil", "download finished");
                    return bwbxFilePath;
                }
                // Recorded so that singleFileDownload reports progress for this name instead of
                // queuing it.
                missingFileName = filename;
            }
        }

        // Another file is already being fetched, so a transfer report naming both runs on the
        // primary pool; it is skipped while a quiet full download runs or notify switch 5 is off.
        if (!isQuiet && currentDownloadingName != null && currentDownloadingName.length() > 0
                && GameUtil.getIntance().getNotifySwitch(5)) {
            transferMissing(filename, currentDownloadingName);
        }

        //发送事件记录
        Bundle trackParams = new Bundle();
        // Event 1 records each missing file that reaches the network path.
        trackParams.putInt("lbevent", 1);
        trackParams.putString("missing", filename);
        EventSender.sendEvent(appContext, trackParams);

        // Switch 7 counts rounds; only the first round schedules missingFileTask, and
        // missingCheckStartTime marks when the counting began.
        if (GameUtil.getIntance().getNotifySwitch(7)) {
            downloadRound++;
            // The missingFileTask report is scheduled only on the first round,
            // GameUtil.getIntervalTime() ms after it.
            if (firstRoundReport) {
                firstRoundReport = false;
                missingCheckStartTime = System.currentTimeMillis();
                progressHandler.postDelayed(missingFileTask, GameUtil.getIntervalTime());
            }
        }

        String fileToSave = bwbxFilePath;
        int retryCount = MAX_RETRY_COUNT;
        // Downloads go to a ".dl" sibling that is renamed only after the MD5 check, so a partial
        // or corrupt file never sits at the final path.
        String tempFile = fileToSave + ".dl";

        long downloadResult;
        long ret;

        Thread thread = Thread.currentThread();
        int threadPriority = thread.getPriority();
        // The thread priority is raised for the fetch and restored to the saved value after the
        // loop.
        thread.setPriority(Thread.MAX_PRIORITY);

        // Mirror indexes (0 main, 1 backup, 2 second backup) whose file failed MD5; rotation skips
        // them, and later rounds get fewer attempts for each.
        ArrayList<Integer> badMirrorIndexes = new ArrayList<Integer>();
        isWaitingForNotify = true;
        int currentIndex = 0;
        // Attempts left in this round, one per mirror; retryCount counts the rounds.
        int retryTimes = 3;
        while (true) {
            downloadResult = downloadFileHttp(tempFile, downloadUrl, fileData, offset, length);
            ret = downloadResult;
            // A result of 0 bytes is not an error code, but it still fails the ret > 0 test below,
            // so an empty response is retried like a failure.
            if (ret >= 0 && fileData == null) {
                // checkMd5 passes when no hash is known; a mismatch marks the current mirror as
                // bad.
                if (!checkMd5(filename, tempFile)) {
                    ret = ERR_MD5_MIS;
                    badMirrorIndexes.add(currentIndex);
                }
                if (ret > 0) {
                    // renameTo reports failure only through its return value, so success is judged
                    // by whether the final file exists.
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
                // exceptionInfo is set by the generic catch in downloadFileHttp. A
                // FileNotFoundException there leads to resetting the resource root and rebuilding
                // the cache and temp paths before the next attempt.
                GameUtil.setResRootData(appContext);
                //重新设置缓存路径
                cachePath = GameUtil.getCachePath(appContext, String.valueOf(versionCode));
                bwbxFilePath = new StringBuffer(cachePath).append(filename).toString();
                tempFile = bwbxFilePath + ".dl";
                Log.d("lbplatform BwbxUtil", "lastSavedPath changed:" + bwbxFilePath);
            }
            // Rotates to the next mirror that has not failed MD5. Example: at 0 with mirror 1 bad,
            // the loop steps to 1, skips it and stops at 2. The loop always ends because fewer
            // than three mirrors are bad.
            if (badMirrorIndexes.size() < 3) {
                do {
                    currentIndex = (currentIndex + 1) % 3;
                } while (badMirrorIndexes.contains(currentIndex));
            } else {
                // 所有地址都校验失败，不再等待重试
                retryCount = 0;
            }

            // Within a round the next mirror is tried at once. Example with no bad mirrors:
            // attempts go to mirrors 0, 1 and 2, and then the round ends.
            if (--retryTimes > 0) {
                downloadUrl = new StringBuffer(getBaseUrl(currentIndex)).append(encodeUrl(name)).toString();
                continue;
            }
            // A new round gets 3 minus the number of bad mirrors as its attempts. The error
            // broadcast lets the UI offer a retry; the thread then waits on retryLock until
            // userRetry and pauses 3 s. With MAX_RETRY_COUNT at 3 this happens twice before the
            // method gives up.
            if (--retryCount > 0) {
                retryTimes = 3 - badMirrorIndexes.size();
                downloadUrl = new StringBuffer(getBaseUrl(currentIndex)).append(encodeUrl(name)).toString();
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
                // All rounds are used up. A failure report goes out at most MAX_DIALOG_RETRY_COUNT
                // times per process, the returned path is emptied, and message 5 is posted with
                // obj true.
                Log.d("lbplatform BwbxUtil", "downloadMissing hit MAX_RETRY_COUNT, ignore");
                if (dialogRetryCount < MAX_DIALOG_RETRY_COUNT) {
                    dialogRetryCount++;
                    handleDownloadFailed(ret, responseCode, downloadUrl);
                }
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
        // The waiting flag is cleared under notifyLock, so a thread woken by the notify sees it as
        // false.
        synchronized (notifyLock) {
            isWaitingForNotify = false;
            notifyLock.notify();
        }

        // Progress counts only if the last raw result was not an error and the data exists. For a
        // buffer read the buffer length counts; otherwise the size of the final file counts.
        if (downloadResult >= 0 && (fileData != null || (new File(bwbxFilePath).exists()))) {
            long downloadSize = fileData != null ? fileData.length : new File(bwbxFilePath).length();
            downloadedProgress(downloadSize);
        }

        //缺失资源次数达到阈值时弹出全量资源下载框
        if (oldUserPromptDue && GlobalSettingsHelper.getGlobalBoolean(appContext, "CHECK_OLD_USER_AUTO", false)) {
            // The old-user prompt is raised after the fetch, and only when CHECK_OLD_USER_AUTO is
            // on; it raises abTestLevel and restarts the miss count.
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
     * Runs one SingleFileDownloadThread on the secondary pool, carrying the caller's callback.
     */
    private static void submitSingleDownload(SingleDownloadCallBack callBack) {
        ExecutorHolder.getSecondaryPool().execute(new SingleFileDownloadThread("BwbxUtil:singleFileDownloadProgress", callBack));
    }

    /**
     * Callback that submitSingleDownload hands to SingleFileDownloadThread, taking a file name and
     * an integer result.
     */
    public interface SingleDownloadCallBack {
        public void onSingleResult(String name, int result);
    }

    /**
     * Type 1 sizes; type 0 would return the same memoised slots.
     */
    static long getOrigSizeForType1(Context context, boolean cache) {
        return getCachedOrigSize(context, cache, 1);
    }

    /**
     * Passes the intent to the Launcher singleton for appContext.
     */
    static void dispatchIntent(Intent intent){
        Launcher.getInstance(appContext).launch(intent);
    }

    /**
     * http下载文件，若本地asset包中有该文件则直接解压到目标文件
     *
     * @param path                生成的文件的路径
     * @param urlString           url
     * @param buffer              多线程读取文件的时候的buffer和偏移
     * @param offset              多线程读取文件的时候的buffer和偏移
     * @param bufferLength        多线程读取文件的时候的buffer和偏移
     * @return 下载的字节数，失败时为错误码
     */
    static long downloadFileHttp(String path, String urlString, byte[] buffer, int offset, int bufferLength) {
        if (DEBUG) {
            Log.d("lbplatform BwbxUtil", "downloadFileHttp begin " + path + " baseUrl:" + urlString);
        }
        // total doubles as the byte count and the error code; every return, including the early
        // ones, passes through the finally block below.
        long total = 0;
        long requestStart = 0;
        try {
            // 监测网络是否可用
            if (UserFlagUtil.isConnected(appContext)) {
                // Only when connected: a gap of more than 3 s since the last download ended starts
                // a new progress session, with startTime and firstProgressPending reset.
                long cur = System.currentTimeMillis();

                if (cur - endTime > 3000) {   // 两文件下载间隔不超过3秒，就连续计算进度
                    startTime = cur;
                    firstProgressPending = true;

                    Log.d("lbplatform BwbxUtil", "startTime=" + startTime);
                } else {
                    Log.d("lbplatform BwbxUtil", "remove hide progress");
                    progressHandler.removeMessages(1);
                }
                // A download that follows within 500 ms also drops messages 2 and 3 left queued by
                // the previous file.
                if (cur - endTime < 500) {
                    Log.d("lbplatform BwbxUtil", "remove dload full");
                    progressHandler.removeMessages(2);
                    progressHandler.removeMessages(3);
                }
            } else {
                // Returning from inside try still runs finally, so endTime is refreshed even when
                // there is no network.
                return ERR_NETWORK;
            }

            File file = new File(path);
            file.getParentFile().mkdirs();
            // Whole-file mode starts from an empty temp file; buffer mode never writes to disk.
            if (buffer == null && file.exists()) {
                Log.d("lbplatform BwbxUtil", "delete existed " + path);
                file.delete();
            }

            // Only when setFull opened a local zip; the entry is extracted straight to the temp
            // path and checked there.
            if (buffer == null && fullInfo != null) {
                // 需要下载的文件就在本地，不需要多线程下载
                try {
                    // Derives the zip entry name from the temp path, starting at the first
                    // "/assets/" and dropping the last extension. Example:
                    // ".../cache/assets/a/b.bin.dl" gives "assets/a/b.bin".
                    String fileName = path.substring(path.indexOf("/assets/") + 1, path.lastIndexOf('.'));
                    Log.d("lbplatform BwbxUtil", "entryName=" + fileName);
                    ZipEntry ze = assetZip.getEntry(fileName);

                    File targetFile = new File(path);
                    targetFile.getParentFile().mkdirs(); // 创建文件夹
                    BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(path));
                    BufferedInputStream bi = new BufferedInputStream(assetZip.getInputStream(ze));
                    int buf_len = 1024;
                    byte[] buffer2 = new byte[buf_len];
                    int len = -1;
                    while ((len = bi.read(buffer2, 0, buf_len)) != -1) {
                        bo.write(buffer2, 0, len);
                    }
                    // The uncompressed entry size is reported as the byte count. On an MD5
                    // mismatch the extract is deleted and total reset, and the code goes on to the
                    // network.
                    total = ze.getSize();
                    bi.close();
                    bo.flush();
                    bo.close();
                    if (checkMd5(fileName, path)) {
                        return total;
                    }
                    // 校验失败则删除，改为从网络下载
                    new File(path).delete();
                    total = 0;
                } catch (Exception e) {
                    Log.d("lbplatform BwbxUtil", "extract failed:" + assetZip.getName());
                    e.printStackTrace();
                    total = 0;
                }
            }

            // 需要下载的文件不在本地
            if (isCurrentDownloading || allowAll || (bwbxFilePath != null && path.startsWith(bwbxFilePath))) {
                // This file is the one a caller is waiting on; when the prompt is set to be
                // immediate, the user is asked about progress before connecting.
                if (!progress && missingPromptEnabled) {
                    queryUserProgress(true);
                }
            }
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "start connect");
            }
            URL url = new URL(urlString);
            HttpURLConnection conn = UserFlagUtil.openConnection(url, appContext);
            // Connect and read timeouts are both 30 s for every request made here.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "connecting...");
            }
            // Whole files accept compression; ranged reads ask for identity so the byte offsets
            // refer to the stored file. The Range end is inclusive: offset 100 with length 50
            // requests "bytes=100-149".
            if (buffer == null) {
                conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            } else { // 分段下载
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + bufferLength - 1));
            }
            conn.setRequestProperty("Connection", "close");
            // getContentLength returns -1 when the server sends no length; the value is kept in
            // expectedLength for singleFileDownload.
            int fileSize = conn.getContentLength();
            expectedLength = fileSize;
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "length:" + fileSize);
            }

            // 5 MiB is kept free beyond the file itself: a 2 MiB file needs 7 MiB available in the
            // folder it is written to.
            long space = getFreeSpace(path);
            // 判断空间是否足够
            if (5 * 1024 * 1024 + fileSize > space) {
                return ERR_SPACE_NOT_ENOUGH;
            }

            requestStart = System.currentTimeMillis();
            responseCode = conn.getResponseCode();
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "retCode:" + responseCode);
            }
            // 206 is the normal answer to a Range request; any other code writes nothing and
            // yields ERR_RET_CODE.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL/*206*/) {
                Log.d("lbplatform BwbxUtil", "retCode=" + responseCode);
                total = ERR_RET_CODE;
            } else {
                int buf_len = 8192;//1024*8;
                byte[] buffer2 = new byte[buf_len];
                InputStream is = conn.getInputStream();
                String encoding = conn.getContentEncoding();
                if (DEBUG) {
                    Log.d("lbplatform BwbxUtil", "encoding:" + encoding);
                }
                // The stream is unwrapped only when the server says it used gzip.
                if (encoding != null && encoding.contains("gzip")) {
                    is = new GZIPInputStream(is);
                }
                BufferedOutputStream bufferOut = null;
                if (buffer == null) bufferOut = new BufferedOutputStream(new FileOutputStream(file));
                boolean showProgressInAnimation = GlobalSettingsHelper.getGlobalBoolean(appContext,
                        "SHOW_PROGRESS_IN_DOWNLOADING_ANIMATION", false);
                int bytesRead = -1;
                while ((bytesRead = is.read(buffer2)) != -1) {
                    // 下载耗时过长时通知缺少文件
                    if (isCurrentDownloading || allowAll || (bwbxFilePath != null && path.startsWith(bwbxFilePath))) {
                        // The test runs on every read. Once missingTimeMs has passed since
                        // startTime with no progress query out, an action 15 notice carrying the
                        // URL is sent and queryUserProgress is called.
                        if (!progress && !missingPromptEnabled
                                && System.currentTimeMillis() - startTime >= missingTimeMs) {
                            Intent intent = new Intent();
                            intent.putExtra("action", 15);
                            intent.putExtra("vercode", String.valueOf(versionCode));
                            intent.putExtra("url", urlString);
                            GameUtil.getIntance().notifyAction(intent);
                            queryUserProgress(false);
                        }
                    }
                    // Buffer mode fills the caller's array from index 0 in arrival order; offset
                    // only shapes the Range header, so the array needs room for bufferLength bytes
                    // from its start.
                    if (buffer == null) bufferOut.write(buffer2, 0, bytesRead);
                    else System.arraycopy(buffer2, 0, buffer, (int) total, bytesRead);
                    total += bytesRead;

                    // 这里等于0时已经获取到文件头
                    if (fileSize > 0 && progress && showProgressInAnimation) {    // 显示进度
                        // The percent is total over fileSize, for example 3 MiB of 12 MiB gives
                        // 25; the broadcast is limited to this package.
                        bytesSinceQuery += bytesRead;
                        Intent intent = new Intent(appContext.getPackageName() + ".action.DOWNLOAD_MISSING_PROGRESS");
                        intent.setPackage(appContext.getPackageName());
                        intent.putExtra("downloaded", (int) ((float) total / fileSize * 100));
                        appContext.sendBroadcast(intent);
                    }
                }
                is.close();

                if (bufferOut != null) {
                    bufferOut.flush();
                    bufferOut.close();
                }
            }
            conn.disconnect();
        } catch (ConnectTimeoutException e) {
            // Timeouts map to ERR_TIMEOUT and an unknown host to ERR_NETWORK. Any other exception
            // gives -1 and keeps its text in exceptionInfo, which notifyDownloadError forwards and
            // downloadMissing searches for FileNotFoundException.
            e.printStackTrace();
            total = ERR_TIMEOUT;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            total = ERR_TIMEOUT;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            total = ERR_NETWORK;
        } catch (Exception e) {
            e.printStackTrace();
            total = -1;
            exceptionInfo = e.toString();
        } finally {
            // endTime anchors the 3 s and 500 ms session rules; with a query out, message 1 is
            // queued 500 ms later and is cancelled if the next download starts first.
            endTime = System.currentTimeMillis();
            if (progress) {
                progressHandler.removeMessages(1);
                Message m = progressHandler.obtainMessage(1);
                progressHandler.sendMessageDelayed(m, 500);
            }

            // Only successful downloads count toward the totals; a file taken from the local asset
            // zip made no request (requestStart is still 0) and is not counted. The time measured
            // is from the request start, so connection setup before the space check is excluded.
            if (total > 0 && requestStart > 0) {
                laterSize += total;
                dlAllSize += total;
                dlAllTime += (endTime - requestStart);
            }
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "full=" + fullInfo + ", time=" + (endTime - startTime));
            }
            if(total < 0){
                Log.d("lbplatform BwbxUtil", "url=" + urlString);
            }
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "downloadFileHttp end " + path + ", total=" + total + ", progress=" + progress + ", full=" + fullInfo);
            }
        }
        return total;
    }

    /**
     * Looks up fileName in up to three local zips: this version's resource patch and, unless a
     * cache check is running, the getZipPath and getTwLoadPath zips. With checkTmpExists false it
     * only reports whether an entry exists; otherwise it extracts to bwbxFilePath, which the
     * caller must have set. A failure on one zip moves on to the next; false means none supplied
     * the file.
     */
    static boolean extractFromZip(String fileName, boolean checkTmpExists) {
        List<String> missingZipPath = new ArrayList<String>();
        missingZipPath.add(GameUtil.getResPatchPath(appContext, versionCode, false));
        if(!GameUtil.isCacheChecking(appContext)){
            missingZipPath.add(GameUtil.getZipPath(appContext, false));
            missingZipPath.add(GameUtil.getTwLoadPath(appContext, false));
        }
        for (String zipFilePath : missingZipPath) {
            try {
                // A zip that has vanished drops the cached handle only when that handle belongs to
                // this path.
                if (!new File(zipFilePath).exists()) {
                    if (patchZip2 != null && patchZip2.getName().equals(zipFilePath)) {
                        patchZip2.close();
                        patchZip2 = null;
                    }
                    continue;
                }
                // A handle for a different zip is closed before this one opens, so one handle is
                // kept.
                if (patchZip2 != null && !patchZip2.getName().equals(zipFilePath)) {
                    patchZip2.close();
                    patchZip2 = null;
                }
                if (patchZip2 == null) {
                    patchZip2 = new ZipFile(zipFilePath);
                }
                ZipEntry ze = patchZip2.getEntry(fileName);
                if (ze == null) {
                    Log.d("lbplatform BwbxUtil", "extract missing file failed:" + fileName + " extract zip:" + zipFilePath);
                    continue;
                }

                if (!checkTmpExists) {
                    return true;
                }
                // Waits up to 100 times 100 ms, 10 s in all, while a ".tmp" file for the target
                // exists, then treats a target that is already present as done.
                for (int i = 0; new File(bwbxFilePath + ".tmp").exists() && i < 100; i++) {
                    Thread.sleep(100);
                }
                if (new File(bwbxFilePath).exists()) {
                    return true;
                }

                new File(bwbxFilePath).getParentFile().mkdirs();
                // Extracts to a ".temp" sibling and renames it, so the target path never holds a
                // half-written file.
                BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(bwbxFilePath + ".temp"));
                BufferedInputStream bi = new BufferedInputStream(patchZip2.getInputStream(ze));
                {
                    int buf_len = 1024;
                    byte[] buffer2 = new byte[buf_len];
                    int len = -1;
                    while ((len = bi.read(buffer2, 0, buf_len)) != -1) {
                        bo.write(buffer2, 0, len);
                    }
                }
                bi.close();
                bo.flush();
                bo.close();
                new File(bwbxFilePath + ".temp").renameTo(new File(bwbxFilePath));
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * Decides whether a full-resource download should start and returns true only when every check
     * passes. Refusals are broadcast through sendDownloadInfo, and a prefetch may also post
     * message 10 or 11. zipType 2 selects the getTwLoadPath zip and any other value the getZipPath
     * zip.
     */
    public static boolean checkDlFullRes(Context context, boolean isPrefetch, boolean checkTWload, boolean checkDownloadedRatio, int zipType) {
        // The result only feeds the log line below; nothing else in the method reads it.
        boolean isWifi = UserFlagUtil.isUnmeteredWifi(context);
        if (!isWifi) {
            Log.d("lbplatform BwbxUtil", "network not wifi");
        }

        boolean isSmall = false;
        try {
            // A tryflag asset marks a small package; a full package has nothing to fetch.
            context.getAssets().open("tryflag").close();
            isSmall = true;
        } catch (IOException e) {
        }

        int twloadFlag = zipType == 2 ? 1 : 0;
        if (!isSmall) {
            Log.d("lbplatform BwbxUtil", "is not small pkg");
            sendDownloadInfo(context, DL_IS_FULL_PKG);
            return false;
        }

        String runningVer = GameUtil.getIntance().getRunningVersionCode(false, true);

        String resPatchPath = GameUtil.getResPatchPath(context, Integer.parseInt(runningVer), false);
        // Patch resources for the running version exist, so both full zips are deleted and no
        // download starts.
        if (resPatchPath != null && new File(resPatchPath).exists()) {
            Log.d("lbplatform BwbxUtil", "patch resources exist");

            new File(GameUtil.getTwLoadPath(context)).delete();
            new File(GameUtil.getZipPath(context)).delete();
            return false;
        }

        // The previous version comes from currVer in the resource config, unless that is missing
        // or equal to the running version; in that case GameUtil.getLastVer supplies it.
        String lastVer = GameUtil.getIntance().getResourceCfg(context).get("currVer");
        if ((lastVer == null) || (lastVer.equals(runningVer))) {
            lastVer = GameUtil.getIntance().getLastVer(context);
        }
        long downloaded = 0;
        // Bytes already downloaded for a different previous version count too, added to those of
        // the running version.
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
        // While the main zip is fetched in a game where isTwload is true, the type-2 size with the
        // cache flag false is taken out of the downloaded total.
        if (twloadFlag == 0 && GameUtil.getIntance().isTwload(context)) {
            downloaded -= GameUtil.getIntance().getOrigSize(false, 2);
        }
        boolean downloadFinish = PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo", "success", false);

        boolean isAllDl, isHalfDl;
        isAllDl = isHalfDl = false;
        // checkTWload asks for 80 % of the size, otherwise half. Example with a size of 100 MB: 80
        // MB against 50 MB, the shift by 1 halving it. Only one of the two flags is ever computed.
        if (checkTWload) {
            isAllDl = downloaded >= (GameUtil.getIntance().getOrigSize(false, zipType)) * 0.8;
        }

        if (!checkTWload) {
            isHalfDl = downloaded >= (GameUtil.getIntance().getOrigSize(false, zipType)) >> 1;
        }

        // With checkDownloadedRatio true, only the stored success flag can stop the download; the
        // ratios are ignored.
        if (downloadFinish || (!checkDownloadedRatio && (isAllDl || isHalfDl))) {
            Log.d("lbplatform BwbxUtil", "downloaded is enough");
            sendDownloadInfo(context, DL_ALREADY);
            return false;
        }

        // Breaking out of this labeled block leads to return false; every other path inside
        // returns on its own.
        spaceCheck:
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

            boolean multiZipExists = new File(downloadPath).exists();
            // For zip type 2, an existing zip ends the check with false.
            if (twloadFlag != 0 && multiZipExists) {
                Log.d("lbplatform BwbxUtil", "twice_load zip exist");
                break spaceCheck;
            }

            if (!UserFlagUtil.isConnected(context)) {
                Log.d("lbplatform BwbxUtil", "network error");
                sendDownloadInfo(context, DL_NET_ERROR);
                downloadFinish = PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo", "success", false);

                // A prefetch that finds no network and no finished download posts message 11 after
                // 500 ms.
                if ((isPrefetch && !downloadFinish)) {
                    progressHandler.removeMessages(11);
                    Message msg = progressHandler.obtainMessage(11);
                    appContext = context;
                    progressHandler.sendMessageDelayed(msg, 500);
                }
                return false;
            }

            // Needed space is zippedSize (the cache=false size) plus the cache=true size, minus
            // the bytes already saved by the multi-thread downloader. Example: 300 MB plus 500 MB
            // with 100 MB saved needs 700 MB free.
            long zippedSize = GameUtil.getIntance().getOrigSize(false, zipType);
            long requireSize = GameUtil.getIntance().getOrigSize(true, zipType) + zippedSize;

            requireSize -= downloadedSize;

            String rootPath = GameUtil.getResRoot(context);
            Log.d("lbplatform BwbxUtil", "checkDlFullRes zip:" + multiZipExists + " zipType = " + zipType);
            // An existing zip skips the space test; without one, too little space is reported and
            // a prefetch posts message 10 carrying the size it needs.
            if ((GameUtil.getFreeSpace(new File(rootPath)) < requireSize) && !multiZipExists) {
                Log.d("lbplatform BwbxUtil", "space not enough");
                sendDownloadInfo(context, DL_SPACE_NOT_ENOUGH);
                if (isPrefetch) {
                    progressHandler.removeMessages(10);
                    Message msg = progressHandler.obtainMessage(10);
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

    /**
     * Returns a file's MD5 as 32 lowercase hex digits, or null for a null, empty or missing path
     * or for any read error.
     */
    public static String computeFileMd5(String filepath) {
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
                // Adding 0x100 forces three hex digits, so substring(1) keeps two including a
                // leading zero: 0x0a becomes "10a" and then "0a".
                sb.append(Integer.toString((digest[i] & 0xff) + 0x100, 16).substring(1));
            }
            return sb.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
            return null;
        }
    }

    /**
     * Broadcasts QUERY_RETRY with the error code, attaching exceptionInfo only for the generic -1,
     * and logs the matching dialog statistic; ERR_RET_CODE and -1 both fall into the unknown kind.
     */
    private static void notifyDownloadError(final long error){
        Intent downloadErrorIntent = new Intent(appContext.getPackageName() + ".action.QUERY_RETRY");
        downloadErrorIntent.putExtra("errcode", error);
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

    /**
     * Passes when no hash is known for relpath. Otherwise the file's computed MD5 must equal the
     * expected one; a missing file computes to null and fails, for example expected "abc..."
     * against null gives false.
     */
    static boolean checkMd5(String relpath, String file) {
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
    /**
     * Runs only until one check succeeds, which is remembered in preferences. A mismatch is not
     * remembered, so the next call checks again. The key depends on isTwload, while the file
     * checked is always the mp4 under cachePath.
     */
    static void verifyBigAssetMd5() {
        if(!PreferencesHelperBridge.getBoolean(appContext, "lebian_module_dloadinfo", "big_asset_md5_check", false)) {
            String mp4AssetPath = new StringBuffer(cachePath).append("/assets/lbres/lbres.rdata.mp4").toString();
            boolean verify = checkMd5(GameUtil.getIntance().isTwload(appContext) ? "twice_load+lbres/" + bigAssetPath : "lbres/" + bigAssetPath, mp4AssetPath);
            if(!verify){
                //md5验证失败转向完整包的下载，且不记录已验证过md5
                Log.d("lbplatform BwbxUtil", "md5 wrong turn to download full res ");
                progressHandler.removeMessages(13);
                Message msg = progressHandler.obtainMessage(13);
                progressHandler.sendMessageDelayed(msg, 70);
            }else{
                PreferencesHelperBridge.putBoolean(appContext, "lebian_module_dloadinfo", "big_asset_md5_check", true);
            }
        }
    }

    /**
     * extractFromZip in its extracting form: it waits out a ".tmp" file and writes the target
     * file.
     */
    private static boolean extractMissingFromZips(String path){
        return extractFromZip(path, true);
    }

    /**
     * Rejecting the wifi-later dialog type enters later mode; rejecting the progress query clears
     * progress so the query can be made again.
     */
    public static void dialogRejected(final int type){
        Log.d("lbplatform BwbxUtil", "dialogRejected: type:" + type);
        if(type == ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER){
            downloadLater = true;
        }else if(type == ACTION_TYPE_PROGRESS){
            progress = false;
        }
    }

    /**
     * Each dialog statistic goes out twice: as event 2 through EventSender and as action 18
     * through GameUtil.notifyAction.
     */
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

    /**
     * Appends one normalised asset path to fileSet.txt, and for asset-manager loads to
     * lbAssetManagerFileSet.txt as well, then adds the file's size to origFileSize.
     */
    public static void doRecord(String path, boolean forAssetManager) {
        if(DEBUG) {
            Log.d("lbplatform BwbxUtil", "doRecord enter");
        }
        if (path == null || path.length() <= 0) {
            return;
        }
        // The do-while(false) gives break as an early exit. Absolute and "assets/" paths are kept;
        // others gain "assets/", and names with the listed image suffixes also gain "res/".
        // Example: "ui/a.png" becomes "assets/res/ui/a.png" and "data.bin" becomes
        // "assets/data.bin".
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
        // pendingNames is updated only after a successful write, so a failed write is tried again
        // on the next call for the same path; the size is added either way.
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

            addFileSize(path);
        } else {
            if(DEBUG) {
                Log.d("lbplatform BwbxUtil", "doRecord recordList contains:" + path);
            }
        }
    }

    /**
     * isQuiet doubles as the started flag: only the first call starts DownloadAllThread, and
     * nothing here clears the flag.
     */
    public static void downloadAll(boolean wifiOnly) {
        Log.d("lbplatform BwbxUtil", "downloadAll prefetching:" + isQuiet);
        if(isQuiet){
            return;
        }
        isQuiet = true;
        new DownloadAllThread("BwbxUtil:downloadAll2", wifiOnly).start();
    }

    /**
     * Called by a Wi-Fi-gated DownloadAllThread run when no Wi-Fi dialog may be shown: the download
     * then starts on the current network without asking.
     */
    static void onWifiDialogSkipped() {
        downloadAll(false);
    }

    /**
     * Acts only for a small package with USE_BWBX on; a manual choice is only recorded, and
     * otherwise the full download starts at once.
     */
    public static void downloadAllControl(final Context context, boolean manualDownload) {
        Log.d("lbplatform BwbxUtil", "downloadAllControl chooseDownloadByUser:" + manualDownload + " context:" + context);
        boolean isSmall = false;
        try {
            context.getAssets().open("tryflag").close();
            isSmall = true;
        } catch (IOException e) {
        }
        if (GlobalSettingsHelper.getGlobalBoolean(context, "USE_BWBX", false)&& isSmall) {
            chooseDownloadByUser = manualDownload;
            if(!manualDownload) {
                downloadAll(false);
            }
        }
    }

    /**
     * Marks the full download as successful; a stored game-update path is dropped when it belongs
     * to a version other than the running one.
     */
    public static void downloadFinish(Context context) {
        PreferencesHelperBridge.putBoolean(context, "lebian_module_dloadinfo", "success", true);
        String updateVer = PreferencesHelperBridge.getString(context, "lebian_module_bwbxinfo", "game_update_versioncode", null);
        String curVer = GameUtil.getIntance().getRunningVersionCode(false, true);
        Log.d("lbplatform BwbxUtil", "downloadFinish: gameUpdateVer:" + updateVer + " currentVer:" + curVer);

        if(updateVer != null && !updateVer.equals(curVer)){
            PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "game_update_path");
            PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "game_update_versioncode");
        }
    }

    /**
     * Trigger reason 0, which makes checkDlFullRes ignore the downloaded ratio.
     */
    public static void downloadFullRes(final Context context) {
        downloadFullRes(context, 0);
    }

    /**
     * threeG false, so the half-size threshold is used when the ratio counts.
     */
    public static void downloadFullRes(final Context context, int triggerReason){
        downloadFullRes(context, triggerReason, false);
    }
    /**
     * Asks the user to fetch full resources when checkDlFullRes allows it. threeG becomes
     * checkTWload (80 % threshold instead of half), and triggerReason 0 makes the check ignore the
     * downloaded ratio. The type-2 zip is chosen while isTwload holds and its finished flag for
     * the running version is not yet stored.
     */
    public static void downloadFullRes(final Context context, int triggerReason, boolean threeG) {

        if(appContext == null){
            appContext = context;
        }
        int twloadFlag;
        twloadFlag = ( !PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo",
                "twloadFinished-" + GameUtil.getIntance().getRunningVersionCode(false, true), false)&& GameUtil.getIntance().isTwload(context))
                ? 1 : 0;
        int zipType = twloadFlag != 0 ? 2 : 1;
        Log.d("lbplatform BwbxUtil", "downloadFullRes: ziptype:" + zipType);
        if (!checkDlFullRes(context,false, threeG, triggerReason == 0, zipType)) {
            return;
        }
        // 检查目录是不是存在
        String path = GameUtil.getZipPath(context);
        if (twloadFlag != 0) {
            path = GameUtil.getTwLoadPath(context);
        }

        // Stops when the zip path minus its extension exists while the zip itself does not, for
        // example ".../res" present but ".../res.zip" absent.
        if (new File(path.substring(0, path.lastIndexOf("."))).exists() && !new File(path).exists()) {
            return;
        }

        sendDownloadInfo(context, DL_START);

        boolean hintClick = GlobalSettingsHelper.getGlobalBoolean(appContext, "CHOOSE_BY_USER_BWBX_LATER", false);

        boolean hint = PreferencesHelperBridge.getBoolean(appContext, "lebian_module_gameinfo", "hint", false);

        // Runs once. The first time CHOOSE_BY_USER_BWBX_LATER is on, the hint flag is stored. A
        // PromptActivity or NextChapter activity on top cancels; unmetered Wi-Fi or forced mobile
        // switches straight to the full download; SHOW_DIALOG_WITHOUT_WIFI_WHEN_LBRES_LATER shows
        // message 4 instead. Otherwise the query below goes out with triggerReason 2.
        if (hintClick && !hint) {
            PreferencesHelperBridge.putBoolean(appContext, "lebian_module_gameinfo", "hint", true);
            String top = GameUtil.getTopActivity(appContext);
            Log.d("lbplatform BwbxUtil", "top:" + top);
            if (top != null && (top.contains("PromptActivity")|| top.contains("NextChapter"))) {
                return;
            }

            if (UserFlagUtil.isUnmeteredWifi(context) || forceMobileDownload) {
                GameUtil.switchToDownloadFullRes(context,1);
                return;
            } else if (GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_DIALOG_WITHOUT_WIFI_WHEN_LBRES_LATER", false)) {
                progressHandler.removeMessages(4);
                Message msg = progressHandler.obtainMessage(4);
                msg.arg2 = 3;
                progressHandler.sendMessageDelayed(msg, 0);
                return;
            }
            triggerReason = 2;
        }


        long downloadedSize = 0;
        if (new File(path).exists()) {
            downloadedSize = getDownloadedSize(appContext);
        }
        Intent intent = new Intent(context.getPackageName() + ".action.QUERY_USER");
        intent.putExtra("type", ACTION_TYPE_DOWNLOAD_ALL_RES);
        // The size offered to the user is the cache=true size for the zip type minus the bytes the
        // multi-thread downloader has already saved.
        intent.putExtra("size", getCachedOrigSize(context, true, zipType)
                - downloadedSize);
        intent.putExtra("triggerReason", triggerReason);
        intent.putExtra("zipType",zipType);

        // The one-button variant is asked for once AB behavior 2 is 6 and abTestLevel has reached
        // 2.
        intent.putExtra("needOneButton", (AbTestManager.getInstance(appContext).getBehavior(2) ==
                6) && (abTestLevel >= 2));

        context.sendBroadcast(intent);
        // Reason 1 is logged as a poor-network dialog; every other reason is logged as an old-user
        // dialog.
        if (triggerReason == 1) {
            dialogStatistics(appContext, DIALOG_TYPE_NET_POOR);
        } else {
            dialogStatistics(appContext, DIALOG_TYPE_OLD_USER);
        }

    }


    /**
     * Called once per completed file. In big-asset mode the percent is bytes over the type-1
     * cache=false size; otherwise it is completed files over the size of fileSetDl. Crossing 20,
     * 40, 60, 80 or 100 sends one milestone as action 12 and event 5, and a jump over several
     * reports only the highest: 15 to 45 reports 40, never 20.
     */
    public static void downloadedProgress(long size) {

        completedCount++;
        downloadedBytes += size;
        int curProgress = 0;
        if (saveProgress) {
            // With saveProgress on, the byte total is stored for this version after every file.
            GameUtil.setDownloadedSize(appContext, Integer.toString(versionCode),
                    downloadedBytes);
        }
        if (isBigAsset(appContext)) {
            long origSize = getOrigSizeForType1(appContext, false);
            double downloaded = downloadedBytes;
            double percent = downloaded / origSize * 100.0;
            curProgress = (int) percent;
        } else {
            float percent = (float) completedCount / fileSetDl.size() * 100.0f;
            curProgress = (int) percent;
        }

        if (curProgress != lastProgress) {
            int tempProgress = 0;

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
            // A computed value of 0 is sent as 1, while an exact 1 is skipped, so the broadcast
            // proportion never goes below 1.
            if (curProgress != 1) {
                sendDownloadProportionInfo(appContext, curProgress < 1? 1: curProgress);
            }
        }

    }

	/**
	 * Enters later mode and restarts the laterSize count; when SECOND_DIALOG_INTERVAL_BWBX is
	 * above 0, that value is passed to postDelayed as milliseconds for downloadLaterTask.
	 */
	static void downloadAllLater(){
		downloadLater = true;
		cancelled = true;
		laterSize = 0;
		int second = GlobalSettingsHelper.getGlobalInt(appContext, "SECOND_DIALOG_INTERVAL_BWBX", 0);
		Log.d("lbplatform BwbxUtil", "downloadAllLater post mDownloadLaterCallBack intervel:"+second);
		if(second>0){
			progressHandler.postDelayed(downloadLaterTask, second);
		}
	}

	/**
	 * Checks the md5 of every downloaded file; once all files pass, the result is remembered.
	 */
	static boolean checkFilesMd5() {
		// Once every file has passed, the flag is stored, and later calls return true without
		// reading any file.
		if (!PreferencesHelperBridge.getBoolean(appContext, "lebian_module_dloadinfo",
				"file_md5_check", false)) {
			boolean hasWrongFile = false;
			// Each expected file falls into one of three cases. On disk, it is verified and
			// deleted on a mismatch. Absent and not inflated in the main AssetCache, the whole
			// check returns false unless a cache check is on and the previous version's copy
			// exists. Inflated, its cached MD5 is compared and a mismatch marks it as not
			// inflated.
			for (int i = 0; i < fileSetDl.size(); i++) {
				String fileName = fileSetDl.get(i);
				String fullPath = cachePath + fileName;
				File givenFile = new File(fullPath);
				boolean givenFileExists = givenFile.exists();
				if (givenFileExists) {
					if (!checkMd5(fileName, fullPath)) {
						givenFile.delete();
						// A wrong file does not stop the scan, so every bad file is removed in one
						// pass.
						hasWrongFile = true;
					}
				} else if (!AssetCache.needsWorkaround() || !AssetCache.getMainCache().isInflated(fileName)) {
					// from old cache
					String oldPath = new StringBuffer(lastCachePath).append(fileName).toString();
					File lastFile = new File(oldPath);
					boolean checkCache = GameUtil.isCacheChecking(appContext);
					if (!checkCache || !lastFile.exists()) {
						Log.d("lbplatform BwbxUtil", "is not all file");
						return false;
					}
				} else {
					AssetCache currentCache = AssetCache.getMainCache();
					String md5 = currentCache.computeMd5(fileName);
					String expectedMd5 = expectedMd5s.get(fileName);
					if(!expectedMd5.equals(md5)){
						Log.d("lbplatform BwbxUtil", "md5 in hole wrong:" + md5 + " real:"+expectedMd5);
						AssetCache.getMainCache().getEntry(fileName).setInflated(false);
						hasWrongFile = true;
					}
				}
			}

			if (!hasWrongFile) {
				PreferencesHelperBridge.putBoolean(appContext, "lebian_module_dloadinfo",
						"file_md5_check", true);
				return true;
			}
			Log.d("lbplatform BwbxUtil", "has wrong file");
			return false;
		}
		Log.d("lbplatform BwbxUtil", "check file md5 success");
		return true;
	}

	// type 1 is the backup url, type 2 the second backup url, anything else the main url
	static String getBaseUrl(int type) {
		// Returns the URL for mirror 0, 1 or 2. A cached main URL that no longer contains the
		// tryflag path invalidates all three and clears the stored domains. An empty slot is read
		// from preferences keyed by versionCode; if nothing is stored, a URL built from
		// GameUtil.getBkDomain for the type plus the tryflag path is saved in baseUrl and
		// returned.
		String url = baseUrl;
		if (url != null && !url.contains(readCachedPath())) {
			baseUrl = null;
			baseUrlBackup = null;
			baseUrlBackupSecond = null;
			PreferencesHelperBridge.clear(appContext, "lebian_module_domain");
		}
		String result;
		if (type == 1) {
			if (baseUrlBackup == null) {
				baseUrlBackup = PreferencesHelperBridge.getString(appContext, "lebian_module_domain", "baseUrlBk_" + versionCode, null);
			}
			result = baseUrlBackup;
		} else if (type == 2) {
			if (baseUrlBackupSecond == null) {
				baseUrlBackupSecond = PreferencesHelperBridge.getString(appContext, "lebian_module_domain", "baseUrlBkSec_" + versionCode, null);
			}
			result = baseUrlBackupSecond;
		} else {
			if (baseUrl == null) {
				baseUrl = PreferencesHelperBridge.getString(appContext, "lebian_module_domain", "baseUrl_" + versionCode, null);
			}
			result = baseUrl;
		}
		if (result == null) {
			useDefaultDomain = true;
			String bkDomain = GameUtil.getBkDomain(appContext, type);
			baseUrl = new StringBuffer(bkDomain).append(readCachedPath()).toString();
			result = baseUrl;
			Log.d("lbplatform BwbxUtil", "fallback to default baseUrl=" + baseUrl);
		}
		return result;
	}

	// url-encodes every path segment, keeping the slashes
	static String encodeUrl(String path) {
		// Example: "assets/my file+x.bin" encodes to "assets/my+file%2Bx.bin", and the final
		// replace turns the space's "+" into "%20", giving "assets/my%20file%2Bx.bin"; a literal
		// plus is already "%2B" by then. An encoding error leaves the segments built so far.
		String[] segments = path.split("/");
		StringBuffer buffer = new StringBuffer();
		if (segments.length > 0) {
			try {
				buffer.append(URLEncoder.encode(segments[0], "UTF-8"));
				for (int i = 1; i < segments.length; i++) {
					buffer.append("/");
					buffer.append(URLEncoder.encode(segments[i], "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (DEBUG) {
			Log.d("lbplatform BwbxUtil", "encodeURL=" + buffer.toString());
		}
		return buffer.toString().replaceAll("\\+", "%20");
	}

	/**
	 * Sums the saved part sizes stored under keys "1" to "n", n being the map size; a key in that
	 * range with no value is skipped. Example: {"1":"100","2":"250"} gives 350.
	 */
	public static long getDownloadedSize(Context context) {
		Map map = PreferencesHelperBridge.getAll(context, "lebian_module_bwbxdloader_multi_thread");
		long downloadedSize = 0;
		for(int i=0; i<map.size(); i++){
			String value = (String) map.get(String.valueOf(i+1));
			if(value == null) {
				Log.d("lbplatform BwbxUtil", "getDownloadedSize size:"+downloadedSize+",map size is "+map.size()+","+(i+1)+" key's value is null");
				continue;
			}
			downloadedSize += Long.valueOf(value);
		}
		return  downloadedSize;
	}

	/**
	 * zipRatio, the cache=true totals over the cache=false totals for types 1 and 2, is computed
	 * once. For example 200 over 100 gives 2, so 30 MB in downloadedBytes reports 60 MB. Once
	 * completedCount reaches the size of the file set, the full cache=true total is returned
	 * instead.
	 */
	public static long getCurrentDlSize() {
		if(appContext == null){
			Log.d("lbplatform BwbxUtil", "getCurrentDlSize mContext is null");
			return 0;
		}
		if (!isSmallPkg()) {
			return 0;
		}

		if (zipRatio == 0f) {
			zipRatio = getOrigSizeForType1(appContext, true)
					+ getCachedOrigSize(appContext, true, 2);
			zipRatio = zipRatio / (getOrigSizeForType1(appContext, false) + getCachedOrigSize(appContext, false, 2));
		}

		long downloadSize = 0;
		if(completedCount > 0 && completedCount >= expectedMd5s.size()){
			downloadSize = getTotalSize(true);
		} else {
			downloadSize = (long) (downloadedBytes * zipRatio);
		}
		return downloadSize;
	}

	/**
	 * zip is passed on as the cache flag of getCachedOrigSize and types 1 and 2 are summed; 0
	 * comes back while appContext is still null.
	 */
	public static long getTotalSize(boolean zip) {
		if(appContext == null){
			Log.d("lbplatform BwbxUtil", "getTotalSize mContext is null");
			return 0;
		}
		if (!zip) {
			return getCachedOrigSize(appContext, false, 1)
					+ getCachedOrigSize(appContext, false, 2);
		}
		return getCachedOrigSize(appContext, true, 1) + getCachedOrigSize(appContext, true, 2);
	}

	/**
	 * Same sum as getTotalSize, for a given context and without the null check.
	 */
	public static long getTotalOrigSize(Context context, boolean zip) {
		return getCachedOrigSize(context, zip, 1)
			+ getCachedOrigSize(context, zip, 2);
	}

	/**
	 * Returns the ';'-separated entries of the first line of zmunity.small, or null when the asset
	 * is missing or its first line is empty.
	 */
	private static String[] loadExcludeList() {
		String line = "";
		String[] result = null;
		try {
			InputStream inputStream = appContext.getAssets().open(
					"zmunity.small");
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			line = reader.readLine();
			if (line != null && line.length() > 0) {
				result = line.split(";");
			} else {
				inputStreamReader.close();
				inputStream.close();
			}
		} catch (IOException e) {
			Log.d("lbplatform BwbxUtil", "no lbexcludeds");
		}
		return result;
	}

	/**
	 * A path computed here from the running version is returned without being stored in cachePath.
	 */
	public static String getCurrCachePath() {
		if(appContext == null){
			Log.d("lbplatform BwbxUtil", "getCurrCachePath mContext is null");
			return null;
		}
		if(cachePath == null) {
			int vercode = Integer.parseInt(GameUtil.getIntance().getRunningVersionCode(false, true));
			return GameUtil.getCachePath(appContext, String.valueOf(vercode));
		} else {
			return cachePath;
		}
	}

	/**
	 * True when HANDLE_ASSETMANAGER_BWBX is set or the engine is LAYA.
	 */
	public static boolean handleAssetmanager(Context context) {
		boolean handleAM = GlobalSettingsHelper.getGlobalBoolean(context, "HANDLE_ASSETMANAGER_BWBX", false);
		if (!handleAM){
			int engine  =  getEngine(context);
			if(engine == LAYA){
				handleAM = true;	
			}	
		}
		
		return handleAM;
	}

	/**
	 * Answers in this order: the cached gEngine, the ENGINE setting, then a scan of the lib/
	 * entries of the source paths, where the first matching library name decides; UNITY becomes
	 * UNITY_BIG_ASSET in big-asset mode. Opening sourceDir first sends a package that cannot be
	 * read to COCOS, which is also the result when nothing matches. Every result is stored in
	 * gEngine.
	 */
	public static int getEngine(Context context) {
		if (gEngine >= 0) {
			return gEngine;
		}
		gEngine = GlobalSettingsHelper.getGlobalInt(context, "ENGINE", -1);
		if (gEngine >= 0) {
			return gEngine;
		}

		try {
			Log.w("lbplatform BwbxUtil", "engine not be set");
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			String sourceDir = applicationInfo.sourceDir;

			new ZipFile(sourceDir).close();
			ZipDirectory apkDirectory = HuListParser.parse(VersionManager.getInstance().getSourcePaths());
			ZipDirectory.ZipDirectoryEntry[] entries = apkDirectory.getEntries();
			for (ZipDirectory.ZipDirectoryEntry entry : entries) {
				String entryName = entry.entryName;
				if (entryName.startsWith("lib/")) {
					if (entryName.endsWith("libunity.so")) {
						if (BwbxUtil.isBigAsset(context)) {
							gEngine = UNITY_BIG_ASSET;
							return UNITY_BIG_ASSET;
						}
						gEngine = UNITY;
						return UNITY;
					} else if (entryName.endsWith("libUE4.so")) {
						gEngine = UE4;
						return UE4;
					} else if (entryName.endsWith("libInterfaceJava2C.so")) {
						gEngine = WANMEI;
						return WANMEI;
					} else if (entryName.endsWith("libUnrealEngine3.so")) {
						gEngine = UE3;
						return UE3;
					} else if (entryName.endsWith("libSwordsman.so")) {
						gEngine = WANMEI_XIAOAO;
						return WANMEI_XIAOAO;
					} else if (entryName.endsWith("liblayaair.so")) {
						gEngine = LAYA;
						return LAYA;
					}
				}
			}
		} catch (Exception e) {
		 	e.printStackTrace();
		}

		gEngine = COCOS;
		return COCOS;
	}

	/**
	 * Maps an asset path into the game-update folder by dropping its first segment:
	 * "assets/a/b.png" becomes GAME_UPDATE_PATH + "/a/b.png". The folder is loaded from
	 * preferences on demand, and null is returned when none is stored.
	 */
	public static String getGameUpdatedResPath(Context application, String path){
		if(GAME_UPDATE_PATH == null || GAME_UPDATE_PATH.length() == 0) {
			GAME_UPDATE_PATH = PreferencesHelperBridge.getString(application, "lebian_module_bwbxinfo", "game_update_path", null);
			if(GAME_UPDATE_PATH == null || GAME_UPDATE_PATH.length() == 0) {
				return null;
			}
		}
		return GAME_UPDATE_PATH + "/" + path.substring(path.indexOf("/")+1);
	}

	public static String getFullVer() {
		return fullInfo;
	}

	/**
	 * Reports a final failure as action 19 for an MD5 mismatch and as action 14 for anything else,
	 * together with the HTTP code and the URL.
	 */
	public static void handleDownloadFailed(long action, int code, String url) {
		Intent intent = new Intent();
		intent.putExtra("action", (action == ERR_MD5_MIS) ? 19 : 14);
		intent.putExtra("vercode", String.valueOf(versionCode));
		intent.putExtra("type", action);
		intent.putExtra("code", code);
		intent.putExtra("url", url);
		GameUtil.getIntance().notifyAction(intent);
	}

	/**
	 * Free bytes on the volume that holds path. A missing path is replaced by its parent, which is
	 * created; isDirectory is false for a path that does not exist, so ".../x/y/f.dl" measures
	 * ".../x/y". Returns 0 if the directory still does not exist. The long StatFs accessors are
	 * used above API 18.
	 */
	public static long getFreeSpace(String path) {
		File file = new File(path);
		if(!file.exists()) {
			try {
				if(!file.isDirectory()) {
					path = file.getParent();
					file= file.getParentFile();
				}
				file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(!new File(path).exists()) {
			return 0;
		}
		StatFs fs = new StatFs(path);
		long count, size;
		if(Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2){
			size = fs.getBlockSizeLong();
			count = fs.getAvailableBlocksLong();
		} else {
			size = fs.getBlockSize();
			count = fs.getAvailableBlocks();
		}
		count = count * size;
		if(DEBUG)Log.d("lbplatform BwbxUtil", "getFree: " + count);
		return count;
	}

	/**
	 * Compressed size of an entry, from apkZip first and then patchZip; 0 when neither zip is
	 * open, neither holds the entry, or reading fails.
	 */
	public static long getFileSize(Context context, String fileName) {
		long fileSize = 0;
		try {
			if (apkZip != null) {
				ZipEntry entry = apkZip.getEntry(fileName);
				if(entry!=null){
					fileSize = entry.getCompressedSize();
					return fileSize;					
				}
			}
			
			if (patchZip != null) {
				ZipEntry entry = patchZip.getEntry(fileName);
				if(entry!=null){
					fileSize = entry.getCompressedSize();
					return fileSize;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileSize;
	}

	/**
	 * In big-asset mode, true while the cache directory holds less than 80 % of the cache=true
	 * total for types 1 and 2. Otherwise true while includeCount is below the number of expected
	 * files, and false for an empty file set.
	 */
	static boolean hasPendingFiles(int includeCount) {
		if (appContext != null && isBigAsset(appContext)) {
			double dirSize = GameUtil.getDirSize(new File(cachePath));
			double totalSize = (getOrigSizeForType1(appContext, true) + getCachedOrigSize(appContext, true, 2));
			if (dirSize < 0.8 * totalSize)
				return true;
		} else {
			if (expectedMd5s.isEmpty())
				return false;

			if (includeCount < expectedMd5s.size())
				return true;
		}
		return false;
	}

	/**
	 * True for a name that ends with any loaded exclude entry; false while no entries are loaded.
	 */
	private static boolean matchesExcludedSuffix(String fileName) {
		if (apkEntryPrefixes != null && apkEntryPrefixes.length > 0) {
			for (String suffix : apkEntryPrefixes) {
				if (fileName.endsWith(suffix)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * With the SD patch zip open, or for a name with an excluded suffix, the size counts only for
	 * names missing from the installed package, so getFileSize then reads it from patchZip.
	 * Otherwise the first size getFileSize finds is counted.
	 */
	private static void addFileSize(String fileName) {
		if (patchZip != null || matchesExcludedSuffix(fileName)) {
			if (apkZip != null) {
				try {
					ZipEntry entry = apkZip.getEntry(fileName);
					if (entry == null)
						origFileSize += getFileSize(appContext, fileName);
				} catch (Exception e) {
				}
			}
		} else {
			origFileSize += getFileSize(appContext, fileName);
		}
	}

	/**
	 * Unpacks lbsmall.zip from the external data folder into the record path and deletes the zip
	 * afterwards; errors are only logged.
	 */
	private static void unzipSmallPackage() {
		try{
			String targetDir = getRecordPath(appContext);
			String commonCachePath = GameUtil.getExternalDataPath(appContext) + "/";
			File f = new File(commonCachePath, "lbsmall.zip");
			if (f.exists()) {
				Log.d("lbplatform BwbxUtil", "start unzip small zip:" + f + " target:" + targetDir);
				GameUtil.getIntance().unZipFile(f, targetDir);
				Log.d("lbplatform BwbxUtil", "unzip small zip success");
				f.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Synchronized on the class, so calls run one at a time. Returns the path to read: the asset
	 * name itself when an AssetCache holds the data (only with the workaround and cacheFile set),
	 * otherwise the cache file path, after fetching the file if it is absent. pathInApk is
	 * normalised the same way as in doRecord.
	 */
	public static synchronized String getMissingFile(String pathInApk, byte[] fileData, int offset,
			int length, boolean cacheFile) {

		// Names found in the HuList map (cacheEntries) count as V4 and carry their own storage
		// path.
		boolean isV4 = cacheEntries.containsKey(pathInApk);
		if(AssetCache.needsWorkaround() && cacheFile){
			if(isV4) {
				if(AssetCache.getV4Cache().isInflated(pathInApk)) {
					if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: inflate" + pathInApk);
					return pathInApk;
				}
			} else
			if(AssetCache.getMainCache().isInflated(pathInApk)) {
				if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: inflate" + pathInApk);
				return pathInApk;
			}
			// During a cache check, an entry inflated in the previous version's cache with a
			// matching MD5 is copied into the main cache instead of downloaded, and recorded in
			// checkedList.
			if(GameUtil.isCacheChecking(appContext)) {
				if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: check cache");
				synchronized (GameUtil.checkCacheSync) {
					if(AssetCache.getMainCache().isInflated(pathInApk)) {
						if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: check cache inflate" + pathInApk);
						return pathInApk;
					} else {
						AssetCache lastCache = AssetCache.getCache(appContext, GameUtil.getIntance().getLastVer(appContext));
						AssetCache mainCache = AssetCache.getMainCache();
						if(lastCache.hasData() && lastCache.isInflated(pathInApk)
								&& lastCache.contains(pathInApk) && mainCache.contains(pathInApk)) {
							if(lastCache.getEntry(pathInApk).matchesMd5(mainCache.getEntry(pathInApk).getMd5()) ) {
								if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: copy from old");
								if(mainCache.copyFrom(pathInApk, lastCache)) {
									GameUtil.checkedList.add(pathInApk);
									return pathInApk;
								}
							}
						}
					}
				}
			}
		}
		Log.d("lbplatform BwbxUtil", "getMissingFile filename=" + pathInApk);
		if(pathInApk != null && pathInApk.length() > 0) {
			
			if (pathInApk.charAt(0) != '/'&& !pathInApk.startsWith("assets/")){
				if(!pathInApk.startsWith("res/")
						&&(pathInApk.endsWith(".epg")||pathInApk.endsWith(".jpg")||pathInApk.endsWith(".png")||pathInApk.endsWith(".pg2"))){
				  pathInApk="res/"+pathInApk;
				}	
				pathInApk = "assets/" + pathInApk;
			}
				
			// A path containing "/assets/" past its start is cut back to "assets/..." unless the
			// full string is itself a key. Example: "/data/x/assets/a.bin" becomes "assets/a.bin".
			int i = pathInApk.lastIndexOf("/assets/");
			if (i > 1) {
				if (!expectedMd5s.containsKey(pathInApk))
					pathInApk = pathInApk.substring(i + 1);
			}
			if (cachePath == null)
				cachePath = GameUtil.getCachePath(appContext, String.valueOf(versionCode));
			if (lastCachePath == null)
				lastCachePath = GameUtil.getCachePath(appContext, lastResultCode);

			String fullPath;
			String oldPath = null;
			// V4 entries use their stored path and have no old copy; others fall back to the
			// previous version's cache file, and failing that to the patch path minus its
			// extension.
			if(cacheFile&&isV4) {
				fullPath = cacheEntries.get(pathInApk).getPath();
			} else {
				fullPath = new StringBuffer(cachePath).append(pathInApk).toString();
				oldPath = new StringBuffer(lastCachePath).append(pathInApk).toString();
				if(!new File(oldPath).exists()) {
					oldPath = GameUtil.getResPatchPath(appContext, versionCode, false);
					oldPath = oldPath.substring(0, oldPath.lastIndexOf("."));
				}
			}
			if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile isV4:"+isV4+" fullPath:"+fullPath
					+" oldPath:"+oldPath+" isCacheChecking:"+GameUtil.isCacheChecking(appContext));
			// A whole-file request skips the network when the file is already in the cache.
			if(fileData == null) {
				File cacheFileObj = new File(fullPath);
				if(!cacheFileObj.exists()) {
					// During a cache check the old copy is used when its MD5 matches the expected
					// one, by renaming it into place. On a mismatch it waits on checkCacheSync if
					// GameUtil.checkingFile is this same string, otherwise marks it checked and
					// deletes it, and the file is then downloaded.
					if(oldPath != null && new File(oldPath).exists() && GameUtil.isCacheChecking(appContext)) {
						String rmd5 = computeFileMd5(oldPath);
						String emd5 = expectedMd5s.get(pathInApk);
						if(DEBUG)Log.d("lbplatform BwbxUtil", "rmd5:" + rmd5 + " emd5:" + emd5);
						if (!rmd5.equals(emd5)) {
							if(new File(oldPath).exists()) {
								synchronized (GameUtil.checkCacheSync) {
									if(GameUtil.checkingFile == pathInApk) {
										try {
											GameUtil.checkCacheSync.wait();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										Log.d("lbplatform BwbxUtil", "setChecked:" + pathInApk);
										GameUtil.checkedList.add(pathInApk);
										new File(oldPath).delete();
									}
								}
							}
							downloadMissing(pathInApk, fileData, offset, length);
						} else {
							// If the rename fails and no target appeared, the old copy is deleted
							// and the file fetched again.
							if(!new File(oldPath).renameTo(cacheFileObj)) {
								if(!cacheFileObj.exists()) {
									new File(oldPath).delete();
									downloadMissing(pathInApk, fileData, offset, length);
								}
							}
						}
					} else {
						downloadMissing(pathInApk, fileData, offset, length);
					}
				}
			} else {
				// With a data buffer, the file is always fetched, even if a cached copy already
				// exists.
				downloadMissing(pathInApk, fileData, offset, length);
			}
			if (DEBUG)
				Log.d("lbplatform BwbxUtil", "getMissingFile=" + fullPath + ", exists="
						+ new File(fullPath).exists());

			// A freshly fetched file that the AssetCache knows but has not inflated is written
			// into the cache, and the name is returned instead of the path.
			if(AssetCache.needsWorkaround()&&cacheFile){
				AssetCache currentCache;
				if(isV4)
					currentCache = AssetCache.getV4Cache();
				else
					currentCache = AssetCache.getMainCache();

				if(currentCache.contains(pathInApk) && !currentCache.isInflated(pathInApk)) {
					currentCache.writeFile(pathInApk, new File(fullPath));
					return pathInApk;
				}
			}
			// The path is returned even when the download failed; a caller can tell only by the
			// file being absent.
			return fullPath;
		}

		// A null or empty name comes back unchanged.
		return pathInApk;
	}

	public static String getSdPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	/**
	 * Returns appContext's package name.
	 */
	public static String getPlatfromPackageName() {
		return appContext.getPackageName();
	}

	/**
	 * Same value as getPlatfromPackageName, the package name of appContext.
	 */
	public static String getThirdPackageName() {
		return appContext.getPackageName();
	}

	public static String getRecordPath() {
		return getRecordPath(appContext);
	}

	/**
	 * Record folder under the external data path; getSdApk and unzipSmallPackage build their paths
	 * on it.
	 */
	public static String getRecordPath(Context context) {
		return GameUtil.getExternalDataPath(context) + "/lebian/";
	}

	public static String getSdApk(Context context) {
		return getRecordPath(context) + "/lebian.apk";
	}

	/**
	 * True when the lbblank.txt asset can be opened.
	 */
	public static boolean handleStrncpy(Context context) {
		boolean ret = false;
		try {
			context.getAssets().open("lbblank.txt");
			ret = true;
		} catch (IOException e) {
		}
		return ret;
	}

	/**
	 * True when the fileSet1.png marker asset can be opened.
	 */
	public static boolean hasFileSet() {
		boolean ret = false;
		try {
			appContext.getAssets().open("lebian/fileSet1.png").close();
			ret = true;
		} catch (IOException e) {
		}
		return ret;
	}

	/**
	 * Reads the first line of the tryflag stream once. A null or empty result is not kept, so the
	 * stream is read again on the next call; null comes back when it cannot be opened.
	 */
	private static String readCachedPath() {
		if (filePath != null && filePath.length() > 0) {
			return filePath;
		}
		try {
			InputStream is = LebianStreams.openTryFlag(appContext);
			InputStreamReader inputReader = new InputStreamReader(is, "UTF-8");
			BufferedReader bufReader = new BufferedReader(inputReader);

			filePath = bufReader.readLine();
			inputReader.close();
			Log.d("lbplatform BwbxUtil", "path=" + filePath);
		} catch (IOException e) {
			Log.d("lbplatform BwbxUtil", "no tryflag");
		}
		return filePath;
	}

	/**
	 * init without an Application.
	 */
	public static void init(Context context) {
		init(context, null);
	}

	/**
	 * Must run before most other methods: it sets appContext, reads the settings, loads the file
	 * set, sets up the caches and worker threads, and registers the receiver, in an order where
	 * each step reads what an earlier one set.
	 */
	public static void init(Context context, Application app) {
		appContext = context;
		if (GameUtil.getIntance().getContext() == null) {
			VersionManager.getInstance().init(context);
		}
		// Detects and stores the engine before isUnity and the other engine tests are used.
		getEngine(appContext);
		Log.d("lbplatform BwbxUtil", "bwbx init engine:"
				+ (isUnity() ? "unity" : (isUE4() ? "ue4" : isUE3() ? "ue3" :
						isCocos() ? "cocos" : isLaya() ? "laya" : "wanmei")));
		// Both limits come from settings, in seconds and megabytes; for example MISSING_SIZE_LIMIT
		// 5 gives 5,242,880 bytes.
		missingTimeMs = GlobalSettingsHelper.getGlobalInt(
				appContext, "SHOW_LOADING_AFTER_DOWNLOAD_MISSING_TIME", 15) * 1000;
		missingSizeLimit = GlobalSettingsHelper.getGlobalInt(
				appContext, "MISSING_SIZE_LIMIT", 5) * 1024 * 1024;
		oldUserMissingCondition = GlobalSettingsHelper.getGlobalInt(
				appContext, "OLD_USER_MISSING_CONDITION", 20);
		oldUserCount = GlobalSettingsHelper.getGlobalInt(
				appContext, "SHOW_OLD_USER_COUNT", 3);

		needSoOut = GlobalSettingsHelper.getGlobalBoolean(appContext, "LIBRARY_NEED_OUT", false);
		Log.d("lbplatform BwbxUtil", "needSoOut :" + needSoOut);

		GAME_UPDATE_PATH = PreferencesHelperBridge.getString(
				appContext, "lebian_module_bwbxinfo", "game_update_path", null);
		// Fills all four memoised size slots so later progress arithmetic does not query GameUtil.
		getOrigSizeForType1(appContext, true);
		getCachedOrigSize(appContext, true, 2);
		getOrigSizeForType1(appContext, false);
		getCachedOrigSize(appContext, false, 2);
		String topActivity = GameUtil.getTopActivity(context);
		// A small package started in the background (NextChapter on top, or not in the foreground)
		// schedules foregroundCheckTask in 500 ms, unless TWLOAD_API_CONTROL is set.
		if ((topActivity != null && topActivity.contains("NextChapter")
				|| !GameUtil.isForeground(context))
				&& isSmallPkg()) {
			Log.d("lbplatform BwbxUtil", "game process start background");
			if (!GlobalSettingsHelper.getGlobalBoolean(
					appContext, "TWLOAD_API_CONTROL", false)) {
				// Any pending foreground check is removed first, so repeated init calls leave only one
				// foreground check queued.
				progressHandler.removeCallbacks(foregroundCheckTask);
				progressHandler.postDelayed(foregroundCheckTask, 500);
			}
		}
		floatWindowShown = GlobalSettingsHelper.getGlobalBoolean(
				appContext, "SHOW_BWBX_FLOAT_WINDOW", false);
		chooseDownloadByUser = false;
		// versionCode is set here, before loadFileSet, the cache paths and the domain threads that
		// use it.
		versionCode = Integer.parseInt(
				GameUtil.getIntance().getRunningVersionCode(false, true));
		missingPromptEnabled = missingTimeMs == 0;
		loadFileSet();
		Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
		intent.setPackage(context.getPackageName());
		intent.putExtra("cancel", true);

		cacheEntries = HuListManager.getInstance().getHuMap(appContext);
		// Recording mode applies when no file set was loaded, there is no HuList detail, and the
		// HuList map is empty.
		boolean isRecord = cfgFileSet.isEmpty()
				&& VersionManager.getInstance().getHuListCurrentDetail() == null
				&& cacheEntries.isEmpty();
		BwbxBridge.getInstance().setRecording(isRecord);
		// A record package without a file set measures the recorded sizes through initRecordedApk.
		if (cfgFileSet.isEmpty() && isRecordPkg(appContext)) {
			initRecordedApk();
		}

		// NetworkWaitThread and NotifySwitchThread start here; DownloadCheckThread starts only
		// after the cache paths are set.
		new NetworkWaitThread("BwbxUtil:updateResourceBase2").start();
		new NotifySwitchThread("BwbxUtil:getNotifySwitch").start();
		AssetCache.initAssetManager(appContext);
		if (AssetCache.needsWorkaround()) {
			AssetCache.init(app, cfgFileSet, cacheEntries.size() > 0);
		}
		BigAssetPreparer.prepareBigAssets(appContext, cfgFileSet, fileSetDl);
		AssetRedirector.getInstance().init(appContext, app);
		// DeepLearnManager may hand back a reordered list, which then replaces fileSetDl.
		if (!fileSetDl.isEmpty()) {
			fileSetDl = DeepLearnManager.getInstance().loadFileSetList(appContext, fileSetDl);
		}
		if (isBigAsset(appContext)) {
			AssetRedirector.setUseMp4Download(downloadMode);
		}

		// The deep-learn side is native: it runs only where AssetRedirector.init loaded lbfb, which
		// it skips for a recording full package.
		if (isSmallPkg() && (!isRecord || isRecordPkg(appContext))) {
			// Deep learning starts only if the package was not reinstalled, and only when the
			// tryflag path has at least five segments; after a reinstall AssetRedirector is told
			// to stop it.
			if (!isReinstalled()) {
				String path = readCachedPath();
				// The package name is taken as the fifth '/'-separated segment. A leading '/'
				// yields an empty first segment, so "/a/b/c/pkg/x" gives "pkg". A missing path, or
				// one of fewer than five segments, starts no deep learning.
				String[] segments = path != null ? path.split("/") : new String[0];
				if (segments.length > 4) {
					String pkgName = segments[4];
					DeepLearnManager.getInstance().start(appContext, versionCode, pkgName,
							new FileSetResetListener());
				}
			} else {
				AssetRedirector.setDeepLearnStop(true);
			}
		}

		// With a file set, the cache check runs and the previous version is read; both cache paths
		// are computed in either case.
		if (!cfgFileSet.isEmpty()) {
			GameUtil.getIntance().checkCache();
			lastResultCode = GameUtil.getIntance().getLastVer(appContext);
		}
		cachePath = GameUtil.getCachePath(appContext, String.valueOf(versionCode));
		lastCachePath = GameUtil.getCachePath(appContext, lastResultCode);
		// With LIBRARY_NEED_OUT on, native libraries are loaded from the cache path.
		if (needSoOut) {
			LoadLib.load(cachePath, appContext.getClassLoader());
		}

		new DownloadCheckThread("BwbxUtil:downloadAll1").start();
		// The receiver listens on seven actions, each prefixed with the package name.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(appContext.getPackageName() + ".action.DOWNLOAD_ALL");
		intentFilter.addAction(appContext.getPackageName() + ".action.DOWNLOAD_ALL_LATER");
		intentFilter.addAction(appContext.getPackageName() + ".action.CANCEL_DOWNLOAD_ALL");
		intentFilter.addAction(appContext.getPackageName() + ".action.USER_CLICK");
		intentFilter.addAction(appContext.getPackageName() + ".action.DOWNLOAD_FULL_RES_IN_MOBILE");
		intentFilter.addAction(appContext.getPackageName() + ".action.EXTRACT_FINISHED");
		intentFilter.addAction(appContext.getPackageName() + ".action.DOWNLOAD_CONTROL");
		appContext.registerReceiver(downloadReceiver, intentFilter);
	}

	/**
	 * Decided once per process. A record package checks for the recorded meta file; otherwise the
	 * bundled asset is checked, or, while an install is pending, the entry in the preinstall zip.
	 * It also gives GameUtil a context if it has none.
	 */
	public static boolean isBigAsset(Context context) {
		if (isBigAssets >= 0) {
			return isBigAssets == 1;
		}
		isBigAssets = 0;
		if (GameUtil.getIntance().getContext() == null) {
			GameUtil.getIntance().setContext(context);
		}
		if (isRecordPkg(context)
				&& new File(getRecordPath(context) + "/assets/lbres/lbres.rdata.meta").exists()) {
			isBigAssets = 1;
		} else if (!VersionManager.getInstance().hasPendingInstall()) {
			try {
				context.getAssets().open("lbres/lbres.rdata.meta");
				isBigAssets = 1;
			} catch (IOException e) {
			}
		} else {
			String filePath = VersionManager.getInstance().getPendingPreinstallPath();
			Log.d("lbplatform BwbxUtil", "isBigAssets filePath:" + filePath);
			if (filePath != null && new File(filePath).exists()) {
				try {
					ZipFile zipFile = new ZipFile(filePath);
					ZipEntry zipEntry = zipFile.getEntry("assets/lbres/lbres.rdata.meta");
					Log.d("lbplatform BwbxUtil", "isBigAssets entry:" + zipEntry);
					if (zipEntry != null) {
						isBigAssets = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isBigAssets == 1;
	}

	public static boolean isCocos() {
		return gEngine == COCOS;
	}

	/**
	 * Always true for a full package or an empty file set; otherwise true once the count of
	 * finished files reaches the file-set size or the success flag is stored.
	 */
	public static boolean isDownloadFinished(Context context) {
		VersionManager.getInstance().init(context);
		if (!isSmallPkg()) {
			return true;
		}
		if (cfgFileSet.isEmpty()) {
			return true;
		}
		boolean success = PreferencesHelperBridge.getBoolean(
				appContext, "lebian_module_dloadinfo", "success", false);
		Log.d("lbplatform BwbxUtil", "mTotalDownloadedAllCount:" + mTotalDownloadedAllCount
				+ " fileSet:" + cfgFileSet.size() + " success:" + success);
		boolean ret = mTotalDownloadedAllCount >= cfgFileSet.size() || success;
		Log.d("lbplatform BwbxUtil", "isDownloadFinished ret:" + ret);
		return ret;
	}

	/**
	 * True only when the update copy exists and passes checkMd5, which includes having no known
	 * hash.
	 */
	public static boolean isGameUpdated(Context context, String assetPath) {
		String gameUpdatePath = getGameUpdatedResPath(context, assetPath);
		if (gameUpdatePath != null && new File(gameUpdatePath).exists()
				&& checkMd5(assetPath, gameUpdatePath)) {
			return true;
		}
		return false;
	}

	/**
	 * True when the zmtest asset can be opened.
	 */
	public static boolean isInternalPkg() {
		boolean ret = false;
		try {
			appContext.getAssets().open("zmtest");
			ret = true;
		} catch (IOException e) {
		}
		return ret;
	}

	public static boolean isLaya() {
		return gEngine == LAYA;
	}

	/**
	 * The zmunity.small asset marks a record package; loadExcludeList reads its first line.
	 */
	public static boolean isRecordPkg(Context context) {
		boolean ret = false;
		try {
			context.getAssets().open("zmunity.small").close();
			ret = true;
		} catch (IOException e) {
		}
		return ret;
	}

	public static boolean isResExtracting() {
		return resExtracting;
	}
	/**
	 * Takes the answer from VersionManager.hasTryFlag and keeps it in mIsSmall for the process.
	 */
	public static boolean isSmallPkg() {
		if (mIsSmall != null) {
			return mIsSmall.booleanValue();
		}
		mIsSmall = VersionManager.getInstance().hasTryFlag();
		return mIsSmall.booleanValue();
	}

	public static boolean isUE3() {
		return gEngine == UE3;
	}

	public static boolean isUE4() {
		return gEngine == UE4;
	}

	/**
	 * UNITY_BIG_ASSET counts as UNITY here.
	 */
	public static boolean isUnity() {
		return gEngine == UNITY || gEngine == UNITY_BIG_ASSET;
	}

	public static boolean isWanmei() {
		return gEngine == WANMEI;
	}

	/**
	 * With a local zip set through setFull, posts message 3 once per progress session. Otherwise
	 * cancels message 2, broadcasts a progress query of type ACTION_TYPE_PROGRESS, and marks
	 * progress true.
	 */
	private static void queryUserProgress(boolean first) {
		if (fullInfo != null) {
			if (firstProgressPending) {
				firstProgressPending = false;
				progressHandler.removeMessages(3);
				Message msg = progressHandler.obtainMessage(3);
				progressHandler.sendMessageDelayed(msg, 0);
			}
		} else {
			progressHandler.removeMessages(2);
			Intent intent = new Intent(appContext.getPackageName() + ".action.QUERY_USER");
			intent.putExtra("type", ACTION_TYPE_PROGRESS);
			intent.putExtra("progress", 1);
			appContext.sendBroadcast(intent);
			// Marks a query as outstanding and resets its byte count.
			progress = true;
			bytesSinceQuery = 0;
		}
	}

	/** whether the game is reinstalled */
	private static boolean isReinstalled() {
		// A stored firstInstalled time that differs from the package file's modification time
		// counts as reinstalled, so the 0 default treats a package with no stored time as
		// reinstalled.
		long apkModified = new File(appContext.getPackageResourcePath()).lastModified();
		long storedModified = PreferencesHelperBridge.getLong(appContext, "lebian_base", "firstInstalled", 0L);
		boolean reinstalled = storedModified != apkModified;
		if (reinstalled) {
			Log.d("lbplatform BwbxUtil", "hasOverInsOrRg reinstalled flag = " + storedModified + " currentVersion = " + apkModified);
		}
		Log.d("lbplatform BwbxUtil", "hasOverInsOrRg reinstalled = " + reinstalled);
		return reinstalled;
	}

	/**
	 * Fills the expected-file map and the download list once from the local data stream; when that
	 * yields nothing, fileSet.txt is read into recordList instead.
	 */
	private static void loadFileSet() {
		if (appContext == null) {
			return;
		}
		if (cfgFileSet.isEmpty()) {
			try {
				InputStream fis = LebianStreams.openLocalDataDefault(appContext);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] lookup = LookupBytes.getData();
				int lookupLen = lookup.length;
				int read;
				int pos = 0;
				byte[] buf = new byte[1024];
				// the data after a 261-byte header is XOR-encoded with the lookup bytes
				fis.skip(261L);
				while ((read = fis.read(buf)) != -1) {
					for (int i = 0; i < read; i++) {
						// pos counts bytes across every read, so the lookup index continues where
						// the previous 1024-byte chunk stopped instead of restarting at 0.
						buf[i] ^= lookup[pos++ % lookupLen];
					}
					baos.write(buf, 0, read);
				}
				baos.flush();
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				InputStreamReader inputReader = new InputStreamReader(bais);
				BufferedReader bufReader = new BufferedReader(inputReader);
				String hash;
				String line;
				do {
					line = bufReader.readLine();
					hash = null;
					if (line != null) {
						int len = line.length();
						// a line may start with a 32-char hash followed by a space
						int index = line.indexOf(' ');
						if (index == ' ' && index != (--len)) {
							String url = line.substring(index + 1);
							hash = line.substring(0, index);
							line = url;
						}
						// Each line goes into both collections. A line stored with a null hash is
						// never MD5-checked, and a repeated line is kept once in the map but added
						// twice to the download list.
						cfgFileSet.put(line, hash);
						fileSetDl.add(line);
					}
				} while (line != null);
				bufReader.close();
				baos.close();
				Log.d("lbplatform BwbxUtil", "fileSet size:" + cfgFileSet.size());
			} catch (Exception e) {
				Log.d("lbplatform BwbxUtil", "no localData");
			}
		}
		// A missing or unreadable stream leaves the map empty, and the recorded list is loaded
		// instead; errors there are ignored.
		if (cfgFileSet.isEmpty()) {
			try {
				File file = new File(GameUtil.getExternalDataPath(appContext) + "/fileSet.txt");
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					InputStreamReader inputReader = new InputStreamReader(fis);
					BufferedReader bufReader = new BufferedReader(inputReader);

					String line;
					do {
						line = bufReader.readLine();
						if (line != null) {
							recordList.add(line);
						}
					} while (line != null);
					bufReader.close();
					Log.d("lbplatform BwbxUtil", "recordList size:" + recordList.size());
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Files already present under GAME_UPDATE_PATH that pass checkMd5 count as downloaded; their
	 * number and bytes are added to the totals that isDownloadFinished reads.
	 */
	static void countGameUpdated() {
		int count = 0;
		long totalSize = 0;
		if (GAME_UPDATE_PATH == null || GAME_UPDATE_PATH.length() == 0) {
			return;
		}
		for (int i = 0; i < fileSetDl.size(); i++) {
			String assetPath = fileSetDl.get(i);
			String gameUpdatePath = getGameUpdatedResPath(appContext, assetPath);
			if (gameUpdatePath != null && new File(gameUpdatePath).exists()
					&& checkMd5(assetPath, gameUpdatePath)) {
				count++;
				totalSize += new File(gameUpdatePath).length();
			}
		}
		Log.d("lbplatform BwbxUtil", "initGameUdated: game updated count:" + count + " size:" + totalSize);
		mTotalDownloadedAllCount += count;
		mTotalDownloadedAll += totalSize;
	}

	/**
	 * Opens the installed package. With the SD copy present, that copy becomes patchZip; otherwise
	 * smallApkSize is the package size minus the compressed assets entries outside the excluded
	 * folder and suffixes, so an 80 MB package with 50 MB of such entries gives 30 MB. Then it
	 * sums the recorded file sizes, schedules recordSizeTask after recordCheckInterval ms, and
	 * unpacks lbsmall.zip.
	 */
	private static void initRecordedApk() {
		try {
			apkZip = new ZipFile(appContext.getPackageCodePath());
			String patchPath = getSdApk(appContext);
			if (new File(patchPath).exists()) {
				patchZip = new ZipFile(getSdApk(appContext));
				smallApkSize = new File(appContext.getPackageCodePath()).length();
			} else {
				apkEntryPrefixes = loadExcludeList();
				smallApkSize = new File(appContext.getPackageCodePath()).length();
				Enumeration<? extends ZipEntry> entries = apkZip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (entry.isDirectory()) {
						continue;
					}
					String name = entry.getName();
					if (name.startsWith("assets/") && !name.startsWith("assets/lebian")
							&& !matchesExcludedSuffix(name)) {
						smallApkSize -= entry.getCompressedSize();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		for (String fileUrl : recordList) {
			addFileSize(fileUrl);
		}
		Log.d("lbplatform BwbxUtil", "recordInit: recordedSize:" + origFileSize + " smallApkSize:" + smallApkSize);
		progressHandler.postDelayed(recordSizeTask, recordCheckInterval);
		unzipSmallPackage();
	}

	/**
	 * Normalises the name as getMissingFile does and reports whether it is an expected file or a
	 * HuList entry.
	 */
	public static boolean missingHit(String missingFileUrl) {
		boolean ret = false;
		if (missingFileUrl != null && missingFileUrl.length() > 0) {
			if (missingFileUrl.charAt(0) != '/' && !missingFileUrl.startsWith("assets/")) {
				if (!missingFileUrl.startsWith("res/")
						&& (missingFileUrl.endsWith(".epg") || missingFileUrl.endsWith(".jpg")
								|| missingFileUrl.endsWith(".png") || missingFileUrl.endsWith(".pg2"))) {
					missingFileUrl = "res/" + missingFileUrl;
				}
				missingFileUrl = "assets/" + missingFileUrl;
			}
			int i = missingFileUrl.lastIndexOf("/assets/");
			if (i > 1) {
				String subUrl = missingFileUrl.substring(i + 1);
				if (!cfgFileSet.containsKey(missingFileUrl)) {
					missingFileUrl = subUrl;
				}
			}
			if (cfgFileSet.containsKey(missingFileUrl) || cacheEntries.containsKey(missingFileUrl)) {
				ret = true;
			}
		}
		return ret;
	}

    /**
     * Refreshes the three mirror domains from the server, at most once per 5 s thanks to a
     * timestamp stored before the request. Up to three attempts run until a non-empty domain
     * arrives; on success each domain plus the tryflag path is saved per versionCode.
     */
    static void updateResourceDomains() {
        long lastUpdateTime = PreferencesHelperBridge.getLong(appContext, "lebian_module_base", "last_resdomain_bwbx", 0);
        long currentTime = System.currentTimeMillis();

        // Skip if the domains were requested less than 5 seconds ago
        if (currentTime - lastUpdateTime < 5000L) {
            return;
        }

        PreferencesHelperBridge.putLong(appContext, "lebian_module_base", "last_resdomain_bwbx", currentTime);
        int maxRetries = 3;
        int retryCount = 0;
        String newDomain = null;
        String newDomainBackup = null;
        String newDomainSecond = null;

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
                HashMap<String, Object> resultMap = UserFlagUtil.requestGetAsMap(requestUrl, appContext);
                int statusCode = (Integer) resultMap.get("code");

                if (statusCode != HttpURLConnection.HTTP_OK) {
                    Log.d("lbplatform BwbxUtil", "retCode=" + statusCode);
                } else {
                    String responseStr = (String) resultMap.get("response");
                    // An empty OK response ends the method without scheduling a retry.
                    if (responseStr == null || responseStr.length() == 0) {
                        return;
                    }
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setInput(new StringReader(responseStr));
                    int eventType = parser.getEventType();
                    // Reads domain, domainbak and domainaddbak from uinfo elements; a later uinfo
                    // overrides an earlier one.
                    while (eventType != XmlPullParser.END_DOCUMENT) {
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
                    // Without a tryflag path, the domain still ends the retry loop, but nothing is
                    // stored.
                    if (cachePath != null && cachePath.length() > 0) {
                        baseUrl = newDomain + cachePath;
                        baseUrlBackup = newDomainBackup + cachePath;
                        baseUrlBackupSecond = newDomainSecond + cachePath;
                        PreferencesHelperBridge.putString(appContext, "lebian_module_domain", "baseUrl_" + versionCode, baseUrl);
                        PreferencesHelperBridge.putString(appContext, "lebian_module_domain", "baseUrlBk_" + versionCode, baseUrlBackup);
                        PreferencesHelperBridge.putString(appContext, "lebian_module_domain", "baseUrlBkSec_" + versionCode, baseUrlBackupSecond);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // After all attempts fail, message 12 is posted with updateRetryDelay (60 s by default) delay;
        // removeMessages keeps only one pending.
        if (newDomain == null || newDomain.length() <= 0) {
            progressHandler.removeMessages(12);
            Message msg = progressHandler.obtainMessage(12);
            progressHandler.sendMessageDelayed(msg, updateRetryDelay);
        }
    }

    /**
     * Broadcasts a QUERY_USER of the preload type; the action name is built from appContext, so
     * that must already be set.
     */
    public static void preloadDialog(Context context) {
        Log.d("lbplatform BwbxUtil", "preloadDialog: top:" + GameUtil.getTopActivity(context));
        Intent queryIntent = new Intent(appContext.getPackageName() + ".action.QUERY_USER");
        queryIntent.putExtra("type", ACTION_TYPE_PRELOAD_DIALOG);
        context.sendBroadcast(queryIntent);
    }

    /**
     * Asks the server for ordering hints and moves each flist tfpath to just before its lfpath in
     * fileSetDl. Example: [a, b, c] with tfpath c and lfpath a gives [c, a, b]; tfpath a with
     * lfpath c gives [b, a, c], because the index is taken after the removal. Pairs naming files
     * not in the list are ignored.
     */
    public static void reorderOrigin() {
        GameUtil instance = GameUtil.getIntance();
        String baseUrlS = instance.getBaseUrl("s") + "newreslist.php";
        String apkPath = appContext.getPackageResourcePath();
        StringBuilder urlBuilder = new StringBuilder(baseUrlS);
        urlBuilder.append("?chid=" + instance.getApkMainCh());
        // Besides channel and version, the request carries the MD5 of the installed package and
        // the uid.
        urlBuilder.append("&md5=" + computeFileMd5(apkPath));
        urlBuilder.append("&cpmeta=" + instance.getClientChId());
        urlBuilder.append("&vercode=" + versionCode);
        urlBuilder.append("&uid=" + VersionManager.getInstance().getUid());
        urlBuilder.append("&pkg=" + appContext.getPackageName());
        try {
            String requestUrl = urlBuilder.toString();
            Log.d("lbplatform BwbxUtil", "reorderOrigin getURL:" + requestUrl);
            HashMap<String, Object> resultMap = UserFlagUtil.requestGetAsMap(requestUrl, appContext);
            int statusCode = (Integer) resultMap.get("code");
            Log.d("lbplatform BwbxUtil", "getStatusCode=" + statusCode);
            if (statusCode != HttpURLConnection.HTTP_OK) {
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
                        fileSetDl.remove(tfpath);
                        fileSetDl.add(fileSetDl.indexOf(lfpath), tfpath);
                    }
                }
                eventType = parser.next();
            }
            newlistStream.close();
        } catch (Exception e) {
            Log.d("lbplatform BwbxUtil", "reorderOrigin e=" + e);
            e.printStackTrace();
        }
    }

    /**
     * Broadcasts the result code to this package only.
     */
    public static void sendDownloadInfo(Context context, int requestCode) {
        Intent sendIntent = new Intent("com.galtenor.open.action.downloadResInfo");
        sendIntent.setPackage(context.getPackageName());
        sendIntent.putExtra("result", requestCode);
        context.sendBroadcast(sendIntent);
    }

    /**
     * size estimates the bytes still to come: (the cache=false total for both types minus
     * downloadedBytes) times the type-1 cache=true to cache=false ratio. Example: a ratio of
     * 200/100 = 2, a total of 150 and 50 downloaded give 200.
     */
    public static void sendDownloadProportionInfo(Context context, int proportion) {
        Intent sendIntent = new Intent("com.galtenor.open.action.downloadProportionInfo");
        sendIntent.setPackage(context.getPackageName());
        sendIntent.putExtra("proportion", proportion);

        float multiplier = (float) getOrigSizeForType1(appContext, true) / getOrigSizeForType1(appContext, false);
        long remainingSize = getTotalOrigSize(appContext, false);
        sendIntent.putExtra("size", (long) ((remainingSize - downloadedBytes) * multiplier));
        context.sendBroadcast(sendIntent);
    }

    /**
     * UE4 never caches. includeUnity true, or an engine that is not UNITY without the AssetCache
     * workaround, passes needCache false; a UNITY engine otherwise passes true; an engine that is
     * not UNITY with the workaround passes nothing.
     */
    public static void setCached(String name, String cachePath, boolean includeUnity) {
        if (isUE4()) {
            return;
        }
        boolean needCache;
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

    /**
     * Same engine rule as setCached, without the includeUnity override.
     */
    public static void setDownloadFinished(boolean finished) {
        if (isUE4()) {
            return;
        }
        boolean needFinish;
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

    /**
     * fullInfo is set only when the zip opens, so downloadFileHttp tries extraction only from a
     * zip that setFull actually opened.
     */
    public static void setFull(String info, String zipPath) {
        try {
            assetZip = new ZipFile(zipPath);
            fullInfo = info;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers cached files with AssetRedirector. For UNITY, each expected file present on disk
     * goes in with its path and each inflated one under its name; then every HuList entry whose
     * file exists goes in, with NO_EXIST as the path for entries flagged missing, and inflated V4
     * entries under their names.
     */
    public static void setMultifileCached() {
        Log.d("lbplatform BwbxUtil", "setMultifileCached start");
        if (!fileSetDl.isEmpty() && isUnity()) {
            String localPath;
            String entryName;
            for (int i = 0; i < fileSetDl.size(); i++) {
                entryName = fileSetDl.get(i);
                localPath = new StringBuffer(cachePath).append(entryName).toString();
                if (new File(localPath).exists()) {
                    setCached(entryName, localPath, false);
                }
                if (com.galtenor.lebian.main.bwbx.archive.AssetCache.needsWorkaround()
                        && com.galtenor.lebian.main.bwbx.archive.AssetCache.getMainCache().isInflated(entryName)) {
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

    /**
     * true makes the progress query happen before the first byte of a missing file arrives.
     */
    public static void setShowProgressImmediately(boolean showProgress) {
        Log.d("lbplatform BwbxUtil", "setShowProgressImmediately:" + showProgress);
        missingPromptEnabled = showProgress;
    }

    public static void setUseCache(Context context, boolean useCache) {
        Log.d("lbplatform BwbxUtil", "setUseCache isUnity:" + isUnity());
        AssetRedirector.setUseCache(useCache);
    }

    /**
     * Acts only for a small package with an unfinished download and a network. It posts message 4
     * with arg2 4 to ask the user, or with arg2 5 when not in later mode or when in later mode on
     * unmetered Wi-Fi without the forced dialog, which also starts downloadAll.
     */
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
        } else if (!UserFlagUtil.isConnected(appContext)) {
            Log.d("lbplatform BwbxUtil", "showDownloadRemainingRes no network");
        } else {
            if (downloadLater) {
                boolean showAlways = GlobalSettingsHelper.getGlobalBoolean(appContext, "SHOW_FIRST_DIALOG_ALWAYS_BWBX", false);
                if (!UserFlagUtil.isUnmeteredWifi(appContext) || showAlways) {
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
            progressHandler.sendMessageDelayed(dialogMessage, 0);
        }
    }

    // Returns the download progress in percent, 100 if already present, or a negative status code
    public static int singleFileDownload(String filename, SingleDownloadCallBack callback) {
        Log.d("lbplatform BwbxUtil", "singleFileDownload filename:" + filename);
        // -2 covers no context, USE_BWBX off, a full package and a null name.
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
            // Progress is measured on the ".dload" file, falling back to the ".dl" temp that
            // downloadMissing writes.
            String localPath = new StringBuffer(GameUtil.getCachePath(appContext)).append(targetFile).append(".dload").toString();
            File localFile = new File(localPath);
            // Strips the trailing ".dload", giving the final file path; its
            // existence means the file is already complete.
            File originalFile = new File(localPath.substring(0, localPath.lastIndexOf('.')));
            if (originalFile.exists()) {
                return 100;
            } else if (!fileSetDl.contains(targetFile)) {
                return -1;
            } else if (missingFiles.contains(targetFile) || targetFile.equals(missingFileName) || targetFile.equals(currentDownloadingName)) {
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
                    File tempFile = new File(localPath.replace(".dload", ".dl"));
                    if (localFile.exists()) {
                        downloadedLength = localFile.length();
                    } else if (tempFile.exists()) {
                        downloadedLength = tempFile.length();
                    }

                    if (totalLength == -1 && downloadedLength > 0 && (localFile.exists() || tempFile.exists())) {
                        return -5;
                    }
                    return (int) (downloadedLength * 100 / totalLength);
                }
            } else {
                // Otherwise the file is queued, marked visited for DeepLearnManager, and a worker
                // is submitted only while isDownloadRunning is false; -3 means queued.
                Log.d("lbplatform BwbxUtil", "singleFileDownload downloadMissing filename:" + targetFile);
                missingFiles.add(targetFile);
                DeepLearnManager.getInstance().postVisited(targetFile);
                if (!isDownloadRunning.get()) {
                    isDownloadRunning.set(true);
                    submitSingleDownload(callback);
                }
                return -3;
            }
        }
    }

    /**
     * Reads a whole file into memory. A missing file throws FileNotFoundException, and other read
     * errors are rethrown after logging.
     */
    public static byte[] toByteArray(String filePath) throws IOException {
        File file = new File(filePath);
        if (!file.exists()) {
            throw new FileNotFoundException(filePath);
        }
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
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            bos.close();
        }
    }

    /**
     * Reports a missing-file count as action 17.
     */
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

    /**
     * Runs the transfer report on the primary pool so the calling thread does not block.
     */
    public static void transferMissing(String filename, String downloadingName) {
        ExecutorHolder.getPrimaryPool().execute(new MissingFileTransferThread("BwbxUtil:transferMissing", filename, downloadingName));
    }

    /**
     * Only the query type has a waiter: its result is stored and one thread waiting on queryLock
     * is woken.
     */
    public static void userAction(int actionType, int result) {
        if (actionType == ACTION_TYPE_QUERY) {
            synchronized (queryLock) {
                queryResult = result;
                queryLock.notify();
            }
        }
    }

    /**
     * Every click is reported as action 13 and as event 3. Button 2 on the old-user dialog, with
     * SHOW_DIALOG_BUTTON_BY_OLD_USER on, sends BGService an intent with downloadAfterQuit set;
     * button 1 on either old-user dialog clears the checked list.
     */
    public static void userClick(int type, int clickTp) {
        Log.d("lbplatform BwbxUtil", "userClick type:" + type + " clickType:" + clickTp);
        Intent clickIntent = new Intent();
        clickIntent.putExtra("action", 13);
        clickIntent.putExtra("vercode", String.valueOf(versionCode));
        clickIntent.putExtra("type", type);
        clickIntent.putExtra("tp", clickTp);
        clickIntent.putExtra("nettype", UserFlagUtil.getNetworkTypeName(appContext));
        GameUtil.getIntance().notifyAction(clickIntent);

        Bundle eventBundle = new Bundle();
        eventBundle.putInt("lbevent", 3);
        eventBundle.putInt("dialog_type", type);
        eventBundle.putInt("click_type", clickTp);
        EventSender.sendEvent(appContext, eventBundle);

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

        if ((type == DIALOG_TYPE_OLD_USER_FIRST || type == DIALOG_TYPE_OLD_USER) && clickTp == 1) {
            GameUtil.getIntance().clearChecked();
        }
    }

    /**
     * Approval by the user: mobile download is forced, later mode ends, one waiter on each of
     * downloadLock and downloadWaitLock is woken, and downloadAll runs, which does nothing once
     * isQuiet is set.
     */
    public static void userDownload() {
        userApproveDownload = true;
        forceMobileDownload = true;
        downloadLater = false;
        synchronized (downloadLock) {
            downloadLock.notify();
        }
        synchronized (downloadWaitLock) {
            downloadWaitLock.notify();
        }
        downloadAll(false);
    }

    /**
     * Wakes one download waiting in downloadMissing after a failed round.
     */
    public static void userRetry() {
        synchronized (retryLock) {
            retryLock.notify();
        }
    }

    /**
     * The writer is opened once, on the first call's path; later calls append to that file
     * whatever path they pass, and errors are ignored.
     */
    public static void writeVisitedFiles(String path, String content) {
        try {
            if (newContentFw == null) {
                newContentFw = new FileWriter(path, true);
            }
            if (newContentBufw == null) {
                newContentBufw = new BufferedWriter(newContentFw);
            }
            newContentBufw.write(content);
            newContentBufw.newLine();
            newContentBufw.flush();
        } catch (Exception e) {
        }
    }

}
