/*
 * Sends one statistics report per thread run. It reads an int "action" from the Intent, builds a
 * JSON object of common ids plus fields chosen by that action, and issues a GET to
 * sdkstatistics.php carrying the action and the JSON as a URL-encoded Base64 data parameter.
 * Several actions first check a notify switch on GameUtil and send nothing when it is off. Every
 * exception is logged and ends the run without a retry.
 */
package com.galtenor.lebian.main;

import android.content.Intent;
import android.util.Base64;
import android.util.Log;

import com.galtenor.lebian.main.download.BwbxUtil;

import java.net.URLEncoder;

import org.json.JSONObject;

class StatisticsThread extends Thread {
    final Intent intent;
    final GameUtil util;

    StatisticsThread(GameUtil gameUtil, String threadName, Intent intent) {
        super(threadName);
        this.util = gameUtil;
        this.intent = intent;
    }

    @Override
    public void run() {
        try {
            // A missing action extra reads as 0, which matches no branch, so only uid, chid and
            // nettype are sent.
            int action = this.intent.getIntExtra("action", 0);
            String baseUrl = this.util.getBaseUrl("s") + "sdkstatistics.php";
            StringBuilder url = new StringBuilder(baseUrl);
            url.append("?action=" + action);
            JSONObject json = new JSONObject();
            json.put("uid", VersionManager.getInstance().getUid());
            json.put("chid", this.util.getApkMainCh());
            json.put("nettype", UserFlagUtil.getNetworkTypeName(this.util.context));
            if (action == 4) {
                // Action 4 computes the MD5 of the file named by the "path" extra on this thread,
                // before the request.
                json.put("md5", this.util.computeFileMd5(this.intent.getStringExtra("path")));
                json.put("tp", this.intent.getIntExtra("type", 0));
                json.put("pkg", this.intent.getStringExtra("package"));
            } else if (action == 12) {
                // Returning here skips the request entirely, not just these extra fields.
                if (!this.util.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_PROGRESS)) {
                    return;
                }
                json.put("vercode", this.intent.getStringExtra("vercode"));
                json.put("progress", this.intent.getIntExtra("progress", 0));
            } else if (action == 13) {
                if (!this.util.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DIALOG_CLICK)) {
                    return;
                }
                json.put("vercode", this.intent.getStringExtra("vercode"));
                json.put("type", this.intent.getIntExtra("type", 0));
                json.put("tp", this.intent.getIntExtra("tp", 0));
            } else if (action == 14) {
                if (!this.util.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_ERROR)) {
                    return;
                }
                json.put("vercode", this.intent.getStringExtra("vercode"));
                long type = this.intent.getLongExtra("type", 0);
                json.put("type", type);
                json.put("code", this.intent.getIntExtra("code", 0));
                json.put("url", this.intent.getStringExtra("url"));
                // Only these error types, including -1, add the host address resolved from the
                // failing URL.
                if (type == BwbxUtil.ERR_MD5_MIS || type == BwbxUtil.ERR_RET_CODE || type == -1) {
                    json.put("ip", this.util.resolveHostAddress(this.intent.getStringExtra("url")));
                }
            } else if (action == 15) {
                if (!this.util.getNotifySwitch(GameUtil.NOTIFY_TYPE_BWBX_DOWNLOAD_TIME_OVER_LIMIT)) {
                    return;
                }
                json.put("vercode", this.intent.getStringExtra("vercode"));
                json.put("url", this.intent.getStringExtra("url"));
            } else if (action == 16) {
                json.put("speed", this.intent.getLongExtra("speed", 0L));
                json.put("address", this.intent.getStringExtra("address"));
                json.put("speedBk", this.intent.getLongExtra("speedBk", 0L));
                json.put("addressBk", this.intent.getStringExtra("addressBk"));
                // Unlike the other actions, action 16 takes vercode from the running version
                // rather than from the Intent.
                json.put("vercode", this.util.getRunningVersionCode(false, true));
            } else if (action == 17) {
                json.put("vercode", this.intent.getStringExtra("vercode"));
                json.put("cpmeta", this.intent.getStringExtra("cpmeta"));
                json.put("pkg", this.intent.getStringExtra("pkg"));
                json.put("cnt", this.intent.getIntExtra("cnt", 0));
            } else if (action == 18) {
                json.put("pkg", this.intent.getStringExtra("pkg"));
                json.put("vercode", this.intent.getStringExtra("vercode"));
                json.put("type", this.intent.getIntExtra("type", 0));
            } else if (action == 19) {
                // Action 19 needs both the switch and a CDN address for the URL. If getCDNIP
                // returns null, nothing is sent.
                if (!this.util.getNotifySwitch(11)) {
                    return;
                }
                json.put("uip", GameUtil.getPublicIP());
                String cdnUrl = this.intent.getStringExtra("url");
                json.put("url", cdnUrl);
                String cdnip = GameUtil.getCDNIP(cdnUrl);
                if (cdnip == null) {
                    return;
                }
                json.put("pop", cdnip);
            }
            Log.d("GameUtil", "json=" + json);
            // Base64.DEFAULT inserts line breaks, and URL encoding turns them and '+', '/', '='
            // into percent escapes so the data stays one query parameter. E.g. action 12 with
            // progress 50 sends ?action=12&data=<encoded {uid, chid, nettype, vercode,
            // progress:50}>.
            url.append("&data=" + URLEncoder.encode(Base64.encodeToString(json.toString().getBytes(), Base64.DEFAULT), "UTF-8"));
            Log.d("GameUtil", "notifyAction getURL:" + url.toString());
            // The request runs on this thread; the logged status is the intValue of the result
            // from UserFlagUtil.requestGet.
            Log.d("GameUtil", " APP action status:" + UserFlagUtil.requestGet(url.toString(), this.util.context).intValue);
        } catch (Exception e) {
            Log.d("GameUtil", "APP Action Exception:");
            e.printStackTrace();
        }
    }
}
