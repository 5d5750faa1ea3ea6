/*
 * Logging wrappers that write under the tag "DDLLog" only when a flag is set, plus resource-id
 * lookups by name that delegate to ResourceUtil.
 */
package com.alterio.sdk.util;

import android.content.Context;
import android.util.Log;

/**
 * 类名：Utils </br> 描述：工具类，导入包访问资源，提供字符串、日志操作。
 * 
 */
public class Utils {

	/**
	 * isDebug is a boxed Boolean, so passing null throws NullPointerException on unboxing.
	 */
	static public void showLogV(Boolean isDebug, String msg) {
		if (isDebug) {
			Log.v("DDLLog", msg);
		}
	}

	static public void showLogD(Boolean isDebug, String msg) {
		if (isDebug) {
			Log.d("DDLLog", msg);
		}
	}

	static public void showLogE(Boolean isDebug, String msg) {
		if (isDebug) {
			Log.e("DDLLog", msg);
		}
	}

	static public void showLogI(Boolean isDebug, String msg) {
		if (isDebug) {
			Log.i("DDLLog", msg);
		}
	}

	static public int getStringId(Context context, String name) {
		return ResourceUtil.getStringId(context, name);
	}

	static public int getStringArrayId(Context context, String name) {
		return ResourceUtil.getStringArray(context, name);
	}
	
	static public int getDrawableId(Context context, String name) {
		return ResourceUtil.getDrawableId(context, name);
	}
}
