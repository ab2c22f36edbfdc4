/*
 * Builds a resource overlay from entries of the installed APK and applies it to a downloaded game
 * package, keeping its settings in the lebian_module_overlayinfo preferences group.
 * queryOverlayInfo fetches an OverlayConfig from the server. updateOverlay compares that config's
 * id with getOverlayId, clears the old state, stores the new switches, builds the overlay zip
 * through applyOverlayZip and pushes flags and the zip path to PluginManagerClient through
 * enableOverlay. When a pending package exists, updateOverlay then writes channel data
 * (signV2Channel or overlayMetaInfo) and the non-asset overlay entries (overlayExceptAssets) into
 * it. writeOverlayMd5 and the zip comment helpers copy the installed package's ZIP comment onto
 * another file.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.util.Xml;

import com.galtenor.lebian.main.signature.channel.ChannelWriter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;

/**
 * Process-wide singleton: the Context from the first getInstance call is kept for the life of the
 * process, and all overlay state lives in preferences and files rather than in fields.
 */
public class OverlayManager  {
    private static final String TAG = "OverlayManager";

    /**
     * Preferences group for the current overlay: the overlay zip path, the four boolean switches
     * taken from OverlayConfig, and the overlay id; clearOverlay wipes the whole group at once.
     */
    private static final String LEBIAN_MODULE_OVERLAYINFO = "lebian_module_overlayinfo";
    private static final String LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAY = "overlay_res";
    private static final String LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYMD = "overlay_md";
    private static final String LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYMI = "overlay_mi";
    private static final String LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYSIGN = "overlay_sign";
    private static final String LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYSV2CHANNEL = "overlay_v2_channel";
    private static final String LEBIAN_MODULE_OVERLAYINFO_KEY_ID = "id";
    /**
     * Group kept by the download flow; this class only reads its next-task JSON and its installed
     * marker.
     */
    private static final String LEBIAN_MODULE_EXTRACTINFO = "lebian_module_extractinfo";
    private static final String LEBIAN_MODULE_EXTRACTINFO_KEY_NEXT = "next";
    private static final String LEBIAN_MODULE_EXTRACTINFO_KEY_INSTALLED = "installed";

    private Context context;
    private GameUtil gameUtil;
    private VersionManager versionManager;
    private static OverlayManager instance;

    /**
     * VersionManager is initialised with this context before any download-dir or task lookup is
     * made through it.
     */
    private OverlayManager(Context context) {
        this.context = context;
        versionManager = VersionManager.getInstance();
        versionManager.init(this.context);
        gameUtil = GameUtil.getIntance();
    }

    /**
     * Synchronized so that concurrent first calls create only one instance; a later call with a
     * different Context still returns the first instance.
     */
    public synchronized static OverlayManager getInstance(Context ctx){
        if(instance == null) {
            instance = new OverlayManager(ctx) ;
        }
        return instance ;
    }

    /**
     * Scans backward from the last offset where a 22-byte end-of-central-directory record still
     * fits, checking each offset for its signature, and returns the comment bytes of the first
     * match found or null. Because the scan starts at the end, the record nearest the end of the
     * buffer wins; len limits the scan to the bytes actually read.
     */
    private byte[] findZipComment(byte[] buffer, int len) {
        final byte[] magicStart = new byte[] { 0x50, 0x4b, 0x05, 0x06 };
        final int bufferSize = Math.min(buffer.length, len);
        final int stopAt = bufferSize - 0x16;
        loopi: for (int i = stopAt; i >= 0; i--) {
            for (int j = 0; j < magicStart.length; j++) {
                if (buffer[i + j] != magicStart[j]) {
                    continue loopi;
                }
            }
            // Potential start index for comment. The magic region will be
            // followed by:
            // - Two bytes for disk number (2 bytes)
            // - Two bytes for disk with EOCD (2 bytes)
            // - Two bytes for amount of entries in this disk (2 bytes)
            // - Two bytes for amount of entries in total (2 bytes)
            // - Four bytes for directory size (4 bytes)
            // - Four bytes for directory offset (4 bytes)
            // - Two bytes comment length
            // - n bytes comment (what we are looking for)
            int commentLenOffset = 0x14;
            // The comment length is a little-endian 16-bit value, and masking both bytes keeps it
            // in 0..65535; for example, bytes 0x10, 0x01 give 0x0110 = 272.
            int commentLength = (buffer[i + commentLenOffset] & 0xff)
                    + ((buffer[i + (commentLenOffset + 1)] << 8) & 0xffff);
            // Bytes that follow the fixed 22-byte record; this equals commentLength only when the
            // comment runs exactly to the end of the buffer.
            int discrepancy = bufferSize - i - 22;
            Log.d(TAG, "ZIP comment found at buffer position " + (i + 22) + " with len=" + commentLength);
            if (commentLength != discrepancy) {
                Log.d(TAG, "ZIP comment size mismatch: directory says len is " + commentLength
                        + ", but file ends after " + discrepancy);
            }
            // The comment is taken from the end of the buffer.
            byte[] result = new byte[commentLength];
            // The copy is anchored to the buffer end, not to i + 22, so on a size mismatch the
            // result holds the trailing bytes of the buffer.
            int realIndex = bufferSize - commentLength;
            for (int j = 0; j < commentLength && realIndex < bufferSize; j++, realIndex++) {
                result[j] = buffer[realIndex];
            }
            return result;
        }
        // Null when no signature lies in the scanned range, as for a non-zip file or one whose end
        // record falls outside readZipComment's window.
        return null;
    }

