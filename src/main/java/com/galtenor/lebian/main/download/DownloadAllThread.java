/*
 * Runs one background pass that brings every entry of BwbxUtil.fileSetDl into the cache directory,
 * or reschedules BwbxUtil.downloadAllTask on progressHandler when the network or the Wi-Fi rule
 * does not allow it. It first rebuilds the progress counters from files already on disk. If the
 * stored "success" flag still agrees with the disk, it only verifies and reports completion.
 * Otherwise each entry is skipped when already present, moved in from a game update, extracted
 * from the tw zip, or fetched over HTTP with retries that rotate through three base URLs. State is
 * shared with other threads through BwbxUtil statics guarded by staticLock and downloadLock.
 */
package com.galtenor.lebian.main.download;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galtenor.lebian.main.AbTestManager;
import com.galtenor.lebian.main.EventSender;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.UserFlagUtil;
import com.galtenor.lebian.main.PreferencesHelperBridge;
import com.galtenor.lebian.main.bwbx.archive.AssetCache;

import java.io.File;

final class DownloadAllThread extends Thread {
    /**
     * When true, the pass downloads only if the float window is shown, the device is on unmetered
     * Wi-Fi without the always-dialog setting, or isFinishing is set; otherwise it takes the
     * no-Wi-Fi branch at the end.
     */
    final boolean wifiOnly;

    DownloadAllThread(String name, boolean wifiOnly) {
        super(name);
        this.wifiOnly = wifiOnly;
    }

