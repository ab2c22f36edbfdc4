package com.galtenor.lebian.main;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * BGService's download component. On the service's handler thread it takes the gameverchk
 * requests (update query, download, cancel, status check) and dmchk; the update download, md5
 * check and patch merge run on worker threads. Progress, downloaded and error broadcasts are read
 * by NextChapterParcel and PromptActivityParcel.
 */
public class DownloadComponent extends ContextHolder {
    private static final String TAG = "DownloadComponent";
    /** Extra of the alarm intent (startAlarm) that carries the check type. */
    private static final String EXTRA_CHECK_TYPE = "checkType";
    /** Number of ranges a file is downloaded in, as BwbxDownloader does for the resource zip. */
    private static final int PARTS = 3;

    static Context appContext;
    /** Running downloads by dmd5. Whoever holds both maps locks pendingMap first. */
    static final Map<String, DownloadWorker> downloadMap = new HashMap<String, DownloadWorker>();
    /** Tasks queued by UpdateCheckThread, in the server's order; onCheckFinished starts them. */
    static final Map<String, GameDownloadTask> pendingMap = new LinkedHashMap<String, GameDownloadTask>();
    static boolean nativeReady = false;
    /** Set when the resource prompt took the screen, so the next check notifies instead of prompting. */
    static boolean stopped = false;
    static boolean mergeFlag = false;
    /** URL in use: 0 url, 1 urlBk, 2 urlBkSecond (pref lebian_module_gameinfo/usePathBk). */
    static int downloadState = 0;
    static boolean notifyOff = false;
    static boolean autoRetry = true;
    static long[] speedSamples = new long[2];
    private static DownloadComponent instance;

    BGService service;
    ItemStore listener;
    Handler handler;
    Runnable timeoutTask;
    Runnable statsTask;
    int errCount = 0;
    boolean homeApp;
    volatile boolean finished;
    volatile boolean started;
    volatile boolean showing;
    int progressCode;
    volatile int finalPercent;
    Notification.Builder builder;
    Notification notification;
    long lastBytes;
    long lastTime;
    int sampleCount;
    int lastIndex = -1;
    volatile boolean tooSlow;
    /** The download whose merge and placement progress is being reported. */
    private volatile DownloadWorker finishing;

    DownloadComponent(BGService service, Context context) {
        super(context);
        appContext = context;
        instance = this;
        this.service = service;
        this.listener = service;
        handler = new PatchHandler(this);
        timeoutTask = new DownloadCheckTask(this);
        statsTask = new SpeedTestTask(this);
        homeApp = GameUtil.getIntance().isHomeApp();
        // The merge library is loaded by the host; without it the first native call fails.
        try {
            NativeUtil.setWorkSpace(context.getApplicationInfo().dataDir + "/lebian/");
            nativeReady = true;
        } catch (UnsatisfiedLinkError e) {
            nativeReady = false;
        }
        VersionManager.getInstance().setListener(service);
    }

    static boolean hasFlag(int flags, int bit) {
        return (flags & bit) != 0;
    }

    static boolean isNativeReady() {
        return nativeReady;
    }

    /**
     * Patches need the merge library, so the downloaded resources are only offered to the server
     * when it is there.
     */
    static boolean isEnabled() {
        return nativeReady;
    }

    static boolean isExclusive() {
        synchronized (downloadMap) {
            return !downloadMap.isEmpty();
        }
    }

    static boolean isBwbxCheckDisabled() {
        return isExclusive();
    }

    static boolean isStopOtherDl() {
        synchronized (downloadMap) {
            for (DownloadWorker worker : downloadMap.values()) {
                if (worker.stopOtherDl) {
                    return true;
                }
            }
        }
        return false;
    }

    static void markStopped() {
        stopped = true;
    }

    /**
     * Called by the merge library; real progress ends ProgressTickTask.
     */
    static void notifyMerge(int progress) {
        if (instance != null) {
            instance.showing = true;
        }
        notifyMergeProgress(progress, false);
    }

