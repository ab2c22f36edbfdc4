/*
 * A process-wide singleton, obtained through getInstance and bound to a Context by init, that
 * picks where update packages are stored, reads and writes the small XML .cfg descriptors kept
 * beside them, and asks an update server for new versions. queryDlList is the main path. It
 * fingerprints what is installed, builds a picksdkgame.php request and parses the XML reply into
 * GameDownloadTask objects. Along the way it reuses finished or partial local downloads, deletes
 * stale slots and can start upload threads. State shared between calls lives in
 * PreferencesHelperBridge groups (current, next, preinstall, hulist keys) and in the -1/-2 slot
 * folders under baseDir or the external data path. init must run before nearly every other method,
 * since they read context and baseDir.
 */
package com.galtenor.lebian.main;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import com.galtenor.lebian.main.storage.HuListManager;
import com.galtenor.lebian.main.download.BwbxUtil;
import com.galtenor.lebian.main.bwbx.archive.AssetCache;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.SequenceInputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.apache.http.params.HttpParams;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VersionManager {
	/**
	 * Set only by init; until then every method that touches the package manager, assets or
	 * preferences would fail on null.
	 */
	Context context;
	/**
	 * Internal root: the app data dir plus a fixed subfolder, always ending in "/", so slot names
	 * such as pkg-1/ and downloading/ are appended directly.
	 */
	private String baseDir;
	/**
	 * Cached user id, filled lazily by getUid under uidLock and kept for the life of the process.
	 */
	private String uid;
	private Object uidLock;
	private FileWatcher cachedConfig;
	/**
	 * Attempt counter for queryDlList after exceptions. It starts at 1, is bumped before each
	 * retry, and is reset to 1 after a completed query or once the third attempt fails.
	 */
	public int retryCount;
	private Object installLock;
	/**
	 * File modification time of the last package handed to preinstall. A second call for a file
	 * with the same time is refused; resetInstallTime clears it.
	 */
	private long lastInstallModified;
	/**
	 * Serializes building and reading the per-package MD5 info zip in queryDlList, so two queries
	 * never generate the same cached zip at once.
	 */
	private Object patchLock;
	Object lock;
	ItemStore listener;
	/**
	 * Lazily created by getInstance; it is created without a context, so init is still required.
	 */
	private static VersionManager instance;
	
	private VersionManager()
	{
		context = null;
		uid = null;
		uidLock = new Object();
		cachedConfig = null;
		retryCount = 1;
		installLock = new Object();
		patchLock = new Object();
		lock = new Object();
	}

	/**
	 * Reads the second line of a tryflag asset; the first line is read and dropped. The source is
	 * the backup APK of the running version when getCurrentCfgPath returns a path, otherwise the
	 * app's own assets. A missing backup file or a missing entry yields "" rather than null, and
	 * so does a read error.
	 */
	public static String readTryFlag(Context context){
		String path = VersionManager.getInstance().getCurrentCfgPath() ;
		String str = "";
		String info;
		if(path == null){
			info = "no tryflag";
			try {
				InputStream in = context.getAssets().open("tryflag");
				java.io.InputStreamReader inputStreamReader = new
						java.io.InputStreamReader(in, "UTF-8");
				java.io.BufferedReader reader = new
						java.io.BufferedReader(inputStreamReader);
				reader.readLine();
				str = reader.readLine();
				inputStreamReader.close();
				in.close();
				Log.d("VersionManager", "path="+str);
				return str;
			} catch (IOException e) {
			}
		}else{
			// A missing backup APK returns the empty string, so a caller that appends the result,
			// as queryDlList does for od=, sends an empty value instead of "null".
			if(!new File(path).exists()){
				return str;
			}
			try {
				ZipFile zipFile = new ZipFile(path);
				ZipEntry entry = zipFile.getEntry("assets/tryflag");
				if(entry != null){
					InputStream in = zipFile.getInputStream(entry);
					java.io.InputStreamReader inputStreamReader = new
							java.io.InputStreamReader(in, "UTF-8");
					java.io.BufferedReader reader = new
							java.io.BufferedReader(inputStreamReader);
					// The first line is skipped on purpose; only the second line is the value
					// returned.
					reader.readLine();
					str = reader.readLine();
					inputStreamReader.close();
					Log.d("VersionManager", "path1="+str);
				}
				zipFile.close();
				return str;
			} catch (IOException e) {
				info = "no tryflag1";
			}
		}
		Log.d("VersionManager", info);
		return str;
	}
	
	/**
	 * Copies through a sibling ".tmp" file and renames it over newPath, so a half-written copy
	 * never sits at the final name. Parent folders are created as needed, a missing source is only
	 * logged, and any exception is logged and swallowed, so callers cannot tell success from
	 * failure.
	 */
	public static void copyFile(String oldPath, String newPath) {
		Log.d("VersionManager", "copyFile: "+oldPath+ "\n newFile"+newPath);
		try {
			File oldfile = new File(oldPath);
			if (oldfile.exists()) { //文件存在时
				File newfile = new File(newPath+".tmp");
				if(!newfile.getParentFile().exists()){
					newfile.getParentFile().mkdirs();
				}
				InputStream inStream = new BufferedInputStream(new FileInputStream(oldPath));
				FileOutputStream fs = new FileOutputStream(newfile);
				byte[] buffer = new byte[1024 * 50];
				int size = 0;
				while ((size = inStream.read(buffer)) != -1) {
					fs.write(buffer, 0, size);
				}
				inStream.close();  
				fs.flush();
				fs.close();
				// An existing target is deleted before the rename because File.renameTo onto an
				// existing file behaves differently across platforms.
				File target = new File(newPath);
				if(target.exists()){
					Log.d("VersionManager", "copyFile: new path exist");
					target.delete();
				}
				newfile.renameTo(target);
				Log.d("VersionManager", "copyFile: "+target.exists());
			}else{
				Log.d("VersionManager", "copyFile: old is not exist");
			}
		}
		catch (Exception e) {
			e.printStackTrace();
			Log.d("VersionManager", "copyFile: error"+e);
		}
	}	
	
	/**
	 * Synchronized lazy singleton; the returned instance still needs init(Context) before use.
	 */
	public static synchronized VersionManager getInstance()
	{
		if(instance == null) {
			instance = new VersionManager();
		}
		return instance;
	}

	/**
	 * Returns the Content-Length header of a URL opened through UserFlagUtil. It is 0 on any
	 * exception (including a null URL) and -1 when the server sends no length. queryDlList uses it
	 * when the reply gives no expansion size.
	 */
	private long getRemoteContentLength(String url)
	{
		long ret = 0;
		try{
			HttpURLConnection conn = UserFlagUtil.openConnection(new URL(url), null);
			ret = conn.getContentLength();
			conn.disconnect();
		}catch(Exception e){
			e.printStackTrace();
		}
		return ret;
		
	}
	
	/**
	 * Checks that every file listed in the local data index is present, either as a file under
	 * GameUtil.getCachePath or as an inflated entry in AssetCache. Returns false at the first
	 * missing entry and also on any exception, so an unreadable index counts as unfinished.
	 */
	private boolean isDownloadFinished()
	{
		Log.d("VersionManager", "checkDownloadFinish: enter");
		AssetCache cache = null;
		boolean cacheAvailable = false;
		try{
			// The asset cache is consulted only when the workaround applies. Otherwise
			// cacheAvailable stays false, and the short-circuit at the existence check keeps the
			// null cache from being dereferenced.
			if(AssetCache.needsAssetWorkaround(context)){
				//需要读取缓存解压后的数据
				cache = AssetCache.getCache(context, GameUtil.getIntance().getRunningVersionCode(
						false, true));
				cacheAvailable = cache.hasData();
			}
			String mDataPath = GameUtil.getCachePath(context);
			InputStream is = LebianStreams.openLocalDataDefault(context);
			is = new BufferedInputStream(is);
			ByteArrayOutputStream baos=new ByteArrayOutputStream();
			byte[] data = LookupBytes.getData();
			int keyLen = data.length;
			byte[] buf = new byte[1024];
			int len = 0;
			int cnt = 0;
			// A fixed-length header is skipped before decoding, and the key position cnt starts at
			// 0 at the first byte after it.
			is.skip(261);
			while((len = is.read(buf)) != -1) {
				// Each byte is XORed with the key byte at cnt % keyLen. cnt keeps counting across
				// 1024-byte reads, so the key stays aligned over chunk edges. Example: with a
				// 16-byte key, decoded byte 1030 uses key byte 6.
				for(int i = 0; i < len; i++,cnt++) {
					int k = data[cnt%keyLen];
					buf[i] ^= k;			
				}
				baos.write(buf,0, len);  
			}
			is.close();
			InputStream fis =new ByteArrayInputStream(baos.toByteArray());
			BufferedReader br = new BufferedReader(new InputStreamReader(fis));
			String line;
			do {
				line = br.readLine();
				if (line != null) {
					int total = line.length();
					int pos = line.indexOf(' ');
					// When this check passes, the text after the first space is taken as a path
					// relative to the cache path and must exist there or be inflated in the asset
					// cache.
					if (pos == ' ' && pos != total - 1) {
						String msg;
						msg = line.substring(pos + 1);
						File file = new File(mDataPath + msg);
						if (!file.exists() && (!cacheAvailable || !cache.isInflated(msg))) {
							Log.d("VersionManager", "checkDownloadFinish: missing "+msg);
							return false;
						}
					}
				}
			} while (line != null);
			br.close();
        	Log.d("VersionManager", "checkDownloadFinish: success");
			return true;			
		} catch (Exception e) {
            
			e.printStackTrace();
        	Log.d("VersionManager", "checkDownloadFinish: error "+e);
        	return false;
        }				
	}
	
	/**
	 * Returns the remote resource path to report to the server, or null when resources are not
	 * ready or DownloadComponent is disabled. As a side effect it sets the resEnough flag once the
	 * downloaded size reaches the full original size.
	 */
	private String getRemoteResPath()
	{
		String ret = null;
		boolean resReady = PreferencesHelperBridge.getBoolean(context,
				"lebian_module_dloadinfo", "success", false);
		Log.d("VersionManager", "getLbresOldDir success:" + resReady);
		String runningVc = GameUtil.getIntance().getRunningVersionCode(false, true);
		long resSize = GameUtil.getDownloadedSize(context, runningVc);
		long totalSize = GameUtil.getIntance().getOrigSize(false)
								+ GameUtil.getIntance().getOrigSize(false, 2);
		// without the big asset, half of the resources is enough
		if(!BwbxUtil.isBigAsset(context)){
			resReady = resSize >= totalSize*0.5 ? true : false;
		}
		if(resReady && DownloadComponent.isEnabled()){
			ret = GameUtil.getRemoteResPathZip(context);
		}
		// Independent of the returned value, a full download is recorded so other code can see
		// that all resources are present.
		if(resSize >= totalSize){
			PreferencesHelperBridge.putBoolean(context,
					"lebian_module_bwbxinfo", "resEnough", true);
		}
		return ret;
	}
	
	/**
	 * Collects interrupted downloads from the downloading/ folders, external first and internal
	 * second, keyed by gameId. A config for another package is deleted with its files. A config is
	 * kept only if a fixed-name .dload or .expansion.dload file exists beside it, and those fixed
	 * names replace the stored paths.
	 */
	private Map<String,GameDownloadTask> loadPartialDownloads() {
		Map<String, GameDownloadTask> ret = new HashMap<String, GameDownloadTask>();
		String pkg = context.getPackageName();
		File file;
		List<String> dirs = new ArrayList<String>();
		if (GameUtil.getIntance().hasExternalStorage()) {
			String dir = GameUtil.getExternalDataPath(context) + "/lebian/downloading/";
			dirs.add(dir);
		}
		// The internal folder is scanned after the external one. When both hold the same gameId,
		// the internal entry wins and the external files are deleted at the duplicate check.
		dirs.add(baseDir + "downloading/");
		for (String dir : dirs) {
			file = new File(dir);
			if (file.exists()) {
				File[] list = file.listFiles(new CfgFileFilter(this));
				if (list != null) {
					for (File f : list) {
						GameDownloadTask detail = parseLocalConfig(f.getPath());
						File savePathFile = new File(f.getParent(), pkg + ".dload");
						File expanSavePathFile = new File(f.getParent(), pkg + ".expansion.dload");
						if (detail != null) {
							if (!pkg.equals(detail.gameLib)) {
								Log.d("VersionManager", "useless partial " + detail.gameLib);
								new File(detail.cfgPath).delete();
								new File(detail.savePath).delete();
								new File(detail.expanSavePath).delete();
							} else {
								boolean hasFile = false;
								if (savePathFile.exists()) {
									detail.savePath = savePathFile.getAbsolutePath();
									hasFile = true;
								}
								if (expanSavePathFile.exists()) {
									detail.expanSavePath = expanSavePathFile.getAbsolutePath();
									hasFile = true;
								}
								if (hasFile) {
									detail.cfgPath = f.getPath();
									// Only one partial download per gameId is kept; the earlier
									// one's cfg and data files are removed so they do not take up
									// space.
									GameDownloadTask previous = ret.get(detail.gameId);
									if (previous != null) {
										new File(previous.cfgPath).delete();
										new File(previous.savePath).delete();
										new File(previous.expanSavePath).delete();
									}
									ret.put(detail.gameId, detail);
								}
							}
						}
					}
				}
			}
		}
		return ret;
	}	
	
	/**
	 * Chooses a root folder for a download of the given size. External storage is used when it has
	 * more than size + 100 KB free and a probe file can be created there; otherwise baseDir is
	 * used when it has more than size + 20 MB free; otherwise null. Example: 50 MB needs over 70
	 * MB free internally.
	 */
	public String getDownloadDir(long size) {
		String dir = null;
		if (GameUtil.getIntance().hasExternalStorage()
				&& GameUtil.getFreeSpace(Environment.getExternalStorageDirectory()) > size + 1024 * 100) {
			//SDCARD有空间
			String folder = GameUtil.getExternalDataPath(context) + "/lebian/";
			try {
				//尝试写文件
				File file = new File(folder, "writeTest" + android.os.Process.myPid() + android.os.Process.myTid());
				if (!file.exists()) {
					new File(folder).mkdirs();
					file.createNewFile();
				}
				if (file.exists()) {
					try {
						file.delete();
					} catch (Exception e) {
						Log.d("VersionManager", "external storage write error");
					}
					dir = folder;
				} else {
					Log.d("VersionManager", "external storage can not write");
				}
			} catch (Exception e) {
				Log.d("VersionManager", "external storage write error");
			}
		}
		//SDCARD空间不足或者无权写
		if (dir == null) {
			long free = GameUtil.getFreeSpace(baseDir);
			if (free > size + 1024 * 1024 * 20) {
				dir = baseDir;
			}
		}
		return dir;
	}
	
	/**
	 * Like getDownloadDir, but internal storage is preferred unless a global setting routes the
	 * download outside. The external folder is only a candidate after the free-space and write
	 * probe succeed, and it is also the fallback when internal space is short, so the result may
	 * still be null.
	 */
	public String getDownloadDirForSize(long size) {
		String sdcardPath = null;
		String sdcardFolder = null;
		if (GameUtil.getIntance().hasExternalStorage()) {
			File sdcard = Environment.getExternalStorageDirectory();
			sdcardPath = sdcard.getAbsolutePath();
			long free = GameUtil.getFreeSpace(sdcard);
			if (free > size + 1024 * 100) {                            //SDCARD有空间
				sdcardFolder = GameUtil.getExternalDataPath(context) + "/lebian/";
				try {
					//尝试写文件
					File file = new File(sdcardFolder, "writeTest" + android.os.Process.myPid() + android.os.Process.myTid());
					if (!file.exists()) {
						new File(sdcardFolder).mkdirs();
						file.createNewFile();
					}
					if (!file.exists()) {
						Log.d("VersionManager", "external storage can not write");
						sdcardFolder = null;
					}
				} catch (Exception e) {
					Log.d("VersionManager", "external storage write error");
					sdcardFolder = null;
				}
			}
		}
		String folder = null;
		// Only below Android O does the NEWV_LOCATION setting (default 4) apply. Value 4 sends
		// downloads of 50 MB or more to the external folder when external storage is not the
		// /storage/emulated/0 path. Value 5 sends every download there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O){
			int location = GlobalSettingsHelper.getGlobalInt(context, "NEWV_LOCATION", 4);
			if (location == 4) {
				// only large downloads outside the emulated storage go to the external folder
				if ((sdcardPath == null || !sdcardPath.startsWith("/storage/emulated/0"))
						&& size >= 50*1024*1024) {
					folder = sdcardFolder;
				}
			} else if (location == 5) {
				folder = sdcardFolder;
			}
		}
		// No routed folder: use baseDir if it has size + 20 MB free. Example: 10 MB needs over 30
		// MB internally, otherwise the writable external folder, or null, is returned.
		if (folder == null) {
			long free = GameUtil.getFreeSpace(baseDir);
			if (free > size + 1024 * 1024 * 20) {
				return baseDir;
			}
			return sdcardFolder;
		}
		return folder;
	}

	/**
	 * Returns a version slot folder "root/pkg-1/" or "root/pkg-2/". The root comes from
	 * getDownloadDirForSize when install is false and from getDownloadDir when it is true. Null
	 * means no space anywhere.
	 */
	public String getVersionDir(long size, boolean install)
	{
		String ret;
		if(!install){
			ret = getDownloadDirForSize(size);
		}else{
			ret = getDownloadDir(size);
		}
		// Slot choice: -2 is used when the package in use (the hu-list, or the current cfg if
		// there is no hu-list) sits under the same root and its path contains "-1", so a new
		// version never overwrites the running one. Example: current cfg root/pkg-1/g.cfg gives
		// root/pkg-2/.
		if(ret != null){
			String hulist = HuListManager.getCurrentHuList(context);
			boolean inuse2 = false;
			
			if(hulist == null){
				String currentLocal = PreferencesHelperBridge.getString(context,
						"lebian_module_extractinfo", "current", null);
				if(currentLocal != null
					&& currentLocal.startsWith(ret)
					&& currentLocal.contains("-1")){
					inuse2 = true;
				}
			}else{
				if(hulist.startsWith(ret)
					&&hulist.contains("-1")){
					inuse2 = true;
				}
			}
			ret += context.getPackageName() + (inuse2 ? "-2/" : "-1/");
		}
		return ret;
	}
	
	/**
	 * Same slot selection as getVersionDir, but the root always comes from getDownloadDir, so
	 * external storage is preferred.
	 */
	public String getVersionDirForSize(long size)
	{
		String ret = getDownloadDir(size);
		if(ret != null){
			String hulist = HuListManager.getCurrentHuList(context);
			boolean inuse2 = false;
			
			if(hulist == null){
				String currentLocal = PreferencesHelperBridge.getString(context,
						"lebian_module_extractinfo", "current", null);
				if(currentLocal != null
					&& currentLocal.startsWith(ret)
					&& currentLocal.contains("-1")){
					inuse2 = true;
				}
			}else{
				if(hulist.startsWith(ret)
					&&hulist.contains("-1")){
					inuse2 = true;
				}
			}
			ret += context.getPackageName() + (inuse2 ? "-2/" : "-1/");
		}
		return ret;
	}

	public String getBackupDir() {
		// Backups live under GameUtil.getResRoot, not under baseDir, so they survive the slot and
		// downloading/ cleanups in queryDlList.
		return GameUtil.getResRoot(context) + "backup/";
	}
	
	public String getBackupApkPath(String ver)
	{		
		return getBackupDir() + "lbapk_" + ver + ".bak";
	}
	
	/**
	 * Returns the backup APK path for the running version code. readTryFlag, hasCurrentConfig and
	 * isSmallPkgMode open this path as a zip.
	 */
	public String getCurrentCfgPath()
	{
		return getBackupApkPath(GameUtil.getIntance().getRunningVersionCode(false, true));
	}

	public void setListener(ItemStore l)
	{
		listener = l;
	}
		
	/**
	 * Each transfer runs on its own new thread and returns at once; no result or error reaches the
	 * caller.
	 */
	public void startTransfer(String[] paths, String ip, int port, String suffix)
	{
		Runnable r = new VersionUploadTask(this, paths, ip, port, suffix);
		new Thread(r, "VersionManager:startTransfer").start();
	}
	
	public void startTransferPkgMd5Info(String[] paths, String ip, int port, String name, String inavlidateInfo)
	{
		Runnable r = new SocketFileSender(this, paths, ip, port, name, inavlidateInfo);
		new Thread(r, "VersionManager:startTransferPkgMd5Info").start();		
	}	
	
	public void startTransferPkgZipInfo(String[] paths, String ip, int port, String name)
	{
		Runnable r = new ZipSender(this, paths, ip, port, name);
		new Thread(r, "VersionManager:startTransferPkgZipInfo").start();		
	}
	
	/**
	 * True when a backup APK for the running version code exists on disk.
	 */
	public boolean hasCurrentConfig()
	{
		return new File(getCurrentCfgPath()).exists();
	}
	
	/**
	 * The pkg argument is not used; the answer comes only from whether GameUtil reports a running
	 * remote process id above 0.
	 */
	public boolean isRemoteRunning(String pkg)
	{
		return GameUtil.getIntance().remoteRunningPid() > 0;
	}

	/**
	 * Must be called before use. It also gives GameUtil a context, but only if it has none yet, so
	 * an earlier context is never replaced.
	 */
	public void init(Context ctx) {
		context = ctx;
		baseDir = context.getApplicationInfo().dataDir + "/lebian/";
		if (GameUtil.getIntance().getContext() == null) {
			GameUtil.getIntance().setContext(ctx);
		}
	}
	
	/**
	 * Lists the files that make up the installed package. When a downloaded but not yet installed
	 * package exists, only that file is returned. Otherwise it returns the base APK, split APKs on
	 * Lollipop and later, the main obb when a tryflag is present, and the hu-list if requested.
	 */
	public String[] getInstallSourcePaths(boolean includingHuList) {
		String wait = getPendingPreinstallPath();
		if (wait != null) {
			return new String[]{wait};
		}
		Context c = context;
		// LinkedHashSet drops duplicate paths and keeps insertion order. Order matters because
		// computeLbPackageMd5 hashes the files concatenated in this order, and queryDlList uses
		// element 0.
		Set<String> set = new LinkedHashSet<String>();
		set.add(c.getPackageCodePath());
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
			String[] splits = c.getApplicationInfo().splitSourceDirs;
			if(splits != null){
				set.addAll(Arrays.asList(splits));
			}
		}
		if (hasTryFlag()) {
			String obbFile = GameUtil.getObbPath(c) + "/" + "main." + GameUtil.getIntance().getVerCodeFromApk(c.getPackageCodePath(), true)
									+ "." + c.getPackageName() + ".obb";
			if(new File(obbFile).exists()){
				set.add(obbFile);
			}
		}
		if (includingHuList) {
			String hulist = HuListManager.getCurrentHuList(c);
			if (hulist != null) {
				set.add(hulist);
			}
		}
		return set.toArray(new String[0]);
	}
		
	public String[] getSourcePaths()
	{
		return getInstallSourcePaths(false);
	}
	
	/**
	 * Fingerprints the installed package. A single file is hashed by computeFileMd5 with the given
	 * original flag. Several files have their signed-content prefix skipped and the rest chained
	 * through a SequenceInputStream; in that case original is not used. Returns null on any
	 * failure.
	 */
	public String computeLbPackageMd5(boolean original)
	{
		String[] paths = getSourcePaths();
		List<FileInputStream> list = new ArrayList<FileInputStream>();
		try{
			if (paths.length == 1) {
				return GameUtil.getIntance().computeFileMd5(paths[0], original, true);
			}
			for (String path : paths) {
				FileInputStream inputStream = new FileInputStream(path);
				inputStream.skip(GameUtil.getIntance().getSignedContentLength(path));
				list.add(inputStream);
			}
			SequenceInputStream sequenceInputStream = new SequenceInputStream(Collections.enumeration(list));
			String ret = GameUtil.getIntance().computeInputStreamMd5(sequenceInputStream);
			sequenceInputStream.close();
			return ret;
		}catch(Throwable e){
			Log.d("VersionManager", "getLBPackageMd5 fail "+e);
			return null;
		}
	}
	
	/**
	 * Returns the user id, looking first in memory, then in preferences, then asking the server.
	 * uidLock is held across the network request, so concurrent callers wait and then reuse the
	 * same answer instead of each creating a user.
	 */
	public String getUid() {
		synchronized (uidLock) {
			if (uid != null) {
				return uid;
			}
			uid = PreferencesHelperBridge.getString(context, "lebian_module_userinfo", "uid", null);
			if (uid != null) {
				return uid;
			}
			try {
				GameUtil ga = GameUtil.getIntance();
				String userUrl = ga.getBaseUrl("s");
				userUrl += "gensdkuser.php";
				StringBuilder builder = new StringBuilder(userUrl);
				builder.append("?chid=");
				builder.append(ga.getApkMainCh());
				builder.append("&cpmeta=");
				// The client channel id is URL-encoded; the numeric and version fields after it
				// are appended raw.
				builder.append(URLEncoder.encode(ga.getClientChId(), "UTF-8"));
				builder.append("&vercode=");
				builder.append(ga.getRunningVersionCode(false, true));
				String md5 = computeLbPackageMd5(true);
				builder.append("&md5=" + md5);
				builder.append("&type="+ga.getPlatformType());
				builder.append("&sdkver="+ga.getOTAVersion());
				builder.append("&pkg="+context.getPackageName());
				builder.append("&api="+Build.VERSION.SDK_INT);
				builder.append("&release="+Build.VERSION.RELEASE);
				AbTestManager abTestManager = AbTestManager.getInstance(context);
				builder.append("&abbranch="+abTestManager.getBranch());
				try {
					// URLEncoder turns spaces into "+", so they are rewritten as %20. A failure in
					// this optional device block is swallowed and the request still goes out
					// without it.
					builder.append("&brand=" + URLEncoder.encode(android.os.Build.BRAND, "UTF-8").replaceAll("\\+", "%20"));
					builder.append("&manufacturer=" + URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8").replaceAll("\\+", "%20"));
					builder.append("&model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
					builder.append("&product=" + URLEncoder.encode(android.os.Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
				}catch (Exception e){

				}
				builder.append("&data=" + ga.getSDKDataParam());
				String requestUrl = builder.toString();
				Log.d("VersionManager", "getuser URL:"+requestUrl);
				PairHolder holder = UserFlagUtil.requestGet(requestUrl, context);
				Log.d("VersionManager", "genUser=" + holder.intValue);
				if (holder.intValue == HttpURLConnection.HTTP_OK) {
					String data = holder.stringValue;
					// An empty 200 reply returns null and leaves uid unset, so the next call asks
					// the server again.
					if (data == null || data.length() == 0) {
						return null;
					}
					XmlPullParser parser = Xml.newPullParser();
					parser.setInput(new StringReader(data));
					int eventType = parser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						String tagName = null;
						switch (eventType) {
							case XmlPullParser.START_DOCUMENT:
								break;
							case XmlPullParser.START_TAG:
								tagName = parser.getName();
								if (tagName.equalsIgnoreCase("info")) {
									// The uid attribute of an info tag is taken; if several info
									// tags appear, the last one wins.
									uid = parser.getAttributeValue(null, "uid");
									Log.d("VersionManager", "uid=" + uid);
								}
								break;
							default:
								break;
						}
						eventType = parser.next();
					}
				}
				// An empty or "0" uid is not persisted. It is still held in memory for this
				// process, so the server is asked again only after a restart.
				if (uid != null && uid.length() > 0 && !uid.equals("0")) {
					PreferencesHelperBridge.putString(context, "lebian_module_userinfo", "uid", uid);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return uid;
	}
	
	/**
	 * Returns the descriptor named by the "current" preference, but only if its package file still
	 * exists; otherwise null.
	 */
	public GameDownloadTask getCurrentLocalDetail()
	{
		GameDownloadTask ret = parseLocalConfig(PreferencesHelperBridge.getString(context,
				"lebian_module_extractinfo", "current", null));
		if (ret != null && ret.savePath != null && new File(ret.savePath).exists()) {
			return ret;
		} else {
			return null;
		}		
	}
	
	/**
	 * Same as getCurrentLocalDetail, but for the "hulistcurrent" preference.
	 */
	public GameDownloadTask getHuListCurrentDetail()
	{
		GameDownloadTask ret = parseLocalConfig(PreferencesHelperBridge.getString(context,
				"lebian_module_extractinfo", "hulistcurrent", null));
		if (ret != null && ret.savePath != null && new File(ret.savePath).exists()) {
			return ret;
		} else {
			return null;
		}		
	}

	/**
	 * Loads the finished packages in the -1 and -2 slots, internal and, when external storage
	 * exists, external. A slot counts only if both {gameId}.cfg and base.odex.apk exist. Otherwise
	 * its cfg is deleted, so a cfg without a package never survives a call.
	 */
	public List<GameDownloadTask> loadLocalDetails(String gameId) {
		GameUtil ga = GameUtil.getIntance();
		List<GameDownloadTask> ret = new ArrayList<GameDownloadTask>();
		String pkg = context.getPackageName();
		List<String> dirs = new ArrayList<String>();
		String firstDir = baseDir + pkg + "-1/";
		String secondDir = baseDir + pkg + "-2/";
		dirs.add(firstDir);
		dirs.add(secondDir);
		if (ga.hasExternalStorage()) {
			String externalRoot = GameUtil.getExternalDataPath(context) + "/lebian/";
			dirs.add(externalRoot + pkg + "-1/");
			dirs.add(externalRoot + pkg + "-2/");
		}
		for (String dir : dirs) {
			File savePathFile;
			String cfgPath = dir + gameId + ".cfg";
			GameDownloadTask detail = parseLocalConfig(cfgPath);			
			savePathFile = new File(dir, "base.odex.apk");
			if (detail != null && savePathFile.exists()) {
				detail.savePath = savePathFile.getAbsolutePath();
				detail.cfgPath = cfgPath;
				// The obb name main.{versionCode}.{pkg}.obb takes its version code from the app's
				// own APK when the path carries the hu-list marker, and from the downloaded APK
				// otherwise. It is recorded only if the file exists.
				if (detail.savePath.contains("lebian_hu_list-")) {
					savePathFile = new File(dir,
							"main."
									+ ga.getVerCodeFromApk(
									context.getApplicationContext().getPackageCodePath(), true)
									+ "." + pkg + ".obb");
				} else {
					savePathFile = new File(dir,
							"main."
									+ ga.getVerCodeFromApk(savePathFile.getAbsolutePath(), true)
									+ "." + pkg + ".obb");
				}
				if (savePathFile.exists()) {
					detail.expanSavePath = savePathFile.getAbsolutePath();
				}
				ret.add(detail);
			} else {
				new File(cfgPath).delete();
			}
		}
		return ret;
	}

	/**
	 * Only when DeviceInfo.isEmulator is true: copies the APK to the backup path keyed by its own
	 * version code, which getCurrentCfgPath later resolves.
	 */
	public void generateCfgForApk(String apkPath) {
		if (DeviceInfo.isEmulator()) {
			GameUtil gu = GameUtil.getIntance();
			String ver = String.valueOf(gu.getVerCodeFromApk(apkPath, false, true));
			copyFile(apkPath, getBackupApkPath(ver));
		}
	}

	public void writeCfgFile(String srcFile, GameDownloadTask gDetail) {
		writeCfgFile(srcFile, gDetail, true);
	}

	/**
	 * Writes a task as a single ginfo element that parseLocalConfig reads back with the same
	 * attribute names. Expansion-only tasks are never written. An existing file is deleted and
	 * recreated. Errors are logged and swallowed, and the full flag is only logged.
	 */
	public void writeCfgFile(String srcFile, GameDownloadTask gDetail, boolean full) {
		if(gDetail.expansionOnly){
			return;
		}
		try {
			File cfgFile = new File(srcFile);
			if (!cfgFile.exists()) {
				cfgFile.getParentFile().mkdirs();
			} else {
				cfgFile.delete();
			}
			cfgFile.createNewFile();
			String savePath = gDetail.savePath;
			if (gDetail.savePath == null || gDetail.savePath.length() == 0 || gDetail.savePath.equals("null")) {
				int pos = srcFile.lastIndexOf("/");
				String path = srcFile.substring(0, pos);
				pos = path.lastIndexOf("/");
				path = path.substring(0, pos);
				if (gDetail.url != null && gDetail.url.length() > 0) {
					pos = gDetail.url.lastIndexOf("/");
					String fileName = gDetail.url.substring(pos + 1);
					savePath = path + "/jar/" + fileName + ".dload";
				}
			}
			Log.d("VersionManager", "generateCfgFile srcFile = " + srcFile
					+ ",savePath = " + savePath
					+ ", gDetail.savePath = " + gDetail.savePath
					+ ", gDetail.url = " + gDetail.url
					+ ", gDetail.urlBk = " + gDetail.urlBk
					+ ", gDetail.urlBkSec = " + gDetail.urlBkSecond
					+", full="+full);
			RandomAccessFile raf = new RandomAccessFile(cfgFile, "rw");
			StringBuilder builder = new StringBuilder();
			builder.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n");
			builder.append("<game>\n");
			builder.append("<ginfo " + "id=\"" + gDetail.gameId + "\" ");
			builder.append("version=\"" + gDetail.version + "\" ");
			builder.append("level=\"" + gDetail.level + "\" ");
			builder.append("metaversion=\"" + gDetail.metaVersion + "\" ");
			builder.append("gfup=\"" + (gDetail.forceUpdate ? 1 : 0) + "\" ");
			builder.append("abbr=\"" + gDetail.gameLib + "\" ");
			// Null fields are written as the text "null" and read back that way; queryDlList
			// compares expanSavePath against "null" for this reason.
			builder.append("savepath=\"" + savePath + "\" ");
			builder.append("flag=\"" + gDetail.flag + "\" ");
			builder.append("size=\"" + gDetail.size + "\" ");
			builder.append("dmd5=\"" + gDetail.dmd5 + "\" ");
			builder.append("url=\"" + gDetail.url + "\" ");
			builder.append("urlBk=\"" + gDetail.urlBk + "\" ");
			builder.append("urlbksecond=\"" + gDetail.urlBkSecond + "\" ");
			builder.append("omd5=\"" + gDetail.omd5 + "\" ");
			builder.append("nmd5=\"" + gDetail.nmd5 + "\" ");
			builder.append("patch=\"" + gDetail.patch + "\" ");
			builder.append("adl=\"" + (gDetail.autodl ? 1 : 0) + "\" ");
			builder.append("expomd5=\"" + gDetail.expanOmd5 + "\" ");
			builder.append("expdmd5=\"" + gDetail.expanDmd5 + "\" ");
			builder.append("expnmd5=\"" + gDetail.expanNmd5 + "\" ");
			builder.append("expsize=\"" + gDetail.expanSize + "\" ");
			builder.append("expurl=\"" + gDetail.expanUrl + "\" ");
			builder.append("expurlbk=\"" + gDetail.expanUrlBk + "\" ");
			builder.append("expsavepath=\"" + gDetail.expanSavePath + "\" ");
			builder.append("exppatch=\"" + gDetail.expanPatch + "\" ");
			builder.append("prepay=\"" + (gDetail.prepay ? 1 : 0) + "\" ");
			builder.append("rc=\"" + ( gDetail.rc==null ? "0" : gDetail.rc) + "\" ");
			builder.append("gvercode=\"" + gDetail.apkVercode + "\" ");
			// The twice-load attributes are written only when a twice-load URL exists;
			// parseLocalConfig then defaults tsize to "0".
			if(gDetail.twiceLoadUrl != null){
				//add for twice load extend
				builder.append("tpath=\"" + gDetail.twiceLoadUrl + "\" ");
				builder.append("tpathbk=\"" + gDetail.twiceLoadUrlBk + "\" ");
				builder.append("tmd5=\"" + gDetail.tmd5 + "\" ");
				builder.append("tsize=\"" + gDetail.tSize + "\" ");				
			}
			if (gDetail.notifyTitle != null) {
				builder.append("ntftitle=\"" + gDetail.notifyTitle + "\" ");
			}
			if (gDetail.notifyMsg != null) {
				builder.append("ntfmsg=\"" + gDetail.notifyMsg + "\" ");
			}
			builder.append("install=\"" + (gDetail.isInstall ? 1 : 0) + "\" ");
			builder.append("predl=\"" + (gDetail.preDownload ? 1 : 0) + "\" ");
			builder.append("sign=\"" + (gDetail.sign ? "1" : "0") + "\" ");
			builder.append(" />\n");
			builder.append("</game>\n");
			raf.write(builder.toString().getBytes());
			raf.close();
		} catch (Exception e) {
			Log.e("VersionManager", "writeToFile Exception");
			e.printStackTrace();
		}
	}
	
	/**
	 * Shortcut with no HttpParams and type -1. Since type is not 0, the query time is recorded and
	 * failures are broadcast.
	 */
	public List<GameDownloadTask> queryDlList(int queryType) {
		return queryDlList(queryType, null, -1, null);
	}

	/**
	 * Wrapper that turns an exception escaping the full query into a null result instead of
	 * propagating it.
	 */
	public List<GameDownloadTask> queryDlList(int queryType, int type, String exceptList) {
		try {
			return queryDlList(queryType, null, type, exceptList);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("VersionManager", "queryDlList: " + e);
		}
		return null;
	}

	/**
	 * Shows the install prompt for a downloaded package. It acts only when the task is an install
	 * task, its file exists and the app is in the foreground. A top activity whose name starts
	 * with the fixed prompt package prefix suppresses the dialog.
	 */
	public void showUpdatePrompt(GameDownloadTask gDetail)
	{
		if (gDetail != null && gDetail.isInstall && gDetail.savePath != null
			&& new File(gDetail.savePath).exists() && GameUtil.isForeground(context)) {			
			String runPackageName = GameUtil.getTopActivity(context);
			if(runPackageName != null && runPackageName.startsWith("com.galtenor.open")){
				//如果是当前游戏的一些activity，if判断为true，不显示升级提示dialog			
			}else{
				// The activity is started directly with dialog type 3, and the same intent is also
				// handed to BGService as a dialog request.
				Intent i = new Intent("com.galtenor.open.action.startPromptActivity");
				i.setPackage(context.getPackageName());
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				i.putExtra("dialogtype", 3);
				i.putExtra("apkPath", gDetail.savePath);
				i.putExtra("forceUpdate", gDetail.forceUpdate);
				context.startActivity(i); 
				
				Intent intent = new Intent("com.galtenor.open.action.PLAT_DO");
				intent.setPackage(context.getPackageName());
				ComponentName cn = new ComponentName(context.getPackageName(),
						BGService.class.getName());
				intent.setComponent(cn);
				intent.putExtra("activityIntent", i);
				intent.putExtra("type", BGService.typeDialog);
				GameUtil.startService(intent, context);
			}
		}	
	}
	
	/**
	 * Reads a cfg file and builds a GameDownloadTask from its ginfo attributes. Returns null for a
	 * null path, a missing file or empty content. If a number fails to parse, the exception is
	 * caught and null is returned, unless a ginfo element was already parsed earlier in the same
	 * file.
	 */
	public GameDownloadTask parseLocalConfig(String cfgPath) {
		if (cfgPath == null) {
			return null;
		}
		File cfgFile = new File(cfgPath);
		if (cfgFile.exists()) {
			Log.d("VersionManager", "parseLocalConfig:"+cfgPath);
			GameDownloadTask ret = null;
			StringBuilder builder  = new StringBuilder();
			try {
				int len = 0;
				byte[] buf = new byte[1024];
				FileInputStream in = new FileInputStream(cfgFile);
				while ((len = in.read(buf)) > 0) {
					String result = new String(buf, 0, len, "UTF-8");
					builder.append(result);
				}
				in.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			String data = builder.toString();
			if (data == null || data.length() == 0) {
				return null;
			}
			InputStream inputStream;
			try {
				if (data == null || data.trim().equals("")) {
					inputStream = null;
				} else {
					inputStream = new ByteArrayInputStream(data.getBytes());
				}
			} catch (Exception e) {
				Log.d("VersionManager", "parseLocalConfig e" + e);
				e.printStackTrace();
				return null;
			}
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(inputStream, "UTF-8");
				int eventType = parser.getEventType();
				String tagName;
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							tagName = parser.getName();
							if (tagName.equalsIgnoreCase("ginfo")) {
								String gameId = parser.getAttributeValue(null, "id");
								String version = parser.getAttributeValue(null, "version");
								String gameLib = parser.getAttributeValue(null, "abbr");
								String savePath = parser.getAttributeValue(null, "savepath");
								String url = parser.getAttributeValue(null, "url");
								String urlBk = parser.getAttributeValue(null, "urlBk");
								String urlBk2nd = parser.getAttributeValue(null, "urlbksecond");
								String patchStr = parser.getAttributeValue(null, "patch");
								String oldMd5 = parser.getAttributeValue(null, "omd5");
								String newMd5 = parser.getAttributeValue(null, "nmd5");
								String downloadMd5 = parser.getAttributeValue(null, "dmd5");
								String size = parser.getAttributeValue(null, "size");
								String expanOldMd5 = parser.getAttributeValue(null, "expomd5");
								String expanDownloadMd5 = parser.getAttributeValue(null, "expdmd5");
								String expanNewMd5 = parser.getAttributeValue(null, "expnmd5");
								String expanSize = parser.getAttributeValue(null, "expsize");
								String expanUrl = parser.getAttributeValue(null, "expurl");
								String expanUrlBk = parser.getAttributeValue(null, "expurlbk");
								String expanSavePath = parser.getAttributeValue(null, "expsavepath");
								String expanPatchStr = parser.getAttributeValue(null, "exppatch");
								//add for twice load extend
								String twiceLoadUrl = parser.getAttributeValue(null, "tpath");
								String twiceLoadUrlBk = parser.getAttributeValue(null, "tpathbk");
								String tmd5 = parser.getAttributeValue(null, "tmd5");
								String tSize = parser.getAttributeValue(null, "tsize");
								String rc = parser.getAttributeValue(null, "rc");
								String apkVerCode = parser.getAttributeValue(null, "gvercode");
								// Missing sizes default to "0", and level and metaversion to "1",
								// so the Long/Integer parsing below only fails on malformed
								// values, not on absent ones.
								if (size == null) {
									size = "0";
								}
								if (expanSize == null) {
									expanSize = "0";
								}
								if(tSize == null){
									tSize = "0";
								}
								int flag = 0;
								String flagStr = parser.getAttributeValue(null, "flag");
								if (flagStr != null) {
									flag = Integer.parseInt(flagStr);
								}
								String notifyTitle = parser.getAttributeValue(null, "ntftitle");
								String notifyMsg = parser.getAttributeValue(null, "ntfmsg");
								String level = parser.getAttributeValue(null, "level");
								if (level == null) {
									level = "1";
								}
								String metaVer = parser.getAttributeValue(null, "metaversion");
								if (metaVer == null) {
									metaVer = "1";
								}
								boolean forceUpdate = "1".equals(parser.getAttributeValue(null, "gfup"));
								int patch = 0;
								if (patchStr != null && patchStr.length() > 0) {
									patch = Integer.parseInt(patchStr);
								}
								int expanPatch = 0;
								if (expanPatchStr != null) {
									expanPatch = Integer.parseInt(expanPatchStr);
								}
								String adl = parser.getAttributeValue(null, "adl");
								boolean autoDl = false;
								if (adl != null && adl.equals("1")) {
									autoDl = true;
								}
								String installValue = parser.getAttributeValue(null, "install");
								boolean isInstall = false;
								if (installValue != null && installValue.equals("1")) {
									isInstall = true;
								}
								String preDl = parser.getAttributeValue(null, "predl");
								boolean preDownload = false;
								if (preDl != null && preDl.equals("1")) {
									preDownload = true;
								}
								// sign defaults to true when the attribute is absent; any value
								// other than "1" makes it false.
								String signStr = parser.getAttributeValue(null, "sign");
								boolean sign = true;
								if (signStr != null) {
									sign = signStr.equals("1");
								}
								boolean prepay = "1".equals(parser.getAttributeValue(null, "prepay"));
								// If the recorded package is gone, a sibling .odex.apk in the
								// matching jar folder is used. Example: /x/config/g.cfg points to
								// /x/jar/g.odex.apk.
								if (savePath == null || !new File(savePath).exists()) {
									String jarPath = cfgPath.replace("/config/", "/jar/");
									String odexPath = jarPath.substring(0, jarPath.lastIndexOf('.')) + ".odex.apk";
									if (new File(odexPath).exists()) {
										savePath = odexPath;
									}
								}
								Log.d("VersionManager", "gameId=" + gameId + " version=" + version + " level="
										+ level + " gameLib=" + gameLib
										);
								// A new task is built for each ginfo element, so if a file held
								// several, the last one would be returned.
								ret = new GameDownloadTask(gameId, gameLib, url, urlBk, urlBk2nd, savePath,
										cfgPath, Long.parseLong(size), version, level, metaVer, forceUpdate, patch, oldMd5,
										newMd5, downloadMd5, autoDl, flag, notifyTitle, notifyMsg,
										isInstall, preDownload, sign, expanOldMd5, expanDownloadMd5, expanNewMd5,
										Long.parseLong(expanSize), expanUrl, expanUrlBk, expanSavePath,
										expanPatch, prepay, twiceLoadUrl, twiceLoadUrlBk
										, tmd5, Integer.parseInt(tSize), rc, apkVerCode);
							}
							break;
						case XmlPullParser.END_TAG:
							break;
						default:
							break;

					}
					eventType = parser.next();
				}
				inputStream.close();
			} catch (XmlPullParserException e1) {
				e1.printStackTrace();
			} catch (Exception e2) {
				e2.printStackTrace();
			}
			return ret;
		} else {
			return null;
		}
	}
	
	/**
	 * Returns the package path of the "current" descriptor when the file exists and the task is
	 * not flagged as install, meaning a downloaded package that has not been installed yet.
	 * Otherwise null.
	 */
	public String getPendingPreinstallPath() {
		GameDownloadTask currentDetail = parseLocalConfig(PreferencesHelperBridge.getString(context, "lebian_module_extractinfo", "current", null));
		if (currentDetail != null && currentDetail.savePath != null && new File(currentDetail.savePath).exists() && !currentDetail.isInstall) {
			return currentDetail.savePath;
		}
		return null;
	}	
	
	public boolean hasPendingInstall()
	{
		return getPendingPreinstallPath() != null;
	}
	
	/**
	 * True when the zip at apkPath has an assets/tryflag entry; a null or missing path, or any zip
	 * error, gives false.
	 */
	public boolean hasTryFlagInApk(String apkPath) {
		boolean isSmallPackage = false;
		Log.d("VersionManager", "isSmallPkg filePath:"+apkPath);
		if(apkPath != null && new File(apkPath).exists()){
			try {
				ZipEntry entry  = new ZipFile(apkPath).getEntry("assets/tryflag");
				Log.d("VersionManager", "isSmallPkg entry:"+entry);
				if(entry != null){
					isSmallPackage = true;
				}
			}catch (Exception e){

			}
		}
		return isSmallPackage;
	}

	public boolean isTopPackage(String pkg) {
		// Only the top task is requested. On Android 5.0 and later getRunningTasks may report only
		// the caller's own tasks.
		List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) context
				.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
		if (tasks != null && tasks.size() > 0) {
			String runPackageName = tasks.get(0).topActivity.getPackageName();
			Log.d("VersionManager", "runPackageName=" + runPackageName);
			if (runPackageName.length() > 0 && runPackageName.equals(pkg)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when a pending package exists and its zip contains assets/tryflag.bak. queryDlList
	 * then reports mergedpkg and takes od from readTryFlag.
	 */
	public boolean isMergePkg() {
		if (!hasPendingInstall()) {
			return false;
		}
		boolean isMergePackage = false;
		String filePath = getPendingPreinstallPath();
		Log.d("VersionManager", "isSmallPkg filePath:"+filePath);
		if(filePath != null && new File(filePath).exists()){
			try {
				ZipFile zipFile = new ZipFile(filePath);
				ZipEntry entry  = zipFile.getEntry("assets/tryflag.bak");
				Log.d("VersionManager", "isSmallPkg entry:"+entry);
				if(entry != null){
					isMergePackage = true;
				}
				zipFile.close();
			}catch (Exception e){
				Log.d("VersionManager", "isMergePkg: "+e);
			}
		}
		return isMergePackage;
	}	
	
	/**
	 * Small-package mode holds if the current source (pending package or own assets) has a
	 * tryflag, or if the backup APK for the running version has one.
	 */
	public boolean isSmallPkgMode()
	{
		boolean ret = hasTryFlag();
		if(hasCurrentConfig()) {
			ret = ret || hasTryFlagInApk(getCurrentCfgPath());
		}
		return ret;	
	}	
	
	/**
	 * Looks in the app's own assets when nothing is pending, and otherwise inside the pending
	 * package's zip. Any error counts as no flag.
	 */
	public boolean hasTryFlag()
	{
		if (!hasPendingInstall()) {
			try {
				context.getAssets().open("tryflag");
				return true;
			}catch (IOException e){
			}
		}else {
			String filePath = getPendingPreinstallPath();
			Log.d("VersionManager", "isSmallPkg filePath:" + filePath);
			if(filePath != null && new File(filePath).exists()){
				ZipFile zipFile = null;
				try {
					zipFile   =   new   ZipFile(filePath);
					ZipEntry   entry   =   zipFile.getEntry("assets/tryflag");
					Log.d("VersionManager", "isSmallPkg entry:"+entry);
					if(entry != null){
						return true;
					}
				}catch (Exception e){
				}

			}
		}
		return false;
	}

	/**
	 * Hands a downloaded package to the remote plugin manager under installLock. A package whose
	 * file time equals the last one handed over returns -1 without a remote call. A missing file
	 * has time 0, which equals the initial and reset value, so it also gets -1.
	 */
	public int preinstall(String cfgPath, String savePath) {
		Log.d("VersionManager", "before preinst");
		synchronized (installLock) {
			if (new File(savePath).lastModified() == lastInstallModified) {
				Log.d("VersionManager", "someone else installed");
				return -1;
			}
			int ret = PluginManagerClient.getInstance(context).getRemoteInt(0, savePath, 65538);
			Log.d("VersionManager", "preinst=" + ret);
			// Results 1 and -1 mark the file as handled and store cfgPath as the preinstall
			// preference, which queryDlList checks so the same cfg is not preinstalled again.
			// Other results, such as -2, are left for the caller to handle.
			if (ret == 1 || ret == -1) {
				lastInstallModified = new File(savePath).lastModified();
				PreferencesHelperBridge.putString(context, "lebian_module_extractinfo", "preinstall", cfgPath);
			}
			return ret;
		}
	}
	
	public void resetInstallTime() {
		lastInstallModified = 0;		
	}
	
	/**
	 * Asks the server for updates and returns the tasks to download. Before the request it
	 * fingerprints the current package. While reading the reply it reuses or deletes local slot
	 * and partial downloads and sets paths. It also broadcasts a result code and retries up to
	 * twice after an exception. type 0 is quiet: no query time and no -1 broadcast.
	 */
	public List<GameDownloadTask> queryDlList(int queryType, HttpParams advParams,
											  int type, String exceptList) {
		if (type != 0) {
			long now = System.currentTimeMillis();
			PreferencesHelperBridge.putLong(context,
					"lebian_module_queryinfo", "lastQueryTime", now);
		}
		Log.d("VersionManager", "queryDlList entered queryType="
				+ type + ", retry=" + retryCount + ", uflag=" + queryType);
		Set<String> retrySet = null;
		// The previous download errors and query result are cleared first, so stale values never
		// outlive this query.
		PreferencesHelperBridge.clear(context, "lebian_module_dloaderror");
		PreferencesHelperBridge.remove(context, "lebian_module_gameinfo", "queryUpdateResult");
		List<GameDownloadTask> ret = new ArrayList<GameDownloadTask>();
		GameUtil ga = GameUtil.getIntance();
		try {
			// picktype is sent as tp. It stays 1 unless a current downloaded package exists; in
			// that case the fingerprints come from that package and picktype becomes 2.
			int picktype = 1;
			String pkg = context.getPackageName();
			String currentCfg = PreferencesHelperBridge.getString(context,
					"lebian_module_extractinfo", "current", null);
			GameDownloadTask currentDetail = parseLocalConfig(currentCfg);
			String obbName = ga.getObbName(ga.getRunningVersionCode(true));
			String obbmd5 = ga.computeFileMd5(obbName, true, true);
			String md5 = null;
			String rmd5 = null;
			if (currentDetail != null && currentDetail.savePath != null
					&& new File(currentDetail.savePath).exists()) {
				md5 = ga.computeFileMd5(currentDetail.savePath, true, true);
				// For patch 3, rmd5 is the name of the first .nmd5 entry in an MD5 info zip.
				// Example: entry abc.nmd5 gives rmd5 abc. The zip {md5}_file.zip is looked for
				// under the external root and then the data dir, needs a non-zero length, and is
				// generated when neither exists.
				if (currentDetail.patch == 3) {
					synchronized (patchLock) {
						String md5InfoZip = null;
						String curPath = GameUtil.getExternalDataPath(context);
						String cachedZip = null;

						for (String root : new String[]{
								curPath,
								context.getApplicationInfo().dataDir}) {
							cachedZip = root + "/lebian/" + md5 + "_file.zip";
							if (new File(cachedZip).exists() &&
									new File(cachedZip).length() > 0) {
								break;
							}
							cachedZip = null;
						}
						if (cachedZip == null) {
							md5InfoZip = ga.generatePkgMd5InfoFile(
									currentDetail.savePath, md5, md5InfoZip, true);
						} else {
							md5InfoZip = cachedZip;
						}

						ZipFile zip = new ZipFile(md5InfoZip);
						Enumeration<?> en = zip.entries();
						while (en.hasMoreElements()) {
							ZipEntry ze = (ZipEntry) en.nextElement();
							String path = ze.getName();
							// An entry name with "../" aborts the whole query with an IOException,
							// which lands in the retry handler below.
							if (path.contains("../")) {
								throw new IOException("entry name contains illegal characters ../");
							}
							if (path.endsWith(".nmd5")) {
								rmd5 = path.substring(0, path.lastIndexOf("."));
								break;
							}
						}
						zip.close();
					}
				} else {
					// Otherwise rmd5 is the file's computeFileMd5 with original false, replaced by
					// getRealMd5 when that returns a value.
					rmd5 = ga.computeFileMd5(currentDetail.savePath, false, true);
					String realMd5 = ga.getRealMd5(rmd5, currentDetail.savePath);
					if (realMd5 != null) {
						rmd5 = realMd5;
					}

				}
				picktype = 2;
			}
			// No current downloaded package: fingerprint the installed package. Without a hu-list,
			// md5 and rmd5 come from computeLbPackageMd5(true/false). With one, md5 is its suffix,
			// and rmd5 comes from the MD5 info zip when the hu-list descriptor has patch 5.
			if (md5 == null) {
				String hulist = HuListManager.getCurrentHuSuffix(context);
				if (hulist == null) {
					md5 = computeLbPackageMd5(true);
					rmd5 = computeLbPackageMd5(false);
				} else {
					md5 = hulist;
					GameDownloadTask hulistCurrent = parseLocalConfig(PreferencesHelperBridge.getString(context,
							"lebian_module_extractinfo", "hulistcurrent", null));
					if(hulistCurrent.patch == 5){
						synchronized (patchLock) {
							String md5InfoZip = null;
							String curPath = GameUtil.getExternalDataPath(context);
							String cachedZip = null;

							for (String root : new String[]{
									curPath,
									context.getApplicationInfo().dataDir}) {
								cachedZip = root + "/lebian/" + hulist + "_file.zip";
								if (new File(cachedZip).exists() &&
										new File(cachedZip).length() > 0) {
									break;
								}
								cachedZip = null;
							}
							if (cachedZip == null) {
								// The info zip is generated from element 0 of the install sources,
								// which is the pending package if there is one, else the base APK.
								md5InfoZip = ga.generatePkgMd5InfoFile(getInstallSourcePaths(true)[0], hulist, md5InfoZip, true);
							} else {
								md5InfoZip = cachedZip;
							}

							ZipFile zip = new ZipFile(md5InfoZip);
							Enumeration<?> en = zip.entries();
							while (en.hasMoreElements()) {
								ZipEntry ze = (ZipEntry) en.nextElement();
								String path = ze.getName();
								if (path.contains("../")) {
									throw new IOException("entry name contains illegal characters ../");
								}
								if (path.endsWith(".nmd5")) {
									rmd5 = path.substring(0, path.lastIndexOf("."));
									break;
								}
							}
							zip.close();
						}
					}
				}
			}
			String requestUrl = ga.getBaseUrl() + "picksdkgame.php";
			StringBuilder builder = new StringBuilder(requestUrl);
			builder.append("?chid=" + ga.getApkMainCh());
			builder.append("&cpmeta=" + URLEncoder.encode(ga.getClientChId(), "UTF-8"));
			builder.append("&vercode=" + ga.getRunningVersionCode(false, true));
			builder.append("&rvc=" + ga.getRunningVersionCode());
			builder.append("&imei=");
			builder.append(ga.getMd5AndroidId());
			builder.append("&tp=" + picktype);
			builder.append("&md5=" + md5);
			builder.append("&rmd5=" + rmd5);
			if(obbmd5 != null){
				builder.append("&obbmd5=" + obbmd5);
			}
			builder.append("&picklvl=21");
			builder.append("&uflag=" + queryType);
			builder.append("&pkg=" + pkg);
			builder.append("&type=" + ga.getPlatformType());
			if (exceptList != null) {
				builder.append("&cusch=" + URLEncoder.encode(exceptList, "UTF-8"));
			}
			String savedUid = PreferencesHelperBridge.getString(context,
					"lebian_module_userinfo", "uid", null);
			if (savedUid != null) {
				builder.append("&uid=" + savedUid);
			}
			builder.append("&api=" + Build.VERSION.SDK_INT);
			builder.append("&release=" + Build.VERSION.RELEASE);
			builder.append("&sdkver=" + ga.getOTAVersion());
			builder.append("&language=");
			builder.append(URLEncoder.encode(ga.getLanguage(ga.getContext()), "UTF-8"));
			builder.append("&country=");
			builder.append(URLEncoder.encode(ga.getCountry(ga.getContext()), "UTF-8"));
			String cpuAbi = Build.CPU_ABI;
			// x86 is reported as armeabi when GameUtil.isX86Exist is false, so the server picks a
			// package the device can run.
			if ("x86".equals(cpuAbi) && !ga.isX86Exist(context)) {
				cpuAbi = "armeabi";
			}
			builder.append("&ncpuabi=" + URLEncoder.encode(cpuAbi, "UTF-8").replaceAll("\\+", "%20"));
			try {
				builder.append("&brand=" + URLEncoder.encode(android.os.Build.BRAND, "UTF-8").
						replaceAll("\\+", "%20"));
				builder.append("&manufacturer=" + URLEncoder.encode(android.os.Build.MANUFACTURER, "UTF-8").
						replaceAll("\\+", "%20"));
				builder.append("&model=" + URLEncoder.encode(android.os.Build.MODEL, "UTF-8").replaceAll("\\+", "%20"));
				builder.append("&product=" + URLEncoder.encode(android.os.Build.PRODUCT, "UTF-8").replaceAll("\\+", "%20"));
				builder.append("&sign=" + ga.getSignature(ga.getContext()));
			}catch (Exception e){

			}
			String pkgRemoteResPath = null;
			// smallpkg is -1 when GameUtil.isBwbx is false; otherwise it is 1 or 0.
			// pkgRemoteResPath is set only in the last branch, and later it also allows an
			// expansion save path under internal storage.
			if(GameUtil.isBwbx(context) == false){
				builder.append("&smallpkg=-1");
			}else{
				builder.append("&smallpkg=" + (isSmallPkgMode() ? "1" : "0"));
				if ((isMergePkg())) {
					builder.append("&mergedpkg=1");
					//add for jar exists but res unzipped, need specify od=
					builder.append("&od="+readTryFlag(context));
				} else {
					String updatePath = PreferencesHelperBridge.getString(context,
							"lebian_module_bwbxinfo", "game_update_path", null);
					// No od is sent while a stored game update path exists, or while
					// DeviceInfo.isEmulator is true and isDownloadFinished fails.
					if ((DeviceInfo.isEmulator() && !isDownloadFinished())
						|| (updatePath != null && updatePath.length() != 0)) {
						//skip, update res exists
					} else {
						pkgRemoteResPath = getRemoteResPath();
						if (pkgRemoteResPath != null && pkgRemoteResPath.length() > 0) {
							builder.append("&od=" + pkgRemoteResPath);
						}
					}
				}
			}
			builder.append("&supsmall=" + 1);
			if (DeviceInfo.isEmulator()) {
				builder.append("&emulatorname=" + DeviceInfo.getEmulatorName());
			}
			String queryUrl = builder.toString();
			PairHolder holder = UserFlagUtil.requestGet(queryUrl, context);
			// A non-200 reply returns the empty list with no retry; only exceptions trigger a
			// retry.
			if (holder.intValue == HttpURLConnection.HTTP_OK) {
				String data = holder.stringValue;
				if (data == null || data.length() == 0) {
					if (type != 0) {
						GameUtil.sendUpdateInfo(context, -1);
					}
					return ret;
				}
				ByteArrayInputStream is;
				if (data == null || data.trim().equals("")) {
					is = null;
				} else {
					is = new ByteArrayInputStream(data.getBytes());
				}
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(is, "UTF-8");
				int eventType = parser.getEventType();
				String tagName;
				String upFlag = null;
				String ruleList = null;
				boolean hasGlist = false;
				boolean prepay = false;
				// Partial downloads are loaded once, before parsing, so each glist entry can be
				// matched against them by gameId.
				Map<String,GameDownloadTask> partialDownloads = loadPartialDownloads();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					switch (eventType) {
						case XmlPullParser.START_DOCUMENT:
							break;
						case XmlPullParser.START_TAG:
							tagName = parser.getName();
							// Any gamelist tag, now or in an earlier query, stored as hasReturn,
							// keeps the cleanup at the end from wiping the slot folders.
							if (tagName.equalsIgnoreCase("gamelist")) {
								PreferencesHelperBridge.putBoolean(context, "lebian_module_extractinfo", "hasReturn", true);
								hasGlist = true;
							}
							// listpack must come before its glist tags. Its upflag decides what
							// the following glist means: 1 uploads the install sources, 2 sends
							// MD5 info, 3 sends zip info, 0 or 4 describe update packages.
							if (tagName.equalsIgnoreCase("listpack")) {
								upFlag = parser.getAttributeValue(null, "upflag");
								ruleList = parser.getAttributeValue(null, "rc");
								prepay = "1".equals(parser.getAttributeValue(null, "pp"));
							} else if (upFlag != null
									&& (upFlag.equals("1") && tagName
									.equalsIgnoreCase("glist"))) {
								parser.getAttributeValue(null, "umd5");
								String ip = parser.getAttributeValue(null, "us");
								int port = Integer.parseInt(parser
										.getAttributeValue(null, "up"));
								startTransfer(getInstallSourcePaths(true), ip, port, rmd5);
							} else if (upFlag != null
									&& (upFlag.equals("2") && tagName
									.equalsIgnoreCase("glist"))) {
								String umd5 = parser.getAttributeValue(null, "umd5");
								String ip = parser.getAttributeValue(null, "us");
								int port = Integer.parseInt(parser
										.getAttributeValue(null, "up"));
								// If the server names the obb's MD5, only the obb is described;
								// otherwise all install sources are described under md5.
								if (TextUtils.equals(umd5, obbmd5)) {
									startTransferPkgMd5Info(new String[]{obbName}, ip, port,
											umd5, obbmd5);
								} else {
									String[] array = getInstallSourcePaths(true);
									startTransferPkgMd5Info(array, ip, port, umd5, md5);
								}
							} else if (upFlag != null
									&& (upFlag.equals("3") && tagName
									.equalsIgnoreCase("glist"))) {
								String umd5 = parser.getAttributeValue(null, "umd5");
								String ip = parser.getAttributeValue(null, "us");
								int port = Integer.parseInt(parser
										.getAttributeValue(null, "up"));
								// Both transfers can start when umd5 matches the package and the
								// obb fingerprints.
								if (umd5.equals(md5)) {
									startTransferPkgZipInfo(getInstallSourcePaths(true), ip, port, rmd5);
								}
								if (umd5.equals(obbmd5)) {
									startTransferPkgZipInfo(new String[]{obbName},
											ip, port, obbmd5);
								}
							} else if (upFlag != null
									&& (upFlag.equals("0") || upFlag.equals("4"))) {
								if (tagName.equalsIgnoreCase("glist")) {
									String gameId = parser.getAttributeValue(null, "gid");
									// The package name is always this app's own; the server's
									// entry does not supply it.
									String packageName = context.getPackageName();
									String url = parser.getAttributeValue(null, "gpath");
									String size = parser.getAttributeValue(null, "gsize");
									String version = parser.getAttributeValue(null, "gver");
									String patchStr = parser.getAttributeValue(null, "patch");
									String oldMd5 = parser.getAttributeValue(null, "omd5");
									String newMd5 = parser.getAttributeValue(null, "nmd5");
									String dloadMd5 = parser.getAttributeValue(null, "dmd5");
									String urlBk = parser.getAttributeValue(null, "gpathbk");
									String secondUrl = parser.getAttributeValue(null, "gaddpath");
									String expanOldMd5 = parser.getAttributeValue(null, "oomd5");
									String expanDloadMd5 = parser.getAttributeValue(null, "odmd5");
									String expanNewMd5 = parser.getAttributeValue(null, "nomd5");
									String expanSize = parser.getAttributeValue(null, "odsize");
									if (expanSize == null) {
										expanSize = "0";
									}
									String expanUrl = parser.getAttributeValue(null, "opath");
									String expanUrlBk = parser.getAttributeValue(null, "opathbk");
									String nTitle = parser.getAttributeValue(null, "notifytitle");
									if (nTitle != null) {
										// A literal backslash followed by n in the attribute
										// becomes a real line break for notifications.
										nTitle = nTitle.replace("\\n", "\n");
									}
									String nMsg = parser.getAttributeValue(null, "notifymsg");
									if (nMsg != null) {
										nMsg = nMsg.replace("\\n", "\n");
									}
									String signStr = parser.getAttributeValue(null, "sign");
									// sign defaults to "1" and is parsed as an int. A non-numeric
									// value, like a missing gsize or patch, throws and sends the
									// whole query to the retry handler.
									if (signStr == null) {
										signStr = "1";
									}
									String flagStr = parser.getAttributeValue(null, "flag");
									int flag = 0;
									if (flagStr != null) {
										flag = Integer.parseInt(flagStr);
									}
									String level = parser.getAttributeValue(null, "glvl");
									if (level == null) {
										level = "1";
									}
									boolean forceUpdate = "1".equals(parser.getAttributeValue(null, "gfup"));
									String metaVer = parser.getAttributeValue(null, "mver");
									if (metaVer == null) {
										metaVer = "1";
									}
									boolean autoInit = "1".equals(parser.getAttributeValue(null, "gins"));
									// When the server did not ask for install and
									// GameUtil.isLejiaguShell is true with sign 1, install is
									// forced anyway. This happens when GameUtil.isSpecificDir is
									// true, or on a Samsung device below Lollipop when
									// DeviceInfo.isEmulator is false.
									if (!autoInit && GameUtil.isLejiaguShell(context) && Integer.parseInt(signStr) == 1) {
										if (!GameUtil.isSpecificDir(context)) {
											if ("samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER)) {
												if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.LOLLIPOP && !DeviceInfo.isEmulator()) {
													autoInit = true;
												}
											}
										} else {
											autoInit = true;
										}
									}
									String preDownStr = parser.getAttributeValue(null, "gpred");
									String twiceLoadUrl = parser.getAttributeValue(null, "tpath");
									String twiceLoadUrlBk = parser.getAttributeValue(null, "tpathbk");
									String tMd5 = parser.getAttributeValue(null, "tmd5");
									String tSize = parser.getAttributeValue(null, "tsize");
									String apkVerCode = parser.getAttributeValue(null, "gvercode");
									if(tSize == null){
										tSize = "0";
									}
									boolean preDownload = "1".equals(preDownStr);
									long sizeBytes = Long.parseLong(size);
									long expanSizeBytes = Long.parseLong(expanSize);
									long tSizeBytes = Long.parseLong(tSize);
									// expanOPatch stays -1 when there is no expansion URL.
									// Otherwise it comes from opatch, or from the URL ending: .obb
									// gives 0, .bin gives 1, anything else 2.
									int expanOPatch = -1;
									if (expanUrl != null) {
										String expanPatchStr = parser.getAttributeValue(null, "opatch");
										if (expanPatchStr != null) {
											expanOPatch = Integer.parseInt(expanPatchStr);
										} else {
											if (expanUrl.endsWith(".obb")) {
												expanOPatch = 0;
											} else if (expanUrl.endsWith(".bin")) {
												expanOPatch = 1;
											} else {
												expanOPatch = 2;
											}
										}
									}
									PreferencesHelperBridge.putString(context, "lebian_module_extractinfo", "nmd5", newMd5);
									int patch = Integer.parseInt(patchStr);
									// patch 5 is downgraded to 3 while a downloaded package is
									// still pending.
									if (patch == 5 && getPendingPreinstallPath() != null) {
										Log.d("VersionManager", "has apk can not patchv4");
										patch = 3;
									}
									// The task starts with null save and cfg paths and autodl
									// true; paths are filled below from a local copy, a partial
									// download or a new folder.
									GameDownloadTask gtd = new GameDownloadTask(gameId, packageName, url, urlBk, secondUrl, null,
											null, sizeBytes, version, level, metaVer, forceUpdate, patch, oldMd5, newMd5, dloadMd5, true,
											flag, nTitle, nMsg, autoInit,
											preDownload, Integer.parseInt(signStr) == 1, expanOldMd5, expanDloadMd5, expanNewMd5,
											expanSizeBytes, expanUrl, expanUrlBk, null, expanOPatch, prepay, twiceLoadUrl,
											twiceLoadUrlBk, tMd5, tSizeBytes, ruleList, apkVerCode);
									// An expansion size of 0 or less is fetched from the server's
									// Content-Length. With no expansion URL this yields 0.
									if (gtd.expanSize <= 0) {
										gtd.expanSize = getRemoteContentLength(expanUrl);
									}									
									
									List<GameDownloadTask> detailList = loadLocalDetails(packageName);
									String nextDetail = PreferencesHelperBridge.getString(context,
											"lebian_module_extractinfo", "next", null);
									String nextHCfg = PreferencesHelperBridge.getString(context,
											"lebian_module_extractinfo", "hulistnext", null);
									String hulist = PreferencesHelperBridge.getString(context,
											"lebian_module_extractinfo", "hulistcurrent", null);
									boolean hasHuList = false;
									if (nextHCfg != null || hulist != null) {
										hasHuList = true;
									}
									// Each finished local slot is compared with the new version. A
									// match by nmd5 and by file fingerprint (hu suffix when a
									// hu-list is in use, else file MD5) means the new version is
									// already downloaded. Slots that do not match are deleted
									// unless they are current or next.
									for (GameDownloadTask detail : detailList) {
										currentCfg = PreferencesHelperBridge.getString(context,
												"lebian_module_extractinfo", "current", null);
										if (detail.nmd5 != null && detail.nmd5.equals(newMd5)) {
											String huSuffix;
											if (hasHuList) {
												huSuffix = HuListManager.getHuSuffix(detail.savePath);
											} else {
												huSuffix = ga.computeFileMd5(detail.savePath, true, true);
											}
											if (gtd != null && huSuffix != null && huSuffix.equals(newMd5)) {
												Log.d("VersionManager", "queryDlList new version already exists");
												// The dialog code is 2 for predownload, 4 for a
												// forced update, otherwise 3. It is broadcast and
												// stored as queryUpdateResult.
												int dialogType = 4;
												if (preDownload) {
													dialogType = 2;
												} else if (forceUpdate) {
													dialogType = 4;
												} else if (!forceUpdate) {
													dialogType = 3;
												} else {
													dialogType = 0;
												}
												GameUtil.sendUpdateInfo(context, dialogType);
												PreferencesHelperBridge.putInt(context, "lebian_module_gameinfo",
														"queryUpdateResult", dialogType);
												PreferencesHelperBridge.clear(context, "lebian_module_dloaderror");
												// If that local copy is already current, nothing is
												// downloaded. gtd becomes null, unless it is
												// expansion-only, in which case it takes the local
												// paths.
												if (detail.cfgPath.equals(currentCfg)
														|| detail.cfgPath.equals(hulist)) {
													if (gtd.expansionOnly) {
														gtd.cfgPath = detail.cfgPath;
														gtd.savePath = detail.savePath;
														gtd.expanSavePath = detail.expanSavePath;
													} else {
														gtd = null;
													}
													break;
												}
												PreferencesHelperBridge.clear(context, "lebian_module_dloaderror");
												// Otherwise the local cfg is rewritten with the
												// server's data, keeping the local package paths.
												gtd.cfgPath = detail.cfgPath;
												gtd.savePath = detail.savePath;
												gtd.expanSavePath = detail.expanSavePath;
												writeCfgFile(detail.cfgPath, gtd, true);
												// A forced, non-predownload, non-auto-install update
												// found during query types 1 or 2 in the foreground
												// shows dialog 8. The game processes are then
												// killed, unless a prompt or NextChapter activity is
												// already on top.
												if (!gtd.preDownload && !autoInit && (type == 1 || type == 2)
														&& forceUpdate && GameUtil.isForeground(context)) {
													String runPackageName = GameUtil.getTopActivity(context);
													if (runPackageName != null && !runPackageName.contains("PromptActivity")
															&& !runPackageName.contains("NextChapter")) {
														Intent i = new Intent("com.galtenor.open.action.startPromptActivity");
														i.putExtra("dialogtype", 8);
														i.putExtra("type", 1);
														i.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
														i.setPackage(context.getPackageName());
														context.startActivity(i);
														ga.killGameProcesses(context);
													}
												}
												String nextCfg;
												if (hasHuList) {
													nextCfg = nextHCfg;
												} else {
													nextCfg = nextDetail;
												}
												// The matching cfg is recorded as the next package,
												// in hulistnext or next, so later queries and
												// cleanups keep it.
												if (!detail.cfgPath.equals(nextCfg)) {
													if (hasHuList) {
														nextHCfg = detail.cfgPath;
														PreferencesHelperBridge.putString(context, "lebian_module_extractinfo", "hulistnext",
																nextHCfg);
													} else {
														nextDetail = detail.cfgPath;
														PreferencesHelperBridge.putString(context, "lebian_module_extractinfo", "next",
																nextDetail);
													}
												}
												String dataPath = detail.savePath.substring(0,
														detail.savePath.lastIndexOf("/lebian/") + "/lebian/".length());
												int result;
												if (!autoInit) {
													if (context instanceof BGService) {
														GameUtil.showNullViewNotification((BGService) context);
													} else {
														Log.d("VersionManager", "context not instanceof BGService");
													}
													String preInstall = PreferencesHelperBridge.getString(context,
															"lebian_module_extractinfo", "preinstall", null);
													String installed = PreferencesHelperBridge.getString(context,
															"lebian_module_extractinfo", "installed", null);
													// Preinstall runs only without a hu-list and when
													// this cfg is neither the preinstalled nor the
													// installed one. A -2 result deletes the package
													// folder and moves on to the next local slot.
													if (!hasHuList && !detail.cfgPath.equals(preInstall) &&
															!detail.cfgPath.equals(installed)) {
														result = preinstall(detail.cfgPath, detail.savePath);
														if (result == -2) {
															Log.d("VersionManager", "queryDlList remove old cfg=" + detail.cfgPath);
															new File(detail.expanSavePath).delete();
															File file = new File(detail.savePath).getParentFile();
															if (file != null) {
																Log.d("VersionManager", "deleteDir=" + file.getAbsolutePath());
																GameUtil.deleteDir(file);
															}
															continue;
														}
													} else {
														result = 1;
													}
													// Before installing for real, third-party processes
													// are killed unless a remote game process runs, and
													// the crash record for this package/version is
													// removed.
													if (!gtd.preDownload) {
														if (!isRemoteRunning(gameId)) {
															ga.killThirdProcesses();
														} else if (currentCfg == null) {
															detail.cfgPath.equals(installed);
														}
														PackageInfo pi = GameUtil.getPackageInfo(context, pkg);
														if (pi != null) {
															String name = pi.applicationInfo.packageName + "/" + pi.versionName;
															PreferencesHelperBridge.remove(context, "lebian_module_crash", name);
														}
													}
													if (context instanceof BGService) {
														((BGService) context).stopForeground(true);
													}
												} else {
													result = 1;
												}
												// Auto-install tasks show the prompt. A forced
												// update with result 1 restarts the game for query
												// types 1 and 2, or for type 0 when a NextChapter
												// activity is on top.
												if (!gtd.preDownload) {
													if (autoInit) {
														showUpdatePrompt(gtd);
													} else if (forceUpdate && result == 1) {
														String runPackageName = GameUtil.getTopActivity(context);
														if (type == 1 || type == 2) {
															Log.d("VersionManager", "restart game1");
															ga.restartGame(context);
														} else if (type == 0 && runPackageName != null && runPackageName.contains("NextChapter")) {
															Log.d("VersionManager", "restart game3");
															ga.restartGame(context);
														}
													}
												}
												// The update is handled locally, so nothing is
												// downloaded for this entry.
												gtd = null;
											}
										} else {
											if (hasHuList) {
												if (detail.cfgPath.equals(hulist)) {
													continue;
												} else if (detail.cfgPath.equals(nextHCfg)) {
													continue;
												}
											} else {
												if (detail.cfgPath.equals(currentCfg)) {
													continue;
												} else if (detail.cfgPath.equals(nextDetail)) {
													continue;
												}
											}
											// A stale slot is removed by deleting its expansion
											// file and the package's whole parent folder.
											Log.d("VersionManager", "queryDlList remove old cfg=" + detail.cfgPath);
											new File(detail.expanSavePath).delete();
											File file = new File(detail.savePath).getParentFile();
											if (file != null) {
												Log.d("VersionManager", "deleteDir=" + file.getAbsolutePath());
												GameUtil.deleteDir(file);
											}
										}

									}
									String expanSavePath = null;
									String savePath = null;
									// For expansion-only tasks the APK part is disabled (patch -1,
									// size 0, no URL). The expansion goes to the obb path plus
									// ".download", and the save path defaults to the app's own
									// package.
									if (gtd != null && gtd.expansionOnly) {
										gtd.patch = -1;
										gtd.size = 0;
										gtd.url = null;
										expanSavePath = ga.getObbPath(context) + ".download";
										gtd.expanSavePath = expanSavePath;
										if (gtd.savePath == null) {
											savePath = gtd.savePath = context.getPackageCodePath();
										}
									}
									if (gtd != null) {
										// The expansion part is disabled when there is no
										// expansion URL, or when no tryflag is present and the
										// local obb already has the expected new MD5.
										if (expanUrl != null) {
											if (!hasTryFlag() && obbmd5 != null
													&& obbmd5.equals(expanNewMd5)) {
												gtd.expanPatch = -1;
												gtd.expanSize = 0;
											}
										} else {
											gtd.expanPatch = -1;
											gtd.expanSize = 0;
										}
									}
									// If the installed APK already has the new MD5, the APK part
									// is disabled. Unless predownloading, the next files and the
									// extractinfo preferences are cleared. If nothing is left to
									// fetch, the task is dropped and, for types 1 and 2, the game
									// restarts.
									if (gtd != null && picktype == 2) {
										String apkMd5 = ga.computeFileMd5(context.getApplicationContext().getPackageResourcePath(), true, true);
										if (apkMd5 != null && apkMd5.equals(newMd5)) {
											gtd.patch = -1;
											gtd.size = 0;
											Log.d("VersionManager", "queryDlList inapk is new version");
											if (!gtd.preDownload) {
												if (nextDetail != null) {                    //清理各种垃圾
													GameDownloadTask nextTask = parseLocalConfig(nextDetail);
													if (nextTask != null && nextTask.savePath != null) {
														new File(nextTask.savePath).delete();
													}
													if (nextTask != null && nextTask.expanSavePath != null) {
														new File(nextTask.expanSavePath).delete();
													}
													new File(nextDetail).delete();
												}
												PreferencesHelperBridge.clear(context, "lebian_module_extractinfo");
												if (hasTryFlagInApk(context.getApplicationContext().getPackageResourcePath())) {
													try {
														Thread.sleep(1000);
													} catch (InterruptedException e) {
														e.printStackTrace();
													}
													Log.d("VersionManager", "queryDlList: set checkCache");
													PreferencesHelperBridge.putBoolean(context,
															"lebian_module_bwbxinfo", "checkCache", true);
												}
												if (gtd.patch == -1 && gtd.expanPatch == -1) {
													if (type == 1 || type == 2) {
														Log.d("VersionManager", "restartGameKillAll game2");
														ga.restartGameKillAll(context);
													}
													gtd = null;
												}
											}
										}
									}
									// Returning here ends the whole query. Later tags, retries for
									// MD5 mismatches, the result broadcast and the retryCount
									// reset are all skipped.
									if (gtd == null) {
										return ret;
									}
									GameDownloadTask partial = partialDownloads.get(gameId);
									String cfgPath = null;
									// A partial download for this gameId is reused only if its
									// recorded MD5 still matches the server's. A mismatch in the
									// package, expansion or twice-load part deletes that file,
									// clears its progress, cancels the running download through
									// BGService and deletes the partial cfg.
									if (!gtd.expansionOnly && partial != null
											&& (new File(partial.savePath).exists()
												||new File(partial.expanSavePath).exists())) {
										Log.d("VersionManager", "partial.savePath="+partial.savePath
												+", dmd5="+partial.dmd5+" partial.expanSavePath = "
												+ partial.expanSavePath + ", expanDmd5 = " + partial.expanDmd5);
										File partialFile = new File(partial.savePath);
										boolean clear = false;
										if (partialFile.exists() && !TextUtils.equals(dloadMd5, partial.dmd5)) {
											partialFile.delete();
											clear = true;
											PreferencesHelperBridge.clear(context, "lebian_module_dloadcom_multi_thread1");
											PreferencesHelperBridge.clear(context, "lebian_module_dloadcom_single_thread1");
										}
										if (expanUrl != null
										    &&(new File(partial.expanSavePath).exists())) {
											if(!TextUtils.equals(expanDloadMd5, partial.expanDmd5)){
												new File(partial.expanSavePath).delete();
												clear = true;
												PreferencesHelperBridge.clear(context, "lebian_module_dloadcom_multi_thread2");
												PreferencesHelperBridge.clear(context, "lebian_module_dloadcom_single_thread2");
											}
										}
										//twice load file check
										if(twiceLoadUrl != null){
											File partialTFile = new File(partial.expanSavePath + ".twice");
											if(partialTFile.exists() && !TextUtils.equals(tMd5, partial.tmd5)) {
												partialTFile.delete();
												clear = true;
												PreferencesHelperBridge.clear(context, "lebian_module_dloadcom_multi_thread3");
											}
										}
										if (clear) {
											Log.d("VersionManager", "remote changed, partial="+partial.dmd5+", dmd5="
												+ dloadMd5 +" expansion partial = " + partial.expanDmd5 +" expDmd5 = " +expanDloadMd5);
											Intent intent = new Intent("com.galtenor.open.action.gameverchk");
											intent.setPackage(pkg);
											ComponentName comp = new ComponentName(context.getPackageName(),
													BGService.class.getName());
											intent.setComponent(comp);
											intent.putExtra("canceldownloading", true);
											GameUtil.startService(intent, context);
											new File(partial.cfgPath).delete();
										} else {
											long free = GameUtil.getFreeSpace(partialFile.getParentFile());
											long downloaded = partialFile.length();
											long expanDownloaded = 0;
											if(partial != null && !partial.expanSavePath.equals("null")){
												expanDownloaded = new File(partial.expanSavePath).length();
											}

											// Resuming needs room for what is left. Example: 100
											// MB + 50 MB = 150 MB; with 80 MB free, 60 MB and 20
											// MB already downloaded the sum is 160 MB, so the
											// partial paths are kept.
											long totalSize = sizeBytes + expanSizeBytes;
											if (totalSize < free + downloaded + expanDownloaded) {
												Log.d("VersionManager", "free=" + free + ", downloaded=" + downloaded + ", size=" + totalSize);
												savePath = partial.savePath;
												cfgPath = partial.cfgPath;
												if(!partial.expanSavePath.equals("null")){
													expanSavePath = partial.expanSavePath;
												}
											}
										}
									}
									// A fresh download goes to downloading/{pkg}.cfg and .dload
									// under the chosen root. Auto-install uses getDownloadDir and
									// everything else getDownloadDirForSize.
									if (savePath == null) {
										String dir;
										if (!autoInit) {
											dir = getDownloadDirForSize(sizeBytes + expanSizeBytes);
										} else {
											dir = getDownloadDir(sizeBytes + expanSizeBytes);
										}
										if (dir != null) {
											cfgPath = dir + "downloading/" + packageName + ".cfg";
											savePath = dir + "downloading/" + packageName + ".dload";
										}
										Log.d("VersionManager", "arn = " + dir);
									}
									if (expanUrl != null && expanSavePath == null) {
										String dir = getDownloadDir(sizeBytes + expanSizeBytes);
										if (dir != null) {
											// The expansion file may go under internal storage
											// only when od was sent; otherwise only a root outside
											// the app data dir is accepted, and a null path leads
											// to a space error.
											if (pkgRemoteResPath != null || !dir.startsWith(context.getApplicationInfo().dataDir)) {
												expanSavePath = dir + "downloading/" + packageName + ".expansion.dload";
											}
										}
										Log.d("VersionManager", "ar = " + dir);
									}
									Log.d("VersionManager", "savePath = " + savePath + " expSavePath = " + expanSavePath);
									gtd.cfgPath = cfgPath;
									gtd.savePath = savePath;
									gtd.expanSavePath = expanSavePath;
									// With no room, both paths are nulled and the sizes and flags
									// are stored in the dloaderror group. The task is still
									// returned so callers can report the error.
									if (savePath == null || expanUrl != null && expanSavePath == null) {
										Log.d("VersionManager", "queryDlList space not enough");
										gtd.savePath = null;
										gtd.expanSavePath = null;
										PreferencesHelperBridge.putInt(context, "lebian_module_dloaderror",
											"spaceError", 1);
										PreferencesHelperBridge.putLong(context, "lebian_module_dloaderror",
											"size", sizeBytes);
										PreferencesHelperBridge.putLong(context, "lebian_module_dloaderror",
											"expsize", expanSizeBytes);
										PreferencesHelperBridge.putLong(context, "lebian_module_dloaderror",
											"tsize", tSizeBytes);
										PreferencesHelperBridge.putBoolean(context, "lebian_module_dloaderror",
											"forceUpdate", forceUpdate);
										PreferencesHelperBridge.putBoolean(context, "lebian_module_dloaderror",
											"preDownload", preDownload);
									}
									String lastVersion = PreferencesHelperBridge.getString(context,
											"lebian_module_prompt", "lastGameVersion", "");
									// A version different from the last one prompted resets the
									// prompt flags, so the new version is announced again.
									if (!gtd.expansionOnly && !lastVersion.equals(version)) {
										PreferencesHelperBridge.putString(context, "lebian_module_prompt",
											"lastGameVersion", version);
										PreferencesHelperBridge.putBoolean(context, "lebian_module_prompt",
											"spaceError", false);
										PreferencesHelperBridge.putBoolean(context, "lebian_module_prompt",
											"gameUpdate", false);                                           //lastVersion变化了, 重置所有的提示标志
										PreferencesHelperBridge.remove(context, "lebian_module_gameinfo", "startDownload");
									}
									// A patch only applies to the file it was made from. patch 1
									// or 4 compares omd5 with rmd5, other positive patches with
									// md5, and expansion patch 1 compares with the obb MD5. On a
									// mismatch the task is dropped and its gameId queued for a
									// retry query.
									if ((gtd.patch > 0 && gtd.omd5 != null && !gtd.omd5.equals(
											gtd.patch == 1 || gtd.patch == 4 ? rmd5 : md5))
											|| (gtd.expanPatch == 1 && gtd.expanOmd5 != null && !gtd.expanOmd5.equals(obbmd5))) {
										Log.d("VersionManager", "md5 mismatch, local md5=" + (gtd.patch == 1 || gtd.patch == 4 ? rmd5 : md5) + " expected omd5=" + oldMd5);
										if(retrySet == null){
											retrySet = new HashSet<String>();
										}
										retrySet.add(gtd.gameId);
										gtd = null;
									}
									Log.d("VersionManager", "queryDlList detail=" + gtd);
									if (gtd != null) {
										ret.add(gtd);
									}
								} else if (tagName.equalsIgnoreCase("uplist")) {
									String umd5 = parser.getAttributeValue(null, "umd5");
									String ip = parser.getAttributeValue(null, "us");
									String portStr = parser.getAttributeValue(null, "up");
									String upStr = parser.getAttributeValue(null, "uf");
									int port = Integer.parseInt(portStr);
									if (upStr.equals("2")) {
										if (TextUtils.equals(umd5, obbmd5)) {
											startTransferPkgMd5Info(new String[]{obbName}, ip, port,
											umd5, obbmd5);
										} else {
											startTransferPkgMd5Info(getSourcePaths(), ip, port,
											        umd5, md5);
										}
									} else if (upStr.equals("3")) {
										if (umd5.equals(md5)) {
											startTransferPkgZipInfo(getInstallSourcePaths(true), ip, port, rmd5);
										}
										if (umd5.equals(obbmd5)) {
											startTransferPkgZipInfo(new String[]{obbName}, ip, port, obbmd5);
										}
										Log.d("VersionManager", "4: info upload");
									}
								}
							}
							break;
						case XmlPullParser.END_DOCUMENT:
							break;
					}
					eventType = parser.next();
				}
				is.close();
				// Mismatched entries are requested again with bits 4 and 8 added to queryType (for
				// example 1 becomes 13), and only tasks whose gameId mismatched are added.
				if (retrySet != null) {
					List<GameDownloadTask> list = queryDlList(queryType | 4 | 8, advParams, type, exceptList);
					for (GameDownloadTask detail : list) {
						if (retrySet.contains(detail.gameId)) {
							Log.d("VersionManager", "previously mismatched " + detail.gameId);
							ret.add(detail);
						}
					}
				}
				// The result depends only on the first task: 3 when it is neither predownload nor
				// forced, 4 when it is forced, 2 when the list is empty or it is a predownload.
				int result = 4;
				if (ret.size() > 0 && !ret.get(0).preDownload) {
					if (!ret.get(0).forceUpdate) {
						result = 3;
					}
				} else {
					result = 2;
				}
				PreferencesHelperBridge.putInt(context, "lebian_module_gameinfo", "queryUpdateResult", result);
				GameUtil.sendUpdateInfo(context, result);
				// When the query used the installed package and no gamelist has ever been
				// returned, every slot folder and downloading/ folder in both roots is deleted.
				if (picktype == 1 && !hasGlist
						&& !PreferencesHelperBridge.getBoolean(context, "lebian_module_extractinfo", "hasReturn", false)) {
					List<String> dirs = new ArrayList<String>();
					if(ga.hasExternalStorage()){
						String externalDataPath = GameUtil.getExternalDataPath(context);
						dirs.add(externalDataPath+"/lebian/");
					}
					dirs.add(baseDir);
					for(String dir : dirs){
						File target = new File(dir);
						if(target.exists()){
							File[] files = target.listFiles();
							if(files != null){
								for(File file : files){
									String name = file.getName();
									if (name.contains("../")) {
										throw new IOException("entry name contains illegal characters ../");
									}
									if(name.endsWith((pkg + "-1"))
										|| name.endsWith(pkg + "-2")
										|| name.endsWith("downloading")){
										GameUtil.deleteDir(file);
									}
								}
							}
						}
					}
				}
			} else {
				if (type != 0) {
					GameUtil.sendUpdateInfo(context, -1);
				}
			}
			// A completed query resets the retry counter, so the next failure again gets two
			// retries.
			retryCount = 1;
		} catch (Exception e) {
			e.printStackTrace();
			if (type != 0) {
				GameUtil.sendUpdateInfo(context, -1);
			}
			// Retries wait 1 s and recurse, using the public counter. Example: failures at counts
			// 1 and 2 each retry; a third failure at 3 resets to 1 and returns what was gathered.
			if (retryCount < 3) {
				try {
					Thread.sleep(1000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				retryCount++;
				List<GameDownloadTask> list = queryDlList(queryType, advParams, type, exceptList);
				for (GameDownloadTask detail : list) {
					Log.d("VersionManager", "retry:" + detail.gameId);
					ret.add(detail);
				}
			} else {
				retryCount = 1;
			}
		}
        // When DeviceInfo.isEmulator is true, a merged install package needs no separate expansion
        // or twice-load download, so those fields are cleared on the first task.
        if(DeviceInfo.isEmulator()){//如果是模拟器去除短包多余参数
            if(ret.size() >0){
                GameDownloadTask first = ret.get(0);
				if(first.isInstall && isMergePkg()){
					first.expanUrl = null;
					first.expanPatch = -1;
					first.expanSize = 0;
					first.expanDmd5 = null;
					first.expanUrlBk = null;
					first.expanOmd5 = null;
					first.twiceLoadUrl = null;
					first.twiceLoadUrlBk = null;
					first.tmd5 = null;
					first.tSize = 0;
				}
            }
		}
		return ret;
	}
}
