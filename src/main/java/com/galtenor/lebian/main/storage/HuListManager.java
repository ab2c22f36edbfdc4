/*
 * Locates the current hu-list file and loads it into a map from asset or lib path to HuListEntry.
 * The file's path comes from the hulistcurrent preference, parsed by VersionManager, and is cached
 * statically. The map is cached on the singleton once it is non-empty. Helpers cut the directory,
 * version and suffix out of a file name that the code expects to look like
 * dir/lebian_hu_list-version-suffix.
 */
package com.galtenor.lebian.main.storage;

import android.content.Context;
import android.util.Log;

import com.galtenor.lebian.main.GameDownloadTask;
import com.galtenor.lebian.main.PreferencesHelperBridge;
import com.galtenor.lebian.main.VersionManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.HashMap;

/**
 * 管理Hu文件索引, 记录HU文件项的信息. 例如, 文件名在hulist中的映射
 */
public class HuListManager {
    private HashMap<String, HuListEntry> cache;
    private static HuListManager instance;
    private static String currentPath;
    private HuListManager() {        
    }
    
    public static HuListManager getInstance() {
        if (instance == null) {
            instance =  new HuListManager();
        }
        return instance;
    }
    
    /**
     * Reads the preference only while no path is cached. A configured file that no longer exists
     * yields null, so the next call tries again. Once a path is cached, it is not checked for
     * existence again.
     */
    public static String getCurrentHuList(Context context) {
        if (currentPath == null) {
           String configContent = PreferencesHelperBridge.getString(
                    context, "lebian_module_extractinfo", "hulistcurrent", null);
            GameDownloadTask config = VersionManager.getInstance().parseLocalConfig(configContent);
            if (config != null) {
                currentPath = config.savePath;
            }
            if (currentPath != null && !new File(currentPath).exists()) {
                currentPath = null; //防止文件被删除
            }
        }
        
        return currentPath;
    }
    
    public HashMap<String, HuListEntry> getHuMap(Context context) {
        return loadHuMap(getCurrentHuList(context));
    }
    
    /**
     * get res hu directory
     */
    public static String getResHuDir(Context context) {
        String huList = getCurrentHuList(context);
        String path = null;
        if (huList != null) {
            // Keeps everything before "lebian_hu_list-", so "/d/lebian_hu_list-3.1-base" gives
            // "/d/". The name must contain that marker.
            path = huList.substring(0, huList.indexOf("lebian_hu_list-"));
        }
        Log.d("AssetUpdateUtil", "getFilePathInResHu: " + path);
        return path;
    }
    /**
     * Matches the four marker files by suffix, and anything under assets/lebian/ by substring.
     */
    public static boolean isExcludedAsset(String key) {
        if (    key.endsWith("assets/localData.png") ||
                key.endsWith("assets/origSize.txt") ||
                key.endsWith("assets/tryflag") ||
                key.endsWith("assets/lbresinfo") || 
                key.contains("assets/lebian/")) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Returns the cached map whenever it is non-empty, ignoring huList; an empty result is rebuilt
     * on the next call. Each line must split on ":" into exactly two parts: "-f:assets/a.png"
     * gives key "assets/a.png" with missing true. The key starts at "assets/", or else at "lib/".
     * A line with neither makes substring(-1) throw, which ends reading while keeping the entries
     * read so far.
     */
    public HashMap<String, HuListEntry> loadHuMap(String huList) {
        if (cache != null && cache.size() > 0) {
            return cache;
        }
        cache = new HashMap<>();
        if (cache.size() == 0) {
            if (huList != null) {
                try (FileInputStream fis = new FileInputStream(huList)) {
                    InputStreamReader isr = new InputStreamReader(fis);
                    BufferedReader br = new BufferedReader(isr);
                    String line;
                    while ((line = br.readLine()) != null) {
                        String[] arr = line.split(":");
                        if (arr.length != 2) {
                            continue;
                        }
                        int hulistStartPos = line.indexOf("assets/");
                        if (hulistStartPos == -1) {
                            hulistStartPos = line.indexOf("lib/");
                        }
                        line = line.substring(hulistStartPos);
                        HuListEntry entry = new HuListEntry("-f".equals(arr[0]), arr[1]);
                        cache.put(line, entry);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return cache;
    }
    
    /**
     * 获取当前使用的hu文件名中 "lebian_hu_list-" 与最后一个 "-" 之间的版本部分
     */
    public static String getCurrentHuVersion(Context context) {
        String huList = getCurrentHuList(context);
        String ver = null;
        if (huList != null) {
            // With "/d/lebian_hu_list-3.1-base", skipping the 15-char marker and stopping at the
            // last "-" gives "3.1".
            ver = huList.substring(huList.indexOf("lebian_hu_list-") + 15, huList.lastIndexOf("-"));
        }
        
        return ver;
    }

    public static String getCurrentHuSuffix(Context context) {
        String huList = getCurrentHuList(context);
        String suffix = null;
        if (huList != null) {
            suffix = getHuSuffix(huList);
        }

        return suffix;
    }

    public static String getHuSuffix(String huList) {
        String suffix = null;
        if (huList != null) {
            // Returns the text after the last "-", for example "base"; a name without any "-" is
            // returned whole.
            suffix = huList.substring(huList.lastIndexOf("-") + 1);
        }
        return suffix;
    }

    public static String getHuVersion(String huList) {
        String ver = null;
        if (huList != null) {
            // Makes the same cut as getCurrentHuVersion, but on a name the caller passes in.
            ver = huList.substring(huList.indexOf("lebian_hu_list-") + 15, huList.lastIndexOf("-"));
        }

        return ver;
    }

    /**
     * Parse hulist item value
     * The format is : flag:value
     * Value format:
     * "-f:" : lebian_no_exist
     * non "-f:" : value.
     */
    public static String parseHuEntryValue(String entry) {
        String value = null;
        if (entry != null) {
            String[] arr = entry.split(":");
            // Entries that do not start with "-f" must contain ":", or arr[1] throws
            // ArrayIndexOutOfBoundsException.
            if (arr[0].equals("-f")) {
                value = "lebian_no_exist";
            } else {
                value = arr[1];
            }
        }
        return value;
    }
}
