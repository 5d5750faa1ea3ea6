/*
 * A purchasable item with code, name, price and type, all set once in the constructor and only
 * read afterwards; Serializable, so it can be put in a Bundle or an Intent extra.
 */
package com.zensara.sdk.model;

import java.io.Serializable;

/**
 * 一个可购买的商品：代码、名称、价格、类型。
 */
public class ItemInfo implements Serializable {

	/**
	 * A fixed serialVersionUID keeps serialized items readable as long as the fields stay
	 * compatible.
	 */
	private static final long serialVersionUID = 1L;

	private String code;
	private String name;
	private double price;
	private short type;

	public ItemInfo(String code, String name, double price, short type) {
		this.code = code;
		this.name = name;
		this.price = price;
		this.type = type;
	}

	public String getCode() {
		return code;
	}

	public String getName() {
		return name;
	}

	public double getPrice() {
		return price;
	}

	public short getType() {
		return type;
	}
}
