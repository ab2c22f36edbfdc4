/*
 * Background thread that runs one update check for DownloadComponent. It registers with the
 * owner's listener, builds query flags from the network state and chosen prompt mode, and calls
 * VersionManager.queryDlList. For each returned entry it shows a dialog, a prompt, a notification
 * or a foreground notification, or queues the entry in pendingMap for download. The shared static
 * maps are touched only under their own locks, and the one nested lock takes pendingMap before
 * downloadMap. Early returns deregister from the listener but skip onCheckFinished; the normal
 * path calls onCheckFinished, refreshes the overlay, then deregisters.
 */
package com.galtenor.lebian.main;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Message;
import android.util.Log;

import java.util.List;

class UpdateCheckThread extends Thread {
    final boolean autoDownload;
    final VersionManager queryHelper;
    /**
     * Selects promptPanel 1 when noPrompt is false; only this mode honours a stored user refusal.
     */
    final boolean isBackground;
    final String customChannel;
    /**
     * The value 6 hands the check to BGService with downloadAfterQuit instead of aborting on
     * running downloads.
     */
    final int checkType;
    final GameUtil gameUtil;
    final Intent callbackIntent;
    final boolean showNotify;
    final DownloadComponent owner;
    /**
     * Adds query flag bit 1 and leaves promptPanel at 0, which turns off all prompt handling
     * below.
     */
    final boolean noPrompt;
    final boolean checkRequested;

    UpdateCheckThread(DownloadComponent component, String name, boolean autoDownload, boolean checkRequested, int checkType, boolean showNotify, GameUtil gameUtil, boolean noPrompt, boolean isBackground, VersionManager versionManager, String customChannel, Intent callbackIntent) {
        super(name);
        this.owner = component;
        this.autoDownload = autoDownload;
        this.checkRequested = checkRequested;
        this.checkType = checkType;
        this.showNotify = showNotify;
        this.gameUtil = gameUtil;
        this.noPrompt = noPrompt;
        this.isBackground = isBackground;
        this.queryHelper = versionManager;
        this.customChannel = customChannel;
        this.callbackIntent = callbackIntent;
    }

