/*
 * Keeps game resource files inside one sparse holed file per version. A record stream from
 * LebianStreams.openLbresInfo is written into the file so it parses as a zip, and each zip entry's
 * data offset and size are saved through HoleConfig. Entry bytes are filled in later, either from
 * a downloaded file or by copying from another AssetCache. Static fields hold one cache per
 * version from getCache, plus a main cache and a p404 cache that init and initV4 build once. Reads
 * and writes of holed files run under the shared static sLock, and file handles open lazily
 * through ensureOpen.
 */
package com.galtenor.lebian.main.bwbx.archive;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.LebianStreams;
import com.galtenor.lebian.main.download.BwbxUtil;
import com.galtenor.lebian.main.storage.HuListManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * 本地资源注入管理
 */
public class AssetCache {
    private static final String TAG = "AssetCompat";
    /**
     * Caches created by getCache, keyed by version string, one instance per version.
     */
    private static final Map<String, AssetCache> sCaches = new Hashtable<>();
    /**
     * Static lock shared by every instance, so a copy between two caches cannot interleave with
     * writes to either file.
     */
    private static final Object sLock = new Object();

    @SuppressLint("StaticFieldLeak")
    private static AssetCache sMainCache;
    private static AssetCache sP404Cache;
    private HoleConfig holeConfig;
    private RandomAccessFile holedFileAccess;
    private File rootFile;
    /**
     * True until a RandomAccessFile is opened; ensureOpen reopens only when this is set or the
     * handle is null.
     */
    private boolean closed = true;
    private Context context;
    private String version;
    private File holedFile;
    /**
     * Name-to-md5 map the cache was built from.
     */
    private Map<String, String> mainDataMd5;
    /**
     * Result of the last BwbxUtil.handleAssetmanager call, read by needsAssetHandling and
     * needsWorkaround.
     */
    private static boolean assetmanager_handled = false;

