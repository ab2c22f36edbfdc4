/*
 * Opens resource streams from one of two places. It uses files under the assets folder of the
 * directory HuListManager.getResHuDir returns, or the app's packaged assets when that directory is
 * null. The caller owns each returned stream and must close it. A missing file surfaces as an
 * IOException.
 */
package com.galtenor.lebian.main;

import android.content.Context;

import org.apache.commons.compress.archivers.zip.ZipFile;
import com.galtenor.lebian.main.storage.HuListManager;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class LebianStreams {
    public static InputStream openLebianStream(Context context) throws IOException {
        String path = HuListManager.getResHuDir(context);
        if (path != null) {
            // The directory path is joined directly, so it must end with a separator; for example,
            // "/data/res/" gives "/data/res/assets/lebian/lbstream".
            return new FileInputStream(path + "assets/lebian/lbstream");
        } else {
            return context.getAssets().open("lebian/lbstream");
        }
    }

    public static InputStream openLocalDataStream(Context context, ZipFile apacheZipFile) throws IOException {
        String path = HuListManager.getResHuDir(context);
        if (path != null) {
            return new FileInputStream(path + "assets/localData.png");
        } else if (apacheZipFile != null) {
            return apacheZipFile.getInputStream(apacheZipFile.getEntry("localData.png"));
        } else {
            return context.getAssets().open("localData.png");
        }
    }

    public static InputStream openLocalDataDefault(Context context) throws IOException {
        // Passing a null archive skips the zip branch, so this reads from the directory or from
        // the packaged assets.
        return openLocalDataStream(context, null);
    }

    public static InputStream openLbresInfo(Context context) throws IOException {
        String path = HuListManager.getResHuDir(context);
        if (path != null) {
            return new FileInputStream(path + "assets/lbresinfo");
        } else {
            return context.getAssets().open("lbresinfo");
        }
    }

    public static InputStream openOrigSizeTxt(Context context) throws IOException {
        String path = HuListManager.getResHuDir(context);
        if (path != null) {
            return new FileInputStream(path + "assets/origSize.txt");
        } else {
            return context.getAssets().open("origSize.txt");
        }
    }

    public static InputStream openTryFlag(Context context) throws IOException {
        String path = HuListManager.getResHuDir(context);
        if (path != null) {
            return new FileInputStream(path + "assets/tryflag");
        } else {
            return context.getAssets().open("tryflag");
        }
    }

}
