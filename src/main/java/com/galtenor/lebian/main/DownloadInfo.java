/*
 * Carries the description of one download as a serializable bag of public fields: where to fetch
 * it, with up to two backup URLs, where to save it, its size, version data, three md5-named
 * strings, a patch number, notification text and install flags, plus a parallel expan-prefixed set
 * for a second file. Each constructor fills a different subset of fields, and the rest keep Java
 * defaults (null, 0 or false), so readers must check for null on any field their chosen
 * constructor skips.
 */
package com.galtenor.lebian.main;

import java.io.Serializable;

public class DownloadInfo implements Serializable {
    public String url;
    public String savePath;
    public String gameId;
    /**
     * Marked as the package name, and toString prints it under the key pkg, while the constructors
     * store their pkg argument in gameId instead.
     */
    public String gameLib;/*包名*/
    public String cfgPath;/*配置保存路径*/
    /**
     * Stays 0 unless the third, fourth or fifth constructor sets it, and the third takes only an
     * int.
     */
    public long size;
    public String version;
    public String level;
    public String metaVersion;
    public boolean forceUpdate;
    public String omd5;
    public String nmd5;
    public String dmd5;
    public int patch;
    public boolean autodl;

    /**
     * Set by the first, fourth and fifth constructors; the third forces it to 0 and the second
     * leaves the default 0.
     */
    public int flag;
    /**
     * Backup URLs are set only by the second and fifth constructors and are null otherwise.
     */
    public String urlBk;
    public String urlBkSecond;
    public String notifyTitle;
    public String notifyMsg;
    public boolean isInstall;
    /**
     * Only the second constructor sets this; every other constructor leaves it 0.
     */
    public int dlResType;

    public boolean preDownload;

    /**
     * sign and every expan-prefixed field are set only by the last constructor and otherwise stay
     * false, null or 0.
     */
    public boolean sign;
    public String expanOmd5;
    public String expanDmd5;
    public String expanNmd5;
    public long expanSize;
    public String expanUrl;
    public String expanUrlBk;
    public String expanSavePath;
    public int expanPatch;

    /**
     * prepay is the one field that every constructor takes.
     */
    public boolean prepay;

    /**
     * Fills only identity, version and flag data; url, savePath, size and all checksums stay null
     * or 0.
     */
    public DownloadInfo(String gameId, String version, String level, String metaVersion, String gameLib, int flag,boolean prepay) {
        this.gameId = gameId;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.gameLib = gameLib;
        this.flag = flag;
        this.prepay = prepay;
    }

    /**
     * Describes one resource with a main and two backup URLs and its checksums; game identity,
     * version and size stay unset.
     */
    public DownloadInfo(int dlResType, String url, String urlBk, String urlBkSecond, String savePth, int patch,
                        String omd5, String nmd5, String dmd5,boolean prepay) {
        this.dlResType = dlResType;
        this.url = url;
        this.urlBk = urlBk;
        this.urlBkSecond = urlBkSecond;
        this.savePath = savePth;
        this.patch = patch;
        this.omd5 = omd5;
        this.nmd5 = nmd5;
        this.dmd5 = dmd5;
        this.prepay = prepay;
    }

    /**
     * The int size is widened into the long field, so a size of 2 GiB or more cannot be passed
     * here and needs a constructor with a long size.
     */
    public DownloadInfo(String pkg, String gameLib, String url, String save, String cfgPath, int size, String version, String level,
                        String metaVersion, boolean forceUpdate,boolean prepay) {
        this.gameId = pkg;
        this.gameLib = gameLib;
        this.url = url;
        this.savePath = save;
        this.cfgPath = cfgPath;
        this.size = size;
        this.version = version;
        this.level = level;
        this.metaVersion = metaVersion;
        this.forceUpdate = forceUpdate;
        this.autodl = false;/*手动下载*/
        this.flag = 0;
        this.prepay = prepay;
    }

    public DownloadInfo(String pkg, String gameLib, String url, String savePth, String cfgPath, long size, String version, String level,
                        String metaVersion, boolean forceUpdate, int patch, String omd5, String nmd5, String dmd5,
                        boolean autodl, int flag, String module, String message, boolean isInstall,
                        boolean preDownload,boolean prepay) {
        this.gameId = pkg;
        this.gameLib = gameLib;
        this.url = url;
        this.savePath = savePth;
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
        // The module and message parameters are stored in notifyTitle and notifyMsg.
        this.notifyTitle = module;
        this.notifyMsg = message;
        this.isInstall = isInstall;
        this.preDownload = preDownload;
        this.prepay = prepay;
    }

    public DownloadInfo(String pkg, String gameLib, String url, String urlBk, String urlBkSecond, String savePth,
                        String cfgPath, long size, String version, String level,
                        String metaVersion, boolean forceUpdate, int patch, String omd5, String nmd5, String dmd5,
                        boolean autodl, int flag, String notifyTitle, String notifyMsg, boolean isInstall,
                        boolean preDownload,boolean sign,String expanOmd5,String expanDmd5,String expanNmd5,
                        long expanSize,String expanUrl, String expanUrlBk, String expanSavePath,int expanPatch,boolean prepay) {
        this.gameId = pkg;
        this.gameLib = gameLib;
        this.url = url;
        this.urlBk = urlBk;
        this.urlBkSecond = urlBkSecond;
        this.savePath = savePth;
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
    }

    @Override
    public String toString() {
        // Prints only a subset of fields and leaves out url, checksums and version, so two
        // different downloads can print identically.
        return "{pkg=" + gameLib + ", cfgPath=" + cfgPath + ", savePath=" + savePath
                + ", force=" + forceUpdate + ", inst=" + isInstall + ", predl=" + preDownload + ", flag=" + flag + "}";
    }
}
