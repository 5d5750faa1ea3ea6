package com.alterio.sdk.gpPayUtil;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * 应用内支付助手：绑定 Google Play 的账单服务（IInAppBillingService，版本 3），
 * 发起购买、处理购买界面的返回（onActivityResult）、查询已购商品、消耗购买。
 * 返回的购买数据用构造时给的 base64 公钥校验签名（SHA1withRSA）。
 */
public class IabHelper {

	// Play 账单服务的响应码
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;

	// 本助手自身的错误码
	public static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	public static final int IABHELPER_BAD_RESPONSE = -1002;
	public static final int IABHELPER_VERIFICATION_FAILED = -1003;
	public static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	public static final int IABHELPER_UNKNOWN_ERROR = -1008;

	public static final String RESPONSE_CODE = "RESPONSE_CODE";
	public static final String RESPONSE_BUY_INTENT = "BUY_INTENT";
	public static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
	public static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
	public static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
	public static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
	public static final String ITEM_TYPE_INAPP = "inapp";

	private static final int API_VERSION = 3;

	boolean mDebugLog = false;
	String mDebugTag = "IabHelper";

	Context mContext;
	String mSignatureBase64;
	IInAppBillingService mService;
	ServiceConnection mServiceConn;
	boolean mDisposed = false;

	int mRequestCode;
	OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public IabHelper(Context ctx, String base64PublicKey) {
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable) {
		mDebugLog = enable;
	}

