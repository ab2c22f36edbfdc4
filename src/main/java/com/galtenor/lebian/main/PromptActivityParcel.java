/*
 * Holds the behaviour of a prompt Activity. The Activity passes itself, and optionally a Handler,
 * to init, then forwards onNewIntent, onResume, onPause and onDestroy here. Work is handed off
 * through intents: BGService gets check, download, install and copy requests, and the prompt and
 * assist activities are relaunched with extras such as quit, dialogtype and install. Flags set by
 * quitGame, onCreate and overInsPackage decide in onDestroy whether the process is killed.
 * Parcelable support carries no state, so an unparceled instance needs init before any other call.
 */
package com.galtenor.lebian.main;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.galtenor.lebian.main.storage.HuListManager;

import java.io.File;
import java.io.Serializable;

public class PromptActivityParcel implements Parcelable {
    private final String tag = "PromptActivityParcel";

    /**
     * Set by setActivity; the helpers below dereference it, so init must run before them.
     */
    Activity activity = null;

    /**
     * Registered only for dialogtype 8; restartDialog then also stops onPause from scheduling
     * pauseCheckTask.
     */
    private BroadcastReceiver restartReceiver;
    private boolean restartDialog;

    /**
     * Set only by the three-argument init or by setHandler; onPause posts to it without a null
     * check.
     */
    private Handler handler = null;

    /**
     * Set by quitGame; in onDestroy it keeps an instance with a nonzero dialogtype from killing
     * the process.
     */
    private boolean quitRequested;
    /**
     * Set in onCreate for a quit intent; onDestroy then kills the third processes and the own
     * process, whatever the other flags say.
     */
    private boolean quitting = false;
    /**
     * Set by overInsPackage before finishing, so onPause schedules nothing and onDestroy returns
     * before any kill.
     */
    private boolean installing;
    /**
     * When false, a non-quitting onDestroy returns without killing. killEnabled, once cleared in
     * onDestroy, is never set back.
     */
    boolean exitEnabled = true;
    private boolean killEnabled = true;

    /**
     * Values of the action int in the quit bundle read by onCreate; quitGame without a bundle
     * sends QUIT_ACTION_DEFAULT.
     */
    protected final static int QUIT_ACTION_DEFAULT = 0;
    protected final static int QUIT_ACTION_INSTALL = 1;
    protected final static int QUIT_ACTION_ERROR_COMMIT = 2;

    public static final Parcelable.Creator<PromptActivityParcel> CREATOR = new PromptActivityParcelCreator();

    /**
     * Posted by onPause 100 ms after a pause; it is removed first, so repeated pauses leave one
     * pending run.
     */
    private final Runnable pauseCheckTask = new PromptLaunchTask(this);
    /**
     * Makes loadingPackage act at most once per instance.
     */
    private boolean packageLoading = false;

    /**
     * Reads nothing, matching the empty writeToParcel.
     */
    protected PromptActivityParcel(Parcel in) {
    }

    /**
     * cancelCheck runs before finish, so finishing also stores the cancel flag and notifies
     * BGService.
     */
    final void finishActivity() {
        cancelCheck();
        activity.finish();
    }

    private void broadcast(Intent in) {
        activity.sendBroadcast(in);
    }

    private Context getContext() {
        return activity.getBaseContext();
    }

    private void replaceIntent(Intent newIntent) {
        activity.setIntent(newIntent);
    }

    final Intent getActivityIntent() {
        return activity.getIntent();
    }

    final void launchActivity(Intent target) {
        activity.startActivity(target);
    }

    final String getAppPackage() {
        return activity.getPackageName();
    }

    private void startGameService(Intent in) {
        GameUtil.startService(in, activity);
    }

    private boolean isActivityFinishing() {
        return activity.isFinishing();
    }

