package com.galtenor.lebian.main.download;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.galtenor.lebian.main.ConfigUtil;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.IntentLauncher;
import com.galtenor.lebian.main.NetUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.conn.ConnectTimeoutException;

/**
 * Static helper that fills in missing resource files, either by extracting them from local zip
 * archives or by fetching them over HTTP. All of its state is static and shared by every caller.
 */
public class BwbxUtil {

    // 全局的变量
    static Context appContext = null;
    static Object downloadLock = new Object();
    static boolean isCurrentDownloading = false;
    static boolean allowAll = false;
    public static boolean DEBUG = false;
    static int versionCode = 0;
    private static boolean cancelled = false;

    private static String bwbxFilePath;
    private static int missingTimeMs = 15 * 1000;
    private static ZipFile patchZip2;
    private static ZipFile assetZip;
    
    static long laterSize = 0;
    private static long startTime = 0;
    private static long endTime = 0;
    public static long dlAllTime = 0;   // 有效的下载耗时
    public static long dlAllSize = 0;   // 下载资源的大小

    private static String fullInfo;
    static boolean progress = false;    // 是否显示下载进度
    private static boolean firstProgressPending = true;
    public static int ERR_NETWORK = -2;
    public static int ERR_SPACE_NOT_ENOUGH = -3;
    public static int ERR_TIMEOUT = -4;
    public static int ERR_RET_CODE = -7;
    static int responseCode = 0;
    private static String exceptionInfo = null;
    private static long expectedLength = 0;
    private static boolean missingPromptEnabled = false;
    private static long lastQueryTime = 0;
    static Handler progressHandler = new DownloadMessageHandler(Looper.getMainLooper());

    static void dispatchIntent(Intent intent){
        IntentLauncher.getInstance(appContext).launch(intent);
    }

