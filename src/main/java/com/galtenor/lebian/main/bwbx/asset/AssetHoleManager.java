/*
 * Keeps a per-version "hole" file in the cache directory and the ResourceIndex of entries inside
 * it. buildHole writes name bytes at offsets listed in the "lbresinfo" asset, opens the result as
 * a zip and registers each entry's data offset and size. An entry's bytes are filled later, from a
 * buffer file (writeEntry) or from another version's hole (copyFromVersion), and the index then
 * marks it inflated. exportEntry copies an entry's byte range out to a plain file. A static
 * default instance and a per-version cache share one static lock, which serializes byte copies
 * across all instances.
 */
package com.galtenor.lebian.main.bwbx.asset;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Log;

import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.bwbx.BwbxUtil;
import com.galtenor.lebian.main.PrefsHelper;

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

public class AssetHoleManager {
    /**
     * Static, so copies between two versions' holes and deletes in any instance exclude one
     * another.
     */
    private static final Object lock = new Object();
    /**
     * 内存缓存
     */
    private static final Map<String, AssetHoleManager> instances = new Hashtable<>();
    @SuppressLint("StaticFieldLeak")
    private static AssetHoleManager sInstance;
    /**
     * Stays false until loadHandleFlag or loadAndCheckSupported reads the preference, so
     * isSupported is false before either call.
     */
    private static boolean handleEnabled;
    private File holeFile;
    private RandomAccessFile holeAccess;
    private Context context;
    private String version;
    private File cacheDir;
    private Map<String, String> fileHashes;
    private ResourceIndex index;
    /**
     * Starts true so the first ensureOpen opens a handle.
     */
    private boolean closed = true;

    public AssetHoleManager(Context context, Map<String,String> hashes, String version) {
        this.context = context;
        try {
            // A null version falls back to the running version code, so callers may pass null.
            if(version == null) {
                version = GameUtil.getIntance().getRunningVersionCode();
            }
            this.version = version;
            cacheDir = new File(GameUtil.getCachePath(context, version));
            if(!cacheDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                cacheDir.mkdirs();
            }
            if(BwbxUtil.DEBUG) {
                Log.i("AssetCompat", "AssetCompat: root" + cacheDir);
            }
            holeFile = new File(cacheDir, "hole_9.0");
            index = new ResourceIndex(context, version);
            try {
                // The zip check runs only when hashes are given. A hole that fails to open as a
                // zip is deleted and its index cleared, so isHoleReady turns false and buildHole
                // rebuilds it below.
                if(holeFile.exists() && hashes != null) {
                    //检查zip文件是否正常加载
                    ZipFile zip = new ZipFile(holeFile);
                    zip.close();
                }
            } catch(Exception e) {
                //文件异常，重新创建
                //noinspection ResultOfMethodCallIgnored
                holeFile.delete();
                index.clear();
                Log.d("AssetCompat", "AssetCompat version =" + version + e);
            }
            // Opens the handle even when no build follows, so getOrCreate instances can still read
            // and write an existing hole.
            ensureOpen();
            if(hashes != null) {
                fileHashes = hashes;
                buildHole(hashes,  version);
            }
        } catch(Exception e) {
            e.printStackTrace();
            Log.i("AssetCompat", "AssetCompat: error" + e);
        }
    }

    public static AssetHoleManager getInstance() {
        return sInstance;
    }

    /**
     * Passes null hashes, so the cached instance only opens what is already on disk and never
     * builds.
     */
    public static AssetHoleManager getOrCreate(Context context, String version) {
        AssetHoleManager holder = instances.get(version);
        if(holder == null) {
            holder = new AssetHoleManager(context, null, version);
            instances.put(version, holder);
        }
        return holder;
    }

    public static void loadHandleFlag(Context context) {
        handleEnabled = PrefsHelper.getBoolean(context, "HANDLE_ASSETMANAGER_BWBX", false);
    }

    public static void initialize(Context context, Map<String, String> hashes) {
        sInstance = new AssetHoleManager(context, hashes, GameUtil.getIntance().getRunningVersionCode());
    }