    static void notifyMergeProgress(int progress, boolean install) {
        // Progress is dropped when no worker is merging.
        DownloadWorker worker = instance == null ? null : instance.finishing;
        if (worker != null) {
            worker.publish(progress, true, install);
        }
    }

    Resources getRes() {
        return getResources();
    }

    void handleDownloadIntent(Intent intent) {
        if ("com.galtenor.open.action.dmchk".equals(intent.getAction())) {
            // DownloadCheckTask releases tag 1 once it gives up.
            errCount = 0;
            listener.addAt(this, 1);
            // Removing before posting keeps only one timeoutTask queued.
            handler.removeCallbacks(timeoutTask);
            handler.post(timeoutTask);
            return;
        }
        // Workers see cancelled at their next 200 ms poll in fetch; a worker already past its
        // downloads finishes.
        if (intent.getBooleanExtra("canceldownloading", false)) {
            synchronized (pendingMap) {
                synchronized (downloadMap) {
                    pendingMap.clear();
                    for (DownloadWorker worker : downloadMap.values()) {
                        worker.cancelled = true;
                    }
                }
            }
            return;
        }
        // A detail extra takes precedence over the check and query extras below.
        GameDownloadTask detail = (GameDownloadTask) intent.getSerializableExtra("detail");
        if (detail != null) {
            detail.autodl = intent.getBooleanExtra("autodl", detail.autodl);
            startDownload(detail, intent.getBooleanExtra("stopOtherDl", false));
            return;
        }
        if (intent.getBooleanExtra("check", false) || "check".equals(intent.getStringExtra("gameid"))) {
            synchronized (downloadMap) {
                for (DownloadWorker worker : downloadMap.values()) {
                    worker.sendState();
                }
            }
            return;
        }
        // A plain request is an update query: the game's start-up query shows notices, the others
        // (StartQueryService, NextChapter, the alarm) run in the background.
        int checkType = intent.getIntExtra(EXTRA_CHECK_TYPE, 0);
        boolean startQuery = intent.getBooleanExtra("startQuery", false);
        String customChannel = PreferencesHelperBridge.getString(appContext, "lebian_module_gameinfo", "customChannel", null);
        // No sender in the tree hands a callback intent.
        new UpdateCheckThread(this, "DownloadComponent:query", checkType == 6, intent.getBooleanExtra("queryUpdate", false),
                checkType, startQuery, GameUtil.getIntance(), false, !startQuery, VersionManager.getInstance(),
                customChannel, null).start();
    }

    private void startDownload(GameDownloadTask td, boolean stopOtherDl) {
        synchronized (downloadMap) {
            // A duplicate dmd5, or a second task for a savePath already being written, is dropped,
            // not queued. onCheckFinished clears pendingMap afterwards in any case.
            if (downloadMap.containsKey(td.dmd5)) {
                return;
            }
            // Every task of the package is saved under one path: while one download writes it,
            // the others wait for a later check.
            for (DownloadWorker running : downloadMap.values()) {
                if (Objects.equals(running.td.savePath, td.savePath)) {
                    return;
                }
            }
            DownloadWorker worker = new DownloadWorker(td, stopOtherDl);
            downloadMap.put(td.dmd5, worker);
            // Started inside the lock, so the worker's final removal cannot run before the entry
            // is in the map.
            worker.start();
        }
    }

    void onCheckFinished(Intent callbackIntent) {
        // startDownload locks downloadMap while pendingMap is held, which keeps the lock order.
        synchronized (pendingMap) {
            for (GameDownloadTask td : pendingMap.values()) {
                startDownload(td, false);
            }
            pendingMap.clear();
        }
        if (callbackIntent != null) {
            sendBroadcast(callbackIntent);
        }
    }

