/*
 * Serves resources from a second archive, the jar whose name ends in lbui.jar, and sends ids it
 * does not own back to the host app's resources. initFromContext builds both static Resources
 * objects once, under the class lock. getApkResources and getMainResources run it on every call
 * and throw when their object is still null. The main instance resolves an id itself when it is in
 * the unflagged range or carries 0x40000000, and forwards other ids to the app with that bit
 * added. getIdentifier clears the top two bits of app ids, so those ids come back through that
 * forwarding.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.LocaleList;
import android.util.DisplayMetrics;
import android.util.Log;

import java.net.JarURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.JarFile;

public class PlatformResources extends Resources {

    /**
     * Package of the loaded archive, set by the constructor and used by getIdentifier for its own
     * lookup; being static, it is shared by all instances.
     */
    private static String packageName;

    /**
     * Replaced on every initFromContext call, even after setup is done, and used by the overrides
     * to reach the app resources.
     */
    private static Context appContext;

    private static Resources apkResources;

    private static Resources mainResources;

    private PlatformResources(String pkgName, AssetManager assets,
                              DisplayMetrics metrics, Configuration config) {
        super(assets, metrics, config);
        packageName = pkgName;
    }


    /**
     * Sets bit 0x40000000; for example 0x3f010001 becomes 0x7f010001, which undoes the mask
     * applied in getIdentifier.
     */
    private int withApkFlag(int id) {
        return 0x40000000 | id;
    }

    private static void initFromContext(Context context) {
        synchronized (PlatformResources.class) {
            appContext = context;
            // Setup runs once: if either object exists, later calls only refresh appContext.
            // apkResources is set before the try block, so a failure below is not retried and
            // mainResources stays null.
            if (apkResources != null || mainResources != null) {
                return;
            }

            apkResources = context.getApplicationContext().getResources();

            try {
                // Searches the class loader of that class for the marker asset, and falls back to
                // getResource when getResources yields nothing.
                ClassLoader cl = Class.forName("com.galtenor.open.PromptActivity").getClassLoader();
                Enumeration<URL> urls = cl.getResources("assets/lbuilogid");
                if (null == urls || !urls.hasMoreElements()) {
                    URL url = cl.getResource("assets/lbuilogid");
                    if (null != url) {
                        List<URL> list = new ArrayList<>();
                        list.add(url);
                        urls = Collections.enumeration(list);
                    }
                }

                String lebianPath = null;

                // Takes the first jar whose file name ends in lbui.jar; a URL that is not a jar
                // URL throws, is logged and is skipped.
                while (urls.hasMoreElements()) {
                    URL url = urls.nextElement();
                    if (url == null) {
                        continue;
                    }
                    try {
                        JarURLConnection urlConnection = (JarURLConnection) url.openConnection();
                        urlConnection.getJarEntry();
                        JarFile jarFile = urlConnection.getJarFile();
                        String jarUrl = jarFile.getName();
                        if (jarUrl.endsWith("lbui.jar")) {
                            lebianPath = jarUrl;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                PackageManager pm = context.getPackageManager();
                String lebianPackage = pm.getPackageArchiveInfo(lebianPath, PackageManager.GET_ACTIVITIES).applicationInfo.packageName;
                Log.d("PlatformResources", "pkgname=" + lebianPackage + ", mainPath=" + lebianPath);

                // Copies the app configuration with an empty locale list, or a null locale before
                // Android N, and keeps the rest of the app configuration.
                Configuration c = new Configuration(apkResources.getConfiguration());
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    c.setLocales(LocaleList.getEmptyLocaleList());
                } else {
                    c.locale = null;
                }

                // The AssetManager is created and pointed at the archive path by reflection, so it
                // reads only that archive.
                AssetManager as = AssetManager.class.newInstance();
                as.getClass().getMethod("addAssetPath", String.class).invoke(as, lebianPath);
                mainResources = new PlatformResources(lebianPackage, as, apkResources.getDisplayMetrics(), c);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Whether the id is resolved by this resources object itself.
     * @param id  to judge resource
     * @return true for framework-range ids and ids carrying the 0x40000000 flag.
     */
    private boolean isLocalResource(int id) {
        if (isPlatformResource(id)) {
            return true;
        }
        // Example: 0x7f010001 has bit 0x40000000 and is local. 0x3f010001 lacks that bit but has
        // 0x20000000, so it is neither platform nor flagged and is forwarded.
        return (0x40000000 & id) > 0;
    }

    private boolean isPlatformResource(int id) {
        return (0x40000000 & id) == 0 && (0x20000000 & id) == 0 && (0x10000000 & id) == 0;
    }


    public static Resources getApkResources(Context context) {
        initFromContext(context);
        if (apkResources == null) {
            throw new RuntimeException("PlatformResources not inited2");
        }
        return apkResources;
    }


    /**
     * Both objects must exist. The mainResources check comes first, so a failed archive load
     * reports inited1 even though apkResources was set.
     */
    public static Resources getMainResources(Context context) {
        initFromContext(context);
        if (mainResources == null) {
            throw new RuntimeException("PlatformResources not inited1");
        }
        if (apkResources == null) {
            throw new RuntimeException("PlatformResources not inited2");
        }
        return mainResources;
    }

    @Override
    public int getColor(int id) {
        if (isLocalResource(id)) {
            return super.getColor(id);
        }
        return getApkResources(appContext).getColor(withApkFlag(id));
    }

    @Override
    public Drawable getDrawable(int id) {
        if (isLocalResource(id)) {
            return super.getDrawable(id);
        }
        return getApkResources(appContext).getDrawable(withApkFlag(id));
    }

    @Override
    public CharSequence getText(int id) {
        if (isLocalResource(id)) {
            return super.getText(id);
        }
        return getApkResources(appContext).getText(withApkFlag(id));
    }

    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        //先在自身的资源包里找
        int id = super.getIdentifier(name, defType, packageName);
        // Only a positive id counts as found; 0 falls through to the app lookup.
        if (id > 0 ) {
            return id;
        }
        //找不到再去apk的资源里查
        id = getApkResources(appContext).getIdentifier(name, defType, defPackage);
        //对应的id需要去掉flag来一一对应
        return id & 0x3FFFFFFF;
    }


}
