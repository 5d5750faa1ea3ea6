/*
 * Second step of the Codapay flow: loads the payment page for the transaction string received from
 * AlteRioCodapayActivity in a WebView, and reports a finished payment when the page title becomes
 * OSTopUp. onCreate reads the extras and the release and sandbox callback URLs, sets up the
 * WebView, and posts CP_WEB_LOAD so loadPage runs from the handler after onCreate returns. The
 * forwarded sandbox flag chooses the page, and the close button finishes the activity.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.zensara.sdk.model.ItemInfo;
import com.alterio.mmjwt.id.sdk.R;
import com.alterio.sdk.util.HandlerMsg;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;
import com.facebook.appevents.AppEventsLogger;

import org.json.JSONObject;

/**
 * codapay  Payment step two  pay by web page
 */
public class AlteRioCodapayWebActivity extends Activity implements View.OnClickListener{

	private Bundle bundle = null;
	private Context mContext = null;
	private boolean sandbox = false;
	private String txnId = null;
	private ItemInfo mItemInfo = null;
	private String callbackUrl = null;
	private String callbackUrlSandbox = null;
	private WebView cpWebView;
	private final static String FBPAY="MMXD_Android_CP_pay";
	/**
	 * Multiplier for the price in the second callback event, e.g. 15000 × 0.000077 = 1.155.
	 */
	private final static double IDR_TO_USD_RATE=0.000077;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initDataForArray needs the mContext set by getIntentParam, and the load that initView
		// posts needs the URLs.
		try{
		getIntentParam();
		initDataForArray();
		initView();
		}catch(Exception e){
			e.printStackTrace();
		}

	}
	@SuppressWarnings("deprecation")
	@SuppressLint("SetJavaScriptEnabled") 
	private void initView() {
		Context context = mContext;
		if (context == null) {
			context = AlteRioSDK.getInstance().context;
		}
		setContentView(R.layout.ddl_pay_web);
		findViewById(ResourceUtil.getId(context, "ddl_pay_web_close"))
			.setOnClickListener(this);
		cpWebView = (WebView) findViewById(ResourceUtil.getId(context, "ddl_pay_web_view"));
		// Clears cached resources, including disk files, before the first load.
		cpWebView.clearCache(true);
		cpWebView.getSettings().setJavaScriptEnabled(true);
		cpWebView.getSettings().setSupportZoom(false);
		cpWebView.setWebViewClient(new DDLWebviewClient(this));
		cpWebView.setWebChromeClient(codapayWebChromeClient);
		// Deferred through the handler, so loadPage runs in a later main-thread message.
		cpWebHandler.sendEmptyMessage(HandlerMsg.CP_WEB_LOAD);
	}

	@SuppressLint("HandlerLeak") private Handler cpWebHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			switch (msg.what) {
			case HandlerMsg.CP_WEB_LOAD:
				loadPage();
				break;
			default:
				break;
			}

		}
	};
	WebChromeClient codapayWebChromeClient=new WebChromeClient(){
		@Override
		public void onReceivedTitle(WebView view, String title) {
			super.onReceivedTitle(view, title);
			try{
				Utils.showLogD(true, "codapay load web viesw title:"+title);
				// Only an exact title match counts as a completed payment, and it fires on each
				// time that title is received.
				if("OSTopUp".equals(title)){
					if(mItemInfo!=null){
						//tracking facebook analytics
						double price=mItemInfo.getPrice();
						Bundle parameters = new Bundle();
						parameters.putString("fb_currency", "USD");
						parameters.putString("fb_content_type", "Success");
						parameters.putString("fb_content_id", "Codapay_Android_Payment");
						AppEventsLogger.newLogger(mContext).logEvent(FBPAY,price,parameters);
						Utils.showLogD(true, "facebook trace codapay pay price:"+price);
						if(AlteRioSDK.eventCallBack != null){
							// The user lookup and JSON building run inside the try, so a failure
							// here only logs.
							String puid = AlteRioSDK.getInstance().getUserInfo().getUserId();
							JSONObject valuePayload=new JSONObject();
							valuePayload.put("price", String.valueOf(price));
							valuePayload.put("puid", "uid"+puid);
							AlteRioSDK.eventCallBack.eventCallback("sdk_codapay_pay_android", valuePayload.toString());
								// The second event sends the same price multiplied by
								// IDR_TO_USD_RATE.
								valuePayload=new JSONObject();
								valuePayload.put("price", String.valueOf(price*IDR_TO_USD_RATE));
								valuePayload.put("puid", "uid"+puid);
								AlteRioSDK.eventCallBack.eventCallback("sdk_codapay_pay_android_us", valuePayload.toString());
						}
					}
				}
				
			}catch(Exception e){
				Utils.showLogD(true, "codapay pay tracking error:"+e.getMessage());
			}
		}
	};
	/**
	 * Uses mContext with no fallback; if it is null this throws, onCreate catches it, and initView
	 * never runs.
	 */
	private void initDataForArray() {
		callbackUrl = mContext.getResources().getString(
				ResourceUtil.getStringId(mContext, "ddl_codapay_callback_release_url"));
		callbackUrlSandbox = mContext.getResources().getString(
				ResourceUtil.getStringId(mContext, "ddl_codapay_callback_sandbox_url"));
	}

	private void getIntentParam() {
		mContext = AlteRioSDK.getInstance().getContext();
		bundle = getIntent().getExtras();
		txnId = bundle.getString("codapay_txn_key");
		sandbox = bundle.getBoolean("sandbox_key");
		mItemInfo = (ItemInfo) bundle.getSerializable("codapay_item_key");
	}

	@SuppressLint("SetJavaScriptEnabled") private void loadPage() {
		// If the transaction or either URL is missing, the screen closes without loading anything.
		if (txnId == null || callbackUrl == null || callbackUrlSandbox == null) {
			finish();
			return;
		}
		String url = callbackUrl;
		if (sandbox) {
			url = callbackUrlSandbox;
		}
		// Example: base "B" with txnId "T1" gives "B?type=3&browser_type=mobile-web&txn_id=T1";
		// txnId is appended without encoding.
		url = url + "?type=3&browser_type=mobile-web&txn_id=";
		url = url + txnId;
		Utils.showLogD(true, "codapay load web view mUrl:" + url);
		cpWebView.loadUrl(url);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		// The close ID is resolved against mContext, the same context initView used to attach this
		// listener.
		if (id == ResourceUtil.getId(mContext, "ddl_pay_web_close")) {
			finish();
		} 
	}
}
