/*
 * Passes its stored path to AssetRedirector.recordWwwVisitedFile when run, on whatever thread
 * executes it.
 */
package com.galtenor.lebian.main;

import com.galtenor.lebian.main.download.AssetRedirector;

class RecordVisitTask implements Runnable {
    final DeepLearnManager owner;

    final String path;

    RecordVisitTask(DeepLearnManager owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    public void run() {
        AssetRedirector.recordWwwVisitedFile(this.path);
    }
}
