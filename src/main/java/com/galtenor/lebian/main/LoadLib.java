/*
 * Loads native libraries through a static load(String) method on LBLoad, which is found by
 * reflection in the given class loader. For each name in getSoList it tries lib/<CPU_ABI>/ under
 * libPath, then lib/<CPU_ABI2>/. A name found in neither folder is skipped without a log line.
 */
package com.galtenor.lebian.main;

import android.os.Build;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Method;

public class LoadLib{

    public static String[] getSoList(){
        return new String[]{
                "libunity.so"
        };
    }

    /**
     * libPath must end with a separator, because "lib" is appended directly; for example,
     * "/data/app/x/" gives "/data/app/x/lib/arm64-v8a/libunity.so".
     */
    public static void load(String libPath, ClassLoader loader){
        try {
            // Passing true runs LBLoad's static initialisers before its load method is looked up.
            Class loadClass = Class.forName("com.galtenor.lebian.LBLoad",
                    true, loader);
            Method method = loadClass.getDeclaredMethod("load", String.class);
            method.setAccessible(true);
            for(String soName : getSoList()){
                String path = libPath + "lib" + File.separator + Build.CPU_ABI
                        + File.separator + soName;
                if(new File(path).exists()){
                    Log.d("LoadLib", "load: " + soName);
                    method.invoke(null, path);
                } else {
                    path = libPath + "lib" + File.separator + Build.CPU_ABI2
                            + File.separator + soName;
                    if(new File(path).exists()){
                        Log.d("LoadLib", "load: " + soName);
                        method.invoke(null, path);
                    }
                }
            }
        } catch (Throwable e){
            e.printStackTrace();
        }
    }
}
