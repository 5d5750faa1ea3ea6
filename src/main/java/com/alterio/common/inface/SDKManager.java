/*
 * Bridges calls from Unity to one pluggable SDK adapter. init instantiates the adapter class by
 * reflection and builds a singleton whose Handler runs on currentActivity's main looper. Integer
 * codes sent through sendMessage or SendUnityMessage are switched onto adapter methods there.
 * invoke instead finds a method by name on the adapter, then on this class, then on the activity,
 * and runs it on that Handler. Static fields hold account and role data parsed from JSON by
 * setUserInfo and setExtendData. currentActivity must be assigned before init, and init must run
 * before any send.
 */
package com.alterio.common.inface;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.Log;

import com.alterio.common.annotations.CalledByU3D;
import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.config.AppConfig;
import com.alterio.common.dialog.LoginDialog;
import com.alterio.util.CommonUtils;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Method;

import org.json.JSONException;
import org.json.JSONObject;

public class SDKManager {

	// 微信，支付宝等支付渠道
	public static String paymentString;
	// 充值金额 (元)
	public static String money;

	public static String puid;
	
	public static String group;
	
	public static String vipLevel;
	
	
	//角色信息
	public static String roleid;
	//角色名
	public static String roleName;
	//角色等级
	public static String rolelevel;

	//区ID
	public static int serverid;
	//区名
	public static String servername;
	//游戏内平台ID
	public static int pid;

	//第三方账号信息
	public static int accountID;
	public static String username;

	/**
	 * Read by the constructor for its looper and by invoke as the third lookup target, so it must
	 * be set before init.
	 */
	public static Activity currentActivity;
	private Handler m_Handler = null;
	
	private SDKInterface sdk;
	private static SDKManager sdkManager;
	/**
	 * Only setHasPayFace writes this, and only to false, so once cleared it stays false for the
	 * process.
	 */
	private static boolean hasPaceFace = true;
	
	/**
	 * Set true each time a login is actually started, directly or after the tip dialog closes.
	 */
	public static boolean isUI_World = false;
	
	private SDKManager(){
        // Binding to the main looper makes every adapter call run on the UI thread, whichever
        // thread posted the code.
        m_Handler = new Handler(currentActivity.getMainLooper()){
        	@Override
        	public void handleMessage(Message msg) {
        		super.handleMessage(msg);
        		int code = msg.what;
        		Log.d("Unity", "====m_Handler==code:"+code);
        		// init assigns sdk only after this constructor returns, and leaves it null if
        		// instantiation fails; messages handled while it is null are dropped.
        		if(sdk != null ){
        			switch(code){
        			case 1: //login
        				// A non-empty "tmsg" config value defers login until the tip dialog is
        				// dismissed; an empty or missing value logs in at once.
        				String tmsg = AppConfig.getInstance().getPropertie("tmsg");
        				if(tmsg != null && !"".equals(tmsg)){
        					showTipDialog(tmsg);
        				}else {
            				sdk.login();
            				isUI_World = true;
        				}
        				break;
        			case 2  :
        				Activity m_Context = UnityPlayer.currentActivity;
        				// Code 2 calls pay only for adapters whose pay is annotated
        				// @HasNoPayFaceUI; otherwise it does nothing.
        				if(!hasPaceFace){
        					sdk.pay(0, m_Context);
        					
        				}
        				break;
        			case 6 :
        				sdk.changeAccount();
        				break;
        			case 4: //logout
        				sdk.logout();
        				break;
        			case 101: //log
        				sdk.logWriteFile(msg.getData());
        				break;
        			case 201: //Facebook
        				sdk.facebookShare(msg.getData());
        				break;
        			case 203: //Facebook邀请
        				sdk.facebookInviter(msg.getData());
        				break;
        			case 202: //event
        				sdk.eventTrack(msg.getData());
        				break;
        			case 204://月卡
        				sdk.monthPay(msg.getData());
        				break;
        			// Every unlisted code, such as 3 or 12, reaches the adapter with the whole
        			// Message.
        			default:
        				sdk.expandMessage(msg);
        				break;
        			}
        		}
        	}
        };
	}


