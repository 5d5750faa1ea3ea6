/*
 * Opens the UniPin payment page in a WebView for one order. onCreate reads the order data from the
 * intent, loads the release and sandbox callback URLs from resources, then inflates the layout and
 * sets up the WebView. The page load is posted to a Handler, whose loadPage builds an order id and
 * loads the chosen URL with that id as the orderid query value.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.util.HandlerMsg;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;

public class AlteRioUnipinActivity extends Activity {
	// intent参数
	private Bundle bundle = null;
	private Context mContext = null;
	private UserInfo mUserInfo = null;
	private String serverId = null;
	private String accountId = null;
	private String gameCode = null;
	private String extraDate = null;
	private boolean sandbox = false;
	/**
	 * Built in loadPage from game code, extra data, user id, current time in milliseconds and a
	 * sandbox flag.
	 */
	private String orderId = null;
	private WebView cpWebView;
	private String callbackUrl = null;
	private String callbackUrlSandbox = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		try {
			// 1获得intent参数
			getIntentParam();
			// 2初始化数组数据
			initDataForArray();
			// 3加载支付网页界面
			initView();
		} catch (Exception e) {
			e.printStackTrace();
			// no order to show: the screen closes instead of staying blank
			finish();
		}
	}

	@SuppressLint("SetJavaScriptEnabled")
	private void initView() {
		Context context = mContext == null ? AlteRioSDK.getInstance().context
				: mContext;
		// 得到LayoutInflater实例
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService("layout_inflater");

		View view = inflater.inflate(
				ResourceUtil.getLayoutId(mContext, "ddl_pay_web"), null);
		setContentView(view);
		view.findViewById(
				ResourceUtil.getId(mContext, "ddl_pay_web_close"))
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		// 支付功能界面
		cpWebView = (WebView) view.findViewById(ResourceUtil.getId(
				context, "ddl_pay_web_view"));
		// clearCache(true) also drops disk-cached files, so the page is fetched again each time.
		cpWebView.clearCache(true);
		cpWebView.getSettings().setJavaScriptEnabled(true);
		cpWebView.getSettings().setSupportZoom(false);
		cpWebView.setWebViewClient(new DDLWebviewClient(this));
		// 加载支付页面
		cpWebHandler.sendEmptyMessage(HandlerMsg.UP_WEB_LOAD);
	}

	/**
	 * 初始化数据
	 */
	private void initDataForArray() {
		Context context = mContext == null ? AlteRioSDK.getInstance().context
				: mContext;
		callbackUrl = context.getResources().getString(
				ResourceUtil.getStringId(context,
						"ddl_unipin_callback_release_url"));
		callbackUrlSandbox = context.getResources().getString(
				ResourceUtil.getStringId(context,
						"ddl_unipin_callback_sandbox_url"));
	}

	/**
	 * 获得intent参数
	 */
	private void getIntentParam() {
		mContext = AlteRioSDK.getInstance().getContext();
		bundle = getIntent().getExtras();
		mUserInfo = (UserInfo) bundle.getSerializable("userinfo_key");
		serverId = bundle.getString("server_id_key");
		accountId = bundle.getString("account_id_key");
		gameCode = bundle.getString("game_code_key");
		extraDate = bundle.getString("extra_date_key");
		sandbox = bundle.getBoolean("sandbox_key");
	}

	/**
	 * Handler消息
	 */
	@SuppressLint("HandlerLeak")
	private Handler cpWebHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Only UP_WEB_LOAD is acted on; a Handler built with no Looper argument runs this on
			// the thread that created the activity, once the current call returns.
			int id = msg.what;
			switch (id) {
			case HandlerMsg.UP_WEB_LOAD:
				loadPage();
				break;
			}
		}
	};

	@SuppressLint("SimpleDateFormat")
	private void loadPage() {
		// Without both URLs there is nothing to load, so the screen closes.
		if (callbackUrl == null || callbackUrlSandbox == null) {
			finish();
			return;
		}
		// The flag is 1 for release and 0 for sandbox; for example gameCode "g1", extraDate "x",
		// user "42", time 123, release gives "g1_a_x_42_123_1".
		int sandboxInt = 1;
		String url = callbackUrl;
		if (sandbox) {
			sandboxInt = 0;
			url = callbackUrlSandbox;
		}
		String puid = mUserInfo.getUserId();
		long dataTime = System.currentTimeMillis();
		orderId = gameCode + "_a_" + extraDate + "_" + puid + "_" + dataTime
				+ "_" + sandboxInt;
		Utils.showLogD(AlteRioSDK.isDebug, "unipin pay orderId:"
				+ orderId);
		url = url + "?orderid=";
		// Uri.encode escapes reserved characters so the whole id stays one query value; a space,
		// for example, becomes %20.
		url = url + Uri.encode(orderId);
		Utils.showLogD(AlteRioSDK.isDebug, "unipin load web view mUrl:"
				+ url);
		cpWebView.loadUrl(url);
	}
}
