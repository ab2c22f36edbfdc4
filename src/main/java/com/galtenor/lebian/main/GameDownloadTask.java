/*
 * Carries the parameters of one download as public fields of a Serializable object: package, URLs,
 * save paths, sizes, md5 values and flags. The six constructors each fill a different subset. Any
 * field a constructor does not set keeps its Java default of null, 0 or false, so readers must
 * know which constructor built the task. omd5, dmd5 and forceUpdate are declared after the
 * constructors but are ordinary instance fields like the rest. toString reports only the package,
 * paths and flag state, never URLs or md5 values.
 */
package com.galtenor.lebian.main;

import android.text.TextUtils;

import java.io.Serializable;

public class GameDownloadTask implements Serializable {
    /**
     * 提取出来的包名
     */
    public String gameLib;
    /**
     * 新版升级包下载链接
     */
    public String url;
    /**
     * 备用地址
     */
    public String urlBk;
    /**
     * Set only by the fourth and sixth constructors.
     */
    public String urlBkSecond;

    /**
     * 新版升级包保存路径
     */
    public String savePath;
    /**
     * 新版升级包大小
     */
    public long size;
    /**
     * 新版升级包md5
     */
    public String nmd5;
    /**
     * metaVersion, version, level and gameId are stored as given by the first four constructors;
     * the last two leave them null.
     */
    public String metaVersion;
    public String version;
    public String level;
    public String gameId;
    /**
     * 配置文件保存路径
     */
    public String cfgPath;
    /**
     * Set only by the fourth constructor.
     */
    public boolean sign;

    /**
     * The expan* fields are filled only by the fourth constructor; with any other constructor the
     * strings stay null and expanSize and expanPatch stay 0.
     */
    public String expanOmd5;
    public String expanDmd5;
    public String expanNmd5;
    public long expanSize;
    public String expanUrl;
    public String expanUrlBk;
    public String expanSavePath;
    public int expanPatch;

    /**
     * 0 from the first constructor, caller-chosen in the second to fourth, and left at its default
     * 0 in the last two.
     */
    public int flag;

    /*自动下载标志*/
    public boolean autodl;
    /*通知栏提示信息*/
    public String notifyMsg;
    public String notifyTitle;

    /**
     * twiceLoadUrl, twiceLoadUrlBk and tmd5 are set by the fourth and fifth constructors; tSize is
     * set only by the fourth, because the fifth stores its length in size.
     */
    public String twiceLoadUrl;
    public String twiceLoadUrlBk;
    public String tmd5;
    public long tSize;

    /**
     * dlResType is set only by the fifth and sixth constructors and is 0 otherwise; patch is set
     * by the third, fourth and sixth.
     */
    public int dlResType;
    public int patch;

    /**
     * Set only by the fourth constructor, which also derives expansionOnly from it.
     */
    public String rc;
    public String apkVercode;


    /*是否安装*/
    public boolean isInstall;

    /*是否预下载游戏*/
    public boolean preDownload;

    /**
     * Set by every constructor except the fifth, where it stays false.
     */
    public boolean prepay;

    /*rc为"9999"时置位*/
    public boolean expansionOnly;

    /**
     * size arrives as an int and is widened to the long field, so no value above Integer.MAX_VALUE
     * can be passed here; backup URLs, md5 values and patch stay unset.
     */
    public GameDownloadTask(String gameId,String gameLib,String url,String savePath,String cfgPath,int size,String version,String level,String metaVersion,boolean forceUpdate,boolean prepay){
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.url = url;
        this.savePath = savePath;
        this.cfgPath = cfgPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.forceUpdate = forceUpdate;
        this.autodl = false;
        this.flag = 0;
        this.prepay = prepay;
    }

    /**
     * Fills only identity fields, flag and prepay; with no URL or path set, toString prints null
     * for cfgPath and savePath.
     */
    public GameDownloadTask(String gameId,String version,String level,String metaVersion,String gameLib, int flag, boolean prepay){
        this.gameId = gameId;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.gameLib = gameLib;
        this.flag = flag;
        this.prepay = prepay;
    }

