/*
 * Wraps a Context and forwards package-manager, system-service, broadcast, package-name and
 * activity calls to it, so subclasses can call them directly. Resources come from
 * PlatformResources instead of the context itself. Services are started through
 * GameUtil.startService with the wrapped context.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

public class ContextHelper
{
    private Context context;

    public ContextHelper(Context context)
    {
        this.context = context;
    }

    public PackageManager getPackageManager()
    {
        return this.context.getPackageManager();
    }

    public Object getSystemService(String service)
    {
        return this.context.getSystemService(service);
    }

    public void sendBroadcast(Intent intent)
    {
        this.context.sendBroadcast(intent);
    }

    public String getPackageName()
    {
        return this.context.getPackageName();
    }

    public void startActivity(Intent intent)
    {
        this.context.startActivity(intent);
    }

    public Resources getResources()
    {
        return PlatformResources.getMainResources(this.context);
    }

    protected void startService(Intent intent)
    {
        GameUtil.startService(intent, context);
    }
}
