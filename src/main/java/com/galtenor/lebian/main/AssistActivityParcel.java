/*
 * Drives a helper activity that installs an APK file, asking first for permission to install
 * unknown apps when needed. The activity passes itself in through init and forwards its lifecycle
 * callbacks (onResume, onPause, onActivityResult, onDestroy) here. On resume, an intent asking to
 * install an existing file leads to overInsPackage. That method either opens the system
 * unknown-sources settings screen with request 101 or starts the installer intent. The installing
 * flag makes the next resume finish the activity instead of starting again. Only apkPath and
 * forceUpdate go into a Parcel; the activity, handler and installing state do not.
 */
package com.galtenor.lebian.main;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 借助辅助 activity 安装 apk，必要时先申请安装未知应用的权限
 */
public class AssistActivityParcel implements Parcelable {
    private final String tag = "AssistActivityParcel";
    public static final Creator<AssistActivityParcel> CREATOR = new AssistActivityParcelCreator();

    private Activity assistActivity = null;
    private String apkPath;
    private boolean forceUpdate;
    private Handler handler;
    private boolean installing;
    private long lastResumeTime;

    /**
     * Reads fields in the same order writeToParcel writes them, with forceUpdate stored as int 1
     * or 0. A null parcel leaves the path null and forceUpdate false.
     */
    protected AssistActivityParcel(Parcel in) {
        if(in != null) {
            apkPath = in.readString();
            forceUpdate = in.readInt() == 1;
        }
    }

    private void finishActivity(){
        assistActivity.finish();
    }

    private Intent getActivityIntent(){
        return assistActivity.getIntent();
    }

    private String getActivityPackageName(){
        return assistActivity.getPackageName();
    }

    /**
     * Path and forceUpdate are re-read from the activity's intent on every call, overwriting the
     * fields. With install true and an existing file, the first call starts installation. A later
     * call, once installing is set, means the user came back from the installer or settings, so
     * the activity finishes. A null or missing file finishes at once, and install false does
     * nothing.
     */
    final void handleResume() {
        Intent intent = getActivityIntent();
        boolean install = intent.getBooleanExtra("install", false);
        apkPath = intent.getStringExtra("apkPath");
        forceUpdate = intent.getBooleanExtra("forceUpdate", false);
        Log.d(tag, "onResume call back apk=" + apkPath);
        if (install) {
            if (apkPath != null && new File(apkPath).exists()) {
                if (!installing) {
                    overInsPackage(forceUpdate, apkPath);
                } else {
                    Log.d(tag, "back from installer");
                    finishActivity();
                }
            } else {
                finishActivity();
            }
        }
    }

    private boolean isActivityFinishing(){
        return assistActivity.isFinishing();
    }

