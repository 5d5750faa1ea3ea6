/*
 * Runs the Google Play purchase screen for one order. onCreate reads the order's user, server,
 * account, game code and extra data from the intent, loads the product and key resources, shows
 * the layout and then installs a new shared AlteRioSDK.gpPayManager bound to this activity, in
 * that order. A product tap fills productID, price and diamond, and pay() passes them with the
 * intent data to AlteRioSDK.gpPay. Activity results go back through AlteRioSDK.onActivityResultGP.
 * The fields are filled once in onCreate and read by the click and pay methods.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Toast;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.IabHelper;
import com.alterio.sdk.gpPayUtil.Purchase;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Utils;

/**
 * Screen offering six fixed Google Play products; a tap on one starts a purchase through the
 * shared AlteRioSDK.gpPayManager, which this activity replaces on start and rebuilds on destroy.
 */
public class AlteRioGooglePayActivity extends Activity implements View.OnClickListener {
	/**
	 * Key text from the google_pay_public_key string resource; initGP passes it to
	 * GPPayManager.getInstance.
	 */
	private String base64EncodedPublicKey;
	private String base64EncodedPublicKeyTest;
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
	 * Parallel arrays read by button number: item_1 uses index 0 through item_6 at index 5, so
	 * each resource array needs six entries in matching order.
	 */
	private String[] productIds = null;
	private String[] productPrices = null;
	private int[] productAmounts = null;
	/**
	 * Selection state set by onClick and read by pay; all three are overwritten on each product
	 * tap.
	 */
	private double price = 0;
	private int diamond = 0;

	private String productID = null;

