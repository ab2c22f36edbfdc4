/*
 * Background Android service that receives action intents for game version checks, downloads,
 * install and copy work, update prompts and restarts, and handles them either inline in
 * onStartCommand or as coded messages on a private HandlerThread. A busy ledger made of a counter
 * (add/remove) and a set of class-name-plus-id tags (addAt/setAt) records outstanding work; each
 * start request and each posted message is entered in it and released when its work ends. Whenever
 * a release leaves the ledger empty, an unbind broadcast is queued for 5 seconds later and a
 * process kill for 10 seconds later, and both recheck the ledger before acting. Update prompts are
 * shown either by a 500 ms timer that waits for the app to be in front or by a 2 second retry
 * message that starts a stored activity intent once the app is in the foreground and no prompt or
 * NextChapter activity is on top.
 */
package com.galtenor.lebian.main;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Process;
import android.util.Log;

import java.io.File;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 后台服务
 */
@SuppressWarnings("ALL")
public class BGService extends Service implements ItemStore {
    /**
     * Codes carried in the "type" extra of PLAT_DO intents and compared in onStartCommand; they
     * are separate from the ServiceHandler message codes, where 7 means start the main activity
     * rather than the dialog check.
     */
    private static int typeDelayed = 4;
    private static int typeQuit = 5;
    private static int typeKill = 6;
    static int typeDialog = 7;
    /**
     * Counter half of the busy ledger, raised by add and lowered by remove, and only changed
     * inside synchronized methods; being static, it is shared by every instance in the process.
     */
    private static int busyCount = 0;
    /**
     * Tag half of the busy ledger: each entry is a class name followed by an id, so addAt(this,
     * 10) stores "com.galtenor.lebian.main.BGService10". Being a set, adding the same tag twice
     * still needs only one setAt to clear it.
     */
    private static Set<String> busyMessages = new HashSet<String>();
    public static int defaultState = 1;
    /**
     * 表示功能是否已经结束，同时防止timer中启动多次
     */
    static boolean finished = false;

    private StubReceiver receiver;

    /**
     * Set to the service itself in onCreate; everything that reads it runs after onCreate.
     */
    Context appContext;
    /**
     * Guard flags for startInstall and startCopy; while one is set, later requests start no new
     * thread.
     */
    boolean installRunning = false;
    boolean copyRunning = false;
    /**
     * Both are created in onCreate and driven from ServiceHandler: messages 1 and 5 go to
     * downloadHandler, message 8 to installHandler.
     */
    private DownloadComponent downloadHandler;
    private AppStateIntentHandler installHandler;

    /**
     * Handler on the "BGService" HandlerThread, so every message below runs off the main thread,
     * one at a time.
     */
    ServiceHandler serviceHandler;

    private ConnectivityManager connectivityManager;

    /**
     * Non-null only while the prompt check timer runs; message 6 creates it only when null, so
     * repeated fw type 0 intents do not stack timers.
     */
    private Timer checkTimer;
    /**
     * 标记是否需要显示通知
     */
    private boolean startForegroundFlag;
    /**
     * 保存用于提示的intent
     */
    static Intent pendingIntent;

    /**
     * Kept so onDestroy can quit the worker thread.
     */
    private Looper looper;

    /**
     * Counts the message with add before queueing it and sets arg2 to 0, which tells handleMessage
     * to release it with remove once handled; the startId only travels in arg1. The caller still
     * removes its own onStartCommand entry, so this count alone keeps the service busy until the
     * message runs.
     */
    private void postMessage(int msg, int startid, Intent intent) {
        add(this);
        Log.d("BGService", "handleMsg msg=" + msg);
        Message m = serviceHandler.obtainMessage(msg, intent);
        m.arg1 = startid;
        m.arg2 = 0;
        serviceHandler.sendMessage(m);
    }

    /**
     * Drops any pending message with the same code first, so a second call restarts the delay
     * instead of queueing a copy. Codes other than 3 and 4 are tagged with addAt and carry arg2 =
     * 1 so handleMessage clears the tag with setAt; 3 and 4 stay untagged because they are the
     * idle steps and handleMessage never clears them.
     */
    private void scheduleMessage(Context context, int msg, int delay) {
        if (msg != 3 && msg != 4) {
            addAt(this, msg);
        }
        serviceHandler.removeMessages(msg);
        Message m = serviceHandler.obtainMessage(msg);
        m.arg2 = 1;
        serviceHandler.sendMessageDelayed(m, delay);
    }

