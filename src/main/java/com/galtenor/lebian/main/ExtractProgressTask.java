/*
 * Moves a notification progress bar forward one step per interval while extraction runs, using the
 * component's builder and notification id 99. run resets component.finished to false before
 * looping. For that reason, the flag that ends the loop must be set after the task has started.
 */
package com.galtenor.lebian.main;

import android.app.NotificationManager;

/**
 * Fakes extract progress: one percent every intervalMs until component.finished is set elsewhere
 * or the thread is interrupted.
 */
class ExtractProgressTask implements Runnable
{
    final DownloadComponent component;
    final int intervalMs;
    final String packageName;
    final NotificationManager notificationManager;

    ExtractProgressTask(DownloadComponent component, int intervalMs, String packageName,
                        NotificationManager manager)
    {
        this.component = component;
        this.intervalMs = intervalMs;
        this.packageName = packageName;
        this.notificationManager = manager;
    }

    public void run() {
        component.finished = false;
        while(!component.finished)
        {
            try
            {
                // progressCode rises before each sleep and keeps rising past 100, but updates stop
                // at 100, so the bar stays full until finished is set. For example, starting from
                // 0 with intervalMs of 200, the bar fills after about 20 seconds.
                component.progressCode = component.progressCode+1;
                Thread.sleep(intervalMs);
                if(component.progressCode <= 100) {
                    // The status text is looked up by resource name in packageName on every tick.
                    int statusResId = component.getResources().getIdentifier("lebian_dl_status_extract",
                            "string", packageName);
                    String statusText = component.getResources().getString(statusResId);
                    component.builder.setContentText(statusText);
                    component.builder.setProgress(100, component.progressCode, false);
                    component.notification = component.builder.build();
                    notificationManager.notify(99, component.notification);
                    // finalPercent is only cleared here, never raised. When it reads 100, the
                    // service leaves the foreground and stopForeground(true) also removes its
                    // notification.
                    if(component.finalPercent == 100)
                    {
                        component.finalPercent = 0;
                        component.service.stopForeground(true);
                    }
                }
            }
            catch(InterruptedException e)
            {
                // The interrupt is restored and ends the loop, since every later sleep would
                // throw at once.
                Thread.currentThread().interrupt();
                break;
            }
        }
    }
}