    /**
     * Rebuilds overlay/overlay_res.zip from the installed APK entries listed in overlayList and
     * adds a generated AndroidManifest.xml and resources.arsc. The zip path is stored only if at
     * least one APK entry was copied. Exceptions are only printed, so the caller cannot tell
     * failure from success.
     */
    private synchronized void applyOverlayZip(OverlayConfig overlayConfig) {
        try {
            if (overlayConfig == null || overlayConfig.overlayList == null) {
                return;
            }
            // This is the source APK whose entries are copied; its modification time goes into the
            // generated manifest below.
            String apkResPath = context.getApplicationInfo().sourceDir;
            String overlayDirRoot = versionManager.getDownloadDir(1024L * 1024) + "overlay/";
            long apkModified = new File(context.getApplicationContext().getPackageResourcePath())
                    .lastModified();
            File dir = new File(overlayDirRoot);
            if (!dir.exists()) {
                dir.mkdirs();
            }
            ZipFile apkZipFile = new ZipFile(apkResPath);
            byte[] buf = new byte[1024];
            String strTarget = overlayDirRoot + "overlay_res.zip";
            // The old zip is deleted first, so the output never keeps entries from a previous
            // overlay.
            new File(strTarget).delete();
            int len;
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                    new FileOutputStream(new File(strTarget)), 1024));
            int result = 0;
            for (String assetPath : overlayConfig.overlayList) {
                // A path ending in '/' selects every file entry whose name starts with it, so
                // 'assets/bin/' copies all files below that folder. Any other path copies one
                // exact entry and is skipped silently when the entry is absent.
                if (assetPath.endsWith("/")) {
                    for (Enumeration<? extends ZipEntry> e = apkZipFile.entries(); e.hasMoreElements();) {
                        ZipEntry entry = e.nextElement();
                        String entryOfApkName = entry.getName();
                        // One entry name containing '../' anywhere in the APK aborts the whole
                        // build through the catch block, even when that entry would not match the
                        // prefix.
                        if (entryOfApkName.contains("../")) {
                            throw new IOException("entry name contains illegal characters ../");
                        }
                        if (entry.isDirectory() || !entryOfApkName.startsWith(assetPath)) {
                            continue;
                        }
                        zos.putNextEntry(new ZipEntry(entryOfApkName));
                        BufferedInputStream bis = new BufferedInputStream(
                                apkZipFile.getInputStream(entry));
                        while ((len = bis.read(buf)) != -1) {
                            zos.write(buf, 0, len);
                        }
                        // result counts the copied APK entries; the generated files below are not
                        // counted, so only copied entries can publish the zip path.
                        result++;
                        bis.close();
                        zos.flush();
                        zos.closeEntry();
                    }

                } else {
                    ZipEntry entry = apkZipFile.getEntry(assetPath);
                    if (entry != null) {
                        zos.putNextEntry(new ZipEntry(assetPath));
                        BufferedInputStream bis = new BufferedInputStream(
                                apkZipFile.getInputStream(entry));
                        while ((len = bis.read(buf)) != -1) {
                            zos.write(buf, 0, len);
                        }
                        result++;
                        bis.close();
                        zos.flush();
                        zos.closeEntry();
                    }
                }

            }
            apkZipFile.close();
            Logger.log(TAG, "finish assets unzip");
            // The generated manifest holds only the APK's File.lastModified millisecond value
            // inside a lastTime element, for example <lastTime>123456</lastTime>.
            final File manifestFile = new File(overlayDirRoot, "AndroidManifest.xml");