    /**
     * Starts at most one copy thread at a time and hands it the intent as received.
     */
    private void startCopy(Intent intent) {
        if (copyRunning) {
            return;
        }
        copyRunning = true;
        ObbCopyThread copyThread = new ObbCopyThread(this, "BGService:COPY", intent);
        copyThread.start();

    }

    /**
     * 显示补丁更新提示
     */
    private void showUpdatePrompt() {
        // A recorded pre-download failure suppresses the prompt entirely.
        boolean preLoadFailed = PreferencesHelperBridge.getBoolean(appContext, "lebian_module_dloaderror", "preDownload", false);
        if (preLoadFailed) {
            return;
        }
        boolean forceUpdate = PreferencesHelperBridge.getBoolean(appContext, "lebian_module_dloaderror", "forceUpdate", false);
        int spaceError = PreferencesHelperBridge.getInt(appContext, "lebian_module_dloaderror", "spaceError", 0);
        long size = PreferencesHelperBridge.getLong(appContext, "lebian_module_dloaderror", "size", 0L);
        long expSize = PreferencesHelperBridge.getLong(appContext, "lebian_module_dloaderror", "expsize", 0L);
        long tSize = PreferencesHelperBridge.getLong(appContext, "lebian_module_dloaderror", "tsize", 0L);
        // All three conditions must hold: forceUpdate true and spaceError 1 with size 0, expsize 0
        // and tsize 0 sums to 0, so no prompt is shown.
        if (forceUpdate && spaceError != 0 && (size + expSize + tSize != 0)) {
            Intent promptIntent = new Intent("com.galtenor.open.action.startPromptActivity");
            promptIntent.setPackage(getPackageName());
            promptIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            promptIntent.putExtra("dialogtype", 1);
            promptIntent.putExtra("forceUpdate", forceUpdate);
            promptIntent.putExtra("size", size);
            promptIntent.putExtra("expsize", expSize);
            promptIntent.putExtra("tsize", tSize);
            startActivity(promptIntent);
            // After launching the prompt, sends a PLAT_DO typeDialog intent back to this service
            // carrying the prompt intent, which starts the message-10 loop that relaunches the
            // prompt if, 2 seconds later or on a later retry, the app is in front but the prompt
            // is not on top.
            Intent controlIntent = new Intent("com.galtenor.open.action.PLAT_DO");
            controlIntent.setPackage(getPackageName());
            controlIntent.setComponent(new ComponentName(getPackageName(), BGService.class.getName()));
            controlIntent.putExtra("activityIntent", promptIntent);
            controlIntent.putExtra("type", typeDialog);
            GameUtil.startService(controlIntent, this);
        }
    }

    /**
     * 启动安装线程，已在运行时直接返回
     */
    private void startInstall() {
        if (installRunning) {
            return;
        }
        installRunning = true;
        RestartAppThread installThread = new RestartAppThread(this, "BGService:INRT");
        installThread.start();
    }

    /**
     * Places the service in the foreground with notification id 97 on channel "id", using the
     * application's own icon as the small icon. Any exception is caught and logged so
     * onStartCommand continues without foreground status.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void startForegroundNotification() {
        try {
            Log.d("BGService", "onStartCommand: startForground");
            // Re-creating an existing channel id updates it rather than failing, so this can run
            // on each request.
            NotificationChannel channel = new NotificationChannel("id", "notification", NotificationManager.IMPORTANCE_LOW);
            NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            manager.createNotificationChannel(channel);
            //noinspection ConstantConditions
            int smallIcon = getPackageManager().getApplicationInfo(getPackageName(), 0).icon;
            Notification.Builder notification = new Notification.Builder(this, "id")
                    .setSmallIcon(smallIcon);
            startForeground(97, notification.build());

        } catch (Exception e) {
            e.printStackTrace();
            Log.d("BGService", "invalid notification" + e);
        }
    }

    /**
     * Receiver with an empty onReceive; unregisterPromptReceiver releases it when one is held.
     */
    private class StubReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * 在新线程中通知动作
     */
    public void notifyAction(int callid) {
        // Each call starts a new thread, so notifications are not serialized against each other or
        // against ServiceHandler.
        BGNotifyThread notifyThread = new BGNotifyThread(this, "BGService:notifyAction", callid);
        notifyThread.start();
    }

