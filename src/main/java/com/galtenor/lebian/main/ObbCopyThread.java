/*
 * Runs as a thread that copies the file at the intent's originPath to targetPath, then relaunches
 * the app and clears the owning service's copyRunning flag. It registers with the service while it
 * runs, shows a notification and stops other processes first. After a successful copy it hands the
 * target path to OverlayManager.
 */
package com.galtenor.lebian.main;

import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import java.io.File;

class ObbCopyThread extends Thread {
    final BGService service;
    final Intent intent;
    ObbCopyThread(BGService owner, String threadName, Intent copyIntent) {
        super(threadName);
        service = owner;
        intent = copyIntent;
    }
    @Override
    public void run() {
        service.add(this);
        try { Thread.sleep(200); } catch (Exception e) { }
        GameUtil.showNullViewNotification(service);

        String originPath = intent.getStringExtra("originPath");
        String targetPath = intent.getStringExtra("targetPath");
        File originFile = new File(originPath);
        File targetFile = new File(targetPath);
        GameUtil.getIntance().killThirdProcesses();
        try {
            if (originFile.exists()) {
                GameUtil.getIntance().copyFile(originFile, targetFile);
                OverlayManager.getInstance(service.appContext).setUnityBuildId(targetPath);
            } else {
                Log.d("BGService", "copy obb fail: obb not exist");
            }
            // Reached only when the copy did not throw, so the source is removed after a copy or
            // when it was missing; on failure it stays.
            originFile.delete();
        } catch (Exception e) {
            Log.d("BGService", "run: copy obb fail " + e);
            e.printStackTrace();
            // Removes a partly written target so a failed copy leaves no incomplete file.
            targetFile.delete();
        }
        service.stopForeground(true);
        // 重新启动游戏主进程
        Intent startLeBian = service.getPackageManager().getLaunchIntentForPackage(
                service.getPackageName());
        if (startLeBian != null) {
            // 只保留组件信息，重建启动 Intent
            ComponentName component = startLeBian.getComponent();
            if (component != null) {
                // The rebuilt intent carries only the component, dropping anything else the
                // package manager put in the launch intent.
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
            // Limits the fallback action to this app's own package.
            startLeBian.setPackage(service.getPackageName());
        }
        // Starting an activity from a service context needs NEW_TASK; CLEAR_TASK discards the
        // app's existing task so the launch starts fresh.
        startLeBian.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        service.startActivity(startLeBian);
        service.remove(this);
        service.copyRunning = false;
    }
}
