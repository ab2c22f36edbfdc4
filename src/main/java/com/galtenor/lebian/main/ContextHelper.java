package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * Forwards common Context calls to the wrapped context; resources come from PlatformResources
 * instead.
 */
public class ContextHelper
{
    private Context context;

    public ContextHelper(Context context2)
    {
        this.context = context2;
    }

    public PackageManager getPackageManager()
    {
        return this.context.getPackageManager();
    }

    public Object getSystemService(String service)
    {
        return this.context.getSystemService(service);
    }

    public void sendBroadcast(Intent intent3)
    {
        this.context.sendBroadcast(intent3);
    }

    public String getPackageName()
    {
        return this.context.getPackageName();
    }

    public void startActivity(Intent i)
    {
        this.context.startActivity(i);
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
