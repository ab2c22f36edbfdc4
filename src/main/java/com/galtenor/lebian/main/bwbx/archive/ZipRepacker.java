/*
 * Copies a zip archive into a target file, writing each local file header with its name and extra
 * bytes at the same offset as in the source, but not the entry's compressed data, so those ranges
 * stay unwritten. For each entry it hashes the compressed data with MD5 and records a
 * HoleFileEntry keyed by name. Once a block does not start with a local-header signature, the rest
 * of the source is copied verbatim. The static helpers read little-endian unsigned header fields
 * from a ByteBuffer positioned at the header start.
 */
package com.galtenor.lebian.main.bwbx.archive;

import com.galtenor.lebian.main.GameUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.zip.ZipFile;

/**
 * create zip holes
 */
public class ZipRepacker {


    /**
     * Entries with a duplicate name overwrite earlier ones in outEntryMap, and each entry is made
     * for the given version. Returns false on an I/O failure, which can leave the map partially
     * filled and the target half-written; both files are closed either way.
     */
    public static boolean rebuildArchive(File source, File target, HashMap<String, HoleFileEntry> outEntryMap, String version) {
        try (RandomAccessFile out = new RandomAccessFile(target, "rw");
             RandomAccessFile in = new RandomAccessFile(source, "r")) {

            // Sized to the fixed 30-byte local header and set to little-endian, as the zip format
            // and the read helpers require.
            ByteBuffer zipHeader = ByteBuffer.allocate(ZipFile.LOCHDR);
            zipHeader.order(ByteOrder.LITTLE_ENDIAN);

            long sourcePosition = 0;
            while (true) {
                // Both files are seeked to the same offset, so every header lands in the target
                // exactly where it sat in the source.
                out.seek(sourcePosition);
                in.seek(sourcePosition);

                in.readFully(zipHeader.array(), 0, ZipFile.LOCHDR);
                // The first block without the local-header signature, such as the central
                // directory, ends the entry walk.
                if (zipHeader.getInt(0) != ZipFile.LOCSIG) {
                    // 说明是其他的整个写入进去

                    in.seek(sourcePosition);
                    int len;
                    byte[] buffer = new byte[1024];
                    while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    break;
                } else {
                    // 是头文件
                    ((Buffer) zipHeader).position(0);
                    final long compressedSize = readCompressedSize(zipHeader);
                    final int nameLength = readNameLength(zipHeader);
                    final int extraLength = readExtraLength(zipHeader);
                    final byte[] nameBytes = new byte[nameLength];
                    byte[] extraBytes = new byte[extraLength];

                    //name bytes
                    in.readFully(nameBytes);
                    //extra bytes;
                    in.readFully(extraBytes);

                    // Decodes the name with the platform default charset.
                    String entryName = new String(nameBytes);

                    //先写入头部
                    out.write(zipHeader.array());

                    //体压缩文件，用MD5校验是否匹配
                    byte[] block = new byte[1024];
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    for (long count = compressedSize; count > 0; ) {
                        // Takes the smaller of the remaining bytes and 1024, so the int cast
                        // cannot overflow.
                        int read = (int) (count > block.length ? block.length : count);
                        in.readFully(block, 0, read);
                        md5.update(block, 0, read);
                        count -= read;
                    }
                    String zipEntryMD5 = GameUtil.byteArrayToHex(md5.digest());
                    // The stored offset points at the entry's data. For example, a header at 0
                    // with a 9-byte name and no extra field gives 30 + 9 + 0 = 39.
                    HoleFileEntry entry = new HoleFileEntry(entryName, sourcePosition + ZipFile.LOCHDR + nameLength + extraLength,
                            compressedSize, zipEntryMD5, false, version);
                    out.write(nameBytes);
                    out.write(extraBytes);
                    outEntryMap.put(entryName, entry);
                    // Continuing that example with 100 bytes of compressed data, the next header
                    // starts at 39 + 100 = 139.
                    sourcePosition += ZipFile.LOCHDR + nameLength + extraLength + compressedSize;
                }
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    public static void checkLittleEndian(ByteBuffer buffer) {
        if (buffer.order() != ByteOrder.LITTLE_ENDIAN) {
            throw new IllegalArgumentException("ByteBuffer byte order must be little endian");
        }
    }

    public static int readExtraLength(ByteBuffer buffer) {
        checkLittleEndian(buffer);
        return readUShort(buffer, buffer.position() + ZipFile.LOCEXT);
    }

    public static int readNameLength(ByteBuffer buffer) {
        checkLittleEndian(buffer);
        return readUShort(buffer, buffer.position() + ZipFile.LOCNAM);
    }

    public static long readCompressedSize(ByteBuffer buffer) {
        checkLittleEndian(buffer);
        return readUInt(buffer, buffer.position() + ZipFile.LOCSIZ);
    }

    public static int readUShort(ByteBuffer buffer, int offset) {
        // Masks to the unsigned value, so a stored 0xFFFF reads as 65535 rather than -1.
        return (buffer.getShort(offset) & 0xffff);
    }

    public static long readUInt(ByteBuffer buffer, int offset) {
        // The long mask keeps sizes above 2^31 - 1 positive.
        return (buffer.getInt(offset) & 0xffffffffL);
    }
}
