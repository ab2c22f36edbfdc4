package com.galtenor.lebian.main;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.HandlerThread;
import android.os.Process;
import com.galtenor.lebian.LBCallImpl;
import com.galtenor.lebian.main.download.AssetRedirector;
import com.galtenor.lebian.main.download.BwbxBridge;
import com.galtenor.lebian.main.download.BwbxUtil;
import com.galtenor.lebian.main.storage.HuListManager;
import com.galtenor.lebian.server.LocalServer;
import com.galtenor.open.GlobalSettings;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests' host does before the plug-in runs: the plug-in's singletons get this test's
 * application, the device has free space and an unmetered Wi-Fi network, and the server stand-in
 * serves a data folder of the test's own.
 */
final class TestHost {
    /** The per-file path of the host app's tryflag (line 1). */
    static final String FILE_PATH = "/res/host/1/com.galtenor.lebian.host/";
    /** The example resource zip matching the host app's tryflag and origSize.txt. */
    static final File STUB_ZIP = new File("stubs/data/cdn/zip/host/1/lbres.zip");

    private static final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    private static PrintStream stdout;

    private TestHost() {
    }

    static Application app() {
        Application app = RuntimeEnvironment.getApplication();
        GameUtil.getIntance().setContext(app);
        VersionManager.getInstance().init(app);
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        wifi(app, true);
        return app;
    }

    /** The game process starts lazy-resource mode (a Cocos game) from a fresh process state (see resetStatics). */
    static Application lazyResourceApp() {
        resetStatics();
        GlobalSettings.USE_BWBX = true;
        GlobalSettings.ENGINE = BwbxUtil.COCOS;
        return app();
    }

    /** Ends a lazy-resource test: its workers end, the server stops and the process state is fresh again. */
    static void endLazyResources() throws InterruptedException {
        awaitWorkers();
        LocalServer.stop();
        resetStatics();
    }

    /** Wi-Fi (unmetered) when on, else a connected metered mobile network. */
    static void wifi(Context context, boolean on) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                on ? ConnectivityManager.TYPE_WIFI : ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setActiveNetworkInfo(info);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(on ? NetworkCapabilities.TRANSPORT_WIFI : NetworkCapabilities.TRANSPORT_CELLULAR);
        if (on) {
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        }
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    /** Starts the server stand-in on a free port over dir; the plug-in's roots then point at it. */
    static int serve(File dir) throws IOException {
        LocalServer.stop();
        return LocalServer.start(dir, 0);
    }

    /** Serves dir, whose getresdomain.php names its cdn folder as the resource CDN and both backups. */
    static int serveCdn(File dir) throws IOException {
        int port = serve(dir);
        resDomain(dir, port, "cdn", "cdn");
        return port;
    }

    /** getresdomain.php's answer: the CDN at the folder main of the server, both backups at backup. */
    static void resDomain(File dir, int port, String main, String backup) throws IOException {
        String root = "http://127.0.0.1:" + port + "/";
        write(dir, "getresdomain.php", "<uinfo domain=\"" + root + main + "/\" domainbak=\"" + root + backup
                + "/\" domainaddbak=\"" + root + backup + "/\"/>");
    }

    /** From on until off, keeps the line the server stand-in prints for each request it answers. */
    static void keepRequests(boolean on) {
        if (!on) {
            System.setOut(stdout);
            return;
        }
        requests.clear();
        stdout = System.out;
        System.setOut(new PrintStream(stdout, true) {
            @Override
            public void println(String x) {
                if (x != null && x.startsWith("LocalServer: ")) {
                    requests.add(x);
                }
                super.println(x);
            }
        });
    }

    /** The kept request lines that contain part, in order. */
    static List<String> requests(String part) {
        List<String> ret = new ArrayList<>();
        synchronized (requests) {
            for (String r : requests) {
                if (r.contains(part)) {
                    ret.add(r);
                }
            }
        }
        return ret;
    }

    static void write(File dir, String name, String text) throws IOException {
        put(new File(dir, name), text.getBytes(StandardCharsets.UTF_8));
    }

