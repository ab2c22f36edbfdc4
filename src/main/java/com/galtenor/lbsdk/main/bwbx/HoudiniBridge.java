/*
 * Exposes one static native method taking a string; its body lives in a native library.
 */
package com.galtenor.lbsdk.main.bwbx;

public class HoudiniBridge {
    public static native void doLoadNativeLibrary(String jdata);
}
