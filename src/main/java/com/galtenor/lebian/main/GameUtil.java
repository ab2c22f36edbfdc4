/*
 * Static and singleton helpers that a game SDK uses inside its host app to manage downloaded
 * resource caches, parse APK signing blocks, control the app's processes and send statistics. Call
 * setContext on the instance from getIntance before using most instance methods, because they read
 * its shared context field and the VersionManager initialised there. Every cache location comes
 * from getResRoot, which is worked out once and held in resRootCache and in preferences. So
 * cacheFiles, resourceInfo.cfg, localData.png and the lbres and twice_load zips all sit under one
 * root. checkCache decides at each start whether cached resources need re-verification and hands
 * the work to background threads (checkCacheMd5, extractFrame, the res patch steps), which publish
 * progress through isCacheChecking, checkingFile, checkedList and checkCacheSync. Statistic and
 * switch requests build a JSON object, encode it as Base64 and then URL encoding into a data=
 * parameter, and send it with UserFlagUtil.requestGet.
 */
package com.galtenor.lebian.main;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Process;
import android.os.StatFs;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Xml;

import com.galtenor.lebian.main.download.AssetRedirector;
import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

public class GameUtil {
	/**
	 * Always true here, so every branch guarded by DEBUG logs or prints its stack trace.
	 */
	public static final boolean DEBUG = true;
	
	/**
	 * File names of the three SDK jars. isSdkInstalled and checkForceSdk look for them in sdkDir
	 * and in its new/main, new/vm and new/must staging folders.
	 */
	public static final String MAIN_JAR = "lebian.jar";
	public static final String VM_JAR = "lbvmrt.jar";
	public static final String MUST_JAR = "lbmust.jar";
	/**
	 * Name of the file in a version's cache folder whose first line holds the recorded downloaded
	 * byte count. getDownloadedSize reads it and setDownloadedSize writes it.
	 */
	public static String CACHE_INFO_NAME = "cacheinfo.txt";
	/**
	 * Selectors passed to getNotifySwitch. Each number N reads and writes the field notifySwitchN.
	 */
	public static final int NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS = 1;
	public static final int NOTIFY_TYPE_BWBX_DIALOG_CLICK = 2;
	public static final int NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR = 3;
	public static final int NOTIFY_TYPE_BWBX_RECORD_FILES = 4;
	public static final int NOTIFY_TYPE_BWBX_TRANS_MISSING = 5;
	public static final int NOTIFY_TYPE_BWBX_DOWNLOAD_TIME_OVER_LIMIT = 6;
	public static final int NOTIFY_TYPE_BWBX_MISS_FILE = 7;
	public static final int NOTIFY_TYPE_SPEED_SWITCH = 8;
	public static final int NOTIFY_TYPE_SPEED_REPORT = 9;
	public static final int NOTIFY_TYPE_BWBX_USE_BK_CDN = 10;
	/**
	 * Bit masks tested against the stct tag's flag attribute in getNotifySwitch. Each is a
	 * distinct power of two, so one integer carries all seven switches.
	 */
	public static final int F_NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS = 1;
	public static final int F_NOTIFY_TYPE_BWBX_DIALOG_CLICK = 2;
	public static final int F_NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR = 4;
	public static final int F_NOTIFY_TYPE_BWBX_RECORD_FILES = 8;
	public static final int F_NOTIFY_TYPE_BWBX_TRANS_MISSING = 16;
	public static final int F_NOTIFY_TYPE_BWBX_DOWNLOAD_TIME_OVER_LIMIT = 32;
	public static final int F_NOTIFY_TYPE_BWBX_MISSING_FILE = 64;
	/**
	 * These three masks are tested against the separate fasterflag attribute, so they may reuse
	 * values from the flag masks: speed switch is bit 1, backup CDN bit 2, speed report bit 4.
	 */
	public static final int F_NOTIFY_TYPE_SPEED_SWITCH = 1;
	public static final int F_NOTIFY_TYPE_SPEED_REPORT = 4;
	public static final int F_NOTIFY_TYPE_BWBX_USE_BK_CDN = 2;

	/**
	 * Key of the localData entry checkCacheMd5 is working on. It is set under checkCacheSync and
	 * reset to null once the comparison loop and patch extraction end.
	 */
	public static String checkingFile;
	/**
	 * Three states: -1 means this process has not set it, so isCacheChecking(Context) falls back
	 * to the persisted flag; 1 means checkCache's verification thread is running; 0 means idle.
	 */
	public static int isCacheChecking = -1;
	/**
	 * Taken from the resmiss tag's time attribute, which arrives in seconds and is stored here in
	 * milliseconds. intervalTime below is handled the same way.
	 */
	private static long missingFileTime;
	private static long intervalTime;
	public static GameUtil instance;
	public static final Object overlaySync = new Object();
	/**
	 * checkCacheMd5 skips any localData key already in this list and reads it under
	 * checkCacheSync.
	 */
	public static List checkedList = Collections.synchronizedList(new ArrayList());
	/**
	 * Monitor guarding checkedList and checkingFile. checkCacheMd5 calls notify on it after each
	 * processed entry and again when it fails, waking one waiting thread.
	 */
	public static Object checkCacheSync = new Object();
	/**
	 * Set by setContext. Nearly every instance method dereferences it, so setContext must run
	 * before them.
	 */
	Context context = null;
	private Handler handler = null;
	/**
	 * Holds the last line read from the lbpkid asset by getPkId. A later failed read leaves the
	 * earlier value in place.
	 */
	private String pkId = null;
	/**
	 * Filled lazily by isSdkInstalled or checkForceSdk from the application data dir. sdkDir is
	 * dataDir plus "/.lebiansdk/", with a trailing slash so jar names and "new/..." can be
	 * appended.
	 */
	private String dataDir = null;
	private String sdkDir = null;
	private Object lock = new Object();
	/**
	 * Re-entrancy guard for getNotifySwitch. While it is true, calls skip the network fetch and
	 * answer from the cached switch fields with their built-in defaults.
	 */
	public boolean getNotifySwitching = false;
	/**
	 * Cached switch values for notify types 1 to 10: -1 not yet known, 1 on, 0 off.
	 * getNotifySwitch fills them from the server reply and then replaces any still -1 with a
	 * per-type default.
	 */
	private int notifySwitch1 = -1;
	private int notifySwitch2 = -1;
	private int notifySwitch3 = -1;
	private int notifySwitch4 = -1;
	private int notifySwitch5 = -1;
	private int notifySwitch6 = -1;
	private int notifySwitch7 = -1;
	private int notifySwitch8 = -1;
	private int notifySwitch9 = -1;
	private int notifySwitch10 = -1;
	/**
	 * Bound when the instance is created. setContext initialises it with the context, and
	 * getRunningVersionCode, getUid and getDownloadDir calls depend on that.
	 */
	private VersionManager versionManager = VersionManager.getInstance();
	/**
	 * Memoised result of getResRoot. Once set, the root never changes for the life of the process
	 * except through setResRootData.
	 */
	private static String resRootCache;

	private GameUtil() {
	}

	/**
	 * Creates the shared instance on first call. Its context stays null until setContext is
	 * called.
	 */
	public static GameUtil getIntance() {
		if (instance == null) {
			instance = new GameUtil();
		}
		return instance;
	}

	/**
	 * Also initialises the VersionManager singleton with the same context, which the path and
	 * version lookups in this class need.
	 */
	public void setContext(Context c) {
		context = c;
		versionManager.init(context);
	}

	public Context getContext() {
		return context;
	}

	public void setHandler(Handler h) {
		handler = h;
	}

	/**
	 * Reads the 24 bytes just before the central directory. Bytes 8..23 must hold the APK Signing
	 * Block magic and bytes 0..7 the block size as a little-endian 64-bit value. A zero
	 * central-directory offset, a null file or a missing magic returns 0.
	 */
	private long readSigBlockSize(RandomAccessFile raf, long cdOffset) throws IOException {
		long sigBlockSizeV2 = 0;
		byte[] buffer = new byte[24];
		if (cdOffset != 0) {
			if (raf == null) {
				return 0;
			}

			// Central Directory 之前的24个字节：8字节的 size of block 和16字节的 magic ("APK Sig Block 42")
			raf.seek(cdOffset - 24);
			// The buffer is assumed full after one read. A short read leaves zeros, which then
			// fail the magic test and give 0.
			raf.read(buffer);

			// The magic is plain ASCII, so decoding it with gbk yields the same characters as any
			// ASCII-compatible charset.
			String magic = new String(buffer,8,"APK Sig Block 42".length(),"gbk");
			if(magic.equals("APK Sig Block 42")){
				//size of block 计算，以小端存储，低位字节存放在内存的低地址处
				long size = (buffer[0] & 0xffL) |
						((buffer[1] & 0xffL) << 8) |
						((buffer[2] & 0xffL) << 16) |
						((buffer[3] & 0xffL) << 24) |
						((buffer[4] & 0xffL) << 32) |
						((buffer[5] & 0xffL) << 40) |
						((buffer[6] & 0xffL) << 48) |
						((buffer[7] & 0xffL) << 56);
				// The stored size does not count the leading 8-byte size field, so 8 is added to
				// get the whole block length. Example: a stored size of 4096 gives 4104 bytes.
				sigBlockSizeV2 = size + 8;
			}
		}else{
			return 0;
		}

		return sigBlockSizeV2;
	}

	/**
	 * ZIP content length before the signing block: the central-directory offset minus the block
	 * length. Example: offset 1,000,000 and a 4104-byte block give 995,896. With no signing block
	 * the result equals the offset, and on any exception it stays 0.
	 */
	long getSignedContentLength(String apkPath) {
		long len = 0;
		RandomAccessFile zipFile = null;
		try {
			zipFile = new RandomAccessFile(apkPath, "r");

			// 读取中央目录开始的偏移量
			long cdOffset = readCentralDirOffset(apkPath, zipFile);

			// 中央目录偏移量减去签名块大小，即为签名块之前的ZIP内容长度
			len = cdOffset - readSigBlockSize(zipFile, cdOffset);

			zipFile.close();
		} catch (Exception e) {

		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return len;
	}

	/********** Start: V2 签名 相关的函数方法**********/

	/**
	 * 从EOCD中读取中央目录的起始偏移量，EOCD至少占22字节，其后为ZIP Comment
	 */
	private long readCentralDirOffset(String apkPath, RandomAccessFile raf) throws IOException {
		// Assumes the file ends with a 22-byte EOCD record followed by the ZIP comment that
		// OverlayManager reports, so the EOCD starts exactly searchLen bytes before the end of the
		// file.
		long cdOffset = 0;

		if (raf == null) {
			return 0;
		}

		// 得到ZIP Comment
		byte[] zipComment = OverlayManager.getInstance(context).readZipComment(apkPath);

		int commentLen = 0;
		if (zipComment != null) {
			commentLen = zipComment.length;
		}
		int eocdLen = 22;// eocd 是22的长度
		// Example: a 10-byte comment gives searchLen 32. The read then starts 32 bytes before the
		// end and buffer[16..19] holds the offset.
		int searchLen = eocdLen + commentLen;
		byte[] buffer = new byte[searchLen];
		raf.seek(raf.length() - buffer.length);
		int readRet = raf.read(buffer);
		// A zero or negative read leaves cdOffset at 0, which readSigBlockSize treats as having no
		// signing block.
		if (readRet > 0) {
			//中央目录起始偏移量，存放在 EOCD的起始的 0x10偏移开始的4个字节
			cdOffset = (buffer[0x10] & 0xffL) +
					((buffer[0x11] & 0xffL) << 8) +
					((buffer[0x12] & 0xffL) << 16) +
					((buffer[0x13] & 0xffL) << 24);
		}

		return cdOffset;
	}

	/**
	 * Treats the APK as v2-signed when a block with the magic exists and its total length is over
	 * 32 bytes, that is, more than the two 8-byte size fields and the 16-byte magic alone. Any I/O
	 * failure gives false.
	 */
	public boolean apkSigV2(String apkPath) {
		boolean signedV2 = false;
		RandomAccessFile zipFile = null;
		try {
			zipFile = new RandomAccessFile(apkPath, "r");
			if (readSigBlockSize(zipFile, readCentralDirOffset(apkPath, zipFile)) > 32) {
				signedV2 = true;
			}
			zipFile.close();
		} catch (Exception e) {

		} finally {
			if (zipFile != null) {
				try {
					zipFile.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return signedV2;
	}


	/********** End: V2 签名 相关的函数方法**********/

	private static void extractResDrawables(File jar, String targetKey, String targetIn) throws IOException {  
		// Copies the main background images of one resource folder in the jar into targetIn, which
		// must end with a separator because names are appended directly. The unnumbered image is
		// written as _0 after both old copies are removed. Numbered images _1, _2 and so on are
		// copied until the first missing index, so a gap ends the run.
		ZipFile zf = new ZipFile(jar);  
		
		ZipEntry bgEntry = zf.getEntry("res/" + targetKey + "/lebian_main_background_normal.jpg");
		
		if (bgEntry != null) {
			int BUFFER = 1024;  
			byte[] buff = new byte[BUFFER];
			
			// The old unnumbered copy is deleted too, so only the _0 name remains for the plain
			// background.
			File destFileFirst = new File(targetIn + "lebian_main_background_normal.jpg");
			if (destFileFirst.exists()) {
				destFileFirst.delete();
			}
			destFileFirst = new File(targetIn + "lebian_main_background_normal_0.jpg");
			if (destFileFirst.exists()) {
				destFileFirst.delete();
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetIn + "lebian_main_background_normal_0.jpg"));
			BufferedInputStream bis;
			bis = new BufferedInputStream(zf.getInputStream(bgEntry));
			int count;
			while ((count = bis.read(buff, 0, BUFFER)) != -1) {  
                bos.write(buff, 0, count);  
            }  
			bos.flush();  
            bos.close();  
            bis.close();  
		}
		
		// The increment runs before the first lookup, so numbering starts at 1; index 0 is already
		// used by the unnumbered image written above.
		int index = 0;
        while (true) {
        	index++;
        	ZipEntry entry = zf.getEntry("res/" + targetKey + "/lebian_main_background_normal_" + index + ".jpg");
        	if (entry == null) {
        		break;
        	}
        	
        	int BUFFER = 1024;  
			byte[] buff = new byte[BUFFER];
			
			File destFile = new File(targetIn + "lebian_main_background_normal_" + index + ".jpg");
			if (destFile.exists()) {
				destFile.delete();
			}
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(targetIn + "lebian_main_background_normal_" + index + ".jpg"));
			BufferedInputStream bis;
			bis = new BufferedInputStream(zf.getInputStream(entry));
			int count;
			while ((count = bis.read(buff, 0, BUFFER)) != -1) {  
                bos.write(buff, 0, count);  
            }  
			bos.flush();  
            bos.close();  
            bis.close();  
        }
        
        zf.close();  
	}
	//压缩文件

	protected static void addFileToZip(File f, ZipOutputStream zos,
			String existDir) throws IOException {
		// Adds a file, or each file below a directory, to zos under existDir, then deletes f.
		// Directories get no entries of their own, only path prefixes. A directory is deleted
		// after its children, so it is already empty by then.
		String name = "";
		if (existDir.trim().length() == 0) {
			name = f.getName();
		}else {
			name = existDir + File.separator + f.getName();
		}
		
		// Re-decodes the name's ISO-8859-1 bytes as GB2312. ASCII names come through unchanged.
		String entryName = new String(name.getBytes("8859_1"), "GB2312");   
        
		if (!f.isDirectory()) {
			int BUFFER = 1024;
			byte[] buff = new byte[BUFFER];
            int count;
            BufferedInputStream bis = null;
            bis = new BufferedInputStream(new FileInputStream(f), BUFFER);
            
            ZipEntry entry = new ZipEntry(entryName);
            zos.putNextEntry(entry);
            
            while ((count = bis.read(buff)) != -1) {
                zos.write(buff, 0, count);
            }
            bis.close();
            zos.flush(); 
            zos.closeEntry(); 	
		} else {
			// A null listing, for example an unreadable directory, adds nothing, and f is still
			// passed to delete below.
			File[] files = f.listFiles();
			if(files != null)
			for (File child : files) {
				addFileToZip(child, zos, entryName);
			}
		}
		// Every source added to the zip is removed here, so callers of zipFiles lose the files
		// they pass in.
		f.delete();
	}

	/**
	 * Uses the same entry naming as addFileToZip but reads the named asset through the singleton's
	 * context. Nothing is added when no context is set. Assets are not deleted.
	 */
	protected static void addAssetToZip(String f, ZipOutputStream zos,
			String existDir) throws IOException {
		if (getIntance().context == null) {
			return;
		}
		
		String name = "";
		if (existDir.trim().length() == 0) {
			name = f;
		}else {
			name = existDir + File.separator + f;
		}
		
		String entryName = new String(name.getBytes("8859_1"), "GB2312");   
        
		int BUFFER = 1024;
		byte[] buff = new byte[BUFFER];
        int count;
        BufferedInputStream bis = null;
        bis = new BufferedInputStream(getIntance().context.getAssets().open(f), BUFFER);
        
        ZipEntry entry = new ZipEntry(entryName);
        zos.putNextEntry(entry);
        
        while ((count = bis.read(buff)) != -1) {
            zos.write(buff, 0, count);
        }
        bis.close();
        zos.flush(); 
        zos.closeEntry(); 	
	}

	public static void zipFiles(File[] files, File zip) throws IOException {
		zipFiles(files, zip, null);
	}

	/**
	 * Writes one zip holding the top-level files, each without a directory prefix, followed by the
	 * named assets. addFileToZip deletes each file after it is added. An IOException propagates to
	 * the caller.
	 */
	public static void zipFiles(File[] files, File zip, String[] assets) throws IOException {
		ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(zip), 1024));
		for (File file : files) {
			addFileToZip(file, zos, "");
		}
		if (assets != null && assets.length > 0) {
			for (String asset : assets) {
				addAssetToZip(asset, zos, "");
			}
		}
		zos.close();
	}

