/*
 * Turns patch messages from DownloadComponent into user feedback. Message code 1 shows the
 * lebian_demo_tips string as a toast in the Context given in obj. Code 2 reports a patch failure
 * with error code 106 and then kills the process. Code 3 shows obj's text as a toast.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class PatchHandler extends Handler {
    final DownloadComponent owner;

    PatchHandler(DownloadComponent component) {
        this.owner = component;
    }

    @Override
    public void handleMessage(Message msg) {
        switch(msg.what) {
            case 1:
                Context context = (Context)msg.obj;
                int id = this.owner.getRes().getIdentifier("lebian_demo_tips", "string", DownloadComponent.appContext.getPackageName());
                Toast.makeText(context, this.owner.getRes().getString(id), Toast.LENGTH_LONG).show();
                return;
            case 2:
                Intent intent = null;
                // obj is optional for code 2; an obj that is not an Intent fails the cast and
                // becomes null, so publishError still runs.
                if(msg.obj != null) {
                    try {
                        intent = (Intent)msg.obj;
                    } catch (Exception e) {
                        intent = null;
                    }
                }

                Bundle data = msg.getData();
                id = this.owner.getRes().getIdentifier("lebian_apply_patch_failed", "string", DownloadComponent.appContext.getPackageName());
                this.owner.publishError(data.getString("gameId"), this.owner.getRes().getString(id), 106, data.getString("dmd5"), intent);
                // The process ends right after the error is published, so no later messages are
                // handled.
                android.os.Process.killProcess(android.os.Process.myPid());
                return;
            case 3:
                Toast.makeText(DownloadComponent.appContext, msg.obj.toString(), Toast.LENGTH_LONG).show();
            default:
        }
    }
}
