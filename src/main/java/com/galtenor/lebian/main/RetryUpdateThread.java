/*
 * Polls the network once a second until it is connected, then calls
 * BwbxDownloader.updateResourceBase a single time.
 */
package com.galtenor.lebian.main;

import android.util.Log;

class RetryUpdateThread extends Thread {
    final DownloadChoiceHandler handler;

    RetryUpdateThread(DownloadChoiceHandler handler, String name) {
        super(name);
        this.handler = handler;
    }

    @Override
    public void run() {
        // wait until the network is available again
        while (!UserFlagUtil.isConnected(BwbxDownloader.context)) {
            try {
                Thread.sleep(1 * 1000L);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        Log.d("LBBwbxDownloader", "try updateResourceBase again");
        BwbxDownloader.updateResourceBase();
    }
}