            String lastTime = "<?xml version=\"1.0\" encoding=\"utf-8\"?><lastTime>" + apkModified
                    + "</lastTime>";
            if (!manifestFile.exists()) {
                manifestFile.createNewFile();
            }
            FileOutputStream fileOutputStream = new FileOutputStream(manifestFile);
            fileOutputStream.write(lastTime.getBytes());
            fileOutputStream.close();
            // The file is added through GameUtil.addFileToZip with an empty prefix while zos is
            // still open, after all copied entries.
            GameUtil.addFileToZip(manifestFile,zos, "");
            // A fixed 40-byte content, identical for every overlay, written to disk as
            // resources.arsc.
            byte[] arscBytes = {
                    0x02,
                    0x00,
                    0x0c,
                    0x00,
                    0x28,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x1c,
                    0x00,
                    0x1c,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x01,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00,
                    0x00
            };

            // As with the manifest, the file is written to the overlay directory first and then
            // added to the zip; both files stay on disk.
            File file = new File(overlayDirRoot, "resources.arsc");
            if (!file.exists()) {
                file.createNewFile();
            }
            FileOutputStream arscout = new FileOutputStream(file);
            arscout.write(arscBytes, 0, arscBytes.length);
            arscout.close();
            GameUtil.addFileToZip(file,zos, "");

