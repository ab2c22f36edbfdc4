/*
 * Runs as a periodic watchdog for DownloadComponent, posted on its handler as timeoutTask and
 * reposting itself with a 60-second delay. Each run bumps the shared errCount; while fewer than
 * three runs have passed, or the package is on top, it only reposts itself, and being on top
 * resets the count. On the third run in a row without the package on top it resets the count and
 * calls killThirdProcesses. If some service answers the pus action, it then starts AssistService
 * and asks PluginManagerClient to resolve that action. In every escalated run it finishes by
 * calling listener.setAt with 1.
 */
package com.galtenor.lebian.main;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.List;

class DownloadCheckTask implements Runnable {
    final DownloadComponent owner;

    DownloadCheckTask(DownloadComponent component) {
        this.owner = component;
    }

    @Override
    public void run() {
        this.owner.errCount = this.owner.errCount + 1;
        // Removing any pending copy first keeps at most one timeoutTask queued on the handler,
        // since this task reposts itself below.
        this.owner.handler.removeCallbacks(this.owner.timeoutTask);
        boolean top = VersionManager.getInstance().isTopPackage(this.owner.getPackageName());
        Log.d("DownloadComponent", "mUpdateCallBack enter, bgCheck=" + this.owner.errCount + ", top=" + top);
        // Example: errCount goes 1, then 2, reposting each time; on the third run with top false
        // it falls through to the escalation. A top result drops the count to 0, so escalation
        // needs three non-top runs in a row.
        if (this.owner.errCount < 3 || top) {
            if (top) {
                this.owner.errCount = 0;
            }
            this.owner.handler.postDelayed(this.owner.timeoutTask, 60000);
            return;
        }
        Log.d("DownloadComponent", "mUpdateCallBack is not topActivity");
        this.owner.errCount = 0;
        GameUtil.getIntance().killThirdProcesses();
        // The returned list is only tested for being non-empty, to decide whether any service
        // handles the pus action.
        List<ResolveInfo> list = DownloadComponent.appContext.getPackageManager().queryIntentServices(new Intent("com.galtenor.open.action.pus"), PackageManager.GET_RESOLVED_FILTER);
        if (list != null && list.size() > 0) {
            Log.d("DownloadComponent", "found pus");
            try {
                // These sleeps, 2 s here and 3 s below, block whichever thread the handler runs
                // on. An interruption is only printed and the following steps still run.
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent startServiceIntent = new Intent();
            startServiceIntent.setComponent(new ComponentName(DownloadComponent.appContext, "com.galtenor.lebian.base.AssistService"));
            this.owner.startService(startServiceIntent);
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent startIntent = new Intent();
            startIntent.setAction("com.galtenor.open.action.pus");
            startIntent.setPackage(DownloadComponent.appContext.getPackageName());
            // Pid 0 is passed. resolveComponent returns null without any remote call when the
            // plugin version is below 3, and its result is not used here.
            PluginManagerClient.getInstance(DownloadComponent.appContext).resolveComponent(0, startIntent);
        }
        // Reached after every escalation, whether or not a pus handler was found.
        this.owner.listener.setAt(this.owner, 1);
    }
}
