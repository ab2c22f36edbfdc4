/*
 * Runs one GameUtil getNotifySwitch call for the download-progress notify type on a separately
 * named thread.
 */
package com.galtenor.lebian.main;

final class NotifySwitchThread extends Thread {

    NotifySwitchThread(String groupName) {
        super(groupName);
    }

    @Override
    public void run() {
        GameUtil.getIntance().getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS);
    }
}
