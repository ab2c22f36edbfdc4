package com.galtenor.lebian.main;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Process;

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
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * BGService's jobs J1-J3 and J7-J10, driven with the intents the host sends; J4-J6 (the download
 * component) are in DownloadComponentTest.
 */
@RunWith(RobolectricTestRunner.class)
public class BGServiceTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private String pkg;
    private File data;
    private ServiceController<BGService> controller;

    @Before
    public void setUp() throws Exception {
        app = TestHost.app();
        pkg = app.getPackageName();
        data = tmp.newFolder("data");
        // Static state is cleared so each test starts with no finished flag, no pending intent and
        // no Launcher instance.
        BGService.finished = false;
        BGService.pendingIntent = null;
        ReflectionHelpers.setStaticField(Launcher.class, "instance", null);
        // Server requests are recorded so requestCount can check them.
        TestHost.keepRequests(true);
    }

    @After
    public void tearDown() throws Exception {
        if (controller != null) {
            // The query thread is awaited before destroy so it does not outlive the service.
            awaitQuery();
            controller.destroy();
        }
        LocalServer.stop();
        TestHost.keepRequests(false);
        BGService.finished = false;
        BGService.pendingIntent = null;
        ReflectionHelpers.setStaticField(Launcher.class, "instance", null);
    }

    private void send(Intent intent) {
        controller = TestHost.send(controller, intent);
    }

    /** A gameverchk without startGame also runs an update query (message 1): waits for its end. */
    private boolean awaitQuery() throws InterruptedException {
        serviceLooper().idle();
        // Idling first lets the handler start its threads before they are awaited.
        return TestHost.awaitThreads("DownloadComponent:") && TestHost.awaitThreads("BGService:");
    }

    private ShadowLooper serviceLooper() {
        // Service jobs run on serviceHandler's looper, not the main looper, and tests advance it
        // directly.
        return shadowOf(controller.get().serviceHandler.getLooper());
    }

    private void serve() throws Exception {
        TestHost.serve(data);
        // upflag 0 is the answer j3_queryUpdateRepliesFromStoredResultOnlyWithin5s sees as result
        // 2.
        TestHost.write(data, "picksdkgame.php", "<gamelist><listpack upflag=\"0\" rc=\"0\" pp=\"0\"/></gamelist>");
    }

    private int requestCount(String part) {
        return TestHost.requests(part).size();
    }

    private static boolean awaitMain(java.util.function.BooleanSupplier cond) throws InterruptedException {
        return awaitMain(cond, 100);
    }

    /** Runs the main looper in 100 ms steps of its clock until cond holds (steps of 50 ms real time). */
    private static boolean awaitMain(java.util.function.BooleanSupplier cond, int steps) throws InterruptedException {
        for (int i = 0; i < steps && !cond.getAsBoolean(); i++) {
            // The clock step fires timers, and the sleep gives background threads real time. With
            // 100 steps that is 10 s of clock and about 5 s real.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        return cond.getAsBoolean();
    }

    private List<Intent> startedActivities() {
        List<Intent> ret = new ArrayList<>();
        // Each call removes one intent, so this empties the queue.
        for (Intent i = shadowOf(app).getNextStartedActivity(); i != null; i = shadowOf(app).getNextStartedActivity()) {
            ret.add(i);
        }
        return ret;
    }

    private Intent gameverchk() {
        return new Intent("com.galtenor.open.action.gameverchk").setPackage(pkg);
    }

    // J1 --------------------------------------------------------------------------------------

    @Test
    public void j1_launcherForwardsHostIntentToService() {
        Launcher.getInstance(app).launch(new Intent("com.galtenor.open.action.bwbxdla").setPackage(pkg));

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.bwbxdla", started.getAction());
        assertTrue(started.getBooleanExtra("extra.lbsdk.hostintent", false));
        // Target 30 and the game not in front: a foreground start the service must answer.
        assertTrue(started.getBooleanExtra("startForground", false));
    }

    @Test
    public void j1_plainStartInFrontAndMainLooperStartOnHuawei() {
        // The game's activity is in front, so the start needs no foreground extra.
        TestHost.device(app, pkg + ".Game");
        Launcher.getInstance(app).launch(new Intent("com.galtenor.open.action.fw").setPackage(pkg));
        Intent started = shadowOf(app).getNextStartedService();
        assertFalse(started.hasExtra("startForground"));

        String manufacturer = Build.MANUFACTURER;
        // The instance is dropped so a new Launcher is created under the changed manufacturer.
        ReflectionHelpers.setStaticField(Launcher.class, "instance", null);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", "HUAWEI");
        try {
            Launcher.getInstance(app).launch(new Intent("com.galtenor.open.action.PLAT_DO").setPackage(pkg));
        } finally {
            // The manufacturer is restored in finally so other tests see the real value.
            ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", manufacturer);
        }
        // On HUAWEI the start is posted to the main looper, so nothing is started until it is
        // idled.
        assertNull(shadowOf(app).getNextStartedService());
        ShadowLooper.idleMainLooper();
        assertEquals("com.galtenor.open.action.PLAT_DO", shadowOf(app).getNextStartedService().getAction());
    }

    // J2 --------------------------------------------------------------------------------------

    @Test
    public void j2_startGameReportsOncePerDayAndRetriesAFailedReport() throws Exception {
        serve();  // no sdkstatistics.php yet: the server answers 404
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "77");
        String today = new SimpleDateFormat("yyyy-MM-dd").format(new Date());

        send(gameverchk().putExtra("startGame", true));
        assertTrue(TestHost.awaitThreads("BGService:notifyAction"));
        // The failed report leaves lastNotifyDate unset, so the next start reports again.
        assertNull(PreferencesHelperBridge.getString(app, "lebian_module_userinfo", "lastNotifyDate", null));

        TestHost.write(data, "sdkstatistics.php", "ok");
        send(gameverchk().putExtra("startGame", true));
        assertTrue(TestHost.await(() -> today.equals(
                PreferencesHelperBridge.getString(app, "lebian_module_userinfo", "lastNotifyDate", null)), 20000));
        // The count of 2 is the failed request plus this successful one.
        assertTrue(TestHost.await(() -> requestCount("/s/sdkstatistics.php?action=5&data=") == 2, 5000));
        // startGame alone runs no update query.
        assertEquals(0, requestCount("picksdkgame.php"));

        send(gameverchk().putExtra("startGame", true));
        assertTrue(TestHost.awaitThreads("BGService:notifyAction"));
        // A third start on the same day sends no new request.
        assertEquals(2, requestCount("/s/sdkstatistics.php?action=5&data="));
    }

    // J3 --------------------------------------------------------------------------------------

    @Test
    public void j3_startQueryReshowsInstallPromptForDownloadedUpdate() throws Exception {
        serve();
        TestHost.device(app, pkg + ".Game");
        File apk = new File(app.getApplicationInfo().dataDir, "lebian/" + pkg + "-1/base.odex.apk");
        TestHost.write(apk.getParentFile(), apk.getName(), "new version");
        GameDownloadTask installed = new GameDownloadTask("20001", pkg, "http://127.0.0.1/u.apk", apk.getPath(),
                null, 11L, "2.0", "1", "1", true, 0, null, null, null, false, 0, null, null, true, false, false);
        String cfg = apk.getParent() + "/" + pkg + ".cfg";
        VersionManager.getInstance().writeCfgFile(cfg, installed);
        // The "current" preference points at the cfg that records the downloaded update.
        PreferencesHelperBridge.putString(app, "lebian_module_extractinfo", "current", cfg);

        send(gameverchk().putExtra("startQuery", true));

        Intent prompt = startedActivities().get(0);
        assertEquals("com.galtenor.open.action.startPromptActivity", prompt.getAction());
        assertEquals(3, prompt.getIntExtra("dialogtype", 0));
        assertEquals(apk.getPath(), prompt.getStringExtra("apkPath"));
        assertTrue(prompt.getBooleanExtra("forceUpdate", false));
        // The prompt is paired with a type 7 recheck carrying it, so it can be shown again later.
        Intent recheck = TestHost.startedServices(app, "com.galtenor.open.action.PLAT_DO").get(0);
        assertEquals(7, recheck.getIntExtra("type", 0));
        assertEquals(3, ((Intent) recheck.getParcelableExtra("activityIntent")).getIntExtra("dialogtype", 0));
    }

    @Test
    public void j3_spaceErrorPromptOnlyForForcedUpdateWithoutPreDownload() throws Exception {
        serve();
        PreferencesHelperBridge.putBoolean(app, "lebian_module_dloaderror", "forceUpdate", true);
        PreferencesHelperBridge.putInt(app, "lebian_module_dloaderror", "spaceError", 1);
        PreferencesHelperBridge.putLong(app, "lebian_module_dloaderror", "size", 5000L);
        // With preDownload set, no space-error prompt is shown.
        PreferencesHelperBridge.putBoolean(app, "lebian_module_dloaderror", "preDownload", true);

        send(gameverchk().putExtra("startQuery", true));
        assertTrue(startedActivities().isEmpty());
        // The query must end before the preferences are set again, because it clears them.
        assertTrue(awaitQuery());

        // The query cleared lebian_module_dloaderror; the next failed query stores these.
        PreferencesHelperBridge.putBoolean(app, "lebian_module_dloaderror", "forceUpdate", true);
        PreferencesHelperBridge.putInt(app, "lebian_module_dloaderror", "spaceError", 1);
        PreferencesHelperBridge.putLong(app, "lebian_module_dloaderror", "size", 5000L);
        send(gameverchk().putExtra("startQuery", true));
        Intent prompt = startedActivities().get(0);
        assertEquals(1, prompt.getIntExtra("dialogtype", 0));
        assertEquals(5000L, prompt.getLongExtra("size", 0));
        assertTrue(prompt.getBooleanExtra("forceUpdate", false));
        assertEquals(1, TestHost.startedServices(app, "com.galtenor.open.action.PLAT_DO").size());
    }

    @Test
    public void j3_queryUpdateRepliesFromStoredResultOnlyWithin5s() throws Exception {
        serve();  // the fresh query itself answers "no update" (2)
        PreferencesHelperBridge.putInt(app, "lebian_module_gameinfo", "queryUpdateResult", 4);
        // A 6 s old query is past the 5 s window, so every broadcast carries the fresh result 2,
        // not the stored 4.
        PreferencesHelperBridge.putLong(app, "lebian_module_queryinfo", "lastQueryTime", System.currentTimeMillis() - 6000);
        send(gameverchk().putExtra("queryUpdate", true));
        assertTrue(awaitQuery());
        List<Intent> infos = TestHost.broadcasts(app, "com.galtenor.open.action.updateInfo");
        assertEquals(2, infos.get(infos.size() - 1).getIntExtra("result", 0));
        for (Intent i : infos) {
            assertEquals(2, i.getIntExtra("result", 0));
        }

        PreferencesHelperBridge.putInt(app, "lebian_module_gameinfo", "queryUpdateResult", 4);
        // A 3 s old query is within the window, so the stored 4 is replied at once.
        PreferencesHelperBridge.putLong(app, "lebian_module_queryinfo", "lastQueryTime", System.currentTimeMillis() - 3000);
        shadowOf(app).clearBroadcastIntents();
        send(gameverchk().putExtra("queryUpdate", true));
        assertEquals(4, TestHost.broadcasts(app, "com.galtenor.open.action.updateInfo").get(0).getIntExtra("result", 0));
    }

    // J4 entry (the query itself is in DownloadComponentTest) --------------------------------

    @Test
    public void j4_startQueryServiceAsksAtMostHourly() {
        Intent request = new Intent("com.galtenor.lebian.action.BGService").setPackage(pkg)
                .putExtra("target", "StartQueryService").putExtra("intent", new Intent().putExtra("remotePkg", "x"));
        // Half an hour since the last query: no new one. 709 sets a little over an hour, and a
        // query is started.
        PreferencesHelperBridge.putLong(app, "lebian_module_queryinfo", "lastQueryTime", System.currentTimeMillis() - 1800 * 1000L);
        send(request);
        assertTrue(TestHost.startedServices(app, "com.galtenor.open.action.gameverchk").isEmpty());

        PreferencesHelperBridge.putLong(app, "lebian_module_queryinfo", "lastQueryTime", System.currentTimeMillis() - 3700 * 1000L);
        send(request);
        Intent query = TestHost.startedServices(app, "com.galtenor.open.action.gameverchk").get(0);
        // The query is addressed to BGService itself.
        assertEquals(new ComponentName(pkg, BGService.class.getName()), query.getComponent());
    }

    // J7 --------------------------------------------------------------------------------------

    @Test
    public void j7_promptShownOnceGameIsInFront() throws Exception {
        TestHost.device(app, pkg + ".Game");
        send(new Intent("com.galtenor.open.action.fw").setPackage(pkg)
                .putExtra("type", 0).putExtra("dialogtype", 4).putExtra("size", 123L)
                .putExtra("zipExists", true).putExtra("behavior", 2));

        List<Intent> started = new ArrayList<>();
        // The prompt waits on a main-looper timer until the game is in front.
        assertTrue(awaitMain(() -> {
            started.addAll(startedActivities());
            return !started.isEmpty();
        }));
        Intent prompt = started.get(0);
        assertEquals("com.galtenor.open.action.startPromptActivity", prompt.getAction());
        assertEquals(4, prompt.getIntExtra("dialogtype", 0));
        assertEquals(123L, prompt.getLongExtra("size", 0));
        assertTrue(prompt.getBooleanExtra("zipExists", false));
        assertEquals(2, prompt.getIntExtra("behavior", 0));
        Intent recheck = TestHost.startedServices(app, "com.galtenor.open.action.PLAT_DO").get(0);
        assertEquals(7, recheck.getIntExtra("type", 0));
        assertEquals(4, ((Intent) recheck.getParcelableExtra("activityIntent")).getIntExtra("dialogtype", 0));
    }

    @Test
    public void j7_noPromptWhileNextChapterIsOnTop() throws Exception {
        TestHost.device(app, "com.galtenor.open.NextChapter");
        send(new Intent("com.galtenor.open.action.fw").setPackage(pkg).putExtra("type", 0).putExtra("dialogtype", 4));
        serviceLooper().idle();
        // The 500 ms check gives up at its first run and drops its timer.
        assertTrue(TestHost.await(() -> ReflectionHelpers.getField(controller.get(), "checkTimer") == null, 5000));
        assertTrue(startedActivities().isEmpty());
        // It gave up instead of waiting: the game coming to front shows nothing.
        TestHost.device(app, pkg + ".Game");
        // 15 steps give 1.5 s of clock.
        assertFalse(awaitMain(() -> !startedActivities().isEmpty(), 15));
    }

    @Test
    public void j7_recheckStartsPromptWhenGameComesToFrontAndStopsOnCancel() throws Exception {
        Intent prompt = new Intent("com.galtenor.open.action.startPromptActivity").setPackage(pkg)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("dialogtype", 5);
        TestHost.device(app, "com.galtenor.open.PromptActivity");
        send(new Intent("com.galtenor.open.action.PLAT_DO").setPackage(pkg).putExtra("type", 7).putExtra("activityIntent", prompt));
        // 2100 ms covers at least one recheck run. PromptActivity is on top, so nothing is shown.
        serviceLooper().idleFor(Duration.ofMillis(2100));
        assertTrue(startedActivities().isEmpty());

        TestHost.device(app, pkg + ".Game");
        serviceLooper().idleFor(Duration.ofMillis(2100));
        Intent shown = startedActivities().get(0);
        assertEquals(5, shown.getIntExtra("dialogtype", 0));
        // The recheck adds SINGLE_TOP to the stored intent, which carried only NEW_TASK.
        assertTrue((shown.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // PromptActivityParcel.cancelCheck: the pref ends the chain and is consumed.
        TestHost.device(app, "com.galtenor.open.PromptActivity");
        send(new Intent("com.galtenor.open.action.PLAT_DO").setPackage(pkg).putExtra("type", 7).putExtra("activityIntent", prompt));
        // The preference is set after the request but before the looper runs its check.
        PreferencesHelperBridge.putBoolean(app, "lebian_module_prompt", "cancelCheck", true);
        serviceLooper().idleFor(Duration.ofMillis(2100));
        assertFalse(PreferencesHelperBridge.getBoolean(app, "lebian_module_prompt", "cancelCheck", false));
        TestHost.device(app, pkg + ".Game");
        // 4200 ms spans more rechecks, and still nothing is started.
        serviceLooper().idleFor(Duration.ofMillis(4200));
        assertTrue(startedActivities().isEmpty());
    }

    // J8 --------------------------------------------------------------------------------------

    @Test
    public void j8_relaunchAfterDownloadKillsHelpersAndItself() {
        ComponentName launcher = new ComponentName(pkg, pkg + ".Game");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // A MAIN/LAUNCHER activity is needed for the relaunch intent to resolve.
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        TestHost.device(app, pkg + ".Game");

        send(new Intent("com.galtenor.open.action.fw").setPackage(pkg).putExtra("type", 1));

        Intent launch = startedActivities().get(0);
        assertEquals(launcher, launch.getComponent());
        assertEquals(Intent.ACTION_MAIN, launch.getAction());
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, launch.getFlags() & flags);
        // The relaunch kills all of 4001-4003, where the type 6 kill in J9 spares 4003.
        assertTrue(ShadowProcess.wasKilled(4001));
        assertTrue(ShadowProcess.wasKilled(4002));
        assertTrue(ShadowProcess.wasKilled(4003));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }

    // J9 --------------------------------------------------------------------------------------

    @Test
    public void j9_killEndsThirdProcessesAndItself() {
        TestHost.device(app, pkg + ".Game");
        send(new Intent("com.galtenor.open.action.PLAT_DO").setPackage(pkg).putExtra("type", 6));
        assertTrue(ShadowProcess.wasKilled(4001));
        assertTrue(ShadowProcess.wasKilled(4002));
        assertFalse(ShadowProcess.wasKilled(4003));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void j9_watchdogExitsWhenGameLeavesFrontUnlessCancelled() {
        TestHost.device(app, pkg + ".Game");
        // Type 4 starts the watchdog. With the game in front it does not exit.
        send(new Intent("com.galtenor.open.action.PLAT_DO").setPackage(pkg).putExtra("type", 4));
        serviceLooper().idleFor(Duration.ofMillis(2100));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Type 5 cancels the watchdog, so leaving the front causes no exit.
        send(new Intent("com.galtenor.open.action.PLAT_DO").setPackage(pkg).putExtra("type", 5));
        TestHost.device(app, "com.other/.Home");
        serviceLooper().idleFor(Duration.ofMillis(2100));
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        // Type 4 again, with the game away, exits and kills 4002.
        send(new Intent("com.galtenor.open.action.PLAT_DO").setPackage(pkg).putExtra("type", 4));
        serviceLooper().idleFor(Duration.ofMillis(2100));
        assertTrue(ShadowProcess.wasKilled(4002));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    // J10 -------------------------------------------------------------------------------------

    private Intent forwarded(Intent wrapped) {
        return new Intent("com.galtenor.lebian.action.BGService").setPackage(pkg)
                .putExtra("target", "ReceiverService").putExtra("intent", wrapped);
    }

    @Test
    public void j10_ssRequestIsReissuedToService() {
        send(forwarded(new Intent("com.galtenor.open.action.ss").putExtra("intentStr", "com.galtenor.open.action.fw")
                .putExtra("dialogtype", 5).putExtra("size", 77L).putExtra("dataConnection", true)));
        serviceLooper().idle();

        Intent fw = TestHost.startedServices(app, "com.galtenor.open.action.fw").get(0);
        assertEquals(pkg, fw.getPackage());
        assertEquals(5, fw.getIntExtra("dialogtype", 0));
        assertEquals(77L, fw.getLongExtra("size", 0));
        assertTrue(fw.getBooleanExtra("dataConnection", false));
        // zipExists must be present and false, since the default passed here is true.
        assertFalse(fw.getBooleanExtra("zipExists", true));
    }

    @Test
    public void j10_crashReportKillsGameButUnsignedPackageGetsNoPrompt() throws Exception {
        TestHost.device(app, pkg + ".Game");
        // An empty file carries no signature, so no prompt follows the crash report.
        File apk = tmp.newFile("unsigned.apk");
        send(forwarded(new Intent("com.galtenor.open.action.appstate").putExtra("state", 2)
                .putExtra("crashCount", 3).putExtra("apk", apk.getPath())));
        serviceLooper().idle();

        assertTrue(ShadowProcess.wasKilled(4001));
        assertTrue(ShadowProcess.wasKilled(4002));
        assertFalse(ShadowProcess.wasKilled(4003));
        // The crash report kills the game's processes but leaves the service's own process
        // running.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));
        assertTrue(startedActivities().isEmpty());
    }
}
