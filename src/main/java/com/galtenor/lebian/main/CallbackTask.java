/*
 * Defers a DeepLearnManager.requestUpdate call. The constructor captures the context, index, path
 * and listener, and run passes them back to the same owner, so the call happens on whatever thread
 * executes this Runnable.
 */
package com.galtenor.lebian.main;

import android.content.Context;

class CallbackTask implements Runnable {
    final DeepLearnManager owner;

    final Context context;

    final int index;

    final String path;

    final DeepLearnManager.FileSetListener callback;

    CallbackTask(DeepLearnManager owner, Context context, int index, String path, DeepLearnManager.FileSetListener callback) {
        this.owner = owner;
        this.context = context;
        this.index = index;
        this.path = path;
        this.callback = callback;
    }

    public void run() {
        this.owner.requestUpdate(this.context, this.index, this.path, this.callback);
    }
}
