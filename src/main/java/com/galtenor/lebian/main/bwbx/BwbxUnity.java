/*
 * One static hook for Unity file access: outside record mode it returns a substitute for
 * missing-hit names, and in record mode it logs the name and redirects to a copy under BwbxUtil's
 * SD path when that file exists.
 */
package com.galtenor.lebian.main.bwbx;

import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.File;

public class BwbxUnity {
    public static final String TAG = "BwbxUnity";
    private static BwbxUnity sInstance;

    private boolean mRecordMode = false;

    public static synchronized BwbxUnity getInstance() {
        if (sInstance == null) {
            sInstance = new BwbxUnity();
        }
        return sInstance;
    }

    /**
     * Returns null to keep the original file; unlike the Cocos hooks, absolute names are not
     * excluded from substitution.
     */
    public static String postDataProcessUnity(String filename) {
        try {
            if (BwbxUtil.DEBUG) {
                Log.d(TAG, "postDataProcessUnity filename=" + filename);
            }

            BwbxUnity bwbx = BwbxUnity.getInstance();
            if (!bwbx.isRecordMode() && BwbxUtil.missingHit(filename)) {
                return BwbxUtil.getMissingFile(filename, null, 0, 0, false);
            }

            if (bwbx.isRecordMode()) {
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "postDataProcessUnity doRecord");
                }
                bwbx.record(filename);

                String fn;
                // Relative names gain an assets/ prefix, e.g. data/a.bin becomes SD path +
                // /assets/data/a.bin, while assets/a.png becomes SD path + /assets/a.png.
                if (filename.charAt(0) == '/' || filename.startsWith("assets/")) {
                    fn = filename;
                } else {
                    fn = "assets/" + filename;
                }

                fn = BwbxUtil.getSdPath() + "/" + fn;
                if (BwbxUtil.DEBUG) {
                    Log.d(TAG, "fullPath=" + fn + ", exists=" + new File(fn).exists());
                }

                if (new File(fn).exists()) {
                    return fn;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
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
