/*
 * Decides at runtime which of several numbered asset groups matches the files the app actually
 * uses, and switches BwbxUtil's download list to that group. init counts the "fileSet" entries in
 * the asset root and, if there are any, a background thread loads each fileSetN.png and
 * localDataN.png as lines into the static maps, starts AssetRedirector logging and schedules
 * BranchTask every minute. Each run gathers visited names from AssetRedirector and WWW, counts per
 * group how many of them the group lists, and selects the group with the highest count. After
 * enough names have been seen and at least one switch has happened, the timer and logging stop.
 */
package com.galtenor.lebian.main.bwbx;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.galtenor.lebian.main.LookupBytes;
import com.galtenor.lebian.main.download.AssetRedirector;
import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Timer;
import java.util.TimerTask;

public class MultiBranch {

    private static Context appContext;
    private static ArrayList<String> emptyNames = new ArrayList<String>();
    /**
     * Keyed by set number 1 to fileSetCount; holds the lines of fileSetN.png, which run compares
     * against the visited names.
     */
    private static HashMap<Integer, ArrayList<String>> fileSets = new HashMap<Integer, ArrayList<String>>();
    /**
     * Same keys as fileSets; holds the lines of localDataN.png, which become BwbxUtil.fileSetDl
     * when set N turns active.
     */
    private static HashMap<Integer, ArrayList<String>> localDataSets = new HashMap<Integer, ArrayList<String>>();
    private BranchTask branchTask;

    /**
     * startTasks reads fileSet1.png through fileSet<count>.png, so this count also serves as the
     * highest set index.
     */
    public static int fileSetCount = 0;

    public Timer timer;

    /**
     * Skips the first 261 bytes of the asset, XORs each later byte with the LookupBytes key
     * repeated by position, and splits the result into lines using the platform default charset.
     * Returns null when no context is set. If the asset cannot be opened or read, the error is
     * logged and an empty list is returned.
     */
    private static ArrayList<String> readAssetLines(String fileName) {
        ArrayList<String> lines = new ArrayList<String>();
        if (appContext == null) {
            return null;
        }
        String line = null;
        if (lines.isEmpty()) {
            BufferedReader br = null;

            try {
                InputStream in = appContext.getAssets().open(fileName);
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                byte keys[] = LookupBytes.getData();
                int keysSize = keys.length;
                byte[] buf = new byte[1024];
                in.skip(261);
                // index keeps counting across buffer refills, so the key position continues where
                // the previous chunk ended; with a 16-byte key, byte 1030 after the skip uses
                // key[6].
                int index = 0;
                int readLength;
                while ((readLength = in.read(buf)) != -1) {
                    for (int j = 0; j < readLength; j++, index++) {
                        buf[j] = (byte) (buf[j] ^ keys[index %
                                keysSize]);
                    }
                    bos.write(buf, 0, readLength);
                }
                in.close();
                bos.flush();
                InputStreamReader isr = new InputStreamReader(new ByteArrayInputStream(
                        bos.toByteArray()));
                br = new BufferedReader(isr);
                do {
                    line = br.readLine();
                    if (line != null) {
                        lines.add(line);
                    }
                } while (line != null);
                br.close();
                bos.close();
                if (BwbxUtil.DEBUG) {
                    Log.d("BwbxMultiBranch", "file size:" + lines.size());
                }
            } catch (Exception e) {
                Log.d("BwbxMultiBranch", "no localData");
                e.printStackTrace();
            }
        }
        return lines;
    }