    /** Writes content to f, making its folders. */
    static void put(File f, byte[] content) throws IOException {
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(content);
        }
    }

    static String read(File f) throws IOException {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /** Runs the main looper until cond holds or the time is up; returns cond's last value. */
    static boolean await(java.util.function.BooleanSupplier cond, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        return true;
    }

    /** Waits until no thread whose name starts with one of the prefixes is alive. */
    static boolean awaitThreads(String... prefixes) throws InterruptedException {
        return await(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                for (String prefix : prefixes) {
                    if (t.getName().startsWith(prefix) && t.isAlive()) {
                        return false;
                    }
                }
            }
            return true;
        }, 20000);
    }

    /** Waits for the plug-in's named worker threads (lazy-resource init's, downloads, reports) to end. */
    static void awaitWorkers() throws InterruptedException {
        assertTrue(awaitThreads("BwbxUtil:", "GameUtil:", "LBBwbxDownloader:"));
    }

    /** Joins the threads of that name now alive. */
    static void join(String threadName) throws InterruptedException {
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            if (threadName.equals(t.getName())) {
                t.join(20000);
            }
        }
    }

    /** Starts BGService (when controller is null) and hands it the intent, as the system does for startService. */
    static ServiceController<BGService> send(ServiceController<BGService> controller, Intent intent) {
        if (controller == null) {
            controller = Robolectric.buildService(BGService.class, intent).create();
        } else {
            controller.withIntent(intent);
        }
        return controller.startCommand(0, 1);
    }

    static List<Intent> startedServices(Application app, String action) {
        return withAction(shadowOf(app).getAllStartedServices(), action);
    }

    static List<Intent> broadcasts(Application app, String action) {
        return withAction(shadowOf(app).getBroadcastIntents(), action);
    }

    private static List<Intent> withAction(List<Intent> intents, String action) {
        List<Intent> ret = new ArrayList<>();
        // A copy, taken under the list's lock: the plug-in's threads may still be sending.
        for (Intent i : new ArrayList<>(intents)) {
            if (action.equals(i.getAction())) {
                ret.add(i);
            }
        }
        return ret;
    }

    /** Takes the started activities up to the first of that action, which it returns (null if none). */
    static Intent nextActivityWithAction(Application app, String action) {
        Intent in;
        while ((in = shadowOf(app).getNextStartedActivity()) != null) {
            if (action.equals(in.getAction())) {
                return in;
            }
        }
        return null;
    }

    /**
     * Processes of the app's uid: the game (main process, in front), a third one, the :lbmain one
     * and BGService's own (:lbcore); the top activity is top (see top).
     */
    static void device(Application app, String top) {
        String pkg = app.getPackageName();
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(
                proc(pkg, 4001, ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND),
                proc(pkg + ":push", 4002, ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE),
                proc(pkg + ":lbmain", 4003, ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE),
                proc(pkg + ":lbcore", Process.myPid(), ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE)));
        top(app, top);
    }

    /** The top activity is top: a class of the app, or pkg/class. */
    static void top(Application app, String top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top.contains("/") ? ComponentName.unflattenFromString(top) : new ComponentName(app.getPackageName(), top);
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Arrays.asList(task));
    }

    /** The game's other process, of this app's uid, is the one process running. */
    static void gameProcess(Application app, int pid) {
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(
                Collections.singletonList(proc(app.getPackageName(), pid, 0)));
    }

    private static ActivityManager.RunningAppProcessInfo proc(String name, int pid, int importance) {
        ActivityManager.RunningAppProcessInfo p = new ActivityManager.RunningAppProcessInfo(name, pid, null);
        p.uid = Process.myUid();
        p.importance = importance;
        return p;
    }

    /**
     * The installed hu list (as the shell leaves it): a cfg naming the list file, whose folder holds the package's
     * tryflag and a file list localData.png in the code's own format (261-byte header, then "md5 name" lines
     * XOR-ed with LookupBytes' key). names alternate file name and content; the md5s are those of the contents.
     */
    static void huList(Application app, File dir, String... namesAndContents) throws Exception {
        File list = new File(dir, "lebian_hu_list-1-abc");
        write(dir, list.getName(), "");
        write(dir, "hu.cfg", "<game><ginfo id=\"1\" savepath=\"" + list.getPath() + "\"/></game>");
        PreferencesHelperBridge.putString(app, "lebian_module_extractinfo", "hulistcurrent", new File(dir, "hu.cfg").getPath());
        write(dir, "assets/tryflag", FILE_PATH + "\nzip/host/1/\n-\n");
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < namesAndContents.length; i += 2) {
            text.append(md5(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8))).append(' ').append(namesAndContents[i]).append('\n');
        }
        byte[] plain = text.toString().getBytes(StandardCharsets.UTF_8);
        byte[] key = LookupBytes.getData();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        png.write(new byte[261]);
        for (int i = 0; i < plain.length; i++) {
            png.write(plain[i] ^ key[i % key.length]);
        }
        put(new File(dir, "assets/localData.png"), png.toByteArray());
    }

    /**
     * The lazy-resource classes keep their state in statics for the life of the game process, and the host its
     * settings; a test starts from a fresh process state and leaves one behind.
     */
    static void resetStatics() {
        GlobalSettings.USE_BWBX = false;
        GlobalSettings.ENGINE = -1;
        GlobalSettings.CHOOSE_BY_USER_BWBX = false;
        ReflectionHelpers.setStaticField(GameUtil.class, "resRootCache", null);
        ReflectionHelpers.setStaticField(HuListManager.class, "instance", null);
        ReflectionHelpers.setStaticField(HuListManager.class, "currentPath", null);
        ReflectionHelpers.setStaticField(AssetRedirector.class, "mAppContext", null);
        ReflectionHelpers.setStaticField(AssetRedirector.class, "resourcesLoader", null);
        Object learner = ReflectionHelpers.getStaticField(DeepLearnManager.class, "instance");
        if (learner != null) {
            for (String name : new String[] {"dplmThread", "varianceThread", "recordThread"}) {
                ((HandlerThread) ReflectionHelpers.getField(learner, name)).quit();
            }
            ReflectionHelpers.setStaticField(DeepLearnManager.class, "instance", null);
        }
        BwbxBridge.getInstance().setRecording(false);
        ((Map<?, ?>) ReflectionHelpers.getStaticField(BwbxUtil.class, "expectedMd5s")).clear();
        BwbxUtil.fileSetDl = new ArrayList<>();
        for (String name : new String[] {"missingFiles", "recordList", "pendingNames"}) {
            ((List<?>) ReflectionHelpers.getStaticField(BwbxUtil.class, name)).clear();
        }
        ((AtomicBoolean) ReflectionHelpers.getStaticField(BwbxUtil.class, "isDownloadRunning")).set(false);
        BwbxUtil.gEngine = -1;
        BwbxUtil.mIsSmall = null;
        BwbxUtil.downloadLater = false;
        BwbxUtil.userApproveDownload = false;
        for (String name : new String[] {"appContext", "cachePath", "lastCachePath", "filePath", "baseUrl", "baseUrlBackup",
                "baseUrlBackupSecond", "currentDownloadingName", "currentRequestName", "missingFileName", "cacheEntries", "bwbxFilePath",
                "exceptionInfo"}) {
            ReflectionHelpers.setStaticField(BwbxUtil.class, name, null);
        }
        for (String name : new String[] {"isQuiet", "forceMobileDownload", "chooseDownloadByUser", "saveProgress", "isFinishing",
                "canShowDialog", "wifiCheckedOnce", "wifiDialogHandled"}) {
            ReflectionHelpers.setStaticField(BwbxUtil.class, name, false);
        }
        for (String name : new String[] {"completedCount", "lastProgress", "failedCount", "downloadRound", "missingCount"}) {
            ReflectionHelpers.setStaticField(BwbxUtil.class, name, 0);
        }
        ReflectionHelpers.setStaticField(BwbxUtil.class, "downloadedBytes", 0L);
        ReflectionHelpers.setStaticField(BwbxUtil.class, "isBigAssets", -1);
        ReflectionHelpers.setStaticField(BwbxUtil.class, "lastResultCode", "-1");
        ReflectionHelpers.setStaticField(BwbxUtil.class, "firstRoundReport", true);
        BwbxUtil.dlAllTime = 0;
        BwbxUtil.dlAllSize = 0;
        BwbxUtil.stopSpeed = false;
        resetReportSwitches();
    }

    /** The plug-in manager stand-in holds no records, and the plug-in's last install time is reset. */
    static void resetPluginManager() {
        VersionManager.getInstance().resetInstallTime();
        LBCallImpl.preinstalled.clear();
        LBCallImpl.bundles.clear();
        LBCallImpl.flags.clear();
        LBCallImpl.overlays.clear();
    }

    /** The report switches are fetched once per process. */
    static void resetReportSwitches() {
        GameUtil gameUtil = GameUtil.getIntance();
        for (int i = 1; i <= 10; i++) {
            ReflectionHelpers.setField(gameUtil, "notifySwitch" + i, -1);
        }
        gameUtil.getNotifySwitching = false;
    }
}
