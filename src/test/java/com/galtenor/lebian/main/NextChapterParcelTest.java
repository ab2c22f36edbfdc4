package com.galtenor.lebian.main;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.util.Base64;

import com.galtenor.lebian.LBCallImpl;
import com.galtenor.lebian.preferences.PreferencesHelper;
import com.galtenor.open.NextChapter;
import com.galtenor.open.PromptActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.time.Duration;
import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The update screen: following a download, then restarting, starting or installing the game. */
@RunWith(RobolectricTestRunner.class)
public class NextChapterParcelTest {
    private static final String PROGRESS = "com.galtenor.open.action.downloadcomponent.progress";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        app = TestHost.app();
        TestHost.resetPluginManager();
    }

    @After
    public void tearDown() {
        TestHost.resetPluginManager();
    }

    private ActivityController<NextChapter> screen(Intent extras) {
        Intent intent = new Intent("com.galtenor.open.action.startNextChapter").setPackage(app.getPackageName());
        intent.putExtras(extras);
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(NextChapter.class, intent).setup();
    }

    private void progress(int value, String gameId, String savePath) {
        Intent in = new Intent(PROGRESS).putExtra("progress", value);
        if (gameId != null) {
            in.putExtra("gameid", gameId);
        }
        if (savePath != null) {
            in.putExtra("savePath", savePath);
        }
        app.sendBroadcast(in);
        // Receivers run on the main looper, so idling it delivers the broadcast before the next
        // step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A component the screen follows; its file arrives with the progress broadcast. */
    private GameDownloadTask component(String gameId) {
        // savePath stays null until a test sets it, since the file arrives with the progress
        // broadcast.
        return new GameDownloadTask(gameId, "lib", "http://127.0.0.1/" + gameId + ".apk", null,
                new File(tmp.getRoot(), "config/" + gameId + ".cfg").getPath(), 20, "2", "1", "1", false, false);
    }

    @Test
    public void fullResourceScreenStartsTheDownloadAndRestartsTheGameWhenItEnds() {
        // dlsType 2 is the full-resource screen, and it starts bwbxdla itself.
        ActivityController<NextChapter> screen = screen(new Intent().putExtra("dlsType", 2).putExtra("dlsZipType", 1));

        Intent download = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.bwbxdla", download.getAction());
        assertEquals(2, download.getIntExtra("dlsType", 0));
        // Progress 100 while paused only marks the restart, and resume performs it.
        screen.pause();
        progress(100, null, null);
        assertNull("not in front: restart waits for the screen", shadowOf(app).peekNextStartedActivity());
        screen.resume();

        assertTrue(PreferencesHelper.getBoolean(app, "lebian_module_dloadinfo", "restartAfterDl", false));
        Intent restart = TestHost.nextActivityWithAction(app, "action.lebian.MAIN");
        // Only these two flags are compared, so other flags may be set.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK,
                restart.getFlags() & (Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
        // A second 100 after the restart starts nothing.
        screen.pause();
        progress(100, null, null);
        screen.resume();
        assertNull("restarted once", shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void startGameHandsTheVersionToThePluginManagerOnceAndLaunchesOnlyWhenItIsTaken() throws Exception {
        NextChapter nc = screen(new Intent().putExtra("dlsType", 1).putExtra("detail", component("g1"))).get();
        GameDownloadTask refused = component("g1");
        // A folder is not a package, so the plugin manager refuses it.
        refused.savePath = tmp.newFolder("not-a-package").getPath();
        GameDownloadTask next = component("g1");
        next.savePath = tmp.newFile("g1.apk").getPath();

        nc.getParcel().startGame(refused, true);
        // A refused version gets no launch and no preinstall config.
        assertNull(TestHost.nextActivityWithAction(app, Intent.ACTION_MAIN));
        assertNull(PreferencesHelper.getString(app, "lebian_module_extractinfo", "preinstall", null));

        nc.getParcel().startGame(next, true);
        assertEquals(Collections.singletonList(next.savePath), LBCallImpl.preinstalled);
        assertEquals(next.cfgPath, PreferencesHelper.getString(app, "lebian_module_extractinfo", "preinstall", null));
        Intent launch = TestHost.nextActivityWithAction(app, Intent.ACTION_MAIN);
        assertTrue(launch.hasCategory(Intent.CATEGORY_LAUNCHER));
        assertEquals(app.getPackageName(), launch.getPackage());
        assertTrue(launch.getExtras().containsKey("oldvername"));

        // The version is already handed over, yet the game is still launched.
        nc.getParcel().startGame(next, true);
        assertEquals("already handed over", 1, LBCallImpl.preinstalled.size());
        assertTrue(TestHost.nextActivityWithAction(app, Intent.ACTION_MAIN) != null);
    }

    @Test
    public void errorCommitQuitsThroughThePromptToTheCrashLogPage() throws Exception {
        // Process 5555 stands for the game's process and is expected to be killed when the screen
        // closes.
        TestHost.gameProcess(app, 5555);
        ActivityController<NextChapter> screen = screen(new Intent().putExtra("dlsType", 1));
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, nothing is reported and the prompt does not open.
        shadowOf(cm).setActiveNetworkInfo(null);
        screen.get().getParcel().errorCommit("md5error", "0123abcd");
        assertNull("offline: nothing reported", TestHost.nextActivityWithAction(app, "com.galtenor.open.action.startPromptActivity"));
        TestHost.wifi(app, true);

        screen.get().getParcel().errorCommit("md5error", "0123abcd");

        Intent quit = TestHost.nextActivityWithAction(app, "com.galtenor.open.action.startPromptActivity");
        assertTrue(quit.getBooleanExtra("quit", false));
        assertEquals(2, quit.getBundleExtra("param").getInt("action"));
        String url = quit.getBundleExtra("param").getString("errCommitPath");
        assertTrue(url, url.contains("sdkcrashlog.php?data="));
        // data is the Base64 of a JSON report holding reason, dmd5 and pkgname.
        JSONObject data = new JSONObject(new String(Base64.decode(Uri.parse(url).getQueryParameter("data"), Base64.DEFAULT)));
        assertEquals("md5error", data.getString("reason"));
        assertEquals("0123abcd", data.getString("dmd5"));
        assertEquals(app.getPackageName(), data.getString("pkgname"));
        // Opening the prompt sends the player to that URL in a browser.
        Robolectric.buildActivity(PromptActivity.class, quit).setup();
        Intent browser = TestHost.nextActivityWithAction(app, Intent.ACTION_VIEW);
        assertEquals(url, browser.getDataString());
        screen.pause().stop().destroy();
        assertTrue(ShadowProcess.wasKilled(5555));
    }

    @Test
    public void anInstallComponentOpensTheInstallPromptAndKeepsTheProcessForIt() throws Exception {
        File apk = tmp.newFile("g1.apk");
        GameDownloadTask install = component("g1");
        install.isInstall = true;
        install.forceUpdate = true;
        // The game's activity is on top, under the screen.
        TestHost.top(app, "com.example.GameActivity");
        ActivityController<NextChapter> screen = screen(new Intent().putExtra("dlsType", 1).putExtra("detail", install));
        screen.pause();

        // The gameid matches the task, so its savePath is the apk to install.
        progress(100, "g1", apk.getPath());
        screen.resume();

        Intent prompt = TestHost.nextActivityWithAction(app, "com.galtenor.open.action.startPromptActivity");
        assertEquals(3, prompt.getIntExtra("dialogtype", 0));
        assertEquals(apk.getPath(), prompt.getStringExtra("apkPath"));
        assertTrue(prompt.getBooleanExtra("forceUpdate", false));
        assertNull("no restart", TestHost.nextActivityWithAction(app, "action.lebian.MAIN"));
        screen.pause().stop().destroy();
        // The process is kept alive for the install prompt.
        assertFalse(ShadowProcess.wasKilled(Process.myPid()));

        screen(new Intent().putExtra("dlsType", 1)).pause().stop().destroy();
        assertTrue("a plain screen closing under the game kills its process", ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void broadcastsOfAnotherDownloadAreIgnored() {
        ActivityController<NextChapter> component = screen(new Intent().putExtra("dlsType", 1).putExtra("detail", component("g1")));
        component.pause();
        // A broadcast without a gameid, or one for g2, does not end this g1 download.
        progress(100, null, null);
        progress(100, "g2", null);
        component.resume();
        assertNull(shadowOf(app).peekNextStartedActivity());
        // Errors of other downloads leave stopCheck unset, while g1's error stops both checking
        // and downloading.
        app.sendBroadcast(new Intent(app.getPackageName() + "com.galtenor.open.downloadcomponent.error").putExtra("gameid", "g2"));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(component.get().getParcel().stopCheck);
        app.sendBroadcast(new Intent(app.getPackageName() + "com.galtenor.open.downloadcomponent.error").putExtra("gameid", "g1"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(component.get().getParcel().stopCheck);
        assertFalse(component.get().getParcel().downloading);

        ActivityController<NextChapter> full = screen(new Intent().putExtra("dlsType", 2));
        full.pause();
        // The full-resource screen ignores progress that names a game.
        progress(100, "g1", null);
        full.resume();
        assertNull(TestHost.nextActivityWithAction(app, "action.lebian.MAIN"));
    }

    @Test
    public void offlineUpdateWithoutLocalCopyStartsNothing() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The device is offline, gameUpdate is set and no file exists at savePath.
        shadowOf(cm).setActiveNetworkInfo(null);
        PreferencesHelper.putBoolean(app, "lebian_module_prompt", "gameUpdate", true);
        GameDownloadTask update = component("g1");
        update.savePath = new File(tmp.getRoot(), "g1.apk").getPath();

        NextChapter nc = screen(new Intent().putExtra("dlsType", 1).putExtra("detail", update).putExtra("dlType", "update")).get();

        assertFalse(nc.isFinishing());
        assertNull(shadowOf(app).peekNextStartedActivity());
    }

    /** The network changes to Wi-Fi (on) or a metered network, and the system tells the receivers. */
    private void network(boolean wifi) {
        TestHost.wifi(app, wifi);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling 2 s of main-looper time lets handling posted with a delay run too.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void losingWifiStopsTheDownloadAndItsReturnStartsItAgain() {
        screen(new Intent().putExtra("dlsType", 2));
        network(true);
        // Started services are cleared so the next one is the reaction to the change.
        shadowOf(app).clearStartedServices();

        // Leaving Wi-Fi cancels the zip download.
        network(false);
        Intent cancel = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.bwbxdla", cancel.getAction());
        assertTrue(cancel.getBooleanExtra("zipCancel", false));
        // Wi-Fi coming back resumes it, marked netChange.
        network(true);
        Intent resume = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.bwbxdla", resume.getAction());
        assertTrue(resume.getBooleanExtra("netChange", false));
        assertFalse(resume.getBooleanExtra("zipCancel", false));

        NextChapterParcel component = screen(new Intent().putExtra("dlsType", 1)).get().getParcel();
        shadowOf(app).clearStartedServices();
        // The update screen stops its background download through gameverchk with
        // canceldownloading, and stops checking.
        component.quitDownloadBg();
        Intent stop = shadowOf(app).getNextStartedService();
        assertEquals("com.galtenor.open.action.gameverchk", stop.getAction());
        assertTrue(stop.getBooleanExtra("canceldownloading", false));
        assertTrue(component.stopCheck);
    }

    @Test
    public void aGenericCommitStartsItsIntentAndAnEndedAppClosesTheScreen() {
        NextChapter nc = screen(new Intent().putExtra("dlsType", 2)).get();
        Intent commit = new Intent("com.example.COMMIT");

        // Method 1 starts the Intent passed in "param".
        app.sendBroadcast(new Intent(NextChapterParcel.ACTION_NCGENERIC).putExtra("method", 1).putExtra("param", commit));
        // State 1 leaves the screen open; state 3 below closes it.
        app.sendBroadcast(new Intent("com.galtenor.open.action.appstate").putExtra("state", 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(TestHost.nextActivityWithAction(app, "com.example.COMMIT") != null);
        assertFalse(nc.isFinishing());

        app.sendBroadcast(new Intent("com.galtenor.open.action.appstate").putExtra("state", 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(nc.isFinishing());
    }

    @Test
    public void parseUserinfoReadsTheLastInfoTag() throws Exception {
        NextChapterParcel parcel = screen(new Intent().putExtra("dlsType", 2)).get().getParcel();
        // There is no userinfo.cfg yet, so the result is null.
        assertNull(parcel.parseUserinfo("uid"));

        // With two info tags the last one wins, and a missing attribute reads as null.
        TestHost.write(new File(GameUtil.getDataRoot(app)), "userinfo.cfg",
                "<?xml version=\"1.0\" encoding=\"utf-8\"?><user><info uid=\"old\"/><info uid=\"u42\" name=\"p\"/></user>");

        assertEquals("u42", parcel.parseUserinfo("uid"));
        assertNull(parcel.parseUserinfo("missing"));
    }
}
