/*
 * Maps a requested asset name to a local file path through a lazily created, process-wide
 * singleton whose recording flag selects the mode. When not recording, resolvePath serves names
 * that BwbxUtil reports as missing hits. While recording, it logs the name and returns the path
 * under the record directory if that file exists. In every other case, and on any exception, it
 * returns null.
 */
package com.galtenor.lebian.main.download;

import android.util.Log;

import java.io.File;

public class BwbxBridge {
	private boolean recording = false;
	private static BwbxBridge instance = null;
	
	public synchronized static BwbxBridge getInstance() {
		if (instance == null) {
			instance = new BwbxBridge();
		}
		return instance;
	}

	public void setRecording(boolean recording) {
		this.recording = recording;
	}
	
	public boolean isRecording() {
		return recording;
	}
	
	public static String resolvePath(String filename, boolean changed) {
		String result = null;
		try {
			if (BwbxUtil.DEBUG) {
				Log.d("BwbxBridge", "postDataProcess filename=" + filename);
			}
			BwbxBridge bridge = getInstance();
			
			if (!bridge.isRecording() && BwbxUtil.missingHit(filename)) {
				result = BwbxUtil.getMissingFile(filename, null, 0, 0, changed);
				return result;
			}
			if (bridge.isRecording()) {
				if (BwbxUtil.DEBUG) {
					Log.d("BwbxBridge", "postDataProcess doRecord");
				}
				bridge.recordFile(filename, changed);
				String nameTmp = null;
				// Absolute names and names already under assets/ are kept as they are, and others
				// get the prefix, so "a.png" becomes "assets/a.png"; an empty name throws here and
				// yields null.
				if (filename.charAt(0) == '/' || filename.startsWith("assets/")) {
					nameTmp = filename;
				} else {
					nameTmp = "assets/" + filename;
				}
				String fullPath = new StringBuffer(BwbxUtil.getRecordPath()).append("/").append(nameTmp).toString();
				if (BwbxUtil.DEBUG) {
					Log.d("BwbxBridge", "fullPath=" + fullPath + ", exists=" + new File(fullPath).exists());
				}
				if (new File(fullPath).exists()) {
					result = fullPath;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	private void recordFile(String filename, boolean changed) {
		BwbxUtil.doRecord(filename, changed);
	}
}
