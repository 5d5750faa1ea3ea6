/*
 * Connects the game's SDK calls to AlteRioSDK. SDKManager calls these methods, and init has to
 * come first because it stores SDKManager.currentActivity for the later calls that need an
 * activity. Login results return through loginCallback as Unity messages, registration outcomes
 * and SDK events go to AlteRioSDK.eventTracker, and pay and the Facebook calls read the role and
 * version data that MainActivity and SDKManager hold.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;

import com.alterio.activity.MainActivity;
import com.alterio.autoupdate.EventCountEnum;
import com.alterio.common.annotations.HasNoPayFaceUI;
import com.alterio.common.inface.SDKEnterGameInterface;
import com.alterio.common.inface.SDKInterface;
import com.alterio.common.inface.SDKManager;
import com.alterio.common.inface.SDKThirdExit;
import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.DDLLog;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.SharedPreferencesUtil;
import com.alterio.util.ConstantUtil;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.share.Sharer;
import com.facebook.share.widget.AppInviteDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 程序使用的 SDK：把 SDKManager 的消息交给 AlteRioSDK，登录结果通过
 * SDKManager.sendUnityMessage 告诉游戏（PT_ThirdNoticer.OnGetMessageSuc "名字,内容"）：
 * OnLoginSuc {"uid","token","username","usertype"} / OnLoginFailed / OnLogout / OnBindSuc userType /
 * OnFacebookShare、OnFacebookInvite {"result":"success|cancel|error","changjing"}
 */
public class SDKInterfaceImpl implements SDKInterface, SDKEnterGameInterface, SDKThirdExit {

	private static final String TAG = "SDKInterfaceImpl";

	/**
	 * Null until init runs; changeAccount, monthPay, the Facebook calls and logWriteFile all read
	 * it.
	 */
	private Activity activity;

	/**
	 * Passed to AlteRioSDK.login by both login and changeAccount, so each outcome turns into
	 * exactly one Unity message.
	 */
	private LoginCallback loginCallback = new LoginCallback() {

		@Override
		public void loginSuccess(UserInfo userInfo) {
			JSONObject json = new JSONObject();
			// A JSONException is only logged, and the message still goes out with whatever fields
			// were put before the failure.
			try {
				json.put("uid", userInfo.getUserId());
				json.put("token", userInfo.getToken());
				json.put("username", userInfo.getUserName());
				json.put("usertype", userInfo.getUserType());
			} catch (JSONException e) {
				e.printStackTrace();
			}
			AlteRioSDK.eventTracker(EventCountEnum.SDK_LOGIN_SUCCESS, userInfo.getUserId());
			SDKManager.sendUnityMessage("OnLoginSuc", json.toString());
		}

		@Override
		public void loginFailed() {
			SDKManager.sendUnityMessage("OnLoginFailed", "");
		}

		@Override
		public void logout() {
			SDKManager.sendUnityMessage("OnLogout", "");
		}

		@Override
		public void visitorBindSuccess(String userType) {
			SDKManager.sendUnityMessage("OnBindSuc", userType);
		}
	};

	// 注册回调：首次注册记注册事件，游客/Facebook 每次登录记登录事件
	private LoginRegisterCallback registerCallback = new LoginRegisterCallback() {

		@Override
		public void normalRegisterSuccess(String username) {
			AlteRioSDK.eventTracker(EventCountEnum.WJZC, username);
			AlteRioSDK.eventTracker(EventCountEnum.WJZCALL, username);
		}

		@Override
		public void facebookRegisterSuccess(boolean bindSuccess, UserInfo userInfo) {
			// A true bindSuccess counts a Facebook registration plus one in the all-registrations
			// total; the Facebook login event is counted in both cases.
			if (bindSuccess) {
				AlteRioSDK.eventTracker(EventCountEnum.WJFBZC, userInfo.getUserId());
				AlteRioSDK.eventTracker(EventCountEnum.WJZCALL, userInfo.getUserId());
			}
			AlteRioSDK.eventTracker(EventCountEnum.SDK_FBLOGIN_SUCCESS, userInfo.getUserId());
		}

		@Override
		public void visitorRegisterSuccess(boolean bindSuccess, UserInfo userInfo) {
			// Unlike the Facebook path, a visitor counts either as a registration (bindSuccess
			// true) or as a login (false), never as both.
			if (bindSuccess) {
				AlteRioSDK.eventTracker(EventCountEnum.WJYKZC, userInfo.getUserId());
				AlteRioSDK.eventTracker(EventCountEnum.WJZCALL, userInfo.getUserId());
			} else {
				AlteRioSDK.eventTracker(EventCountEnum.SDK_VISITORLOGIN_SUCCESS, userInfo.getUserId());
			}
		}
	};

