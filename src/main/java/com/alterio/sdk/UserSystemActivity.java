/*
 * Hosts the SDK's web-based account pages in a WebView activity and bridges them to native code.
 * After the page loads, intent extras decide whether the user center, the bind-account page or the
 * login view is shown. The page then calls the @CalledByJS methods with login results and updates,
 * and native code answers through nativeInvokeJS callbacks. A successful login builds a UserInfo,
 * stores it on the AlteRioSDK singleton, swaps the float window, updates a capped account history
 * in SharedPreferences and may close the page. Weibo login runs its network exchange through
 * dispath.async and returns to the UI with dispath_main, while Facebook login goes through
 * fbHandler messages and posts to the server on a new thread.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.CallBack;
import com.alterio.sdk.util.CalledByJS;
import com.alterio.sdk.util.DDLLog;
import com.alterio.sdk.util.KeyBoardListener;
import com.alterio.sdk.util.MainCallBack;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.Utils;
import com.alterio.sdk.util.dispath;
import com.facebook.AccessToken;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserSystemActivity extends BaseWebViewActivity
{
	public static String TAG = "UserSystemActivity";
	public static final String USER_MANAGER_URI = "ddlUserManager.html";
	/**
	 * Compared with the UserType the server returns in loginCallBack to choose the visitor path
	 * and its float window.
	 */
	public static final String USERTYPE_VISITOR = "50";
	/**
	 * Together with USERTYPE_PHONE, the only user types whose accounts loginCallBack adds to the
	 * saved history.
	 */
	private final String USERTYPE_ALTERIO = "1";
	private final String USERTYPE_PHONE = "2";
	private final String SINA_REVOKE_URL = "https://api.weibo.com/oauth2/revokeoauth2";
	private final String SINA_AUTH_URL = "https://api.weibo.com/oauth2/access_token";
	private final String SINA_SECRET = "";
	private final String SINA_CLIENT_ID = "";
	/**
	 * Upper bound on entries saveAccountHistory writes back, the current account included.
	 */
	private final int ACCOUNT_HISTORY_MAX = 5;
	private int screenOrientation;
	private final String DESKEY = "";
	/**
	 * Base address of the account server, read from the intent; "thirdlogin" is appended to it for
	 * the Weibo and Facebook logins.
	 */
	private String apiUrl;
	/**
	 * Message codes for fbHandler; the handler's switch matches msg.what against these four
	 * values.
	 */
	private static final int FACEBOOK_MSG_LOGIN = 69633;
	private static final int FACEBOOK_MSG_LOGIN_SUCCESS = 69634;
	private static final int FACEBOOK_MSG_DDL_LOGIN_SUCCESS = 69635;
	private static final int FACEBOOK_MSG_DDL_LOGOUT = 69636;
	public boolean isFloatWindowInit = false;

	
	@SuppressLint("InlinedApi")
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		DDLLog.V(this, "onCreate start", TAG);
		// A failure of the keyboard listener is only printed, so the activity still opens.
		try {
			KeyBoardListener.getInstance(this).init();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		apiUrl = getIntent().getStringExtra("apiUrl");
		// Without a "screen" extra the page is locked to sensor landscape.
		screenOrientation = getIntent().getIntExtra("screen", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		setRequestedOrientation(screenOrientation);
		DDLLog.V(this, "onCreate end", TAG);
	}
	
	@Override
	public void pageFinished()
	{
		Utils.showLogD(AlteRioSDK.isDebug, "====pageFinished");
		// The checks run in order, so if several extras are true only the first applies; with none
		// set the login view is shown and Facebook login is prepared.
		boolean isShowUserInfo = getIntent().getBooleanExtra("showUserInfo", false);
		boolean isShowPayInfo = getIntent().getBooleanExtra("showPayInfo", false);
		boolean isShowBindAccount = getIntent().getBooleanExtra("showBindAccount", false);
		if(isShowUserInfo){
			showUserCenter();
			DDLLog.V(this, "onCreate showUserCenter", TAG);
		}else if(isShowPayInfo){
			setPayInfo();
		}else if(isShowBindAccount){
			// 显示绑定界面
			showBindAccount();
		}else{
			DDLLog.V(this, "onCreate setLastAccess", TAG);
			setLastAccess();
			// 初始化facebook
			initFacebook();
		}
	}
	
	/**
	 * 设置上一次登录用户
	 * */
	private void setLastAccess()
	{
			try {
				// Opens the login view first, then initialises the page with the API address
				// before any saved credentials are handed over.
				nativeInvokeJS("showLoginView", "1", "1", Strings.getDeviceId(this));
				
				DDLLog.V(this, "setLastAccess start", TAG);
				nativeInvokeJS("modalInit", apiUrl);
				String userName = SharedPreferencesUtil.getValue(this, "username", "");
				String pwMD5 = SharedPreferencesUtil.getValue(this, "pwMD5", "");
				// Credentials go to the page only when both the stored username and the password
				// hash are present.
				if (!"".equals(userName) && !"".equals(pwMD5))
				{
					nativeInvokeJS("setLastAccessCallback", userName, pwMD5);
				}
				DDLLog.V(this, "setLastAccess end", TAG);
			} catch (Exception e) {
				DDLLog.E(this, "setLastAccess catch = " + Log.getStackTraceString(e), TAG);
			}
	
	}
	
	/**
	 * 设置用户中心
	 * */
	private void showUserCenter(){
		try {
			// With no logged-in user this yields an empty JSON object, so the page receives "{}".
			JSONObject userinfo = userInfoToJSON();
			nativeInvokeJS("modalInit", apiUrl);
			nativeInvokeJS("showUserCenter",userinfo.toString(), Strings.getDeviceId(this));
		} catch (Exception e) {
			DDLLog.E(this, "showUserCenter catch = " + Log.getStackTraceString(e), TAG);
		}
	
	}
	
	/**
	 * 设置绑定账号界面
	 * */
	private void showBindAccount(){
		// Unlike showUserCenter, exceptions here are not caught inside the method.
		JSONObject userinfo = userInfoToJSON();
		nativeInvokeJS("modalInit", apiUrl);
		nativeInvokeJS("showBindAccount", userinfo.toString(),  Strings.getDeviceId(this));
	}
	/**
	 *设置充值界面
	 **/
	private void setPayInfo(){

	}
	
	/**
	 * 将当前登录用户对象放至json对象返回给h5页面
	 * */
	private JSONObject userInfoToJSON(){
		// Reads the current user from the SDK singleton; with no user the returned object is
		// empty.
		UserInfo userInfo = AlteRioSDK.getInstance().getUserInfo();
		JSONObject userInfoJson = new JSONObject();
		if(userInfo!=null){
			try {
				// Only the username is Base64-encoded (NO_WRAP, so no line breaks, platform
				// default charset); the other fields are put as is. A JSONException leaves the
				// object holding whatever was put before it.
				userInfoJson.put("username",Base64.encodeToString(userInfo.getUserName().getBytes(),Base64.NO_WRAP));
				userInfoJson.put("uid",userInfo.getUserId());
				userInfoJson.put("token",userInfo.getToken());
				userInfoJson.put("changedPassword",userInfo.getChangedPassword());
				userInfoJson.put("bindType",userInfo.getBindType());
				userInfoJson.put("userType",userInfo.getUserType());
			} catch (JSONException e) {
				DDLLog.E(this, "userInfoToJSON catch = " + Log.getStackTraceString(e), TAG);
				e.printStackTrace();
			}
		}
		
		return userInfoJson;
	}
	
	@CalledByJS
	public void setApp()
	{
		// Hands the SDK's app id and app key to the page through setAppCallback.
		String appid = AlteRioSDK.getInstance().appId;
		String appKey = AlteRioSDK.getInstance().appKey;
		nativeInvokeJS("setAppCallback", appid, appKey);
	}
	
	/**
	 * 更新用户绑定状态
	 * */
	@CalledByJS
	public void updateBindType(String bindType){
		// Requires a logged-in user; if getUserInfo returns null the setter call throws.
		UserInfo userInfo = AlteRioSDK.getInstance().getUserInfo();
		userInfo.setBindType(bindType);
	}
	
	/**
	 * 更新用户登录token
	 * */
	@CalledByJS
	public void updateToken(String token){
		// Same precondition as updateBindType: a current user must exist.
		UserInfo userInfo = AlteRioSDK.getInstance().getUserInfo();
		userInfo.setToken(token);
	}
	
	/**
	 * 更新绑定账号成功sdk回调
	 */
	@CalledByJS
	public void bindSuccessCallback(String username,String userType){
		// The game is told about the bind before the stored user's name and type are changed.
		if(AlteRioSDK.getInstance().loginCallback!=null){
			AlteRioSDK.getInstance().loginCallback.visitorBindSuccess(userType);
		}

		UserInfo userInfo = AlteRioSDK.getInstance().getUserInfo();
		if(userInfo!=null){
			userInfo.setUserName(username);
			userInfo.setUserType(userType);
		}
		// The history entry is built from the username stored in preferences, not from the
		// username argument.
		saveAccountHistory();
		// After binding, the visitor float window is replaced with the regular user one.
		AlteRioSDK.getInstance().replaceUserFloatWindow(AlteRioSDK.getInstance().context);
	}
	
	
	@CalledByJS
	public void updateUserInfo(String userinfoJson){
		try {
			// The payload is URI-encoded JSON. Each of the six keys must be present; a missing one
			// throws, shows the error toast and leaves the fields set before it already changed.
			JSONObject json = new JSONObject(Uri.decode(userinfoJson));
			UserInfo userInfo = AlteRioSDK.getInstance().getUserInfo();
			if(userInfo!=null){
				userInfo.setUserName(json.getString("username"));
				userInfo.setUserType(json.getString("userType"));
				userInfo.setUserId(json.getString("uid"));
				userInfo.setToken(json.getString("token"));
				userInfo.setChangedPassword(json.getString("changedPassword"));
				userInfo.setBindType(json.getString("bindType"));
			}
		} catch (JSONException e) {
			Toast.makeText(this, ResourceUtil.getStringId(this, "ddl_usersys_json_error"), Toast.LENGTH_SHORT).show();
			e.printStackTrace();
		}
	}

	@CalledByJS
	public void loginCallBack(String ret)
	{
		// 用户成功登录之后的回调
		try
		{
			// 获得游戏用户id,用于登陆游戏
			JSONObject json = new JSONObject(URLDecoder.decode(ret, "utf-8"));
			if (json.has("UId")) {
				// When the activity was opened to switch accounts, the game's logout callback runs
				// before the new user is set.
				boolean isSwitchAccount =  getIntent().getBooleanExtra("isSwitchAccount", false);
				if(isSwitchAccount){
					AlteRioSDK.getInstance().loginCallback.logout();
				}
				UserInfo userInfo = new UserInfo();
				userInfo.setUserId(json.getString("UId"));
				userInfo.setUserName(json.getString("UserName"));
				userInfo.setToken(json.getString("Token"));
				userInfo.setChangedPassword(json.getString("ChangedPassword"));
				userInfo.setBindType(json.getString("BindType"));
				userInfo.setUserType(json.getString("UserType"));
				// Visitors get the visitor float window and the register callbacks; every other
				// type gets the user float window.
				if(userInfo.getUserType().equals(USERTYPE_VISITOR)){
					AlteRioSDK.getInstance().replaceVisitorFloatWindow(AlteRioSDK.getInstance().context);
					
					try{
						String mVisitorFirstLogin = SharedPreferencesUtil.getValue(this,"visitor_first_login", "0");
						String mVisitorPuid = SharedPreferencesUtil.getValue(this,"visitor_first_puid", "null");
						String mPuidString = userInfo.getUserId();
						Log.d("", "mVisitorfirstLogin:" + mVisitorFirstLogin  + "uid:" + mPuidString);
						//首次成功登陆后，或者还未调用过首次登陆回调，保存puid，通知调用首次登陆回调;
						if("0".equals(mVisitorFirstLogin) && !userInfo.getUserId().equals(mVisitorPuid)){
							Log.d("","uid" + userInfo.getUserId());
							if(AlteRioSDK.loginRegisterCallback!=null){
								AlteRioSDK.loginRegisterCallback.visitorRegisterSuccess(true, userInfo);
							}
							//返回首次登陆成功
							SharedPreferencesUtil.saveValue(this, "visitor_first_login", "1");
							SharedPreferencesUtil.saveValue(this, "visitor_first_puid", mPuidString);
						}
						//成功调用
						if(AlteRioSDK.loginRegisterCallback!=null){
							AlteRioSDK.loginRegisterCallback.visitorRegisterSuccess(false, userInfo);
						}
					}catch(Exception e){
						e.printStackTrace();
					}
				}else{
					AlteRioSDK.getInstance().replaceUserFloatWindow(AlteRioSDK.getInstance().context);
				}
				// The new user becomes current only after the float window is swapped.
				AlteRioSDK.getInstance().setUserInfo(userInfo);
				// Only account types "1" and "2" enter the history; visitors and other login types
				// are not recorded.
				if(USERTYPE_ALTERIO.equals(userInfo.getUserType())||USERTYPE_PHONE.equals(userInfo.getUserType())){
					saveAccountHistory();
				}
				
				// 密码未修改或账号未绑定时，不关闭SDK界面
				if(!"0".equals(userInfo.getChangedPassword()) && !"0".equals(userInfo.getBindType())){
					close();
				}
				AlteRioSDK.getInstance().popupWelcomeView();
				
			}else{
				// The failure is reported only when a login callback is set, and the
				// "sdk_login_failed" event is sent only inside that case.
				if(AlteRioSDK.getInstance().loginCallback!=null){
					AlteRioSDK.getInstance().loginCallback.loginFailed();
					if(AlteRioSDK.getInstance().eventCallBack!=null){
						AlteRioSDK.getInstance().eventCallBack.eventCallback("sdk_login_failed", "");
					}
					
				}
			}
		} catch (JSONException e)
		{
			DDLLog.E(this, "loginCallBack JSONException catch = " + Log.getStackTraceString(e), TAG);
			e.printStackTrace();
			Toast.makeText(this, ResourceUtil.getStringId(this, "ddl_usersys_json_error2"), Toast.LENGTH_SHORT).show();
		} catch (UnsupportedEncodingException e) {
			DDLLog.E(this, "loginCallBack UnsupportedEncodingException catch = " + Log.getStackTraceString(e), TAG);
			e.printStackTrace();
		}
	}

	/**
	 * 保存历史账户纪录
	 */
	@CalledByJS
	public void saveAccountHistory()
	{
		// Rebuilds the list with the current account first, then older entries, up to
		// ACCOUNT_HISTORY_MAX in total. Example: stored [a,b,c,d,e] with current c gives [c], then
		// a, b, skip c, d, e, so [c,a,b,d,e] is saved.
		String accounts_json = SharedPreferencesUtil.getValue(this, "accountsHistory", "");
		try
		{
			// 获取当前账户的用户名和密码
			String userName = SharedPreferencesUtil.getValue(this, "username", "");
			String pwMD5 = SharedPreferencesUtil.getValue(this, "pwMD5", "");
			JSONObject account = new JSONObject();
			account.put("username", userName);
			account.put("", pwMD5);
			
			JSONArray array;
			if (accounts_json == null || accounts_json == "")
			{
				array = new JSONArray();
			}else{
				array = new JSONArray(accounts_json);
			}
			JSONArray newArray = new JSONArray();
			// An empty current username is not put at the head, so only older entries are kept.
			if(!"".equals(account.get("username"))){
				newArray.put(account);
			}
			
			for (int i = 0; i < array.length(); i++)
			{
				JSONObject obj = array.getJSONObject(i);
				// Stops adding once the cap is reached; later older entries are dropped.
				if (newArray.length() < ACCOUNT_HISTORY_MAX)
				{
					// Entries with the current username are skipped so it appears only once, and
					// blank usernames are removed.
					if (!obj.get("username").equals(account.getString("username"))&&!"".equals(obj.getString("username")))
					{
						obj.put("username", obj.getString("username"));
						newArray.put(obj);
					}
				}
			}
			SharedPreferencesUtil.saveValue(this, "accountsHistory", newArray.toString());
		} catch (JSONException e1)
		{
			e1.printStackTrace();
		}
	}
	
	@CalledByJS
	public void logout(){
		// 关闭自动登录
		SharedPreferencesUtil.saveValue(this, "autoLoginChecked", "false");
		SharedPreferencesUtil.removeValue(this, "username");
		SharedPreferencesUtil.removeValue(this, "");
		SharedPreferencesUtil.removeValue(this, "sign");
		AlteRioSDK.logout();
		finish();
	}
	
	@CalledByJS
	public void sinaLogin(String state,final String code)
	{
		// Reloads the account page and shows its login view with a spinner while the token
		// exchange runs.
		loadUri(UserSystemActivity.USER_MANAGER_URI);
		nativeInvokeJS("showLoginView");
		showLoading();
		// All network calls run on the async worker; toasts and page calls are posted back with
		// dispath_main.
		dispath.async(new CallBack()
		{

			@Override
			public void run()
			{
				// Parameters for the Weibo OAuth2 authorization-code exchange at the access_token
				// endpoint.
				Map<String, String> data = new HashMap<String, String>();
				data.put("client_id", SINA_CLIENT_ID);
				data.put("client_secret", SINA_SECRET);
				data.put("grant_type", "authorization_code");
				data.put("code", code);
				data.put("redirect_uri", "ddl://sinaLogin.json");
				JSONObject json = Strings.jsonWithContentsOfURL(SINA_AUTH_URL, data);
				try
				{
					// A reply carrying "error" shows that text in a toast; the uid check below
					// still runs.
					if (json.has("error"))
					{
						final String error = json.getString("error");
						if (error != "")
						{
							dispath_main(new MainCallBack()
							{

								@Override
								public void callBack()
								{
									Toast.makeText(UserSystemActivity.this, error, Toast.LENGTH_SHORT).show();
								}
							});
						}
					}
					// With a Weibo uid, the access token is sent to the SDK server's thirdlogin
					// with UserType "3".
					if (json.has("uid"))
					{
						JSONObject sinaLoginData = new JSONObject();
						try
						{
							sinaLoginData.put("", json.getString("uid"));
							sinaLoginData.put("AccessToken", json.getString("access_token"));
							sinaLoginData.put("UserType", "3");
							sinaLoginData.put("AppId", AlteRioSDK.getInstance().appId);
							final JSONObject sinaLoginJson = Strings.jsonWithContentsOfURL(apiUrl + "thirdlogin", sinaLoginData);
							// A "Message" in the server reply is treated as a failure and shown as
							// a long toast.
							if (sinaLoginJson.has("Message"))
							{
								final String message = sinaLoginJson.getString("Message");
								dispath_main(new MainCallBack()
								{

									@Override
									public void callBack()
									{
										Toast.makeText(UserSystemActivity.this, message, Toast.LENGTH_LONG).show();

									}
								});

							} else
							{
								// On success the Weibo token is revoked, then the server reply
								// goes to loginCallBack on the main thread and the updated user
								// info is sent to the page.
								Map<String, String> sinaParam = new HashMap<String, String>();
								sinaParam.put("access_token", json.getString("access_token"));
								Strings.jsonWithContentsOfURL(SINA_REVOKE_URL, sinaParam);
								dispath_main(new MainCallBack()
								{

									@Override
									public void callBack()
									{
										hideLoading();
										loginCallBack(sinaLoginJson.toString());
										JSONObject userinfo = userInfoToJSON();
										nativeInvokeJS("sinaLoginCallback", userinfo.toString());
									}
								});

							}

						} catch (JSONException e)
						{
							e.printStackTrace();
						}

					}
				} catch (JSONException e)
				{
					e.printStackTrace();
				} finally
				{
					// an error, a Message or no reply at all ends the loading too
					dispath_main(new MainCallBack()
					{

						@Override
						public void callBack()
						{
							hideLoading();
						}
					});
				}

			}
		});
	}

	@CalledByJS
	public void setAllUsername()
	{
		// With no stored history the page is called back with an empty string.
		String accountsJson = SharedPreferencesUtil.getValue(this, "accountsHistory", "");
		if (Strings.isEmpty(accountsJson))
		{
			nativeInvokeJS("setAllUsernameCallBack", "");
		} else
		{
			try
			{
				JSONArray accounts = new JSONArray(accountsJson);
				for (int i = 0; i < accounts.length(); i++)
				{
					JSONObject obj = accounts.getJSONObject(i);
					// Usernames are Base64-encoded in the freshly parsed array only; the stored
					// history keeps plain usernames.
					String base64Username = Base64.encodeToString(obj.getString("username").getBytes(),Base64.NO_WRAP);
					obj.put("username", base64Username);
				}
				nativeInvokeJS("setAllUsernameCallBack", accounts.toString());
			} catch (JSONException e)
			{
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// The float window is hidden while this screen is in front.
		if(AlteRioSDK.getFloatWindowManager()!=null){
			AlteRioSDK.getFloatWindowManager().dismiss();
		}
	}
	
	
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// The float window comes back only when a user is logged in.
		if(AlteRioSDK.getInstance().getUserInfo()!=null && AlteRioSDK.getFloatWindowManager()!=null){
			AlteRioSDK.getFloatWindowManager().show();
		}
	}

	@CalledByJS
	public void sinaLogin(String error_uri , String error , String error_description , String errorcode , String state){
		loadUri(UserSystemActivity.USER_MANAGER_URI);
	}
	
	@CalledByJS
	public void setAutoLoginCheckbox(){
		// Sends the stored auto-login flag to the page, or an empty string when none is saved.
		String autoLoginChecked = getValue("autoLoginChecked", "");
		nativeInvokeJS("setAutoLoginCheckboxCallback", autoLoginChecked);
	}
	
	@CalledByJS
	public void getDesString(String phone , String callbackString){
		String phoneStr = "";
		try {
			Cipher cipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
			DESKeySpec desKeySpec = new DESKeySpec(DESKEY.getBytes("UTF-8"));
			SecretKeyFactory keyFactory = SecretKeyFactory.getInstance("DES");
			SecretKey secretKey = keyFactory.generateSecret(desKeySpec);
			IvParameterSpec iv = new IvParameterSpec(DESKEY.getBytes("UTF-8"));
			cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
			byte[] encryptbyte = cipher.doFinal(phone.getBytes());
			phoneStr = new String(Base64.encode(encryptbyte,Base64.NO_WRAP));
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("", e.getMessage());
	    } 
		Log.e("", "callbackString:"+callbackString);
		Log.e("", "phoneDES:"+phoneStr);
		nativeInvokeJS(callbackString, phoneStr);
	}
	
	@CalledByJS
	public void DDLog(String msg){
		// Lets the page write a message to logcat at error level.
		Log.e("", msg);
	}
	
	
	
	private void initFacebook() {
		Utils.showLogD(true, "=======initFacebook ");
		// Registers on the SDK's shared callback manager. Success hands the LoginResult to
		// fbHandler in a Bundle; error and cancel are only logged and the page is not told.
		LoginManager.getInstance().registerCallback(AlteRioSDK.getCallbackManager(), new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				Utils.showLogD(AlteRioSDK.isDebug, "facebookLoginSuccess token: " + loginResult.getAccessToken().getToken() + "" + loginResult.getAccessToken().getUserId());
				Bundle data = new Bundle();
				data.putSerializable("FACEBOOK_MSG_LOGIN_SUCCESS", loginResult);
				Message msg = new Message();
				msg.what = FACEBOOK_MSG_LOGIN_SUCCESS;
				msg.setData(data);
				fbHandler.sendMessage(msg);
			}

			@Override
			public void onError(FacebookException e) {
				Utils.showLogD(AlteRioSDK.isDebug, "=======onError : " + e.getMessage());
			}

			@Override
			public void onCancel() {
				Utils.showLogD(AlteRioSDK.isDebug, "=======onCancel");
			}
		});
	}
	
	 @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		 Utils.showLogD(AlteRioSDK.isDebug, "===callbackManager onActivityResult");
		// Forwards results so Facebook's login activity reaches the callback registered in
		// initFacebook.
		AlteRioSDK.getCallbackManager().onActivityResult(requestCode, resultCode, data);
	}

	@CalledByJS
	 public void ThirdFacebookLogin() {
		// Posts a message instead of logging in directly, so the login starts on the handler's
		// thread.
		fbHandler.sendEmptyMessage(FACEBOOK_MSG_LOGIN);
	}
	
	@SuppressLint("HandlerLeak")
	Handler fbHandler = new Handler() {
		@Override
		public void handleMessage(android.os.Message msg) {
			switch(msg.what) {
			case FACEBOOK_MSG_LOGIN:
				Utils.showLogD(AlteRioSDK.isDebug, "msg FACEBOOK_MSG_LOGIN");
				facebookLoginHanlder();
				break;
			case FACEBOOK_MSG_LOGIN_SUCCESS:
				final Bundle data = msg.getData();
				// 在子线程中向服务器提交登录结果
				new Thread(new Runnable() {
					@Override
					public void run() {
						Utils.showLogD(AlteRioSDK.isDebug, "msg FACEBOOK_MSG_LOGIN_SUCCESS");
						facebookLoginSuccess(data);
					}
				}).start();
				break;
			case FACEBOOK_MSG_DDL_LOGIN_SUCCESS:
				Utils.showLogD(AlteRioSDK.isDebug, "msg FACEBOOK_MSG_DDL_LOGIN_SUCCESS");
				// Closing and the welcome view run here on the handler's thread, posted from the
				// worker in facebookLoginSuccess.
				UserSystemActivity.this.close();
				AlteRioSDK.getInstance().popupWelcomeView();
				break;
			case FACEBOOK_MSG_DDL_LOGOUT:
				Utils.showLogD(AlteRioSDK.isDebug, "msg FACEBOOK_MSG_DDL_LOGOUT");
				AlteRioSDK.getInstance().loginCallback.logout();
				break;
			}
		}
	};
	 
	 private void facebookLoginHanlder() {
			 String pkName = UserSystemActivity.this.getPackageName();
			 Utils.showLogD(AlteRioSDK.isDebug, "facebookLoginHanlder pkName:" + pkName);
	         // Logs the app's signature hashes before the login starts.
	         getHashKey(pkName);
	        // Any existing Facebook session is logged out so each login goes through the Facebook
	        // flow again.
	        if (AccessToken.getCurrentAccessToken() != null) {
	        	Utils.showLogD(AlteRioSDK.isDebug, "ThirdFacebookLogin logout");
	        	LoginManager.getInstance().logOut();
            }
	        Utils.showLogD(AlteRioSDK.isDebug, "ThirdFacebookLogin login");
    		LoginManager.getInstance().logInWithPublishPermissions(this, null);
	 }
	 
	 
	 
	 private void facebookLoginSuccess(Bundle data) {
		 Utils.showLogD(AlteRioSDK.isDebug, "facebookLoginSuccess");
		 UserInfo userInfo = null;
		 // Runs on a worker thread and reads the LoginResult that initFacebook put in the Bundle.
		 LoginResult result = (LoginResult) data.get("FACEBOOK_MSG_LOGIN_SUCCESS");
		 JSONObject fbLoginData = new JSONObject();
		JSONObject ddlThirdLoginJson = null;
		try {
			fbLoginData.put("", result.getAccessToken().getUserId());
			fbLoginData.put("AccessToken", result.getAccessToken().getToken());
			// Sent to thirdlogin as user type "4", next to Weibo's "3".
			fbLoginData.put("UserType", "4");
			fbLoginData.put("AppId", AlteRioSDK.getInstance().appId);
			ddlThirdLoginJson = Strings.jsonWithContentsOfURL(apiUrl + "thirdlogin", fbLoginData);
			// A missing server reply is only logged; the user sees no message.
			if(ddlThirdLoginJson == null) {
				Log.d("", "====fb login failed the ddlThirdLoginJson is null");
				DDLLog.D(this,"====fb login failed the ddlThirdLoginJson is null","");
			}else{
				Utils.showLogD(AlteRioSDK.isDebug, "===facebookLoginSuccess get the ddl server post result: " + ddlThirdLoginJson.toString());
				if(ddlThirdLoginJson.has("UId")) {
					userInfo = new UserInfo();
					userInfo.setUserId(ddlThirdLoginJson.getString("UId"));
					userInfo.setUserName(ddlThirdLoginJson.getString("UserName"));
					userInfo.setToken(ddlThirdLoginJson.getString("Token"));
					userInfo.setChangedPassword(ddlThirdLoginJson.getString("ChangedPassword"));
					userInfo.setBindType(ddlThirdLoginJson.getString("BindType"));
					userInfo.setUserType(ddlThirdLoginJson.getString("UserType"));
					AlteRioSDK.getInstance().setUserInfo(userInfo);	
					// Auto-login is switched off after a Facebook login.
					SharedPreferencesUtil.saveValue(this, "autoLoginChecked", "false");
					// Closing the page is posted to fbHandler because this method runs off that
					// thread.
					fbHandler.sendEmptyMessage(FACEBOOK_MSG_DDL_LOGIN_SUCCESS);
					
					//设置回调
					if(AlteRioSDK.loginRegisterCallback!=null){
						//判断是否首次注册
						boolean mFBRegisterResult = ddlThirdLoginJson.getBoolean("FirstLogin");
						Utils.showLogD(AlteRioSDK.isDebug, "ddlThirdLoginJson.getBoolean: " + ddlThirdLoginJson.getBoolean("FirstLogin"));
						AlteRioSDK.loginRegisterCallback.facebookRegisterSuccess(mFBRegisterResult, userInfo);
					}

				} else {
					Log.d("", "====fb login failed the ddlThirdLoginJson has no UId");
					DDLLog.D(this,"====fb login failed the ddlThirdLoginJson has no UId\uff1a" + ddlThirdLoginJson.toString() ,"");
				}
			}
		} catch (Exception e) {
			// The log message is built in its own try so an error while logging cannot escape.
			try{
				String msg = "facebookLoginSuccess exception:" + e.getMessage();
				if(ddlThirdLoginJson == null) {
					msg += "==ddlThirdLoginJson is null";
				} else {
					msg += "==ddlThirdLoginJson is" + ddlThirdLoginJson.toString();
				}
				DDLLog.D(getApplicationContext(),msg,"FBLogin");
			}catch(Exception ex){
				ex.printStackTrace();
			}
			e.printStackTrace();
		}
	 }

	public void registerSuc(String result){
		if(AlteRioSDK.loginRegisterCallback!=null){
			// Forwards a normal registration result to the register callback when one is set.
			AlteRioSDK.loginRegisterCallback.normalRegisterSuccess(result);
		}
	}
	 
	@SuppressLint("NewApi") 
	public void getHashKey(String packageName) {
        PackageInfo packageInfo;
        try {
            packageInfo = getPackageManager().getPackageInfo(packageName, PackageManager.GET_SIGNATURES);

            for (Signature signature : packageInfo.signatures) {
                // Each signing certificate is hashed with SHA and the Base64 digest is always
                // logged, whatever the debug flag.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());

                Utils.showLogD(true, android.util.Base64.encodeToString(md.digest(), android.util.Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
        	Utils.showLogD(AlteRioSDK.isDebug, "NameNotFoundException");
        } catch (NoSuchAlgorithmException e) {
            Utils.showLogD(AlteRioSDK.isDebug, "NoSuchAlgorithmException");
        }
	} 
	
}
