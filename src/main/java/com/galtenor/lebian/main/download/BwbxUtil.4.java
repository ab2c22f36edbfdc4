package com.galtenor.lebian.main.download;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.util.Log;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.HuListParser;
import com.galtenor.lebian.main.PreferencesHelperBridge;
import com.galtenor.lebian.main.VersionManager;
import com.galtenor.lebian.main.ZipDirectory;
import com.galtenor.lebian.main.bwbx.archive.AssetCache;
import com.galtenor.lebian.main.storage.HuListEntry;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// Handles BWBX resource downloads and local cache bookkeeping.
public class BwbxUtil {
	public static boolean DEBUG = false;
	static Context appContext;

	static String baseDir;

	public static int ERR_MD5_MIS = -5; // 文件md5不一致

	static String cachePath = null;
	private static String lastCachePath = null;
	private static String lastResultCode = "-1";
	static int versionCode = 0;
	static String currentDownloadingName;
	/**
	 * 文件名和md5映射map
	 */
	static Map<String, String> expectedMd5s = new TreeMap<String, String>();
	private static HashMap<String, HuListEntry> cacheEntries;
	private static String bwbxFilePath;
	private static String bwbxFilePrefix;
	private static String baseUrl = null;
	private static String baseUrlBackup = null;
	private static String baseUrlBackupSecond = null;

	/** The files to download. */
	public static List<String> fileSetDl = new ArrayList<String>();

	// set when no stored base url exists and the default domain is used
	private static boolean useDefaultDomain = false;

	private static long lastDlTime = -1;
	private static long installTime = -1;

	private static String lastUrlKey = null;
	static int responseCode = 0;
	private static long expectedLength = 0;

	private static String[] apkEntryPrefixes = null;
	private static ZipFile apkZip = null;

	private static ZipFile patchZip = null;

	static volatile int completedCount = 0;

	static long origFileSize = 0;
	static long laterSize = 0;

	private static boolean cancelled = false;
	public static boolean downloadLater = false;

	static void downloadAllLater(){
		downloadLater = true;
		cancelled = true;
		laterSize = 0;
		int second = GlobalSettingsHelper.getGlobalInt(appContext, "SECOND_DIALOG_INTERVAL_BWBX", 0);
		Log.d("lbplatform BwbxUtil", "downloadAllLater post mDownloadLaterCallBack intervel:"+second);
		// A delay of 0 or less means the reminder dialog is never scheduled.
		if(second>0){
			progressHandler.postDelayed(mDownloadLaterTask, second);
		}
	}

	static Handler progressHandler = new DownloadMessageHandler(Looper.getMainLooper());
	static final Runnable mDownloadLaterTask = new DownloadLaterTask();

	/**
	 * Checks the md5 of every downloaded file; once all files pass, the result is remembered.
	 */
	static boolean checkFilesMd5() {
		// Once "file_md5_check" is stored as true, later calls skip every check and return true.
		if (!PreferencesHelperBridge.getBoolean(appContext, "lebian_module_dloadinfo",
				"file_md5_check", false)) {
			boolean hasWrongFile = false;
			for (int i = 0; i < fileSetDl.size(); i++) {
				String fileName = fileSetDl.get(i);
				String fullPath = cachePath + fileName;
				File givenFile = new File(fullPath);
				boolean givenFileExists = givenFile.exists();
				if (givenFileExists) {
					if (!checkMd5(fileName, fullPath)) {
						// A file with a wrong md5 is deleted, so the next call sees it as missing.
						givenFile.delete();
						hasWrongFile = true;
					}
				} else if (!AssetCache.needsWorkaround() || !AssetCache.getMainCache().isInflated(fileName)) {
					// from old cache
					String oldPath = new StringBuffer(lastCachePath).append(fileName).toString();
					File lastFile = new File(oldPath);
					boolean checkCache = GameUtil.isCacheChecking(appContext);
					if (!checkCache || !lastFile.exists()) {
						Log.d("lbplatform BwbxUtil", "is not all file");
						return false;
					}
				} else {
					AssetCache currentCache = AssetCache.getMainCache();
					String md5 = currentCache.computeMd5(fileName);
					String emu5 = expectedMd5s.get(fileName);
					// expectedMd5s must hold every name in fileSetDl, or this throws. On a
					// mismatch the entry is marked not inflated so that it is fetched again.
					if(!emu5.equals(md5)){
						Log.d("lbplatform BwbxUtil", "md5 in hole wrong:" + md5 + " real:"+emu5);
						AssetCache.getMainCache().getEntry(fileName).setInflated(false);
						hasWrongFile = true;
					}
				}
			}

			if (!hasWrongFile) {
				PreferencesHelperBridge.putBoolean(appContext, "lebian_module_dloadinfo",
						"file_md5_check", true);
				return true;
			}
			Log.d("lbplatform BwbxUtil", "has wrong file");
			return false;
		}
		Log.d("lbplatform BwbxUtil", "check file md5 success");
		return true;
	}

