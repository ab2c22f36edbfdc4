// Stands in for the host shell's com.galtenor.lebian.base.LBFP (its file provider), whose static
// getUriForFile GameUtil.overInstallApkUri calls by reflection. Plain: it builds the content Uri
// of the file under the authority it is given; it is not declared as a provider and serves no
// files.
package com.galtenor.lebian.base;

import android.content.Context;
import android.net.Uri;

import java.io.File;

public class LBFP {
    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder().scheme("content").authority(authority)
                .encodedPath(Uri.encode(file.getAbsolutePath(), "/")).build();
    }
}
