/*
 * Runs a Google Play in-app purchase and reports it to a game server for crediting. getInstance
 * builds one shared manager, and its constructor starts billing setup. pay stores the order
 * details in fields and posts a message to the handler, which runs startPay to build an order id
 * and launch the purchase flow. The purchase listener either shows an error dialog or starts a
 * CoinRequestThread. That thread posts a signed form to the callback URL, consumes the purchase
 * when the server accepts it, and reports back through toasts. The order fields are shared by
 * every later step, so they always hold the values of the most recent pay call.
 */
package com.alterio.sdk;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Base64;
import android.util.Log;
import android.widget.Toast;

import com.alterio.sdk.data.UserInfo;
import com.alterio.sdk.gpPayUtil.IabHelper;
import com.alterio.sdk.gpPayUtil.IabResult;
import com.alterio.sdk.gpPayUtil.Inventory;
import com.alterio.sdk.gpPayUtil.PostAsync;
import com.alterio.sdk.gpPayUtil.Purchase;
import com.alterio.sdk.util.LoadingDialog;
import com.alterio.sdk.util.ResourceUtil;
import com.alterio.sdk.util.Strings;
import com.alterio.sdk.util.UtilMD5;
import com.alterio.sdk.util.Utils;
import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class GPPayManager {

	private static final String TAG = "GpPay";

	/**
	 * Shared instance. onDestroy clears it, but only when a billing helper exists.
	 */
	public static GPPayManager mInstance = null;

	/**
	 * startPay casts this to Activity to launch the purchase flow, so it must be an Activity for
	 * purchases to start. It is also used for toasts, dialogs and string lookups.
	 */
	public Context mContext = null;

	public IabHelper mIabHelper;

	private String mProductID = null;
	private double mPrice = 0;
	private int mDiamond = 0;
	private String mServerID = null;
	private String mExtraData = null;
	private String mGameCode = null;
	/**
	 * These two values are static and are filled from a purchase only while empty, or by the
	 * setters below. Nothing here resets them after a request, so once set they are sent again
	 * with later purchases.
	 */
	private static String purchaseData = null;
	private static String dataSignature = null;
	private long mDataTime = 0;
	/**
	 * When true, the sandbox callback URL is used, the order id ends in 0 instead of 1, and LogD
	 * stays silent.
	 */
	private boolean mSandbox = false;
	/**
	 * Built in startPay. It is sent as OrderId and is also the first part of the signed string.
	 */
	private String ddlOrderID = "";
	private UserInfo mUserInfo = null;
	private String mAccountID = null;
	private final static String FBPAY = "Android_Google_pay";

	/**
	 * Appended last to the string that is MD5-hashed into the Sign field.
	 */
	private final static String caculate = "SIGN_SALT_PLACEHOLDER";

	public GooglePayCallBack mGooglePayCallBack = null;
	public String mGPCallBackURL = null;
	public String mGPCallBackURLSandbox = null;
	public String mGpBase64key = null;

	/**
	 * The arguments are used only on the first call. Later calls return the existing instance and
	 * ignore new keys, URLs and callbacks until onDestroy clears it.
	 */
	public static synchronized GPPayManager getInstance(Context context, String gpBase64key,
			String callbackUrl, String callbackUrlSandbox, GooglePayCallBack googlePayCallBack) {
		Log.d(TAG, "GPPayManager Instance");
		if (mInstance == null) {
			synchronized (GPPayManager.class) {
				Log.d(TAG, "GPPayManager mInstance is null");
				mInstance = new GPPayManager(context, gpBase64key, callbackUrl, callbackUrlSandbox,
						googlePayCallBack);
			}
		}
		return mInstance;
	}

	private GPPayManager(Context context, String gpBase64key, String callbackUrl,
			String callbackUrlSandbox, GooglePayCallBack googlePayCallBack) {
		LogD(mSandbox, "new GPPayManager");
		this.mContext = context;
		this.mGooglePayCallBack = googlePayCallBack;
		this.mGPCallBackURL = callbackUrl;
		this.mGPCallBackURLSandbox = callbackUrlSandbox;
		this.mGpBase64key = gpBase64key;
		// Setup starts at once. Its listener only logs, so a failed setup still leaves the helper
		// set.
		this.initIapHelper(mGpBase64key);
	}

	/**
	 * If constructing or starting the helper throws, the helper becomes null and a toast is shown.
	 * pay and startPay check for null and call this again.
	 */
	private void initIapHelper(String gpBase64key) {
		LogD(mSandbox, "GPPayManager initIapHelper gpBase64key:" + gpBase64key);
		try {
			Utils.showLogD(true, "initIaphelper context:" + mContext.toString());
			mIabHelper = new IabHelper(mContext, gpBase64key);
			mIabHelper.enableDebugLogging(true);
			LogD(mSandbox, "Starting setup.");
			mIabHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					LogD(mSandbox, "Setup finished.");
					if (!result.isSuccess()) {
						// Oh noes, there was a problem.
						LogD(mSandbox, "Setup failed.Problem setting up in-app billing: " + result);
					} else if (mIabHelper != null) {
						LogD(mSandbox, "Setup successful. Querying inventory.");
					}
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
			mIabHelper = null;
			Toast.makeText(mContext, ResourceUtil.getStringId(mContext, "ddl_google_pay_init_Error"),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Stores every order value for the later steps. If the helper is null, this only retries setup
	 * and starts no purchase, so the caller must call pay again. Otherwise GP_MSG_PAY makes
	 * startPay run on the handler's thread.
	 */
	public void pay(UserInfo user, String serverId, String accountId, String extra, String productId,
			double price, int diamond, String gameCode, boolean sandbox) {
		mUserInfo = user;
		mServerID = serverId;
		mAccountID = accountId;
		mExtraData = extra;
		mProductID = productId;
		mPrice = price;
		mDiamond = diamond;
		mGameCode = gameCode;
		mSandbox = sandbox;
		
		if (mIabHelper == null) {
			initIapHelper(mGpBase64key);
		}else {
			gpPayHandler.sendEmptyMessage(GP_MSG_PAY);
		}
	}

	private final static int GP_MSG_PAY = 102;
	final static public int GP_MSG_PAY_RESULT = 103;
	final static public int GPPAY_MSG_SHOWLODING = 104;
	final static public int GPPAY_MSG_HIDELODING = 105;

	@SuppressLint("HandlerLeak")
	private Handler gpPayHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			int code = msg.what;
			LogD(mSandbox, "GPPayManager code:" + code);
			switch (code) {
			case GP_MSG_PAY:
				startPay();
				break;
			case GP_MSG_PAY_RESULT:
				String message = (String) msg.obj;
				LogD(mSandbox, "GP_MSG_PAY_RESULT message:" + message + "===Context:"
						+ mContext.toString());
				Toast.makeText(mContext, message, Toast.LENGTH_LONG).show();
				break;
			case GPPAY_MSG_SHOWLODING:
				LogD(mSandbox, "GPPAY_MSG_SHOWLODING Context:" + mContext.toString());
				LoadingDialog.show(mContext);
				break;
			case GPPAY_MSG_HIDELODING:
				LoadingDialog.hideLoading();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Returns without any feedback in these cases: the key is empty; the game code, callback,
	 * extra data or user is missing; price or diamond is zero; or the product id is empty.
	 */
	private synchronized void startPay() {
		LogD(mSandbox, "startPay.");
		try {
			if (Strings.isEmpty(mGpBase64key)) {
				return;
			}	
			if (mIabHelper == null) {
				initIapHelper(mGpBase64key);
			} else {
				if (mIabHelper == null || Strings.isEmpty(mGameCode)
						|| Strings.isEmpty(mGooglePayCallBack) || Strings.isEmpty(mExtraData)
						|| mUserInfo == null || mPrice == 0 || mDiamond == 0) {
					return;
				}
				String mPuid = mUserInfo.getUserId();
				mDataTime = System.currentTimeMillis();
				// Live orders are marked 1 and sandbox orders 0.
				int mSandboxInt = 1;
				if (mSandbox) {
					mSandboxInt = 0;
				}
				// For example, game code g1, extra e, user 42, time 1000, live gives
				// "g1_a_e_42_1000_1".
				ddlOrderID = mGameCode + "_a" + "_" + mExtraData + "_" + mPuid + "_" + mDataTime
						+ "_" + mSandboxInt;
				LogD(mSandbox, "Start pay orderid:" + ddlOrderID + "====mProductId:" + mProductID
						+ "====Price:" + mPrice + "====Diamond:" + mDiamond);
				if (Strings.isEmpty(mProductID)) {
					return;
				}
				// Request code 10001. The extra data goes as the developer payload. The loading
				// dialog is shown only after the flow is launched.
				mIabHelper.launchPurchaseFlow((Activity) mContext, mProductID, 10001,
						mPurchaseFinishedListener, mExtraData);
				gpPayHandler.sendEmptyMessage(GPPAY_MSG_SHOWLODING);
			}

		} catch (Exception e) {
			// Disposing and nulling the helper makes the next pay call run setup again.
			e.printStackTrace();
			LogD(mSandbox, "Start pay Exception:" + e.getMessage());
			if (mIabHelper != null) {
				mIabHelper.dispose();
				mIabHelper = null;
			}
		}
	}

	/** Listener that's called when the Google Play purchase flow finishes */
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// A failure that still carries a purchase is reported to the server. Response 7 (already
		// owned) looks up the owned purchase and reports it, so it can be consumed. Responses 3 to
		// 6 show a dialog. Any other failure code is only logged.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			if (result.isFailure()) {
				LogD(mSandbox, "OnIabPurchaseFinishedListener result isFailure and response is :"
						+ result.getResponse());
				if (purchase!= null) {
					LogD(mSandbox,
							"OnIabPurchaseFinishedListener result isFailure and purchase is not null.");
					CoinRequestThread coinRequestThread = new CoinRequestThread(purchase);
					coinRequestThread.start();
				} else if (result.getResponse() == 7) { // BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED
					LogD(mSandbox,
							"OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
					mIabHelper.queryInventoryAsync(true, Arrays.asList(mProductID), new IabHelper.QueryInventoryFinishedListener() {
						public void onQueryInventoryFinished(IabResult result, Inventory inv) {
							// Reads the current product id, which a later pay call may have
							// changed.
							if (mProductID != null && mProductID.length() > 0
									&& mProductID != "") {
								Purchase purchase = inv.getPurchase(mProductID);
								if (purchase != null) {
									LogD(mSandbox,
											"OnIabPurchaseFinishedListener finish gp flow and start the coinRequest task2"
													+ mProductID);

									CoinRequestThread coinRequestTask = new CoinRequestThread(purchase);
									coinRequestTask.start();
								}			
							}
						}
						});
				} else if (result.getResponse() == 3) { // BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE
					LogD(mSandbox,
							"OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
					String title = getStrings("ddl_google_pay_response_title");
					String message = getStrings("ddl_google_pay_response_result_billing_unavailable");
					showDialog(title, message);

				} else if (result.getResponse() == 5) { // BILLING_RESPONSE_RESULT_DEVELOPER_ERROR
					LogD(mSandbox,
							"OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
					String title = getStrings("ddl_google_pay_response_title");
					String message = getStrings("ddl_google_pay_response_result_developer_error");
					showDialog(title, message);

				} else if (result.getResponse() == 6) { // BILLING_RESPONSE_RESULT_ERROR
					LogD(mSandbox,
							"OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ERROR");
					String title = getStrings("ddl_google_pay_response_title");
					String message = getStrings("ddl_google_pay_response_result_error");
					showDialog(title, message);

				} else if (result.getResponse() == 4) { // BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE
					LogD(mSandbox,
							"OnIabPurchaseFinishedListener result response is BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
					String title = getStrings("ddl_google_pay_response_title");
					String message = getStrings("ddl_google_pay_response_result_item_unavailable");
					showDialog(title, message);
				}
				
			} else {
				LogD(mSandbox, "OnIabPurchaseFinishedListener finish gp flow and start the coinRequest task1");
				CoinRequestThread coinRequestTask = new CoinRequestThread(purchase);
				coinRequestTask.start();
			}
		}
	};

	/**
	 * Does the server call off the main thread. It may block while the post runs, and it talks to
	 * the UI only through gpPayHandler.
	 */
	class CoinRequestThread extends Thread {

		private Purchase purchase;

		public CoinRequestThread(Purchase _purchase) {
			this.purchase = _purchase;
		}

		public void run() {
			gpPayHandler.sendEmptyMessage(GPPAY_MSG_SHOWLODING);
			String result = sendCoinRequest(purchase);
			handleResult(result);
		}

		/**
		 * Builds a JSON text from seven purchase fields by string joining. Any exception gives
		 * null.
		 */
		private String getPurchaseDate(Purchase purchase) {
			String data = null;
			try {
				data = "{\"orderId\":\"";
				data += purchase.getOrderId();
				data += "\",\"packageName\":\"";
				data += purchase.getPackageName();
				data += "\",\"productId\":\"";
				data += purchase.getSku();
				data += "\",\"purchaseTime\":";
				data += purchase.getPurchaseTime();
				data += ",\"purchaseState\":";
				data += purchase.getPurchaseState();
				data += ",\"developerPayload\":\"";
				data += purchase.getDeveloperPayload();
				data += "\",\"purchaseToken\":\"";
				data += purchase.getToken();
				data += "\"}";
			} catch (Exception e) {
				e.printStackTrace();
				data = null;
			}
			return data;
		}

		/**
		 * Returns "" when the purchase or callback URL is null. If the post throws, it returns the
		 * exception message, which handleResult then tries to parse as JSON.
		 */
		private String sendCoinRequest(Purchase purchase) {
			LogD(mSandbox, "CoinRequestTask doInBackground sendCoinRequest");
			String callResult = "";
			if (purchase == null) {
				return callResult;
			} else {
				String mThirdOrderId = purchase.getOrderId();
				String mUserID = mUserInfo.getUserId();
				String mPurchaseTime = String.valueOf(purchase.getPurchaseTime());
				String mStoreTransaction = Base64.encodeToString(purchase.getOriginalJson().getBytes(), Base64.DEFAULT);
				// The parts are joined with no separators. Price is a double, so 1 becomes "1.0"
				// and 0.99 stays "0.99". The server must rebuild exactly this string to check the
				// hash.
				String mSignString = ddlOrderID + mThirdOrderId + mUserID + mPrice + mDiamond
						+ caculate;
				LogD(mSandbox, "orderID:" + ddlOrderID
						+ "===mThirdOrderId:" + mThirdOrderId);
				String mSign = UtilMD5.getMD5(mSignString);
				LogD(mSandbox, "mSign:" + mSign);
				if (purchaseData == null || purchaseData.length() <= 0) {
					LogD(mSandbox, "purchaseData is null reget purchaseData");
					purchaseData = getPurchaseDate(purchase);
				}
				if (dataSignature == null || dataSignature.length() <= 0) {
					LogD(mSandbox, "dataSignature is null reget dataSignature");
					dataSignature = purchase.getSignature();
				}
				String mCallurl = mGPCallBackURL;
				if (mSandbox) {
					mCallurl = mGPCallBackURLSandbox;
				}
				LogD(mSandbox, "mCallurl:" + mCallurl);
				int version = 1;
				int signatureFrom = 0;

				// Counts the base64 padding of the signature. "==" is tested first because it also
				// ends in "=". Two gives 2, one gives 1, none gives 0.
				if (dataSignature.endsWith("==")) {
					signatureFrom = 2;
				} else if (dataSignature.endsWith("=")) {
					signatureFrom = 1;
				}
				// Type "a", Channel "gp", CurrencyType "USD" and Version 1 are fixed. Price goes
				// in as a double, the same way as in the signed string.
				String postData = String
						.format("OrderId=%s&ThirdOrderId=%s&Puid=%s&ServerId=%s&AccountId=%s&Gamecoins=%s&ProductId=%s&Price=%s&Extra=%s&DataTime=%s&StoreTransaction=%s&Type=%s&Channel=%s&Gamecode=%s&Sign=%s&CurrencyType=%s&INAPPPURCHASEDATA=%s&INAPPDATASIGNATURE=%s&Version=%s&signatureFrom=%s",
								ddlOrderID, mThirdOrderId, mUserID, mServerID, mAccountID,
								mDiamond, purchase.getSku(), mPrice, mExtraData, mPurchaseTime,
								mStoreTransaction, "a", "gp", mGameCode, mSign, "USD", purchaseData,
								dataSignature, version, signatureFrom);
				LogD(mSandbox, "mCallurl:" + mCallurl + "===postData:" + postData);
				if (mCallurl != null) {
					PostAsync postAsync = new PostAsync();
					postAsync.setUri(mCallurl);
					postAsync.setPostData(postData);
					try {
						// get() blocks this worker thread until the async post completes.
						callResult = postAsync.execute().get();
						LogD(mSandbox, "mCall result:" + callResult);
					} catch (Exception ex) {
						callResult = ex.getMessage();
						LogD(mSandbox,
								"CoinRequestTask onPostExecute Exception:" + callResult);
					}
				}
			}
			return callResult;
		}

		private void handleResult(String result) {
			// An empty reply returns here and leaves the loading dialog showing.
			if (result == "" || result.length() <= 0) {
				return;
			}
			LogD(mSandbox, "CoinRequestTask onPostExecute result is:" + result);
			try {
				JSONObject jobj = new JSONObject(result);
				int code = jobj.getInt("result");
				// Result 0 consumes the purchase, shows success and hides loading. It then logs
				// analytics only for a positive price.
				if (code == 0) {
					mIabHelper.consumeSynchronize(purchase);
					Message msg = new Message();
					msg.what = GP_MSG_PAY_RESULT;
					msg.obj = getStrings("ddl_google_pay_result_ok");
					gpPayHandler.sendMessage(msg);
					gpPayHandler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
					if (mPrice > 0) {
						analytic();
					}
				} else if (code == 4 || code == 6) { // 订单已存在或者终结
					// Consuming here as well lets the item be bought again even though the server
					// credits nothing new, and no toast is shown.
					mIabHelper.consumeSynchronize(purchase);
					Utils.showLogD(mSandbox,
							"CoinRequestTask onPostExecute orderId is exist purchase id ");
					gpPayHandler.sendEmptyMessage(GPPAY_MSG_HIDELODING);

				} else if (code != 0) {
					// Any other code shows the failure text with the code appended. The purchase
					// is not consumed, so it stays owned.
					Message msg = new Message();
					msg.what = GP_MSG_PAY_RESULT;
					msg.obj = getStrings("ddl_google_pay_result_failed") + " code:" + code;
					gpPayHandler.sendMessage(msg);
					gpPayHandler.sendEmptyMessage(GPPAY_MSG_HIDELODING);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				LogD(mSandbox, "CoinRequestTask onPostExecute JSONException :" + e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				LogD(mSandbox, "CoinRequestTask onPostExecute Exception :" + e.getMessage());
			}

		}

		/**
		 * Logs two Facebook events valued at the price in USD, then sends the price and a
		 * "uid"-prefixed user id to the SDK event callback. Any exception is ignored.
		 */
		private void analytic() {
			try {
				Bundle params = new Bundle();
				params.putString("fb_currency", "USD");
				params.putString("fb_content_type", "Success");
				params.putString("fb_content_id", "Google_Android_Payment");
				AppEventsLogger logger = AppEventsLogger.newLogger(mContext);
				logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_PAYMENT_INFO, mPrice, params);
				logger.logEvent(FBPAY, mPrice, params);

				Utils.showLogD(mSandbox, "facebook trace google pay price:" + mPrice);

				// Reads the user from AlteRioSDK, not from the mUserInfo passed to pay.
				String mPuid = AlteRioSDK.getInstance().getUserInfo().getUserId();
				
				JSONObject valuePayload = new JSONObject();
				valuePayload.put("price", String.valueOf(mPrice));
				valuePayload.put("puid", "uid" + mPuid);
				AlteRioSDK.getInstance().eventCallBack.eventCallback("sdk_google_pay_android", valuePayload.toString());
				Utils.showLogD(mSandbox, "kochava track google pay price:" + mPrice);

			} catch (Exception e) {
			}
		}
	}

	/**
	 * Does nothing when the helper is already null. Clearing mInstance lets the next getInstance
	 * call build a new manager with fresh arguments.
	 */
	public void onDestroy() {
		if (mIabHelper != null) {
			mIabHelper.dispose();
			mIabHelper = null;
			mInstance = null;
			Log.d("DDLLog", "mIabHelper dispose");
		}
	}

	/**
	 * startPay requires this to be set before it launches a purchase.
	 */
	public interface GooglePayCallBack {

		void onHandleResult(IabHelper mHelper, Purchase purchase, String orderId);

	}

	private String getStrings(String string) {
		// Resolves the resource name to an id first. The name must exist as a string resource.
		return mContext.getResources().getString(Utils.getStringId(mContext, string));
	}

	private void showDialog(String titile, String msg) {
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setTitle(titile);
		builder.setMessage(msg);
		AlertDialog alertDialog = builder.create();
		alertDialog.show();
	}

	public void setPurchaseData(String data) {
		purchaseData = data;
	}

	public void setDataSignature(String signature) {
		dataSignature = signature;
	}
	
	/**
	 * Logs only when sandbox is false, so sandbox purchases write nothing through this method.
	 */
	public static void LogD(boolean sandbox, String msg){
		if (!sandbox) {
			Log.d(TAG, "======" + msg);
		}
	}

}
