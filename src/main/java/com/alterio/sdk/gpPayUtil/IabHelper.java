/*
 * Uses the Play billing service through its AIDL interface. startSetup binds to the service and
 * asks whether in-app items are supported, and launchPurchaseFlow opens the buy screen.
 * handleActivityResult turns that screen's result into a Purchase, queryInventoryAsync lists owned
 * items on a background thread, and consumeSynchronize consumes one. mBilling is set only once the
 * service connects, so the other calls belong after setup has reported back, and only one purchase
 * is tracked at a time, by its request code and listener.
 */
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
import android.os.RemoteException;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

/**
 * GPPayManager 的 Google Play 购买：绑定 Play 的账单服务（API 3），买一件商品，
 * 补查已买未消耗的商品，发货后消耗。结果码见 IabResult。
 */
public class IabHelper {

	private static final String TAG = "GpBilling";
	/**
	 * Billing API version sent with every call to the service.
	 */
	private static final int API = 3;
	private static final String INAPP = "inapp";
	/**
	 * Bundle key where the service puts its result code; 0 means success everywhere in this class.
	 */
	private static final String CODE = "RESPONSE_CODE";
	// Play 的“账单服务不可用”，GPPayManager 对它弹提示
	private static final int UNAVAILABLE = 3;
	// 自己的错误码：调用服务或打开购买界面出错、购买界面没有买成、交回的购买数据读不了、签名对不上
	private static final int ERR_CALL = -1;
	private static final int ERR_CANCELED = -2;
	private static final int ERR_DATA = -3;
	private static final int ERR_SIGNATURE = -4;

	private Context mContext;
	private final String mPublicKey;
	private boolean mVerbose;
	private ServiceConnection mConnection;
	private IInAppBillingService mBilling;
	/**
	 * Request code and listener of the purchase in progress; they are set only once the buy screen
	 * has started, and cleared when its result is handled or on dispose.
	 */
	private int mBuyRequest;
	private OnIabPurchaseFinishedListener mBuyListener;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public IabHelper(Context context, String publicKey) {
		// The application context is kept so the service binding is not tied to the activity that
		// created the helper.
		mContext = context.getApplicationContext();
		mPublicKey = publicKey;
	}

	public void enableDebugLogging(boolean on) {
		mVerbose = on;
	}

