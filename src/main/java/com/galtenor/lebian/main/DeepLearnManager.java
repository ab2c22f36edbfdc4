/*
 * Learns which game asset files are opened and in what order, then picks the reference file list
 * to fetch ahead and hands it to a FileSetListener. start restores saved strategy code and
 * version, loads the reference sets when a strategy exists, and passes the rest to a CallbackTask.
 * requestUpdate reads server settings from XML, then arms three handler threads: one polls visited
 * files each second and uploads indices, one appends the visit order to a "lastSet" file each
 * minute, and one scores every reference set against that order and reports the closest.
 * visitedList, fileSetMap and the scoring state are shared under lock. Every loop stops once the
 * shut-off flag is set or shutOffDelayMs has passed since the stored start time.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.util.Xml;

import com.galtenor.lebian.main.download.AssetRedirector;
import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Meant to be used through getInstance; each construction starts three HandlerThreads, and the
 * static handlers reach the manager only through that shared instance.
 */
public class DeepLearnManager {
    private static DeepLearnManager instance;

    /**
     * Strategy code and version sent with each request and compared with the server reply; a
     * change triggers a new file-set download, and they are saved to preferences only after that
     * download succeeds.
     */
    private volatile int stCode = 0;
    private volatile int stVersion = 0;
    private volatile String uid = null;
    /**
     * Seconds between periodic uploads (handler message 0); the server's "time" attribute replaces
     * it.
     */
    private volatile long pollIntervalSec = 600;
    /**
     * collectVisited uploads early once indexList holds more than this many entries; the server's
     * "number" attribute replaces it.
     */
    private volatile int uploadBatchSize = 1000;
    /**
     * Taken from the "up" attribute; while null, uploadMissing sends nothing and keeps its lists.
     */
    private volatile String uploadUrl = null;
    private volatile String md5 = null;
    private volatile int versionCode = 0;

    /**
     * Offset passed to AssetRedirector.getDlVisitedFiles and advanced by the number of names each
     * poll returns, so the next poll asks from there.
     */
    private static int visitedCount;

    /**
     * Distinct indices seen since the last successful upload; missArray holds indices from
     * recordVisited; both are cleared only after a 200 reply.
     */
    private ArrayList<Integer> indexList = new ArrayList<>();
    private ArrayList<Integer> missArray = new ArrayList<>();
    /**
     * Entries "lastIndex:bestIndex" added each time the best set changes; appended on the variance
     * thread and read on the dplm thread during upload.
     */
    private CopyOnWriteArrayList<String> nodeList = new CopyOnWriteArrayList<>();

    /**
     * How many visitedList entries are already folded into varianceSums, so each scoring run
     * handles only the newer ones.
     */
    private volatile int calculatedCount = 0;

    private HandlerThread dplmThread, varianceThread, recordThread;
    private Handler dplmHandler, varianceHandler, recordHandler;
    private ExecutorService executor = Executors.newCachedThreadPool();

    private volatile int missCount = 0;
    /**
     * File name, or "name:part" for big assets, to its 1-based index, built by loadFileSetList;
     * fileNames keeps the same name at position index - 1.
     */
    private HashMap<String, Integer> fileIndexMap = new HashMap<>();
    /**
     * Zero-based set number to the indices of fileSet(N).txt followed by those of
     * origFiles(N).txt, where N = number + 1.
     */
    private static HashMap<Integer, ArrayList<Integer>> fileSetMap;
    private List<String> fileNames = new ArrayList<>();
    /**
     * Indices parseFileNames may return; built in loadFileSetList.
     */
    private HashSet<Integer> indexSet = new HashSet<>();
    private FileSetListener listener;
    /**
     * 1 means stopped. requestUpdate sets it to 1 before asking the server, so the loops run only
     * if the reply carries a "shutoff" value other than 1.
     */
    private int shutOffFlag = 0;
    /**
     * Seven days in milliseconds; the server's "shuttime" in seconds replaces it.
     */
    private long shutOffDelayMs = 604800000L;
    /**
     * First start time, kept in preferences under "dlstarttime" so the shut-off delay counts
     * across restarts.
     */
    private long startTime = 0;
    private Context context;
    /**
     * -1 means not counted yet; see getFileSetCount.
     */
    private volatile int fileSetCount = -1;

    /**
     * Number of known file names; a visited index absent from a set is scored as if it sat at this
     * position.
     */
    private int totalLines = 0;
    /**
     * Both are 1-based set numbers; needIndex mirrors the preference "deep_learn_need_idx".
     */
    private int bestIndex = -1;
    private int needIndex = -1;
    /**
     * Per zero-based set, the running sum of squared position differences over all processed
     * visits.
     */
    private SparseArray<Double> varianceSums = new SparseArray<>();
    /**
     * Guards visitedList writes, fileSetMap and the scoring state; where both are needed, the
     * instance monitor is taken first.
     */
    private final Object lock = new Object();


    /**
     * Filled from AssetRedirector.listBigFileNames in loadFileSetList.
     */
    private Map<String, BigFileInfo> bigFileInfos = new LinkedHashMap<>();

