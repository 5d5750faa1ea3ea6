/*
 * Stand-in for the Google Play Store's in-app billing service and its purchase screen.
 * By default the account on this device cannot pay: every call answers BILLING_UNAVAILABLE (3).
 * Only a test's own call setPaid(true) makes it sell: getBuyIntent then records a signed purchase
 * (INAPP_PURCHASE_DATA JSON + SHA1withRSA signature, key matching google_pay_public_key) and hands a
 * buy PendingIntent; purchaseScreenResult() is the Intent the purchase screen returns to the caller's
 * onActivityResult. Owned purchases stay until consumePurchase. Every call is logged (tag "PlayBilling").
 */
package com.android.vending.billing;

import android.app.ActivityThread;
import android.app.Application;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class InAppBillingService extends IInAppBillingService.Stub {

	private static final String TAG = "PlayBilling";
	static final int OK = 0, BILLING_UNAVAILABLE = 3, ITEM_ALREADY_OWNED = 7, ITEM_NOT_OWNED = 8;

	/** Private half of the key pair whose public half is google_pay_public_key (res/values/pay.xml). */
	private static final String PRIVATE_KEY = "MIICdwIBADANBgkqhkiG9w0BAQEFAASCAmEwggJdAgQJEiUVIX86lvlN9bVVmLciXpD5IuhYovA6Ck3isJRFDgwa329G+ZFxABsknS9Tf7kBa/1RLn34/l0GCDAAJrJMlQU7esUUb6h3jfhMyQWdvs1OyerLacwjzAHY0i48XMAdW0y+nL1j6D+xf7Mde+n/kWC7mOsXGK4sd4p/ejXDp8GGM89DGdDPFZDEhFNBzBBI589IDtx5vV+eoVFIWygLYb268FRbeKkKBGkHuJb2ng5fapStcgEMnPVin4yexrCFzyOmhP+xb5fqganMqEF9lONmLrZ/JPCQDsEvRfYaP82fUmRV9egfw7iy/1rpkTiGIb5oOw6rAqWluoC9Ped5VT2whsa4aVz7dMeAWXKEEEomyXct1584nBkCerZHBBgFdLrguai+0e3H366VdVogNHRuiPdAfAFhGtBVPdCEWLS4gZf80+J/FYzMWEqJOE7ETLVbCNDXVjEDRJ3Z2Im13A2PdEAkHKjlCGlTvSoFGrd+cNMWVxRfdqHI8pJHUo+JtNPq+TdMfG6GY312A5ZOgM24TaB49jvdfjDZ/w1FFYmcYK9Xehh0TIhJZaSq8i27mWuJfFbE54PLeeF9B/uMIwKeP7L4ZoM39m5nh1gqzKJgxP43RcYSxzxEa6H86bkvYjJIkU/W6T3h5x0GCHu8euwnUplWBbdf1ED8KVGweFpOG7Y/mBGyT+zTinl1rO9MUqXHCpp1yLSHHDqd21GxccsM4SRSf/kGfVYVN6m7D1Zd/NCtgK9f1COhBaXpKJw75T9RYJlAr7xLoBmj/2hBTiaTgdyQxREzEjN=";

	private static final InAppBillingService INSTANCE = new InAppBillingService();

	private boolean paid = false;
	private int orders = 0;
	/** token -> {purchase JSON, signature} of purchases not yet consumed. */
	private final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
	/** Tokens consumed, oldest first. */
	private final List<String> consumed = new ArrayList<String>();
	private Intent screenResult;

	static InAppBillingService installed() {
		return INSTANCE;
	}

	/** A test's call: whether the account can pay; each call starts a fresh purchase history. */
	public static synchronized void setPaid(boolean canPay) {
		Log.i(TAG, "setPaid " + canPay);
		INSTANCE.paid = canPay;
		INSTANCE.owned.clear();
		INSTANCE.consumed.clear();
		INSTANCE.screenResult = null;
	}

	/** Tokens consumed since the last setPaid. */
	public static synchronized List<String> consumedTokens() {
		return new ArrayList<String>(INSTANCE.consumed);
	}

	/**
	 * What the purchase screen opened by the last buy intent returns to the requesting activity
	 * (RESPONSE_CODE, INAPP_PURCHASE_DATA, INAPP_DATA_SIGNATURE), or null if none was opened.
	 */
	public static synchronized Intent purchaseScreenResult() {
		return INSTANCE.screenResult;
	}

	@Override
	public synchronized int isBillingSupported(int apiVersion, String packageName, String type) {
		// apiVersion and type are ignored here. The Play Store answers by them too.
		int r = paid ? OK : BILLING_UNAVAILABLE;
		Log.i(TAG, "isBillingSupported " + apiVersion + " " + packageName + " " + type + " -> " + r);
		return r;
	}

	@Override
	public synchronized Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type,
			String developerPayload) {
		Bundle b = new Bundle();
		int r = paid ? OK : BILLING_UNAVAILABLE;
		for (String[] p : owned.values()) {
			if (p[0].contains("\"productId\":\"" + sku + "\"")) {
				r = ITEM_ALREADY_OWNED;
			}
		}
		Log.i(TAG, "getBuyIntent " + packageName + " " + sku + " " + type + " payload=" + developerPayload + " -> " + r);
		b.putInt("RESPONSE_CODE", r);
		if (r != OK) {
			return b;
		}
		// Unlike the Play Store, the purchase is owned now, before any screen shows.
		orders++;
		String token = "token." + packageName + "." + orders;
		String json = "{\"orderId\":\"GPA.1234-5678-9012-" + (10000 + orders) + "\",\"packageName\":\"" + packageName
				+ "\",\"productId\":\"" + sku + "\",\"purchaseTime\":" + System.currentTimeMillis()
				+ ",\"purchaseState\":0,\"developerPayload\":\"" + developerPayload + "\",\"purchaseToken\":\"" + token + "\"}";
		String signature = sign(json);
		owned.put(token, new String[] { json, signature });
		screenResult = new Intent();
		screenResult.putExtra("RESPONSE_CODE", OK);
		screenResult.putExtra("INAPP_PURCHASE_DATA", json);
		screenResult.putExtra("INAPP_DATA_SIGNATURE", signature);
		Application app = ActivityThread.currentApplication();
		Intent screen = new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending")
				.putExtra("sku", sku).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		b.putParcelable("BUY_INTENT", PendingIntent.getActivity(app, orders, screen, PendingIntent.FLAG_IMMUTABLE));
		return b;
	}

	@Override
	public synchronized Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle b = new Bundle();
		int r = paid ? OK : BILLING_UNAVAILABLE;
		// continuationToken is ignored and no continuation token is returned. Every owned purchase
		// comes in one page.
		b.putInt("RESPONSE_CODE", r);
		ArrayList<String> items = new ArrayList<String>(), data = new ArrayList<String>(), sigs = new ArrayList<String>();
		if (r == OK) {
			for (String[] p : owned.values()) {
				data.add(p[0]);
				sigs.add(p[1]);
				items.add(p[0].replaceAll(".*\"productId\":\"([^\"]*)\".*", "$1"));
			}
		}
		b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", items);
		b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
		b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", sigs);
		Log.i(TAG, "getPurchases " + packageName + " " + type + " -> " + r + " " + items);
		return b;
	}

	@Override
	public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		int r = !paid ? BILLING_UNAVAILABLE : owned.remove(purchaseToken) != null ? OK : ITEM_NOT_OWNED;
		if (r == OK) {
			consumed.add(purchaseToken);
		}
		Log.i(TAG, "consumePurchase " + packageName + " " + purchaseToken + " -> " + r);
		return r;
	}

	private static String sign(String data) {
		try {
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(
					new PKCS8EncodedKeySpec(Base64.getDecoder().decode(PRIVATE_KEY)));
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(key);
			s.update(data.getBytes("UTF-8"));
			return Base64.getEncoder().encodeToString(s.sign());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