    @Override
    public void run() {
        boolean inDownload;
        this.owner.listener.add(this);
        // Only the first check ever, with no stored lastCheckTime so the read gives 0, starts
        // alarm 6 and records the time.
        if (PreferencesHelperBridge.getLong(DownloadComponent.appContext, "lebian_module_updateinfo", "lastCheckTime", 0) == 0) {
            this.owner.startAlarm(6);
            PreferencesHelperBridge.putLong(DownloadComponent.appContext, "lebian_module_updateinfo", "lastCheckTime", System.currentTimeMillis());
        }
        // True whenever the device is not on unmetered Wi-Fi. It decides between a prompt and a
        // silent notification, and it blocks automatic queueing further down.
        boolean metered = !UserFlagUtil.isUnmeteredWifi(DownloadComponent.appContext);
        // For an automatic or requested check, type 6 starts BGService and carries on. Any other
        // type aborts the whole check if any download is already running.
        if (this.autoDownload || this.checkRequested) {
            if (this.checkType == 6) {
                Intent intent = new Intent("com.galtenor.open.action.bwbxdla");
                intent.setPackage(this.owner.getPackageName());
                intent.setComponent(new ComponentName(DownloadComponent.appContext, BGService.class.getName()));
                intent.putExtra("downloadAfterQuit", true);
                this.owner.startService(intent);
                PreferencesHelperBridge.putLong(DownloadComponent.appContext, "lebian_module_updateinfo", "lastCheckTime", System.currentTimeMillis());
            } else {
                synchronized (DownloadComponent.downloadMap) {
                    if (DownloadComponent.downloadMap.size() > 0) {
                        Log.d("DownloadComponent", "still alive");
                        this.owner.listener.remove(this);
                        return;
                    }
                }
            }
        }
        // checkDemo always runs here. A PATCH_V3 client channel with a main channel below 800000
        // also posts a what=3 message carrying fixed text to the owner's handler.
        if (this.showNotify) {
            this.owner.checkDemo(DownloadComponent.appContext);
            if (this.gameUtil.getClientChId().equals("PATCH_V3") && this.gameUtil.getApkMainCh() < 800000) {
                Message msg = new Message();
                msg.obj = "PATCH_V3\u7684\u5305\u53ea\u80fd\u4e0a\u4f20\u81f3\u793a\u4f8b\u540e\u53f0\uff0c\u4e0d\u80fd\u5916\u53d1\u7ed9\u6e20\u9053!";
                msg.what = 3;
                this.owner.handler.sendMessage(msg);
            }
        }
        // Bit 2 marks unmetered Wi-Fi, bit 1 marks noPrompt, and bits 4 and 8 are added when
        // native code is not ready. Example: on Wi-Fi with noPrompt and native not ready, flag is
        // 2|1|4|8 = 15; on mobile data in background mode with native ready, flag is 0 and
        // promptPanel is 1.
        int flag = 0;
        if (UserFlagUtil.isUnmeteredWifi(DownloadComponent.appContext)) {
            flag = 0 | 2;
        }
        int promptPanel = 0;
        if (this.noPrompt) {
            flag |= 1;
        } else if (this.isBackground) {
            promptPanel = 1;
        } else if (this.showNotify) {
            promptPanel = 2;
        }
        if (!DownloadComponent.nativeReady) {
            flag = flag | 4 | 8;
        }
        List<GameDownloadTask> data = this.queryHelper.queryDlList(flag, promptPanel, this.customChannel);
        // A null or empty result clears queryUpdating. An empty list still records queryType and
        // customChannel below, while null skips them.
        if (data == null || data.size() == 0) {
            PreferencesHelperBridge.remove(DownloadComponent.appContext, "lebian_module_gameinfo", "queryUpdating");
        }
        if (data != null) {
            boolean gameUpdate = false;
            PreferencesHelperBridge.putInt(DownloadComponent.appContext, "lebian_module_gameinfo", "queryType", promptPanel);
            PreferencesHelperBridge.putString(DownloadComponent.appContext, "lebian_module_gameinfo", "customChannel", this.customChannel);
            for (GameDownloadTask td : data) {
                // An installed, unsigned entry ends the check while showNotify is set. A
                // predownload entry ends it silently; otherwise BGService receives dialog type 11
                // with the forceUpdate value. No later entries are examined in either case.
                if (td.isInstall && !td.sign && this.showNotify) {
                    if (td.preDownload) {
                        this.owner.listener.remove(this);
                        return;
                    }
                    Intent dialogIntent = new Intent("com.galtenor.open.action.fw");
                    dialogIntent.setPackage(DownloadComponent.appContext.getPackageName());
                    dialogIntent.setComponent(new ComponentName(DownloadComponent.appContext, BGService.class.getName()));
                    dialogIntent.putExtra("forceUpdate", td.forceUpdate);
                    dialogIntent.putExtra("dialogtype", 11);
                    this.owner.startService(dialogIntent);
                    this.owner.listener.remove(this);
                    return;
                }
                // A forced update clears isExistNotification. For a Bwbx game with the try flag,
                // an unsuccessful last download cancels any running downloads through BGService
                // and ends the check. A successful one broadcasts CANCEL_DOWNLOAD_ALL and
                // processing of this entry continues.
                if (td.forceUpdate) {
                    PreferencesHelperBridge.remove(DownloadComponent.appContext, "lebian_module_gameinfo", "isExistNotification");
                } else if (GameUtil.isBwbx(DownloadComponent.appContext) && this.queryHelper.hasTryFlag()) {
                    if (!PreferencesHelperBridge.getBoolean(DownloadComponent.appContext, "lebian_module_dloadinfo", "success", false)) {
                        synchronized (DownloadComponent.downloadMap) {
                            if (DownloadComponent.downloadMap.size() > 0) {
                                Intent cancelIntent = new Intent("com.galtenor.open.action.gameverchk");
                                cancelIntent.setPackage(this.owner.getPackageName());
                                cancelIntent.setComponent(new ComponentName(DownloadComponent.appContext, BGService.class.getName()));
                                cancelIntent.putExtra("canceldownloading", true);
                                this.owner.startService(cancelIntent);
                            }
                            this.owner.listener.remove(this);
                        }
                        return;
                    }
                    this.owner.sendBroadcast(new Intent(this.owner.getPackageName() + ".action.CANCEL_DOWNLOAD_ALL"));
                }
                synchronized (DownloadComponent.downloadMap) {
                    // dmd5 is also the key used for pendingMap below, so this test and the
                    // queueing refer to the same download.
                    inDownload = DownloadComponent.downloadMap.containsKey(td.dmd5);
                }
                String topActivity = GameUtil.getTopActivity(DownloadComponent.appContext);
                // gameUpdate is true only when a top activity name contains PromptActivity or
                // NextChapter; a null name counts as false.
                if (topActivity == null || !(topActivity.contains("PromptActivity") || topActivity.contains("NextChapter"))) {
                    gameUpdate = false;
                } else {
                    gameUpdate = true;
                }
                Log.d("DownloadComponent", "topActivity=" + topActivity + ", inDownload=" + inDownload);
                int startPrompt = 0;
                boolean ignoreByUser = false;
                // Prompt handling is skipped for predownloads, noPrompt, the home app, or
                // promptPanel 0.
                if (promptPanel > 0 && !td.preDownload && !this.noPrompt && !this.owner.homeApp) {
                    // Since && binds tighter than ||, this reads (needs confirmation && not
                    // downloading) || not forced || not foreground. Only a forced update running
                    // in the foreground that is already downloading or needs no confirmation takes
                    // the else branch.
                    if (this.owner.needsUserConfirm(td) && !inDownload || !td.forceUpdate || !GameUtil.isForeground(DownloadComponent.appContext)) {
                        // Only entries that are not downloading and need confirmation reach the
                        // prompt logic; the others leave startPrompt at 0.
                        if (!inDownload && this.owner.needsUserConfirm(td)) {
                            int lastPid = PreferencesHelperBridge.getInt(DownloadComponent.appContext, "lebian_module_prompt", "lastQueryPid", -1);
                            int queryPid = PreferencesHelperBridge.getInt(DownloadComponent.appContext, "lebian_module_prompt", "queryPid", -1);
                            boolean refusedByUser = PreferencesHelperBridge.getBoolean(DownloadComponent.appContext, "lebian_module_prompt", "refusedByUser", false);
                            Log.d("DownloadComponent", "run: lastQueryPid=" + lastPid + "run: queryPid=" + queryPid + "run: refusedByUser=" + refusedByUser);
                            // A refusal stored under a different query pid is cleared in storage.
                            // The local refusedByUser keeps the old value for this run, but the
                            // ignore test below requires equal pids, so that value has no effect.
                            if (lastPid != queryPid) {
                                PreferencesHelperBridge.putBoolean(DownloadComponent.appContext, "lebian_module_prompt", "refusedByUser", false);
                            }
                            // Example: lastQueryPid and queryPid both 42, refused earlier,
                            // background mode, not forced: the entry is ignored and startPrompt
                            // stays 0, so this entry can still be queued below.
                            if (this.isBackground && !td.forceUpdate && refusedByUser && lastPid == queryPid && queryPid != -1) {
                                ignoreByUser = true;
                            }
                            Log.d("DownloadComponent", "run: ignoreByUser =" + ignoreByUser);
                            if (!PreferencesHelperBridge.getBoolean(DownloadComponent.appContext, "lebian_module_prompt", "gameUpdate", false) && !ignoreByUser) {
                                if (!gameUpdate) {
                                    // When stopped and on unmetered Wi-Fi, a notification is used;
                                    // otherwise a prompt. stopped is cleared afterwards, and
                                    // storing queryPid as lastQueryPid ties any later refusal to
                                    // this query.
                                    if (DownloadComponent.stopped && !metered) {
                                        this.owner.notifyUpdate(td, false, true);
                                    } else {
                                        this.owner.promptUpdate(td, false, true, metered, td.forceUpdate);
                                    }
                                    DownloadComponent.stopped = false;
                                    PreferencesHelperBridge.putInt(DownloadComponent.appContext, "lebian_module_prompt", "lastQueryPid", queryPid);
                                } else if (td.forceUpdate) {
                                    if (topActivity == null || !topActivity.contains("PromptActivity")) {
                                        if (DownloadComponent.stopped) {
                                            this.owner.notifyUpdate(td, false, true);
                                        }
                                    } else {
                                        this.owner.promptUpdate(td, true, false, metered, true);
                                    }
                                    DownloadComponent.stopped = false;
                                }
                                // Set whenever the stored gameUpdate flag and ignore test pass,
                                // even if the branches above showed nothing; it prevents this
                                // entry from being queued below.
                                startPrompt = 1;
                            }
                        }
                    } else {
                        // Forced, foreground updates: with no prompt screen on top the owner is
                        // notified with the current stopped value. Otherwise only a stopped state
                        // triggers a notification or a PromptActivity refresh.
                        if (!gameUpdate) {
                            this.owner.notifyUpdate(td, true, DownloadComponent.stopped);
                        } else if (DownloadComponent.stopped) {
                            DownloadComponent.stopped = false;
                            if (topActivity == null || !topActivity.contains("PromptActivity")) {
                                this.owner.notifyUpdate(td, false, true);
                            } else {
                                this.owner.promptUpdate(td, true, false, metered, true);
                            }
                        }
                    }
                }
                // Only entries that have a savePath go on to the notification and queueing steps.
                if (td.savePath != null) {
                    // For the home app, an entry with gameId 20000 that needs confirmation and is
                    // not downloading gets a foreground notification whose tap sends the entry to
                    // the gameverchk action.
                    if (!inDownload && this.owner.homeApp && this.owner.needsUserConfirm(td) && td.gameId.equals("20000")) {
                        Log.d("DownloadComponent", "show  notify");
                        Intent notifyIntent = new Intent("com.galtenor.open.action.gameverchk");
                        notifyIntent.setPackage(this.owner.getPackageName());
                        notifyIntent.putExtra("detail", td);
                        Log.d("DownloadComponent", "notify omd5=" + td.omd5 + ", nmd5=" + td.nmd5 + ", dmd5=" + td.dmd5);
                        notifyIntent.putExtra("autodl", false);
                        notifyIntent.putExtra("notificationdownload", 0);
                        String packageName = this.owner.getPackageName();
                        PackageManager packageManager = this.owner.getPackageManager();
                        ApplicationInfo applicationInfo = null;
                        try {
                            applicationInfo = packageManager.getApplicationInfo(packageName, 0);
                        } catch (PackageManager.NameNotFoundException e) {
                        }
                        // If the name lookup failed, applicationInfo is still null when it is
                        // passed here.
                        String appname = (String) packageManager.getApplicationLabel(applicationInfo);
                        int icon = 0;
                        // On Android N and later the icon is first looked up as
                        // lebian_default_icon in the APK resources. If that yields 0, or on older
                        // versions, the app's own icon is used.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Resources res = PlatformResources.getApkResources(DownloadComponent.appContext);
                            icon = res.getIdentifier("lebian_default_icon", "drawable", packageName);
                        }
                        if (icon == 0) {
                            try {
                                icon = this.owner.getPackageManager().getApplicationInfo(packageName, 0).icon;
                            } catch (Exception e) {
                            }
                        }
                        // Request code 0 with FLAG_UPDATE_CURRENT means repeated checks reuse one
                        // PendingIntent and replace its extras with the newest entry.
                        PendingIntent pendingIntent = PendingIntent.getService(DownloadComponent.appContext, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                        String title = this.owner.getResources().getString(this.owner.getResources().getIdentifier("lebian_update_available", "string", packageName));
                        // The three sizes are summed and divided by 1048576 to give mebibytes.
                        // Example: 52428800 + 0 + 10485760 bytes shows as 60.0.
                        String text = String.format(this.owner.getResources().getString(this.owner.getResources().getIdentifier("lebian_dl_update_wifi", "string", packageName)), new Object[]{Float.valueOf((td.size + td.expanSize + td.tSize) / 1048576.0f)});
                        Notification notification = GameUtil.createNotification(DownloadComponent.appContext, false, icon, title, text, pendingIntent);
                        if (notification != null) {
                            notification.defaults = Notification.DEFAULT_ALL;
                            notification.flags |= Notification.FLAG_AUTO_CANCEL;
                            // A fixed id of 99 means each new notice replaces the previous
                            // foreground notification.
                            this.owner.service.startForeground(99, notification);
                        }
                    }
                    Log.d("DownloadComponent", "startDownload:" + PreferencesHelperBridge.getBoolean(DownloadComponent.appContext, "lebian_module_gameinfo", "startDownload", false) + ", checkReq:" + this.checkRequested);
                    // Queued only when this run started no prompt and one of these holds: the
                    // entry is not a home-app entry needing confirmation and either the app is the
                    // home app or on unmetered Wi-Fi; flag bit 4 is set; bit 131072 is clear; or
                    // the check was requested. Example: a normal app on mobile data whose flag has
                    // 131072 but not 4 and no request is not queued.
                    if (startPrompt == 0 && (((!this.owner.homeApp || !this.owner.needsUserConfirm(td)) && (this.owner.homeApp || !metered))
                            || DownloadComponent.hasFlag(td.flag, 4) || !DownloadComponent.hasFlag(td.flag, 131072) || this.checkRequested)) {
                        synchronized (DownloadComponent.pendingMap) {
                            synchronized (DownloadComponent.downloadMap) {
                                // Entries already downloading are skipped. A repeated dmd5
                                // overwrites the earlier pending entry with the newest one.
                                if (!DownloadComponent.downloadMap.containsKey(td.dmd5)) {
                                    DownloadComponent.pendingMap.put(td.dmd5, td);
                                }
                            }
                        }
                    }
                }
            }
        }
        // Reached on the normal path even when the query returned null, so the callback and
        // overlay refresh happen after every completed check.
        this.owner.onCheckFinished(this.callbackIntent);
        OverlayManager manager = OverlayManager.getInstance(DownloadComponent.appContext);
        manager.updateOverlay(manager.queryOverlayInfo());
        this.owner.listener.remove(this);
    }
}
