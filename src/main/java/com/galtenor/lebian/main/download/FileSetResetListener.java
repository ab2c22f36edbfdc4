/*
 * Replaces BwbxUtil.fileSetDl with a copy of each newly loaded file set list and raises isSwitch.
 * Both happen under staticLock, so readers holding that lock see the new list and the flag change
 * together.
 */
package com.galtenor.lebian.main.download;

import android.util.Log;

import com.galtenor.lebian.main.DeepLearnManager.FileSetListener;

import java.util.ArrayList;
import java.util.List;

final class FileSetResetListener implements FileSetListener {
    FileSetResetListener() {
    }

    @Override
    public void onFileSetLoaded(List<String> fileSets) {
        synchronized (BwbxUtil.staticLock) {
            BwbxUtil.fileSetDl = new ArrayList<>(fileSets);
            Log.d("lbplatform BwbxUtil", "fileSetDl reset size:" + BwbxUtil.fileSetDl.size());
            BwbxUtil.isSwitch = true;
            Log.d("lbplatform BwbxUtil", "fileSetDl has reset");
        }
    }
}