    /**
     * Checks whether the user can install packages.
     *
     * @return {@code true} if the caller can install packages.
     */
    public boolean canRequestPackageInstalls() {
        // Below Android O this returns false, so callers check the SDK or targetSdkVersion before
        // relying on it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return assistActivity.getPackageManager().canRequestPackageInstalls();
        }
        return false;
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable
     * instance's marshaled representation. For example, if the object will
     * include a file descriptor in the output of {@link #writeToParcel(Parcel, int)},
     * the return value of this method must include the
     * {@link #CONTENTS_FILE_DESCRIPTOR} bit.
     *
     * @return a bitmask indicating the set of special object types marshalled
     * by the Parcelable.
     */
    public int describeContents() {
        return 0;
    }

    /**
     * Created lazily on the main looper, so the runnable posted in onResume and removed in onPause
     * use the same handler. setHandler does not replace this field; it forwards to GameUtil.
     */
    protected Handler getHandler() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        return handler;
    }

    public Resources getResources(){
        return PlatformResources.getApkResources(assistActivity);
    }

    /**
     * The activity must be set before onCreate, which reads its application context. Every other
     * method here also dereferences the activity.
     */
    public void init(Activity activity, Bundle savedInstanceState) {
        setActivity(activity);
        onCreate(savedInstanceState);
    }

    public void installPackage(boolean force, String apkPath) {
        // Set before launching so the resume that follows the installer's return finishes the
        // activity rather than reinstalling.
        installing = true;
        Intent intent = IntentFactory.createIntent(assistActivity, apkPath);
        assistActivity.startActivity(intent);
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(tag, "onActivityResult resultCode=" + resultCode + ", requestCode=" + requestCode);
        // Request 101 is the unknown-sources settings screen opened by overInsPackage; request 102
        // only finishes the activity.
        if (requestCode == 101) {
            if (resultCode == Activity.RESULT_OK) {
                // On OK, installs if the app targets below O or permission is now granted.
                // Otherwise it gives up, calling killAllExceptSelf first when forceUpdate is set.
                if(assistActivity.getApplicationInfo().targetSdkVersion < Build.VERSION_CODES.O ||
                        canRequestPackageInstalls()){
                    installPackage(forceUpdate, apkPath);
                }else{
                    if (forceUpdate) {
                        GameUtil.getIntance().killAllExceptSelf();
                    }
                    finishActivity();
                }
            } else {
                // Any non-OK result is handled like a refusal.
                if (forceUpdate) {
                    GameUtil.getIntance().killAllExceptSelf();
                }
                finishActivity();
            }
        } else if (requestCode == 102) {
            finishActivity();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        GameUtil.getIntance().setContext(assistActivity.getApplicationContext());
    }

    protected void onDestroy() {
        Log.d(tag, "onDestroy: force = " + forceUpdate);
        if (forceUpdate) {
            GameUtil.getIntance().killThirdProcesses();
        }
        // Runs after the forceUpdate branch, so this process is killed on every destroy.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    protected void onPause() {
        Log.d(tag, "onPause isFinishing:" + isActivityFinishing() + ", installing=" + installing);
        if (TextUtils.equals(Build.BRAND, "blackshark")) {
            // 黑鲨手机上 onResume 与 onPause 可能在极短时间内交替执行，取消尚未执行的延迟处理
            getHandler().removeCallbacks(resumeRunnable);
        }
    }

    /**
     * Posted with a delay from onResume on blackshark devices and cancelled there and in onPause.
     */
    private Runnable resumeRunnable = new AssistActivityTask(this);

    protected void onResume() {
        Log.d(tag, "onResume " + apkPath);
        if (TextUtils.equals(Build.BRAND, "blackshark")) {
            long systemTime = System.currentTimeMillis();
            long sinceLastResume = systemTime - lastResumeTime;
            // A resume within 500 ms of the last recorded one is deferred to 1000 ms later,
            // replacing any pending post, and lastResumeTime is not updated. Example: resumes at 0
            // (handled, recorded), 300 (runs at 1300), 700 (the 1300 post is dropped and it runs
            // at 1700). The first resume compares against 0, so it is handled.
            if (sinceLastResume <= 500) {
                getHandler().removeCallbacks(resumeRunnable);
                getHandler().postDelayed(resumeRunnable, 1000);
                return;
            } else {
                lastResumeTime = systemTime;
            }
        }
        handleResume();
    }

    public void overInsPackage(boolean isForce, String apkPath) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            boolean haveInstallPermission = canRequestPackageInstalls();
            Log.d(tag, "haveInstallPermission: =" + haveInstallPermission);
            // The settings screen is used only on O or later, without permission, when targeting O
            // or later; every other case installs directly.
            if (!haveInstallPermission &&
                    assistActivity.getApplicationInfo().targetSdkVersion >= Build.VERSION_CODES.O) {
                //没有安装权限，跳转系统权限管理界面，完成后处理 onActivityResult
                try {
                    installing = true;
                    // The package: URI points the settings screen at this app.
                    Uri packageURI = Uri.parse("package:" + getActivityPackageName());
                    Intent intent = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, packageURI);
                    assistActivity.startActivityForResult(intent, 101);
                } catch (Exception e) {
                    // If the settings screen cannot start, the error is logged, nothing is
                    // installed and the activity stays open.
                    Log.d(tag, "requestPermissions: e=" + e);
                }
                return;
            }
        }
        installPackage(isForce, apkPath);
    }

    public void setActivity(Activity activity) {
        Log.d(tag, "setActivity: assistActivity=" + activity);
        this.assistActivity = activity;
    }

    public void setHandler(Handler handler) {
        GameUtil.getIntance().setHandler(handler);
    }

    public void startActivity(Intent intent){
        assistActivity.startActivity(intent);
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param dest  The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     *              May be 0 or {@link #PARCELABLE_WRITE_RETURN_VALUE}.
     */
    public void writeToParcel(Parcel dest, int flags) {
        // Write order must match the Parcel constructor's read order.
        dest.writeString(apkPath);
        dest.writeInt(forceUpdate ? 1 : 0);
    }
}
