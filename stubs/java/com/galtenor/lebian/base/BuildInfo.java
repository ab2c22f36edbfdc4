// Stands in for the host shell's com.galtenor.lebian.base.BuildInfo: GameUtil.getSdkVer reads
// SDK_VERSION by reflection and sends it to the server as "sdkver". This is the version of the
// stand-in shell itself.
package com.galtenor.lebian.base;

public class BuildInfo {
    public static int SDK_VERSION = 1;
}
