package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;

public class IntentFactory {
    /**
     * The system installer's intent for the APK at apkPath, read through the host's file provider
     * where there is one.
     */
    public static Intent createIntent(Context context, String apkPath) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(GameUtil.getIntance().overInstallApkUri(context, apkPath), "application/vnd.android.package-archive");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
