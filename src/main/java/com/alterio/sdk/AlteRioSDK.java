/*
 * Static facade that a game calls to drive an account, payment, sharing and tracking layer around
 * one lazily created singleton. init stores the host Activity, app id and key and builds the
 * floating menu. It then configures Kochava tracking, the Facebook SDK with a shared
 * CallbackManager, the game's callbacks and Google Play billing. login either replays saved
 * credentials against the account API on a background thread, or opens UserSystemActivity's web
 * page; a successful replay fills userInfo, swaps the float menu's first entry and greets the
 * player. pay fetches a payment channel list off the UI thread and starts one of two payment
 * activities, and the sandbox flag picks the API host, channel URL and debug logging.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Toast;

import com.alterio.sdk.data.PayInfo;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.floatwindow.FloatWindowManager;
import com.alterio.sdk.gpPayUtil.IabHelper;
import com.alterio.sdk.gpPayUtil.Purchase;
import com.alterio.sdk.util.CallBack;
import com.alterio.sdk.util.DDLLog;
import com.alterio.sdk.util.HandlerMsg;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.MainCallBack;
import com.alterio.sdk.util.ParseXML;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.dispath;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookSdk;
import com.facebook.share.Sharer;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;
import com.facebook.share.widget.AppInviteDialog;
import com.facebook.share.widget.ShareDialog;
import com.kochava.base.Tracker;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most static entry points read the static sdk field directly rather than through getInstance, so
 * init must run before login, pay, logout or the float window calls.
 */
public class AlteRioSDK {
    public static String TAG = "AlteRioSDK";
    
    /**
     * Set true only by init; login does nothing past checkInit while it is false.
     */
    private boolean isInitSuccess;
    static LogoutCallback logoutCallback;
    /**
     * Set on each login call; popupWelcomeView reports loginSuccess to it and logout reports
     * logout.
     */
    LoginCallback loginCallback;
    static final String deviceType = "android";
    public static LoginRegisterCallback loginRegisterCallback;
    public static EventCallBack eventCallBack;
    /**
     * Created once per initThirdSDK; both the share and the invite dialogs register their
     * callbacks on this one manager, which getCallbackManager exposes.
     */
    private static CallbackManager callbackManager;
    
    /**
     * Sent as the "screen" extra on every UserSystemActivity launch; stays 0 until
     * setScreenOritation is called.
     */
    private static int screenOrientation = 0;
    /**
     * Starts true; setSandbox overwrites it with the sandbox flag, so release mode turns off the
     * logs that test it.
     */
    public static boolean isDebug = true;
    public static AlteRioSDK sdk;
    
    private UserInfo userInfo;
    private WelcomeView welcomeView;
    private FloatWindowManager floatManager;
    
    /**
     * Stays null until initGooglePay succeeds and is set back to null on failure, which makes
     * gpPay retry the setup.
     */
    public static GPPayManager gpPayManager = null;
    
    /**
     * The Activity handed to init; toasts, resources, preferences and every activity launch go
     * through it.
     */
    public Activity context;
    String appId;
    String appKey;
    
    /**
     * False by default, which means the release host and release channel URL.
     */
    private boolean isSandbox;
    public static String SANDBOX_ENVIRONMENT = "0";
    public static String RELEASE_ENVIRONMENT = "1";

    
    /**
     * Builds an empty instance on first call; its fields stay unset until init fills them.
     */
    public synchronized static AlteRioSDK getInstance() {
        if (null == sdk){
            synchronized (AlteRioSDK.class){
                if (null == sdk) {
                    sdk = new AlteRioSDK();
                }
            }
        }
        return sdk;
    }
    
    public static void init(Activity context,String appId,String appKey, String kochavaKey,LoginRegisterCallback mLoginRegisterCallback,EventCallBack mEventCallBack){
        // 保存必要的信息
        getInstance().context = context;
        getInstance().appId = appId;
        getInstance().appKey = appKey;
        // Must follow the context assignment: the float manager is built from sdk.context and the
        // menu labels are read through it.
        getInstance().intitFloatWindow(context);
        getInstance().isInitSuccess = true;
        
        OldAccount.switchToNew(context);
        
        // Comes last because initGooglePay reads resources through the stored context.
        initThirdSDK(context, kochavaKey,mLoginRegisterCallback,mEventCallBack);
    }
    
