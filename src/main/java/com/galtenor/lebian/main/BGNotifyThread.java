/*
 * Runs one statistics report for an action number on its own thread and sends it as a single GET
 * request. run builds a URL from the "s" base URL, "sdkstatistics.php", the action and a data
 * parameter, then sends it through UserFlagUtil.requestGet. The data parameter holds Base64 JSON
 * of app and channel fields. Action 5 is allowed only one successful report per calendar day. The
 * date of the last success is read from and written to the "lebian_module_userinfo" preferences
 * under "lastNotifyDate".
 */
package com.galtenor.lebian.main;

import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

class BGNotifyThread extends Thread {
    final BGService service;
    final int action;

    /**
     * The name is passed to Thread. The action is sent as the action query value, and the value 5
     * turns on the once-a-day guard.
     */
    BGNotifyThread(BGService service, String name, int action) {
        super(name);
        this.service = service;
        this.action = action;
    }

    @Override
    public void run(){
        String url = null;
        try {

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // The current date in the default time zone is formatted as yyyy-MM-dd, so it can be
            // compared as a plain string with the saved date.
            String curDate = df.format(new Date(System.currentTimeMillis()));

            if(action == 5){
                // The default "-1" never equals a formatted date, so the first report on a device
                // always goes ahead.
                String lastNotifyDate = PreferencesHelperBridge.getString(service.appContext, "lebian_module_userinfo", "lastNotifyDate"
                        ,"-1");
                if(lastNotifyDate.equals(curDate)){
                        return;
                }
            }

            GameUtil instance = GameUtil.getIntance();
            instance.setContext(service.appContext);
            String charset = "UTF-8";
            url = instance.getBaseUrl("s") + "sdkstatistics.php";
            StringBuilder preUrl = new StringBuilder(url);
            preUrl.append("?action=" + action);

            JSONObject params = new JSONObject();


            VersionManager versionManager = VersionManager.getInstance();
            versionManager.init(service.appContext);
            String uid = versionManager.getUid();
            if (uid != null) {
                params.put("uid", uid);
            }
            params.put("pkg", service.appContext.getPackageName());
            params.put("chid", instance.getApkMainCh());
            // These three values are URL-encoded with spaces turned into %20 before being stored
            // in the JSON. The whole JSON is then encoded again inside the data parameter.
            params.put("cpmeta", URLEncoder.encode(instance.getClientChId(),charset).replaceAll("\\+", "%20"));
            params.put("vercode", URLEncoder.encode(instance.getRunningVersionCode(false, true),charset).replaceAll("\\+", "%20"));
            params.put("iv", URLEncoder.encode(String.valueOf(instance.getVerCodeFromApk(service.appContext.getPackageCodePath())),charset).replaceAll("\\+", "%20"));

            Log.d("BGService", "json=" + params);

            // 对json转base64然后utf-8
            String base64Json = Base64.encodeToString(params.toString().getBytes(), Base64.DEFAULT);
            // URL-encoding is needed because Base64 output can contain '+', '/' and '=', and the
            // DEFAULT flag adds line breaks.
            preUrl.append("&data=" + URLEncoder.encode(base64Json, charset));
            Log.d("BGService", "notifyAction getURL:" + preUrl.toString());
            PairHolder httpResponse = UserFlagUtil.requestGet(preUrl.toString(), service.appContext);

            Log.d("BGService", " APP action status:" + httpResponse.intValue);
            if(action==5) {
                //上报成功的情况下，保存最近一次的日志上报日期
                if (httpResponse.intValue == HttpURLConnection.HTTP_OK) {
                    PreferencesHelperBridge.putString(service.appContext, "lebian_module_userinfo", "lastNotifyDate"
                            , curDate);
                }
            }
        } catch (Exception e) {
            // Any failure ends the report quietly. For action 5 no date is saved.
            Log.d("BGService", "APP Action Exception:");
            e.printStackTrace();
        }
    }

}
