/*
 * Posted by Launcher to start a service on the main thread with the launcher's context.
 */
package com.galtenor.lebian.main;

import android.content.Intent;

class StartServiceTask implements Runnable {
    final Launcher launcher;
    final Intent intent;

    StartServiceTask(Launcher launcher, Intent intent) {
        this.launcher = launcher;
        this.intent = intent;
    }

    @Override
    public void run() {
        GameUtil.startService(intent, launcher.context);
    }
}
