/*
 * Static facade over a PreferencesHelper class loaded by name through GameUtil.getClassLoader, so
 * code here can read and write settings grouped by category and key without a compile-time link to
 * it. Every method follows the same steps: load the class without initializing it, look up a
 * declared static method with matching parameter types, make it accessible, and invoke it with a
 * null receiver. Any failure, including a missing class or method or an exception thrown inside
 * the target, is printed and swallowed. Getters then return the caller's default, getAll returns
 * null, and setters do nothing. The class and method lookups are repeated on every call.
 */
package com.galtenor.lebian.main;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Map;

public class PreferencesHelperBridge {
    public static int getInt(Context context, String category, String key, int defVal) {
        Method method;
        try {
            // Passing false skips class initialization during the lookup; invoking the static
            // method below initializes the class.
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            // Integer.TYPE matches a primitive int parameter; a target declared with a boxed
            // Integer parameter would not be found, and defVal would come back.
            method = clazz.getDeclaredMethod("getInt", Context.class, String.class, String.class, Integer.TYPE);
            method.setAccessible(true);
            // The receiver is null because the target is static. A null return fails to unbox, and
            // the resulting NullPointerException is caught below, so the caller gets defVal.
            return ((Integer) method.invoke(null, context, category, key, Integer.valueOf(defVal))).intValue();
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }
    }

    public static long getLong(Context context, String category, String key, long defVal) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("getLong", Context.class, String.class, String.class, Long.TYPE);
            method.setAccessible(true);
            // The same unboxing rule applies: a null Long from the target becomes defVal through
            // the catch.
            return ((Long) method.invoke(null, context, category, key, Long.valueOf(defVal))).longValue();
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }
    }

    public static String getString(Context context, String category, String key, String defVal) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("getString", Context.class, String.class, String.class, String.class);
            method.setAccessible(true);
            // Unlike the numeric getters, a null return from the target is passed straight through
            // as null instead of defVal.
            return (String) method.invoke(null, context, category, key, defVal);
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }
    }

    /**
     * Returns normally whether or not the clear succeeded, so callers cannot detect a failure.
     */
    public static void clear(Context context, String category) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("clear", Context.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, category);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A failed removal is only printed; a later read of the key gets whatever the target still
     * holds.
     */
    public static void remove(Context context, String category, String key) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("remove", Context.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, category, key);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static boolean getBoolean(Context context, String category, String key, boolean defVal) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("getBoolean", Context.class, String.class, String.class, Boolean.TYPE);
            method.setAccessible(true);
            // As with the other primitive getters, a null Boolean from the target becomes defVal
            // through the catch.
            return ((Boolean) method.invoke(null, context, category, key, Boolean.valueOf(defVal))).booleanValue();
        } catch (Exception e) {
            e.printStackTrace();
            return defVal;
        }
    }

    public static Map<String, String> getAll(Context context, String category) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("getAll", Context.class, String.class);
            method.setAccessible(true);
            // The cast to Map<String, String> is unchecked, so the entry types are not verified
            // here. Callers must handle the null returned on failure.
            return (Map) method.invoke(null, context, category);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Like every setter here, a failure is only printed, so a caller has no signal that the value
     * was not written.
     */
    public static void putInt(Context context, String category, String key, int value) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("putInt", Context.class, String.class, String.class, Integer.TYPE);
            method.setAccessible(true);
            method.invoke(null, context, category, key, Integer.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putLong(Context context, String category, String key, long value) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("putLong", Context.class, String.class, String.class, Long.TYPE);
            method.setAccessible(true);
            method.invoke(null, context, category, key, Long.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putString(Context context, String category, String key, String value) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("putString", Context.class, String.class, String.class, String.class);
            method.setAccessible(true);
            method.invoke(null, context, category, key, value);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void putBoolean(Context context, String category, String key, boolean value) {
        Method method;
        try {
            Class<?> clazz = Class.forName("com.galtenor.lebian.preferences.PreferencesHelper", false, GameUtil.getClassLoader(context));
            method = clazz.getDeclaredMethod("putBoolean", Context.class, String.class, String.class, Boolean.TYPE);
            method.setAccessible(true);
            method.invoke(null, context, category, key, Boolean.valueOf(value));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
