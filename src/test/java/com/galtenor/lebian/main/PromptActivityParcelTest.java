package com.galtenor.lebian.main;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Process;

import com.galtenor.lebian.LBCallImpl;
import com.galtenor.lebian.preferences.PreferencesHelper;
import com.galtenor.open.PromptActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Collections;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The prompt screen's hand-overs: install through the plug-in manager, OBB copy, quit, update screen, restart. */
@RunWith(RobolectricTestRunner.class)
public class PromptActivityParcelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = TestHost.app();
        // The plug-in manager's recorded calls are static and would otherwise carry over from an
        // earlier test.
        TestHost.resetPluginManager();
    }

    @After
    public void tearDown() {
        TestHost.resetPluginManager();
    }

    private ActivityController<PromptActivity> prompt(Intent extras) {
        Intent intent = new Intent("com.galtenor.open.action.startPromptActivity").setPackage(app.getPackageName());
        intent.putExtras(extras);
        return Robolectric.buildActivity(PromptActivity.class, intent).setup();
    }

    /** A downloaded version: its APK and the cfg file the "next" extract info points at. */
    private GameDownloadTask downloaded(String name, String pref) throws Exception {
        File apk = tmp.newFile(name + ".apk");
        // The content only needs to exist; it is not a real package.
        TestHost.write(apk.getParentFile(), apk.getName(), "apk bytes of " + name);
        String cfg = new File(tmp.getRoot(), "config/" + name + ".cfg").getPath();
        GameDownloadTask task = new GameDownloadTask("g1", "lib", "http://127.0.0.1/x.apk", apk.getPath(), cfg,
                20, "2", "1", "1", false, false);
        VersionManager.getInstance().writeCfgFile(cfg, task);
        // The pref names the extract-info key ("next", "current") whose value points at the cfg
        // file.
        PreferencesHelper.putString(app, "lebian_module_extractinfo", pref, cfg);
        return task;
    }

    private Intent nextServiceWithTarget(String target) {
        Intent in;
        // getNextStartedService consumes what it returns, so any service started ahead of the
        // target is dropped here.
        while ((in = shadowOf(app).getNextStartedService()) != null) {
            if (target.equals(in.getStringExtra("target"))) {
                return in;
            }
        }
        throw new AssertionError("no BGService start with target " + target);
    }

    /**
     * Runs BGService on the intent until its worker thread is through, then destroys it so that
     * its idle quit (a process kill 10 s later) does not fire in another test.
     */
    private void runService(Intent in) throws Exception {
        ServiceController<BGService> controller = TestHost.send(null, in);
        BGService service = controller.get();
        // This waits up to 20 s for both worker flags to clear. Asserting before then would race
        // the worker thread.
        assertTrue(TestHost.await(() -> !service.installRunning && !service.copyRunning, 20000));
        controller.destroy();
    }

    @Test
    public void loadingPackagePreinstallsTheNextVersionThroughThePluginManagerAndRelaunches() throws Exception {
        GameDownloadTask next = downloaded("next", "next");
        Intent extras = new Intent().putExtra("dialogtype", 8).putExtra("type", 1);
        PromptActivity activity = prompt(extras).get();

        activity.getParcel().loadingPackage();

        Intent inst = nextServiceWithTarget("InstService");
        assertEquals("com.galtenor.lebian.action.BGService", inst.getAction());
        runService(inst);
        // The plug-in manager receives the downloaded APK path.
        assertEquals(Collections.singletonList(next.savePath), LBCallImpl.preinstalled);
        assertEquals(next.cfgPath, PreferencesHelper.getString(app, "lebian_module_extractinfo", "preinstall", null));
        Intent relaunch = TestHost.nextActivityWithAction(app, "action.lebian.MAIN");
        // Only these two flags are checked; any other flags are ignored.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                relaunch.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));

        // A reinstall hands over again the version the plug-in manager already took.
        prompt(new Intent().putExtra("dialogtype", 8).putExtra("reinstall", true)).get().getParcel().loadingPackage();
        // Handing over the same version again is recorded again, not deduplicated.
        runService(nextServiceWithTarget("InstService"));
        assertEquals(2, LBCallImpl.preinstalled.size());
    }

    @Test
    public void loadingPackageWithCopyObbCopiesTheObbSendsTheUnityBuildIdAndRelaunches() throws Exception {
        GameDownloadTask pending = downloaded("pending", "current");
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.applicationInfo = new ApplicationInfo();
        archive.applicationInfo.metaData = new Bundle();
        archive.applicationInfo.metaData.putString("unity.build-id", "pending-build");
        // The meta-data is set to a different value on purpose. The build ID asserted later comes
        // from the OBB's asset entry name, not from here.
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(pending.savePath, archive);
        File origin = new File(tmp.getRoot(), "dl/main.2.obb");
        origin.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(origin))) {
            zip.putNextEntry(new ZipEntry("assets/"));
            // This entry name is what the test expects to be sent as unity.build-id.
            zip.putNextEntry(new ZipEntry("assets/0a1b2c3d"));
            zip.write(7);
        }
        // The size is read before the copy because the source is deleted afterwards.
        long size = origin.length();
        File target = new File(tmp.getRoot(), "obb/main.2.obb");
        Intent extras = new Intent().putExtra("dialogtype", 8).putExtra("copyObb", true)
                .putExtra("originPath", origin.getPath()).putExtra("targetPath", target.getPath());
        PromptActivity activity = prompt(extras).get();

        activity.getParcel().loadingPackage();
        // A second call while the first is pending must not start another copy.
        activity.getParcel().loadingPackage();

        Intent copy = nextServiceWithTarget("CopyService");
        assertNull("a second loadingPackage starts nothing", shadowOf(app).getNextStartedService());
        runService(copy);
        assertEquals("0a1b2c3d", LBCallImpl.bundles.get(app.getPackageName()).getString("unity.build-id"));
        assertEquals(size, target.length());
        assertFalse(origin.exists());
        assertEquals("action.lebian.MAIN", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void quitGameRelaunchesThePromptToQuitWhichKillsTheGame() {
        // 5555 stands for the game's process, and the quit path must kill it as well as this
        // process.
        TestHost.gameProcess(app, 5555);
        PromptActivity shown = prompt(new Intent().putExtra("dialogtype", 1)).get();

        shown.getParcel().quitGame();

        Intent quit = TestHost.nextActivityWithAction(app, "com.galtenor.open.action.startPromptActivity");
        assertTrue(quit.getBooleanExtra("quit", false));
        assertEquals(0, quit.getIntExtra("dialogtype", -1));
        // Action 0 is the plain quit, which leads to the kills asserted below.
        assertEquals(0, quit.getBundleExtra("param").getInt("action", -1));
        ActivityController<PromptActivity> quitting = Robolectric.buildActivity(PromptActivity.class, quit).setup();
        assertTrue(quitting.get().isFinishing());
        assertTrue(PreferencesHelper.getBoolean(app, "lebian_module_prompt", "cancelCheck", false));
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.PLAT_DO", cancel.getAction());
        assertTrue(cancel.getBooleanExtra("cancelCheck", false));
        // The kills happen on destroy, not when the quitting prompt is set up.
        quitting.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(5555));
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void quitWithTheInstallActionOpensTheSystemInstaller() throws Exception {
        File apk = tmp.newFile("new.apk");
        Bundle param = new Bundle();
        // Action 1 on quit makes the prompt open the system installer for "path".
        param.putInt("action", 1);
        param.putString("path", apk.getPath());

        PromptActivity quitting = prompt(new Intent().putExtra("quit", true).putExtra("dialogtype", 0)
                .putExtra("param", param)).get();

        assertTrue(quitting.isFinishing());
        Intent install = TestHost.nextActivityWithAction(app, Intent.ACTION_VIEW);
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The APK is passed as a content URI with read permission, not as a file path.
        assertEquals("content", install.getData().getScheme());
        assertEquals(apk.getPath(), install.getData().getPath());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void destroyingThePromptKillsTheGameUnlessForcedInstallingOrStillOnTop() throws Exception {
        GameDownloadTask forced = new GameDownloadTask("g1", "lib", null, null, null, 1, "2", "1", "1", true, false);
        File apk = tmp.newFile("install.apk");

        // With the game activity on top, destroying the prompt counts as the user leaving it.
        TestHost.top(app, "com.example.GameActivity");
        prompt(new Intent().putExtra("dialogtype", 1)).pause().stop().destroy();
        assertTrue("user left the prompt", ShadowProcess.wasKilled(Process.myPid()));

        // The kill record is cumulative, so it is cleared before each following case.
        ShadowProcess.clearKilledProcesses();
        prompt(new Intent().putExtra("dialogtype", 1).putExtra("detail", forced)).pause().stop().destroy();
        assertFalse("forced update", ShadowProcess.wasKilled(Process.myPid()));

        ActivityController<PromptActivity> installing = prompt(new Intent().putExtra("dialogtype", 3));
        // This marks an install as under way, which suppresses the kill on destroy.
        installing.get().getParcel().overInsPackage(false, apk.getPath());
        installing.pause().stop().destroy();
        assertFalse("installing", ShadowProcess.wasKilled(Process.myPid()));

        TestHost.top(app, "com.galtenor.open.PromptActivity");
        prompt(new Intent().putExtra("dialogtype", 1)).pause().stop().destroy();
        assertFalse("a prompt is still on top", ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void switchToUpdateClosesThePromptAndOpensTheUpdateScreenWithTheDetail() throws Exception {
        GameDownloadTask detail = new GameDownloadTask("g7", "lib", "http://127.0.0.1/g7.apk", "/x/g7.apk", "/x/g7.cfg",
                300, "2", "1", "1", true, false);
        PromptActivity shown = prompt(new Intent().putExtra("dialogtype", 1).putExtra("detail", detail)).get();

        shown.getParcel().switchToUpdate(detail);

        // switchToUpdate starts the update screen asynchronously, so the test waits up to 20 s for
        // it.
        assertTrue(TestHost.await(() -> shadowOf(app).peekNextStartedActivity() != null, 20000));
        Intent update = TestHost.nextActivityWithAction(app, "com.galtenor.open.action.startNextChapter");
        assertEquals("g7", ((GameDownloadTask) update.getSerializableExtra("detail")).gameId);
        assertEquals("/x/g7.apk", update.getStringExtra("savePath"));
        assertTrue(update.getBooleanExtra("forceUpdate", false));
        assertTrue(update.getBooleanExtra("quitKillSelf", false));
        assertEquals("update", update.getStringExtra("dlType"));
        assertTrue(shown.isFinishing());
    }

    @Test
    public void googlePlayUpdatesOpenTheStoreInsteadOfTheUpdateScreen() {
        GameDownloadTask detail = new GameDownloadTask("g7", "1", "1", "1", "lib", 0x200000, false);
        String pkg = app.getPackageName();
        PromptActivity shown = prompt(new Intent().putExtra("dialogtype", 1).putExtra("detail", detail)).get();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        // With only a browser able to handle the link, the web store URL is opened.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(web, browser("com.example.browser"));

        shown.getParcel().switchToUpdate(detail);
        assertEquals(web.getData(), shadowOf(app).getNextStartedActivity().getData());

        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + pkg)).setPackage("com.android.vending");
        // Once the store app resolves, the market URI bound to its package is used instead.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(market, browser("com.android.vending"));
        shown.getParcel().switchToUpdate(detail);
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(market.getData(), store.getData());
        assertEquals("com.android.vending", store.getPackage());
        // Each call starts exactly one activity.
        assertNull(shadowOf(app).getNextStartedActivity());
        // Unlike the regular update path, the prompt stays open.
        assertFalse(shown.isFinishing());
    }

    private ResolveInfo browser(String pkg) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = pkg;
        info.activityInfo.name = pkg + ".Main";
        return info;
    }

    @Test
    public void restartDialogRestartsTheGameWhenTheDownloadReachesOneHundred() {
        PromptActivity loading = prompt(new Intent().putExtra("dialogtype", 8).putExtra("type", 1)).get();
        Intent progress = new Intent("com.galtenor.open.action.downloadcomponent.progress");

        app.sendBroadcast(new Intent(progress).putExtra("progress", 99));
        // The looper is idled so the broadcast is delivered before the assertion.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        // Any progress below 100 must not restart the game.
        assertNull(shadowOf(app).getNextStartedActivity());

        app.sendBroadcast(new Intent(progress).putExtra("progress", 100));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent restart = TestHost.nextActivityWithAction(app, "action.lebian.MAIN");
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        assertTrue(loading.isFinishing());
    }

    @Test
    public void restartOfAnInstallDetailWithAMissingApkInstallsTheNextVersion() throws Exception {
        GameDownloadTask gone = new GameDownloadTask("g1", "lib", null, new File(tmp.getRoot(), "gone.apk").getPath(),
                null, 1, "2", "1", "1", true, false);
        gone.isInstall = true;
        PromptActivity shown = prompt(new Intent().putExtra("dialogtype", 2).putExtra("detail", gone)).get();
        // The APK is missing and there is no next version yet, so nothing is installed and the
        // prompt stays open.
        shown.getParcel().overInsPackage(true, gone.savePath);
        assertNull("no next version: nothing to install", TestHost.nextActivityWithAction(app, "com.galtenor.open.action.startAssistActivity"));
        assertFalse(shown.isFinishing());
        // The next version is written only now, so restartGame finds it while overInsPackage above
        // did not.
        GameDownloadTask next = downloaded("next", "next");

        shown.getParcel().restartGame(gone);

        Intent assist = TestHost.nextActivityWithAction(app, "com.galtenor.open.action.startAssistActivity");
        assertEquals(next.savePath, assist.getStringExtra("apkPath"));
        assertTrue(assist.getBooleanExtra("install", false));
        assertTrue(assist.getBooleanExtra("forceUpdate", false));
        // CLEAR_TASK makes the assist screen replace the current task.
        assertTrue((assist.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(shown.isFinishing());
    }
}
