/*
 * Unpacks a zip archive into a directory with several worker threads while the calling thread
 * waits and broadcasts a percentage. extract checks and records every entry name, starts the
 * ApacheExtractWorker threads on one shared ZipFile, then polls their static counters once a
 * second until all report finished. extractEntry writes a single named entry to disk through a
 * temporary file. The name list, context and last-sent percentage are static and shared by every
 * call.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.util.Log;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Same flow as ZipUtils but reads archives with the Commons Compress ZipFile and counts progress through
 * ApacheExtractWorker.
 */
public class ApacheZipUtils {
    private static final String TAG = "ZipUtilsApache";
    private static Context context = null;
    public static List<String> entryNames = new ArrayList<>();
    private static int lastProgress = 0;

    public static List<String> getEntryNames() {
        return entryNames;
    }

    public static void extract(Context ctx, File sourceFile, String targetDir, int numberOfThreads) throws IOException {
        Log.e(TAG, "apache extract start,target:" + targetDir);
        context = ctx;
        entryNames.clear();
        ApacheExtractWorker.setExtractedCount(0);
        if (!targetDir.endsWith(File.separator)) {
            targetDir = targetDir + File.separator;
        }
        // Every name is checked before any worker starts, so an archive holding a name with "../"
        // is rejected before anything is written.
        ZipFile zi = new ZipFile(sourceFile);
        Enumeration<ZipArchiveEntry> en = zi.getEntries();
        ZipArchiveEntry ze = null;
        while (en.hasMoreElements()) {
            ze = en.nextElement();
            String name = ze.getName();
            if (name.contains("../")) {
                throw new IOException("entry name contains illegal characters ../");
            }
            entryNames.add(name);
        }
        // Workers are numbered from 1 to numberOfThreads, and each receives the total plus the
        // shared ZipFile and target directory.
        for (int i = 1; i <= numberOfThreads; i++) {
            new Thread(new ApacheExtractWorker(i, numberOfThreads, zi, targetDir), "ZipUtilsApache:unzip").start();
        }
        while (ApacheExtractWorker.getFinishedCount() != numberOfThreads) {
            SystemClock.sleep(1000L);
            broadcastProgress();
        }
        // The static finished count is reset for the next call. The archive is closed only after
        // this point because every worker reads from it.
        ApacheExtractWorker.setFinishedCount(0);
        zi.close();
        // A failure recorded by a worker is rethrown only after all threads have stopped.
        Exception failure = ApacheExtractWorker.takeFailure();
        if (failure != null) {
            throw new IOException("extract failed", failure);
        }
        Log.e(TAG, "extract finish");
    }

    public static void extractEntry(ZipFile zi, String entry, String targetDir) throws IOException {
        ZipArchiveEntry ze = zi.getEntry(entry);
        String name = ze.getName();
        if (name.contains("../")) {
            throw new IOException("entry name contains illegal characters ../");
        }
        String decompressPath = targetDir + name;
        File decompressFile = new File(decompressPath);
        if (ze.isDirectory()) {
            decompressFile.mkdir();
            return;
        }
        // An existing file is removed, then the entry is copied into a ".tmp" sibling and renamed
        // over the target. The final name therefore appears only once the whole entry has been
        // written.
        if (decompressFile.exists()) {
            decompressFile.delete();
        }
        decompressFile.getParentFile().mkdirs();
        byte[] buffer = new byte[4096];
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
        int extracted = ApacheExtractWorker.getExtractedCount();
        // Divides by the static name list, which extract clears at the start of each call.
        int cur = (int) ((float) extracted / entryNames.size() * 100.0f);
        // Only a change in the truncated percentage is broadcast; e.g. 37 of 120 entries gives
        // 30.8, sent as 30. An empty list gives NaN (cast to 0) or Infinity (cast to
        // Integer.MAX_VALUE). lastProgress is not reset by extract, so it carries over between
        // calls.
        if (cur != lastProgress) {
            Log.d(TAG, "extract progress:" + cur);
            lastProgress = cur;
            // The package-prefixed action and the setPackage call keep the broadcast inside this
            // app.
            Intent intent = new Intent(context.getPackageName() + ".action.downloadcomponent.extracted");
            intent.setPackage(context.getPackageName());
            intent.putExtra("progress", cur);
            context.sendBroadcast(intent);
        }
    }
}