	/**
	 * Runs at startup to decide whether cached resources need verification. installed becomes true
	 * when the APK's modified time differs from the saved one, or when an earlier
	 * install-triggered check never finished. hasNew needs the checkCache flag and a pending
	 * pre-install APK. With neither, the method only cleans old caches and may resume a patch
	 * download; otherwise a worker thread verifies the cache against localData.png.
	 */
	public void checkCache() {
		long lastVersion = PreferencesHelperBridge.getLong(context,
				"lebian_module_base", "lastVersionSdkCheckCache", 0L);
		// The APK file's last-modified time is the stamp: installing or updating the APK changes
		// it, so a mismatch means the resources may be stale.
		long currentVersion = new File(context.getPackageResourcePath())
				.lastModified();
		Log.d("GameUtil", "lastVersion:" + lastVersion + ", currentVersion:"
				+ currentVersion);
		boolean installed = false;
		// The new stamp is saved at once. An interrupted check is therefore detected on the next
		// start through checkCacheInstalled rather than through the stamp.
		if (currentVersion != lastVersion) {
			PreferencesHelperBridge.putLong(context, "lebian_module_base",
					"lastVersionSdkCheckCache", currentVersion);
			installed = true;
		}

		// Path of an APK waiting for pre-install, or null. hasNew requires it.
		final String tryPath = VersionManager.getInstance().getPendingPreinstallPath();
		if (!installed) {
			installed = PreferencesHelperBridge.getBoolean(context,
					"lebian_module_bwbxinfo", "checkCacheInstalled", false);
			if (installed) {
				Log.d("GameUtil", "checkCache install check not finished");
			}
		}
		final boolean hasNew = PreferencesHelperBridge.getBoolean(context,
				"lebian_module_bwbxinfo", "checkCache", false) && tryPath != null;
		Log.d("GameUtil", "checkCache installed:" + installed + " hasNew:"
				+ hasNew);
		// Rewrites resourceInfo.cfg when the running version has changed, so that getLastVer in
		// the threads below reports the previous version.
		updateResourceCfg(context);
		final String runningVersionCode = getRunningVersionCode();

		if (!installed && !hasNew) {
			isCacheChecking = 0;
			boolean checkedAgain = PreferencesHelperBridge.getBoolean(context,
					"lebian_module_bwbxinfo", "checkedAgain", false);
			boolean dlresPatch = PreferencesHelperBridge.getBoolean(context,
					"lebian_module_bwbxinfo", "dlresPatch", false);
			// The cleanup thread runs only once, guarded by checkedAgain, and not while a resource
			// patch is pending.
			if (!checkedAgain && !dlresPatch) {
				new Thread("GameUtil:checkCache3") {
					public void run() {
						boolean extracting = PreferencesHelperBridge.getBoolean(context,
								"lebian_module_dloadinfo", "bwbxZipExtracting", false);
						Log.d("GameUtil", "checkCache extracting:" + extracting);
						String zipPath = getZipPath(context, false);
						String twZipPath = getTwLoadPath(context, false);

						// localData.png is re-extracted unless an extraction is flagged as running
						// and one of its zips still exists. If both zips are gone the flag is
						// ignored and extraction proceeds.
						if (!extracting || (!new File(zipPath).exists() && !new File(twZipPath).exists())) {
							PreferencesHelperBridge.putBoolean(context,
									"lebian_module_bwbxinfo", "checkedAgain", true);
							final String apkPath = context
									.getPackageResourcePath();
							extractFrame(apkPath, getResRoot(context),
									"localData.png");
						}
						
						String lastVer = getLastVer(context);
						// A cache folder whose path lacks "-<running version>" belongs to another
						// version, or is the legacy unsuffixed folder. Example: running 120 and
						// lastVer 110 give .../<pkg>-110/, which is deleted.
						if (!getCachePath(context, lastVer).contains("-" + runningVersionCode)) {
							Log.d("GameUtil", "delete old dir res");
							deleteDir(new File(getCachePath(context, lastVer)));
						}
						
						// Three older cache locations are removed: the hidden external folder only
						// when the global setting turns hidden dirs off, and the obb and data-dir
						// cacheFiles folders whenever they exist.
						String oldHiddenCacheDir = Environment.getExternalStorageDirectory().getPath()+ "/." + context.getPackageName() + "/cacheFiles/";
						if (!GlobalSettingsHelper.getGlobalBoolean(context, "USE_HIDDEN_DIR_BY_DEFAULT", true) && new File(oldHiddenCacheDir).exists()) {
							Log.d("GameUtil", "delete old hidden dir res");
							deleteDir(new File(oldHiddenCacheDir));
						}
						
						String oldExtCacheDir = Environment.getExternalStorageDirectory().getPath()+ "/Android/obb/" + context.getPackageName() + "/lebian/cacheFiles/";
						if (new File(oldExtCacheDir).exists()) {
							Log.d("GameUtil", "delete old obb dir res");
							deleteDir(new File(oldExtCacheDir));
						}
						
						String oldDataCacheDir = context.getApplicationInfo().dataDir + "/cacheFiles/";
						if (new File(oldDataCacheDir).exists()) {
							Log.d("GameUtil", "delete old data dir res");
							deleteDir(new File(oldDataCacheDir));
						}
					}
				}.start();
			}
			
			// Resumes a pending resource patch by starting the bwbxdla service with dlsType 2 and
			// the patch-check flag. startService picks foreground or plain start.
			if (PreferencesHelperBridge.getBoolean(context, "lebian_module_bwbxinfo", "dlresPatch", false)) {
				Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
				intent.setPackage(context.getPackageName());
				intent.putExtra("dlsType", 2);
				intent.putExtra("resPatchCheck", true);
				intent.putExtra("extra.lbsdk.hostintent", true);
				startService(intent, context);
				
			}
		} else {
			// localData.png that was already extracted to the resource root or the data dir, or
			// null when it never was.
			final String apkPath = getLocalDataPath(context);
			Log.d("GameUtil", "checkCache localDataPath:" + apkPath);
			// Domain preferences are reset, and checkedAgain is removed so the quiet-start cleanup
			// runs again on a later start.
			PreferencesHelperBridge.clear(context, "lebian_module_domain");
			PreferencesHelperBridge.remove(context,
					"lebian_module_bwbxinfo", "checkedAgain");
			if (apkPath != null) {
				// Only an install-triggered check is recorded. If it is interrupted it resumes on
				// the next launch, while a pending-APK check relies on the checkCache flag
				// instead.
				if (!hasNew) {
					PreferencesHelperBridge.putBoolean(context,
							"lebian_module_bwbxinfo", "checkCacheInstalled", true);
				}
				// Cache use is off while verification runs, and the worker thread turns it back on
				// when done. isCacheChecking is set both in memory and in preferences so other
				// readers see it.
				BwbxUtil.setUseCache(context, false);
				isCacheChecking = 1;
				PreferencesHelperBridge.putBoolean(context,
						"lebian_module_bwbxinfo", "isCacheChecking", true);
				
				final boolean hasNewCopy = hasNew;
				final boolean installedCopy = installed;
				
				new Thread("GameUtil:checkCache1") {
					public void run() {
						// For a reinstall without a pending APK, when the recorded patch version
						// is not the running one: checkResPatch runs if the finished lbdiff zip
						// for this version is absent, otherwise patch info is cleared. Every other
						// case also clears it.
						if (!hasNewCopy && installedCopy) {
							if (!PreferencesHelperBridge.getString(context,
									"lebian_module_bwbxinfo", "resPatchVer", "-1").equals(runningVersionCode)) {
								
								File file = new File(getResPatchPath(context, Integer.parseInt(runningVersionCode), false));
								if (!file.exists()) {
									checkResPatch();
								} else {
									
									clearResPatchInfo();
									
								}
							}else {
								
								clearResPatchInfo();
								
							}
						} else {
							
							clearResPatchInfo();
							
						}
						// Removes lbdiff zips whose version code is lower than the running one.
						clearDiffZip(context);
						
						String apk = context.getPackageResourcePath();
						// With a pending APK, its localData.png is the comparison reference and
						// also the extraction source below.
						if (hasNewCopy) {
							checkCacheMd5(tryPath);
							apk = tryPath;
						} else {
							checkCacheMd5(null);
						}
						
						// Verification is done, so the cache is re-enabled and the checking state
						// and flags are cleared. Extracting the reference localData.png then makes
						// later starts compare against it.
						BwbxUtil.setUseCache(context, true);
						isCacheChecking = 0;
						PreferencesHelperBridge.remove(context,
								"lebian_module_bwbxinfo", "isCacheChecking");
						Logger.log("GameUtil", "apk:" + apk);
						extractFrame(apk, getResRoot(context),
								"localData.png");
						PreferencesHelperBridge.remove(context,
								"lebian_module_bwbxinfo", "checkCache");
						PreferencesHelperBridge.remove(context,
								"lebian_module_bwbxinfo", "checkCacheInstalled");
					}
				}.start();
				
			} else {
				// No extracted localData.png exists, so there is nothing to compare. The thread
				// extracts the reference, removes a stale version folder, clears the flags and
				// drops patch info.
				final boolean installedCopy = installed;
				new Thread("GameUtil:checkCache2") {
					public void run() {
						String apkPath = context.getPackageResourcePath();
						// This branch runs only when installed or hasNew holds, so when not
						// installed, hasNew guarantees a non-null pending APK path.
						if (!installedCopy) {
							apkPath = tryPath;
						}
						extractFrame(apkPath, getResRoot(context),
								"localData.png");
						
						String lastVer = getLastVer(context);
						if (!getCachePath(context, lastVer).contains("-" + runningVersionCode)) {
							deleteDir(new File(getCachePath(context, lastVer)));
						}
						
						PreferencesHelperBridge.remove(context,
								"lebian_module_bwbxinfo", "checkCache");
						PreferencesHelperBridge.remove(context,
								"lebian_module_bwbxinfo", "checkCacheInstalled");
						
						clearResPatchInfo();
						
					}
				}.start();
			}
		}
	}

	public void checkCache(boolean z) {
	}
	
	/**
	 * Drops both patch flags and deletes the partial lbdiff download (the .dload path) for the
	 * running version.
	 */
	public void clearResPatchInfo() {
		PreferencesHelperBridge.remove(context,
				"lebian_module_bwbxinfo", "dlresPatch");
		PreferencesHelperBridge.remove(context,
				"lebian_module_bwbxinfo", "resEnough");
		String resPatchPath = getResPatchPath(context, Integer.parseInt(getRunningVersionCode()), true); 
		if (resPatchPath != null) {
			new File(resPatchPath).delete();
		}
		
	}
	