	/**
	 * Given to AlteRioSDK.init so that events raised inside the SDK are tracked with their raw
	 * type and content.
	 */
	private EventCallBack eventCallBack = new EventCallBack() {
		@Override
		public void eventCallback(String eventType, String eventContent) {
			AlteRioSDK.eventTracker(eventType, eventContent);
		}
	};

	@Override
	public void init() {
		// This must be the first call, since later methods use activity. The sandbox line that
		// follows is on only when the config value is exactly "true"; a missing key, or "TRUE",
		// leaves it off.
		activity = SDKManager.currentActivity;
		// 沙盒开关、应用 id 等来自 assets/config.properties
		AlteRioSDK.setSandbox("true".equals(ConstantUtil.getStringValue("sandbox")));
		AlteRioSDK.init(activity, ConstantUtil.getStringValue("appId"), ConstantUtil.getStringValue("appKey"),
				ConstantUtil.getStringValue("kochavaKey"), registerCallback, eventCallBack);
	}

	@Override
	public void login() {
		AlteRioSDK.login(loginCallback);
	}

	@Override
	public void logout() {
		AlteRioSDK.logout();
	}

	/**
	 * 切换账号：关掉自动登录，注销（游戏收到 OnLogout），再打开登录页
	 */
	@Override
	public void changeAccount() {
		// The flag is written before logout and login run, so the login started below already sees
		// auto-login turned off.
		SharedPreferencesUtil.saveValue(activity, "autoLoginChecked", "false");
		AlteRioSDK.logout();
		AlteRioSDK.login(loginCallback);
	}

	/**
	 * Turns rolelevel into the level sent with a payment: "35" gives 35, while null, "" or any
	 * non-number gives 0.
	 */
	private static int roleLevel() {
		try {
			return Integer.parseInt(SDKManager.rolelevel);
		} catch (Exception e) {
			return 0;
		}
	}

	/**
	 * 充值：角色数据来自游戏 setUserInfo/setExtendData；extraDate 为角色 id（进订单号，游戏服按它发货）
	 */
	@HasNoPayFaceUI
	@Override
	public void pay(int payType, Context context) {
		// The role level comes from roleLevel, so a missing or non-numeric level is sent as 0
		// instead of making the payment call throw.
		AlteRioSDK.pay(AlteRioSDK.getInstance().getUserInfo(), String.valueOf(SDKManager.serverid),
				String.valueOf(SDKManager.accountID), SDKManager.roleid, MainActivity.payLevelLimit, roleLevel());
	}

	@Override
	public void monthPay(Bundle bundle) {
		Log.d(TAG, "monthPay type:" + bundle.getString("type"));
		// From the bundle, a missing price or diamond reads as 0 and a missing productId as null;
		// the game code is taken from the ddl_pay_game_code string resource.
		String gameCode = activity.getString(ResourceUtil.getStringId(activity, "ddl_pay_game_code"));
		AlteRioSDK.gpPay(AlteRioSDK.getInstance().getUserInfo(), String.valueOf(SDKManager.serverid),
				String.valueOf(SDKManager.accountID), SDKManager.roleid, bundle.getString("productId"),
				bundle.getDouble("price"), bundle.getInt("diamond"), gameCode);
	}

