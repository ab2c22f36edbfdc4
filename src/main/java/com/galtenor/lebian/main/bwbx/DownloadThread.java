/*
 * Runs on a background thread and downloads each entry of BwbxUtil.fileSetDl into the cache
 * directory, then either records success or schedules another attempt. run first waits up to about
 * a minute for a cache check to finish and counts what is already cached. It returns early when an
 * earlier run was marked successful and the cache is complete; otherwise it checks for a network
 * and wifi, which may lead to a dialog message and a retry. The loop downloads missing files with
 * retries over three servers and writes big asset blocks through AssetRedirector. It shares state
 * with BwbxUtil's static fields and its handler, which receives retryTask and message 4.
 */
package com.galtenor.lebian.main.bwbx;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.galtenor.lebian.main.AbTestManager;
import com.galtenor.lebian.main.SwitchConfig;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.StatsReporter;
import com.galtenor.lebian.main.bwbx.multifile.MultiFileManager;
import com.galtenor.lebian.main.NetworkUtil;
import com.galtenor.lebian.main.PrefsUtil;

import java.io.File;

final class DownloadThread extends Thread {
    /**
     * When true, run will not start on a non-wifi connection unless BwbxUtil.ignoreWifi or
     * netRetry is set, and takes the wifi dialog path instead.
     */
    final boolean wifiOnly;

    DownloadThread(String name, boolean wifiOnly) {
        super(name);
        this.wifiOnly = wifiOnly;
    }

