/*
 * Re-applies one overlay path to each activity's resources when that activity is created and again
 * when it is resumed. The other callbacks only log, and only when BwbxUtil.DEBUG is set.
 */
package com.galtenor.lebian.main.download;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

final class OverlayLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    final String overlayPath;
    /**
     * The context given at registration. It is used for the asset-manager check and the dialog
     * preload, not for the overlay.
     */
    final Context context;

    OverlayLifecycleCallbacks(final String overlayPath, final Context context) {
        this.overlayPath = overlayPath;
        this.context = context;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        if (BwbxUtil.DEBUG)
            Log.d("AssetRedirector", "onActivityCreated activity:" + activity);
        // Each activity has its own resources, so the overlay goes onto the activity itself.
        AssetRedirector.addOverlayResource(activity, overlayPath);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        if (BwbxUtil.DEBUG)
            Log.d("AssetRedirector", "onActivityStarted activity:" + activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (BwbxUtil.DEBUG)
            Log.d("AssetRedirector", "onActivityResumed activity:" + activity);
        // Applied again on every resume. After that, the dialog is preloaded when asset-manager
        // handling is on for the registration context.
        AssetRedirector.addOverlayResource(activity, overlayPath);
        if (BwbxUtil.handleAssetmanager(context)) {
            BwbxUtil.preloadDialog(context);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (BwbxUtil.DEBUG)
            Log.d("AssetRedirector", "onActivityPaused activity:" + activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (BwbxUtil.DEBUG)
            Log.d("AssetRedirector", "onActivityStopped activity:" + activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        if (BwbxUtil.DEBUG)
            Log.d("AssetRedirector", "onActivitySaveInstanceState activity:" + activity);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (BwbxUtil.DEBUG)
            Log.d("AssetRedirector", "onActivityDestroyed activity:" + activity);
    }
}
