package com.galtenor.lebian.main;

import android.app.Application;
import android.content.Intent;

import com.galtenor.lebian.main.download.AssetRedirector;
import com.galtenor.lebian.main.download.BwbxBridge;
import com.galtenor.lebian.main.download.BwbxUtil;
import com.galtenor.open.GlobalSettings;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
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
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Each test gets a fresh app in lazy-resource mode. Its CDN is served from this test's
        // folder.
        app = TestHost.lazyResourceApp();
        data = tmp.newFolder("server");
        port = TestHost.serveCdn(data);
    }

    @After
    public void tearDown() throws Exception {
        // Ends the mode's workers and state so the next test starts clean.
        TestHost.endLazyResources();
    }

    @Test
    public void initStartsLazyResourceModeThroughTheNativeLibrary() throws Exception {
        GlobalSettings.CHOOSE_BY_USER_BWBX = true;
        TestHost.huList(app, tmp.newFolder("hu"), "assets/a.png", "A");

        BwbxUtil.init(app, app);
        TestHost.awaitWorkers();

        assertFalse(BwbxBridge.getInstance().isRecording());
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + ".action.DOWNLOAD_ALL")));
        // nativeInit was handed the cache folder, where init left the overlay's manifest.
        File copy = new File(tmp.getRoot(), "manifest");
        // The overlay's manifest can be read back through the redirector, which shows that the
        // native side got the cache folder.
        assertTrue(AssetRedirector.saveFile("AndroidManifest.xml", copy.getPath()));
    }

    @Test
    public void initRunsOverATryflagPathOfFewSegments() throws Exception {
        // Not reinstalled, so init reads the tryflag path for the deep-learn step.
        PreferencesHelperBridge.putLong(app, "lebian_base", "firstInstalled", new File(app.getPackageResourcePath()).lastModified());
        File hu = tmp.newFolder("hu");
        TestHost.huList(app, hu, "assets/a.png", "A");
        // The tryflag here holds three lines, and each path has only three segments.
        TestHost.write(hu, "assets/tryflag", "res/host/1/\nzip/host/1/\n-\n");

        BwbxUtil.init(app, app);
        TestHost.awaitWorkers();

        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + ".action.DOWNLOAD_ALL")));
    }

    @Test
    public void missingAssetIsFetchedFromTheCdnWhenTheGameOpensIt() throws Exception {
        init("assets/a.png", "A");
        cdnFile(data, "assets/a.png", "A");

        // The false flag makes the call return the full cache path of the fetched file.
        String path = AssetRedirector.onAccessAsset("assets/a.png", false);

        // The file is cached under the cache folder for version "1".
        assertEquals(GameUtil.getCachePath(app, "1") + "assets/a.png", path);
        assertEquals("A", TestHost.read(new File(path)));
    }

    @Test
    public void fileTheHuListMarksMissingIsFetchedWhenTheGameOpensIt() throws Exception {
        GlobalSettings.CHOOSE_BY_USER_BWBX = true;
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "42");
        File hu = tmp.newFolder("hu");
        TestHost.huList(app, hu, "assets/a.png", "A");
        // The hu list's "-f" line names a file the package does not hold; the game's access fetches it.
        TestHost.write(hu, "lebian_hu_list-1-abc", "-f:assets/v.png\n");
        BwbxUtil.init(app, app);
        TestHost.awaitWorkers();
        cdnFile(data, "assets/v.png", "V");

        // The true flag gives the asset name back as passed. The file is still written to the
        // cache, as the next assertion shows.
        assertEquals("assets/v.png", AssetRedirector.onAccessAsset("assets/v.png", true));
        assertEquals("V", TestHost.read(new File(GameUtil.getCachePath(app, "1") + "assets/v.png")));
    }

    @Test
    public void rangeOfAMissingFileIsReadIntoMemory() throws Exception {
        init("assets/big.bin", "0123456789");
        cdnFile(data, "assets/big.bin", "0123456789");

        // Reads 3 bytes from offset 4 of "0123456789", which gives "456".
        byte[] bytes = AssetRedirector.onDownloadMissingRangeData("assets/big.bin", 0, 4, 3);

        assertEquals("456", new String(bytes, StandardCharsets.UTF_8));
    }

    @Test
    public void missingFileIsCheckedByMd5TakenFromTheLocalZipAndReported() throws Exception {
        // A file whose md5 differs from the file list is refused and fetched from the next mirror; the first missing
        // round schedules the missing-count report; a file already in the downloaded resource zip is taken from there.
        TestHost.resDomain(data, port, "cdn", "bak");
        TestHost.write(data, "sdkstctr.php", "<r><stct flag=\"64\" fasterflag=\"0\"/><resmiss time=\"0\" intervaltime=\"0\"/></r>");
        init("assets/a.png", "A", "assets/lbres/levels/level1.txt", "Level one resources of the example game.\n");
        // The first CDN serves content whose md5 does not match the list. Only the "bak" mirror
        // has the right bytes.
        cdnFile(data, "assets/a.png", "not A");
        TestHost.write(data, "bak" + TestHost.FILE_PATH + "assets/a.png", "A");
        // The downloaded resource zip already holds level1.txt, so it must be taken from there and
        // never requested.
        Files.copy(TestHost.STUB_ZIP.toPath(), new File(GameUtil.getResRoot(app) + "lbres.zip").toPath());

        String a = AssetRedirector.onAccessAsset("assets/a.png", false);
        String level = AssetRedirector.onAccessAsset("assets/lbres/levels/level1.txt", false);

        assertEquals("A", TestHost.read(new File(a)));
        assertEquals("Level one resources of the example game.\n", TestHost.read(new File(level)));
        // Requests show up in the "fa" log, so the report is found by its action in the URL.
        assertTrue(TestHost.await(() -> requested("sdkstatistics.php?action=17"), 20000));
        assertFalse(requested("level1.txt"));
    }

    @Test
    public void failedMissingFileRoundWaitsForThePlayersRetry() throws Exception {
        init("assets/a.png", "A");
        String[] path = new String[1];
        // The access blocks until the player answers, so it runs on its own thread while the test
        // drives the retry.
        Thread game = new Thread(() -> path[0] = AssetRedirector.onAccessAsset("assets/a.png", false), "game");
        game.start();
        // The first round's three tries fail; the player is asked and the game thread waits for the answer.
        assertTrue(TestHost.await(() -> game.getState() == Thread.State.WAITING
                && !TestHost.broadcasts(app, app.getPackageName() + ".action.QUERY_RETRY").isEmpty(), 20000));

        // The file appears only after the first round has failed, so only the retry can succeed.
        cdnFile(data, "assets/a.png", "A");
        BwbxUtil.userRetry();
        // If the thread does not end in time, path[0] stays null and the read below fails.
        game.join(20000);

        assertEquals("A", TestHost.read(new File(path[0])));
    }

    @Test
    public void singleFileDownloadAnswersByTheFileState() throws Exception {
        init("assets/a.png", "A", "assets/b.png", "B");
        cdnFile(data, "assets/a.png", "A");
        Map<String, Integer> results = new ConcurrentHashMap<>();
        // The callback stores each final state under the file's full asset name.
        BwbxUtil.SingleDownloadCallBack callback = results::put;

        // The answers are -1 for a name not in the list, and -3 while a download starts.
        assertEquals(-1, BwbxUtil.singleFileDownload("c.png", callback));
        assertEquals(-3, BwbxUtil.singleFileDownload("a.png", callback));
        assertEquals(-3, BwbxUtil.singleFileDownload("b.png", callback));
        assertTrue(TestHost.await(() -> results.size() == 2, 20000));

        // a.png is on the CDN and ends at 100. b.png is not on the CDN and ends at -6.
        assertEquals(Integer.valueOf(100), results.get("assets/a.png"));
        assertEquals(Integer.valueOf(-6), results.get("assets/b.png"));
        // A file already cached answers 100 at once.
        assertEquals(100, BwbxUtil.singleFileDownload("a.png", callback));
        assertEquals("A", TestHost.read(new File(GameUtil.getCachePath(app) + "assets/a.png")));
    }

    @Test
    public void gameRecordsTheAssetsItUsesWhenThereIsNoFileList() throws Exception {
        // The game's native library, which reports each access, is loaded in the process.
        System.loadLibrary("lbfb");
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "42");
        PreferencesHelperBridge.putLong(app, "lebian_base", "firstInstalled", new File(app.getPackageResourcePath()).lastModified());
        BwbxUtil.init(app, app);
        TestHost.awaitWorkers();
        assertTrue(BwbxBridge.getInstance().isRecording());
        // AssetRedirector's init left lbfb alone for a recording full package, so init skipped
        // the native deep-learn side and ran to its end.
        assertEquals(-1, PreferencesHelperBridge.getInt(app, "lebian_module_bwbxinfo", "deeplearnversion", -1));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent(app.getPackageName() + ".action.DOWNLOAD_ALL")));

        // None of these lookups finds a file before one exists under the record path.
        assertNull(BwbxBridge.resolvePath("a.png", true));
        assertNull(BwbxBridge.resolvePath("data.bin", false));
        assertNull(BwbxBridge.resolvePath("a.png", false));
        TestHost.write(new File(BwbxUtil.getRecordPath(app)), "assets/data.bin", "D");

        // A name passed without the flag is looked up under "assets/" in the record path.
        assertEquals(BwbxUtil.getRecordPath(app) + "/assets/data.bin", BwbxBridge.resolvePath("data.bin", false));
        String external = GameUtil.getExternalDataPath(app);
        // fileSet.txt holds the flagged lookup under "assets/res/" and data.bin once it was found.
        // The asset-manager set holds only the flagged lookup.
        assertEquals("assets/res/a.png\nassets/data.bin\n", TestHost.read(new File(external, "fileSet.txt")));
        assertEquals("assets/res/a.png\n", TestHost.read(new File(external, "lbAssetManagerFileSet.txt")));
    }

    @Test
    public void wholeFileSetIsDownloadedInTheBackgroundOnWifi() throws Exception {
        TestHost.write(data, "sdkstctr.php", "<r><stct flag=\"16\" fasterflag=\"0\"/></r>");
        // The list answer names b.png first and a.png second, and the download follows that order.
        TestHost.write(data, "newreslist.php", "<flist tfpath=\"assets/b.png\" lfpath=\"assets/a.png\"/>");
        cdnFile(data, "assets/a.png", "A");
        cdnFile(data, "assets/b.png", "B");
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "42");
        TestHost.huList(app, tmp.newFolder("hu"), "assets/a.png", "A", "assets/b.png", "B");

        BwbxUtil.init(app, app);

        // Success is set before every worker has ended, so the test waits for both.
        assertTrue(TestHost.await(() -> PreferencesHelperBridge.getBoolean(app, "lebian_module_dloadinfo", "success", false), 20000));
        TestHost.awaitWorkers();
        assertEquals(Arrays.asList("assets/b.png", "assets/a.png"), BwbxUtil.fileSetDl);
        assertEquals("B", TestHost.read(new File(GameUtil.getCachePath(app, "1") + "assets/b.png")));
        // Each file is handed to the native side as cached: it finds the file by its name.
        File copy = new File(tmp.getRoot(), "a.copy");
        assertTrue(AssetRedirector.saveFile("assets/a.png", copy.getPath()));
        assertEquals("A", TestHost.read(copy));
    }

    @Test
    public void playersChoiceToDownloadAllStartsTheDownloadOnMobileData() throws Exception {
        // Off wifi, the broadcast below stands for the player's choice to download all.
        TestHost.wifi(app, false);
        init("assets/a.png", "A");
        cdnFile(data, "assets/a.png", "A");

        app.sendBroadcast(new Intent(app.getPackageName() + ".action.DOWNLOAD_ALL"));

        assertTrue(TestHost.await(() -> PreferencesHelperBridge.getBoolean(app, "lebian_module_dloadinfo", "success", false), 20000));
        assertEquals("A", TestHost.read(new File(GameUtil.getCachePath(app, "1") + "assets/a.png")));
    }

    /** The game process starts lazy-resource mode over a hu list with these files, and its start-up workers end. */
    private void init(String... namesAndContents) throws Exception {
        GlobalSettings.CHOOSE_BY_USER_BWBX = true;
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "42");
        TestHost.huList(app, tmp.newFolder("hu"), namesAndContents);
        BwbxUtil.init(app, app);
        TestHost.awaitWorkers();
    }

    private static boolean requested(String part) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("fa")) {
            // Each request is logged with its response code and URL.
            if (item.msg.startsWith("responseCode=") && item.msg.contains(part)) {
                return true;
            }
        }
        return false;
    }

    /** Puts a file on the CDN's per-file path. */
    private static void cdnFile(File data, String name, String content) throws Exception {
        // FILE_PATH is the per-file prefix under the CDN folder.
        TestHost.write(data, "cdn" + TestHost.FILE_PATH + name, content);
    }
}
