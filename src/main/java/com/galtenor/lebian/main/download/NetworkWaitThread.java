/*
 * Thread that checks connectivity once a second and calls BwbxUtil.updateResourceDomains once a
 * connection is reported. An interrupt or other exception during sleep is printed, and polling
 * continues.
 */
package com.galtenor.lebian.main.download;

import com.galtenor.lebian.main.UserFlagUtil;

final class NetworkWaitThread extends Thread {
    NetworkWaitThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        while (!UserFlagUtil.isConnected(BwbxUtil.appContext)) {
            try {
                sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BwbxUtil.updateResourceDomains();
    }
}