    /**
     * http下载文件，若本地asset包中有该文件则直接解压到目标文件
     *
     * @param path                生成的文件的路径
     * @param urlString           url
     * @param buffer              多线程读取文件的时候的buffer和偏移
     * @param offset              多线程读取文件的时候的buffer和偏移
     * @param bufferLength        多线程读取文件的时候的buffer和偏移
     * @return 下载的字节数，失败时为错误码
     */
    private static long downloadFileHttp(String path, String urlString, byte[] buffer, int offset, int bufferLength) {
        if (DEBUG) {
            Log.d("lbplatform BwbxUtil", "downloadFileHttp begin " + path + " baseUrl:" + urlString);
        }
        long total = 0;
        long requestStart = 0;
        try {
            // 监测网络是否可用
            if (NetUtil.isNetworkAvailable(appContext)) {
                NetUtil.updateNetworkState(appContext);
                long cur = System.currentTimeMillis();

                // If a file starts less than 3 seconds after the previous one ended, startTime is
                // kept. Progress and the missing-file timeout then run as one session across
                // several files; otherwise a new session begins here.
                if (cur - endTime > 3000) {   // 两文件下载间隔不超过3秒，就连续计算进度
                    startTime = cur;
                    firstProgressPending = true;

                    Log.d("lbplatform BwbxUtil", "startTime=" + startTime);
                } else {
                    Log.d("lbplatform BwbxUtil", "remove hide progress");
                    // A session is continuing, so any pending message 1 posted by the previous
                    // download's finally block is removed. That stops the progress display from
                    // being closed between back-to-back files.
                    progressHandler.removeMessages(1);
                }
                // Messages 2 and 3 are dropped only when this file starts within 500 ms of the
                // last one ending. That window matches the 500 ms delay used for message 1 in the
                // finally block.
                if (cur - endTime < 500) {
                    Log.d("lbplatform BwbxUtil", "remove dload full");
                    progressHandler.removeMessages(2);
                    progressHandler.removeMessages(3);
                }
            } else {
                return ERR_NETWORK;
            }

            File file = new File(path);
            file.getParentFile().mkdirs();
            // A null buffer means a whole-file download that writes straight to path, so any old
            // copy is removed first. With a non-null buffer the data goes into memory and the file
            // is never touched.
            if (buffer == null && file.exists()) {
                Log.d("lbplatform BwbxUtil", "delete existed " + path);
                file.delete();
            }

            if (buffer == null && fullInfo != null) {
                // 需要下载的文件就在本地，不需要多线程下载
                try {
                    // The entry name runs from the "assets/" segment up to the last dot of path,
                    // so the final extension is dropped. Example: ".../assets/a/b.png.dl" gives
                    // "assets/a/b.png". If path has no "/assets/", indexOf returns -1 and the name
                    // starts at index 0.
                    String fileName = path.substring(path.indexOf("/assets/") + 1, path.lastIndexOf('.'));
                    Log.d("lbplatform BwbxUtil", "entryName=" + fileName);
                    ZipEntry ze = assetZip.getEntry(fileName);

                    File targetFile = new File(path);
                    targetFile.getParentFile().mkdirs(); // 创建文件夹
                    BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(path));
                    BufferedInputStream bi = new BufferedInputStream(assetZip.getInputStream(ze));
                    int buf_len = 1024;
                    byte[] buffer2 = new byte[buf_len];
                    int len = -1;
                    while ((len = bi.read(buffer2, 0, buf_len)) != -1) {
                        bo.write(buffer2, 0, len);
                    }
                    total = ze.getSize();
                    bi.close();
                    bo.flush();
                    bo.close();
                    // An extracted file that fails checkMd5 is deleted and total is reset, so the
                    // method falls through to the network download below. Any exception during
                    // extraction falls through the same way.
                    if (checkMd5(fileName, path)) {
                        return total;
                    }
                    // 校验失败则删除，改为从网络下载
                    new File(path).delete();
                    total = 0;
                } catch (Exception e) {
                    Log.d("lbplatform BwbxUtil", "extract failed:" + assetZip.getName());
                    e.printStackTrace();
                    total = 0;
                }
            }

            // 需要下载的文件不在本地
            if (isCurrentDownloading || allowAll || path.startsWith(bwbxFilePath)) {
                if (!progress && missingPromptEnabled) {
                    showMissingPrompt(true);
                }
            }
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "start connect");
            }
            URL url = new URL(urlString);
            HttpURLConnection conn = NetUtil.openConnection(url, appContext);
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "connecting...");
            }
            // Whole files may arrive gzip-compressed. Ranged reads ask for identity so the byte
            // offsets refer to the raw file. Example: offset 1000 and bufferLength 500 give
            // "bytes=1000-1499".
            if (buffer == null) {
                conn.setRequestProperty("Accept-Encoding", "gzip,deflate");
            } else { // 分段下载
                conn.setRequestProperty("Accept-Encoding", "identity");
                conn.setRequestProperty("Range", "bytes=" + offset + "-" + (offset + bufferLength - 1));
            }
            conn.setRequestProperty("Connection", "close");
            // The content length may be -1 when it is unknown or the body is compressed. In that
            // case the space check only requires the 5 MB margin.
            int fileSize = conn.getContentLength();
            expectedLength = fileSize;
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "length:" + fileSize);
            }

            long space = getFreeSpace(path);
            // 判断空间是否足够
            if (5 * 1024 * 1024 + fileSize > space) {
                return ERR_SPACE_NOT_ENOUGH;
            }

            requestStart = System.currentTimeMillis();
            responseCode = conn.getResponseCode();
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "retCode:" + responseCode);
            }
            // Only 200 and 206 are accepted. Any other status gives ERR_RET_CODE with nothing
            // written, and responseCode keeps the value for callers.
            if (responseCode != HttpURLConnection.HTTP_OK && responseCode != HttpURLConnection.HTTP_PARTIAL/*206*/) {
                Log.d("lbplatform BwbxUtil", "retCode=" + responseCode);
                total = ERR_RET_CODE;
            } else {
                int buf_len = 8192;//1024*8;
                byte[] buffer2 = new byte[buf_len];
                InputStream is = conn.getInputStream();
                String encoding = conn.getContentEncoding();
                if (DEBUG) {
                    Log.d("lbplatform BwbxUtil", "encoding:" + encoding);
                }
                if (encoding != null && encoding.contains("gzip")) {
                    is = new GZIPInputStream(is);
                }
                BufferedOutputStream bufferOut = null;
                if (buffer == null) bufferOut = new BufferedOutputStream(new FileOutputStream(file));
                boolean showProgressInAnimation = ConfigUtil.getBoolean(appContext,
                        "SHOW_PROGRESS_IN_DOWNLOADING_ANIMATION", false);
                int bytesRead = -1;
                while ((bytesRead = is.read(buffer2)) != -1) {
                    // 下载耗时过长时通知缺少文件
                    if (isCurrentDownloading || allowAll || path.startsWith(bwbxFilePath)) {
                        // The missing-file prompt fires only if no progress is shown, the prompt
                        // was not already enabled before the connection, and the session has run
                        // for missingTimeMs (15 s) counted from startTime. startTime may belong to
                        // an earlier file in the same session.
                        if (!progress && !missingPromptEnabled
                                && System.currentTimeMillis() - startTime >= missingTimeMs) {
                            Intent intent = new Intent();
                            intent.putExtra("action", 15);
                            intent.putExtra("vercode", String.valueOf(versionCode));
                            intent.putExtra("url", urlString);
                            GameUtil.getIntance().notifyAction(intent);
                            showMissingPrompt(false);
                        }
                    }
                    if (buffer == null) bufferOut.write(buffer2, 0, bytesRead);
                    else System.arraycopy(buffer2, 0, buffer, (int) total, bytesRead);
                    total += bytesRead;

                    // 这里等于0时已经获取到文件头
                    if (fileSize > 0 && progress && showProgressInAnimation) {    // 显示进度
                        lastQueryTime += bytesRead;
                        Intent intent = new Intent(appContext.getPackageName() + ".action.DOWNLOAD_MISSING_PROGRESS");
                        intent.setPackage(appContext.getPackageName());
                        // Percent of this file only, e.g. 4096 of 16384 bytes gives 25.
                        intent.putExtra("downloaded", (int) ((float) total / fileSize * 100));
                        appContext.sendBroadcast(intent);
                    }
                }
                is.close();

                if (bufferOut != null) {
                    bufferOut.flush();
                    bufferOut.close();
                }
            }
            conn.disconnect();
        } catch (ConnectTimeoutException e) {
            e.printStackTrace();
            total = ERR_TIMEOUT;
        } catch (SocketTimeoutException e) {
            e.printStackTrace();
            total = ERR_TIMEOUT;
        } catch (UnknownHostException e) {
            e.printStackTrace();
            total = ERR_NETWORK;
        } catch (Exception e) {
            e.printStackTrace();
            total = -1;
            exceptionInfo = e.toString();
        } finally {
            // endTime is always set, even on failure, because the next call compares against it to
            // decide whether to continue the progress session.
            endTime = System.currentTimeMillis();
            if (progress) {
                progressHandler.removeMessages(1);
                Message m = progressHandler.obtainMessage(1);
                // The progress display is hidden 500 ms later instead of at once, so a download
                // that starts right after this one can cancel message 1 and keep it visible.
                progressHandler.sendMessageDelayed(m, 500);
            }

            // Only successful downloads count toward the totals. The time measured is from the
            // request start, so connection setup before the space check is excluded.
            if (total > 0) {
                laterSize += total;
                dlAllSize += total;
                dlAllTime += (endTime - requestStart);
            }
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "full=" + fullInfo + ", time=" + (endTime - startTime));
            }
            if(total < 0){
                Log.d("lbplatform BwbxUtil", "url=" + urlString);
            }
            if (DEBUG) {
                Log.d("lbplatform BwbxUtil", "downloadFileHttp end " + path + ", total=" + total + ", progress=" + progress + ", full=" + fullInfo);
            }
        }
        return total;
    }

    /**
     * Searches the resource patch zip, and the main and tw-load zips unless a cache check is
     * running, for fileName. The first archive that contains it wins. patchZip2 caches only one
     * open archive and is closed whenever another path is used or its file has disappeared.
     */
    private static boolean extractFromZip(String fileName, boolean checkTmpExists) {
        List<String> missingZipPath = new ArrayList<String>();
        missingZipPath.add(GameUtil.getResPatchPath(appContext, versionCode, false));
        if(!GameUtil.isCacheChecking(appContext)){
            missingZipPath.add(GameUtil.getZipPath(appContext, false));
            missingZipPath.add(GameUtil.getTwLoadPath(appContext, false));
        }
        for (String zipFilePath : missingZipPath) {
            try {
                if (!new File(zipFilePath).exists()) {
                    if (patchZip2 != null && patchZip2.getName().equals(zipFilePath)) {
                        patchZip2.close();
                        patchZip2 = null;
                    }
                    continue;
                }
                if (patchZip2 != null && !patchZip2.getName().equals(zipFilePath)) {
                    patchZip2.close();
                    patchZip2 = null;
                }
                if (patchZip2 == null) {
                    patchZip2 = new ZipFile(zipFilePath);
                }
                ZipEntry ze = patchZip2.getEntry(fileName);
                if (ze == null) {
                    Log.d("lbplatform BwbxUtil", "extract missing file failed:" + fileName + " extract zip:" + zipFilePath);
                    continue;
                }

                // With checkTmpExists false, this call only reports that the entry exists and
                // extracts nothing.
                if (!checkTmpExists) {
                    return true;
                }
                // Waits up to 100 × 100 ms = 10 s while a ".tmp" file for bwbxFilePath exists. If
                // the target appears during that time, it is used as-is.
                for (int i = 0; new File(bwbxFilePath + ".tmp").exists() && i < 100; i++) {
                    Thread.sleep(100);
                }
                if (new File(bwbxFilePath).exists()) {
                    return true;
                }

                new File(bwbxFilePath).getParentFile().mkdirs();
                // The data is written to ".temp" and renamed afterwards, so bwbxFilePath only
                // appears once it is complete. The extracted entry always goes to bwbxFilePath,
                // whatever fileName is.
                BufferedOutputStream bo = new BufferedOutputStream(new FileOutputStream(bwbxFilePath + ".temp"));
                BufferedInputStream bi = new BufferedInputStream(patchZip2.getInputStream(ze));
                {
                    int buf_len = 1024;
                    byte[] buffer2 = new byte[buf_len];
                    int len = -1;
                    while ((len = bi.read(buffer2, 0, buf_len)) != -1) {
                        bo.write(buffer2, 0, len);
                    }
                }
                bi.close();
                bo.flush();
                bo.close();
                new File(bwbxFilePath + ".temp").renameTo(new File(bwbxFilePath));
                return true;
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return false;
    }
}
