/*
 * Sets up native Cocos file redirection and optional asset overlays. init loads the native
 * libraries, makes sure the overlay directory has an AndroidManifest.xml, and hands the APK path,
 * cache path and an AssetManager-hook setting to nativeInit. If that setting is on, it then adds
 * the overlay directory as an extra asset path. onAccessAsset is the per-file callback, delegating
 * to BwbxCocos; the overlay directory is the SD path in record mode and the game cache path
 * otherwise.
 */
package com.galtenor.lebian.main.bwbx;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.File;
import java.lang.reflect.Method;

public class CocosRedirector extends Application {
    private static final String TAG = "CocosRedirector";
    /** 重定向模式 */
    private static final int IO_RELOCATE_MODE_REDIRECT = 1;
    /** 路径保持 */
    private static final int IO_RELOCATE_MODE_KEEP = 2;

    /**
     * Lazily created by getInstance, separate from any Application instance the platform creates.
     */
    private static CocosRedirector sCocosRedirector;
    private String mAssetDirectory;

    /**
     * Set at the end of init and used only as the already-initialized guard.
     */
    private static Context mAppContext;

    public static CocosRedirector getInstance() {
        if (sCocosRedirector == null) {
            sCocosRedirector = new CocosRedirector();
        }
        return sCocosRedirector;
    }

    /**
     * Files already under the SD path return null so they are read as is; others get
     * BwbxCocos.postDataProcessNew's substitute path or null.
     */
    public static String onAccessAsset(String filename) {
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "onAccessFile = " + filename);
        }

        if (filename.startsWith(BwbxUtil.getSdPath())) {
            return null;
        }

        String resPath = BwbxCocos.postDataProcessNew(filename);

        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "onAccessAsset ret:" + resPath);
        }
        return resPath;
    }

    /**
     * May run once per process: a second call throws, but an exception thrown before mAppContext
     * is assigned, such as nativeInit failing to link, leaves init callable again.
     */
    public void init(Context context, Application application) {
        if (mAppContext != null) {
            throw new RuntimeException("CocosRedirector has init!");
        }

        // Both libraries are tried; a failed load is only logged, so either one may be absent.
        try {
            System.loadLibrary("zmcocos");
        } catch(Throwable tr) {
            Log.d(TAG, "load fail");
        }

        try {
            System.loadLibrary("zmcocos_x86");
        } catch(Throwable e) {
            Log.d(TAG, "load x86 fail");
        }

        BwbxCocos bwbx = BwbxCocos.getInstance();
        boolean recordMode = bwbx.isRecordMode();
        try {
            // The cache path is joined to the file name without a separator, while the SD path
            // gets one added.
            String overlayDir = recordMode ? BwbxUtil.getSdPath() + "/" : GameUtil.getCachePath(context);
            File file = new File(overlayDir + "AndroidManifest.xml");
            if (!file.exists()) {
                // getParentFile() creates the overlay directory itself when it is missing.
                file.getParentFile().mkdirs();
                Log.d(TAG, file.createNewFile() ? "create success" : "create fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String packageCodePath = context.getPackageCodePath();
        String cachePath = GameUtil.getCachePath(context);
        // Read from global settings with default false; it is passed to native code and also gates
        // the overlay below.
        boolean hookam = GlobalSettingsHelper.getGlobalBoolean(context, "HANDLE_ASSETMANAGER_BWBX", false);

        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "hookam: " + hookam);
        }

        nativeInit(packageCodePath, cachePath, hookam);

        mAppContext = context;
        if (hookam) {
            addOverlayResource(context, application,
                    recordMode ? BwbxUtil.getSdPath() : GameUtil.getCachePath(context));
        }
    }

    public native static void nativeInit(String packageCodePath,
            String cachePath, boolean hookam);

    public native static boolean isLoadX86LibNeeded();

    public native static void setUseCache(boolean use);

    /**
     * Appends overlayPath to the context's AssetManager by calling addAssetPath through
     * reflection; a null argument or missing directory returns quietly, and reflection errors are
     * only printed.
     */
    private static void addOverlayResource(Context context, String overlayPath) {
        if(context == null || overlayPath == null || !new File(overlayPath).exists()) {
            return;
        }

        AssetManager asset = context.getAssets();
        try{
            if (BwbxUtil.DEBUG) {
                Log.d(TAG, "overlay resource path:" + overlayPath);
            }

            Method addAssetPath =  asset.getClass().getMethod("addAssetPath",new Class[]{String.class});
            addAssetPath.invoke(asset,overlayPath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Without an application, or below API 14 where activity lifecycle callbacks do not exist, the
     * given context is patched at once; otherwise only each activity created after registration is
     * patched, not the context passed in.
     */
    public static void addOverlayResource(final Context context, Application application,
            final String overlayPath) {
        if (application == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (context == null) {
                return;
            }

            addOverlayResource(context, overlayPath);
        } else {
            Log.d(TAG, "addOverlayResource enter");

            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {

                @Override
                public void onActivityStopped(Activity activity) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "onActivityStopped activity:" + activity);
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "onActivityStarted activity:" + activity);
                    }
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "onActivitySaveInstanceState activity:" + activity);
                    }
                }

                @Override
                public void onActivityResumed(Activity activity) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "onActivityResumed activity:" + activity);
                    }
                }

                @Override
                public void onActivityPaused(Activity activity) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "onActivityPaused activity:" + activity);
                    }
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "onActivityDestroyed activity:" + activity);
                    }
                }

                // The only callback with an effect; the others just log in debug builds.
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "onActivityCreated activity:" + activity);
                    }

                    addOverlayResource(activity, overlayPath);
                }
            });
        }
    }
}
