/*
 * Stands in for Unity's WWW request class. The constructor rewrites jar: and file: URLs to
 * redirected local files through BwbxBridge.resolvePath, then builds an instance of mUnityWWWClass
 * with the possibly rewritten URL. isAlive, join, run and start forward to that instance by
 * reflection, and do nothing when there is no instance (isAlive then returns false). Paths that
 * were redirected are collected in the static fileNames list until getFileNames drains them.
 */
package com.galtenor.lebian.main.download;

import android.util.Log;

import com.galtenor.lebian.main.DeepLearnManager;

import java.io.BufferedWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;

public class WWW {
    public final static String TAG = "WWW";
    /**
     * Shared by all requests: the constructor fills it and getFileNames drains it.
     */
    private static ArrayList<String> fileNames = new ArrayList<>();
    public static BufferedWriter bufw;
    /**
     * Must be set before a request is built, or no proxy instance is created.
     */
    public static Class<?> mUnityWWWClass;
    private Object mProxyInstacne = null;

    /**
     * Returns a copy of the recorded paths and clears the list, so each path is reported once per
     * drain.
     */
    public static ArrayList<String> getFileNames() {
        ArrayList<String> ret = (ArrayList<String>)fileNames.clone();
        fileNames.clear();
        return ret;
    }
    WWW(int id, String uri, byte[] bytes, Map map) {
        String redirect = null;
        String filePath = null;
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "uri1: = " + uri);
        }
        // While resources are being extracted, the URL is passed on untouched.
        if (!BwbxUtil.isResExtracting()) {
            try {
                URL url = new URL(uri);
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "uri2: = " + url.getProtocol());
                }
                String protocol = url.getProtocol();
                String txtUrl = url.getPath();
                int apkFlagPos = -1;
                int fileStartPos = -1;
                if ((fileStartPos = txtUrl.indexOf(".apk!/")) > 0) {
                    apkFlagPos = fileStartPos + 6;
                } else  if ((fileStartPos = txtUrl.indexOf(".apk/!/")) > 0) {
                    apkFlagPos = fileStartPos + 7;
                } else if ((fileStartPos = txtUrl.indexOf(".jar!/")) > 0) {
                    apkFlagPos = fileStartPos + 6;
                } else  if ((fileStartPos = txtUrl.indexOf(".jar/!/")) > 0) {
                    apkFlagPos = fileStartPos + 7;
                }
                // jar URLs need one of the markers. file URLs are mapped by taking the text after
                // "/files/" and prefixing it with gameApkPath.
                if ((protocol.equals("jar") && apkFlagPos > 0) || protocol.equals("file")) {
                    if (protocol.equals("jar")) {
                        filePath = txtUrl.substring(apkFlagPos);
                    } else {
                        filePath = AssetRedirector.gameApkPath + txtUrl.substring(txtUrl.indexOf("/files/") + 7);
                    }
                    
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "uri3: = " + filePath);
                    }
                    if (!BwbxUtil.fileSetDl.isEmpty()){
                        DeepLearnManager.getInstance().recordVisitedAsync(filePath);
                    }
                    redirect = BwbxBridge.resolvePath(filePath, false);
                    if (BwbxUtil.DEBUG)
                        Log.d(TAG, "newContentPath:" + redirect);
                    // Only a non-empty resolved path replaces the URI. The original asset path is
                    // remembered once, and not at all while isMultiEnd is set.
                    if (redirect != null && redirect.length() > 0) {
                        if (!BwbxUtil.isMultiEnd && !fileNames.contains(filePath)) {
                            fileNames.add(filePath);
                        }
                        uri = "file://" + redirect;
                        if (BwbxUtil.DEBUG) {
                            Log.d(TAG, "uri4: = " + uri);
                        }
                    }
                }
            } catch (MalformedURLException e) {
                // A malformed URI is logged and passed on unchanged.
                e.printStackTrace();
            }
        }
            // The proxy gets the same id, bytes and map. If reflection fails, it stays null.
            if (mUnityWWWClass != null) {
                try {
                    Constructor mConstructorLaunch = mUnityWWWClass.getDeclaredConstructor(int.class, String.class, byte[].class, Map.class);
                    mConstructorLaunch.setAccessible(true);
                    mProxyInstacne = mConstructorLaunch.newInstance(id, uri, bytes, map);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
    }

    private static native void doneCallback(int req);

    private static native boolean readCallback(int req, byte[] bytes, int size);

    private static native void progressCallback(int req, float progress, float elapse, double bitratems, int pieceindex);

    private static native boolean headerCallback(int req, String headers);

    private static native void errorCallback(int req, String headers);

    /**
     * Looks up the method on mUnityWWWClass on every call. Any reflection error is logged and
     * yields false.
     */
    public final boolean isAlive() {
        if (mProxyInstacne != null) {
            try {
                Method mIsAlive=mUnityWWWClass.getMethod("isAlive");
                return (Boolean) mIsAlive.invoke(mProxyInstacne);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    public final void join() {
        if (mProxyInstacne != null) {
            try {
                Method mJoin=mUnityWWWClass.getMethod("join");
                 mJoin.invoke(mProxyInstacne);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public void run() {
        if (mProxyInstacne != null) {
            try {
                Method mRun=mUnityWWWClass.getMethod("run");
                mRun.invoke(mProxyInstacne);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public synchronized void start() {
        if (mProxyInstacne != null) {
            try {
                Method mStart=mUnityWWWClass.getMethod("start");
                mStart.invoke(mProxyInstacne);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
