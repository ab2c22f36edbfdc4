/*
 * Runs a one-shot check on a background thread that decides whether to offer, open or resume the
 * full resource zip download. It returns early when the check is disabled, or when a saved
 * next-chapter task already has its file on disk and is neither a pre-download nor an install.
 * While it works, it sits in BwbxDownloader.callback. It works out the zip type and path and, if
 * the download conditions hold, either queues handler message 1 or switches to a download screen.
 * Otherwise, while the app is in the foreground, it resumes an interrupted extraction or merge
 * recorded in preferences.
 */
package com.galtenor.lebian.main;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.File;

final class BwbxDownloadThread extends Thread {

    BwbxDownloadThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        // This return comes before the thread is added to BwbxDownloader.callback, so nothing
        // needs removing.
        if (DownloadComponent.isBwbxCheckDisabled()) {
            return;
        }

        String nextChapter = PreferencesHelperBridge.getString(BwbxDownloader.context,
                "lebian_module_extractinfo", "next", null);
        GameDownloadTask curTask = VersionManager.getInstance().parseLocalConfig(nextChapter);
        if (curTask != null) {
            // A saved task whose file exists and is neither a pre-download nor an install means
            // the next chapter is already present, so no prompt is needed.
            if (!curTask.preDownload && new File(curTask.savePath).exists() && !curTask.isInstall) {
                return;
            }
        }

        // The thread stays registered until the matching remove at the end of run, which is only
        // reached when nothing above throws.
        BwbxDownloader.callback.add(this);
        int zipType = GameUtil.getIntance().requireResZip(BwbxDownloader.context);
        // A type of 2 is downgraded to 1 when the regular zip already exists. For example, if
        // requireResZip returns 2 and the file at getZipPath exists, the path below becomes
        // getZipPath instead of getTwLoadPath.
        if (zipType == 2) {
            if (new File(GameUtil.getZipPath(BwbxDownloader.context)).exists()) {
                zipType = 1;
            }
        }
        boolean shouldShowDialog = false;
        if (zipType == 1) {
            boolean showLater = GlobalSettingsHelper.getGlobalBoolean(BwbxDownloader.context, "CHOOSE_BY_USER_BWBX_LATER", false);
            boolean hintShowLater = PreferencesHelperBridge.getBoolean(BwbxDownloader.context, "lebian_module_gameinfo", "hint", false);
            // The dialog flag is set only for type 1, when the user earlier picked "later" and the
            // gameinfo hint flag is still false.
            shouldShowDialog = showLater && !hintShowLater;
        }
        String zipPath;
        if (zipType == 2) {
            zipPath = GameUtil.getTwLoadPath(BwbxDownloader.context);
        } else {
            zipPath = GameUtil.getZipPath(BwbxDownloader.context);
        }