    /**
     * Seconds between scheduled scoring runs; the server's "revisetime" replaces it.
     */
    private volatile long varianceIntervalSec = 60;
    /**
     * More than this many unscored visits makes collectVisited score at once; the server's
     * "revisenumber" replaces it.
     */
    private volatile int calcThreshold = 300;
    /**
     * -1 not yet known, 0 files come from assets, 1 a downloaded newFileset.txt, 2 an unzipped set
     * in the deep-learn directory.
     */
    private volatile int strategyType = -1;
    /**
     * -1 not yet known, otherwise the number of reference sets; 0 turns the multi-set scoring off.
     */
    private AtomicInteger strategyCount = new AtomicInteger(-1);

    public DeepLearnManager() {
        // Each handler runs on its own looper, so polling, saving and scoring never run on the
        // caller's thread.
        dplmThread = new HandlerThread("dplm");
        dplmThread.start();
        dplmHandler = new DeepLearnHandler(dplmThread.getLooper());
        recordThread = new HandlerThread("mutlti_file_record");
        recordThread.start();
        recordHandler = new RecordHandler(recordThread.getLooper());
        varianceThread = new HandlerThread("calculate_variance");
        varianceThread.start();
        varianceHandler = new VarianceHandler(varianceThread.getLooper());
    }

    /**
     * The second null check inside the class lock stops two racing first callers from each
     * building an instance.
     */
    public static DeepLearnManager getInstance() {
        if (instance == null) {
            synchronized (DeepLearnManager.class) {
                if (instance == null) {
                    instance = new DeepLearnManager();
                }
            }
        }
        return instance;
    }

    /**
     * Reads comma-separated integers line by line, for example "3,7" then "12" gives [3, 7, 12],
     * from the deep-learn directory under a new strategy or else from assets "lebian/". Returns
     * null only without a context; a missing file or bad number is logged and the numbers parsed
     * so far are returned.
     */
    private ArrayList<Integer> readFileSet(String name) {
        ArrayList<Integer> fileSet = new ArrayList<>();
        if (context == null) return null;
        if (fileSet.isEmpty()) {
            try {
                InputStream is = isUsingNewStrategy() ? new FileInputStream(GameUtil.getLbDeepLearnPath(context) + name) : context.getAssets().open("lebian/" + name);
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line;
                do {
                    line = br.readLine();
                    if (line != null) {
                        String[] nums = line.split(",");
                        for (int i = 0; i < nums.length; i++) {
                            fileSet.add(Integer.parseInt(nums[i]));
                        }
                    }
                } while (line != null);

                br.close();
            } catch (Exception e) {
                Log.d("dplm", "not find fileSet:" + name);
            }
        }
        return fileSet;
    }


    /**
     * Opens the path as a file; if that fails it retries the asset "lebian/" plus the base name,
     * and if both fail the stream stays null and the result is empty.
     */
    private List<String> loadFileList(String path) {
        InputStream fileSetStream = null;
        String filesetName;
        try {
            fileSetStream = new FileInputStream(path);
        } catch (Exception e) {
            Log.d("dplm", path + " is not exist");
            try {
                File dlFile = new File(path);
                filesetName = dlFile.getName();
                fileSetStream = context.getAssets().open("lebian/" + filesetName);
            } catch (Exception e1) {
                Log.d("dplm", path + " is not exist");
            }
        }
        return parseFileNames(fileSetStream);
    }

    /**
     * Reads only the first line. Each trimmed entry is an index kept only if indexSet has it, then
     * mapped to fileNames.get(index - 1); with "2, 5" and indexSet {2} the result is
     * [fileNames[1]]. An exception returns what was collected so far.
     */
    private List<String> parseFileNames(InputStream fileSetStream) {
        List<String> list = new ArrayList<>();
        try {
            if (null != fileSetStream) {
                InputStreamReader isr = new InputStreamReader(fileSetStream);
                BufferedReader br = new BufferedReader(isr);
                String fileSetLine = br.readLine();
                String[] indices = fileSetLine.split(",");
                for (int i = 0; i < indices.length; i++) {
                    int index = Integer.parseInt(indices[i].trim());
                    if (indexSet.contains(index))
                        list.add(fileNames.get(index - 1));
                }
                fileSetStream.close();
            }
        } catch (Exception re) {
            re.printStackTrace();
        }
        return list;
    }

    /**
     * Runs on the dplm thread through message 2; a name missing from fileIndexMap adds a null
     * index.
     */
    private void recordVisited(String filename) {
        Integer index = fileIndexMap.get(filename);
        missArray.add(index);
        missCount++;
    }


