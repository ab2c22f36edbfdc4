/*
 * Starts services with an extra marking them as host intents, through a lazily created
 * process-wide instance.
 */
package com.galtenor.lebian.main;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

@TargetApi(value = 14)
public class Launcher {
    Context context;
    private Handler handler;
    private boolean huawei;
    private volatile static Launcher instance;

    public Launcher(Context context) {
        this.context = context;
        handler = new Handler(Looper.getMainLooper());
        // On Huawei devices, launch posts the start to the main thread instead of running it on
        // the caller's thread.
        huawei = "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
        Log.d("launcher", "Launcher: " + Build.MANUFACTURER);
    }

    /**
     * Double-checked locking on a volatile field. Only the first caller's context is kept, and
     * later contexts are ignored.
     */
    public static Launcher getInstance(Context context) {
        if (instance == null) {
            synchronized (Launcher.class) {
                if (instance == null) {
                    instance = new Launcher(context);
                }
            }
        }
        return instance;
    }

    public void launch(Intent intent) {
        intent.putExtra("extra.lbsdk.hostintent", true);
        if (huawei) {
            handler.post(new StartServiceTask(this, intent));
        } else {
            GameUtil.startService(intent, context);
        }
    }
}
