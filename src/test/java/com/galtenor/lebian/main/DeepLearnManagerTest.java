package com.galtenor.lebian.main;

import android.app.Application;

import com.galtenor.lebian.main.download.BwbxUtil;
import com.galtenor.open.GlobalSettings;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Deep learning of the game's asset access order (J23), started by the game process's lazy-resource init. */
@RunWith(RobolectricTestRunner.class)
public class DeepLearnManagerTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() throws Exception {
        // The lazy-resource host starts the game process's init, and tearDown ends it so no
        // learning work outlives the test.
        app = TestHost.lazyResourceApp();
        GlobalSettings.CHOOSE_BY_USER_BWBX = true;
    }

    @After
    public void tearDown() throws Exception {
        TestHost.endLazyResources();
    }

    @Test
    public void accessOrderIsLearnedUploadedAndReordersTheDownloads() throws Exception {
        File data = tmp.newFolder("server");
        String root = "http://127.0.0.1:" + TestHost.serve(data) + "/";
        // Positions in lbstream, counted from 1: "2,1" puts b.png before a.png, as asserted below.
        TestHost.write(data, "dl/newFileset.txt", "2,1");
        // stmd5 is the md5 of the set's body "2,1", and time="1" makes an upload due every second.
        TestHost.write(data, "pickstream.php", "<stinfo up=\"" + root + "up/visits\" dpath=\"" + root + "dl/newFileset.txt\" dpathbk=\""
                + root + "dl/newFileset.txt\" shutoff=\"0\" time=\"1\" stcode=\"3\" stversion=\"1\" stmd5=\""
                + TestHost.md5("2,1".getBytes(StandardCharsets.UTF_8)) + "\"/>");
        File hu = tmp.newFolder("hu");
        TestHost.huList(app, hu, "assets/a.png", "A", "assets/b.png", "B");
        TestHost.write(hu, "assets/lebian/lbstream", "assets/a.png\nassets/b.png\n");
        // This uid comes back as "uid" in the uploaded JSON.
        PreferencesHelperBridge.putString(app, "lebian_module_userinfo", "uid", "42");
        // Written by the shell at install: the package was not reinstalled since.
        PreferencesHelperBridge.putLong(app, "lebian_base", "firstInstalled", new File(app.getPackageResourcePath()).lastModified());

        BwbxUtil.init(app, app);
        // The new strategy's set reorders the downloads; its code is kept once the set is in place.
        assertTrue(TestHost.await(() -> PreferencesHelperBridge.getInt(app, "lebian_module_bwbxinfo", "stcode", 0) == 3, 20000));
        assertEquals(Arrays.asList("assets/b.png", "assets/a.png"), BwbxUtil.fileSetDl);

        DeepLearnManager.getInstance().recordVisitedAsync("assets/a.png");
        File upload = new File(data, "up/visits.post");
        // Visits are collected every second and uploaded every "time" seconds, on the device's clock.
        assertTrue(TestHost.await(() -> {
            // The clock is virtual, so each poll moves it on by half a second to let the collect
            // and upload timers fire.
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
            return upload.exists();
        }, 20000));

        JSONObject sent = new JSONObject(TestHost.read(upload));
        assertEquals("42", sent.getString("uid"));
        assertEquals(3, sent.getInt("stcode"));
        // a.png is position 1 of lbstream, so that one visit is sent as [1].
        assertEquals("[1]", sent.getJSONArray("index").toString());
    }
}
