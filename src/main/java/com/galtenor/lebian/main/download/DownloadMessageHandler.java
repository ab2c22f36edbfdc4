/*
 * Handler that turns numbered messages from the BwbxUtil download flow into prompts. Most cases
 * broadcast packageName + ".action.QUERY_USER" with a type extra. Cases 4 with arg2 1, 6, 10 and
 * 11 instead send a "com.galtenor.open.action.fw" intent to BGService through
 * BwbxUtil.dispatchIntent. Message 4 is the core case: it estimates the remaining download size
 * from the cached progress and the original sizes, picks a prompt by arg2, and records the shown
 * dialog with dialogStatistics. The handler also resets shared BwbxUtil state such as laterSize
 * and progress, and it starts WaitForResourceThread with itself as the handler.
 */
package com.galtenor.lebian.main.download;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.galtenor.lebian.main.AbTestManager;
import com.galtenor.lebian.main.BGService;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.UserFlagUtil;
import com.galtenor.lebian.main.PreferencesHelperBridge;

import java.io.File;

final class DownloadMessageHandler extends Handler {
    DownloadMessageHandler(Looper looper) {
        super(looper);
    }

    @Override
    public void handleMessage(Message msg) {
        Intent intent;
        int dialogType;
        // arg2 selects the prompt variant in case 4. obj carries a Boolean in case 5 and a Long in
        // case 10. A what value with no case, such as 9, is dropped silently.
        switch (msg.what) {
            case 2:
                Log.d("lbplatform BwbxUtil", "download full");
                // laterSize is reset to 0 before the missing-files prompt is broadcast.
                BwbxUtil.laterSize = 0;
                intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                intent.putExtra("type", BwbxUtil.ACTION_TYPE_DOWNLOAD_MISSING);
                BwbxUtil.appContext.sendBroadcast(intent);
                break;
            case 1:
                Log.d("lbplatform BwbxUtil", "hide progress");
                BwbxUtil.progress = false;
                intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                intent.putExtra("type", BwbxUtil.ACTION_TYPE_PROGRESS);
                // A progress of -1, together with the cleared progress flag, is how this handler
                // signals hiding the progress display.
                intent.putExtra("progress", -1);
                BwbxUtil.appContext.sendBroadcast(intent);
                break;
            case 4:
                // Once the dloadinfo success preference is true, message 4 does nothing at all: no
                // prompt and no retry.
                if (PreferencesHelperBridge.getBoolean(BwbxUtil.appContext, "lebian_module_dloadinfo", "success", false)) break;
                // In the background no dialog is shown; updateCheckTask is posted again after
                // updateRetryDelay, so the check repeats until the app is in front.
                if (!GameUtil.isForeground(BwbxUtil.appContext)) {
                    BwbxUtil.progressHandler.postDelayed(BwbxUtil.updateCheckTask, BwbxUtil.updateRetryDelay);
                } else {
                    // Bytes already downloaded count only if the cache file for the current
                    // versionCode exists; otherwise downloadSize is 0 and the whole size counts as
                    // remaining.
                    boolean zipExists = new File(GameUtil.getCachePath(BwbxUtil.appContext, String.valueOf(BwbxUtil.versionCode))).exists();
                    long downloadSize = zipExists ? BwbxUtil.downloadedBytes : 0;
                    float mobileOrigSize = BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, true);
                    float totalOrigSize = BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, false);
                    // ratio scales totals to the mobile-data share: 300 mobile over 400 total
                    // gives 0.75. If both sizes are 0 the division yields NaN, remainingSize casts
                    // to 0 and no prompt follows.
                    float ratio = mobileOrigSize / totalOrigSize;
                    // Example: a total of 1000, 200 downloaded and a ratio of 0.75 give (1000 -
                    // 200) * 0.75 = 600.
                    long remainingSize = (long) ((BwbxUtil.getTotalOrigSize(BwbxUtil.appContext, false) - downloadSize) * ratio);
                    boolean zipFileExists = new File(GameUtil.getZipPath(BwbxUtil.appContext)).exists();
                    Log.d("lbplatform BwbxUtil", "downloaded:" + downloadSize + " arg2:" + msg.arg2 + " ratio:" + ratio + " rSize:" + remainingSize + " zipExists:" + zipFileExists);
                    // When nothing remains, no prompt is sent and no statistic is recorded.
                    if (remainingSize > 0) {
                        // arg2 picks the prompt: 1 is the first dialog, 2 is the switch to mobile,
                        // 3 is the second dialog, 4 is the second dialog interface, and 5 is
                        // remaining resources downloading.
                        if (msg.arg2 == 1) {
                            // Without a connection the first dialog is skipped, and the method
                            // returns before statistics are recorded.
                            if (!UserFlagUtil.isConnected(BwbxUtil.appContext)) {
                                Log.d("lbplatform BwbxUtil", "network not available");
                                return;
                            }
                            // When the zip exists, the scaled estimate is replaced by the type1
                            // size minus the bytes already in the zip, for example 500 - 120 =
                            // 380.
                            if (zipFileExists) {
                                // The existence check is repeated, so downloadSize falls back to 0
                                // if the zip disappeared in between.
                                downloadSize = new File(GameUtil.getZipPath(BwbxUtil.appContext)).exists() ? BwbxUtil.getDownloadedSize(BwbxUtil.appContext) : 0;
                                remainingSize = BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, true) - downloadSize;
                            }
                            // Unlike the other arg2 prompts, the first dialog goes to BGService as
                            // dialogtype 4 via dispatchIntent rather than as a broadcast.
                            Intent dialogIntent = new Intent("com.galtenor.open.action.fw");
                            dialogIntent.setPackage(BwbxUtil.appContext.getPackageName());
                            dialogIntent.setComponent(new ComponentName(BwbxUtil.appContext.getPackageName(), BGService.class.getName()));
                            dialogIntent.putExtra("dialogtype", 4);
                            dialogIntent.putExtra("size", remainingSize);
                            dialogIntent.putExtra("zipExists", zipFileExists);
                            // dataConnection is true on any connection that is not unmetered
                            // Wi-Fi.
                            dialogIntent.putExtra("dataConnection", !UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext));
                            dialogIntent.putExtra("extra.lbsdk.hostintent", true);
                            dialogIntent.putExtra("behavior", AbTestManager.getInstance(BwbxUtil.appContext).getBehavior(0));
                            BwbxUtil.dispatchIntent(dialogIntent);
                            dialogType = BwbxUtil.DIALOG_TYPE_FIRST;
                        } else if (msg.arg2 == 2) {
                            intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                            intent.putExtra("type", BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI);
                            intent.putExtra("size", remainingSize);
                            BwbxUtil.appContext.sendBroadcast(intent);
                            dialogType = BwbxUtil.DIALOG_TYPE_SWITCH_MOBILE;
                        } else if (msg.arg2 == 3) {
                            boolean downloadFull = false;
                            // downloadFull is set only when the global flag is on and
                            // checkDlFullRes also returns true. remainingSize then becomes the
                            // whole type1 size, unless the zip branch below overrides it with the
                            // size still missing; downloadZip stays true either way.
                            if (GlobalSettingsHelper.getGlobalBoolean(BwbxUtil.appContext, "DOWNLOAD_FULL_AFTER_SECOND_DIALOG_BWBX", false) &&
                                    BwbxUtil.checkDlFullRes(BwbxUtil.appContext, false, false, false, 1)) {
                                remainingSize = BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, true);
                                downloadFull = true;
                            }
                            if (zipFileExists) {
                                downloadSize = new File(GameUtil.getZipPath(BwbxUtil.appContext)).exists() ? BwbxUtil.getDownloadedSize(BwbxUtil.appContext) : 0;
                                remainingSize = BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, true) - downloadSize;
                            }
                            intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                            intent.putExtra("type", BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER);
                            intent.putExtra("size", remainingSize);
                            intent.putExtra("zipExists", zipFileExists);
                            intent.putExtra("downloadZip", downloadFull);
                            intent.putExtra("dataConnection", !UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext));
                            BwbxUtil.appContext.sendBroadcast(intent);
                            dialogType = BwbxUtil.DIALOG_TYPE_SECOND;
                        } else if (msg.arg2 == 4) {
                            boolean downloadFull = false;
                            if (GlobalSettingsHelper.getGlobalBoolean(BwbxUtil.appContext, "DOWNLOAD_FULL_AFTER_SECOND_DIALOG_BWBX", false) &&
                                    BwbxUtil.checkDlFullRes(BwbxUtil.appContext, false, false, false, 1)) {
                                remainingSize = BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, true);
                                downloadFull = true;
                            }
                            if (zipFileExists) {
                                downloadSize = new File(GameUtil.getZipPath(BwbxUtil.appContext)).exists() ? BwbxUtil.getDownloadedSize(BwbxUtil.appContext) : 0;
                                remainingSize = BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, true) - downloadSize;
                            }
                            intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                            intent.putExtra("type", BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_WITHOUT_WIFI_LATER_INTERFACE);
                            intent.putExtra("size", remainingSize);
                            intent.putExtra("zipExists", zipFileExists);
                            intent.putExtra("downloadZip", downloadFull);
                            intent.putExtra("dataConnection", !UserFlagUtil.isUnmeteredWifi(BwbxUtil.appContext));
                            BwbxUtil.appContext.sendBroadcast(intent);
                            dialogType = BwbxUtil.DIALOG_TYPE_SECOND_INTERFACE;
                        } else if (msg.arg2 == 5) {
                            intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                            intent.putExtra("type", BwbxUtil.ACTION_TYPE_REMAINGING_RES_DOWNLOADING);
                            intent.putExtra("size", remainingSize);
                            BwbxUtil.appContext.sendBroadcast(intent);
                            dialogType = BwbxUtil.DIALOG_TYPE_REMAINING_RES_DOWNLOADING;
                        } else {
                            return;
                        }
                        // Reached only after one of the five prompts was sent, and records which
                        // one it was.
                        BwbxUtil.dialogStatistics(BwbxUtil.appContext, dialogType);
                    }
                }
                break;
            case 5:
                Log.d("lbplatform BwbxUtil", "download all res msg.arg2:" + msg.arg2);
                // A null obj selects the two-argument downloadFullRes. Otherwise obj must be a
                // Boolean, or the cast throws ClassCastException.
                if (msg.obj == null) {
                    BwbxUtil.downloadFullRes(BwbxUtil.appContext, msg.arg2);
                } else {
                    BwbxUtil.downloadFullRes(BwbxUtil.appContext, msg.arg2, ((Boolean) msg.obj).booleanValue());
                }
                break;
            case 6:
                Log.d("lbplatform BwbxUtil", "show choose");
                long chooseZipSize = 0;
                // The choose dialog offers the type1 size minus what the zip already holds, or the
                // whole size when no zip exists.
                boolean chooseZipExists = new File(GameUtil.getZipPath(BwbxUtil.appContext)).exists();
                if (chooseZipExists) {
                    chooseZipSize = BwbxUtil.getDownloadedSize(BwbxUtil.appContext);
                }
                Intent chooseIntent = new Intent("com.galtenor.open.action.fw");
                chooseIntent.setPackage(BwbxUtil.appContext.getPackageName());
                chooseIntent.setComponent(new ComponentName(BwbxUtil.appContext.getPackageName(), BGService.class.getName()));
                chooseIntent.putExtra("dialogtype", 5);
                chooseIntent.putExtra("size", BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, true) - chooseZipSize);
                chooseIntent.putExtra("extra.lbsdk.hostintent", true);
                BwbxUtil.dispatchIntent(chooseIntent);
                break;
            case 13:
                Log.d("lbplatform BwbxUtil", "md5 isn't ok, download all res");
                intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                intent.putExtra("type", BwbxUtil.ACTION_TYPE_DOWNLOAD_ALL_RES);
                // After the md5 mismatch, the prompt offers the whole type1 size with
                // triggerReason 3.
                intent.putExtra("size", BwbxUtil.getOrigSizeForType1(BwbxUtil.appContext, true));
                intent.putExtra("triggerReason", 3);
                BwbxUtil.appContext.sendBroadcast(intent);
                break;
            case 8:
                Log.d("lbplatform BwbxUtil", "switch dl");
                // Switches straight to full-resource download with mode 1, without any prompt.
                GameUtil.switchToDownloadFullRes(BwbxUtil.appContext, 1);
                break;
            case 3:
                Log.d("lbplatform BwbxUtil", "switch full");
                intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                intent.putExtra("type", BwbxUtil.ACTION_TYPE_SWITCH_FULL);
                BwbxUtil.appContext.sendBroadcast(intent);
                break;
            case 7:
                Log.d("lbplatform BwbxUtil", "preload dialog");
                intent = new Intent(BwbxUtil.appContext.getPackageName() + ".action.QUERY_USER");
                intent.putExtra("type", BwbxUtil.ACTION_TYPE_PRELOAD_DIALOG);
                BwbxUtil.appContext.sendBroadcast(intent);
                break;
            case 10:
                // dialog type 9, carrying the required size from msg.obj
                Intent bwbxInstallIntent = new Intent("com.galtenor.open.action.fw");
                bwbxInstallIntent.setPackage(BwbxUtil.appContext.getPackageName());
                bwbxInstallIntent.setComponent(new ComponentName(BwbxUtil.appContext.getPackageName(), BGService.class.getName()));
                // msg.obj must be a non-null Long; anything else throws on the cast or on
                // unboxing.
                bwbxInstallIntent.putExtra("requiredSize", ((Long) msg.obj).longValue());
                bwbxInstallIntent.putExtra("dialogtype", 9);
                bwbxInstallIntent.putExtra("extra.lbsdk.hostintent", true);
                BwbxUtil.dispatchIntent(bwbxInstallIntent);
                break;
            case 11:
                // dialog type 10
                Intent bwbxFailIntent = new Intent("com.galtenor.open.action.fw");
                bwbxFailIntent.setPackage(BwbxUtil.appContext.getPackageName());
                bwbxFailIntent.setComponent(new ComponentName(BwbxUtil.appContext.getPackageName(), BGService.class.getName()));
                bwbxFailIntent.putExtra("dialogtype", 10);
                bwbxFailIntent.putExtra("extra.lbsdk.hostintent", true);
                BwbxUtil.dispatchIntent(bwbxFailIntent);
                break;
            case 12:
                // The wait runs on a new named thread that is given this handler, so handleMessage
                // returns at once.
                new WaitForResourceThread(this, "BwbxUtil:updateResourceBase1").start();
                break;
        }
    }
}
