/*
 * Builds an in-memory index of a zip archive's entries from its central directory, including each
 * entry's local data offset, then serves entry streams. loadCentralDirectory runs from the
 * constructor. loadEntryList can later overlay the index from a list file, adding entries backed
 * by loose files or removing ones marked absent. openEntry picks how each entry is read: a plain
 * file stream for overlaid files, a file-descriptor slice of the archive for stored entries, and a
 * cached java.util.zip.ZipFile for the rest.
 */
package com.galtenor.lebian.main;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.galtenor.lebian.main.storage.HuListManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Collection;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipDirectory {
    private HashMap<String, ZipDirectoryEntry> entries;
    ByteBuffer intBuffer;
    public HashMap<File, ZipFile> zipFileCache;

    /**
     * Reverses the byte order of an int, e.g. 0x01020304 becomes 0x04030201.
     */
    private static int swapEndian(int i) {
        return ((i & 255) << 24) + ((65280 & i) << 8) + ((16711680 & i) >>> 8) + ((i >>> 24) & 255);
    }

    private static int readLeInt(RandomAccessFile inp) throws IOException {
        // RandomAccessFile.readInt is big-endian; swapping gives the little-endian value stored in
        // the file.
        return swapEndian(inp.readInt());
    }

    public ZipDirectory(String filePathName) throws IOException {
        this.entries = new HashMap<>();
        this.zipFileCache = new HashMap<>();
        this.intBuffer = ByteBuffer.allocate(4);
        loadCentralDirectory(filePathName);
    }

    void loadCentralDirectory(String filePathName) throws IOException {
        File zipFile = new File(filePathName);
        RandomAccessFile raf = new RandomAccessFile(zipFile, "r");
        long fileLen = raf.length();
        // 22 bytes is the size of the end-of-central-directory record, so anything shorter is
        // rejected.
        if (fileLen < 22) {
            throw new IOException();
        }
        // The end record can be followed by an archive comment of up to 65535 bytes. The code
        // therefore scans the last 65557 bytes, or the whole file when it is shorter.
        long searchStart = 65557;
        if (65557 > fileLen) {
            searchStart = fileLen;
        }
        raf.seek(0L);
        // The first four bytes must be a local file header signature; a file starting with the end
        // record signature has no entries.
        int headerSignature = readLeInt(raf);
        if (headerSignature == 101010256) {
            Log.i("zipro", "Found Zip archive, but it looks empty");
            throw new IOException();
        }
        if (headerSignature != 67324752) {
            Log.v("zipro", "Not a Zip archive");
            throw new IOException();
        }
        raf.seek(fileLen - searchStart);
        ByteBuffer bbuf = ByteBuffer.allocate((int) searchStart);
        byte[] scanBuf = bbuf.array();
        raf.readFully(scanBuf);
        // Little-endian order lets the absolute getInt and getShort calls below read zip fields
        // directly at any candidate position.
        bbuf.order(ByteOrder.LITTLE_ENDIAN);
        // scan backwards for the end-of-central-directory record
        int i = scanBuf.length - 22;
        // Steps back from the last position where a full 22-byte record fits. The single-byte test
        // skips most positions before the four-byte compare.
        while (true) {
            if (i < 0) {
                break;
            }
            if (scanBuf[i] == 80 && bbuf.getInt(i) == 101010256) {
                break;
            }
            i--;
        }
        if (i < 0) {
            Log.d("zipro", "Zip: EOCD not found, " + filePathName + " is not zip");
            throw new IOException();
        }
        // Entry count, directory size and directory offset sit at offsets 8, 12 and 16 of the end
        // record; the masks read them as unsigned.
        int numEntries = bbuf.getShort(i + 8) & 65535;
        long dirSize = bbuf.getInt(i + 12) & 4294967295L;
        long dirOffset = bbuf.getInt(i + 16) & 4294967295L;
        // E.g. a directory offset of 900 with size 200 in a 1000-byte file is rejected before
        // mapping.
        if (dirOffset + dirSize > fileLen) {
            Log.w("zipro", "bad offsets (dir " + dirOffset + ", size " + dirSize + ", eocd " + i + ")");
            throw new IOException();
        }
        if (numEntries == 0) {
            Log.w("zipro", "empty archive?");
            throw new IOException();
        }
        // Only the central directory is mapped, and its records are parsed by absolute offset from
        // the start of the mapping.
        MappedByteBuffer map = raf.getChannel().map(FileChannel.MapMode.READ_ONLY, dirOffset, dirSize);
        map.order(ByteOrder.LITTLE_ENDIAN);
        // Sized for the longest name a 16-bit length field can give.
        byte[] nameBuf = new byte[65535];
        ByteBuffer tmpBuf = ByteBuffer.allocate(30);
        tmpBuf.order(ByteOrder.LITTLE_ENDIAN);
        int offset = 0;
        for (int n = 0; n < numEntries; n++) {
            int dirSignature = map.getInt(offset);
            if (dirSignature != 33639248) {
                Log.w("zipro", "Missed a central dir sig (at " + offset + ")");
                throw new IOException();
            }
            int nameLen = map.getShort(offset + 28) & 65535;
            int extraLen = map.getShort(offset + 30) & 65535;
            int commentLen = map.getShort(offset + 32) & 65535;
            ((Buffer) map).position(offset + 46);
            map.get(nameBuf, 0, nameLen);
            ((Buffer) map).position(0);
            String newEntryName = new String(nameBuf, 0, nameLen);
            ZipDirectoryEntry newEntry = new ZipDirectoryEntry(filePathName, zipFile, newEntryName);
            newEntry.compressionMethod = map.getShort(offset + 10) & 65535;
            newEntry.crc32 = map.getInt(offset + 12) & 4294967295L;
            // getLong masked to 32 bits keeps only the four little-endian bytes at the given
            // offset.
            newEntry.compressedSize = map.getLong(offset + 16) & 4294967295L;
            newEntry.uncompressedSize = map.getLong(offset + 20) & 4294967295L;
            newEntry.length = map.getLong(offset + 24) & 4294967295L;
            newEntry.localHeaderOffset = map.getInt(offset + 42) & 4294967295L;
            ((Buffer) tmpBuf).clear();
            // Reads the 30-byte local header to fill dataOffset. On an I/O failure, dataOffset
            // keeps its constructor value of -1.
            newEntry.readLocalHeader(raf, tmpBuf);
            // For duplicate names, the first record wins.
            if (!this.entries.containsKey(newEntryName)) {
                this.entries.put(newEntryName, newEntry);
            }
            // Each record is 46 fixed bytes plus its name, extra and comment fields; e.g. a
            // 10-byte name with no extra or comment advances 56 bytes.
            offset += nameLen + 46 + extraLen + commentLen;
        }
    }

    public ZipDirectoryEntry[] getEntries() {
        Collection<ZipDirectoryEntry> valueCollection = this.entries.values();
        return valueCollection.toArray(new ZipDirectoryEntry[valueCollection.size()]);
    }

    /**
     * Each line is parsed by HuListManager. A null value is ignored, "lebian_no_exist" removes the
     * entry named in the line, and any other value is a loose-file path that adds or replaces an
     * entry. The name is the text from the first "assets/", else "lib/"; e.g.
     * "/data/x/assets/a.png" becomes "assets/a.png". A string containing neither makes
     * substring(-1) throw.
     */
    void loadEntryList(String filePathName) throws IOException {
        FileInputStream in = new FileInputStream(filePathName);
        BufferedReader br = new BufferedReader(new InputStreamReader(in));
        while (true) {
            String line = br.readLine();
            if (line != null) {
                String entryValue = HuListManager.parseHuEntryValue(line);
                if (entryValue == null || entryValue.equals("lebian_no_exist")) {
                    if (entryValue != null) {
                        int index = line.indexOf("assets/");
                        if (index == -1) {
                            index = line.indexOf("lib/");
                        }
                        String name = line.substring(index);
                        this.entries.remove(name);
                    }
                } else {
                    File physicalFile = new File(entryValue);
                    int index = entryValue.indexOf("assets/");
                    if (index == -1) {
                        index = entryValue.indexOf("lib/");
                    }
                    String name = entryValue.substring(index);
                    ZipDirectoryEntry entry = new ZipDirectoryEntry(filePathName, physicalFile, name, true);
                    this.entries.put(name, entry);
                }
            } else {
                br.close();
                return;
            }
        }
    }

    public InputStream openEntry(String entryName) throws IOException {
        // Returns null when the name is not indexed or, for compressed entries, not found in the
        // archive.
        ZipDirectoryEntry entry = this.entries.get(entryName);
        if (entry != null) {
            if (entry.isAsset) {
                return new FileInputStream(entry.file);
            }
            if (entry.isStored()) {
                return entry.openAssetFileDescriptor().createInputStream();
            }
            // One ZipFile per archive file is opened on first use and reused from zipFileCache on
            // later calls.
            ZipFile zipFile = this.zipFileCache.get(entry.getFile());
            if (zipFile == null) {
                zipFile = new ZipFile(entry.getFile(), ZipFile.OPEN_READ);
                this.zipFileCache.put(entry.getFile(), zipFile);
            }
            ZipEntry zipEntry = zipFile.getEntry(entryName);
            if (zipEntry != null) {
                return zipFile.getInputStream(zipEntry);
            }
            return null;
        }
        return null;
    }

    /**
     * One indexed entry: either a record in the archive at file, or, when isAsset is set, a whole
     * loose file read from offset 0.
     */
    public static final class ZipDirectoryEntry {
        public long compressedSize;
        public int compressionMethod;
        public long crc32;
        public long dataOffset;
        public final File file;
        public boolean isAsset;
        public long length;
        public long localHeaderOffset;
        public final String zipPath;
        public final String entryName;
        public long uncompressedSize;

        public ZipDirectoryEntry(String zipPath, File file, String entryName) {
            this.dataOffset = -1L;
            this.isAsset = false;
            this.entryName = entryName;
            this.zipPath = zipPath;
            this.file = file;
            this.isAsset = false;
        }

        /**
         * Used for loose files: the data starts at 0, and both sizes take the file's length at
         * construction time.
         */
        public ZipDirectoryEntry(String zipPath, File file, String entryName, boolean isAsset) {
            this.dataOffset = -1L;
            this.isAsset = false;
            this.entryName = entryName;
            this.zipPath = zipPath;
            this.file = file;
            this.isAsset = isAsset;
            this.dataOffset = 0L;
            this.uncompressedSize = file.length();
            this.length = this.uncompressedSize;
        }

        public AssetFileDescriptor openAssetFileDescriptor() {
            // Only stored entries can be read this way, as a raw slice of the archive from
            // dataOffset for length bytes. Compressed entries or a missing file give null.
            if (this.compressionMethod == ZipEntry.STORED) {
                try {
                    ParcelFileDescriptor fd = ParcelFileDescriptor.open(this.file, ParcelFileDescriptor.MODE_READ_ONLY);
                    return new AssetFileDescriptor(fd, getDataOffset(), this.length);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                    return null;
                }
            }
            return null;
        }

        public void readLocalHeader(RandomAccessFile raf, ByteBuffer intBuf) {
            long lfhPosition = this.localHeaderOffset;
            try {
                raf.seek(lfhPosition);
                raf.readFully(intBuf.array());
                int magic = intBuf.getInt(0);
                if (magic != 67324752) {
                    Log.w("zipro", "didn't find signature at start of lfh");
                    throw new IOException();
                }
                int fileNameLength = intBuf.getShort(26) & 65535;
                int extraFieldLength = intBuf.getShort(28) & 65535;
                // E.g. a header at 1000 with a 12-byte name and a 4-byte extra field puts the data
                // at 1046.
                this.dataOffset = (lfhPosition + 30) + fileNameLength + extraFieldLength;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        public long getDataOffset() {
            return this.dataOffset;
        }

        public File getFile() {
            return this.file;
        }

        public boolean isStored() {
            return this.compressionMethod == ZipEntry.STORED;
        }
    }
}
