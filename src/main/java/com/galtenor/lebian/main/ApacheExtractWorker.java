/*
 * Extracts one slice of a shared list of zip entry names on each worker thread, with counters and
 * a failure slot that all workers share statically. Each worker takes a 1-based index and the
 * thread count, extracts its contiguous range, keeps the first failure, and then counts itself
 * finished; run then polls until every worker has finished. The static values are only incremented
 * or set, so the setters and takeFailure must reset them before a new set of workers starts.
 */
package com.galtenor.lebian.main;

import android.os.SystemClock;
import android.util.Log;

import org.apache.commons.compress.archivers.zip.ZipFile;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/**
 * 多线程提取
 */
class ApacheExtractWorker implements Runnable {
    /**
     * Number of workers that have finished their range; run compares it with threadCount.
     */
    private static AtomicInteger finishedCount = new AtomicInteger(0);
    /**
     * Counts entries attempted, incremented before each extraction so failed entries are included
     * too.
     */
    private static AtomicInteger extractedCount = new AtomicInteger(0);
    /** The first entry failure of the current extraction, taken by ApacheZipUtils once all workers finished. */
    private static final AtomicReference<Exception> failure = new AtomicReference<>();

    private int index;
    private ZipFile source;
    private String targetPath;
    private final List<String> entries;
    private final int entryCount;
    private final int threadCount;

    public ApacheExtractWorker(int index, int threadCount, ZipFile source, String targetPath) {
        this.index = index;
        this.source = source;
        this.targetPath = targetPath;
        this.entries = ApacheZipUtils.getEntryNames();
        this.entryCount = ApacheZipUtils.getEntryNames().size();
        this.threadCount = threadCount;
    }

    public static int getFinishedCount() {
        return finishedCount.get();
    }

    public static void setFinishedCount(int count) {
        finishedCount.set(count);
    }

    /**
     * 提取指定范围的文件
     */
    private void extractRange(int index, int threadCount) {
        // entryCount为61，当threadCount为5，那么提取范围：
        // index=1， 0<=x<floor(12.2)          0 1 2 3 4 5 6 7 8 9 10 11
        // index=2， floor(12.2)<=x<floor(24.4)  12 13 14 15 16 17 18 19 20 21 22 23
        // index=3， floor(24.4)<=x<floor(36.6)  24 25 26 27 28 29 30 31 32 33 34 35
        // index=4， floor(36.6)<=x<floor(48.8)  36 37 38 39 40 41 42 43 44 45 46 47
        // index=5， floor(48.8)<=x<61           48 49 50 51 52 53 54 55 56 57 58 59 60

        // 当threadCount为3，那么提取范围：
        // index=1， 0<=x<floor(20.33)          0 1 2 3 4 5 6 7 8 9 10 11 12 13 14 15 16 17 18 19
        // index=2， floor(20.33)<=x<floor(40.66)  20 21 22 23 24 25 26 27 28 29 30 31 32 33 34 35 36 37 38 39
        // index=3， floor(40.66)<=x<61           40 41 42 43 44 45 46 47 48 49 50 51 52 53 54 55 56 57 58 59 60
        int startIndex = (int) Math.floor(entryCount * (index - 1) / threadCount);
        // Integer division truncates, so the ranges tile 0..entryCount with no gaps or overlap and
        // the last one ends exactly at entryCount; for 61 entries, 5 threads and index 2:
        // 61*1/5=12 up to 61*2/5=24.
        int endIndex = (int) Math.floor(entryCount * index / threadCount);
        for (int i = startIndex; i < endIndex; i++) {
            try {
                extractedCount.getAndIncrement();
                ApacheZipUtils.extractEntry(source, entries.get(i), targetPath);
            } catch (Exception e) {
                e.printStackTrace();
                // Only the first exception is kept; later ones are printed but dropped, and the
                // loop goes on with the next entry.
                failure.compareAndSet(null, e);
            }
        }
        finishedCount.getAndIncrement();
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
            // Holds this thread until all threadCount workers have counted themselves finished,
            // checking every 200 ms.
            while (getFinishedCount() != threadCount) {
                SystemClock.sleep(200);
            }
            Log.e("MultiThreadEntryApache", "extracting.....");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
