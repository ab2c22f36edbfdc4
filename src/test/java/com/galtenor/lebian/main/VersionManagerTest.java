package com.galtenor.lebian.main;

import android.app.Application;
import android.os.Build;

import com.galtenor.lebian.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/** J17 (user id) and J18 (package fingerprints uploaded on the server's request). */
@RunWith(RobolectricTestRunner.class)
public class VersionManagerTest {
    private Application app;
    private File dir;
    private ServerSocket listener;

    @Before
    public void setUp() throws Exception {
        app = TestHost.app();
        ReflectionHelpers.setField(VersionManager.getInstance(), "uid", null);
        dir = Files.createTempDirectory("t4-vm").toFile();
        TestHost.serve(dir);
        listener = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"));
        listener.setSoTimeout(20000);
    }

    @After
    public void tearDown() throws IOException {
        LocalServer.stop();
        listener.close();
        ReflectionHelpers.setField(VersionManager.getInstance(), "uid", null);
        ReflectionHelpers.setStaticField(DeviceInfo.class, "checked", false);
    }

    /** The server's answer: a listpack with upflag, then the given tags; us:up name this test's listener. */
    private void answer(String upflag, String tags) throws IOException {
        TestHost.write(dir, "picksdkgame.php", "<gamelist><listpack upflag=\"" + upflag + "\" rc=\"0\" pp=\"0\"/>"
                + tags.replace("US_UP", "us=\"127.0.0.1\" up=\"" + listener.getLocalPort() + "\"") + "</gamelist>");
    }

