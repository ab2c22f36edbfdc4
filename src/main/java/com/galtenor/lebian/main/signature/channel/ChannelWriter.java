package com.galtenor.lebian.main.signature.channel;

import com.galtenor.lebian.main.GameUtil;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Carries the channel of one V2-signed apk over to another. The channel is kept as extra ID-value
 * pairs in the APK Signing Block, which the V2/V3 signatures do not cover, so adding them keeps
 * the signature of the target valid.
 */
public class ChannelWriter {
    private static final String MAGIC = "APK Sig Block 42";
    private static final int EOCD_SIG = 0x06054b50;
    // Pairs that belong to the signing itself. Every other pair of the source is a channel entry.
    private static final int[] SIGNING_IDS = {
            0x7109871a, // APK Signature Scheme v2
            0xf05368c0, // APK Signature Scheme v3
            0x1b93ad61, // APK Signature Scheme v3.1
            0x42726577, // verity padding
            0x2b09189e, // source stamp
            0x6dff800d, // source stamp v2
    };

    /**
     * start is the offset of the block's leading size field and cdOffset is where the block ends
     * and the central directory begins. The LinkedHashMap keeps pairs in file order, so a rewrite
     * keeps the existing pairs in place.
     */
    private static class SigBlock {
        long start;
        long cdOffset;
        long eocdOffset;
        Map<Integer, byte[]> pairs = new LinkedHashMap<Integer, byte[]>();
    }

