package com.galtenor.lebian.main;

import android.app.Application;
import android.content.pm.ApplicationInfo;

import com.galtenor.lebian.LBCallImpl;
import com.galtenor.lebian.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** J15: the server's overlay applied to the running package and to a downloaded one. */
@RunWith(RobolectricTestRunner.class)
public class OverlayManagerTest {
    /**
     * 0x7109871a is the APK Signature Scheme v2 block ID. The second pair's value is replaced, so
     * the signature the package already carries has to survive.
     */
    private static final int V2_ID = 0x7109871a;
    /**
     * This is the ID of the extra pair that must carry over from the installed package into the
     * download, replacing the pair with the same ID.
     */
    private static final int CHANNEL_ID = 0x71777777;

    private Application app;
    private File dir;
    private String sourceDir;

    @Before
    public void setUp() throws Exception {
        app = TestHost.app();
        sourceDir = app.getApplicationInfo().sourceDir;
        // Static singletons outlive a test, so a stale OverlayManager or PluginManagerClient would
        // bring the previous test's state into this one.
        resetSingletons();
        TestHost.resetPluginManager();
        dir = Files.createTempDirectory("t4-overlay").toFile();
        TestHost.serve(dir);
        // The shell records an installed game; enableOverlay needs it.
        PreferencesHelperBridge.putString(app, "lebian_module_extractinfo", "installed", "1");
    }

    @After
    public void tearDown() {
        LocalServer.stop();
        // The V2 test points sourceDir at its own fake package, and later tests expect the real
        // value back.
        app.getApplicationInfo().sourceDir = sourceDir;
        resetSingletons();
        TestHost.resetPluginManager();
    }

    private static void resetSingletons() {
        // getInstance builds a fresh object only while this field is null.
        ReflectionHelpers.setStaticField(OverlayManager.class, "instance", null);
        ReflectionHelpers.setStaticField(PluginManagerClient.class, "instance", null);
    }

    /** J15: the queried overlay is built from the installed package and handed to the plug-in manager. */
    @Test
    public void appliesServerOverlay() throws Exception {
        TestHost.write(dir, "pickoverlay.php", "<ovl oid=\"5\" of=\"assets/tryflag;res/\" om=\"1\" os=\"0\"/>");

        OverlayManager manager = OverlayManager.getInstance(app);
        manager.updateOverlay(manager.queryOverlayInfo());

        String zip = PreferencesHelperBridge.getString(app, "lebian_module_overlayinfo", "overlay_res", null);
        assertNotNull(zip);
        assertEquals(Arrays.asList("AndroidManifest.xml", "assets/tryflag", "res/drawable/lebian_default_icon.png",
                "resources.arsc"), names(new File(zip)));
        try (ZipFile overlay = new ZipFile(zip); ZipFile apk = new ZipFile(sourceDir)) {
            assertArrayEquals(read(apk, "assets/tryflag"), read(overlay, "assets/tryflag"));
        }
        String pkg = app.getPackageName();
        assertEquals(zip, LBCallImpl.overlays.get(pkg));
        // om="1": the meta-data flag is cleared; os absent from "1": the signature flag is set.
        assertEquals(Long.valueOf(16777216L), LBCallImpl.flags.get(pkg));
        assertEquals("5", manager.getOverlayId());
    }

    /**
     * A pending, not yet installed V2-signed download gets the channel pairs of the running
     * package's signing block (same ID replaced, signature kept) and its md5 mapping; the native
     * overwrite of the overlay's other entries answers false and leaves the package as it was.
     */
    @Test
    public void pendingV2DownloadGetsChannelAndStaysIntact() throws Exception {
        // The overwrite of the download's entries goes through native code, which is not reachable
        // until this library is loaded.
        System.loadLibrary("lbfb"); // the shell loads the native library before the plug-in runs
        File src = new File(dir, "installed.apk");
        apk(src, entries("assets/a.txt", "old", "lib/x.so", "lib"), pairs(V2_ID, "sig-src", CHANNEL_ID, "channel-A"));
        File dest = new File(dir, "dl/base.odex.apk");
        apk(dest, entries("assets/a.txt", "new", "classes.dex", "dex"), pairs(V2_ID, "sig-dest", CHANNEL_ID, "old"));
        // These bytes are kept for the md5 mapping asserted at the end, which pairs the hash
        // before the change with the hash after it.
        byte[] before = Files.readAllBytes(dest.toPath());
        // install="0" marks this version as downloaded but not installed, which is what makes it a
        // pending download.
        TestHost.write(dir, "next.cfg", "<game><ginfo id=\"20001\" version=\"2\" savepath=\"" + dest + "\" install=\"0\"/></game>");
        PreferencesHelperBridge.putString(app, "lebian_module_extractinfo", "next", new File(dir, "next.cfg").getPath());
        TestHost.write(dir, "pickoverlay.php", "<ovl oid=\"6\" of=\"lib/\"/>");
        ApplicationInfo info = app.getApplicationInfo();
        // The channel pair is read from the package at sourceDir, so it has to point at the
        // V2-signed fake.
        info.sourceDir = src.getPath(); // the installed game package is V2-signed with a channel

        OverlayManager manager = OverlayManager.getInstance(app);
        manager.updateOverlay(manager.queryOverlayInfo());

        Map<Integer, String> block = readPairs(dest);
        assertEquals("sig-dest", block.get(V2_ID));
        assertEquals("channel-A", block.get(CHANNEL_ID));
        assertTrue(GameUtil.getIntance().apkSigV2(dest.getPath()));
        try (ZipFile z = new ZipFile(dest)) {
            assertEquals("new", new String(read(z, "assets/a.txt"), StandardCharsets.UTF_8));
            assertEquals("dex", new String(read(z, "classes.dex"), StandardCharsets.UTF_8));
        }
        byte[] after = Files.readAllBytes(dest.toPath());
        // md5Info.cfg is written next to the download and holds one "before:after" line.
        assertEquals(TestHost.md5(before) + ":" + TestHost.md5(after), TestHost.read(new File(dest.getParentFile(), "md5Info.cfg")));
        // The new hash must map back to the hash the download had before its signing block
        // changed.
        assertEquals(TestHost.md5(before), GameUtil.getIntance().getRealMd5(TestHost.md5(after), dest.getPath()));
    }

