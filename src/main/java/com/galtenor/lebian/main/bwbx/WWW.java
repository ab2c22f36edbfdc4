/*
 * Stands in for the engine's WWW class: the constructor rewrites jar and file URLs that point into
 * an APK or the game resources folder to local archive paths, then builds the real class, held in
 * mUnityWWWClass, by reflection. Each rewritten relative path goes to DeepLearnManager when
 * fileSetDl is non-empty and to AssetAccessRecorder.resolvePath. isAlive, join, run and start look
 * up the same-named method on mUnityWWWClass at each call and invoke it on the wrapped instance.
 * Relative paths that resolve are collected in a shared list that getFileNames drains.
 */
package com.galtenor.lebian.main.bwbx;

import android.util.Log;

import com.galtenor.lebian.main.DeepLearnManager;
import com.galtenor.lebian.main.download.AssetRedirector;
import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.BufferedWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

/** Proxy for the Unity WWW class that redirects asset urls to local files. */
public class WWW {
    public static final String TAG = "WWW";

    private static native void progressCallback(int id, float blocks, float blockSize, double speed, int fileNumber);
    private static native void errorCallback(int id, String errorMsg);
    private static native boolean headerCallback(int id, String headers);
    private static native void doneCallback(int id);
    private static native boolean readCallback(int id,byte[] buf, int size);
    public static Class<?> mUnityWWWClass;
    public static BufferedWriter bufw;
    /**
     * Shared by all instances; filled by constructors and drained by getFileNames.
     */
    private static ArrayList<String> fileNames = new ArrayList<>();
    /**
     * The real engine WWW object that every forwarding method acts on.
     */
    private Object mProxyInstance = null;

    /**
     * Returns the collected names and empties the list, so two calls in a row return the names
     * once and then an empty list.
     */
    public static ArrayList<String> getFileNames() {
        ArrayList<String> result = (ArrayList<String>) fileNames.clone();
        fileNames.clear();
        return result;
    }

    /**
     * Takes the same four arguments as the wrapped constructor, which is looked up with exactly
     * these parameter types.
     */
    WWW(int id, String uriStr, byte[] postData, Map headers) {
        if(BwbxUtil.DEBUG) {
            Log.d(TAG, "uri1: = " + uriStr);
        }
        // While resources are extracting, the URL is passed on unchanged.
        if(!BwbxUtil.isResExtracting()) {
            try {
                // For "jar:file:/data/app/x/base.apk!/assets/a.ab", getPath is
                // "file:/data/app/x/base.apk!/assets/a.ab"; ".apk!/" is found with length 6,
                // giving "assets/a.ab".
                URL uri = new URL(uriStr);
                String uriScheme =  uri.getProtocol();
                if(BwbxUtil.DEBUG) {
                    Log.d(TAG, "uri2: = " + uri.getProtocol());
                }
                String uriPath = uri.getPath();
                // separatorLen is the length of the separator that was found: 6 for ".apk!/" and
                // ".jar!/", 7 for ".apk/!/" and ".jar/!/". An index of 0 or less counts as not
                // found.
                int index = uriPath.indexOf(".apk!/");
                int separatorLen = 6;
                if(index <= 0) {
                    index = uriPath.indexOf(".apk/!/");
                    if(index > 0) {
                        separatorLen = 7;
                    }
                }
                if(index <= 0) {
                    index = uriPath.indexOf(".jar!/");
                }
                if(index <= 0) {
                    index = uriPath.indexOf(".jar/!/");
                    if(index > 0) {
                        separatorLen = 7;
                    }
                }
                // jar URLs are only rewritten when a separator was found. file URLs are only
                // rewritten when they contain "/files/client/resources/"; the text after it is
                // prefixed with gameApkPath.
                if((uriScheme.equals("jar") && index > 0) || (uriScheme.equals("file") && uriPath.contains("/files/client/resources/"))) {
                    String relativePath;
                    if (uriScheme.equals("jar")) {
                        relativePath = uriPath.substring(index + separatorLen);
                    } else {
                        // For ".../files/client/resources/ui/x.ab" with gameApkPath "assets/", the
                        // relative path is "assets/ui/x.ab".
                        int pathIndex = uriPath.indexOf("/files/client/resources/");
                        relativePath = AssetRedirector.gameApkPath + uriPath.substring(pathIndex + "/files/client/resources/".length());
                    }
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "uri3: = " + relativePath);
                    }

                    if (!BwbxUtil.fileSetDl.isEmpty()) {
                        DeepLearnManager.getInstance().recordVisitedAsync(relativePath);
                    }

                    // Read access only; the second argument is false.
                    String arcPath = AssetAccessRecorder.resolvePath(relativePath, false);
                    if(BwbxUtil.DEBUG) {
                        Log.d(TAG, "newContentPath:" + arcPath);
                    }
                    // Only a non-empty result replaces the URL; otherwise the original uriStr goes
                    // to the wrapped constructor.
                    if (arcPath != null && arcPath.length() > 0) {
                        // Names are recorded once each, and not at all after isMultiEnd is set.
                        if(!BwbxUtil.isMultiEnd && !fileNames.contains(relativePath)) {
                            fileNames.add(relativePath);
                        }
                        uriStr = "file://" + arcPath;
                        if(BwbxUtil.DEBUG) {
                            Log.d(TAG, "uri4: = " + uriStr);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            }
        }
        // If the Unity class is unset or construction fails, mProxyInstance stays null. All
        // forwarding methods then do nothing, and isAlive returns false.
        if(mUnityWWWClass != null) {
            try {
                // setAccessible is needed because the wrapped constructor may not be public.
                Constructor constructor = mUnityWWWClass.getDeclaredConstructor(new Class[]{int.class, String.class, byte[].class, Map.class});
                constructor.setAccessible(true);
                mProxyInstance = constructor.newInstance(new Object[]{id, uriStr, postData, headers});
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public final boolean isAlive() {
        if(mProxyInstance != null) {
            try {
                // The method is looked up by reflection on every call; any failure is printed and
                // gives false.
                Method method = mUnityWWWClass.getMethod("isAlive");
                return (Boolean) method.invoke(mProxyInstance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
       return false;
    }

    public final void join() {
        if(mProxyInstance != null) {
            try {
                Method method = mUnityWWWClass.getMethod("join");
                method.invoke(mProxyInstance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        if(mProxyInstance != null) {
            try {
                Method method = mUnityWWWClass.getMethod("run");
                method.invoke(mProxyInstance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void start() {
        if(mProxyInstance != null) {
            try {
                Method method = mUnityWWWClass.getMethod("start");
                method.invoke(mProxyInstance);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
