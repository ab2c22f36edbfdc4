/*
 * Extracts one slice of a zip's entry list per worker. The list comes from ZipUtils, and each
 * worker with index 1 to threadCount takes its own contiguous range. Static atomic counters are
 * shared by all workers: entries attempted, workers finished, and the first failure. These
 * counters are never reset here, so the setters and takeFailure must clear them before a new
 * extraction. Each worker waits after its slice until every worker has finished.
 */
package com.galtenor.lebian.main;

import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

class ExtractWorker implements Runnable {
    private int index;
    private final List<String> entries;
    private final int entryCount;
    private final int threadCount;
    private ZipFile zipFile;
    private String destDir;
    private static AtomicInteger finishedThreads = new AtomicInteger(0);
    private static AtomicInteger extractedCount = new AtomicInteger(0);
    /** The first entry failure of the current extraction, taken by ZipUtils once all workers finished. */
    private static final AtomicReference<Exception> failure = new AtomicReference<>();

    public ExtractWorker(int index, int threadCount, ZipFile zipFile,String destDir) {
        this.index = index;
        this.zipFile = zipFile;
        this.destDir = destDir;
        entries = ZipUtils.getEntryNames();
        entryCount = ZipUtils.getEntryNames().size();
        this.threadCount = threadCount;
    }

    public static int getFinishedThreads() {
        return finishedThreads.get();
    }

    public static void setFinishedThreads(int count) {
        finishedThreads.set(count);
    }

    private void extractRange(int index, int threadCount) {
        // Integer division runs before floor, so floor changes nothing. With 10 entries and 3
        // threads the ranges are 0–3, 3–6 and 6–10, which together cover each entry exactly once.
        int position = (int) Math.floor((index - 1) * entryCount / threadCount);
        int end = (int) Math.floor(index * entryCount / threadCount);
        while (position < end) {
            try {
                // Counts the attempt before extracting, so failed entries are counted too.
                extractedCount.getAndIncrement();
                ZipUtils.extractEntry(zipFile, entries.get(position), destDir);
            } catch (Exception e) {
                e.printStackTrace();
                // Only the first failure is kept; later ones are printed and dropped.
                failure.compareAndSet(null, e);
            }
            position++;
        }
        finishedThreads.getAndIncrement();
    }

    public static int getExtractedCount() {
        return extractedCount.get();
    }

    public static void setExtractedCount(int count) {
        extractedCount.set(count);
    }

    /** Returns the first entry failure since the last call, or null, and clears it. */
    public static Exception takeFailure() {
        return failure.getAndSet(null);
    }

    @Override
    public void run() {
        try {
            extractRange(index, threadCount);
            // Polls every 200 ms until all threadCount workers have incremented finishedThreads. A
            // leftover count from an earlier extraction would break this wait.
            while (getFinishedThreads() != threadCount) {
                SystemClock.sleep(200);
            }
            Log.e("MultiThreadEntry", "extracting.....");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
