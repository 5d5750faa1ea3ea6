/*
 * Reads, writes and removes string values in one private preferences file, so every caller shares
 * the same set of keys.
 */
package com.alterio.sdk.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * SDK 的本地存储（账号、自动登录、设备号等），一个私有 preferences 文件
 */
public class SharedPreferencesUtil {

	private static final String NAME = "ddl_usersys";

	private static SharedPreferences get(Context context) {
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);
	}

	/**
	 * Returns defaultValue when the key was never saved or has been removed.
	 */
	public static String getValue(Context context, String key, String defaultValue) {
		return get(context).getString(key, defaultValue);
	}

	/**
	 * commit writes to disk before returning, unlike apply.
	 */
	public static void saveValue(Context context, String key, String value) {
		get(context).edit().putString(key, value).commit();
	}

	public static void removeValue(Context context, String key) {
		get(context).edit().remove(key).commit();
	}
}
