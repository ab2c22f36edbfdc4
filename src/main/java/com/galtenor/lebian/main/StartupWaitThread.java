/*
 * Polls UserFlagUtil.isConnected once per second, logging any interruption and continuing, then
 * calls BwbxDownloader.updateResourceBase once it returns true.
 */
package com.galtenor.lebian.main;

final class StartupWaitThread extends Thread {

    StartupWaitThread(String groupName) {
        super(groupName);
    }

    @Override
    public void run() {

        while (!UserFlagUtil.isConnected(BwbxDownloader.context)) {
            try {
                Thread.sleep(1000);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        BwbxDownloader.updateResourceBase();
    }
}