    /**
     * Returns true after a rebuild and false when the hole already exists with a non-empty index.
     * A failed rebuild throws RuntimeException.
     */
    private boolean buildHole(Map<String, String> hashes, String version) {
        boolean created = false;
        if(!isHoleReady()) {
            //noinspection ResultOfMethodCallIgnored
            holeFile.delete();
            index.clear(); //clear index
            // The delete above leaves the handle from ensureOpen on the removed file, so a new
            // handle is opened; mode "rw" creates an empty file.
            reopen();
            RandomAccessFile holeAccess = this.holeAccess;
            List<Long> offsets = new ArrayList<>();
            AssetManager am = context.getAssets();
            HashMap<String, ResourceEntry> entries = new HashMap<>();
            try {
                //read asset file info
                DataInputStream in = new DataInputStream(am.open("lbresinfo"));
                byte[] fnameLen = new byte[2];
                byte[] dataLen = new byte[4];
                byte[] offset = new byte[8];
                long pointer = 0;
                long total = 0;
                int b = in.read(dataLen);
                if(b == -1 || b < 4) {
                    throw new RuntimeException("bad format lbresinfo");
                }
                // The header is a 4-byte little-endian count. For example, bytes 10 00 00 00 give
                // total 16.
                total = ((dataLen[3] & 0xFF) << 24) | ((dataLen[2] & 0xFF) << 16) | ((dataLen[1] & 0xFF) << 8) | (dataLen[0] & 0xFF);

                pointer += 4;
                // Each record holds a name length, the name bytes and an 8-byte little-endian
                // offset. pointer counts every byte consumed, the 4-byte header included.
                while(true) {
                    int nameLen;
                    // 到达 total 位置时长度字段为4字节，其余为2字节
                    if(pointer != total) {
                        b = in.read(fnameLen);
                        if(b == -1) {
                            break;
                        }
                        nameLen = ((fnameLen[1] & 0xff) << 8) | (fnameLen[0] & 0xff);
                    } else {
                        b = in.read(dataLen);
                        if(b == -1) {
                            break;
                        }
                        nameLen = ((dataLen[3] & 0xFF) << 24) | ((dataLen[2] & 0xFF) << 16) | ((dataLen[1] & 0xFF) << 8) | (dataLen[0] & 0xFF);
                    }
                    // Adds the count that read actually returned, which is what keeps pointer
                    // comparable with total.
                    pointer += b;

                    byte[] nameData = new byte[nameLen];
                    in.readFully(nameData);
                    pointer += nameData.length;

                    in.readFully(offset);
                    pointer += offset.length;
                    long offsetVal = (((long)offset[7] & 0xFF) << 56) | (((long)offset[6] & 0xFF) << 48) | (((long)offset[5] & 0xFF) << 40) |
                            (((long)offset[4] & 0xFF) << 32) | (((long)offset[3] & 0xFF) << 24) | (((long)offset[2] & 0xFF) << 16) |
                            (((long)offset[1] & 0xFF) << 8) | (((long)offset[0]) & 0xFF);
                    // Seeking past the end and writing extends the file, so the hole grows to the
                    // highest offset plus name length. Bytes between written ranges are not
                    // written here.
                    holeAccess.seek(offsetVal);
                    holeAccess.write(nameData);
                    // The entry's data is taken to start right after the written name bytes, e.g.
                    // offset 100 with a 20-byte name gives 120.
                    offsets.add(offsetVal + nameLen);
                }
                //register every zip entry of the hole file with its data offset
                ZipFile zipFile = new ZipFile(holeFile);
                Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();

                int j = 0;
                while (zipEntries.hasMoreElements()) {
                    ZipEntry entry = zipEntries.nextElement();
                    // Zip entries are paired with records by position: the j-th entry gets the
                    // j-th offset. More entries than records makes offsets.get throw; the catch
                    // logs it and the method then throws "create hole file fail". Size comes from
                    // the zip entry and the hash is looked up by entry name.
                    ResourceEntry resInfo = new ResourceEntry(entry.getName(), offsets.get(j), entry.getSize(), hashes.get(entry.getName()), false, version);
                    entries.put(entry.getName(), resInfo);
                    ++j;
                }
                // Entries are registered as not inflated, so later writes and copies fill their
                // data.
                index.inflateAll(entries);
                created = true;
                zipFile.close();
            } catch(Exception e) {
                e.printStackTrace();
                Log.d("AssetCompat", "version" + version + " ee: " + e);
            }
            if(!created) {
                throw new RuntimeException("create hole file fail");
            }
            return true;
        }
        return false;
    }