    private static List<String> names(File zip) throws IOException {
        List<String> names = new ArrayList<>();
        try (ZipFile z = new ZipFile(zip)) {
            // Entry order in the zip is not fixed, so the names are sorted before being compared
            // with a list.
            z.stream().forEach(e -> names.add(e.getName()));
        }
        Collections.sort(names);
        return names;
    }

    private static byte[] read(ZipFile z, String name) throws IOException {
        // A missing entry makes getEntry return null, and the test then fails with an exception
        // instead of an assertion.
        return z.getInputStream(z.getEntry(name)).readAllBytes();
    }

    private static Map<String, String> entries(String... nameValue) {
        Map<String, String> m = new LinkedHashMap<>();
        // Arguments come in name/value order. An odd count throws ArrayIndexOutOfBoundsException
        // on the last name.
        for (int i = 0; i < nameValue.length; i += 2) {
            m.put(nameValue[i], nameValue[i + 1]);
        }
        return m;
    }

    private static Map<Integer, String> pairs(Object... idValue) {
        Map<Integer, String> m = new LinkedHashMap<>();
        for (int i = 0; i < idValue.length; i += 2) {
            // IDs must be boxed Integers and values Strings; anything else fails the cast.
            m.put((Integer) idValue[i], (String) idValue[i + 1]);
        }
        return m;
    }

    /** A zip with an APK Signing Block of the given ID-value pairs before its central directory. */
    private static void apk(File f, Map<String, String> entries, Map<Integer, String> pairs) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bytes)) {
            for (Map.Entry<String, String> e : entries.entrySet()) {
                zos.putNextEntry(new ZipEntry(e.getKey()));
                zos.write(e.getValue().getBytes(StandardCharsets.UTF_8));
                zos.closeEntry();
            }
        }
        byte[] zip = bytes.toByteArray();
        // The EOCD record is 22 bytes when the zip has no comment, and ZipOutputStream writes none
        // unless one is set. At offset 16 it holds the central directory offset.
        int eocd = zip.length - 22;
        int cd = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).getInt(eocd + 16);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (Map.Entry<Integer, String> p : pairs.entrySet()) {
            byte[] v = p.getValue().getBytes(StandardCharsets.UTF_8);
            // Each pair is a uint64 length covering the ID and the value, then a uint32 ID, then
            // the value. For example, "sig-src" is 7 bytes, giving length 11 and 19 bytes in all.
            body.write(ByteBuffer.allocate(12 + v.length).order(ByteOrder.LITTLE_ENDIAN)
                    .putLong(4 + v.length).putInt(p.getKey()).put(v).array());
        }
        // The block is a size, the pairs, the size again, and the 16-byte magic. The size leaves
        // out the first 8 bytes, so it is the body plus 24. A 40-byte body gives size 64 and a
        // block of 72 bytes.
        ByteBuffer block = ByteBuffer.allocate(body.size() + 32).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(body.size() + 24).put(body.toByteArray()).putLong(body.size() + 24)
                .put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        // The block goes in right before the central directory, so the directory's offset moves
        // forward by the block's length.
        ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN).putInt(eocd + 16, cd + block.capacity());
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            // The order is entries, then block, then central directory and EOCD. A reader finds
            // the block by stepping back from the central directory offset.
            out.write(zip, 0, cd);
            out.write(block.array());
            out.write(zip, cd, zip.length - cd);
        }
    }

    private static Map<Integer, String> readPairs(File f) throws IOException {
        ByteBuffer all = ByteBuffer.wrap(Files.readAllBytes(f.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // This assumes, like apk(), that the zip has no comment.
        int cd = all.getInt(all.capacity() - 22 + 16);
        // The trailing size field sits 24 bytes before the central directory, ahead of the 16-byte
        // magic.
        long size = all.getLong(cd - 24);
        // The block starts at cd - size - 8, and the pairs begin 8 bytes later, at cd - size.
        all.position((int) (cd - size));
        Map<Integer, String> m = new LinkedHashMap<>();
        // The pairs end where the trailing size field begins.
        while (all.position() < cd - 24) {
            // The uint64 length is narrowed to int, which is enough for the short test values.
            int len = (int) all.getLong();
            int id = all.getInt();
            byte[] v = new byte[len - 4];
            all.get(v);
            m.put(id, new String(v, StandardCharsets.UTF_8));
        }
        return m;
    }
}
