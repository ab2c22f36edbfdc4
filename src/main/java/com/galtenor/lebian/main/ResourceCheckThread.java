/*
 * Checks for a resource patch in the background, throttled by the last_chklbres timestamp so that
 * checks come at least 5 seconds apart. Nothing happens when the top activity is unknown or its
 * name contains NextChapter. If a download is running, the patch file exists and the app is in the
 * foreground, it either switches to the full-resource download or cancels the running zip download
 * before checking. Otherwise it checks directly. A check means querying the patch and handling the
 * resulting bundle.
 */
package com.galtenor.lebian.main;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import java.io.File;

final class ResourceCheckThread extends Thread {
    ResourceCheckThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        // Registered for the run; every exit below removes it again.
        BwbxDownloader.callback.add(this);

        // The default of 0 means the first run ever always passes the throttle.
        long last_res_request = PreferencesHelperBridge.getLong(BwbxDownloader.context, "lebian_module_base", "last_chklbres", 0L);
        long current = System.currentTimeMillis();
        // skip if the last check was less than 5 seconds ago
        if (current - last_res_request < 5 * 1000L) {
            BwbxDownloader.callback.remove(this);
            return;
        }
        String topActivity = GameUtil.getTopActivity(BwbxDownloader.context);
        // Skipping here leaves the timestamp unchanged, so the next run is not throttled.
        if (topActivity != null && !topActivity.contains("NextChapter")) {
            String patchFile = GameUtil.getResPatchPath(BwbxDownloader.context, BwbxDownloader.versionCode, true);
            if(BwbxDownloader.downloading && new File(patchFile).exists() && GameUtil.isForeground(BwbxDownloader.context)){
                if(BwbxDownloader.finishPending || BwbxDownloader.keepAlive){
                    // This branch saves no timestamp either, so it can repeat within 5 seconds.
                    GameUtil.switchToDownloadFullRes(BwbxDownloader.context, 3);
                } else {
                    Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
                    intent.setPackage(BwbxDownloader.context.getPackageName());
                    intent.setComponent(new ComponentName(BwbxDownloader.context, BGService.class.getName()));
                    intent.putExtra("dlsType",2);
                    intent.putExtra("zipCancel", true);
                    BwbxDownloader.startBgService(intent);
                    // The time is saved before the query, so a slow or failing query still blocks
                    // further checks for 5 seconds.
                    PreferencesHelperBridge.putLong(BwbxDownloader.context, "lebian_module_base", "last_chklbres", current);
                    Bundle bundle = BwbxDownloader.queryResPatch();
                    BwbxDownloader.handleResPatch(BwbxDownloader.context, bundle, true);
                }
            } else {
                PreferencesHelperBridge.putLong(BwbxDownloader.context, "lebian_module_base", "last_chklbres", current);
                Bundle bundle = BwbxDownloader.queryResPatch();
                BwbxDownloader.handleResPatch(BwbxDownloader.context, bundle, true);
            }
        }
        BwbxDownloader.callback.remove(this);
    }
}