    /**
     *    FacebookSdk：Facebook SDK
     *    callbackManager：FB分享回调
     *    Tracker：kochava SDK
     * @param context
     * @param kochavaKey
     */
    private static void initThirdSDK(Activity context,String kochavaKey,LoginRegisterCallback mLoginRegisterCallback,EventCallBack mEventCallBack){
        // kochava event
        Tracker.configure(new Tracker.Configuration(context)
                   .setAppGuid(kochavaKey)
                   .setLogLevel(5));
      com.alterio.sdk.util.Utils.showLogD(isDebug, "====Kochava init ok");
        // facebook 初始化
        FacebookSdk.sdkInitialize(context);
        // Dialogs register on this manager, so facebookShare and facebookInvite need init to have
        // run.
        callbackManager = CallbackManager.Factory.create();
        com.alterio.sdk.util.Utils.showLogD(isDebug, "====FB init ok");
        
        // 注册回调
        setLoginRegisterCallback(mLoginRegisterCallback);
        // event回调
        setEventCallBack(mEventCallBack);
        
        //初始化GooglePay
        initGooglePay();
    }
    
    /**
     * 初始化GooglePay
     */
    public static void initGooglePay(){
        // Resource names are resolved to ids at runtime, so the key and both callback URLs must be
        // defined as string resources in the host app.
        Context mContext = getInstance().context;
        String base64EncodedPublicKey = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "google_pay_public_key"));
        String callBackUrl = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_callback_url"));
        String callBackUrlTest = mContext.getResources().getString(ResourceUtil.getStringId(mContext, "ddl_google_pay_callback_url_test"));
        // init google pay
        if (gpPayManager == null) {
            com.alterio.sdk.util.Utils.showLogD(true, "M_A initGP + MainActivity:"+mContext.toString());
            try {
                gpPayManager = GPPayManager.getInstance(getInstance().context, base64EncodedPublicKey,callBackUrl,callBackUrlTest,
                        new GPPayManager.GooglePayCallBack() {
                            @Override
                            public void onHandleResult(IabHelper helper,Purchase purchase,String result) {
                                
                            }
                            
                        });
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(getInstance().context, ResourceUtil.getStringId(getInstance().context, "ddl_google_pay_init_Error"), Toast.LENGTH_SHORT).show();
                // Cleared so a later gpPay call goes through initGooglePay instead of a half-built
                // manager.
                gpPayManager = null;
            }
        }
    }
    
    /**
     * Called only from initThirdSDK.
     */
    private static void setLoginRegisterCallback(LoginRegisterCallback mLoginRegisterCallback) {
        loginRegisterCallback = mLoginRegisterCallback;
            
    }
    
    /**
     * Public, so the game can swap the event callback at any time after init.
     */
    public static void setEventCallBack(EventCallBack eventCallBack) {
        AlteRioSDK.eventCallBack = eventCallBack;
    }
    
    /**
     * Reports failure (false) only when sdk is null. With no sdk there is no context, so neither
     * the toast nor the file log can be written.
     */
    private static boolean checkInit(){
        try {
            if (null == sdk) {
                Toast.makeText(sdk.context, getInstance().context.getString(ResourceUtil.getStringId(sdk.context, "ddl_usersys_init_error")), Toast.LENGTH_SHORT).show();
                DDLLog.E(sdk.context, "checkInit", TAG);
                return false;
            }
        } catch (Exception e) {
            DDLLog.E(null, "checkInit catch = " + android.util.Log.getStackTraceString(e), TAG);
            return false;
        }
        // True whenever the singleton exists, even if init has not run; login separately tests
        // isInitSuccess.
        return true;
    }
    
    /**
     * The three parameters are not read. The result comes from two stored preferences:
     * autoLoginChecked defaults to "checked" when absent, and ChangedPassword must exist and
     * differ from "0". Example: ChangedPassword "1" with no autoLoginChecked gives true;
     * ChangedPassword "0" gives false. An exception is logged and gives false.
     */
    private boolean checkAutoLogin(String userName, String pass, String sign){
        try {
            DDLLog.V(context, "checkAutoLogin", TAG);
            String autoLoginChecked = SharedPreferencesUtil.getValue(context, "autoLoginChecked", "checked");
            String changedPassword = SharedPreferencesUtil.getValue(context, "ChangedPassword", null);
            if (changedPassword != null && !"0".equals(changedPassword) && "checked".equals(autoLoginChecked)) {
                return true;
            }
        } catch (Exception e) {
            DDLLog.E(context, "checkAutoLogin catch = " + android.util.Log.getStackTraceString(e), TAG);
        }
        return false;
    }
    
    public static void login(LoginCallback callback){
    	DDLLog.V(sdk.context, "login", TAG);
        try {
            if (!checkInit()){
                return;
            }
            // Stored before branching so both the auto-login and the login page report to the same
            // callback.
            sdk.loginCallback = callback;
            if (getInstance().isInitSuccess){
                DDLLog.V(sdk.context, "login isInitSuccess", TAG);
                // Every saved value defaults to an empty string when it was never stored.
                String userName = SharedPreferencesUtil.getValue(sdk.context, "username", "");
                String mUserPass = SharedPreferencesUtil.getValue(sdk.context, "pwMD5", "");
                String mUserSign = SharedPreferencesUtil.getValue(sdk.context, "sign", "");
                String mUserType = SharedPreferencesUtil.getValue(sdk.context, "userType", "");
                DDLLog.V(sdk.context, "login userName = " + userName, TAG);
                // Request body for the login call; UserName is also copied into userInfo on
                // success.
                Map<String, String> data = new HashMap<String, String>();
                data.put("UserName", userName);
                data.put("Password", mUserPass);
                data.put("Sign", mUserSign);
                data.put("AppId", getInstance().appId);
                if (getInstance().checkAutoLogin(userName, mUserPass, mUserSign)){
                	Log.e("Unity", "checkAutoLogin--------------------------");
                    String url = getApiUrl() + "Login";
                    // A saved guest account switches to the guest endpoint and adds UserType and
                    // DeviceId to the body; any other type uses the plain Login endpoint.
                    if (Strings.isNotEmpty(mUserType) && mUserType.equals(UserSystemActivity.USERTYPE_VISITOR)) {
                        data.put("UserType", mUserType);
                        data.put("DeviceId", Strings.getDeviceId(getInstance().context));
                        url = getApiUrl() + "Guest/GuestLogin";
                    }
                    DDLLog.V(sdk.context, "login autoLogin ", TAG);
                    getInstance().autoLogin(data, url);
                }else{
                    DDLLog.V(sdk.context, "login viewLogin ", TAG);
                    getInstance().viewLogin();
                }
            }
        } catch (Exception e) {
            DDLLog.E(sdk.context, "login catch = " + android.util.Log.getStackTraceString(e), TAG);
        }
    }
    
    /**
     * 绑定用户
     */
    public static void showBindAccount() {
        // Binding needs a logged-in user; with none, only a toast is shown.
        if (sdk.userInfo == null) {
            Toast.makeText(sdk.context, sdk.context.getString(ResourceUtil.getStringId(sdk.context, "ddl_usersys_no_login")), Toast.LENGTH_SHORT).show();
        } else {
            Intent intent = new Intent();
            intent.setClass(sdk.context, UserSystemActivity.class);
            intent.putExtra("apiUrl", getApiUrl());
            intent.putExtra("screen", screenOrientation);
            intent.putExtra("uri", "ddlUserManager.html");
            // All user-system launches load the same page and differ only in flags such as this
            // one, which pick the page's mode.
            intent.putExtra("showBindAccount", true);
            sdk.context.startActivity(intent);
        }
    }
    
    /*
     *   设置横竖屏
     */
    public static void setScreenOritation(int screen){
        // Read when each activity is launched, so it must be set before login for the login page
        // to use it.
        screenOrientation = screen;
    }
    
    // 显示登录
    private void viewLogin(){
        // Also the fallback for any failed auto-login.
        try {
            DDLLog.V(sdk.context, "viewLogin start", TAG);
            Intent intent = new Intent();
            intent.setClass(sdk.context, UserSystemActivity.class);
            intent.putExtra("apiUrl", getApiUrl());
            intent.putExtra("screen", screenOrientation);
            intent.putExtra("uri", "ddlUserManager.html");
            DDLLog.V(sdk.context, "viewLogin end", TAG);
            sdk.context.startActivity(intent);
        } catch (Exception e) {
            DDLLog.E(sdk.context, "viewLogin catch = " + android.util.Log.getStackTraceString(e), TAG);
        }
    }
    
    // 自动登陆,如果发生异常则显示登录界面
    private void autoLogin(final Map<String, String> data, final String url){
        // The loading dialog is shown on the calling thread, the request runs through
        // dispath.async, and the result is handled back on the main thread through dispath_main.
        DDLLog.V(sdk.context, "autoLogin", TAG);
        LoadingDialog.show(getInstance().context);
        dispath.async(new CallBack() {

            public void run() {
                final JSONObject json = Strings.jsonWithContentsOfURL(url, data);
                dispath_main(new MainCallBack() {

                    public void callBack() {
                        LoadingDialog.hideLoading();
                        try {
                            DDLLog.V(sdk.context, "autoLogin callBack", TAG);
                            // Three cases fall back to the login page: no reply, no UId, or
                            // ChangedPassword equal to "0". Example: a reply holding UId "7" and
                            // ChangedPassword "0" opens the login page. A missing ChangedPassword
                            // makes getString throw, which is handled below.
                            if (json == null || !json.has("UId")|| "0".equals(json.getString("ChangedPassword"))) {
                                DDLLog.V(sdk.context, "autoLogin callBack else", TAG);
                                viewLogin();
                            }else{
                                DDLLog.V(sdk.context, "autoLogin callBack if ", TAG);
                                userInfo = new UserInfo();
                                // The name comes from the request data, not from the reply.
                                userInfo.setUserName(data.get("UserName"));
                                userInfo.setUserId(json.getString("UId"));
                                userInfo.setToken(json.getString("Token"));
                                userInfo.setChangedPassword(json.getString("ChangedPassword"));
                                userInfo.setBindType(json.getString("BindType"));
                                userInfo.setUserType(json.getString("UserType"));
                                
                                // Menu entry 0 becomes "bind" for guests and "account" for
                                // registered users.
                                if (userInfo.getUserType().equals(UserSystemActivity.USERTYPE_VISITOR)) {
                                    replaceVisitorFloatWindow(context);
                                }else {
                                    replaceUserFloatWindow(context);
                                }
                                getInstance().setUserInfo(userInfo);
                                // Needs userInfo set first, since it does nothing while userInfo
                                // is null.
                                popupWelcomeView();
                                // The login page is not shown here, so its onDestroy cannot show
                                // the float window; it is shown now.
                                getFloatWindowManager().show();
                            }
                        } catch (JSONException e) {
                            DDLLog.E(sdk.context, "autoLogin catch = " + android.util.Log.getStackTraceString(e), TAG);
                            e.printStackTrace();
                            // a reply short of a field is no session: the login view again
                            viewLogin();
                        }
                    }
                });
            }
        });
    }
    
    // 显示用户中心
    private void showUserCenter(){
        // Reached from float menu entry 0 for registered users.
        Intent intent = new Intent();
        intent.setClass(sdk.context, UserSystemActivity.class);
        intent.putExtra("apiUrl", getApiUrl());
        intent.putExtra("screen", screenOrientation);
        intent.putExtra("uri", "ddlUserManager.html");
        intent.putExtra("showUserInfo", true);
        sdk.context.startActivity(intent);
    }

    // 弹出欢迎窗口
    void popupWelcomeView(){
        // Does nothing before login. Every login success path ends here, so this is where the
        // game's loginSuccess is called. The welcome view is created once and reused, and guests
        // are greeted with a fixed label instead of a user name.
        if (userInfo != null) {
            if (loginCallback != null) {
                loginCallback.loginSuccess(userInfo);
            }
            if (welcomeView == null) {
                welcomeView = new WelcomeView(context);
            }
            String playerName = "";
            if (UserSystemActivity.USERTYPE_VISITOR.equals(userInfo.getUserType())){
                playerName = context.getResources().getString(ResourceUtil.getStringId(sdk.context, "ddl_usersys_visitor"));
            }else {
                playerName = userInfo.getUserName();
            }
            
            welcomeView.setPlayerName(playerName);
            // A new listener replaces the old one on each login, so tapping the shared welcome
            // view opens the switch-account page.
            welcomeView.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    showSwitchAccount();
                }
            });
            welcomeView.starAnimation();
        }
    }
    
    // 切换账号界面登录
    private void showSwitchAccount(){
        // Same page again, flagged for switching accounts.
        Intent intent = new Intent();
        intent.setClass(sdk.context, UserSystemActivity.class);
        intent.putExtra("apiUrl", getApiUrl());
        intent.putExtra("screen", screenOrientation);
        intent.putExtra("uri", "ddlUserManager.html");
        intent.putExtra("isSwitchAccount", true);
        sdk.context.startActivity(intent);
    }
    
    /**
     * 支付接口,userInfo获取用户信息(getUserInfo)，serverId获取玩家serverid，
     * accountId分配好游戏玩家账号,extraDate游戏与登录时间等其他信息,payLevelLimit用于判定充值等级的up限值
     * @param userInfo
     * @param serverId
     * @param accountId
     * @param extraDate
     * @param payLevelLimit
     */
    public static void pay(final UserInfo userInfo, final String serverId, final String accountId, final String extraDate,final int payLevelLimit, final int roleLevel){
        // 在另外线程中进行支付渠道的请求，支付界面的展开
        new Thread(new Runnable() {
            @Override
            public void run() {
                // This runs on a worker thread, so the Toast is shown on the UI thread. Payment is
                // refused for an unbound account, meaning an empty BindType; getBindType must not be
                // null here.
                if (sdk.context == null || userInfo == null || serverId == null || accountId == null
                        || userInfo.getBindType().equals("")) { //未绑定进行限制
                    sdk.context.runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(sdk.context, sdk.context.getString(ResourceUtil.getStringId(sdk.context, "ddl_open_paypage_faild")), Toast.LENGTH_LONG).show();
                        }
                    });
                    com.alterio.sdk.util.Utils.showLogD(AlteRioSDK.isDebug, "alterio pay error, the params is wrong.");
                    return;
                }
                
                // 从配置中获取游戏名、渠道地址
                String gameCode = sdk.context.getResources().getString(ResourceUtil.getStringId(sdk.context, "ddl_pay_game_code"));
                String channelUrl;
                // The sandbox flag picks the channel list URL; the same flag is passed to the
                // payment activity below.
                if (!isSandBox()) {
                    channelUrl = sdk.context.getResources().getString(ResourceUtil.getStringId(sdk.context, "ddl_pay_channel_url"));
                } else {
                    channelUrl = sdk.context.getResources().getString(ResourceUtil.getStringId(sdk.context, "ddl_pay_channel_url_sandbox"));
                }
                
                com.alterio.sdk.util.Utils.showLogD(true, "alterio pay, channel path is :" + channelUrl);
                
                if (gameCode == null || channelUrl == null){
                    return;
                }
                // 设置跳转
                Intent intent = new Intent();
                ArrayList<String> channelString = new ArrayList<String>();
              com.alterio.sdk.util.Utils.showLogD(true, "alterio pay, limit level is :" + payLevelLimit + "=role level is :" + roleLevel);
                // Level gate: at or above the limit the channel list is fetched and the channel
                // picker opens; below it Google Play opens directly with an empty channel list.
                // Example: limit 10 and role level 12 fetch channels; role level 5 goes straight
                // to Google Play.
                if (roleLevel >= payLevelLimit){
                    List<PayInfo> channelPayInfos = getPayChannel(channelUrl);

                    // A null or empty list returns without any toast or activity.
                    if (channelPayInfos != null && channelPayInfos.size() > 0) {
                        for (int i = 0; i < channelPayInfos.size(); i++) {
                            // Only enabled channels are passed on, by name.
                            if (channelPayInfos.get(i).isPayChannelEnable()) {
                                channelString.add(channelPayInfos.get(i).getPayChannelName());
                            }
                        }
                    }else{
                        return ;
                    }
                    intent.setClass(sdk.context, AlteRioPaywaySwitchActivity.class);
                }else{
                    intent.setClass(sdk.context, AlteRioGooglePayActivity.class);
                }
                // The same bundle goes to either payment activity.
                Bundle bundle = new Bundle();
                bundle.putSerializable("userinfo_key", userInfo);
                bundle.putString("server_id_key", serverId);
                bundle.putString("account_id_key", accountId);
                bundle.putString("game_code_key", gameCode);
                bundle.putString("extra_date_key", extraDate);
                bundle.putBoolean("sandbox_key", isSandBox());
                bundle.putStringArrayList("channel_key", channelString);
                // 携带信息
                intent.putExtras(bundle);
                // Started from the worker thread through the stored Activity.
                sdk.context.startActivity(intent);
     com.alterio.sdk.util.Utils.showLogD(AlteRioSDK.isDebug, "alterio pay, show switch pay channel activity.");
            }
        }).start();
    }

    /**
     * 谷歌支付界面
     * @param userInfo
     * @param serverId
     * @param accountId
     * @param extraDate
     * @param productId
     * @param price
     * @param diamond
     * @param gameCode
     */
    public static void gpPay(UserInfo userInfo,String serverId,String accountId,String extraDate,String productId,double price,int diamond,String gameCode){
        // When no manager exists the first call only sets billing up and returns without paying;
        // the game has to call again.
        if (gpPayManager == null) {
            initGooglePay();
            return;
        }
        try {
            gpPayManager.pay(userInfo, serverId, accountId, extraDate, productId,price, diamond, gameCode,isSandBox());
        } catch (Exception e) {
            // Payment errors are only printed, never reported to the caller.
            e.printStackTrace();
        }
    }
    
    /**
     * Returns null for a non-http(s) URL, an unreachable server, a parse failure or any other
     * exception; otherwise a list that may be empty.
     */
    private static List<PayInfo> getPayChannel(String channelUrl) {
        List<PayInfo> infos = null;
        if (!URLUtil.isNetworkUrl(channelUrl))
            return infos;

            // 网络连接
            try {
                URL url = new URL(channelUrl);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestProperty("Accept-Encoding", "identity");// 不对内容再进行编码转换
                conn.setUseCaches(false);
                // Timeouts are in milliseconds: 100 s to connect, 300 s to read.
                conn.setConnectTimeout(100000);
                conn.setReadTimeout(300000);
                conn.connect();
                // Opened only to check that the server answers; a failing connection throws here
                // and ends in the catch below.
                InputStream inputStream = conn.getInputStream();
                
                if (inputStream == null) {
                    return infos;
                }
                // the list is fetched again by URL in ParseXML: this connection is let go unread
                inputStream.close();
                conn.disconnect();
                ParseXML parser = new ParseXML();
                try {
                    // 开始解析
                    parser.parse(channelUrl);
                } catch (Exception e) {
                    return null;
                }
                
                Properties pro = parser.getProps();
                
                // An absent count gives 0 and so an empty list; a count that is not a number
                // throws and the method returns null.
                int payChannelCount = 0;
                if (pro.getProperty("paymentchannels") != null)
                    payChannelCount = Integer.parseInt(pro.getProperty("paymentchannels"));
                
                infos = new ArrayList<PayInfo>();
                // Keys are numbered from 0. Example: a count of 2 reads paymentchannelid0,
                // paymentchannelname0 and paymentchannelenable0, then the same keys ending in 1.
                for (int i = 0; i < payChannelCount; i++) {
                    PayInfo item = new PayInfo();

                    if (pro.getProperty("paymentchannelid" + i) != null)
                        item.setPayChannelId(pro.getProperty("paymentchannelid" + i));
                    // The name is set even when its key is absent, so it can be null.
                    item.setPayChannelName(pro.getProperty("paymentchannelname" + i));
                    
                    // Only a value that parses to exactly 1 enables a channel; an absent key
                    // leaves the PayInfo default.
                    if (pro.getProperty("paymentchannelenable" + i) != null)
                        item.setPayChannelEnable((Integer.parseInt(pro.getProperty(
                                "paymentchannelenable" + i)) == 1));
                    
                    infos.add(item);
                }
                
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        return infos;
    }
    
    
    
    /**
     * 分享照片
     * @param context
     * @param sharePath
     * @param facebookCallback
     */
    public static void facebookShare(Activity context,
            String sharePath, 
            FacebookCallback<Sharer.Result> facebookCallback){
        
        try {
            
            // Missing input returns silently; the callback is not invoked.
            if (sharePath == null
                    || sharePath.length() <= 0) {
                return;
            }
            
            if (facebookCallback == null) {
                return;
            }
            
            if (context == null) {
                return;
            }
            
            ShareDialog fbShareDialog = new ShareDialog(context); 
            // The callback is registered before canShow is checked.
            fbShareDialog.registerCallback(callbackManager, facebookCallback);           
            com.alterio.sdk.util.Utils.showLogD(isDebug, "facebookeShare sharePath:"+sharePath);
            
            // When photo content can't be shown, nothing is displayed.
            if (ShareDialog.canShow(SharePhotoContent.class)) {
                // 指定要享受的bitmap
                Bitmap image = BitmapFactory.decodeFile(sharePath);
    
                // 设置图像与照片内容
                SharePhoto photo = new SharePhoto.Builder()
                                            .setBitmap(image)
                                            .build();
                
                // 渲染UI
                SharePhotoContent fbShareContent = new SharePhotoContent.Builder()
                                                        .addPhoto(photo)
                                                        .build();
                fbShareDialog.show(fbShareContent);
                com.alterio.sdk.util.Utils.showLogD(isDebug, "facebookeShare");
            }
            
        } catch (Exception e) {
            DDLLog.E(context, "facebookShare exception:" + e.getMessage(), "AlteRioSDK");
            
            e.printStackTrace();
        }
    }
    
    /**
     * 邀请好友
     * @param context
     * @param appLinkUrl
     * @param previewImageUrl
     * @param inviteCallback
     */
    public static void facebookInvite(Activity context,
            String appLinkUrl, 
            String previewImageUrl, 
            FacebookCallback<AppInviteDialog.Result> inviteCallback){
        
        try {
            // Either URL empty or no callback returns silently.
            if (appLinkUrl == null
                  || appLinkUrl.length() <= 0) {
                return;
            }
            if (previewImageUrl == null
                  || previewImageUrl.length() <= 0) {
                return;
            }
            if (inviteCallback == null) {
                return;
            }
            
            // The callback is registered on this instance, while the dialog is shown through the
            // static show call below.
            AppInviteDialog fbInviteDialog = new AppInviteDialog(context);
            fbInviteDialog.registerCallback(callbackManager, inviteCallback);
            if (AppInviteDialog.canShow()) {
                AppInviteContent content = new AppInviteContent.Builder()
                        .setApplinkUrl(appLinkUrl)
                        .setPreviewImageUrl(previewImageUrl)
                        .build();
                AppInviteDialog.show(context, content);
                com.alterio.sdk.util.Utils.showLogD(true, "facebookInvite==appLink:"+appLinkUrl 
             +"\n====imageUrl:"+previewImageUrl);
            } 
        } catch (Exception e) {
    // Failures are only logged, and only in debug mode.
    com.alterio.sdk.util.Utils.showLogD(isDebug, "facebookInvite Exception:"+e.getMessage());
        }
    }
    
    /**
     * Order: hide the float window, clear the user, tell the game, then clear the hidden flag so
     * the window can show again after the next login.
     */
    public static void logout(){
        if (!checkInit()){
            return ;
        }
        sdk.floatManager.dismiss();
        sdk.setUserInfo(null);
        if (sdk.loginCallback != null) {
            sdk.loginCallback.logout();
        } 
        sdk.floatManager.isHide = false;
    }
    
    /****************** 
     *KochavaTracker *
     *****************/
    public static void eventTracker(String event, String params) {
        try {
            Tracker.sendEvent(new Tracker.Event(event).setName(params));
            // Logs the tracker's device id on every event.
            android.util.Log.i("DDLLog", "==>Kochava getDeviceID: " + Tracker.getDeviceId());
            android.util.Log.i("DDLLog","==>Kochava evnet: " + event + "=" + params);
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Sends a purchase event with the product id as name plus price, currency and order id; errors
     * are only printed.
     */
    public static void eventPurchaseTracker(
            String event, 
            String productId, 
            double price, 
            String currency, 
            String orderId
            ) {
        
        try {
            Tracker.sendEvent(new Tracker.Event(event)
                                         .setName(productId)
                                         .setPrice(price)
                                         .setCurrency(currency)
                                         .setOrderId(orderId)
                                         );
            android.util.Log.i(
                    "DDLLog",
                    "==>Kochava evnet: " 
                        + event + ": "
                        + "{ price=" + price 
                        + "; productId=" + productId 
                        + "; currency=" + currency 
                        + "; orderId=" + orderId 
                        + " }");
        } catch (Exception e) {
            e.printStackTrace();
        }
        
    }
    

    
    /**
     * Delegates to the shared float manager, so it needs the singleton to exist.
     */
    public static void addMeun(String name, int icon, View.OnClickListener listener){
        AlteRioSDK.getFloatWindowManager().addMeun(name, icon, listener);
    }
    
    /**
     * Adds two entries: account first, which the replace methods target at index 0, then hide.
     */
    public void intitFloatWindow(Context context){
        getFloatWindowManager().addMeun(
                context.getString(ResourceUtil.getStringId(sdk.context, "ddl_usersys_account")),
                ResourceUtil.getDrawableId(sdk.context, "ddl_float_zh"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showUserCenter();
                    }
                });
        getFloatWindowManager().addMeun(
                context.getString(ResourceUtil.getStringId(sdk.context, "ddl_usersys_hide")),
                ResourceUtil.getDrawableId(sdk.context, "ddl_float_gonglue"),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        android.widget.Toast.makeText(
                                context,
                                context.getText(ResourceUtil.getStringId(AlteRioSDK.sdk.context, "ddl_usersys_hide_toast")),
                                Toast.LENGTH_SHORT).show();
                        // Same steps as hideFloatWindow: set the hidden flag, then dismiss.
                        sdk.floatManager.isHide = true;
                        sdk.floatManager.dismiss();
                    }
                });
        
    }
    
    /**
     * The flag is set before dismiss, matching the hide menu entry.
     */
    public static void hideFloatWindow(){
        if (!checkInit()){
            return ;
        }
        sdk.floatManager.isHide = true;
        sdk.floatManager.dismiss();
    }
    
    /**
     * Clears the flag before show so the manager does not stay hidden.
     */
    public static void showFloatWindow(){
        if (!checkInit()){
            return ;
        }
        sdk.floatManager.isHide = false;
        sdk.floatManager.show();
    }
    
    // 替换悬浮窗按钮
    public void replaceVisitorFloatWindow(Context context){
        getFloatWindowManager().replaceMeun(0,
                context.getString(ResourceUtil.getStringId(sdk.context, "ddl_usersys_bind")),
                ResourceUtil.getDrawableId(sdk.context, "ddl_float_bind"),
                new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        showBindAccount();
                    }
                });
    }
    
    /**
     * For registered logins: entry 0 goes back to the user center.
     */
    public void replaceUserFloatWindow(Context context){
        getFloatWindowManager().replaceMeun(
                0,
                context.getString(ResourceUtil.getStringId(sdk.context, "ddl_usersys_account")),
                ResourceUtil.getDrawableId(sdk.context, "ddl_float_zh"),
                new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        showUserCenter();
                    }
                });
    }
    
    /**
     * Returns null when no singleton exists. The manager is built once from the context held at
     * first use and is not rebuilt if init later gets another Activity.
     */
    public static FloatWindowManager getFloatWindowManager(){
        if (sdk == null){
            return null;
        }
        if (sdk.floatManager == null){
            sdk.floatManager = new FloatWindowManager(sdk.context);
        }
        return sdk.floatManager;
    }
    
    /**
     * Only dismisses the float window; the singleton, user and callbacks are kept.
     */
    public static void onDestory(){
        if (sdk != null && sdk.floatManager != null){
            sdk.floatManager.dismiss();
        }
    }
    
    
    
    /**
     * Also sets isDebug, so it should run before init and login for their logs and API host to
     * follow it.
     */
    public static void setSandbox(boolean isSandbox) {
        getInstance().isSandbox = isSandbox;
        isDebug = isSandbox;
    }
    
    private static boolean isSandBox() {
        return getInstance().isSandbox;
    }
    
    /**
     * In sandbox mode each call shows a long toast, so every login and user-system launch shows
     * it.
     */
    private static String getApiUrl() {
        if (isSandBox()) {
            Toast.makeText(
                    getInstance().context,
                    getInstance().context.getString(ResourceUtil.getStringId(sdk.context, "ddl_usersys_sandbox")),
                    Toast.LENGTH_LONG).show();
        }
        // The sandbox flag alone picks the test host or the release host.
        String url = isSandBox() ? "http://test-bill.gamesdk.example:82/api/" : "https://passport.gamesdk.example:446/api/";
        com.alterio.sdk.util.Utils.showLogD(true, "====url:" + url);
        return url;
    }
    
    
    public static void onActivityResultGP(int requestCode, int resultCode,
            Intent data){
    	try {
			GPPayManager.LogD(true, "====AlteRioSDK onActivityResult requestCode:"+requestCode+"====resultCode:"+resultCode);
			
			// Only billing results matching RC_REQUEST are handled, and only once billing has been
			// set up.
			if (gpPayManager != null && requestCode == HandlerMsg.RC_REQUEST && gpPayManager.mIabHelper != null) {
				GPPayManager.LogD(true, "onActivityResult mGPayManager.");
				String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
				String dataSignature = data
						.getStringExtra("INAPP_DATA_SIGNATURE");
				GPPayManager.LogD(true, "get the google play pay requestCode,handle the call back  purchaseData:"+purchaseData+"\ndataSignature"+dataSignature);
	            // Purchase data and signature are stored on the manager before IabHelper processes
	            // the result.
	            gpPayManager.setPurchaseData(purchaseData);
	            gpPayManager.setDataSignature(dataSignature);
	            gpPayManager.mIabHelper.handleActivityResult(requestCode,
						resultCode, data);
			}
		} catch (Exception e) {
			// Any exception here is logged and dropped.
			Log.e(TAG,"alterioSDK onActivityResult Exception:"+e.getMessage());
			e.printStackTrace();
		}
    }
    
    /**
     * Package-private; null until a login succeeds and again after logout.
     */
    UserInfo getUserInfo(){
        return this.userInfo;
    }
    
    void setUserInfo(UserInfo userInfo){
        this.userInfo = userInfo;
    }

    /**
     * Null until init has run.
     */
    public static CallbackManager getCallbackManager() {
        return callbackManager;
    }
    
    public Activity getContext(){
        return context;
    }
}
