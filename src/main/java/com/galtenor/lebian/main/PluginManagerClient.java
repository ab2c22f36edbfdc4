/*
 * Client side of a provider-based remote call. Each public method packs a numeric command and its
 * arguments into a Bundle, sends it through LbCallProxy as "vm_call", and unpacks the first
 * element of the returned list. A single process-wide instance is created lazily from the first
 * Context given to getInstance. Calls are serialized on that instance, and a dead remote is
 * reconnected once by building a fresh proxy. Commands 52 and 53 are only sent when the cached
 * remote version, fetched once with command 0, is at least 3.
 */
package com.galtenor.lebian.main;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.DeadObjectException;
import android.util.AndroidRuntimeException;

import java.util.ArrayList;

public class PluginManagerClient {
    private final Context context;
    private static PluginManagerClient instance = null;
    /**
     * Replaced after a DeadObjectException; it is only read and replaced while holding the
     * instance lock.
     */
    private LbCallProxy pluginConnection = null;
    /**
     * -100 means not yet fetched. A non-Integer reply stores -1111, which keeps later version
     * checks below 3 and stops any further version queries.
     */
    private int pluginVersion = -100;

    private PluginManagerClient(Context context) {
        this.context = context;
        this.pluginConnection = new LbCallProxy(context, this.context.getPackageName() + ":com.galtenor.kxqp.platform.PluginManagerProvider", "com.galtenor.kxqp.platform.PluginManagerService");
    }

    /**
     * The first caller's Context is kept and later ones are ignored. Creating the instance under
     * the class lock means concurrent first calls still produce one instance.
     */
    public static PluginManagerClient getInstance(Context context) {
        synchronized (PluginManagerClient.class) {
            if (instance == null) {
                instance = new PluginManagerClient(context);
            }
        }
        return instance;
    }

    /**
     * Arguments are copied in order into an ArrayList so they can travel as one Serializable
     * value; null or empty args give an empty list. Failures throw AndroidRuntimeException, while
     * a reply with a missing or empty result list returns null.
     */
    private Object callPlugin(int cmd, Object[] args) {
        if (this.context == null) {
            throw new RuntimeException("mContext == null !!!");
        }
        ArrayList<Object> list = new ArrayList<>();
        if (args != null && args.length > 0) {
            for (int i = 0; i < args.length; i++) {
                list.add(i, args[i]);
            }
        }
        Bundle extras = new Bundle();
        extras.putInt("extra.vmcall.cmd", cmd);
        extras.putSerializable("extra.vmcall.args", list);
        Bundle result = null;
        // Holding the lock across both the call and the reconnect stops two threads from replacing
        // the proxy at once.
        synchronized (this) {
            try {
                result = this.pluginConnection.call("vm_call", null, extras);
            } catch (DeadObjectException e2) {
                // the remote side died: reconnect once and retry
                try {
                    this.pluginConnection.release();
                    this.pluginConnection = new LbCallProxy(this.context, this.context.getPackageName() + ":com.galtenor.kxqp.platform.PluginManagerProvider", "com.galtenor.kxqp.platform.PluginManagerService");
                    result = this.pluginConnection.call("vm_call", null, extras);
                } catch (Exception e) {
                    throw new AndroidRuntimeException(e);
                }
            } catch (Exception e) {
                throw new AndroidRuntimeException(e);
            }
        }
        // A null reply bundle, even after the retry, counts as failure and is thrown rather than
        // returned as null.
        if (result != null) {
            ArrayList<Object> results = (ArrayList) result.getSerializable("extra.vmcall.result");
            if (results == null || results.size() <= 0) {
                return null;
            }
            return results.get(0);
        }
        throw new AndroidRuntimeException("pluginmanager call failed!");
    }

    /**
     * Converts every exception into null, so the version and liveness probes read a failure as an
     * absent value.
     */
    private Object callPluginSafely(int cmd, Object[] args) {
        try {
            return callPlugin(cmd, args);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public int getRemoteInt(int callingPid, String category, int defVal) {
        Object result = callPlugin(55, new Object[]{Integer.valueOf(callingPid), category, Integer.valueOf(defVal)});
        if (result instanceof Integer) {
            return ((Integer) result).intValue();
        }
        // A null or non-Integer reply yields -1111.
        return -1111;
    }

    public ComponentName resolveComponent(int callingPid, Intent intent) {
        if (getPluginVersion() >= 3) {
            Object result = callPlugin(52, new Object[]{Integer.valueOf(callingPid), intent});
            if (result instanceof ComponentName) {
                return (ComponentName) result;
            }
            return null;
        }
        return null;
    }

    public void sendRemoteBundle(int callingPid, String category, Bundle bundle) {
        callPlugin(108, new Object[]{Integer.valueOf(callingPid), category, bundle});
    }

    /**
     * Not synchronized: two threads may both query before the field is set, and both then store a
     * value.
     */
    private int getPluginVersion() {
        if (this.pluginVersion == -100) {
            Object result = callPluginSafely(0, new Object[0]);
            this.pluginVersion = result instanceof Integer ? ((Integer) result).intValue() : -1111;
        }
        return this.pluginVersion;
    }

    /**
     * False on any failure or on a non-Boolean reply.
     */
    public boolean isPluginAlive() {
        Object result = callPluginSafely(1, null);
        return (result instanceof Boolean) && ((Boolean) result).booleanValue();
    }

    public boolean setRemoteLongFlag(int callingPid, String category, long version, boolean explicit) {
        if (getPluginVersion() >= 3) {
            Object result = callPlugin(53, new Object[]{Integer.valueOf(callingPid), category, Long.valueOf(version), Boolean.valueOf(explicit)});
            return (result instanceof Boolean) && ((Boolean) result).booleanValue();
        }
        return false;
    }

    public boolean applyRemoteString(int callingPid, String category, String key) {
        Object result = callPlugin(57, new Object[]{Integer.valueOf(callingPid), category, key});
        return (result instanceof Boolean) && ((Boolean) result).booleanValue();
    }
}
