/*
 * Reports one statistics event to the sdkstatistics.php endpoint on a background thread. It builds
 * a JSON object with the channel id, version code, network type, the uid when there is one, and
 * the event type. It then sends that object as the data parameter of a GET request with action=11.
 */
package com.galtenor.lebian.main;

import android.util.Base64;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URLEncoder;

import org.json.JSONObject;

class StatisticsSender extends Thread{
        final GameUtil gameUtil;
        final String versionCode;
        final int type;

        StatisticsSender(GameUtil gameUtil, String name, String versionCode, int type){
            super(name);
            this.gameUtil = gameUtil;
            this.versionCode = versionCode;
            this.type = type;
        }

        @Override
        public void run(){
            try{
                VersionManager versionManager = VersionManager.getInstance();
                String url = this.gameUtil.getBaseUrl("s") + "sdkstatistics.php";
                StringBuilder builder = new StringBuilder(url).append("?action=11");
                JSONObject data = new JSONObject();
                data.put("chid", this.gameUtil.getApkMainCh());
                data.put("vercode", this.versionCode);
                data.put("nettype", UserFlagUtil.getNetworkType(this.gameUtil.context));
                String uid = versionManager.getUid();
                if(uid != null){
                    data.put("uid", uid);
                }
                data.put("tp", this.type);
                // The JSON is Base64-encoded and then URL-encoded, because Base64.DEFAULT output
                // can contain +, / and line breaks. Only a 200 reply to a type 1 event records
                // downloadStartStatistics.
                if(UserFlagUtil.requestGet(builder.append("&data="
                        + URLEncoder.encode(Base64.encodeToString(data.toString().getBytes(), Base64.DEFAULT), "UTF-8")).toString(),
                        this.gameUtil.context).intValue == HttpURLConnection.HTTP_OK && this.type == 1){
                    PreferencesHelperBridge.putBoolean(this.gameUtil.context, "lebian_module_dloadinfo", "downloadStartStatistics", true);
                }
                Log.d("GameUtil", "The Type is " + this.type);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
    }
