package com.galtenor.lebian.main.download;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import com.galtenor.lebian.main.DeepLearnManager;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.GlobalSettingsHelper;
import com.galtenor.lebian.main.LebianStreams;
import com.galtenor.lebian.main.LoadLib;
import com.galtenor.lebian.main.LookupBytes;
import com.galtenor.lebian.main.PreferencesHelperBridge;
import com.galtenor.lebian.main.VersionManager;
import com.galtenor.lebian.main.bwbx.archive.AssetCache;
import com.galtenor.lebian.main.storage.HuListEntry;
import com.galtenor.lebian.main.storage.HuListManager;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BwbxUtil {

	private static HashMap<String, HuListEntry> cacheEntries;
	private static String fullInfo;
	static Context appContext;
	private static String savedInfo;
	private static String savedDetail;
	static String currentInfo;
	static String currentDetail;
	static Object lock = new Object();
	static Map<String, String> cfgFileSet = new TreeMap<String, String>();
	public static List<String> fileSetDl = new ArrayList<String>();
	static List<String> recordList = new ArrayList<String>();
	static int versionCode = 0;
	private static String lastResultCode = "-1";
	static String cachePath = null;
	private static String lastCachePath = null;
	public static int ACTION_TYPE_PROGRESS = 2;
	private static int missingTimeMs = 15000;
	private static int missingSizeLimit = 5 * 1024 * 1024;
	private static int oldUserMissingCondition = 20;
	private static int oldUserCount = 3;
	static volatile int mTotalDownloadedAllCount = 0;
	static volatile long mTotalDownloadedAll = 0;
	static boolean progress = false;
	private static boolean firstProgressPending = true;
	static boolean chooseDownloadByUser = false;
	private static long lastCheckTime = -1;
	static int retryCount = 0;
	static int failCount = 0;
	static int maxRetry = 10;
	private static int checkCount = 0;
	private static int maxCheck = 10;
	private static boolean missingPromptEnabled = false;
	private static long lastQueryTime = 0;
	static int downloadMode = 1;
	public static int gEngine = -1;
	private static boolean resExtracting = false;
	static long origFileSize = 0;
	static long smallApkSize = 0;
	static int recordCheckInterval = 5000;
	private static ZipFile apkZip = null;
	private static ZipFile patchZip = null;
	private static String[] apkEntryPrefixes = null;
	public static boolean needSoOut = false;
	static volatile boolean floatWindowShown = false;
	public static String GAME_UPDATE_PATH = null;
	static Handler progressHandler = new ProgressHandler(Looper.getMainLooper());
	static final Runnable finishTask = new FinishRunnable();
	static final Runnable dialogTask = new DialogRunnable();
	private static BroadcastReceiver downloadReceiver = new DownloadReceiver();

	/**
	 * True only when the asset opens. A missing asset gives false.
	 */
	public static boolean handleStrncpy(Context context) {
		boolean ret = false;
		try {
			context.getAssets().open("lbblank.txt");
			ret = true;
		} catch (IOException e) {
		}
		return ret;
	}

	public static boolean hasFileSet() {
		boolean ret = false;
		try {
			appContext.getAssets().open("lebian/fileSet1.png").close();
			ret = true;
		} catch (IOException e) {
		}
		return ret;
	}

	/** path read from the try flag, cached after the first read */
	private static String filePath = null;

	private static String readCachedPath() {
		// Only a non-empty path is cached, so an empty or missing flag is read again on the next
		// call.
		if (filePath != null && filePath.length() > 0) {
			return filePath;
		}
		try {
			InputStream is = LebianStreams.openTryFlag(appContext);
			InputStreamReader inputReader = new InputStreamReader(is, "UTF-8");
			BufferedReader bufReader = new BufferedReader(inputReader);

			filePath = bufReader.readLine();
			inputReader.close();
			Log.d("lbplatform BwbxUtil", "path=" + filePath);
		} catch (IOException e) {
			Log.d("lbplatform BwbxUtil", "no tryflag");
		}
		return filePath;
	}

	public static void init(Context context) {
		init(context, null);
	}

	public static void init(Context context, Application app) {
		appContext = context;
		if (GameUtil.getIntance().getContext() == null) {
			VersionManager.getInstance().init(context);
		}
		getEngine(appContext);
		Log.d("lbplatform BwbxUtil", "bwbx init engine:"
				+ (isUnity() ? "unity" : (isUE4() ? "ue4" : isUE3() ? "ue3" :
						isCocos() ? "cocos" : isLaya() ? "laya" : "wanmei")));
		// The setting is in seconds and stored here in milliseconds, so the default 15 becomes
		// 15000.
		missingTimeMs = GlobalSettingsHelper.getGlobalInt(
				appContext, "SHOW_LOADING_AFTER_DOWNLOAD_MISSING_TIME", 15) * 1000;
		// The setting is in megabytes and stored here in bytes, so the default 5 becomes 5 * 1024
		// * 1024 = 5242880.
		missingSizeLimit = GlobalSettingsHelper.getGlobalInt(
				appContext, "MISSING_SIZE_LIMIT", 5) * 1024 * 1024;
		oldUserMissingCondition = GlobalSettingsHelper.getGlobalInt(
				appContext, "OLD_USER_MISSING_CONDITION", 20);
		oldUserCount = GlobalSettingsHelper.getGlobalInt(
				appContext, "SHOW_OLD_USER_COUNT", 3);

		needSoOut = GlobalSettingsHelper.getGlobalBoolean(appContext, "LIBRARY_NEED_OUT", false);
		Log.d("lbplatform BwbxUtil", "needSoOut :" + needSoOut);

		GAME_UPDATE_PATH = PreferencesHelperBridge.getString(
				appContext, "lebian_module_bwbxinfo", "game_update_path", null);
		getOrigSizeForType1(appContext, true);
		getCachedOrigSize(appContext, true, 2);
		getOrigSizeForType1(appContext, false);
		getCachedOrigSize(appContext, false, 2);
		String topActivity = GameUtil.getTopActivity(context);
		if ((topActivity != null && topActivity.contains("NextChapter")
				|| !GameUtil.isForeground(context))
				&& isSmallPkg()) {
			Log.d("lbplatform BwbxUtil", "game process start background");
			if (!GlobalSettingsHelper.getGlobalBoolean(
					appContext, "TWLOAD_API_CONTROL", false)) {
				// Any pending finish task is removed first, so repeated init calls leave only one
				// finish task queued.
				progressHandler.removeCallbacks(finishTask);
				progressHandler.postDelayed(finishTask, 500);
			}
		}
		floatWindowShown = GlobalSettingsHelper.getGlobalBoolean(
				appContext, "SHOW_BWBX_FLOAT_WINDOW", false);
		chooseDownloadByUser = false;
		versionCode = Integer.parseInt(
				GameUtil.getIntance().getRunningVersionCode(false, true));
		// The missing-file prompt is enabled only when the configured delay is zero.
		missingPromptEnabled = missingTimeMs == 0;
		loadFileSet();
		Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
		intent.setPackage(context.getPackageName());
		intent.putExtra("cancel", true);

		cacheEntries = HuListManager.getInstance().getHuMap(appContext);
		// Recording is turned on only when there is no file set, no current detail and no cached
		// entries.
		boolean isRecord = cfgFileSet.isEmpty()
				&& VersionManager.getInstance().getHuListCurrentDetail() == null
				&& cacheEntries.isEmpty();
		BwbxBridge.getInstance().setRecording(isRecord);
		// The recorded-APK setup runs only for record packages that have no file set of their own.
		if (cfgFileSet.isEmpty() && isRecordPkg(appContext)) {
			initRecordedApk();
		}

		new NetworkWaitThread("BwbxUtil:updateResourceBase2").start();
		new NotifySwitchThread("BwbxUtil:getNotifySwitch").start();
		AssetCache.initAssetManager(appContext);
		if (AssetCache.needsWorkaround()) {
			AssetCache.init(app, cfgFileSet, cacheEntries.size() > 0);
		}
		BigAssetPreparer.prepareBigAssets(appContext, cfgFileSet, fileSetDl);
		AssetRedirector.getInstance().init(appContext, app);
		// The list is reloaded only after BigAssetPreparer has seen the file set read by
		// loadFileSet.
		if (!fileSetDl.isEmpty()) {
			fileSetDl = DeepLearnManager.getInstance().loadFileSetList(appContext, fileSetDl);
		}
		if (isBigAsset(appContext)) {
			AssetRedirector.setUseMp4Download(downloadMode);
		}

		if (isSmallPkg()) {
			if (!isReinstalled()) {
				String path = readCachedPath();
				// The package name is taken as the fifth '/'-separated segment. A leading '/'
				// yields an empty first segment, so "/a/b/c/pkg/x" gives "pkg". The path needs at
				// least five segments.
				String[] segments = path.split("/");
				String pkgName = segments[4];
				DeepLearnManager.getInstance().start(appContext, versionCode, pkgName,
						new FileSetListener());
			} else {
				AssetRedirector.setDeepLearnStop(true);
			}
		}

		// lastResultCode stays "-1" unless a file set was loaded, and lastCachePath is built from
		// that value.
		if (!cfgFileSet.isEmpty()) {
			GameUtil.getIntance().checkCache();
			lastResultCode = GameUtil.getIntance().getLastVer(appContext);
		}
		cachePath = GameUtil.getCachePath(appContext, String.valueOf(versionCode));
		lastCachePath = GameUtil.getCachePath(appContext, lastResultCode);
		// Native libraries are loaded from the cache path, so cachePath must be set before this
		// point.
		if (needSoOut) {
			LoadLib.load(cachePath, appContext.getClassLoader());
		}

		new DownloadCheckThread("BwbxUtil:downloadAll1").start();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(appContext.getPackageName() + ".action.DOWNLOAD_ALL");
		intentFilter.addAction(appContext.getPackageName() + ".action.DOWNLOAD_ALL_LATER");
		intentFilter.addAction(appContext.getPackageName() + ".action.CANCEL_DOWNLOAD_ALL");
		intentFilter.addAction(appContext.getPackageName() + ".action.USER_CLICK");
		intentFilter.addAction(appContext.getPackageName() + ".action.DOWNLOAD_FULL_RES_IN_MOBILE");
		intentFilter.addAction(appContext.getPackageName() + ".action.EXTRACT_FINISHED");
		intentFilter.addAction(appContext.getPackageName() + ".action.DOWNLOAD_CONTROL");
		// All actions are prefixed with this package name, so only intents aimed at this app
		// match.
		appContext.registerReceiver(downloadReceiver, intentFilter);
	}

	private static int isBigAssets = -1;

	public static boolean isBigAsset(Context context) {
		// This is a tri-state cache: -1 means not yet probed, 0 means no, 1 means yes.
		if (isBigAssets >= 0) {
			return isBigAssets == 1;
		}
		// Setting 0 before probing means a failed probe is cached as false and is not retried.
		isBigAssets = 0;
		if (GameUtil.getIntance().getContext() == null) {
			GameUtil.getIntance().setContext(context);
		}
		// Record packages check the extracted record path. Otherwise the check is made against the
		// installed assets, or against the pending preinstall archive when an install is pending.
		if (isRecordPkg(context)
				&& new File(getRecordPath(context) + "/assets/lbres/lbres.rdata.meta").exists()) {
			isBigAssets = 1;
		} else if (!VersionManager.getInstance().hasPendingInstall()) {
			try {
				context.getAssets().open("lbres/lbres.rdata.meta");
				isBigAssets = 1;
			} catch (IOException e) {
			}
		} else {
			String filePath = VersionManager.getInstance().getPendingPreinstallPath();
			Log.d("lbplatform BwbxUtil", "isBigAssets filePath:" + filePath);
			if (filePath != null && new File(filePath).exists()) {
				try {
					ZipFile zipFile = new ZipFile(filePath);
					ZipEntry zipEntry = zipFile.getEntry("assets/lbres/lbres.rdata.meta");
					Log.d("lbplatform BwbxUtil", "isBigAssets entry:" + zipEntry);
					if (zipEntry != null) {
						isBigAssets = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		return isBigAssets == 1;
	}

	public static boolean isCocos() {
		return gEngine == 2;
	}

	public static boolean isDownloadFinished(Context context) {
		VersionManager.getInstance().init(context);
		// Non-small packages, and small packages without a file set, always count as finished.
		if (!isSmallPkg()) {
			return true;
		}
		if (cfgFileSet.isEmpty()) {
			return true;
		}
		boolean success = PreferencesHelperBridge.getBoolean(
				appContext, "lebian_module_dloadinfo", "success", false);
		Log.d("lbplatform BwbxUtil", "mTotalDownloadedAllCount:" + mTotalDownloadedAllCount
				+ " fileSet:" + cfgFileSet.size() + " success:" + success);
		// The download counts as finished once the downloaded count reaches the file set size, or
		// when the stored success flag is set.
		boolean ret = mTotalDownloadedAllCount >= cfgFileSet.size() || success;
		Log.d("lbplatform BwbxUtil", "isDownloadFinished ret:" + ret);
		return ret;
	}

	public static boolean isGameUpdated(Context context, String assetPath) {
		String gameUpdatePath = getGameUpdatedResPath(context, assetPath);
		if (gameUpdatePath != null && new File(gameUpdatePath).exists()
				&& checkMd5(assetPath, gameUpdatePath)) {
			return true;
		}
		return false;
	}

	public static boolean isInternalPkg() {
		boolean ret = false;
		try {
			appContext.getAssets().open("zmtest");
			ret = true;
		} catch (IOException e) {
		}
		return ret;
	}

	public static boolean isLaya() {
		return gEngine == 8;
	}

	public static boolean isRecordPkg(Context context) {
		boolean ret = false;
		try {
			context.getAssets().open("zmunity.small");
			ret = true;
		} catch (IOException e) {
		}
		return ret;
	}

	public static boolean isResExtracting() {
		return resExtracting;
	}

	public static Boolean mIsSmall = null;
	public static boolean isSmallPkg() {
		// The small-package flag is read once and kept for the life of the process.
		if (mIsSmall != null) {
			return mIsSmall.booleanValue();
		}
		mIsSmall = VersionManager.getInstance().hasTryFlag();
		return mIsSmall.booleanValue();
	}

	public static boolean isUE3() {
		return gEngine == 6;
	}

	public static boolean isUE4() {
		return gEngine == 3;
	}

	public static boolean isUnity() {
		return gEngine == 1 || gEngine == 5;
	}

	public static boolean isWanmei() {
		return gEngine == 4;
	}

	private static void queryUserProgress(boolean first) {
		// When full info is already known, message 3 is posted once. Otherwise a progress query is
		// broadcast and the pending message 2 is dropped.
		if (fullInfo != null) {
			if (firstProgressPending) {
				firstProgressPending = false;
				progressHandler.removeMessages(3);
				Message msg = progressHandler.obtainMessage(3);
				progressHandler.sendMessageDelayed(msg, 0);
			}
		} else {
			progressHandler.removeMessages(2);
			Intent intent = new Intent(appContext.getPackageName() + ".action.QUERY_USER");
			intent.putExtra("type", ACTION_TYPE_PROGRESS);
			intent.putExtra("progress", 1);
			appContext.sendBroadcast(intent);
			// Marks a query as outstanding and resets its timestamp.
			progress = true;
			lastQueryTime = 0;
		}
	}

	/** whether the game is reinstalled */
	private static boolean isReinstalled() {
		long currentVersion = new File(appContext.getPackageResourcePath()).lastModified();
		GameUtil.GameUtilPrefs prefs = new GameUtil.GameUtilPrefs(appContext, "lebian_base");
		long flag = (Long) prefs.getValue("firstInstalled", 0L);
		// Any change in the APK file's modification time since the stored value counts as a
		// reinstall. A stored value of 0 also differs from the current time.
		boolean reinstalled = flag != currentVersion;
		if (reinstalled) {
			Log.d("lbplatform BwbxUtil", "hasOverInsOrRg reinstalled flag = " + flag + " currentVersion = " + currentVersion);
		}
		Log.d("lbplatform BwbxUtil", "hasOverInsOrRg reinstalled = " + reinstalled);
		return reinstalled;
	}

	private static void loadFileSet() {
		if (appContext == null) {
			return;
		}
		// The packaged local data is read first. The external fileSet.txt is used only when that
		// yields no entries.
		if (cfgFileSet.isEmpty()) {
			try {
				InputStream fis = LebianStreams.openLocalDataDefault(appContext);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] lookup = LookupBytes.getData();
				int lookupLen = lookup.length;
				int read;
				int pos = 0;
				byte[] buf = new byte[1024];
				// the data after a 261-byte header is XOR-encoded with the lookup bytes
				fis.skip(261L);
				while ((read = fis.read(buf)) != -1) {
					for (int i = 0; i < read; i++) {
						// pos keeps running across reads, so the lookup position continues from
						// one 1024-byte buffer to the next instead of restarting.
						buf[i] ^= lookup[pos++ % lookupLen];
					}
					baos.write(buf, 0, read);
				}
				baos.flush();
				ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
				InputStreamReader inputReader = new InputStreamReader(bais);
				BufferedReader bufReader = new BufferedReader(inputReader);
				String hash;
				String line;
				do {
					line = bufReader.readLine();
					hash = null;
					if (line != null) {
						int len = line.length();
						// a line may start with a 32-char hash followed by a space
						int index = line.indexOf(' ');
						if (index == ' ' && index != (--len)) {
							String url = line.substring(index + 1);
							hash = line.substring(0, index);
							line = url;
						}
						// Lines without a hash prefix are stored with a null hash. Each line is
						// added both to the map and to the ordered download list.
						cfgFileSet.put(line, hash);
						fileSetDl.add(line);
					}
				} while (line != null);
				bufReader.close();
				baos.close();
				Log.d("lbplatform BwbxUtil", "fileSet size:" + cfgFileSet.size());
			} catch (Exception e) {
				Log.d("lbplatform BwbxUtil", "no localData");
			}
		}
		if (cfgFileSet.isEmpty()) {
			try {
				File file = new File(GameUtil.getExternalDataPath(appContext) + "/fileSet.txt");
				if (file.exists()) {
					FileInputStream fis = new FileInputStream(file);
					InputStreamReader inputReader = new InputStreamReader(fis);
					BufferedReader bufReader = new BufferedReader(inputReader);

					String line;
					do {
						line = bufReader.readLine();
						if (line != null) {
							// Lines from fileSet.txt go to recordList, not to cfgFileSet, so
							// cfgFileSet stays empty on this path.
							recordList.add(line);
						}
					} while (line != null);
					bufReader.close();
					Log.d("lbplatform BwbxUtil", "recordList size:" + recordList.size());
				}
			} catch (Exception e) {
			}
		}
	}

	static void countGameUpdated() {
		int count = 0;
		long totalSize = 0;
		// Without a game update path nothing is counted, and the totals are left unchanged.
		if (GAME_UPDATE_PATH == null || GAME_UPDATE_PATH.length() == 0) {
			return;
		}
		for (int i = 0; i < fileSetDl.size(); i++) {
			String assetPath = fileSetDl.get(i);
			String gameUpdatePath = getGameUpdatedResPath(appContext, assetPath);
			if (gameUpdatePath != null && new File(gameUpdatePath).exists()
					&& checkMd5(assetPath, gameUpdatePath)) {
				count++;
				totalSize += new File(gameUpdatePath).length();
			}
		}
		Log.d("lbplatform BwbxUtil", "initGameUdated: game updated count:" + count + " size:" + totalSize);
		// Adds to the running totals rather than replacing them, so calling this twice counts the
		// same files twice.
		mTotalDownloadedAllCount += count;
		mTotalDownloadedAll += totalSize;
	}

	private static void initRecordedApk() {
		try {
			apkZip = new ZipFile(appContext.getPackageCodePath());
			String patchPath = getSdApk(appContext);
			// When the patch APK exists, it is used and smallApkSize is the whole package size.
			if (new File(patchPath).exists()) {
				patchZip = new ZipFile(getSdApk(appContext));
				smallApkSize = new File(appContext.getPackageCodePath()).length();
			} else {
				apkEntryPrefixes = loadExcludeList();
				smallApkSize = new File(appContext.getPackageCodePath()).length();
				Enumeration<? extends ZipEntry> entries = apkZip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					if (entry.isDirectory()) {
						continue;
					}
					String name = entry.getName();
					if (name.startsWith("assets/") && !name.startsWith("assets/lebian")
							&& !matchesExcludedSuffix(name)) {
						// Assets outside assets/lebian that are not excluded are subtracted by
						// their compressed size. What remains estimates the package size without
						// those assets.
						smallApkSize -= entry.getCompressedSize();
					}
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Sizes of recorded files are added into origFileSize before the check task is scheduled.
		for (String fileUrl : recordList) {
			addFileSize(fileUrl);
		}
		Log.d("lbplatform BwbxUtil", "recordInit: recordedSize:" + origFileSize + " smallApkSize:" + smallApkSize);
		// The dialog check runs after recordCheckInterval, which defaults to 5000 ms.
		progressHandler.postDelayed(dialogTask, recordCheckInterval);
		unzipSmallPackage();
	}

	public static boolean missingHit(String missingFileUrl) {
		boolean ret = false;
		if (missingFileUrl != null && missingFileUrl.length() > 0) {
			// Relative names get an "assets/" prefix. Image names (.epg, .jpg, .png, .pg2) not
			// already under res/ also get "res/", so "a.png" becomes "assets/res/a.png".
			if (missingFileUrl.charAt(0) != '/' && !missingFileUrl.startsWith("assets/")) {
				if (!missingFileUrl.startsWith("res/")
						&& (missingFileUrl.endsWith(".epg") || missingFileUrl.endsWith(".jpg")
								|| missingFileUrl.endsWith(".png") || missingFileUrl.endsWith(".pg2"))) {
					missingFileUrl = "res/" + missingFileUrl;
				}
				missingFileUrl = "assets/" + missingFileUrl;
			}
			// A path such as "/x/assets/foo" is cut back to "assets/foo" when the full path is not
			// in the file set. The check i > 1 skips matches at the very start.
			int i = missingFileUrl.lastIndexOf("/assets/");
			if (i > 1) {
				String subUrl = missingFileUrl.substring(i + 1);
				if (!cfgFileSet.containsKey(missingFileUrl)) {
					missingFileUrl = subUrl;
				}
			}
			// A hit means the name is either in the configured file set or in the cached entries.
			if (cfgFileSet.containsKey(missingFileUrl) || cacheEntries.containsKey(missingFileUrl)) {
				ret = true;
			}
		}
		return ret;
	}
}
