/*
 * Steps merge progress one percent every three seconds until component.started turns true or the
 * index reaches 100. It starts at 25 when mergeFlag is set and at 80 otherwise, and the task stays
 * registered in component.listener while it runs.
 */
package com.galtenor.lebian.main;

class ProgressFinishTask implements Runnable
{
    final DownloadComponent component;

    ProgressFinishTask(DownloadComponent component)
    {
        this.component = component;
    }

    public void run() {
        try {
            // Register this task while it is running
            component.listener.add(this);
            component.started = false;

            int idx;

            if (DownloadComponent.mergeFlag) {
                idx = 25;
            } else {
                idx = 80;
            }

            // Starting from 80, the last call reports 99 after twenty calls, which takes about
            // sixty seconds.
            while (!component.started && idx < 100) {
                DownloadComponent.notifyMergeProgress(idx++, false);
                Thread.sleep(3000);
            }

            component.listener.remove(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}
