/*
 * Holds purchases by their productId; add replaces any earlier purchase with the same id, and
 * getPurchase returns null for an unknown one.
 */
package com.alterio.sdk.gpPayUtil;

import java.util.HashMap;

/** 查到的已买未消耗商品，按商品 id 取 */
public class Inventory {
	private final HashMap<String, Purchase> bySku = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return bySku.get(sku);
	}

	void add(Purchase p) {
		bySku.put(p.getSku(), p);
	}
}
