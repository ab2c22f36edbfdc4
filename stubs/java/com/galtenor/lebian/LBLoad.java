// Stands in for the host shell's com.galtenor.lebian.LBLoad, whose static load(String) LoadLib
// calls by reflection to load a native library from a full path.
package com.galtenor.lebian;

public class LBLoad {
    public static void load(String path) {
        System.load(path);
    }
}
