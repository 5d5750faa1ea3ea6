package com.alterio.share;

import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.alterio.common.inface.SDKManager;

public class AlterioShareWeiBoInterface {
    /**
     * Sends the share request to SDKManager as a message. shareType "0" sends what 203 and "2" sends
     * what 201; any other value, or an empty url, sends nothing. Both messages carry DDL_URLPATH and
     * DDL_CHANGJING.
     * shareType must be non-null.
     */
    public void sharePhoto(String url, String neirong, String shareType, String changjing) {
        Log.e("Unity", "url-------------------->" + url);
        Log.e("Unity", "neirong-------------------->" + neirong);
        Log.e("Unity", "temp-------------------->" + shareType);
        Log.e("Unity", "changjing-------------------->" + changjing);
        if(url != null && !url.equals("")) {
            if(shareType.equals("0")) {
                Message msg = new Message();
                msg.what = 203;
                Bundle bd = new Bundle();
                bd.putString("DDL_URLPATH", url);
                bd.putString("DDL_CHANGJING", changjing);
                msg.setData(bd);
                SDKManager.sendMessage(msg);
            } else if (shareType.equals("2")) {
                Message msg = new Message();
                msg.what = 201;
                Bundle bd = new Bundle();
                bd.putString("DDL_URLPATH", url);
                bd.putString("DDL_CHANGJING", changjing);
                msg.setData(bd);
                SDKManager.sendMessage(msg);
            }
        }
    }
}
