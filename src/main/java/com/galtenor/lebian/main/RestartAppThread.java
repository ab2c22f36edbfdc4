/*
 * Runs as a thread that applies a pending update and relaunches the app, then clears the owning
 * service's installRunning flag. It reads the key saved under next in the
 * lebian_module_extractinfo preferences and parses its local config. It preinstalls only when that
 * config names a save path that exists on disk, and stops other processes both before and after.
 */
package com.galtenor.lebian.main;

import android.content.ComponentName;
import android.content.Intent;

import java.io.File;

class RestartAppThread extends Thread {
    final BGService service;
    RestartAppThread(BGService owner, String threadName) {
        super(threadName);
        service = owner;
    }
    @Override
    public void run() {
        service.add(this);

        // 更新进度显示图标
        GameUtil.showNullViewNotification(service);

        String key = PreferencesHelperBridge.getString(service.appContext,
                "lebian_module_extractinfo", "next", null);
        GameDownloadTask task = VersionManager.getInstance().parseLocalConfig(key);
        GameUtil.getIntance().killThirdProcesses();
        // A null task, a null savePath or a missing file skips the install, but the app is still
        // relaunched.
        if (task != null && task.savePath != null && new File(task.savePath).exists()) {
            VersionManager.getInstance().preinstall(key, task.savePath);
        }

        // 再杀一遍子进程
        GameUtil.getIntance().killThirdProcesses();
        // Pauses one second between stopping processes and dropping the foreground state.
        try { Thread.sleep(1000); } catch (Exception e) {}

        // 还原自己的通知状态
        service.stopForeground(true);

        // 重新启动游戏主进程
        Intent startLeBian = service.getPackageManager().getLaunchIntentForPackage(service.getPackageName());
        if (startLeBian != null) {
            // 只保留组件信息，重建启动 Intent
            ComponentName component = startLeBian.getComponent();
            if (component != null) {
                startLeBian = new Intent();
                startLeBian.setComponent(component);
            }
            startLeBian.setAction("android.intent.action.MAIN");
            startLeBian.addCategory(Intent.CATEGORY_LAUNCHER);
        } else {
            if (GameUtil.getIntance().checkJJ(service.appContext)) {
                startLeBian = new Intent("com.galtenor.open.action.startPromptActivity");
                startLeBian.putExtra("dialogtype", 7);
            } else {
                startLeBian = new Intent("action.lebian.MAIN");
                startLeBian.addCategory("android.intent.category.DEFAULT");
            }
            startLeBian.setPackage(service.getPackageName());
        }
        startLeBian.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        service.startActivity(startLeBian);

        service.remove(this);
        // Cleared last, after remove, so the flag stays set for the whole run.
        service.installRunning = false;
    }
}