            // Closing zos finishes the zip file, and the path is published only after this, so
            // readers of the preference get a complete archive.
            zos.close();
            if (result > 0) {
                PreferencesHelperBridge.putString(context,
                        LEBIAN_MODULE_OVERLAYINFO,
                        LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAY, strTarget);
            }
        } catch (Exception e) {
            // Errors are only printed; because updateOverlay ran clearOverlay beforehand, no zip
            // path is stored and enableOverlay then sends none.
            e.printStackTrace();
        }
    }

    /**
     * Restores the remote state that enableOverlay set. Each long flag is set back to true only if
     * its switch was stored as true. The remote string is set to null and the zip deleted only if
     * a zip path was stored. Finally the whole overlay group is cleared, which makes getOverlayId
     * return "-1".
     */
    public void clearOverlay() {
        String pkgName = context.getPackageName();
        boolean added = PreferencesHelperBridge.getBoolean(context,
                LEBIAN_MODULE_OVERLAYINFO, LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYMD, false);
        if (added) {
            PluginManagerClient.getInstance(context).setRemoteLongFlag(0, pkgName,
                    2097152L, true);
        }

        boolean addSign = PreferencesHelperBridge.getBoolean(context,
                LEBIAN_MODULE_OVERLAYINFO, LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYSIGN, false);
        if (addSign) {
            PluginManagerClient.getInstance(context).setRemoteLongFlag(0, pkgName,
                    16777216L, true);
        }
        String oldFileRes = PreferencesHelperBridge.getString(context,
                LEBIAN_MODULE_OVERLAYINFO, LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAY, null);
        if (oldFileRes != null) {
            PluginManagerClient.getInstance(context)
                    .applyRemoteString(0, pkgName, null);
            new File(oldFileRes).delete();
        }
        PreferencesHelperBridge.clear(context, LEBIAN_MODULE_OVERLAYINFO);
    }

    /**
     * Applies a server config unless its id equals the stored one. The order matters: clearOverlay
     * must run before the new switches are stored, because it reads the old switches to decide
     * which remote flags to reset. applyOverlayZip must finish before enableOverlay, which reads
     * the zip path that applyOverlayZip stores.
     */
    protected synchronized void updateOverlay(OverlayConfig overlayConfig) {
        try {
            if (overlayConfig == null) {
                return;
            }
            // getOverlayId returns "-1" when no id is stored or when the stored zip is missing, so
            // a vanished zip forces a rebuild even for the same id; a null config id never
            // matches.
            if(getOverlayId().equals(overlayConfig.id)){
                return;
            }
            clearOverlay();
            PreferencesHelperBridge.putBoolean(context, LEBIAN_MODULE_OVERLAYINFO,
                    LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYMD, overlayConfig.overlayMetaData);
            PreferencesHelperBridge.putBoolean(context, LEBIAN_MODULE_OVERLAYINFO,
                    LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYMI, overlayConfig.overlayMetaInf);
            PreferencesHelperBridge.putBoolean(context, LEBIAN_MODULE_OVERLAYINFO,
                    LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYSIGN, overlayConfig.overlaySign);
            PreferencesHelperBridge.putBoolean(context, LEBIAN_MODULE_OVERLAYINFO,
                    LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYSV2CHANNEL, overlayConfig.overlaySignV2Channel);
            PreferencesHelperBridge.putString(context, LEBIAN_MODULE_OVERLAYINFO,
                    LEBIAN_MODULE_OVERLAYINFO_KEY_ID, overlayConfig.id);
            applyOverlayZip(overlayConfig);
            enableOverlay();
            String apkResPath = context.getApplicationInfo().sourceDir;

            String gameSavePath = null;
            String nextTaskJsonStr = PreferencesHelperBridge.getString(context,
                    LEBIAN_MODULE_EXTRACTINFO, LEBIAN_MODULE_EXTRACTINFO_KEY_NEXT, null);
            GameDownloadTask nextTaskBean = versionManager.parseLocalConfig(nextTaskJsonStr);
            GameDownloadTask currentTaskBean = versionManager.getCurrentLocalDetail();
            // Prefers the queued next download if its file exists and is not installed yet, and
            // falls back to the current download if that is not installed; with neither, only the
            // overlay zip is refreshed.
            if (nextTaskBean != null && new File(nextTaskBean.savePath).exists() && !nextTaskBean.isInstall) {
                    gameSavePath = nextTaskBean.savePath;
            } else if (currentTaskBean != null && !currentTaskBean.isInstall) {
                gameSavePath = currentTaskBean.savePath;
            }

            // A v2-signed package gets its channel through signV2Channel, any other package gets
            // missing META-INF entries through overlayMetaInfo, and both then receive the
            // non-asset overlay entries.
            if (gameSavePath != null) {

                // If signed v2 schema or not.
                if (gameUtil.apkSigV2(gameSavePath)) {
                    signV2Channel(apkResPath, gameSavePath);
                } else {
                    overlayMetaInfo(apkResPath, gameSavePath);
                }

                overlayExceptAssets(apkResPath, gameSavePath);
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure drops all stored overlay state, so the next call with the same id is not
            // skipped.
            PreferencesHelperBridge.clear(context, LEBIAN_MODULE_OVERLAYINFO);
        }

    }

    /**
     * Writes into dest every file entry of the stored overlay zip whose name does not start with
     * assets, AndroidManifest.xml or resources.arsc. It does this by handing the name list, dest's
     * MD5 and dest's computed length to NativeUtil.overwriteEntry. Errors are only printed.
     */
    public synchronized void overlayExceptAssets(String src, String dest) {
        try{
        Log.d(TAG,"overlayExceptAssets srcZip:"+ src +" destZip:"+dest);
        // computeFileLen gives the expected length of dest; when the real file is longer, it is
        // cut back to that length before entries are added, because FileChannel.truncate never
        // grows a file.
        long original = gameUtil.computeFileLen(dest);
        Log.d(TAG,"overlayExceptAssets reserve:"+original + " real length:"+new File(dest).length());
        if(original != new File(dest).length()){
            FileChannel channel = new FileOutputStream(dest, true).getChannel();
            channel.truncate(original);
            channel.close();
        }
        String overlayRes = PreferencesHelperBridge.getString(context,
                LEBIAN_MODULE_OVERLAYINFO, LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAY, null);
        if (overlayRes != null && new File(overlayRes).exists()) {

            List<String> overlayList = new ArrayList<String>();
            ZipFile overlayZipFile = new ZipFile(overlayRes);
            for (Enumeration<? extends ZipEntry> e = overlayZipFile.entries(); e.hasMoreElements();) {
                ZipEntry entryOfOverlay = e.nextElement();
                String entryOfOverlayName = entryOfOverlay.getName();
                // 检查是否包含相对路径
                if (entryOfOverlayName.contains("../")) {
                    throw new IOException("entry name contains illegal characters ../");
                }
                if (entryOfOverlay.isDirectory()) {
                    continue;
                }
                // These are prefix checks, so names such as 'assetsX' or 'resources.arsc.bak' are
                // skipped too.
                if (entryOfOverlayName.startsWith("assets")
                        || entryOfOverlayName.startsWith("AndroidManifest.xml")
                        || entryOfOverlayName.startsWith("resources.arsc")) {
                    continue;
                }
                overlayList.add(entryOfOverlayName);
            }
            overlayZipFile.close();
            // Nothing is written when the overlay zip holds only assets or the generated files.
            if (!overlayList.isEmpty()) {
                String md5 = gameUtil.computeFileMd5(dest);
                String fileLen = String.valueOf(gameUtil.computeFileLen(dest));
                NativeUtil.overwriteEntry(src, dest, overlayList, md5, fileLen);
            }

        }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Copies the ZIP comment of a reference package onto filePath when filePath has none, then
     * records sign:md5 in md5Info.cfg next to filePath. The reference is base.odex.apk in
     * rootApkPath's directory when that file exists, otherwise the installed package; for example,
     * /a/b/base.apk gives /a/b/base.odex.apk.
     */
    protected void writeOverlayMd5(String rootApkPath,String filePath,  int usedBy, String sign) {

        String gameSavePath = null;
        if (rootApkPath != null) {
            // With no '/' in the path, lastIndexOf returns -1 and the candidate becomes just
            // 'base.odex.apk'.
            int posIndex = rootApkPath.lastIndexOf("/");
            gameSavePath = rootApkPath.substring(0, posIndex + 1) + "base.odex.apk";
        }
        if (gameSavePath == null || !new File(gameSavePath).exists()) {
            gameSavePath = context.getApplicationContext().getPackageResourcePath();
        }
        byte[] originComment = readZipComment(gameSavePath);

        if (originComment != null && originComment.length > 0) {
            byte[] targetComment = readZipComment(filePath);
            if (targetComment == null || targetComment.length == 0) {
                // The MD5 is computed only after the comment is written, so it covers the final
                // file contents.
                if (writeZipComment(originComment, filePath)) {
                    try {
                        writeKeyValueFile(
                                sign,
                                GameUtil.getIntance().computeInputStreamMd5(
                                        new BufferedInputStream(
                                                new FileInputStream(filePath))),
                                filePath.substring(0, filePath.lastIndexOf("/") + 1)
                                        + "md5Info.cfg");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                Log.d(TAG, "zip comment = " + originComment);
            }
        }

    }

    /**
     * Replaces the file with a single key:value line that has no trailing newline, creating parent
     * directories when the file is new; errors are only printed.
     */
    public void writeKeyValueFile(String key, String value, String fileFullPath) {
        File file = new File(fileFullPath);
        BufferedWriter out = null;
        try {
            // If not exists, create the file
            if (!file.exists()) {
                file.getParentFile().mkdirs();
            } else {
                file.delete();
            }
            file.createNewFile();
            out = new BufferedWriter(new FileWriter(file));
            String content = key + ":" + value;
            out.write(content);
            out.flush();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Assumes filePath is a zip whose last two bytes are an empty comment-length field, which
     * writeOverlayMd5 checks beforehand. Those two bytes are overwritten with the new length and
     * the comment is appended. For example, a 5-byte comment writes 05 00 followed by the 5 bytes,
     * so the file grows by 5. Returns false on any I/O error.
     */
    public boolean writeZipComment(byte[] originComment, String filePath) {
        File file = new File(filePath);
        RandomAccessFile out = null;
        try {
            out = new RandomAccessFile(file, "rw");
            out.seek(file.length() - 2);
            // The length is cast to short, so only its low 16 bits are stored, in little-endian
            // order as zip fields require.
            byte[] intbytes = ByteBuffer.allocate(2).order(ByteOrder.LITTLE_ENDIAN)
                    .putShort((short) originComment.length).array();
            out.write(intbytes);
            out.write(originComment);
        } catch (Exception e) {
            Log.d(TAG, "write comment failed");
            e.printStackTrace();
            return false;
        } finally {
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Reads at most the final 8192 bytes of the file and searches them with findZipComment.
     * Returns null when the file cannot be read, is empty, or has no end record in that window.
     */
    public byte[] readZipComment(final String path) {
        byte[] result = null;
        try {
            File file = new File(path);
            final int len = (int) file.length();
            int pos = 0;
            FileInputStream input = new FileInputStream(file);
            byte[] buffer = new byte[8192 < len ? 8192 : len];
            // pos is the start offset of the window; a 100000-byte file gives 100000 - 8192 =
            // 91808, and a file of 8192 bytes or less is read from its start.
            pos = len - buffer.length;
            input.skip(pos);
            int read = input.read(buffer);
            if (read > 0) {
                result = findZipComment(buffer, read);
            }
            input.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Pushes the stored overlay to PluginManagerClient only when an install record or current
     * download exists and an overlay id is stored. A recorded zip path that no longer exists
     * triggers clearOverlay instead of being sent.
     */
    public void enableOverlay() {

        String installedInfo = PreferencesHelperBridge.getString(context, LEBIAN_MODULE_EXTRACTINFO,
                LEBIAN_MODULE_EXTRACTINFO_KEY_INSTALLED, null);
        GameDownloadTask currentDetail = versionManager.getCurrentLocalDetail();
        // Either source alone counts as installed.
        boolean installed = installedInfo != null || currentDetail != null;

        if (!installed) {
            return;
        }

        String oldFileRes = PreferencesHelperBridge.getString(context,
                LEBIAN_MODULE_OVERLAYINFO, LEBIAN_MODULE_OVERLAYINFO_KEY_ID, "-1");
        // "-1" is the default that getOverlayId also uses for "no overlay recorded".
        if(oldFileRes.equals("-1")){
            return;
        }
        Logger.log(TAG, "enable overlay " + oldFileRes);

        String pkgName = context.getPackageName();
        boolean added = PreferencesHelperBridge.getBoolean(context,
                LEBIAN_MODULE_OVERLAYINFO, LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYMD, false);
        // Each long flag receives the inverse of its stored switch: overlay_md true sends false
        // for 2097152, and overlay_sign works the same way for 16777216.
        PluginManagerClient.getInstance(context).setRemoteLongFlag(0,
                pkgName, 2097152L, !added);

        boolean addSign = PreferencesHelperBridge.getBoolean(context,
                LEBIAN_MODULE_OVERLAYINFO, LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYSIGN, false);
        PluginManagerClient.getInstance(context).setRemoteLongFlag(0,
                pkgName, 16777216L, !addSign);

        oldFileRes = PreferencesHelperBridge.getString(context, LEBIAN_MODULE_OVERLAYINFO,
                LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAY, null);
        if (oldFileRes != null) {
            if (new File(oldFileRes).exists()) {
                boolean val = PluginManagerClient.getInstance(context).applyRemoteString(0,
                        pkgName, oldFileRes);
                Logger.log(TAG, "or=" + val);
            } else {
                clearOverlay();
            }
        }
    }

    /**
     * Sends a unity.build-id bundle only if the pending preinstall package declares that meta-data
     * key and storagePath is non-null. The value sent comes from the first file entry of
     * storagePath, not from the meta-data. Nothing is sent when the zip cannot be opened or has no
     * file entries.
     */
    public void setUnityBuildId(String storagePath) {
        PackageInfo pkgInfo = null;
        Bundle bundle = null;
        try {
            pkgInfo = context.getPackageManager().getPackageArchiveInfo(
                    versionManager.getPendingPreinstallPath(),
                    PackageManager.GET_META_DATA);
            bundle = pkgInfo != null ? pkgInfo.applicationInfo.metaData
                    : null;
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        if (bundle == null || bundle.getString("unity.build-id") == null) {
            return;
        }
        if (storagePath == null) {
            return;
        }
        File target = new File(storagePath);
        // The build id is the name of the first file entry, without the assets folder.
        String buildId = null;

        try {
            ZipFile zipFile = new ZipFile(target);

            ZipEntry zipEntry = null;
            for (Enumeration<? extends ZipEntry> entries = zipFile.entries(); entries
                    .hasMoreElements();) {
                zipEntry = entries.nextElement();

                if (zipEntry.isDirectory()) {
                    continue;
                }

                // The text up to the first '/' is removed only for names starting with assets:
                // assets/abc123 gives abc123, assets/bin/x gives bin/x, and other names are used
                // unchanged.
                buildId = zipEntry.getName();
                if (buildId.startsWith("assets")) {
                    buildId = buildId.substring(buildId.indexOf("/") + 1);
                }
                break;
            }

        } catch (IOException e1) {
            e1.printStackTrace();
        }
        if (buildId != null) {
            Bundle unityBid = new Bundle();
            unityBid.putString("unity.build-id", buildId);
            PluginManagerClient.getInstance(context).sendRemoteBundle(0,
                    context.getPackageName(), unityBid);
        }

    }

    /**
     * Copies the META-INF entries of src that are not signature files and are
     * missing in dest into dest.
     *
     * @param src
     * @param dest
     */
    public void overlayMetaInfo(String src, String dest) {
        try {
            // The default is true, so the copy runs when no overlay_mi value is stored;
            // updateOverlay stores the config value before calling this.
            if(!PreferencesHelperBridge.getBoolean(
                    context, LEBIAN_MODULE_OVERLAYINFO,
                    LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYMI, true)){
                return;
            }
            ZipFile srcZipFile = new ZipFile(src);
            ZipEntry entry = null;
            List<String> list = new ArrayList<String>();
            for (Enumeration<? extends ZipEntry> e = srcZipFile.entries(); e.hasMoreElements();) {
                entry = e.nextElement();
                String name = entry.getName();
                // 检查是否包含相对路径
                if (name.contains("../")) {
                    throw new IOException("entry name contains illegal characters ../");
                }
                if (entry.isDirectory()) {
                    continue;
                }
                if (name.startsWith("META-INF")) {
                    // Names ending in .RSA, .SF or .MF are excluded; any other META-INF file, such
                    // as META-INF/channel.txt, becomes a candidate, and candidates already present
                    // in dest are dropped below.
                    if (!(name.endsWith(".RSA") || name.endsWith(".SF") || name.endsWith(".MF"))) {
                        list.add(name);
                    }
                }
            }
            srcZipFile.close();

            ZipFile destZipFile = new ZipFile(dest);
            for (Iterator<String> i = list.iterator(); i.hasNext();) {
                String name = i.next();
                ZipEntry destEntry = destZipFile.getEntry(name);
                if (destEntry != null) {
                    i.remove();
                }
            }
            destZipFile.close();
            if (!list.isEmpty()) {
                Log.d(TAG, "overlayMetaInfo overwriteEntry");
                String md5 = gameUtil.computeFileMd5(dest);
                String fileLen = String.valueOf(gameUtil.computeFileLen(dest));
                // "0" is passed in the position where overlayExceptAssets passes dest's length.
                NativeUtil.overwriteEntry(src, dest, list, md5, "0");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns the stored overlay id or "-1". When a zip path is stored but the file is gone, it
     * runs clearOverlay and reports "-1", so calling it can also reset remote flags.
     */
    public String getOverlayId() {
        String val = PreferencesHelperBridge.getString(context, LEBIAN_MODULE_OVERLAYINFO,
                LEBIAN_MODULE_OVERLAYINFO_KEY_ID, "-1");
        String localCfg = PreferencesHelperBridge.getString(context, LEBIAN_MODULE_OVERLAYINFO,
                LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAY, null);
        if(localCfg!=null && !new File(localCfg).exists()){
            clearOverlay();
            val = "-1";
        }
        return val;
    }

    /**
     * ChannelWriter receives dest's MD5, computed before anything is written, and runs only when
     * overlay_v2_channel was stored as true; the stored default is false.
     */
    public void signV2Channel(String src, String dest){
        boolean added = PreferencesHelperBridge.getBoolean(
                context, LEBIAN_MODULE_OVERLAYINFO,
                LEBIAN_MODULE_OVERLAYINFO_KEY_OVERLAYSV2CHANNEL, false);
        if(added)
        ChannelWriter.writeChannel(src, dest, gameUtil.computeFileMd5(dest));
    }

    /**
     * Requests the overlay configuration of this client from the server.
     */
    public OverlayConfig queryOverlayInfo() {
        Logger.log(TAG, "queryOverlayInfo entered");
        OverlayConfig overlayConfig = null;
        GameUtil gameUtilTmp = GameUtil.getIntance();
        // The query sends the channel id, the URL-encoded client channel meta, the installed
        // version code, the current overlay id (a call that may clear stale state), the package
        // name and the package MD5.
        String url = gameUtilTmp.getBaseUrl() + "pickoverlay.php";
        StringBuilder sb = new StringBuilder(url);
        String chid = String.valueOf(gameUtilTmp.getApkMainCh());
        sb.append("?chid=" + chid);
        try {
            sb.append("&cpmeta=" + URLEncoder.encode(gameUtilTmp.getClientChId(), "UTF-8"));
        } catch (Exception e) {
            // the parameter is left out when it cannot be encoded
        }

        sb.append("&vercode="
                + gameUtilTmp.getVerCodeFromApk(context.getPackageResourcePath()))
                .append("&ovid=" + getOverlayId()).append("&pkg=" + context.getPackageName())
                .append("&md5=" + gameUtilTmp
                        .computeFileMd5(context.getApplicationContext().getPackageResourcePath(), false, true));

        try {

            PairHolder ph = UserFlagUtil.requestGet(sb.toString(), context);
            // Non-200 responses and exceptions both yield null, and an empty body returns null
            // directly.
            if (ph.intValue == HttpURLConnection.HTTP_OK) {
                String textInfo = ph.stringValue;
                if (textInfo == null || textInfo.length() == 0) {
                    return null;
                }
                ByteArrayInputStream in = null;
                if (textInfo != null && !textInfo.trim().equals("")) {
                    in = new ByteArrayInputStream(textInfo.getBytes());
                }
                XmlPullParser parser = Xml.newPullParser(); // 由android.util.Xml创建一个XmlPullParser实例
                parser.setInput(in, "UTF-8"); // 设置输入流 并指明编码方式

                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.START_DOCUMENT:
                            break;
                        case XmlPullParser.START_TAG:
                            String name = parser.getName();
                            // Each ovl start tag builds a new OverlayConfig, so with several tags
                            // the last one wins.
                            if (name.equalsIgnoreCase("ovl")) {
                                String overlayId = parser.getAttributeValue(null, "oid");
                                String overlays = parser.getAttributeValue(null, "of");
                                List<String> overlayList = null;
                                // The of attribute lists paths separated by ';', for example
                                // 'assets/bin/;res/raw/a.png'. The list stays null when oid or of
                                // is missing or of is empty, and applyOverlayZip then does
                                // nothing.
                                if (overlayId != null && overlays != null && overlays.length() > 0) {
                                    overlayList = Arrays.asList(overlays.split(";"));
                                }
                                // om and os become true only for the value "1", while omi stays
                                // true unless it is exactly "0".
                                String meta = parser.getAttributeValue(null, "om");
                                boolean isMeta = false;
                                if (meta != null && meta.equals("1")) {
                                    isMeta = true;
                                }
                                String metaInf = parser.getAttributeValue(null, "omi");
                                boolean isMetaInf = true;
                                if (metaInf != null && metaInf.equals("0")) {
                                    isMetaInf = false;
                                }
                                String sign = parser.getAttributeValue(null, "os");
                                boolean isSign = false;
                                if (sign != null && sign.equals("1")) {
                                    isSign = true;
                                }
                                // ov2 is inverted: when it is missing or holds any value other
                                // than "1", the v2 channel write is enabled, and "1" disables it.
                                String channel = parser.getAttributeValue(null, "ov2");
                                boolean addChannel = true;
                                if (channel != null && channel.equals("1")) {
                                    addChannel = false;
                                }

                                overlayConfig = new OverlayConfig(overlayId, overlayList, isMeta, isMetaInf,
                                        isSign, addChannel);
                            }
                            break;
                        case XmlPullParser.END_TAG:
                            break;
                    }
                    eventType = parser.next();
                }
                in.close();

            }
        } catch (Exception e) {
            Logger.log(TAG, "queryOverlayInfo e=");
            e.printStackTrace();
        }

        return overlayConfig;
    }
}