	/**
	 * Builds the result JSON for shares and invites; ("cancel", "shop") gives
	 * {"result":"cancel","changjing":"shop"}, and a null changjing leaves that key out.
	 */
	private static String shareResult(String result, String changjing) {
		JSONObject json = new JSONObject();
		try {
			json.put("result", result);
			json.put("changjing", changjing);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json.toString();
	}

	@Override
	public void facebookShare(Bundle bundle) {
		// changjing is captured as final so each callback can echo it; every outcome sends the
		// same message name with its own result word.
		final String changjing = bundle.getString("DDL_CHANGJING");
		AlteRioSDK.facebookShare(activity, bundle.getString("DDL_URLPATH"), new FacebookCallback<Sharer.Result>() {
			@Override
			public void onSuccess(Sharer.Result result) {
				SDKManager.sendUnityMessage("OnFacebookShare", shareResult("success", changjing));
			}

			@Override
			public void onCancel() {
				SDKManager.sendUnityMessage("OnFacebookShare", shareResult("cancel", changjing));
			}

			@Override
			public void onError(FacebookException error) {
				SDKManager.sendUnityMessage("OnFacebookShare", shareResult("error", changjing));
			}
		});
	}

	/**
	 * 邀请：链接为版本配置的 fbinviteurl，预览图为游戏传来的路径
	 */
	@Override
	public void facebookInviter(Bundle bundle) {
		final String changjing = bundle.getString("DDL_CHANGJING");
		// Results are reported the same way as in facebookShare, under the OnFacebookInvite name.
		AlteRioSDK.facebookInvite(activity, MainActivity.fbinviteurl, bundle.getString("DDL_URLPATH"),
				new FacebookCallback<AppInviteDialog.Result>() {
					@Override
					public void onSuccess(AppInviteDialog.Result result) {
						SDKManager.sendUnityMessage("OnFacebookInvite", shareResult("success", changjing));
					}

					@Override
					public void onCancel() {
						SDKManager.sendUnityMessage("OnFacebookInvite", shareResult("cancel", changjing));
					}

					@Override
					public void onError(FacebookException error) {
						SDKManager.sendUnityMessage("OnFacebookInvite", shareResult("error", changjing));
					}
				});
	}

	@Override
	public void eventTrack(Bundle bundle) {
		// Name and value pass through unchanged, and either is null when the game left that key
		// out of the bundle.
		AlteRioSDK.eventTracker(bundle.getString("event_name"), bundle.getString("event_value"));
	}

	@Override
	public void logWriteFile(Bundle bundle) {
		// The content is passed before the tag in this DDLLog.I call.
		DDLLog.I(activity, bundle.getString("CONTENT"), bundle.getString("TAG"));
	}

	/**
	 * 角色进入游戏：上报角色 id 与等级
	 */
	@Override
	public void enterGame() {
		// The player id and the role level are tracked as two separate events, using the values
		// SDKManager holds at call time.
		AlteRioSDK.eventTracker(EventCountEnum.WJPUID, SDKManager.puid);
		AlteRioSDK.eventTracker(EventCountEnum.WJLEVEL, SDKManager.rolelevel);
	}

	/**
	 * 没有第三方退出界面，由游戏自己退出（SDKManager 随后发注销）
	 */
	@Override
	public boolean hasThirdExit() {
		return false;
	}

	@Override
	public void expandMessage(Message msg) {
		// BINDACCOUNT opens account binding, and the two window codes show or hide the floating
		// window; any other code is only logged as a warning.
		switch (msg.what) {
		case BINDACCOUNT:
			AlteRioSDK.showBindAccount();
			break;
		case GOSUSWINDOW:
			AlteRioSDK.showFloatWindow();
			break;
		case EXITSUSWINDOW:
			AlteRioSDK.hideFloatWindow();
			break;
		default:
			Log.w(TAG, "expandMessage: no action for code " + msg.what);
			break;
		}
	}
}
