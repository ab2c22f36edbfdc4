/*
 * Reads and writes static fields of com.galtenor.open.GlobalSettings by reflection, loading the
 * class through GameUtil's class loader. Every failure is printed and swallowed, and the getters
 * then return the caller's default.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.util.Log;

public class GlobalSettingsHelper {
    public static int getGlobalInt(Context context, String name, int nDefault) {
        try {
            // getField finds only public fields, so a missing, non-public or wrongly typed field
            // falls back to nDefault.
            Class<?> clazz = Class.forName("com.galtenor.open.GlobalSettings", false, GameUtil.getClassLoader(context));
            return clazz.getField(name).getInt(null);
        } catch (Exception e) {
            Log.d("GlobalSettingsHelper", "getGlobalInt Exception");
            e.printStackTrace();
            return nDefault;
        }
    }

    public static boolean getGlobalBoolean(Context context, String name, boolean bDefault) {
        try {
            Class<?> clazz = Class.forName("com.galtenor.open.GlobalSettings", false, GameUtil.getClassLoader(context));
            return clazz.getField(name).getBoolean(null);
        } catch (Exception e) {
            Log.d("GlobalSettingsHelper", "getGlobalBoolean Exception");
            e.printStackTrace();
            return bDefault;
        }
    }

    public static void setGlobalInt(Context context, String name, int value) {
        try {
            // getDeclaredField looks only in that class itself, not its superclasses. An
            // inaccessible or final field throws, and the write is silently skipped.
            Class.forName("com.galtenor.open.GlobalSettings", false, GameUtil.getClassLoader(context)).getDeclaredField(name).setInt(null, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
