/*
 * Prepares files on disk for a large-asset build. prepareBigAssets returns at once unless
 * BwbxUtil.isBigAsset reports true. It first creates an empty file under the cache path for each
 * listed relative path. It then makes sure the assets/lbres/ resources exist, using extractFrame
 * on the installed package with lbres.rdata.mp4 as the source. The base directory for that step is
 * the cache path when the md5 map has entries, otherwise the record path with a slash added.
 */
package com.galtenor.lebian.main.download;

import android.content.Context;
import android.util.Log;

import com.galtenor.lebian.main.GameUtil;

import java.io.File;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class BigAssetPreparer {

    private static void createPlaceholderFiles(Context context, List<String> fileList) {
        String cachePath = GameUtil.getCachePath(context);
        String path = null;
        File f = null;
        Iterator<String> it = fileList.iterator();
        while (it.hasNext()) {
            // No separator is inserted, so cachePath must end with one or each entry must begin
            // with one; for example "/c/" plus "assets/a.bin" gives "/c/assets/a.bin".
            path = new StringBuffer(cachePath).append(it.next()).toString();
            f = new File(path);
            // Existing files are skipped, so content already downloaded is not replaced.
            if (!f.exists()) {
                // A mkdirs failure is only logged, and the createNewFile exception that follows is
                // printed, so one bad path does not stop the loop.
                if (!f.getParentFile().exists() && !f.getParentFile().mkdirs()) {
                    Log.d("BigAssetPrepare", "create dir fail");
                }
                try {
                    if (!f.createNewFile()) {
                        Log.d("BigAssetPrepare", "create fail");
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static void prepareBigAssets(Context context, Map<String, String> md5Map, List<String> fileList) {
        Log.d("BigAssetPrepare", "isBigAssets:" + BwbxUtil.isBigAsset(context));
        if (!BwbxUtil.isBigAsset(context)) {
            return;
        }
        Log.d("BigAssetPrepare", "generateNullFilesForBigRes start");
        createPlaceholderFiles(context, fileList);
        boolean useCache = !md5Map.isEmpty();
        String cachePath = null;
        if (useCache) {
            cachePath = GameUtil.getCachePath(context);
        } else {
            cachePath = BwbxUtil.getRecordPath() + "/";
        }
        String path = cachePath + "assets/lbres/lbapk.png";
        File f = new File(path);
        // lbapk.png marks that extraction already ran; when it is present, extraction is skipped.
        if (!f.exists()) {
            String prefix = "assets/lbres/";
            String sourceFile = "lbres.rdata.mp4";
            GameUtil.getIntance().extractFrame(context.getPackageResourcePath(), cachePath + prefix, sourceFile);
            try {
                // If extraction left no lbres.rdata.mp4, an empty one is created so later
                // existence checks pass; a failure here is only logged.
                f = new File(cachePath + prefix + sourceFile);
                if (!f.exists()) {
                    f.createNewFile();
                }
            } catch (Exception e) {
                Log.d("BigAssetPrepare", "create mp4 failed");
            }
        }
        Log.d("BigAssetPrepare", "generateNullFilesForBigRes end");
    }
}
