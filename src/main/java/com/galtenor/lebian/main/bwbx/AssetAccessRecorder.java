/*
 * Resolves an asset path to a file that can be read in its place, through one process-wide
 * instance whose recording flag picks the route. With recording off, paths that
 * BwbxUtil.missingHit reports go to BwbxUtil.getMissingFile. With recording on, each path is
 * recorded and then mapped under BwbxUtil.getSdPath(), and that path is returned only if the file
 * exists.
 */
package com.galtenor.lebian.main.bwbx;

import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.io.File;

public class AssetAccessRecorder {

    private boolean recording = false;
    private static AssetAccessRecorder sInstance = null;

    /**
     * Creates the shared instance lazily; the synchronized modifier makes concurrent first calls
     * receive the same object.
     */
    public synchronized static AssetAccessRecorder getInstance() {
        if (sInstance == null) {
            sInstance = new AssetAccessRecorder();
        }
        return sInstance;
    }
    public void setRecording(boolean record){
        recording = record;
    }

    public boolean isRecording() {
        return recording;
    }

    public static String resolvePath(String originPath, boolean assetManager) {
        try {
            if (BwbxUtil.DEBUG) {
                Log.d("BwbxBridge", "postDataProcess filename=" + originPath);
            }
            AssetAccessRecorder instance = AssetAccessRecorder.getInstance();
            // The missing-file route applies only while not recording; while recording this check
            // is skipped and control goes to the branch below.
            if (!instance.isRecording() && BwbxUtil.missingHit(originPath)) {
                return BwbxUtil.getMissingFile(originPath, null, 0, 0, assetManager);
            }
            if (instance.isRecording()) {
                if (BwbxUtil.DEBUG) {
                    Log.d("BwbxBridge", "postDataProcess doRecord");
                }
                instance.recordAccess(originPath);
                String assetPath = originPath;
                // A relative name gets an "assets/" prefix, so "data/a.bin" becomes
                // "<sdPath>/assets/data/a.bin"; a name already starting with '/' or "assets/" is
                // appended unchanged.
                if (!(assetPath.charAt(0) == '/' || assetPath.startsWith("assets/"))) {
                    assetPath = "assets/" + originPath;
                }
                String targetFile = new StringBuffer(BwbxUtil.getSdPath()).append("/")
                        .append(assetPath).toString();
                if (BwbxUtil.DEBUG) {
                    Log.d("BwbxBridge", "fullPath=" + targetFile + ", exists=" + new File(targetFile)
                            .exists());
                }
                if (new File(targetFile).exists()) {
                    return targetFile;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Null means no route produced an existing file, or some step threw and the stack trace
        // was printed.
        return null;
    }

    // Records an accessed asset path.
    private void recordAccess(String path) {
        BwbxUtil.doRecord(path, false);
    }
}
