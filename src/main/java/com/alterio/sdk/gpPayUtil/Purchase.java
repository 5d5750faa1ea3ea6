/*
 * Wraps one purchase as its JSON text plus a signature; the constructor parses the text once and
 * each getter reads one field of that parsed object.
 */
package com.alterio.sdk.gpPayUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Play 交回的一笔购买：购买数据的 JSON 原文和它的签名。
 */
public class Purchase {
	private final String json;
	private final String signature;
	private final JSONObject fields;

	Purchase(String json, String signature) throws JSONException {
		this.json = json;
		this.signature = signature;
		// Text that is not a JSON object throws here, so no Purchase is created for it.
		fields = new JSONObject(json);
	}

	/**
	 * opt* lookups give an empty string or 0 for a missing key instead of throwing.
	 */
	public String getOrderId() {
		return fields.optString("orderId");
	}

	public String getPackageName() {
		return fields.optString("packageName");
	}

	/**
	 * Inventory keys purchases by this productId value.
	 */
	public String getSku() {
		return fields.optString("productId");
	}

	public long getPurchaseTime() {
		return fields.optLong("purchaseTime");
	}

	public int getPurchaseState() {
		return fields.optInt("purchaseState");
	}

	public String getDeveloperPayload() {
		return fields.optString("developerPayload");
	}

	public String getToken() {
		return fields.optString("purchaseToken");
	}

	public String getOriginalJson() {
		return json;
	}

	public String getSignature() {
		return signature;
	}
}