    /**
     * Repeats the update check of the given type every hour, the period StartQueryService allows.
     */
    void startAlarm(int type) {
        Intent intent = new Intent("com.galtenor.open.action.gameverchk");
        intent.setPackage(getPackageName());
        intent.putExtra(EXTRA_CHECK_TYPE, type);
        // The request code is the check type, so each type keeps its own alarm, and cancel
        // replaces an earlier alarm of the same type. The first run comes one hour from now.
        PendingIntent pi = PendingIntent.getService(appContext, type, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        am.cancel(pi);
        long time = System.currentTimeMillis();
        am.setRepeating(AlarmManager.RTC_WAKEUP, time + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, pi);
    }

    /**
     * A package of a main channel below 800000 belongs to the demo backend and gets the demo tip.
     */
    void checkDemo(Context ctx) {
        if (GameUtil.getIntance().getApkMainCh() < 800000) {
            handler.obtainMessage(1, ctx).sendToTarget();
        }
    }

    /**
     * An automatic (query) task waits for the user unless flag 4, the user's consent, is set.
     */
    boolean needsUserConfirm(GameDownloadTask td) {
        return td.autodl && !hasFlag(td.flag, 4);
    }

    /**
     * Queues the task when startNow is set, and shows the "update available" notification once
     * when show is set; tapping it starts the download.
     */
    void notifyUpdate(GameDownloadTask td, boolean startNow, boolean show) {
        if (td.savePath == null) {
            return;
        }
        if (startNow) {
            synchronized (pendingMap) {
                synchronized (downloadMap) {
                    // A running task is not queued again. Putting the same dmd5 twice keeps its
                    // first position, because LinkedHashMap keeps the first insertion order.
                    if (!downloadMap.containsKey(td.dmd5)) {
                        pendingMap.put(td.dmd5, td);
                    }
                }
            }
        }
        // Shown only once until DownloadWorker.run removes the preference at the start of a
        // download.
        if (!show || PreferencesHelperBridge.getBoolean(appContext, "lebian_module_gameinfo", "isExistNotification", false)) {
            return;
        }
        Intent intent = new Intent("com.galtenor.open.action.gameverchk");
        intent.setPackage(getPackageName());
        intent.putExtra("detail", td);
        intent.putExtra("autodl", false);
        intent.putExtra("notificationdownload", 0);
        // Request code 0 with FLAG_UPDATE_CURRENT means a newer notice replaces the detail carried
        // by the older one.
        PendingIntent pi = PendingIntent.getService(appContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        Resources res = getRes();
        String title = res.getString(res.getIdentifier("lebian_update_available", "string", getPackageName()));
        String text = String.format(res.getString(res.getIdentifier("lebian_dl_update_wifi", "string", getPackageName())),
                (td.size + td.expanSize + td.tSize) / 1048576.0f);
        Notification noti = GameUtil.createNotification(appContext, false, appContext.getApplicationInfo().icon, title, text, pi);
        if (noti != null) {
            noti.defaults = Notification.DEFAULT_ALL;
            noti.flags |= Notification.FLAG_AUTO_CANCEL;
            ((NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)).notify(99, noti);
            PreferencesHelperBridge.putBoolean(appContext, "lebian_module_gameinfo", "isExistNotification", true);
        }
    }

    /**
     * Asks BGService to show the update prompt (dialog 1) for the task.
     */
    void promptUpdate(GameDownloadTask td, boolean ignoreOwnActivity, boolean quitKillSelf, boolean metered, boolean forceUpdate) {
        Intent intent = new Intent("com.galtenor.open.action.fw");
        intent.setPackage(getPackageName());
        intent.setComponent(new ComponentName(appContext, BGService.class.getName()));
        intent.putExtra("type", 0);
        intent.putExtra("dialogtype", 1);
        intent.putExtra("detail", td);
        intent.putExtra("dataConnection", metered);
        intent.putExtra("forceUpdate", forceUpdate);
        intent.putExtra("quitKillSelf", quitKillSelf);
        intent.putExtra("ignoreOwnActivity", ignoreOwnActivity);
        startService(intent);
    }

    void publishError(String gameId, String error, int errType, String dmd5, Intent extra) {
        // Receivers must build the same action: the package name followed directly by the suffix.
        Intent intent = new Intent(getPackageName() + "com.galtenor.open.downloadcomponent.error");
        if (extra != null) {
            // The fixed keys are put after the extras, so they override any copies carried in
            // extra.
            intent.putExtras(extra);
        }
        intent.putExtra("gameid", gameId);
        intent.putExtra("error", error);
        intent.putExtra("errType", errType);
        intent.putExtra("dmd5", dmd5);
        sendBroadcast(intent);
    }

    /**
     * Bytes downloaded per range of one file type (1 main, 2 expansion, 3 twice-load), keyed 1..n.
     */
    class DownloadRecord {
        private final String category;

        DownloadRecord(int type) {
            category = "lebian_module_dloadcom_multi_thread" + type;
        }

        /**
         * Keys are 1..PARTS, and values are read back as int, so a single range must stay below
         * 2^31 bytes.
         */
        Map<Integer, Integer> getDownloadedSizes() {
            Map<Integer, Integer> ret = new HashMap<Integer, Integer>();
            Map<String, ?> all = PreferencesHelperBridge.getAll(appContext, category);
            if (all != null) {
                for (Map.Entry<String, ?> entry : all.entrySet()) {
                    ret.put(Integer.valueOf(entry.getKey()), Integer.valueOf(String.valueOf(entry.getValue())));
                }
            }
            return ret;
        }

        void save(int part, long bytes) {
            PreferencesHelperBridge.putLong(appContext, category, String.valueOf(part), bytes);
        }

        void clear() {
            PreferencesHelperBridge.clear(appContext, category);
        }
    }

    /**
     * Downloads one task's files, checks them, merges patches and places the new version where
     * VersionManager.loadLocalDetails finds it.
     */
    class DownloadWorker extends Thread {
        final GameDownloadTask td;
        final boolean stopOtherDl;
        volatile boolean cancelled = false;
        volatile int progress = 0;
        volatile long downloaded = 0;
        long total;
        /** Bytes of the files already finished. */
        long done = 0;
        int fileNum = 0;
        int fileCount;
        String errorName = "lebian_dl_dl_failed";
        /** Set when the failure was already reported (network lost, patch failure). */
        boolean reported = false;
        /** The merge and placement progress threads (ProgressTickTask, ProgressFinishTask). */
        Thread tick;
        Thread finish;

        DownloadWorker(GameDownloadTask td, boolean stopOtherDl) {
            super("DownloadComponent:download");
            this.td = td;
            this.stopOtherDl = stopOtherDl;
        }

        @Override
        public void run() {
            listener.add(this);
            GameUtil.showNullViewNotification(service);
            PreferencesHelperBridge.remove(appContext, "lebian_module_gameinfo", "isExistNotification");
            Thread extract = null;
            try {
                // The URL choice is read from preferences, so a switch survives a restart.
                downloadState = PreferencesHelperBridge.getInt(appContext, "lebian_module_gameinfo", "usePathBk", 0);
                // The cfg beside the parts lets VersionManager resume them after a restart.
                VersionManager.getInstance().writeCfgFile(td.cfgPath, td);
                boolean twice = td.twiceLoadUrl != null && td.expanSavePath != null;
                // A patch value of -1 means that file is not downloaded and adds nothing to total
                // or fileCount. The twice-load file needs expanSavePath because its path is built
                // from it.
                total = (td.patch != -1 ? td.size : 0) + (td.expanPatch != -1 ? td.expanSize : 0) + (twice ? td.tSize : 0);
                fileCount = (td.patch != -1 ? 1 : 0) + (td.expanPatch != -1 ? 1 : 0) + (twice ? 1 : 0);
                if (td.patch != -1) {
                    fetchFile(1, new String[]{td.url, td.urlBk, td.urlBkSecond}, td.savePath, td.dmd5, td.size);
                }
                if (td.expanPatch != -1) {
                    fetchFile(2, new String[]{td.expanUrl, td.expanUrlBk}, td.expanSavePath, td.expanDmd5, td.expanSize);
                }
                if (twice) {
                    fetchFile(3, new String[]{td.twiceLoadUrl, td.twiceLoadUrlBk}, td.expanSavePath + ".twice", td.tmd5, td.tSize);
                }

                // Lets notifyMergeProgress reach this worker while the merge runs.
                finishing = this;
                mergeFlag = false;
                finalPercent = 0;
                progressCode = 0;
                builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(appContext, "lbNotify_Silent")
                        : new Notification.Builder(appContext);
                builder.setSmallIcon(appContext.getApplicationInfo().icon).setContentTitle(td.notifyTitle).setOngoing(true);
                extract = new Thread(new ExtractProgressTask(DownloadComponent.this, 1500, getPackageName(),
                        (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE)), "DownloadComponent:extract");
                extract.start();
                String pkg = getPackageName();
                String dir = null;
                String apkPath = appContext.getPackageCodePath();
                String obbPath;
                if (td.patch == -1) {
                    // Only the expansion is new: it goes where the installed APK looks for its obb.
                    obbPath = GameUtil.getObbPath(appContext) + "/main." + GameUtil.getIntance().getVerCodeFromApk(apkPath, true) + "." + pkg + ".obb";
                } else {
                    dir = VersionManager.getInstance().getVersionDir(td.size + td.expanSize, td.isInstall);
                    GameDownloadTask current = VersionManager.getInstance().getCurrentLocalDetail();
                    String oldApk = current != null ? current.savePath : appContext.getPackageCodePath();
                    // patch > 0 merges against the current local version, or against the installed
                    // APK when there is none; 0 moves the full file.
                    apply(td.savePath, td.patch > 0, oldApk, td.nmd5, dir + "base.odex.apk");
                    apkPath = dir + "base.odex.apk";
                    // The version code is read from the newly placed APK, so the main file must be
                    // applied before the obb path is built.
                    obbPath = dir + "main." + GameUtil.getIntance().getVerCodeFromApk(apkPath, true) + "." + pkg + ".obb";
                }
                if (td.expanPatch != -1) {
                    String oldObb = GameUtil.getIntance().getObbName(GameUtil.getIntance().getRunningVersionCode(true));
                    // The expansion is merged only when expanPatch is 1; any other value other
                    // than -1 moves the file.
                    apply(td.expanSavePath, td.expanPatch == 1, oldObb, td.expanNmd5, obbPath);
                    td.expanSavePath = obbPath;
                }
                finish = new Thread(new ProgressFinishTask(DownloadComponent.this), "DownloadComponent:finish");
                finish.start();
                // From here publish reports the placed APK instead of the download file.
                td.savePath = apkPath;
                if (dir != null) {
                    String cfgPath = dir + td.gameLib + ".cfg";
                    if (td.cfgPath != null) {
                        new File(td.cfgPath).delete();
                    }
                    td.cfgPath = cfgPath;
                    VersionManager.getInstance().writeCfgFile(cfgPath, td);
                    PreferencesHelperBridge.putString(appContext, "lebian_module_extractinfo", "next", cfgPath);
                    if (!td.isInstall) {
                        VersionManager.getInstance().preinstall(cfgPath, apkPath);
                    }
                }
                started = true;
                finishing = null;
                finalPercent = 100;
                // Success clears the range counts of all three types, so a later download does not
                // resume from them.
                for (int type = 1; type <= 3; type++) {
                    new DownloadRecord(type).clear();
                }
                PreferencesHelperBridge.remove(appContext, "lebian_module_gameinfo", "usePathBk");
                publish(100, mergeFlag, td.isInstall);
            } catch (Exception e) {
                e.printStackTrace();
                // A cancel broadcasts progress -2; failures already reported get no second error.
                if (cancelled) {
                    publish(-2, false, td.isInstall);
                } else if (!reported) {
                    // Only 106 (patch failed) is a defined error type; other failures carry 0.
                    int id = getRes().getIdentifier(errorName, "string", getPackageName());
                    publishError(td.gameId, getRes().getString(id), 0, td.dmd5, null);
                }
            } finally {
                showing = true;
                started = true;
                // The progress tasks clear their flag (finished, showing, started) when they start, so
                // the flags are set until each thread ends.
                for (Thread t : new Thread[]{extract, tick, finish}) {
                    while (t != null && t.isAlive()) {
                        finished = true;
                        showing = true;
                        started = true;
                        try {
                            t.join(1500);
                        } catch (InterruptedException e) {
                            break;
                        }
                    }
                }
                finishing = null;
                synchronized (downloadMap) {
                    // Removed only after the progress threads end, so the same dmd5 cannot start
                    // again while they still report.
                    downloadMap.remove(td.dmd5);
                }
                service.stopForeground(true);
                listener.remove(this);
            }
        }

        /**
         * Up to five tries, switching URL after every second failure; a switch made by the speed
         * test does not use up a try.
         */
        private void fetchFile(int type, String[] urls, String path, String md5, long size) throws Exception {
            fileNum++;
            int tries = 0;
            while (true) {
                // Math.min keeps the index inside the array: with downloadState 2 and two URLs,
                // urls[1] is used. A null backup URL falls back to urls[0].
                String url = urls[Math.min(downloadState, urls.length - 1)];
                if (url == null) {
                    url = urls[0];
                }
                try {
                    fetch(type, url, path, size);
                    // A null md5 skips the check. On a mismatch the file and its range counts are
                    // dropped, so the next try downloads from zero.
                    if (md5 != null && !md5.equals(GameUtil.getIntance().computeFileMd5(path))) {
                        new File(path).delete();
                        new DownloadRecord(type).clear();
                        errorName = "lebian_MD5_mismatch";
                        throw new IOException("md5 mismatch " + path);
                    }
                    // done carries the finished files' bytes into the progress of the next file.
                    done += size;
                    return;
                } catch (Exception e) {
                    if (cancelled) {
                        throw e;
                    }
                    if (tooSlow) {
                        tooSlow = false;
                        continue;
                    }
                    // With no connection the worker gives up at once, without counting a try, and
                    // the NextChapter notice stands in for the error broadcast.
                    if (!UserFlagUtil.isConnected(appContext)) {
                        reported = true;
                        sendBroadcast(new Intent(getPackageName() + ".action.NextChapter.Notify"));
                        throw e;
                    }
                    tries++;
                    if (tries >= 5) {
                        throw e;
                    }
                    // Starting at state 0, the five tries use URLs 0, 0, 1, 1, 2: the switch
                    // happens after the second and fourth failures, and the fifth failure throws.
                    // Any pending speed test is dropped when the URL changes.
                    if (tries % 2 == 0) {
                        handler.removeCallbacks(statsTask);
                        downloadState = (downloadState + 1) % 3;
                        PreferencesHelperBridge.putInt(appContext, "lebian_module_gameinfo", "usePathBk", downloadState);
                    }
                }
            }
        }

        /**
         * One pass over the file in PARTS ranges, resumed from the saved byte counts.
         */
        private void fetch(int type, String url, String path, long size) throws Exception {
            if (size <= 0) {
                throw new IOException("unknown size " + path);
            }
            File file = new File(path);
            DownloadRecord record = new DownloadRecord(type);
            // Saved counts mean nothing without the file, so they are cleared.
            if (!file.exists()) {
                file.getParentFile().mkdirs();
                record.clear();
            }
            Map<Integer, Integer> sizes = record.getDownloadedSizes();
            RandomAccessFile raf = new RandomAccessFile(file, "rw");
            // The file is sized up front so each part can seek to its own offset; a longer
            // leftover file is truncated.
            raf.setLength(size);
            raf.close();
            // This is the ceiling of size / PARTS, and the last range is clamped to size: a size
            // of 10 gives [0,4), [4,8), [8,10). A size smaller than PARTS gives empty ranges, and
            // PartThread returns from those at once.
            long block = (size + PARTS - 1) / PARTS;
            PartThread[] parts = new PartThread[PARTS];
            long bytes = 0;
            for (int i = 0; i < PARTS; i++) {
                // Saved counts are used only when all PARTS ranges were recorded; otherwise every
                // range starts again from 0.
                Integer saved = sizes.size() == PARTS ? sizes.get(i + 1) : null;
                parts[i] = new PartThread(url, file, block * i, Math.min(block * (i + 1), size), saved == null ? 0 : saved);
                bytes += parts[i].downloaded;
            }
            // The speed test runs only for the main file, not on the last URL (speedSamples has
            // only two slots), and only once per URL. lastBytes starts at the resumed count, so
            // bytes downloaded earlier are not counted as speed.
            if (type == 1 && !notifyOff && downloadState != 2 && speedSamples[downloadState] == 0) {
                sampleCount = 0;
                lastTime = 0;
                lastBytes = bytes;
                handler.removeCallbacks(statsTask);
                handler.postDelayed(statsTask, 10000);
            }
            for (PartThread part : parts) {
                part.start();
            }
            try {
                boolean running = true;
                while (running) {
                    // Progress is saved every 200 ms so a restart resumes near where it stopped.
                    Thread.sleep(200);
                    running = false;
                    bytes = 0;
                    for (int i = 0; i < PARTS; i++) {
                        // One failed range aborts the whole pass; the finally block halts the
                        // others.
                        if (parts[i].failed) {
                            throw new IOException("part " + (i + 1) + " failed");
                        }
                        running |= parts[i].isAlive();
                        bytes += parts[i].downloaded;
                        record.save(i + 1, parts[i].downloaded);
                    }
                    if (cancelled) {
                        throw new InterruptedException("cancelled");
                    }
                    if (tooSlow) {
                        throw new IOException("speed is too slow, change url");
                    }
                    report(done + bytes);
                }
                // Every part ended but short, for example when the server closed the connection
                // early.
                if (bytes < size) {
                    throw new IOException("incomplete " + path);
                }
            } finally {
                handler.removeCallbacks(statsTask);
                for (int i = 0; i < PARTS; i++) {
                    // halt is only checked between reads, so join can wait for one read, up to the
                    // 60 s read timeout. Final counts are saved after each join.
                    parts[i].halt = true;
                    parts[i].join();
                    record.save(i + 1, parts[i].downloaded);
                }
            }
        }

        /**
         * Moves the downloaded file to its place, or merges it as a patch of old and checks the
         * result against md5. A failed merge goes to PatchHandler (error 106).
         */
        private void apply(String from, boolean patched, String old, String md5, String to) throws Exception {
            new File(to).getParentFile().mkdirs();
            if (patched) {
                mergeFlag = true;
                tick = new Thread(new ProgressTickTask(DownloadComponent.this), "DownloadComponent:tick");
                tick.start();
                // Without the native library the merge counts as failed and takes the
                // patch-failure path.
                boolean ok = nativeReady && NativeUtil.upgradeByPatchFile(new String[]{from}, old, to + ".tmp", to + ".new", null, 0, 0);
                showing = true;
                new File(to + ".tmp").delete();
                if (!ok || (md5 != null && !md5.equals(GameUtil.getIntance().computeFileMd5(to + ".new")))) {
                    new File(to + ".new").delete();
                    reported = true;
                    Message msg = handler.obtainMessage(2);
                    Bundle data = new Bundle();
                    data.putString("gameId", td.gameId);
                    data.putString("dmd5", td.dmd5);
                    msg.setData(data);
                    handler.sendMessage(msg);
                    throw new IOException("patch failed " + from);
                }
                // After a good merge the patch file is removed and the merged ".new" file is the
                // one moved.
                new File(from).delete();
                from = to + ".new";
            }
            // File.renameTo may fail when the target exists, so the target is removed first.
            new File(to).delete();
            if (!new File(from).renameTo(new File(to))) {
                throw new IOException("move failed " + from);
            }
        }

        private void report(long bytes) {
            downloaded = bytes;
            // Downloading covers 0..80; ProgressFinishTask carries on from 80.
            int p = (int) (bytes * 80 / total);
            if (p != progress) {
                progress = p;
                publish(p, false, td.isInstall);
            }
            sendDownloaded();
        }

        void sendState() {
            publish(progress, false, td.isInstall);
            sendDownloaded();
        }

        private void sendDownloaded() {
            Intent intent = new Intent(getPackageName() + ".action.downloadcomponent.downloaded");
            intent.putExtra("gameid", td.gameId);
            intent.putExtra("downloaded", downloaded);
            intent.putExtra("size", total);
            sendBroadcast(intent);
        }

        void publish(int p, boolean merge, boolean install) {
            Intent intent = new Intent("com.galtenor.open.action.downloadcomponent.progress");
            intent.setPackage(getPackageName());
            intent.putExtra("gameid", td.gameId);
            intent.putExtra("progress", p);
            intent.putExtra("savePath", td.savePath);
            intent.putExtra("ISINSTALL", install);
            intent.putExtra("dmd5", td.dmd5);
            intent.putExtra("size", total);
            intent.putExtra("merge", merge);
            intent.putExtra("currResNum", fileNum);
            intent.putExtra("totalResNum", fileCount);
            sendBroadcast(intent);
        }
    }

    /**
     * Downloads the range [start + downloaded, end) of one file.
     */
    static class PartThread extends Thread {
        final String url;
        final File file;
        final long start;
        final long end;
        volatile long downloaded;
        volatile boolean failed = false;
        volatile boolean halt = false;

        PartThread(String url, File file, long start, long end, long downloaded) {
            super("DownloadComponent:part");
            this.url = url;
            this.file = file;
            this.start = start;
            this.end = end;
            this.downloaded = downloaded;
        }

        @Override
        public void run() {
            // Covers both a range finished in an earlier run and an empty range.
            if (start + downloaded >= end) {
                return;
            }
            try {
                HttpURLConnection http = UserFlagUtil.openConnection(new URL(url), appContext);
                http.setConnectTimeout(60 * 1000);
                http.setReadTimeout(60 * 1000);
                // No content encoding, so the bytes received match the file offsets of the range.
                http.setRequestProperty("Accept-Encoding", "identity");
                // The HTTP range end is inclusive, hence end - 1: start 4, downloaded 1, end 8
                // requests "bytes=5-7".
                http.setRequestProperty("Range", "bytes=" + (start + downloaded) + "-" + (end - 1));
                InputStream in = http.getInputStream();
                RandomAccessFile out = new RandomAccessFile(file, "rw");
                out.seek(start + downloaded);
                byte[] buffer = new byte[8192];
                int len;
                while (!halt && start + downloaded < end
                        && (len = in.read(buffer, 0, (int) Math.min(buffer.length, end - start - downloaded))) != -1) {
                    out.write(buffer, 0, len);
                    downloaded += len;
                }
                out.close();
                in.close();
                http.disconnect();
            } catch (Exception e) {
                // Any exception, including an HTTP error status, only sets failed; fetch reads the
                // flag on its next poll.
                failed = true;
            }
        }
    }
}