    /**
     * Adds patch, md5 values, notification text and the install flags to the first constructor's
     * set, but leaves backup URLs, sign and all expansion fields unset.
     */
    public GameDownloadTask(String gameId, String gameLib, String url, String savePath,
                            String cfgPath, long size, String version, String level,
                            String metaVersion, boolean forceUpdate, int patch, String omd5,
                            String nmd5, String dmd5, boolean autodl, int flag,
                            String notifyTitle, String notifyMsg, boolean isInstall,
                            boolean preDownload,boolean prepay){
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.url = url;
        this.savePath = savePath;
        this.cfgPath = cfgPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.forceUpdate = forceUpdate;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.autodl = autodl;
        this.flag = flag;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
        this.isInstall = isInstall;
        this.preDownload = preDownload;
        this.prepay = prepay;
    }

    public GameDownloadTask(String gameId, String gameLib, String url, String urlBk, String urlBkSecond, String savePath,
                            String cfgPath, long size, String version, String level,
                            String metaVersion, boolean forceUpdate, int patch, String omd5,
                            String nmd5, String dmd5, boolean autodl, int flag,
                            String notifyTitle, String notifyMsg, boolean isInstall,
                            boolean preDownload,boolean sign,
                            String expanOmd5, String expanDmd5, String expanNmd5, long expanSize, String expanUrl,
                            String expanUrlBk, String expanSavePath, int expanPatch,boolean prepay,
                            String twiceLoadUrl, String twiceLoadUrlBk, String tmd5, long tSize,
                            String rc, String apkVercode){
        this.gameId = gameId;
        this.gameLib = gameLib;
        this.url = url;
        this.urlBk = urlBk;
        this.urlBkSecond = urlBkSecond;
        this.savePath = savePath;
        this.cfgPath = cfgPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.forceUpdate = forceUpdate;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.autodl = autodl;
        this.flag = flag;
        this.notifyTitle = notifyTitle;
        this.notifyMsg = notifyMsg;
        this.isInstall = isInstall;
        this.preDownload = preDownload;
        this.sign = sign;

        this.expanOmd5 = expanOmd5;
        this.expanDmd5 = expanDmd5;
        this.expanNmd5 = expanNmd5;
        this.expanSize = expanSize;
        this.expanUrl = expanUrl;
        this.expanUrlBk = expanUrlBk;
        this.expanSavePath = expanSavePath;
        this.expanPatch = expanPatch;
        this.prepay = prepay;

        this.twiceLoadUrl = twiceLoadUrl;
        this.twiceLoadUrlBk = twiceLoadUrlBk;
        this.tmd5 = tmd5;
        this.tSize = tSize;
        this.rc = rc;
        // TextUtils.equals treats a single null as unequal, so a null rc leaves expansionOnly
        // false; only the exact text "9999" sets it.
        expansionOnly = TextUtils.equals(rc,"9999");
        this.apkVercode = apkVercode;
    }

    /**
     * Fills the second-load fields plus savePath and puts the length into size, leaving tSize at
     * 0; url, gameId and the other identity fields stay null.
     */
    public GameDownloadTask(int dlResType,String twiceLoadUrl, String twiceLoadUrlBk, String tmd5, long tSize,
                            String savePath){
        this.dlResType = dlResType;
        this.twiceLoadUrl = twiceLoadUrl;
        this.twiceLoadUrlBk = twiceLoadUrlBk;
        this.tmd5 = tmd5;
        this.size = tSize;
        this.savePath = savePath;
    }

    /**
     * Fills the main URL with both backups and the patch md5 values; gameId, version and the
     * notification fields stay null.
     */
    public GameDownloadTask(int dlResType,String url, String urlBk, String urlBkSecond,String savePath,
                            int patch, String omd5, String nmd5, String dmd5,boolean prepay){
        this.dlResType = dlResType;
        this.url = url;
        this.urlBk = urlBk;
        this.urlBkSecond = urlBkSecond;
        this.savePath = savePath;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.prepay = prepay;
    }

    /**
     * 旧版升级包md5
     */
    public String omd5;
    /**
     * 增量文件md5
     */
    public String dmd5;
    /**
     * 强制升级
     */
    public boolean forceUpdate;

    /**
     * gameLib is printed under the label pkg.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("{pkg=");
        sb.append(gameLib);
        sb.append(", cfgPath=");
        sb.append(cfgPath);
        sb.append(", savePath=");
        sb.append(savePath);
        sb.append(", force=");
        sb.append(forceUpdate);
        sb.append(", inst=");
        sb.append(isInstall);
        sb.append(", predl=");
        sb.append(preDownload);
        sb.append(", flag=");
        sb.append(flag);
        sb.append("}");
        return sb.toString();
    }
}
