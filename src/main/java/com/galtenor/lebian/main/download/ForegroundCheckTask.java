/*
 * Runnable that polls every 500 ms until the top activity is known, its name lacks "NextChapter",
 * and the app is in the foreground. It then sends BGService "com.galtenor.open.action.bwbxdla"
 * intents through BwbxUtil.dispatchIntent. These are a cancel and then a downloading check with
 * dlsType 2. A third intent, a resource-patch check with dlsType 2, is sent only when the bwbxinfo
 * dlresPatch preference is true. After dispatching, it does not repost itself.
 */
package com.galtenor.lebian.main.download;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.galtenor.lebian.main.BGService;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.PreferencesHelperBridge;

final class ForegroundCheckTask implements Runnable {
    @Override
    public void run() {
        // Clears any pending post so the 500 ms retry below leaves only one copy queued.
        BwbxUtil.progressHandler.removeCallbacks(BwbxUtil.foregroundCheckTask);
        String topPkg = GameUtil.getTopActivity(BwbxUtil.appContext);
        // A null top activity is treated like being in the background, so polling simply
        // continues.
        if (topPkg == null || topPkg.contains("NextChapter") || !GameUtil.isForeground(BwbxUtil.appContext)) {
            BwbxUtil.progressHandler.postDelayed(BwbxUtil.foregroundCheckTask, 500);
            return;
        }
        Log.e("lbplatform BwbxUtil", "mIsForegroundCallBack");

        Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.setPackage(BwbxUtil.appContext.getPackageName());
        intent.setComponent(new ComponentName(BwbxUtil.appContext.getPackageName(), BGService.class.getName()));
        intent.putExtra("cancel", true);
        intent.putExtra("extra.lbsdk.hostintent", true);
        BwbxUtil.dispatchIntent(intent);

        intent = new Intent("com.galtenor.open.action.bwbxdla");
        intent.setPackage(BwbxUtil.appContext.getPackageName());
        intent.setComponent(new ComponentName(BwbxUtil.appContext.getPackageName(), BGService.class.getName()));
        intent.putExtra("dlsType", 2);
        intent.putExtra("downloadingCheck", true);
        intent.putExtra("extra.lbsdk.hostintent", true);
        BwbxUtil.dispatchIntent(intent);

        boolean resPatchEnabled = PreferencesHelperBridge.getBoolean(BwbxUtil.appContext, "lebian_module_bwbxinfo", "dlresPatch", false);
        if (resPatchEnabled) {
            intent = new Intent("com.galtenor.open.action.bwbxdla");
            intent.setPackage(BwbxUtil.appContext.getPackageName());
            intent.setComponent(new ComponentName(BwbxUtil.appContext.getPackageName(), BGService.class.getName()));
            intent.putExtra("dlsType", 2);
            intent.putExtra("resPatchCheck", true);
            intent.putExtra("extra.lbsdk.hostintent", true);
            BwbxUtil.dispatchIntent(intent);
        }
    }
}
