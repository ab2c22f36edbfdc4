/*
 * Thread that runs GameUtil.getIntance().getNotifySwitch(1) away from the caller's thread and then
 * ends.
 */
package com.galtenor.lebian.main.download;

import com.galtenor.lebian.main.GameUtil;

final class NotifySwitchThread extends Thread {
    NotifySwitchThread(String name) {
        super(name);
    }

    @Override
    public void run() {
        GameUtil.getIntance().getNotifySwitch(1);
    }
}