    final void requestUpdate(Context context, int versionCode, String md5, FileSetListener listener) {
        // A cached newFileset.txt is moved into the deep-learn directory first, so
        // isUsingNewStrategy can find it there.
        String fileStr = "newFileset.txt";
        File file = new File(GameUtil.getCachePath(this.context) + fileStr);
        if (file.exists()) {
            File dest = new File(GameUtil.getLbDeepLearnPath(this.context) + fileStr);
            if (!dest.getParentFile().exists()) dest.getParentFile().mkdirs();
            file.renameTo(dest);
        }

        // Stays 1, stopping all loops, unless the reply's "shutoff" attribute says otherwise.
        shutOffFlag = 1;

        GameUtil gu = GameUtil.getIntance();
        String surl = gu.getBaseUrl("f") + "pickstream.php";
        this.listener = listener;
        this.md5 = md5;
        StringBuilder sb = new StringBuilder(surl);
        // Without a uid the query starts "?chid=", otherwise "?uid=U&chid=", followed by channel,
        // version, md5 and strategy values.
        if (uid == null)
            uid = PreferencesHelperBridge.getString(context, "lebian_module_userinfo", "uid", null);
        if (uid == null)
            sb.append("?chid=");
        else {
            sb.append("?uid=" + uid);
            sb.append("&chid=");
        }
        sb.append(gu.getApkMainCh())
                .append("&vercode=" + versionCode)
                .append("&sdkver=" + gu.getMainVer())
                .append("&md5=" + md5)
                .append("&cpmeta=" + gu.getClientChId())
                .append("&stcode=" + stCode)
                .append("&stversion=" + stVersion);

        HashMap<String, Object> ret = UserFlagUtil.requestGetAsMap(sb.toString(), context);
        int code = (int) ret.get("code");
        boolean resetNewFileSet = false;
        String dpath = null;
        String dpathBk = null;
        String stmd5 = null;
        // Only a 200 reply is parsed; on any other code the scheduling below still runs with the
        // current values.
        if (code == HttpURLConnection.HTTP_OK) {
            String resp = (String) ret.get("response");
            if (resp == null || resp.length() == 0)
                return;

            XmlPullParser parser = Xml.newPullParser(); //由android.util.Xml创建一个XmlPullParser实例
            int eventType;
            try {
                parser.setInput(new StringReader(resp));
                eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    String nodeName = parser.getName();
                    if (XmlPullParser.START_TAG == eventType) {
                        // Only the "stinfo" tag is read; an absent attribute leaves its field as
                        // it was.
                        if (nodeName.equalsIgnoreCase("stinfo")) {
                            uploadUrl = parser.getAttributeValue(null, "up");
                            dpath = parser.getAttributeValue(null, "dpath");
                            dpathBk = parser.getAttributeValue(null, "dpathbk");
                            String shutoff = parser.getAttributeValue(null, "shutoff");
                            String shuttime = parser.getAttributeValue(null, "shuttime");
                            String time = parser.getAttributeValue(null, "time");
                            String number = parser.getAttributeValue(null, "number");
                            String cmdStCode = parser.getAttributeValue(null, "stcode");
                            String cmdStVersion = parser.getAttributeValue(null, "stversion");
                            String reviseTime = parser.getAttributeValue(null, "revisetime");
                            String reviseNumber = parser.getAttributeValue(null, "revisenumber");

                            stmd5 = parser.getAttributeValue(null, "stmd5");

                            if (time != null) {
                                pollIntervalSec = Long.parseLong(time);
                            }

                            if (number != null) {
                                uploadBatchSize = Integer.parseInt(number);
                            }

                            if (shuttime != null) {
                                shutOffDelayMs = Long.parseLong(shuttime) * 1000;
                            }

                            // A missing stcode or stversion counts as 0, so a stored nonzero value
                            // also triggers a reset.
                            int newStCode = cmdStCode != null ? Integer.parseInt(cmdStCode) : 0;
                            int newStVersion = cmdStVersion != null ? Integer.parseInt(cmdStVersion) : 0;
                            if (stCode != newStCode) {
                                //new st code came
                                resetNewFileSet = true;
                                stCode = newStCode;
                            }

                            if (stVersion != newStVersion) {
                                resetNewFileSet = true;
                                stVersion = newStVersion;
                            }

                            if (shutoff != null) {
                                shutOffFlag = Integer.parseInt(shutoff);
                            }

                            if (reviseTime != null) {
                                varianceIntervalSec = Long.parseLong(reviseTime);
                            }

                            if (reviseNumber != null) {
                                calcThreshold = Integer.parseInt(reviseNumber);
                            }
                        }
                    }
                    eventType = parser.next();
                }
            } catch (XmlPullParserException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Each schedule method checks isShutOff itself and cancels its messages when stopped.
        scheduleDeepLearn();
        scheduleCheck();

        if (isUsingStrategy()) {
            scheduleVariance();
            scheduleRecord();
        }

        AssetRedirector.setDeepLearnStop(isShutOff());
        // stCode and stVersion are already updated in memory, but they reach preferences only on
        // success, so after a restart a failed download is tried again.
        if (resetNewFileSet) {
            Log.d("dplm", "need reset new filset");
            if (downloadNewFileSet(context, dpath, dpathBk, stmd5)) {
                PreferencesHelperBridge.putInt(this.context, "lebian_module_bwbxinfo", "stcode", stCode);
                PreferencesHelperBridge.putInt(this.context, "lebian_module_bwbxinfo", "stver", stVersion);
            }
        }
    }

    /**
     * Downloads to "<name>.dload" and renames it into place only after the md5 matches dstmd5. A
     * ".zip" url gives newFileset.zip, anything else newFileset.txt. The loop tries url, then bk:
     * usebk turns true once the url that failed already equals bk, so there are at most two
     * attempts. Returns true only when the new set is installed.
     */
    private boolean downloadNewFileSet(Context context, String url, String bk, String dstmd5) {
        boolean succ = false;
        final int BUFFER_SIZE = 8192;
        boolean usebk = false;
        boolean isZip = url.endsWith(".zip");
        String path = GameUtil.getLbDeepLearnPath(context) + (isZip ? "newFileset.zip" : "newFileset.txt");
        String dloadfile = path + ".dload";
        File dloadFile = new File(dloadfile);
        try {
            if (dloadFile.exists()) dloadFile.delete();

            if(!dloadFile.getParentFile().exists())
                dloadFile.getParentFile().mkdirs();

            dloadFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }

        Log.d("dplm", "downloadNewFileSet path = " + path);
        // tries the primary url first, then the backup url
        while (!usebk) {
            BufferedOutputStream bos = null;
            InputStream is = null;
            HttpURLConnection conn = null;
            try {
                URL requestUrl = new URL(url);
                conn = UserFlagUtil.openConnection(requestUrl, context);
                conn.setConnectTimeout(30 * 1000);
                conn.setReadTimeout(30 * 1000);
                conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
                int contLen = conn.getContentLength();
                // Needs the content length plus 1 MiB of free space; on failure it returns at once
                // without trying the backup.
                if (contLen + 1024 * 1024 > BwbxUtil.getFreeSpace(path)) {
                    if (dloadFile.exists())
                        dloadFile.delete();
                    return succ;
                }

                // A non-200 status switches to the backup url.
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    if (url.equals(bk)) usebk = true;
                    url = bk;
                    conn.disconnect();
                    if (dloadFile.exists()) dloadFile.delete();
                    continue;
                }

                byte[] buffer = new byte[BUFFER_SIZE];
                int len;
                is = new BufferedInputStream(conn.getInputStream());
                String encode;
                encode = conn.getContentEncoding();
                if (null != encode && encode.contains("gzip")) {
                    is = new GZIPInputStream(is);
                }
                bos = new BufferedOutputStream(new FileOutputStream(dloadfile));
                while ((len = is.read(buffer)) != -1) {
                    bos.write(buffer, 0, len);
                }
                is.close();
                bos.flush();
                bos.close();

                String md5 = BwbxUtil.computeFileMd5(dloadfile);
                Log.d("dplm", "new fileSet md5 = " + md5);
                // A mismatched checksum discards the download and switches to the backup url.
                if (!dstmd5.equals(md5)) {
                    Log.e("dplm", "new fileset md5 is wrong");
                    if (dloadFile.exists()) dloadFile.delete();
                    if (url.equals(bk)) usebk = true;
                    url = bk;
                    conn.disconnect();
                    continue;
                }

                File newSetFile = new File(path);
                newSetFile.delete();
                dloadFile.renameTo(newSetFile);
                // once the file set is in place no further attempt is made
                usebk = true;

                GameUtil.deleteDir(newSetFile.getParentFile(), newSetFile.getName());
                // A plain list turns off multi-set scoring (strategyCount 0), marks strategyType 1
                // and sends the list to the listener.
                if (!isZip) {
                    clearFileSetMap();
                    strategyCount.set(0);
                    fileSetCount = 0;
                    strategyType = 1;
                    List<String> fileSetList = loadFileList(path);
                    listener.onFileSetLoaded(fileSetList);
                } else {
                    unzipFileSet(newSetFile, GameUtil.getLbDeepLearnPath(context));
                    Log.d("dplm", "downloadNewFileSet unzip");
                    strategyType = 2;
                    // Counting takes the instance monitor, so it runs before lock is taken, in the
                    // same order as collectVisited. Loading and rescheduling are done under lock so
                    // that calculateVariance never sees a half-built fileSetMap.
                    countFileSets();
                    synchronized (lock) {
                        strategyCount.set(fileSetCount);
                        loadFileSetMap();
                        scheduleVariance();
                    }
                    // isUpdate true restarts scoring from the first visit against the newly loaded
                    // sets.
                    calculateVariance(true);
                    Log.d("dplm", "multi linear use new st");
                }

                succ = true;
                conn.disconnect();
                return succ;

            } catch (Exception e) {
                e.printStackTrace();
                if (TextUtils.equals(url, bk))
                    usebk = true;
                url = bk;
            } finally {
                // Runs after every attempt; after a successful rename nothing is left at that
                // path.
                if (dloadFile.exists()) dloadFile.delete();
            }
        }

        return succ;
    }