	/**
	 * 绑定账单服务并询问是否支持应用内购买；结果交给 listener（主线程）。
	 */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("Starting in-app billing setup.");
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				logDebug("Billing service disconnected.");
				mService = null;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service) {
				if (mDisposed) {
					return;
				}
				logDebug("Billing service connected.");
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try {
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				} catch (Exception e) {
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				if (listener != null) {
					listener.onIabSetupFinished(new IabResult(response,
							response == BILLING_RESPONSE_RESULT_OK ? "Setup successful." : "Error checking for billing v3 support."));
				}
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		boolean bound = false;
		try {
			bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		} catch (Exception e) {
			logError("bindService failed: " + e);
		}
		if (!bound && listener != null) {
			listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable on device."));
		}
	}

	public void dispose() {
		logDebug("Disposing.");
		if (mServiceConn != null && mContext != null) {
			try {
				mContext.unbindService(mServiceConn);
			} catch (Exception e) {
				logError("unbindService: " + e);
			}
		}
		mDisposed = true;
		mContext = null;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * 向账单服务要购买界面（BUY_INTENT）并以 requestCode 打开；界面的结果经宿主 Activity 的
	 * onActivityResult 交回 handleActivityResult。服务不可用或拒绝时直接把响应码交给 listener。
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String extraData) {
		logDebug("Launching purchase flow for item: " + sku);
		if (mService == null) {
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
					"Billing service unavailable."), null);
			return;
		}
		try {
			Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku,
					ITEM_TYPE_INAPP, extraData);
			int response = getResponseCodeFromBundle(buyIntentBundle);
			if (response != BILLING_RESPONSE_RESULT_OK) {
				logError("Unable to buy item, Error response: " + response);
				listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
				return;
			}
			PendingIntent pendingIntent = buyIntentBundle.getParcelable(RESPONSE_BUY_INTENT);
			logDebug("Launching buy intent for " + sku + ". Request code: " + requestCode);
			mRequestCode = requestCode;
			mPurchaseListener = listener;
			act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
		} catch (android.os.RemoteException e) {
			logError("RemoteException while launching purchase flow for sku " + sku);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
					"Remote exception while starting purchase flow"), null);
		} catch (Exception e) {
			logError("Failed to send intent for sku " + sku + ": " + e);
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent."), null);
		}
	}

	/**
	 * 购买界面的结果。不是本助手发起的 requestCode 时返回 false。
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != mRequestCode) {
			return false;
		}
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		mPurchaseListener = null;
		if (listener == null) {
			logError("No purchase in progress for request " + requestCode);
			return true;
		}
		if (data == null) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in IAB result"), null);
			return true;
		}
		int responseCode = getResponseCodeFromIntent(data);
		String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
		String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
		logDebug("Purchase result: resultCode " + resultCode + ", response " + responseCode);
		if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
			if (purchaseData == null || dataSignature == null) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_ERROR,
						"IAB returned null purchaseData or dataSignature"), null);
				return true;
			}
			Purchase purchase;
			try {
				purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, dataSignature);
			} catch (Exception e) {
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data."), null);
				return true;
			}
			if (!verifyPurchase(purchaseData, dataSignature)) {
				// 签名不符：购买仍交出，由服务器一方判定
				logError("Purchase signature verification FAILED for sku " + purchase.getSku());
				listener.onIabPurchaseFinished(new IabResult(IABHELPER_VERIFICATION_FAILED,
						"Signature verification failed for sku " + purchase.getSku()), purchase);
				return true;
			}
			logDebug("Purchase signature successfully verified.");
			listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"), purchase);
		} else if (resultCode == Activity.RESULT_OK) {
			listener.onIabPurchaseFinished(new IabResult(responseCode, "Problem purchashing item."), null);
		} else if (resultCode == Activity.RESULT_CANCELED) {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_USER_CANCELLED, "User canceled."), null);
		} else {
			listener.onIabPurchaseFinished(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE,
					"Unknown purchase response."), null);
		}
		return true;
	}

	/**
	 * 在后台线程查询已购未消耗的商品，结果交给主线程的 listener。只取购买记录，商品详情不查。
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
			final QueryInventoryFinishedListener listener) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory inv = new Inventory();
				IabResult result;
				try {
					if (mService == null) {
						throw new IllegalStateException("Billing service not connected");
					}
					Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, null);
					int response = getResponseCodeFromBundle(owned);
					if (response == BILLING_RESPONSE_RESULT_OK) {
						ArrayList<String> dataList = owned.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
						ArrayList<String> sigList = owned.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
						for (int i = 0; i < dataList.size(); i++) {
							inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), sigList.get(i)));
						}
						result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
					} else {
						result = new IabResult(response, "Error refreshing inventory (querying owned items).");
					}
				} catch (Exception e) {
					result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Error refreshing inventory: " + e);
				}
				logDebug("Inventory query: " + result + " skus asked: " + moreSkus);
				final IabResult res = result;
				handler.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(res, inv);
					}
				});
			}
		}).start();
	}

	/**
	 * 在调用线程上消耗一笔购买，使同一商品可再次购买。
	 */
	public void consumeSynchronize(Purchase purchase) {
		try {
			String token = purchase.getToken();
			if (mService == null || token == null || token.length() == 0) {
				logError("Can't consume " + purchase.getSku() + ": no service or no token");
				return;
			}
			int response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			if (response == BILLING_RESPONSE_RESULT_OK) {
				logDebug("Successfully consumed sku: " + purchase.getSku());
			} else {
				logError("Error consuming sku " + purchase.getSku() + ", response " + response);
			}
		} catch (Exception e) {
			logError("Error consuming sku " + purchase.getSku() + ": " + e);
		}
	}

	boolean verifyPurchase(String signedData, String signature) {
		try {
			PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
					new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
			Signature sig = Signature.getInstance("SHA1withRSA");
			sig.initVerify(key);
			sig.update(signedData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		} catch (Exception e) {
			logError("Signature check error: " + e);
			return false;
		}
	}

	int getResponseCodeFromBundle(Bundle b) {
		Object o = b.get(RESPONSE_CODE);
		if (o == null) {
			return BILLING_RESPONSE_RESULT_OK;
		} else if (o instanceof Integer) {
			return ((Integer) o).intValue();
		} else if (o instanceof Long) {
			return (int) ((Long) o).longValue();
		}
		return IABHELPER_BAD_RESPONSE;
	}

	int getResponseCodeFromIntent(Intent i) {
		Bundle extras = i.getExtras();
		return extras == null ? BILLING_RESPONSE_RESULT_OK : getResponseCodeFromBundle(extras);
	}

	void logDebug(String msg) {
		if (mDebugLog) {
			Log.d(mDebugTag, msg);
		}
	}

	void logError(String msg) {
		Log.e(mDebugTag, "In-app billing error: " + msg);
	}
}
