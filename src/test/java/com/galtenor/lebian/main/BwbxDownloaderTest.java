package com.galtenor.lebian.main;

import android.app.Application;
import android.content.Intent;

import com.galtenor.lebian.server.LocalServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The full resource zip (J13) and the resource diff patch (J14) of BGService's bwbxdla. */
@RunWith(RobolectricTestRunner.class)
public class BwbxDownloaderTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private File data;
    private int port;

    @Before
    public void setUp() throws Exception {
        // Tests share the downloader's statics, so values left by an earlier test are cleared
        // before this one starts.
        resetStatics();
        app = TestHost.app();
        data = tmp.newFolder("server");
        port = TestHost.serveCdn(data);
    }

    @After
    public void tearDown() throws Exception {
        // Workers end before the server stops, so none of them runs against a closed port or into
        // the next test.
        TestHost.awaitWorkers();
        LocalServer.stop();
        resetStatics();
    }

    /** The downloader keeps the domains of a test's server and its retry state in statics. */
    private static void resetStatics() {
        TestHost.resetStatics();
        // Each test serves on its own port, so base URLs cached by an earlier test would point at
        // a server that is gone.
        for (String name : new String[] {"baseUrl", "baseUrlBk", "baseUrlBkSec", "baseUrlZip", "baseUrlBkZip", "baseUrlBkSecZip",
                "resPatchDmd5", "resPatchUrl"}) {
            ReflectionHelpers.setStaticField(BwbxDownloader.class, name, null);
        }
        // Domains marked bad and the retry index would otherwise make the next test start on a
        // later domain.
        BwbxDownloader.badUrlIndexes.clear();
        BwbxDownloader.urlIndex = 0;
        BwbxDownloader.lastNotifyState = 0;
    }

    @Test
    public void fullResourceZipIsDownloadedAndUnpacked() throws Exception {
        TestHost.put(new File(data, "cdn/zip/host/1/lbres.zip"), Files.readAllBytes(TestHost.STUB_ZIP.toPath()));
        File level = new File(GameUtil.getCachePath(app, "1") + "assets/lbres/levels/level1.txt");

        Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.putExtra("dlsType", 2);
        intent.putExtra("dlsZipType", 1);
        TestHost.send(null, intent);

        // Waits for the download flag to clear as well as for the file, so the success flag is
        // read only after the downloader has finished.
        assertTrue(TestHost.await(() -> level.exists() && !BwbxDownloader.downloading, 20000));
        assertEquals("Level one resources of the example game.\n", TestHost.read(level));
        assertTrue(PreferencesHelperBridge.getBoolean(app, "lebian_module_dloadinfo", "success", false));
    }

    @Test
    public void zipWhoseEntryCannotBeWrittenIsNotReportedUnpacked() throws Exception {
        TestHost.put(new File(data, "cdn/zip/host/1/lbres.zip"), Files.readAllBytes(TestHost.STUB_ZIP.toPath()));
        // A file stands where the zip's folder goes, so its entries cannot be written.
        TestHost.put(new File(GameUtil.getCachePath(app, "1") + "assets/lbres"), new byte[0]);
        String pkg = app.getPackageName();
        String failed = app.getString(app.getResources().getIdentifier("lebian_err_loadres_extract_fail", "string", pkg));

        Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.putExtra("dlsType", 2);
        intent.putExtra("dlsZipType", 1);
        TestHost.send(null, intent);

        assertTrue(TestHost.await(() -> TestHost.broadcasts(app, pkg + "com.galtenor.open.downloadcomponent.error").stream()
                .anyMatch(i -> failed.equals(i.getStringExtra("error"))), 20000));
        // When extraction fails, only the error is broadcast and extraction is never reported
        // finished.
        assertTrue(TestHost.broadcasts(app, pkg + ".action.EXTRACT_FINISHED").isEmpty());
    }

    @Test
    public void resourcePatchIsQueriedDownloadedAndItsFailureFallsBackToTheFullZip() throws Exception {
        // The host shell loads the native library; the stand-in's patch answers false.
        System.loadLibrary("lbfb");
        byte[] diff = zipOf("assets/lbres/levels/level1.txt", "patched");
        TestHost.put(new File(data, "diff/lbdiff-1.zip"), diff);
        // The server's patch answer gives the diff's path, its md5 and its byte length.
        TestHost.write(data, "picklbres.php", "<resinfo rp=\"diff/lbdiff-1.zip\" rm=\"" + TestHost.md5(diff) + "\" rs=\"" + diff.length + "\"/>");
        // The resource record says the installed version is 0 and the current one is 1. Lines end
        // with CRLF.
        TestHost.write(new File(GameUtil.getResRoot(app)), "resourceInfo.cfg", "lastVer:0\r\nlastTryFlag:zip/host/0/\r\ncurrVer:1\r\n");
        PreferencesHelperBridge.putBoolean(app, "lebian_module_bwbxinfo", "dlresPatch", true);

        Intent check = new Intent("com.galtenor.open.action.bwbxdla");
        check.putExtra("netChange", true);
        check.putExtra("dlsZipType", 3);
        TestHost.send(null, check);
        // The check alone starts a patch download as a service with zip type 3. It does not fetch
        // the diff itself.
        Intent patch = awaitStartedService(3);
        assertEquals("diff/lbdiff-1.zip", patch.getStringExtra("rUrl"));

        // Sending the started intent back runs the patch step itself.
        TestHost.send(null, patch);
        // After the patch fails, the full zip is requested as zip type 1, with the same dlsType 2
        // as the full-zip test.
        Intent full = awaitStartedService(1);
        assertEquals(2, full.getIntExtra("dlsType", 0));
        assertFalse(new File(GameUtil.getResPatchPath(app, 1, true)).exists());
        assertFalse(PreferencesHelperBridge.getBoolean(app, "lebian_module_bwbxinfo", "dlresPatch", false));
    }

    @Test
    public void patchPartOfAnOlderDiffIsDroppedAndItsRunningDownloadCancelled() throws Exception {
        byte[] diff = zipOf("assets/lbres/levels/level1.txt", "patched");
        TestHost.put(new File(data, "diff/lbdiff-1.zip"), diff);
        TestHost.write(data, "picklbres.php", "<resinfo rp=\"diff/lbdiff-1.zip\" rm=\"" + TestHost.md5(diff) + "\" rs=\"" + diff.length + "\"/>");
        TestHost.write(new File(GameUtil.getResRoot(app)), "resourceInfo.cfg", "lastVer:0\r\nlastTryFlag:zip/host/0/\r\ncurrVer:1\r\n");
        File part = new File(GameUtil.getResPatchPath(app, 1, true));
        // A 10-byte part file stands for a diff that was only partly downloaded.
        TestHost.put(part, new byte[10]);
        // This stored md5 differs from the md5 the server now reports, which marks the part file
        // as belonging to an older diff.
        PreferencesHelperBridge.putString(app, "lebian_module_dloadinfo", "resPatchDmd5", "0123abcd");
        TestHost.top(app, "com.other/.Home");
        // Stands for a download that is still running and must be cancelled.
        BwbxDownloader.downloading = true;

        TestHost.send(null, new Intent("com.galtenor.open.action.bwbxdla").putExtra("resPatchCheck", true));
        TestHost.awaitWorkers();

        assertFalse(part.exists());
        assertFalse(BwbxDownloader.downloading);
        assertTrue(TestHost.startedServices(app, "com.galtenor.open.action.bwbxdla").stream()
                .anyMatch(i -> i.getBooleanExtra("zipCancel", false)));
    }

    @Test
    public void zipWhoseMd5DiffersFromTryflagIsDroppedAndFetchedAgainFromTheNextDomain() throws Exception {
        byte[] zip = Files.readAllBytes(TestHost.STUB_ZIP.toPath());
        // Flipping one bit keeps the length the same but changes the md5, so only the md5 check
        // can reject the file.
        zip[zip.length - 1] ^= 1;
        TestHost.put(new File(data, "cdn/zip/host/1/lbres.zip"), zip);

        Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.putExtra("dlsType", 2);
        intent.putExtra("dlsZipType", 1);
        TestHost.send(null, intent);
        Intent retry = awaitStartedService(1);

        assertEquals(2, retry.getIntExtra("dlsType", 0));
        // The failed check moves the next try on to the backup path.
        assertEquals(1, PreferencesHelperBridge.getInt(app, "lebian_module_domain", "usePathBk", 0));
        assertFalse(new File(GameUtil.getZipPath(app)).exists());
        assertFalse(new File(GameUtil.getCachePath(app, "1") + "assets/lbres/levels/level1.txt").exists());
    }

    @Test
    public void rangedThreadsResumeWhereTheirRecordsLeftOff() throws Exception {
        // Thread 1 finished its block (0..123) and thread 2 wrote 24 bytes of its block before the download stopped.
        byte[] zip = Files.readAllBytes(TestHost.STUB_ZIP.toPath());
        byte[] served = zip.clone();
        // The served file has its first 148 bytes zeroed, where 148 = 124 (thread 1's whole block)
        // + 24 (thread 2's part). A thread that fetched those bytes again would write zeros, and
        // the final compare would fail.
        Arrays.fill(served, 0, 148, (byte) 0);
        Files.write(new File(data, "lbres.zip").toPath(), served);
        File saved = new File(tmp.getRoot(), "lbres.zip.dload");
        // The saved file already holds the real first 148 bytes and is sized to the full length.
        byte[] partial = new byte[zip.length];
        System.arraycopy(zip, 0, partial, 0, 148);
        Files.write(saved.toPath(), partial);
        // Each record is the number of bytes its thread has already written: 124, 24 and 0.
        PreferencesHelperBridge.putLong(app, "lebian_module_bwbxdloader_multi_thread", "1", 124);
        PreferencesHelperBridge.putLong(app, "lebian_module_bwbxdloader_multi_thread", "2", 24);
        PreferencesHelperBridge.putLong(app, "lebian_module_bwbxdloader_multi_thread", "3", 0);
        // Set here because the download is called directly, not through the service.
        BwbxDownloader.context = app;

        // The total length given here is what splits the file into the threads' blocks.
        BwbxDownloader.multiThreadDownload("http://127.0.0.1:" + port + "/lbres.zip", saved.getPath(), app, zip.length);

        assertArrayEquals(zip, Files.readAllBytes(saved.toPath()));
    }

    private Intent awaitStartedService(int zipType) throws InterruptedException {
        // A one-slot array carries the match out of the lambda, whose captured locals must be
        // effectively final.
        Intent[] found = new Intent[1];
        assertTrue(TestHost.await(() -> {
            // The list holds every service started during the test, so the first one matching the
            // zip type is returned.
            for (Intent i : shadowOf(app).getAllStartedServices()) {
                if ("com.galtenor.open.action.bwbxdla".equals(i.getAction()) && i.getIntExtra("dlsZipType", 0) == zipType) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 20000));
        return found[0];
    }

    private static byte[] zipOf(String name, String text) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the zip stream writes its central directory, which has to happen before the
        // bytes are read.
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(name));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
        return bytes.toByteArray();
    }
}