	/** 绑定账单服务，连上后问它能否买应用内商品，回答交给 listener */
	public void startSetup(final OnIabSetupFinishedListener listener) {
		mConnection = new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				if (mContext == null) {
					return; // 连上之前已 dispose
				}
				mBilling = IInAppBillingService.Stub.asInterface(binder);
				int code;
				try {
					// The service's answer becomes the setup result unchanged: 0 means supported,
					// and a RemoteException is reported as ERR_CALL.
					code = mBilling.isBillingSupported(API, mContext.getPackageName(), INAPP);
				} catch (RemoteException e) {
					code = ERR_CALL;
				}
				log("billing supported: " + code);
				listener.onIabSetupFinished(new IabResult(code));
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
				mBilling = null;
			}
		};
		// The explicit package sends the bind to the Play Store app, because newer Android
		// releases reject binding with an implicit service intent.
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		// When binding cannot start, the listener gets UNAVAILABLE right away and
		// onServiceConnected never runs.
		if (!mContext.bindService(bind, mConnection, Context.BIND_AUTO_CREATE)) {
			listener.onIabSetupFinished(new IabResult(UNAVAILABLE));
		}
	}

	/**
	 * 打开 Play 的购买界面；它的结果经 activity 的 onActivityResult 回到 handleActivityResult。
	 * 打不开时直接把原因交给 listener。
	 */
	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener, String payload) {
		// Starts as UNAVAILABLE, so a helper that is not yet connected reports the same code as a
		// missing billing service.
		int code = UNAVAILABLE;
		try {
			if (mBilling != null) {
				Bundle answer = mBilling.getBuyIntent(API, mContext.getPackageName(), sku, INAPP, payload);
				code = answer.getInt(CODE);
				log("buy " + sku + ": " + code);
				if (code == 0) {
					PendingIntent screen = answer.getParcelable("BUY_INTENT");
					activity.startIntentSenderForResult(screen.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
					// These are stored only after the screen starts; if anything throws before
					// this point, the listener gets the error below rather than through
					// handleActivityResult.
					mBuyRequest = requestCode;
					mBuyListener = listener;
					return;
				}
			}
		} catch (Exception e) {
			Log.e(TAG, "buy " + sku + " failed: " + e);
			code = ERR_CALL;
		}
		listener.onIabPurchaseFinished(new IabResult(code), null);
	}

	/** 购买界面的结果：买成的交出购买；签名对不上也交出，由服务器判定 */
	public void handleActivityResult(int requestCode, int resultCode, Intent data) {
		OnIabPurchaseFinishedListener listener = mBuyListener;
		// Results with another request code, or with no purchase pending, are ignored, so this can
		// be called from a shared onActivityResult.
		if (requestCode != mBuyRequest || listener == null) {
			return;
		}
		// The listener is cleared before it is called, so a second delivery of the same result is
		// dropped.
		mBuyListener = null;
		// A non-OK activity result becomes ERR_CANCELED; an OK result takes the service's code,
		// which is 0 when the extra is absent.
		int code = resultCode == Activity.RESULT_OK ? data.getIntExtra(CODE, 0) : ERR_CANCELED;
		Purchase bought = null;
		if (code == 0) {
			String json = data.getStringExtra("INAPP_PURCHASE_DATA");
			String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
			// If parsing or the signature check throws, for example on a bad key, the purchase is
			// dropped and the code becomes ERR_DATA.
			try {
				bought = new Purchase(json, signature);
				if (!signedByPlay(json, signature)) {
					code = ERR_SIGNATURE;
				}
			} catch (Exception e) {
				bought = null;
				code = ERR_DATA;
			}
		}
		log("purchase result " + resultCode + ": " + code);
		listener.onIabPurchaseFinished(new IabResult(code), bought);
	}

	/**
	 * 在后台线程查已买未消耗的商品，只留 skus 里的；结果在主线程交给 listener。
	 * 第一个参数（是否连商品详情一起查）用不着，详情从不查。
	 */
	public void queryInventoryAsync(boolean withDetails, final List<String> skus,
			final QueryInventoryFinishedListener listener) {
		// Built on the calling thread but bound to the main looper, so the listener runs on the
		// main thread even when the query starts elsewhere.
		final Handler main = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			public void run() {
				final Inventory owned = new Inventory();
				int code;
				try {
					Bundle answer = mBilling.getPurchases(API, mContext.getPackageName(), INAPP, null);
					code = answer.getInt(CODE);
					List<String> list = answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
					List<String> signatures = answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
					// The code is checked first, so the lists are not read when the service
					// reports an error. A purchase that fails to parse turns the whole result into
					// ERR_CALL, but items already added stay in owned.
					for (int i = 0; code == 0 && i < list.size(); i++) {
						Purchase p = new Purchase(list.get(i), signatures.get(i));
						if (skus.contains(p.getSku())) {
							owned.add(p);
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "owned items: " + e);
					code = ERR_CALL;
				}
				final IabResult result = new IabResult(code);
				main.post(new Runnable() {
					public void run() {
						listener.onQueryInventoryFinished(result, owned);
					}
				});
			}
		}).start();
	}

	/** 消耗一笔已发货的购买（在调用线程上），同一商品才能再买 */
	public void consumeSynchronize(Purchase purchase) {
		try {
			// The service's response code is only logged; the caller gets no result, and a failure
			// is logged rather than thrown.
			log("consume " + purchase.getSku() + ": "
					+ mBilling.consumePurchase(API, mContext.getPackageName(), purchase.getToken()));
		} catch (Exception e) {
			Log.e(TAG, "consume " + purchase.getSku() + " failed: " + e);
		}
	}

	/**
	 * Clearing mContext lets a connection that arrives after dispose return early; dispose has to
	 * follow startSetup because it unbinds mConnection.
	 */
	public void dispose() {
		mContext.unbindService(mConnection);
		mContext = null;
		mConnection = null;
		mBilling = null;
		mBuyListener = null;
	}

	/** 购买数据是否由 Play 的私钥签过（SHA1withRSA，公钥为构造时给的 base64） */
	private boolean signedByPlay(String json, String signature) throws Exception {
		// Throws when the stored key is not valid base64 or not an X.509 RSA key, which
		// handleActivityResult reports as ERR_DATA.
		Signature check = Signature.getInstance("SHA1withRSA");
		check.initVerify(KeyFactory.getInstance("RSA").generatePublic(
				new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT))));
		check.update(json.getBytes("UTF-8"));
		return check.verify(Base64.decode(signature, Base64.DEFAULT));
	}

	private void log(String msg) {
		if (mVerbose) {
			Log.d(TAG, msg);
		}
	}
}