	// type 1 is the backup url, type 2 the second backup url, anything else the main url
	private static String getBaseUrl(int type) {
		String url = baseUrl;
		// A stored base url that no longer contains the current cached path is stale. All three
		// urls and the stored domain preferences are dropped.
		if (url != null && !url.contains(readCachedPath())) {
			baseUrl = null;
			baseUrlBackup = null;
			baseUrlBackupSecond = null;
			PreferencesHelperBridge.clear(appContext, "lebian_module_domain");
		}
		String result;
		if (type == 1) {
			if (baseUrlBackup == null) {
				baseUrlBackup = PreferencesHelperBridge.getString(appContext, "lebian_module_domain", "baseUrlBk_" + versionCode, null);
			}
			result = baseUrlBackup;
		} else if (type == 2) {
			if (baseUrlBackupSecond == null) {
				baseUrlBackupSecond = PreferencesHelperBridge.getString(appContext, "lebian_module_domain", "baseUrlBkSec_" + versionCode, null);
			}
			result = baseUrlBackupSecond;
		} else {
			if (baseUrl == null) {
				baseUrl = PreferencesHelperBridge.getString(appContext, "lebian_module_domain", "baseUrl_" + versionCode, null);
			}
			result = baseUrl;
		}
		// With no stored url for the requested type, a default domain plus the cached path is
		// used. This always overwrites baseUrl, even when a backup url was asked for.
		if (result == null) {
			useDefaultDomain = true;
			String bkDomain = GameUtil.getBkDomain(appContext, type);
			baseUrl = new StringBuffer(bkDomain).append(readCachedPath()).toString();
			result = baseUrl;
			Log.d("lbplatform BwbxUtil", "fallback to default baseUrl=" + baseUrl);
		}
		return result;
	}