    private static String readLine(InputStream in) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            sb.append((char) c);
        }
        return sb.toString();
    }

    /**
     * J17: a missing user id is asked of gensdkuser.php and kept; without a 200 answer no id is
     * kept, and the next call asks again.
     */
    @Test
    public void registersUserId() throws Exception {
        assertNull(VersionManager.getInstance().getUid());
        assertNull(PreferencesHelperBridge.getString(app, "lebian_module_userinfo", "uid", null));

        TestHost.write(dir, "gensdkuser.php", "<info uid=\"4711\"/>");
        assertEquals("4711", VersionManager.getInstance().getUid());
        assertEquals("4711", PreferencesHelperBridge.getString(app, "lebian_module_userinfo", "uid", null));
    }

    /** J18, upflag 1: the installed package is streamed to the listener from the offset it names. */
    @Test
    public void uploadsPackageOnServerRequest() throws Exception {
        answer("1", "<glist umd5=\"x\" US_UP/>");

        VersionManager.getInstance().queryDlList(2, 1, null);

        byte[] apk = Files.readAllBytes(new File(app.getPackageCodePath()).toPath());
        try (Socket s = listener.accept()) {
            InputStream in = s.getInputStream();
            String header = readLine(in);
            assertEquals("len=" + apk.length + ";md5=" + VersionManager.getInstance().computeLbPackageMd5(false)
                    + ";chid=810001;uflag=2\r", header);
            s.getOutputStream().write("x=100\r\n".getBytes(StandardCharsets.US_ASCII));
            assertArrayEquals(Arrays.copyOfRange(apk, 100, apk.length), in.readAllBytes());
        }
    }

    /**
     * upflag 2 with an md5 info zip left from an earlier request: the zip is sent from the offset
     * of a reply that arrives in two parts.
     */
    @Test
    public void md5InfoUploadReadsReplyInParts() throws Exception {
        File info = new File(VersionManager.getInstance().getDownloadDir(2097152L) + "abc_file.zip");
        TestHost.put(info, "0123456789info".getBytes(StandardCharsets.US_ASCII));
        answer("2", "<glist umd5=\"abc\" US_UP/>");

        VersionManager.getInstance().queryDlList(2, 1, null);

        try (Socket s = listener.accept()) {
            InputStream in = s.getInputStream();
            assertEquals("len=14;md5=abc;chid=810001;uflag=2\r", readLine(in));
            OutputStream reply = s.getOutputStream();
            reply.write("x=".getBytes(StandardCharsets.US_ASCII));
            reply.flush();
            Thread.sleep(200);
            reply.write("4\r\n".getBytes(StandardCharsets.US_ASCII));
            reply.flush();
            assertEquals("456789info", new String(in.readAllBytes(), StandardCharsets.US_ASCII));
        }
    }

    /** upflag 3 to a listener that takes the header and never answers: the upload gives up and closes. */
    @Test
    public void zipInfoUploadEndsWhenNoReplyComes() throws Exception {
        VersionManager vm = VersionManager.getInstance();
        TestHost.put(new File(vm.getDownloadDir(2097152L) + vm.computeLbPackageMd5(false) + "_bin.zip"),
                "info".getBytes(StandardCharsets.US_ASCII));
        answer("3", "<glist umd5=\"" + vm.computeLbPackageMd5(true) + "\" US_UP/>");

        vm.queryDlList(2, 1, null);

        try (Socket s = listener.accept()) {
            s.setSoTimeout(20000);
            InputStream in = s.getInputStream();
            readLine(in);
            assertEquals(-1, in.read());
        }
    }

    /**
     * The uplist form, types 2 and 3, without a prepared info file: the md5 list of the package
     * is written, the native zip-info step answers false, and nothing is sent or left half made.
     */
    @Test
    public void nativeZipInfoFailureSendsNothing() throws Exception {
        System.loadLibrary("lbfb"); // the shell loads the native library before the plug-in runs
        VersionManager vm = VersionManager.getInstance();
        String md5 = vm.computeLbPackageMd5(true);
        answer("0", "<uplist umd5=\"abc\" US_UP uf=\"2\"/><uplist umd5=\"" + md5 + "\" US_UP uf=\"3\"/>");

        vm.queryDlList(2, 1, null);
        TestHost.join("VersionManager:startTransferPkgMd5Info");
        TestHost.join("VersionManager:startTransferPkgZipInfo");

        String tmp = vm.getDownloadDir(2097152L);
        String list = TestHost.read(new File(tmp + "abc.nmd5"));
        try (ZipFile apk = new ZipFile(app.getPackageCodePath())) {
            for (ZipEntry e : java.util.Collections.list(apk.entries())) {
                assertTrue(list, list.contains(" " + e.getName() + "\n"));
            }
        }
        assertFalse(new File(tmp + "abc_file.zip").exists());
        assertFalse(new File(tmp + vm.computeLbPackageMd5(false) + "_bin.zip").exists());
        assertTrue(ShadowLog.getLogsForTag("VersionManager").stream()
                .anyMatch(l -> "zipInfoFile generate fail".equals(l.msg)));
        listener.setSoTimeout(100);
        try {
            listener.accept().close();
            fail("nothing may be sent");
        } catch (SocketTimeoutException expected) {
            // no connection was made
        }
    }

    /**
     * A forced update found already downloaded by a type 0 query while no top activity is known:
     * the query ends there and is not asked again.
     */
    @Test
    public void downloadedForcedUpdateEndsTypeZeroQueryWithoutTopActivity() throws Exception {
        VersionManager vm = VersionManager.getInstance();
        String pkg = app.getPackageName();
        File apk = new File(app.getApplicationInfo().dataDir, "lebian/" + pkg + "-1/base.odex.apk");
        TestHost.write(apk.getParentFile(), apk.getName(), "update");
        String md5 = TestHost.md5("update".getBytes(StandardCharsets.UTF_8));
        GameDownloadTask local = new GameDownloadTask("20001", pkg, "http://127.0.0.1/u.apk", apk.getPath(),
                apk.getParent() + "/" + pkg + ".cfg", 6, "2.0", "1", "1", true, false);
        local.nmd5 = md5;
        vm.writeCfgFile(local.cfgPath, local);
        answer("0", "<glist gid=\"20001\" gver=\"2.0\" gsize=\"6\" patch=\"0\" gfup=\"1\" nmd5=\"" + md5 + "\"/>");

        TestHost.keepRequests(true);
        try {
            vm.queryDlList(2, 0, null);
        } finally {
            TestHost.keepRequests(false);
        }
        assertEquals(1, TestHost.requests("picksdkgame.php").size());
    }

    /** The emulator labels the callers compare, from the Build properties. */
    @Test
    public void emulatorNameFollowsBuild() {
        assertNull(emulator());
        ShadowBuild.setModel("BlueStacks");
        assertEquals("BlueStackEmulator", emulator());
        ShadowBuild.setModel("MuMu");
        assertEquals("MUMUEmulator", emulator());
        ShadowBuild.setModel("Pixel");
        ShadowBuild.setFingerprint("generic/sdk_phone/generic:11/RSR1/1:userdebug/test-keys");
        assertEquals("AndroidEmulator", emulator());
        ShadowBuild.setFingerprint("google/oriole/oriole:14/UQ1A/1:user/release-keys");
        ShadowBuild.setHardware("ranchu");
        assertEquals("AndroidEmulator", emulator());
        assertTrue(DeviceInfo.isEmulator());
    }

    private static String emulator() {
        ReflectionHelpers.setStaticField(DeviceInfo.class, "checked", false);
        return DeviceInfo.getEmulatorName();
    }
}
