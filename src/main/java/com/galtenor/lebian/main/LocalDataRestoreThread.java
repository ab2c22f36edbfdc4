/*
 * Restores localData.png under the resource root on a background thread, then discards stale cache
 * state. When who is set, any existing copy is deleted and the file is copied from the assets
 * folder of the HuListManager resource directory. Otherwise it is extracted from an APK. Either
 * way the thread then deletes the last version's cache directory and its downloaded-size record
 * when that path lacks the version tag, removes two check flags and clears the resource patch
 * info.
 */
package com.galtenor.lebian.main;

import android.util.Log;

import com.galtenor.lebian.main.storage.HuListManager;

import java.io.File;

class LocalDataRestoreThread extends Thread{
        final String apkPath;
        final GameUtil gameUtil;
        final boolean usePackagePath;
        final String versionTag;
        final String who;

        LocalDataRestoreThread(GameUtil gameUtil, String name, String who, boolean usePackagePath, String apkPath, String versionTag){
            super(name);
            this.gameUtil = gameUtil;
            this.who = who;
            this.usePackagePath = usePackagePath;
            this.apkPath = apkPath;
            this.versionTag = versionTag;
        }

        @Override
        public void run(){
            if(this.who != null){
                String localDataPath = GameUtil.getResRoot(this.gameUtil.context) + "localData.png";
                Log.d("GameUtil", "localDataPath:" + localDataPath);
                File localData = new File(localDataPath);
                if(localData.exists()){
                    localData.delete();
                }

                String assetPath = HuListManager.getResHuDir(this.gameUtil.context) + "assets/localData.png";

                try{
                    this.gameUtil.copyFile(new File(assetPath), localData);
                } catch(Exception e){
                    e.printStackTrace();
                }
            } else{
                String sourcePath;
                // The installed package is the source unless a separate apkPath was given and
                // usePackagePath is false.
                if(this.usePackagePath || this.apkPath == null){
                    sourcePath = this.gameUtil.context.getPackageResourcePath();
                } else{
                    sourcePath = this.apkPath;
                }

                this.gameUtil.extractFrame(sourcePath, GameUtil.getResRoot(this.gameUtil.context), "localData.png");
            }

            String lastVer = this.gameUtil.getLastVer(this.gameUtil.context);
            // For example, with versionTag 12, a cache path that does not contain -12 is treated
            // as stale and is removed along with its size record.
            if(!GameUtil.getCachePath(this.gameUtil.context, lastVer).contains("-" + this.versionTag)){
                GameUtil.deleteDir(new File(GameUtil.getCachePath(this.gameUtil.context, lastVer)));
                GameUtil.removeDownloadedSize(this.gameUtil.context, lastVer);
            }

            PreferencesHelperBridge.remove(this.gameUtil.context, "lebian_module_bwbxinfo", "checkCache");
            PreferencesHelperBridge.remove(this.gameUtil.context, "lebian_module_bwbxinfo", "checkCacheInstalled");
            this.gameUtil.clearResPatchInfo();
        }
    }