    /**
     * Copies the channel pairs of src into the signing block of dest, replacing pairs with the
     * same ID. Nothing is written when src has no channel or dest has no signing block. destMd5
     * is the md5 dest had before; it is recorded against the new file md5 in md5Info.cfg beside
     * dest, the "real md5:file md5" line GameUtil.getRealMd5 reads back. Errors are only printed.
     */
    public static void writeChannel(String src, String dest, String destMd5) {
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(src, "r");
            SigBlock srcBlock = readSigBlock(raf);
            raf.close();
            raf = null;
            if (srcBlock == null) {
                return;
            }
            for (int id : SIGNING_IDS) {
                srcBlock.pairs.remove(id);
            }
            if (srcBlock.pairs.isEmpty()) {
                return;
            }

            raf = new RandomAccessFile(dest, "rw");
            SigBlock block = readSigBlock(raf);
            if (block == null) {
                return;
            }
            // IDs dest already has keep their position and take the source value. New IDs are
            // appended.
            block.pairs.putAll(srcBlock.pairs);

            // Block layout: size, pairs (each an 8-byte length, a 4-byte id and the value), size
            // again and the magic. The size fields do not count the leading 8 bytes.
            int pairsLen = 0;
            for (byte[] value : block.pairs.values()) {
                pairsLen += 12 + value.length;
            }
            // Worked example: one pair with a 10-byte value gives pairsLen 22 and a 54-byte buffer
            // (8 + 22 + 8 + 16). Both size fields then hold 46.
            ByteBuffer out = ByteBuffer.allocate(pairsLen + 32).order(ByteOrder.LITTLE_ENDIAN);
            out.putLong(pairsLen + 24);
            for (Map.Entry<Integer, byte[]> pair : block.pairs.entrySet()) {
                out.putLong(4 + pair.getValue().length);
                out.putInt(pair.getKey());
                out.put(pair.getValue());
            }
            out.putLong(pairsLen + 24);
            out.put(MAGIC.getBytes("US-ASCII"));

            // The central directory, EOCD and comment move behind the new block, and the EOCD's
            // central directory offset (at 16) is updated.
            byte[] tail = new byte[(int) (raf.length() - block.cdOffset)];
            raf.seek(block.cdOffset);
            raf.readFully(tail);
            long newCdOffset = block.start + out.capacity();
            ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
                    .putInt((int) (block.eocdOffset - block.cdOffset + 16), (int) newCdOffset);
            raf.seek(block.start);
            raf.write(out.array());
            raf.write(tail);
            // This truncates leftover bytes when the new block is shorter than the old one, as
            // when a replaced value is shorter.
            raf.setLength(newCdOffset + tail.length);
            raf.close();
            raf = null;

            // The md5 is taken after the rewrite, so it is the file md5 of the channel-bearing
            // apk. The line is written without a newline.
            if (destMd5 != null) {
                String newMd5 = GameUtil.getIntance().computeInputStreamMd5(
                        new BufferedInputStream(new FileInputStream(dest)));
                FileWriter writer = new FileWriter(
                        dest.substring(0, dest.lastIndexOf("/") + 1) + "md5Info.cfg");
                writer.write(destMd5 + ":" + newMd5);
                writer.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (raf != null) {
                try {
                    raf.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when the file has no EOCD or no signing block before its central directory.
     */
    private static SigBlock readSigBlock(RandomAccessFile raf) throws IOException {
        long eocd = findEocd(raf);
        if (eocd < 0) {
            return null;
        }
        byte[] eocdBytes = new byte[22];
        raf.seek(eocd);
        raf.readFully(eocdBytes);
        // The offset is read as unsigned 32 bits.
        long cdOffset = ByteBuffer.wrap(eocdBytes).order(ByteOrder.LITTLE_ENDIAN).getInt(16) & 0xffffffffL;
        // The smallest block is 32 bytes: two size fields and the magic. The central directory
        // also cannot start after the EOCD.
        if (cdOffset < 32 || cdOffset > eocd) {
            return null;
        }
        byte[] footer = new byte[24];
        // These are the trailing size field and the magic, directly in front of the central
        // directory.
        raf.seek(cdOffset - 24);
        raf.readFully(footer);
        if (!MAGIC.equals(new String(footer, 8, 16, "US-ASCII"))) {
            return null;
        }
        long size = ByteBuffer.wrap(footer).order(ByteOrder.LITTLE_ENDIAN).getLong(0);
        // The size excludes its own leading 8 bytes. With size 46 and cdOffset 1000, start is 946.
        long start = cdOffset - size - 8;
        if (size < 24 || start < 0) {
            return null;
        }
        SigBlock block = new SigBlock();
        block.start = start;
        block.cdOffset = cdOffset;
        block.eocdOffset = eocd;
        // The pairs area is the size minus the trailing size field (8) and the magic (16).
        byte[] pairsBytes = new byte[(int) (size - 24)];
        raf.seek(start + 8);
        raf.readFully(pairsBytes);
        ByteBuffer buf = ByteBuffer.wrap(pairsBytes).order(ByteOrder.LITTLE_ENDIAN);
        // Fewer than 12 bytes left cannot hold a pair header and are skipped.
        while (buf.remaining() >= 12) {
            long len = buf.getLong();
            // len counts the 4-byte id plus the value. The IOException reaches writeChannel, which
            // prints it and writes nothing.
            if (len < 4 || len > buf.remaining()) {
                throw new IOException("bad signing block pair");
            }
            int id = buf.getInt();
            byte[] value = new byte[(int) (len - 4)];
            buf.get(value);
            // If an ID occurs twice, the later value wins.
            block.pairs.put(id, value);
        }
        return block;
    }

    /**
     * The EOCD is 22 bytes followed by a comment of at most 65535 bytes; the record whose comment
     * length reaches exactly the end of the file is taken.
     */
    private static long findEocd(RandomAccessFile raf) throws IOException {
        long fileLen = raf.length();
        if (fileLen < 22) {
            return -1;
        }
        int tailLen = (int) Math.min(fileLen, 22 + 0xffff);
        byte[] tail = new byte[tailLen];
        raf.seek(fileLen - tailLen);
        raf.readFully(tail);
        ByteBuffer buf = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN);
        // The scan runs backwards from the last possible start. A signature inside a comment is
        // skipped unless its length field reaches the end of the file. With a 5-byte comment, the
        // match is at i = tailLen - 27.
        for (int i = tailLen - 22; i >= 0; i--) {
            if (buf.getInt(i) == EOCD_SIG && (buf.getShort(i + 20) & 0xffff) == tailLen - 22 - i) {
                return fileLen - tailLen + i;
            }
        }
        return -1;
    }
}
