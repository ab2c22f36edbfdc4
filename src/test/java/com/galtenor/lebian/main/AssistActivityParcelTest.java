package com.galtenor.lebian.main;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Process;
import android.provider.Settings;

import com.galtenor.open.AssistActivity;
import com.galtenor.open.PromptActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Installing a downloaded APK through the system installer, by way of the helper activity. */
@RunWith(RobolectricTestRunner.class)
public class AssistActivityParcelTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File apk;

    @Before
    public void setUp() throws Exception {
        app = TestHost.app();
        apk = tmp.newFile("update.apk");
        // 5555 stands for another process of the game. Only the forced-update path is expected to
        // kill it.
        TestHost.gameProcess(app, 5555);
    }

    private ActivityController<AssistActivity> assist(String path, boolean force) {
        Intent intent = new Intent("com.galtenor.open.action.startAssistActivity").setPackage(app.getPackageName())
                .putExtra("install", true).putExtra("apkPath", path).putExtra("forceUpdate", force);
        // setup() runs the activity through create, start and resume.
        return Robolectric.buildActivity(AssistActivity.class, intent).setup();
    }

    private void assertInstaller(Intent install) {
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getPath(), install.getData().getPath());
        // The installer needs the read grant to open the apk URI.
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void overInsPackageOpensTheSystemInstallerThroughTheHelperActivity() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        Intent promptIntent = new Intent("com.galtenor.open.action.startPromptActivity").setPackage(app.getPackageName())
                .putExtra("dialogtype", 3).putExtra("apkPath", apk.getPath());
        PromptActivity prompt = Robolectric.buildActivity(PromptActivity.class, promptIntent).setup().get();

        prompt.getParcel().overInsPackage(false, apk.getPath());

        // The parcel does not start the installer itself. It goes through the helper activity.
        Intent toAssist = shadowOf(app).getNextStartedActivity();
        assertEquals("com.galtenor.open.action.startAssistActivity", toAssist.getAction());
        ActivityController<AssistActivity> helper = Robolectric.buildActivity(AssistActivity.class, toAssist).setup();
        assertInstaller(shadowOf(app).getNextStartedActivity());
        assertFalse(helper.get().isFinishing());

        // Pausing and resuming stands for returning from the installer. The helper then finishes,
        // starts nothing more, and on destroy kills its own process.
        helper.pause().resume();
        assertTrue("back from the installer", helper.get().isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
        helper.stop().destroy();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void withoutInstallPermissionTheUnknownSourcesSettingIsAskedFirst() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        AssistActivity granted = assist(apk.getPath(), false).get();
        ShadowActivity.IntentForResult settings = shadowOf(granted).getNextStartedActivityForResult();
        // 101 is the request code the helper uses for the unknown-sources settings request.
        assertEquals(101, settings.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());

        // The permission is granted before the result arrives, so the result leads straight to the
        // installer.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(granted).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertInstaller(shadowOf(app).getNextStartedActivity());

        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // This is a forced update where the permission is still missing after settings returns
        // RESULT_OK. The helper finishes and the game's other processes are killed.
        AssistActivity declinedForced = assist(apk.getPath(), true).get();
        shadowOf(declinedForced).receiveResult(shadowOf(declinedForced).getNextStartedActivityForResult().intent,
                Activity.RESULT_OK, null);
        assertTrue(declinedForced.isFinishing());
        assertTrue("forced update: the game's other processes go", ShadowProcess.wasKilled(5555));

        ShadowProcess.clearKilledProcesses();
        AssistActivity cancelled = assist(apk.getPath(), false).get();
        Intent asked = shadowOf(cancelled).getNextStartedActivityForResult().intent;
        // Draining the queue here means the final assertNull sees only what the cancel causes.
        while (shadowOf(app).getNextStartedActivity() != null) {
            // drop the settings requests
        }
        shadowOf(cancelled).receiveResult(asked, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.isFinishing());
        assertFalse(ShadowProcess.wasKilled(5555));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aMissingApkClosesTheHelperWithoutInstalling() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);

        // This file is never created.
        AssistActivity helper = assist(new File(tmp.getRoot(), "gone.apk").getPath(), false).get();

        assertTrue(helper.isFinishing());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
