/*
 * Resolves native library paths. Names containing "il2cpp" map to a file inside the download
 * cache, and every other name is looked up by the class loader that loaded this class. One lazily
 * created instance is shared through getInstance.
 */
package com.galtenor.lebian.main;

import android.os.Build;
import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

import dalvik.system.PathClassLoader;

import java.io.File;

public class FakeClassLoader {
    public static final String TAG = "FakeClassLoader";
    private static FakeClassLoader instance;

    private String toLibFileName(String nickname) {
        if (nickname == null) {
            throw new NullPointerException("nickname == null");
        }
        return "lib" + nickname + ".so";
    }

    public static FakeClassLoader getInstance() {
        if (instance == null) {
            synchronized (FakeClassLoader.class) {
                if (instance == null) {
                    instance = new FakeClassLoader();
                }
            }
        }
        return instance;
    }

    public String findLibrary(String name) {
        Log.d(TAG, "findLibrary: " + name + " cpu:" + Build.CPU_ABI + " cpu2:" + Build.CPU_ABI2);
        if (name.contains("il2cpp")) {
            // E.g. "il2cpp" yields <cache>lib/<ABI>/libil2cpp.so; "lib" is appended to the cache
            // path with no separator inserted before it.
            return BwbxUtil.getCurrCachePath() + "lib" + File.separator + Build.CPU_ABI + File.separator + toLibFileName(name);
        }
        // The cast throws ClassCastException if this class was loaded by anything other than a
        // PathClassLoader.
        return ((PathClassLoader) FakeClassLoader.class.getClassLoader()).findLibrary(name);
    }
}
