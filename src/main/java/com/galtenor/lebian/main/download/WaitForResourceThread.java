/*
 * Polls connectivity once a second until UserFlagUtil reports a connection, then retries
 * updateResourceDomains. The loop has no timeout, so the thread keeps running until a connection
 * appears, and sleep interruptions are only printed.
 */
package com.galtenor.lebian.main.download;

import android.util.Log;

import com.galtenor.lebian.main.UserFlagUtil;

class WaitForResourceThread extends Thread {
    final DownloadMessageHandler handler;

    WaitForResourceThread(DownloadMessageHandler downloadMessageHandler, String name) {
        super(name);
        this.handler = downloadMessageHandler;
    }

    @Override
    public void run() {
        while (!UserFlagUtil.isConnected(BwbxUtil.appContext)) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        Log.d("lbplatform BwbxUtil", "try updateResourceBase again");
        BwbxUtil.updateResourceDomains();
    }
}
