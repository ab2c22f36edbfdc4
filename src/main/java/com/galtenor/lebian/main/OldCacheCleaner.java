/*
 * Cleans up leftover resources on a background thread. Unless an extraction is flagged as running
 * and its zip or tw-load file exists, it sets checkedAgain and re-extracts localData.png from the
 * installed package. It then deletes the last version's cache and deep-learn directories when
 * their paths lack the version tag. Last, it removes any cacheFiles directories found under
 * external storage, the obb folder and the app data directory.
 */
package com.galtenor.lebian.main;

import android.os.Environment;
import android.util.Log;

import java.io.File;

class OldCacheCleaner extends Thread{
        final GameUtil gameUtil;
        final String versionTag;

        OldCacheCleaner(GameUtil gameUtil, String name, String versionTag){
            super(name);
            this.gameUtil = gameUtil;
            this.versionTag = versionTag;
        }

        @Override
        public void run(){
            boolean extracting = PreferencesHelperBridge.getBoolean(this.gameUtil.context, "lebian_module_dloadinfo", "bwbxZipExtracting", false);
            Log.d("GameUtil", "checkCache extracting:" + extracting);
            String zipPath = GameUtil.getZipPath(this.gameUtil.context, false);
            String twLoadPath = GameUtil.getTwLoadPath(this.gameUtil.context, false);

            // Re-extraction is skipped only when extracting is true and at least one of the two
            // files exists, which leaves the files of an ongoing extraction in place.
            if(!extracting || !(new File(zipPath)).exists() && !(new File(twLoadPath)).exists()){
                PreferencesHelperBridge.putBoolean(this.gameUtil.context, "lebian_module_bwbxinfo", "checkedAgain", true);
                this.gameUtil.extractFrame(this.gameUtil.context.getPackageResourcePath(), GameUtil.getResRoot(this.gameUtil.context), "localData.png");
            }

            String lastVer = this.gameUtil.getLastVer(this.gameUtil.context);
            if(!GameUtil.getCachePath(this.gameUtil.context, lastVer).contains("-" + this.versionTag)){
                Log.d("GameUtil", "delete old dir res");
                GameUtil.deleteDir(new File(GameUtil.getCachePath(this.gameUtil.context, lastVer)));
                GameUtil.removeDownloadedSize(this.gameUtil.context, lastVer);
            }

            // The deep-learn path gets the same version-tag check as the cache path, but no
            // downloaded-size record is removed for it.
            if(!GameUtil.getLbDeepLearnPath(this.gameUtil.context, lastVer).contains("-" + this.versionTag)){
                Log.d("GameUtil", "delete old dir deep learn");
                GameUtil.deleteDir(new File(GameUtil.getLbDeepLearnPath(this.gameUtil.context, lastVer)));
            }

            // These three fixed locations are deleted whenever they exist, whatever the version.
            String dirPath = Environment.getExternalStorageDirectory().getPath() + "/." + this.gameUtil.context.getPackageName() + "/cacheFiles/";
            if((new File(dirPath)).exists()){
                Log.d("GameUtil", "delete old hidden dir res");
                GameUtil.deleteDir(new File(dirPath));
            }

            dirPath = Environment.getExternalStorageDirectory().getPath() + "/Android/obb/" + this.gameUtil.context.getPackageName() + "/lebian/cacheFiles/";
            if((new File(dirPath)).exists()){
                Log.d("GameUtil", "delete old obb dir res");
                GameUtil.deleteDir(new File(dirPath));
            }

            dirPath = this.gameUtil.context.getApplicationInfo().dataDir + "/cacheFiles/";
            if((new File(dirPath)).exists()){
                Log.d("GameUtil", "delete old data dir res");
                GameUtil.deleteDir(new File(dirPath));
            }

        }
    }