    @Override
    public void run() {
        if (BwbxUtil.isInternalPkg()) {
            Log.d("lbplatform BwbxUtil", "downloadAll: is internal pkg ");
            return;
        }

        boolean restartAfterDl = false;
        // restartAfterDl is a one-shot flag: it is read and removed here, so only this pass sees
        // it, and it later suppresses the no-Wi-Fi dialog.
        if (PreferencesHelperBridge.getBoolean(BwbxUtil.appContext, "lebian_module_dloadinfo", "restartAfterDl", false) == true) {
            restartAfterDl = true;
            PreferencesHelperBridge.remove(BwbxUtil.appContext, "lebian_module_dloadinfo", "restartAfterDl");
        }

        int waitIndex = 0;
        // Waits at most 60 one-second sleeps for a running cache check, then continues even if the
        // check is still going; the post-increment is evaluated only while the check runs.
        while (GameUtil.isCacheChecking(BwbxUtil.appContext) && waitIndex++ < 60) {
            try {
                sleep(1000L);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        Log.d("lbplatform BwbxUtil", "run: " + BwbxUtil.cachePath + " ver" + BwbxUtil.versionCode);

        boolean isBigAsset = BwbxUtil.isBigAsset(BwbxUtil.appContext);

        // Rebuilds completedCount and downloadedBytes from what an earlier run left in the cache,
        // so progress resumes rather than restarting at zero.
        if (new File(BwbxUtil.cachePath).exists()) {
            BwbxUtil.completedCount = GameUtil.getFilesCount(new File(BwbxUtil.cachePath));
            BwbxUtil.downloadedBytes = GameUtil.getDownloadedSize(BwbxUtil.appContext, String.valueOf(BwbxUtil.versionCode));
            BwbxUtil.countGameUpdated();
            // A cached AndroidManifest.xml is counted by getFilesCount but is taken back out of
            // completedCount here.
            if (new File(GameUtil.getCachePath(BwbxUtil.appContext) + "AndroidManifest.xml").exists() == true) {
                BwbxUtil.completedCount = BwbxUtil.completedCount - 1;
            }

            BwbxUtil.saveProgress = true;
            // With the AssetCache workaround active, one counted file is replaced by the main
            // cache's inflate count; for example 10 files on disk with an inflate count of 4 gives
            // 13.
            if (AssetCache.needsWorkaround() && AssetCache.getMainCache().hasData()) {
                BwbxUtil.completedCount = BwbxUtil.completedCount - 1;
                BwbxUtil.completedCount = BwbxUtil.completedCount + AssetCache.getMainCache().getInflateCount();
            }
            Log.d("lbplatform BwbxUtil", "last count:" + BwbxUtil.completedCount + " size:" + BwbxUtil.downloadedBytes);
        }

        if (PreferencesHelperBridge.getBoolean(BwbxUtil.appContext, "lebian_module_dloadinfo", "success", false) == true) {
            String zipPath = GameUtil.getZipPath(BwbxUtil.appContext, false);
            // The stored success flag is dropped when the zip is gone and the cache is missing or
            // still has pending files, or when a cache check is running; in that case a full pass
            // follows.
            if ((!new File(zipPath).exists() && (!new File(BwbxUtil.cachePath).exists() || BwbxUtil.hasPendingFiles(BwbxUtil.completedCount))) || GameUtil.isCacheChecking(BwbxUtil.appContext)) {
                PreferencesHelperBridge.putBoolean(BwbxUtil.appContext, "lebian_module_dloadinfo", "downloadStartStatistics", false);
                PreferencesHelperBridge.putBoolean(BwbxUtil.appContext, "lebian_module_dloadinfo", "success", false);
            } else {
                Log.d("lbplatform BwbxUtil", "load finished");
                boolean md5Pass = true;

                // Big assets are checked with verifyBigAssetMd5, whose result is not used, so
                // md5Pass stays true; other assets gate setDownloadFinished on checkFilesMd5.
                if (isBigAsset) {
                    BwbxUtil.verifyBigAssetMd5();
                } else {
                    md5Pass = BwbxUtil.checkFilesMd5();
                }

                if (md5Pass && !(new File(zipPath).exists())) {
                    BwbxUtil.setDownloadFinished(true);
                }

                // The already-complete case reports 100 percent and returns without scanning the
                // list.
                BwbxUtil.sendDownloadProportionInfo(BwbxUtil.appContext, 100);

                if (AssetCache.needsWorkaround()) {
                    BwbxUtil.setMultifileCached();
                }
                return;
            }
        }

        // Start statistics and event 4 are sent while downloadStartStatistics is false; this class
        // writes that flag only as false, on a reset above and when a pass completes.
        if (PreferencesHelperBridge.getBoolean(BwbxUtil.appContext, "lebian_module_dloadinfo", "downloadStartStatistics", false) == false) {
            GameUtil.getIntance().bwbxDownloadStatistics(1);
            EventSender.sendEvent(BwbxUtil.appContext, 4);
        }

        boolean showDialogAlways = GlobalSettingsHelper.getGlobalBoolean(BwbxUtil.appContext, "SHOW_FIRST_DIALOG_ALWAYS_BWBX", false);
        BwbxUtil.setMultifileCached();

        // 如果网络未连接
        if (!UserFlagUtil.isConnected(BwbxUtil.appContext)) {
            // With no connection the whole task is re-posted in 5 seconds; removing pending
            // callbacks first keeps at most one queued copy.
            Log.d("lbplatform BwbxUtil", "network not available");
            BwbxUtil.isQuiet = false;
            BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.downloadAllTask);
            BwbxUtil.progressHandler.postDelayed(BwbxUtil.downloadAllTask, 5000);
            BwbxUtil.canShowDialog = false;
            return;
        }

        if (BwbxUtil.floatWindowShown || !wifiOnly || (UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext) && !showDialogAlways) || BwbxUtil.isFinishing) {
            boolean forceWifi;
            // Parsed as (connected and unmetered Wi-Fi) or isFinishing; when true, the loop below
            // stops on a non-Wi-Fi network unless forceMobileDownload is set or the float window
            // is shown.
            forceWifi = UserFlagUtil.isConnected(BwbxUtil.appContext) && UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext) || BwbxUtil.isFinishing;
            Log.d("lbplatform BwbxUtil", "checkNetChange:" + forceWifi);

            // isFinishing is consumed here and set again at the end only when a pass ends
            // incomplete without being stopped.
            BwbxUtil.isFinishing = false;

            // An empty list or notify switch 5 being off leads to a 3-second pause; otherwise the
            // list order is rebuilt with reorderOrigin.
            if (BwbxUtil.fileSetDl.size() <= 0 || !GameUtil.getIntance().getNotifySwitch(5)) {
                try {
                    sleep(3000);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } else {
                BwbxUtil.reorderOrigin();
            }

            // Switch 10 enables server rotation; when it is off, serviceIndex is reset to 0 before
            // every entry.
            boolean confuseUrlEnable = GameUtil.getIntance().getNotifySwitch(10);

            // Captured once, so a check that was running at the start keeps this pass from being
            // declared finished even if every entry succeeds.
            boolean cacheChecking = GameUtil.isCacheChecking(BwbxUtil.appContext);
            ConnectivityManager manager = (ConnectivityManager) BwbxUtil.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            int serviceIndex = 0;

            String twZipPath = GameUtil.getTwLoadPath(BwbxUtil.appContext);
            // The tw load path is expected to contain ".dload"; its target is the same path
            // without that suffix, e.g. "a/b.dload" gives "a/b". When that file exists, entries
            // may be extracted from it instead of downloaded.
            String twTargetPath = twZipPath.substring(0, twZipPath.lastIndexOf(".dload"));
            boolean twExists = new File(twTargetPath).exists();
            Log.d("lbplatform BwbxUtil", "twZipExists:" + twExists);
            // posSize holds the byte offset, the region length and the block number of the current
            // block entry. The first two are filled by AssetRedirector and the third is parsed
            // from the list entry.
            long[] posSize = new long[3];
            boolean shouldStop = false;
            // Stays true only if no entry fails, the network stays up and the pass is not
            // cancelled; it decides between completion and rescheduling after the loop.
            boolean allDownloaded = true;
            for (int count = 0; ; ) {
                String downloadName;
                boolean blockBody;
                // The list is read under staticLock so another thread can replace it; isSwitch
                // restarts the scan from index 0.
                synchronized (BwbxUtil.staticLock) {
                    if (BwbxUtil.isSwitch) {
                        count = 0;
                        BwbxUtil.isSwitch = false;
                    }

                    if (count >= BwbxUtil.fileSetDl.size()) {
                        break;
                    }

                    String rawEntry = BwbxUtil.fileSetDl.get(count++);
                    blockBody = false;
                    // An entry "name:7" yields file "name", block number 7 and blockBody true. An
                    // entry without a colon, or one like "a:b:c", is handled as a whole file named
                    // by its first part.
                    String[] entryParts = rawEntry.split(":");
                    rawEntry = entryParts[0];
                    if (entryParts.length == 2) {
                        blockBody = true;
                        posSize[2] = Integer.parseInt(entryParts[1]);
                        if (BwbxUtil.DEBUG) {
                            Log.d("ue4", "[" + (count - 1) + "]next filename:" + rawEntry + "next bno:" + posSize[2]);
                        }
                    }

                    downloadName = rawEntry;
                    // From here on isBigAsset follows the current entry, so the final
                    // verifyBigAssetMd5 call depends on the last entry read.
                    isBigAsset = blockBody;
                }

                // When chooseDownloadByUser is set, the else branch cancels the pass at the first
                // entry.
                if (!BwbxUtil.chooseDownloadByUser) {
                    String topActivity = GameUtil.getTopActivity(BwbxUtil.appContext);
                    // Returns at once, without rescheduling and without touching the completion
                    // flags.
                    if (topActivity != null && topActivity.contains("NextChapter")) {
                        Log.d("lbplatform BwbxUtil", "stop download in NextChapter");
                        return;
                    }
                    NetworkInfo netInfo = null;
                    try {
                        netInfo = manager.getActiveNetworkInfo();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // A missing network only marks the pass incomplete; the entry is still
                    // attempted below.
                    if (netInfo == null || !netInfo.isConnected()) {
                        Log.d("lbplatform BwbxUtil", "network not available now");
                        allDownloaded = false;
                    } else {
                        // On a non-Wi-Fi network under forceWifi, it waits 500 ms, then clears the
                        // speed statistics, re-posts the task in 5 seconds, sends message 4 with
                        // arg2 2 and stops the pass.
                        if (!BwbxUtil.floatWindowShown && forceWifi && !BwbxUtil.forceMobileDownload
                                && netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                            SystemClock.sleep(500);
                            if (netInfo.getType() != ConnectivityManager.TYPE_WIFI) {
                                Log.d("lbplatform BwbxUtil", "wifi not available now");

                                BwbxUtil.dlAllTime = 0L;
                                BwbxUtil.dlAllSize = 0L;
                                BwbxUtil.currentDownloadingName = null;

                                BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.downloadAllTask);
                                BwbxUtil.progressHandler.postDelayed(BwbxUtil.downloadAllTask, 5000);
                                BwbxUtil.progressHandler.removeMessages(4);
                                Message message = BwbxUtil.progressHandler.obtainMessage(4);
                                message.arg2 = 2;
                                BwbxUtil.progressHandler.sendMessageDelayed(message, 0);
                                shouldStop = true;
                                allDownloaded = false;
                                break;     // 不在移动网络下载游戏资源
                            }
                        }
                    }

                    if (BwbxUtil.DEBUG) {
                        Log.d("lbplatform BwbxUtil", "f=" + downloadName);
                    }

                    int attempts = BwbxUtil.retryTimes;
                    // Each entry starts with retryTimes attempts against its first server.
                    BwbxUtil.retryLeft = attempts;

                    // A download is written to name plus ".dload" and renamed on success. With
                    // cachePath "/c/" and entry "a/b.pak", it goes to "/c/a/b.pak.dload", and the
                    // last dot gives the target "/c/a/b.pak".
                    String savePath = new StringBuffer(BwbxUtil.cachePath).append(downloadName).append(".dload").toString();
                    String targetPath = savePath.substring(0, savePath.lastIndexOf('.'));
                    File targetFile = new File(targetPath);
                    File destFile = new File(savePath);
                    // Whole files are skipped when the target exists or the AssetCache already has
                    // them inflated; block entries never skip here, because AssetRedirector
                    // decides below whether data is still missing.
                    if ((!blockBody && AssetCache.needsWorkaround() && AssetCache.getMainCache().isInflated(downloadName))
                            || (!blockBody && new File(targetPath).exists())) {
                        continue;
                    }

                    if (BwbxUtil.isGameUpdated(BwbxUtil.appContext, downloadName)) {
                        String updatePath = BwbxUtil.getGameUpdatedResPath(BwbxUtil.appContext, downloadName);
                        // If moving the game-updated copy fails, the entry falls through to the tw
                        // zip and HTTP.
                        if (GameUtil.moveTo(updatePath, targetPath)) {
                            Log.d("lbplatform BwbxUtil", "has updated:" + updatePath);
                            continue;
                        }
                        Log.d("lbplatform BwbxUtil", "game update file rename failed:" + updatePath);
                    }

                    if (twExists && BwbxUtil.extractFromZip(downloadName, false)) {
                        continue;
                    }

                    // A leftover partial ".dload" file is deleted so the download starts from an
                    // empty file.
                    if (destFile.exists()) {
                        destFile.delete();
                    }

                    if (!blockBody) {
                        synchronized (BwbxUtil.downloadLock) {
                            // Under downloadLock, an entry equal to missingFileName is skipped,
                            // and for other whole files currentDownloadingName is published to
                            // other threads.
                            if (downloadName.equals(BwbxUtil.missingFileName)) {
                                continue;
                            }
                            BwbxUtil.currentDownloadingName = downloadName;
                        }
                    }

                    // A file that ended on server 2 makes the next one start at 0, while an index
                    // of 1 carries over.
                    if (serviceIndex == 2 || !confuseUrlEnable) {
                        serviceIndex = 0;
                    }

                    // In downloadMode 1, block entries request bigAssetPath instead of their own
                    // name.
                    String reqName = (blockBody && (BwbxUtil.downloadMode == 1))? BwbxUtil.bigAssetPath : downloadName;

                    String downloadUrl = new StringBuffer(BwbxUtil.getBaseUrl(serviceIndex))
                            .append(BwbxUtil.encodeUrl(reqName)).toString();
                    byte[] blockData = null;

                    if (blockBody) {
                        if (BwbxUtil.DEBUG) {
                            Log.d("lbplatform BwbxUtil", "1 pos:" + posSize[0] + " size:" + posSize[1]);
                        }

                        // The next incomplete region of the block fills posSize; if there is none,
                        // the entry is done, and otherwise a buffer of the region length receives
                        // the bytes.
                        if (AssetRedirector.nextIncompeleteDataRegion(downloadName, posSize)) {
                            if (BwbxUtil.DEBUG) {
                                Log.d("lbplatform BwbxUtil", "pos:" + posSize[0] + " size:" + posSize[1]);
                            }
                            blockData = new byte[(int)posSize[1]];
                        } else {
                            continue;
                        }
                    }

                    int maintainRetry = 0;
                    // Each turn makes one HTTP attempt; the loop ends on success or after every
                    // server has used up its retries.
                    do {
                        String noSuffixSavePath = savePath.substring(0, savePath.lastIndexOf('.'));
                        // Inside this loop targetFile names the ".dload" file and destFile the
                        // final path, the reverse of the names used above.
                        targetFile = new File(savePath);
                        destFile = new File(noSuffixSavePath);
                        long downloadSize = BwbxUtil.downloadFileHttp(savePath, downloadUrl, blockData, (int)posSize[0], (int)posSize[1]);
                        // An MD5 mismatch on a whole file becomes an error and sets retryLeft to
                        // 0, so the decrement below moves straight to the next server.
                        if (!blockBody && downloadSize >= 0L && !BwbxUtil.checkMd5(downloadName, savePath)) {
                            downloadSize = BwbxUtil.ERR_MD5_MIS;
                            BwbxUtil.retryLeft = 0;
                        }
                        if (BwbxUtil.DEBUG) {
                            Log.d("lbplatform BwbxUtil", "auto download " + downloadName + " length=" + downloadSize);
                        }
                        if (downloadSize >= 0L) {
                            if (!blockBody) {
                                targetFile.renameTo(destFile);
                            }

                            if (blockBody || destFile.exists()) {
                                BwbxUtil.setCached(downloadName, noSuffixSavePath, false);
                                // Progress grows by the final file's length, or by the region
                                // length for a block, whose bytes are then written through
                                // AssetRedirector at the region offset under the block number.
                                BwbxUtil.downloadedProgress(blockData == null ? destFile.length() : blockData.length);
                                targetFile.delete();

                                if (blockBody) {
                                    if (BwbxUtil.DEBUG) {
                                        Log.d("lbplatform BwbxUtil", "f:" + downloadName + " retBuf:" + blockData
                                                + " length:" + blockData.length
                                                + " pos:" + (int)posSize[0]
                                                + " retBuf[0]: " + (int)blockData[0]
                                                + " retBuf[1]: " + (int)blockData[1]);
                                    }
                                    boolean writeSuccess = AssetRedirector.writeData(downloadName, blockData,
                                            (int)posSize[0], (int)posSize[2]);
                                    if (BwbxUtil.DEBUG) {
                                        Log.d("lbplatform BwbxUtil", "writeSuccess:" + writeSuccess);
                                    }
                                }
                            } else {
                                long errorCode = BwbxUtil.ERR_RENAME_FAIL;
                                Log.d("lbplatform BwbxUtil", "rename file failed: " + destFile.getPath());
                                // Failure reports are capped across the pass by failedCount
                                // against maxRetry; later failures are only logged.
                                if (BwbxUtil.failedCount < BwbxUtil.maxRetry) {
                                    BwbxUtil.failedCount++;
                                    BwbxUtil.handleDownloadFailed(errorCode, BwbxUtil.responseCode, downloadUrl);
                                }
                                allDownloaded = false;
                            }

                            synchronized (BwbxUtil.downloadLock) {
                                // Wakes one thread waiting on downloadLock when
                                // isCurrentDownloading is set.
                                if (BwbxUtil.isCurrentDownloading) {
                                    BwbxUtil.downloadLock.notify();
                                }
                            }
                            break;
                        } else {
                            if (blockBody) {
                                // A failed block attempt resets that block's incomplete index and
                                // starts over with a fresh buffer.
                                AssetRedirector.resetIncompleteBlockIndex(downloadName, (int)posSize[2]);
                                blockData = new byte[(int)posSize[1]];
                            }
                            // After a FileNotFoundException the cache root is recomputed, and the
                            // next attempt writes under the new cachePath.
                            if (BwbxUtil.exceptionInfo != null && BwbxUtil.exceptionInfo.contains("FileNotFoundException")) {
                                GameUtil.setResRootData(BwbxUtil.appContext);
                                BwbxUtil.cachePath = GameUtil.getCachePath(BwbxUtil.appContext, String.valueOf(BwbxUtil.versionCode));
                                savePath = new StringBuffer(BwbxUtil.cachePath).append(downloadName)
                                        .append(".dload").toString();
                                Log.d("lbplatform BwbxUtil", "targetSavePath changed:" + savePath);
                            }
                        }
                        synchronized (BwbxUtil.downloadLock) {
                            // With retryTimes 3 an entry gets three attempts on each of three
                            // servers, nine in all, before it is reported as failed and skipped.
                            if (--BwbxUtil.retryLeft <= 0) {
                                // 重试次数用完后切换下一个服务器再试
                                if (maintainRetry < 2) {
                                    maintainRetry++;
                                    BwbxUtil.retryLeft = BwbxUtil.retryTimes;
                                    ++serviceIndex;
                                    serviceIndex %= 3;
                                    downloadUrl = new StringBuffer(BwbxUtil.getBaseUrl(serviceIndex))
                                            .append(BwbxUtil.encodeUrl(reqName)).toString();
                                } else {
                                    if (BwbxUtil.failedCount < BwbxUtil.maxRetry) {
                                        BwbxUtil.failedCount++;
                                        BwbxUtil.handleDownloadFailed(downloadSize, BwbxUtil.responseCode, downloadUrl);
                                    }
                                    Log.d("lbplatform BwbxUtil", "auto dload failed, skip " + downloadName);
                                    // The pass continues with the next entry, but a failed entry
                                    // keeps it from being declared complete.
                                    allDownloaded = false;
                                    break;
                                }
                            }
                        }
                    } while (true);
                } else {
                    Log.d("lbplatform BwbxUtil", "cancel download");
                    shouldStop = true;
                    allDownloaded = false;
                    break;
                }
            }

            // Completion requires every entry to succeed and no cache check to have been running
            // when the loop began.
            if (allDownloaded && !cacheChecking) {
                Log.d("lbplatform BwbxUtil", "load finish");

                BwbxUtil.sendDownloadProportionInfo(BwbxUtil.appContext, 100);
                BwbxUtil.downloadFinish(BwbxUtil.appContext);
                // The stored downloaded size for this version is set to the full original size.
                GameUtil.setDownloadedSize(BwbxUtil.appContext, Integer.toString(BwbxUtil.versionCode),
                        GameUtil.getIntance().getOrigSize(false));

                // Marks isMultiEnd and cancels the current listener's timer when one is running.
                if (BwbxUtil.currentListener != null && BwbxUtil.currentListener.timer != null) {
                    BwbxUtil.isMultiEnd = true;
                    BwbxUtil.currentListener.timer.cancel();
                    Log.e("lbplatform BwbxUtil", "match is end!");
                }

                GameUtil.getIntance().bwbxDownloadStatistics(2);
                PreferencesHelperBridge.putBoolean(BwbxUtil.appContext, "lebian_module_dloadinfo", "downloadStartStatistics", false);

                if (isBigAsset) {
                    BwbxUtil.verifyBigAssetMd5();
                }
            } else {
                if (shouldStop == false) {
                    // An incomplete pass that was not stopped sets isFinishing, which lets the
                    // next run pass the Wi-Fi gate and enforce Wi-Fi inside the loop.
                    BwbxUtil.isFinishing = true;
                }

                if (!BwbxUtil.chooseDownloadByUser) {
                    // Unless the user chose the download, the task is re-posted at once to try the
                    // remaining entries.
                    BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.downloadAllTask);
                    BwbxUtil.progressHandler.post(BwbxUtil.downloadAllTask);
                }

                BwbxUtil.isQuiet = false;
            }
        } else {
            // In this branch the Wi-Fi rule blocks downloading, and the pass decides whether to
            // prompt and then retries in 5 seconds.
            Log.d("lbplatform BwbxUtil", "wifi not available");
            BwbxUtil.isQuiet = false;
            boolean showDialogWithoutWifi = GlobalSettingsHelper.getGlobalBoolean(BwbxUtil.appContext, "SHOW_FIRST_DIALOG_WITHOUT_WIFI_BWBX", true);
            PreferencesHelperBridge.remove(BwbxUtil.appContext, "lebian_module_dloadinfo", "restartAfterDl");
            // Behavior 2 from the A/B test, a pending restartAfterDl, or the no-Wi-Fi dialog
            // setting being off skips the prompt.
            int behavior = AbTestManager.getInstance(BwbxUtil.appContext).getBehavior(0);
            if (showDialogWithoutWifi && behavior != 2 && !restartAfterDl
                    && (!UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext) || showDialogAlways)) {
                // Message 4 with arg2 1 is sent after 8 seconds only from the second blocked check
                // on, and only if the previous prompt was not handled.
                if (BwbxUtil.wifiCheckedOnce && !BwbxUtil.wifiDialogHandled) {
                    BwbxUtil.progressHandler.removeMessages(4);
                    Message message = BwbxUtil.progressHandler.obtainMessage(4);
                    message.arg2 = 1;
                    BwbxUtil.progressHandler.sendMessageDelayed(message, 8000);
                }
                BwbxUtil.wifiDialogHandled = false;
                BwbxUtil.wifiCheckedOnce = true;
            } else {
                BwbxUtil.onWifiDialogSkipped();
            }
            // This branch always re-posts the task in 5 seconds, whether or not a prompt was sent.
            BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.downloadAllTask);
            BwbxUtil.progressHandler.postDelayed(BwbxUtil.downloadAllTask, 5000);
        }
    }
}
