/*
 * Runs one archive download on a worker thread and coordinates through static state held in
 * BwbxDownloader. It marks a download as running and fetches the file through multiThreadDownload,
 * with retries and mirror switches. It then checks the file by md5, or by opening it as a zip, and
 * finishes according to zipType. Type 3 is applied as a native patch to a per-version cache and
 * checked against the patchcfg list inside it; other types are renamed, recorded as finished and
 * extracted. While the download runs, SpeedSampleTask can change slowSpeed and urlIndex, and the
 * retry loop picks up those changes. The finally block clears the running flags, the stall checker
 * and the wake lock on every exit.
 */
package com.galtenor.lebian.main;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;
import com.galtenor.lebian.main.bwbx.archive.AssetCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

final class BwbxDownloadTask implements Runnable {
    final String zipPath;
    /**
     * Selects the finishing path: 3 is patched and verified file by file, while 1 and 2 are
     * renamed and extracted and each records completion under a different preference.
     */
    final int zipType;
    /**
     * Size given by the caller; for types other than 3 it gives way to getOrigSize when that value
     * differs.
     */
    final long expectedSize;
    /**
     * Handed back to retryDownload when a verification failure starts a new attempt.
     */
    final Bundle bundle;

    BwbxDownloadTask(int zipType, long expectedSize, String zipPath, Bundle bundle) {
        this.zipType = zipType;
        this.expectedSize = expectedSize;
        this.zipPath = zipPath;
        this.bundle = bundle;
    }

