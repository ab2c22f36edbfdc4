/*
 * Uploads a generated zip info file for the first given path to a host over a raw TCP socket,
 * resuming at an offset the server chooses. While it runs it is added to the VersionManager's
 * listener, and it holds the manager's lock, so uploads sharing that manager run one at a time.
 * The exchange is a header line with the length, md5, channel id and a network flag, then the
 * server's reply, then the file bytes from the offset the reply gives until end of file.
 */
package com.galtenor.lebian.main;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;

class ZipSender implements Runnable {
    final String host;
    final String md5;
    final int port;
    final String[] paths;
    final VersionManager versionManager;

    ZipSender(VersionManager versionManager, String[] paths, String host, int port, String md5) {
        this.versionManager = versionManager;
        this.paths = paths;
        this.host = host;
        this.port = port;
        this.md5 = md5;
    }

    @Override
    public void run() {
        if (this.versionManager.listener != null) {
            this.versionManager.listener.add(this);
        }
        // Only paths[0] is uploaded.
        String path = this.paths[0];
        byte[] buffer = new byte[32768];
        synchronized (this.versionManager.lock) {
            Socket socket = null;
            DataOutputStream output = null;
            DataInputStream input = null;
            RandomAccessFile file = null;
            // bytes of the reply received, later bytes of the zip info file sent
            int length = 0;
            try {
                if (!new File(path).exists()) {
                    return;
                }

                String zipInfoFile = GameUtil.getIntance().generatePkgZipInfoFile(path, this.md5);
                Log.d("VersionManager", "zipInfoFile:" + zipInfoFile);
                // A null, empty or missing info file ends the upload before any connection is
                // made.
                if (zipInfoFile == null || zipInfoFile.length() <= 0 || !new File(zipInfoFile).exists()) {
                    Log.d("VersionManager", "zipInfoFile generate fail");
                    return;
                }

                int apkMainCh = GameUtil.getIntance().getApkMainCh();
                // A missing md5 or a channel id of zero or below also aborts before connecting.
                if (this.md5 == null
                        || this.md5.length() <= 0
                        || String.valueOf(apkMainCh) == null
                        || apkMainCh <= 0) {
                    Log.d("VersionManager", "md5:" + this.md5 + " chid:" + apkMainCh);
                    return;
                }

                long fileLength = new File(zipInfoFile).length();
                InetSocketAddress address = new InetSocketAddress(this.host, this.port);
                address.getHostName();
                socket = new Socket();
                // Connecting and each read time out after 15000 ms, and the IOException is caught
                // below, so the upload ends quietly.
                socket.connect(address, 15000);
                socket.setSoTimeout(15000);
                output = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                input = new DataInputStream(new BufferedInputStream(socket.getInputStream()));

                // uflag is 2 on unmetered Wi-Fi and 0 otherwise. For example, a 5000-byte info
                // file with md5 abc on channel 7 over Wi-Fi sends len=5000;md5=abc;chid=7;uflag=2
                // followed by CRLF.
                int uflag = UserFlagUtil.isUnmeteredWifi(this.versionManager.context) ? 2 : 0;
                output.write(("len=" + fileLength + ";md5=" + this.md5 + ";chid=" + apkMainCh
                        + ";uflag=" + uflag + "\r\n").getBytes());
                output.flush();

                // The reply is one line; its first field holds the offset to resume the upload from
                int crIndex = -1;
                int lfIndex = -1;
                // Reading stops at the first line feed, at end of stream, or once the 32768-byte
                // buffer is full; crIndex keeps the position of a carriage return seen before the
                // line feed.
                while (length < buffer.length) {
                    int read = input.read(buffer, length, buffer.length - length);
                    if (read == -1) {
                        break;
                    }
                    new String(buffer, length, read);
                    for (int i = 0; i < read; i++) {
                        int index = length + i;
                        if (buffer[index] == '\r') {
                            crIndex = index;
                        } else if (buffer[index] == '\n') {
                            lfIndex = index;
                            break;
                        }
                    }
                    length += read;
                    if (lfIndex >= 0) {
                        break;
                    }
                }

                // Without a line feed the reply is incomplete, so nothing is sent.
                if (lfIndex < 0) {
                    Log.d("VersionManager", "no EOF");
                    return;
                }

                // When a carriage return was seen, the text ends one byte before the line feed,
                // which drops the CR of a CRLF ending. For a reply of=1024;x followed by CRLF, the
                // offset parsed is 1024, and a first field with no = is parsed whole.
                String[] fields = new String(buffer, 0, crIndex >= 0 ? lfIndex - 1 : lfIndex).split(";");
                String offset = fields[0].substring(fields[0].indexOf("=") + 1);
                file = new RandomAccessFile(zipInfoFile, "r");
                Log.d("VersionManager", "of = " + offset);
                // A non-numeric offset throws NumberFormatException, which the generic handler
                // below catches.
                file.seek(Integer.parseInt(offset));
                length = 0;

                while (true) {
                    int read = file.read(buffer, 0, 32768);
                    if (read == -1) {
                        break;
                    }
                    output.write(buffer, 0, read);
                    output.flush();
                    length += read;
                }
                output.flush();
                // Shutting down output tells the server that the data has ended, while the socket
                // stays open until it is closed below.
                socket.shutdownOutput();
            } catch (IOException e) {
                Log.d("VersionManager", "IOException");
            } catch (Exception e) {
                Log.d("VersionManager", "Exception");
            } finally {
                Log.d("VersionManager", "length: " + length);
                if (input != null) {
                    try {
                        input.close();
                    } catch (Exception e) {
                    }
                }
                if (output != null) {
                    try {
                        output.close();
                    } catch (Exception e) {
                    }
                }
                if (file != null) {
                    try {
                        file.close();
                    } catch (Exception e) {
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception e) {
                    }
                }
                // Removal from the listener runs on every exit inside the try, including the early
                // returns.
                if (this.versionManager.listener != null) {
                    this.versionManager.listener.remove(this);
                }
            }
        }
    }
}