	/**
	 * True when lebian.jar is in the SDK dir or in its new/main staging folder. getMainVer and
	 * getVMVer report -1 when it is false.
	 */
	private boolean isSdkInstalled() {
		if (dataDir == null) {
			dataDir = context.getApplicationInfo().dataDir;
		}
		if (sdkDir == null) {
			sdkDir = dataDir + "/.lebiansdk/";
		}

		File f = new File(sdkDir, MAIN_JAR);
		if (f.exists()) {
			return true;
		}

		f = new File(sdkDir + "new/main", MAIN_JAR);
		if (f.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Each preference flag with bit 0 set forces a restart when its staged jar exists under new/.
	 * The first match kills every other process, relaunches and returns true. Example: mainflag 3
	 * with new/main/lebian.jar present triggers the restart, while mainflag 2 does not.
	 */
	public boolean checkForceSdk(Context con) {

		if (dataDir == null) {
			dataDir = con.getApplicationInfo().dataDir;
		}
		if (sdkDir == null) {
			sdkDir = dataDir + "/.lebiansdk/";
		}

		int mainFlag = PreferencesHelperBridge.getInt(con,
				"lebian_module_base", "mainflag", 0);
		int vmFlag = PreferencesHelperBridge.getInt(con,
				"lebian_module_base", "vmflag", 0);
		int mustFlag = PreferencesHelperBridge.getInt(con,
				"lebian_module_base", "mustflag", 0);

		if ((mainFlag & 1) == 1) {
			File fileMain = new File(sdkDir + "new/main", MAIN_JAR);
			if (fileMain.exists()) {
				restartGameKillAll(con);
				return true;
			}
		}

		if ((vmFlag & 1) == 1) {
			File fileVm = new File(sdkDir + "new/vm", VM_JAR);
			if (fileVm.exists()) {
				restartGameKillAll(con);
				return true;
			}
		}

		if ((mustFlag & 1) == 1) {
			File fileMust = new File(sdkDir + "new/must", MUST_JAR);
			if (fileMust.exists()) {
				restartGameKillAll(con);
				return true;
			}
		}

		return false;
	}

	/**
	 * Waits a second, kills every other process of this uid, and relaunches only if the app is
	 * still in the foreground. The calling process is killed after startActivity, so a relaunch
	 * means the call never returns.
	 */
	public void restartGameKillAll(Context context) {
		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}
		GameUtil.getIntance().killAllExceptSelf();

		if (!isForeground(context)) {
			return;
		}

		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}

		// Launch intent choice, in order: the package's launcher activity; else the prompt
		// activity with dialog type 7 when checkJJ holds; else the activity answering
		// action.lebian.MAIN. Rebuilding the intent from the component keeps only the component.
		Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			ComponentName cn = intent.getComponent();
			if (cn != null) {
				intent = new Intent();
				intent.setComponent(cn);
			}
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		} else if (GameUtil.getIntance().checkJJ(context)) {
			intent = new Intent(
					"com.galtenor.open.action.startPromptActivity");
			intent.putExtra("dialogtype", 7);
			intent.setPackage(context.getPackageName());
		} else {
			intent = new Intent("action.lebian.MAIN");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setPackage(context.getPackageName());
		}
		// NEW_TASK together with CLEAR_TASK replaces any existing task, so the game starts from a
		// fresh task.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
		Process.killProcess(Process.myPid());
	}

	/**
	 * Like restartGameKillAll, but it kills only non-SDK processes, skips the foreground check and
	 * leaves the calling process alive.
	 */
	public void restartGame(Context context) {
		try {
			Thread.sleep(500);
		} catch (Exception e) {
		}
		GameUtil.getIntance().killThirdProcesses();

		try {
			Thread.sleep(200);
		} catch (Exception e) {
		}

		Intent intent = context.getPackageManager()
				.getLaunchIntentForPackage(context.getPackageName());
		if (intent != null) {
			ComponentName cn = intent.getComponent();
			if (cn != null) {
				intent = new Intent();
				intent.setComponent(cn);
			}
			intent.setAction(Intent.ACTION_MAIN);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
		} else if (GameUtil.getIntance().checkJJ(context)) {
			intent = new Intent(
					"com.galtenor.open.action.startPromptActivity");
			intent.putExtra("dialogtype", 7);
			intent.setPackage(context.getPackageName());
		} else {
			intent = new Intent("action.lebian.MAIN");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.setPackage(context.getPackageName());
		}
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
				| Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(intent);
	}

	/**
	 * Kills the other non-SDK processes first, then the calling process.
	 */
	public void cleanExit() {
		killThirdProcesses();
		try {
			Process.killProcess(Process.myPid());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Stops this uid's non-SDK services and sets selfKill. It then kills every other process of
	 * this uid except those whose name contains ":lebian." or ends with ":lbcore" or ":lbmain".
	 */
	public void killThirdProcesses() {
		try {
			stopGameServices();
			// Written before any kill, so the flag is persisted even though other processes die
			// right after.
			PreferencesHelperBridge.putBoolean(context,
					"lebian_module_gameinfo", "selfKill", true);
			int pid = Process.myPid();
			int uiduser = Process.myUid();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = activityManager
					.getRunningAppProcesses();
			for (int i = 0; i < list.size(); i++) {

				ActivityManager.RunningAppProcessInfo info = list.get(i);
				if (info.uid == uiduser && info.pid != pid) {
					if (DEBUG) {
						Log.d("GameUtil", "alive " + info.processName + ", pid="
								+ info.pid);
					}
					if (!info.processName.contains(":lebian.")
							&& !info.processName.endsWith(":lbcore")
							&& !info.processName.endsWith(":lbmain")) {
						Process.killProcess(info.pid);
					}
				}
			}
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * Uses the same name filter as killThirdProcesses but does not exclude its own pid, so the
	 * caller dies too unless it is an SDK process. It does not set selfKill.
	 */
	public void killGameProcesses(Context context) {
		try {
			stopGameServices();
			int uiduser = Process.myUid();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = activityManager
					.getRunningAppProcesses();
			for (int i = 0; i < list.size(); i++) {

				ActivityManager.RunningAppProcessInfo info = list.get(i);
				if (info.uid == uiduser) {
					Log.d("GameUtil", "alive " + info.processName + ", pid="
							+ info.pid);
					if (!info.processName.contains(":lebian.")
							&& !info.processName.endsWith(":lbcore")
							&& !info.processName.endsWith(":lbmain")) {
						Process.killProcess(info.pid);
					}
				}

			}
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * Stops this uid's services among up to 3000 running ones, skipping those hosted in SDK
	 * processes. Failures are silently ignored.
	 */
	public void stopGameServices() {
		try {
			int uiduser = Process.myUid();
			Process.myPid();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = activityManager
					.getRunningServices(3000);
			for (int i = 0; i < serviceList.size(); i++) {
				ActivityManager.RunningServiceInfo info = serviceList.get(i);
				if (info.uid == uiduser) {
					if (info.process.contains(":lebian.")
							|| info.process.endsWith(":lbcore")
							|| info.process.endsWith(":lbmain")) {
						continue;
					}
					Intent intent = new Intent();
					intent.setComponent(info.service);
					context.stopService(intent);
					Log.d("GameUtil", "stop services in pid=" + info.pid
							+ ", pname=" + info.process);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops every reported service whose pid matches, whatever its uid.
	 */
	public void stopProcServices(int pid) {
		try {

			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = activityManager
					.getRunningServices(3000);
			for (int i = 0; i < serviceList.size(); i++) {
				ActivityManager.RunningServiceInfo info = serviceList.get(i);
				if (info.pid == pid) {
					Intent intent = new Intent();
					intent.setComponent(info.service);
					context.stopService(intent);
					Log.d("GameUtil", "stop service in " + pid);
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * Stops and then kills this uid's services and processes whose name ends with the given
	 * suffix, such as ":lbmain". Only the ":lbmain" suffix also sets selfKill.
	 */
	public void killProcessBySuffix(String processName) {
		try {
			if (processName.equals(":lbmain")) {
				PreferencesHelperBridge.putBoolean(context,
						"lebian_module_gameinfo", "selfKill", true);
			}
			int uiduser = Process.myUid();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningServiceInfo> serviceList = activityManager
					.getRunningServices(3000);
			for (int i = 0; i < serviceList.size(); i++) {
				ActivityManager.RunningServiceInfo info = serviceList.get(i);
				if (info.uid == uiduser) {
					if (info.process.endsWith(processName)) {
						Intent intent = new Intent();
						intent.setComponent(info.service);
						context.stopService(intent);
						Log.d("GameUtil", "stop kill services in pid=" + info.pid
								+ ", pname=" + info.process);
					}
				}
			}
			List<ActivityManager.RunningAppProcessInfo> list = activityManager
					.getRunningAppProcesses();
			for (int i = 0; i < list.size(); i++) {

				ActivityManager.RunningAppProcessInfo info = list.get(i);
				if (info.uid == uiduser && info.processName.endsWith(processName)) {
					Log.d("GameUtil", "alive " + info.processName + ", pid="
							+ info.pid);
					Process.killProcess(info.pid);
				}

			}
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * Kills every other process of this uid, SDK processes included, after stopping the non-SDK
	 * services.
	 */
	public void killAllExceptSelf() {
		try {
			stopGameServices();
			PreferencesHelperBridge.putBoolean(context,
					"lebian_module_gameinfo", "selfKill", true);
			int pid = Process.myPid();
			int uiduser = Process.myUid();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = activityManager
					.getRunningAppProcesses();
			for (int i = 0; i < list.size(); i++) {

				ActivityManager.RunningAppProcessInfo info = list.get(i);
				if (info.uid == uiduser && info.pid != pid) {
					if (DEBUG) {
						Log.d("GameUtil", "all alive " + info.processName
								+ ", pid=" + info.pid);
					}
					Process.killProcess(info.pid);
				}
			}
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * Same as killAllExceptSelf, then kills the calling process last.
	 */
	public void killAllProcesses() {
		try {
			stopGameServices();
			PreferencesHelperBridge.putBoolean(context,
					"lebian_module_gameinfo", "selfKill", true);
			int pid = Process.myPid();
			int uiduser = Process.myUid();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = activityManager
					.getRunningAppProcesses();
			for (int i = 0; i < list.size(); i++) {

				ActivityManager.RunningAppProcessInfo info = list.get(i);
				if (info.uid == uiduser && info.pid != pid) {
					if (DEBUG) {
						Log.d("GameUtil", "all alive " + info.processName
								+ ", pid=" + info.pid);
					}
					Process.killProcess(info.pid);
				}
			}
			Process.killProcess(Process.myPid());
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		}
	}

	// other process
	public int remoteRunningPid() {
		// Pid of the process named after the application's process name, that is the main process;
		// 0 when it is not running.
		int pid = 0;
		String pName = context.getApplicationInfo().processName;
		ActivityManager activityManager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> list = activityManager
				.getRunningAppProcesses();
		for (int i = 0; i < list.size(); i++) {

			ActivityManager.RunningAppProcessInfo info = list.get(i);
			if (info.processName.equals(pName)) {
				pid = info.pid;
				break;
			}
		}
		return pid;
	}

	/**
	 * 2 when origSize.txt has a second line (a twice-load package), 1 when the global user-choice
	 * setting is on, otherwise -1.
	 */
	public int requireResZip(Context con) {
		if (isTwload(con)) {
			return 2;
		} else if(GlobalSettingsHelper.getGlobalBoolean(con, "CHOOSE_BY_USER_BWBX", false)) {
			return 1;			
		} else {
			return -1;
		}
	}

	/**
	 * Forces the resource root to the internal data dir, both in memory and in preferences, so
	 * later getResRoot calls skip the external-storage probe.
	 */
	public static void setResRootData(Context con) {
		Log.d("GameUtil", "setResRootData enter");
		resRootCache = con.getApplicationInfo().dataDir + "/lebian/";
		PreferencesHelperBridge.putString(con, "lebian_module_bwbxinfo", "resRoot", resRootCache);
	}
	
	/**
	 * Sets every declared content provider to disabled or default and records the choice in
	 * pro_disabled. Only providers whose current state differs are changed, and the return value
	 * says whether any was.
	 */
	public boolean checkProviders(boolean disable) {
		String pkgName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return false;
		}
		PackageInfo pkgInfo = null;

		try {
			pkgInfo = pm.getPackageInfo(pkgName,
					PackageManager.GET_PROVIDERS);
		}catch(Exception e) {
			e.printStackTrace();
		}
		if (pkgInfo == null || pkgInfo.providers == null) {
			return false;
		}
		boolean changed = false;
		int expected = disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT;
		for (ProviderInfo provider : pkgInfo.providers) {
			ComponentName compoent = new ComponentName(pkgName, provider.name);
			int old = pm.getComponentEnabledSetting(compoent);
			Log.d("GameUtil", "checkProviders name=" + provider.name +
					", expected=" + expected + ", old=" + old);
			if (expected != old) {
				pm.setComponentEnabledSetting(compoent,
						disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,  
						PackageManager.DONT_KILL_APP);
				int newflag = pm.getComponentEnabledSetting(compoent);
				Log.d("GameUtil", "old=" + old + ", set=" + (disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) + ", newflag=" + newflag + ", COMPONENT_ENABLED_STATE_DISABLED=" + PackageManager.COMPONENT_ENABLED_STATE_DISABLED + ", COMPONENT_ENABLED_STATE_DEFAULT=" + PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
				changed = true;
			}

		}
		PreferencesHelperBridge.putBoolean(context,
				"lebian_module_gameinfo", "pro_disabled", disable);
		return changed;
	}
	
	/**
	 * Same as checkProviders but sets every provider without comparing and reports nothing.
	 */
	public void handleProviders(boolean disable) {
		String pkgName = context.getPackageName();
		PackageManager pm = context.getPackageManager();
		if (pm == null) {
			return;
		}
		PackageInfo pkgInfo = null;

		try {
			pkgInfo = pm.getPackageInfo(pkgName,
					PackageManager.GET_PROVIDERS);
		}catch(Exception e) {
			e.printStackTrace();
		}
		if (pkgInfo == null || pkgInfo.providers == null) {
			return;
		}
		for (ProviderInfo provider : pkgInfo.providers) {
			Log.d("GameUtil", "handleProviders name=" + provider.name);
			ComponentName compoent = new ComponentName(pkgName, provider.name);
			int old = pm.getComponentEnabledSetting(compoent);
			pm.setComponentEnabledSetting(compoent,
					disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,  
							PackageManager.DONT_KILL_APP);
			int newflag = pm.getComponentEnabledSetting(compoent);
			Log.d("GameUtil", "old=" + old + ", set=" + (disable ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_DEFAULT) + ", newflag=" + newflag + ", COMPONENT_ENABLED_STATE_DISABLED=" + PackageManager.COMPONENT_ENABLED_STATE_DISABLED + ", COMPONENT_ENABLED_STATE_DEFAULT=" + PackageManager.COMPONENT_ENABLED_STATE_DEFAULT);
		}
		PreferencesHelperBridge.putBoolean(context,
				"lebian_module_gameinfo", "pro_disabled", disable);
		
	}

	public boolean overwriteEntry(String packageName, String libName, Object sdk23, String markNoCompress, String aligned) {
		return NativeUtil.overwriteEntry(packageName, libName, sdk23, markNoCompress, aligned);
	}

	/**
	 * Integer ShellVersion manifest meta-data. Missing meta-data or any failure gives 0.
	 */
	public int getShellVersion() {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			return appInfo.metaData.getInt("ShellVersion");
		} catch (Exception e) {
			Log.d("GameUtil", "getShellVersion e:" + e);
			return 0;
		}
	}

	public static int getShellVersion(Context con) {
		try {
			ApplicationInfo appInfo = con.getPackageManager().getApplicationInfo(
					con.getPackageName(), PackageManager.GET_META_DATA);

			return appInfo.metaData.getInt("ShellVersion");
		} catch (Exception e) {
			Log.d("GameUtil", "getShellVersion e:" + e);
			return 0;
		}
	}

	/**
	 * Builds the signature-mismatch report URL: package, main channel and client channel as JSON,
	 * encoded as Base64 and then URL-encoded into a data parameter. If that fails, including a
	 * missing MainChId, the bare URL is returned.
	 */
	public String getDealCommitPath() {
		String baseUrl = getBaseUrl("s");
		String url = baseUrl + "signmismatch.php";
		StringBuilder sb = new StringBuilder(url);
		try {
			JSONObject object = new JSONObject();
			object.put("pkg", context.getPackageName());
			object.put("chid", getApkMainCh());
			object.put("cpmeta", getClientChId());
			String param = "data="
					+ URLEncoder.encode(
							Base64.encodeToString(object.toString().getBytes(),
									Base64.DEFAULT), "UTF-8");
			sb.append("?" + param);
		} catch (Exception e) {
			if (GameUtil.DEBUG)
				e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * First signing certificate as a hex character string, cut to 128 characters; an empty string
	 * on failure.
	 */
	public String getSignature(Context con) {
		String signature = "";
		try {
			Signature[] signs = con.getPackageManager()
					.getPackageInfo(con.getPackageName(),
							PackageManager.GET_SIGNATURES).signatures;
			signature = signs[0].toCharsString();
			if (signature != null && signature.length() > 128) {
				signature = signature.substring(0, 128);
			}

		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return signature;
		}
		return signature;
	}

	/**
	 * Crash report URL that carries the reason, the installed and running version codes, the given
	 * and local md5, the SDK jar versions and the device model.
	 */
	public String getErrorCommitPath(String result, String dmd5) {
		String baseUrl = getBaseUrl("s");
		String url = baseUrl + "sdkcrashlog.php";
		StringBuilder sb = new StringBuilder(url);
		try {
			JSONObject object = new JSONObject();
			object.put("reason", result);
			object.put("pkgname", context.getPackageName());
			object.put("chid", getApkMainCh());
			object.put("cpmeta", getClientChId());
			String uid = versionManager.getUid();
			if (uid != null) {
				object.put("uid", uid);
			}
			object.put("iv", getVerCodeFromApk(context.getPackageResourcePath()));
			object.put("rv", getRunningVersionCode());
			object.put("dmd5", dmd5);
			// md5 of the app's own APK, hashed only up to its signing block and cached in
			// preferences because the third flag is set.
			object.put("localMd5", computeFileMd5(context.getPackageResourcePath(), true, true));
			object.put("main", getMainVer());
			object.put("vm", getVMVer());
			object.put("model", getModel());
			String param = "data="
					+ URLEncoder.encode(
							Base64.encodeToString(object.toString().getBytes(),
									Base64.DEFAULT), "UTF-8");
			sb.append("?" + param);
		} catch (Exception e) {
			if (GameUtil.DEBUG)
				e.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * Sends statistic action 11 with the type on a background thread. A 200 reply for type 1
	 * records that the download-start event was delivered.
	 */
	public void bwbxDownloadStatistics(final int type) {
		new Thread("GameUtil:bwbxDownloadStatistics") {
			public void run() {
				try {
					VersionManager versionManager = VersionManager.getInstance();
					String baseUrl = getBaseUrl("s");
					String url = baseUrl + "sdkstatistics.php";
					StringBuilder sb = new StringBuilder(url);
					sb.append("?action=11");
					JSONObject object = new JSONObject();
					object.put("chid", getApkMainCh());
					object.put("vercode", getRunningVersionCode());
					String uid = versionManager.getUid();
					if (uid != null) {
						object.put("uid", uid);
					}
					object.put("tp", type);
					String datavalue = "data="
							+ URLEncoder.encode(
									Base64.encodeToString(object.toString()
											.getBytes(), Base64.DEFAULT),
									"UTF-8");
					PairHolder response = UserFlagUtil
							.requestGet(sb.append("&" + datavalue).toString(), context);
					if (response.intValue == HttpURLConnection.HTTP_OK) {
						if (type == 1) {
							PreferencesHelperBridge.putBoolean(context, "lebian_module_dloadinfo", "downloadStartStatistics", true);
						}
					}
					Log.d("GameUtil", "The Type is " + type);
				} catch (Exception e) {
					if (GameUtil.DEBUG) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Uses zipType 1, the first line of origSize.txt.
	 */
	public long getOrigSize(boolean unzip) {
		return getOrigSize(unzip, 1);
	}

	/**
	 * Reads sizes from origSize.txt, in the installed assets or, with a pending install, in the
	 * pending APK. Each line is "unzipped;zipped". Example: the line "52428800;31457280" gives
	 * 52428800 when unzip is true and 31457280 otherwise. Returns 0 when nothing is readable.
	 */
	public long getOrigSize(boolean unzip, int zipType) {
		VersionManager versionManager = VersionManager.getInstance();
		InputStream istr = null;
		long size = 0;
		try {
			if (!versionManager.hasPendingInstall()){
				istr = context.getAssets().open("origSize.txt");
			}else {
				String tryPath = versionManager.getPendingPreinstallPath();
				if (tryPath != null && (new File(tryPath)).exists()) {
					ZipFile zf = new ZipFile(tryPath);
					ZipEntry entry = zf.getEntry("assets/origSize.txt");
					if (entry != null) {
						istr = new BufferedInputStream(zf.getInputStream(entry));
					}
				}
			}
			if (istr != null) {
				InputStreamReader read = new InputStreamReader(istr, "UTF-8");
				BufferedReader bfr = new BufferedReader(read);
				String line = bfr.readLine();
				// 第二行为二次加载资源包的大小
				if (zipType == 2) {
					// zipType 2 replaces the first line with the second. A missing second line
					// leaves size at 0.
					line = bfr.readLine();
				}
				if (line != null) {
					String[] strarray = line.split(";");
					Log.d("GameUtil", "strarray[0]:" + strarray[0] + " strarray[1]:" +strarray[1]);
					size = Long.parseLong(unzip ? strarray[0] : strarray[1]);
				}
				read.close();
				Log.d("GameUtil", "size=" + size + " zipType = " + zipType);
			}
		} catch (IOException e) {
			Log.d("GameUtil", "no origSize, zipType:" + zipType);
		}
		return size;
	}


	public String getLanguage(Context context) {
		try {
			return Locale.getDefault().getLanguage();
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return "";
		}
	}

	public String getCountry(Context context) {
		try {
			return Locale.getDefault().getCountry();
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return "";
		}
	}

	public String getScreenResolution(Context context) {
		try {
			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			return dm.widthPixels + "x" + dm.heightPixels;
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return "";
		}
	}

	public String getMacAddress() {
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			return wifiManager.getConnectionInfo().getMacAddress();
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return "";
		}
	}

	/**
	 * From Lollipop on, a process of this uid must also have foreground importance before the top
	 * task is checked. The app counts as foreground when the top activity belongs to this package
	 * or to one of three other listed packages, or is a permission-grant activity.
	 */
	public static boolean isForeground(Context con) {
		ActivityManager aManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.LOLLIPOP ){
			int myUid = Process.myUid();
			for (ActivityManager.RunningAppProcessInfo runningAppProcess : aManager.getRunningAppProcesses()) {
				if(runningAppProcess.uid == myUid){
					if (runningAppProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
						List<ActivityManager.RunningTaskInfo> runningTaskList = aManager.getRunningTasks(1);
						if (!runningTaskList.isEmpty()) {
							ComponentName topActivity = runningTaskList.get(0).topActivity;
							String packageName = topActivity.getPackageName();
							if (packageName.equals(con.getPackageName()) || packageName.equals("com.gionee.gsp")
									|| packageName.equals("com.xiaomi.gamecenter.sdk.service")
									|| packageName.equals("com.huawei.gamebox")
									|| topActivity.getClassName().contains("GrantPermissionsActivity")) {
								Log.d("GameUtil", "is forwardground pkg=" + packageName);
								return true;
							} else {
								Log.d("GameUtil", "top=" + topActivity.getClassName() + ", pkg=" + packageName);
							}
						}
					}
				}
			}
		}else{
			List<ActivityManager.RunningTaskInfo> runningTaskList = aManager.getRunningTasks(1);
			if (!runningTaskList.isEmpty()) {
				ComponentName topActivity = runningTaskList.get(0).topActivity;
				String packageName = topActivity.getPackageName();
				if (packageName.equals(con.getPackageName()) || packageName.equals("com.gionee.gsp")
						|| packageName.equals("com.xiaomi.gamecenter.sdk.service")
						|| packageName.equals("com.huawei.gamebox")
						|| topActivity.getClassName().contains("GrantPermissionsActivity")) {
					Log.d("GameUtil", "is forwardground pkg=" + packageName);
					return true;
				} else {
					Log.d("GameUtil", "top=" + topActivity.getClassName() + ", pkg=" + packageName);
				}
			}
		}

		return false;
	}

	public int getOTAVersion() {
		return getSdkVer();
	}

	public boolean isScreenLocked() {
		KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
		return km.isKeyguardLocked();
	}

	/**
	 * Serialises directory walks on dirSizeLock; computeDirSize does the recursion.
	 */
	public static long getDirSize(File file) {
		synchronized (dirSizeLock) {
			return computeDirSize(file);
		}
	}

	/**
	 * Creates the path, or for a missing path its parent, so StatFs has an existing target. A
	 * missing path is never a directory, so the parent branch is the one taken. Returns available
	 * blocks times block size, for example 1000 × 4096 = 4,096,000 bytes, or 0 when nothing
	 * exists.
	 */
	@SuppressLint("NewApi")
	public static long getFreeSpace(File file){
		if(!file.exists()) {
			try{
				if(file.isDirectory()) {
					file.mkdirs();
				} else {
					file = file.getParentFile();
					file.mkdirs();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}

		if(!file.exists()) {
			return 0;
		}

		StatFs fs = new StatFs(file.getAbsolutePath());
		long size;
		long available;
		// The long block getters exist only after API 18, so the int getters are used on older
		// releases.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			size = fs.getBlockSizeLong();
			available = fs.getAvailableBlocksLong();
		} else {
			size = fs.getBlockSize();
			available = fs.getAvailableBlocks();
		}

		long free = available * size;
		Log.d("GameUtil", "getFree: " + free);
		return free;
	}

	/**
	 * String version of the method above. When the path is missing, StatFs measures its parent
	 * directory.
	 */
	@SuppressLint("NewApi")
	public static long getFreeSpace(String path){
		File file = new File(path);
		if(!file.exists()) {
			try{
				if(file.isDirectory()) {
					file.mkdirs();
				} else {
					path = file.getParent();
					file.getParentFile().mkdirs();
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		if(!new File(path).exists()) {
			return 0;
		}
		StatFs fs = new StatFs(path);
		long size;
		long available;
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR2) {
			size = fs.getBlockSizeLong();
			available = fs.getAvailableBlocksLong();
		} else {
			size = fs.getBlockSize();
			available = fs.getAvailableBlocks();
		}
		long free = available * size;

		Log.d("GameUtil", "getFree: " + free);
		return free;
	}

	/**
	 * The first line of cacheinfo.txt in the cache directory of version ver is the recorded size.
	 * Without that file, the directory is measured. An unreadable file gives 0.
	 */
	public static long getDownloadedSize(Context con, String ver) {
		String path = getCachePath(con, ver);
		String name = path + CACHE_INFO_NAME;

		long size = 0;

		if(new File(name).exists()) {
			BufferedReader reader = null;
			try{
				reader = new BufferedReader(new FileReader(name));
				// A missing or non-numeric first line throws, and the method then returns 0 rather
				// than measuring the directory.
				size =  Long.valueOf(reader.readLine());
				return size;
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				if(reader != null){
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}else{
			// Without cacheinfo.txt the directory is measured through getDirSize, so this waits
			// for any walk already running.
			size = getDirSize(new File(path));
		}

		return size;
	}
	
	public static void setDownloadedSize(Context con, long size) {
		setDownloadedSize(con, null, size);
	}

	/**
	 * Records the size in cacheinfo.txt of the cache directory of version ver (the running version
	 * when ver is null).
	 */
	public static void setDownloadedSize(Context con, String ver, long size) {
		synchronized (downloadedSizeLock) {
			String name = getCachePath(con, ver) + CACHE_INFO_NAME;
			FileWriter fileWriter = null;
			BufferedWriter bufferedWriter = null;
			try{
				File f = new File(name);
				// Creates the version's cache folder first so the very first record succeeds.
				f.getParentFile().mkdirs();
				fileWriter = new FileWriter(name);
				bufferedWriter = new BufferedWriter(fileWriter);
				bufferedWriter.write(String.valueOf(size));
				bufferedWriter.flush();
			}catch(Exception ex){
				ex.printStackTrace();
			}finally{
				try{
					if (bufferedWriter != null)
						bufferedWriter.close();

					if (fileWriter != null)
						fileWriter.close();
				}catch(IOException ex){
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * Deletes the cacheinfo.txt that setDownloadedSize wrote for version ver.
	 */
	public static void removeDownloadedSize(Context con, String ver) {
		// Shares the lock with setDownloadedSize, so a delete never overlaps a write.
		synchronized (downloadedSizeLock) {
			new File(getCachePath(con, ver) + CACHE_INFO_NAME).delete();
		}
	}

	public static boolean isBwbx(Context con) {
		return GlobalSettingsHelper.getGlobalBoolean(con, "USE_BWBX", false);
	}

	/**
	 * Looks for any entry whose name starts with lib/x86, which also matches lib/x86_64. A failure
	 * to open the APK gives false.
	 */
	public boolean isX86Exist(Context context) {
		String apkPath = context.getPackageResourcePath();
		try {
			ZipFile zfile = new ZipFile(new File(apkPath));

			Enumeration<? extends ZipEntry> entries = zfile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				if (entry.getName().startsWith("lib/x86")) {
					zfile.close();
					return true;
				}
			}
			zfile.close();
		} catch (IOException ex) {
		}
		return false;
	}

	/**
	 * Reads one jar entry fully so JarFile verifies it, then wraps each certificate in a
	 * Signature. Returns null when the entry has no certificates or on any error, including a
	 * missing entry.
	 */
	public static Signature[] getEntrySignatures(String apkPath,
			String entryPath) {
		Signature[] signatures = null;
		byte readBuffer[] = new byte[8192];
		try {
			JarFile jarFile = new JarFile(apkPath);
			JarEntry entry = jarFile.getJarEntry(entryPath);
			Certificate[] certs = readCertificates(jarFile, entry, readBuffer);
			if (certs == null) {
				Log.d("GameUtil", "Package " + apkPath
						+ " has no certificates at entry " + entry.getName()
						+ "; ignoring!");
				jarFile.close();
				return null;
			}
			jarFile.close();

			if (certs != null && certs.length > 0) {
				final int N = certs.length;
				signatures = new Signature[certs.length];
				for (int i = 0; i < N; i++) {
					signatures[i] = new Signature(certs[i].getEncoded());
				}
			} else {
				Log.d("GameUtil", "Package " + apkPath
						+ " has no certificates; ignoring!");
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return signatures;
	}

	private static Certificate[] readCertificates(JarFile jarFile,
			JarEntry entry, byte[] readBuffer) {
		try {
			// 证书只有在条目被完整读取后才可用
			InputStream is = new BufferedInputStream(jarFile.getInputStream(entry));
			// readBuffer is only scratch space; the bytes are discarded and the read happens only
			// so verification runs.
			while (is.read(readBuffer, 0, readBuffer.length) != -1) {
			}
			is.close();
			return entry != null ? entry.getCertificates() : null;
		} catch (IOException | RuntimeException e) {
			Log.w("GameUtil",
					"Exception reading " + entry.getName() + " in "
							+ jarFile.getName(), e);
		}
		return null;
	}

	public String getBaseUrl() {
		return getBaseUrl("r");
	}

	/**
	 * Asks BaseUtil, loaded by reflection through the context's class loader, for the URL root of
	 * the mark. If the class or its methods are missing, a default built from the mark is kept.
	 * This class passes "r" by default and "s" for statistics.
	 */
	public String getBaseUrl(String mark) {
		String url = "http://def.d" + mark + ".sdkhost.example/";
		try {
			Class util = Class.forName("com.galtenor.lebian.base.BaseUtil",
					false, context.getClassLoader());
			Method method = util.getDeclaredMethod("getInstance",
					new Class[] { Context.class });
			method.setAccessible(true);
			Object baseUtil = method.invoke(null, new Object[] { context });
			method = util.getDeclaredMethod("getUrlRoot", new Class[] { String.class });
			url = (String) method.invoke(baseUtil, mark);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	/**
	 * The default resource domain used when no domain of this type was received from
	 * getresdomain.php: the host's url root for the main resource CDN mark for type 0, and for the
	 * backup one for the backup types 1 and 2.
	 */
	public static String getBkDomain(Context con, int type) {
		return getIntance().getBaseUrl(type == 0 ? BwbxUtil.CDN_M : BwbxUtil.CDN_B);
	}

	/**
	 * Log URL from BaseUtil in the same reflective way, with a fixed default when the call fails.
	 */
	public String getLogUrl() {
		String url = "http://log.sdkhost.example/";
		try {
			Class util = Class.forName("com.galtenor.lebian.base.BaseUtil",
					false, context.getClassLoader());
			Method method = util.getDeclaredMethod("getInstance",
					new Class[] { Context.class });
			method.setAccessible(true);
			Object baseUtil = method.invoke(null, new Object[] { context });
			method = util.getDeclaredMethod("getLogUrl", (Class[])null);
			url = (String) method.invoke(baseUtil, (Object[])null);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return url;
	}

	public String getApiLvl() {
		try {
			return Integer.toString(android.os.Build.VERSION.SDK_INT);
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return "";
		}
	}

	public String getAndroidVersion() {
		try {
			return android.os.Build.VERSION.RELEASE;
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return "";
		}
	}

	public String getModel() {
		try {
			return android.os.Build.BRAND + " " + android.os.Build.MODEL;
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return "";
		}
	}

	/**
	 * From API 26 it uses the IMEI, then the MEID; on older releases the device id. A denied
	 * permission throws and is caught, and any empty result falls back to ANDROID_ID.
	 */
	public String getIMEI(Context context) {
		String deviceId = "";
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				deviceId = telephonyManager.getImei();
				if (deviceId == null || deviceId.length() <= 0) {
					deviceId = telephonyManager.getMeid();
				}
			} else {
				deviceId = telephonyManager.getDeviceId();
			}
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		}
		if (deviceId == null || deviceId.length() <= 0) {
			deviceId = Settings.Secure.getString(context.getContentResolver(),
					Settings.Secure.ANDROID_ID);
		}
		return deviceId;
	}

	/**
	 * The MD5 of the device's ANDROID_ID, or null when it is not available.
	 */
	public String getMd5AndroidId() {
		String androidId = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		if (androidId == null) {
			return null;
		}
		return computeInputStreamMd5(new ByteArrayInputStream(androidId.getBytes()));
	}

	public String getIMSI(Context context) {
		try {
			TelephonyManager telephonyManager = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			return telephonyManager.getSubscriberId();
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
			return "";
		}
	}

	/**
	 * Decides whether a resource patch download is needed. It only looks when the extracted
	 * localData.png differs from the APK's copy, and sets dlresPatch when more than half of the
	 * zipped original size is already cached. Example: origSize 200 MB and 120 MB downloaded gives
	 * true. It then starts the patch download or clears patch info.
	 */
	void checkResPatch() {
		boolean dlresPatch = PreferencesHelperBridge.getBoolean(context,
				"lebian_module_bwbxinfo", "dlresPatch", false);
		if (!dlresPatch) {
			String localDataPath = getLocalDataPath(context);
			try {
				String localMd5 = computeFileMd5(localDataPath);
				String apkMd5 = computeInputStreamMd5(context.getAssets().open("localData.png"));
				if (localMd5 != null && !localMd5.equals(apkMd5)) {
					String lastVer = getLastVer(context);
					long downloadSize = getDownloadedSize(context, lastVer);
					long origSize = getIntance().getOrigSize(false);
					if (downloadSize > origSize * 0.5) {
						dlresPatch = true;
					}
					// resEnough is set only when the earlier full download succeeded and no zip
					// extraction is in progress.
					if (dlresPatch && PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo", "success", false) 
							&& !PreferencesHelperBridge.getBoolean(context, "lebian_module_dloadinfo", "bwbxZipExtracting", false)) {
						PreferencesHelperBridge.putBoolean(context,
								"lebian_module_bwbxinfo", "resEnough", true);
					}
					
					PreferencesHelperBridge.putBoolean(context,
							"lebian_module_bwbxinfo", "dlresPatch", dlresPatch);
				} 
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Log.d("GameUtil", "dlresPatch:" + dlresPatch);
		if (dlresPatch){
			Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
			intent.setPackage(context.getPackageName());
			intent.putExtra("dlsType", 2);
			intent.putExtra("resPatchCheck", true);
			intent.putExtra("extra.lbsdk.hostintent", true);
			startService(intent, context);
		}else{
			clearResPatchInfo();
		}
	}
	
	
	/**
	 * True when origSize.txt, from the assets or from the pending APK, has a second line, the
	 * twice-load size. A pending path whose file is missing gives false.
	 */
	public boolean isTwload(Context context) {
		InputStream istr = null;
		boolean twload = false;
		InputStreamReader read = null;
		try {
			String tryPath = VersionManager.getInstance().getPendingPreinstallPath();
			if (tryPath == null) {
				istr = context.getAssets().open("origSize.txt");
			}else {
				if ((new File(tryPath)).exists()) {
					ZipFile zf = new ZipFile(tryPath);
					ZipEntry entry = zf.getEntry("assets/origSize.txt");
					if (entry != null) {
						istr = new BufferedInputStream(zf.getInputStream(entry));
					}
				} 
			}
			if (istr != null) {
				read = new InputStreamReader(istr, "UTF-8");
				BufferedReader bfr = new BufferedReader(read);
				String line = bfr.readLine();
				line = bfr.readLine();
				if (line != null) {
					twload = true;
				}
				
			}
		} catch (IOException e) {
			Log.d("GameUtil", "no origSize");
		} finally {
			try {
				if (istr != null) {
					istr.close();
				}
				if (read != null) {
					read.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			} 
		}
		return twload;
	}



	/**
	 * Empty string when the archive cannot be parsed; the null PackageInfo is caught by the
	 * exception handler.
	 */
	public String getVerNameFromApk(String apkPath)  {
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
			return packageInfo.versionName;
		}catch(Exception e) {
			return "";
		}
	}
	
	public int getVerCodeFromApk(String apkPath)  {
		return getVerCodeFromApk(apkPath, false);
	}

	public int getVerCodeFromApk(String apkPath, boolean dvmzip)  {
		return getVerCodeFromApk(apkPath, dvmzip, false);
	}
	
	/**
	 * With realVerCode, the first line of lebian/LEBIAN_VERCODE.MF wins when it is positive. It is
	 * read from the assets for the installed APK, or from the archive otherwise. Next comes the
	 * LEBIAN_VERCODE meta-data (skipped for dvmzip), then the archive's versionCode. The result is
	 * 0 when nothing is readable.
	 */
	public int getVerCodeFromApk(String apkPath, boolean dvmzip, 
			boolean realVerCode) {
		int verCode = 0;
		if (realVerCode) {
			InputStream inStream = null;
			BufferedReader rd = null;
			ZipFile zipFile = null;
			try {
				if (apkPath.equals(context.getPackageResourcePath())) {
					inStream = context.getAssets().open("lebian/LEBIAN_VERCODE.MF");
					rd = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
					verCode = Integer.valueOf(rd.readLine());
				}else {
					zipFile = new ZipFile(apkPath);
					ZipEntry vercodeEntry = zipFile.getEntry("assets/lebian/LEBIAN_VERCODE.MF");
					if (vercodeEntry != null) {
						inStream = zipFile.getInputStream(vercodeEntry);
						rd = new BufferedReader(new InputStreamReader(inStream, "UTF-8"));
						verCode = Integer.valueOf(rd.readLine());
					}
				}
			}catch(IOException e) {}finally{
				try {
					if (rd != null) {
						rd.close();
					}
					if (inStream != null) {
						inStream.close();
					}
					if (zipFile != null) {
						zipFile.close();
					}
				} catch (IOException e) {
				}
			}
		}
		// A positive real version code returns without parsing the archive.
		if (verCode <= 0) {
			try {
				PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(apkPath,
						PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (!dvmzip) {
					Bundle metaData = packageInfo.applicationInfo.metaData;
					if (metaData != null) {
						verCode = metaData.getInt("LEBIAN_VERCODE", 0);
					}
				}
				if (verCode > 0) return verCode;
				return packageInfo.versionCode;
			}catch(Exception e) {
				return verCode;
			}
		}else {
			return verCode;
		}
	}

	/**
	 * Kills every other process of this uid, SDK ones included, without setting selfKill.
	 */
	public void pkKillProcesses() {
		try {
			stopGameServices();
			int uiduser = Process.myUid();
			ActivityManager activityManager = (ActivityManager) context  
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = activityManager  
					.getRunningAppProcesses();
			int pid = Process.myPid();
			for (int i = 0; i < list.size(); i++) {

				ActivityManager.RunningAppProcessInfo info = list.get(i);
				if (info.uid == uiduser && info.pid != pid) {
					Log.d("GameUtil", "alive " + info.processName + ", pid="
							+ info.pid);
					Process.killProcess(info.pid);
				}

			}
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		}
	}

	/**
	 * DNS lookup of the URL's host. A malformed URL or a failed lookup gives null. notifyAction
	 * puts the result into error reports.
	 */
	String resolveHostAddress(String urlString) {
		try {
			URL url = new URL(urlString);
			InetAddress inetAddress = InetAddress.getByName(url.getHost());
			return inetAddress.getHostAddress();

		} catch (Exception e) {
		
			if (DEBUG)
				e.printStackTrace();
		}
		return null;
		
	}

	/**
	 * The first address of a network interface that is neither loopback, link-local, site-local
	 * nor multicast, i.e. a public address; null when the device has none.
	 */
	public static String getPublicIP() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				Enumeration<InetAddress> addresses = interfaces.nextElement().getInetAddresses();
				while (addresses.hasMoreElements()) {
					InetAddress address = addresses.nextElement();
					if (!address.isLoopbackAddress() && !address.isLinkLocalAddress()
							&& !address.isSiteLocalAddress() && !address.isAnyLocalAddress()
							&& !address.isMulticastAddress()) {
						return address.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			if (DEBUG)
				e.printStackTrace();
		}
		return null;
	}

	/**
	 * The address the CDN host of url resolves to, or null.
	 */
	public static String getCDNIP(String url) {
		return getIntance().resolveHostAddress(url);
	}

	/**
	 * Text of META-INF/lebian_inapkinfo.MF, else of assets/lebian_inapkinfo, in the form "length
	 * md5". Null when neither exists or reading fails. Each 128-byte chunk is decoded separately
	 * with the platform charset.
	 */
	public String getInapkInfo(String path) {
		String inapkInfo = null;
		try {
			ZipFile zipFile = new ZipFile(path);
			ZipEntry entry = zipFile.getEntry("META-INF/lebian_inapkinfo.MF");
			if (entry == null) {
				entry = zipFile.getEntry("assets/lebian_inapkinfo");
			}
			InputStream inputStream = new BufferedInputStream(zipFile.getInputStream(entry));
			byte[] buffer = new byte[128];
			StringBuffer sb = new StringBuffer();
			int len = -1;
			while ((len = inputStream.read(buffer)) != -1) {
				sb.append(new String(buffer, 0, len));
			}
			inapkInfo = sb.toString();
			Log.d("GameUtil", "inapkinfo=" + inapkInfo);
		}catch(Exception e) {

		}
		return inapkInfo;
	}

	public static String getTwLoadPath(Context con) {
		return getTwLoadPath(con, true);
	}

	/**
	 * full keeps the .dload suffix of the partial download; without it the finished zip's path is
	 * returned. Example: <root>twice_load.zip.dload becomes <root>twice_load.zip.
	 */
	public static String getTwLoadPath(Context con, boolean full) {
		StringBuffer path = new StringBuffer(getResRoot(con)).append("twice_load.zip.dload");
		if (!full) {
			path = new StringBuffer(path.substring(0, path.lastIndexOf(".")));
		}
		return path.toString();
	}

	public static String getZipPath(Context con) {
		return getZipPath(con, true);
	}

	/**
	 * Same scheme as getTwLoadPath for the main resource zip lbres.zip.
	 */
	public static String getZipPath(Context con, boolean full) {
		StringBuffer path = new StringBuffer(getResRoot(con)).append("lbres.zip.dload");
		if (!full) {
			path = new StringBuffer(path.substring(0, path.lastIndexOf(".")));
		}
		return path.toString();
	}

	/**
	 * The lastVer value that updateResourceCfg wrote to resourceInfo.cfg, or "-1" when there is
	 * none.
	 */
	public String getLastVer(Context con) {
		Map<String, String> map = getResourceCfg(con);
		String lastVer = map.get("lastVer");
		if (lastVer == null) {
			lastVer = "-1";
		}
		return lastVer;
	}

	/**
	 * Parses "key:value" lines of resourceInfo.cfg. A line without a colon throws and stops
	 * parsing, but the pairs already read are kept. Example: "currVer:120" maps currVer to "120".
	 */
	public Map<String, String> getResourceCfg(Context con) {
		Map<String, String> map = new HashMap<String, String>();
		String cfgPath = getResRoot(con) + "resourceInfo.cfg";
		if (new File(cfgPath).exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(cfgPath));
				String line;
				while ((line = reader.readLine()) != null) {
					String[] pair = line.split(":");
					map.put(pair[0], pair[1]);
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (reader != null) {
					try {
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return map;
	}
	
	/**
	 * The sub-parts "name:i" of the files packed in the big asset, ordered by their offset in it.
	 * Empty when the big files cannot be listed.
	 */
	public Set<String> fileOrder() {
		Set<String> order = new LinkedHashSet<String>();
		Map<String, BigFileInfo> infos = new HashMap<String, BigFileInfo>();
		try {
			AssetRedirector.listBigFileNames(infos, BigFileInfo.class);
		} catch (Throwable e) {
			return order;
		}
		List<Map.Entry<String, BigFileInfo>> entries = new ArrayList<Map.Entry<String, BigFileInfo>>(infos.entrySet());
		Collections.sort(entries, new Comparator<Map.Entry<String, BigFileInfo>>() {
			public int compare(Map.Entry<String, BigFileInfo> a, Map.Entry<String, BigFileInfo> b) {
				return a.getValue().offset < b.getValue().offset ? -1 : (a.getValue().offset == b.getValue().offset ? 0 : 1);
			}
		});
		for (Map.Entry<String, BigFileInfo> entry : entries) {
			// Each big file gives size keys, name:0 through name:(size-1), after all keys of the
			// files at lower offsets.
			for (int i = 0; i < entry.getValue().size; i++) {
				order.add(entry.getKey() + ":" + i);
			}
		}
		return order;
	}

	public String getPlatformType() {
		return "300";
	}

	/**
	 * Reports a statistic action on a background thread, with the md5 of md5Path when one is
	 * given. downloadFinish is removed before sending, whatever the outcome.
	 */
	public void notifyActivated(final int action, final String md5Path) {

		new Thread("GameUtil:notifyActivated") {

			public void run() {
				try {
					Log.d("GameUtil", "notifyActivated downloadFinish:" + PreferencesHelperBridge.getBoolean(context, "lebian_module_gameinfo", "downloadFinish", false));
					PreferencesHelperBridge.remove(context,
							"lebian_module_gameinfo", "downloadFinish");
					VersionManager versionManager = VersionManager.getInstance();
					String baseUrl = getBaseUrl("s");
					String url = baseUrl + "sdkstatistics.php";
					StringBuilder sb = new StringBuilder(url);
					sb.append("?action=" + action);
					JSONObject object = new JSONObject();
					object.put("chid", getIntance().getApkMainCh());
					if (!TextUtils.isEmpty(md5Path)) {
						object.put("md5", computeFileMd5(md5Path));
					}
					String uid = versionManager.getUid();
					if (uid != null) {
						object.put("uid", uid);
					}
					String datavalue = "data="
							+ URLEncoder.encode(
									Base64.encodeToString(object.toString()
											.getBytes(), Base64.DEFAULT),
									"UTF-8");
					PairHolder response = UserFlagUtil
							.requestGet(sb.append("&" + datavalue).toString(), context);
					Log.d("GameUtil", "notifyActivated statusCode:" + response.intValue);
				} catch (Exception e) {
					Log.d("GameUtil", "notifyActivated HttpPost Exception:");
					if (DEBUG) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}
	
	/**
	 * Builds the statistic request from the intent's action and extras. Actions 12 to 15 first ask
	 * getNotifySwitch and drop the report when it is off. Actions 4 and 16 to 18 are sent without
	 * a switch check.
	 */
	public void notifyAction(final Intent intent) {
		new Thread("GameUtil:notifyAction") {

			public void run() {
				try {
					int action = intent.getIntExtra("action", 0);
					String baseUrl = getBaseUrl("s");
					String url = baseUrl + "sdkstatistics.php";
					StringBuilder sb = new StringBuilder(url);
					sb.append("?action=" + action);
					JSONObject object = new JSONObject();
					object.put("uid", VersionManager.getInstance().getUid());
					object.put("chid", getApkMainCh());
					object.put("nettype", UserFlagUtil.getNetworkTypeName(context));
					if (action == 4) {
						object.put("md5", computeFileMd5(intent.getStringExtra("path")));
						object.put("tp", intent.getIntExtra("type", 0));
						object.put("pkg", intent.getStringExtra("package"));
					}else if (action == 12) {

						if (!getNotifySwitch(NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS)) {
							return;
						}
						object.put("vercode", intent.getStringExtra("vercode"));
						object.put("progress", intent.getIntExtra("progress", 0));
					}else if (action == 13) {

						if (!getNotifySwitch(NOTIFY_TYPE_BWBX_DIALOG_CLICK)) {
							return;
						}
						object.put("vercode", intent.getStringExtra("vercode"));
						object.put("type", intent.getIntExtra("type", 0));
						object.put("tp", intent.getIntExtra("tp", 0));
					}else if (action == 14) {

						if (!getNotifySwitch(NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR)) {
							return;
						}
						object.put("vercode", intent.getStringExtra("vercode"));
						long type = intent.getLongExtra("type", 0);
						object.put("type", type);
						object.put("code", intent.getIntExtra("code", 0));
						object.put("url", intent.getStringExtra("url"));
						// The resolved server address is added only for md5-mismatch,
						// bad-return-code or -1 errors.
						if (type == BwbxUtil.ERR_MD5_MIS || type == BwbxUtil.ERR_RET_CODE || type == -1) {
							object.put("ip", resolveHostAddress(intent.getStringExtra("url")));
						}
					}else if(action == 15) {
						if (!getNotifySwitch(NOTIFY_TYPE_BWBX_DOWNLOAD_TIME_OVER_LIMIT)) {
							return;
						}
						object.put("vercode", intent.getStringExtra("vercode"));
						object.put("url", intent.getStringExtra("url"));
					}else if (action == 16) {
						object.put("speed", intent.getLongExtra("speed", 0));
						object.put("address", intent.getStringExtra("address"));
						object.put("speedBk", intent.getLongExtra("speedBk", 0));
						object.put("addressBk", intent.getStringExtra("addressBk"));
						object.put("vercode", getRunningVersionCode());
					}else if (action == 17) {

						object.put("vercode", intent.getStringExtra("vercode"));
						object.put("cpmeta", intent.getStringExtra("cpmeta"));
						object.put("pkg", intent.getStringExtra("pkg"));
						object.put("cnt", intent.getIntExtra("cnt", 0));
					}else if (action == 18) {
						object.put("pkg", intent.getStringExtra("pkg"));
						object.put("vercode", intent.getStringExtra("vercode"));
						object.put("type", intent.getIntExtra("type", 0));
					}
					Log.d("GameUtil", "json="+object);
					String datavalue = "data="
							+ URLEncoder.encode(
									Base64.encodeToString(object.toString()
											.getBytes(), Base64.DEFAULT),
									"UTF-8");
					sb.append("&" + datavalue);
					Log.d("GameUtil", "notifyAction getURL:" + sb.toString());
					PairHolder response = UserFlagUtil.requestGet(sb.toString(), context);
					Log.d("GameUtil", " APP action status:" + response.intValue);
				} catch (Exception e) {
					Log.d("GameUtil", "APP Action Exception:");
					if (DEBUG) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	public void clearChecked() {
		clearChecked(1);
	}
	
	/**
	 * Clears the checking flags, refreshes resourceInfo.cfg and re-extracts localData.png from the
	 * pending APK if there is one, otherwise from the installed APK. zipType 3 keeps
	 * checkCacheInstalled and skips the extraction.
	 */
	public void clearChecked(int zipType) {
		Log.d("GameUtil", "clearChecked");
		PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "isCacheChecking");
		PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "checkCache");
		if (zipType != 3) {
			PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "checkCacheInstalled");
		}
		updateResourceCfg(context);
		String apkPath = context.getPackageResourcePath();
		final String tryPath = VersionManager.getInstance().getPendingPreinstallPath();
		if (tryPath != null) {
			apkPath = tryPath;
		}
		Log.d("GameUtil", "clearChecked apk:" + apkPath);

		if (zipType != 3) extractFrame(apkPath, getResRoot(context),
				"localData.png");
	}

	/**
	 * Keeps resourceInfo.cfg tied to the running version. When currVer differs, the file is
	 * rewritten with the new currVer and currTryFlag, and the previous values become lastVer and
	 * lastTryFlag. Example: currVer:110 while 120 runs writes currVer:120 and lastVer:110. Returns
	 * true when nothing changed or after a rewrite, and false on error.
	 */
	public boolean updateResourceCfg(Context con) {
		BufferedWriter bufferedWriter = null;
		Map<String, String> prop = new HashMap<String, String>();
		String cfgPath = getResRoot(con) + "resourceInfo.cfg";
		String lastVer = null;
		String lastTryFlag = null;
		try {
			String runningVersionCode = getRunningVersionCode();
			String remoteTryFlag = getRemoteResPathZip(con);
			if (new File(cfgPath).exists()) {
				prop = getResourceCfg(con);
				lastVer = prop.get("currVer");
				lastTryFlag = prop.get("currTryFlag");
			}
			
			// With no try flag in the file, older preferences supply lastTryFlag: lastTryFlag if
			// it differs from the current remote flag, else oldTryFlag but only while a patch is
			// pending. Both preferences are removed afterwards, so this fallback runs once.
			if (lastTryFlag == null) {
				String oldTryflag = PreferencesHelperBridge.getString(
						context, "lebian_module_bwbxinfo", "lastTryFlag", null);
				if (oldTryflag != null && !oldTryflag.equals(remoteTryFlag)) {
					lastTryFlag = oldTryflag;
				} else {
					oldTryflag = PreferencesHelperBridge.getString(
							context, "lebian_module_bwbxinfo", "oldTryFlag", null);
					if (oldTryflag != null && !remoteTryFlag.equals(oldTryflag)) {
						boolean dlresPatch = PreferencesHelperBridge.getBoolean(context,
								"lebian_module_bwbxinfo", "dlresPatch", false);
						if (dlresPatch) {
							lastTryFlag = oldTryflag;
						}
					}
				}
				
				PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "lastTryFlag");
				PreferencesHelperBridge.remove(context, "lebian_module_bwbxinfo", "oldTryFlag");
			} 
			
			// Same version as recorded: the file stays as it is, so lastVer keeps naming the
			// version before the last change.
			if (lastVer != null && runningVersionCode.equals(lastVer)) {
				return true;
			}

			new File(cfgPath).delete();
			bufferedWriter = new BufferedWriter(new FileWriter(cfgPath));
			bufferedWriter.write("currVer:" + runningVersionCode + "\r\n");
			bufferedWriter.write("currTryFlag:" + remoteTryFlag + "\r\n");
			if (lastVer != null) {
				bufferedWriter.write("lastVer:" + lastVer + "\r\n");
			}
			if (lastTryFlag != null) {
				bufferedWriter.write("lastTryFlag:" + lastTryFlag + "\r\n");
			}
			bufferedWriter.flush();
			return true;
		}catch(Exception e) {
			e.printStackTrace();
		} finally {
			if (bufferedWriter != null) {
				try {
					bufferedWriter.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return false;
	}

	public static String getCachePath(Context con) {
		return getCachePath(con, null);
	}

	/**
	 * Uses the unsuffixed folder <root>cacheFiles/<pkg>/ when it exists and lastVer names a
	 * version other than the running one. Otherwise it uses <root>cacheFiles/<pkg>-<ver>/, where
	 * ver is lastVer, or the running version when lastVer is null. Example: no unsuffixed folder
	 * and lastVer 110 give .../<pkg>-110/.
	 */
	public static String getCachePath(Context con, String lastVer) {
		String path = null;
		path = getResRoot(con) + "cacheFiles/" + con.getPackageName() + "/";
		if (new File(path).exists() && lastVer != null) {
			if (lastVer.equals(getIntance().getRunningVersionCode())) {
				path = null;
			}
		} else {
			path = null;
		}
		if (path == null) {
			if (lastVer == null || lastVer == "-1") {
				lastVer = getIntance().getRunningVersionCode();
			}
			path = getResRoot(con) + "cacheFiles/" + con.getPackageName() + "-" + lastVer +  "/";
		}
		return path;
	}

	public static String getLbDeepLearnPath(Context con) {
		return getLbDeepLearnPath(con, null);
	}

	/**
	 * The deep-learn directory of a version, "<root>lbDeepLearn/<package>-<version>/", beside the
	 * cache directory; the running version code is used when lastVer is null or "-1".
	 */
	public static String getLbDeepLearnPath(Context con, String lastVer) {
		if (lastVer == null || lastVer.equals("-1")) {
			lastVer = getIntance().getRunningVersionCode();
		}
		return getResRoot(con) + "lbDeepLearn/" + con.getPackageName() + "-" + lastVer + "/";
	}

	/**
	 * Path of lbdiff-<vercode>.zip under the resource root; full adds .dload for the partial
	 * download. Example: vercode 120 gives <root>lbdiff-120.zip.dload.
	 */
	public static String getResPatchPath(Context con, int lastVercode, boolean full) {
		String path = "lbdiff-vercode.zip".replace("vercode", String.valueOf(lastVercode));
		StringBuffer buffer = new StringBuffer(getResRoot(con)).append(path + ".dload");
		if (!full) {
			buffer = new StringBuffer(buffer.substring(0, buffer.lastIndexOf(".")));
		}
		return buffer.toString();
	}

	/**
	 * Resolution order: the memo, then the saved preference, then "lebian/" in the external files
	 * dir. The external dir is used only when storage is mounted, isMIUI is false and a test path
	 * can be created.
	 */
	public static String getResRoot(Context con) {
		if (resRootCache != null) {
			return resRootCache;
		}
		String externalRoot = null;
		resRootCache = PreferencesHelperBridge.getString(
				con, "lebian_module_bwbxinfo", "resRoot", null);
		if (resRootCache != null) {
			return resRootCache;
		}
		if (getIntance().hasExternalStorage() && !isMIUI()) {
			externalRoot = Environment.getExternalStorageDirectory().getAbsolutePath();
			String externalResRoot = getExternalDataPath(con) + "/"
					+ "lebian/";
			try {
				// The test name includes pid and tid so concurrent probes use different paths.
				// mkdirs creates the test path itself as a directory, and its existence is what
				// proves the root is writable.
				File writeTest = new File(externalResRoot + "writeTest"
						+ android.os.Process.myPid() + android.os.Process.myTid());
				if (!writeTest.exists()) {
					writeTest.mkdirs();
					writeTest.createNewFile();
				}
				if (writeTest.exists()) {
					writeTest.delete();
					resRootCache = externalResRoot;
				} else {
					Log.d("GameUtil", "external storage can not write");
				}
			} catch (Exception ex) {
				Log.d("GameUtil", "external storage write error");
			}
		}

		// An external root starting with /storage/emulated/0 ends here too, whatever the write
		// test said. Only this internal fallback is saved to preferences, so an external choice is
		// probed again in each new process.
		if (resRootCache == null || (externalRoot != null && externalRoot.startsWith("/storage/emulated/0"))) {
			resRootCache = con.getApplicationInfo().dataDir + "/" + "lebian/";
			PreferencesHelperBridge.putString(con, "lebian_module_bwbxinfo", "resRoot", resRootCache);
		}
		return resRootCache;
	}

	/**
	 * Second line of the tryflag file (the first is the flag itself), read from the pending APK or
	 * from the installed assets. An empty string when the pending file is missing or unreadable. A
	 * single-line file gives null.
	 */
	public static String getRemoteResPathZip(Context con) {
		String path = "";
		VersionManager versionManager = VersionManager.getInstance();
		String tryPath = versionManager.getPendingPreinstallPath();
		String tryflag = null;
		if (tryPath != null) {
			if (tryPath != null && (new File(tryPath)).exists()) {
				ZipFile zipFile = null;
				InputStreamReader read = null;
				try {
					zipFile = new ZipFile(tryPath);
					ZipEntry entry = zipFile.getEntry("assets/tryflag");
					if (entry != null) {
						read = new InputStreamReader(zipFile.getInputStream(entry), "UTF-8");
						BufferedReader bfr = new BufferedReader(read);
						// 第一行为标志，第二行为资源路径
						bfr.readLine();
						path = bfr.readLine();
						read.close();
						Log.d("GameUtil", "path1=" + path);
					}
					zipFile.close();
					return path;
				}catch(IOException e) {
					tryflag = "no tryflag1";
				}
			} else {
				return "";
			}
		}else {
			InputStream is = null;
			InputStreamReader read = null;
			try {
				is = con.getAssets().open("tryflag");
				read = new InputStreamReader(is, "UTF-8");
				BufferedReader bfr = new BufferedReader(read);
				bfr.readLine();
				path = bfr.readLine();
				read.close();
				is.close();
				Log.d("GameUtil", "path=" + path);
				return path;
			}catch(IOException e) {
				tryflag = "no tryflag";
			}
		}
		Log.d("GameUtil", tryflag);
		return path;
	}

	/**
	 * A BitmapDrawable's own bitmap is returned as it is. Other drawables are drawn into a new
	 * ARGB bitmap at their intrinsic size. Those without one, which report -1, give null.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
        if (drawable instanceof BitmapDrawable) {
        	return ((BitmapDrawable)drawable).getBitmap();
        }

        int w = drawable.getIntrinsicWidth();
        int h = drawable.getIntrinsicHeight();

        if (w < 0 || h < 0) {
        	return null;
        }

        Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);

        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }
	
	/**
	 * Class name of the top activity in the most recent task, or null when there are no tasks.
	 */
	public static String getTopActivity(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager.getRunningTasks(1);
		if (!runningTaskInfos.isEmpty()) {
			return runningTaskInfos.get(0).topActivity.getClassName();
		} else {
			return null;
		}
	}

	public static long getMissingFileTime() {
		return missingFileTime;
	}

	
	public static long getIntervalTime() {
		return intervalTime;
	}

	/**
	 * The context's obb dir, else <external>/Android/obb/<pkg> when storage is mounted, else an
	 * empty string.
	 */
	public static String getObbPath(Context con) {
		String externalPath = "";
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && con.getObbDir() != null) {
				externalPath = con.getObbDir().getPath();
			}
		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}
		if (externalPath == null || externalPath.length() <= 0) {
			if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
				externalPath = new StringBuffer(Environment.getExternalStorageDirectory().getPath()).append("/Android/obb/")
						.append(con.getPackageName()).toString();
			}
		}
		return externalPath;
	}

	/**
	 * The context's external files dir, else <external>/Android/data/<pkg>/files when storage is
	 * mounted, else null.
	 */
	public static String getExternalDataPath(Context con) {
		String externalPath = null;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB && con.getExternalFilesDir(null) != null) {
				externalPath = con.getExternalFilesDir(null).getPath();
			}

		} catch (Exception e) {
			if (DEBUG) {
				e.printStackTrace();
			}
		}

		if ((externalPath == null || externalPath.length() <= 0) && Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			externalPath = new StringBuffer(Environment.getExternalStorageDirectory().getPath()).append("/Android/data/").append(con.getPackageName()).append("/files").toString();
		}

		return externalPath;
	}

	/**
	 * Sum of file lengths below file, recursing into directories. Null or missing gives 0, and an
	 * unreadable directory counts as 0.
	 */
	public static long computeDirSize(File file) {
		long size = 0;

		if(file == null || !file.exists()){
			return 0;
		}

		if (file.isDirectory()) {  
			File[] files = file.listFiles();
			if (files != null) {
				for (File fileChild : files) {  
					size += computeDirSize(fileChild);  
				}
			}
		} else {  
			size += file.length(); 
		}
		return size;
	}

	/**
	 * Counts regular files. Each directory adds its number of children, and a subdirectory then
	 * swaps its own 1 for its recursive count. Example: a folder with a.txt and sub/ holding two
	 * files gives 2 + 2 - 1 = 3.
	 */
	public static int getFilesCount(File file) {
		int count = 0;
		if(file == null || !file.exists()){
			return 0;
		}

		if (file.isDirectory()) {
			File[] files = file.listFiles();
			if(files != null){
				count += files.length;
				for (int i = 0; i < files.length; ++i) {
					if (files[i].isDirectory()) {
						count = count + getFilesCount(files[i]) - 1;
					}
				}
			}
		} else {
			return 1;
		}
		return count;
	}

	/**
	 * Deletes dir recursively but keeps regular files named except directly inside dir; deeper
	 * ones are deleted because the recursion uses the plain deleteDir. A kept file leaves dir
	 * non-empty, so the final delete then fails and the result is false.
	 */
	public static boolean deleteDir(File dir, String except) {
		if (dir.isDirectory()) {  
			String[] children = dir.list();  
			//递归删除目录中的子目录下  
			if (children != null) {
				for (int i = 0; i < children.length; i++) {  
					File file = new File(dir, children[i]);
					if (file.isFile() && file.getName().equals(except)) {
						continue;
					}
					boolean success = deleteDir(file);
					if (!success) {  
						return false;  
					}  
				}
			}
		}  
		return dir.delete();  
	}

	/**
	 * Stops at the first child that cannot be deleted and returns false, leaving the rest in
	 * place.
	 */
	public static boolean deleteDir(File dir) {
		if (dir.isDirectory()) {
			String[] children = dir.list();  
			//递归删除目录中的子目录下  
			if (children != null) {  
				for (int i = 0; i < children.length; i++) {  
					boolean success = deleteDir(new File(dir, children[i]));  
					if (!success) {  
						return false;  
					}  
				}  
			}  
		}  
		// 目录此时为空，可以删除  
		return dir.delete();  
	}

	public static String byteArrayToHex(byte[] byteArray) {
		// 首先初始化一个字符数组，用来存放每个16进制字符
		char[] hexDigits = {'0','1','2','3','4','5','6','7','8','9', 'a','b','c','d','e','f' };

		// 一个byte是八位二进制，也就是2位十六进制字符
		char[] resultCharArray =new char[byteArray.length * 2];

		// 遍历字节数组，通过位运算转换成字符放到字符数组中去
		int index = 0;
		for (byte b : byteArray) {
			// b >>> 4 sign-extends a negative byte, but & 0xf keeps only its high nibble. Example:
			// bytes 0x0a and 0xff give "0aff".
			resultCharArray[index++] = hexDigits[b>>> 4 & 0xf];
			resultCharArray[index++] = hexDigits[b& 0xf];
		}

		// 字符数组组合成字符串返回
		return new String(resultCharArray);

	}

	/**
	 * Writes an "md5 relativePath" line for every file below dir, stopping at the first failure.
	 * The md5 is the raw hash, not the mapped real one. The relative path is the part after
	 * "temp/<pkg>/".
	 */
	public boolean computeDirMd5(File dir, FileWriter fileWriter, BufferedWriter bufferedWriter) {
		if (dir.isDirectory()) {
			String[] children = dir.list();
			if (children != null) {
				for (int i = 0; i < children.length; i++) {
					if (!computeDirMd5(new File(dir, children[i]), fileWriter, bufferedWriter)) {
						return false;
					}
				}
			}
		} else {
			try {
				String path = dir.getPath();
				Log.d("GameUtil", "computeDirMd5 file:" + path);
				String prefix = "temp/" + context.getPackageName() + "/";
				String line = computeFileMd5(path, false) + " " + path.substring(path.indexOf(prefix) + prefix.length());
				Log.d("GameUtil", "computeDirMd5 result:" + line);
				if (bufferedWriter != null) {
					bufferedWriter.close();
				}
				// Each line goes through a new BufferedWriter around fileWriter and is flushed
				// right away.
				BufferedWriter writer = new BufferedWriter(fileWriter);
				writer.write(line);
				writer.newLine();
				writer.flush();
			} catch (Exception e) {
				Log.d("GameUtil", "computeDirMd5 fail");
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	/**
	 * The length comes from the in-APK info, the digits before its first space. When the info is
	 * missing, malformed or not positive, the file's own size is used.
	 */
	public long computeFileLen(String path) {
		String inapkInfo = getInapkInfo(path);
		long len = -1;
		if (inapkInfo != null && inapkInfo.length() > 0) {
			// 格式为"长度 md5"
			int pos = inapkInfo.indexOf(' ');
			if (pos > 0) {
				try {
					String longInfo = inapkInfo.substring(0, pos);
					Log.d("GameUtil", "longInfo=" + longInfo);
					len = Long.parseLong(longInfo);
				} catch (Exception e) {
					e.printStackTrace();
					len = -1;
				}
			}
		}
		if (len <= 0) {
			len = new File(path).length();
		}
		Log.d("GameUtil", "len=" + len);
		return len;
	}

	public String computeFileMd5(String path){
		return computeFileMd5(path, true);
	}

	public String computeFileMd5(String path, boolean returnReal) {
		return computeFileMd5(path, returnReal, false);
	}

	/**
	 * Looks up a preference cache first, then the md5 after the space in the in-APK info, then
	 * hashes the file. returnReal prefers the md5Info.cfg mapping over the raw hash. With
	 * cacheResult, results are stored so later calls skip the work.
	 */
	public String computeFileMd5(String path, boolean returnReal, boolean cacheResult) {
		if (path == null || path.length() == 0) {
			return null;
		}

		File file = new File(path);
		if (!file.exists()) {
			return null;
		}

		// Both cache keys hash the path plus the modified time, so touching or replacing the file
		// yields new keys. fileKey holds the returned "real" value and realKey the raw hash.
		String fileInfo = path + String.valueOf(file.lastModified());
		String realInfo = "real" + fileInfo;
		String fileRet = null;
		String fileKey = computeInputStreamMd5(new ByteArrayInputStream(fileInfo.getBytes()));
		String realKey = computeInputStreamMd5(new ByteArrayInputStream(realInfo.getBytes()));
		Log.d("GameUtil", "fileInfo=" + fileInfo + " key=" + fileKey);
		if (fileKey != null && realKey != null) {
			String keyParam = returnReal ? fileKey : realKey;
			fileRet = PreferencesHelperBridge.getString(context, "lebian_module_md5info", keyParam, null);
			if (fileRet != null) {//已经存在相应的缓存结果，则直接返回
				Log.d("GameUtil", "saved=" + fileRet);
				return fileRet;
			}
		}

		String inapkInfo = getInapkInfo(path);
		if (inapkInfo != null && inapkInfo.length() > 0) {
			int pos = inapkInfo.indexOf(' ');
			if(pos > 0) {
				fileRet = inapkInfo.substring(pos+1);
				Log.d("GameUtil", "md5=" + fileRet);

				// The info md5 is cached under fileKey only, so a later call with returnReal false
				// still finds no realKey and hashes the file.
				if (cacheResult) {
					PreferencesHelperBridge.putString(context, "lebian_module_md5info", fileKey, fileRet);
				}

				if (returnReal) {
					return fileRet;
				}
			}
		}


		byte buffer[] = new byte[1024];
		String realRet = null;
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			InputStream fis = new FileInputStream(file);
			long remaining = Long.MAX_VALUE;
			// 自身APK或主obb只计算签名块之前的内容
			if (path.equals(context.getPackageResourcePath()) || path.endsWith("main." + getVerCodeFromApk(context.getPackageCodePath(), false, true) + "." + context.getPackageName() + ".obb")) {
				// Only the app's own APK and the main obb for the real version code are cut there.
				// If the signed content length is 0, the whole file is hashed.
				long signedSize = getSignedContentLength(path);
				if (signedSize > 0) {
					remaining = signedSize;
				}
			}

			int numRead = 0;
			// Reads at most remaining bytes, in chunks of up to 1024. Example: a signed length of
			// 2500 reads 1024, 1024 and then 452.
			while (remaining > 0 && (numRead = fis.read(buffer,0,(int) Math.min(1024, remaining))) != -1){
				digest.update(buffer,0,numRead);
				remaining -= numRead;
			}
			fis.close();
			fis = null;
			fileRet = byteArrayToHex(digest.digest());
			// Maps the raw hash through md5Info.cfg beside the file; null when there is no
			// mapping.
			realRet = getRealMd5(fileRet, path);
			if (cacheResult) {
				PreferencesHelperBridge.putString(context, "lebian_module_md5info", realKey, fileRet);
				if (realRet != null) {
					PreferencesHelperBridge.putString(context, "lebian_module_md5info", fileKey, realRet);
				} else if (inapkInfo == null) {
					PreferencesHelperBridge.putString(context, "lebian_module_md5info", fileKey, fileRet);
				}
			}

		} catch (Exception ex) {
			if(DEBUG)
				ex.printStackTrace();
			// On a read failure, the md5 from the in-APK info, if there was one, is still
			// returned.
			return fileRet;
		}
		if (returnReal && realRet != null) {
			return realRet;
		}else {
			return fileRet;
		}
	}

	/**
	 * Moves the file into directory newPath under its own name using rename, which can fail across
	 * file systems. Only a regular file is moved.
	 */
	public boolean moveFile(String oldPath, String newPath) {
		File file = new File(oldPath);
		if (file.exists() && file.isFile()) {
			File newDir = new File(newPath);
			if (newDir.exists() == false) {
				newDir.mkdirs();
			}
			return file.renameTo(new File(newPath + File.separator + file.getName()));
		}
		return false;
	}

	/**
	 * Moves a file to the full target path newPath, creating its parent directory.
	 */
	public static boolean moveTo(String oldPath, String newPath) {
		File file = new File(oldPath);
		if (file.exists() && file.isFile()) {
			File target = new File(newPath);
			target.getParentFile().mkdirs();
			return file.renameTo(target);
		}
		return false;
	}

	/**
	 * Recursively moves regular files into newPath, keeping the tree, then deletes the source
	 * directory. The result is true only when that final delete succeeds, which requires every
	 * child to have moved.
	 */
	public boolean moveDirectory(String oldPath, String newPath) {
		File file = new File(oldPath);
		if (file.exists()) {
			if (file.isDirectory() == false) {
				return false;
			}
			File newDir = new File(newPath);
			if (newDir.exists() == false) {
				newDir.mkdirs();
			}
			for (File child : file.listFiles()) {
				if (child.isFile()) {
					moveFile(child.getAbsolutePath(), newDir.getAbsolutePath());
				} else if (child.isDirectory()) {
					moveDirectory(child.getAbsolutePath(), newDir.getAbsolutePath()
							+ File.separator + child.getName());
				}
			}
			return file.delete();
		}
		return false;
	}

	/**
	 * Hashes the stream to lowercase hex and closes it. Null for a null stream or a read error. A
	 * read of 0 bytes ends the loop like end of stream.
	 */
	public String computeInputStreamMd5(InputStream input) {
		if (input == null) {
			return null;
		}

		byte[] buffer = new byte[1024];
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			int numRead = 0;
			while ((numRead = input.read(buffer,0,1024)) > 0){
				digest.update(buffer,0,numRead);
			}
			input.close();
			return byteArrayToHex(digest.digest());
		} catch (Exception ex) {
			if(DEBUG)
				ex.printStackTrace();
		}
		return null;
	}

	/**
	 * md5Info.cfg lives in the same folder as zipPath. When md5 equals the part after the colon,
	 * the part before it is returned. Example: the line "aaa:bbb" with md5 "bbb" gives "aaa";
	 * otherwise, or when the file is missing, null.
	 */
	public String getRealMd5(String md5, String zipPath) {
		String md5InfoPath = zipPath.substring(0, zipPath.lastIndexOf("/") + 1) + "md5Info.cfg";
		File md5InfoFile = new File(md5InfoPath);
		String realMd5 = null;
		if (md5InfoFile.exists()) {
			BufferedReader reader = null;
			try {
				reader = new BufferedReader(new FileReader(md5InfoFile));
				String real = reader.readLine();
				reader.close();
				// 格式为"真实md5:文件md5"
				String[] md5InfoArr = real.split(":");
				if (md5 != null && md5.equals(md5InfoArr[1])) {
					realMd5 = md5InfoArr[0];
				}
			}catch(Exception ex){
				if(DEBUG)
					ex.printStackTrace();
			}
		}
		return realMd5;
	}

	/**
	 * Serialises getDirSize walks. downloadedSizeLock below covers writing and deleting
	 * cacheinfo.txt; reads in getDownloadedSize do not take it.
	 */
	private static Object dirSizeLock = new Object();
	private static Object downloadedSizeLock = new Object();

	/**
	 * Internal counterpart of getResRoot: always <dataDir>/lebian/, with no external probe.
	 */
	public static String getDataRoot(Context context) {
		return context.getApplicationInfo().dataDir + "/" +  "lebian" + "/";
	}

	/**
	 * Points sourceDir and publicSourceDir at the archive so the icon is loaded from that file
	 * rather than from an installed copy.
	 */
	public static Drawable getAppIcon(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = getPackageInfo(context, apkPath);
		if (packageInfo == null) {
			return null;
		}
		ApplicationInfo applicationInfo = packageInfo.applicationInfo;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			applicationInfo.sourceDir = apkPath;
			applicationInfo.publicSourceDir = apkPath;
		}
		return pm.getApplicationIcon(applicationInfo);
	}

	public static PackageInfo getPackageInfo(Context context, String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception ex) {
			if (GameUtil.DEBUG) {
				ex.printStackTrace();
			}
		}
		return packageInfo;
	}

	/**
	 * Static SDK_VERSION field of BuildInfo, read by reflection; 0 when it is missing.
	 */
	public int getSdkVer() {
		try {
			Class clsUtil = Class.forName("com.galtenor.lebian.base.BuildInfo",
					false, context.getClassLoader());
			java.lang.reflect.Field ver = clsUtil.getDeclaredField("SDK_VERSION");
			return ver.getInt(null);
		}catch(Exception ex) {
			ex.printStackTrace();
			return 0;
		}
	}

	public boolean hasExternalStorage() {
		return Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED);
	}

	//返回APPLICATION ENTRY
	public ActivityInfo getEntryActivityInfo() {
		// The launcher activity. When the package has no launcher intent, the first activity of
		// this package that answers action.lebian.MAIN is used. Null on error.
		ActivityInfo aInfo = null;
		try {
			PackageManager pm = context.getPackageManager();
			Intent intent = pm.getLaunchIntentForPackage(context.getPackageName());
			if (intent != null) {
				aInfo = pm.getActivityInfo(intent.getComponent(), PackageManager.MATCH_DEFAULT_ONLY);
			} else {
				intent = new Intent("action.lebian.MAIN");
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				List<ResolveInfo> resInfos = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				for (int i = 0; i < resInfos.size(); i++) {
					ResolveInfo	info = resInfos.get(i);
					if (info.activityInfo.packageName.equals(context.getPackageName())) {
						aInfo = info.activityInfo;
						break;
					}
				}
			}
			return aInfo;
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Copies src to dst, creating dst's folder. A path copied onto itself is a no-op. I/O errors
	 * leave through sneakyThrow, so callers receive the IOException although the method does not
	 * declare it.
	 */
	public void copyFile(File src, File dst) {
		if(DEBUG) {
			Log.d("GameUtil", "copyFile " + src.getPath() + " to " + dst.getPath());
		}

		try{
			if(src.getPath().equals(dst.getPath())){
				return;
			}
			dst.getParentFile().mkdirs();
			BufferedOutputStream ops = new BufferedOutputStream(new FileOutputStream(dst));
			BufferedInputStream ips = new BufferedInputStream(new FileInputStream(src));

			byte[] readBuffer = new byte[8192];
			int count;
			while ((count = ips.read(readBuffer)) != -1) {
				ops.write(readBuffer, 0,count);
			}
			ips.close();
			ops.flush();
			ops.close();
		}catch(IOException ex){
			throw sneakyThrow(ex);
		}
	}

	// 将I/O异常原样抛给调用者
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased, so the checked exception is thrown unwrapped. The
		// RuntimeException return type only lets callers write throw.
		throw (T) thrown;
	}

	/**
	 * Reads /proc/<pid>/maps of the main process and returns true when a mapped line ends with one
	 * of two listed library paths. A missing maps file or any error gives false.
	 */
	public static boolean isSpecificDir(Context con) {
		ActivityManager activityManager = (ActivityManager) con.getSystemService(Context.ACTIVITY_SERVICE);
		int pid = 0;
		List<ActivityManager.RunningAppProcessInfo> list = activityManager.getRunningAppProcesses();
		for (int i = 0; i < list.size(); i++) {

			ActivityManager.RunningAppProcessInfo info = list.get(i);

			if (info.processName.equals(con.getApplicationInfo().processName)) {
				pid = info.pid;
				break;
			}
		}
		try {
			File file = new File("/proc/" + pid + "/maps");
			if (!file.exists()) {
				return false;
			}
			BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
			String line;
			while ((line = reader.readLine()) != null) {
				if (line.endsWith("/data/data/com.qihoo360.mobilesafe/files/libavb.so.4x.so") || line.endsWith("/system/lib/libsechook.so")) {
					return true;
				}
			}
			return false;
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * True when this package declares an activity for the HOME category.
	 */
	public boolean isHomeApp() {
		PackageManager pManager = context.getPackageManager();
		Intent intent = new Intent(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_HOME);
		List<ResolveInfo> list = pManager.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
		for (int i = 0; i < list.size(); i++) {
			if (context.getPackageName().equals((list.get(i).activityInfo == null ? "" : list.get(i).activityInfo.packageName))) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Compares the md5 list in the reference localData.png (installed assets, or zipfileRes) with
	 * the previously extracted list. Cached files that are unchanged move into the running
	 * version's folder. Changed files are deleted unless a patch is pending. Files missing from
	 * the reference are deleted. Then the old folder is removed, a downloaded lbdiff is extracted,
	 * and a change can reset download success.
	 */
	public void checkCacheMd5(String zipfileRes) {
		String localDataPath = getLocalDataPath(context);
		Log.d("GameUtil", "checkCacheMd5 enter localDataPath:" + getLocalDataPath(context));
		final String lastVer = getLastVer(context);
		final String runningVersionCode = getRunningVersionCode();
		// Without an extracted list there is nothing to compare, so only a folder that lacks the
		// running version suffix is removed.
		if (localDataPath == null) {
			if (!getCachePath(context, lastVer).contains("-" + runningVersionCode)) {
				deleteDir(new File(getCachePath(context, lastVer)));
			}
			return;
		}
		try {
			Map<String, String> apkFiles = new TreeMap<String, String>();
			Map<String, String> localFiles = new TreeMap<String, String>();
			InputStream is = null;
			InputStream is2 = null;
			byte[] buffer = new byte[1024];
			// Two streams are opened: is2 feeds the whole-file md5 comparison, and is feeds the
			// decoding below.
			if (zipfileRes == null) {
				is = context.getAssets().open("localData.png");
				is2 = context.getAssets().open("localData.png");
			}else {
				ZipFile zipFile = new ZipFile(zipfileRes);
				ZipEntry zipFileEntry = zipFile.getEntry("assets/localData.png");
				if (zipFileEntry != null) {
					is = new BufferedInputStream(zipFile.getInputStream(zipFileEntry));
					is2 = new BufferedInputStream(zipFile.getInputStream(zipFileEntry));
				}
			}
			if (is != null) {
				String localMd5 = computeFileMd5(localDataPath);
				String apkMd5 = computeInputStreamMd5(is2);
				// Equal md5s are only logged; the per-file comparison below runs anyway.
				if (localMd5.equals(apkMd5)) {
					Log.d("GameUtil", "checkCacheMd5 same version");
				}
				boolean extracting = PreferencesHelperBridge.getBoolean(context,
						"lebian_module_dloadinfo", "bwbxZipExtracting", false);
				Log.d("GameUtil", "checkCacheMd5 extracting:" + extracting);
				String zipPath = getZipPath(context, false);
				String twZipPath = getTwLoadPath(context, false);

				// While the extracting flag is set and either zip remains, both zips are deleted
				// and the flag is cleared.
				if (extracting && (new File(zipPath).exists() || new File(twZipPath).exists())) {
					Log.d("GameUtil", "remove lbres");
					new File(zipPath).delete();
					new File(twZipPath).delete();
					PreferencesHelperBridge.remove(context,
							"lebian_module_dloadinfo", "bwbxZipExtracting");

				}

				// localData.png 跳过0x105字节头部后，内容与key循环异或得到"md5 路径"列表
				ByteArrayOutputStream bas = new ByteArrayOutputStream();
				int readCount1 = -1;
				byte[] key = "{&$%!5(h^#$<!#c*?@6@".getBytes();
				int keyLen = key.length;
				int pos = 0;

				is.skip(0x105);
				while((readCount1 = is.read(buffer)) != -1) {
					for(int i = 0; i < readCount1; i++) {
						buffer[i] = (byte)(buffer[i] ^ key[pos++ % keyLen]);
					}
					bas.write(buffer, 0, readCount1);
				}
				bas.flush();
				is.close();
				is = null;
				BufferedReader bfr1 = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bas.toByteArray())));
				String line = null;
				do {
					line = bfr1.readLine();
					if (line == null) {
						break;
					}
					int lineLen = line.length();
					int spacePos = line.indexOf(' ');
					String path = null;
					String md5 = null;
					if (spacePos != ' ' || spacePos == lineLen -1) {
						path = line;
					}else {
						path = line.substring(spacePos+1);
						md5 = line.substring(0, spacePos);
					}
					apkFiles.put(path, md5);
				}while(line != null);
				bfr1.close();
				bfr1 = null;
				bas.close();
				bas = null;
				InputStream is1 = new BufferedInputStream(new FileInputStream(localDataPath));
				ByteArrayOutputStream bas1 = new ByteArrayOutputStream();
				int readCount2 = -1;
				pos = 0;
				is1.skip(0x105);
				while((readCount2 = is1.read(buffer)) != -1) {
					for(int i = 0; i < readCount2; i++) {
						buffer[i] = (byte)(buffer[i] ^ key[pos++ % keyLen]);
					}

					bas1.write(buffer,0,readCount2);
				}
				bas1.flush();
				is1.close();
				is1 = null;
				BufferedReader bfr2 = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bas1.toByteArray())));
				line = null;
				do {
					line = bfr2.readLine();
					if (line == null) {
						break;
					}
					int spacePos = line.indexOf(' ');
					String path = null;
					String md5 = null;
					int lineLen = line.length();
					if (spacePos != ' ' || spacePos == --lineLen) {
						path = line;
					}else {
						path = line.substring(spacePos+1);
						md5 = line.substring(0, spacePos);
						
					}
					localFiles.put(path, md5);
				}while(line != null);
				bfr2.close();
				bfr2 = null;
				bas1.close();
				bas1 = null;
				Log.d("GameUtil", "fileSet1 size:" + apkFiles.size() + " fileSet2 size:" +localFiles.size());

				if (apkFiles.isEmpty()) return;
				if (localFiles.isEmpty()) return;

				// localCachePath is where lastVer's files sit. verCachePath is the running
				// version's folder, which receives the unchanged files.
				String localCachePath = getCachePath(context, lastVer);
				String verCachePath = getCachePath(context, runningVersionCode);
				boolean dlresPatch = PreferencesHelperBridge.getBoolean(context,
						"lebian_module_bwbxinfo", "dlresPatch", false);
				String resPatchVer = PreferencesHelperBridge.getString(context,
						"lebian_module_bwbxinfo", "resPatchVer", "-1");
				boolean hasUpdate = false; 
				// Walks the previously extracted list in sorted key order. checkedList and
				// checkingFile are touched only under checkCacheSync.
				for (Map.Entry<String, String> entry : localFiles.entrySet()) {
					synchronized (checkCacheSync) {
						if (checkedList.contains(entry.getKey())) {
							Log.d("GameUtil", "has checked:" + entry.getKey());
							continue;
						}
						checkingFile = entry.getKey();
					}
					String fp = localCachePath + entry.getKey();
					if (new File(fp).exists()) {
						if (apkFiles.containsKey(entry.getKey())) {
							// A changed md5 sets hasUpdate. Without a pending patch the old file
							// is also deleted; with one it stays.
							if (!apkFiles.get(entry.getKey()).equals(entry.getValue())) {
								Log.d("GameUtil", "this resource has update:" + fp);
								if (!dlresPatch) {
									new File(fp).delete();
								}
								hasUpdate = true;
							} else {
								// Unchanged files are renamed into the running version's folder
								// unless a copy is already there.
								File checked = new File(verCachePath + entry.getKey());
								if (!checked.exists()) {
									checked.getParentFile().mkdirs();
									new File(fp).renameTo(checked);
								}
							}
						} else {
							// A file that is no longer in the reference list is deleted.
							new File(fp).delete();
						}
					}
					// One waiter is woken after each processed entry. Skipped entries continue
					// before this point.
					synchronized (checkCacheSync) {
						checkCacheSync.notify();
					}
				}
				// The old folder is kept when it already is the running version's or when a patch
				// is pending.
				if (!localCachePath.contains("-" + runningVersionCode) && !dlresPatch) {
					deleteDir(new File(localCachePath));
				}
				// Unpacks a finished lbdiff zip for the running version into its cache folder, if
				// there is one.
				boolean unziped = extractZipRes();
				checkingFile = null;
				// A changed resource clears download success unless the running version's patch
				// was recorded and extracted just now.
				if (hasUpdate && (!resPatchVer.equals(runningVersionCode) || !unziped)) {
					if (PreferencesHelperBridge.getBoolean(context,
							"lebian_module_dloadinfo", "success", false)) {
						PreferencesHelperBridge.putBoolean(context,
								"lebian_module_dloadinfo", "success", false);
					}
				}
				Log.d("GameUtil", "check end");
			}else {
				Log.d("GameUtil", "check no localData");
			}
		}catch(Exception e) {
			// A failure still wakes a waiter, so nobody stays blocked on checkCacheSync.
			synchronized (checkCacheSync) {
				checkCacheSync.notify();
			}
			e.printStackTrace();
		}
	}

	/**
	 * Hashes each cached file that is listed in the reference localData.png: zipfileRes, else the
	 * pending APK, else the assets. On the first mismatch it wipes both resource zips and the
	 * running version's cache folder, keeping only a top-level AndroidManifest.xml. It also clears
	 * domain preferences and resets download success.
	 */
	public void checkCacheMd5WithFiles(String zipfileRes) {
		Log.d("GameUtil", "checkCacheMd5WithFiles enter");
		try {
			Map<String, String> apkFiles = new TreeMap<String, String>();
			InputStream is = null;
			byte[] buffer = new byte[1024];
			if (zipfileRes == null) {
				VersionManager versionManager = VersionManager.getInstance();
				String tryPath = versionManager.getPendingPreinstallPath();
				if (tryPath != null && tryPath.length() > 0) {
					ZipFile zipFile = new ZipFile(tryPath);
					ZipEntry zipFileEntry = zipFile.getEntry("assets/localData.png");
					if (zipFileEntry != null) {
						is = new BufferedInputStream(zipFile.getInputStream(zipFileEntry));
					}
				}else {
					is = context.getAssets().open("localData.png");
				}
			}else {
				ZipFile zipFile = new ZipFile(zipfileRes);
				ZipEntry zipFileEntry = zipFile.getEntry("assets/localData.png");
				if (zipFileEntry != null) {
					is = new BufferedInputStream(zipFile.getInputStream(zipFileEntry));
				}
			}
			if (is == null) {
				Log.d("GameUtil", "check no localData");
				return;
			}
			ByteArrayOutputStream bas = new ByteArrayOutputStream();
			int readCount1 = -1;
			byte[] key = "{&$%!5(h^#$<!#c*?@6@".getBytes();
			int keyLen = key.length;
			int pos = 0;

			is.skip(0x105);
			while((readCount1 = is.read(buffer)) != -1) {
				for(int i = 0; i < readCount1; i++) {
					buffer[i] = (byte)(buffer[i] ^ key[pos++ % keyLen]);
				}
				bas.write(buffer,0,readCount1);
			}
			bas.flush();
			is.close();
			is = null;
			BufferedReader bfr1 = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(bas.toByteArray())));
			String line = null;
			do {
				line = bfr1.readLine();
				if (line == null) {
					break;
				}
				int lineLen = line.length();
				int spacePos = line.indexOf(' ');
				String path = null;
				String md5 = null;
				if (spacePos != ' ' || spacePos == --lineLen) {
					path = line;
				}else {
					path = line.substring(spacePos+1);
					md5 = line.substring(0, spacePos);
				}
				apkFiles.put(path, md5);
			}while(line != null);
			bfr1.close();
			bfr1 = null;
			bas.close();
			bas = null;
			Log.d("GameUtil", "fileSet1 size:" + apkFiles.size());
			if (apkFiles.isEmpty()){
				return;
			}
			// With no version given, this is the running version's folder.
			String localCachePath = getCachePath(context);
			for (Map.Entry<String, String> entry : apkFiles.entrySet()) {
				String fp = localCachePath + entry.getKey();
				if (!new File(fp).exists()) {
					continue;
				}
				String sdkMd5 = computeFileMd5(fp);
				String apkMd5 = apkFiles.get(entry.getKey());
				// Entries without an md5 in the list, or files that cannot be hashed, are skipped.
				if (sdkMd5 == null || apkMd5 == null) {
					continue;
				}
				if (!apkMd5.equals(sdkMd5)) {
					Log.d("GameUtil", "this resource has update:" + fp);
					Log.d("GameUtil", "del old res");
					String zipPath = GameUtil.getZipPath(context, false);
					String twZipPath = GameUtil.getTwLoadPath(context, false);
					if (new File(zipPath).exists()) {
						Log.d("GameUtil", "del zip");
						new File(zipPath).delete();
					}
					if (new File(twZipPath).exists()) {
						Log.d("GameUtil", "del twzip");
						new File(twZipPath).delete();
					}
					deleteDir(new File(getCachePath(context)), "AndroidManifest.xml");
					Log.d("GameUtil", "del old res end");
					PreferencesHelperBridge.clear(context, "lebian_module_domain");
					if (PreferencesHelperBridge.getBoolean(context,
							"lebian_module_dloadinfo", "success", false)) {
						PreferencesHelperBridge.putBoolean(context,
								"lebian_module_dloadinfo", "success", false);
					}
					break;
				}
			}
			Log.d("GameUtil", "check end");
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * In the external files dir and in the app data dir, deletes files named lbdiff-<code>...
	 * whose code is lower than the running version. Example: running 120 deletes lbdiff-110.zip
	 * and keeps lbdiff-120.zip.
	 */
	public void clearDiffZip(Context con) {
		String runningVercode = getRunningVersionCode();
		ArrayList<String> pathList = new ArrayList<String>();
		pathList.add(getExternalDataPath(con));
		pathList.add(con.getApplicationInfo().dataDir);
		int length = pathList.size();
		for (int i = 0; i < length; i++) {
			String path = pathList.get(i);
			File dir = new File(path);
			File[] files = dir.listFiles();
			if (files != null) {
				for (File f : files) {
					String fname = f.getName();
					if (fname.startsWith("lbdiff-")) {
						// The code is the text between "lbdiff-" (7 characters) and the last
						// ".zip", so a .zip.dload partial is matched too.
						String vercode = fname.substring(7, fname.lastIndexOf(".zip"));
						if (Integer.valueOf(vercode) < Integer.valueOf(runningVercode)) {
							f.delete();
						}
					}
				}
			}
		}

	}

	/**
	 * If the running version's finished lbdiff zip exists, it is extracted into that version's
	 * cache folder and deleted, and the result says whether extraction succeeded. Otherwise, when
	 * a folder named like the zip without ".zip" exists, its contents are moved in and false is
	 * returned.
	 */
	public boolean extractZipRes() {
		String runningVercode = GameUtil.getIntance().getRunningVersionCode();
		String path = GameUtil.getResPatchPath(context, Integer.parseInt(runningVercode), false);
		// Example: <root>lbdiff-120.zip gives the folder <root>lbdiff-120.
		String path2 = path.substring(0, path.lastIndexOf("."));
		
		boolean success = false;
		if (path != null && new File(path).exists()) {
			try {
				ZipUtils.extract(context, new File(path), getCachePath(context, runningVercode), 3);
				success = true;
				Log.d("GameUtil","unzip lbdiff success");
			}catch(Exception e) {
				Log.d("GameUtil","unzip lbdiff failed");
				e.printStackTrace();
			}
			// The zip is deleted even after a failed extraction.
			new File(path).delete();
			return success;
		}
		if (new File(path2).exists()) {
			Log.d("GameUtil","cp lbdiff");
			moveDirectory(path2, getCachePath(context, runningVercode));
		}
		return false;
	}

	/**
	 * Builds <md5>_file.zip in the download dir. It holds a .nmd5 list of "md5 name" lines, a
	 * .nmeta zip info file written natively, apk.cfg with channel, package and version, and the
	 * lebianFlag.xml asset. An existing zip for smd5 or md5 is returned without rebuilding. Null
	 * on failure.
	 */
	public String generatePkgMd5InfoFile(String apkPath, String md5, String smd5, boolean patch) {
		Log.d("GameUtil", "pkg md5:" + md5 + " smd5:" + smd5);
		String tempDir = versionManager.getDownloadDir(2097152L);
		String smd5Zip = tempDir + smd5 + "_file.zip";
		if (smd5 != null && new File(smd5Zip).exists()) {
			return smd5Zip;
		}
		String md5Zip = tempDir + md5 + "_file.zip";
		if (new File(md5Zip).exists()) {
			return md5Zip;
		}
		BufferedWriter writer = null;
		try {
			String md5Path = tempDir + md5 + ".nmd5";
			File md5File = new File(md5Path);
			if (md5File.exists()) {
				md5File.delete();
			}
			md5File.getParentFile().mkdirs();
			writer = new BufferedWriter(new FileWriter(md5Path));
			ZipFile zipFile = new ZipFile(new File(apkPath));
			Enumeration<? extends ZipEntry> entries = zipFile.entries();
			while (entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				// 跳过META-INF中除清单与签名文件以外的条目
				if (!entry.isDirectory() && (!name.startsWith("META-INF")
						|| name.endsWith("MANIFEST.MF") || name.endsWith(".RSA")
						|| name.endsWith(".SF"))) {
					// META-INF entries are listed only when they are the manifest or a .SF or .RSA
					// signature file.
					InputStream is = new BufferedInputStream(zipFile.getInputStream(entry));
					writer.write(computeInputStreamMd5(is) + " " + name);
					writer.newLine();
					writer.flush();
					is.close();
				}
			}
			zipFile.close();
			String metaPath = tempDir + md5 + ".nmeta";
			File metaFile = new File(metaPath);
			if (metaFile.exists()) {
				metaFile.delete();
			}
			if (!generateZipInfoFile(apkPath, metaPath)) {
				Log.d("GameUtil", "generateZipInfoFile fail");
				return null;
			}
			String cfgPath = tempDir + "apk.cfg";
			File cfgFile = new File(cfgPath);
			if (cfgFile.exists()) {
				cfgFile.delete();
			}
			cfgFile.getParentFile().mkdirs();
			writer = new BufferedWriter(new FileWriter(cfgPath));
			writer.write("chid:" + getApkMainCh());
			writer.newLine();
			writer.write("cpmeta:" + getClientChId());
			writer.newLine();
			writer.write("pkg:" + context.getPackageName());
			writer.newLine();
			writer.write("vname:" + getVerNameFromApk(apkPath));
			writer.newLine();
			writer.write("vcode:" + getVerCodeFromApk(apkPath, false, true));
			writer.newLine();
			writer.write("supsmall:1");
			writer.flush();
			File md5Target;
			File metaTarget;
			// With patch, the .nmd5 and .nmeta files are renamed after the list file's own raw
			// md5.
			if (patch) {
				Log.d("GameUtil", "is patch3");
				String fileMd5 = computeFileMd5(md5Path, false, true);
				md5Target = new File(tempDir + fileMd5 + ".nmd5");
				md5File.renameTo(md5Target);
				metaTarget = new File(tempDir + fileMd5 + ".nmeta");
				metaFile.renameTo(metaTarget);
			} else {
				md5Target = md5File;
				metaTarget = metaFile;
			}
			// zipFiles deletes these three files after adding them, leaving only the zip.
			File[] files = {md5Target, cfgFile, metaTarget};
			String[] assets = {"lebianFlag.xml"};
			zipFiles(files, new File(md5Zip), assets);
		} catch (Exception e) {
			Log.d("GameUtil", "generatePkgInfoFile fail");
			new File(md5Zip).delete();
			e.printStackTrace();
			return null;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return md5Zip;
	}

	/**
	 * Smaller variant: <md5>_bin.zip with only the .meta zip info and apk.cfg. An existing one is
	 * reused.
	 */
	public String generatePkgZipInfoFile(String apkPath, String md5) {
		String tempDir = versionManager.getDownloadDir(2097152L);
		String binZip = tempDir + md5 + "_bin.zip";
		if (new File(binZip).exists()) {
			return binZip;
		}
		BufferedWriter writer = null;
		try {
			String metaPath = tempDir + md5 + ".meta";
			File metaFile = new File(metaPath);
			if (metaFile.exists()) {
				metaFile.delete();
			}
			metaFile.getParentFile().mkdirs();
			if (!generateZipInfoFile(apkPath, metaPath)) {
				Log.d("GameUtil", "generateZipInfoFile fail");
				return null;
			}
			String cfgPath = tempDir + "apk.cfg";
			File cfgFile = new File(cfgPath);
			if (cfgFile.exists()) {
				cfgFile.delete();
			}
			cfgFile.getParentFile().mkdirs();
			writer = new BufferedWriter(new FileWriter(cfgPath));
			writer.write("chid:" + getApkMainCh());
			writer.newLine();
			writer.write("cpmeta:" + getClientChId());
			writer.newLine();
			writer.write("pkg:" + context.getPackageName());
			writer.newLine();
			writer.write("vname:" + getVerNameFromApk(apkPath));
			writer.newLine();
			writer.write("vcode:" + getVerCodeFromApk(apkPath, false, true));
			writer.newLine();
			writer.write("supsmall:1");
			writer.flush();
			zipFiles(new File[]{metaFile, cfgFile}, new File(binZip));
		} catch (Exception e) {
			Log.d("GameUtil", "generatePkgInfoFile fail");
			e.printStackTrace();
			return null;
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return binZip;
	}

	public boolean generateZipInfoFile(String apkPath, String infoPath) {
		return NativeUtil.generateZipInfoFile(apkPath, infoPath);
	}

	/**
	 * Reads the system build.prop and returns true when any of three listed properties is present;
	 * false when the file cannot be read.
	 */
	public static boolean isMIUI(){
		Properties prop = new Properties();
		try {
			prop.load(new FileInputStream(new File(Environment.getRootDirectory(),"build.prop")));
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
		boolean isMIUI= prop.getProperty("ro.miui.ui.version.code",null)!=null
				||prop.getProperty("ro.miui.ui.version.name",null)!=null
				|| prop.getProperty("ro.miui.internal.storage",null)!=null;
		Logger.log("GameUtil", "IMUI OS: "+isMIUI);
		return isMIUI;
	}

	/**
	 * 判断服务是否开启
	 */
	public static boolean isServiceOpen(Context context,String serviceName, String packageName) {
		// Exact class and package match among up to 10000 running services.
		ActivityManager manager = (ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningServiceInfo> runningServiceInfos = manager
				.getRunningServices(10000);
		for (ActivityManager.RunningServiceInfo serviceInfo : runningServiceInfos) {
			ComponentName component = serviceInfo.service;
			if (!TextUtils.equals(component.getClassName(), serviceName)) {
				continue;
			}
			if (!TextUtils.equals(component.getPackageName(), packageName)) {
				continue;
			}
			return true;

		}
		return false;
	}

	public static boolean isAppInstalled(Context context, String pkg) {
		// GET_UNINSTALLED_PACKAGES also lists apps that were removed but kept their data, so those
		// count as installed.
		final List<ApplicationInfo> packages = context.getApplicationContext().getPackageManager().getInstalledApplications(
				PackageManager.GET_UNINSTALLED_PACKAGES);
		List<String> pkgList = new ArrayList<>();
		for (ApplicationInfo packageInfo : packages) {
			pkgList.add(packageInfo.packageName);
		}
		if (pkgList.contains(pkg)) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 创建一个 Notification
	 *
	 * @param silent 声音和震动是否静默
	 * @param resId  图标
	 * @param title  标题
	 * @param text   内容
	 * @param intent 跳转意图
	 */
	public static Notification createNotification(Context context, boolean silent, int resId,
												  String title, String text, PendingIntent intent) {
		// Uses the legacy builder when the app targets, or the device runs, a release below API
		// 26. That path returns null below API 11 and uses getNotification below API 16. Otherwise
		// one of two channels is used, silent or not. A new channel is created without sound,
		// vibration or lights when silent, and an existing channel is reused as it is.
		String silentChannelId = "lbNotify_Silent";
		String unSilentChannelId = "lbNotify_Unsilent";
		String channelId = silent ? silentChannelId : unSilentChannelId;
		Notification.Builder builder;

		//8.0以上适配
		if (context.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O ||
				android.os.Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				return null;
			}
			builder = new Notification.Builder(context);
			builder.setSmallIcon(resId)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(intent)
					.setOngoing(true)
					.setAutoCancel(true);
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				return builder.getNotification();
			}
		} else {
			NotificationManager manager = (NotificationManager)
					context.getSystemService(Context.NOTIFICATION_SERVICE);
			NotificationChannel channel = manager.getNotificationChannel(channelId);
			if (channel == null) {
				CharSequence channelName = context.getPackageName() + ":lebian";
				int importance = NotificationManager.IMPORTANCE_DEFAULT;
				NotificationChannel nChannel = new NotificationChannel(channelId, channelName, importance);
				nChannel.enableVibration(!silent);
				nChannel.enableLights(!silent);
				//静默时设置声音为null
				if (silent) {
					nChannel.setSound(null,null);
				}
				manager.createNotificationChannel(nChannel);
			}
			builder = new Notification.Builder(context, channelId);
			builder.setSmallIcon(resId)
					.setContentTitle(title)
					.setContentText(text)
					.setContentIntent(intent)
					.setChannelId(channelId)
					.setAutoCancel(true);
		}

		return builder.build();
	}

	/**
	 * The in-memory state wins once this process has set it. At -1 the persisted flag written by
	 * checkCache decides.
	 */
	public static boolean isCacheChecking(Context context){
		boolean checking = false;
		if(isCacheChecking == -1){
			checking = PreferencesHelperBridge.getBoolean(context, "lebian_module_bwbxinfo", "isCacheChecking", false);
		}else{
			checking = isCacheChecking > 0;
		}
		return checking;
	}

	/**
	 * Promotes the service to the foreground with id 99, using a silent notification with icon 0
	 * and no text. Does nothing below API 11, where no notification is built.
	 */
	public static void showNullViewNotification(BGService context) {
		Notification notification = GameUtil.createNotification(context, true, 0, null, null, null);
		if (notification == null) {
			return;
		}
		notification.flags |= Notification.FLAG_NO_CLEAR;
		notification.defaults = 0;
		context.startForeground(99, notification);
	}

	/**
	 * Broadcast limited to this package, carrying the info id as result.
	 */
	public static void sendUpdateInfo(Context con, int key) {
		Log.d("GameUtil", "sendUpdateInfo infoId:" + key);
		Intent intent = new Intent("com.galtenor.open.action.updateInfo");
		intent.setPackage(con.getPackageName());
		intent.putExtra("result", key);
		con.sendBroadcast(intent);
	}

	/**
	 * The newmain preference, else defmain. -1 whenever no SDK jar is installed. getVMVer does the
	 * same with the vm keys.
	 */
	public int getMainVer() {
		int mainVer = -1;
		if (isSdkInstalled()) {
			mainVer = PreferencesHelperBridge.getInt(context,
					"lebian_module_base", "newmain", -1);
			if (mainVer == -1) {
				mainVer = PreferencesHelperBridge.getInt(context,
						"lebian_module_base", "defmain", -1);
			}
		}
		return mainVer;
	}

	public int getVMVer() {
		int vmVer = -1;
		if (isSdkInstalled()) {
			vmVer = PreferencesHelperBridge.getInt(context,
					"lebian_module_base", "newvm", -1);
			if (vmVer == -1) {
				vmVer = PreferencesHelperBridge.getInt(context,
						"lebian_module_base", "defvm", -1);
			}
		}
		return vmVer;
	}

	public static ClassLoader getClassLoader(Context con) {
		if (con.getApplicationContext() != null)
			return con.getApplicationContext().getClassLoader();

		return con.getClassLoader();
	}

	/**
	 * Device profile JSON (API level, release, model, screen, network, IMEI, IMSI, memory,
	 * package, version, MAC) with empty values left out, then encoded as Base64 and URL-encoded.
	 * An empty string without a context or on error.
	 */
	public String getSDKDataParam() {
		if (context == null) {
			return "";
		}
		String apiLvl = getApiLvl();
		String andver = getAndroidVersion();
		String model = getModel();
		String imei = getIMEI(context);
		String imsi = getIMSI(context);
		String screenResolution = getScreenResolution(context);
		String nettype = UserFlagUtil
				.getNetworkTypeName(context);
		String meminfo = getTotalMemory();
		Log.d("GameUtil", "getSDKDataParam totalmem:" + meminfo);
		String pkgname = context.getPackageName();
		String vercode = String.valueOf(getVerCodeFromApk(context.getPackageResourcePath()));
		String mac = getMacAddress();
		JSONObject object = new JSONObject();
		try {
			if (apiLvl != null && apiLvl.length() > 0) {
				object.put("sdkver", apiLvl);
			}
			if (andver != null && andver.length() > 0) {
				object.put("andver", andver);
			}
			if (model != null && model.length() > 0) {
				object.put("model", model);
			}
			if (screenResolution != null && screenResolution.length() > 0) {
				object.put("screen", screenResolution);
			}
			if (nettype != null && nettype.length() > 0) {
				object.put("nettype", nettype);
			}
			if (imei != null && imei.length() > 0) {
				object.put("imei", imei);
			}
			if (imsi != null && imsi.length() > 0) {
				object.put("imsi", imsi);
			}
			if (meminfo != null && meminfo.length() > 0) {
				object.put("meminfo", meminfo);
			}
			if (pkgname != null && pkgname.length() > 0) {
				object.put("pkgname", pkgname);
			}
			if (vercode != null && vercode.length() > 0) {
				object.put("gver", vercode);
			}
			if (mac != null && mac.length() > 0) {
				object.put("mac", mac);
			}
			return URLEncoder.encode(
					Base64.encodeToString(object.toString().getBytes(),
							Base64.DEFAULT), "UTF-8");
		}catch(JSONException e) {
			e.printStackTrace();
		}catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	public String getRunningVersionCode() {
		return getRunningVersionCode(false);
	}
	
	public String getRunningVersionCode(boolean dvmzip) {
		return getRunningVersionCode(dvmzip, false);
	}
	
	/**
	 * Version code of the APK named by the current extraction preference when its saved file
	 * exists, else of the installed APK, as a string. Cache folder names and patch paths in this
	 * class are keyed by it.
	 */
	public String getRunningVersionCode(boolean dvmzip, boolean realVerCode) {
		String runningVersionCode = null;
		String currPkjName = PreferencesHelperBridge.getString(context, 
				"lebian_module_extractinfo", "current", null);
		GameDownloadTask curr = versionManager.parseLocalConfig(currPkjName);
		if (curr != null && curr.savePath != null && new File(curr.savePath).exists()) {
			runningVersionCode = String.valueOf(getVerCodeFromApk(curr.savePath, dvmzip, realVerCode));
		}
		return runningVersionCode == null ? String.valueOf(getVerCodeFromApk(context.getPackageResourcePath(), dvmzip, realVerCode)) : runningVersionCode;
	}
	
	/**
	 * localData.png under the resource root, else under /data/data/<pkg>/, else null.
	 */
	public static String getLocalDataPath(Context con) {
		String localDataPath = null;
		String resRoot = GameUtil.getResRoot(con);
		String dataRoot = "/data/data/" + con.getPackageName() + "/";
		if (new File(resRoot + "localData.png").exists()) {
			localDataPath = resRoot + "localData.png";
		}else if (new File(dataRoot + "localData.png").exists()) {
			localDataPath = dataRoot + "localData.png";
		}

		if (localDataPath == null) {
			if (new File(resRoot + "localData.png").exists()) {
				localDataPath = resRoot + "localData.png";
			}else if (new File(dataRoot + "localData.png").exists()) {
				localDataPath = dataRoot + "localData.png";
			}else {
				localDataPath = null;
			}
		}

		if (localDataPath == null) {
			if (new File(resRoot + "localData.png").exists()) {
				localDataPath = resRoot + "localData.png";
			}else if (new File(dataRoot + "localData.png").exists()) {
				localDataPath = dataRoot + "localData.png";
			}else {
				localDataPath = null;
			}
		}

		return localDataPath;
	}
	
	/**
	 * Full path of main.<verCode>.<pkg>.obb in the obb dir, or null when it does not exist.
	 */
	public String getObbName(String verCode) {
		String packageName = context.getPackageName();
		String path = File.separator + "main." + verCode
				+ "." + packageName + ".obb";
		final String obbPath = getObbPath(context);
		String fullPath = obbPath + path;
		if (new File(fullPath).exists()) {
			return fullPath;
		}
		return null;
	}

	public PackageInfo getPackageInfo(String apkPath) {
		PackageManager pm = context.getPackageManager();
		PackageInfo packageInfo = null;

		try {
			packageInfo = pm.getPackageArchiveInfo(apkPath,
					PackageManager.GET_ACTIVITIES);
		} catch (Exception ex) {
			if (GameUtil.DEBUG) {
				ex.printStackTrace();
			}
		}
		return packageInfo;
	}

	/**
	 * Bundle with the old and new version names and the overlay path. updated is true when the
	 * archive's versionName equals the stored newvername. A parsable archive then becomes the
	 * stored old name and newvername is cleared, so updated is reported only once.
	 */
	public Bundle getParam(String apkPath) {
		Bundle param = new Bundle();
		String newVerName = PreferencesHelperBridge.getString(context,
				"lebian_module_gameinfo", "newvername", null);
		String oldVerName = PreferencesHelperBridge.getString(context,
				"lebian_module_gameinfo", "oldvername", null);
		if (oldVerName == null) {
			try {
				oldVerName = context.getPackageManager().getPackageInfo(
						context.getPackageName(), 0).versionName;
			} catch (Exception ex) {
			}
		}
		PackageInfo packageInfo = getPackageInfo(
				apkPath);
		param.putString("oldvername", oldVerName);
		if (packageInfo != null && packageInfo.versionName != null) {
			param.putString("newvername", packageInfo.versionName);
			if (packageInfo.versionName.equals(newVerName)) {
				param.putBoolean("updated", true);
			}
			PreferencesHelperBridge.putString(context,
					"lebian_module_gameinfo", "oldvername", packageInfo.versionName);
			PreferencesHelperBridge.remove(context,
					"lebian_module_gameinfo", "newvername");
		}
		
		String overlay = PreferencesHelperBridge.getString(context,
				"lebian_module_overlayinfo", "overlay_res", null);
		if(GameUtil.DEBUG)
			Log.d("GameUtil", "overlay=" + overlay);
		param.putString("overlayPath", overlay);
		
		return param;
	}

	/**
	 * MainChId meta-data. Unlike the other lookups it throws a RuntimeException when missing;
	 * every caller in this class calls it inside a catch-all block.
	 */
	public int getApkMainCh() {
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			return appInfo.metaData.getInt("MainChId");
		} catch (Exception e) {
			throw new RuntimeException(
					"No meta-data MainChId found in manifest");
		}
	}
	
	/**
	 * Pid of this uid's process ending in ":lebian.dns" (the last one when several match), else
	 * -1.
	 */
	public int getDownloadPid() {
		int pid = -1;
		try {
			int uiduser = Process.myUid();
			ActivityManager activityManager = (ActivityManager) context
					.getSystemService(Context.ACTIVITY_SERVICE);
			List<ActivityManager.RunningAppProcessInfo> list = activityManager
					.getRunningAppProcesses();
			for (int i = 0; i < list.size(); i++) {

				ActivityManager.RunningAppProcessInfo info = list.get(i);
				if (info.uid == uiduser && info.processName.endsWith(":lebian.dns")) {
					pid = info.pid;
				}

			}
		} catch (Exception e) {
		}
		return pid;
	}

	/**
	 * Whether reports of this type are enabled. A known cached value is returned at once.
	 * Otherwise sdkstctr.php is fetched, at most once every 5 seconds per process name, and the
	 * stct and resmiss tags are parsed. Still-unknown switches then default to on for types 1 to 3
	 * and off for the rest.
	 */
	public boolean getNotifySwitch(int notifyType) {
		if (!getNotifySwitching) {//未在判断阶段
			getNotifySwitching = true;
			switch(notifyType) {
				case NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS:{//下载
					if (notifySwitch1 != -1) {
						return notifySwitch1 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_BWBX_DIALOG_CLICK:{//下载选项
					if (notifySwitch2 != -1) {
						return notifySwitch2 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR:{//下载错误
					if (notifySwitch3 != -1) {
						return notifySwitch3 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_BWBX_RECORD_FILES:{
					if (notifySwitch4 != -1) {
						return notifySwitch4 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_BWBX_TRANS_MISSING:{
					if (notifySwitch5 != -1) {
						return notifySwitch5 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_BWBX_DOWNLOAD_TIME_OVER_LIMIT:{
					if (notifySwitch6 != -1) {
						return notifySwitch6 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_BWBX_MISS_FILE: {
					if (notifySwitch7 != -1) {
						return notifySwitch7 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_SPEED_SWITCH: {
					if (notifySwitch8 != -1) {
						return notifySwitch8 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_SPEED_REPORT: {
					if (notifySwitch9 != -1) {
						return notifySwitch9 == 1 ? true : false;
					}
				}
				break;

				case NOTIFY_TYPE_BWBX_USE_BK_CDN: {
					if (notifySwitch10 != -1) {
						return notifySwitch10 == 1 ? true : false;
					}
				}
				break;

				default:
				break;
			}
			try {
				long lastRunTime = 0;
				long currentTime = 0;
				String currProcessName = getCurProcessName(context);
				// Throttle key per process name, so each process keeps its own last fetch time.
				lastRunTime = PreferencesHelperBridge.getLong(context, "lebian_module_base", "last_switch_" +  currProcessName, 0l);
				currentTime = System.currentTimeMillis();
				// Within 5 seconds of the last successful fetch, an unknown switch is answered
				// false, even for types whose default is on.
				if (currentTime - lastRunTime < 5000) {
					getNotifySwitching = false;
					return false;
				}
				String baseUrl = getBaseUrl("s");
				String urlprewrite = baseUrl + "sdkstctr.php";
				StringBuilder url = new StringBuilder(urlprewrite);
				url.append("?chid=").append(getApkMainCh()).append("&cpmeta=").append(URLEncoder.encode(getClientChId(), "UTF-8"));
				url.append("&vercode=").append(getRunningVersionCode());
				Log.d("GameUtil", "getNotifySwitch URL:" + url.toString());
				// When Build.MANUFACTURER matches one specific maker, the request waits an extra
				// second first.
				if ("FUJITSU".equalsIgnoreCase(Build.MANUFACTURER)) {
					SystemClock.sleep(1000);
				}
				PairHolder response = UserFlagUtil.requestGet(url.toString(), context);
				if (response.intValue == HttpURLConnection.HTTP_OK) {
					// The throttle timestamp is stored only on a 200 reply.
					PreferencesHelperBridge.putLong(context, "lebian_module_base", "last_switch_" +  currProcessName, currentTime);
					String xml = response.stringValue;
					if (xml != null && xml.length() > 0) {
						XmlPullParser parser = Xml.newPullParser();
						StringReader sReader = new StringReader(xml);
						parser.setInput(sReader);
						int type = parser.getEventType();
						while (type != XmlPullParser.END_DOCUMENT) {
							if (type == XmlPullParser.START_TAG) {
								String tag = parser.getName();
								if (tag.equalsIgnoreCase("stct")) {//开关总判断
									// Example: flag 5 turns on types 1 and 3 (masks 1 and 4) and
									// turns off the other five. fasterflag 6 turns on the backup
									// CDN (2) and speed report (4) and turns off speed switch (1).
									int flag = Integer.parseInt(parser.getAttributeValue(null, "flag"));
									int fasterFlag = Integer.parseInt(parser.getAttributeValue(null, "fasterflag"));

									Log.d("GameUtil", "flag=" + flag + " fasterflag = " + fasterFlag);
									notifySwitch1 = (flag & F_NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS) > 0 ? 1 : 0;
									notifySwitch2 = (flag & F_NOTIFY_TYPE_BWBX_DIALOG_CLICK) > 0 ? 1 : 0;
									notifySwitch3 = (flag & F_NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR) > 0 ? 1 : 0;
									notifySwitch4 = (flag & F_NOTIFY_TYPE_BWBX_RECORD_FILES) > 0 ? 1 : 0;
									notifySwitch5 = (flag & F_NOTIFY_TYPE_BWBX_TRANS_MISSING) > 0 ? 1 : 0;
									notifySwitch6 = (flag & F_NOTIFY_TYPE_BWBX_DOWNLOAD_TIME_OVER_LIMIT) > 0 ? 1 : 0;
									notifySwitch7 = (flag & F_NOTIFY_TYPE_BWBX_MISSING_FILE) > 0 ? 1 : 0;
									notifySwitch8 = (fasterFlag & F_NOTIFY_TYPE_SPEED_SWITCH) > 0 ? 1 : 0;
									notifySwitch9 = (fasterFlag & F_NOTIFY_TYPE_SPEED_REPORT) > 0 ? 1 : 0;
									notifySwitch10 = (fasterFlag & F_NOTIFY_TYPE_BWBX_USE_BK_CDN) > 0 ? 1 : 0;

								}
								if (tag.equalsIgnoreCase("resmiss")) {//资源丢失
									// Both times arrive in seconds and are stored in milliseconds;
									// for example, time 30 becomes 30000.
									missingFileTime = Long.parseLong(parser.getAttributeValue(null, "time")) * 1000l;
									intervalTime = Long.parseLong(parser.getAttributeValue(null, "intervaltime")) * 1000l;
								}
							}
							type = parser.next();
						}
					}
				}
			}catch(Exception e) {
				e.printStackTrace();
			}
			// Defaults fill any switch the reply did not set, including after a failed request, so
			// later calls answer from the cache without fetching.
			if (notifySwitch1 == -1) {
				notifySwitch1 = 1;
			}
			if (notifySwitch2 == -1) {
				notifySwitch2 = 1;
			}
			if (notifySwitch3 == -1) {
				notifySwitch3 = 1;
			}
			if (notifySwitch4 == -1) {
				notifySwitch4 = 0;
			}
			if (notifySwitch5 == -1) {
				notifySwitch5 = 0;
			}
			if (notifySwitch6 == -1) {
				notifySwitch6 = 0;
			}
			if (notifySwitch7 == -1) {
				notifySwitch7 = 0;
			}
			if (notifySwitch8 == -1) {
				notifySwitch8 = 0;
			}
			if (notifySwitch9 == -1) {
				notifySwitch9 = 0;
			}
			if (notifySwitch10 == -1) {
				notifySwitch10 = 0;
			}
			getNotifySwitching = false;
		}
		// Reached when a fetch is already in progress or after one. Unknown values use the same
		// defaults as above.
		switch(notifyType) {
			case NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS:
				if (notifySwitch1 == -1) {
					return true;
				}
				return notifySwitch1 == 1 ? true : false;
			case NOTIFY_TYPE_BWBX_DIALOG_CLICK:
				if (notifySwitch2 == -1) {
					return true;
				}
				return notifySwitch2 == 1 ? true : false;
			case NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR:
				if (notifySwitch3 == -1) {
					return true;
				}
				return notifySwitch3 == 1 ? true : false;
			case NOTIFY_TYPE_BWBX_RECORD_FILES:
				if (notifySwitch4 == -1) {
					return false;
				}
				return notifySwitch4 == 1 ? true : false;
			case NOTIFY_TYPE_BWBX_TRANS_MISSING:
				if (notifySwitch5 == -1) {
					return false;
				}
				return notifySwitch5 == 1 ? true : false;
			case NOTIFY_TYPE_BWBX_DOWNLOAD_TIME_OVER_LIMIT:
				if (notifySwitch6 == -1) {
					return false;
				}
				return notifySwitch6 == 1 ? true : false;
			case NOTIFY_TYPE_BWBX_MISS_FILE:
				if (notifySwitch7 == -1) {
					return false;
				}
				return notifySwitch7 == 1 ? true : false;
			case NOTIFY_TYPE_SPEED_SWITCH:
				if (notifySwitch8 == -1) {
					return false;
				}
				return notifySwitch8 == 1 ? true : false;
			case NOTIFY_TYPE_SPEED_REPORT:
				if (notifySwitch9 == -1) {
					return false;
				}
				return notifySwitch9 == 1 ? true : false;
			case NOTIFY_TYPE_BWBX_USE_BK_CDN:
				if (notifySwitch10 == -1) {
					return false;
				}
				return notifySwitch10 == 1 ? true : false;
			default:
				return false;
		}
	}
	
	/**
	 * Name of the calling process, matched by pid, or null.
	 */
	public String getCurProcessName(Context context) {
		int pid = android.os.Process.myPid();
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningAppProcessInfo appProcess : activityManager.getRunningAppProcesses()) {
			if (appProcess.pid == pid) {
				Log.d("GameUtil", "pid=" + pid + ", name=" + appProcess.processName);
				return appProcess.processName;
			}
		}
		return null;
	}

	/**
	 * ClientChId meta-data as a trimmed string, whether it was stored as text or as a number. "0"
	 * when it is absent or unreadable.
	 */
	public String getClientChId() {
		String chId = null;
		try {
			ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			chId = java.util.Objects.toString(appInfo.metaData.get("ClientChId"), null);
			if (chId == null) {
				int intChId = appInfo.metaData.getInt("ClientChId", -123456);
				if (intChId != -123456) {
					chId = String.valueOf(intChId);
				}
			}
		} catch (Exception e) {
			Log.d("GameUtil", "getClientChId e:"+e);
		}
		return (chId == null ? "0" : chId).trim();
	}

	/**
	 * Same lookup on an archive's meta-data, without trimming.
	 */
	public String getClientChIdFromApk(String srcPath) {
		String chId = null;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageArchiveInfo(srcPath, PackageManager.GET_META_DATA);
			ApplicationInfo appInfo = packageInfo.applicationInfo;

			chId = String.valueOf(appInfo.metaData.get("ClientChId"));
			if (chId == null) {
				int intChId = appInfo.metaData.getInt("ClientChId", -123456);
				if (intChId != -123456) {
					chId = String.valueOf(intChId);
				}
			}
		} catch (Exception e) {
			if(DEBUG)
				e.printStackTrace();
		}
		return chId == null ? "0" : chId;
	}

	/**
	 * Deletes every file in the obb folder whose name ends with "<pkg>.obb", whatever its version.
	 */
	public void delOldObb() {
		String packageName = context.getPackageName();
		String obbPath = getObbPath(context);
		File dir = new File(obbPath);
		File files[] = dir.listFiles();
		if (files != null) {
			for (File file : files) {
				String fileName = file.getName();
				if (fileName.endsWith(packageName + ".obb")) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Copies the first entry whose name contains bgKey to targetIn + bgKey, replacing any old
	 * copy, then stops scanning. A matching directory also ends the scan without copying. Returns
	 * false only on an exception; finding no match still returns true.
	 */
	public boolean extractFrame(String apkPath, String targetIn, String bgKey) {
		boolean extracted = true;
        ZipFile zf = null;
        java.io.OutputStream os = null;
        InputStream is = null;
        try{
            zf = new ZipFile(apkPath);
            Enumeration<? extends ZipEntry> zes = zf.entries();  
            ZipEntry ze = null;
            int BUFFER = 1024;  
            byte[] buff = new byte[BUFFER];

            File targetDirFile = new File(targetIn);
            targetDirFile.mkdirs();

            while (zes.hasMoreElements()) {
                ze = zes.nextElement();
                if (ze.getName().indexOf(bgKey, 0) == -1) {
                	continue;
                }
                if(!ze.isDirectory()){
                    String targetFile = targetIn + bgKey;
                    Log.d("GameUtil", "ze.getName() = " + ze.getName() + " target=" + targetFile);
                    if(new File(targetFile).exists()){
                        new File(targetFile).delete();
                    }
                    os = new BufferedOutputStream(new FileOutputStream(targetFile));                    
                    is = new BufferedInputStream(zf.getInputStream(ze));

                    int count;

                    while ((count = is.read(buff, 0, BUFFER)) != -1) {  
                        os.write(buff, 0, count);  
                    }
                    is.close();
                    os.flush();
                    os.close();	
                }
                break;
            }

            zf.close();  

        }catch(Exception ex){
        	extracted = false;
            if(DEBUG) {
            	ex.printStackTrace();
            }
        }
        return extracted;
	}

	/**
	 * Extracts every entry under targetPath, adding a trailing separator first so entry names
	 * append correctly. An entry that resolves outside the target, for example through "../",
	 * aborts with an IOException before it is written. Entries extracted earlier remain. Returns 0
	 * on success.
	 */
	public int unZipFile(File zip, String targetPath) throws IOException {
		if (!targetPath.endsWith(File.separator)) {
			targetPath = targetPath + File.separator;
		}
		ZipFile zf = new ZipFile(zip);
		Enumeration<? extends ZipEntry> zes = zf.entries();
		int BUFFER = 1024;
		byte[] buff = new byte[BUFFER];
		while (zes.hasMoreElements()) {
			ZipEntry ze = zes.nextElement();
			File outFile = new File(targetPath + ze.getName());
			if (!isInsideDir(targetPath, outFile)) {
				zf.close();
				throw new IOException("Zip entry outside target dir: " + ze.getName());
			}
			if (ze.isDirectory()) {
				outFile.mkdir();
				continue;
			}
			outFile.getParentFile().mkdirs();
			BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(outFile));
			BufferedInputStream bis = new BufferedInputStream(zf.getInputStream(ze));
			int count;
			while ((count = bis.read(buff, 0, BUFFER)) != -1) {
				bos.write(buff, 0, count);
			}
			bos.flush();
			bos.close();
			bis.close();
		}
		zf.close();
		return 0;
	}

	/**
	 * Compares canonical paths, so ".." segments and symbolic links are resolved. The
	 * separator-suffixed prefix stops a sibling such as /a/bc from matching the base /a/b.
	 */
	private static boolean isInsideDir(String dir, File file) throws IOException {
		String basePath = new File(dir).getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return filePath.equals(basePath) || filePath.startsWith(prefix);
	}

	public static void switchToDownloadFullRes(Context con) {
		switchToDownloadFullRes(con, 1);
	}

	public static void switchToDownloadFullRes(Context context, int zipType) {
		switchToDownloadFullRes(context, zipType, null);
	}

	/**
	 * Starts the download service in the background for the zip type, then clears check state. It
	 * opens no activity and kills no process.
	 */
	public static void switchToDlFullresBg(Context con, int dlZipType) {
		Log.d("GameUtil", "switchToDownloadFullresBg, zipType: " + dlZipType);
		Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
		intent.setPackage(con.getPackageName());
		intent.putExtra("dlsType", 2);
		intent.putExtra("dlsZipType", dlZipType);
		startService(intent, con);
		getIntance().clearChecked(dlZipType);
	}

	/**
	 * Opens the next-chapter activity with the size still to download, then kills the game's
	 * non-SDK processes and clears check state. The size is the unzipped original size for the zip
	 * type minus the downloaded amount, counted only when the .dload file exists. Example: 300 MB
	 * and 120 MB downloaded pass 180 MB.
	 */
	public static void switchToDownloadFullRes(Context context, int zipType, Bundle extra) {
		Log.d("GameUtil", "switchToDownloadFullRes, zipType: " + zipType + " has bundle:" + (extra != null));
		// Lets a caller that has not set up the singleton still use the size lookups below.
		if (getIntance().getContext() == null) {
			getIntance().setContext(context);
		}
		Intent i = new Intent("com.galtenor.open.action.startNextChapter");
		i.setPackage(context.getPackageName());
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		i.putExtra("gameRunning", true);
		i.putExtra("dlsType", 2);
		i.putExtra("dlsZipType", zipType);
		long downloadSize = 0;
		String resZipPath = zipType == 2 ? GameUtil.getTwLoadPath(context) : GameUtil.getZipPath(context);
		if ((new File(resZipPath)).exists()) {
			downloadSize = BwbxUtil.getDownloadedSize(context);
		}
		long size = getIntance().getOrigSize(true, zipType) - downloadSize;
		i.putExtra("size", size);
		if (extra != null) {
			i.putExtras(extra);
		}
		i.putExtra("extra.lbsdk.hostintent", true);
		context.startActivity(i);
		// killGameProcesses also kills the calling process unless it is an SDK process, in which
		// case the steps after this line do not run.
		getIntance().killGameProcesses(context);
		getIntance().clearChecked(zipType);
		if (zipType != 3) {
			getIntance().clearResPatchInfo();
		}
	}

	/**
	 * True when the manifest's application class name starts with one listed stub class prefix.
	 */
	public static boolean isLejiaguShell(Context con) {
		ApplicationInfo info = null;
		try {
			info = con.getPackageManager().getApplicationInfo(con.getPackageName(),
				PackageManager.MATCH_DEFAULT_ONLY);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		if (info.className != null && info.className.startsWith("com.tencent.StubShell.TxAppEntry")) {
			return true;
		}
		return false;
	}

	public Uri overInstallApkUri(Context con, String filePath) {
		Uri fileUri = null;
		File apkFile = new File(filePath);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.N) {
			String auth = null;
			try {
				ComponentName cName = new ComponentName(con.getPackageName(), "com.galtenor.lebian.base.LBFP");
				ProviderInfo info = con.getPackageManager().getProviderInfo(cName, PackageManager.MATCH_DEFAULT_ONLY);
				auth = info.authority;
			} catch (PackageManager.NameNotFoundException e) {
				if (DEBUG) {
					Log.d("GameUtil", "overInstallApkUri: e2");
				}
				if (DEBUG) {
					e.printStackTrace();
				}
			}
			if (auth == null) {
				auth = context.getPackageName() + ":com.galtenor.kxqp.fp";
			}
			try {
				Class loaderCls = Class.forName("com.galtenor.lebian.base.LBFP", false, con.getApplicationContext().getClassLoader());
				Method m = loaderCls.getDeclaredMethod("getUriForFile", new Class[] { Context.class, String.class, File.class });
				m.setAccessible(true);
				fileUri = (Uri) m.invoke(loaderCls, new Object[] { con.getApplicationContext(), auth, apkFile });
			} catch (Exception e) {
				if (DEBUG) {
					Log.d("GameUtil", "overInstallApkUri: e");
				}
				if (DEBUG) {
					e.printStackTrace();
				}
				fileUri = null;
			}
			if (fileUri != null) {
				if (DEBUG) {
					Log.d("GameUtil", "overInstallApkUri: uri=" + fileUri);
				}
				return fileUri;
			}
			String fpAuth = null;
			try {
				ComponentName cName = new ComponentName(con.getPackageName(), "android.support.v4.content.FileProvider");
				ProviderInfo info = con.getPackageManager().getProviderInfo(cName, PackageManager.MATCH_DEFAULT_ONLY);
				fpAuth = info.authority;
			} catch (PackageManager.NameNotFoundException e) {
				if (DEBUG) {
					e.printStackTrace();
				}
			}
			if (fpAuth != null) {
				try {
					Class loaderCls = Class.forName("android.support.v4.content.FileProvider", false, con.getApplicationContext().getClassLoader());
					Method m = loaderCls.getDeclaredMethod("getUriForFile", new Class[] { Context.class, String.class, File.class });
					m.setAccessible(true);
					fileUri = (Uri) m.invoke(loaderCls, new Object[] { con.getApplicationContext(), fpAuth, apkFile });
				} catch (Exception e) {
					if (DEBUG) {
						e.printStackTrace();
					}
				}
			}
		}
		if (fileUri == null) {
			fileUri = Uri.fromFile(apkFile);
		}
		return fileUri;
	}

	/**
	 * On API 26 and later, with target 26 or later and the app not in the foreground, it starts a
	 * foreground service and marks the intent with startForground. If that throws, and in every
	 * other case, a plain startService is used.
	 */
	public static void startService(Intent intent, Context context) {
		boolean targetVersionsufficient = (context.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O);
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
				targetVersionsufficient && !isForeground(context)) {
			try {
				Log.d("GameUtil", "startForegroundService: ");
				intent.putExtra("startForground", true);
				context.startForegroundService(intent);
				return;
			} catch (Exception e) {
				Logger.log("GameUtil", "startForegroundService err");
				e.printStackTrace();
			}
		}
		context.startService(intent);
	}

	/**
	 * The -v4 folder is tried first. The plain folder is used only if the plain background (saved
	 * as "_0") is absent afterwards.
	 */
	public static void resolveDrawable(String path, String targetIn) {
		File apkFile = new File(path);
		if (!apkFile.exists()) {
			return;
		}

		// Supplies the trailing separator that extractResDrawables needs for its name
		// concatenation.
		if (!targetIn.endsWith("/")) {
			targetIn += File.separator;
		}
		try {
			extractResDrawables(apkFile, "drawable-nodpi-v4", targetIn);
		} catch (IOException e) {
			Log.e("unzip", e.getMessage());
			e.printStackTrace();
		}
		if (!(new File(targetIn + "lebian_main_background_normal_0.jpg").exists())) {
			try {
				extractResDrawables(apkFile, "drawable-nodpi", targetIn);
			} catch (IOException e) {
				Log.e("unzip_v4", e.getMessage());
				e.printStackTrace();
			}
		}
	}

	/**
	 * True only when the named login activity exists in this package and its lbvm_hu_entry
	 * meta-data reads "true". The restart methods then pick the prompt activity.
	 */
	public boolean checkJJ(Context context) {
		if (context == null) {
			return false;
		}
		boolean jjmerged = false;
		String apkjjMerged = "false";
		ComponentName cn = new ComponentName(context.getPackageName(), "cn.jj.combplatlib.activity.JJCombPlatLibLoginActivity");
		try{
			ActivityInfo info = context.getPackageManager().getActivityInfo(cn, PackageManager.GET_META_DATA);
			if (info != null) {
				apkjjMerged = String.valueOf(info.metaData.get("lbvm_hu_entry"));
			}
		}catch(PackageManager.NameNotFoundException e) {
			return false;
		}
		if ("true".equals(apkjjMerged)) {
			jjmerged = true;
		}else {
			jjmerged = false;
		}
		return jjmerged;
	}

	/**
	 * Parses MemTotal from the first line of /proc/meminfo and converts kB to MB by integer
	 * division. Example: 3891234 kB gives "3800MB". Any failure gives "0MB".
	 */
	public String getTotalMemory() {
		long totalKb = 0;
		String path = "/proc/meminfo";
		try{
			FileReader fileReader = new FileReader(path);
			BufferedReader br = new BufferedReader(
					fileReader, 8192);
			// 第一行为 MemTotal，单位为kB
			totalKb = Long.valueOf(br.readLine().split("\\s+")[1]);
			br.close();
		}catch(Exception e){}
		return String.valueOf(totalKb / 1024) + "MB";
	}
	
	/**
	 * Re-reads the first line of the lbpkid asset on every call. A missing asset or a null context
	 * returns the value from the last successful read, or null.
	 */
	public String getPkId() {
		BufferedReader reader = null;
		if (context != null) {
			try {
				reader = new BufferedReader(new InputStreamReader(context.getAssets().open("lbpkid")));
				pkId = reader.readLine();
				reader.close();
			} catch (Exception ex) {
				Log.d("GameUtil", "getPkId:" + ex);
			}
		}
		return pkId;
	}
}
