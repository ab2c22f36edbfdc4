package com.galtenor.lebian.main;

class ProgressTickTask implements Runnable
{
    final DownloadComponent component;

    ProgressTickTask(DownloadComponent component)
    {
        this.component = component;
    }

    public void run() {
        try {
            // Register this task while it is running
            component.listener.add(this);
            component.showing = false;

            // Advances the merge notification every 1.5 s for up to 75 ticks (about 112 s) unless
            // showing becomes true.
            for(int idx = 0; (!component.showing) && (idx < 75); idx++)
            {
                DownloadComponent.notifyMergeProgress(idx, false);
                Thread.sleep(1500);
            }

            component.listener.remove(this);
        } catch (Exception ex) {
            ex.printStackTrace();
            // An interrupted sleep ends the task too, so it is unregistered here as well.
            component.listener.remove(this);
        }
    }
}
