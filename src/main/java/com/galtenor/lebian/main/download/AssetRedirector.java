package com.galtenor.lebian.main.download;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.os.Build;
import android.util.Log;

import com.galtenor.lebian.main.BigFileInfo;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.bwbx.archive.AssetCache;
import com.galtenor.lebian.main.storage.HuListManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class AssetRedirector extends Application {
    static private final String TAG = "AssetRedirector";
    private String mAssetDirectory;

    private static AssetRedirector sAssetRedirector;

    /**
     * Both stay null unless init finds LOADING_LOCAL_RES set. onAccessAsset rewrites cache paths
     * only while both are set, and WWW prefixes file URLs with gameApkPath.
     */
    public static String gameCachePath;
    public static String gameApkPath;
    static private Context mAppContext;
    /**
     * Built once on Android R and later, from the first overlay path that reaches
     * addOverlayResource, and then reused for every later context.
     */
    static private ResourcesLoader resourcesLoader;

    public static native void startLogging();

    public static native void stopLogging();

    public static native void recordWwwVisitedFile(String filePath);

    public static native String getVisitedFiles();

    public static native void listBigFileNames(Map<String, BigFileInfo> files, Class WWW);

    public static native String getDlVisitedFiles(int content_length);

    public static native void setDeepLearnStop(boolean stop);

    public static native void setUseMp4Download(int useMp4Download);

    static private final int IO_RELOCATE_MODE_REDIRECT = 1;
    static private final int IO_RELOCATE_MODE_KEEP = 2;

    public static native boolean isLoadX86LibNeeded();

    public static native void resetIncompleteBlockIndex(String arcName, int num);

    public static native boolean nextIncompeleteDataRegion(String keyStr, long[] outRegions);

    public static native boolean writeData(String fileName, byte[] data, int offset, int len);

    public static native boolean saveFile(String rawName, String name);

    public static native void setDownloadFinished(boolean finished, boolean success);

    public static native void setUseCache(boolean useCache);

    public static native void setHuListPath(String hupath);

    public static native void setCached(String pkgName, String ver, boolean isCached);

    public static native void nativeInitHoudini(Class<?> xwalkClass,
                                       String apkPath,
                                       String cacheDir,
                                       String gameCacheDir,
                                       String gameApkPath,
                                       boolean mRecord,
                                       boolean handleassetmanager,
                                       boolean usesAssetManagerHook,
                                       boolean needHandleStrncpy,
                                       int engine,
                                       boolean bigAsset);

    public static native void nativeInit(Class<?> xwalkClass,
                                       String apkPath,
                                       String cacheDir,
                                       String gameCacheDir,
                                       String gameApkPath,
                                       boolean mRecord,
                                       boolean handleassetmanager,
                                       boolean usesAssetManagerHook,
                                       boolean needHandleStrncpy,
                                       int engine,
                                       boolean bigAsset);


    public static native void nativeAMRHook(Method assetAsset2Path);

    public static native void nativeAMRHookHoudini(Method assetAsset2Path);

    /**
     * Allocates a buffer of exactly size bytes and lets BwbxUtil.getMissingFile fill it for the
     * named archive. The buffer is returned whatever getMissingFile did. offset is narrowed to
     * int, so offsets above Integer.MAX_VALUE wrap.
     */
    public static byte[] onDownloadMissingRangeData(String arcName, int index, long offset, int size) {
        Log.d(TAG, "onDownloadMissingRangeData arcname:" + arcName + " pos:" + offset + " size:" + size);
        byte[] data = new byte[size];
        BwbxUtil.getMissingFile(arcName, data, (int) offset, size, false);
        return data;
    }

    /**
     * Maps a path the game opens to the path to read instead, or returns null to leave it alone.
     * The answer comes from BwbxBridge.resolvePath after the path is normalized below.
     */
    public static String onAccessAsset(String filePath, boolean isPkg) {
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "onAccessFile = " + filePath + " isp = " + isPkg);
        }

        if (filePath.startsWith(BwbxUtil.getSdPath()) && !BwbxUtil.isUnity()) {
            //在sdcard目录且不是u3d, 不重定向
            return null;
        }

        // Rewrites a path under the game's external files directory into the APK's asset space.
        // With gameCachePath "Android/data/pkg/files/" and gameApkPath "assets/",
        // "/sdcard/Android/data/pkg/files/a/b.ab" is cut after "/files/" (7 chars) to "a/b.ab" and
        // becomes "assets/a/b.ab".
        if (gameCachePath != null && gameApkPath != null && filePath.contains(gameCachePath)) {
            String newFilePath = filePath.substring(filePath.indexOf("/files/") + 7);
            if (newFilePath.startsWith("/")) {
                newFilePath = newFilePath.substring(1);
            }
            filePath = gameApkPath + newFilePath;
            if (BwbxUtil.DEBUG) {
                Log.d(TAG, "filePath:" + filePath);
            }
        }

        if (BwbxUtil.isUnity()) {
            // Unity paths are trimmed to start at "assets/", so
            // "/data/app/x/base.apk/assets/bin/Data/c" becomes "assets/bin/Data/c". A position of
            // 0 means the path already starts there and is kept as is.
            int assetPathPos = filePath.contains("assets/") ? filePath.indexOf("assets/") : -1;
            if (assetPathPos > 0) {
                filePath = filePath.substring(assetPathPos);
            }

            // While resources are being extracted, only assets/bin/ paths are resolved; everything
            // else is read without redirection.
            if (BwbxUtil.isResExtracting() && !filePath.startsWith("assets/bin/")) {
                Log.d(TAG, "extract...");
                return null;
            }

            // Files ending in .resG or .resS are never redirected.
            if (filePath.endsWith(".resG") || filePath.endsWith(".resS")) {
                return null;
            }
        }
        String ret = BwbxBridge.resolvePath(filePath, isPkg);
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "onAccessAsset ret:" + ret);
        }
        return ret;
    }


    /**
     * With an Application on API 14 or later, the overlay is applied per activity through
     * OverlayLifecycleCallbacks, at create and at resume, rather than to context right away.
     * Otherwise it goes straight onto context, and nothing happens when context is null.
     */
    public static void addOverlayResource(final Context context, Application application, final String overlayPath) {

        if (application == null || (Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH)) {//android 4.0以前的处理,或者未传递application
            if (context != null) {
                addOverlayResource(context, overlayPath);
            }
        } else {
            application.registerActivityLifecycleCallbacks(new OverlayLifecycleCallbacks(overlayPath, context));
        }
    }

    /**
     * Picks the overlay from two switches. When recording, it uses the SD APK under the AssetCache
     * workaround, or the record path otherwise. When playing, it uses the main cache's hole file
     * under the workaround, or the game cache path otherwise.
     */
    public static void addOverlayResource(Context context, Application application, boolean record) {
        String overlayResPath;
        if (record) {
            if (AssetCache.needsWorkaround()) {
                overlayResPath = BwbxUtil.getSdApk(context);
            } else {
                overlayResPath = BwbxUtil.getRecordPath(context);
            }

        } else {
            if (AssetCache.needsWorkaround()) {
                overlayResPath = AssetCache.getMainCache().getHoleFile().getPath();
            } else {
                overlayResPath = GameUtil.getCachePath(context);
            }
        }
        Log.d(TAG, "addOverlayResource: overlayResPath:" + overlayResPath);
        addOverlayResource(context, application, overlayResPath);
    }

    /**
     * Adds one overlay path to a context's resources. A path that does not exist is skipped unless
     * AssetCache P404 is enabled.
     */
    static void addOverlayResource(Context context, String overlayResPath) {
        if (context == null || overlayResPath == null) {
            return;
        }
        if (!new File(overlayResPath).exists() && !AssetCache.isP404Enabled()) {
            return;
        }
        // On R and later the ResourcesLoader API is used. The loader is created and given its
        // directory provider only on the first call, so later calls add that same loader whatever
        // path they pass.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            if (resourcesLoader == null) {
                resourcesLoader = new ResourcesLoader();

                try {
                    resourcesLoader.addProvider(ResourcesProvider.loadFromDirectory(overlayResPath,
                            null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "addLoaders: -------->" + overlayResPath);
            }
            context.getResources().addLoaders(resourcesLoader);

        } else {
            // Before R, the hidden AssetManager.addAssetPath is called by reflection. Its integer
            // results are only logged, and any exception is caught and logged.
            AssetManager assets = context.getAssets();
            int addResult = -1;
            int addV4Result = 0;
            try {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "overlay resource path:" + overlayResPath);
                }
                Method mAddAssetPath = assets.getClass().getMethod("addAssetPath",
                        String.class);
                addResult = (Integer) mAddAssetPath.invoke(assets, overlayResPath);
                // With P404 enabled, the V4 cache's hole file is added as a second asset path on
                // the same manager.
                if (AssetCache.isP404Enabled()) {
                    String v4Path = AssetCache.getV4Cache().getHoleFile().getPath();
                    addV4Result = (Integer) mAddAssetPath.invoke(assets, v4Path);
                }
                Log.d(TAG, "addOverlayResource: -------->" + addResult + " v4:" + addV4Result);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "addOverlayResource: " + e);
            }
        }
    }

    public AssetRedirector() {
        super();
    }

    /**
     * Created lazily on first call. The public constructor still allows other instances, but
     * init's guard is on the static mAppContext, so a second init throws even on a different
     * instance.
     */
    public static AssetRedirector getInstance() {
        if (sAssetRedirector == null) {
            sAssetRedirector =  new AssetRedirector();
        }
        return sAssetRedirector;
    }

    public void init(Context appContext, Application application) {
        if (mAppContext != null) {
            throw new RuntimeException("AssetRedirector has init!");
        }

        // mAppContext is set first because hasX86 reads the APK path from it; until then hasX86
        // returns true without caching.
        mAppContext = appContext;
        // Only with the LOADING_LOCAL_RES setting do the two rewrite prefixes exist; otherwise
        // onAccessAsset skips its cache-to-asset rewrite.
        if (GlobalSettingsHelper.getGlobalBoolean(mAppContext, "LOADING_LOCAL_RES", false)) {
            gameCachePath = "Android/data/" + mAppContext.getPackageName() + "/files/";
            gameApkPath = "assets/";

        }
        BwbxBridge bridge = BwbxBridge.getInstance();
        String huListPath = HuListManager.getCurrentHuList(appContext);
        boolean record = bridge.isRecording();
        boolean handleStrncpy = BwbxUtil.handleStrncpy(appContext);
        // Recording always turns strncpy handling on, whatever handleStrncpy returned.
        if (record) {
            handleStrncpy = true;
        }
        try {
            // Creating an empty AndroidManifest.xml also creates its parent directory. This is the
            // overlay directory when the AssetCache workaround is off, so addOverlayResource's
            // existence check passes for it later. Failures here are only logged.
            String overlayDir = record ? BwbxUtil.getRecordPath(appContext) + "/" : GameUtil.getCachePath(appContext);
            File f = new File(overlayDir + "AndroidManifest.xml");
            if (!f.exists()) {
                f.getParentFile().mkdirs();
                boolean success = f.createNewFile();
                String res = success ? "create success" : "create fail";
                Log.d(TAG, res);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        final int engine = BwbxUtil.getEngine(appContext);
        Log.d(TAG, "record:" + record + " gameCachePath:" + gameCachePath + " gameApkPath:" + gameApkPath);
        // When recording a package that isRecordPkg rejects, init stops here: no native library is
        // loaded and no overlay or hook is set up.
        if (record && !BwbxUtil.isRecordPkg(appContext)) {
            Log.d(TAG, "is full pkg");
            return;
        }

        boolean handleassetmanager = BwbxUtil.handleAssetmanager(appContext);
        boolean bigAsset = BwbxUtil.isBigAsset(appContext);

        // Engines 2 and 7 defer nativeInit (and, on x86, nativeInitHoudini) until after the hu-list
        // path is set. Engine 7 also loads lbfb after the x86 library.
        boolean defInit = engine == BwbxUtil.COCOS || engine == BwbxUtil.WANMEI_XIAOAO;
        boolean lbfbAfterX86 = engine == BwbxUtil.WANMEI_XIAOAO;


        // engine为7时, lbfb在x86库之后加载
        if(!lbfbAfterX86) {
            // Load and init errors, including UnsatisfiedLinkError, are caught as Throwable and
            // only logged, so init carries on without that library.
            try {
                System.loadLibrary("lbfb");
                if(!defInit) {
                    nativeInit(WWW.class, appContext.getPackageCodePath(),
                            record ? BwbxUtil.getRecordPath() : GameUtil.getCachePath(appContext), gameCachePath,
                            gameApkPath, record, handleassetmanager,
                            AssetCache.needsAssetHandling(),
                            handleStrncpy, engine, bigAsset);
                }
            } catch (Throwable e) {
                Log.d(TAG, "load fail");
            }
        }


        // The x86 library is loaded in addition to lbfb, not instead of it, whenever the APK scan
        // finds lib/x86 entries.
        if (hasX86()) {
            try {
                System.loadLibrary("lbfb_x86");
                if (!defInit) {
                    String apkPath = appContext.getPackageCodePath();
                    String cachePath = record ? BwbxUtil.getRecordPath() : GameUtil.getCachePath(appContext);
                            nativeInitHoudini(WWW.class, apkPath, cachePath,
                            gameCachePath,
                            gameApkPath, record,
                            handleassetmanager,
                            AssetCache.needsAssetHandling(),
                            handleStrncpy, engine, bigAsset);
                }
            } catch (Throwable e) {
                Log.d(TAG, "load x86 fail");
            }
        }

        if (lbfbAfterX86) {
            try {
                System.loadLibrary("lbfb");
                if (!defInit) {
                    nativeInit(WWW.class, appContext.getPackageCodePath(),
                            record ? BwbxUtil.getRecordPath() : GameUtil.getCachePath(appContext), gameCachePath,
                            gameApkPath, record, handleassetmanager,
                            AssetCache.needsAssetHandling(),
                            handleStrncpy, engine, bigAsset);
                }
            } catch (Throwable e) {
                Log.d(TAG, "load fail");
            }
        }

        // When no current hu-list file exists, native code is never given a hu-list path.
        if (huListPath != null) {
            setHuListPath(huListPath);
        }


        // nativeInit is not wrapped in a try, so a failure there propagates out of init. The x86
        // variant's failure is only logged, as when it is loaded above.
        if(defInit) {
            nativeInit(WWW.class, appContext.getPackageCodePath(),
                    record ? BwbxUtil.getRecordPath() : GameUtil.getCachePath(appContext), gameCachePath,
                    gameApkPath, record, handleassetmanager,
                    AssetCache.needsAssetHandling(),
                    handleStrncpy, engine, bigAsset);
            if (hasX86()) {
                try {
                    nativeInitHoudini(WWW.class, appContext.getPackageCodePath(),
                            record ? BwbxUtil.getRecordPath() : GameUtil.getCachePath(appContext), gameCachePath,
                            gameApkPath, record, handleassetmanager,
                            AssetCache.needsAssetHandling(),
                            handleStrncpy, engine, bigAsset);
                } catch (Throwable e) {
                    Log.d(TAG, "load x86 fail");
                }
            }
        }

        // engine为1或5时, 还需hook AssetManager的native addAssetPath
        if (engine == BwbxUtil.UNITY || engine == BwbxUtil.UNITY_BIG_ASSET) {
            // Unity engines without asset-manager handling get neither the overlay nor the hook.
            if (handleassetmanager) {
                addOverlayResource(appContext, application, record);
                Method addAssetPathMethod = getNativeMethod(AssetManager.class, "addAssetPath", String.class);
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "Found assetAsetsPath" + addAssetPathMethod);
                }
                // isLoadX86LibNeeded decides which loaded library installs the hook.
                // addAssetPathMethod is null when no native match is found, and it is passed on as
                // is.
                if (isLoadX86LibNeeded()) {
                    nativeAMRHookHoudini(addAssetPathMethod);
                } else {
                    nativeAMRHook(addAssetPathMethod);
                }
            }
        } else {
            if (BwbxUtil.DEBUG) {
                Log.d(TAG, "hookam: " + handleassetmanager);
            }
            // Engines other than the two Unity ones only get the overlay.
            if (handleassetmanager ) {
                addOverlayResource(appContext, application, record);
            }
        }


    }

    /**
     * Returns the first declared native method whose name contains methodName (a substring match)
     * and that has param among its parameter types in any position. Returns null when none
     * matches.
     */
    private static Method getNativeMethod(Class cls, String methodName, Class param) {
        final Method[] methods = cls.getDeclaredMethods();
        if (methods == null) {
            return null;
        }
        for (Method method : methods) {
            final String name = method.getName();
            if (name.contains(methodName)) {
                if ((method.getModifiers() & Modifier.NATIVE) != 0) {
                    Class[] paramTypes = method.getParameterTypes();
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, String.format("getNativeMethod: found %s(%s)", methodName, Arrays.toString(paramTypes)));
                    }
                    if (null == paramTypes) {
                        return null;
                    }

                    for (Class paramType : paramTypes) {
                        if (paramType == param) {
                            return method;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Cached result of the APK scan; it stays null until hasX86 runs with a context.
     */
    private static Boolean mHasX86;
    /**
     * Reports whether the APK has any entry whose name starts with lib/x86, scanning the zip
     * entries once. While mAppContext is null it answers true without caching. It caches true when
     * the APK path is missing, or when opening or reading the zip throws.
     */
    public static boolean hasX86() {
        if (mHasX86 != null) {
            return mHasX86;
        }
        boolean result = true;
        if (mAppContext == null) {
            Log.d(TAG, "hasX86: mAppContext is null");
            return result;
        }
        String apk = mAppContext.getPackageCodePath();
        apk = apk != null && new File(apk).exists() ? apk : null;

        if (apk != null) {
            try {
                ZipFile zipFile = new ZipFile(apk);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                boolean found = false;
                while (entries.hasMoreElements()) {
                    final ZipEntry zipEntry = entries.nextElement();
                    final String name = zipEntry.getName();
                    if (name.startsWith("lib/x86")) {
                        found = true;
                        Log.d(TAG, "x86 found") ;
                        break;
                    }
                }
                zipFile.close();
                result = found;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        mHasX86 = result;
        return result;
    }
}