    /**
     * The archive is deleted only after unZipFile returns; on IOException it stays on disk.
     */
    private void unzipFileSet(File newSet, final String targetPath) {
        Log.d("dplm", "unZipNewStrategy start");
        try {
            GameUtil.getIntance().unZipFile(newSet, targetPath);
            newSet.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Message 1 scores the new visits and then re-arms itself after varianceIntervalSec.
     */
    private class VarianceHandler extends Handler {

        public VarianceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    calculateVariance(false);
                    scheduleVariance();
                    break;
            }
        }
    }

    /**
     * Scratch values for calculateVariance, read and written only under lock.
     */
    private double varianceSum;
    private double minVariance;

    /**
     * Last newly scored visit index when the best set changed, stored in nodeList.
     */
    private int lastIndex;

    // Picks the file set whose order deviates least (root mean square) from the recorded visit order.
    private void calculateVariance(boolean isUpdate) {
        synchronized (lock) {
            // A copy, so later appends by collectVisited cannot change the list being scored.
            List<Integer> recorded = new ArrayList<>(visitedList);
            minVariance = -1;
            if (isUpdate) {
                calculatedCount = 0;
                varianceSums.clear();
            }

            // Without reference sets or recorded visits nothing is scored and calculatedCount
            // stays as it was.
            if (fileSetMap != null && recorded.size() > 0 && fileSetMap.size() > 0) {
                int lastCount = calculatedCount;
                calculatedCount = recorded.size();
                List<Integer> newData = recorded.subList(lastCount, recorded.size());
                Log.d("dplm", "Last Calculate Position = " + lastCount);
                Log.d("dplm", "count = " + getFileSetCount());

                for (int i = 0; i < getFileSetCount(); i++) {
                    varianceSum = 0;
                    List<Integer> refSet = fileSetMap.get(i);
                    for (int j = 0; j < newData.size(); j++) {
                        int data = newData.get(j);
                        // real is the 1-based position in the whole visit order, pos the 1-based
                        // position in the set. Visits [7, 3] against set [3, 7, 9] give
                        // differences -1 and 1, a sum of 2 and sqrt(2 / 2) = 1.
                        int real = lastCount + j + 1;
                        int pos = refSet.indexOf(data) + 1;
                        if (pos <= 0) {
                            pos = totalLines;
                        }
                        int minus = real - pos;
                        varianceSum += Math.pow(Math.abs(minus), 2);
                    }

                    // Adds the earlier runs' sum, so dividing by calculatedCount covers every
                    // visit so far.
                    Double curr = varianceSums.get(i);
                    if (curr != null) {
                        varianceSum += curr;
                    }

                    varianceSums.put(i, varianceSum);

                    double variance = Math.sqrt(varianceSum / calculatedCount);
                    // Only a strictly smaller value replaces the best, so on a tie the lower set
                    // number wins.
                    if (minVariance == -1 || minVariance - variance > 0) {
                        minVariance = variance;
                        bestIndex = i + 1;
                    }
                }

                // Re-read from preferences so a choice saved by an earlier run or process is
                // compared too.
                needIndex = PreferencesHelperBridge.getInt(context, "lebian_module_bwbxinfo", "deep_learn_need_idx", needIndex);
                // Only a change is reported: it records a node, saves the choice and sends
                // origFiles(N).txt to the listener while lock is still held.
                if (bestIndex != needIndex) {
                    List<String> fileSetList;
                    needIndex = bestIndex;
                    lastIndex = newData.get(newData.size() - 1);
                    nodeList.add(lastIndex + ":" + bestIndex);
                    PreferencesHelperBridge.putInt(context, "lebian_module_bwbxinfo", "deep_learn_need_idx", bestIndex);
                    // 保存至文件
                    Log.d("dplm", "calculateVariance use multi line index:" + bestIndex);
                    fileSetList = loadFileList(isUsingNewStrategy() ? GameUtil.getLbDeepLearnPath(context) + "origFiles" + bestIndex + ".txt" : "origFiles" + bestIndex + ".txt");
                    listener.onFileSetLoaded(fileSetList);
                }
            }
        }
    }