    /**
     * Adds one to the static fileSetCount for each asset-root name starting with "fileSet" and
     * returns the total. Returns 0 when there is no context or no listing.
     */
    private int countFileSets() {
        if (appContext == null) {
            return 0;
        }
        AssetManager am = appContext.getAssets();
        try {
            String[] list = am.list("");
            if (list == null) {
                return 0;
            }
            for (int i = 0; i < list.length; ++i) {
                if (list[i].startsWith("fileSet")) {
                    fileSetCount++;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.e("BwbxMultiBranch", "fileSetCount" + fileSetCount);
        return fileSetCount;
    }

    /**
     * Expects init to have set the context and the count first. Loads both line lists for every
     * set, then starts AssetRedirector logging and schedules the branch task with a one-minute
     * delay and a one-minute period.
     */
    public void startTasks() {
        for (int i = 1; i <= fileSetCount; ++i) {

            String fileSetName = "fileSet" + i + ".png";
            ArrayList<String> lines = readAssetLines(fileSetName);
            fileSets.put(i, lines);
            String localDataPng = "localData" + i + ".png";
            ArrayList<String> localDataLines = readAssetLines(localDataPng);
            localDataSets.put(i, localDataLines);
        }

        if (timer == null) {
            timer = new Timer();
        }
        AssetRedirector.startLogging();
        if (branchTask == null) {
            branchTask = new BranchTask();
        }
        timer.schedule(branchTask, 60 * 1000, 60 * 1000);
    }

    /**
     * Counts the fileSet assets and, if there are any, loads them on a background thread.
     */
    public void init(Context context) {
        appContext = context;
        fileSetCount = countFileSets();
        if (fileSetCount == 0) {
            if (BwbxUtil.DEBUG) {
                Log.e("BwbxMultiBranch", "no fileSet.png and no multibranch!");
            }
            return;
        } else {
            if (BwbxUtil.DEBUG) {
                Log.e("BwbxMultiBranch", "start multibranch");
            }
        }

        // Assets are decoded off the caller's thread, and the timer is scheduled only after the
        // loop, so run finds an entry for every key from 1 to fileSetCount.
        new Thread("BwbxMultiBranch:initFileSet") {
            @Override
            public void run() {
                startTasks();
            }
        }.start();
    }


    /**
     * Holds the matching state between timer ticks. The visited list and the per-set counts are
     * rebuilt on each run, while matched and switchCount keep growing across runs and drive the
     * stop condition.
     */
    class BranchTask extends TimerTask {

        private String currentBranch = "";
        /**
         * Set 1 counts as active until another set scores strictly as the chosen maximum.
         */
        private int activeIndex = 1;
        private ArrayList<String> visitedFiles = new ArrayList<String>();
        private HashMap<String, Integer> matchCounts = new HashMap<String, Integer>();
        private int switchCount = 0;
        private int matched = 0;

        /**
         * Refills visitedFiles with the distinct last space-separated word of each AssetRedirector
         * line, then appends every WWW name. matched grows by one for each new distinct name and
         * for each WWW name, and it is never reset.
         */
        public void loadVisitedFiles() {
            if (visitedFiles != null) {
                if (BwbxUtil.DEBUG) {
                    Log.e("BwbxMultiBranch", "visitedFiles is not null" + visitedFiles.size());
                }
                visitedFiles.clear();
            } else {
                visitedFiles = new ArrayList<String>();
            }
            String files = AssetRedirector.getVisitedFiles();
            StringTokenizer st = new StringTokenizer(files, "\n\r");
            while (st.hasMoreElements()) {
                // The line is trimmed before lastIndexOf, so the cut is taken on the same text.
                String line = st.nextToken().trim(), file = line
                        .substring(line.lastIndexOf(" ") + 1);

                // A line without a space gives lastIndexOf -1, so the whole trimmed line is kept;
                // "r 3 data/a.bin" yields "data/a.bin".
                if (!visitedFiles.contains(file)) {
                    visitedFiles.add(file);
                    matched++;
                }
            }
            if (BwbxUtil.DEBUG) {
                Log.e("BwbxMultiBranch", "visitedFiles's length is " + visitedFiles.size());
            }

            ArrayList<String> wwwFileNames = WWW.getFileNames();
            // WWW names are added without checking for duplicates, so a name can appear in the
            // list twice.
            matched += wwwFileNames.size();
            visitedFiles.addAll(wwwFileNames);

            if (BwbxUtil.DEBUG) {
                Log.e("BwbxMultiBranch", "visitedFilesSum:" + visitedFiles.size()
                        + "；matchSum :" + matched);
            }

        }

        /**
         * Acts only once every set has a count. Because of the <= test, a tie goes to whichever
         * entry the HashMap iterates last. A best count of 0 leaves the active set unchanged.
         */
        public void selectActiveSet() {
            if (matchCounts != null && !matchCounts.isEmpty()) {
                if (matchCounts.size() == fileSetCount) {
                    String maxKey = null;
                    int maxValue = 0;
                    for (Map.Entry<String, Integer> entry : matchCounts.entrySet()) {

                        int value = entry.getValue();
                        if (maxKey == null || maxValue <= value) {
                            maxKey = entry.getKey();
                            maxValue = value;
                        }
                    }
                    if (maxValue == 0) {
                        return;
                    }
                    // Strips the 7-character "fileSet" prefix, so "fileSet3" gives 3.
                    int setIndex = Integer.valueOf(maxKey.substring(7));
                    // A change raises switchCount, which enables the stop check in run, and hands
                    // BwbxUtil the new set's localData lines with isSwitch set.
                    if (setIndex != activeIndex) {
                        Log.e("BwbxMultiBranch", "maxValue is " + setIndex);
                        activeIndex = setIndex;
                        switchCount++;
                        BwbxUtil.fileSetDl = localDataSets.get(activeIndex);
                        BwbxUtil.isSwitch = true;
                    }

                }


            }
        }

        @Override
        public void run() {
            loadVisitedFiles();
            ArrayList<String> set;
            //判断是否需要结束前台多分支检测
            if (matched > fileSets.get(1).size() && switchCount >= 1) {
                // Stopping requires matched to exceed the line count of set 1 and at least one
                // switch. Timer.cancel does not interrupt the running task, so counting and
                // selection still happen on this tick.
                if (timer != null) {
                    BwbxUtil.isMultiEnd = true;
                    AssetRedirector.stopLogging();
                    timer.cancel();
                }
            }
            for (int i = 1; i <= fileSets.size(); ++i) {
                set = fileSets.get(i);
                currentBranch = "fileSet" + i;

                if (matchCounts == null) {
                    matchCounts = new HashMap<String, Integer>();
                }

                // With nothing visited, the run returns before clearing or selecting, so the
                // counts from earlier runs stay as they were.
                if (visitedFiles == null || visitedFiles.isEmpty()) {
                    if (BwbxUtil.DEBUG) {
                        Log.e("BwbxMultiBranch", "visitedFiles is null or empty");
                    }
                    return;
                }
                int count = 0;
                // Only the first min(set size, visited size) visited names are checked; with a
                // 50-line set and 80 visited names, names 51 to 80 are not counted.
                for (int j = 0; j < set.size() && j < visitedFiles.size(); ++j) {
                    String visitedFile = visitedFiles.get(j);
                    if (set.contains(visitedFile)) {
                        count++;
                    }
                }
                matchCounts.put(currentBranch, count);
                if (BwbxUtil.DEBUG) {
                    Log.e("BwbxMultiBranch", "partial max:" + matchCounts.toString());
                }
            }

            // Selection reads only matchCounts, so the list can be emptied first.
            visitedFiles.clear();
            selectActiveSet();
        }

    }
}
