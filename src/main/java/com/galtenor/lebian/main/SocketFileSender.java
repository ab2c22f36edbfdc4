/*
 * Uploads an md5 info file generated for a local package to a server over a TCP socket, resuming
 * from an offset the server chooses. run() first registers the sender in the shared VersionManager
 * listener collection, then does all its work while holding VersionManager.lock, so senders
 * sharing that lock run one at a time. Before connecting, it checks that the package at urls[0]
 * exists, builds the info file through GameUtil, and requires a non-empty md5 and a positive
 * channel id. The exchange sends one header line, reads one reply line carrying the start offset,
 * streams the rest of the info file to end of file, and then half-closes the output. Each exit
 * path, whether early, normal or through an exception, closes what was opened and removes the
 * sender from the listener collection when that collection is present.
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

/**
 * Each field is final and set only by the constructor; run() reads them without changing them.
 */
class SocketFileSender implements Runnable {
    /**
     * Shared with other senders: its listener collection tracks running senders, its lock
     * serialises them, and its context feeds the Wi-Fi check.
     */
    final VersionManager versionManager;
    /**
     * Only urls[0], the local package path, is read.
     */
    final String[] urls;
    final String server;
    final int port;
    /**
     * Used twice: passed to the info-file generator and sent in the header line.
     */
    final String md5;
    final String pkgName;

    /**
     * urls must hold at least one element, because run() reads urls[0].
     */
    SocketFileSender(VersionManager versionManager, String[] urls, String server, int port, String md5, String pkgName) {
        this.versionManager = versionManager;
        this.urls = urls;
        this.server = server;
        this.port = port;
        this.md5 = md5;
        this.pkgName = pkgName;
    }