    @Override
    public void run() {
        boolean restartAfterDl;
        boolean isBigAsset;
        boolean alwaysShowDialog;
        boolean checkNetChange;
        boolean backupSwitch;
        boolean cacheChecking;
        boolean isTwZipExists;
        long posSize[];
        int entryIndex;
        int successCount;
        int serverIndex;
        // set when the loop was left because of a cancel or a lost wifi connection
        boolean interrupted = false;
        if (BwbxUtil.isInternalPkg()) {
            Log.d("lbplatform BwbxUtil", "downloadAll: is internal pkg ");
            return;
        }
        // The flag is read and cleared at once, so it only affects this run, where it keeps the
        // wifi dialog at the wifi check from being shown.
        restartAfterDl = PrefsUtil.getBoolean(BwbxUtil.context, "lebian_module_dloadinfo", "restartAfterDl", false);
        if (restartAfterDl) {
            PrefsUtil.remove(BwbxUtil.context, "lebian_module_dloadinfo", "restartAfterDl");
        }
        int delaySeconds = 0;
        // Polls once a second while a cache check runs; the post-increment allows at most 60
        // sleeps, after which the download continues even if the check is still going.
        while(GameUtil.isCacheChecking(BwbxUtil.context) && (delaySeconds++) < 60) {
            try {
                Thread.sleep(1000L);
            } catch(Exception ex) {
                ex.printStackTrace();
            }
        }
        Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("run: ").append(BwbxUtil.cachePath).append(" ver").append(BwbxUtil.version).toString());
        isBigAsset = BwbxUtil.isBigAsset(BwbxUtil.context);
        if(new File(BwbxUtil.cachePath).exists()) {
            // The cached count is the file count, minus one for AndroidManifest.xml if present;
            // with a merged multifile, the merged container counts as its merged members. For
            // example, 10 files including the manifest and one container holding 5 give 10 - 1 - 1
            // + 5 = 13.
            BwbxUtil.cachedCount = GameUtil.getFilesCount(new File(BwbxUtil.cachePath));
            BwbxUtil.cachedSize = GameUtil.getDownloadedSize(BwbxUtil.context, String.valueOf(BwbxUtil.version));
            File manifestFile = new File((new StringBuilder()).append(GameUtil.getCachePath(BwbxUtil.context)).append("AndroidManifest.xml").toString());
            if(manifestFile.exists()) {
                BwbxUtil.cachedCount--;
            }
            BwbxUtil.cacheCounted = true;
            if(MultiFileManager.isEnabled() && MultiFileManager.getInstance().isMerged()) {
                BwbxUtil.cachedCount--;
                BwbxUtil.cachedCount += MultiFileManager.getInstance().getMergedCount();
            }
            Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("last count:").append(BwbxUtil.cachedCount).append(" size:").append(BwbxUtil.cachedSize).toString());
        }
        // An earlier success is trusted only if the zip exists, or the cache directory exists with
        // a complete count, and no cache check is running. Otherwise both flags are cleared so
        // this run reports its start and must earn success again.
        if(PrefsUtil.getBoolean(BwbxUtil.context, "lebian_module_dloadinfo", "success", false)) {
            String zipPath = GameUtil.getZipPath(BwbxUtil.context, false);
            if((new File(zipPath).exists() || new File(BwbxUtil.cachePath).exists() && !BwbxUtil.isCountIncomplete(BwbxUtil.cachedCount))
                    && !GameUtil.isCacheChecking(BwbxUtil.context)) {
                Log.d("lbplatform BwbxUtil", "load finished");
                boolean allCached;
                if(isBigAsset) {
                    BwbxUtil.finishBigAsset();
                    allCached = true;
                } else {
                    allCached = BwbxUtil.checkAllCached();
                }
                // The download is marked finished only when everything is cached and no zip file
                // is left at zipPath.
                if(allCached && !new File(zipPath).exists()) {
                    BwbxUtil.setDownloadFinished(true);
                }
                BwbxUtil.sendDownloadProportionInfo(BwbxUtil.context, 100);
                if(MultiFileManager.isEnabled())
                    BwbxUtil.setMultifileCached();
                return;
            }
            PrefsUtil.putBoolean(BwbxUtil.context, "lebian_module_dloadinfo", "downloadStartStatistics", false);
            PrefsUtil.putBoolean(BwbxUtil.context, "lebian_module_dloadinfo", "success", false);
        }
        if(!PrefsUtil.getBoolean(BwbxUtil.context, "lebian_module_dloadinfo", "downloadStartStatistics", false)) {
            GameUtil.getIntance().bwbxDownloadStatistics(1);
            StatsReporter.report(BwbxUtil.context, 4);
        }
        alwaysShowDialog = SwitchConfig.getBoolean(BwbxUtil.context, "SHOW_FIRST_DIALOG_ALWAYS_BWBX", false);
        BwbxUtil.setMultifileCached();
        // Without any network the thread clears its running flags and reposts retryTask for 5
        // seconds later; removing it first keeps a single pending retry.
        if(!NetworkUtil.isNetworkAvailable(BwbxUtil.context)) {
            Log.d("lbplatform BwbxUtil", "network not available");
            BwbxUtil.downloading = false;
            BwbxUtil.handler.removeCallbacks(BwbxUtil.retryTask);
            BwbxUtil.handler.postDelayed(BwbxUtil.retryTask, 5000L);
            BwbxUtil.autoDownloadRunning = false;
            return;
        }
        // The wifi gate applies only to wifiOnly threads that are not ignoring wifi and not on a
        // network retry. It triggers when wifi is missing or SHOW_FIRST_DIALOG_ALWAYS_BWBX forces
        // the dialog.
        if(!BwbxUtil.ignoreWifi && wifiOnly && (!NetworkUtil.isWifiConnected(BwbxUtil.context) || alwaysShowDialog) && !BwbxUtil.netRetry) {
            Log.d("lbplatform BwbxUtil", "wifi not available");
            BwbxUtil.downloading = false;
            boolean showWithoutWifi = SwitchConfig.getBoolean(BwbxUtil.context, "SHOW_FIRST_DIALOG_WITHOUT_WIFI_BWBX", true);
            PrefsUtil.remove(BwbxUtil.context, "lebian_module_dloadinfo", "restartAfterDl");
            int behavior = AbTestManager.getInstance(BwbxUtil.context).getBehavior(0);
            // The dialog path is taken unless the switch disables it, the A/B behavior is 2, or a
            // restart flag was read; otherwise startWithoutWifi is called. Message 4 with arg2 1
            // is queued for 90 seconds only when a dialog is already pending and was not canceled.
            // Both paths end with a retry in 5 seconds.
            if(showWithoutWifi && behavior != 2 && !restartAfterDl && (!NetworkUtil.isWifiConnected(BwbxUtil.context) || alwaysShowDialog)) {
                if(BwbxUtil.wifiDialogPending && !BwbxUtil.wifiDialogCanceled) {
                    BwbxUtil.handler.removeMessages(4);
                    Message msg = BwbxUtil.handler.obtainMessage(4);
                    msg.arg2 = 1;
                    BwbxUtil.handler.sendMessageDelayed(msg, 90000L);
                }
                BwbxUtil.wifiDialogCanceled = false;
                BwbxUtil.wifiDialogPending = true;
            } else {
                BwbxUtil.startWithoutWifi();
            }
            BwbxUtil.handler.removeCallbacks(BwbxUtil.retryTask);
            BwbxUtil.handler.postDelayed(BwbxUtil.retryTask, 5000L);
            return;
        }
        // By operator precedence this is (network available and wifi connected) or netRetry; when
        // true, the loop checks before each entry that the connection is still wifi.
        checkNetChange = NetworkUtil.isNetworkAvailable(BwbxUtil.context) && NetworkUtil.isWifiConnected(BwbxUtil.context) || BwbxUtil.netRetry;
        Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("checkNetChange:").append(checkNetChange).toString());
        BwbxUtil.netRetry = false;
        // With entries present and switch 5 on, the list is reordered; otherwise the thread only
        // waits 3 seconds before starting.
        if(BwbxUtil.fileSetDl.size() > 0 && GameUtil.getIntance().getNotifySwitch(5)) {
            BwbxUtil.reorderOrigin();
        } else {
            try {
                Thread.sleep(3000L);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // backupSwitch lets the chosen server carry over between entries, and cacheChecking, read
        // once here, later blocks the success path even if every entry downloads.
        backupSwitch = GameUtil.getIntance().getNotifySwitch(10);
        cacheChecking = GameUtil.isCacheChecking(BwbxUtil.context);
        ConnectivityManager connManager = (ConnectivityManager)BwbxUtil.context.getSystemService("connectivity");
        String twLoadPath = GameUtil.getTwLoadPath(BwbxUtil.context);
        // The tw zip path is the tw load path with its ".dload" suffix removed; the path must
        // contain ".dload", otherwise lastIndexOf returns -1 and substring throws.
        isTwZipExists = new File(twLoadPath.substring(0, twLoadPath.lastIndexOf(".dload"))).exists();
        Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("twZipExists:").append(isTwZipExists).toString());
        // posSize[0] and posSize[1] hold the position and size of a big asset region, passed as
        // offset and length to downloadFile; posSize[2] holds the entry's block number.
        posSize = new long[3];
        entryIndex = 0;
        serverIndex = 0;
        // successCount works as a flag: it starts at 1, and any failure, cancel or lost connection
        // sets it to 0, which turns the end of run into a retry.
        successCount = 1;
        // entryIndex is the index of the next entry in fileSetDl. Every path that finishes an
        // entry, whether it succeeded, failed or was skipped, sets it to nextIndex, and the loop
        // ends once it reaches the list size.
        while(true) {
            String fDl;
            int nextIndex;
            synchronized(BwbxUtil.fileListLock) {
                // A switch request restarts the list from index 0 under the list lock; entries
                // already on disk are then skipped by the existence checks further down.
                if(BwbxUtil.isSwitch) {
                    BwbxUtil.isSwitch = false;
                    entryIndex = 0;
                }
                if(entryIndex >= BwbxUtil.fileSetDl.size()) {
                    break;
                }
                nextIndex = entryIndex + 1;
                // Entries are "name" or "name:number". The two-part form marks a big asset block
                // whose number goes to posSize[2] and overrides the isBigAsset value read before
                // the loop. A non-numeric number throws NumberFormatException out of run, and more
                // than one colon makes the entry a plain file named by its first part.
                String values[] = BwbxUtil.fileSetDl.get(entryIndex).split(":");
                fDl = values[0];
                if(values.length == 2) {
                    posSize[2] = Integer.parseInt(values[1]);
                    if(BwbxUtil.DEBUG)
                        Log.d("ue4", (new StringBuilder()).append("[").append(nextIndex - 1).append("]next filename:").append(fDl).append("next bno:").append(posSize[2]).toString());
                    isBigAsset = true;
                } else {
                    isBigAsset = false;
                }
            }
            if(BwbxUtil.downloadCanceled) {
                Log.d("lbplatform BwbxUtil", "cancel download");
                interrupted = true;
                successCount = 0;
                break;
            }
            String topActivity = GameUtil.getTopActivity(BwbxUtil.context);
            // Leaving here skips both the success and retry handling at the end, so downloading
            // stays as it was and no retryTask is posted.
            if(topActivity != null && topActivity.contains("NextChapter")) {
                Log.d("lbplatform BwbxUtil", "stop download in NextChapter");
                return;
            }
            NetworkInfo networkinfo;
            try {
                networkinfo = connManager.getActiveNetworkInfo();
            } catch(Exception e) {
                e.printStackTrace();
                networkinfo = null;
            }
            // When no connection is active the entry is still attempted, but successCount is
            // cleared so the run cannot finish as a success.
            if(networkinfo != null && networkinfo.isConnected()) {
                // On a non-wifi connection, with mobile data not allowed, the check is repeated
                // after 500 ms to allow for a brief switch between networks. If wifi is still
                // absent, the speed counters are reset, a retry is posted, message 4 with arg2 2
                // is sent at once, and the loop stops as interrupted.
                if(!BwbxUtil.ignoreWifi && checkNetChange && !BwbxUtil.mobileDataAllowed && networkinfo.getType() != ConnectivityManager.TYPE_WIFI) {
                    SystemClock.sleep(500L);
                    networkinfo = connManager.getActiveNetworkInfo();
                    if(networkinfo == null || networkinfo.getType() != ConnectivityManager.TYPE_WIFI) {
                        Log.d("lbplatform BwbxUtil", "wifi not available now");
                        BwbxUtil.dlAllTime = 0L;
                        BwbxUtil.dlAllSize = 0L;
                        BwbxUtil.downloadingFile = null;
                        BwbxUtil.handler.removeCallbacks(BwbxUtil.retryTask);
                        BwbxUtil.handler.postDelayed(BwbxUtil.retryTask, 5000L);
                        BwbxUtil.handler.removeMessages(4);
                        Message msg = BwbxUtil.handler.obtainMessage(4);
                        msg.arg2 = 2;
                        BwbxUtil.handler.sendMessageDelayed(msg, 0L);
                        interrupted = true;
                        successCount = 0;
                        break;
                    }
                }
            } else {
                Log.d("lbplatform BwbxUtil", "network not available now");
                successCount = 0;
            }
            if(BwbxUtil.DEBUG)
                Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("f=").append(fDl).toString());
            // Every entry starts with the full retry budget for its first server.
            BwbxUtil.retryLeft = BwbxUtil.retryCount;
            // The temporary name appends ".dload" and the finished name drops it again. For
            // example, entry "a/b.pak" downloads to cachePath + "a/b.pak.dload" and is renamed to
            // cachePath + "a/b.pak".
            String fLoad = (new StringBuffer(BwbxUtil.cachePath)).append(fDl).append(".dload").toString();
            String donePath = fLoad.substring(0, fLoad.lastIndexOf('.'));
            File tmp = new File(fLoad);
            File file = new File(donePath);
            // Ordinary files are skipped when the multifile manager has them cached or the
            // finished file exists. Big asset entries always pass those two checks. Any entry
            // found in an existing tw zip is skipped.
            if((isBigAsset || !MultiFileManager.isEnabled() || !MultiFileManager.getInstance().isCached(fDl)) && (isBigAsset || !file.exists()) && (!isTwZipExists || !BwbxUtil.existsInTwZip(fDl, false))) {
                // A leftover temporary file is deleted so the download starts from an empty file.
                if(tmp.exists()) {
                    tmp.delete();
                }
                if(!isBigAsset) {
                    // An entry equal to BwbxUtil.requestedFile is not downloaded by this loop; any
                    // other ordinary file is published as downloadingFile under the same lock.
                    synchronized(BwbxUtil.downloadLock) {
                        if(fDl.equals(BwbxUtil.requestedFile)) {
                            entryIndex = nextIndex;
                            interrupted = false;
                            continue;
                        }
                        BwbxUtil.downloadingFile = fDl;
                    }
                }
                // serverIndex carries over from the previous entry, so a file starts on the server
                // used last, except that index 2 or a disabled backup switch falls back to server
                // 0.
                if(serverIndex == 2 || !backupSwitch) {
                    serverIndex = 0;
                }
                String remoteName;
                // In big asset mode 1 every block is fetched from the single remote named
                // bigAssetName rather than from the entry name.
                if(isBigAsset && BwbxUtil.bigAssetMode == 1) {
                    remoteName = BwbxUtil.bigAssetName;
                } else {
                    remoteName = fDl;
                }
                String url = (new StringBuffer(BwbxUtil.getServerUrl(serverIndex))).append(BwbxUtil.getRemotePath(remoteName)).toString();
                byte blockData[];
                if(isBigAsset) {
                    if(BwbxUtil.DEBUG)
                        Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("1 pos:").append(posSize[0]).append(" size:").append(posSize[1]).toString());
                    // The region lookup fills posSize[0] and posSize[1]; false means the entry has
                    // no incomplete region left, so it counts as done. The block buffer is sized
                    // from posSize[1] cast to int.
                    if(!AssetRedirector.nextIncompeleteDataRegion(fDl, posSize)) {
                        entryIndex = nextIndex;
                        interrupted = false;
                        continue;
                    }
                    if(BwbxUtil.DEBUG)
                        Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("pos:").append(posSize[0]).append(" size:").append(posSize[1]).toString());
                    blockData = new byte[(int)posSize[1]];
                } else {
                    blockData = null;
                }
                int serverSwitches = 0;
                while(true) {
                    // The paths are rebuilt on every attempt because the failure branch can move
                    // fLoad to a new cache root.
                    String fDone = fLoad.substring(0, fLoad.lastIndexOf('.'));
                    File tmpFile = new File(fLoad);
                    File doneFile = new File(fDone);
                    long length = BwbxUtil.downloadFile(fLoad, url, blockData, (int)posSize[0], (int)posSize[1]);
                    // A checksum mismatch replaces the length with ERR_MD5_MIS and empties the
                    // retry budget. If that code takes the failure branch, the decrement there
                    // leaves retryLeft below 1, so the next attempt goes straight to another
                    // server.
                    if(!isBigAsset && length >= 0L && !BwbxUtil.verifyMd5(fDl, fLoad)) {
                        length = BwbxUtil.ERR_MD5_MIS;
                        BwbxUtil.retryLeft = 0;
                    }
                    if(BwbxUtil.DEBUG)
                        Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("auto download ").append(fDl).append(" length=").append(length).toString());
                    if(length >= 0L) {
                        if(!isBigAsset) {
                            tmpFile.renameTo(doneFile);
                        }
                        // A rename that leaves no finished file is reported through
                        // handleDownloadFailed while failReportCount is below maxFailReports.
                        if(!isBigAsset && !doneFile.exists()) {
                            Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("rename file failed: ").append(doneFile.getPath()).toString());
                            long renameError = BwbxUtil.ERR_RENAME_FAIL;
                            if(BwbxUtil.failReportCount < BwbxUtil.maxFailReports) {
                                BwbxUtil.failReportCount++;
                                BwbxUtil.handleDownloadFailed(renameError, BwbxUtil.failReportType, url);
                                successCount = 0;
                            }
                        } else {
                            BwbxUtil.setCached(fDl, fDone, false);
                            // Progress counts the finished file's length for ordinary files and
                            // the block length for big assets.
                            BwbxUtil.downloadedProgress(blockData == null ? new File(fDone).length() : blockData.length);
                            tmpFile.delete();
                            if(isBigAsset) {
                                if(BwbxUtil.DEBUG)
                                    Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("f:").append(fDl).append(" retBuf:").append(blockData).append(" length:").append(blockData.length).append(" pos:").append((int)posSize[0]).append(" retBuf[0]: ").append(blockData[0]).append(" retBuf[1]: ").append(blockData[1]).toString());
                                boolean writeSuccess = AssetRedirector.writeData(fDl, blockData, (int)posSize[0], (int)posSize[2]);
                                if(BwbxUtil.DEBUG)
                                    Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("writeSuccess:").append(writeSuccess).toString());
                                // A block that could not be written is marked incomplete again and
                                // the run ends in a retry instead of finishing.
                                if(!writeSuccess) {
                                    AssetRedirector.resetIncompleteBlockIndex(fDl, (int)posSize[2]);
                                    successCount = 0;
                                }
                            }
                        }
                        // A thread waiting on downloadLock is woken after each successful attempt.
                        synchronized(BwbxUtil.downloadLock) {
                            if(BwbxUtil.waitingDownload) {
                                BwbxUtil.downloadLock.notify();
                            }
                        }
                    } else {
                        // A failed big asset block is marked incomplete again and gets a new
                        // buffer for the next attempt.
                        if(isBigAsset) {
                            AssetRedirector.resetIncompleteBlockIndex(fDl, (int)posSize[2]);
                            blockData = new byte[(int)posSize[1]];
                        }
                        // A FileNotFoundException in the last error means the cache root may have
                        // moved, so the root is reset and the temporary path rebuilt before
                        // retrying.
                        if(BwbxUtil.lastError != null && BwbxUtil.lastError.contains("FileNotFoundException")) {
                            GameUtil.setResRootData(BwbxUtil.context);
                            BwbxUtil.cachePath = GameUtil.getCachePath(BwbxUtil.context, String.valueOf(BwbxUtil.version));
                            fLoad = (new StringBuffer(BwbxUtil.cachePath)).append(fDl).append(".dload").toString();
                            Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("targetSavePath changed:").append(fLoad).toString());
                        }
                        // Each server gets retryCount attempts, and up to two switches cycle
                        // serverIndex modulo 3. With retryCount 3 and a start on server 1,
                        // attempts run on 1, 2 and 0, nine in all, before the entry is reported
                        // and skipped.
                        synchronized(BwbxUtil.downloadLock) {
                            BwbxUtil.retryLeft--;
                            if(BwbxUtil.retryLeft > 0) {
                                continue;
                            }
                            if(serverSwitches < 2) {
                                serverSwitches++;
                                BwbxUtil.retryLeft = BwbxUtil.retryCount;
                                serverIndex = (serverIndex + 1) % 3;
                                url = (new StringBuffer(BwbxUtil.getServerUrl(serverIndex))).append(BwbxUtil.getRemotePath(remoteName)).toString();
                                continue;
                            }
                            if(BwbxUtil.failReportCount < BwbxUtil.maxFailReports) {
                                BwbxUtil.failReportCount++;
                                BwbxUtil.handleDownloadFailed(length, BwbxUtil.failReportType, url);
                            }
                            Log.d("lbplatform BwbxUtil", (new StringBuilder()).append("auto dload failed, skip ").append(fDl).toString());
                        }
                        // After the last server fails, the entry is skipped and the run is bound
                        // to end in a retry.
                        successCount = 0;
                    }
                    // A finished attempt, whether it succeeded or failed for good, moves to the
                    // next entry.
                    entryIndex = nextIndex;
                    break;
                }
                interrupted = false;
                continue;
            }
            // Entries skipped because they are already present also move to the next entry.
            entryIndex = nextIndex;
            interrupted = false;
        }
        // Success needs no failure during the loop and no cache check when the loop began; it
        // stores the success flag and the total original size as the downloaded size.
        if(successCount != 0 && !cacheChecking) {
            Log.d("lbplatform BwbxUtil", "load finish");
            BwbxUtil.sendDownloadProportionInfo(BwbxUtil.context, 100);
            PrefsUtil.putBoolean(BwbxUtil.context, "lebian_module_dloadinfo", "success", true);
            GameUtil.setDownloadedSize(BwbxUtil.context, Integer.toString(BwbxUtil.version), GameUtil.getIntance().getTotalOrigSize(false));
            // Once everything is downloaded, a running multi-match timer is cancelled and
            // isMultiEnd is set.
            if(BwbxUtil.multiMatcher != null && BwbxUtil.multiMatcher.timer != null) {
                BwbxUtil.isMultiEnd = true;
                BwbxUtil.multiMatcher.timer.cancel();
                Log.e("lbplatform BwbxUtil", "match is end!");
            }
            GameUtil.getIntance().bwbxDownloadStatistics(2);
            PrefsUtil.putBoolean(BwbxUtil.context, "lebian_module_dloadinfo", "downloadStartStatistics", false);
            // isBigAsset now reflects the last entry the loop read, so finishBigAsset runs when
            // that entry was a block.
            if(isBigAsset) {
                BwbxUtil.finishBigAsset();
            }
        } else {
            // netRetry is set only for plain failures, so the next run skips the wifi gate; after
            // a cancel or a lost wifi connection it stays false. Unless the download was canceled,
            // the retry is posted at once.
            if(!interrupted) {
                BwbxUtil.netRetry = true;
            }
            if(!BwbxUtil.downloadCanceled) {
                BwbxUtil.handler.removeCallbacks(BwbxUtil.retryTask);
                BwbxUtil.handler.post(BwbxUtil.retryTask);
            }
            BwbxUtil.downloading = false;
        }
    }
}
