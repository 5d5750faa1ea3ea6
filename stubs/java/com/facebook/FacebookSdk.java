/*
 * Stand-in for Facebook's FacebookSdk (the Facebook SDK is not part of this build): logs the setup.
 */
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {

	public static void sdkInitialize(Context context) {
		Log.i("Facebook", "sdkInitialize " + context.getPackageName());
	}
}