    /**
     * Compares canonical paths, so '..' parts and symbolic links are resolved first. The separator
     * is appended so that a directory "/a/cache2" does not count as inside "/a/cache". The
     * directory itself does not count as inside, because its path lacks the trailing separator.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(File.separator) ? dirPath : dirPath + File.separator;
        return filePath.startsWith(prefix);
    }

    @Override
    public void run() {
        GameUtil gameUtil = GameUtil.getIntance();
        try {
            // Registers this task while it runs; the finally block removes it again.
            BwbxDownloader.callback.add(this);
            BwbxDownloader.downloading = true;
            BwbxDownloader.keepAlive = false;
            // Sends the start statistic unless the downloadStartStatistics flag is already stored
            // as true.
            if (!PreferencesHelperBridge.getBoolean(BwbxDownloader.context, "lebian_module_dloadinfo", "downloadStartStatistics", false)) {
                GameUtil.getIntance().bwbxDownloadStatistics(1);
            }
            // Resumes with the mirror index saved by an earlier run, or 0. The key is removed only
            // after a complete success, at the end of the method.
            BwbxDownloader.urlIndex = PreferencesHelperBridge.getInt(BwbxDownloader.context, "lebian_module_domain", "usePathBk", 0);
            Thread.sleep(3000);
            String baseUrl = BwbxDownloader.buildZipUrl(BwbxDownloader.urlIndex, zipType);
            long origSize = GameUtil.getIntance().getOrigSize(true, zipType);
            // Type 3 always keeps the caller's size. Other types switch to the freshly read size
            // when it differs, and otherwise keep expectedSize.
            if (origSize != expectedSize && zipType != 3) {
                Log.d("LBBwbxDownloader", "run: size changed size=" + expectedSize + " newSize" + origSize);
            } else {
                origSize = expectedSize;
            }
            // The base URL is stored only for types other than 3.
            if (zipType != 3) {
                PreferencesHelperBridge.putString(BwbxDownloader.context, "lebian_module_dloadinfo", "bwbxZipUrl", baseUrl);
            }
            // Up to five attempts; a switch caused by slow speed does not count as an attempt.
            int tries = 0;
            Exception exception = null;
            int attempt;
            while (true) {
                attempt = tries + 1;
                // The loop leaves here only after five counted failures, with attempt equal to 6.
                // The check after the loop relies on that value.
                if (tries >= 5) {
                    break;
                }
                try {
                    Log.e("LBBwbxDownloader", "try download  (" + attempt + ")" + "   reqUrl=" + baseUrl + " dlUrl = " + BwbxDownloader.urlIndex + " dlsZipType=" + zipType);
                    // A normal return falls through to the break below and ends the loop.
                    BwbxDownloader.multiThreadDownload(baseUrl, zipPath, BwbxDownloader.context, origSize);
                } catch (Exception e) {
                    exception = e;
                    Log.d("LBBwbxDownloader", "thread error");
                    exception.printStackTrace();
                    // SpeedSampleTask sets this flag after moving urlIndex. Decrementing attempt
                    // leaves tries unchanged, so the retry uses the new mirror without spending
                    // one of the five attempts.
                    if (BwbxDownloader.slowSpeed) {
                        attempt--;
                        BwbxDownloader.slowSpeed = false;
                        baseUrl = BwbxDownloader.buildZipUrl(BwbxDownloader.urlIndex, zipType);
                    } else if (attempt % 2 == 0 && BwbxDownloader.badUrlIndexes.size() < 2) {
                        BwbxDownloader.handler.removeCallbacks(BwbxDownloader.stallChecker);
                        do {
                            BwbxDownloader.urlIndex = (BwbxDownloader.urlIndex + 1) % 3;
                        } while (BwbxDownloader.badUrlIndexes.contains(BwbxDownloader.urlIndex));
                        PreferencesHelperBridge.putInt(BwbxDownloader.context, "lebian_module_domain", "usePathBk", BwbxDownloader.urlIndex);
                        baseUrl = BwbxDownloader.buildZipUrl(BwbxDownloader.urlIndex, zipType);
                    }
                    tries = attempt;
                    // A cancel request during a failure ends the loop, and the cancel branch below
                    // then returns.
                    if (!BwbxDownloader.zipCancelRequested) {
                        continue;
                    }
                }
                break;
            }
            // Reached only after five counted failures. The status is saved, and the thrown
            // exception reaches the outer catch, which publishes the download-failed message.
            if (attempt > 5) {
                if (exception != null) {
                    exception = new Exception();
                    BwbxDownloader.saveDownloadStatus(BwbxDownloader.extractMode);
                }
                throw exception;
            }
            if (BwbxDownloader.zipCancelRequested) {
                BwbxDownloader.releaseWakeLock();
                Log.d("LBBwbxDownloader", "mCancelled");
                BwbxDownloader.zipCancelRequested = false;
                return;
            }
            // Marks the transfer as over in the shared flags and stops the stall checker before
            // verification begins.
            BwbxDownloader.keepAlive = true;
            BwbxDownloader.stopRequested = true;
            BwbxDownloader.handler.removeCallbacks(BwbxDownloader.stallChecker);
            // The speed report goes out at most once while allowResume stays true. SpeedSampleTask
            // resets allowResume to false after it has measured both mirrors.
            if (GameUtil.getIntance().getNotifySwitch(GameUtil.NOTIFY_TYPE_SPEED_REPORT) && !BwbxDownloader.allowResume) {
                BwbxDownloader.allowResume = true;
                Intent intent = new Intent();
                intent.putExtra("action", 16);
                intent.putExtra("speed", BwbxDownloader.threadBytes[0]);
                intent.putExtra("address", BwbxDownloader.baseUrlZip.substring(0, BwbxDownloader.baseUrlZip.indexOf("/", 7)));
                intent.putExtra("speedBk", BwbxDownloader.threadBytes[1]);
                intent.putExtra("addressBk", BwbxDownloader.baseUrlBkZip.substring(0, BwbxDownloader.baseUrlBkZip.indexOf("/", 7)));
                GameUtil.getIntance().notifyAction(intent);
            }
            String packageName = BwbxDownloader.context.getPackageName();
            BwbxDownloader.publishProgress(95);
            boolean zipWrong;
            // A type 3 patch with a known resPatchDmd5 is checked against that md5. Otherwise the
            // md5 from readTryFlagField is used when it is present.
            if (BwbxDownloader.resPatchDmd5 != null && zipType == 3) {
                String fileMd5 = GameUtil.getIntance().computeFileMd5(zipPath);
                if (fileMd5 == null || !fileMd5.equals(BwbxDownloader.resPatchDmd5)) {
                    Log.d("LBBwbxDownloader", "downloaded file md5 mismatch: real=" + fileMd5 + " expected=" + BwbxDownloader.resPatchDmd5);
                    zipWrong = true;
                } else {
                    zipWrong = false;
                }
            } else {
                String expectedMd5 = BwbxDownloader.readTryFlagField(zipType);
                if (expectedMd5 != null && expectedMd5.length() > 0) {
                    zipWrong = !TextUtils.equals(expectedMd5, GameUtil.getIntance().computeFileMd5(zipPath));
                } else {
                    // Without an expected md5, the archive only has to open.
                    org.apache.commons.compress.archivers.zip.ZipFile zipFile = null;
                    try {
                        zipFile = new org.apache.commons.compress.archivers.zip.ZipFile(zipPath);
                    } catch (Exception e) {
                        Log.d("LBBwbxDownloader", "zip wrong:");
                        e.printStackTrace();
                    }
                    if (zipFile == null) {
                        zipWrong = true;
                    } else {
                        try {
                            zipFile.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        zipWrong = false;
                    }
                }
            }
            Log.d("LBBwbxDownloader", "download check:" + zipWrong);
            // A bad file is deleted, and its mirror is marked bad so that later mirror switches
            // skip it.
            if (zipWrong) {
                new File(zipPath).delete();
                if (!BwbxDownloader.badUrlIndexes.contains(BwbxDownloader.urlIndex)) {
                    BwbxDownloader.badUrlIndexes.add(Integer.valueOf(BwbxDownloader.urlIndex));
                }
                // lastNotifyState counts these verification retries. Two retries are allowed;
                // after that the mismatch message is published and the alarm is cancelled.
                if (BwbxDownloader.lastNotifyState < 2) {
                    BwbxDownloader.lastNotifyState++;
                    BwbxDownloader.retryDownload(zipType, bundle);
                } else {
                    int identifier = BwbxDownloader.getMainResources(BwbxDownloader.context).getIdentifier("lebian_MD5_mismatch", "string", packageName);
                    BwbxDownloader.publishError(BwbxDownloader.getMainResources(BwbxDownloader.context).getString(identifier));
                    BwbxDownloader.cancelAlarm();
                }
                // The finally block still runs after this return.
                return;
            }
            BwbxDownloader.publishProgress(99);
            // Stays true while the finishing steps run; it is cleared after them, or by the
            // finally block.
            BwbxDownloader.finishPending = true;
            if (zipType == 3) {
                // When the workaround applies, the asset cache of the last version is closed
                // before patching.
                if (AssetCache.needsAssetWorkaround(BwbxDownloader.context)) {
                    AssetCache cache = AssetCache.getCache(BwbxDownloader.context, GameUtil.getIntance().getLastVer(BwbxDownloader.context));
                    if (cache.isOpen()) {
                        cache.close();
                    }
                }
                String cachePath = GameUtil.getCachePath(BwbxDownloader.context, String.valueOf(BwbxDownloader.versionCode));
                new File(cachePath).mkdirs();
                // Patches the cache of the stored lastVer into the cache of versionCode, using the
                // downloaded file. The result is acted on only after the patchcfg list has been
                // checked.
                boolean resPatchSucc = NativeUtil.upgradeSmallByPatchFile(GameUtil.getCachePath(BwbxDownloader.context, gameUtil.getResourceCfg(BwbxDownloader.context).get("lastVer")), GameUtil.getCachePath(BwbxDownloader.context, String.valueOf(BwbxDownloader.versionCode)), zipPath, 0, 1);
                Log.d("LBBwbxDownloader", "resPatchSucc = " + resPatchSucc);
                ZipFile patchZip = new ZipFile(zipPath);
                // Without a patchcfg entry no file is checked, and missing stays 0.
                ZipEntry entry = patchZip.getEntry("patchcfg");
                int missing;
                if (entry != null) {
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(patchZip.getInputStream(entry)));
                    missing = 0;
                    while (true) {
                        String readLine = bufferedReader.readLine();
                        if (readLine == null) {
                            break;
                        }
                        // Lines look like "p:<relative path>:..._<md5>.<ext>".
                        if (readLine.startsWith("p:")) {
                            // The path sits between the first two colons,
                            // and the md5 sits between the last '_' and the last '.'.
                            int start = readLine.indexOf(':') + 1;
                            // For "p:res/a.png:x_abc123.png", start is 2, the next ':' is at 11,
                            // so relativePath is "res/a.png" and expectedMd5 is "abc123".
                            String relativePath = readLine.substring(start, readLine.indexOf(':', start));
                            String expectedMd5 = readLine.substring(readLine.lastIndexOf('_') + 1, readLine.lastIndexOf('.'));
                            File file = new File(cachePath + relativePath);
                            // A listed path that resolves outside the cache directory, for example
                            // through '..', is skipped without being checked.
                            if (!isInsideDir(new File(cachePath), file)) {
                                continue;
                            }
                            if (!file.exists()) {
                                missing = 1;
                                continue;
                            }
                            // A file whose md5 differs from the listed one is deleted and counted
                            // as missing.
                            if (!expectedMd5.equals(gameUtil.computeInputStreamMd5(new BufferedInputStream(new FileInputStream(file))))) {
                                file.delete();
                                missing = 1;
                            }
                        }
                    }
                } else {
                    missing = 0;
                }
                patchZip.close();
                // Any missing or mismatched file clears resEnough and success. The type 3 branch
                // below then removes the downloaded size for this version instead of recording it.
                if (missing != 0) {
                    PreferencesHelperBridge.remove(BwbxDownloader.context, "lebian_module_bwbxinfo", "resEnough");
                    PreferencesHelperBridge.remove(BwbxDownloader.context, "lebian_module_dloadinfo", "success");
                }
                // A failed patch resets the mirror and patch state and deletes the cache directory
                // and the patch file. It then starts a type 1 download with no bundle.
                if (!resPatchSucc) {
                    new File(cachePath).delete();
                    BwbxDownloader.badUrlIndexes.clear();
                    BwbxDownloader.urlIndex = 0;
                    BwbxDownloader.resPatchDmd5 = null;
                    BwbxDownloader.resPatchUrl = null;
                    gameUtil.clearChecked();
                    new File(zipPath).delete();
                    gameUtil.clearResPatchInfo();
                    BwbxDownloader.retryDownload(1, null);
                    return;
                }
            } else {
                // Strips the last extension, so for example "game.zip.dl" becomes "game.zip".
                new File(zipPath).renameTo(new File(zipPath.substring(0, zipPath.lastIndexOf("."))));
            }
            BwbxDownloader.finishPending = false;
            BwbxDownloader.cancelAlarm();
            // Records completion: type 1 finishes and stores the full size, and type 2 sets the
            // per-version twloadFinished flag and stores its own size.
            if (zipType == 1) {
                BwbxUtil.downloadFinish(BwbxDownloader.context);
                GameUtil.setDownloadedSize(BwbxDownloader.context, Integer.toString(BwbxDownloader.versionCode), GameUtil.getIntance().getOrigSize(false));
            } else if (zipType == 2) {
                PreferencesHelperBridge.putBoolean(BwbxDownloader.context, "lebian_module_dloadinfo", "twloadFinished-" + BwbxDownloader.versionCode, true);
                GameUtil.setDownloadedSize(BwbxDownloader.context, Integer.toString(BwbxDownloader.versionCode), GameUtil.getIntance().getOrigSize(false, zipType));
            } else if (zipType == 3) {
                PreferencesHelperBridge.remove(BwbxDownloader.context, "lebian_module_dloadinfo", "resPatchDmd5");
                // The full completion is recorded only when resEnough survived the file check
                // above.
                if (PreferencesHelperBridge.getBoolean(BwbxDownloader.context, "lebian_module_bwbxinfo", "resEnough", false)) {
                    BwbxUtil.downloadFinish(BwbxDownloader.context);
                    GameUtil.setDownloadedSize(BwbxDownloader.context, Integer.toString(BwbxDownloader.versionCode), GameUtil.getIntance().getOrigSize(false));
                } else {
                    GameUtil.removeDownloadedSize(BwbxDownloader.context, String.valueOf(BwbxDownloader.versionCode));
                }
                PreferencesHelperBridge.putString(BwbxDownloader.context, "lebian_module_bwbxinfo", "resPatchVer", String.valueOf(BwbxDownloader.versionCode));
                new File(zipPath).delete();
                gameUtil.clearResPatchInfo();
            }
            // Clears the stored URL and the per-thread records so they do not carry into a later
            // download.
            PreferencesHelperBridge.remove(BwbxDownloader.context, "lebian_module_domain", "zipUrl");
            new BwbxDownloader.DownloadRecordStore(BwbxDownloader.context).clearRecords();
            if (zipType != 3) {
                BwbxDownloader.extractIfNeeded(zipPath, zipType);
            }
            BwbxDownloader.publishProgress(100);
            Intent progressIntent = new Intent();
            // Action 12 with progress 100 reports that the download for this version code has
            // completed.
            progressIntent.putExtra("action", 12);
            progressIntent.putExtra("vercode", String.valueOf(BwbxDownloader.versionCode));
            progressIntent.putExtra("progress", 100);
            GameUtil.getIntance().notifyAction(progressIntent);
            // The mirror index is remembered across runs only while a download is still
            // unfinished.
            PreferencesHelperBridge.remove(BwbxDownloader.context, "lebian_module_domain", "usePathBk");
        } catch (Exception e) {
            // Every exception, including the one thrown after five failures, ends here with the
            // download-failed message.
            int identifier = BwbxDownloader.getMainResources(BwbxDownloader.context).getIdentifier("lebian_dl_dl_failed", "string", BwbxDownloader.context.getPackageName());
            BwbxDownloader.publishError(BwbxDownloader.getMainResources(BwbxDownloader.context).getString(identifier));
            e.printStackTrace();
        } finally {
            // Runs on every exit, including the early returns, and resets the shared flags so that
            // another download can start.
            Log.d("LBBwbxDownloader", "finally");
            BwbxDownloader.downloading = false;
            BwbxDownloader.finishPending = false;
            BwbxDownloader.keepAlive = false;
            BwbxDownloader.handler.removeCallbacks(BwbxDownloader.stallChecker);
            BwbxDownloader.releaseWakeLock();
            BwbxDownloader.callback.remove(this);
        }
    }
}
