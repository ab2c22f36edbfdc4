package com.galtenor.lebian.main;

import android.app.Application;
import android.content.Intent;

import com.galtenor.lebian.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** J16: statistics reports to sdkstatistics.php and the report switches from sdkstctr.php. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {
    private Application app;
    private File dir;

    @Before
    public void setUp() throws Exception {
        app = TestHost.app();
        resetStatics();
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "u1");
        dir = Files.createTempDirectory("t4-stat").toFile();
        TestHost.keepRequests(true);
        TestHost.serve(dir);
    }

    @After
    public void tearDown() {
        LocalServer.stop();
        TestHost.keepRequests(false);
        resetStatics();
    }

    private static void resetStatics() {
        TestHost.resetReportSwitches();
        ReflectionHelpers.setStaticField(GameUtil.class, "missingFileTime", 0L);
        ReflectionHelpers.setStaticField(GameUtil.class, "intervalTime", 0L);
        ReflectionHelpers.setField(VersionManager.getInstance(), "uid", null);
    }

    private static String request(String part) {
        List<String> requests = TestHost.requests(part);
        return requests.isEmpty() ? null : requests.get(0);
    }

    private static JSONObject data(String request) throws Exception {
        String data = request.substring(request.indexOf("data=") + 5, request.indexOf(' ', request.indexOf("data=")));
        return new JSONObject(new String(Base64.getMimeDecoder().decode(URLDecoder.decode(data, "UTF-8")),
                StandardCharsets.UTF_8));
    }

    /** J16: a download progress report goes out once the server's switch for it is on. */
    @Test
    public void reportsDownloadProgress() throws Exception {
        TestHost.write(dir, "sdkstctr.php", "<stct flag=\"1\" fasterflag=\"0\"/>");
        TestHost.write(dir, "sdkstatistics.php", "");
        Intent intent = new Intent();
        intent.putExtra("action", 12);
        intent.putExtra("vercode", "1");
        intent.putExtra("progress", 40);

        GameUtil.getIntance().notifyAction(intent);

        assertTrue(TestHost.await(() -> request("sdkstatistics.php?action=12&") != null, 20000));
        JSONObject data = data(request("sdkstatistics.php?action=12&"));
        assertEquals(40, data.getInt("progress"));
        assertEquals("u1", data.getString("uid"));
        assertEquals(810001, data.getInt("chid"));
        String switches = request("sdkstctr.php");
        assertNotNull(switches);
        // The host declares no ClientChId: the default channel "0" is sent.
        assertTrue(switches, switches.contains("?chid=810001&cpmeta=0&"));
    }

    /** The flag bits and missing-file times of sdkstctr.php; without an answer, the defaults. */
    @Test
    public void switchesFollowServerBitsElseDefaults() throws Exception {
        TestHost.write(dir, "sdkstctr.php",
                "<r><stct flag=\"6\" fasterflag=\"4\"/><resmiss time=\"30\" intervaltime=\"60\"/></r>");
        GameUtil gu = GameUtil.getIntance();

        assertFalse(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS));
        assertTrue(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DIALOG_CLICK));
        assertTrue(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR));
        assertFalse(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_RECORD_FILES));
        assertTrue(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_SPEED_REPORT));
        assertFalse(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_SPEED_SWITCH));
        assertFalse(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_USE_BK_CDN));
        assertEquals(30000L, GameUtil.getMissingFileTime());
        assertEquals(60000L, GameUtil.getIntervalTime());

        // A new process (no switches, no recent fetch) whose fetch fails.
        resetStatics();
        PreferencesHelperBridge.clear(app, "lebian_module_base");
        new File(dir, "sdkstctr.php").delete();
        assertTrue(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS));
        assertTrue(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DIALOG_CLICK));
        assertTrue(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR));
        assertFalse(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_MISS_FILE));
        assertFalse(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_SPEED_REPORT));
    }

    /**
     * Within 5 s of this process's last fetch the switch is off and nothing is asked; once the
     * 5 s have passed the switches are fetched.
     */
    @Test
    public void switchFetchWaitsFiveSeconds() throws Exception {
        TestHost.write(dir, "sdkstctr.php", "<stct flag=\"2\" fasterflag=\"0\"/>");
        GameUtil gu = GameUtil.getIntance();
        String key = "last_switch_" + gu.getCurProcessName(app);
        PreferencesHelperBridge.putLong(app, "lebian_module_base", key, System.currentTimeMillis());

        assertFalse(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DIALOG_CLICK));
        assertNull(request("sdkstctr.php"));

        PreferencesHelperBridge.putLong(app, "lebian_module_base", key, System.currentTimeMillis() - 5000);
        assertFalse(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS));
        assertTrue(gu.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DIALOG_CLICK));
        assertTrue(TestHost.await(() -> request("sdkstctr.php") != null, 20000));
    }

    /** The download-start report is marked sent only after a 200, so a failed one is sent again. */
    @Test
    public void downloadStartMarkedOnlyAfter200() throws Exception {
        GameUtil gu = GameUtil.getIntance();
        gu.bwbxDownloadStatistics(1);
        TestHost.join("GameUtil:bwbxDownloadStatistics");
        assertTrue(TestHost.await(() -> request("sdkstatistics.php?action=11&") != null, 20000));
        assertFalse(PreferencesHelperBridge.getBoolean(app, "lebian_module_dloadinfo", "downloadStartStatistics", false));

        TestHost.write(dir, "sdkstatistics.php", "");
        gu.bwbxDownloadStatistics(1);
        TestHost.join("GameUtil:bwbxDownloadStatistics");
        assertTrue(PreferencesHelperBridge.getBoolean(app, "lebian_module_dloadinfo", "downloadStartStatistics", false));
        assertEquals(1, data(request("sdkstatistics.php?action=11&")).getInt("tp"));
    }
}