    /**
     * Opens this app's Google Play page, falling back to the web page if the store app can't handle it.
     *
     * @param context A context for resolving component
     */
    public static void toGP(Context context) {
        try {
            Intent target = new Intent(Intent.ACTION_VIEW);
            target.setData(Uri.parse("market://details?id=" + context.getPackageName()));
            target.setPackage("com.android.vending");
            if (target.resolveActivity(context.getPackageManager()) == null) {
                target = new Intent(Intent.ACTION_VIEW);
                target.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));

                // If neither the store URI nor the web URL resolves, the method returns without
                // starting anything.
                if (target.resolveActivity(context.getPackageManager()) == null) {
                    return;
                }
            }
            context.startActivity(target);
        } catch (ActivityNotFoundException ex) {
            Log.e("prompt", "gp Intent not found");
        }
    }


    /**
     * An MD5 is compared to nmd5 when patch is positive, otherwise to dmd5; a null hash never
     * matches, and the first match returns true.
     */
    public boolean alreadyDownloaded(Serializable serl) {
        GameDownloadTask param = (GameDownloadTask) serl;
        // Expansion-only tasks hash the expansion file for the running version instead of walking
        // the local task list.
        if (param.expansionOnly) {
            String fileName = GameUtil.getIntance().getObbName(
                    GameUtil.getIntance().getRunningVersionCode(true));
            String obbMd5 = GameUtil.getIntance().computeFileMd5(fileName);
            Log.d(tag, "alreadyDownloaded obb md5:" + obbMd5 + " nmd5:" + param.nmd5 + " dmd5:" + param.dmd5);
            return obbMd5 != null && obbMd5.equals(param.patch > 0 ? param.nmd5 : param.dmd5);
        }
        for (GameDownloadTask detail : VersionManager.getInstance().loadLocalDetails(param.gameLib)) {
            String md5;
            // Paths containing lebian_hu_list- are not hashed; the value to compare is read from
            // the path by HuListManager.
            boolean isHuList = detail.savePath.contains("lebian_hu_list-");
            Log.d(tag, "new path=" + detail.savePath);
            if (isHuList) {
                md5 = HuListManager.getHuSuffix(detail.savePath);
            } else {
                md5 = GameUtil.getIntance().computeFileMd5(detail.savePath);
            }
            Log.d(tag, "alreadyDownloaded md5:" + md5 + " nmd5:" + param.nmd5 + " dmd5" + param.dmd5);
            if (md5 != null && md5.equals(param.patch > 0 ? param.nmd5 : param.dmd5)) {
                return true;
            }
        }
        return false;
    }

    public void bwbxContinue() {
        // Drops the stored dlresPatch entry, then broadcasts the app's DOWNLOAD_ALL_LATER action
        // with rmFirst set.
        PreferencesHelperBridge.remove(activity, "lebian_module_bwbxinfo", "dlresPatch");
        Intent in = new Intent(getAppPackage() + ".action.DOWNLOAD_ALL_LATER");
        in.putExtra("rmFirst", true);
        broadcast(in);
    }

    public boolean canRequestPackageInstalls() {
        boolean allowed = false;
        // Below Android O this returns false without asking the package manager.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            allowed = activity.getPackageManager().canRequestPackageInstalls();
        }
        return allowed;
    }

    public void cancelCheck() {
        Log.d(tag, "cancelCheck: ");
        // onCreate and onNewIntent clear this flag again, so it holds only until a prompt is
        // created or receives a new intent.
        PreferencesHelperBridge.putBoolean(activity, "lebian_module_prompt", "cancelCheck", true);
        Intent bg = new Intent("com.galtenor.open.action.PLAT_DO");
        bg.setPackage(getAppPackage());
        bg.setComponent(new ComponentName(activity, BGService.class.getName()));
        bg.putExtra("type", BGService.typeDialog);
        bg.putExtra("cancelCheck", true);
        startGameService(bg);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void downloadComponent(Serializable serl) {
        downloadComponent(serl, false);
    }

    public void downloadComponent(Serializable serl, Boolean auto) {
        GameDownloadTask detail = (GameDownloadTask) serl;
        // auto is unboxed here, before the savePath check, so a null Boolean throws.
        boolean autoDownload = auto;
        Log.d(tag, "quitGamedownloadComponent enter flag:" + detail.flag + ", savePath=" + detail.savePath + ", auto=" + autoDownload);
        // Without a save path, no config is written and no service is started.
        if (detail.savePath == null) {
            return;
        }
        VersionManager.getInstance().writeCfgFile(detail.cfgPath, detail);
        Intent bg = new Intent("com.galtenor.open.action.gameverchk");
        bg.setPackage(getAppPackage());
        bg.setComponent(new ComponentName(this.activity, BGService.class.getName()));
        bg.putExtra("detail", detail);
        bg.putExtra("autodl", auto);
        bg.putExtra("check", false);
        startGameService(bg);
    }

    public Resources getResources() {
        // Returns the archive-backed resources; throws if PlatformResources could not load them.
        return PlatformResources.getMainResources(activity);
    }

    /**
     * Leaves handler null, which onPause dereferences.
     */
    public void init(Activity activity, Bundle savedInstanceState) {
        setActivity(activity);
        onCreate(savedInstanceState);
    }

    public void init(Activity activity, Handler handler, Bundle savedInstanceState) {
        setActivity(activity);
        setHandler(handler);
        onCreate(savedInstanceState);
    }

    public Boolean isForeground() {
        return GameUtil.isForeground(activity);
    }

    public Boolean isUseGooglePlayUpdate(Serializable serl) {
        Boolean result = false;
        if (serl != null) {
            GameDownloadTask detail = (GameDownloadTask) serl;
            // The same flag makes switchToUpdate open the store page instead of updating.
            result = DownloadComponent.hasFlag(detail.flag, 2097152);
        }
        return result;
    }

    public void loadingPackage() {
        if (packageLoading) {
            return;
        }
        packageLoading = true;
        Intent in = new Intent("com.galtenor.lebian.action.BGService");
        Intent caller = getActivityIntent();
        // copyObb in the launching intent picks CopyService with the source and target paths;
        // otherwise InstService gets the reinstall flag.
        boolean copyObb = caller.getBooleanExtra("copyObb", false);
        if (!copyObb) {
            in.putExtra("target", "InstService");
            in.putExtra("reinstall", caller.getBooleanExtra("reinstall", false));
        } else {
            in.putExtra("target", "CopyService");
            in.putExtra("targetPath", caller.getStringExtra("targetPath"));
            in.putExtra("originPath", caller.getStringExtra("originPath"));
        }
        in.setPackage(getAppPackage());
        in.setComponent(new ComponentName(this.activity, BGService.class.getName()));
        startGameService(in);
        PluginManagerClient.getInstance(activity).isPluginAlive();
    }

    protected void onCreate(Bundle savedInstanceState) {
        GameUtil.getIntance().setContext(activity.getApplicationContext());
        final Intent intent = getActivityIntent();
        // A new prompt clears any cancel flag left by an earlier cancelCheck.
        PreferencesHelperBridge.remove(activity, "lebian_module_prompt", "cancelCheck");
        // dialogtype defaults to 1; type 8 marks a restart dialog that listens for
        // download-progress broadcasts.
        int dialogType = intent.getIntExtra("dialogtype", 1);
        if (dialogType == 8) {
            this.restartDialog = true;
            registerRestartBroadcast();
        }

        final boolean quit = intent.getBooleanExtra("quit", false);
        if (quit) {
            final Bundle extra = intent.getBundleExtra("param");
            // -1 matches no case, but a null bundle returns before the switch anyway.
            int quitAction = -1;
            if (extra != null) {
                quitAction = extra.getInt("action", QUIT_ACTION_DEFAULT);
            }
            Intent in = null;
            // quitting is set before finishActivity, so the coming onDestroy takes the kill path.
            quitting = true;
            finishActivity();
            if (extra == null) {
                return;
            }
            switch (quitAction) {
                case QUIT_ACTION_INSTALL:
                    // For an install, IntentFactory builds the intent from the file path in the
                    // bundle.
                    String path = extra.getString("path");
                    in = IntentFactory.createIntent(activity, path);
                    launchActivity(in);
                    break;
                case QUIT_ACTION_ERROR_COMMIT:
                    // Opens errCommitPath as a URI with ACTION_VIEW.
                    String errCommitPath = extra.getString("errCommitPath");
                    in = new Intent(Intent.ACTION_VIEW);
                    in.setData(Uri.parse(errCommitPath));
                    launchActivity(in);
                    break;
                case QUIT_ACTION_DEFAULT:
                    ActivityInfo info = GameUtil.getIntance().getEntryActivityInfo();
                    // A null entry activity info ends the method without launching anything.
                    if (info == null) {
                        return;
                    }
                    // Only a singleInstance entry activity sends the user to the home screen;
                    // other launch modes just finish.
                    if (info.launchMode == ActivityInfo.LAUNCH_SINGLE_INSTANCE) {
                        in = new Intent(Intent.ACTION_MAIN);
                        in.addCategory(Intent.CATEGORY_HOME);
                        in.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        launchActivity(in);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    protected void onDestroy() {
        // The receiver is unregistered before the early return for installs.
        unregisterRestartBroadcastIfExist();
        Log.d(tag, "onDestroy1: " + quitting + ", installing=" + installing);
        // During an install the process is left running for the assist activity started by
        // overInsPackage.
        if (installing) {
            return;
        }
        // detail is null when the launching intent carried none; forced updates keep the process
        // alive.
        GameDownloadTask detail = (GameDownloadTask) getActivityIntent().getSerializableExtra("detail");
        //activity straight quit through quitGame function.
        if (quitting) {
            GameUtil.getIntance().killThirdProcesses();
        } else {
            if (!exitEnabled) {
                return;
            }
            if (detail != null && detail.forceUpdate) {
                return;
            }
            //dialog shown, check whether the current Activity is PromptActivity or NextChapter.
            if (getActivityIntent().getIntExtra("dialogtype", 1) != 0) {
                // Example: a dialogtype 1 prompt that already called quitGame, or whose top
                // activity name contains PromptActivity, clears killEnabled and leaves the process
                // running.
                String currActivity = GameUtil.getTopActivity(activity);
                if (quitRequested
                        || (currActivity != null
                        && (currActivity.contains("PromptActivity") || currActivity.contains("NextChapter"))
                )) {
                    killEnabled = false;
                }
            }
            if (!killEnabled) {
                return;
            }
        }
        // Reached on a quit, or when no rule above kept the process; kills this app's own process.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected void onNewIntent(Intent intent) {
        // Later getActivityIntent calls, such as those in onResume and onDestroy, then read the
        // new extras.
        replaceIntent(intent);
        PreferencesHelperBridge.remove(activity, "lebian_module_prompt", "cancelCheck");
    }

    protected void onPause() {
        Log.d(tag, "onPause isFinishing:" + isActivityFinishing() + ", installing=" + installing);
        // Finishing, installing and restart-dialog prompts schedule no check.
        if (!isActivityFinishing() && !installing && !restartDialog) {
            handler.removeCallbacks(pauseCheckTask);
            handler.postDelayed(pauseCheckTask, 100);
        }
    }

    protected void onResume() {
        Log.d(tag, "onResume this=" + activity);
        int dialogType = getActivityIntent().getIntExtra("dialogtype", 1);
        // A type 1 prompt that comes to the foreground stores showUpdate as false.
        if (dialogType == 1) {
            PreferencesHelperBridge.putBoolean(activity, "lebian_module_prompt", "showUpdate", false);
        }
    }

    public void overInsPackage(boolean forceUpdate, String path) {
        if (path == null) {
            Log.d(tag, "error action apkPath is null");
            return;
        }
        // A missing file falls back to the savePath of the next entry stored in
        // lebian_module_extractinfo. If that entry is unparsable or its file is missing too,
        // nothing happens.
        boolean exists = new File(path).exists();
        if (!exists) {
            String json = PreferencesHelperBridge.getString(activity, "lebian_module_extractinfo", "next", null);
            GameDownloadTask detail = VersionManager.getInstance().parseLocalConfig(json);
            path = detail == null ? null : detail.savePath;
            if (path == null || !new File(path).exists()) {
                Log.d(tag, "error action apkPath = " + path);
                return;
            }
        }
        // Set before finishActivity, so the onPause and onDestroy of this prompt neither schedule
        // checks nor kill the process.
        installing = true;

        finishActivity();

        Intent intent = new Intent("com.galtenor.open.action.startAssistActivity");
        intent.setPackage(getAppPackage());
        // A forced update uses NEW_TASK|CLEAR_TASK to replace the task with the assist activity;
        // otherwise NEW_TASK|SINGLE_TOP reuses an instance already on top.
        int flag = forceUpdate ? Intent.FLAG_ACTIVITY_CLEAR_TASK : Intent.FLAG_ACTIVITY_SINGLE_TOP;
        flag |= Intent.FLAG_ACTIVITY_NEW_TASK;
        intent.setFlags(flag);
        intent.putExtra("install", true);
        intent.putExtra("forceUpdate", forceUpdate);
        intent.putExtra("apkPath", path);
        launchActivity(intent);
    }

    public void quitGame() {
        quitGame(null);
    }

    public void quitGame(Bundle bundle) {
        Log.d(tag, "quit enter");
        // When the CLEAR_TASK launch below destroys this prompt, this flag keeps its onDestroy
        // from killing (for nonzero dialogtype) and leaves that to the new quit prompt.
        quitRequested = true;
        Intent intent = new Intent("com.galtenor.open.action.startPromptActivity");
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        intent.setPackage(getAppPackage());
        intent.putExtra("quit", true);
        intent.putExtra("dialogtype", 0);

        if (bundle == null) {
            bundle = new Bundle();
            bundle.putInt("action", QUIT_ACTION_DEFAULT);
        }
        intent.putExtra("param", bundle);
        launchActivity(intent);
    }

    public void registerRestartBroadcast() {
        // At most one receiver is registered per instance; repeated calls only log.
        if (restartReceiver == null) {
            IntentFilter intentFilter = new IntentFilter();
            restartReceiver = new ProgressReceiver(this);
            intentFilter.addAction("com.galtenor.open.action.downloadcomponent.progress");
            activity.registerReceiver(restartReceiver, intentFilter);
        } else {
            Log.d(tag, "already register");
        }

    }

    public void restartGame(Serializable detailObj) {
        // With no detail, or isInstall false, the app is relaunched; otherwise the downloaded
        // package is installed.
        boolean isInstall = false;
        GameDownloadTask detail = null;
        if (detailObj != null) {
            detail = (GameDownloadTask) detailObj;
            isInstall = detail.isInstall;
        }
        if (!isInstall || detail == null) {
            Log.d(tag, "restartGame: kill dns before restart");
            // Processes ending in :lebian.dns and the third processes are killed, then the thread
            // waits 200 ms before the relaunch.
            GameUtil.getIntance().killProcessBySuffix(":lebian.dns");
            GameUtil.getIntance().killThirdProcesses();
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            Intent target = null;
            PackageManager pm = getContext().getPackageManager();
            Intent intent = pm.getLaunchIntentForPackage(getContext().getPackageName());
            if (intent != null) {
                // A fresh intent holding only the launcher component drops any extras and flags
                // the launch intent carried.
                ComponentName cn = intent.getComponent();
                if (cn != null) {
                    target = new Intent();
                    target.setComponent(cn);
                } else {
                    target = intent;
                }
                target.setAction(Intent.ACTION_MAIN);
                target.addCategory(Intent.CATEGORY_LAUNCHER);
            } else {
                // Without a launcher intent, checkJJ picks between the prompt with dialogtype 7
                // and the action.lebian.MAIN activity, both restricted to this package.
                if (GameUtil.getIntance().checkJJ(activity)) {
                    target = new Intent("com.galtenor.open.action.startPromptActivity");
                    target.putExtra("dialogtype", 7);
                } else {
                    target = new Intent("action.lebian.MAIN");
                    target.addCategory(Intent.CATEGORY_DEFAULT);
                }
                target.setPackage(getAppPackage());
            }
            // The game starts in a fresh task, and this prompt is finished only after the launch
            // call.
            target.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            launchActivity(target);
            finishActivity();
        } else {
            Log.d(tag, "overinstall: ");
            overInsPackage(detail.forceUpdate, detail.savePath);
        }
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
        // GameUtil is given the same Handler.
        GameUtil.getIntance().setHandler(handler);
    }

    public void switchToUpdate(Serializable serl) {
        // Defaults: dialog on, auto off.
        switchToUpdate(serl, true, false);
    }

    public void switchToUpdate(Serializable serl, boolean dialog) {
        // auto is the inverse of dialog, so an update without a dialog downloads automatically.
        switchToUpdate(serl, dialog, !dialog);
    }

    public void switchToUpdate(Serializable serl, boolean dialog, boolean auto) {
        GameDownloadTask detail = (GameDownloadTask) serl;
        // Flag 2097152 sends the user to the store page instead of starting the update thread.
        if (DownloadComponent.hasFlag(detail.flag, 2097152)) {
            toGP(this.activity);
            return;
        }
        // The update work runs on a separate named thread, off the caller's thread.
        new UpdateChapterThread(this, "PromptActivityParcel:switchToUpdate", detail, dialog, auto).start();
    }

    public void unregisterRestartBroadcastIfExist() {
        if (restartReceiver != null) {
            activity.unregisterReceiver(restartReceiver);
        }
    }

    /**
     * Writes nothing; all state lives only in the live instance.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

}
