package com.galtenor.lebian.main;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Process;

import com.galtenor.lebian.LBCallImpl;
import com.galtenor.lebian.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Update query (J4), update download (J5) and download watchdog (J6): BGService hands the
 * gameverchk and dmchk requests to DownloadComponent.
 */
@RunWith(RobolectricTestRunner.class)
public class DownloadComponentTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String pkg;
    private File data;
    private int port;
    private ServiceController<BGService> controller;

    @Before
    public void setUp() throws Exception {
        app = TestHost.app();
        pkg = app.getPackageName();
        data = tmp.newFolder("data");
        port = TestHost.serve(data);
        // DownloadComponent keeps its state in statics that outlive a test instance, so each test
        // starts from these defaults and tearDown restores them.
        resetStatics();
        TestHost.resetPluginManager();
    }

    @After
    public void tearDown() throws Exception {
        // Queued messages run and their threads end before the service is destroyed and the
        // statics are reset.
        if (controller != null) {
            awaitQuery();
            controller.destroy();
        }
        LocalServer.stop();
        resetStatics();
        TestHost.resetPluginManager();
    }

    private static void resetStatics() {
        DownloadComponent.downloadMap.clear();
        DownloadComponent.pendingMap.clear();
        DownloadComponent.stopped = false;
        DownloadComponent.nativeReady = false;
        DownloadComponent.mergeFlag = false;
        DownloadComponent.downloadState = 0;
        DownloadComponent.notifyOff = false;
        DownloadComponent.autoRetry = true;
        Arrays.fill(DownloadComponent.speedSamples, 0);
    }

    private void send(Intent intent) {
        controller = TestHost.send(controller, intent);
    }

    private ShadowLooper serviceLooper() {
        return shadowOf(controller.get().serviceHandler.getLooper());
    }

    /** Waits until the messages handed to the component are handled and its threads have ended. */
    private boolean awaitQuery() throws InterruptedException {
        // The looper is idled first, so the threads the messages start exist before they are
        // awaited.
        serviceLooper().idle();
        return TestHost.awaitThreads("DownloadComponent:");
    }

    private Intent gameverchk() {
        return new Intent("com.galtenor.open.action.gameverchk").setPackage(pkg)
                .setComponent(new ComponentName(pkg, BGService.class.getName()));
    }

    private Intent progress(int p) {
        // Progress broadcasts are matched by value: 100 follows a finished download, and -2
        // follows a cancel.
        for (Intent i : TestHost.broadcasts(app, "com.galtenor.open.action.downloadcomponent.progress")) {
            if (i.getIntExtra("progress", 0) == p) {
                return i;
            }
        }
        return null;
    }

    private Intent error() {
        // The action is the package name followed directly by the suffix, with no separator
        // between them, and only the first error is examined.
        List<Intent> errors = TestHost.broadcasts(app, pkg + "com.galtenor.open.downloadcomponent.error");
        return errors.isEmpty() ? null : errors.get(0);
    }

    private String text(String name) {
        return app.getString(app.getResources().getIdentifier(name, "string", pkg));
    }

    /** What PromptActivityParcel.downloadComponent sends once the player agreed. */
    private void download(GameDownloadTask td) {
        send(gameverchk().putExtra("detail", td).putExtra("autodl", false).putExtra("check", false));
    }

    private static byte[] bytes(int n, long seed) {
        byte[] b = new byte[n];
        // A fixed seed gives the same bytes on every run, so a failure repeats.
        new Random(seed).nextBytes(b);
        return b;
    }

    private String url(String path) {
        return "http://127.0.0.1:" + port + "/" + path;
    }

    /** The server's update answer with one package (picksdkgame.php). */
    private void answer(String glistAttrs) throws Exception {
        // gid 20001 is the "gameid" that an error report carries.
        TestHost.write(data, "picksdkgame.php", "<gamelist><listpack upflag=\"0\" rc=\"0\" pp=\"0\"/>"
                + "<glist gid=\"20001\" gver=\"2.0\" " + glistAttrs + "/></gamelist>");
    }

    /** The package of that answer, as J4 queries it. */
    private GameDownloadTask queried(String glistAttrs) throws Exception {
        answer(glistAttrs);
        List<GameDownloadTask> list = VersionManager.getInstance().queryDlList(2, 1, null);
        assertEquals(1, list.size());
        return list.get(0);
    }

    /** Queries an update of apk and starts its download as the player agreed; returns the part file's path. */
    private String downloadUpdate(byte[] apk) throws Exception {
        GameDownloadTask td = queried(update("files/update.apk", apk, "patch=\"0\""));
        // Before the download, savePath is the part file; the finished file is placed elsewhere
        // and this one removed.
        String part = td.savePath;
        download(td);
        return part;
    }

    private String update(String path, byte[] content, String extra) throws Exception {
        TestHost.put(new File(data, path), content);
        // dmd5 and nmd5 are both the content's md5, so whichever one is checked matches.
        return "gpath=\"" + url(path) + "\" gsize=\"" + content.length + "\" dmd5=\"" + TestHost.md5(content)
                + "\" nmd5=\"" + TestHost.md5(content) + "\" " + extra;
    }

    // J4 --------------------------------------------------------------------------------------

    @Test
    public void j4_queryFindsUpdateAndAsksForPrompt() throws Exception {
        byte[] apk = bytes(1000, 3);
        answer(update("files/update.apk", apk, "patch=\"0\""));

        // StartQueryService, NextChapter and the alarm send gameverchk without extras.
        send(gameverchk());
        assertTrue(awaitQuery());

        // The query ends in a prompt request, a fw service start with the task in "detail", and
        // nothing is downloaded yet.
        Intent fw = TestHost.startedServices(app, "com.galtenor.open.action.fw").get(0);
        assertEquals(0, fw.getIntExtra("type", -1));
        assertEquals(1, fw.getIntExtra("dialogtype", 0));
        assertFalse(fw.getBooleanExtra("dataConnection", true));
        GameDownloadTask td = (GameDownloadTask) fw.getSerializableExtra("detail");
        assertEquals(url("files/update.apk"), td.url);
        assertEquals(apk.length, td.size);
        // The part file sits under the data dir at lebian/downloading/<package>.dload.
        assertEquals(new File(app.getApplicationInfo().dataDir, "lebian/downloading/" + pkg + ".dload").getPath(), td.savePath);
        // A found update gives 3 here and in the updateInfo broadcast, while the no-update answer
        // gives 2.
        assertEquals(3, PreferencesHelperBridge.getInt(app, "lebian_module_gameinfo", "queryUpdateResult", 0));
        assertTrue(PreferencesHelperBridge.getLong(app, "lebian_module_queryinfo", "lastQueryTime", 0) > 0);
        assertEquals("2.0", PreferencesHelperBridge.getString(app, "lebian_module_prompt", "lastGameVersion", null));
        assertEquals(3, TestHost.broadcasts(app, "com.galtenor.open.action.updateInfo").get(0).getIntExtra("result", 0));
        // Nothing is downloaded before the player agrees.
        assertNull(progress(0));
        assertFalse(new File(td.savePath).exists());
    }

    @Test
    public void j4_noUpdateEndsQuietlyAndAgreedUpdateDownloadsWithoutPrompt() throws Exception {
        TestHost.write(data, "picksdkgame.php", "<gamelist><listpack upflag=\"0\" rc=\"0\" pp=\"0\"/></gamelist>");
        send(gameverchk());
        assertTrue(awaitQuery());
        assertEquals(2, TestHost.broadcasts(app, "com.galtenor.open.action.updateInfo").get(0).getIntExtra("result", 0));
        assertTrue(TestHost.startedServices(app, "com.galtenor.open.action.fw").isEmpty());

        // Flag 4: the player already agreed, so the tasks are queued and downloaded at once. Both
        // are saved under one path: the first offered is downloaded, the other waits.
        byte[] apk = bytes(2000, 4);
        // Both packages carry flag 4 and land on one save path.
        TestHost.write(data, "picksdkgame.php", "<gamelist><listpack upflag=\"0\" rc=\"0\" pp=\"0\"/>"
                + "<glist gid=\"20001\" gver=\"2.0\" flag=\"4\" " + update("files/update.apk", apk, "patch=\"0\"") + "/>"
                + "<glist gid=\"20002\" gver=\"2.0\" flag=\"4\" " + update("files/other.apk", bytes(3000, 7), "patch=\"0\"")
                + "/></gamelist>");
        send(gameverchk());
        assertTrue(TestHost.await(() -> progress(100) != null, 20000));
        assertTrue(awaitQuery());
        assertNull(error());
        assertTrue(TestHost.startedServices(app, "com.galtenor.open.action.fw").isEmpty());
        // The finished file holds the first package's bytes, not the second's.
        assertArrayEquals(apk, Files.readAllBytes(new File(progress(100).getStringExtra("savePath")).toPath()));
    }

    @Test
    public void j4_updateIsNotifiedWhenResourcePromptTookScreenAndTapDownloads() throws Exception {
        byte[] apk = bytes(1000, 5);
        answer(update("files/update.apk", apk, "patch=\"0\""));
        // With this mark set, the query notifies instead of prompting, and it clears the mark.
        DownloadComponent.markStopped();
        send(gameverchk());
        assertTrue(awaitQuery());

        assertTrue(TestHost.startedServices(app, "com.galtenor.open.action.fw").isEmpty());
        assertFalse(DownloadComponent.stopped);
        assertTrue(PreferencesHelperBridge.getBoolean(app, "lebian_module_gameinfo", "isExistNotification", false));
        NotificationManager nm = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
        // 99 is the id the update notice is posted under.
        Notification n = shadowOf(nm).getNotification(99);
        assertEquals(text("lebian_update_available"), n.extras.getString(Notification.EXTRA_TITLE));
        Intent tap = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals("com.galtenor.open.action.gameverchk", tap.getAction());

        // Sending the tap's intent starts the download with no further prompt.
        send(tap);
        assertTrue(TestHost.await(() -> progress(100) != null, 20000));
        assertArrayEquals(apk, Files.readAllBytes(new File(progress(100).getStringExtra("savePath")).toPath()));
        // The notice flag is cleared once the download ends.
        assertFalse(PreferencesHelperBridge.getBoolean(app, "lebian_module_gameinfo", "isExistNotification", false));
    }

    // J5 --------------------------------------------------------------------------------------

    @Test
    public void j5_downloadsUpdateAndPlacesIt() throws Exception {
        byte[] apk = bytes(300000, 1);
        String part = downloadUpdate(apk);
        assertTrue(TestHost.await(() -> progress(100) != null, 20000));

        String placed = progress(100).getStringExtra("savePath");
        assertArrayEquals(apk, Files.readAllBytes(new File(placed).toPath()));
        assertFalse(new File(part).exists());
        // Where the next query and the screens look for a finished download.
        List<GameDownloadTask> local = VersionManager.getInstance().loadLocalDetails(pkg);
        assertEquals(1, local.size());
        assertEquals(placed, local.get(0).savePath);
        assertEquals(local.get(0).cfgPath, PreferencesHelperBridge.getString(app, "lebian_module_extractinfo", "next", null));
        assertEquals(Arrays.asList(placed), LBCallImpl.preinstalled);
        assertTrue(PreferencesHelperBridge.getAll(app, "lebian_module_dloadcom_multi_thread1").isEmpty());
    }

    @Test
    public void j5_resumesFromSavedRanges() throws Exception {
        byte[] apk = bytes(300000, 6);
        // Each pair is {start, bytes already on disk}. The starts are thirds of 300000, so only
        // the count is stored, under keys "1" to "3": 40000 of the first third, all 100000 of the
        // second and 5000 of the third.
        int[][] saved = {{0, 40000}, {100000, 100000}, {200000, 5000}};
        // The server's copy differs in the ranges already on disk: refetching them breaks the md5.
        byte[] served = apk.clone();
        byte[] partial = new byte[apk.length];
        for (int[] r : saved) {
            // Refetching any saved byte would write zeros and fail the md5 check.
            Arrays.fill(served, r[0], r[0] + r[1], (byte) 0);
            System.arraycopy(apk, r[0], partial, r[0], r[1]);
        }
        TestHost.put(new File(data, "files/update.apk"), served);
        GameDownloadTask td = queried("gpath=\"" + url("files/update.apk") + "\" gsize=\"" + apk.length
                + "\" dmd5=\"" + TestHost.md5(apk) + "\" nmd5=\"" + TestHost.md5(apk) + "\" patch=\"0\"");
        // The part file holds the saved bytes at their offsets and zeros elsewhere.
        TestHost.put(new File(td.savePath), partial);
        for (int i = 0; i < 3; i++) {
            PreferencesHelperBridge.putLong(app, "lebian_module_dloadcom_multi_thread1", String.valueOf(i + 1), saved[i][1]);
        }

        download(td);
        // Waiting on either outcome keeps a failure from running out the 20 s.
        assertTrue(TestHost.await(() -> progress(100) != null || error() != null, 20000));
        assertNull(error());
        assertArrayEquals(apk, Files.readAllBytes(new File(progress(100).getStringExtra("savePath")).toPath()));
    }

    @Test
    public void j5_failingUrlFallsBackToBackupAndMd5MismatchEndsInError() throws Exception {
        byte[] apk = bytes(30000, 7);
        TestHost.put(new File(data, "files/update.apk"), apk);
        // gpath is absent from the server, and the backup gpathbk serves the file.
        GameDownloadTask td = queried("gpath=\"" + url("files/missing.apk") + "\" gpathbk=\"" + url("files/update.apk")
                + "\" gsize=\"" + apk.length + "\" dmd5=\"" + TestHost.md5(apk) + "\" nmd5=\"" + TestHost.md5(apk)
                + "\" patch=\"0\"");
        download(td);
        assertTrue(TestHost.await(() -> progress(100) != null || error() != null, 20000));
        assertNull(error());
        assertArrayEquals(apk, Files.readAllBytes(new File(progress(100).getStringExtra("savePath")).toPath()));
        // The first download's threads must end before the next download starts.
        assertTrue(TestHost.awaitThreads("DownloadComponent:"));

        GameDownloadTask bad = queried("gpath=\"" + url("files/update.apk") + "\" gsize=\"" + apk.length
                + "\" dmd5=\"0123456789abcdef0123456789abcdef\" nmd5=\"fedcba9876543210fedcba9876543210\" patch=\"0\"");
        String part = bad.savePath;
        download(bad);
        assertTrue(TestHost.await(() -> error() != null, 20000));
        Intent error = error();
        assertEquals("20001", error.getStringExtra("gameid"));
        assertEquals(text("lebian_MD5_mismatch"), error.getStringExtra("error"));
        assertEquals(0, error.getIntExtra("errType", -1));
        assertEquals("0123456789abcdef0123456789abcdef", error.getStringExtra("dmd5"));
        // The part file and the range records go with the error, so nothing resumes from the bad
        // bytes.
        assertFalse(new File(part).exists());
        assertTrue(PreferencesHelperBridge.getAll(app, "lebian_module_dloadcom_multi_thread1").isEmpty());
    }

    @Test
    public void j5_patchUpdateEndsInPatchFailedWithNativeStandIn() throws Exception {
        // The host loads the merge library; its stand-in answers every merge with false.
        System.loadLibrary("lbfb");
        byte[] patch = bytes(20000, 8);
        GameDownloadTask td = queried("gpath=\"" + url("files/update.patch") + "\" gsize=\"" + patch.length
                + "\" dmd5=\"" + TestHost.md5(patch) + "\" nmd5=\"fedcba9876543210fedcba9876543210\" patch=\"1\"");
        TestHost.put(new File(data, "files/update.patch"), patch);

        download(td);
        // The library counts as loaded as soon as the download is handed over.
        assertTrue(DownloadComponent.isNativeReady());
        assertTrue(TestHost.await(() -> error() != null, 20000));
        Intent error = error();
        assertEquals(106, error.getIntExtra("errType", -1));
        assertEquals(text("lebian_apply_patch_failed"), error.getStringExtra("error"));
        assertEquals(TestHost.md5(patch), error.getStringExtra("dmd5"));
        // PatchHandler ends the process after the report (recorded, not executed, under the test).
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        // A failed merge records no next config and no local details.
        assertNull(PreferencesHelperBridge.getString(app, "lebian_module_extractinfo", "next", null));
        assertTrue(VersionManager.getInstance().loadLocalDetails(pkg).isEmpty());
        // Exactly one error broadcast is sent, even with the process kill recorded.
        assertEquals(1, TestHost.broadcasts(app, pkg + "com.galtenor.open.downloadcomponent.error").size());
    }

    @Test
    public void j5_cancelKeepsDownloadedPartsForResume() throws Exception {
        String part = downloadUpdate(bytes(300000, 9));
        // UpdateCheckThread, VersionManager and NextChapterParcel.quitDownloadBg send this.
        send(gameverchk().putExtra("canceldownloading", true));
        assertTrue(TestHost.await(() -> progress(-2) != null, 20000));
        assertTrue(TestHost.awaitThreads("DownloadComponent:"));

        assertNull(progress(100));
        assertNull(error());
        assertTrue(new File(part).exists());
        // Three range records stay for this 300000-byte download, in the form
        // j5_resumesFromSavedRanges writes them.
        assertEquals(3, PreferencesHelperBridge.getAll(app, "lebian_module_dloadcom_multi_thread1").size());
    }

    // J6 --------------------------------------------------------------------------------------

    @Test
    public void j6_watchdogRestartsHelpersAfterThreeChecksOffTop() throws Exception {
        // PushService is registered under the pus action so it resolves on the device.
        ComponentName pus = new ComponentName(pkg, pkg + ".PushService");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(pus);
        shadowOf(app.getPackageManager()).addIntentFilterForService(pus, new IntentFilter("com.galtenor.open.action.pus"));
        // The foreground app is another package, so each check counts as off top.
        TestHost.device(app, "com.other/.Home");

        send(new Intent("com.galtenor.open.action.dmchk").setPackage(pkg));
        // The service is idled so dmchk is handled, then the main looper runs the first check, and
        // later checks come every 60 s.
        serviceLooper().idle();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // Two off-top checks leave the helpers running.
        assertFalse(ShadowProcess.wasKilled(4002));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);

        // The third check ends 4001 and 4002 and starts AssistService again, while 4003 and this
        // process are kept.
        assertTrue(ShadowProcess.wasKilled(4001));
        assertTrue(ShadowProcess.wasKilled(4002));
        assertFalse(ShadowProcess.wasKilled(4003));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        Intent assist = shadowOf(app).getNextStartedService();
        assertEquals(new ComponentName(pkg, "com.galtenor.lebian.base.AssistService"), assist.getComponent());
    }

    @Test
    public void j6_gameOnTopRestartsTheCount() throws Exception {
        TestHost.device(app, "com.other/.Home");
        send(new Intent("com.galtenor.open.action.dmchk").setPackage(pkg));
        serviceLooper().idle();
        ShadowLooper.idleMainLooper();
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        // The game is on top at the third check, which resets the count, so three more off-top
        // checks are needed before the kill.
        TestHost.device(app, pkg + ".Game");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        TestHost.device(app, "com.other/.Home");
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertFalse(ShadowProcess.wasKilled(4002));
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        assertTrue(ShadowProcess.wasKilled(4002));
    }
}
