/*
 * Runs on its own thread to move the game into the update screen. It first finishes the current
 * activity. When the entry activity is singleTask or singleInstance, it then calls
 * killThirdProcesses unless DeviceInfo reports the one emulator name checked here. Last, it starts
 * the startNextChapter activity in a new, cleared task, with the download task's details as
 * extras.
 */
package com.galtenor.lebian.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

class UpdateChapterThread extends Thread
{
    final PromptActivityParcel parcel;
    final GameDownloadTask detail;
    final boolean quitKillSelf;
    final boolean stopOtherDl;

    /**
     * quitKillSelf and stopOtherDl pass through unchanged as extras of the launched intent.
     */
    UpdateChapterThread(PromptActivityParcel parcel, String name, GameDownloadTask detail, boolean quitKillSelf, boolean stopOtherDl) {
        super(name);
        this.parcel = parcel;
        this.detail = detail;
        this.quitKillSelf = quitKillSelf;
        this.stopOtherDl = stopOtherDl;
    }

    public void run()
    {
        parcel.finishActivity();
        int launchMode = -1;
        ActivityInfo activityInfo = GameUtil.getIntance().getEntryActivityInfo();
        if (null != activityInfo) {
            launchMode = activityInfo.launchMode;
        }
        // With no entry activity info, launchMode stays -1 and the process kill is skipped.
        if (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
            String emulatorName = DeviceInfo.getEmulatorName();
            Log.d("PromptActivityParcel", "switchToUpdate launchMode=" + launchMode + ",emulatorName=" + emulatorName);
            if (!"BlueStackEmulator".equals(emulatorName)) {
                GameUtil.getIntance().killThirdProcesses();
            }
        }
        Intent intent = new Intent("com.galtenor.open.action.startNextChapter");
        intent.setPackage(parcel.getAppPackage());
        // NEW_TASK together with CLEAR_TASK clears any activities already in the target task
        // before the next-chapter activity starts.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.putExtra("gameRunning", true);
        // The task object goes out whole under "detail", and its fields are also copied to
        // separate keys. detail must be non-null because those field reads have no check.
        intent.putExtra("detail", detail);
        intent.putExtra("exppatch", detail.expanPatch);
        intent.putExtra("gameId", detail.gameId);
        intent.putExtra("savePath", detail.savePath);
        intent.putExtra("forceUpdate", detail.forceUpdate);
        intent.putExtra("ISINSTALL", detail.isInstall);
        intent.putExtra("size", detail.size);
        intent.putExtra("expsize", detail.expanSize);
        intent.putExtra("tsize", detail.tSize);
        intent.putExtra("patch", detail.patch);
        intent.putExtra("quitKillSelf", quitKillSelf);
        intent.putExtra("stopOtherDl", stopOtherDl);
        intent.putExtra("dlType", "update");
        intent.putExtra("notifyTitle", detail.notifyTitle);
        intent.putExtra("notifyMsg", detail.notifyMsg);
        intent.putExtra("extra.lbsdk.hostintent",true);
        parcel.launchActivity(intent);
    }
}
