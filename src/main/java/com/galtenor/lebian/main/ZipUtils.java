/*
 * Unpacks a java.util.zip archive into a directory using several ExtractWorker threads, while the
 * caller waits and broadcasts progress as a percentage. extract and extractBigRes follow the same
 * sequence: reset the static name list and counters, check and record every entry name, start the
 * workers on one shared ZipFile, poll until all finish, close the archive and rethrow any worker
 * failure. extractBigRes also stores the size of one particular entry in preferences. extractEntry
 * writes a single named entry to disk.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
    private static final String TAG = "ZipUtils";
    /**
     * Static; each extract call clears it, and the workers' extracted count, before listing its
     * archive's names.
     */
    public static List<String> entryNames = new ArrayList<>();
    private static int lastProgress = 0;
    private static Context context = null;

    public static List<String> getEntryNames() {
        return entryNames;
    }

    /**
     * Blocks the caller, polling once a second and broadcasting progress until all worker threads
     * report finished, then resets the shared counter for the next run. Throws when any entry
     * failed to extract.
     */
    public static void extract(Context ctx, File sourceFile, String targetDir, int numberOfThreads) throws IOException {
        Log.e(TAG, "extract start,target:" + targetDir);
        context = ctx;
        entryNames.clear();
        ExtractWorker.setExtractedCount(0);
        // The trailing separator lets entry names be concatenated straight onto the path.
        if (!targetDir.endsWith(File.separator)) {
            targetDir = targetDir + File.separator;
        }
        ZipFile zi = new ZipFile(sourceFile);
        Enumeration en = zi.entries();
        ZipEntry ze = null;
        while (en.hasMoreElements()) {
            ze = (ZipEntry) en.nextElement();
            String name = ze.getName();
            // All names are checked before any thread starts, so a name with "../" rejects the
            // archive before anything is written.
            if (name.contains("../")) {
                throw new IOException("entry name contains illegal characters ../");
            }
            entryNames.add(name);
        }
        for (int i = 1; i <= numberOfThreads; i++) {
            new Thread(new ExtractWorker(i, numberOfThreads, zi, targetDir), "ZipUtils:unzip").start();
        }
        while (ExtractWorker.getFinishedThreads() != numberOfThreads) {
            SystemClock.sleep(1000);
            broadcastProgress();
        }
        ExtractWorker.setFinishedThreads(0);
        // Closed only after every worker has finished, since they all read from this ZipFile.
        zi.close();
        Exception failure = ExtractWorker.takeFailure();
        if (failure != null) {
            throw new IOException("extract failed", failure);
        }
        Log.e(TAG, "extract finish");
    }

    public static void extractEntry(ZipFile zi, String entry, String targetDir) throws IOException {
        // getEntry returns null for an unknown name, and getName then throws NullPointerException.
        ZipEntry ze = zi.getEntry(entry);
        String name = ze.getName();
        if (name.contains("../")) {
            throw new IOException("entry name contains illegal characters ../");
        }
        String decompressPath = targetDir + name;
        File decompressFile = new File(decompressPath);
        // Directory entries create only the last path level; file entries below create their own
        // parents with mkdirs.
        if (ze.isDirectory()) {
            decompressFile.mkdir();
            return;
        }
        if (decompressFile.exists()) {
            decompressFile.delete();
        }
        decompressFile.getParentFile().mkdirs();
        byte[] buffer = new byte[4096];
        // Data goes to a ".tmp" file first and is renamed over the target only after a complete
        // copy, so a partly written entry never carries the final name.
        BufferedOutputStream baos = new BufferedOutputStream(new FileOutputStream(decompressPath + ".tmp"));
        BufferedInputStream bais = new BufferedInputStream(zi.getInputStream(ze));
        while (true) {
            int count = bais.read(buffer, 0, 4096);
            if (count == -1) {
                break;
            }
            baos.write(buffer, 0, count);
        }
        baos.flush();
        baos.close();
        bais.close();
        decompressFile.delete();
        new File(decompressPath + ".tmp").renameTo(decompressFile);
    }

    private static void broadcastProgress() {
        int extracted = ExtractWorker.getExtractedCount();
        // Truncates the result: e.g. 37 of 120 entries is 30.8% and is sent as 30. An empty list
        // gives NaN (cast to 0) or Infinity (cast to Integer.MAX_VALUE).
        int cur = (int) ((float) extracted / entryNames.size() * 100.0f);
        // Broadcasts only when the percentage changes. lastProgress is never reset, so it carries
        // over between calls.
        if (cur != lastProgress) {
            Log.d(TAG, "extract progress:" + cur);
            lastProgress = cur;
            Intent intent = new Intent(context.getPackageName() + ".action.downloadcomponent.extracted");
            // setPackage limits delivery to receivers in this app.
            intent.setPackage(context.getPackageName());
            intent.putExtra("progress", cur);
            context.sendBroadcast(intent);
        }
    }

    public static void extractBigRes(Context ctx, File sourceFile, String targetDir, int numberOfThreads) throws IOException {
        Log.e(TAG, "extract for big res start,target:" + targetDir);
        context = ctx;
        entryNames.clear();
        ExtractWorker.setExtractedCount(0);
        if (!targetDir.endsWith(File.separator)) {
            targetDir = targetDir + File.separator;
        }
        ZipFile zi = new ZipFile(sourceFile);
        Enumeration en = zi.entries();
        while (en.hasMoreElements()) {
            ZipEntry ze = (ZipEntry) en.nextElement();
            if (ze.getName().contains("../")) {
                throw new IOException("entry name contains illegal characters ../");
            }
            // getSize is -1 when the size is unknown. With several matching entries, the last
            // one's size is kept.
            if (ze.getName().endsWith("lbres.rdata.mp4")) {
                Log.e(TAG, "extract for big res,size:" + ze.getSize());
                PreferencesHelperBridge.putLong(context, "lebian_module_dloadinfo", "bigAssetTwiceMp4Size", ze.getSize());
            }
            entryNames.add(ze.getName());
        }
        for (int i = 1; i <= numberOfThreads; i++) {
            new Thread(new ExtractWorker(i, numberOfThreads, zi, targetDir), "ZipUtils:unzip").start();
        }
        while (ExtractWorker.getFinishedThreads() != numberOfThreads) {
            SystemClock.sleep(1000);
            broadcastProgress();
        }
        ExtractWorker.setFinishedThreads(0);
        zi.close();
        Exception failure = ExtractWorker.takeFailure();
        if (failure != null) {
            throw new IOException("extract failed", failure);
        }
        Log.e(TAG, "extract finish");
    }
}
