/*
 * Connects the Android activity lifecycle to the Unity game, the analytics loggers and the SDK's
 * result handlers. onCreate reads the channel id from ConstantUtil and sends it to the Unity
 * object GameMain as a StartGame message. StartGame later copies fbinviteurl and payLevelLimit
 * from au.config into the static fields. Activity results are routed by request code, and start,
 * resume and pause are forwarded to the trackers.
 */
package com.alterio.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.alterio.autoupdate.AutoUpdate;
import com.alterio.common.activity.BaseActivity;
import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.inface.SDKInterface;
import com.alterio.sdk.AlteRioSDK;
import com.alterio.sdk.SDKInterfaceImpl;
import com.alterio.sdk.util.DDLLog;
import com.alterio.sdk.util.HandlerMsg;
import com.alterio.util.ConstantUtil;
import com.facebook.appevents.AppEventsLogger;
import com.google.analytics.tracking.android.EasyTracker;
import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends BaseActivity {
    /**
     * Holds this default until onCreate replaces it with the configured channel id; getPhoneInfo
     * reports whatever value is current.
     */
    public static String CHANNEL_ID = "INDONESIA";
    public static String fbinviteurl = null;
    /**
     * Stays 6 unless StartGame reads a config value of zero or more.
     */
    public static int payLevelLimit = 6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CHANNEL_ID = ConstantUtil.getStringValue("channelid");
        Log.d("Unity","==CHANNEL_ID:"+CHANNEL_ID);
        UnityPlayer.UnitySendMessage("GameMain","StartGame",CHANNEL_ID);

    }


    @Override
    public Class<? extends SDKInterface> getSDKInterface() {
        return SDKInterfaceImpl.class;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        try
        {
            Log.d("Unity","==MainActivity onActivityResult requestCode:"+requestCode);

            // Request codes other than RC_REQUEST go to the callback manager only when one exists,
            // and RC_REQUEST always goes to onActivityResultGP, so each result reaches at most one
            // handler.
            if (AlteRioSDK.getCallbackManager() != null)
            {
                if (requestCode != HandlerMsg.RC_REQUEST) {
                    AlteRioSDK.getCallbackManager().onActivityResult(requestCode, resultCode, data);
                }
            }

            if (requestCode == HandlerMsg.RC_REQUEST)
            {   Log.d("Unity","==MainActivity onActivityResultGP:");
                AlteRioSDK.onActivityResultGP(requestCode, resultCode, data);
            }
        }
        catch (Exception ex)
        {
            DDLLog.E(this, "onActivityResult Exception:" + ex.getMessage(), "MainActivity");
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The context comes from UnityPlayer.currentActivity rather than from this, and is cast to
        // Activity for the tracker.
        Context m_Context = UnityPlayer.currentActivity;
        EasyTracker.getInstance(m_Context).activityStart((Activity) m_Context);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Context m_Context = UnityPlayer.currentActivity;
        Log.d("Unity","====onResume AppEventsLogger");
        AppEventsLogger.activateApp(m_Context);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Context m_Context = UnityPlayer.currentActivity;
        Log.d("Unity", "====onPause AppEventsLogger");
        AppEventsLogger.deactivateApp(m_Context);
    }

    @Override
    public void StartGame(){

        super.StartGame();
        fbinviteurl = au.config.fbinviteurl;
        Log.d("Unity", "=================fbinviteurl:" + fbinviteurl);
        int level = au.config.payLevelLimit;
        Log.d("Unity","=================level:" + level);
        // A negative config value keeps the previous limit: -1 leaves 6, while 0 or 10 replaces
        // it.
        if(level >= 0){
            payLevelLimit = level;
        }
    }



    @SuppressWarnings("unused")
    @CalledByU3D
    public String getPhoneInfo(){
        // A JSONException stops the remaining puts, but the partly filled object is still
        // returned, so callers always get a JSON string such as
        // {"model":"X","release":"9","channel":"INDONESIA"}.
        JSONObject obj = new JSONObject();
        try{
        obj.put("model", Build.MODEL);
        obj.put("release", Build.VERSION.RELEASE);
            obj.put("channel",CHANNEL_ID);
        }catch (JSONException e){
            e.printStackTrace();
        }
        return obj.toString();

    }

}
