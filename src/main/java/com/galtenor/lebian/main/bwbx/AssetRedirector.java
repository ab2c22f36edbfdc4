/*
 * Redirects the app's asset and resource accesses to local cache or record files, and sets up the
 * native side that performs the redirection. The static fields are shared state. init fills
 * mAppContext and, in LOADING_LOCAL_RES mode, gameCachePath and gameApkPath, then loads the lbfb
 * libraries and passes those values to nativeInit or nativeInitHoudini. onAccessAsset maps a
 * requested path to an archive path through PathResolver. onDownloadMissingRangeData fills a byte
 * range through BwbxUtil. The addOverlayResource overloads pick a resource path and attach it to a
 * Context's resources, either at once or through activity lifecycle callbacks.
 */
package com.galtenor.lebian.main.bwbx;

import android.app.Application;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.loader.ResourcesLoader;
import android.content.res.loader.ResourcesProvider;
import android.os.Build;
import android.util.Log;

import com.galtenor.lebian.main.BigFileInfo;
import com.galtenor.lebian.main.DeviceArch;
import com.galtenor.lebian.main.SwitchConfig;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.bwbx.multifile.MultiFileManager;
import com.galtenor.lebian.main.config.HuListConfig;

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
    /**
     * Bit values 1 and 2, so the two modes can be combined in one int.
     */
    private static final int IO_RELOCATE_MODE_REDIRECT = 1;
    private static final int IO_RELOCATE_MODE_KEEP = IO_RELOCATE_MODE_REDIRECT << 1;

    private static final String TAG = "AssetRedirector";

    /**
     * Created lazily by getInstance rather than by the system.
     */
    private static AssetRedirector sAssetRedirector;

    private String mAssetDirectory;
    /**
     * Set once by init; a second init call throws because this is already non-null, and hasX86
     * reads it.
     */
    private static Context mAppContext;
    /**
     * Cached hasX86 answer; null until the first scan that had a context.
     */
    private static Boolean mHasX86;
    /**
     * Only set in LOADING_LOCAL_RES mode; onAccessAsset rewrites paths only when both this and
     * gameApkPath are non-null.
     */
    public static String gameCachePath;
    public static String gameApkPath;
    /**
     * One loader for the process; it is built from the first path passed on Android R and later,
     * and reused after that.
     */
    private static ResourcesLoader resourcesLoader;

    public static AssetRedirector getInstance() {
        if (sAssetRedirector == null) {
            sAssetRedirector = new AssetRedirector();
        }
        return sAssetRedirector;
    }

    public static native String getVisitedFiles();
    public static native String getDlVisitedFiles(int bytes);
    public static native void setHuListPath(String path);
    public static native void setUseCache(boolean use);
    public static native void setDownloadFinished(boolean finish, boolean complete);
    public static native void listBigFileNames(Map<String, BigFileInfo> fileInfos, Class WWW);
    public static native void nativeAMRHook(Method method);
    public static native void nativeAMRHookHoudini(Method method);
    public static native void nativeInit(Class<?> WWW, String packagePath, String recodefilesPath, String dataPath, String apkPath, boolean isRecord, boolean useAssetManagerHook, boolean isLGMode, boolean handleMode, int emulator, boolean isSingleBig);
    public static native void nativeInitHoudini(Class<?> WWW, String packagePath, String recodefilesPath, String dataPath, String apkPath, boolean isRecord, boolean useAssetManagerHook, boolean isLGMode, boolean handleMode, int emulator, boolean isSingleBig);
    public static native void setUseMp4Download(int type);
    public static native void startLogging();
    public static native boolean writeData(String filename, byte[] data, int offset, int size);
    public static native void setCached(String path, String comment, boolean cached);
    public static native void resetIncompleteBlockIndex(String path, int timesStamp);
    public static native boolean nextIncompeleteDataRegion(String path, long[] offsets);
    public static native void stopLogging();
    public static native void setDeepLearnStop(boolean stop);
    public static native void recordWwwVisitedFile(String path);
    public static native boolean saveFile(String sourcepath, String dstpath);
    public static native boolean isLoadX86LibNeeded();
    /**
     * Reports whether the installed APK has any entry under "lib/x86", scanning the zip once and
     * caching the result. Without a context it returns true and caches nothing, so a later call
     * after init still scans.
     */
    public static boolean hasX86() {
        if(mHasX86 != null) {
            return mHasX86;
        }
        Context context = mAppContext;
        boolean hadFound = true;
        if (context == null) {
            Log.d(TAG, "hasX86: mAppContext is null");
            return true;
        }
        String apkPath = context.getPackageCodePath();
        if (apkPath != null && new File(apkPath).exists()) {
            try {
                ZipFile zipFile = new ZipFile(apkPath);
                Enumeration<? extends ZipEntry> entries = zipFile.entries();
                // hadFound starts true and is cleared only when the entries run out, so breaking
                // on the first "lib/x86" entry leaves it true.
                while (true) {
                    if (!entries.hasMoreElements()) {
                        hadFound = false;
                        break;
                    }
                    ZipEntry entry = entries.nextElement();
                    String zipEntryName = entry.getName();
                    if (zipEntryName.startsWith("lib/x86")) {
                        Log.d(TAG, "x86 found");
                        break;
                    }
                }
                zipFile.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        mHasX86 = hadFound;
        return mHasX86;
    }

    /**
     * Returns the first method whose name contains name, not an exact match. It must also be
     * native and take param at any parameter position. Non-native matches are skipped; returns
     * null when nothing matches.
     */
    private static Method getNativeMethod(Class cls, String name, Class param) {
        Method[] methods = cls.getDeclaredMethods();
        if (methods == null) {
            return null;
        }

        for (Method method : methods) {
            if (method.getName().contains(name)){
                int modifiers = method.getModifiers();
                boolean isNative = (modifiers & Modifier.NATIVE) != 0;
                if (!isNative) {
                    continue;
                }
                Class<?>[] paramTypes = method.getParameterTypes();
                if(BwbxUtil.DEBUG) {
                    Log.d(TAG, String.format("getNativeMethod: found %s(%s)", name, Arrays.toString(paramTypes)));
                }
                if (paramTypes == null) {
                    return null;
                }
                for (Class<?> paramType : paramTypes) {
                    if (paramType == param) {
                        return method;
                    }
                }
            }
        }
        return null;
    }

    /**
     * Record mode uses the SD APK with multi-file enabled, otherwise the record path; normal mode
     * uses the multi-file resource file, otherwise the game cache path.
     */
    public static void addOverlayResource(Context context, Application application, boolean isRecord) {
        String resPath = isRecord ? (MultiFileManager.isEnabled() ? BwbxUtil.getSdApk(context) : BwbxUtil.getRecordPath(context))
            : (MultiFileManager.isEnabled() ? MultiFileManager.getInstance().getResourceFile().getPath(): GameUtil.getCachePath(context));
        Log.d(TAG, "addOverlayResource: overlayResPath:" + resPath);
        addOverlayResource(context, application, resPath);
    }

    static void addOverlayResource(Context context, String path) {
        if(context == null || path == null ) {
            return;
        }
        // A missing primary path is still accepted when a secondary resource exists.
        if(!new File(path).exists() && !MultiFileManager.hasSecondaryResource()) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Later calls skip building the loader, so a different path on a later call is not
            // loaded here.
            if(resourcesLoader == null) {
                resourcesLoader = new ResourcesLoader();
                try {
                    resourcesLoader.addProvider(ResourcesProvider.loadFromDirectory(path, null));
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Log.d(TAG, "addLoaders: -------->" + path);
            }
            // Runs on every call, adding the shared loader to this context's Resources even when
            // it was built earlier.
            context.getResources().addLoaders(resourcesLoader);
        } else {
            AssetManager am = context.getAssets();
            try {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "overlay resource path:" + path);
                }
                // Before R, the AssetManager's addAssetPath is called by reflection; its int
                // results are only logged.
                Method addPath = am.getClass().getMethod("addAssetPath", String.class);
                int ret = (int) addPath.invoke(am, path);
                int ret2 = 0;
                // The secondary resource is added only in this pre-R branch.
                if (MultiFileManager.hasSecondaryResource()) {
                    ret2 = (int) addPath.invoke(am, MultiFileManager.getSecondary().getResourceFile().getPath());
                }
                Log.d(TAG, "addOverlayResource: -------->" + ret + " v4:" + ret2);
            } catch (Exception e) {
                e.printStackTrace();
                Log.d(TAG, "addOverlayResource: " + e);
            }
        }
    }

    /**
     * Allocates a buffer of len bytes and has BwbxUtil.getMissingFile fill it from arcname
     * starting at offset; pos is only logged.
     */
    public static byte[] onDownloadMissingRangeData(String arcname, int offset, long pos, int len) {
        Log.d(TAG, "onDownloadMissingRangeData arcname:" + arcname + " pos:" + pos + " size:" + len);
        byte[] data = new byte[len];
        BwbxUtil.getMissingFile(arcname, data, offset, len, false);
        return data;
    }

    /**
     * Maps an accessed path to an archive path through PathResolver.resolve, or returns null for
     * paths that are not redirected.
     */
    public static String onAccessAsset(String orgPath, boolean write) {
        if(BwbxUtil.DEBUG) {
            Log.d(TAG, "onAccessFile = " + orgPath + " isp = " + write);
        }
        String path = orgPath;
        // Paths under the SD path are left alone unless the engine check isUnity is true.
        if (path.startsWith(BwbxUtil.getSdPath()) && !BwbxUtil.isUnity()) {
            return null;
        }

        // With gameCachePath "Android/data/p/files/client/resources/" and gameApkPath "assets/",
        // "/sdcard/Android/data/p/files/client/resources/ui/a.png" becomes "ui/a.png" and then
        // "assets/ui/a.png".
        if (gameCachePath != null && gameApkPath != null && path.contains(gameCachePath)) {
            int index = path.indexOf("/files/client/resources/");
            path = path.substring(index + "/files/client/resources/".length());
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            path = gameApkPath + path;
            if (BwbxUtil.DEBUG) {
                Log.d(TAG, "filePath:" + path);
            }
        }

        // Keeps only the part from "assets/" on, so ".../base.apk/assets/bin/Data/x" becomes
        // "assets/bin/Data/x".
        if (BwbxUtil.isUnity()) {
            int index = path.indexOf("assets/");
            if (index != -1) {
                path = path.substring(index);
            }

            // While resources are being extracted, only paths under assets/bin/ go on to be
            // resolved.
            if (BwbxUtil.isResExtracting() && !path.startsWith("assets/bin/")) { // escape assets/bin dir
                Log.d(TAG, "extract...");
                return null;
            }

            // Files ending in .resG or .resS are never resolved here.
            if (path.endsWith(".resG") || path.endsWith(".resS")) {
                return null;
            }
        }

        // write is passed through, so the resolver can treat write access apart from reads.
        String arcPath = PathResolver.resolve(path, write);
        if(BwbxUtil.DEBUG) {
            Log.d(TAG, "onAccessAsset ret:" + arcPath);
        }
        return arcPath;
    }

    /**
     * With an application on API 14 or later, the overlay is applied through
     * OverlayActivityCallbacks; otherwise it is added to the given context at once.
     */
    public static void addOverlayResource(Context context, Application application, String path) {
        if(application != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            application.registerActivityLifecycleCallbacks(new OverlayActivityCallbacks(path, context));
        } else if(context != null) {
            addOverlayResource(context, path);
        }
    }

    /**
     * Must run once, before any code that needs mAppContext or the native library. It loads lbfb
     * and lbfb_x86 in an engine-dependent order, calls nativeInit, and then sets up overlay
     * resources.
     */
    public void init(Context context, Application application) {
        if (mAppContext != null) {
            throw new RuntimeException("AssetRedirector has init!");
        }
        mAppContext = context;
        boolean isLGMode = SwitchConfig.getBoolean(mAppContext, "LOADING_LOCAL_RES", false);
        if (isLGMode) {
            gameCachePath = "Android/data/" + context.getPackageName() + "/files/client/resources/";
            gameApkPath = "assets/";
        }
        PathResolver pathResolver = PathResolver.getInstance();
        String path = HuListConfig.getHuListPath(context);
        boolean isRecordMode = pathResolver.isRecordMode();

        boolean handleStrncpy = BwbxUtil.handleStrncpy(context);
        if (isRecordMode) {
            // Record mode forces handleStrncpy on, whatever BwbxUtil.handleStrncpy returned.
            handleStrncpy = true;
        }
        try {
            // Makes sure an empty AndroidManifest.xml exists in the record or cache directory,
            // creating parent directories first; failures are only printed.
            String manifest = isRecordMode ? BwbxUtil.getRecordPath(context) + "/" :
                    GameUtil.getCachePath(context);
            File gameAMFile = new File(manifest + "AndroidManifest.xml");
            if (!gameAMFile.exists()) {
                gameAMFile.getParentFile().mkdirs();
                boolean created = gameAMFile.createNewFile();
                Log.d(TAG,created ?"create success" : "create fail");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        int engine = BwbxUtil.getEngine(context);
        Log.d(TAG, "record:" + isRecordMode + " gameCachePath:"+ gameCachePath + " gameApkPath:" + gameApkPath);
        // A record-mode full package returns here, after the manifest step but before any library
        // is loaded.
        if (isRecordMode && !BwbxUtil.isRecordPkg(context)) {
            Log.d(TAG,"is full pkg");
            return;
        }
        boolean isAssetManagerHook = BwbxUtil.handleAssetmanager(context);
        boolean isDLFlag = BwbxUtil.isBigAsset(context);
        // engines 2 and 7 call nativeInit only once, after the libraries are loaded
        boolean needX86Lib = engine == 2 || engine == 7;
        // engine 7 loads the arm library after the x86 one
        boolean isMultiMode = engine == 7;

        // Every engine except 7 loads lbfb before the x86 library; a load failure is caught and
        // logged, and the method goes on.
        if (!isMultiMode) {
            try {
                System.loadLibrary("lbfb");
                if (!needX86Lib) {
                    nativeInit(WWW.class, context.getPackageCodePath(), isRecordMode ? BwbxUtil.getRecordPath() : GameUtil.getCachePath(context) , gameCachePath, gameApkPath, isRecordMode, isAssetManagerHook, MultiFileManager.isLGMode(), handleStrncpy, engine, isDLFlag);
                }
            } catch (Throwable e) {
                Log.d(TAG, "load fail");
            }
        }

        // On x86 devices the x86 library is loaded too; nativeInitHoudini is skipped for engines 2
        // and 7.
        if (DeviceArch.isX86()) {
            try {
                System.loadLibrary("lbfb_x86");
                if (!needX86Lib) {
                    nativeInitHoudini(WWW.class, context.getPackageCodePath(), isRecordMode ? BwbxUtil.getRecordPath() :
                            GameUtil.getCachePath(context) , gameCachePath, gameApkPath, isRecordMode, isAssetManagerHook, MultiFileManager.isLGMode(), handleStrncpy, engine, isDLFlag);
                }
            } catch (Throwable e) {
                Log.d(TAG, "load x86 fail");
            }
        }

        // Engine 7 loads lbfb last, after the x86 library.
        if (isMultiMode) {
            try {
                System.loadLibrary("lbfb");
                if (!needX86Lib) {
                    nativeInit(WWW.class, context.getPackageCodePath(), isRecordMode ? BwbxUtil.getRecordPath() : GameUtil.getCachePath(context) , gameCachePath, gameApkPath, isRecordMode, isAssetManagerHook, MultiFileManager.isLGMode(), handleStrncpy, engine, isDLFlag);
                }
            } catch (Throwable e) {
                Log.d(TAG, "load fail");
            }
        }
        // The list path is set before the deferred nativeInit below runs.
        if (path != null) {
            setHuListPath(path);
        }

        // Engines 2 and 7 call nativeInit only here, after setHuListPath.
        if (needX86Lib) {
            nativeInit(WWW.class, context.getPackageCodePath(), isRecordMode ? BwbxUtil.getRecordPath() : GameUtil.getCachePath(context), gameCachePath, gameApkPath, isRecordMode, isAssetManagerHook, MultiFileManager.isLGMode(), handleStrncpy, engine, isDLFlag);
        }

        // Engines 1 and 5 also pass AssetManager's native addAssetPath taking a String to the
        // native hook; other engines only get the overlay.
        if (engine == 1 || engine == 5) {
            if (isAssetManagerHook) {
                addOverlayResource(context, application, isRecordMode);
                // The match is by name substring, so any native method whose name contains
                // addAssetPath and takes a String qualifies; the result may be null.
                Method addAssetPath = getNativeMethod(AssetManager.class, "addAssetPath", String.class);
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "Found assetAsetsPath" + addAssetPath);
                }
                // The Houdini variant is used when the native side reports that the x86 library is
                // needed.
                if (isLoadX86LibNeeded()) {
                    nativeAMRHookHoudini(addAssetPath);
                } else {
                    nativeAMRHook(addAssetPath);
                }
            }
        } else {
            if (BwbxUtil.DEBUG) {
                Log.d(TAG, "hookam: " + isAssetManagerHook);
            }
            if (isAssetManagerHook) {
                addOverlayResource(context, application, isRecordMode);
            }
        }
    }

}
