/*
 * Static hooks run around engine file access: outside record mode, names that BwbxUtil reports as
 * missing hits are swapped for a substitute file; in record mode, names are instead logged through
 * BwbxUtil.doRecord. The shared singleton's flag picks between these two behaviours, and the hooks
 * differ only in their guards and in what they return when nothing is swapped.
 */
package com.galtenor.lebian.main.bwbx;

import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

public class BwbxCocos {
    public static final String TAG = "BwbxCocos";
    private static BwbxCocos sInstance;

    /**
     * Shared by every hook via getInstance; false by default, so substitution is active until
     * setRecordMode(true) is called.
     */
    private boolean mRecordMode = false;

    public static synchronized BwbxCocos getInstance() {
        if (sInstance == null) {
            sInstance = new BwbxCocos();
        }
        return sInstance;
    }

    /**
     * Unlike the post hooks, absolute paths may also be substituted here; otherwise fileName comes
     * back unchanged, including null or empty names.
     */
    public static String preFileProcess(String fileName) {
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "preFileProcess filename=" + fileName);
        }

        if (fileName != null && fileName.length() > 0) {
            BwbxCocos bwbx = BwbxCocos.getInstance();
            if (!bwbx.isRecordMode() && BwbxUtil.missingHit(fileName)) {
                return BwbxUtil.getMissingFile(fileName, null, 0, 0, false);
            }

            if (bwbx.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "preFileProcess doRecord");
                }
                bwbx.record(fileName);
            }
        }
        return fileName;
    }

    /**
     * Null means keep the original name; a null or empty name throws inside the try and also gives
     * null.
     */
    public static String postDataProcessNew(String filename) {
        try {
            if (BwbxUtil.DEBUG) {
                Log.d(TAG, "postDataProcessNew filename=" + filename);
            }

            BwbxCocos bwbx = BwbxCocos.getInstance();
            // Names starting with '/' are absolute and skip substitution; charAt(0) throws on an
            // empty name, which is caught below.
            if (!bwbx.isRecordMode() && filename.charAt(0) != '/' && BwbxUtil.missingHit(filename)) {
                return BwbxUtil.getMissingFile(filename, null, 0, 0, false);
            }

            if (bwbx.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "postDataProcessNew doRecord");
                }
                bwbx.record(filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Substitutes only files the engine did not find, returned as the substitute file's bytes, and
     * records only files it did find.
     */
    public static byte[] postDataProcess(boolean found, String filename) {
        try {
            if (BwbxUtil.DEBUG) {
                Log.d(TAG, "postDataProcess filename=" + filename + " found=" + found);
            }

            BwbxCocos bwbx = BwbxCocos.getInstance();
            if (!found && !bwbx.isRecordMode() && filename.charAt(0) != '/' && BwbxUtil.missingHit(filename)) {
                return BwbxUtil.toByteArray(BwbxUtil.getMissingFile(filename, null, 0, 0, false));
            }

            if (found && bwbx.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "postDataProcess doRecord");
                }
                bwbx.record(filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * A not-found relative missing hit becomes true so the engine treats it as present; otherwise
     * found is returned unchanged.
     */
    public static boolean postCheckProcess(boolean found, String filename) {
        if (BwbxUtil.DEBUG) {
            Log.d(TAG, "postCheckProcess filename=" + filename + ", old found=" + found);
        }

        if (filename != null && filename.length() > 0) {
            BwbxCocos bwbx = BwbxCocos.getInstance();
            if (!found && !bwbx.isRecordMode() && filename.charAt(0) != '/' && BwbxUtil.missingHit(filename)) {
                return true;
            }

            if (found && bwbx.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "postCheckProcess doRecord");
                }
                bwbx.record(filename);
            }
        }
        return found;
    }

    private void record(String name) {
        BwbxUtil.doRecord(name, false);
    }

    public boolean isRecordMode() {
        return mRecordMode;
    }

    public void setRecordMode(boolean recordMode) {
        mRecordMode = recordMode;
    }
}
