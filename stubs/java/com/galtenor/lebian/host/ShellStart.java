// The shell's part of a run, for the README's start command (issues 6 and 7); not a test (its name
// is outside surefire's patterns, so `mvn test` leaves it out). Like the host shell it creates the
// plug-in's real classes: the Application loads the native library and calls download.BwbxUtil's
// init (the game process's side), Launcher.launch sends the intent named on the command line, and
// BGService is run with the service intent Launcher started. The device gives free space and unmetered Wi-Fi, has the game's process
// in front with its activity on top, and lets delayed work run as time passes; the server stand-in
// serves the data folder. Then it prints what the plug-in did: its log lines (as they come), the
// server's requests, the broadcasts, activities and services it started, and the files it wrote.
//   -Daction=ACTION  -Dextras=key=value,...  (true/false and whole numbers are typed as such)
//   -Ddata=FOLDER    -Dlebian.server.port=PORT  [-Dlebian.upload.port=PORT2, the fingerprint upload]
package com.galtenor.lebian.host;

import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.galtenor.lebian.main.BGService;
import com.galtenor.lebian.main.GameUtil;
import com.galtenor.lebian.main.Launcher;
import com.galtenor.lebian.main.download.BwbxUtil;
import com.galtenor.lebian.server.LocalServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowStatFs;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.stream.Stream;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ShellStart {
    /** The run ends once nothing new was logged, broadcast or started for this long ... */
    private static final long QUIET_MS = 6000;
    /** ... or after this long in all. */
    private static final long LIMIT_MS = 120000;

    @Test
    public void start() throws Exception {
        String action = System.getProperty("action", "com.galtenor.open.action.gameverchk");
        File data = new File(System.getProperty("data", "stubs/data"));
        int port = Integer.parseInt(System.getProperty(LocalServer.PORT_PROPERTY, "18080").trim());
        ShadowLog.stream = new PrintStream(new LogLines(), true, "UTF-8");
        LocalServer.start(data, port);

        // The device: the package's signature, free space and an unmetered Wi-Fi network; the
        // game's process (named after the package, as Android names it) in front, its activity on top.
        Application app = RuntimeEnvironment.getApplication();
        String pkg = app.getPackageName();
        app.getApplicationInfo().processName = pkg;
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.RunningAppProcessInfo game = new ActivityManager.RunningAppProcessInfo(pkg, Process.myPid() + 1, null);
        game.uid = Process.myUid();
        game.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
        shadowOf(am).setProcesses(Collections.singletonList(game));
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(pkg, pkg + ".GameActivity");
        shadowOf(am).setTasks(Collections.singletonList(task));
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(pkg).signatures =
                new Signature[] {new Signature("0123456789abcdef")};
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);

        // The shell's Application: it loads the native library before the plug-in runs, then the
        // game process's init (which hands the app to the plug-in's singletons); then the shell's
        // launch of the intent, addressed to its own package.
        System.loadLibrary("lbfb");
        BwbxUtil.init(app, app);
        Intent intent = new Intent(action).setPackage(pkg);
        String extras = System.getProperty("extras", "");
        for (String pair : extras.split(",")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                putTyped(intent, pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
        }
        System.out.println("ShellStart: launch " + describe(intent));
        Launcher.getInstance(app).launch(intent);
        ShadowApplication shell = shadowOf(app);
        Intent service = shell.getNextStartedService();
        System.out.println("ShellStart: Launcher started service " + describe(service));
        ServiceController<BGService> bg = Robolectric.buildService(BGService.class, service).create();
        bg.startCommand(0, 1);

        // Let the plug-in's threads work until it falls quiet; the main looper's clock moves on as
        // time passes, so delayed posts run. The services it starts are printed, and those for
        // BGService delivered to it, as the device would.
        long end = System.currentTimeMillis() + LIMIT_MS;
        long quietSince = System.currentTimeMillis();
        long last = quietSince;
        int seen = -1;
        int startId = 1;
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < QUIET_MS) {
            long time = System.currentTimeMillis();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(time - last));
            last = time;
            for (Intent s = shell.getNextStartedService(); s != null; s = shell.getNextStartedService()) {
                System.out.println("ShellStart: service " + describe(s));
                ResolveInfo to = app.getPackageManager().resolveService(s, 0);
                if (to != null && to.serviceInfo.name.equals(BGService.class.getName())) {
                    bg.withIntent(s).startCommand(0, ++startId);
                }
            }
            int now = ShadowLog.getLogs().size() + shell.getBroadcastIntents().size() + startId;
            if (now != seen) {
                seen = now;
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(100);
        }

        for (Intent b : shell.getBroadcastIntents()) {
            System.out.println("ShellStart: broadcast " + describe(b));
        }
        for (Intent a = shell.getNextStartedActivity(); a != null; a = shell.getNextStartedActivity()) {
            System.out.println("ShellStart: activity " + describe(a));
        }
        // The plug-in's folders: the data folder's, and the external one of a recording.
        for (String root : new String[] {app.getApplicationInfo().dataDir, GameUtil.getExternalDataPath(app)}) {
            File lebian = new File(root, "lebian");
            if (!lebian.isDirectory()) {
                continue;
            }
            try (Stream<Path> files = Files.walk(lebian.toPath())) {
                files.filter(Files::isRegularFile).forEach(f ->
                        System.out.println("ShellStart: file " + f + " (" + f.toFile().length() + " bytes)"));
            }
        }
    }

    @After
    public void stop() {
        LocalServer.stop();
    }

    /** Log lines to System.out, less the framework's own AconfigFlags notes and their traces. */
    private static final class LogLines extends OutputStream {
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();
        private boolean skip;

        @Override
        public synchronized void write(int b) {
            if (b != '\n') {
                line.write(b);
                return;
            }
            String s = new String(line.toByteArray(), StandardCharsets.UTF_8);
            line.reset();
            skip |= s.startsWith("E/AconfigFlags:");
            if (!skip) {
                System.out.println(s);
            } else if (s.isEmpty()) {
                skip = false;
            }
        }
    }

    private static void putTyped(Intent intent, String key, String value) {
        if (value.equals("true") || value.equals("false")) {
            intent.putExtra(key, Boolean.parseBoolean(value));
        } else if (value.matches("-?\\d{1,9}")) {
            intent.putExtra(key, Integer.parseInt(value));
        } else {
            intent.putExtra(key, value);
        }
    }

    private static String describe(Intent intent) {
        if (intent == null) {
            return "none";
        }
        StringBuilder sb = new StringBuilder(String.valueOf(intent.getAction()));
        if (intent.getComponent() != null) {
            sb.append(" -> ").append(intent.getComponent().getClassName());
        }
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                sb.append(' ').append(key).append('=').append(extras.get(key));
            }
        }
        return sb.toString();
    }
}
