/*
 * Wraps an Android Context and forwards package, system service, activity and broadcast calls
 * straight to it. Resources and service starts go through PlatformResources and GameUtil instead,
 * so callers reach the platform only through this holder.
 */
package com.galtenor.lebian.main;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;

/**
 * 上下文Wrapper
 */
public class ContextHolder {
	private Context context;

	public ContextHolder(Context context) {
		this.context = context;
	}

	public String getPackageName() {
		return context.getPackageName();
	}

	/**
	 * Unlike the other accessors, resources come from PlatformResources for the held context
	 * rather than from context.getResources().
	 */
	public Resources getResources() {
        return PlatformResources.getMainResources(context);
    }
	
	public PackageManager getPackageManager() {
		return context.getPackageManager();
	}
	
	public Object getSystemService(String name) {
		return context.getSystemService(name);
	}

	protected void startService(Intent service) {
		GameUtil.startService(service, context);
	}

	public void startActivity(Intent intent) {
		context.startActivity(intent);
	}

	public void sendBroadcast(Intent intent) {
		context.sendBroadcast(intent);
	}
}
