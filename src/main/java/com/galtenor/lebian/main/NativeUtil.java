/*
 * Declares the JNI entry points into a native library for setting the workspace and hulist paths,
 * writing zip and apk info, and building apks from patches or resource zips. Each native method
 * returns true or false for success. The single Java-implemented method, progress, forwards a
 * value to DownloadComponent.notifyMerge. The class has no System.loadLibrary call, so the library
 * must already be loaded before any native method runs, or the JVM throws UnsatisfiedLinkError.
 */
package com.galtenor.lebian.main;

public class NativeUtil {

    /**
     * JNI binds each native method by package, class and method name. Renaming or moving any of
     * these methods, or changing their signatures, breaks the link to the native side.
     */
    public static native void setWorkSpace(String path);

    public static native void setHulistPath(String path);

    public static native boolean addInApkInfo(String apkPath, String infoJar, int infoLength);

    public static native boolean generateZipInfoFile(String srcZip, String infoJar);

    public static native boolean upgradeByPatch(String oldApkPath, String newApkPath,
                                                String patchPath, String patchPassword,
                                                String testNewApkPath,
                                                int population);

    public static native boolean overwriteEntry(String orignalZip, String overwriteEntry,
                                                Object overwriteValue, String password, String dest);

    public static native boolean upgradeSmallByPatchFile(String workspace, String srcApkPath, String destApkPath,
                                                         int downloadMode, int compatible);

    public static native boolean upgradeByPatchFile(String[] patchs, String oldApkPath, String destTempApk, String newApkPath,
                                                    String signedCheck, int generateDeltaApk, int population);

    public static native boolean upgradeByPatchFileAndRemoveSign(String[] patchs, String inputFullApk,
                                                                 String output, String bakDir, String unpackedDir, int generateDeltaApk,
                                                                 int population);

    public static native boolean upgradeByPatchNoGenApk(String[] patchs, String oldApkPath, String unpackedDir);

    public static native boolean upgradeFullApkByFullRes(String orignalApkPath, String fullResZipPath, String destApkPath, String password);


    public static native boolean upgradeFullApkByPatchRes(String orignalApkPath, String patchResJarPath, String destApkPath, boolean females, String password);

    //进度
    public static void progress(int progress) {
        DownloadComponent.notifyMerge(progress);
    }
}
