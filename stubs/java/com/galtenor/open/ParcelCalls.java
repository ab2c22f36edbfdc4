// Part of the stand-ins for the host shell's activities (PromptActivity, AssistActivity,
// NextChapter), not a shell class of its own: the shell hands each activity to the plug-in's
// *Parcel object, built through its public CREATOR (restored from the saved state when there is
// one), and forwards the lifecycle to the Parcel's protected on* methods, which it can only reach
// by reflection.
package com.galtenor.open;

import android.os.Bundle;
import android.os.Parcelable;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

final class ParcelCalls {

    private ParcelCalls() {
    }

    /** The Parcel saved under key, else a new one from the creator. */
    static <T extends Parcelable> T restore(Bundle saved, String key, Parcelable.Creator<T> creator,
                                            Class<T> type) {
        if (saved != null) {
            saved.setClassLoader(type.getClassLoader());
            @SuppressWarnings("deprecation")
            Parcelable p = saved.getParcelable(key);
            if (type.isInstance(p)) {
                return type.cast(p);
            }
        }
        return creator.createFromParcel(null);
    }

    /** Calls the Parcel's own (protected) method name with the given parameter types. */
    static Object call(Object parcel, String name, Class<?>[] types, Object... args) {
        try {
            Method method = parcel.getClass().getDeclaredMethod(name, types);
            method.setAccessible(true);
            return method.invoke(parcel, args);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new RuntimeException(cause);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(parcel.getClass().getName() + "." + name, e);
        }
    }

    static Object call(Object parcel, String name) {
        return call(parcel, name, new Class<?>[0]);
    }
}
