/*
 * Runs one resource-patch query on a background thread, keeping itself in the downloader's
 * callback collection while the query result is handled.
 */
package com.galtenor.lebian.main;

import android.os.Bundle;

final class DownloadThread extends Thread {
        DownloadThread(String name) {
            super(name);
        }
        @Override
        public void run() {
            BwbxDownloader.callback.add(this);
            Bundle ret = BwbxDownloader.queryResPatch();
            BwbxDownloader.handleResPatch(BwbxDownloader.context, ret, false);
            BwbxDownloader.callback.remove(this);

        }
    }