    /**
     * Never schedules anything, since adding work cannot make the service idle; the log shows
     * counter plus tag count.
     */
    @Override
    public synchronized void addAt(Object o, int id) {
        String msg = o.getClass().getName() + String.valueOf(id);
        busyMessages.add(msg);
        Log.d("BGService", "add msg=" + msg + ", busyCount=" + (busyCount + busyMessages.size()));
    }

    /**
     * One unit of work; each call must be matched by one later remove.
     */
    @Override
    public synchronized void add(Object o) {
        busyCount++;
        Log.d("BGService", "add o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyMessages.size()));
    }

    /**
     * Clears a tag only if present, so clearing an unknown or already cleared tag does nothing and
     * schedules nothing. When it removes the last outstanding item, the idle sequence is queued:
     * unbind request in 5 s, quit in 10 s.
     */
    @Override
    public synchronized void setAt(Object o, int id) {
        String msg = o.getClass().getName() + String.valueOf(id);
        if (busyMessages.contains(msg)) {
            busyMessages.remove(msg);
            Log.d("BGService", "remove msg=" + msg + ", busyCount=" + (busyCount + busyMessages.size()));
            if (!isBusy()) {
                scheduleMessage(this, 4, 5000);
                scheduleMessage(this, 3, 10000);
            }
        }
    }

    /**
     * True while any counted work or any tag remains: busyCount 0 with tag "...BGService9" still
     * set returns true, so the quit message does nothing.
     */
    public boolean isBusy() {
        return busyCount > 0 || !busyMessages.isEmpty();
    }

    /**
     * Decrements and, when nothing else is outstanding, queues the same idle sequence as setAt.
     */
    @Override
    public synchronized void remove(Object o) {
        busyCount--;
        Log.d("BGService", "remove o=" + o.getClass().getName() + ", busyCount=" + (busyCount + busyMessages.size()));
        if (!isBusy()) {
            scheduleMessage(this, 4, 5000);
            scheduleMessage(this, 3, 10000);
        }
    }

    /**
     * Routes all resource lookups made through this service to the Resources returned by
     * PlatformResources.getApkResources.
     */
    @Override
    public Resources getResources() {
        return PlatformResources.getApkResources(this);
    }

    /**
     * Binder returned for every bind request; its only method, empty, does nothing, so a bound
     * client cannot change the service through it.
     */
    public class ServiceBinder extends IDownloadComponent.DownloadComponentStub {
        @Override
        public void empty() {

        }
    }

    private boolean isBound = false;
    private IBinder binder = new ServiceBinder();

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The worker looper and handler are prepared before anything else because onStartCommand,
     * which runs after onCreate, posts to serviceHandler; VersionManager is initialized before the
     * download and install components are built.
     */
    @Override
    public void onCreate() {
        connectivityManager = (ConnectivityManager) getSystemService(
                Context.CONNECTIVITY_SERVICE);
        /** 准备新线程作为UI线程外的backend */
        HandlerThread thread = new HandlerThread("BGService");
        thread.start();
        /** 取出Looper */
        looper = thread.getLooper();
        serviceHandler = new ServiceHandler(looper);
        appContext = this;
        VersionManager.getInstance().init(appContext);
        downloadHandler = new DownloadComponent(this, appContext);
        installHandler = new AppStateIntentHandler(this, appContext);
    }

    /**
     * Watchdog posted on serviceHandler by PLAT_DO typeDelayed and cancelled by typeQuit; kept in
     * a field so removeCallbacks finds the same instance.
     */
    final Runnable recheckTask = new ServiceWatchdog(BGService.this);

    /**
     * Dispatches by code: 3 quit, 4 unbind request, 1 and 5 download, 6 prompt timer, 7 start main
     * activity, 8 install handling, 10 prompt recheck. After the switch, a message's ledger entry
     * is released, tagged ones (arg2 = 1) via setAt and counted ones via remove.
     */
    final class ServiceHandler extends Handler {
        public ServiceHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 3:
                    // Rechecks isBusy because work may have arrived since idleness was seen; the
                    // process is then killed outright, so nothing queued after this runs.
                    if (!isBusy()) {
                        Log.d("BGService", "nothing to do, quit");
                        stopSelf();
                        stopForeground(true);
                        Process.killProcess(Process.myPid());
                    }
                    break;
                case 4:
                    // Broadcasts "<package>.action.unbindreq", the counterpart of the bindreq
                    // broadcast sent for each handled start, only if still idle.
                    if (!isBusy()) {
                        Log.d("BGService", "send unbind req");
                        Intent unbindIntent = new Intent(
                                getPackageName() + ".action.unbindreq");
                        BGService.this.sendBroadcast(unbindIntent);
                    }
                    break;
                case 5:
                case 1:
                    downloadHandler.handleDownloadIntent((Intent) msg.obj);
                    break;
                case 6:
                    // The timer's own add keeps the service busy after this message's count is
                    // released below; PromptCheckTask removes it when it stops the timer. finished
                    // is reset so a new check can run after an earlier one ended.
                    if (checkTimer == null) {
                        finished = false;
                        checkTimer = new Timer();
                        add(checkTimer);
                        checkTimer.scheduleAtFixedRate(new PromptCheckTask(), 0, 500);
                    }
                    break;
                case 8:
                    installHandler.handleIntent((Intent) msg.obj);
                    break;
                case 7: {
                    Log.d("BGService", "start main");
                    try {
                        Intent mainIntent = new Intent(Intent.ACTION_MAIN);
                        // HOME category when the app acts as a home app, otherwise LAUNCHER.
                        if (GameUtil.getIntance().isHomeApp()) {
                            mainIntent.addCategory(Intent.CATEGORY_HOME);
                        } else {
                            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                        }
                        mainIntent.setPackage(getPackageName());
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(mainIntent);
                    } catch (Exception e) {
                        // Reached when no activity matches the main intent; falls back to a type 7
                        // prompt dialog or to the "action.lebian.MAIN" activity.
                        Intent mainIntent;
                        //判断是否集精版
                        if (GameUtil.getIntance().checkJJ(appContext)) {
                            mainIntent = new Intent("com.galtenor.open.action.startPromptActivity");
                            mainIntent.putExtra("dialogtype", 7);
                        } else {
                            mainIntent = new Intent("action.lebian.MAIN");
                            mainIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        }
                        mainIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        mainIntent.setPackage(getPackageName());
                        startActivity(mainIntent);
                    }
                }
                break;
                case 10: {
                    Log.d("BGService", "recheck activity");
                    String top = GameUtil.getTopActivity(appContext);
                    // This local shadows the static pendingIntent field; it is the activity intent
                    // carried by the message.
                    Intent pendingIntent = (Intent) msg.obj;
                    boolean cancelCheck = PreferencesHelperBridge.getBoolean(appContext, "lebian_module_prompt", "cancelCheck", false);
                    // Drops any queued duplicate so only the retry posted below can be pending.
                    serviceHandler.removeMessages(10);
                    // Ends the loop when cancelCheck is set in preferences or a NextChapter
                    // activity is on top; the flag is consumed so it does not stop the next loop.
                    // After break, the shared setAt finds no tag and does nothing.
                    if (cancelCheck || (top != null && top.contains("NextChapter"))) {
                        setAt(BGService.this, 10);
                        PreferencesHelperBridge.remove(appContext, "lebian_module_prompt", "cancelCheck");
                        break;
                    }
                    // Starts the stored intent only when the top activity is known, is neither
                    // NextChapter nor PromptActivity, and the app is in the foreground; break then
                    // lets the shared code clear tag 10.
                    if (!(top == null || top.contains("NextChapter") || top.equals("com.galtenor.open.PromptActivity"))) {
                        if (GameUtil.isForeground(appContext)) {
                            pendingIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                            startActivity(pendingIntent);
                            break;
                        }
                    }
                    // Otherwise retries in 2 seconds. setAt then addAt re-arms tag 10; setAt may
                    // queue the idle messages in between, but those recheck isBusy and find the
                    // tag again.
                    setAt(BGService.this, 10);
                    addAt(BGService.this, 10);
                    Message newMsg = serviceHandler.obtainMessage(10);
                    newMsg.arg2 = 1;
                    newMsg.obj = pendingIntent;
                    serviceHandler.sendMessageDelayed(newMsg, 2000);
                }
                // A queued retry keeps its tag, so the shared clearing below is skipped.
                return;
                default: {
                }
                break;
            }

            Log.d("BGService", "handle msg finished, msg=" + msg.what);
            if(msg.what != 4 && msg.what != 3) {
                if (msg.arg2 == 1) {
                    setAt(BGService.this, msg.what);
                } else {
                    BGService.this.remove(BGService.this);
                }
            }
        }
    }

    /**
     * Quitting the looper discards queued messages, including pending retries and idle steps.
     * busyCount and busyMessages are static and not reset here, so they carry over to a new
     * instance in the same process.
     */
    @Override
    public void onDestroy() {
        Log.d("BGService", "onDestroy");
        stopForeground(true);
        unregisterPromptReceiver();
        looper.quit();
        if (checkTimer != null) {
            checkTimer.cancel();
            checkTimer = null;
        }
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    /**
     * Counts itself with add on entry; each early return and the normal end release that with
     * remove, while the fw type 1 path ends the process instead. START_NOT_STICKY keeps the system
     * from restarting the service with a null intent after the process is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        add(this);
        if (intent != null) {
            // The foreground request is honoured before the action check, so even an intent
            // without an action can promote the service.
            startForegroundFlag = intent.getBooleanExtra("startForground", false);
            Log.d("BGService", "onStartCommand:startForground= " + startForegroundFlag);
            if (startForegroundFlag) {
                startForegroundNotification();
            }
        }
        if (intent == null || intent.getAction() == null) {
            remove(this);
            return START_NOT_STICKY;
        }
        /** 当前activity是临时下载activity，不做其他操作 */
        String topActivity = GameUtil.getTopActivity(this);
        // While AssistActivity is on top the request is dropped, not deferred.
        if (topActivity != null && topActivity.equals("com.galtenor.open.AssistActivity")) {
            Log.d("BGService", "do nothing while waiting for install");
            remove(this);
            return START_NOT_STICKY;
        }
        //强制SDK时直接重启游戏
        if (GameUtil.getIntance().checkForceSdk(appContext)) {
            boolean vm = intent.getBooleanExtra("vm", false);
            Log.d("BGService", "receive source " + vm);
            // When checkForceSdk is true every action is replaced by restarting the game; the "vm"
            // extra is only logged.
            GameUtil.getIntance().restartGameKillAll(appContext);
            remove(this);
            return START_NOT_STICKY;
        }
        String action = intent.getAction();
        String pkgName = appContext.getPackageName();

        Log.d("BGService", "onStartCommand action=" + action);
        // Sent for every action that gets past the checks above.
        sendBroadcast(new Intent(pkgName + ".action.bindreq"));

        // startGame alone only notifies via notifyAction(5). startGame true with startQuery false
        // skips message 1; startGame false with startQuery false still queues message 1 but shows
        // no prompts.
        if (action.equals("com.galtenor.open.action.gameverchk")) {
            boolean startQuery = intent.getBooleanExtra("startQuery", false);
            boolean startGame = intent.getBooleanExtra("startGame", false);
            if (startGame) {
                notifyAction(5);
            }
            if (!startGame || startQuery) {
                if (startQuery) {
                    VersionManager manager = VersionManager.getInstance();
                    GameDownloadTask task = manager.getCurrentLocalDetail();
                    // A stored install task whose file exists prompts through VersionManager; the
                    // download-error check in showUpdatePrompt follows either way.
                    if (task != null && task.isInstall) {
                        if (task.savePath != null && new File(task.savePath).exists()) {
                            manager.showUpdatePrompt(task);
                        }
                    }
                    showUpdatePrompt();
                }
                boolean queryUpdate = intent.getBooleanExtra("queryUpdate", false);
                long last = PreferencesHelperBridge.getLong(appContext, "lebian_module_queryinfo", "lastQueryTime", 0L);
                // Math.abs counts a clock set back as distance too: a last query 3000 ms in the
                // future gives 3000. Within 5 seconds, queryUpdate re-sends the cached nonzero
                // result; message 1 is queued either way.
                long vchk_delta = Math.abs(System.currentTimeMillis() - last);
                if (queryUpdate && (vchk_delta < 5 * 1000)) {
                    /** 发送本地versioncode提示 */
                    int res = PreferencesHelperBridge.getInt(appContext, "lebian_module_gameinfo", "queryUpdateResult", 0);
                    if (res != 0) {
                        GameUtil.sendUpdateInfo(appContext, res);
                    }
                }
                postMessage(1, startId, intent);
            }
        } else if (action.equals("com.galtenor.open.action.dmchk")) {
            // ServiceHandler sends message 5 to the download handler, like message 1.
            postMessage(5, startId, intent);
        } else if (action.equals("com.galtenor.open.action.fw")) {
            int type = intent.getIntExtra("type", 0);
            Log.d("BGService", "ACT_NEW_VERSION type=" + type);
            // Type 0 keeps a copy in the static pendingIntent for PromptCheckTask and starts the
            // 500 ms check timer through message 6.
            if (type == 0) {
                pendingIntent = new Intent(intent);
                postMessage(6, startId, intent);
            } else if (type == 1) {
                VersionManager.getInstance();
                Log.d("BGService", "onStartCommand: TYPE_FW_DLOK");
                GameUtil.getIntance().killThirdProcesses();
                GameUtil.getIntance().killProcessBySuffix(":lbmain");
                // 下载完成后重新启动应用
                Intent launchIntent = getPackageManager().getLaunchIntentForPackage(getPackageName());
                if (launchIntent != null) {
                    ComponentName component = launchIntent.getComponent();
                    if (component != null) {
                        // A new intent holding only the component drops any extras and flags from
                        // getLaunchIntentForPackage before ACTION_MAIN and LAUNCHER are set again.
                        launchIntent = new Intent();
                        launchIntent.setComponent(component);
                    }
                    launchIntent.setAction(Intent.ACTION_MAIN);
                    launchIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                } else {
                    if (GameUtil.getIntance().checkJJ(appContext)) {
                        launchIntent = new Intent("com.galtenor.open.action.startPromptActivity");
                        launchIntent.putExtra("dialogtype", 7);
                    } else {
                        launchIntent = new Intent("action.lebian.MAIN");
                        launchIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    }
                    launchIntent.setPackage(getPackageName());
                }
                // CLEAR_TASK with NEW_TASK finishes the existing task's activities before the
                // launch.
                launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(launchIntent);
                Log.d("BGService", "onStartCommand: kill dns before restart");
                stopSelf();
                Process.killProcess(Process.myPid());
            }
        } else if (action.equals("com.galtenor.lebian.action.BGService")) {
            // "target" selects the sub-service; a missing target ends the request.
            String serviceAction = intent.getStringExtra("target");
            if (serviceAction == null) {
                remove(this);
                return START_NOT_STICKY;
            }
            if (serviceAction.equals("ReceiverService")) {
                postMessage(8, startId, intent);
            } else if (serviceAction.equals("CrashReportService")) {
                // Only checks that the nested "intent" extra is an Intent; nothing else is done
                // with it here.
                Parcelable src = intent.getParcelableExtra("intent");
                if (!(src instanceof Intent)) {
                    remove(this);
                    return START_NOT_STICKY;
                }
            } else if (serviceAction.equals("StartQueryService")) {
                long lastchk = PreferencesHelperBridge.getLong(appContext, "lebian_module_queryinfo", "lastQueryTime", 0L);
                long vchk_delta = Math.abs(System.currentTimeMillis() - lastchk);
                // One query per hour: a last query 30 minutes ago (1,800,000 ms) returns early.
                // Otherwise the service starts itself with gameverchk before inspecting the nested
                // intent, so the query runs even when that extra is missing.
                if (vchk_delta <= 3600 * 1000) {
                    remove(this);
                    return START_NOT_STICKY;
                }
                Intent innerIntent = new Intent("com.galtenor.open.action.gameverchk");
                innerIntent.setPackage(getPackageName());
                innerIntent.setComponent(new ComponentName(getPackageName(), BGService.class.getName()));
                GameUtil.startService(innerIntent, this);
                Parcelable src = intent.getParcelableExtra("intent");
                if (!(src instanceof Intent)) {
                    remove(this);
                    return START_NOT_STICKY;
                }
                String remotePkg = ((Intent) src).getStringExtra("remotePkg");
                Log.d("BGService", "StartQueryService remote=" + remotePkg);
            } else if (serviceAction.equals("InstService")) {
                Log.d("BGService", "onStartCommand:InstService");
                boolean reinstall = intent.getBooleanExtra("reinstall", false);
                // The install time is reset first; startInstall still does nothing while
                // installRunning is set.
                if (reinstall) {
                    VersionManager.getInstance().resetInstallTime();
                }
                startInstall();
            } else if (serviceAction.equals("CopyService")) {
                startCopy(intent);
            } else if (serviceAction.equals("RescueService")) {
                Log.d("BGService", "nothing to do in normal case");
            }
        } else if (action.equals("com.galtenor.open.action.PLAT_DO")) {
            int type = intent.getIntExtra("type", 0);

            Log.d("BGService", "ACTION_PLAT_DO type=" + type);

            // typeKill clears tag 9 and exits; typeDelayed re-posts the watchdog for 2 seconds and
            // sets tag 9, keeping the service busy; typeQuit cancels the watchdog and clears tag
            // 9.
            if (type == typeKill) {
                setAt(this, 9);
                GameUtil.getIntance().cleanExit();
            } else if (type == typeDelayed) {
                serviceHandler.removeCallbacks(recheckTask);
                serviceHandler.postDelayed(recheckTask, 2000L);
                addAt(this, 9);
            } else if (type == typeQuit) {
                serviceHandler.removeCallbacks(recheckTask);
                setAt(this, 9);
            } else if (type == typeDialog) {
                // Restarts the message-10 loop: any queued check is dropped and tag 10 cleared,
                // then unless cancelCheck is set a check for activityIntent is queued in 2 seconds
                // and the tag re-added, so setAt must come before addAt.
                boolean cancelCheck = intent.getBooleanExtra("cancelCheck", false);
                serviceHandler.removeMessages(10);
                setAt(this, 10);
                if (!cancelCheck) {
                    Message msg = serviceHandler.obtainMessage(10);
                    msg.arg2 = 1;
                    msg.obj = intent.getParcelableExtra("activityIntent");
                    serviceHandler.sendMessageDelayed(msg, 2000);
                    addAt(this, 10);
                }
            }
        } else if (action.equals("com.galtenor.open.action.bwbxdla")) {
            // BwbxDownloader runs only when VersionManager reports the try flag.
            VersionManager manager = VersionManager.getInstance();
            if (manager.hasTryFlag()) {
                BwbxDownloader.init(this, appContext, intent);
            }
        }
        /** startservice执行完毕,需要从计数对象中移除 */
        remove(this);
        return START_NOT_STICKY;
    }

    /**
     * Runs every 500 ms on the Timer thread. It stops the timer without showing anything when
     * finished is set, when a NextChapter or PromptActivity is on top and ignoreOwnActivity is
     * false, or when the dialog is not type 1 and showUpdate is set. Otherwise it waits until the
     * app is in the foreground or remoteRunningPid() is at most 0, then sets finished and posts
     * PromptLauncher to the main thread. Each stop releases the timer's ledger entry with remove.
     */
    class PromptCheckTask extends TimerTask {
        final BGService service = BGService.this;

        @Override
        public void run() {
            if (pendingIntent == null) {
                return;
            }
            // A missing dialogtype defaults to 1, which makes jjDialog true.
            int type = pendingIntent.getIntExtra("dialogtype", 1);
            boolean jjDialog = type == 1;
            String topActivity = GameUtil.getTopActivity(appContext);
            boolean ignoreOwnActivity = pendingIntent.getBooleanExtra("ignoreOwnActivity", false);
            boolean showUpdate = PreferencesHelperBridge.getBoolean(appContext, "lebian_module_prompt", "showUpdate", false);
            Log.d("BGService", "finished = " + finished + ", topActivity=" + topActivity
                    + ", ignoreOwnActivity = " + ignoreOwnActivity
                    + " showUpdate = " + showUpdate + " dialogType = " + type);
            if (finished || ((topActivity != null
                    && (topActivity.contains("NextChapter") || topActivity.equals(
                    "com.galtenor.open.PromptActivity"))
                    && !ignoreOwnActivity) || (!jjDialog && showUpdate))) {
                if (checkTimer != null) {
                    remove(checkTimer);
                    checkTimer.cancel();
                    checkTimer = null;
                }
                return;
            }
            if (GameUtil.isForeground(appContext) || GameUtil.getIntance()
                    .remoteRunningPid() <= 0) {
                if (pendingIntent == null) {
                    return;
                }
                finished = true;
                if (checkTimer != null) {
                    remove(checkTimer);
                    checkTimer.cancel();
                    checkTimer = null;
                }
                // 100 ms later, PromptLauncher runs on the main thread with this task.
                mainHandler.postDelayed(new PromptLauncher(this), 100);
            }
        }
    }

    /**
     * Created while the service is constructed, which Android does on the main thread, so its
     * looper is the main one.
     */
    private Handler mainHandler = new Handler();

    /**
     * 取消注册
     */
    private void unregisterPromptReceiver() {
        // Clears the field after unregistering, so a later call, as from onDestroy, does nothing.
        if (receiver != null) {
            unregisterReceiver(receiver);
            receiver = null;
        }
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

}
