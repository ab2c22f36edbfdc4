package com.galtenor.lebian.main;

import android.app.Application;
import android.content.Intent;

import com.galtenor.lebian.main.download.AssetRedirector;
import com.galtenor.lebian.main.download.BwbxBridge;
import com.galtenor.lebian.main.download.BwbxUtil;
import com.galtenor.lebian.main.storage.HuListManager;
import com.galtenor.lebian.server.LocalServer;
import com.galtenor.open.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Lazy-resource mode in the game process: init, missing files, recording, the full set, the player's choices. */
@RunWith(RobolectricTestRunner.class)
public class BwbxUtilTest {
    static final String FILE_PATH = "/res/host/1/com.galtenor.lebian.host/";
    private static final File STUB_ZIP = new File("stubs/data/cdn/zip/host/1/lbres.zip");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private int port;

    @Before
    public void setUp() throws Exception {
        resetStatics();
        app = TestHost.app();
        data = tmp.newFolder("server");
        port = TestHost.serve(data);
        TestHost.write(data, "getresdomain.php", "<uinfo domain=\"http://127.0.0.1:" + port + "/cdn/\" domainbak=\"http://127.0.0.1:"
                + port + "/cdn/\" domainaddbak=\"http://127.0.0.1:" + port + "/cdn/\"/>");
        GlobalSettings.USE_BWBX = true;
        GlobalSettings.ENGINE = BwbxUtil.COCOS;
    }

    @After
    public void tearDown() throws Exception {
        awaitWorkers();
        LocalServer.stop();
        GlobalSettings.USE_BWBX = false;
        GlobalSettings.ENGINE = -1;
        GlobalSettings.CHOOSE_BY_USER_BWBX = false;
        resetStatics();
    }

