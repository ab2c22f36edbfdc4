// Stands in for the host shell's com.galtenor.lebian.base.BaseUtil, which GameUtil.getBaseUrl and
// getLogUrl reach by reflection for the server roots. The roots point at this machine only:
// http://127.0.0.1:<port>/<mark>/ with the port from the system property lebian.server.port (the
// port of com.galtenor.lebian.server.LocalServer, which sets the property when it starts). With
// the property unset it throws, and GameUtil keeps its own fallback.
package com.galtenor.lebian.base;

import android.content.Context;

public class BaseUtil {
    public static final String PORT_PROPERTY = "lebian.server.port";

    private static BaseUtil instance;

    public static synchronized BaseUtil getInstance(Context context) {
        if (instance == null) {
            instance = new BaseUtil();
        }
        return instance;
    }

    private static String root() {
        String port = System.getProperty(PORT_PROPERTY);
        if (port == null) {
            throw new IllegalStateException(PORT_PROPERTY + " is not set");
        }
        return "http://127.0.0.1:" + Integer.parseInt(port.trim()) + "/";
    }

    public String getUrlRoot(String mark) {
        return root() + mark + "/";
    }

    public String getLogUrl() {
        return root() + "log/";
    }
}
