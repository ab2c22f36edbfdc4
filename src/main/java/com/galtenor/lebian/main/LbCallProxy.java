/*
 * Forwards calls by reflection to an LBCallImpl built with a context, an authority and an mcc. The
 * constructor first loads the class from the app's own class loader. If that fails, it loads the
 * must variant through the class loader stored in LebianSdk's static MUST_CL field. If both fail,
 * implClass stays null: call then fails with a NullPointerException, which is rethrown, and
 * release throws AndroidRuntimeException. call passes exceptions on unchanged after printing them,
 * so failures inside the implementation surface as InvocationTargetException.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.util.AndroidRuntimeException;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class LbCallProxy {

    private Class implClass;
    private Object impl;
    Context context;

    public LbCallProxy(Context context, String authority, String mcc) {
        this.context = context;
        try {
            implClass = Class.forName("com.galtenor.lebian.LBCallImpl",
                    false, this.context.getClassLoader());
            impl = implClass.getConstructor(Context.class, String.class,
                    String.class).newInstance(context, authority, mcc);
            // A successful first load skips the fallback below.
            return;
        } catch (Exception e) {
        }
        try {
            Class lebianSdkClass = Class.forName("com.galtenor.lebian.LebianSdk",
                    false, this.context.getClassLoader());
            Field field = lebianSdkClass.getDeclaredField("MUST_CL");
            field.setAccessible(true);
            // The static field is read with a null receiver and cast to the class loader used for
            // the fallback class.
            Object mustClassLoader = field.get(null);
            implClass = Class.forName("com.galtenor.lebian.must.LBCallImpl",
                    false, (ClassLoader)mustClassLoader);
            impl = implClass.getConstructor(Context.class, String.class,
                    String.class).newInstance(context, authority, mcc);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Bundle call(String uri, String method, Bundle extras) throws IllegalAccessException,
                                                                        NoSuchMethodException,
                                                                        InvocationTargetException,
                                                                        DeadObjectException {
        try {
            // The method is looked up on every call, and setAccessible allows it even when it is
            // not public.
            Method call = implClass.getDeclaredMethod("call", String.class, String.class,
                    Bundle.class);
            call.setAccessible(true);
            return (Bundle) call.invoke(impl, uri, method, extras);
        } catch (Exception e) {
            e.printStackTrace();
            throw e;
        }
    }

    public void release() {
        try {
            Method method = implClass.getDeclaredMethod("release");
            method.setAccessible(true);
            method.invoke(impl);
        } catch (Exception e) {
            throw new AndroidRuntimeException(e);
        }
    }
}
