/*
 * Resources subclass that answers color, drawable, text and identifier lookups by forwarding each
 * to the static mResources instance; its own superclass state is built from a null argument.
 */
package com.galtenor.lbsdk.main;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

public class PlatformResources extends Resources {
    
    private static Resources mResources;
    private static Context mContext;
    
    @Override
    public int getColor(int id) {
        return mResources.getColor(id);
    }
    @Override
    public Drawable getDrawable(int id) {
        return mResources.getDrawable(id);
    }
    @Override
    public int getIdentifier(String name, String defType, String defPackage) {
        // defPackage is ignored; lookups always use the static context's package name.
        return mResources.getIdentifier(name, defType, mContext.getPackageName());
    }
    @Override
    public CharSequence getText(int id) {
        return mResources.getText(id);
    }
    
    protected PlatformResources() {
        super(null);
    }

}