    @Override
    public void run() {
        // Stays 0 on the early-exit paths, so their log lines print length: 0.
        int length = 0;
        // Registering before taking the lock means a sender still waiting for another one to
        // finish is already listed.
        if (this.versionManager.listener != null) {
            this.versionManager.listener.add(this);
        }
        // The lock is held for the whole exchange, including a connect and reads that can each
        // block until their timeouts, so other code synchronising on it waits that long.
        synchronized (this.versionManager.lock) {
            int i = 0;
            String replyLine;
            String offset;
            // One 32 KB buffer holds the reply line first and then the file chunks, so the reply
            // line cannot exceed 32768 bytes.
            byte[] buf = new byte[32768];
            String filePath = this.urls[0];
            Socket socket = null;
            DataInputStream inputStream = null;
            DataOutputStream outputStream = null;
            RandomAccessFile raf = null;
            try {
                // A missing package file ends the run with nothing opened; only the listener entry
                // is removed.
                if (!new File(filePath).exists()) {
                    Log.d("VersionManager", "length: " + length);
                    if (this.versionManager.listener != null) {
                        this.versionManager.listener.remove(this);
                    }
                } else {
                    // The info file this returns, not the package itself, is what gets uploaded;
                    // the final false is passed through to GameUtil.
                    String md5InfoFile = GameUtil.getIntance().generatePkgMd5InfoFile(filePath, this.md5, this.pkgName, false);
                    // A null, empty or vanished path all count as a failed generation.
                    if (md5InfoFile == null || md5InfoFile.length() <= 0 || !new File(md5InfoFile).exists()) {
                        Log.d("VersionManager", "md5InfoFile generate fail");
                        Log.d("VersionManager", "length: " + length);
                        if (this.versionManager.listener != null) {
                            this.versionManager.listener.remove(this);
                        }
                    } else {
                        int chid = GameUtil.getIntance().getApkMainCh();
                        // A channel id of 0 or less, or an empty md5, ends the run before any
                        // connection is made.
                        if (this.md5 == null || this.md5.length() <= 0 || String.valueOf(chid) == null || chid <= 0) {
                            Log.d("VersionManager", "md5:" + this.md5 + " chid:" + chid);
                            Log.d("VersionManager", "length: " + length);
                            if (this.versionManager.listener != null) {
                                this.versionManager.listener.remove(this);
                            }
                        } else {
                            // The full file length is announced even when the server later asks to
                            // resume partway through.
                            long len = new File(md5InfoFile).length();
                            // An out-of-range port or a null server makes this constructor throw
                            // IllegalArgumentException, which the general Exception handler
                            // catches.
                            InetSocketAddress endpoint = new InetSocketAddress(server, port);
                            endpoint.getHostName();
                            socket = new Socket();

                            // The connect and read timeouts are 15000 ms, so a silent server ends
                            // the read loop below with an IOException.
                            socket.connect(endpoint, 15000);
                            socket.setSoTimeout(15000);
                            // Both streams are buffered, so each write needs a flush before the
                            // peer receives it.
                            outputStream = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
                            inputStream = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
                            // Sent as uflag: 2 on unmetered Wi-Fi, otherwise 0.
                            int uflag = UserFlagUtil.isUnmeteredWifi(this.versionManager.context) ? 2 : 0;
                            i = 0;
                            // The header is one CRLF-terminated line, for example
                            // len=2048;md5=<md5>;chid=5;uflag=2.
                            outputStream.write(("len=" + len + ";md5=" + this.md5 + ";chid=" + chid + ";uflag=" + uflag + "\r\n").getBytes());
                            outputStream.flush();
                            // crPos records where a carriage return was seen so it can be dropped
                            // from the reply line; lfPos marks the newline that ends it.
                            int crPos = -1;
                            int lfPos = -1;
                            // read the reply line up to the first '\n'
                            while (true) {
                                // Each read appends at offset i; once the buffer is full, the
                                // requested length is 0, read returns 0, and the loop stops
                                // without a newline.
                                length = inputStream.read(buf, i, buf.length - i);
                                if (length <= 0) {
                                    break;
                                }
                                new String(buf, i, length);
                                // Scans only the bytes just read and stops at the first newline;
                                // any bytes after it in the buffer are ignored.
                                for (int pos = 0; pos < length; pos++) {
                                    if (buf[i + pos] == '\r') {
                                        crPos = i + pos;
                                    } else if (buf[i + pos] == '\n') {
                                        lfPos = i + pos;
                                        break;
                                    }
                                }
                                i += length;
                                if (lfPos >= 0) {
                                    break;
                                }
                            }
                            if (lfPos >= 0) {
                                // Drops the carriage return just before the newline; for example,
                                // "of=1024" followed by CR and LF puts CR at 7 and LF at 8, so the
                                // line is the 7 characters "of=1024".
                                replyLine = new String(buf, 0, crPos >= 0 ? lfPos - 1 : lfPos);
                                String[] args = replyLine.split(";");
                                // The offset is the text after the first '=' in the first ';'
                                // field; with no '=', the whole field is used, and non-numeric or
                                // empty text makes parseInt throw into the general Exception
                                // handler.
                                offset = args[0].substring(args[0].indexOf("=") + 1);
                                raf = new RandomAccessFile(md5InfoFile, "r");
                                Log.d("VersionManager", "of = " + offset);
                                // seek accepts an offset at or past the end of the file, and the
                                // send loop then writes nothing; a negative offset throws
                                // IOException.
                                raf.seek(Integer.parseInt(offset));
                                // From here, i counts the file bytes actually sent, which the
                                // final log prints.
                                i = 0;
                            } else {
                                // Reached when the server ended the stream or filled the buffer
                                // without sending a newline; i is then the number of reply bytes
                                // received.
                                Log.d("VersionManager", "no EOF");
                                Log.d("VersionManager", "length: " + i);
                                if (inputStream != null) {
                                    try {
                                        inputStream.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (outputStream != null) {
                                    try {
                                        outputStream.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (socket != null) {
                                    try {
                                        socket.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                                if (this.versionManager.listener != null) {
                                    this.versionManager.listener.remove(this);
                                }
                                return;
                            }
                            // Streams from the seek position to end of file in chunks of up to 32
                            // KB, flushing each chunk so none waits in the buffer.
                            while (true) {
                                length = raf.read(buf, 0, buf.length);
                                if (length == -1) {
                                    break;
                                }
                                outputStream.write(buf, 0, length);
                                outputStream.flush();
                                i += length;
                            }
                            outputStream.flush();
                            // Half-closes the socket so the server sees end of stream after the
                            // last byte; nothing further is read from the server.
                            socket.shutdownOutput();

                            Log.d("VersionManager", "length: " + i);
                            // Input is closed first, then output, the file and the socket; each
                            // close swallows its own exception so the later resources are still
                            // released.
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                            if (outputStream != null) {
                                try {
                                    outputStream.close();
                                } catch (Exception ignored) {
                                }
                            }
                            if (raf != null) {
                                try {
                                    raf.close();
                                } catch (Exception ignored) {
                                }
                            }
                            if (socket != null) {
                                try {
                                    socket.close();
                                } catch (Exception ignored) {
                                }
                            }
                            if (this.versionManager.listener != null) {
                                this.versionManager.listener.remove(this);
                            }
                        }
                    }
                }
            } catch (IOException ioe) {
                // A failed connect, a read timeout, a write failure or a negative seek offset
                // lands here, with the same cleanup as the normal path.
                try {
                    Log.d("VersionManager", "IOException");
                    Log.d("VersionManager", "length: " + i);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (this.versionManager.listener != null) {
                        this.versionManager.listener.remove(this);
                    }
                } catch (Throwable th) {
                    // Runs only if the cleanup above throws: it repeats the same steps and then
                    // rethrows out of run().
                    Log.d("VersionManager", "length: " + i);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (this.versionManager.listener != null) {
                        this.versionManager.listener.remove(this);
                    }
                    throw th;
                }
            } catch (Exception ex) {
                // Catches non-I/O failures, such as a NumberFormatException from an unparseable
                // offset or an IllegalArgumentException from the address, with the same cleanup.
                try {
                    Log.d("VersionManager", "Exception");
                    Log.d("VersionManager", "length: " + i);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (this.versionManager.listener != null) {
                        this.versionManager.listener.remove(this);
                    }
                } catch (Throwable th) {
                    // Runs only if that cleanup throws, repeating it before rethrowing.
                    Log.d("VersionManager", "length: " + i);
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (outputStream != null) {
                        try {
                            outputStream.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (raf != null) {
                        try {
                            raf.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (socket != null) {
                        try {
                            socket.close();
                        } catch (Exception ignored) {
                        }
                    }
                    if (this.versionManager.listener != null) {
                        this.versionManager.listener.remove(this);
                    }
                    throw th;
                }
            } catch (Throwable th) {
                // Errors that are not Exceptions get the same cleanup and are then rethrown, so
                // the thread running this sender still sees them.
                Log.d("VersionManager", "length: " + i);
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (Exception ignored) {
                    }
                }
                if (raf != null) {
                    try {
                        raf.close();
                    } catch (Exception ignored) {
                    }
                }
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception ignored) {
                    }
                }
                if (this.versionManager.listener != null) {
                    this.versionManager.listener.remove(this);
                }
                throw th;
            }
        }
    }
}