    /**
     * Builds a cache around a given holed file whose entries are already known: this version's
     * config rows are replaced by entries. The file handle is not opened here and isP404 stays
     * false; errors are only logged, which can leave the instance partly set up.
     */
    public AssetCache(Context context, File holedFile, String version,
                      HashMap<String, HoleFileEntry> entries, boolean isP404) {
        this.context = context;
        try {
            // A null version falls back to the running version code.
            if (version == null) {
                version = GameUtil.getIntance().getRunningVersionCode();
            }
            this.version = version;
            // The holed file's parent directory becomes rootFile, where exportToPath writes
            // extracted files.
            rootFile = holedFile.getParentFile();
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
            this.holedFile = holedFile;
            if (BwbxUtil.DEBUG) {
                Log.i(TAG, "AssetCompat: root" + rootFile);
            }

            holeConfig = new HoleConfig(context, version, isP404);

            holeConfig.inflateAll(entries);
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "AssetCompat: error" + e);
        }

    }


    /**
     * @param sourceMap zip中解析到的文件名{name: md5}的集合
     */
    public AssetCache(Context context, Map<String, String> sourceMap, String version, String cachePath,
                      boolean isP404) {
        // Loads this version's saved entries through HoleConfig. It drops a main holed file that
        // no longer parses as a zip, and builds a new one from sourceMap when no data is present.
        this.context = context;
        try {
            if (version == null) {
                version = GameUtil.getIntance().getRunningVersionCode();
            }
            this.version = version;
            rootFile = new File(cachePath);
            if (!rootFile.exists()) {
                rootFile.mkdirs();
            }
            if (BwbxUtil.DEBUG) {
                Log.i(TAG, "AssetCompat: root" + rootFile);
            }
            // The p404 and main caches use separate file names and, through HoleConfig, separate
            // tables.
            holedFile = new File(rootFile, isP404 ? "hole_v4_9.0" : "hole_9.0");
            holeConfig = new HoleConfig(context, version, isP404);

            if (!isP404) {
                try {
                    // Opening the file as a ZipFile checks that it still parses; on failure the
                    // file and this version's rows are dropped so createHoleFile rebuilds both.
                    // The check runs only when sourceMap is non-null, the case in which
                    // createHoleFile can rebuild the file.
                    if (holedFile.exists() && sourceMap != null) {
                        ZipFile zipFile = new ZipFile(holedFile);
                        zipFile.close();
                    }
                } catch (Exception exception) {
                    holedFile.delete();
                    //清除老版本配置
                    holeConfig.clear();
                    Log.d(TAG, "AssetCompat version =" + version + exception);
                }
            }
            if (holedFile.exists()) {
                ensureOpen();
                // isP404 is set only when the file already exists, so a p404 cache with no file
                // reports itself as not enabled.
                this.isP404 = isP404;
            }

            // createHoleFile returns early when the file exists and the config has entries, so an
            // existing cache is kept; a build failure throws and is logged by the catch below.
            if (sourceMap != null && !sourceMap.isEmpty()) {
                mainDataMd5 = sourceMap;
                createHoleFile(sourceMap, version);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i(TAG, "AssetCompat: error" + e);
        }
    }

    /**
     * Returns the cache for version, creating it with no sourceMap so it only loads an existing
     * holed file and its saved entries; a version with no file gets a cache with an empty config.
     */
    public static AssetCache getCache(final Context context, final String version) {
        AssetCache cache = sCaches.get(version);
        if (cache == null) {
            cache = new AssetCache(context, null, version,
                    GameUtil.getCachePath(context, version), false);
            sCaches.put(version, cache);
        }
        return cache;
    }

    /**
     * Creates the p404 cache once, under the resource directory from HuListManager; later calls
     * keep the first instance.
     */
    public static void initV4(final Context context) {
        String version = GameUtil.getIntance().getRunningVersionCode(false, true);
        if (sP404Cache == null) {
            sP404Cache = new AssetCache(context, null, version,
                    HuListManager.getResHuDir(context), true);
        }
    }

    /**
     * Creates the main cache once from sourceMap; everTryAgain also creates the p404 cache if it
     * does not exist yet. A later call with a different sourceMap does not change an existing main
     * cache.
     */
    public static void init(final Context context, Map<String, String> sourceMap, boolean everTryAgain) {
        String version = GameUtil.getIntance().getRunningVersionCode(false, true);
        Log.d(TAG, "init: version " + version);
        if (sMainCache == null) {
            sMainCache = new AssetCache(context, sourceMap, version,
                    GameUtil.getCachePath(context, version), false);
        }
        if (everTryAgain && sP404Cache == null) {
            sP404Cache = new AssetCache(context, null, version,
                    HuListManager.getResHuDir(context), true);
        }
    }


    /**
     * Rebuilds the holed file from the lbresinfo stream. Each record is a length prefix, a block
     * of that length and an 8-byte little-endian file offset, and the block is written at that
     * offset. The result is then read as a zip, and the n-th entry takes the position just past
     * the n-th block as its data start. Returns false without doing any work when data already
     * exists.
     */
    private boolean createHoleFile(Map<String, String> sourceMap, final String version) {

        if (hasData()) {
            return false;
        }
        holedFile.delete();
        holeConfig.clear();
        // ensureOpen would keep a handle already opened on the file that was just deleted, while
        // open() always creates a new one.
        open();
        final RandomAccessFile randomAccessFile = holedFileAccess;
        boolean success = false;

        List<Long> mapPositions = new ArrayList<>();
        HashMap<String, HoleFileEntry> holeMap = new HashMap<>();
        try {
            DataInputStream resBin = new DataInputStream(LebianStreams.openLbresInfo(context));

            long wideRecordOffset = 0;
            long streamOffset = 0;
            byte[] lengthBytes = new byte[2];
            byte[] chunkZpos = new byte[4];
            byte[] chunkPos = new byte[8];
            int len = resBin.read(chunkZpos);
            if (len == -1 || len < 4) {
                throw new RuntimeException("bad format lbresinfo");
            }
            // Little-endian 32-bit stream offset of the record whose length prefix is 4 bytes;
            // e.g. bytes 0x20 0x01 0x00 0x00 give 288.
            wideRecordOffset = (chunkZpos[0] & 255)
                    | ((chunkZpos[1] & 255) << 8)
                    | ((chunkZpos[2] & 255) << 16)
                    | ((chunkZpos[3] & 255) << 24);

            streamOffset += 4;//现在指针在一个data上
            while (true) {
                int blockSize;
                // Records before wideRecordOffset carry a 2-byte little-endian length; e.g. bytes
                // 0x10 0x00 give a 16-byte block.
                if (streamOffset != wideRecordOffset) {
                    if ((len = resBin.read(lengthBytes)) == -1) {
                        //读取完成
                        break;
                    }
                    blockSize = (lengthBytes[0] & 255)
                            | ((lengthBytes[1] & 255) << 8);
                } else {
                    if ((len = resBin.read(chunkZpos)) == -1) {
                        //读取完成
                        break;
                    }
                    blockSize = (chunkZpos[0] & 255)
                            | ((chunkZpos[1] & 255) << 8)
                            | ((chunkZpos[2] & 255) << 16)
                            | ((chunkZpos[3] & 255) << 24);
                }

                // Adds the prefix size (2 or 4) so that streamOffset equals wideRecordOffset
                // exactly when the 4-byte record comes next.
                streamOffset += len;
                byte[] block = new byte[blockSize];

                // The block and its position are read in full, so a short read cannot shift the
                // point where the 4-byte prefix is expected.
                resBin.readFully(block);
                resBin.readFully(chunkPos);
                streamOffset += block.length + chunkPos.length;//现在指针在下一个data位置
                // Little-endian 64-bit offset in the holed file where this block goes.
                long dataPos = (((long) chunkPos[0] & 255))
                        | (((long) chunkPos[1] & 255) << 8)
                        | (((long) chunkPos[2] & 255) << 16)
                        | (((long) chunkPos[3] & 255) << 24)
                        | (((long) chunkPos[4] & 255) << 32)
                        | (((long) chunkPos[5] & 255) << 40)
                        | (((long) chunkPos[6] & 255) << 48)
                        | (((long) chunkPos[7] & 255) << 56);

                // Seeking past the end and writing extends the file, and the gap is later filled
                // with entry data.
                randomAccessFile.seek(dataPos);
                randomAccessFile.write(block);
                // Entry data begins right after its block; e.g. a 46-byte block at offset 1000
                // gives data position 1046.
                mapPositions.add(dataPos + block.length);
            }

            // Zip entries are paired with positions by enumeration order, so the zip's entry order
            // must match the record order in lbresinfo.
            ZipFile zipFile = new ZipFile(holedFile);
            int dataIndex = 0;
            for (Enumeration<? extends ZipEntry> e = zipFile.entries(); e.hasMoreElements(); ) {
                ZipEntry entry = e.nextElement();
                String name = entry.getName();
                // A name with ../ aborts the whole build; exportToPath uses these names as file
                // paths under rootFile.
                if (name.contains("../")) {
                    throw new IOException("entry name contains illegal characters ../");
                }
                // The md5 comes from sourceMap and is null for names missing from it; every entry
                // starts out not inflated.
                final HoleFileEntry holeFileEntry = new HoleFileEntry(name,
                        mapPositions.get(dataIndex), entry.getSize(), sourceMap.get(name),
                        false, version);

                holeMap.put(name, holeFileEntry);
                dataIndex++;
            }
            holeConfig.inflateAll(holeMap);
            success = true;

            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "version" + version + " ee: " + e);
        }

        // Any failure throws, so the constructor's catch logs it and the file and config stay as
        // far as they got.
        if (!success) {
            throw new RuntimeException("create hole file fail");
        }
        return true;

    }


    /**
     * Refreshes assetmanager_handled and returns true only on API 28 and 29 when handling is
     * reported.
     */
    public static boolean needsAssetWorkaround(final Context context) {
        assetmanager_handled = BwbxUtil.handleAssetmanager(context);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && assetmanager_handled;
    }

    public static AssetCache getMainCache() {
        return sMainCache;
    }

    public static void initAssetManager(Context context) {
        assetmanager_handled = BwbxUtil.handleAssetmanager(context);
    }

    public static AssetCache getV4Cache() {
        return sP404Cache;
    }

    /**
     * False when there is no p404 cache or its holed file did not exist when the cache was built.
     */
    public static boolean isP404Enabled() {
        return sP404Cache != null && sP404Cache.isP404;
    }

    /**
     * Unlike needsWorkaround, this has no upper API bound; like it, it uses the stored flag
     * without refreshing it.
     */
    public static boolean needsAssetHandling() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && assetmanager_handled;
    }

    /**
     * API 28-29 上是否需要处理assetmanager。
     */
    public static boolean needsWorkaround() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && Build.VERSION.SDK_INT < Build.VERSION_CODES.R
                && assetmanager_handled;
    }


    /**
     * closed is set even if closing throws, so ensureOpen opens a new handle next time.
     */
    public void close() {
        try {
            if (holedFileAccess != null) {
                holedFileAccess.close();
            }
            holedFileAccess = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closed = true;
        }
    }

    public boolean isOpen() {
        return !closed;
    }

    public boolean contains(String bin) {
        return holeConfig.containsKey(bin);
    }

    /**
     * Copies binName's bytes from sourceCache's holed file into this cache's file at this cache's
     * entry position, then marks the entry inflated. Returns false when either cache lacks the
     * entry; on an I/O error the entry stays not inflated and false is returned. Both files are
     * opened before the lock is taken.
     */
    public boolean copyFrom(String binName, final AssetCache sourceCache) {
        ensureOpen();
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "copyDataFromAsset from version " + sourceCache.version + "  name " + binName);
        }
        final HoleFileEntry sourceEntry = sourceCache.getEntry(binName);
        HoleFileEntry entry = getEntry(binName);
        final RandomAccessFile toAccessFile = holedFileAccess;
        sourceCache.ensureOpen();
        final RandomAccessFile fromAccessFile = sourceCache.holedFileAccess;

        try {
            if (sourceEntry == null || entry == null) {
                return false;
            }
            synchronized (sLock) {
                // Checked under the lock so that a second thread finds the entry already filled
                // and returns without copying.
                if (entry.isInflated()) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "copyDataFromAsset has been inflated " + binName);
                    }
                    return true;
                }
                byte[] buff = new byte[1024];
                // The source entry's size sets how many bytes are copied.
                long size = sourceEntry.getSize();
                toAccessFile.seek(entry.getPosition());
                fromAccessFile.seek(sourceEntry.getPosition());
                // A read of -1 before size bytes are copied throws, so the entry is not inflated.
                while (size > 0) {

                    int read = fromAccessFile.read(buff);
                    if (read > -1) {
                        size -= read;
                        // Trims the last read to the bytes still owed; e.g. with size 1500, a
                        // 1024-byte read leaves 476, then a second full 1024-byte read gives size
                        // -548, so read becomes 476.
                        if (size < 0) {
                            read = (int) (read + size);
                        }
                        toAccessFile.write(buff, 0, read);
                    } else {
                        throw new EOFException();
                    }
                }
                holeConfig.inflate(entry.getName());
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "copyDataFromAsset copy success");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "copyDataFromAsset " + e);
        }
        return entry.isInflated();
    }

    public boolean writeFile(String binName, File fileToWrite) {
        return writeFileInflate(binName, fileToWrite, true);
    }

    /**
     * Writes all of fileToWrite at the entry's position, then deletes fileToWrite; the entry is
     * marked inflated, and true returned, only when that delete succeeds. With checkInflate, an
     * already inflated entry returns true without writing.
     */
    public boolean writeFileInflate(String binName, File fileToWrite,
                                    boolean checkInflate) {
        boolean success = false;
        ensureOpen();
        byte[] buff = new byte[1024];
        HoleFileEntry entry = holeConfig.get(binName);
        final RandomAccessFile toAccessFile = holedFileAccess;
        long startPosition = entry.getPosition();
        BufferedInputStream fis = null;
        try {
            fis = new BufferedInputStream(new FileInputStream(fileToWrite));
            synchronized (sLock) {
                if (checkInflate && entry.isInflated()) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "write has been inflated " + binName);
                    }
                    return true;
                }
                int read;
                toAccessFile.seek(startPosition);
                while ((read = fis.read(buff)) != -1) {
                    toAccessFile.write(buff, 0, read);
                }

                // A failed delete leaves the entry not inflated even though its bytes were
                // written, so a later call writes them again.
                success = fileToWrite.delete();
                if (success) {
                    if (BwbxUtil.DEBUG) {
                        Log.d(TAG, "write: delete path" + fileToWrite);
                    }
                    holeConfig.inflate(entry.getName());
                }
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "write success version "+version + " name " +binName);
                }
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return success;
    }

    public HoleFileEntry getEntry(String name) {
        return holeConfig.get(name);
    }

    /**
     * Closes the handle, removes this version's config rows and deletes the file; the instance
     * stays in the static fields.
     */
    public void delete() {
        synchronized (sLock) {
            close();
            holeConfig.clear();
            Log.d(TAG, "delete: " + holedFile);
            if (holedFile.exists()) {
                holedFile.delete();
            }
        }
    }

    public boolean isInflated(String name) {
        return holeConfig.containsKey(name) && holeConfig.get(name).isInflated();

    }

    public File getHoleFile() {
        return holedFile;
    }


    /**
     * Extracts an entry to rootFile/binName by writing binName.copy first and then renaming it, so
     * a partly written file never has the final name. An existing final file makes the call return
     * at once.
     */
    public void exportToPath(String binName) {
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "readDataToPath from version " + version + "  name " + binName);
        }
        File copyFile = new File(rootFile, binName + ".copy");
        File inflateFile = new File(rootFile, binName);
        if (inflateFile.exists()) {
            return;
        }
        HoleFileEntry entry = getEntry(binName);
        final RandomAccessFile fromAccessFile = holedFileAccess;
        try {
            synchronized (sLock) {
                if (copyFile.exists()) {
                    copyFile.delete();
                }
                byte[] buff = new byte[1024];
                long size = entry.getSize();
                FileOutputStream fos = new FileOutputStream(copyFile);
                fromAccessFile.seek(entry.getPosition());
                while (size > 0) {

                    int read = fromAccessFile.read(buff);
                    if (read > -1) {
                        size -= read;
                        if (size < 0) {
                            read = (int) (read + size);
                        }
                        fos.write(buff, 0, read);
                    } else {
                        throw new EOFException();
                    }
                }
                fos.close();
                copyFile.renameTo(inflateFile);
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "readDataToPath success=" + inflateFile.exists());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d(TAG, "readDataToPath error " + e);
        }
    }

    public int getInflateCount() {
        return holeConfig.getInflateCount();
    }

    /**
     * Hashes size bytes read from the entry's position and returns the hex digest, or null on any
     * error, including a file shorter than the entry.
     */
    public String computeMd5(String binName) {
        HoleFileEntry entry = getEntry(binName);
        final RandomAccessFile fromAccessFile = holedFileAccess;
        String md5 = null;
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            synchronized (sLock) {
                byte[] buff = new byte[1024];
                long size = entry.getSize();
                fromAccessFile.seek(entry.getPosition());
                while (size > 0) {

                    int read = fromAccessFile.read(buff);
                    if (read > -1) {
                        size -= read;
                        if (size < 0) {
                            read = (int) (read + size);
                        }
                        messageDigest.update(buff, 0, read);
                    } else {
                        throw new EOFException();
                    }
                }
                md5 = GameUtil.byteArrayToHex(messageDigest.digest());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return md5;
    }

    public long getSize() {
        return holeConfig.getSize();
    }

    public String getVersion() {
        return version;
    }

    /**
     * Reopens after close; if opening fails, the handle stays null and later seeks will throw.
     */
    private void ensureOpen() {
        if (!closed && holedFileAccess != null) {
            return;
        }
        try {
            holedFileAccess = new RandomAccessFile(holedFile, "rw");
            closed = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "ensureOpen: " + e);
        }
    }

    /**
     * Opens a new handle whatever the current state, for use right after the file was recreated.
     */
    private void open() {
        try {
            holedFileAccess = new RandomAccessFile(holedFile, "rw");
            closed = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d(TAG, "ensureOpen: " + e);
        }
    }

    /**
     * True only when the file exists and this version has saved entries; if either is missing,
     * createHoleFile rebuilds.
     */
    public boolean hasData() {
        return holedFile.exists() && !holeConfig.isEmpty();
    }

    /**
     * Writes every inflated entry out as its own file under rootFile.
     */
    public void exportAll() {
        for (String name : holeConfig.keySet()) {
            if (isInflated(name)) {
                exportToPath(name);
            }
        }
    }

    /**是否是p404子cache*/
    private boolean isP404;
}
