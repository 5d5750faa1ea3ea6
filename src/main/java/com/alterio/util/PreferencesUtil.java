/*
 * Stores auto-update strings in a private preferences file opened through the static
 * AutoUpdate.activity, which must be set before either method is called.
 */
package com.alterio.util;

import android.content.Context;

import com.alterio.autoupdate.AutoUpdate;

/**
 * 自动更新使用的本地存储
 */
public class PreferencesUtil {

	private static final String NAME = "autoupdate";

	public static String get(String key) {
		// A missing key reads as "".
		return AutoUpdate.activity.getSharedPreferences(NAME, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void save(String key, String value) {
		AutoUpdate.activity.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}
}
