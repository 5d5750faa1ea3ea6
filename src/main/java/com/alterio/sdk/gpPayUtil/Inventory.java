package com.alterio.sdk.gpPayUtil;

import java.util.HashMap;
import java.util.Map;

/**
 * 查询到的已购商品（未消耗的购买），按 sku 存放。
 */
public class Inventory {
	Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return mPurchaseMap.get(sku);
	}

	void addPurchase(Purchase p) {
		mPurchaseMap.put(p.getSku(), p);
	}
}
