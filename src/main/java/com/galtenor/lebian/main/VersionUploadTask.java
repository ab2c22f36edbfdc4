/*
 * Uploads a local file over a TCP socket, starting at a byte offset the server picks. Run on a
 * thread, it registers with the owner's listener, then, holding the owner's lock, sends one header
 * line with length, md5, channel id and uflag. It reads one reply line whose first field holds the
 * offset, streams the file from there and half-closes the socket. The finally block closes every
 * stream it opened and deregisters the task.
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

class VersionUploadTask implements Runnable {
	final VersionManager owner;
	final String[] parts;
	final String host;
	final int port;
	final String md5;
	
	VersionUploadTask(VersionManager owner, String[] parts, String host,int port, String md5) {
		this.owner = owner;
		this.parts = parts;
		this.host = host;
		this.port = port;
		this.md5 = md5;
	}

	@Override
	public void run() {
		if (owner.listener != null) {
			owner.listener.add(this);
		}

		// Holding the owner's lock for the whole transfer makes tasks that share one owner upload
		// one at a time.
		synchronized (owner.lock) {
			String bfile = parts[0];
			String host = this.host;
			int port = this.port;
			RandomAccessFile rf = null;
			int i = 0, c = -1, d = -1;
			byte[] buf = new byte[32768];
			Socket s = null;
			DataOutputStream out = null;
			String of = "0";
			DataInputStream in = null;
			try {
				File f = new File(bfile);
				int chid = 0;
				if (f.exists()) {
					chid = GameUtil.getIntance().getApkMainCh();
					// Nothing is sent unless an md5 is given and the channel id is positive; the
					// else branch logs both values.
					if (md5 != null && md5.length() > 0 && String.valueOf(chid) != null && chid > 0) {
						long flen = f.length();
						int ofsi = 0;
						InetSocketAddress address = new InetSocketAddress(host, port);  
						host=address.getHostName();  
						s = new Socket();
						// Connecting and each later read give up after 15 seconds, and the timeout
						// surfaces as an IOException caught below.
						s.connect(address, 15*1000);
						s.setSoTimeout(15*1000);
						out = new DataOutputStream(new BufferedOutputStream(s.getOutputStream()));
						in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
						// find the offset
						int ret = -1;
						int uflag = 0;
						uflag=UserFlagUtil.isUnmeteredWifi(owner.context)?2:0;
						String msg = "len=" + flen + ";md5=" + md5 + ";chid=" + chid + ";uflag=" + uflag + "\r\n";
						out.write(msg.getBytes());
						out.flush();
						String line = null;
						while (true) {
							// read into the free rest of the buffer; stop once it is full
							ret = in.read(buf, i, buf.length - i);
							if (ret <= 0) {
								break;
							} else {
								line = new String(buf,i,ret);
								for (int t = 0; t < ret; t++) {
									if (buf[i + t] == '\r') {
										c = i + t;
									} else if (buf[i + t] == '\n' ) {
										d = i + t;
										break;
									}
								}
								i += ret;
								// Once a newline is seen the reply is parsed, cutting one byte
								// before the '\n' if a '\r' was seen; for example "of=1024\r\n"
								// gives d=8, the text "of=1024" and of = "1024".
								if (d >= 0) {
									String params[] = null;
									if (c >= 0)
										params = new String(buf, 0, d - 1).split(";");
									else
										params = new String(buf, 0, d).split(";");
									of = params[0].substring(params[0].indexOf("=") + 1);
									break;
								}
							}
						}
						if (d >= 0) {
							rf = new RandomAccessFile(bfile, "r");
							Log.d("VersionManager", "of = " + of);
							// A non-numeric offset throws NumberFormatException, caught by the
							// generic handler, so no file bytes are sent.
							ofsi = Integer.parseInt(of);
							rf.seek(ofsi);
							// i is reused to count file bytes sent, which the finally block logs;
							// until here it counted reply bytes.
							i = 0;
							int sz = 0;
							while (true) {
								sz = rf.read(buf, 0, buf.length);
								if (sz == -1) {
									break;
								} else if (sz > 0) {
									out.write(buf, 0, sz);
									out.flush();
									i += sz;
								}
							}
							out.flush();
							// Half-closing tells the server the file has ended, while the socket
							// stays open until the finally block.
							s.shutdownOutput();
						}else {
							Log.d("VersionManager","no EOF");
						}
					} else {
						Log.d("VersionManager","md5:"+md5+" chid:"+chid);
					}
				}
			} catch (IOException e) {
				Log.d("VersionManager", "IOException");
			}  catch (Exception e1) {
				Log.d("VersionManager", "Exception");
			}finally {
				Log.d("VersionManager", "length: " + i);
				if (in != null) {
					try {
						in.close();
					} catch (Exception e) {
					}
				}
				if (out != null) {
					try {
						out.close();
					} catch (Exception e) {
					}
				}
				if (rf != null) {
					try {
						rf.close();
					} catch (Exception e) {
					}
				}
				if (s != null) {
					try {
						s.close();
					} catch (Exception e) {
					}
				}
				if (owner.listener != null) {
					owner.listener.remove(this);
				}
			}
		}
	}
}
