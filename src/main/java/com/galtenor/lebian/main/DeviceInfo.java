package com.galtenor.lebian.main;

import android.os.Build;

import java.io.File;
import java.util.Locale;

/**
 * Tells whether the game runs on a PC emulator, and which one, from the android.os.Build
 * properties and the files each emulator puts in its system image.
 */
public class DeviceInfo {
    private static boolean checked = false;
    private static String emulatorName = null;

    public static boolean isEmulator() {
        return getEmulatorName() != null;
    }

    /**
     * The emulator's label, for example "BlueStackEmulator" or "MUMUEmulator", or null on a real
     * device. The result is worked out once.
     */
    public static synchronized String getEmulatorName() {
        // A separate flag is needed because null is a valid, cached answer on a real device; the
        // method is synchronized so detection runs only once.
        if (!checked) {
            emulatorName = detectEmulator();
            checked = true;
        }
        return emulatorName;
    }

    private static String detectEmulator() {
        String build = (Build.FINGERPRINT + " " + Build.MODEL + " " + Build.MANUFACTURER + " "
                + Build.BRAND + " " + Build.PRODUCT + " " + Build.DEVICE + " " + Build.BOARD + " "
                + Build.HARDWARE).toLowerCase(Locale.US);
        // The first match wins, so the specific emulators are tested before the generic emulator
        // checks.
        if (build.contains("bluestacks")
                || anyExists("/data/.bluestacks.prop", "/system/bin/bstfolderd", "/system/bin/bstshutdown")) {
            return "BlueStackEmulator";
        }
        if (build.contains("mumu")
                || anyExists("/system/bin/nemuVM-prop", "/system/lib/libnemuVMprop.so", "/system/bin/nemuVM-nemu-service")) {
            return "MUMUEmulator";
        }
        // String.valueOf turns a null FINGERPRINT into "null" instead of throwing.
        if (String.valueOf(Build.FINGERPRINT).startsWith("generic")
                || "goldfish".equals(Build.HARDWARE) || "ranchu".equals(Build.HARDWARE)
                || "vbox86".equals(Build.HARDWARE) || build.contains("android sdk built for")
                || anyExists("/dev/qemu_pipe", "/dev/socket/qemud")) {
            return "AndroidEmulator";
        }
        return null;
    }

    /**
     * Stops at the first path that exists; no paths gives false.
     */
    private static boolean anyExists(String... paths) {
        for (String path : paths) {
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }
}
