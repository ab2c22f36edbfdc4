/*
 * Runs once as a background thread for cache housekeeping, with all inputs fixed at construction.
 * It either checks the resource patch or clears its info, then clears diff zips. It runs
 * checkCacheMd5 on the cached APK path or on null, and marks cache use in BwbxUtil. It then clears
 * the isCacheChecking flag in memory and preferences and extracts localData.png from the chosen
 * APK into the resource root. Finally it removes the checkCache and checkCacheInstalled
 * preferences.
 */
package com.galtenor.lebian.main;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.File;

class CacheCheckThread extends Thread{
	final GameUtil gameUtil;
	
	final boolean useCache;

	final boolean checkResPatch;
	final String resPatchVersion;
	final String cacheMd5;

	final String cachedApkPath;

	CacheCheckThread(GameUtil g, String name, boolean useCache,boolean checkResPatch, String resPatchVersion, String cacheMd5,String cachedApkPath){
		super(name);
		gameUtil = g;
		this.useCache = useCache;
		this.checkResPatch = checkResPatch;
		this.resPatchVersion = resPatchVersion;
		this.cacheMd5 = cacheMd5;
		this.cachedApkPath = cachedApkPath;
	}
	
    public void run(){
		// recorded res patch version differs and the patch file is missing
		if (!useCache && checkResPatch
				&& !PreferencesHelperBridge.getString(gameUtil.context, "lebian_module_bwbxinfo", "resPatchVer", "-1").equals(resPatchVersion)
				&& !new File(GameUtil.getResPatchPath(gameUtil.context, Integer.parseInt(resPatchVersion), false)).exists()) {
			// resPatchVersion must parse as an int whenever the stored version differs from it, or
			// Integer.parseInt throws; the stored default is "-1".
			gameUtil.checkResPatch();
		} else {
			gameUtil.clearResPatchInfo();
		}

		gameUtil.clearDiffZip(gameUtil.context);
		
		//cache resources from current launcher apk.
		String apkPath = gameUtil.context.getPackageResourcePath();
		// The cached APK is used only when useCache is set and no md5 was given. A null
		// cachedApkPath falls back to the installed package's resource path.
		if (useCache && cacheMd5 == null) {
			gameUtil.checkCacheMd5(cachedApkPath);
			if (cachedApkPath != null) {
				apkPath = cachedApkPath;
			}
		} else {
			gameUtil.checkCacheMd5(null);
		}

		BwbxUtil.setUseCache(gameUtil.context, true);
			
		GameUtil.isCacheChecking = 0;
		PreferencesHelperBridge.remove(gameUtil.context,"lebian_module_bwbxinfo","isCacheChecking");

		Logger.log("GameUtil", "apk:" + apkPath);
		gameUtil.extractFrame(apkPath,GameUtil.getResRoot(gameUtil.context),"localData.png");

		PreferencesHelperBridge.remove(gameUtil.context,"lebian_module_bwbxinfo","checkCache");
		PreferencesHelperBridge.remove(gameUtil.context,"lebian_module_bwbxinfo","checkCacheInstalled");
    }
}