	//事件上报
    public static void event(String event_name, String event_value) {
    	// Becomes code 202, so eventTrack receives a Bundle with keys event_name and event_value;
    	// a NullPointerException before init is caught and printed here.
    	try {
    		Message event = new Message();
    		event.what = 202;
    		Bundle data = new Bundle();
			data.putString("event_name", event_name);
			data.putString("event_value", event_value);
			event.setData(data);
    		SDKManager.sendMessage(event);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	
	
	public static SDKManager getSdkManager() {
		return sdkManager;
	}

	/**
	 * A null class is ignored. The annotation check runs first, and a failed instantiation still
	 * leaves a manager whose Handler drops every message.
	 */
	public static void init(Class<? extends SDKInterface> sdk){
		if(sdk != null){
			setHasPayFace(sdk);
			sdkManager = new SDKManager();
			sdkManager.sdk = getSDKInstance(sdk);
			if(sdkManager.sdk != null){
				sdkManager.sdk.init();
			}
		}
	}
	
	
	
	/**
	 * The text is set after the dialog is shown, and login starts only from the dismiss callback.
	 */
	private void showTipDialog(String msg) {
		Activity m_Context = UnityPlayer.currentActivity;
		LoginDialog dialog = new LoginDialog(m_Context);
		dialog.showDialog();
		dialog.setText(msg);
		dialog.setDialogDismissLinstener(new LoginDialog.DialogDismissLinstener() {
			@Override
			public void dialogDismissLinstener() {
				sdk.login();
				isUI_World = true;
			}
		});
	}

	/**
	 * Needs an accessible no-argument constructor; either reflection failure is printed and yields
	 * null.
	 */
	private static SDKInterface getSDKInstance(Class<? extends SDKInterface> sdk){
		SDKInterface retVal = null;
		try {
			retVal = sdk.newInstance();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} 
		return retVal;
	}
	
	public static SDKInterface getSDKInterface(){
		return sdkManager == null ? null : sdkManager.sdk;
	}
	
	/**
	 * getMethod finds only a public pay(int, Context), inherited ones included; if none exists the
	 * exception is printed and the flag is unchanged.
	 */
	public static void setHasPayFace(Class<? extends SDKInterface> clazz) {

		try {
			Method method = clazz.getMethod("pay", new Class[]{int.class, Context.class});
			HasNoPayFaceUI haspay = method.getAnnotation(HasNoPayFaceUI.class);
			if(haspay != null){
				hasPaceFace = false;
			}
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Both overloads dereference sdkManager, so calling them before init throws
	 * NullPointerException.
	 */
	public static void sendMessage(int code){
		sdkManager.m_Handler.sendEmptyMessage(code);
	}

	public static void sendMessage(Message msg){
		sdkManager.m_Handler.sendMessage(msg);
	}

	/**
	 * Parses a decimal code, for example "4" becomes logout; non-numeric text throws
	 * NumberFormatException uncaught here.
	 */
	@CalledByU3D
	void SendUnityMessage(String nWhat)
	{
		int what = Integer.parseInt(nWhat);
		SendUnityMessage(what);
	}
	
	public static void SendUnityMessage(int nWhat)
	{
		
		if(sdkManager.m_Handler!=null)
		{
			sdkManager.m_Handler.sendEmptyMessage(nWhat);
		}

	}

	/*
	*	从Unity执行Android_java方法
	*/
	@CalledByU3D
	public static void invoke(final Object ... args){
		// args[0] is the method name and the rest are its arguments. The checks run on the
		// caller's thread, while lookup and call run later on the main thread. For example,
		// invoke("monthPay", json) tries the adapter first and, if it lacks monthPay, reaches this
		// class's monthPay(String).
		try {
			if(sdkManager == null){
				Log.e("Unity", "! -->>SDKManager invoke error! sdkManager is null");
			}else if(sdkManager.sdk == null){
				Log.e("Unity", "! -->>SDKManager invoke error! sdk is null");
			}else if(args == null || args.length == 0){
				Log.e("Unity", "! -->>SDKManager invoke error! args is null");
			}else{
				
				final String methodName = (String) args[0];
				
				if(CommonUtils.isEmpty(methodName)){
					Log.e("Unity", "! -->>SDKManager invoke error! methodName is null");
				}else{
					
					sdkManager.m_Handler.post(new Runnable() {
						@Override
						public void run() {
							Object[] params = null;
							// With only a name given, params stays null, which the private invoke
							// treats as a no-argument call.
							int paramSize = args.length - 1;
							if(paramSize > 0){
								params = new Object[paramSize];
								for(int i = 0;i < paramSize;++i){
									params[i] = args[i + 1];
								}
							}
							
							Class<? extends SDKInterface> clazz = sdkManager.sdk.getClass();
							
							// The || short-circuits, so the first lookup that returns true stops
							// the search.
							boolean isExists = 
								   sdkManager.invoke(clazz, methodName, params) 
								|| sdkManager.invoke(SDKManager.class, methodName, params) 
								|| sdkManager.invoke(currentActivity.getClass(), methodName, params);
								
							if(!isExists){
								Log.w("Unity", "! -->>SDKManager invoke error! method \""+methodName+"\" not found");
							}
						}
					});
					
				}
			}
		} catch (Exception e) {
			Log.e("Unity", "====SDKManager invoke Exception："+e.getMessage());
		}
	}


	
	
	/**
	 * For Activity classes getMethods returns public methods including inherited ones. For other
	 * classes getDeclaredMethods returns that class's own methods only.
	 */
	private boolean invoke(Class<?> clazz, String methodName, Object[] params){
		boolean isExists = false;
		
		try {
			Method[] methods;
			if(Activity.class.isAssignableFrom(clazz)){
				methods = clazz.getMethods();
			}else{
				methods = clazz.getDeclaredMethods();
			}
			for (int i = 0, length = methods.length; i < length; ++i) {
				Method method = methods[i];
				
				if(method.getName().equals(methodName)){
					Class<?>[] parameTypes = method.getParameterTypes();
					
					// A missing @CalledByU3D only logs a warning; the method is still called.
					if(method.getAnnotation(CalledByU3D.class) == null){
						Log.w("Unity", "! -->>SDKManager invoke warning! method not add @CalledByU3D annotation");
					}
					
					try {
						
						Object target;
						// Static methods ignore the target, so the singleton matters only for
						// instance methods here.
						if(clazz == SDKManager.class){
							target = SDKManager.sdkManager;
						}else if(Activity.class.isAssignableFrom(clazz)){
							target = currentActivity;
						}else{
							target = SDKManager.sdkManager.sdk;
						}
						
						if(params != null && parameTypes != null){
							if(parameTypes.length == params.length){
								method.invoke(target, params);
							}
						}else{
							method.invoke(target);
						}
						Log.i("Unity", "-->>SDKManager invoke: " + methodName + " ok");
						return true;
						
					} catch (Exception e) {
						// A call that throws, for example over wrong argument types, is caught per
						// method so the loop tries the next method of the same name.
						e.printStackTrace();
					}
				}
			}
		} catch (Exception e) {
			Log.e("Unity", "====SDKManager invoke Exception: " +e.getMessage());
		}
		
		// Reached with false when no method of that name exists or every attempt threw.
		return isExists;
	}
	
	
	//打开月卡支付
	@CalledByU3D
	public void monthPay(String JsonMsg) {
		// Expects string fields productId, type, price and diamond. For example, "30" and "300"
		// become 30.0 and 300 in a code-204 Bundle for the adapter's monthPay. A non-numeric price
		// throws NumberFormatException, which this catch does not cover.
		Log.d("Unity", "monthPay:" + JsonMsg);

		try {
			JSONObject jsonObject = new JSONObject(JsonMsg);

			String productId = jsonObject.getString("productId");
			String type = jsonObject.getString("type");
			double price = Double.parseDouble(jsonObject.getString("price"));
			int diamond = Integer.parseInt(jsonObject.getString("diamond"));

			Message msg = new Message();
			msg.what = 204;
			Bundle data = new Bundle();
			data.putString("productId", productId);
			data.putString("type", type);
			data.putDouble("price", price);
			data.putInt("diamond", diamond);

			msg.setData(data);
			sendMessage(msg);

		} catch (JSONException e) {
			e.printStackTrace();
		}

	}	
	
	
	@CalledByU3D
	public void setUserInfo(String tempInfo){
		try{
			JSONObject jsonObject = new JSONObject(tempInfo);
			JSONObject user = jsonObject.getJSONObject("user");
			
			
			// 第三方有效账号ID
			accountID = Integer.valueOf(user.getString("accountid")).intValue();
			//第三方账号名称
			username = user.getString("username");
			//第三方角色id
			puid = user.getString("roleid");	
			
			//区id
			String mServerId = user.getString("serverid");
			// An empty serverid string maps to 0.
			if(mServerId != null && mServerId.length() > 0){
				serverid = Integer.valueOf(user.getString("serverid")).intValue();
			}else{
				serverid = 0;
			}

			//区名
			servername = user.getString("servername");
			//角色id
			roleid = user.getString("roleid");
			//角色名
			roleName = user.getString("rolename");
			//角色等级
			rolelevel = user.getString("rolelevel");
			//平台id
			pid = user.getInt("pid");
			
			// 微信，支付宝等支付渠道
			paymentString = user.getString("paymentstring");
			//充值金额 (元)支付后上传参数
			money = user.getString("money");
			//用户组
			group = user.getString("group");
			//账号等级
			vipLevel = user.getString("viplevel");

			// Persists accountID under key "account" in the private "accountid" preferences;
			// commit writes synchronously.
			SharedPreferences aid = UnityPlayer.currentActivity.getSharedPreferences("accountid", Activity.MODE_PRIVATE);
			aid.edit().putInt("account", accountID).commit();
		
			// enterGame is called only when the adapter also implements SDKEnterGameInterface.
			if(sdk instanceof SDKEnterGameInterface){
				((SDKEnterGameInterface) sdk).enterGame();
			}
	        
	       
		}catch (JSONException e){
			e.printStackTrace();
		}
		
	}

	@CalledByU3D
	public void setExtendData(String tempInfo) {
		try {
			JSONObject jsonObject = new JSONObject(tempInfo);
			// 第三方有效角色信息
			//第三方角色id
			puid = jsonObject.getString("roleId");
			//区id
			String mServerId = jsonObject.getString("zoneId");
			if (mServerId != null && mServerId.length() > 0) {
				serverid = Integer.valueOf(jsonObject.getString("zoneId")).intValue();
			} else {
				serverid = 0;
			}

			//区名
			servername = jsonObject.getString("zoneName");
			//角色id
			roleid = jsonObject.getString("roleId");
			//角色名
			roleName = jsonObject.getString("roleName");
			//角色等级
			rolelevel = jsonObject.getString("roleLevel");
			//平台id
			pid = jsonObject.getInt("pid");

			//元宝数
			money = jsonObject.getString("balance");
			//用户组
			group = jsonObject.getString("partyName");
			//账号等级
			vipLevel = jsonObject.getString("vip");
			SharedPreferences aid = UnityPlayer.currentActivity.getSharedPreferences("accountid", Activity.MODE_PRIVATE);
			aid.edit().putInt("account", accountID).commit();

			if (sdk instanceof SDKEnterGameInterface) {
				((SDKEnterGameInterface) sdk).enterGame();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@CalledByU3D
	public void GetFeedBackInfo()
	{
	}
		
	/**
	 * Returns false unless the adapter implements SDKThirdExit; when it does, code 4 (logout) is
	 * queued whatever the answer.
	 */
	@CalledByU3D
	public static boolean hasThirdExit()
	{
		boolean result=false;
		if(sdkManager.sdk instanceof SDKThirdExit)
		{
			 SDKThirdExit thirdLogout = (SDKThirdExit)sdkManager.sdk;
			 result = thirdLogout.hasThirdExit();
			 sdkManager.m_Handler.sendEmptyMessage(4);
		}		
		return result;
	}
	
	private  void feedbackSendMessageToUnity()
	{
		
	}
	

	
	
    /**
     * Null or empty text is ignored; the write is posted to the main thread through the
     * android.text ClipboardManager.
     */
    @CalledByU3D
    public void clipboardText(final String text){
    	
    	Log.e("Unity","clipboardText1:"+text);
    	
    	if(!TextUtils.isEmpty(text)){
    		m_Handler.post(new Runnable() {
    			@Override
    			public void run() {
    				Log.e("Unity","clipboardText2:"+text);
    	    		ClipboardManager clip = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE); 
    	    		clip.getText();
    	    		Log.e("Unity","clipboardText3:"+text);
    			    clip.setText(text);
    			    Log.e("Unity","clipboardText4:"+text);
    			}
    		});
    	}
    }

	/**
	 * Joins with one comma, for example ("login","ok") sends "login,ok" to OnGetMessageSuc on the
	 * PT_ThirdNoticer object; commas inside messageContent are not escaped.
	 */
	public static void sendUnityMessage(String callbackName, String messageContent) {
		String messageStr = callbackName + "," + messageContent;
		UnityPlayer.UnitySendMessage("PT_ThirdNoticer", "OnGetMessageSuc",
				messageStr);
	}
	
}