        // The zip path must contain a dot, or substring gets -1 and throws. For ".../res.zip" this
        // gives ".../res", whose existence is treated as already extracted and blocks the prompt.
        String parentFile = zipPath.substring(0, zipPath.lastIndexOf("."));
        Log.d("LBBwbxDownloader", "zipType:" + zipType);
        // It proceeds when there is a zip type, or a download is under way, or the zip exists. It
        // also needs the app in the foreground, nothing extracted or extracting, and
        // checkDlFullRes to agree.
        if (((zipType != -1 || (BwbxDownloader.downloading || new File(zipPath).exists()))
                && GameUtil.isForeground(BwbxDownloader.context) && !new File(parentFile).exists()
                && !BwbxDownloader.extracting
                && BwbxUtil.checkDlFullRes(BwbxDownloader.context, true, false, new File(zipPath)
                .exists(), zipType))) {
            int requireResZip = zipType;
            // Types 0 and -1 are sent on as 1. For example, zipType -1 with downloading true
            // yields 1.
            if (requireResZip <= 0) {
                requireResZip = 1;
            }
            String curActivity = GameUtil.getTopActivity(BwbxDownloader.context);
            Log.d("LBBwbxDownloader", "top:" + curActivity);
            if (curActivity != null && !curActivity.contains("NextChapter")) {
                DownloadComponent.markStopped();
                // Off unmetered Wi-Fi with no download running and LIBRARY_NEED_OUT off, or when
                // the forced-dialog flag is set, the work goes through the delayed handler
                // message. Otherwise it switches screens directly, in the background if "later"
                // was chosen.
                if ((!UserFlagUtil.isUnmeteredWifi(BwbxDownloader.context) && !BwbxDownloader.downloading
                        && !GlobalSettingsHelper.getGlobalBoolean(BwbxDownloader.context, "LIBRARY_NEED_OUT", false))
                        || GlobalSettingsHelper.getGlobalBoolean(BwbxDownloader.context, "SHOW_DIALOG_WITH_WIFI_WHEN_TWLOAD_BWBX", false)
                        ) {
                    if (!shouldShowDialog || GlobalSettingsHelper.getGlobalBoolean(BwbxDownloader.context, "SHOW_DIALOG_WITHOUT_WIFI_WHEN_LBRES_LATER", false)) { // 已经选择稍后的了，就不用重复提示
                        // Removing pending messages first leaves only one message 1 queued, even
                        // if several runs land within the one-second delay. arg1 carries the type
                        // and arg2 the "later" flag.
                        BwbxDownloader.handler.removeMessages(1);
                        Message msg = BwbxDownloader.handler.obtainMessage(1);
                        msg.arg1 = requireResZip;
                        msg.arg2 = shouldShowDialog ? 1 : 0;
                        BwbxDownloader.handler.sendMessageDelayed(msg, 1000);
                    }
                } else if (shouldShowDialog) {// 已经选择稍后了,不能在跳activity了
                    GameUtil.switchToDlFullresBg(BwbxDownloader.context, requireResZip);
                } else {
                    GameUtil.switchToDownloadFullRes(BwbxDownloader.context, requireResZip);
                }
            }
        } else {
            if (GameUtil.isForeground(BwbxDownloader.context)) {
                boolean extracting = PreferencesHelperBridge.getBoolean(BwbxDownloader.context, "lebian_module_dloadinfo", "bwbxZipExtracting", false);
                boolean bigAssetMerging = PreferencesHelperBridge.getBoolean(BwbxDownloader.context, "lebian_module_dloadinfo", "bwbxBigAssetMerging", false);
                Log.d("LBBwbxDownloader", "checkCacheMd5 new extracting:" + extracting);
                // The candidates are tried in order: regular zip, then twload zip, then the
                // resource patch for versionCode. The last one is kept even if it does not exist
                // either.
                String zipPath2 = GameUtil.getZipPath(BwbxDownloader.context, false);
                if (!new File(zipPath2).exists()) {
                    zipPath2 = GameUtil.getTwLoadPath(BwbxDownloader.context, false);
                }
                if (!new File(zipPath2).exists()) {
                    zipPath2 = GameUtil.getResPatchPath(BwbxDownloader.context, BwbxDownloader.versionCode, false);
                }

                if (extracting && new File(zipPath2).exists()) {
                    String curActivity = GameUtil.getTopActivity(BwbxDownloader.context);
                    Log.d("LBBwbxDownloader", "top:" + curActivity);
                    if (curActivity != null && !curActivity.contains("NextChapter")) {
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("extracting", true);
                        GameUtil.switchToDownloadFullRes(BwbxDownloader.context, zipType, bundle);
                    }

                    // The resume happens here only when BwbxDownloader is neither downloading nor
                    // extracting. It reports 99 before extracting and merging, and 100 after. The
                    // extraction uses BwbxDownloader.zipType, not the local type.
                    if (!BwbxDownloader.downloading && !BwbxDownloader.extracting) {
                        try {
                            Thread.sleep(1000);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BwbxDownloader.publishProgress(99);
                        BwbxDownloader.extractZip(zipPath2, BwbxDownloader.zipType);
                        BwbxDownloader.mergeAfterExtract(BwbxDownloader.zipType);
                        BwbxDownloader.publishProgress(100);
                    }
                } else {
                    if (bigAssetMerging) {
                        String curActivity = GameUtil.getTopActivity(BwbxDownloader.context);
                        Log.d("LBBwbxDownloader", "top:" + curActivity);
                        if (curActivity != null && !curActivity.contains("NextChapter")) {
                            Bundle bundle = new Bundle();
                            bundle.putBoolean("bigAssetMerging", true);
                            GameUtil.switchToDownloadFullRes(BwbxDownloader.context, zipType, bundle);
                        }

                        // Same as above, but this resumes only the merge step, skipping it if a
                        // merge is already running.
                        if (!BwbxDownloader.downloading && !BwbxDownloader.extracting && !BwbxDownloader.bigAssetMerging) {
                            BwbxDownloader.publishProgress(99);
                            BwbxDownloader.mergeAfterExtract(BwbxDownloader.zipType);
                            BwbxDownloader.publishProgress(100);
                        }
                    }
                }
            }
        }
        BwbxDownloader.callback.remove(this);
    }
}
