/*
 * Redirects a Unity game's asset loading toward a local directory, which is the SD path in record
 * mode and the game cache path otherwise. init loads the native libraries "zmunity" and
 * "zmunity_x86" and passes each the APK path, that directory and the record and strncpy flags.
 * When the global setting HANDLE_ASSETMANAGER_BWBX is on, init also adds the directory as an extra
 * AssetManager path and hands native code the AssetManager's native addAssetPath method.
 * onAccessAsset maps a requested path to a replacement chosen by BwbxUnity.postDataProcessUnity.
 * The shared instance comes from getInstance, and init may complete only once on it.
 */
package com.galtenor.lebian.main.bwbx;

import android.annotation.TargetApi;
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
import java.lang.reflect.Modifier;
import java.util.Arrays;

public class UnityAssetRedirector extends Application {
    /**
     * Created lazily by getInstance and then reused for every later call.
     */
    private static UnityAssetRedirector sUnityAssetRedirector;
    private static final int IO_RELOCATE_MODE_KEEP = 2;
    private static final int IO_RELOCATE_MODE_REDIRECT = 1;
    private static final String TAG = "UnityAssetRedirector";

    private String mAssetDirectory;

    /**
     * On API 14 and above with a non-null application, it registers lifecycle callbacks, so every
     * activity created from then on gets the overlay path added to its own AssetManager; base
     * itself is not touched on that path. Otherwise the overlay is added to base alone, if base is
     * non-null.
     */
    public static void addOverlayResource(Context base, Application application, final String overlayResourcePath) {
        if (application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onActivityCreated(Activity activity, Bundle bundle) {
                    if (BwbxUtil.DEBUG) Log.d(TAG, "onActivityCreated activity:" + activity);
                    // Runs for each new activity, because each activity's context can hold its own
                    // AssetManager.
                    addOverlayResource(activity, overlayResourcePath);
                }
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public void onActivityDestroyed(Activity activity) {
                    if (BwbxUtil.DEBUG) Log.d(TAG, "onActivityDestroyed activity:" + activity);
                }
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onActivityPaused(Activity activity) {
                    if (BwbxUtil.DEBUG) Log.d(TAG, "onActivityPaused activity:" + activity);
                }
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onActivityResumed(Activity activity) {
                    if (BwbxUtil.DEBUG) Log.d(TAG, "onActivityResumed activity:" + activity);
                }
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
                    if (BwbxUtil.DEBUG) Log.d(TAG, "onActivitySaveInstanceState activity:" + activity);
                }
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onActivityStarted(Activity activity) {
                    if (BwbxUtil.DEBUG) Log.d(TAG, "onActivityStarted activity:" + activity);
                }
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public void onActivityStopped(Activity activity) {
                    if (BwbxUtil.DEBUG) Log.d(TAG, "onActivityStopped activity:" + activity);
                }
            });
        } else {
            if(base != null) {
                addOverlayResource(base, overlayResourcePath);
            }
        }
    }
    /**
     * Silently does nothing for a null context, a null path or a path that does not exist on disk.
     */
    private static void addOverlayResource(Context context, String overlayResourcePath) {
        if (context == null || overlayResourcePath == null) return;
        if(!new File(overlayResourcePath).exists()) return;
        AssetManager assets = context.getAssets();
        try {
            if (BwbxUtil.DEBUG) Log.d(TAG, "overlay resource path:" + overlayResourcePath);
            // addAssetPath is looked up by reflection because it is not public API. Any failure is
            // printed and swallowed, so the caller never sees it.
            assets.getClass().getMethod("addAssetPath", String.class).invoke(assets, overlayResourcePath);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    public static UnityAssetRedirector getInstance() {
        if (sUnityAssetRedirector == null) {
            sUnityAssetRedirector = new UnityAssetRedirector();
        }
        return sUnityAssetRedirector;
    }

    /**
     * Returns the first declared method whose name contains hookedMethod, that is native, and that
     * takes a parameter of exactly hookedClass. It returns null if none matches.
     */
    private static Method getNativeMethod(Class clazz, String hookedMethod, Class hookedClass) {
        Method[] methods = clazz.getDeclaredMethods();
        if(methods == null) {
            return null;
        }
        for (Method method : methods) {
            // The match is by substring, so "addAssetPath" also matches any longer native name
            // that contains it.
            if (method.getName().contains(hookedMethod)) {
                int modifiers = method.getModifiers();
                if ((modifiers & Modifier.NATIVE) != 0) {
                    Class[] parameterTypes = method.getParameterTypes();
                    if (BwbxUtil.DEBUG)
                        Log.d(TAG, String.format("getNativeMethod: found %s(%s)", hookedMethod, Arrays.toString(parameterTypes)));
                    if (parameterTypes == null) return null;
                    // A native method with the right name but without a hookedClass parameter does
                    // not end the search, and scanning continues with the next method.
                    for (Class parameterType : parameterTypes) {
                        if (parameterType == hookedClass) {
                            return method;
                        }

                    }
                }
            }
        }
        return null;
    }

    /**
     * Only the first call that gets past the record-package check may run; a later call throws. If
     * that check returns early, mAppContext stays null and init can be called again.
     */
    public void init(Context base, Application application) {
        if (mAppContext != null) {
            throw new RuntimeException("UnityAssetRedirector has init!");
        }
        boolean recordMode = BwbxUnity.getInstance().isRecordMode();
        //处理对strncpy的修复
        boolean handleStrncpy = BwbxUtil.handleStrncpy(base);
        // Record mode always turns on the strncpy handling, whatever BwbxUtil.handleStrncpy
        // returned.
        if (recordMode) {
            handleStrncpy = true;
        }
        try {
            // Ensures an empty AndroidManifest.xml exists in the target directory. The cache path
            // is joined to the file name without adding a separator, while the SD path gets a "/".
            // Failures here are only printed.
            String manifestDir = recordMode? BwbxUtil.getSdPath() + "/":GameUtil.getCachePath(base);
            File file = new File(manifestDir+"AndroidManifest.xml");
            if(!file.exists()){
                file.getParentFile().mkdirs();
                Log.d(TAG,file.createNewFile()?"create success":"create fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Log.d(TAG,"record:"+recordMode);
        // In record mode, a package that is not a record package skips all native setup.
        if (recordMode && !BwbxUtil.isRecordPkg(base)) {
            Log.d(TAG,"is full pkg");
            return;
        }
        try {
            // Each library load is in its own Throwable catch, so an UnsatisfiedLinkError for one
            // library still lets the other one be tried.
            System.loadLibrary("zmunity");
            String packageCodePath = base.getPackageCodePath();
            String offlineCachePath = recordMode ? BwbxUtil.getSdPath() : GameUtil.getCachePath(base);
            nativeInit(WWW.class, packageCodePath, offlineCachePath, recordMode, handleStrncpy);
        } catch (Throwable e) {
            Log.d(TAG, "load fail");
        }
        try {
            System.loadLibrary("zmunity_x86");
            String packageCodePath = base.getPackageCodePath();
            String offlineCachePath = recordMode ? BwbxUtil.getSdPath() : GameUtil.getCachePath(base);
            nativeInitHoudini(WWW.class, packageCodePath, offlineCachePath, recordMode, handleStrncpy);
        } catch (Throwable e) {
            Log.d(TAG, "load x86 fail");
        }

        // Set only after both native init attempts, so the re-init guard covers everything that
        // follows.
        mAppContext = base;
        // Defaults to false, so the AssetManager overlay and hook run only when the setting is
        // explicitly enabled.
        if (GlobalSettingsHelper.getGlobalBoolean(base, "HANDLE_ASSETMANAGER_BWBX", false)) {
            String overlayResourcePath = recordMode ? BwbxUtil.getSdPath(): GameUtil.getCachePath(base);
            addOverlayResource(base,application,overlayResourcePath);
            // May be null if AssetManager declares no matching native method, and this value is
            // passed to the native hook unchanged.
            Method addAssetPath = getNativeMethod(AssetManager.class, "addAssetPath", String.class);
            if (BwbxUtil.DEBUG) Log.d(TAG, "Found assetAsetsPath" + addAssetPath);
            // This load is not caught, so a failure here throws out of init with mAppContext
            // already set.
            if (isLoadX86LibNeeded()) {
                // This path loads and initializes the x86 library again, even if the attempt above
                // already did so.
                System.loadLibrary("zmunity_x86");
                String packageCodePath = base.getPackageCodePath();
                String offlineCachePath = recordMode ? BwbxUtil.getSdPath() : GameUtil.getCachePath(base);
                nativeInitHoudini(WWW.class, packageCodePath, offlineCachePath, recordMode, handleStrncpy);
                nativeAMRHookHoudini(addAssetPath);
            } else {
                // Hooks addAssetPath through the library loaded as "zmunity".
                nativeAMRHook(addAssetPath);
            }
        }

    }

    /**
     * Example: "/data/app/x/base.apk!assets/bin/Data/level.bundle" is cut to
     * "assets/bin/Data/level.bundle" before lookup. Paths ending in ".resG" or ".resS" return null
     * without any lookup. Whatever postDataProcessUnity returns, null included, is passed back as
     * the result.
     */
    public static String onAccessAsset(String path) {
        if (BwbxUtil.DEBUG)
            Log.d(TAG, "onAccessFile = " + path);
        if(path.startsWith(BwbxUtil.getSdPath())){

        }

        // Cuts from the first "assets/", so any prefix before it is dropped and only the part
        // relative to the APK is kept.
        if (path.contains("assets/")) {
            path = path.substring(path.indexOf("assets/"));
        }

        // The check runs on the trimmed path, but the suffix is the same before and after
        // trimming.
        if(path.endsWith(".resG") || path.endsWith(".resS")){
            return null;
        }

        if (path.endsWith(".bundle") || path.endsWith(".unity3d")) {
            if (BwbxUtil.DEBUG)
                Log.d(TAG, "onAccessFile bundle or unity3d");
        }

        String ret = BwbxUnity.postDataProcessUnity(path);
        if (BwbxUtil.DEBUG) Log.d(TAG,"onAccessAsset ret:"+ret);
        return ret;
    }

    /**
     * Holds the base context passed to init and doubles as the flag that init has already run.
     */
    private Context mAppContext = null;

    /**
     * 开启asset记录
     */
    public static native void startLogging();

    /**
     * 获取记录的数据
     */
    public static native String getVisitedFiles();

    /**
     * 关闭asset记录
     */
    public static native void stopLogging();

    /**
     * native init
     * @param webClass
     * @param cacheDir
     * @param offCachePath
     * @param isRecordMode
     */
    public static native void nativeInit(Class<?> webClass,
                                         String cacheDir, String offCachePath, boolean isRecordMode, boolean handleStrncpy);
    /**
     * Same arguments as nativeInit, but bound in the library loaded as "zmunity_x86".
     */
    public static native void nativeInitHoudini(Class<?> webClass,
                                         String cacheDir, String offCachePath, boolean isRecordMode, boolean handleStrncpy);

    /**
     * Receives the Method found by getNativeMethod, which can be null.
     */
    public static native void nativeAMRHook(Method backup);
    public static native void nativeAMRHookHoudini(Method backup);

    /**
     * 是否需要加载x86 so
     * @return true表示需要加载。
     *          false表示不需要加载
     */
    public static native boolean isLoadX86LibNeeded();

    public static native void setDownloadFinished(boolean finished);
    public static native void setUseCache(boolean use);
    public static native void setCached(String key, String value);
}
