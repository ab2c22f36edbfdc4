package com.galtenor.lebian.main;

import android.app.Application;

import com.galtenor.lebian.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** GameUtil members the resource download jobs (J13, J20, J22) rest on. */
@RunWith(RobolectricTestRunner.class)
public class GameUtilTest {
    private Application app;
    private String resRoot;

    @Before
    public void setUp() throws Exception {
        app = TestHost.app();
        // A resource root of this test's own, so no other test's cache folders are measured.
        resRoot = ReflectionHelpers.getStaticField(GameUtil.class, "resRootCache");
        ReflectionHelpers.setStaticField(GameUtil.class, "resRootCache",
                Files.createTempDirectory("t4-res").toFile().getPath() + "/");
    }

    @After
    public void tearDown() {
        LocalServer.stop();
        // The root is restored so later tests measure the usual one.
        ReflectionHelpers.setStaticField(GameUtil.class, "resRootCache", resRoot);
    }

    /** The downloaded size is recorded per version, and without a record the cache folder is measured. */
    @Test
    public void downloadedSizeIsKeptPerVersion() throws Exception {
        String running = GameUtil.getIntance().getRunningVersionCode();
        // Without a version, the size is stored for the running version.
        GameUtil.setDownloadedSize(app, "7", 1234L);
        GameUtil.setDownloadedSize(app, 99L);

        assertEquals(1234L, GameUtil.getDownloadedSize(app, "7"));
        assertEquals(99L, GameUtil.getDownloadedSize(app, running));

        GameUtil.removeDownloadedSize(app, "7");
        // With no record left, the cache folder is measured instead: "12345" is 5 bytes.
        TestHost.write(new File(GameUtil.getCachePath(app, "7")), "a.bin", "12345");
        assertEquals(5L, GameUtil.getDownloadedSize(app, "7"));
        // Removing version 7 leaves the running version's record in place.
        assertEquals(99L, GameUtil.getDownloadedSize(app, running));
    }

    /** Without a domain from getresdomain.php, type 0 falls back to the main CDN root, 1 and 2 to the backup. */
    @Test
    public void fallbackDomainIsTheHostsCdnRoot() throws Exception {
        int port = TestHost.serve(Files.createTempDirectory("t4-gu").toFile());
        String root = "http://127.0.0.1:" + port + "/";

        assertEquals(root + "cdnmres/", GameUtil.getBkDomain(app, 0));
        assertEquals(root + "cdnbres/", GameUtil.getBkDomain(app, 1));
        assertEquals(root + "cdnbres/", GameUtil.getBkDomain(app, 2));
    }

    /** A file the game update delivered is moved to the full target path, its folders made. */
    @Test
    public void moveToPutsFileAtTargetPath() throws Exception {
        File dir = Files.createTempDirectory("t4-move").toFile();
        TestHost.write(dir, "update/a.png", "png");
        File target = new File(dir, "cache/sub/a.png");

        assertTrue(GameUtil.moveTo(new File(dir, "update/a.png").getPath(), target.getPath()));
        assertEquals("png", TestHost.read(target));
        assertFalse(new File(dir, "update/a.png").exists());
        // The source is gone, so a second move returns false.
        assertFalse(GameUtil.moveTo(new File(dir, "update/a.png").getPath(), target.getPath()));
    }

    /** A must jar staged with its flag set asks for a restart, as the main and vm jars do. */
    @Test
    public void stagedMustJarForcesRestart() throws Exception {
        PreferencesHelperBridge.putInt(app, "lebian_module_base", "mustflag", 1);
        // The flag alone does not force a restart; the staged jar must exist too.
        assertFalse(GameUtil.getIntance().checkForceSdk(app));

        String sdkDir = ReflectionHelpers.getField(GameUtil.getIntance(), "sdkDir");
        // The staged jar is MUST_JAR under sdkDir + "new/must".
        TestHost.write(new File(sdkDir + "new/must"), GameUtil.MUST_JAR, "jar");
        assertTrue(GameUtil.getIntance().checkForceSdk(app));
    }

    /** The main obb's md5 covers its content before the signing block. */
    @Test
    public void obbMd5CoversTheContentBeforeTheSigningBlock() throws Exception {
        byte[] content = "obb content".getBytes(StandardCharsets.US_ASCII);
        // The file is 11 content bytes, 24 bytes ending the signing block and a 22-byte end
        // record, 57 in all.
        ByteBuffer obb = ByteBuffer.allocate(content.length + 24 + 22).order(ByteOrder.LITTLE_ENDIAN);
        // The block ends with its 8-byte size, 16, and the 16-byte magic, so by the signing-block
        // layout it starts at 35 - 16 - 8 = 11, where the content ends.
        obb.put(content).putLong(16).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // End of central directory: no entries, the directory starting right after the block.
        obb.putInt(0x06054b50).putLong(0).putInt(0).putInt(content.length + 24).putShort((short) 0);
        // The name uses this package's version code, so the file reads as the main obb of this
        // install.
        String vc = String.valueOf(GameUtil.getIntance().getVerCodeFromApk(app.getPackageCodePath(), false, true));
        File f = new File(Files.createTempDirectory("t4-obb").toFile(), "main." + vc + "." + app.getPackageName() + ".obb");
        Files.write(f.toPath(), obb.array());

        // Only the 11 content bytes are hashed.
        assertEquals(TestHost.md5(content), GameUtil.getIntance().computeFileMd5(f.getPath(), false));
    }
}
