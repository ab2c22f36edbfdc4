/*
 * Extracts a shared list of zip entry names into one directory across several threads, with each
 * Runnable handling one contiguous slice. Two static counters are shared by every instance:
 * finishedThreads lets each task wait until all threadCount tasks have ended their slice, and
 * extractedCount reports progress.
 */
package com.galtenor.lebian.main;

import android.os.SystemClock;
import android.util.Log;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipFile;

class ZipExtractTask implements Runnable{
    private int threadIndex;
    private ZipFile zipFile = null;
    private String destDir;
    /**
     * Must be reset with setFinishedThreads(0) before a new batch, because a leftover count breaks
     * the wait in run so that it ends early or never ends.
     */
    private static AtomicInteger finishedThreads = new AtomicInteger(0);
    /**
     * Counts attempted entries across every task, and nothing here resets it.
     */
    private static AtomicInteger extractedCount = new AtomicInteger(0);
    private final List<String> entries;
    private final int entryCount;
    private final int threadCount;

    public ZipExtractTask(int index,int threadCount,ZipFile zipFile,String destDir){
        threadIndex = index;
        this.zipFile = zipFile;
        this.destDir = destDir;
        entries = ZipUtils.getEntryNames();
        entryCount = ZipUtils.getEntryNames().size();
        this.threadCount = threadCount;
    }

    public static int getFinishedThreads(){
        return finishedThreads.get();
    }

    public static void setFinishedThreads(int num){
        finishedThreads.set(num);
    }

    // Each thread (1-based index) extracts its own slice of the entry list
    private void extractRange(int threadIndex,int num){
        // Integer division happens before floor, so floor changes nothing; for example, 10 entries
        // over 3 threads gives the slices [0,3), [3,6) and [6,10), which cover every entry once.
        int start = (int) Math.floor((threadIndex - 1)*entryCount/num);
        int end = (int) Math.floor(threadIndex*entryCount/num);
        for(int i = start;i < end;i ++){
           try{
               // The count is taken before extraction, so entries that fail still count.
               extractedCount.getAndIncrement();
               ZipUtils.extractEntry(zipFile,entries.get(i),destDir);
           }catch (Exception e){
               // A failing entry is printed and skipped so the rest of the slice still runs.
               e.printStackTrace();
           }
        }
        finishedThreads.getAndIncrement();
    }

    public static int getExtractedCount(){
        return extractedCount.get();
    }

    @Override
    public void run() {
        try{
           extractRange(threadIndex,threadCount);
           // Polls every 200 ms until threadCount tasks have finished, so every task must be
           // started or this never returns.
           while (getFinishedThreads() != threadCount){
               android.os.SystemClock.sleep(200);
           }
           Log.e("MultiThreadEntry","extracting.....");
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
