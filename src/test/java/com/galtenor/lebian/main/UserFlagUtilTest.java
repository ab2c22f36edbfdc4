package com.galtenor.lebian.main;

import android.app.Application;

import com.galtenor.lebian.server.LocalServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The plug-in's HTTP client against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserFlagUtilTest {

    @After
    public void tearDown() {
        LocalServer.stop();
    }

    /**
     * A JSON POST (the deep-learn upload) arrives as its body; with no server the callers get
     * status -1 and no body, never null.
     */
    @Test
    public void postSendsJsonAndFailureAnswersMinusOne() throws Exception {
        Application app = TestHost.app();
        File dir = Files.createTempDirectory("t4-http").toFile();
        String root = "http://127.0.0.1:" + TestHost.serve(dir) + "/s/";
        JSONObject json = new JSONObject().put("uid", "u1").put("index", 3);

        PairHolder post = UserFlagUtil.requestPost(root + "upload.php", json, app);

        assertEquals(200, post.intValue);
        assertEquals(json.toString(), TestHost.read(new File(dir, "upload.php.post")));

        LocalServer.stop();
        PairHolder get = UserFlagUtil.requestGet(root + "sdkstctr.php", app);
        assertEquals(-1, get.intValue);
        assertNull(get.stringValue);
        assertEquals(-1, UserFlagUtil.requestPost(root + "upload.php", json, app).intValue);
    }
}