    @Test
    public void initStartsLazyResourceModeThroughTheNativeLibrary() throws Exception {
        GlobalSettings.CHOOSE_BY_USER_BWBX = true;
        huList(app, tmp.newFolder("hu"), "assets/a.png", "A");

        BwbxUtil.init(app, app);
        awaitWorkers();

        assertFalse(BwbxBridge.getInstance().isRecording());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + ".action.DOWNLOAD_ALL")));
        // nativeInit was handed the cache folder, where init left the overlay's manifest.
        File copy = new File(tmp.getRoot(), "manifest");
        assertTrue(AssetRedirector.saveFile("AndroidManifest.xml", copy.getPath()));
    }

    @Test
    public void missingAssetIsFetchedFromTheCdnWhenTheGameOpensIt() throws Exception {
        init("assets/a.png", "A");
        cdnFile(data, "assets/a.png", "A");

        String path = AssetRedirector.onAccessAsset("assets/a.png", false);

        assertEquals(GameUtil.getCachePath(app, "1") + "assets/a.png", path);
        assertEquals("A", TestHost.read(new File(path)));
    }

    @Test
    public void rangeOfAMissingFileIsReadIntoMemory() throws Exception {
        init("assets/big.bin", "0123456789");
        cdnFile(data, "assets/big.bin", "0123456789");

        byte[] bytes = AssetRedirector.onDownloadMissingRangeData("assets/big.bin", 0, 4, 3);

        assertEquals("456", new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    public void missingFileIsCheckedByMd5TakenFromTheLocalZipAndReported() throws Exception {
        // A file whose md5 differs from the file list is refused and fetched from the next mirror; the first missing
        // round schedules the missing-count report; a file already in the downloaded resource zip is taken from there.
        TestHost.write(data, "getresdomain.php", "<uinfo domain=\"http://127.0.0.1:" + port + "/cdn/\" domainbak=\"http://127.0.0.1:"
                + port + "/bak/\" domainaddbak=\"http://127.0.0.1:" + port + "/bak/\"/>");
        TestHost.write(data, "sdkstctr.php", "<r><stct flag=\"64\" fasterflag=\"0\"/><resmiss time=\"0\" intervaltime=\"0\"/></r>");
        init("assets/a.png", "A", "assets/lbres/levels/level1.txt", "Level one resources of the example game.\n");
        cdnFile(data, "assets/a.png", "not A");
        TestHost.write(data, "bak" + FILE_PATH + "assets/a.png", "A");
        Files.copy(STUB_ZIP.toPath(), new File(GameUtil.getResRoot(app) + "lbres.zip").toPath());

        String a = AssetRedirector.onAccessAsset("assets/a.png", false);
        String level = AssetRedirector.onAccessAsset("assets/lbres/levels/level1.txt", false);

        assertEquals("A", TestHost.read(new File(a)));
        assertEquals("Level one resources of the example game.\n", TestHost.read(new File(level)));
        assertTrue(TestHost.await(() -> requested("sdkstatistics.php?action=17"), 20000));
        assertFalse(requested("level1.txt"));
    }

    @Test
    public void failedMissingFileRoundWaitsForThePlayersRetry() throws Exception {
        init("assets/a.png", "A");
        String[] path = new String[1];
        Thread game = new Thread(() -> path[0] = AssetRedirector.onAccessAsset("assets/a.png", false), "game");
        game.start();
        // The first round's three tries fail; the player is asked and the game thread waits for the answer.
        assertTrue(TestHost.await(() -> game.getState() == Thread.State.WAITING
                && broadcast(app.getPackageName() + ".action.QUERY_RETRY"), 20000));

        cdnFile(data, "assets/a.png", "A");
        BwbxUtil.userRetry();
        game.join(20000);

        assertEquals("A", TestHost.read(new File(path[0])));
    }

    @Test
    public void singleFileDownloadAnswersByTheFileState() throws Exception {
        init("assets/a.png", "A", "assets/b.png", "B");
        cdnFile(data, "assets/a.png", "A");
        Map<String, Integer> results = new ConcurrentHashMap<>();
        BwbxUtil.SingleDownloadCallBack callback = results::put;

        assertEquals(-1, BwbxUtil.singleFileDownload("c.png", callback));
        assertEquals(-3, BwbxUtil.singleFileDownload("a.png", callback));
        assertEquals(-3, BwbxUtil.singleFileDownload("b.png", callback));
        assertTrue(TestHost.await(() -> results.size() == 2, 20000));

        assertEquals(Integer.valueOf(100), results.get("assets/a.png"));
        assertEquals(Integer.valueOf(-6), results.get("assets/b.png"));
        assertEquals(100, BwbxUtil.singleFileDownload("a.png", callback));
        assertEquals("A", TestHost.read(new File(GameUtil.getCachePath(app) + "assets/a.png")));
    }

    @Test
    public void gameRecordsTheAssetsItUsesWhenThereIsNoFileList() throws Exception {
        // The game's native library, which reports each access, is loaded in the process.
        System.loadLibrary("lbfb");
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "42");
        BwbxUtil.init(app, app);
        awaitWorkers();
        assertTrue(BwbxBridge.getInstance().isRecording());

        assertNull(BwbxBridge.resolvePath("a.png", true));
        assertNull(BwbxBridge.resolvePath("data.bin", false));
        assertNull(BwbxBridge.resolvePath("a.png", false));
        TestHost.write(new File(BwbxUtil.getRecordPath(app)), "assets/data.bin", "D");

        assertEquals(BwbxUtil.getRecordPath(app) + "/assets/data.bin", BwbxBridge.resolvePath("data.bin", false));
        String external = GameUtil.getExternalDataPath(app);
        assertEquals("assets/res/a.png\nassets/data.bin\n", TestHost.read(new File(external, "fileSet.txt")));
        assertEquals("assets/res/a.png\n", TestHost.read(new File(external, "lbAssetManagerFileSet.txt")));
    }

    @Test
    public void wholeFileSetIsDownloadedInTheBackgroundOnWifi() throws Exception {
        TestHost.write(data, "sdkstctr.php", "<r><stct flag=\"16\" fasterflag=\"0\"/></r>");
        TestHost.write(data, "newreslist.php", "<flist tfpath=\"assets/b.png\" lfpath=\"assets/a.png\"/>");
        cdnFile(data, "assets/a.png", "A");
        cdnFile(data, "assets/b.png", "B");
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "42");
        huList(app, tmp.newFolder("hu"), "assets/a.png", "A", "assets/b.png", "B");

        BwbxUtil.init(app, app);

        assertTrue(TestHost.await(() -> PreferencesHelperBridge.getBoolean(app, "lebian_module_dloadinfo", "success", false), 20000));
        awaitWorkers();
        assertEquals(Arrays.asList("assets/b.png", "assets/a.png"), BwbxUtil.fileSetDl);
        assertEquals("B", TestHost.read(new File(GameUtil.getCachePath(app, "1") + "assets/b.png")));
        // Each file is handed to the native side as cached: it finds the file by its name.
        File copy = new File(tmp.getRoot(), "a.copy");
        assertTrue(AssetRedirector.saveFile("assets/a.png", copy.getPath()));
        assertEquals("A", TestHost.read(copy));
    }

    @Test
    public void playersChoiceToDownloadAllStartsTheDownloadOnMobileData() throws Exception {
        TestHost.wifi(app, false);
        init("assets/a.png", "A");
        cdnFile(data, "assets/a.png", "A");

        app.sendBroadcast(new Intent(app.getPackageName() + ".action.DOWNLOAD_ALL"));

        assertTrue(TestHost.await(() -> PreferencesHelperBridge.getBoolean(app, "lebian_module_dloadinfo", "success", false), 20000));
        assertEquals("A", TestHost.read(new File(GameUtil.getCachePath(app, "1") + "assets/a.png")));
    }

    // ---- fixture shared with the other lazy-resource tests ----

    /** The game process starts lazy-resource mode over a hu list with these files, and its start-up workers end. */
    void init(String... namesAndContents) throws Exception {
        GlobalSettings.CHOOSE_BY_USER_BWBX = true;
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "42");
        huList(app, tmp.newFolder("hu"), namesAndContents);
        BwbxUtil.init(app, app);
        awaitWorkers();
    }

    private static boolean requested(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fa")) {
            if (item.msg.startsWith("responseCode=") && item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    private boolean broadcast(String action) {
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (action.equals(i.getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Waits for the plug-in's named worker threads (init's, downloads, reports) to end. */
    static void awaitWorkers() throws InterruptedException {
        assertTrue(TestHost.await(() -> {
            for (Thread t : Thread.getAllStackTraces().keySet()) {
                String name = t.getName();
                if (t.isAlive() && (name.startsWith("BwbxUtil:") || name.startsWith("GameUtil:") || name.startsWith("LBBwbxDownloader:"))) {
                    return false;
                }
            }
            return true;
        }, 20000));
    }

    /**
     * The installed hu list (as the shell leaves it): a cfg naming the list file, whose folder holds the package's
     * tryflag and a file list localData.png in the code's own format (261-byte header, then "md5 name" lines
     * XOR-ed with LookupBytes' key). names alternate file name and content; the md5s are those of the contents.
     */
    static void huList(Application app, File dir, String... namesAndContents) throws Exception {
        File list = new File(dir, "lebian_hu_list-1-abc");
        TestHost.write(dir, list.getName(), "");
        TestHost.write(dir, "hu.cfg", "<game><ginfo id=\"1\" savepath=\"" + list.getPath() + "\"/></game>");
        PreferencesHelperBridge.putString(app, "lebian_module_extractinfo", "hulistcurrent", new File(dir, "hu.cfg").getPath());
        TestHost.write(dir, "assets/tryflag", FILE_PATH + "\nzip/host/1/\n-\n");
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
        File local = new File(dir, "assets/localData.png");
        try (FileOutputStream out = new FileOutputStream(local)) {
            out.write(png.toByteArray());
        }
    }

    /** Puts a file on the CDN's per-file path. */
    static void cdnFile(File data, String name, String content) throws Exception {
        TestHost.write(data, "cdn" + FILE_PATH + name, content);
    }

    static String md5(byte[] bytes) throws Exception {
        StringBuilder sb = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    /**
     * The lazy-resource classes keep their state in statics for the life of the game process; a test starts from a
     * fresh process state and leaves one behind.
     */
    static void resetStatics() throws Exception {
        set(GameUtil.class, "resRootCache", null);
        set(HuListManager.class, "instance", null);
        set(HuListManager.class, "currentPath", null);
        set(AssetRedirector.class, "mAppContext", null);
        set(AssetRedirector.class, "rl", null);
        Object learner = get(DeepLearnManager.class, "instance");
        if (learner != null) {
            for (String name : new String[] {"dplmThread", "varianceThread", "recordThread"}) {
                Field f = DeepLearnManager.class.getDeclaredField(name);
                f.setAccessible(true);
                ((android.os.HandlerThread) f.get(learner)).quit();
            }
            set(DeepLearnManager.class, "instance", null);
        }
        BwbxBridge.getInstance().setRecording(false);
        ((Map<?, ?>) get(BwbxUtil.class, "expectedMd5s")).clear();
        BwbxUtil.fileSetDl = new ArrayList<>();
        ((List<?>) get(BwbxUtil.class, "missingFiles")).clear();
        ((List<?>) get(BwbxUtil.class, "recordList")).clear();
        ((List<?>) get(BwbxUtil.class, "pendingNames")).clear();
        ((java.util.concurrent.atomic.AtomicBoolean) get(BwbxUtil.class, "isDownloadRunning")).set(false);
        BwbxUtil.gEngine = -1;
        BwbxUtil.mIsSmall = null;
        BwbxUtil.downloadLater = false;
        BwbxUtil.userApproveDownload = false;
        for (String name : new String[] {"appContext", "cachePath", "lastCachePath", "filePath", "baseUrl", "baseUrlBackup",
                "baseUrlBackupSecond", "currentDownloadingName", "currentRequestName", "baseDir", "cacheEntries", "bwbxFilePath",
                "exceptionInfo"}) {
            set(BwbxUtil.class, name, null);
        }
        for (String name : new String[] {"isQuiet", "forceMobileDownload", "chooseDownloadByUser", "saveProgress", "isFinishing",
                "canShowDialog", "wifiCheckedOnce", "wifiDialogHandled"}) {
            set(BwbxUtil.class, name, false);
        }
        for (String name : new String[] {"completedCount", "lastProgress", "failedCount", "downloadRound", "missingCount"}) {
            set(BwbxUtil.class, name, 0);
        }
        set(BwbxUtil.class, "downloadedBytes", 0L);
        set(BwbxUtil.class, "isBigAssets", -1);
        set(BwbxUtil.class, "lastResultCode", "-1");
        set(BwbxUtil.class, "firstRoundReport", true);
        BwbxUtil.dlAllTime = 0;
        BwbxUtil.dlAllSize = 0;
        BwbxUtil.stopSpeed = false;
        // The report switches are fetched once per process.
        GameUtil gameUtil = GameUtil.getIntance();
        for (int i = 1; i <= 10; i++) {
            Field f = GameUtil.class.getDeclaredField("notifySwitch" + i);
            f.setAccessible(true);
            f.set(gameUtil, -1);
        }
        gameUtil.getNotifySwitching = false;
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }
}
