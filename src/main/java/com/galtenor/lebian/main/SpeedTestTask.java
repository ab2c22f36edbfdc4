/*
 * Measures download speed on the current path and posts itself again every 10 seconds through
 * component.handler until six samples exist. It then chooses between path 0 and path 1 and saves
 * the choice under "usePathBk". A change of network type clears the samples, so both paths are
 * compared on the same network.
 */
package com.galtenor.lebian.main;

import android.util.Log;

import java.util.Map;

class SpeedTestTask implements Runnable
{
    final DownloadComponent component;

    SpeedTestTask(DownloadComponent component)
    {
        this.component = component;
    }

    public void run() {
        component.handler.removeCallbacks(component.statsTask);

        // If already using the second path, no need to test
        if (DownloadComponent.downloadState == 0x2) {
            Log.d("DownloadComponent", "change to second bk,no need to test speed");
            DownloadComponent.notifyOff = true;
            DownloadComponent.autoRetry = true;
            return;
        }

        Map<Integer, Integer> stats = component.new DownloadRecord(1).getDownloadedSizes();

        // Sum up downloaded bytes over all entries (keys start at 1)
        long totalBytes = 0;
        // Keys must run from 1 to size without gaps, because a missing key returns null and the
        // unboxing throws.
        for (int idx = 0; idx < stats.size(); idx++) {
            totalBytes = totalBytes + (long) stats.get(idx + 1);
        }

        long increase = totalBytes - component.lastBytes;
        component.lastBytes = totalBytes;
        // lastTime adds kilobytes per second for the last 10 s interval. For example, 512000 new
        // bytes gives 512000 / 1024 / 10 = 50.
        component.lastTime = component.lastTime + increase / 1024 / 10;

        int sampleIdx = component.sampleCount + 1;
        // The current path's entry holds the running mean. For example, after three samples
        // summing to 1500, it is 1500 / 3 = 500.
        DownloadComponent.speedSamples[DownloadComponent.downloadState] = component.lastTime / sampleIdx;
        component.sampleCount = sampleIdx;

        int networkType = UserFlagUtil.getNetworkType(DownloadComponent.appContext);
        // A lastIndex of -1 means no network has been recorded yet. A networkType of -1 never
        // triggers a reset.
        if (component.lastIndex == 0xFFFFFFFF) {
            component.lastIndex = networkType;
        } else if (component.lastIndex != networkType && networkType != 0xFFFFFFFF) {
            component.lastIndex = networkType;
            component.sampleCount = 0;
            component.lastTime = 0;
            DownloadComponent.speedSamples[0] = 0;
            DownloadComponent.speedSamples[1] = 0;
        }
        if (component.sampleCount >= 6) {
            int bestPath = DownloadComponent.downloadState;
            // A mean below 500 switches to the other path. If both paths have samples, path 0 wins
            // unless path 1 reaches 1.3 times its speed. For example, 400 against 520 picks path
            // 1, since 520 is not below 520.
            if (DownloadComponent.speedSamples[DownloadComponent.downloadState] < 500) {
                bestPath = (DownloadComponent.downloadState + 1) % 2;
                if (DownloadComponent.speedSamples[0] != 0 && DownloadComponent.speedSamples[1] != 0) {
                    DownloadComponent.notifyOff = true;
                    DownloadComponent.autoRetry = false;
                    bestPath = DownloadComponent.speedSamples[1] < 1.3 * (double) DownloadComponent.speedSamples[0]
                            ? 0 : 1;
                }
            } else {
                DownloadComponent.notifyOff = true;
            }
            // No new post happens once six samples exist, so sampling ends whether or not the path
            // changes. tooSlow is set only on a change.
            if (bestPath != DownloadComponent.downloadState) {
                DownloadComponent.downloadState = bestPath;
                component.tooSlow = true;
                PreferencesHelperBridge.putInt(DownloadComponent.appContext, "lebian_module_gameinfo", "usePathBk", DownloadComponent.downloadState);
            }
        } else {
            component.handler.postDelayed(component.statsTask, 10000);
        }
    }
}
