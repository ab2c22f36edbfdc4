/*
 * Decides whether to reopen the prompt activity or close the game. If the top activity is neither
 * a NextChapter screen nor the prompt itself, and the app is in the foreground, it builds a
 * startPromptActivity intent with the extras the dialog type needs, launches it, and finishes the
 * current activity. When not in the foreground and the entry activity is singleTask or
 * singleInstance, it instead kills the game processes and finishes with exitEnabled set.
 */
package com.galtenor.lebian.main;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.util.Log;

class PromptLaunchTask implements Runnable
{
    final PromptActivityParcel parcel;

    PromptLaunchTask( PromptActivityParcel parcel)
    {
        this.parcel = parcel;
    }

    public void run()
    {
        Log.d("PromptActivityParcel", "mOnPauseCallBack enter");
        String topActivity = GameUtil.getTopActivity(parcel.activity);
        Log.d("PromptActivityParcel", "topActivity:" + topActivity);
        // A null top activity, any name containing "NextChapter", or the prompt activity itself
        // ends the task with no action.
        if ((topActivity != null)
                && (!topActivity.contains("NextChapter"))
                && (!topActivity
                .equals("com.galtenor.open.PromptActivity")))
        {

            if (GameUtil.isForeground(parcel.activity)) {
                Intent localIntent = parcel.getActivityIntent();
                Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
                intent.setPackage(parcel.getAppPackage());
                // A missing dialogtype reads as 1, so such an intent follows the update branch.
                intent.putExtra("dialogtype", localIntent.getIntExtra("dialogtype", 1));
                Log.d("PromptActivityParcel", "dialogtype=" + localIntent.getIntExtra("dialogtype", 1));
                switch (localIntent.getIntExtra("dialogtype", 1)) {
                    case 1:
                        Log.d("PromptActivityParcel", "update....");
                        // Sizes default to 0, and quitKillSelf is the only flag here that defaults
                        // to true.
                        intent.putExtra("detail", localIntent.getSerializableExtra("detail"));
                        intent.putExtra("dataConnection", localIntent.getBooleanExtra("dataConnection", false));
                        intent.putExtra("forceUpdate", localIntent.getBooleanExtra("forceUpdate", false));
                        intent.putExtra("size", localIntent.getLongExtra("size", 0l));
                        intent.putExtra("expsize", localIntent.getLongExtra("expsize", 0l));
                        intent.putExtra("tsize", localIntent.getLongExtra("tsize", 0l));
                        intent.putExtra("savePath", localIntent.getStringExtra("savePath"));
                        intent.putExtra("isSmallPkg", localIntent.getBooleanExtra("isSmallPkg", false));
                        intent.putExtra("quitKillSelf", localIntent.getBooleanExtra("quitKillSelf", true));
                        intent.putExtra("stopOtherDl", localIntent.getBooleanExtra("stopOtherDl", false));
                        break;

                    case 2://complete
                        Log.d("PromptActivityParcel", "downloaded....");
                        // A missing or non-GameDownloadTask "detail" extra throws here: null gives a
                        // NullPointerException, a wrong type a ClassCastException.
                        GameDownloadTask detail = (GameDownloadTask) localIntent.getSerializableExtra("detail");
                        intent.putExtra("apkPath", detail.savePath);
                        intent.putExtra("isInstall", detail.isInstall);
                        intent.putExtra("forceUpdate", detail.forceUpdate);
                        intent.putExtra("detail", detail);
                        break;

                    case 3://install

                        Log.d("PromptActivityParcel", "install....");
                        // The install case needs only the apk path and the forceUpdate flag, which
                        // defaults to false.
                        intent.putExtra("apkPath", localIntent.getStringExtra("apkPath"));
                        intent.putExtra("forceUpdate", localIntent.getBooleanExtra("forceUpdate", false));
                        break;
                    case 5:
                        intent.putExtra("size", localIntent.getLongExtra("size", 0l));
                        // Here dlsZipType defaults to 1 and lbresLater to false.
                        intent.putExtra("dlsZipType", localIntent.getIntExtra("dlsZipType", 1));
                        intent.putExtra("lbresLater", localIntent.getBooleanExtra("lbresLater", false));
                        break;
                    case 8://loading
                        Log.d("PromptActivityParcel", "loading....");
                        // For the loading case, type defaults to 0 and restart to false.
                        intent.putExtra("type", localIntent.getIntExtra("type", 0));
                        intent.putExtra("restart", localIntent.getBooleanExtra("restart", false));
                        break;
                    case 4:
                        intent.putExtra("size", localIntent.getLongExtra("size", 0l));
                        intent.putExtra("dataConnection", localIntent.getBooleanExtra("dataConnection", false));
                        intent.putExtra("zipExists", localIntent.getBooleanExtra("zipExists", false));
                        // behavior defaults to -1 when the source intent has none.
                        intent.putExtra("behavior", localIntent.getIntExtra("behavior", -1));
                        break;
                    case 9:
                        intent.putExtra("requiredSize", localIntent.getLongExtra("requiredSize", 0l));
                        break;
                    // Case 12 falls through into default, so all of the original extras are copied
                    // afterwards. Any dlsZipType among them overwrites the value set here. Any
                    // dialog type not listed also copies every extra.
                    case 12:
                        intent.putExtra("dlsZipType", localIntent.getIntExtra("dlsZipType", 1));
                    default:
                        intent.putExtras(localIntent.getExtras());
                }
                // With FLAG_ACTIVITY_SINGLE_TOP, a prompt activity already at the top receives the
                // intent instead of a new instance being created.
                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

                parcel.launchActivity(intent);
                // exitEnabled is cleared before finishing in this branch, whereas the background
                // branch sets it to true before finishing.
                parcel.exitEnabled = false;
                parcel.activity.finish();
            } else {
                // launchMode stays -1 when no entry activity info exists, so neither launch mode
                // matches and nothing happens.
                int launchMode = -1;
                ActivityInfo activityInfo = GameUtil.getIntance().getEntryActivityInfo();
                if (null != activityInfo) {
                    launchMode = activityInfo.launchMode;
                }
                if (launchMode == ActivityInfo.LAUNCH_SINGLE_TASK
                        || launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                    Log.d("PromptActivityParcel", "launchMode=" + launchMode);
                    GameUtil.getIntance().killGameProcesses(parcel.activity);
                    parcel.exitEnabled = true;
                    parcel.finishActivity();
                }
            }
        }
    }
}
