/*
 * Only entries with a non-null value are copied, stored as strings, and keys the new store already
 * holds are skipped, so existing values win. The old store is then cleared completely, skipped
 * entries included.
 */
package com.alterio.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.alterio.sdk.util.SharedPreferencesUtil;

import java.util.Map;

/**
 * 旧版账号记录迁移：旧版把账号存在 Activity 自己的 preferences 里，
 * 这里把其中还没有的新记录搬到 SharedPreferencesUtil，然后清掉旧记录。
 */
public class OldAccount {

	public static void switchToNew(Activity activity) {
		SharedPreferences old = activity.getPreferences(Context.MODE_PRIVATE);
		Map<String, ?> all = old.getAll();
		if (all.isEmpty()) {
			return;
		}
		for (Map.Entry<String, ?> e : all.entrySet()) {
			if (e.getValue() != null && SharedPreferencesUtil.getValue(activity, e.getKey(), null) == null) {
				SharedPreferencesUtil.saveValue(activity, e.getKey(), String.valueOf(e.getValue()));
			}
		}
		old.edit().clear().commit();
	}
}