	// url-encodes every path segment, keeping the slashes
	private static String encodeUrl(String path) {
		String[] segments = path.split("/");
		StringBuffer buffer = new StringBuffer();
		if (segments.length > 0) {
			try {
				buffer.append(URLEncoder.encode(segments[0], "UTF-8"));
				for (int i = 1; i < segments.length; i++) {
					buffer.append("/");
					buffer.append(URLEncoder.encode(segments[i], "UTF-8"));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if (DEBUG) {
			Log.d("lbplatform BwbxUtil", "encodeURL=" + buffer.toString());
		}
		// URLEncoder turns spaces into "+", and these become "%20" for use in a path. For example
		// "a b/c" becomes "a%20b/c".
		return buffer.toString().replaceAll("\\+", "%20");
	}

	public static long getDownloadedSize(Context context) {
		Map map = PreferencesHelperBridge.getAll(context, "lebian_module_bwbxdloader_multi_thread");
		long downloadedSize = 0;
		for(int i=0; i<map.size(); i++){
			// Values are read under the keys "1" to map.size(), so entries stored under other keys
			// are never counted.
			String value = (String) map.get(String.valueOf(i+1));
			if(value == null) {
				Log.d("lbplatform BwbxUtil", "getDownloadedSize size:"+downloadedSize+",map size is "+map.size()+","+(i+1)+" key's value is null");
				continue;
			}
			downloadedSize += Long.valueOf(value);
		}
		return  downloadedSize;
	}

	public static float zipRatio = 0;
	static volatile long downloadedBytes = 0;

	public static long getCurrentDlSize() {
		if(appContext == null){
			Log.d("lbplatform BwbxUtil", "getCurrentDlSize mContext is null");
			return 0;
		}
		if (!isSmallPkg()) {
			return 0;
		}

		// zipRatio is compressed size over original size, computed once and cached. For example 40
		// MB compressed over 100 MB original gives 0.4, so 50 MB downloaded reports 20 MB. It
		// stays cached until reset, even if the sizes change.
		if (zipRatio == 0f) {
			zipRatio = getOrigSizeForType1(appContext, true)
					+ getCachedOrigSize(appContext, true, 2);
			zipRatio = zipRatio / (getOrigSizeForType1(appContext, false) + getCachedOrigSize(appContext, false, 2));
		}

		long downloadSize = 0;
		// Once every expected file has completed, the exact compressed total is reported instead
		// of the estimate.
		if(completedCount > 0 && completedCount >= expectedMd5s.size()){
			downloadSize = getTotalSize(true);
		} else {
			downloadSize = (long) (downloadedBytes * zipRatio);
		}
		return downloadSize;
	}

	public static long getTotalSize(boolean zip) {
		if(appContext == null){
			Log.d("lbplatform BwbxUtil", "getTotalSize mContext is null");
			return 0;
		}
		if (!zip) {
			return getCachedOrigSize(appContext, false, 1)
					+ getCachedOrigSize(appContext, false, 2);
		}
		return getCachedOrigSize(appContext, true, 1) + getCachedOrigSize(appContext, true, 2);
	}

	public static long getTotalOrigSize(Context context, boolean zip) {
		return getCachedOrigSize(context, zip, 1)
			+ getCachedOrigSize(context, zip, 2);
	}

	private static String[] loadExcludeList() {
		String line = "";
		String[] result = null;
		try {
			InputStream inputStream = appContext.getAssets().open(
					"zmunity.small");
			InputStreamReader inputStreamReader = new InputStreamReader(
					inputStream, "UTF-8");
			BufferedReader reader = new BufferedReader(inputStreamReader);
			line = reader.readLine();
			// Only the first line is read, as a ';'-separated list. It returns null when the asset
			// is missing or empty.
			if (line != null && line.length() > 0) {
				result = line.split(";");
			} else {
				inputStreamReader.close();
				inputStream.close();
			}
		} catch (IOException e) {
			Log.d("lbplatform BwbxUtil", "no lbexcludeds");
		}
		return result;
	}

	public static String getCurrCachePath() {
		if(appContext == null){
			Log.d("lbplatform BwbxUtil", "getCurrCachePath mContext is null");
			return null;
		}
		if(cachePath == null) {
			// When cachePath is not set yet, the path is worked out from the running version each
			// time and is not stored.
			int vercode = Integer.parseInt(GameUtil.getIntance().getRunningVersionCode(false, true));
			String cachePath = GameUtil.getCachePath(appContext, String.valueOf(vercode));
			return cachePath;
		} else {
			return cachePath;
		}
	}

	public static boolean handleAssetmanager(Context context) {
		boolean handleAM = GlobalSettingsHelper.getGlobalBoolean(context, "HANDLE_ASSETMANAGER_BWBX", false);
		if (!handleAM){
			int engine  =  getEngine(context);
			if(engine == 8){
				handleAM = true;	
			}	
		}
		
		return handleAM;
	}

	/**
	 * Cached engine type, -1 until detected.
	 * 1 Unity3d, 3 UE4, 2 when no known engine library is found.
	 */
	public static int gEngine = -1;

	public static int getEngine(Context context) {
		// The first call tries the stored setting, then the package's native libraries. Any
		// result, including the fallback 2, is cached in gEngine.
		if (gEngine >= 0) {
			return gEngine;
		}
		gEngine = GlobalSettingsHelper.getGlobalInt(context, "ENGINE", -1);
		if (gEngine >= 0) {
			return gEngine;
		}

		try {
			Log.w("lbplatform BwbxUtil", "engine not be set");
			ApplicationInfo applicationInfo = context.getApplicationInfo();
			String sourceDir = applicationInfo.sourceDir;

			ZipFile originaZipFile = new ZipFile(sourceDir);
			HuListParser huListParser = HuListParser.parse(VersionManager.getInstance().getSourcePaths());
			ZipDirectory.ZipDirectoryEntry[] entries = huListParser.getEntries();
			for (ZipDirectory.ZipDirectoryEntry entry : entries) {
				String entryName = entry.entryName;
				// The first matching library under lib/ decides the engine. libunity.so gives 5
				// instead of 1 when isBigAsset is true.
				if (entryName.startsWith("lib/")) {
					if (entryName.endsWith("libunity.so")) {
						if (BwbxUtil.isBigAsset(context)) {
							gEngine = 5;
							return 5;
						}
						gEngine = 1;
						return 1;
					} else if (entryName.endsWith("libUE4.so")) {
						gEngine = 3;
						return 3;
					} else if (entryName.endsWith("libInterfaceJava2C.so")) {
						gEngine = 4;
						return 4;
					} else if (entryName.endsWith("libUnrealEngine3.so")) {
						gEngine = 6;
						return 6;
					} else if (entryName.endsWith("libSwordsman.so")) {
						gEngine = 7;
						return 7;
					} else if (entryName.endsWith("liblayaair.so")) {
						gEngine = 8;
						return 8;
					}
				}
			}
			originaZipFile.close();
		} catch (Exception e) {
		 	e.printStackTrace();
		}

		gEngine = 2;
		return 2;
	}

	public static String getGameUpdatedResPath(Context application, String path){
		if(GAME_UPDATE_PATH == null || GAME_UPDATE_PATH.length() == 0) {
			GAME_UPDATE_PATH = PreferencesHelperBridge.getString(application, "lebian_module_bwbxinfo", "game_update_path", null);
			if(GAME_UPDATE_PATH == null || GAME_UPDATE_PATH.length() == 0) {
				return null;
			}
		}
		// The first path segment is replaced by the game update directory. For example
		// "assets/a/b" becomes GAME_UPDATE_PATH + "/a/b".
		return GAME_UPDATE_PATH + "/" + path.substring(path.indexOf("/")+1);
	}

	public static String GAME_UPDATE_PATH = null;

	public static String getFullVer() {
		return fullInfo;
	}

	public static void handleDownloadFailed(long action, int code, String url) {
		Intent intent = new Intent();
		// An md5 mismatch is reported as action 19, and every other failure as action 14.
		intent.putExtra("action", (action == ERR_MD5_MIS) ? 19 : 14);
		intent.putExtra("vercode", String.valueOf(versionCode));
		intent.putExtra("type", action);
		intent.putExtra("code", code);
		intent.putExtra("url", url);
		GameUtil.getIntance().notifyAction(intent);
	}

	private static String fullInfo;

	public static long getFreeSpace(String path) {
		File file = new File(path);
		if(!file.exists()) {
			try {
				// For a path that does not exist, its parent directories are created so that
				// StatFs has a directory to query. If that fails, 0 is returned.
				if(!file.isDirectory()) {
					path = file.getParent();
					file= file.getParentFile();
				}
				file.mkdirs();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		if(!new File(path).exists()) {
			return 0;
		}
		StatFs fs = new StatFs(path);
		long count, size;
		// The long variants of the StatFs calls only exist above API 18. The int variants are kept
		// for older devices.
		if(Build.VERSION.SDK_INT > 18){
			size = fs.getBlockSizeLong();
			count = fs.getAvailableBlocksLong();
		} else {
			size = fs.getBlockSize();
			count = fs.getAvailableBlocks();
		}
		// This gives free bytes, which is available blocks times block size.
		count = count * size;
		if(DEBUG)Log.d("lbplatform BwbxUtil", "getFree: " + count);
		return count;
	}

	public static long getFileSize(Context context, String fileName) {
		long fileSize = 0;
		try {
			// The size is the compressed size of the entry in apkZip, and patchZip is tried
			// second. The result is 0 when neither zip has the entry.
			if (apkZip != null) {
				ZipEntry entry = apkZip.getEntry(fileName);
				if(entry!=null){
					fileSize = entry.getCompressedSize();
					return fileSize;					
				}
			}
			
			if (patchZip != null) {
				ZipEntry entry = patchZip.getEntry(fileName);
				if(entry!=null){
					fileSize = entry.getCompressedSize();
					return fileSize;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return fileSize;
	}

	private static boolean hasPendingFiles(int includeCount) {
		if (appContext != null && isBigAsset(appContext)) {
			double dirSize = GameUtil.getDirSize(new File(cachePath));
			double totalSize = (getOrigSizeForType1(appContext, true) + getCachedOrigSize(appContext, true, 2));
			// For big assets, files count as pending until the cache directory holds 80% of the
			// total compressed size.
			if (dirSize < 0.8 * totalSize)
				return true;
		} else {
			if (expectedMd5s.isEmpty())
				return false;

			if (includeCount < expectedMd5s.size())
				return true;
		}
		return false;
	}

	private static boolean matchesExcludedSuffix(String fileName) {
		if (apkEntryPrefixes != null && apkEntryPrefixes.length > 0) {
			for (String suffix : apkEntryPrefixes) {
				if (fileName.endsWith(suffix)) {
					return true;
				}
			}
		}
		return false;
	}

	private static void addFileSize(String fileName) {
		// Files that match an excluded suffix, or any file while patchZip is open, are only
		// counted when the apk lacks the entry.
		if (patchZip != null || matchesExcludedSuffix(fileName)) {
			if (apkZip != null) {
				try {
					ZipEntry entry = apkZip.getEntry(fileName);
					if (entry == null)
						origFileSize += getFileSize(appContext, fileName);
				} catch (Exception e) {
				}
			}
		} else {
			origFileSize += getFileSize(appContext, fileName);
		}
	}

	private static void unzipSmallPackage() {
		try{
			String targetDir = getRecordPath(appContext);
			String commonCachePath = GameUtil.getExternalDataPath(appContext) + "/";
			File f = new File(commonCachePath, "lbsmall.zip");
			if (f.exists()) {
				Log.d("lbplatform BwbxUtil", "start unzip small zip:" + f + " target:" + targetDir);
				GameUtil.getIntance().unZipFile(f, targetDir, true);
				Log.d("lbplatform BwbxUtil", "unzip small zip success");
				// The zip is deleted only after a successful unzip, so a failed unzip is tried
				// again next time.
				f.delete();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public static synchronized String getMissingFile(String pathInApk, byte[] eKey, int eKeyOffset,
			int eKeyLength, boolean cacheFile) {

		// isV4 decides where the file lives: keys of cacheEntries resolve to that entry's own
		// path, everything else is built under cachePath.
		boolean isV4 = cacheEntries.containsKey(pathInApk);
		if(AssetCache.needsWorkaround() && cacheFile){
			if(isV4) {
				if(AssetCache.getV4Cache().isInflated(pathInApk)) {
					if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: inflate" + pathInApk);
					return pathInApk;
				}
			} else
			if(AssetCache.getMainCache().isInflated(pathInApk)) {
				if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: inflate" + pathInApk);
				return pathInApk;
			}
			// Under checkCacheSync, an entry from the previous version's cache is copied in only
			// when both caches hold it and the checksums match. The copied name is then recorded
			// in checkedList.
			if(GameUtil.isCacheChecking(appContext)) {
				if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: check cache");
				synchronized (GameUtil.checkCacheSync) {
					if(AssetCache.getMainCache().isInflated(pathInApk)) {
						if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: check cache inflate" + pathInApk);
						return pathInApk;
					} else {
						AssetCache lastCache = AssetCache.getCache(appContext, GameUtil.getIntance().getLastVer(appContext));
						AssetCache mainCache = AssetCache.getMainCache();
						if(lastCache.hasData() && lastCache.isInflated(pathInApk)
								&& lastCache.contains(pathInApk) && mainCache.contains(pathInApk)) {
							if(lastCache.getEntry(pathInApk).matchesChecksum(mainCache.getEntry(pathInApk).getChecksum()) ) {
								if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile: copy from old");
								if(mainCache.copyFrom(pathInApk, lastCache)) {
									GameUtil.checkedList.add(pathInApk);
									return pathInApk;
								}
							}
						}
					}
				}
			}
		}
		Log.d("lbplatform BwbxUtil", "getMissingFile filename=" + pathInApk);
		if(pathInApk != null && pathInApk.length() > 0) {
			
			// A relative name that does not start with "assets/" is moved under "assets/", and
			// image names (.epg, .jpg, .png, .pg2) also under "res/" first. For example "a.png"
			// becomes "assets/res/a.png".
			if (pathInApk.charAt(0) != '/'&& !pathInApk.startsWith("assets/")){
				if(!pathInApk.startsWith("res/")
						&&(pathInApk.endsWith(".epg")||pathInApk.endsWith(".jpg")||pathInApk.endsWith(".png")||pathInApk.endsWith(".pg2"))){
				  pathInApk="res/"+pathInApk;
				}	
				pathInApk = "assets/" + pathInApk;
			}
				
			// A path that contains "/assets/" past its first two characters is cut to start at
			// "assets/", unless the full path is itself a key in expectedMd5s. For example
			// "x/y/assets/a.bin" becomes "assets/a.bin".
			int i = pathInApk.lastIndexOf("/assets/");
			if (i > 1) {
				if (!expectedMd5s.containsKey(pathInApk))
					pathInApk = pathInApk.substring(i + 1);
			}
			if (cachePath == null)
				cachePath = GameUtil.getCachePath(appContext, String.valueOf(versionCode));
			if (lastCachePath == null)
				lastCachePath = GameUtil.getCachePath(appContext, lastResultCode);

			String fullPath;
			String oldPath = null;
			if(cacheFile&&isV4) {
				fullPath = cacheEntries.get(pathInApk).getPath();
			} else {
				fullPath = new StringBuffer(cachePath).append(pathInApk).toString();
				oldPath = new StringBuffer(lastCachePath).append(pathInApk).toString();
				// When the old-version copy is missing, oldPath falls back to the res patch path
				// with its last extension removed.
				if(!new File(oldPath).exists()) {
					oldPath = GameUtil.getResPatchPath(appContext, versionCode, false);
					oldPath = oldPath.substring(0, oldPath.lastIndexOf("."));
				}
			}
			if(DEBUG)Log.d("lbplatform BwbxUtil", "getMissingFile isV4:"+isV4+" fullPath:"+fullPath
					+" oldPath:"+oldPath+" isCacheChecking:"+GameUtil.isCacheChecking(appContext));
			if(eKey == null) {
				File cacheFileObj = new File(fullPath);
				if(!cacheFileObj.exists()) {
					// An old-version copy is reused only while cache checking is on. Its md5 is
					// compared with the expected one before it is moved into the current cache.
					if(new File(oldPath).exists() && GameUtil.isCacheChecking(appContext)) {
						String rmd5 = computeFileMd5(oldPath);
						String emd5 = expectedMd5s.get(pathInApk);
						if(DEBUG)Log.d("lbplatform BwbxUtil", "rmd5:" + rmd5 + " emd5:" + emd5);
						if (!rmd5.equals(emd5)) {
							if(new File(oldPath).exists()) {
								synchronized (GameUtil.checkCacheSync) {
									// If another thread is checking this same file, this thread
									// waits on checkCacheSync instead of deleting the old copy.
									// The comparison is by reference, so an equal string held in a
									// different object does not match.
									if(GameUtil.checkingFile == pathInApk) {
										try {
											GameUtil.checkCacheSync.wait();
										} catch (Exception e) {
											e.printStackTrace();
										}
									} else {
										Log.d("lbplatform BwbxUtil", "setChecked:" + pathInApk);
										GameUtil.checkedList.add(pathInApk);
										new File(oldPath).delete();
									}
								}
							}
							downloadMissing(pathInApk, eKey, eKeyOffset, eKeyLength);
						} else {
							// A failed rename only triggers a fresh download when the target still
							// does not exist, because another thread may have produced the file in
							// the meantime.
							if(!new File(oldPath).renameTo(cacheFileObj)) {
								if(!cacheFileObj.exists()) {
									new File(oldPath).delete();
									downloadMissing(pathInApk, eKey, eKeyOffset, eKeyLength);
								}
							}
						}
					} else {
						downloadMissing(pathInApk, eKey, eKeyOffset, eKeyLength);
					}
				}
			} else {
				// With a key present, the file is always fetched, even if a cached copy already
				// exists.
				downloadMissing(pathInApk, eKey, eKeyOffset, eKeyLength);
			}
			if (DEBUG)
				Log.d("lbplatform BwbxUtil", "getMissingFile=" + fullPath + ", exists="
						+ new File(fullPath).exists());

			if(AssetCache.needsWorkaround()&&cacheFile){
				AssetCache currentCache;
				if(isV4)
					currentCache = AssetCache.getV4Cache();
				else
					currentCache = AssetCache.getMainCache();

				// When the asset cache is in use, the downloaded file is written into the cache.
				// The return value is then the entry name, not a file path.
				if(currentCache.contains(pathInApk) && !currentCache.isInflated(pathInApk)) {
					currentCache.writeFile(pathInApk, new File(fullPath));
					return pathInApk;
				}
			}
			return fullPath;
		}

		// A null or empty name comes back unchanged.
		return pathInApk;
	}

	public static String getSdPath() {
		return Environment.getExternalStorageDirectory().getPath();
	}

	public static String getPlatfromPackageName() {
		return appContext.getPackageName();
	}

	public static String getThirdPackageName() {
		return appContext.getPackageName();
	}

	public static String getRecordPath() {
		return getRecordPath(appContext);
	}

	public static String getRecordPath(Context context) {
		String recordPath = GameUtil.getExternalDataPath(context) + "/lebian/";
		return recordPath;
	}

	public static String getSdApk(Context context) {
		String sdapk = getRecordPath(context) + "/lebian.apk";
		return sdapk;
	}

}
