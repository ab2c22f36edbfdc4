/*
 * Handles an outer Intent by reading the Intent stored in its "intent" extra and branching on that
 * inner action. For the app-state action, it picks an APK path, using a backup APK instead on
 * emulators. It then kills the game processes. After a crash state of 2 with at least three
 * crashes, it compares the APK's signatures with the app's own before asking the user to
 * reinstall. For the other action, it builds a new Intent from the "intentStr" extra, copies
 * selected extras, and starts it as a service in this package.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;

public class AppStateIntentHandler extends ContextHelper {

    private ItemStore service;
    private Context context2;

    public AppStateIntentHandler(ItemStore service, Context context2) {
        super(context2);
        this.context2 = context2;
        this.service = service;
    }

    public void handleIntent(Intent intent) {
        // The outer intent must carry an Intent under "intent", because the next line reads its
        // action without a null check.
        Intent intent2 = intent.getParcelableExtra("intent");
        String action = intent2.getAction();
        Logger.log("ReceiverService", "action:" + action);
        if (null != action && action.equals("com.galtenor.open.action.appstate")) {
            // A missing state defaults to -1 and a missing crashCount to 0, so a sender that omits
            // either never reaches the reinstall prompt.
            int state = intent2.getIntExtra("state", -1);
            String apk = intent2.getStringExtra("apk");
            int crashCount = intent2.getIntExtra("crashCount", 0);
            int pid = intent2.getIntExtra("pid", 0);
            Logger.log("ReceiverService", "onReceive apkPath = " + apk + ", state = " + state + ", crashCount=" + crashCount + ", pid=" + pid);
            GameUtil gameUtil = GameUtil.getIntance();

            // On emulators, the reported apk path is replaced by a backup copy keyed by version
            // code. The code is read from the pending preinstall APK when that file exists, and
            // otherwise from the running version. If no backup file exists for that code, the
            // reported path is kept.
            if (DeviceInfo.isEmulator()) {
                String newPath = VersionManager.getInstance().getPendingPreinstallPath();
                String curCode;
                if (newPath != null && new File(newPath).exists()) {
                    curCode = String.valueOf(gameUtil.getVerCodeFromApk(newPath, false, true));
                } else {
                    curCode = gameUtil.getRunningVersionCode();
                    Logger.log("ReceiverService", "onHandleIntent: new version not exist");
                }

                File apkFile = new File(VersionManager.getInstance().getBackupApkPath(curCode));

                if (apkFile.exists()) {
                    apk = apkFile.getAbsolutePath();
                    Logger.log("ReceiverService", "onHandleIntent: change apk path");
                }
            }
            // The game processes are killed for every app-state intent, whether or not the crash
            // check below passes.
            gameUtil.setContext(context2);
            gameUtil.killGameProcesses(context2);

            if (state == 2 && crashCount >= 3) {
                // A signature counts as matching when its char string starts with this app's
                // signature value. A null signature array leaves isTrustSign false, so no prompt
                // is shown.
                String signValue = GameUtil.getIntance().getSignature(context2);
                Signature[] signatureArray = GameUtil.getEntrySignatures(apk, "AndroidManifest.xml");
                boolean isTrustSign = false;
                if (null != signatureArray) {
                    for (Signature sign : signatureArray) {
                        String value = sign.toCharsString();
                        if (null != value && value.startsWith(signValue)) {
                            isTrustSign = true;
                            break;
                        }
                    }
                }

                if (isTrustSign) {
                    // From API 26 on, the prompt activity in this package opens with dialog type 3
                    // and forceUpdate set. Older versions use the intent that IntentFactory builds
                    // for the same apk. FLAG_ACTIVITY_NEW_TASK is needed to start an activity from
                    // a non-Activity context.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        Intent promptActivityIntent = new Intent("com.galtenor.open.action.startPromptActivity");
                        promptActivityIntent.setPackage(context2.getPackageName());
                        promptActivityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                        promptActivityIntent.putExtra("dialogtype", 3);
                        promptActivityIntent.putExtra("apkPath", apk);
                        promptActivityIntent.putExtra("forceUpdate", true);
                        context2.startActivity(promptActivityIntent);
                    } else {
                        context2.startActivity(IntentFactory.createIntent(context2, apk));
                    }
                }
            }
        } else if (null != action && action.equals("com.galtenor.open.action.ss")) {
            // intentStr becomes the new action, and it must be present because the equals calls
            // below dereference it.
            String intentStr = intent2.getStringExtra("intentStr");
            Intent intent3 = new Intent(intentStr);
            intent3.setPackage(context2.getPackageName());
            // For this action, only the cancel flag is forwarded, and only when it is true.
            if (intentStr.equals("com.galtenor.open.action.bwbxdla")) {
                Logger.log("ReceiverService", "cancel bwbxdla");
                boolean cancel = intent2.getBooleanExtra("cancel", false);
                if (cancel) {
                    intent3.putExtra("cancel", true);
                }

            } else if (intentStr.equals("com.galtenor.open.action.fw")) {
                Logger.log("ReceiverService", "fw");
                // The defaults are dialogtype 1, size 0, and false for both flags. Any other
                // intentStr is forwarded with no extras at all.
                intent3.putExtra("dialogtype", intent2.getIntExtra("dialogtype", 1));
                intent3.putExtra("size", intent2.getLongExtra("size", 0));
                intent3.putExtra("zipExists", intent2.getBooleanExtra("zipExists", false));
                intent3.putExtra("dataConnection", intent2.getBooleanExtra("dataConnection", false));
            }
            GameUtil.startService(intent3, context2);
        }
    }
}