	private String callBackUrl = null;
	private String callBackUrlTest = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// initDataForArray must run before initGP, which passes the key and callback URLs it
		// loads; a throw in any step skips the steps after it.
		try {
			// 1获得intent参数
			getIntentParam();
			// 2初始化数组数据
			initDataForArray();
			// 3显示view界面
			showView();
			// 4初始化gp实例
			initGP();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Without extras getExtras returns null, so the first bundle read throws and onCreate's catch
	 * skips the remaining steps; a missing sandbox_key reads as false.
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

	private void initDataForArray() {
		// Falls back to the SDK's context field when getContext() returned null.
		Context mContext_Param = mContext == null ? AlteRioSDK.getInstance().context
				: mContext;
		base64EncodedPublicKey = mContext_Param.getResources().getString(
				ResourceUtil.getStringId(mContext_Param,
						"google_pay_public_key"));
		base64EncodedPublicKeyTest = mContext_Param.getResources().getString(
				ResourceUtil.getStringId(mContext_Param,
						"google_pay_public_key_test"));
		productIds = mContext_Param.getResources().getStringArray(
				ResourceUtil.getStringArray(mContext_Param,
						"ddl_google_pay_productId"));
		productPrices = mContext_Param.getResources().getStringArray(
				ResourceUtil.getStringArray(mContext_Param,
						"ddl_google_pay_price"));
		// The game-coin array is read with getIntArray, so its items must be integers; its id is
		// looked up by name just like the two string arrays.
		productAmounts = mContext_Param.getResources().getIntArray(
				ResourceUtil.getStringArray(mContext_Param,
						"ddl_google_pay_gamecoin"));
		callBackUrl = mContext_Param.getResources().getString(
				ResourceUtil.getStringId(mContext_Param,
						"ddl_google_pay_callback_url"));
		callBackUrlTest = mContext_Param.getResources().getString(
				ResourceUtil.getStringId(mContext_Param,
						"ddl_google_pay_callback_url_test"));
	}

	public void showView() {
		Context mContext_Param = mContext == null ? AlteRioSDK.getInstance().context
				: mContext;
		// 得到LayoutInflater实例
		LayoutInflater inflater = (LayoutInflater) mContext_Param
				.getSystemService("layout_inflater");

		View view = inflater.inflate(
				ResourceUtil.getLayoutId(mContext_Param, "ddl_google_pay"),
				null);
		// Each of the seven buttons below is found by resource name and sends its clicks to
		// onClick.
		setContentView(view);
		view.findViewById(
				ResourceUtil.getId(mContext_Param, "ddl_google_pay_item_1"))
				.setOnClickListener(this);
		view.findViewById(
				ResourceUtil.getId(mContext_Param, "ddl_google_pay_item_2"))
				.setOnClickListener(this);
		view.findViewById(
				ResourceUtil.getId(mContext_Param, "ddl_google_pay_item_3"))
				.setOnClickListener(this);
		view.findViewById(
				ResourceUtil.getId(mContext_Param, "ddl_google_pay_item_4"))
				.setOnClickListener(this);
		view.findViewById(
				ResourceUtil.getId(mContext_Param, "ddl_google_pay_item_5"))
				.setOnClickListener(this);
		view.findViewById(
				ResourceUtil.getId(mContext_Param, "ddl_google_pay_item_6"))
				.setOnClickListener(this);
		view.findViewById(
				ResourceUtil.getId(mContext_Param, "ddl_pay_close_button"))
				.setOnClickListener(this);
	}

	private void initGP() {
		Utils.showLogD(true, "gp_A initGP + AlteRioGooglePayActivity："
				+ this.toString());
		// 4初始化gp实例
		AlteRioSDK.gpPayManager.onDestroy();
		AlteRioSDK.gpPayManager = null;
		try {
			AlteRioSDK.gpPayManager = GPPayManager.getInstance(
					this,
					base64EncodedPublicKey,
					callBackUrl,
					callBackUrlTest,
					new GPPayManager.GooglePayCallBack() {
						@Override
						public void onHandleResult(final IabHelper iabhelper,
								final Purchase purchase, final String result) {

						}

					});
		} catch (Exception e) {
			e.printStackTrace();
			// On a failed init a short toast shows the init error string and the shared manager is
			// left null.
			Toast.makeText(this,
					ResourceUtil.getStringId(this, "ddl_google_pay_init_Error"),
					Toast.LENGTH_SHORT).show();
			AlteRioSDK.gpPayManager = null;
		}
	}

	@Override
	public void onClick(View v) {
		// Returns before any button is handled, the close button included, when an array is
		// missing.
		if (productIds == null || productPrices == null
				|| productAmounts == null || productIds.length < 0
				|| productPrices.length < 0 || productAmounts.length < 0)
			return;
		// Ids are resolved by name on each click and compared with the tapped view's id; for
		// example, a tap on item_3 takes productIds[2], parses productPrices[2] such as "4.99"
		// into 4.99 and takes productAmounts[2].
		if (v.getId() == ResourceUtil.getId(mContext,
				"ddl_google_pay_item_1")) {
			productID = productIds[0];
			price = Double.parseDouble(productPrices[0]);
			diamond = productAmounts[0];
		} else if (v.getId() == ResourceUtil.getId(mContext,
				"ddl_google_pay_item_2")) {
			productID = productIds[1];
			price = Double.parseDouble(productPrices[1]);
			diamond = productAmounts[1];
		} else if (v.getId() == ResourceUtil.getId(mContext,
				"ddl_google_pay_item_3")) {
			productID = productIds[2];
			price = Double.parseDouble(productPrices[2]);
			diamond = productAmounts[2];
		} else if (v.getId() == ResourceUtil.getId(mContext,
				"ddl_google_pay_item_4")) {
			productID = productIds[3];
			price = Double.parseDouble(productPrices[3]);
			diamond = productAmounts[3];
		} else if (v.getId() == ResourceUtil.getId(mContext,
				"ddl_google_pay_item_5")) {
			productID = productIds[4];
			price = Double.parseDouble(productPrices[4]);
			diamond = productAmounts[4];
		} else if (v.getId() == ResourceUtil.getId(mContext,
				"ddl_google_pay_item_6")) {
			productID = productIds[5];
			price = Double.parseDouble(productPrices[5]);
			diamond = productAmounts[5];
		} else if (v.getId() == ResourceUtil.getId(mContext,
				"ddl_pay_close_button")) {
			// Clearing the selection makes the check below skip pay as the activity finishes.
			productID = null;
			price = 0.0;
			finish();
		}

		// Buys only with a positive price and a product id; a price string of "0" or a close tap
		// makes no purchase.
		if (price > 0 && productID != null) {
			pay();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		Utils.showLogD(true,
				"GpActivity onActivityResult requestCode:" + requestCode
						+ "==resultCode:" + resultCode);
		// Every result is forwarded, whatever its request code, for the SDK to route.
		AlteRioSDK.onActivityResultGP(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Utils.showLogD(true, "gp_A onDestroy");
		// After this teardown, initGooglePay sets up the shared manager again for use outside this
		// screen.
		AlteRioSDK.gpPayManager.onDestroy();
		AlteRioSDK.gpPayManager = null;
		AlteRioSDK.initGooglePay();
	}

	// 支付操作
	public synchronized void pay() {
		Utils.showLogD(true, "start pay method.");
		try {
			// pay is skipped when extraDate or the user is missing or gameCode is null or empty;
			// serverId and accountId are passed even when null.
			if (extraDate != null && gameCode != null
					&& gameCode.length() > 0 && mUserInfo != null) {
				AlteRioSDK.gpPay(mUserInfo, serverId, accountId, extraDate,
						productID, price, diamond, gameCode);
			}
		} catch (Exception e) {
			// A failure in gpPay tears down the shared manager without clearing the field.
			AlteRioSDK.gpPayManager.onDestroy();
			e.printStackTrace();
		}

	}
}