    public static boolean isSupported() {
        // Requires Android 9 (API 28) or later and the preference flag loaded earlier.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && handleEnabled;
    }

    /**
     * Same test as isSupported but reloads the flag first, so it reflects the current preference.
     */
    public static boolean loadAndCheckSupported(Context context) {
        handleEnabled = PrefsHelper.getBoolean(context, "HANDLE_ASSETMANAGER_BWBX", false);
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && handleEnabled;
    }

    private void ensureOpen() {
        // Opens a new handle only when none is usable, unlike reopen, which always replaces it.
        if(closed || holeAccess == null) {
            try {
                holeAccess = new RandomAccessFile(holeFile, "rw");
                closed = false;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                Log.d("AssetCompat", "ensureOpen: " + e);
            }
        }
    }

    private void reopen() {
        try {
            holeAccess = new RandomAccessFile(holeFile, "rw");
            closed = false;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            Log.d("AssetCompat", "ensureOpen: " + e);
        }
    }

    /**
     * 从资源文件导出到缓存目录
     * @param entryName the entry's name
     */
    public void exportEntry(String entryName) {
        if(BwbxUtil.DEBUG) {
            Log.d("AssetCompat", "readDataToPath from version " + version + "  name " + entryName);
        }
        // Data goes to a ".copy" file first and is renamed only after the whole size has been
        // written, so the target never exists half-written.
        File tmp = new File(cacheDir, entryName + ".copy");
        File target = new File(cacheDir, entryName);
        // An existing export is never rewritten, even if the hole data changed since.
        if(target.exists()) {
            return;
        }
        // An unknown name yields a null entry; the NullPointerException raised inside the try is
        // only logged.
        ResourceEntry info = getEntry(entryName);
        RandomAccessFile access = holeAccess;
        try {
            synchronized (lock) {
                if(tmp.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
                byte[] bytes = new byte[1024];
                int b;
                long all = info.getSize();
                OutputStream out = new FileOutputStream(tmp);
                long pos = info.getOffset();
                access.seek(pos);
                // When the read returns -1 before the size is reached, the export fails and the
                // copy is not renamed.
                while(all > 0) {
                    b = access.read(bytes);
                    if(b > -1) {
                        // The last read may overrun the entry, so the overshoot is taken off b.
                        // For size 1500: 1024 leaves 476, then a 1024 read gives all -548 and b
                        // 476.
                        all -= b;
                        if(all < 0) {
                            b += all;
                        }
                        out.write(bytes, 0, b);
                    } else {
                        throw new EOFException();
                    }
                }
                out.close();
                //noinspection ResultOfMethodCallIgnored
                tmp.renameTo(target);
                if(BwbxUtil.DEBUG) {
                    Log.d("AssetCompat", "readDataToPath success=" + target.exists());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("AssetCompat", "readDataToPath error " + e);
        }
    }

    /** copy data from another version
     *
     * @param entryName the entry's name
     * @param fromVersion the other version
     * @return status of copy operation.
     */
    public boolean copyFromVersion(String entryName, AssetHoleManager fromVersion) {
        // Both handles are reopened if closed, since either instance may have been closed by
        // closeHole.
        ensureOpen();
        if(BwbxUtil.DEBUG) {
            Log.d("AssetCompat", "copyDataFromAsset from version " + fromVersion.version + "  name " + entryName);
        }
        ResourceEntry fromInfo = fromVersion.getEntry(entryName);
        ResourceEntry toInfo = getEntry(entryName);
        RandomAccessFile access = holeAccess;
        fromVersion.ensureOpen();
        RandomAccessFile fromAccess = fromVersion.holeAccess;
        if (fromInfo != null) {
            if(toInfo == null) {  //只复制已经注册的资源
                return false;
            }
            try {
                synchronized (lock) {
                    // An entry already inflated counts as success and is not copied again.
                    if(toInfo.isInflated()) {
                        if(BwbxUtil.DEBUG) {
                            Log.d("AssetCompat", "copyDataFromAsset has been inflated " + entryName);
                        }
                        return true;
                    }
                    byte[] bytes = new byte[1024];
                    int b;
                    // The size comes from the source entry while the offset is this version's, so
                    // data lands where this hole's index expects it.
                    long all = fromInfo.getSize();
                    long pos = toInfo.getOffset();
                    access.seek(pos);
                    fromAccess.seek(fromInfo.getOffset());
                    while(all > 0) {
                        b = fromAccess.read(bytes);
                        if(b > -1) {
                            all -= b;
                            if(all < 0) {
                                // Same overshoot trim as exportEntry, keeping the write inside the
                                // source entry's size.
                                b += all;
                            }
                            access.write(bytes, 0, b);
                        } else {
                            throw new EOFException();
                        }
                    }
                    index.inflate(toInfo.getName());
                    if(BwbxUtil.DEBUG) {
                        Log.d("AssetCompat", "copyDataFromAsset copy success");
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                Log.d("AssetCompat", "copyDataFromAsset " + e);
            }
            // The result reads the entry's flag after the attempt, so a copy that threw can still
            // report true if the entry was inflated before.
            return toInfo.isInflated();
        }
        return false;
    }

    /** 写入buffer中的数据到资源文件
     *
     * @param entryName the entry's name
     * @param buffer 用于保存入资源文件的缓冲区
     * @return 写入结果，true=成功，false=失败
     */
    public boolean writeEntry(String entryName, File buffer) {
        ensureOpen();
        byte[] bytes = new byte[1024];
        int b;
        // An unregistered name leaves info null and getOffset throws NullPointerException outside
        // the try, so the caller gets the exception.
        ResourceEntry info = index.get(entryName);
        RandomAccessFile access = holeAccess;
        long pos = info.getOffset();
        boolean success = false;
        InputStream inputStream = null;
        try {
            inputStream = new FileInputStream(buffer);
            synchronized (lock) {
                // Returns true for an inflated entry without writing or deleting the buffer file.
                if(info.isInflated()) {
                    if(BwbxUtil.DEBUG) {
                        Log.d("AssetCompat", "write has been inflated " + entryName);
                    }
                    return true;
                }
                access.seek(pos);
                // The whole buffer is written with no check against the entry's registered size.
                while((b = inputStream.read(bytes)) != -1) {
                    access.write(bytes, 0, b);
                }
                success = buffer.delete();
                if(success) {
                    if(BwbxUtil.DEBUG) {
                        Log.d("AssetCompat", "write: delete path" + buffer);
                    }
                    //只有删除缓冲文件后才认为是成功
                    index.inflate(info.getName());
                }
                if(BwbxUtil.DEBUG) {
                    Log.d("AssetCompat", "write success version " +  version + " name " + entryName);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if(inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // false covers both an IOException and a buffer that could not be deleted; in the latter
        // case the bytes are written but the entry stays uninflated.
        return success;
    }

    public boolean isInflated(String entryName) {
        if(index.containsKey(entryName)) {
            return index.get(entryName).isInflated();
        }
        return false;
    }

    public ResourceEntry getEntry(String entryName) {
        return index.get(entryName);
    }

    public File getHoleFile() {
        return holeFile;
    }

    /**
     * Both the file and at least one index entry are needed; the constructor's buildHole rebuilds
     * when either is missing.
     */
    public boolean isHoleReady() {
        return holeFile.exists() && !index.isEmpty();
    }

    public boolean containsEntry(String entryName) {
        return index.containsKey(entryName);
    }

    /**
     * Exports every inflated entry one by one; each already-exported target is skipped by
     * exportEntry.
     */
    public void exportInflated() {
        for (String key : index.keySet()) {
            if(isInflated(key)) {
                exportEntry(key);
            }
        }
    }

    /**
     * Closes the handle if one is open, and marks the hole closed.
     */
    public void closeHole() {
        try {
            if(holeAccess != null) {
                holeAccess.close();
            }
            holeAccess = null;
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Set even when close throws, so the next ensureOpen always opens a new handle.
            closed = true;
        }
    }

    public void deleteHole() {
        // Takes the shared lock so no copy or export is writing to this hole while it is closed
        // and removed.
        synchronized (lock) {
            closeHole();
            index.clear();
            Log.d("AssetCompat", "delete: " + holeFile);
            if(holeFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                holeFile.delete();
            }
        }
    }


    public long getHoleSize() {
        // Reports the size kept by the index, not the length of the file on disk.
        return index.getSize();
    }

    public String getVersion() {
        return version;
    }

    /**
     * get inflation count
     */
    public int getInflateCount() {
        return index.getInflateCount();
    }
}
