/*
 * Builds and serves a per-version hole file: a zip-shaped file in the version's cache directory
 * whose non-data bytes are written first and whose entry data are filled in later. Given an MD5
 * map, the constructor reads the lbresinfo asset, writes each record's bytes at its offset, then
 * opens the result as a zip to pair each entry, in order, with the offset after its record,
 * storing that table in a HoleIndex. writeDataFromFile and copyDataFromAsset fill an entry and
 * mark it inflated; readDataToPath copies one back out. Byte copies share one static lock and each
 * manager's RandomAccessFile.
 */
package com.galtenor.lebian.main.bwbx.hole;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class HoleFileManager {
    private String version;
    /**
     * Singleton set by initInstance, separate from the per-version cache in instances, so
     * getInstance returns null until initInstance has run.
     */
    @SuppressLint("StaticFieldLeak")
    private static HoleFileManager instance;
    private Context context;
    /**
     * Set only when the constructor is given a map; managers from getOrCreate leave it null.
     */
    private Map<String, String> md5Map;
    private File holeFile;
    /**
     * The copy methods seek and then read or write on this handle inside lock, because a seek
     * followed by a transfer must not interleave with another thread's seek.
     */
    private RandomAccessFile raf;
    private File rootDir;
    /**
     * Static, so one lock covers every manager; copyDataFromAsset relies on this when it moves
     * bytes between two managers' files.
     */
    private final static Object lock = new Object();
    /**
     * True until a RandomAccessFile is opened and again after closeFile; ensureOpen checks it
     * together with raf to decide whether to open a new handle.
     */
    private boolean closed = true;
    /**
     * Set from BwbxUtil.handleAssetmanager by initAssetManager or setupAndCheckSupport;
     * isSupported stays false until one of them has stored true.
     */
    private static boolean assetManagerHooked = false;

    public static void initAssetManager(Context context) {
        assetManagerHooked = BwbxUtil.handleAssetmanager(context);
    }

    public static void initInstance(Context context, Map<String, String> md5Map) {
        // Replaces any previous singleton; because an MD5 map is passed, the constructor may build
        // the hole file from assets during this call.
        instance = new HoleFileManager(context, md5Map, GameUtil.getIntance().getRunningVersionCode(false, true));
    }

    public static HoleFileManager getInstance() {
        return instance;
    }

    /**
     * Per-version managers handed out by getOrCreate, keyed by the resolved version string.
     */
    private static final Map<String, HoleFileManager> instances = new Hashtable<>();

    /**
     * Caches one manager per version string; a null version is keyed as the running version, as
     * the constructor resolves it.
     */
    public static HoleFileManager getOrCreate(Context context, String version) {
        if (version == null) {
            version = GameUtil.getIntance().getRunningVersionCode();
        }
        HoleFileManager result = instances.get(version);
        if (result == null) {
            // Created without an MD5 map, so the constructor only opens an existing hole file and
            // its stored index and does not build one.
            result = new HoleFileManager(context, null, version);
            instances.put(version, result);
        }
        return result;
    }

    /**
     * 打开指定版本的洞洞文件及其索引；
     * 传入md5的map时，根据asset目录下的清单文件lbresinfo创建洞洞文件
     */
    public HoleFileManager(Context context, Map<String, String> md5Map, String version) {
        this.context = context;
        try {
            // Resolving null here keys the cache directory and the index by the same version that
            // getOrCreate uses.
            if (version == null) {
                version = GameUtil.getIntance().getRunningVersionCode();
            }
            this.version = version;
            rootDir = new File(GameUtil.getCachePath(context, version));
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }
            if (BwbxUtil.DEBUG) {
                Log.i("AssetCompat", "AssetCompat: root" + rootDir);
            }
            holeFile = new File(rootDir, "hole_9.0");
            // Loads the rows stored for this version, so an index built in an earlier run is
            // present before the file checks below.
            index = new HoleIndex(context, version);
            try {
                // The existing file is validated only when a rebuild is possible: if ZipFile can't
                // read it as an archive, the catch deletes the file and its index rows so
                // createHoleFile starts afresh.
                if (holeFile.exists() && md5Map != null) {
                    ZipFile zipFile = new ZipFile(holeFile);
                    zipFile.close();
                }
            } catch (Exception e) {
                holeFile.delete();
                index.clear();
                Log.d("AssetCompat", "AssetCompat version =" + version + e);
            }
            // Opened before createHoleFile so that, when the file is already ready and no rebuild
            // happens, raf is still usable.
            if (holeFile.exists()) {
                ensureOpen();
            }
            if (md5Map != null) {
                this.md5Map = md5Map;
                // createHoleFile throws RuntimeException on failure; the outer catch only logs it,
                // so the constructor returns normally and callers must check isReady.
                createHoleFile(md5Map, version);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("AssetCompat", "AssetCompat: error" + e);
        }
    }


    private boolean createHoleFile(Map<String, String> md5Map, String version) {
        // An existing file with a non-empty index is reused; false means nothing was built.
        if (holeFile.exists() && isReady()) {
            return false;
        }

        boolean success = false;
        // The old file and this version's rows go first; reopenFile then creates a new empty file,
        // since mode "rw" creates a missing file, so raf points at the new file and not the
        // deleted one.
        holeFile.delete();
        index.clear();
        reopenFile();
        RandomAccessFile raf = this.raf;

        List<Long> offsets = new ArrayList<>();

        AssetManager am = context.getAssets();

        HashMap<String, HoleFileEntry> indexes = new HashMap<>();
        try {
            // Layout as read below: a 4-byte little-endian header giving the stream offset of the
            // record whose length field is 4 bytes wide, then records of length, bytes and an
            // 8-byte little-endian target position until the stream ends.
            DataInputStream is = new DataInputStream(am.open("lbresinfo"));
            byte[] bytes = new byte[2];
            byte[] int4bytes = new byte[4];
            byte[] long8bytes = new byte[8];
            int readLen = is.read(int4bytes);
            if (readLen == -1 || readLen < 4) {
                throw new RuntimeException("bad format lbresinfo");
            }
            int b1 = (int4bytes[0] & 0xff);
            int b2 = (int4bytes[1] & 0xff);
            int b3 = (int4bytes[2] & 0xff);
            int b4 = (int4bytes[3] & 0xff);
            // Little-endian assembly: header bytes 0x10 0x00 0x00 0x00 give 16.
            long wideRecordPos = (b4 << 24) | b3 << 16 | (b2 << 8) | b1;
            // Counts bytes consumed after the header; e.g. a first record with a 2-byte length and
            // 2 bytes of data ends at 4 + 2 + 2 + 8 = 16, so with header 16 the second record is
            // the wide one.
            long readPos = 4;
            // 读到wideRecordPos位置的记录时长度占4字节，其余记录占2字节
            while (true) {
                // readPos must land exactly on wideRecordPos; names and offsets are read in full so
                // it stays on record boundaries.
                if (readPos == wideRecordPos) {
                    // End of stream at a length field is how the loop normally ends.
                    int r = is.read(int4bytes);
                    if (r != -1) {
                        readPos += r;
                    } else {
                        break;
                    }
                    // Four-byte little-endian length for the wide record.
                    int nameLen = int4bytes[0] & 0xff | (int4bytes[1] & 0xff) << 8 | (int4bytes[2] & 0xff) << 16 | (int4bytes[3] & 0xff) << 24;
                    byte[] name = new byte[nameLen];
                    is.readFully(name);

                    readPos += name.length;

                    is.readFully(long8bytes);
                    readPos += long8bytes.length;
                    //FILE位置
                    long pos = (long) long8bytes[0] & 0xff | ((long) long8bytes[1] & 0xff) << 8 | ((long) long8bytes[2] & 0xff) << 16 | ((long) long8bytes[3] & 0xff) << 24 | ((long) long8bytes[4] & 0xff) << 32 | ((long) long8bytes[5] & 0xff) << 40 | ((long) long8bytes[6] & 0xff) << 48 | ((long) long8bytes[7] & 0xff) << 56;
                    // Record bytes go to their absolute position, leaving gaps for entry data;
                    // e.g. position bytes 0x00 0x10 and six zeros give 4096, and a 30-byte record
                    // stores offset 4126 as where the next entry's data starts.
                    raf.seek(pos);
                    raf.write(name);
                    offsets.add(pos + nameLen);
                } else {
                    int r = is.read(bytes);
                    if (r != -1) {
                        readPos += r;
                    } else {
                        break;
                    }
                    int low = (bytes[0] & 0xff);
                    int high = (bytes[1] & 0xff);
                    // Two-byte little-endian length, so these records hold at most 65535 bytes.
                    int nameLen = (high << 8) | low;
                    byte[] name = new byte[nameLen];
                    is.readFully(name);
                    readPos += name.length;

                    is.readFully(long8bytes);
                    readPos += long8bytes.length;

                    //FILE位置
                    long pos = (long) long8bytes[0] & 0xff | ((long) long8bytes[1] & 0xff) << 8 | ((long) long8bytes[2] & 0xff) << 16 | ((long) long8bytes[3] & 0xff) << 24 | ((long) long8bytes[4] & 0xff) << 32 | ((long) long8bytes[5] & 0xff) << 40 | ((long) long8bytes[6] & 0xff) << 48 | ((long) long8bytes[7] & 0xff) << 56;
                    raf.seek(pos);
                    raf.write(name);
                    offsets.add(pos + nameLen);

                }
            }
            // The i-th zip entry takes the i-th stored offset, so lbresinfo must list records in
            // the archive's entry order; fewer offsets than entries throws
            // IndexOutOfBoundsException and fails the build.
            ZipFile zipFile = new ZipFile(holeFile);
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            int entryIndex = 0;
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                // Each entry starts uninflated; its MD5 comes from md5Map and is null for names
                // the map lacks.
                indexes.put(entry.getName(), new HoleFileEntry(entry.getName(), offsets.get(entryIndex), entry.getSize(), md5Map.get(entry.getName()), false, version));
                entryIndex++;
            }
            // Replaces this version's rows in one transaction.
            index.inflateAll(indexes);
            success = true;
            zipFile.close();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AssetCompat", "version" + version + " ee: " + e);
        }
        // Any failure, including a malformed lbresinfo, surfaces as this one RuntimeException, and
        // the partly written file is left on disk.
        if (!success) {
            throw new RuntimeException("create hole file fail");
        }
        return true;
    }

    public static boolean isSupported() {
        // Requires API 28 or later and a prior initAssetManager or setupAndCheckSupport call that
        // stored true.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && assetManagerHooked;
    }

    /**
     * 1, hook asset manager
     * 2, 判断android api 版本
     */
    public static boolean setupAndCheckSupport(Context context) {
        // Same result as initAssetManager followed by isSupported.
        assetManagerHooked = BwbxUtil.handleAssetmanager(context);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && assetManagerHooked;
    }

    private HoleIndex index;

    /**
     * No-op while an open handle exists; otherwise opens holeFile read-write, creating it if
     * missing, and on FileNotFoundException only logs.
     */
    private void ensureOpen() {
        if (!closed && raf != null) {
            return;
        }
        try {
            raf = new RandomAccessFile(holeFile, "rw");
            closed = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("AssetCompat", "ensureOpen: " + e);
        }
    }

    /**
     * Unlike ensureOpen, this opens a new handle whatever the current state, which createHoleFile
     * needs right after deleting the file.
     */
    private void reopenFile() {
        try {
            raf = new RandomAccessFile(holeFile, "rw");
            closed = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("AssetCompat", "ensureOpen: " + e);
        }
    }

    /**
     * Extracts an entry to rootDir/name by writing name.copy and renaming it after all size bytes
     * are written, so an existing target means an earlier extraction finished and the method
     * returns at once.
     */
    public void readDataToPath(String name) {
        if (BwbxUtil.DEBUG) {
            Log.d("AssetCompat", "readDataToPath from version " + version + "  name " + name);
        }
        File out = new File(rootDir, name + ".copy");
        File outTarget = new File(rootDir, name);
        if (outTarget.exists()) {
            return;
        }
        // An unknown name gives null here; the exception it causes inside the try below is caught
        // and only logged.
        HoleFileEntry entry = getEntry(name);
        RandomAccessFile raf = this.raf;
        try {
            synchronized (lock) {
                if (out.exists()) {
                    // A leftover .copy from an interrupted extraction is discarded.
                    out.delete();
                }
                byte[] data = new byte[1024];
                long leftCopy = entry.getSize();
                OutputStream of = new FileOutputStream(out);
                raf.seek(entry.getPosition());
                // If read returns -1 before size bytes are copied, the copy fails and is not
                // renamed.
                while (leftCopy > 0) {
                    int r = raf.read(data);
                    if (r > -1) {
                        leftCopy -= r;
                        if (leftCopy < 0) {
                            // Trims the final read to what remains: for size 2500 and a 1024-byte
                            // buffer, the third read drives leftCopy to -572, so only 1024 - 572 =
                            // 452 bytes are written, 2500 in total.
                            r = (int) (r + leftCopy);
                        }
                        of.write(data, 0, r);
                    } else {
                        throw new EOFException();
                    }
                }
                of.close();
                // The target name appears only through this rename, after the stream is closed.
                out.renameTo(outTarget);
                if (BwbxUtil.DEBUG) {
                    Log.d("AssetCompat", "readDataToPath success=" + outTarget.exists());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AssetCompat", "readDataToPath error " + e);
        }
    }

    /**
     * Copies one entry's bytes from another manager's hole file to this version's offset for the
     * same name, then marks it inflated. Returns false if either side lacks the name, true if
     * already inflated, otherwise whether the copy and index update both succeeded.
     */
    public boolean copyDataFromAsset(String name, HoleFileManager from) {
        ensureOpen();
        if (BwbxUtil.DEBUG) {
            Log.d("AssetCompat", "copyDataFromAsset from version " + from.version + "  name " + name);
        }
        HoleFileEntry fromEntry = from.getEntry(name);
        HoleFileEntry to = getEntry(name);
        RandomAccessFile raf = this.raf;
        // Both handles are opened before the null checks below, so the source file is opened even
        // when the name is missing.
        from.ensureOpen();
        RandomAccessFile rafIn = from.raf;
        if (fromEntry == null) {
            return false;
        }
        if (to == null) {
            return false;
        }
        try {
            synchronized (lock) {
                // Checked under the lock so two threads can't both copy the entry and count it
                // twice in the index.
                if (to.isInflated()) {
                    if (BwbxUtil.DEBUG) {
                        Log.d("AssetCompat", "copyDataFromAsset has been inflated " + name);
                    }
                    return true;
                }
                byte[] data = new byte[1024];
                // The source size sets the length written, so the target slot must be at least
                // that large.
                long leftCopy = fromEntry.getSize();
                raf.seek(to.getPosition());
                rafIn.seek(fromEntry.getPosition());
                while (leftCopy > 0) {
                    int r = rafIn.read(data);
                    if (r > -1) {
                        leftCopy -= r;
                        if (leftCopy < 0) {
                            r = (int) (r + leftCopy);
                        }
                        raf.write(data, 0, r);
                    } else {
                        throw new EOFException();
                    }
                }
                // Reached only after all bytes were written; an exception earlier leaves the entry
                // uninflated and the method returns false.
                index.inflate(to.getName());
                if (BwbxUtil.DEBUG) {
                    Log.d("AssetCompat", "copyDataFromAsset copy success");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AssetCompat", "copyDataFromAsset " + e);
        }
        return to.isInflated();
    }

    /**
     * Writes a file's whole content at the entry's offset and deletes the source; the entry is
     * marked inflated only if that delete succeeds. The name must be indexed, otherwise
     * getPosition throws outside the try and the exception reaches the caller.
     */
    public boolean writeDataFromFile(String name, File path) {
        ensureOpen();
        byte[] data = new byte[1024];
        HoleFileEntry entry = index.get(name);
        RandomAccessFile raf = this.raf;
        long pos = entry.getPosition();
        InputStream is = null;
        boolean inflated = false;
        try {
            is = new FileInputStream(path);
            synchronized (lock) {
                // An already inflated entry is left untouched and reported as true without reading
                // the file.
                if (entry.isInflated()) {
                    if (BwbxUtil.DEBUG) {
                        Log.d("AssetCompat", "write has been inflated " + name);
                    }
                    inflated = true;
                    return inflated;
                }
                raf.seek(pos);
                int r;
                while ((r = is.read(data)) != -1) {
                    raf.write(data, 0, r);
                }
                // A failed delete keeps the entry uninflated, so a later call writes the same data
                // again.
                inflated = path.delete();
                if (inflated) {
                    if (BwbxUtil.DEBUG) {
                        Log.d("AssetCompat", "write: delete path" + path);
                    }
                    index.inflate(entry.getName());
                }
                if (BwbxUtil.DEBUG) {
                    Log.d("AssetCompat", "write success version " + version + " name " + name);
                }
                return inflated;
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return inflated;
    }

    /**
     * Unknown paths count as not inflated.
     */
    public boolean isInflated(String path) {
        if (index.containsKey(path)) {
            return index.get(path).isInflated();
        }
        return false;
    }

    public HoleFileEntry getEntry(String name) {
        return index.get(name);
    }

    public File getFile() {
        return holeFile;
    }

    /**
     * Needs both the file on disk and at least one indexed entry; an index loaded from the
     * database does not count without the file.
     */
    public boolean isReady() {
        return holeFile.exists() && !index.isEmpty();
    }

    public boolean contains(String name) {
        return index.containsKey(name);
    }

    /**
     * Extracts every inflated entry to its own file under rootDir; entries already extracted are
     * skipped by readDataToPath.
     */
    public void readInflatedToPaths() {
        for (String path : index.keySet()) {
            if (isInflated(path)) {
                readDataToPath(path);
            }
        }
    }

    /**
     * Closes raf if it was opened, and marks the file closed.
     */
    public void closeFile() {
        try {
            if (raf != null) {
                raf.close();
            }
            raf = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closed = true;
        }
    }

    public void delete() {
        // Holding the shared lock keeps a copy from running while the handle closes; clearing the
        // index also deletes this version's rows when it held entries.
        synchronized (lock) {
            closeFile();
            index.clear();
            Log.d("AssetCompat", "delete: " + holeFile);
            if (holeFile.exists()) {
                holeFile.delete();
            }
        }
    }

    public long getSize() {
        // Sum of the sizes of entries the index counts as inflated.
        return index.getSize();
    }

    public String getVersion() {
        return version;
    }

    public int getInflateCount() {
        return index.getInflateCount();
    }
}
