// Stands in for the host shell's com.galtenor.lebian.LBCallImpl, its connection to the plug-in
// manager, which LbCallProxy builds and calls by reflection for PluginManagerClient. It serves the
// "vm_call" protocol in this process: the command is the int "extra.vmcall.cmd", its arguments the
// ArrayList "extra.vmcall.args", and the answer a Bundle whose ArrayList "extra.vmcall.result" holds
// the one value (none for cmd 108). It does the plain work of each command the callers send and
// keeps what it is handed in the static fields below (one manager per process, across
// connections), where tests can read it.
package com.galtenor.lebian;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LBCallImpl {
    /** Protocol level served: 3 and above the callers send cmds 52 and 53. */
    public static final int VERSION = 3;

    /** cmd 53: flag bits per package, set when handed true and cleared when handed false. */
    public static final Map<String, Long> flags = new HashMap<>();
    /** cmd 55: the package files taken for install, in order. */
    public static final List<String> preinstalled = new ArrayList<>();
    /** cmd 57: the overlay file per package (removed when handed null). */
    public static final Map<String, String> overlays = new HashMap<>();
    /** cmd 108: the last bundle per package. */
    public static final Map<String, Bundle> bundles = new HashMap<>();

    private final Context context;
    private final String authority;
    private final String mcc;
    private boolean released;

    public LBCallImpl(Context context, String authority, String mcc) {
        this.context = context;
        this.authority = authority;
        this.mcc = mcc;
    }

    public Bundle call(String method, String arg, Bundle extras) {
        if (released) {
            throw new IllegalStateException("released: " + authority);
        }
        if (!"vm_call".equals(method)) {
            throw new IllegalArgumentException("unknown method " + method + " for " + mcc);
        }
        int cmd = extras.getInt("extra.vmcall.cmd", -1);
        List<?> args = (List<?>) extras.getSerializable("extra.vmcall.args");
        ArrayList<Object> result = new ArrayList<>();
        synchronized (LBCallImpl.class) {
            switch (cmd) {
                case 0: // plug-in version
                    result.add(VERSION);
                    break;
                case 1: // alive
                    result.add(Boolean.TRUE);
                    break;
                case 52: // (pid, intent): the service component that answers the intent
                    result.add(resolveService((Intent) args.get(1)));
                    break;
                case 53: { // (pid, package, flag bit, on)
                    String pkg = (String) args.get(1);
                    long bit = (Long) args.get(2);
                    long current = flags.containsKey(pkg) ? flags.get(pkg) : 0L;
                    flags.put(pkg, (Boolean) args.get(3) ? current | bit : current & ~bit);
                    result.add(Boolean.TRUE);
                    break;
                }
                case 55: { // (pid, package file, install flags): 1 taken, -2 no such file
                    String path = (String) args.get(1);
                    if (path != null && new File(path).isFile()) {
                        preinstalled.add(path);
                        result.add(1);
                    } else {
                        result.add(-2);
                    }
                    break;
                }
                case 57: { // (pid, package, overlay file or null)
                    String pkg = (String) args.get(1);
                    String path = (String) args.get(2);
                    if (path == null) {
                        overlays.remove(pkg);
                    } else {
                        overlays.put(pkg, path);
                    }
                    result.add(Boolean.TRUE);
                    break;
                }
                case 108: // (pid, package, bundle)
                    bundles.put((String) args.get(1), (Bundle) args.get(2));
                    break;
                default:
                    throw new IllegalArgumentException("unknown vm_call cmd " + cmd);
            }
        }
        Bundle answer = new Bundle();
        answer.putSerializable("extra.vmcall.result", result);
        return answer;
    }

    private ComponentName resolveService(Intent intent) {
        ResolveInfo info = context.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    public void release() {
        released = true;
    }
}