    /**
     * totalLines is set here from fileNames, so loadFileSetList must have filled fileNames first.
     */
    private void loadFileSetMap() {
        // 加载所有子集
        fileSetMap = new HashMap<>();
        for (int i = 0; i < getFileSetCount(); i++) {
            ArrayList<Integer> set = readFileSet("fileSet" + (i + 1) + ".txt");
            set.addAll(readFileSet("origFiles" + (i + 1) + ".txt"));
            fileSetMap.put(i, set);
        }
        totalLines = fileNames.size();
    }

    /**
     * Distinct visited indices in first-visit order, restored from "lastSet" and appended by
     * collectVisited.
     */
    private List<Integer> visitedList = new ArrayList<>();

    /**
     * How many visitedList entries are already in the "lastSet" file.
     */
    private int savedCount;
    /**
     * Reads 4-byte big-endian ints until the stream reports nothing available; an error keeps what
     * was read.
     */
    private void loadLastSet() {
        try {
            File file = new File(GameUtil.getResRoot(context) + "lastSet");
            if (!file.exists()) {
                return;
            }
            DataInputStream dis = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file)));
            while (dis.available() > 0) {
                int index = dis.readInt();
                visitedList.add(index);
            }
            savedCount = visitedList.size();
            dis.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized on the instance like collectVisited, so no visit is added while the tail is
     * written.
     */
    private synchronized void saveLastSet() {
        try {
            File file = new File(GameUtil.getResRoot(context) + "lastSet");
            if (!file.exists()) {
                file.createNewFile();
            }
            // append only when earlier entries were already saved
            boolean append = savedCount > 0;
            DataOutputStream dos = new DataOutputStream(new FileOutputStream(file, append));
            // Writes only entries after savedCount; with savedCount 0 the file is rewritten from
            // the start.
            if (visitedList.size() > savedCount) {
                for (Integer index : visitedList.subList(savedCount, visitedList.size())) {
                    if (index != null) {
                        dos.writeInt(index);
                    }
                }
                savedCount = visitedList.size();
                dos.flush();
            }
            dos.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing while indexList is empty; a uid from preferences is preferred over
     * VersionManager's.
     */
    private void uploadMissing() {
        if (indexList.size() <= 0) return;
        GameUtil gu = GameUtil.getIntance();
        JSONObject json = new JSONObject();
        try {
            if (uid == null) {
                uid = PreferencesHelperBridge.getString(context, "lebian_module_userinfo", "uid", null);
            }
            if (uid == null) {
                uid = VersionManager.getInstance().getUid();
            }
            json.put("uid", uid)
                    .put("chid", gu.getApkMainCh())
                    .put("dpver", 1)
                    .put("vercode", versionCode)
                    .put("cpmeta", gu.getClientChId())
                    .put("md5", md5)
                    .put("stcode", stCode)
                    .put("stversion", stVersion)
                    .put("miss", missCount)
                    .put("missarrary", new JSONArray(missArray))
                    .put("index", new JSONArray(indexList))
                    .put("node", new JSONArray(nodeList));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Counters and lists are cleared only on a 200 reply; otherwise they grow until a later
        // upload succeeds. Both callers in this class run on the dplm thread.
        if (uploadUrl != null && UserFlagUtil.requestPost(uploadUrl, json, context).intValue == HttpURLConnection.HTTP_OK) {
            missCount = 0;
            indexList.clear();
            missArray.clear();
        }
    }

    private void scheduleVariance() {
        if (!isShutOff()) {
            // Removing pending messages first leaves at most one scoring run queued.
            varianceHandler.removeCallbacksAndMessages(null);
            varianceHandler.sendEmptyMessageDelayed(1, varianceIntervalSec * 1000);
        } else {
            clearFileSetMap();
        }
    }

    /**
     * Replaces any delayed run with an immediate one.
     */
    private void sendVarianceMessage() {
        varianceHandler.removeCallbacksAndMessages(null);
        varianceHandler.sendEmptyMessage(1);
    }

    /**
     * Static, so it reaches the manager through getInstance. Messages 0 and 1 re-arm themselves
     * after running, looping until shut-off.
     */
    private static class DeepLearnHandler extends Handler {

        public DeepLearnHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 0:
                    getInstance().uploadMissing();
                    getInstance().scheduleDeepLearn();
                    break;
                case 1:
                    getInstance().collectVisited();
                    getInstance().scheduleCheck();
                    break;

                case 2:
                    getInstance().recordVisited((String) msg.obj);
                    break;
            }
        }
    }

    /**
     * Any message saves the visit order, then re-arms itself for 60 seconds later.
     */
    private static class RecordHandler extends Handler {
        public RecordHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            getInstance().saveLastSet();
            getInstance().scheduleRecord();
        }

    }

    private void scheduleDeepLearn() {
        if (!isShutOff()) {
            dplmHandler.sendEmptyMessageDelayed(0, pollIntervalSec * 1000);
        } else {
            AssetRedirector.setDeepLearnStop(true);
            dplmHandler.removeMessages(0);
        }
    }

    private void scheduleCheck() {
        if (!isShutOff()) {
            dplmHandler.sendEmptyMessageDelayed(1, 1000);
        } else {
            AssetRedirector.setDeepLearnStop(true);
            dplmHandler.removeMessages(1);
        }
    }

    private void scheduleRecord() {
        if (!isShutOff()) {
            recordHandler.sendEmptyMessageDelayed(0, 60 * 1000);
        } else {
            recordHandler.removeMessages(0);
        }
    }

    /**
     * Pending scoring is cancelled first, then the sets are emptied under lock so a running score
     * never sees a partly cleared map.
     */
    private void clearFileSetMap() {
        varianceHandler.removeCallbacksAndMessages(null);
        synchronized (lock) {
            if (fileSetMap != null)
                fileSetMap.clear();
        }
    }

    /**
     * The first call seeds strategyCount from the file-set count; any nonzero count means several
     * reference sets are scored.
     */
    public boolean isUsingStrategy() {
        if (strategyCount.get() == -1) {
            strategyCount.set(getFileSetCount());
        }
        return strategyCount.get() != 0;
    }
    /**
     * Counts entries whose names start with the case-sensitive "fileSet", in the deep-learn
     * directory or in assets "lebian"; "newFileset.txt" is not counted.
     */
    private synchronized void countFileSets() {
        int count = 0;
        try {
            String[] files;
            if (isUsingNewStrategy()) {
                File dir = new File(GameUtil.getLbDeepLearnPath(context));
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                files = dir.list();
            } else {
                files = context.getAssets().list("lebian");
            }
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    Log.e("dplm", "fileset count start ="+files[i]);
                    if (files[i].startsWith("fileSet")) {
                        count++;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        fileSetCount = count;
    }

    /**
     * Without a context it reports 0 and leaves the cache unset, so a later call with a context
     * still counts.
     */
    private int getFileSetCount() {
        if (context == null) {
            Log.e("dplm", "fileset count mContext = null");
            return 0;
        }

        if (fileSetCount >= 0) {
            return fileSetCount;
        }

        countFileSets();
        Log.e("dplm", "fileset count = " + fileSetCount);
        return fileSetCount;
    }

    /**
     * Runs each second on the dplm thread. It reads new visited names, adds each known index once
     * to indexList per upload period and once ever to visitedList, then may trigger scoring or an
     * early upload.
     */
    public synchronized void collectVisited() {
        String visited = AssetRedirector.getDlVisitedFiles(visitedCount);
        if (visited == null || TextUtils.isEmpty(visited)) return;
        String[] recordArray = visited.split(",");
        if (recordArray.length <= 0 || TextUtils.isEmpty(recordArray[0])) return;
        // Advanced before the loop, so names read while fileIndexMap is still empty are not asked
        // for again.
        visitedCount += recordArray.length;
        for (int i = 0; i < recordArray.length; ++i) {
            String filename = recordArray[i];
            if (fileIndexMap.size() <= 0) break;
            Integer index = fileIndexMap.get(filename);
            if (index != null && !indexList.contains(index)) {
                indexList.add(index);
                if (!visitedList.contains(index)) {
                    synchronized (lock) {
                        visitedList.add(index);
                    }
                }
            }
        }

        if (strategyCount.get() != 0) {
            int needCalcCount ;
            synchronized (lock) {
                needCalcCount = visitedList.size() - calculatedCount;
            }

            // With calcThreshold 300, the 301st unscored visit starts scoring before the timer
            // fires.
            if (needCalcCount > calcThreshold) {
                Log.d("dplm", "start calculate cause number:" + needCalcCount);
                sendVarianceMessage();
            }
        }

        if (indexList.size() > uploadBatchSize) {
            uploadMissing();
        }
    }

    /**
     * Builds the index maps from the lebian stream, one name per line. A big asset of size 2 on
     * line "big" becomes "big:0" and "big:1", each with its own index and always eligible; any
     * other name is eligible only if fileSetList contains it. With lines "a", "big", "c" and list
     * ["c"], the indices are 1 to 4 and indexSet is {2, 3, 4}.
     */
    public List<String> loadFileSetList(Context context, List<String> fileSetList) {
        this.context = context;
        String filename = null;
        Set<String> origBigIndex = Collections.emptySet();
        List<String> allFileSet = Collections.emptyList();


        Set<String> set = new LinkedHashSet<>(fileSetList);
        try {
            InputStream is = LebianStreams.openLebianStream(context);
            InputStreamReader isr = new InputStreamReader(is);
            BufferedReader br = new BufferedReader(isr);
            Map<String, BigFileInfo> bigInfos = new HashMap<>();
            if (BwbxUtil.isBigAsset(context)) {
                Log.d("dplm", "getBig");
                origBigIndex = GameUtil.getIntance().fileOrder();
                try{
                    AssetRedirector.listBigFileNames(bigInfos, BigFileInfo.class);
                }catch(Throwable e){
                    Log.d("dplm", "getBigerror"+e);
                }
                // For big assets the result starts from fileOrder, and parts missing from it are
                // appended in stream order.
                allFileSet = new ArrayList<>(origBigIndex);
            }
            bigFileInfos.putAll(bigInfos);
            int index = 1;
            while ((filename = br.readLine()) != null) {
                BigFileInfo info = bigInfos.get(filename);
                if (info != null) {
                    int subPartCount = info.size;
                    for (int i = 0; i < subPartCount; i++) {
                        String subFile = filename + ":" + i;
                        fileIndexMap.put(subFile, index);
                        fileNames.add(subFile);
                        indexSet.add(index++);
                        if (!origBigIndex.contains(subFile)) {
                            allFileSet.add(subFile);
                        }
                    }
                } else {
                    fileIndexMap.put(filename, index);
                    fileNames.add(filename);
                    if (set.contains(filename))
                        indexSet.add(index++);
                    else index++;
                }
            }
            br.close();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Falls back to the caller's list when nothing was built.
        if (allFileSet.size() <= 0) {
            allFileSet = fileSetList;
        }

        // With a strategy, the saved set number (default 1) chooses origFiles(N).txt and the saved
        // visit order is restored; otherwise a downloaded newFileset.txt is used if present.
        if (isUsingStrategy()) {
            int needIndex = PreferencesHelperBridge.getInt(this.context, "lebian_module_bwbxinfo", "deep_learn_need_idx", 1);
            Log.d("dplm", "use new fileset 1:" + needIndex);
            fileSetList = loadFileList(isUsingNewStrategy() ? GameUtil.getLbDeepLearnPath(context) + "origFiles" + needIndex + ".txt" : "origFiles" + needIndex + ".txt");
            if (fileSetList.size() > 0) {
                allFileSet = fileSetList;
                Log.d("dplm", "use new fileset:" + needIndex);
            }
            DeepLearnManager.getInstance().loadLastSet();
        } else {
            fileSetList = loadFileList(GameUtil.getLbDeepLearnPath(context) + "newFileset.txt");
            if(fileSetList.size() > 0){
                allFileSet = fileSetList;
                Log.d("dplm", "use new fileset");
            }
        }

        Log.d("dplm", "parseLbStream fileSetDl size: " + allFileSet.size());
        return allFileSet;
    }

    /**
     * The first context given is kept. A different versionCode from the stored one drops the saved
     * strategy code and version, so they start again from 0.
     */
    public void start(Context context, int versionCode, String md5, FileSetListener listener) {
        this.versionCode = versionCode;
        if (this.context == null) {
            this.context = context;
        }

        startTime = PreferencesHelperBridge.getLong(this.context, "lebian_module_bwbxinfo", "dlstarttime", 0L);
        if (startTime == 0) {
            startTime = System.currentTimeMillis();
            PreferencesHelperBridge.putLong(this.context, "lebian_module_bwbxinfo", "dlstarttime", startTime);
        }

        int oldVersion = PreferencesHelperBridge.getInt(this.context, "lebian_module_bwbxinfo", "deeplearnversion", -1);
        if (oldVersion != -1 && oldVersion != versionCode) {
            PreferencesHelperBridge.remove(this.context, "lebian_module_bwbxinfo", "stcode");
            PreferencesHelperBridge.remove(this.context, "lebian_module_bwbxinfo", "stver");
        }

        stCode = PreferencesHelperBridge.getInt(this.context, "lebian_module_bwbxinfo", "stcode", 0);
        stVersion = PreferencesHelperBridge.getInt(this.context, "lebian_module_bwbxinfo", "stver", 0);
        PreferencesHelperBridge.putInt(this.context, "lebian_module_bwbxinfo", "deeplearnversion", versionCode);
        if (isUsingStrategy()) {
            loadFileSetMap();
        }

        executor.execute(new CallbackTask(this, context, versionCode, md5, listener));
    }

    /**
     * Called on the variance thread while lock is held, or on the thread running
     * downloadNewFileSet.
     */
    public interface FileSetListener {
        void onFileSetLoaded(List<String> fileSetList);
    }

    /**
     * Queues message 2 so recordVisited runs on the dplm thread.
     */
    public void postVisited(String visit) {
        Message message = dplmHandler.obtainMessage(2, visit);
        dplmHandler.sendMessage(message);
    }

    public void recordVisitedAsync(String file) {
        if (!isShutOff()) {
            executor.execute(new RecordVisitTask(this, file));
        }
    }

    /**
     * Once the flag is 1 it stays so. With the default delay, the first check more than seven days
     * after startTime sets it.
     */
    public boolean isShutOff() {
        if (shutOffFlag == 1) return true;

        if (startTime != 0 && System.currentTimeMillis() - startTime > shutOffDelayMs) {
            shutOffFlag = 1;
            Log.d("dplm", "shut off now");
            return true;
        }
        return false;
    }

    /**
     * Decided once and cached: newFileset.txt present gives 1, a non-empty deep-learn directory
     * gives 2, otherwise 0.
     */
    public boolean isUsingNewStrategy() {
        Log.d("dplm", "isUsedNewStrategy start = " + strategyType);
        if (strategyType != -1) {
            return strategyType != 0;
        }
        File newStFile = new File(GameUtil.getLbDeepLearnPath(context) + "newFileset.txt");
        if (newStFile.exists()) {
            strategyType = 1;
            Log.d("dplm", "isUsedNewStrategy  end = " + strategyType);
            return strategyType != 0;
        }

        File folder = new File(GameUtil.getLbDeepLearnPath(context));
        if (folder.exists() && folder.list().length > 0) {
            strategyType = 2;
            Log.d("dplm", "isUsedNewStrategy  end = " + strategyType);
            return strategyType != 0;
        }

        if (strategyType == -1) {
            strategyType = 0;
        }
        Log.d("dplm", "isUsedNewStrategy  end = " + strategyType);
        return strategyType != 0;
    }
}
